/*
 * Drives the full-screen game canvas: it loads and releases groups of images, sprites and fonts,
 * runs the game loop, and paints whatever screen `GameLogic.state` selects. `runGameLoop` advances
 * the logic in 20 ms steps and ages the effect, alert and explosion timers. It then repaints, and
 * `paint` reads and changes the static state shared with `Board`, `GameLogic`, `MenuAssets` and
 * `ReaderScreen`. The loaders set `needsRedraw`, `frameTarget` and `frameCount` and call
 * `advanceFrame` between steps, so `paint` shows only a progress bar until the target is reached.
 * The alias, score and list requests run a `NetClient` on a worker thread, wait in
 * `ReaderScreen.openAndWait`, and retry while `handleNetworkResult` returns false.
 */
package game.screen;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import zm.CC;

public final class GameCanvas extends Canvas {

	/**
	 * The board's screen rectangle: x 33, y 55, 110 by 110, which is 11 cells of 10 px each way.
	 * The drawing code uses these same numbers as literals.
	 */
	public static final short[] boardBounds = { 33, 55, 110, 110 };

	public static int stepCount = 0;
	public static int animationFrame = 0;

	/**
	 * The x, y pairs of the two next-piece slots drawn by `drawHud`; slot k uses index k<<1 for x
	 * and (k<<1)+1 for y, so slot 0 sits at (78,3) and slot 1 at (88,3).
	 */
	public static final int[] hudPosition = { 78, 3, 88, 3 };

	public static int playerSide = 0;
	public static int spriteIndex = 0;
	public static int timerCount = 0;
	public static int hudSprite = 0;
	public static boolean alternate = false;
	public static boolean isAnimating = false;
	/**
	 * Start time passed to the one-shot player animation in `drawPlayers` while `isAnimating` is
	 * set.
	 */
	public static long animStartTime = 0L;
	/**
	 * Start of the 3000 ms window in which `paint` shows the floating event text, or the stage
	 * banner in state 15.
	 */
	public static long lastEventTime = 0L;
	/**
	 * Game time of the last movement step of the floating text; a step needs at least 2 ms since
	 * this value.
	 */
	public static long lastStepTime = 0L;

	/**
	 * Index into `CC.texts` of the floating text; index 39 is drawn with `eventPoints` and moves
	 * differently from the others.
	 */
	public static int eventText = 0;

	public static int cellSize = 8;
	public static int margin = 14;
	/**
	 * With `cellSize` 8: `halfCell` is 4, `leftX` = 88-4-4 = 80 and `rightX` = 88-4+4 = 88. The
	 * value 88 is half the 176 px screen width, so text 39's number starts at the centre and its
	 * label ends just left of it.
	 */
	public static int halfCell = cellSize >> 1;
	public static int leftX = (88 - (cellSize >> 1) - halfCell);
	public static int rightX = (88 - (cellSize >> 1) + halfCell);

	public static int eventPoints = 0;
	/** The score list's scroll in pixels; its rows are 25 px. */
	public static int listScroll = 0;

	public static byte[] directions = { 0, 1 };

	public GameLogic gameLogic;
	public InputHandler inputHandler;
	public ReaderScreen menuScreen;

	public static int boxX;
	public static int boxY;
	public static int boxHeight;
	public static int imageX;
	public static int imageY;
	public static int imageWidth;
	public static int imageHeight;
	public static int borderWidth;

	public static long idleStart;

	public static Image titleImage;
	public static Image zedImage;
	/**
	 * Rows of the score table filled by `readRecords` from a server reply.
	 */
	public static ReaderScreen.ScoreEntry[] records;
	/**
	 * Off-screen 110 by 110 image of the board; `drawBoard` renders into it and states 0 and 15
	 * copy it to (33,55).
	 */
	public static Image boardBuffer = Image.createImage(110, 110);
	public static Image background;
	public static Image hudSheet;
	public static Image iconImage;
	public static Sprite spriteSet;
	public static Sprite playerSprites;
	public static byte[] playerPositions = { 0, 1 };
	public static BitmapFont font;

	public static boolean running = false;
	private static Thread loopThread;
	public static boolean gameOver = false;
	public static boolean isFinished = false;
	public static boolean hasAlert = false;

	public boolean assetsLoaded = false;

	/**
	 * Colours in pairs, one pair per background theme; `loadGameAssets` takes entries theme*2 and
	 * theme*2+1 as the two board border colours.
	 */
	public static final int[] palette = {
			-16622589, -16434163, -16573903, -15647127, -13560317,
			-9882351, -13565140, -9891489
	};

	public static boolean menuLoaded = false;
	public boolean stageLoaded = false;
	public static boolean needsRedraw = false;

	/**
	 * Progress steps done and needed while `needsRedraw` is set; `advanceFrame` raises the first
	 * and `drawProgressBar` draws their ratio.
	 */
	public static int frameCount;
	public static int frameTarget;
	/**
	 * Sway and height of the floating event text. `paint` changes them in steps, and for text 39
	 * it draws `offsetX` shifted right 10 bits.
	 */
	public static int offsetX = 0;
	public static int offsetY = 0;
	public static int direction = 1;
	/**
	 * For text 39 it marks the fall back after the rise; for other texts it marks the rightward
	 * half of the sideways swing.
	 */
	public static boolean movingBack = false;
	public static boolean hasEffects = false;
	/**
	 * Elapsed time of the alert animation; each 20 ms logic step adds 20 while `hasAlert` is set.
	 */
	public static int targetPosition;
	/**
	 * Set while states 7, 8 and 11 draw, so that `updateEffects` skips `Board.effectFinished` for
	 * effects that end during those screens.
	 */
	public static boolean isDrawingGame = false;

	public int borderColor1 = -16622589;
	public int borderColor2 = -16434163;

	/**
	 * `delta` shifts the player's animation index in `drawPlayers`; `offset` holds that shift and
	 * is reset to 0 on each call.
	 */
	public static int delta = 0;
	public static int offset = 0;
	/**
	 * Sum of the elapsed milliseconds measured by `computeElapsed` while the state is 0.
	 */
	public static long totalTime = 0L;

	public boolean aliasRequested = false;
	public String aliasName;
	public static int ownRank;
	/**
	 * List mode sent by `writeListRequest`; any value other than 1 or 2 is turned into 1 before
	 * sending.
	 */
	public int mode;

	/**
	 * The input handler and game logic come from `CC`'s static fields, not from the `controller`
	 * argument.
	 */
	public GameCanvas(CC controller) {
		this.inputHandler = CC.inputHandler;
		this.gameLogic = CC.gameLogic;
		super.setFullScreenMode(true);
	}

	/**
	 * Restores one board cell inside the board buffer. The clip is the cell's 10 px square in
	 * row-major order, 11 cells wide, and the background is drawn at (-33,-55) so the part under
	 * the board lines up. For example, cell 23 clips to (10,20).
	 */
	public static void drawCell(Graphics g, int i) {
		g.setClip((i % 11) * 10, (i / 11) * 10, 10, 10);
		g.drawImage(background, -33, -55, 0);

	}

	/**
	 * Cells holding 6 draw frame 1 of their variant; every other value draws frame 0.
	 */
	public static void drawPieceCell(Graphics g, int i) {
		int x = i % 11, y = i / 11;
		g.setClip(x * 10, y * 10, 10, 10);
		if (Board.cells[i] == 6) {
			spriteSet.setVariant(Board.cells[i]);
			spriteSet
					.drawFrame(g, 1, x * 10, y * 10, (byte) 0);
		} else {
			spriteSet.setVariant(Board.cells[i]);
			spriteSet
					.drawFrame(g, 0, x * 10, y * 10, (byte) 0);
		}

	}
	
	/**
	 * Renders the whole board in 110 by 110 buffer coordinates. Cells of 8 stay as background, and
	 * value 7 draws frame 18 with the clip opened to the full board so it may spill past its cell.
	 * Values below 7 draw frame 0 of their variant, and any value above 8 draws nothing.
	 */
	public static void drawBoard(Graphics g) {
		int x = 0, y = 0, pos = 0;
		g.setClip(0, 0, 110, 110);
		g.drawImage(background, -33, -55, 0);
		
		for (int i = 0; i < 11; i++) {
			for (int j = 0; j < 11; j++) {
				if (Board.cells[pos] == 7) {
					g.setClip(0, 0, 110, 110);
					spriteSet.drawFrame(g, 18, x, y, (byte) 0);
				} else if (Board.cells[pos] != 8) {
					g.setClip(x, y, 10, 10);
					if (Board.cells[pos] < 7) {
						spriteSet.setVariant(Board.cells[pos]);
						spriteSet.drawFrame(g, 0, x,
								y, (byte) 0);
					}
				}
				x += 10;
				pos++;
			}
			// Moves to the first cell of the next row of 11.
			pos = (i + 1) * 11;
			y += 10;
			x = 0;
		}
	}

	/**
	 * Loads the intro images in two progress steps (`frameTarget` 2). It centres the title image
	 * on the screen centre (88,110) and places the `zed` box at x 46, centred vertically on y 110.
	 */
	public final void loadIntroImages() {
		frameTarget = 2;
		needsRedraw = true;
		frameCount = 0;
		advanceFrame();

		titleImage = ResourceManager.getInstance().loadImage("playw.png");
		imageWidth = titleImage.getWidth();
		imageHeight = titleImage.getHeight();
		imageX = 88 - (imageWidth >> 1);
		imageY = 110 - (imageHeight >> 1);
		advanceFrame();

		zedImage = ResourceManager.getInstance().loadImage("zed.png");
		boxHeight = zedImage.getHeight();
		boxX = 46;
		boxY = 110 - (boxHeight >> 1);
		needsRedraw = false;

	}

	/**
	 * Reloads the background and border colours on every call, but loads the sprite, font and HUD
	 * assets only when `assetsLoaded` is false. The theme is (`levelIndex`/10)%4: `levelIndex` 27
	 * gives theme 2, image "43.png" and `palette` entries 4 and 5.
	 */
	public final void loadGameAssets() {
		String[] assets;
		background = ResourceManager.getInstance().loadImage("4"
				+ (((Board.levelIndex / 10) % 4) + 1) + ".png");
		borderColor1 = palette[((Board.levelIndex / 10) % 4) << 1];
		borderColor2 = palette[(((Board.levelIndex / 10) % 4) << 1) + 1];
		if (!assetsLoaded) {
			needsRedraw = true;
			// The six `advanceFrame` calls below bring `frameCount` to 6, where `paint` stops
			// showing only the progress bar.
			frameTarget = 6;
			frameCount = 0;
			CC.prepareGameLoad();
			assets = new String[] {
					"b.aej",
					"5.png",
					"3.aej",
					"numbersJG.nfont",
					"bl.png"
			};
			// Each asset named here is released right after it is read, and `close` ends the
			// batch.
			ResourceManager.getInstance().open(assets);
			advanceFrame();
			advanceFrame();
			playerSprites = new Sprite(ResourceManager.getInstance().loadData(assets[2]), null, false, 121);
			ResourceManager.getInstance().release(assets[2]);
			advanceFrame();
			spriteSet = new Sprite(ResourceManager.getInstance().loadData(assets[0]), null, false, 121);
			ResourceManager.getInstance().release(assets[0]);
			boardBuffer = Image.createImage(110, 110);
			advanceFrame();
			font = BitmapFont.load(CC.openStream(assets[3]));
			ResourceManager.getInstance().release(assets[3]);
			advanceFrame();
			hudSheet = ResourceManager.getInstance().loadImage(assets[1]);
			ResourceManager.getInstance().release(assets[1]);
			GameLogic.gameData = CC.loadGameData();
			advanceFrame();
			iconImage = ResourceManager.getInstance().loadImage(assets[4]);
			ResourceManager.getInstance().release(assets[4]);
			advanceFrame();
			ResourceManager.getInstance().close();
			needsRedraw = false;
			assetsLoaded = true;
		}

	}

	/**
	 * Clears only what is set when `assetsLoaded` is true. It includes `boardBuffer`, which
	 * `loadGameAssets` creates again on the next load.
	 */
	public final void unloadGameAssets() {
		if (assetsLoaded) {
			boardBuffer = null;
			background = null;
			hudSheet = null;
			spriteSet = null;
			GameLogic.gameData = null;
			CC.releaseGameData();
			assetsLoaded = false;
		}
	}
	
	public static void clearMenuImage() {
		MenuAssets.menuImage = null;
		menuLoaded = false;
	}

	public static void loadMenuImage(int n) {
		if (menuLoaded) {
			return;
		}
		MenuAssets.menuImage = ResourceManager.getInstance().loadImage("m"
				+ n + ".png");
		ResourceManager.getInstance().close();

		ReaderScreen.bgX = 88 - (MenuAssets.menuImage.getWidth() >> 1);
		ReaderScreen.bgY = 110 - (MenuAssets.menuImage.getHeight() >> 1);

		ReaderScreen.textY = MenuAssets.menuImage.getHeight() + ReaderScreen.bgY + 4;
		menuLoaded = true;
	}
	
	/**
	 * Loads the menu background batch in one go with no progress steps; it replaces `font` and
	 * `spriteSet` with the versions from this batch.
	 */
	public static void loadBackgroundAssets() {
		String[] assets = { "bg.png", "w.aej", "numbersJG.nfont", "b.aej", "2.png" };

		ResourceManager.getInstance().open(assets);
		MenuAssets.backgroundImage = ResourceManager.getInstance().loadImage(assets[0]);
		ResourceManager.getInstance().release(assets[0]);
		MenuAssets.backgroundSprite = new Sprite(
				ResourceManager.getInstance().loadData(assets[1]), null, false, 0);
		ResourceManager.getInstance().release(assets[1]);
		font = BitmapFont.load(CC.openStream(assets[2]));
		ResourceManager.getInstance().release(assets[2]);
		spriteSet = new Sprite(
				ResourceManager.getInstance().loadData(assets[3]), null, false, 121);
		ResourceManager.getInstance().release(assets[3]);
		MenuAssets.frameImage = ResourceManager.getInstance().loadImage(assets[4]);
		ResourceManager.getInstance().release(assets[4]);
		ResourceManager.getInstance().close();

	}
	
	public static void releaseBackgroundAssets() {
		MenuAssets.backgroundImage = null;
		MenuAssets.backgroundSprite = null;
		MenuAssets.frameImage = null;
	}
	
	/**
	 * Loads the stage and menu assets once per `stageLoaded` cycle with five progress steps. The
	 * small font and the layout values derived from it are computed only the first time, while
	 * `MenuAssets.smallFont` is null.
	 */
	public final void loadStageAssets() {
		String[] assets;
		if (!stageLoaded) {

			needsRedraw = true;
			frameTarget = 5;
			frameCount = 0;
			assets = new String[] {
					"smalJB.nfont", "2.png", "3.png", "1.png",
					"2.aej", "b.aej", "normalJB.nfont"
			};
			ResourceManager.getInstance().open(assets);
			spriteSet = new Sprite(ResourceManager.getInstance().loadData(assets[5]), null, false, 121);
			ResourceManager.getInstance().release(assets[5]);
			advanceFrame();
			if (MenuAssets.smallFont == null) {
				MenuAssets.smallFont = BitmapFont.load(CC.openStream(assets[0]));
				// With a line height of 8 and spacing of 2: `topOffset` = 190 - 2*10 = 170, and
				// `listTop` = 50 - ((4*10 - 2)>>1) = 31, which centres four lines on y 50.
				ReaderScreen.topOffset = (190) - 2 * (MenuAssets.smallFont.lineHeight + MenuAssets.smallFont.lineSpacing);
				MenuAssets.listTop = (50) - (((4 * (MenuAssets.smallFont.lineHeight + MenuAssets.smallFont.lineSpacing)) - MenuAssets.smallFont.lineSpacing) >> 1);
			}
			ResourceManager.getInstance().release(assets[0]);
			advanceFrame();
			MenuAssets.panelImage = ResourceManager.getInstance().loadImage(assets[2]);
			ResourceManager.getInstance().release(assets[2]);
			advanceFrame();
			MenuAssets.titleImage = ResourceManager.getInstance().loadImage(assets[3]);
			MenuAssets.titleX = 88 - (MenuAssets.titleImage.getWidth() >> 1);
			ResourceManager.getInstance().release(assets[3]);
			advanceFrame();
			MenuAssets.frameImage = ResourceManager.getInstance().loadImage(assets[1]);
			ResourceManager.getInstance().release(assets[1]);
			MenuAssets.menuSprite = new Sprite(ResourceManager.getInstance().loadData(assets[4]), null, false, 0);
			ResourceManager.getInstance().release(assets[4]);
			advanceFrame();
			MenuAssets.normalFont = BitmapFont.load(CC.openStream(assets[6]));
			ResourceManager.getInstance().release(assets[6]);
			ResourceManager.getInstance().close();
			needsRedraw = false;
			stageLoaded = true;
		}
	}

	/**
	 * Clears the stage images and the shared `spriteSet`, so a game screen drawn afterwards needs
	 * `spriteSet` loaded again by another loader.
	 */
	public final void unloadStageAssets() {
		if (stageLoaded) {
			MenuAssets.frameImage = null;
			MenuAssets.panelImage = null;
			MenuAssets.titleImage = null;
			MenuAssets.menuSprite = null;
			stageLoaded = false;
			spriteSet = null;
		}

	}

	public static void releaseTitleImages() {
		titleImage = null;
		zedImage = null;
		System.gc();
	}

	/**
	 * Draws a right triangle: row i, i px above y, runs from x+i to x+len. With `len` 14 the
	 * bottom row is 14 px wide and the top row spans only x+13 to x+14.
	 */
	private static void drawTriangle(Graphics g, int x, int y, int len) {

		g.setClip(0, 0, 176, 220);
		g.setColor(-16777216);

		for (int i = 0; i < len; i++) {
			g.setColor(-16777216);
			g.drawLine(x + i, y - i, x + len, y - i);
		}

	}

	/**
	 * Lays a grid of 1 px lines every 2 px over the rectangle in the current colour. With h 10 it
	 * draws five horizontal lines at y, y+2 ... y+8.
	 */
	private static void drawHatch(Graphics g, int x, int y, int w, int h) {
		int i;
		for (i = 0; i < (h >> 1); i++) {
			g.drawLine(x, y + (i << 1), x + w, y + (i << 1));
		}
		for (i = 0; i < (w >> 1); i++) {
			g.drawLine(x + (i << 1), y, x + (i << 1), y + h);
		}
	}

	/**
	 * Counts a progress step only while `needsRedraw` is set, so calling it outside a loading
	 * phase has no effect.
	 */
	public final void advanceFrame() {
		if (needsRedraw) {
			frameCount++;
			repaint();
			// From inside paint (state 9 loads there) serviceRepaints would paint again within it.
			if (Thread.currentThread() == loopThread) {
				serviceRepaints();
			}
		}
	}

	/**
	 * Paints one intro step chosen by `GameLogic.introStep`. The box is 85 px wide, and
	 * `borderWidth` acts as the step counter that sizes the outline in step 2. In step 3 it picks
	 * which of eight black rectangles around the box is filled.
	 */
	private void drawIntro(Graphics g) {

		switch (GameLogic.introStep) {
		case 1:
			g.setColor(10079232);
			g.fillRect(0, 0, 176, 220);
			g.drawImage(zedImage, boxX, boxY, Graphics.TOP | Graphics.LEFT);
			break;
		case 2:
			drawTriangle(g, boxX + (85) - 14, boxY + boxHeight, 14);
			g.drawLine(boxX - borderWidth, boxY, boxX + (85)
					+ borderWidth, boxY);
			g.drawLine(boxX - borderWidth, boxY + boxHeight,
					boxX + (85) + borderWidth, boxY + boxHeight);
			g.drawLine(boxX, boxY - borderWidth, boxX, boxY + boxHeight
					+ borderWidth);
			g.drawLine(boxX + (85), boxY - borderWidth, boxX
					+ (85), boxY + boxHeight + borderWidth);
			break;

		case 3:
			g.setClip(0, 0, 176, 220);
			g.setColor(-16777216);
			switch (borderWidth) {
			case 0:
				g.fillRect(0, boxY + boxHeight, boxX, 220
						- (boxY + boxHeight));
				break;
			case 1:
				g.fillRect(boxX, 0, 85, boxY);
				break;
			case 2:
				g.fillRect(boxX + (85), boxY + boxHeight, 176
						- (boxX + (85)), 220 - (boxY + boxHeight));
				break;
			case 3:
				g.fillRect(boxX + (85), 0, 176 - (boxX + (85)),
						boxY);
				break;
			case 4:
				g.fillRect(0, boxY, boxX, boxHeight);
				break;
			case 5:
				g.fillRect(boxX, boxY + boxHeight, 85, 220
						- (boxY + boxHeight));
				break;
			case 6:
				g.fillRect(0, 0, 85, boxY);
				break;
			case 7:
				g.fillRect(boxX + (85), boxY, 176 - (boxX + (85)),
						boxHeight);
				break;
			}
			break;

		case 4:
			drawHatch(g, boxX, boxY, zedImage.getWidth(), boxHeight);
			break;

		case 5:

			g.drawImage(titleImage, imageX, imageY,
					Graphics.TOP | Graphics.LEFT);
			drawHatch(g, imageX, imageY, imageWidth, imageHeight);
			break;

		case 6:
			g.drawImage(titleImage, imageX, imageY,
					Graphics.TOP | Graphics.LEFT);
			break;

		default:
			break;
		}
	}

	/**
	 * The bar width is `frameCount` times (122/`frameTarget`) in integer maths. A target of 6
	 * gives 20 px per step (120 px full), 5 gives 24 and 2 gives 61. `frameTarget` must be
	 * non-zero whenever `needsRedraw` is set.
	 */
	private static void drawProgressBar(Graphics g) {
		g.setColor(0);
		g.fillRect(24, 206, 128, 8);
		g.setColor(13423158);
		g.drawRect(25, 207, 125, 5);
		g.fillRect(25 + 2, 207 + 2, frameCount * (122 / frameTarget), 2);
	}

	/**
	 * Walks the board column by column and queues an effect for every cell not holding 8. Each
	 * entry is {cell index, cell value, elapsed ms}. The elapsed ms starts at 0 and is aged 20 ms
	 * per logic step by `runGameLoop`.
	 */
	public static void fillEffectList() {
		int i, j, num[];
		for (i = 0; i < 11; i++) {
			for (j = 0; j < 11; j++) {
				if (Board.cells[(j * 11) + i] == 8) {
					continue;
				}
				num = new int[3];
				num[0] = (j * 11) + i;
				num[1] = Board.cells[num[0]];
				Board.effects.addElement(num);
			}
		}
		hasEffects = true;
	}
	
	/**
	 * Turns every occupied cell into 7 and queues a piece for it. `Board.initPiece` receives cell
	 * coordinates, and the entry is then changed to screen pixels: cell (2,3) becomes (53,85).
	 */
	public static void fillBoardCells() {
		short[] pos;
		for (int i = 0; i < 11; i++) {
			for (int j = 0; j < 11; j++) {
				if (Board.cells[(j * 11) + i] == 8) {
					continue;
				}

				pos = new short[5];

				Board.cells[(j * 11) + i] = 7;

				pos[0] = (short) i;
				pos[1] = (short) j;
				pos[2] = 7;
				Board.initPiece(pos);
				// convert board cell to screen coordinates
				pos[0] = (short) (33 + (pos[0] * 10));
				pos[1] = (short) (55 + (pos[1] * 10));
				Board.pieces.addElement(pos);

			}
		}
		hasEffects = true;
	}
	
	/**
	 * Pieces of type 8 count as gone, so this is true when every piece has type 8, including when
	 * the list is empty.
	 */
	private static boolean isAllCleared() {
		short[] entry;
		for (int i = 0; i < Board.pieces.size(); i++) {
			entry = (short[]) Board.pieces.elementAt(i);
			if (entry[2] == 8) {
				continue;
			}
			return false;

		}
		return true;

	}
	
	/**
	 * Draws frame 1 of each live piece at its screen position, clipped to its 10 px square;
	 * `drawShadows` does the same with frame 0.
	 */
	private static void drawActors(Graphics g) {
		short[] pos;
		int size = 0;
		if (Board.pieces.size() != 0) {
			size = Board.pieces.size();
		}
		for (int i = 0; i < size; i++) {
			pos = (short[]) Board.pieces.elementAt(i);
			if (pos[2] == 8) {
				continue;
			}
			g.setClip(pos[0], pos[1], 10, 10);
			spriteSet.setVariant(pos[2]);
			spriteSet.drawFrame(g, 1, pos[0], pos[1],
					(byte) 0);
		}
	}

	private static void drawShadows(Graphics g) {
		short[] pos;
		int size = 0;
		if (Board.pieces.size() != 0) {
			size = Board.pieces.size();
		}
		for (int i = 0; i < size; i++) {
			pos = (short[]) Board.pieces.elementAt(i);
			if (pos[2] == 8) {
				continue;
			}
			g.setClip(pos[0], pos[1], 10, 10);
			spriteSet.setVariant(pos[2]);
			spriteSet.drawFrame(g, 0, pos[0], pos[1],
					(byte) 0);
		}

	}

	/**
	 * Markers above 7 play looping animation (value-7) centred 5 px into their cell. When
	 * `isFinished` is set they all play animation 3 instead. Markers of 7 or less draw frame 0 of
	 * that variant.
	 */
	private static void drawMarkers(Graphics g) {
		for (int i = 0; i < 2; i++) {
			// -10 marks an unused slot
			if (Board.markerPositions[i << 1] == -10) {
				continue;
			}
			g.setClip(Board.markerPositions[i << 1], Board.markerPositions[(i << 1) + 1], 10, 10);
			g.setClip(0, 0, 0xb0, 0xdc);
			if (Board.markers[i] > 7) {
				if (isFinished) {
					spriteSet.drawAnimation(g, 3, GameLogic.currentTime,
							Board.markerPositions[i << 1] + 5, Board.markerPositions[(i << 1) + 1]
									+ 5,
							true);

				} else {
					spriteSet.setVariant(spriteIndex);
					spriteSet.drawAnimation(g, Board.markers[i] - 7,
							GameLogic.currentTime, Board.markerPositions[i << 1] + 5,
							Board.markerPositions[(i << 1) + 1]
									+ 5,
							true);
				}
			} else {
				g.setClip(0, 0, 0xb0, 0xdc);
				spriteSet.setVariant(Board.markers[i]);
				spriteSet
						.drawFrame(
								g,
								0, Board.markerPositions[i << 1],
								Board.markerPositions[(i << 1) + 1],
								(byte) 0);
			}
		}
	}

	/**
	 * Plays each queued effect at its cell centre; index 25, for instance, gives (68,80). When
	 * `playAnimation` returns -1 the effect's animation is over and the entry is removed. It
	 * returns true once the queue is empty, which states 11 uses to move on.
	 */
	private static boolean updateEffects(Graphics g) {
		int size, x = 0, y = 0;
		int[] entry;
		if (hasEffects) {
			if ((size = Board.effects.size()) == 0) {
				hasEffects = false;
			}
			g.setClip(0, 0, 0xb0, 0xdc);
			for (int i = 0; i < size; i++) {
				entry = (int[]) Board.effects.elementAt(i);
				x = 33 + (entry[0] % 11) * 10 + 5;
				y = 55 + (entry[0] / 11) * 10 + 5;
				spriteSet.setVariant(entry[1]);
				// A negative elapsed time keeps the effect waiting without drawing it.
				if (entry[2] >= 0) {
					if (spriteSet.playAnimation(g, 6, entry[2],
							x, y, (byte) 0, false) == -1) {
						Board.effects
								.removeElementAt(i);
						if (!isDrawingGame) {
							Board.effectFinished();
						}
						if (Board.effects.size() == 0) {
							return true;
						} else {
							size = Board.effects.size();
						}

					}
				}
			}
		}
		return Board.effects.size() == 0;
	}

	private static void drawCursor(Graphics g) {
		if (Board.cursorVisible) {
			g.setClip(0, 0, 176, 220);
			spriteSet.setVariant(0);
			spriteSet.drawFrame(g, 0, Board.cursorX,
					Board.cursorY, (byte) 0);
		}
	}

	/**
	 * Draws two nested border rectangles one pixel apart in the theme colours, then the score with
	 * the game font.
	 */
	private void drawFrame(Graphics g) {
		g.setColor(borderColor1);
		g.drawRect(33, 55, 110, 110);
		g.setColor(borderColor2);
		g.drawRect(34, 56, 108, 108);
		font.drawText(g, String.valueOf(Board.score).toCharArray(),
				85, 4, 88, 27, 8);

	}

	/**
	 * Draws the HUD pieces cut from `hudSheet` with clips, the two next pieces, the item and life
	 * counts, and the time bar.
	 */
	private void drawHud(Graphics g) {
		int limit;

		g.setClip(80, 3, 17,
				18);
		g.drawImage(hudSheet, 28, 3, 0);

		g.setClip(167, 211, 7, 7);
		g.drawImage(hudSheet, 115, 193, 0);

		g.setClip(0, 0, 0xb0, 0xdc);

		for (limit = 0; limit < 2; limit++) {
			// An animated next piece is drawn centred in its slot and stops the loop, so slot 1 is
			// not drawn after an animated slot 0.
			if (Board.nextPieces[limit] > 7) {
				spriteSet.setVariant(hudSprite);
				spriteSet.drawAnimation(g, Board.nextPieces[limit] - 7, GameLogic.currentTime,
						hudPosition[limit << 1] + 10,
						hudPosition[(limit << 1) + 1] + 5, true);
				limit = 2;

			} else {
				spriteSet.setVariant(Board.nextPieces[limit]);
				spriteSet.drawFrame(g, 0, hudPosition[limit << 1],
						hudPosition[(limit << 1) + 1], (byte) 0);
			}
		}
		g.setClip(0, 0, 52, 27);
		g.drawImage(hudSheet, 0, 0, 0);

		g.setClip(0, 0, 176, 220);
		g.drawImage(iconImage, 159, 17, 0);

		// The item count is hidden in state 11.
		if (GameLogic.state != 0xb) {
			MenuAssets.smallFont.drawText(g, new StringBuffer().append("X").append(String.valueOf(Board.itemCount)).toString().toCharArray(), 146, 27, 28, 220, 4);
		}

		MenuAssets.smallFont.drawText(g, new StringBuffer().append("X").append(String.valueOf(Board.lives)).toString().toCharArray(), 28, -1, 21, 27, 3);
		g.setClip(0, 0, 176, 220);
		g.setColor(-1);

		g.drawRect(29, 213, 118, 4);
		// The clip width scales the 117 px bar by the time left; multiplying before dividing keeps
		// precision. 30 left of 60 gives 58 px.
		g.setClip(30, 214,
				117 * gameLogic.remainingTime / GameLogic.timeLimit,
				3);
		g.setColor(-65536);
		g.fillRect(30, 214, 117, 3);

	}

	/**
	 * Before the loop starts it only clears the screen. During loading it shows the progress bar
	 * alone until `frameCount` reaches `frameTarget`, then clears `needsRedraw` and paints the
	 * current state in the same call.
	 */
	public final void paint(Graphics g) {

		if (!running) {
			g.setColor(-16777216);
			g.fillRect(0, 0, 176, 220);
			return;
		}

		if (needsRedraw) {
			drawProgressBar(g);
			if (frameCount < frameTarget) {
				return;
			}

			needsRedraw = false;
		}

		// States 0 and 15 share the play-field drawing; in 15 the floating text gives way to the
		// stage banner.
		switch (GameLogic.state) {
		case 0:
		case 15:

			g.drawImage(background, 0, 0, 0);
			g.drawImage(boardBuffer, 33, 55, 0);
			drawFrame(g);

			g.setColor(borderColor1);
			g.drawLine(161, 28, 161, 220);
			g.drawLine(15, 28, 15, 220);

			g.setColor(borderColor2);
			g.drawLine(160, 28, 160, 220);
			g.drawLine(16, 28, 16, 220);

			drawPlayers(g);

			drawHud(g);

			updateEffects(g);

			if (Board.showMarkers) {
				drawMarkers(g);
			}

			drawShadows(g);

			g.setClip(0, 0, 176, 220);
			// The alert animation is positioned at `Board.alertX`/`alertY` and timed by
			// `targetPosition`; it stops being drawn once it reports -1.
			if (hasAlert) {
				if (spriteSet.playAnimation(g, 5,
						targetPosition, Board.alertX,
						Board.alertY, (byte) 0, false) == -1) {
					hasAlert = false;
				}
			}

			// Explosions are placed like effects, at the cell centre, and an entry is removed once
			// its animation returns -1.
			int size = Board.explosions.size();
			int[] v;
			g.setClip(0, 0, 0xb0, 0xdc);

			for (int i = 0; i < size; i++) {

				v = (int[]) Board.explosions.elementAt(i);

				int x = 33 + (v[0] % 11) * 10 + 5;
				int y = 55 + (v[0] / 11) * 10 + 5;

				spriteSet.setVariant(v[1]);
                if (spriteSet.playAnimation(g, 7, v[2], x, y,
                        (byte)0, false ) == -1)
				{
					Board.explosions.removeElementAt( i );
					size = Board.explosions.size();
				}
			}

			if ((GameLogic.currentTime - lastEventTime) <= 3000 && (GameLogic.state != 15)) {

				// Text 39 (points) floats upward and sways, then falls back at double speed.
				// The other texts swing sideways by up to 15 px as they fall.
				if (eventText == 39) {

					// Text 39 waits 500 ms before moving. It then rises 1 px per step until
					// `offsetY` reaches -20 and falls 2 px per step afterwards. `direction`
					// advances by 2 within 1..90: 1, 3, ... 89, then back to 1.
					if (((GameLogic.currentTime - lastEventTime) > 500)
							&& ((GameLogic.currentTime - lastStepTime) >= 2)) {

						lastStepTime = GameLogic.currentTime;
						if (offsetY >= (-1 * 0x14) && !movingBack) {
							offsetY--;
							offsetX += GameLogic.sin(direction);
							direction = (direction + 1) % (0x5a) + 1;

						} else if (offsetY <= (-1 * 0x14) && !movingBack) {
							movingBack = true;
						} else if (movingBack) {
							offsetY += 2;
							offsetX += GameLogic.sin(direction);
							direction = (direction + 1) % (0x5a) + 1;
						}
					}
					font.drawText(g, String.valueOf(eventPoints).toCharArray(),
                            rightX + (offsetX >> 10), offsetY, cellSize,
							220, 7);
					font.drawText(g, CC.texts[eventText],
                            leftX - (offsetX >> 10), offsetY, cellSize,
							220, 11);
				} else {
					// The other texts fall 1 px per step while `offsetX` swings between about -15
					// and +15, one px per step.
					if (((GameLogic.currentTime - lastStepTime) >= 2)) {

						lastStepTime = GameLogic.currentTime;
						if (movingBack) {
							offsetX++;
							if (offsetX >= (0xf)) {
								movingBack = false;

							}

						} else {
							if (offsetX <= (-1 * 0xf)) {
								movingBack = true;

							}

							offsetX--;

						}
						offsetY++;
					}

					font.drawText(g, CC.texts[eventText], offsetX, offsetY,
							0xb0, 220, 3);
				}
			}
	        // The stage banner shows for 3000 ms from `lastEventTime`, after which play begins in
	        // state 0.
	        if ( ( GameLogic.currentTime - lastEventTime ) <= 3000 && ( GameLogic.state == 15 ) )
	        {
	            g.setClip( 0, 0, 0xb0, 0xdc );
	            font.drawText( g, ( new StringBuffer().append(String.valueOf(CC.texts[26])).append( " " ).append(String.valueOf(Board.stageNumber)).toString() ).toCharArray(), 0, 0,  0xb0, 220, 3 );

	        }
	        else if( ( GameLogic.currentTime - lastEventTime ) > 3000 && (GameLogic.state == 15) )
	        {
	            GameLogic.levelStarted = true;
	            GameLogic.state = 0;
	        }
			
			break;
		case 1:
            ReaderScreen.paintSplash(g);
            break;
		case 2:
			drawIntro(g);
			break;
		case 3:
			switch (ReaderScreen.screenType) {
			case 1:
				ReaderScreen.paintLoading(g);
				break;
			case 3:
				ReaderScreen.paintList(g);
				break;
			case 4:
				ReaderScreen.paintBackground(g);
				break;
			case 5:
				menuScreen.paintTitle(g);
				break;
			case 6:
				menuScreen.paintWithMarkers(g);
				break;
			default:
				menuScreen.paint(g);
				break;
			}
			break;
		case 4:
			CC.menu.paintMenu(g);
			break;
		case 5:
			ReaderScreen.paintBackground(g);
			MenuAssets.paintOverlay(g, CC.menu.selection);
			break;
		// Draws the field with the pieces until `isAllCleared`, then resets the board and moves to
		// state 6 without markers or cursor.
		case 7:
			isDrawingGame = true;

			g.drawImage(background, 0, 0, 0);
			drawFrame(g);
			drawCursor(g);
			drawPlayers(g);
			drawMarkers(g);
			drawHud(g);

			drawActors(g);

			if (isAllCleared()) {
				GameLogic.state = 6;
				Board.showMarkers = false;
				Board.markers = new byte[2];
				isDrawingGame = false;
				Board.reset();
				Board.cursorVisible = false;
			}
			break;
		case 8:
			isDrawingGame = true;

			g.drawImage(background, 0, 0, 0);
			drawFrame(g);
			drawCursor(g);
			drawHud(g);

			drawActors(g);

			// When all pieces are gone, lives, level and stage are reset. The score is copied to
			// `NetClient.score` before it is zeroed, and the loading screen (state 10) shows the
			// stage message.
			if (isAllCleared()) {
				Board.lives = 5;

				loadMenuImage(3);
				ReaderScreen.setText(CC.texts[28],
						new StringBuffer().append(String.valueOf(CC.texts[26]))
								.append(" ").append(String.valueOf(Board.stageNumber)).toString().toCharArray()	);
				GameLogic.state = 10;
				isDrawingGame = false;
				Board.levelIndex = 0;
				Board.stageNumber = 1;
				NetClient.score = Board.score;
				Board.score = 0;
				CC.initLevel(false);
				MenuAssets.lastActionTime = System.currentTimeMillis();
				Board.cursorVisible = false;
				return;
			}
			g.setClip(0, 0, 0xb0, 0xdc);
			break;
		// Scrolls the background 1 px per 50 ms of wall-clock time. When `scrollOffset` reaches
		// 176, the screen width, it loads the game assets, draws the board buffer and enters state
		// 15 with a three-step progress bar.
		case 9:
			ReaderScreen.paintBackground(g);
			if (System.currentTimeMillis() - ReaderScreen.lastScrollTime > 50L) {
				ReaderScreen.lastScrollTime = System.currentTimeMillis();
				ReaderScreen.scrollTop++;
				ReaderScreen.scrollOffset++;

			}
			if (ReaderScreen.scrollOffset >= 176) {
				CC.inputHandler.reset();

				releaseBackgroundAssets();
				CC.canvas.loadGameAssets();
				
				drawBoard(boardBuffer.getGraphics());
				GameLogic.state = 15;
				GameLogic.levelStarted = false;
				GameLogic.levelComplete = false;

				needsRedraw = true;
				frameTarget = 3;
				frameCount = 0;
				CC.canvas.advanceFrame();
				CC.canvas.advanceFrame();
				CC.initLevel(true);
				CC.canvas.advanceFrame();
				// Starting the 3000 ms window here is what shows the stage banner in state 15.
				lastEventTime = GameLogic.currentTime;
				Sprite.frozen = false;
				
                if ( CC.soundEnabled )
                	SoundPlayer.getInstance().play( CC.music, false );

				return;
			}
			MenuAssets.paintOverlay(g, 2);
			break;
		case 10:
			ReaderScreen.paintLoading(g);
			break;
		// Plays the effects over the field; when they have all finished the board is reset and the
		// scroll screen (state 9) follows.
		case 11:
			isDrawingGame = true;
			g.drawImage(background, 0, 0, 0);
			drawFrame(g);
			drawHud(g);

			if (updateEffects(g)) {
				Board.reset();
				GameLogic.state = 9;
				isDrawingGame = false;
				return;
			}
			g.setClip(0, 0, 0xb0, 0xdc);
			break;
		// Builds the effect list and switches to state 11 without drawing anything on this call.
		case 12:
			fillEffectList();
			GameLogic.state = 11;
			return;
		case 14:
			ReaderScreen.paintLoading(g);
			break;

		default:
			break;
		}
	}

	/**
	 * Chooses the player animation by side and by `alternate`, shifted by `delta`. Side 0 uses 6/7
	 * shifted by `delta`-2, side 1 uses 3/4 shifted by `delta`-1 and is flipped when
	 * `GameLogic.flipped` is set, and sides 2 and 3 use 0/1 shifted by `delta`, with side 2 drawn
	 * mirrored. For example, side 0 with `alternate` and `delta` 3 plays animation 8.
	 */
	private static void drawPlayers(Graphics g) {

		Sprite.drawingPlayer = true;
		offset = 0;
		g.setClip(0, 0, 0xb0, 0xdc);
		// playerSide is the screen side where the player is drawn: 0 is the top, 1 the bottom, 2
		// the right edge and 3 the left edge.
		switch (playerSide) {
		case 0:
			// A one-shot animation runs from `animStartTime` and clears `isAnimating` when
			// `playAnimation` returns -1, returning to the looping animation.
			if (isAnimating) {
				if (playerSprites.playAnimation(g, 8, animStartTime,
						GameLogic.playerX + 10, 14,
						(byte) 0, false) == -1) {
					isAnimating = false;
				}
			} else {
				if (!alternate) {
					if (delta != 0) {
						offset = delta - 2;
					}
					playerSprites.drawAnimation(g, 6 + offset,
							GameLogic.currentTime, GameLogic.playerX + 10,
							14, true);
				} else {
					if (delta != 0) {
						offset = delta - 2;
					}
					playerSprites.drawAnimation(g, 7 + offset,
							GameLogic.currentTime, GameLogic.playerX + 10,
							14, true);
				}

			}

			break;
		case 1:
			byte dir = 0;
			if (GameLogic.flipped) {
				dir = 1;
			}
			if (isAnimating) {
				if (playerSprites.playAnimation(g, 5, animStartTime,
						GameLogic.playerX + 10, 210, dir, false) == -1) {
					isAnimating = false;
				}

			} else {
				if (!alternate) {
					if (delta != 0) {
						offset = delta - 1;
					}
					playerSprites.playAnimation(g, 3 + offset,
							GameLogic.currentTime, GameLogic.playerX + 10,
							210, dir, true);

				} else {
					if (delta != 0) {
						offset = delta - 1;
					}
					playerSprites.playAnimation(g, 4 + offset,
							GameLogic.currentTime, GameLogic.playerX + 10,
							210, dir, true);

				}

			}
			break;

		case 2:

			if (isAnimating) {

				if (playerSprites.playAnimation(g, 2, animStartTime,
						161, GameLogic.playerY
								+ 10, (byte) 1,
						false) == -1) {
					isAnimating = false;
				}

			} else {
				if (!alternate) {

					if (delta != 0) {
						offset = delta;
					}

					playerSprites.playAnimation(g, offset, GameLogic.currentTime,
							161, GameLogic.playerY + 10, (byte) 1,
							true);
				} else {
					if (delta != 0) {
						offset = delta;
					}
					playerSprites.playAnimation(g, 1 + offset, GameLogic.currentTime,
							161, GameLogic.playerY + 10, (byte) 1,
							true);
				}

			}

			break;
		case 3:
			if (isAnimating) {
				if (playerSprites.playAnimation(g, 2, animStartTime,
						15, GameLogic.playerY + 10,
						(byte) 0, false) == -1) {
					isAnimating = false;
				}
			} else {
				if (!alternate) {
					if (delta != 0) {
						offset = delta;
					}
					playerSprites.drawAnimation(g, 0 + offset,
							GameLogic.currentTime, 15, GameLogic.playerY
									+ 10, true);
				} else {
					if (delta != 0) {
						offset = delta;
					}
					playerSprites.drawAnimation(g, 1 + offset,
							GameLogic.currentTime, 15, GameLogic.playerY
									+ 10, true);
				}

			}
			break;

		}
		Sprite.drawingPlayer = false;
	}

	public final void keyPressed(int keyCode) {
		this.inputHandler.keyPressed(keyCode);
	}

	public final void keyReleased(int keyCode) {
		this.inputHandler.keyReleased(keyCode);
	}

	/**
	 * Moves `GameLogic.currentTime` to now and returns the gap since the last call, capped at 200
	 * ms; a 350 ms gap returns 200.
	 */
	public static long computeElapsed() {
		long elapsed, now;
		now = System.currentTimeMillis();
		elapsed = now - GameLogic.currentTime;
		GameLogic.currentTime = now;
		if (GameLogic.state == 0) {
			totalTime += elapsed;
		}
		// Caps the elapsed time so that after a pause the loop
		// doesn't try to catch up all at once.
		return (elapsed < 200) ? elapsed : 200;
	}

	/**
	 * Runs the game loop: advances the logic in fixed 20 ms steps and
	 * repaints the screen until the game is stopped.
	 */
	public final void runGameLoop() {
		// `advanceFrame` compares against this thread.
		loopThread = Thread.currentThread();

		this.inputHandler.reset();

		GameLogic.currentTime = System.currentTimeMillis();
		GameLogic.accumulator = 0;
		running = true;

		while (running) {
			// This check runs before `computeElapsed` updates `currentTime`, so a gap of more than
			// 2000 ms during play opens the pause menu (state 4).
			if (((System.currentTimeMillis() - GameLogic.currentTime > 2000L)&& (GameLogic.state == 0))) {
				CC.menu.open(8, 0);
				GameLogic.state = 4;
				GameLogic.pauseStart = GameLogic.currentTime;
				GameLogic.pauseChanged = true;
				GameLogic.pauseElapsed = 0;
			}
			GameLogic.accumulator += computeElapsed();
			// The test is strictly greater than 20, so an accumulator of 65 runs three steps and
			// keeps 5, and exactly 20 waits for the next pass.
			while (GameLogic.accumulator > 20 && running) {
				this.gameLogic.update();
				GameLogic.accumulator -= 20;
				int[] entry;
				if (Board.effects != null) {
					for (int i = 0; i < Board.effects.size(); i++) {
						entry = (int[]) Board.effects.elementAt(i);
						if (entry.length >= 3) {
							entry[2] += 20;
						}
					}
				}

				if (hasAlert) {
					targetPosition += 20;
				}
				for (int i = 0; i < Board.explosions.size(); i++) {
					entry = (int[]) Board.explosions
							.elementAt(i);
					entry[2] += 20;
				}

			}
			this.gameLogic.afterUpdate();

			this.repaint();
			this.serviceRepaints();
			try {
				// A 40 ms sleep caps the loop at about 25 repaints per second.
				Thread.sleep(1000 / 25);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		}

		this.inputHandler.reset();
		this.serviceRepaints();
	}

	/**
	 * Prompts for a name with `strings[5]`. A non-empty answer is appended to `highscoreName` and
	 * sent with `sendAliasRequest`, then the menu opens in state 1; an empty answer returns to the
	 * main menu.
	 */
	private void askForAlias(StringBuffer highscoreName, char[][] strings, BitmapFont font) {
		this.aliasName = ReaderScreen.renderToText(strings[5], font, this, 0x2);
		if (!this.aliasName.equals("")) {
			highscoreName.append(this.aliasName);
			sendAliasRequest(highscoreName, strings, font);
			GameLogic.state = 1;
			CC.menu.open(0, 0x2);
			return;
		}
		CC.menu.showMainMenu();
	}
	
	/**
	 * Loads any alias stored in the "Alias" record. The network part runs when an alias exists and
	 * was requested, or when the dialog does not return 2. Only when the alias is still empty does
	 * it loop on type-3 requests until `handleNetworkResult` or status 0 ends the loop. Any
	 * exception shows the "-6" message and the main menu.
	 */
	public final void fetchAlias(StringBuffer name, char[][] items, BitmapFont f) {
		DataInputStream store;
		boolean error;

		if ((store = CC.openRecord("Alias")) != null) {
			try {
				CC.alias = new StringBuffer(store.readUTF());

			} catch (Exception ex) {
				ex.printStackTrace();
				
			}
		}

		if ((!CC.alias.toString().equals("") && aliasRequested)
				|| ReaderScreen.open(CC.netTexts[2],
						CC.texts[3], MenuAssets.smallFont,
						0, 1, CC.canvas,
						3) != 2) {
			if (CC.alias.toString().equals("")) {
				try {
					error = false;
					while (!error) {
						final NetClient client = new NetClient(0x3, new ByteArrayOutputStream());
						final Thread worker = new Thread(client);
						worker.start();

						ReaderScreen.openAndWait(CC.netTexts[8], MenuAssets.smallFont, worker, this);
						// Status 0 clears the name, closes the connection and prompts for an
						// alias; setting `error` ends the loop after the `continue`.
						if (client.status == 0) {
							error = true;
							name.delete(0, name.length());

							if (client.input != null) {
								client.input.close();
							}
							if (client.connection != null) {
								client.connection.close();
							}
							System.gc();
							askForAlias(CC.alias, CC.netTexts, f);
							GameLogic.state = 1;
							CC.menu.open(0, 0x2);
							continue;
						}
						try {
						error = handleNetworkResult(name, client, items, f);
						} finally {
						if (client.input != null) {
							client.input.close();
						}
						if (client.connection != null) {
							client.connection.close();
						}
						}
						System.gc();

					}
					return;
				} catch (Exception ex1) {
					ReaderScreen.open(new StringBuffer().append("-6: ").append(String.valueOf(items[7])).toString().toCharArray(), null, f, 0, 0, CC.canvas, 3);
					CC.menu.showMainMenu();
					return;
				}
			}
			return;
		}
		CC.menu.open(0, 0x2);
		GameLogic.state = 1;
		gameOver = true;
	}
	
	/**
	 * Writes the alias bytes into the request before the worker starts. Status 0 replaces
	 * `highscoreName` with the alias and saves settings. Other statuses retry until
	 * `handleNetworkResult` returns true.
	 */
	private void sendAliasRequest(StringBuffer highscoreName, char[][] strings, BitmapFont font) {
		
		boolean errorOccurred;
		
		try {
			errorOccurred = false;
			
			while (!errorOccurred) {
				final NetClient request = new NetClient(0x2, new ByteArrayOutputStream());
				final Thread thread = new Thread(request);
				request.output.write(this.aliasName.getBytes());
                thread.start();
                
                ReaderScreen.openAndWait(strings[6], font, thread, CC.canvas);
                
                try {
                if ( request.status == 0 )
                {
            	    highscoreName.delete( 0, highscoreName.length() );
            	    highscoreName.insert( 0, this.aliasName );
            	    
            	    flushStorage();
            	    errorOccurred = true;
                }
                else
                {
        			 errorOccurred = handleNetworkResult( highscoreName, request, strings, font );
                }
                } finally {
			    if (request.input != null)
			    {
				    request.input.close();
			    }
			    
			    if ( request.connection != null )
			    {
				    request.connection.close();
			    }
                }
				    
			    System.gc();
			}
        	    
        }
        catch (Exception ex) 
        {
            ReaderScreen.open( new StringBuffer().append("-6: " ).append(String.valueOf(strings[7])).toString().toCharArray(), null, font, 0, 0, CC.canvas, 3 );
        }
    }
	
	/**
	 * Sends the score record built by `writeScore`. On status 0 it reads the returned table into
	 * `records`; otherwise `handleNetworkResult` decides whether to retry.
	 */
	public final void sendScore(StringBuffer highscoreName, char[][] strings, BitmapFont font) {
		
        boolean errorOccurred;

        try {
            errorOccurred = false;
            
            while ( !errorOccurred ) {
	            final NetClient request = new NetClient( 0, new ByteArrayOutputStream() );
	            final Thread thread = new Thread( request );
	            DataOutputStream os = new DataOutputStream( request.output );
	            
	            writeScore( os );
	            thread.start();
	            
	            ReaderScreen.openAndWait( strings[6], font, thread, CC.canvas );
	            os.close();
	            
	            try {
	            if ( request.status == 0 )
	            {
	                readRecords( new DataInputStream( request.input ), request );
	        	    errorOccurred = true;
	            }
	            else
	            {
			        errorOccurred = handleNetworkResult( highscoreName, request, strings, font );
	            }
	            } finally {
			    if ( request.input != null )
			    {
				    request.input.close();
			    }
    			    
			    if ( request.connection != null )
			    {
				    request.connection.close();
			    }
	            }
				  
			    System.gc();
            }
        }
        catch ( Exception ex ) 
        {
            ReaderScreen.open( new StringBuffer().append("-6: ").append( String.valueOf( strings[7] ) ).toString().toCharArray(), null, font, 0, 0, CC.canvas, 3 );
            CC.menu.showMainMenu();
        }
    }
	
	/**
	 * Requests the score table in the mode set by `writeListRequest`; on status 0 the reply is
	 * read into `records`.
	 */
	public final void requestList(StringBuffer highscoreName, char[][] strings, BitmapFont font) {
		
        boolean errorOccurred;

        try 
        {
            errorOccurred = false;
            
            while ( !errorOccurred ) {            
	            final NetClient request = new NetClient( 1, new ByteArrayOutputStream() );
	            final Thread thread = new Thread( request );
	            
	            DataOutputStream os = new DataOutputStream( request.output );

	            writeListRequest( os );
	            thread.start();
	            
	            ReaderScreen.openAndWait( strings[6], font, thread, CC.canvas );
	            os.close();
	            
	            try {
	            if ( request.status == 0 )
	            {
	                final DataInputStream is = new DataInputStream( request.input );
	                if ( request.status == 0 )
	                {
	                    readRecords( is, request );
	                }
	                else 
	                {
			            handleNetworkResult( highscoreName, request, strings, font );
	                }
	                errorOccurred = true;
	            }
	            else
	            {
	                errorOccurred = handleNetworkResult( highscoreName, request, strings, font );
	            }
	            } finally {
			    if ( request.input != null )
			    {
				    request.input.close();
			    }
			    
			    if ( request.connection != null )
			    {
				    request.connection.close();
			    }
	            }
				    
			    System.gc();
            }
        }
        catch (Exception ex) 
        {
            ReaderScreen.open( new StringBuffer().append("-6: ").append( String.valueOf( strings[7] ) ).toString().toCharArray(), null, font, 0, 0, CC.canvas, 3 );
            CC.menu.showMainMenu();
        }
    }
    
	private static void flushStorage()
	{
		CC.saveSettings();
	}
	
	
	/**
	 * Shows the server status to the user. Returning true ends the caller's retry loop and false
	 * makes it send again. Status 3, status 6 and unlisted statuses return false unless the user
	 * answers 2; status 3 then also takes the server's name as `aliasName`. Status 4 stores the
	 * server's name as the high-score name and saves it.
	 */
	private boolean handleNetworkResult(final StringBuffer highscoreName, final NetClient client, final char[][] strings, final BitmapFont font) throws Exception
	{
		int response;
		switch ( client.status )
		{
			case 1:
			{
				gameOver = true;
			    ReaderScreen.open( strings[9], null, font, 0, 0, CC.canvas, 3 );
			    CC.menu.showMainMenu();
			    return true;
			}
			case 2:
			{
			    ReaderScreen.open( strings[10], null, font, 0, 0, CC.canvas, 3 );
			    askForAlias( highscoreName, strings, font );
			    gameOver = true;
			    return true;
			}
			case 3:
			{
			    gameOver = true;
	            final String player = ( NetClient.readString( client.input ) ).toUpperCase();
	            
	            response = ReaderScreen.open( new StringBuffer().
	            		append(String.valueOf(strings[11])).
	            		append(" ").append(player).toString().toCharArray(), null, font,
	                           0, 1, this,
	                           3 ) ;
	            
	            if ( response == 2 )
	            {
	                askForAlias(highscoreName, strings, font);
	                return true;
	            }
	            this.aliasName = player;
	            break;
			}
			case 4:
			{
			    final String player = ( NetClient.readString( client.input ) ).toUpperCase();
			    
	            ReaderScreen.open( new StringBuffer().
	            		append(String.valueOf(strings[13])).
	            		append(" ").append( player ).toString().toCharArray(), null, font,
	                           0, 0, this,
	                           3 );
	            
			    highscoreName.delete( 0, highscoreName.length() );
			    highscoreName.insert( 0, player );
			    
			    flushStorage();
			    return true;
			} 
			case 5:
			{
	            ReaderScreen.open( strings[12], null, font, 0, 0, CC.canvas, 3 );
	            this.aliasName = "";
	            CC.menu.showMainMenu();
			    gameOver = true;
			    return true;
			}
			case 6:
			{
			    gameOver = true;
			    // Status 6 reads one byte from the reply and shows it as the error code in front
			    // of the message.
			    response = ReaderScreen.open( String.valueOf( new StringBuffer()
						.append(( byte ) client.input.read()).append(": ").append(String.valueOf(strings[7])).
						append(". ").append(String.valueOf(strings[14])).toString()).toCharArray(),
						null, font,
		                			0, 0x1, CC.canvas, 3 );
			    if ( response == 2 )
			    {
			    	this.aliasName = "";
			    	CC.menu.showMainMenu();
			    	return true;
			    }
			    break;
			}
			case 7:
			{
			    response = ReaderScreen.open( strings[1], null, font, 0, 1, CC.canvas, 3 );
					if (response == 1) 
					{
						highscoreName.delete( 0, highscoreName.length() );
						flushStorage();
						askForAlias(highscoreName, strings, font);
					} 
					else 
					{
						this.aliasName = "";
						highscoreName.delete( 0, highscoreName.length() );
						flushStorage();
					}
			    gameOver = true;
			    return true;
			}
			default:
			{
				response = ReaderScreen.open( new StringBuffer().
	                    append(String.valueOf(strings[7])).
	                    append(". ").append( String.valueOf(strings[14]) ).toString().toCharArray(), null, font,
	                           0, 1, CC.canvas,
	                           3 );
                
                if ( response == 2 )
                {
                    this.aliasName = "";
                    CC.menu.showMainMenu();
					gameOver = true;
                	return true;
                }
                break;
			}
		}
		return false ;
	}
	
	/**
	 * Request layout: byte 1; the major and minor version bytes; the long device id; a one-byte
	 * length followed by the platform bytes; byte 0; int score; int level; and a final byte 5.
	 */
	private static void writeScore(DataOutputStream os) throws IOException 
	{
		 os.writeByte( 1 );
	    
		 NetClient.collectInfo();
		 os.writeByte( NetClient.versionMajor );
		 os.writeByte( NetClient.versionMinor );
		 os.writeLong( NetClient.deviceId );
		 os.writeByte( NetClient.platform.length() );
		 os.write( NetClient.platform.getBytes() );
		 os.writeByte( 0);
	   
		 os.writeInt( NetClient.score );
		 os.writeInt( NetClient.level );  
		    
		 os.writeByte( 5 );
	}
	    
	// Reads the high-score table sent by the server.
	private void readRecords( final DataInputStream stream, final NetClient client ) throws IOException
	{
		// The row count is a signed byte. When it is non-zero, the sender's rank follows as an
		// int, then for each row a label string, a 3-byte name, the int score and an int that is
		// read and dropped. Rows are ranked 1, 2, 3 in order.
		final byte size = stream.readByte();
		if ( size == 0 )
		{
			records = new ReaderScreen.ScoreEntry[ 0 ];
		}
		
		if( size != 0)
		{
			ownRank = stream.readInt();
			records = new ReaderScreen.ScoreEntry[ size ];
			
			for ( int i = 0; i < records.length; ++i )
			{
				records[ i ] = new ReaderScreen.ScoreEntry();
				records[ i ].rank = i + 1;
				records[ i ].label = NetClient.readString( client.input );
				final byte[] buffer = new byte[ 3 ];
				stream.readFully( buffer );
				records[ i ].name = new String( buffer );
				records[ i ].score = stream.readInt();
				stream.readInt();
			}
			
			// When the sender's own rank lies below the rows sent, the last row, the sender's, is
			// relabelled with that rank.
			if ( ownRank > size )
			{
				// For example, 10 rows with `ownRank` 57 give the tenth row rank 57.
				records[ size - 1 ].rank = ownRank;
			}
		}
	    
	}
	
	/**
	 * Layout: byte 2, the mode byte and byte 5; a mode of 0 is sent as 1.
	 */
	private void writeListRequest(DataOutputStream os) throws IOException
	{
		 os.writeByte( 2 );
	    
		if (this.mode != 1 && this.mode != 2 ) {
			this.mode = 1;
		}
		    
		 os.writeByte( mode );
		 os.writeByte( 5 );
	}
	
	/**
	 * Hiding the canvas during play pauses the game the same way as the loop's 2000 ms idle check.
	 */
	public final void hideNotify() {
		if ((GameLogic.state == 0)) {
			CC.menu.open(8, 0);
			GameLogic.state = 4;
			GameLogic.pauseStart = GameLogic.currentTime;
			GameLogic.pauseChanged = true;
			GameLogic.pauseElapsed = 0;
		}
	}
	
	/**
	 * Showing the canvas during play also opens the pause menu and makes this canvas the current
	 * display.
	 */
	public final void showNotify() {
		if ((GameLogic.state == 0)) {
			CC.menu.open(8, 0);
			GameLogic.state = 4;
			GameLogic.pauseStart = GameLogic.currentTime;
			GameLogic.pauseChanged = true;
			GameLogic.pauseElapsed = 0;
			CC.display.setCurrent(this);
		}
	}
}
