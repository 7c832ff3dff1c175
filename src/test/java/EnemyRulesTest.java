/*
 * Checks how enemies and bosses are loaded, fly and fire, on a still canvas whose methods the
 * tests call one tick at a time. enemy and boss build arrays in the layouts spawnEvent and
 * spawnBoss take, and the level test compares a loaded entry against enemy(). bossWord packs the
 * fields of one boss step into a single int.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** The rules enemies and bosses fly and fire by: level files, script words, aiming. */
public class EnemyRulesTest {

	/** A level entry: kind 1, health, action set, position and script words. */
	static int[] enemy(int set, int health, int x, int y, int... words) {
		// Seventeen ints, the length passed to loadLevelData, so a built entry can be compared
		// whole with a loaded one; script words start at index 9, leaving room for eight.
		int[] e = new int[17];
		e[1] = 1;
		e[2] = health;
		e[3] = set;
		e[6] = x;
		e[7] = y;
		System.arraycopy(words, 0, e, 9, words.length);
		return e;
	}

	/** A script of boss 0, health 40, at (x, y), looping once from its first pair of words. */
	static int[] boss(int x, int y, int... pairs) {
		// Eight header ints, the word pairs, then three trailing ints left at 0, so boss(160, 64,
		// w, 0) is 13 long.
		int[] s = new int[8 + pairs.length + 3];
		s[1] = 5;
		s[3] = 40;
		s[4] = x;
		s[5] = y;
		s[6] = 1;
		s[7] = 1;
		System.arraycopy(pairs, 0, s, 8, pairs.length);
		return s;
	}

	static int bossWord(int duration, int direction, int speed, int action, int fireMask) {
		// Duration fills the bits from 0, direction starts at bit 7, speed at bit 13, action at
		// bit 17 and the fire mask at bit 20; for example bossWord(10, 32, 2, 0, 0) = 10 + 4096 +
		// 16384 = 20490.
		return duration | direction << 7 | speed << 13 | action << 17 | fireMask << 20;
	}

	@Test
	public void aLevelFileBecomesEnemyEntriesAndBossScripts() throws Exception {
		Host host = Host.still();
		host.call("loadLevelData", "level1.dat", 17);
		assertEquals("ticks before the boss", 260, host.num("firstScriptDelay"));
		Vector enemies = host.list("pendingEvents");
		assertEquals(7, enemies.size());
		// The entry is cloned before its wait slot 0, here 12, is zeroed, so the loaded list stays
		// untouched; the remainder must equal what enemy() builds.
		int[] first = ((int[]) enemies.elementAt(0)).clone();
		assertEquals("wait before the next", 12, first[0]);
		first[0] = 0;
		assertArrayEquals(enemy(3, 2, 140, 40, 3160060), first);
		Vector scripts = host.list("scriptEvents");
		assertEquals(1, scripts.size());
		int[] script = (int[]) scripts.elementAt(0);
		assertArrayEquals("kind, boss id, health", new int[] { 5, 0, 40 }, new int[] { script[1], script[2],
				script[3] });
		// 8 header ints, four word pairs and 3 trailing ints give 19.
		assertEquals(8 + 4 * 2 + 3, script.length);
	}

	@Test
	public void anEnemyFliesItsScriptWordsFiresAndLeavesOnTheZeroWord() throws Exception {
		Host host = Host.still();
		host.player()[0] = 20;
		host.player()[1] = 60;
		// 2 ticks left (16) at speed 3 with move 1, firing pattern 1 at shot speed 4; then 1 tick
		// down (8) at speed 2.
		host.call("spawnEvent", enemy(3, 5, 100, 60, 103161402, 2080001));
		int[] actor = (int[]) host.list("actors").elementAt(0);
		// The first tick only sets move slot 27; the second moves x by speed 3, from 100 to 97,
		// and fires one shot of pattern 1.
		host.call("updateActors");
		assertEquals("move", 1, actor[27]);
		host.call("updateActors");
		assertEquals(97, actor[0]);
		int[] shot = (int[]) host.list("enemyShots").elementAt(0);
		assertEquals("kind of pattern 1", 9, shot[4]);
		assertEquals("shot speed", 4, shot[6]);
		// By the fourth tick the down move at speed 2 has taken y from 60 to 62, and the zero word
		// has removed the actor.
		host.call("updateActors");
		host.call("updateActors");
		assertEquals(62, actor[1]);
		assertTrue(host.list("actors").isEmpty());
	}

	@Test
	public void aimedDirectionsPointAtTheTargetInEveryQuarter() throws Exception {
		Host host = Host.still();
		short[] cos = (short[]) host.get("cosTable");
		short[] sin = (short[]) host.get("sinTable");
		int[][] targets = { { 10, 10 }, { -30, 12 }, { -20, -20 }, { 12, -30 }, { 40, 3 }, { -5, 40 } };
		for (int[] t : targets) {
			// along is the cosine of the angle between table direction d, whose tables are scaled
			// by 1000, and the target; above 0.95 means within about 18 degrees. With index 4 at
			// 45 degrees one index is 11.25 degrees, so the nearest index lies well inside that
			// bound.
			int d = (Integer) host.call("directionIndex", 0, 0, t[0], t[1]);
			double along = (cos[d] * t[0] + sin[d] * t[1]) / 1000.0 / Math.hypot(t[0], t[1]);
			assertTrue("direction " + d + " toward " + t[0] + "," + t[1], along > 0.95);
		}
		assertEquals("45 degrees down-right", 4, host.call("directionIndex", 0, 0, 10, 10));
	}

	@Test
	public void aSpreadBesideTheFirstDirectionWrapsAroundTheCircle() throws Exception {
		Host host = Host.still();
		host.player()[0] = 119;
		host.player()[1] = 60;
		// A zeroed 30-int actor fires pattern 2 at speed 3 from (98, 60) toward the ship straight
		// to its right, direction 0; the two shots take the indices either side, 31 and 1, so one
		// wraps below 0.
		host.call("fireEnemyPattern", new int[30], 2, 98, 60, 3);
		host.call("updateEnemyShots");
		int[] up = (int[]) host.list("enemyShots").elementAt(0);
		int[] down = (int[]) host.list("enemyShots").elementAt(1);
		assertEquals(31, up[7]);
		assertEquals(1, down[7]);
		assertTrue("both fly on to the right", up[0] > 98 && down[0] > 98);
	}

	@Test
	public void aBossStepAimedAtTheShipFliesTowardIt() throws Exception {
		Host host = Host.still();
		host.player()[0] = 20;
		host.player()[1] = 100;
		// The step asks for direction 32, which the first update replaces with the ship's
		// direction from (160, 64) to (20, 100); the second update then moves the boss left and
		// not upward.
		host.call("spawnBoss", boss(160, 64, bossWord(10, 32, 2, 0, 0), 0));
		int[] boss = (int[]) host.list("actors").elementAt(0);
		host.call("updateBossAction", boss);
		assertEquals(host.call("directionIndex", 160, 64, 20, 100), boss[6]);
		host.call("updateBossAction", boss);
		assertTrue(boss[0] < 160 && boss[1] >= 64);
	}

	@Test
	public void aBossFiresFromItsMaskedPartsOnceAStepAndLoopsItsSegment() throws Exception {
		Host host = Host.still();
		host.player()[0] = 20;
		host.player()[1] = 64;
		// Step 1: 1 tick still, the gun (second part) firing pattern 1 at speed 3; step 2: 1 tick.
		host.call("spawnBoss", boss(100, 64, bossWord(1, 0, 0, 0, 2), 1 | 3 << 5, bossWord(1, 0, 0, 0, 0), 0));
		int[] boss = (int[]) host.list("actors").elementAt(0);
		// After two updates the one shot leaves from (75, 75), the gun's fire point, with kind 9
		// and speed 3.
		host.call("updateBossAction", boss);
		host.call("updateBossAction", boss);
		int[] shot = (int[]) host.list("enemyShots").elementAt(0);
		assertArrayEquals("from the gun's fire point", new int[] { 75, 75, 9, 3 }, new int[] { shot[0], shot[1],
				shot[4], shot[6] });
		host.call("updateBossAction", boss);
		// After the second step the script position in slot 10 returns to 19, where segment 1
		// begins.
		assertEquals("back to segment 1", 19, boss[10]);
		host.call("updateBossAction", boss);
		// Replaying the segment once makes the gun fire again; after that the loop is spent and
		// the boss is removed, while its two shots stay in flight.
		host.call("updateBossAction", boss);
		assertEquals("the loop is used up and the boss leaves", 0, host.list("actors").size());
		assertEquals(2, host.list("enemyShots").size());
	}
}
