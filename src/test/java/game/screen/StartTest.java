/*
 * Checks that down and up presses move the main menu's selection by one, and that two more ups
 * followed by confirming stop the game loop.
 */
package game.screen;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import zm.CC;

public class StartTest {
	@Test
	public void introTitleMainMenuAndExit() {
		Phone.startToMenu("src/main/jad/game.jad");
		Phone.press(-2);
		Phone.press(-2);
		assertEquals(2, CC.menu.selection);
		Phone.press(-1);
		assertEquals(1, CC.menu.selection);
		Phone.press(-1);
		Phone.press(-1);
		Phone.press(-5);
		Phone.await(() -> !GameCanvas.running, 3000);
	}
}
