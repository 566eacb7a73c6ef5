/*
 * Runs the clock out twice. With lives left, the stage is replayed with its two items and a full
 * clock; on the last life the run ends, its score goes to NetClient, and lives and score reset.
 */
package game.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import zm.CC;

public class LivesTest {
	@Test
	public void aLostLifeReplaysTheStageAndTheLastOneEndsTheGame() {
		Phone.startToMenu("src/main/jad/game.jad");
		Phone.newGame();
		CC.gameLogic.remainingTime = 20;
		Phone.awaitState(9, 10000);
		assertEquals(4, Board.lives);
		Phone.awaitState(0, 40000);
		assertEquals(1, Board.stageNumber);
		assertEquals(2, Board.itemCount);
		assertEquals(GameLogic.timeLimit, CC.gameLogic.remainingTime, 3000);
		Board.lives = 1;
		Board.score = 70;
		CC.gameLogic.remainingTime = 20;
		Phone.awaitState(14, 10000);
		assertEquals(70, NetClient.score);
		Phone.goOnWithoutSending();
		assertNull(GameLogic.gameData);
		assertEquals(5, Board.lives);
		assertEquals(0, Board.score);
	}
}
