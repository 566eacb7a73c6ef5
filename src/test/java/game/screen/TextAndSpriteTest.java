/*
 * Checks the small font's drawing and wrapping, a sprite animation's timing and StringSplitter's
 * empty fields. drawn() renders "HH" on black and finds the bounding box of the lit pixels, so
 * alignment is checked without knowing the font's size.
 */
package game.screen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextAndSpriteTest {
	@BeforeClass
	public static void start() {
		Phone.start();
	}

	/** Left, right, top and bottom of what the small font draws in a 120 x 40 box. */
	private static int[] drawn(int align) {
		Image image = Image.createImage(120, 40);
		Graphics g = image.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 120, 40);
		MenuAssets.smallFont.drawText(g, "HH".toCharArray(), 0, 0, 120, 40, align);
		int[] rgb = new int[120 * 40];
		image.getRGB(rgb, 0, 120, 0, 0, 120, 40);
		// Starts inverted, with each minimum at the far edge and each maximum at -1, so the first
		// lit pixel sets all four bounds.
		int[] box = { 120, -1, 40, -1 };
		for (int i = 0; i < rgb.length; i++) {
			if ((rgb[i] & 0xFFFFFF) != 0) {
				box[0] = Math.min(box[0], i % 120);
				box[1] = Math.max(box[1], i % 120);
				box[2] = Math.min(box[2], i / 120);
				box[3] = Math.max(box[3], i / 120);
			}
		}
		return box;
	}

	@Test
	public void alignments() {
		// Read as Graphics anchor bits: 4 LEFT, 8 RIGHT, 3 HCENTER plus VCENTER; 5 and 9 add
		// HCENTER to LEFT and to RIGHT.
		int[] left = drawn(4), right = drawn(8), centred = drawn(3);
		assertTrue(left[0] < 4 && left[2] < 6);
		assertTrue(right[1] > 114);
		assertEquals(60, (centred[0] + centred[1]) / 2, 2);
		assertEquals(20, (centred[2] + centred[3]) / 2, 3);
		// left and right win over centring
		assertEquals(left[0], drawn(5)[0]);
		assertEquals(right[1], drawn(9)[1]);
	}

	@Test
	public void wrapBreaksAtSpacesAndNewLinesAndKeepsLongWordsWhole() {
		char[] text = "ab cd\nef".toCharArray();
		// In "ab cd\nef", a width of 1 fits no second word, so each word takes its own line;
		// ranges are inclusive indices, so cd is 3 to 4.
		short[][] narrow = MenuAssets.smallFont.wrap(text, 1);
		assertEquals(3, narrow.length);
		assertArrayEquals(new short[] { 3, 4 }, narrow[1]);
		short[][] wide = MenuAssets.smallFont.wrap(text, 170);
		assertEquals(2, wide.length);
		assertArrayEquals(new short[] { 0, 4 }, wide[0]);
		assertArrayEquals(new short[] { 6, 7 }, wide[1]);
	}

	@Test
	public void oneShotAnimationEndsWithMinusOne() {
		Graphics g = Image.createImage(20, 20).getGraphics();
		// animation 6 of b.aej: three steps of 120 ms
		assertEquals(1, GameCanvas.spriteSet.playAnimation(g, 6, 130, 10, 10, (byte) 0, false));
		assertEquals(-1, GameCanvas.spriteSet.playAnimation(g, 6, 360, 10, 10, (byte) 0, false));
		assertEquals(0, GameCanvas.spriteSet.playAnimation(g, 6, 370, 10, 10, (byte) 0, true));
	}

	@Test
	public void emptyFieldsBecomeNull() {
		assertArrayEquals(new String[] { null, "a", null, "b", null }, StringSplitter.split(",a,,b,", ','));
	}
}
