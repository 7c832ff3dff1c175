/*
 * Drives the game over, pause, best score and help screens through the real loop with key presses,
 * waiting on the canvas's state and menu fields after each one. The game over test first earns a
 * nonzero score, then empties the ship's health once per life until the lives run out and the
 * score screen shows the saved score.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Jobs 5, 6, 9 and 10: game over, pause, best score and help, in the host. */
public class ScreensTest {

	@Test
	public void theLastLostShipEndsTheGameOnTheScoreScreenWithTheScoreSaved() throws Exception {
		Host host = Host.inPlay();
		int[] ship = host.player();
		long end = System.currentTimeMillis() + 30000;
		// Steering without chasing pickups until an enemy is shot down gives a score above 0 to
		// check the save against.
		while (host.num("score") == 0) {
			assertTrue("an enemy shot down", System.currentTimeMillis() < end);
			host.steer(false);
			Thread.sleep(20);
		}
		for (int lives = 2; lives >= 0; lives--) {
			int left = lives;
			Host.waitFor("a ship in play", 5000, () -> ship[4] == 2 || ship[4] == 5);
			// Hurried: the ship's health runs out.
			ship[2] = 0;
			// Slot 0 at -50 marks the exploded ship; a life is then taken, and while lives remain
			// a fresh ship returns blinking, state 4 or 5, at full health 10.
			Host.waitFor("the ship to explode", 1000, () -> ship[0] == -50);
			Host.waitFor("a life to be taken", 2000, () -> host.num("lives") == left);
			if (left > 0) {
				Host.waitFor("a new ship, blinking", 2000, () -> ship[4] == 4 || ship[4] == 5);
				assertEquals(10, ship[2]);
			}
		}
		Host.waitFor("the closing transition", 5000, () -> host.num("pauseMode") == 2);
		host.waitForState(9, 5000);
		int score = host.num("score");
		assertEquals(score, host.num("finalScore"));
		// The score screen's highScore must equal this game's score, so the score was saved by the
		// time the screen showed it.
		Host.waitFor("the saved score to show", 2000, () -> host.num("highScore") == score);
		host.press(-7);
		host.waitForState(3, 2000);
	}

	@Test
	public void theLeftSoftKeyPausesPlayWhichContinuesOrQuitsToTheMenu() throws Exception {
		Host host = Host.inPlay();
		host.press(-6);
		Host.waitFor("the pause menu", 1000, () -> host.num("pauseMode") == 1);
		// waitTicks stays unchanged across 300 ms while paused and changes again once play
		// continues.
		int ticks = host.num("waitTicks");
		Thread.sleep(300);
		assertEquals("the world holds", ticks, host.num("waitTicks"));
		// The pause menu has two entries: up from 0 wraps to 1, and down from 1 wraps back to 0.
		host.press(Canvas.KEY_NUM2);
		Host.waitFor("the entries to wrap upward", 1000, () -> host.num("pauseMenuIndex") == 1);
		host.press(Canvas.KEY_NUM8);
		Host.waitFor("the entries to wrap downward", 1000, () -> host.num("pauseMenuIndex") == 0);
		host.press(Canvas.KEY_NUM5);
		Host.waitFor("play to continue", 1000, () -> host.num("pauseMode") == 0);
		Host.waitFor("the world to move", 1000, () -> host.num("waitTicks") != ticks);
		host.press(-6);
		Host.waitFor("the pause menu", 1000, () -> host.num("pauseMode") == 1);
		host.press(Canvas.KEY_NUM8);
		Host.waitFor("the quit entry", 1000, () -> host.num("pauseMenuIndex") == 1);
		// Confirming quit returns to the menu with the score reset to 0 and no actors left.
		host.press(-6);
		host.waitForState(3, 1000);
		assertEquals(0, host.num("score"));
		assertTrue(host.list("actors").isEmpty());
	}

	@Test
	public void theSecondEntryShowsTheBestScoreAndItsRankAndTheLastGames() throws Exception {
		Host host = Host.atMenu();
		// The best score is written straight to the store and finalScore is set, so the screen
		// must show 45000 with its rank and 1200 as the last game.
		host.call("saveHighScore", 45000);
		host.set("finalScore", 1200);
		host.press(Canvas.KEY_NUM8);
		host.press(Canvas.KEY_NUM5);
		host.waitForState(9, 1000);
		Host.waitFor("the best score", 1000, () -> host.num("highScore") == 45000);
		assertEquals("下院子爵", host.get("highName"));
		assertEquals(1200, host.num("finalScore"));
		host.press(-7);
		host.waitForState(3, 1000);
	}

	@Test
	public void theThirdEntryShowsHelpPagesThatWrapUntilTheRightSoftKey() throws Exception {
		Host host = Host.atMenu();
		host.press(Canvas.KEY_NUM8);
		host.press(Canvas.KEY_NUM8);
		host.press(Canvas.KEY_NUM5);
		// Entry 2 opens help in state 10, with three pages; leaving releases the page text and
		// keeps the menu on entry 2.
		host.waitForState(10, 1000);
		assertEquals(3, ((String[][]) host.get("helpPagesText")).length);
		host.press(Canvas.KEY_NUM2);
		Host.waitFor("the last page", 1000, () -> host.num("helpPage") == 2);
		host.press(Canvas.KEY_NUM8);
		Host.waitFor("the first page", 1000, () -> host.num("helpPage") == 0);
		host.press(Canvas.KEY_NUM8);
		Host.waitFor("the second page", 1000, () -> host.num("helpPage") == 1);
		host.press(-7);
		host.waitForState(3, 1000);
		assertNull(host.get("helpPagesText"));
		assertEquals(2, host.num("mainMenuIndex"));
	}
}
