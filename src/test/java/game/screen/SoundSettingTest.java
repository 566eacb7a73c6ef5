/*
 * Turns sound off and quits, then restarts the MIDlet in this JVM with the flag and the intro
 * reset, and checks that the saved setting is read back.
 */
package game.screen;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

import zm.CC;

public class SoundSettingTest {
	@Test
	public void soundOffIsKeptAcrossARestart() {
		Phone.startToMenu("src/main/jad/game.jad");
		Phone.choose(2);
		Phone.pause(200);
		assertFalse(CC.soundEnabled);
		Phone.choose(3);
		Phone.pause(300);
		assertFalse(GameCanvas.running);
		// what a new VM would have
		CC.soundEnabled = true;
		GameLogic.state = 2;
		GameLogic.introStep = 0;
		Phone.start();
		assertFalse(CC.soundEnabled);
	}
}
