/*
 * Plays level one through the running loop: one throw completes a group, scoring 30 and marking
 * its cells 8. Clearing the board then passes state 15 and starts stage 2 on level index 1 with a
 * full clock.
 */
package game.screen;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import zm.CC;

public class PlayTest {
	@Test
	public void aThrowClearsAGroupAndClearingTheStageStartsTheNext() {
		Phone.startToMenu("src/main/jad/game.jad");
		Phone.newGame();
		assertEquals(2, Board.itemCount);
		// down lane 5, onto the colour 0 pair in row 5
		Phone.press(-5);
		Phone.await(() -> Board.cells[49] == 8 && Board.cells[59] == 8 && Board.cells[60] == 8, 5000);
		assertEquals(30, Board.score);
		Phone.awaitState(15, 60000);
		Phone.awaitState(0, 5000);
		assertEquals(2, Board.stageNumber);
		assertEquals(1, Board.levelIndex);
		assertEquals(1, Board.cells[24]);
		assertEquals(GameLogic.timeLimit, CC.gameLogic.remainingTime, 3000);
	}
}
