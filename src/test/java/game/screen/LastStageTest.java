/*
 * Clears the first board while Board claims it is the last level, then checks that the run ends:
 * NetClient.score takes the 30 points, score and stage reset, and declining to send frees the
 * level data.
 */
package game.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class LastStageTest {
	@Test
	public void clearingTheLastLevelEndsTheRun() {
		Phone.startToMenu("src/main/jad/game.jad");
		Phone.newGame();
		// the first board, taken for the last level of the data
		Board.levelIndex = 2;
		Board.stageNumber = 3;
		Phone.press(-5);
		Phone.awaitState(10, 10000);
		assertEquals(30, NetClient.score);
		assertEquals(0, Board.score);
		assertEquals(1, Board.stageNumber);
		Phone.goOnWithoutSending();
		assertNull(GameLogic.gameData);
	}
}
