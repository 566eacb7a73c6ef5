/*
 * Flows that wait for dialog keys run on threads started by flow(), while the test answers with
 * presses through Phone, then joins the thread and checks the alias, the Alias record or
 * GameCanvas.records. The server process and its in-memory aliases and scores are shared by all
 * the tests, so a registration made in one stays for the rest; the tests that stop the server
 * start a fresh one on the same port.
 */
package game.screen;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import zm.CC;

/** The score flows run on a thread of their own, with the game loop stopped, against the stand-in. */
public class NetBranchesTest {
	private static int port;
	private static Process server;

	@BeforeClass
	public static void start() throws IOException {
		port = Phone.freePort();
		server = Phone.startServer(port);
		Phone.start(Phone.jadFor(port));
		GameCanvas.running = false;
		Phone.pause(300);
		NetClient.collectInfo();
	}

	@AfterClass
	public static void stopServer() {
		server.destroy();
	}

	private static Thread flow(Runnable steps) {
		Thread thread = new Thread(steps);
		thread.start();
		return thread;
	}


	private static String netText(int i) {
		return new String(CC.netTexts[i]);
	}

	/**
	 * A type-0 body laid out as the server reads it: type 1, major version 1, one more byte, the
	 * id, a length byte of 0 so that only the next byte is skipped, then the score, stage 1 and a
	 * closing 5.
	 */
	private static byte[] score(long id, int score) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.write(new byte[] { 1, 1, 0 });
		out.writeLong(id);
		out.write(new byte[] { 0, 0 });
		out.writeInt(score);
		out.writeInt(1);
		out.write(5);
		return bytes.toByteArray();
	}

	@Test
	public void aBadAliasAndATakenOneAreAskedAgain() throws Exception {
		// Device 999 takes ACE first, so the game's ACE later comes back as taken, with ACE2 as
		// the suggestion.
		assertEquals(0, Phone.post(port, 2, 999, "ACE".getBytes()));
		CC.alias = new StringBuffer();
		Thread thread = flow(() -> CC.canvas.fetchAlias(CC.alias, CC.netTexts, MenuAssets.smallFont));
		Phone.awaitDialog(netText(2));
		Phone.press(-5);
		Phone.await(() -> ReaderScreen.running && ReaderScreen.screenType == 5, 5000);
		// Written into the buffer directly; the space fails the server's letters-and-digits check,
		// so this is a bad alias, which the game answers with dialog 10.
		CC.inputHandler.buffer.append("NO GOOD");
		Phone.press(-5);
		Phone.awaitDialog(netText(10));
		Phone.press(-5);
		Phone.enterAlias("ACE");
		Phone.awaitDialog(netText(11) + " ACE2");
		Phone.press(-5);
		thread.join(5000);
		assertEquals("ACE2", CC.alias.toString());
		assertEquals("ACE2", CC.openRecord("Alias").readUTF());
	}

	@Test
	public void aScoreFromADeviceWithNoAliasDropsTheAlias() throws Exception {
		// An id with no registered alias makes the server answer 7; the real id is put back after
		// the join.
		long own = NetClient.deviceId;
		NetClient.deviceId = 777;
		CC.alias = new StringBuffer("GHOST");
		Thread thread = flow(() -> CC.canvas.sendScore(CC.alias, CC.netTexts, MenuAssets.smallFont));
		Phone.awaitDialog(netText(1));
		Phone.press(-7);
		thread.join(5000);
		NetClient.deviceId = own;
		assertEquals("", CC.alias.toString());
	}

	@Test
	public void noServerOffersARetryAndThenTheMenu() throws Exception {
		server.destroy();
		server.waitFor();
		GameLogic.state = 3;
		Thread thread = flow(() -> CC.canvas.requestList(CC.alias, CC.netTexts, MenuAssets.smallFont));
		Phone.awaitDialog(netText(7) + ". " + netText(14));
		// The retry shows the same text, so the new dialog can only be told apart by its screen
		// object.
		final ReaderScreen first = CC.canvas.menuScreen;
		Phone.press(-5);
		Phone.await(() -> CC.canvas.menuScreen != first && CC.canvas.menuScreen != null && ReaderScreen.running, 5000);
		Phone.awaitDialog(netText(7) + ". " + netText(14));
		Phone.press(-7);
		thread.join(5000);
		assertEquals(4, GameLogic.state);
		server = Phone.startServer(port);
	}

	@Test
	public void aTableThatArrivesInPiecesIsReadWhole() throws Exception {
		server.destroy();
		server.waitFor();
		// A server on the same port that sends one byte per write, with pauses between them, so
		// the reader must gather the reply across many reads.
		HttpServer pieces = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		pieces.createContext("/", exchange -> {
			InputStream request = exchange.getRequestBody();
			while (request.read() != -1) {
			}
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			// Status 0, one row, rank 1, then alias ACE, code 002, score 0,0,1,44 (256 + 44 = 300)
			// and stage 2.
			for (byte b : new byte[] { 0, 1, 0, 0, 0, 1, 3, 'A', 'C', 'E', '0', '0', '2', 0, 0, 1, 44, 0, 0, 0, 2 }) {
				out.write(b);
				out.flush();
				Phone.pause(20);
			}
			exchange.close();
		});
		pieces.start();
		CC.canvas.mode = 1;
		CC.canvas.requestList(CC.alias, CC.netTexts, MenuAssets.smallFont);
		pieces.stop(0);
		server = Phone.startServer(port);
		assertEquals("002", GameCanvas.records[0].name);
		assertEquals(300, GameCanvas.records[0].score);
	}

	@Test
	public void theTableIsEmptyThenShowsTheSendersRowWithItsRank() throws Exception {
		CC.canvas.mode = 1;
		CC.canvas.requestList(CC.alias, CC.netTexts, MenuAssets.smallFont);
		assertEquals(0, GameCanvas.records.length);
		// Six players score 100 to 600, so the top five run from 600 down to 200.
		for (int id = 1; id <= 6; id++) {
			Phone.post(port, 2, id, ("P" + id).getBytes());
			Phone.post(port, 0, id, score(id, 100 * id));
		}
		// The game's own device registers OWN; its 50 ranks seventh, so the reply holds the top
		// five plus its own row.
		Phone.post(port, 2, NetClient.deviceId, "OWN".getBytes());
		NetClient.score = 50;
		CC.alias = new StringBuffer("OWN");
		CC.canvas.sendScore(CC.alias, CC.netTexts, MenuAssets.smallFont);
		assertEquals(6, GameCanvas.records.length);
		assertEquals(7, GameCanvas.ownRank);
		assertEquals("OWN", GameCanvas.records[5].label);
		assertEquals(7, GameCanvas.records[5].rank);
		assertEquals(600, GameCanvas.records[0].score);
	}
}
