package game.screen;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

import zm.CC;

/**
 * The rules. update runs once a 20 ms tick: the keys and the rules of the current state.
 * afterUpdate runs once a frame: the steps that load assets or open dialogs.
 */
public final class GameLogic {
	public static int state = 2;
	public static long currentTime;
	public static long accumulator;
	public static int introStep = 0;
	public static int playerX, playerY;
	public static boolean flipped;
	/** The levels, one a line: the time limit in ms, a space and the 121 cells. */
	public static String[] gameData;
	public static boolean levelStarted, levelComplete;
	public static long pauseStart, pauseElapsed;
	public static boolean pauseChanged;
	public static int timeLimit = 1;
	public static boolean stateChanged;

	public int remainingTime;

	private static final int HELP_TEXT = 10, ABOUT_TEXT = 11, GAME_OVER_TEXT = 12, STAGE_TEXT = 13;

	// How long each intro step lasts in ms, and how often it repeats (borderWidth counts).
	private static final int[] INTRO_TIME = { 0, 1000, 20, 100, 600, 1000 };
	private static final int[] INTRO_COUNT = { 0, 1, 20, 8, 1, 1 };
	private static final int NO_KEY = '\uffff', INTRO_DONE = 100, TITLE_DONE = 101, RUN_OVER = 102,
			BACK = 103;

	private static final Random random = new Random();
	private static int lane = 5, introTime, action = -1, aboutEnd;
	private static final int[] markerTarget = new int[2], markerStep = new int[4];

	/** Sine x 1024, for 0..90 degrees. */
	public static int sin(int degrees) {
		return (int) (Math.sin(Math.toRadians(degrees)) * 1024);
	}

	public final void update() {
		InputHandler input = CC.inputHandler;
		char key = NO_KEY;
		if (input.type == 0) {
			key = input.getKey();
			input.setKey(true, key);
			input.type = -100;
		}
		switch (state) {
		case 0:
			play(key);
			break;
		case 1:
			if (key != NO_KEY) {
				action = TITLE_DONE;
			}
			break;
		case 2:
			if (introStep > 0 && introStep <= 5 && (introTime += 20) >= INTRO_TIME[introStep]) {
				introTime = 0;
				if (++GameCanvas.borderWidth >= INTRO_COUNT[introStep]) {
					GameCanvas.borderWidth = 0;
					if (++introStep > 5) {
						action = INTRO_DONE;
					}
				}
			}
			break;
		case 3:
			// the score list, the only page of state 3 that runs in this loop
			GameCanvas.listScroll = scroll(GameCanvas.listScroll, GameCanvas.records.length * 25 - 89, key);
			break;
		case 4:
			int chosen = CC.menu.select(key);
			if (chosen >= 0) {
				action = chosen;
			}
			break;
		case 5:
			ReaderScreen.scrollTop = ReaderScreen.textY
					- scroll(ReaderScreen.textY - ReaderScreen.scrollTop, ReaderScreen.textY - aboutEnd, key);
			break;
		case 7:
		case 8:
			for (int i = 0; i < Board.pieces.size(); i++) {
				short[] p = (short[]) Board.pieces.elementAt(i);
				p[0] += p[3];
				p[1] += p[4];
				if (p[0] < -10 || p[0] > 176 || p[1] < -10 || p[1] > 220) {
					p[2] = 8;
				}
			}
			break;
		case 10:
		case 14:
			if (key != NO_KEY) {
				action = RUN_OVER;
			}
			break;
		}
	}

	/**
	 * Held up and down move a page's offset by a pixel a tick, within 0..end; another key goes
	 * back.
	 */
	private static int scroll(int offset, int end, char key) {
		int keys = CC.inputHandler.keyStates;
		if ((keys & 1) != 0 && offset > 0) {
			return offset - 1;
		}
		if ((keys & 4) != 0 && offset < end) {
			return offset + 1;
		}
		if (key != NO_KEY && (keys & 5) == 0) {
			action = BACK;
		}
		return offset;
	}

	private void play(char key) {
		remainingTime -= 20;
		if (remainingTime <= 0) {
			remainingTime = 0;
			Board.lives--;
			Board.markerPositions[0] = Board.markerPositions[2] = -10;
			GameCanvas.fillBoardCells();
			Sprite.frozen = true;
			state = 7;
			return;
		}
		if (GameCanvas.isAnimating) {
			GameCanvas.animStartTime += 20;
		}
		for (int slot = 0; slot < 4; slot += 2) {
			if (Board.markerPositions[slot] != -10) {
				Board.markerPositions[slot] += markerStep[slot];
				Board.markerPositions[slot + 1] += markerStep[slot + 1];
				int cell = markerTarget[slot >> 1];
				if (Board.markerPositions[slot] == 33 + (cell % 11) * 10
						&& Board.markerPositions[slot + 1] == 55 + (cell / 11) * 10) {
					land(slot >> 1);
				}
			}
		}
		if (Board.itemCount == 0 && Board.effects.size() == 0 && Board.markerPositions[0] == -10
				&& Board.markerPositions[2] == -10) {
			stageClear();
			return;
		}
		int side = GameCanvas.playerSide;
		switch (key) {
		case '\u0003':
		case '4':
			if (side < 2) walk(-1);
			break;
		case '\u0004':
		case '6':
			if (side < 2) walk(1);
			break;
		case '\u0005':
		case '2':
			if (side >= 2) walk(-1);
			break;
		case '\u0006':
		case '8':
			if (side >= 2) walk(1);
			break;
		case '\0':
		case '5':
			throwPiece();
			break;
		}
	}

	/** One step along the side; past its end the player turns the corner onto the next side. */
	private static void walk(int step) {
		int side = GameCanvas.playerSide;
		if (side == 1) {
			flipped = step < 0;
		}
		lane += step;
		if (lane < 0 || lane > 10) {
			GameCanvas.playerSide = side < 2 ? (lane < 0 ? 3 : 2) : (lane < 0 ? 0 : 1);
			lane = (side == 1 || side == 2) ? 10 : 0;
		}
		GameCanvas.alternate = !GameCanvas.alternate;
		placePlayer();
	}

	private static void placePlayer() {
		playerX = 28 + lane * 10;
		playerY = 50 + lane * 10;
	}

	/** A cell is taken by what stands on it, or by a piece flying to it. */
	private static boolean isFree(int cell) {
		for (int slot = 0; slot < 2; slot++) {
			if (Board.markerPositions[slot << 1] != -10 && markerTarget[slot] == cell) {
				return false;
			}
		}
		return Board.cells[cell] == 8;
	}

	/** Throws the next piece along the lane: it stops in the last free cell before a taken one or the far edge. */
	private static void throwPiece() {
		int side = GameCanvas.playerSide;
		int step = side == 0 ? 11 : side == 1 ? -11 : side == 2 ? -1 : 1;
		int cell = side == 0 ? lane : side == 1 ? 110 + lane : side == 2 ? lane * 11 + 10 : lane * 11;
		if (!isFree(cell)) {
			GameCanvas.hasAlert = true;
			GameCanvas.targetPosition = 0;
			Board.alertX = 38 + (cell % 11) * 10;
			Board.alertY = 60 + (cell / 11) * 10;
			return;
		}
		int slot = Board.markerPositions[0] == -10 ? 0 : Board.markerPositions[2] == -10 ? 1 : -1;
		if (slot < 0) {
			return;
		}
		for (int n = 1; n < 11 && isFree(cell + step); n++) {
			cell += step;
		}
		markerTarget[slot] = cell;
		Board.markers[slot] = Board.nextPieces[0];
		// From the player's place just off the board, 5 px a tick along the lane.
		Board.markerPositions[slot << 1] = (short) (side == 2 ? 148 : side == 3 ? 18 : 33 + lane * 10);
		Board.markerPositions[(slot << 1) + 1] = (short) (side == 0 ? 40 : side == 1 ? 170 : 55 + lane * 10);
		markerStep[slot << 1] = side == 2 ? -5 : side == 3 ? 5 : 0;
		markerStep[(slot << 1) + 1] = side == 0 ? 5 : side == 1 ? -5 : 0;
		GameCanvas.isAnimating = true;
		GameCanvas.animStartTime = 0;
		Board.nextPieces[0] = Board.nextPieces[1];
		Board.nextPieces[1] = randomColour();
	}

	/** A colour still on the board, or 0 when none is left. */
	static byte randomColour() {
		int[] count = new int[7];
		int kinds = 0;
		for (int i = 0; i < 121; i++) {
			if (Board.cells[i] < 7 && !Board.clearing[i] && count[Board.cells[i]]++ == 0) {
				kinds++;
			}
		}
		int k = kinds == 0 ? 0 : random.nextInt(kinds);
		for (byte c = 0; c < 7; c++) {
			if (count[c] > 0 && k-- == 0) {
				return c;
			}
		}
		return 0;
	}

	/** The piece takes its cell; a group of three or more of its colour starts clearing. */
	private static void land(int slot) {
		int cell = markerTarget[slot];
		byte colour = Board.markers[slot];
		Board.markerPositions[slot << 1] = -10;
		Board.cells[cell] = colour;
		Board.itemCount++;
		Graphics g = GameCanvas.boardBuffer.getGraphics();
		GameCanvas.drawCell(g, cell);
		GameCanvas.drawPieceCell(g, cell);
		Board.explosions.addElement(new int[] { cell, colour, 0 });

		int[] group = new int[121];
		boolean[] seen = new boolean[121];
		int size = 1;
		group[0] = cell;
		seen[cell] = true;
		for (int i = 0; i < size; i++) {
			int c = group[i];
			for (int d = 0; d < 4; d++) {
				int n = d == 0 ? c - 11 : d == 1 ? c + 11 : d == 2 ? (c % 11 > 0 ? c - 1 : -1)
						: (c % 11 < 10 ? c + 1 : -1);
				if (n >= 0 && n < 121 && !seen[n] && Board.cells[n] == colour && !Board.clearing[n]) {
					seen[n] = true;
					group[size++] = n;
				}
			}
		}
		if (size >= 3) {
			for (int i = 0; i < size; i++) {
				Board.clearing[group[i]] = true;
				Board.effects.addElement(new int[] { group[i], colour, 0 });
			}
			GameCanvas.hasEffects = true;
			Board.score += 10 * size;
			GameCanvas.eventText = 39;
			GameCanvas.eventPoints = 10 * size;
			GameCanvas.lastEventTime = currentTime;
			GameCanvas.offsetX = 0;
			GameCanvas.offsetY = 0;
			GameCanvas.direction = 1;
			GameCanvas.movingBack = false;
		}
	}

	private static void stageClear() {
		levelComplete = true;
		if (Board.levelIndex + 1 >= gameData.length) {
			NetClient.level = Board.stageNumber;
			GameCanvas.fillBoardCells();
			state = 8;
		} else {
			Board.levelIndex++;
			Board.stageNumber++;
			enterStage(12);
		}
	}

	/** Puts a text page on ReaderScreen for paintBackground and paintLoading, from y = top. */
	static void showText(char[] text, char[] title, int top) {
		ReaderScreen.setText(text, title);
		ReaderScreen.textX = 0;
		ReaderScreen.textWidth = 176;
		ReaderScreen.textHeight = 220;
		ReaderScreen.textY = ReaderScreen.scrollTop = top;
	}

	/** The stage text for the scroll of state 9, which the given state leads to. */
	private static void enterStage(int next) {
		GameCanvas.loadBackgroundAssets();
		showText(CC.texts[STAGE_TEXT], new StringBuffer().append(CC.texts[26]).append(' ')
				.append(Board.stageNumber).toString().toCharArray(), 34);
		ReaderScreen.scrollOffset = 0;
		state = next;
	}

	/** Leaves the game for the main menu, the run reset. */
	private static void quit() {
		CC.canvas.unloadGameAssets();
		Board.lives = 5;
		Board.levelIndex = 0;
		Board.stageNumber = 1;
		Board.score = 0;
		CC.menu.showMainMenu();
	}

	/** After a run: the offer to send the score, then the table. */
	private static void offerScore() {
		GameCanvas.gameOver = false;
		GameCanvas.records = null;
		CC.canvas.mode = 0;
		CC.canvas.fetchAlias(CC.alias, CC.netTexts, MenuAssets.smallFont);
		if (!GameCanvas.gameOver && CC.alias.length() > 0) {
			state = 3;
			CC.canvas.sendScore(CC.alias, CC.netTexts, MenuAssets.smallFont);
		}
		showScores();
	}

	/** The list of canvas.mode from the server. */
	private static void fetchList() {
		GameCanvas.records = null;
		state = 3;
		CC.canvas.requestList(CC.alias, CC.netTexts, MenuAssets.smallFont);
		showScores();
	}

	/** The table read, if one was; a dialog that ended on nothing goes back to the menu. */
	private static void showScores() {
		if (GameCanvas.records != null) {
			ReaderScreen.screenType = 3;
			GameCanvas.listScroll = 0;
			state = 3;
		} else if (state == 3) {
			CC.menu.showMainMenu();
		}
	}

	/** Sets up the player and the next pieces for a stage whose cells are in place. */
	public static void startLevel() {
		lane = 5;
		GameCanvas.playerSide = 0;
		placePlayer();
		Board.nextPieces[0] = randomColour();
		Board.nextPieces[1] = randomColour();
		Board.showMarkers = true;
		GameCanvas.drawBoard(GameCanvas.boardBuffer.getGraphics());
	}

	public final void afterUpdate() {
		if (stateChanged) {
			stateChanged = false;
			CC.inputHandler.reset();
		}
		if (state == 2 && introStep == 0) {
			CC.canvas.loadIntroImages();
			introStep = 1;
		}
		if (state == 6) {
			if (Board.lives > 0) {
				enterStage(9);
			} else {
				NetClient.score = Board.score;
				NetClient.level = Board.stageNumber;
				showText(CC.texts[GAME_OVER_TEXT], CC.texts[GAME_OVER_TEXT], 0);
				state = 14;
			}
		}
		int chosen = action;
		action = -1;
		switch (chosen) {
		case INTRO_DONE:
			// The last step of the loading bar still paints the intro's last picture.
			CC.canvas.loadStageAssets();
			GameCanvas.loadBackgroundAssets();
			GameCanvas.playerSprites = new Sprite(ResourceManager.getInstance().loadData("3.aej"), null, false, 121);
			MenuAssets.splashImage = ResourceManager.getInstance().loadImage("splash.png");
			GameCanvas.releaseTitleImages();
			state = 1;
			break;
		case TITLE_DONE:
			CC.menu.showMainMenu();
			break;
		case Menu.NEW_GAME:
			enterStage(9);
			break;
		case Menu.SOUND:
			CC.soundEnabled = !CC.soundEnabled;
			CC.saveSettings();
			if (!CC.soundEnabled) {
				SoundPlayer.getInstance().stopAll();
			}
			break;
		case Menu.HIGH_SCORES:
			CC.canvas.mode = 1;
			fetchList();
			break;
		case Menu.HELP:
			ReaderScreen.open(CC.texts[HELP_TEXT], CC.texts[Menu.HELP], MenuAssets.smallFont, 6, 0, CC.canvas, 4);
			state = 4;
			break;
		case Menu.ABOUT:
			showText(CC.texts[ABOUT_TEXT], CC.texts[Menu.ABOUT], 34);
			short[][] lines = MenuAssets.smallFont.wrap(CC.texts[ABOUT_TEXT], 176);
			aboutEnd = Math.min(34, 186 - lines.length * (MenuAssets.smallFont.lineHeight + MenuAssets.smallFont.lineSpacing));
			state = 5;
			break;
		case Menu.EXIT:
			GameCanvas.running = false;
			CC.midlet.notifyDestroyed();
			break;
		case Menu.CONTINUE:
			pauseElapsed = currentTime - pauseStart;
			GameCanvas.lastEventTime += pauseElapsed;
			pauseChanged = false;
			state = 0;
			break;
		case Menu.QUIT:
			quit();
			break;
		case RUN_OVER:
			quit();
			offerScore();
			break;
		case BACK:
			// from the first of the main menu's two lists to the second
			if (state == 3 && CC.canvas.mode == 1) {
				CC.canvas.mode = 2;
				fetchList();
			} else {
				state = 4;
			}
			break;
		}
	}
}
