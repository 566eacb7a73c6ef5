package zm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import game.screen.Board;
import game.screen.GameCanvas;
import game.screen.GameLogic;
import game.screen.InputHandler;
import game.screen.Menu;
import game.screen.ResourceManager;
import game.screen.SoundPlayer;
import game.screen.StringSplitter;

/** The MIDlet: starts the game and holds what its parts share. */
public final class CC extends MIDlet {
	public static StringBuffer alias = new StringBuffer();
	public static GameCanvas canvas;
	public static Display display;
	public static GameLogic gameLogic;
	public static InputHandler inputHandler;
	public static Menu menu;
	/** The SoundPlayer handle of the stage music. */
	public static int music = -1;
	public static boolean soundEnabled = true;
	public static char[][] texts, netTexts;
	/** The running MIDlet, for its JAD properties and to end it. */
	public static CC midlet;

	protected void startApp() {
		// startApp runs again when the MIDlet resumes. The set-up and the game loop thread must
		// happen only once, so a later call only shows the canvas again.
		if (midlet == this) {
			display.setCurrent(canvas);
			return;
		}
		midlet = this;
		display = Display.getDisplay(this);
		gameLogic = new GameLogic();
		inputHandler = new InputHandler();
		canvas = new GameCanvas(this);
		menu = new Menu();
		texts = loadTexts("texts.txt");
		netTexts = loadTexts("net.txt");
		// The "Alias" record holds the alias (UTF) and then the sound flag, in the order
		// saveSettings writes them. With no record, the defaults stay.
		DataInputStream settings = openRecord("Alias");
		if (settings != null) {
			try {
				alias = new StringBuffer(settings.readUTF());
				soundEnabled = settings.readBoolean();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		SoundPlayer.getInstance();
		music = SoundPlayer.load("music.mid");
		display.setCurrent(canvas);
		// The loop gets a thread of its own so that startApp returns at once.
		new Thread() {
			public void run() {
				canvas.runGameLoop();
			}
		}.start();
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		// Only the flag is cleared; nothing here waits for the loop thread.
		GameCanvas.running = false;
	}

	/** A text resource, one text a line; an empty line is an empty text. */
	private static char[][] loadTexts(String name) {
		String[] lines;
		try {
			// Lines are split on '\n' only, so a '\r' before it stays at the end of the text.
			lines = StringSplitter.split(new String(ResourceManager.getInstance().loadData(name), "UTF-8"), '\n');
		} catch (IOException e) {
			return null;
		}
		char[][] result = new char[lines.length][];
		for (int i = 0; i < lines.length; i++) {
			// StringSplitter gives null for an empty field, which here is an empty line.
			result[i] = lines[i] == null ? new char[0] : lines[i].toCharArray();
		}
		return result;
	}

	public static InputStream openStream(String name) {
		// The leading slash looks the name up from the root of the class path, not from package
		// zm.
		return CC.class.getResourceAsStream("/" + name);
	}

	/** The levels, one a line. */
	public static String[] loadGameData() {
		// This uses the platform's default charset, unlike loadTexts; initLevel reads only digits
		// and one space from a line.
		return StringSplitter.split(new String(ResourceManager.getInstance().loadData("levels.txt")), '\n');
	}

	/** The menu's assets make room for the game's. */
	public static void prepareGameLoad() {
		canvas.unloadStageAssets();
	}

	public static void releaseGameData() {
		GameCanvas.iconImage = null;
		Board.reset();
	}

	/**
	 * Puts level Board.levelIndex on the board with its time; with start, also sets up the
	 * player and the next pieces.
	 */
	public static void initLevel(boolean start) {
		// A level line is the time limit, one space, then 121 digits, one per cell: "90 " followed
		// by 121 digits gives timeLimit 90. A line without the space, or shorter than that,
		// throws.
		String level = GameLogic.gameData[Board.levelIndex];
		int space = level.indexOf(' ');
		GameLogic.timeLimit = Integer.parseInt(level.substring(0, space));
		gameLogic.remainingTime = GameLogic.timeLimit;
		for (int i = 0; i < 121; i++) {
			Board.cells[i] = (byte) (level.charAt(space + 1 + i) - '0');
		}
		Board.reset();
		Board.countItems();
		if (start) {
			GameLogic.startLevel();
		}
	}

	/** The first record of a record store, or null when there is none. */
	public static DataInputStream openRecord(String name) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, false);
			// Record IDs start at 1, so this is the first record added. Any failure, a missing
			// store included, gives null.
			byte[] data = store.getRecord(1);
			store.closeRecordStore();
			return new DataInputStream(new ByteArrayInputStream(data));
		} catch (Exception e) {
			return null;
		}
	}

	/** Writes the first record of a record store. */
	public static void writeRecord(String name, byte[] data) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, true);
			// A new store gets the data as record 1; later writes overwrite it in place. Failures
			// are only printed.
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Keeps the alias and the sound setting. */
	public static void saveSettings() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			// Written in the same order as startApp reads.
			out.writeUTF(alias.toString());
			out.writeBoolean(soundEnabled);
		} catch (IOException e) {
			e.printStackTrace();
		}
		writeRecord("Alias", bytes.toByteArray());
	}
}
