/*
 * key() presses a key, runs one GameLogic.update so the press is seen, and releases it; ticks()
 * only updates, so time moves one tick at a time. The MIDlet starts once with its loop stopped,
 * and each test gets the first level freshly loaded, in play state, with no alert.
 */
package game.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import zm.CC;

/** The rules of play, ticked by hand with the game loop stopped, on the first level. */
public class RulesTest {
	@BeforeClass
	public static void stopTheLoop() {
		Phone.start();
		GameCanvas.running = false;
		Phone.pause(300);
		CC.canvas.loadGameAssets();
	}

	@Before
	public void firstLevel() {
		Board.levelIndex = 0;
		CC.initLevel(true);
		GameCanvas.hasAlert = false;
		GameLogic.state = 0;
	}

	private static void key(int code) {
		CC.canvas.keyPressed(code);
		CC.gameLogic.update();
		CC.canvas.keyReleased(code);
	}

	private static void ticks(int n) {
		for (int i = 0; i < n; i++) {
			CC.gameLogic.update();
		}
	}

	@Test
	public void aThrowStopsBeforeTheFirstTakenCellOrAtTheFarEdge() {
		Board.nextPieces[0] = Board.nextPieces[1] = 1;
		key(-5);
		ticks(20);
		// 49 is row 4, column 5 of the 11 by 11 board (4 × 11 + 5): the piece stops just above the
		// first taken cell of its lane.
		assertEquals(1, Board.cells[49]);
		key(-3);
		key(-3);
		key(-5);
		ticks(40);
		// Two -3 presses move the throw to lane 3, which is empty, so the piece runs to the far
		// row: 113 = 10 × 11 + 3.
		assertEquals(1, Board.cells[113]);
	}

	@Test
	public void aBlockedLaneRaisesTheAlertAndThrowsNothing() {
		Board.cells[5] = 7;
		byte next = Board.nextPieces[0];
		key(-5);
		assertTrue(GameCanvas.hasAlert);
		assertEquals(-10, Board.markerPositions[0]);
		assertEquals(next, Board.nextPieces[0]);
	}

	@Test
	public void twoOfAColourStayThreeClearAndTheCountFollowsTheEffects() {
		Board.cells[60] = 8;
		int score = Board.score;
		key(-3);
		Board.nextPieces[0] = Board.nextPieces[1] = 0;
		key(-5);
		ticks(20);
		// The first piece lands at 48, row 4 of lane 4; two of a colour start no effect yet.
		assertEquals(0, Board.cells[48]);
		assertEquals(0, Board.effects.size());
		key(-5);
		ticks(20);
		// The second throw makes three of a colour, giving one effect per cell and 30 points.
		assertEquals(3, Board.effects.size());
		assertEquals(score + 30, Board.score);
		Board.effects.removeAllElements();
		// The effects are dropped by hand and effectFinished is called, because no loop runs to
		// finish them.
		Board.effectFinished();
		assertEquals(8, Board.cells[37]);
		assertEquals(8, Board.cells[59]);
		assertEquals(0, Board.itemCount);
		ticks(1);
		assertEquals(12, GameLogic.state);
	}

	@Test
	public void theClockRunsInPlayOnly() {
		int time = CC.gameLogic.remainingTime;
		ticks(5);
		assertEquals(time - 100, CC.gameLogic.remainingTime);
		GameLogic.state = 4;
		ticks(5);
		assertEquals(time - 100, CC.gameLogic.remainingTime);
	}

	@Test
	public void aTimeOutCostsALifeAndThePiecesFlyOffTheScreen() {
		int lives = Board.lives;
		// The clock loses 20 a tick (100 over the five ticks above), so one tick runs it out.
		CC.gameLogic.remainingTime = 20;
		ticks(1);
		assertEquals(7, GameLogic.state);
		assertEquals(lives - 1, Board.lives);
		assertEquals(6, Board.pieces.size());
		ticks(150);
		for (int i = 0; i < Board.pieces.size(); i++) {
			assertEquals(8, ((short[]) Board.pieces.elementAt(i))[2]);
		}
	}

	@Test
	public void walkingPastTheEndOfASideTurnsTheCorner() {
		for (int i = 0; i < 6; i++) {
			key(-3);
		}
		assertEquals(3, GameCanvas.playerSide);
		assertEquals(50, GameLogic.playerY);
		for (int i = 0; i < 11; i++) {
			key(-2);
		}
		assertEquals(1, GameCanvas.playerSide);
		assertEquals(28, GameLogic.playerX);
		for (int i = 0; i < 11; i++) {
			key(-4);
		}
		assertFalse(GameLogic.flipped);
		assertEquals(2, GameCanvas.playerSide);
		assertEquals(150, GameLogic.playerY);
		for (int i = 0; i < 11; i++) {
			key(-1);
		}
		assertEquals(0, GameCanvas.playerSide);
		assertEquals(128, GameLogic.playerX);
	}
}
