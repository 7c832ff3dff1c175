/*
 * Calls rankTitle on both sides of rank steps, and saveHighScore with a better and then a worse
 * score, on a still canvas whose record store the host keeps in memory.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The rank titles and the record store rule behind the best score. */
public class ScoreRulesTest {

	@Test
	public void ranksStepEveryTenThousandPoints() throws Exception {
		Host host = Host.still();
		assertEquals("莽撞者", host.call("rankTitle", 19999));
		assertEquals("骑士", host.call("rankTitle", 20000));
		assertEquals("下院子爵", host.call("rankTitle", 45000));
		assertEquals("亲王储", host.call("rankTitle", 109999));
		assertEquals("守护者", host.call("rankTitle", 110000));
	}

	@Test
	public void onlyABetterScoreIsSavedWithItsRank() throws Exception {
		Host host = Host.still();
		int best = (Integer) host.call("loadHighScore");
		host.call("saveHighScore", best + 25000);
		// best + 300 is below the best + 25000 just saved, so it must not replace it.
		host.call("saveHighScore", best + 300);
		assertEquals(best + 25000, host.call("loadHighScore"));
		assertEquals(host.call("rankTitle", best + 25000), host.get("highName"));
	}
}
