package game.screen;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames and animations cut from one image. The .aej data holds the image's name (UTF), the
 * x step between variants (short), the frames (a count byte, then x, y as shorts and width,
 * height, anchor x, anchor y as bytes) and the animations (a count byte, then for each a step
 * count byte and the steps as frame byte and milliseconds short). A variant is the same frames
 * one step further right in the image.
 */
public final class Sprite {
	/** While set, every animation but the player's holds its first frame. */
	public static boolean frozen = false;
	/** Set while the player is drawn. */
	public static boolean drawingPlayer = false;

	private Image image;
	private int variantStep;
	private short[][] frames;
	private short[][] animations;
	private int variant;

	/** image replaces the one that the data names when it is not null; the flag and count are not needed by this format. */
	public Sprite(byte[] data, Image image, boolean flag, int count) {
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			String name = in.readUTF();
			this.image = image != null ? image : ResourceManager.getInstance().loadImage(name);
			variantStep = in.readShort();
			// One row per frame: x, y, width, height, anchor x, anchor y.
			frames = new short[in.readUnsignedByte()][6];
			for (int i = 0; i < frames.length; i++) {
				frames[i][0] = in.readShort();
				frames[i][1] = in.readShort();
				for (int j = 2; j < 6; j++) {
					frames[i][j] = in.readByte();
				}
			}
			animations = new short[in.readUnsignedByte()][];
			for (int i = 0; i < animations.length; i++) {
				// Steps are stored flat, frame at even indices and ms at odd ones: 3 steps take 6
				// shorts.
				animations[i] = new short[in.readUnsignedByte() * 2];
				for (int j = 0; j < animations[i].length; j += 2) {
					animations[i][j] = in.readByte();
					animations[i][j + 1] = in.readShort();
				}
			}
		} catch (IOException e) {
			// A read error becomes an unchecked exception, so the constructor declares none.
			throw new IllegalArgumentException(e.toString());
		}
	}

	public final void setVariant(int v) {
		variant = v;
	}

	/** Draws a frame with its anchor at x, y; transform 1 mirrors it. */
	public final void drawFrame(Graphics g, int frame, int x, int y, byte transform) {
		// Variant 2 with a step of 16 reads the frame 32 px further right. Mirror example: width
		// 20, anchor x 5, x = 100 puts the left edge at 95, or at 85 when mirrored.
		short[] f = frames[frame];
		// MIDP's TRANS_MIRROR is 2; the anchor mirrors with the frame.
		g.drawRegion(image, f[0] + variant * variantStep, f[1], f[2], f[3], transform == 1 ? 2 : 0,
				transform == 1 ? x - f[2] + f[4] : x - f[4], y - f[5], Graphics.TOP | Graphics.LEFT);
	}

	public final void drawAnimation(Graphics g, int anim, long time, int x, int y, boolean loop) {
		playAnimation(g, anim, time, x, y, (byte) 0, loop);
	}

	/**
	 * Draws the step of the animation at elapsed milliseconds and returns its index, or -1 without
	 * drawing once a non-looping animation has ended.
	 */
	public final int playAnimation(Graphics g, int anim, long elapsed, int x, int y, byte transform,
			boolean loop) {
		short[] steps = animations[anim];
		int total = 0;
		// The length of one pass is the sum of the odd entries.
		for (int i = 1; i < steps.length; i += 2) {
			total += steps[i];
		}
		// A frozen animation shows its first step, except while the player is drawn.
		if (frozen && !drawingPlayer) {
			elapsed = 0;
		}
		if (loop) {
			// Steps of 100 and 200 ms give a total of 300, so elapsed 350 wraps to 50, which is
			// step 0.
			elapsed %= total;
		} else if (elapsed >= total) {
			return -1;
		}
		int i = 0;
		// Elapsed 150 passes step 0 (100 ms), leaving 50 within step 1.
		while (elapsed >= steps[i + 1]) {
			elapsed -= steps[i + 1];
			i += 2;
		}
		drawFrame(g, steps[i], x, y, transform);
		// Returns the step index, half the array index; the frame number is not returned.
		return i >> 1;
	}
}
