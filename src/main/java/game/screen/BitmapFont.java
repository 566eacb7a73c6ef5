package game.screen;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A font of glyphs cut from one image. The .nfont file holds the line height, the line spacing,
 * the first character, the number of glyphs and each glyph's width (a byte each), then the PNG
 * with the glyphs side by side in one row.
 */
public final class BitmapFont {
	public int lineHeight;
	public int lineSpacing;

	private int first;
	private byte[] widths;
	private int[] offsets;
	private Image glyphs;

	/**
	 * Returns null when any read fails, the image data included.
	 */
	public static BitmapFont load(InputStream in) {
		try {
			DataInputStream data = new DataInputStream(in);
			BitmapFont font = new BitmapFont();
			font.lineHeight = data.readUnsignedByte();
			font.lineSpacing = data.readUnsignedByte();
			font.first = data.readUnsignedByte();
			font.widths = new byte[data.readUnsignedByte()];
			data.readFully(font.widths);
			// offsets[i] is where glyph i starts in the image, the sum of the widths before it:
			// widths 5, 3, 4 give offsets 0, 5, 8.
			font.offsets = new int[font.widths.length];
			for (int i = 1; i < font.widths.length; i++) {
				font.offsets[i] = font.offsets[i - 1] + font.widths[i - 1];
			}
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			// All the rest of the stream is the PNG, copied until read reports its end.
			for (int n; (n = data.read(buffer)) > 0;) {
				png.write(buffer, 0, n);
			}
			data.close();
			font.glyphs = Image.createImage(png.toByteArray(), 0, png.size());
			return font;
		} catch (IOException e) {
			return null;
		}
	}

	private int charWidth(char c) {
		// Characters outside the font's range take no room.
		int i = c - first;
		return (i >= 0 && i < widths.length) ? widths[i] : 0;
	}

	/**
	 * Breaks the text into lines no wider than width, at spaces and at '\n'; a word wider than the
	 * width keeps a line of its own. Each line is {first, last}, the indices of its first and last
	 * character.
	 */
	public final short[][] wrap(char[] chars, int width) {
		Vector lines = new Vector();
		int start = 0;
		while (start < chars.length) {
			int i = start, w = 0, space = -1;
			while (i < chars.length && chars[i] != '\n') {
				if (chars[i] == ' ') {
					space = i;
				}
				w += charWidth(chars[i]);
				// A line breaks only at a space after its first character, so one word longer than
				// the width runs on to the next space or the end.
				if (w > width && space > start) {
					i = space;
					break;
				}
				i++;
			}
			// The break space or '\n' belongs to no line and is skipped by start = i + 1. A '\n'
			// right after start gives last = first - 1, which drawLines draws as nothing.
			lines.addElement(new short[] { (short) start, (short) (i - 1) });
			start = i + 1;
		}
		short[][] result = new short[lines.size()][];
		lines.copyInto(result);
		return result;
	}

	/**
	 * Draws the text wrapped to w. Align bits: 1 centres across, 2 centres down in h, 4 aligns
	 * left and 8 right; 4 and 8 win over 1.
	 */
	public final void drawText(Graphics g, char[] chars, int x, int y, int w, int h, int align) {
		short[][] lines = wrap(chars, w);
		if ((align & 2) != 0) {
			// The block is n lines less the spacing under the last: 3 lines of height 10 with
			// spacing 2 are 34 high, so with h = 50 y moves down 8.
			y += (h - (lines.length * (lineHeight + lineSpacing) - lineSpacing)) >> 1;
		}
		drawLines(g, chars, lines, x, y, w, align, 0, lines.length);
	}

	/** Draws count lines from line first on, one under the other from y. */
	public final void drawLines(Graphics g, char[] chars, short[][] lines, int x, int y, int w,
			int align, int first, int count) {
		// Stops at the last line even when count asks for more.
		for (int l = first; l < first + count && l < lines.length; l++) {
			int lineWidth = 0;
			for (int i = lines[l][0]; i <= lines[l][1]; i++) {
				lineWidth += charWidth(chars[i]);
			}
			int cx = x;
			if ((align & 8) != 0 && (align & 4) == 0) {
				cx = x + w - lineWidth;
			} else if ((align & 1) != 0 && (align & 4) == 0) {
				cx = x + ((w - lineWidth) >> 1);
			}
			for (int i = lines[l][0]; i <= lines[l][1]; i++) {
				int glyph = chars[i] - this.first;
				// A glyph out of range or of width 0 draws nothing and moves cx by 0.
				if (glyph >= 0 && glyph < widths.length && widths[glyph] > 0) {
					g.drawRegion(glyphs, offsets[glyph], 0, widths[glyph], lineHeight, 0, cx, y,
							Graphics.TOP | Graphics.LEFT);
				}
				cx += charWidth(chars[i]);
			}
			y += lineHeight + lineSpacing;
		}
	}
}
