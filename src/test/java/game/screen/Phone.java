package game.screen;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.microemu.app.Headless;

import zm.CC;

/** Runs the real MIDlet in MicroEmulator's headless host and presses its keys. */
final class Phone {
	interface Condition {
		boolean holds();
	}

	static void start() {
		start("src/main/jad/game.jad");
	}

	/** Starts the MIDlet; the record store is a folder of this JVM's own. */
	static void start(String jad) {
		// user.home is moved to a new folder only once per JVM. MicroEmulator's file record store
		// lives under it, so later starts in the same JVM see the same records, as
		// SoundSettingTest needs.
		if (!System.getProperty("user.home").contains("phone-home")) {
			try {
				System.setProperty("user.home", Files.createTempDirectory(Paths.get("target"), "phone-home").toString());
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		Headless.main(new String[] { "--usesystemclassloader", "--rms", "file", "--propertiesjad", jad, "zm.CC" });
		awaitState(1, 20000);
	}

	/** The score server's stand-in on a free loopback port, and a JAD that points at it. */
	static Process startServer(int port) throws IOException {
		Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ScoreServer.java",
				String.valueOf(port)).redirectErrorStream(true).start();
		// Waits for the server's first output line, printed once it listens, so that no request
		// comes before it.
		new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
		return server;
	}

	static String jadFor(int port) throws IOException {
		Path jad = Paths.get("target/game-" + port + ".jad");
		Files.write(jad, new String(Files.readAllBytes(Paths.get("src/main/jad/game.jad")), "UTF-8")
				.replace(":8765/", ":" + port + "/").getBytes("UTF-8"));
		return jad.toString();
	}

	static int freePort() throws IOException {
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		return socket.getLocalPort();
	}

	/** A request of the game's protocol, sent straight to the server; returns the status. */
	static int post(int port, int type, long id, byte[] body) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/score?t=" + type + "&id=" + id)
				.openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(body);
		// The reply's first byte is its status, or -1 for an empty reply.
		return c.getInputStream().read();
	}

	static void press(int keyCode) {
		CC.canvas.keyPressed(keyCode);
		// Each pause gives the running loop time to see the event.
		pause(80);
		CC.canvas.keyReleased(keyCode);
		pause(80);
	}

	/** Starts the MIDlet and goes on from the title to the main menu. */
	static void startToMenu(String jad) {
		start(jad);
		press(-5);
		awaitState(4, 5000);
	}

	/** From the main menu's first item, a new game until play begins. */
	static void newGame() {
		press(-5);
		awaitState(0, 40000);
	}

	/** Waits for the alias entry, types the keys and confirms. */
	static void enterAlias(String keys) {
		await(() -> ReaderScreen.running && ReaderScreen.screenType == 5, 5000);
		for (int i = 0; i < keys.length(); i++) {
			// Each character goes in as its own key code. ScoresTest's "ace" ends up stored as
			// "ACE".
			press(keys.charAt(i));
		}
		press(-5);
	}

	static void awaitDialog(String text) {
		await(() -> ReaderScreen.running && new String(ReaderScreen.text).equals(text), 5000);
	}

	/** Chooses item n of the menu on screen, counting from the selected one. */
	static void choose(int n) {
		// Counts from the selected item, not from the top.
		for (int i = 0; i < n; i++) {
			press(-2);
		}
		press(-5);
	}

	/** From the end of a run: declines to send the score, then goes from the title to the menu. */
	static void goOnWithoutSending() {
		press(-5);
		await(() -> ReaderScreen.running, 5000);
		press(-7);
		awaitState(1, 5000);
		press(-5);
		awaitState(4, 5000);
	}

	static void awaitState(int state, long timeout) {
		await(() -> GameLogic.state == state, timeout);
	}

	static void await(Condition c, long timeout) {
		long end = System.currentTimeMillis() + timeout;
		while (!c.holds()) {
			// The condition is checked every 20 ms. On timeout the message gives the state
			// reached.
			assertTrue("timed out in state " + GameLogic.state, System.currentTimeMillis() < end);
			pause(20);
		}
	}

	static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// This turns the interrupt into an unchecked exception, so callers need no throws
			// clause.
			throw new RuntimeException(e);
		}
	}
}
