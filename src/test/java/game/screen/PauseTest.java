/*
 * Hiding the canvas during play brings up the menu in state 4 and holds the clock, and confirming
 * resumes play. showNotify brings the menu up as well, and its third item quits to the main menu,
 * dropping the game background and the level data.
 */
package game.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import zm.CC;

public class PauseTest {
	@Test
	public void pauseHoldsTheClockAndQuitGoesBackToTheMenu() {
		Phone.startToMenu("src/main/jad/game.jad");
		Phone.newGame();
		CC.canvas.hideNotify();
		assertEquals(4, GameLogic.state);
		int held = CC.gameLogic.remainingTime;
		Phone.pause(300);
		assertEquals(held, CC.gameLogic.remainingTime);
		Phone.press(-5);
		Phone.awaitState(0, 2000);
		Phone.pause(300);
		assertTrue(CC.gameLogic.remainingTime < held);
		CC.canvas.showNotify();
		assertEquals(4, GameLogic.state);
		Phone.choose(2);
		Phone.await(() -> GameCanvas.background == null, 3000);
		assertEquals(4, GameLogic.state);
		assertNotNull(MenuAssets.titleImage);
		assertNull(GameLogic.gameData);
	}
}
