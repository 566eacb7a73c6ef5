package game.screen;

import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.microemu.app.Headless;

import zm.CC;

/** Runs the real MIDlet in MicroEmulator's headless host and presses its keys. */
final class Phone {
	interface Condition {
		boolean holds();
	}

	/** Starts the MIDlet; the record store is a folder of this JVM's own. */
	static void start() {
		if (!System.getProperty("user.home").contains("phone-home")) {
			try {
				System.setProperty("user.home", Files.createTempDirectory(Paths.get("target"), "phone-home").toString());
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		Headless.main(new String[] { "--usesystemclassloader", "--rms", "file", "--propertiesjad", "src/main/jad/game.jad", "zm.CC" });
		await(new Condition() {
			public boolean holds() {
				return GameLogic.state == 1;
			}
		}, 20000);
	}

	static void press(int keyCode) {
		CC.canvas.keyPressed(keyCode);
		pause(80);
		CC.canvas.keyReleased(keyCode);
		pause(80);
	}

	/** Chooses item n of the menu on screen, counting from the selected one. */
	static void choose(int n) {
		for (int i = 0; i < n; i++) {
			press(-2);
		}
		press(-5);
	}

	static void awaitState(final int state, long timeout) {
		await(new Condition() {
			public boolean holds() {
				return GameLogic.state == state;
			}
		}, timeout);
	}

	static void await(Condition c, long timeout) {
		long end = System.currentTimeMillis() + timeout;
		while (!c.holds()) {
			assertTrue("timed out in state " + GameLogic.state, System.currentTimeMillis() < end);
			pause(20);
		}
	}

	static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
