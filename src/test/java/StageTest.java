import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Jobs 7 and 8: a cleared stage leads to the next, and the last to the ending, in the host. */
public class StageTest {

	/** Plays the current stage until the ship, its stage cleared, has left it. */
	static int[] clearStage(Host host) throws Exception {
		int[] ship = host.player();
		long end = System.currentTimeMillis() + 120000;
		while (ship[4] != 3) {
			assertTrue("the stage to be cleared", System.currentTimeMillis() < end);
			if (ship[4] == 2 || ship[4] == 5) {
				host.steer(false);
			}
			Thread.sleep(20);
		}
		assertEquals(1, host.num("continueStage"));
		return new int[] { ship[3], ship[9], ship[7], ship[2] };
	}

	@Test
	public void aClearedStageLeadsThroughItsTitleToTheNextWithTheWeaponsKept() throws Exception {
		Host host = Host.inPlay();
		int[] kept = clearStage(host);
		Host.waitFor("the closing transition", 5000, () -> host.num("pauseMode") == 2);
		Host.waitFor("the second stage's title", 10000, () -> "第二关".equals(host.get("stageTitle")));
		assertEquals(8, host.num("state"));
		Host.waitFor("the title to fade in", 3000, () -> host.num("alphaTimer") < 5);
		host.waitForState(4, 5000);
		assertEquals(2, host.num("level"));
		int[] ship = host.player();
		assertArrayEquals("main gun, sub-weapon, power, health", kept, new int[] { ship[3], ship[9], ship[7], ship[2] });
	}

	@Test
	public void theThirdStageClearedShowsTheEndingThenTheScoreScreenWithTheScoreSaved() throws Exception {
		Host host = Host.atMenu();
		host.press(Canvas.KEY_NUM5);
		host.waitForState(7, 2000);
		// Hurried: the stage loader takes the third stage, as after the second.
		host.set("level", (byte) 2);
		host.press(Canvas.KEY_NUM5);
		Host.waitFor("the ship to take control", 15000, () -> host.player()[4] == 2);
		assertEquals(3, host.num("level"));
		clearStage(host);
		host.waitForState(11, 10000);
		assertSame(host.get("endingText"), host.get("textLines"));
		host.waitForState(9, 20000);
		int score = host.num("score");
		assertEquals(score, host.num("finalScore"));
		Host.waitFor("the saved score to show", 2000, () -> host.num("highScore") == score);
	}
}
