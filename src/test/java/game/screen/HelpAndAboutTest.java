/*
 * Opens help from the main menu, checks its scroll starts at zero and stops at the last offset,
 * then opens the next item's screen and backs out of each to the menu.
 */
package game.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import zm.CC;

public class HelpAndAboutTest {
	@Test
	public void helpScrollsWithinItsTextAndAboutReturnToTheMenu() {
		Phone.startToMenu("src/main/jad/game.jad");
		Phone.choose(3);
		Phone.awaitState(3, 3000);
		Phone.pause(200);
		ReaderScreen help = CC.canvas.menuScreen;
		assertEquals(6, ReaderScreen.screenType);
		assertTrue(help.scrollable);
		Phone.press(-1);
		assertEquals(0, help.scrollPos);
		// The lines past one screen times the line pitch; the loop below presses down last / 5 + 1
		// times, for example 11 times for a last of 50.
		int last = (help.lineRanges.length - help.visibleLines) * (ReaderScreen.font.lineHeight + ReaderScreen.font.lineSpacing);
		for (int i = 0; i * 5 <= last; i++) {
			Phone.press(-2);
		}
		assertEquals(last, help.scrollPos);
		Phone.press(-7);
		Phone.awaitState(4, 3000);
		Phone.choose(1);
		Phone.awaitState(5, 3000);
		Phone.press(-7);
		Phone.awaitState(4, 3000);
	}
}
