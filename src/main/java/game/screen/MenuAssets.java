package game.screen;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import zm.CC;

/** The images, sprites and fonts of the menus and text pages, and the parts they share. */
public final class MenuAssets {
	/** The texts of the soft-key labels: set n is the pair at SOFT_KEYS + 2n (left, right). */
	public static final int SOFT_KEYS = 14;

	public static Image backgroundImage, titleImage, panelImage, frameImage, menuImage, splashImage;
	public static Sprite menuSprite, backgroundSprite;
	public static BitmapFont normalFont, smallFont;
	public static int listTop;
	/** The x that centres titleImage. */
	public static int titleX;
	public static long lastActionTime;

	/** The soft-key labels of set n in the bottom corners. */
	public static void paintOverlay(Graphics g, int n) {
		g.setClip(0, 0, 176, 220);
		// The labels end 2 px above the bottom of the 220 px screen.
		int y = 218 - smallFont.lineHeight;
		// Left label in x 2..88 aligned left (4); right label in x 88..174 aligned right (8).
		smallFont.drawText(g, CC.texts[SOFT_KEYS + 2 * n], 2, y, 86, smallFont.lineHeight, 4);
		smallFont.drawText(g, CC.texts[SOFT_KEYS + 2 * n + 1], 88, y, 86, smallFont.lineHeight, 8);
	}

	/** A box of the given width, centred across the screen at y, behind a title. */
	public static void drawLabelBox(Graphics g, int y, int width) {
		g.setClip(0, 0, 176, 220);
		g.setColor(0);
		// drawRect covers width + 1 by height + 1 pixels, so the outline matches the 15 px fill. A
		// width of 120 starts at x 28.
		g.fillRect(88 - (width >> 1), y, width, 15);
		g.setColor(0xFFFFFF);
		g.drawRect(88 - (width >> 1), y, width - 1, 14);
	}
}
