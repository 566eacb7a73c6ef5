package game.screen;

import javax.microedition.lcdui.Graphics;

import zm.CC;

/**
 * The main menu (page 0) and the pause menu (page 8). An item is the index of its text, and that
 * index is also what choosing it returns.
 */
public final class Menu {
	public static final int NEW_GAME = 0, SOUND = 1, HIGH_SCORES = 2, SOUND_OFF = 4, HELP = 5,
			ABOUT = 6, EXIT = 7, CONTINUE = 8, QUIT = 9;

	private static final int[] MAIN = { NEW_GAME, HIGH_SCORES, SOUND, HELP, ABOUT, EXIT };
	private static final int[] PAUSE = { CONTINUE, SOUND, QUIT };

	public int selection;
	private int page;

	public final void open(int page, int selection) {
		this.page = page;
		this.selection = selection;
	}

	/** Loads the menu's assets and shows the main menu. */
	public final void showMainMenu() {
		CC.canvas.loadStageAssets();
		GameCanvas.loadBackgroundAssets();
		GameCanvas.loadMenuImage(3);
		open(0, 0);
		GameLogic.state = 4;
	}

	private int[] items() {
		return page == 8 ? PAUSE : MAIN;
	}

	/** Moves the selection, or returns the item chosen (-1 for none). */
	public final int select(char key) {
		int[] items = items();
		switch (key) {
		case '\u0005':
		case '2':
			selection = (selection + items.length - 1) % items.length;
			break;
		case '\u0006':
		case '8':
			selection = (selection + 1) % items.length;
			break;
		case '\0':
		case '5':
		case '\u0002':
			return items[selection];
		case '\u0001':
			if (page == 8) {
				return CONTINUE;
			}
			break;
		}
		return -1;
	}

	public final void paintMenu(Graphics g) {
		g.setClip(0, 0, 176, 220);
		g.setColor(0);
		g.fillRect(0, 0, 176, 220);
		if (MenuAssets.backgroundImage != null) {
			g.drawImage(MenuAssets.backgroundImage, 0, 0, 0);
		}
		if (MenuAssets.titleImage != null) {
			g.drawImage(MenuAssets.titleImage, MenuAssets.titleX, 2, 0);
		}
		if (MenuAssets.menuImage != null) {
			g.drawImage(MenuAssets.menuImage, ReaderScreen.bgX, ReaderScreen.bgY, 0);
		}
		BitmapFont font = MenuAssets.smallFont;
		int[] items = items();
		int h = font.lineHeight + font.lineSpacing + 4;
		int y = (MenuAssets.listTop + ReaderScreen.topOffset - items.length * h) >> 1;
		for (int i = 0; i < items.length; i++) {
			if (i == selection) {
				MenuAssets.drawLabelBox(g, y + i * h - 2, 120);
			}
			int text = (items[i] == SOUND && !CC.soundEnabled) ? SOUND_OFF : items[i];
			font.drawText(g, CC.texts[text], 0, y + i * h, 176, h, 1);
		}
		MenuAssets.paintOverlay(g, page == 8 ? 1 : 0);
	}
}
