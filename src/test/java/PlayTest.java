/*
 * Plays through the real loop: a new game passing the intro into stage 1, then the ship moved by
 * keys and by Host.steer until enemies, pickups and the boss have each been seen. Each sighting
 * adds a label to a set, so the loop ends once all eight distinct labels are in, or fails after 90
 * seconds, and the score must then reach 3000.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Jobs 3 and 4: a new game reaches stage 1, and stage 1 plays, in the host. */
public class PlayTest {

	@Test
	public void newGameSkipsTheIntroLoadsStageOneAndTheShipFliesIn() throws Exception {
		Host host = Host.atMenu();
		host.press(Canvas.KEY_NUM5);
		host.waitForState(7, 2000);
		// The second 5 skips the intro in state 7 and leads to play in state 4, with stage 1's
		// seven entries and one boss script loaded.
		host.press(Canvas.KEY_NUM5);
		host.waitForState(4, 2000);
		assertEquals(1, host.num("level"));
		assertEquals(7, host.list("pendingEvents").size());
		assertEquals(1, host.list("scriptEvents").size());
		assertNotNull(host.get("bossImage"));
		assertEquals("the opening transition", 2, host.num("pauseMode"));
		Host.waitFor("the transition to open", 5000, () -> host.num("pauseMode") == 0);
		// Ship slot 4 is 1 while the ship flies in and 2 once the player has control.
		Host.waitFor("the ship to fly in", 8000, () -> host.player()[4] == 1);
		assertEquals(0, host.num("playerActionSet"));
		Host.waitFor("the ship to take control", 8000, () -> host.player()[4] == 2);
		assertTrue((Boolean) host.get("autoFire"));
	}

	@Test
	public void theShipMovesFiresBombsAndBringsDownStageOnesEnemiesAndBoss() throws Exception {
		Host host = Host.inPlay();
		int[] ship = host.player();
		int y = ship[1];
		host.press(Canvas.KEY_NUM8);
		Host.waitFor("the ship to move down", 1000, () -> ship[1] > y);
		Host.waitFor("main gun shots", 1000, () -> host.list("playerBullets").size() > 0);
		host.press(Canvas.KEY_NUM0);
		Host.waitFor("firing off", 1000, () -> !(Boolean) host.get("autoFire"));
		host.press(Canvas.KEY_NUM0);
		Host.waitFor("firing on", 1000, () -> (Boolean) host.get("autoFire"));
		// Bombing at full health costs 3, taking 10 down to 7.
		host.press(Canvas.KEY_NUM5);
		Host.waitFor("the bomb to cost 3 health", 1000, () -> ship[2] == 7);

		Set<String> seen = new HashSet<String>();
		long end = System.currentTimeMillis() + 90000;
		// Enemies, their fire, one down, a weapon pickup; the boss, its fire, its hurt, its end.
		while (seen.size() < 8) {
			if (System.currentTimeMillis() > end) {
				fail("not seen in play: all but " + seen);
			}
			Object[] actors = host.list("actors").toArray();
			boolean enemies = false;
			for (Object o : actors) {
				int[] a = (int[]) o;
				enemies |= a[4] == 1;
				if (a[4] == 5) {
					seen.add("boss");
					// Boss health in slot 2 below the value in the upper 16 bits of slot 16 counts
					// as hurt; slot 7 at 2 is the explosion state.
					if (a[2] < (a[16] >> 16)) {
						seen.add("boss hurt");
					}
					if (a[7] == 2) {
						seen.add("boss explodes");
					}
				}
			}
			if (enemies) {
				seen.add("enemies");
			}
			// Until a boss comes, every shot is an enemy's, even one whose enemy is already down.
			if (host.list("enemyShots").size() > 0) {
				// Shots seen after the boss has come, with no enemy present, are the boss's; with
				// no actor at all the label is empty and is removed below.
				seen.add(enemies || !seen.contains("boss") ? "enemies fire" : actors.length > 0 ? "boss fires" : "");
			}
			if (host.num("score") > 0) {
				seen.add("enemy down");
			}
			if (ship[3] > 1 || ship[9] > 0) {
				seen.add("weapon pickup");
			}
			seen.remove("");
			host.steer(true);
			Thread.sleep(20);
		}
		// Destroying the boss alone adds 3000, so a run that saw it explode has at least that.
		assertTrue(host.num("score") >= 3000);
	}
}
