package game.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import zm.CC;

public class LivesTest {
	private static void timeOut() {
		Phone.awaitState(0, 40000);
		CC.gameLogic.remainingTime = 20;
	}

	@Test
	public void aLostLifeReplaysTheStageAndTheLastOneEndsTheGame() {
		Phone.start();
		Phone.press(-5);
		Phone.awaitState(4, 5000);
		Phone.press(-5);
		timeOut();
		Phone.awaitState(9, 10000);
		assertEquals(4, Board.lives);
		Phone.awaitState(0, 40000);
		assertEquals(1, Board.stageNumber);
		assertEquals(2, Board.itemCount);
		assertEquals(GameLogic.timeLimit, CC.gameLogic.remainingTime, 3000);
		Board.lives = 1;
		Board.score = 70;
		timeOut();
		Phone.awaitState(14, 10000);
		assertEquals(70, NetClient.score);
		Phone.goOnWithoutSending();
		assertNull(GameLogic.gameData);
		assertEquals(5, Board.lives);
		assertEquals(0, Board.score);
	}
}
