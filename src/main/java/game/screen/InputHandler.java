package game.screen;

/**
 * Takes the canvas's key events. It holds the last one (type 0 pressed, 1 released, -100 taken)
 * for the game loop to take, and the held direction keys as bits. With text entry on, letters
 * and digits go to buffer and clear deletes.
 */
public final class InputHandler {
	public boolean keysLocked = true;
	/** Held keys: 1 up, 2 right, 4 down, 8 left. */
	public int keyStates;
	public int type = -100;
	public final StringBuffer buffer = new StringBuffer();

	private char key;
	private boolean enabled;

	public final void keyPressed(int keyCode) {
		char c = toChar(keyCode);
		if (enabled) {
			if (keyCode == -8) {
				if (buffer.length() > 0) {
					buffer.setLength(buffer.length() - 1);
				}
				return;
			}
			if (Character.isDigit(c) || Character.isUpperCase(Character.toUpperCase(c))) {
				buffer.append(Character.toUpperCase(c));
				return;
			}
		}
		key = c;
		type = 0;
	}

	/** A press not yet taken is kept, so a quick tap is not lost. */
	public final void keyReleased(int keyCode) {
		char c = toChar(keyCode);
		setKey(false, c);
		if (type != 0) {
			key = c;
			type = 1;
		}
	}

	public final char getKey() {
		return key;
	}

	public final void setKey(boolean down, char c) {
		int bit;
		switch (c) {
		case '\u0005': case '2': bit = 1; break;
		case '\u0004': case '6': bit = 2; break;
		case '\u0006': case '8': bit = 4; break;
		case '\u0003': case '4': bit = 8; break;
		default: return;
		}
		keyStates = down ? keyStates | bit : keyStates & ~bit;
	}

	public final void reset() {
		keyStates = 0;
		type = -100;
	}

	public final void setEnabled(boolean on) {
		enabled = on;
	}

	/** Game keys to the characters that the screens take; other keys stay as they are. */
	private static char toChar(int keyCode) {
		switch (keyCode) {
		case -1: return '\u0005';
		case -2: return '\u0006';
		case -3: return '\u0003';
		case -4: return '\u0004';
		case -5: return '\0';
		case -6: return '\u0002';
		case -7: return '\u0001';
		default: return (char) keyCode;
		}
	}
}
