package game.screen;

import static org.junit.Assert.assertTrue;

import org.microemu.app.Headless;

import zm.CC;

/** Runs the real MIDlet in MicroEmulator's headless host and presses its keys. */
final class Phone {
	interface Condition {
		boolean holds();
	}

	static void start() {
		Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", "src/main/jad/game.jad", "zm.CC" });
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
