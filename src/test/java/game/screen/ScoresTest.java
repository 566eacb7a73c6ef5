/*
 * Plays a run against a fresh server until it ends with 90 points, registers the typed alias,
 * which the server upper-cases, and sees the sent score come back as the only row, ranked 1. The
 * menu's second item then shows the list in mode 1 and in mode 2 before returning, and the alias
 * is found saved.
 */
package game.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Test;

import zm.CC;

public class ScoresTest {
	private static Process server;

	@AfterClass
	public static void stopServer() {
		server.destroy();
	}


	@Test
	public void aScoreGoesOnlineAfterTheGameAndTheMenuShowsBothLists() throws Exception {
		int port = Phone.freePort();
		server = Phone.startServer(port);
		Phone.startToMenu(Phone.jadFor(port));
		Phone.newGame();
		Board.lives = 1;
		Board.score = 90;
		CC.gameLogic.remainingTime = 20;
		Phone.awaitState(14, 10000);
		Phone.press(-5);
		Phone.awaitDialog(new String(CC.netTexts[2]));
		Phone.press(-5);
		Phone.enterAlias("ace");
		Phone.await(() -> GameLogic.state == 3 && ReaderScreen.screenType == 3, 5000);
		assertEquals("ACE", CC.alias.toString());
		assertEquals(1, GameCanvas.records.length);
		assertEquals("ACE", GameCanvas.records[0].label);
		assertEquals(90, GameCanvas.records[0].score);
		assertEquals(1, GameCanvas.ownRank);
		Phone.press(-5);
		Phone.awaitState(4, 3000);

		// Moves up until the second item is selected.
		while (CC.menu.selection != 1) {
			Phone.press(-1);
		}
		Phone.press(-5);
		Phone.await(() -> GameLogic.state == 3 && ReaderScreen.screenType == 3 && CC.canvas.mode == 1, 5000);
		assertEquals(90, GameCanvas.records[0].score);
		Phone.press(-5);
		Phone.await(() -> GameLogic.state == 3 && ReaderScreen.screenType == 3 && CC.canvas.mode == 2, 5000);
		// name holds the server's three-digit stage code, so stage 1 reads 001.
		assertEquals("001", GameCanvas.records[0].name);
		Phone.press(-5);
		Phone.awaitState(4, 3000);
		assertTrue(CC.openRecord("Alias").readUTF().equals("ACE"));
	}
}
