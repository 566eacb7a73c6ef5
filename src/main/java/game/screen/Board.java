package game.screen;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/** The 11 x 11 board and what moves on it. */
public final class Board {
	/** 0..6 colours, 7 a fixed block, 8 empty; row by row. */
	public static byte[] cells = new byte[121];
	/** Flying pieces: x, y, type, dx, dy. */
	public static Vector pieces = new Vector();
	/** Clearing cells and exploding landings: cell, variant, elapsed ms. */
	public static Vector effects = new Vector();
	/**
	 * Landing explosions: cell, colour, elapsed ms.
	 */
	public static Vector explosions = new Vector();
	/** The thrown pieces in flight: colour and screen x, y; x -10 marks a free slot. */
	public static byte[] markers = new byte[2];
	/**
	 * Slot n keeps its x at 2n and its y at 2n + 1.
	 */
	public static short[] markerPositions = { -10, -10, -10, -10 };
	public static byte[] nextPieces = new byte[2];
	public static int score = 0, lives = 5, itemCount = 0, levelIndex = 0, stageNumber = 1;
	public static boolean showMarkers = false, cursorVisible = false;
	public static int cursorX, cursorY, alertX, alertY;

	/** Cells of a cleared group whose effect still plays. */
	static boolean[] clearing = new boolean[121];

	public static void reset() {
		pieces.removeAllElements();
		effects.removeAllElements();
		explosions.removeAllElements();
		// Setting the two x values to -10 frees both slots; the y values are left as they are.
		markerPositions[0] = markerPositions[2] = -10;
		// A new array drops every clearing mark at once.
		clearing = new boolean[121];
	}

	/** The flight of a piece at board cell x, y: out from the centre, faster the further out. */
	public static void initPiece(short[] piece) {
		// Example: x = 8 gives dx = 6, and x = 5 gives dx = 0.
		piece[3] = (short) (2 * (piece[0] - 5));
		// The extra -1 or +1 keeps dy from being 0: y = 5 gives dy = 1, and y = 2 gives -7.
		piece[4] = (short) (2 * (piece[1] - 5) + (piece[1] < 5 ? -1 : 1));
	}

	/** Empties the clearing cells whose effect has ended, and counts the colours left. */
	public static void effectFinished() {
		Graphics g = GameCanvas.boardBuffer.getGraphics();
		for (int i = 0; i < 121; i++) {
			// A cell stays taken until every effect entry for it has left effects.
			if (clearing[i] && !hasEffect(i)) {
				clearing[i] = false;
				cells[i] = 8;
				GameCanvas.drawCell(g, i);
			}
		}
		countItems();
	}

	private static boolean hasEffect(int cell) {
		for (int i = 0; i < effects.size(); i++) {
			if (((int[]) effects.elementAt(i))[0] == cell) {
				return true;
			}
		}
		return false;
	}

	public static void countItems() {
		itemCount = 0;
		for (int i = 0; i < 121; i++) {
			// Only colours 0..6 count; fixed blocks (7) and empty cells (8) do not.
			if (cells[i] < 7) {
				itemCount++;
			}
		}
	}
}
