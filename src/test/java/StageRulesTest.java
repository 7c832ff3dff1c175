/*
 * Checks nextStage and the transitions on a still canvas, calling update and updateTransition by
 * hand because the canvas's own loop does nothing. Clearing a stage leads to state 8, where the
 * next title fades, then to state 5, and one more update loads the next level; clearing the third
 * stage leads to the ending instead. Each tick loop is capped so that a transition which never
 * ends fails its assert rather than hanging.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** What a cleared stage carries into the next, and how the transitions end. */
public class StageRulesTest {

	@Test
	public void theNextStageKeepsGunSubWeaponPowerHealthAndLives() throws Exception {
		Host host = CombatRulesTest.withShip(40, 60);
		host.call("loadLevelData", "level1.dat", 17);
		int[] ship = host.player();
		ship[3] = 3;
		ship[9] = 2;
		ship[7] = 50;
		ship[2] = 6;
		host.set("lives", 2);
		host.set("continueStage", (byte) 1);
		// nextStage clears the pending entries and releases the stage images at once, before any
		// tick runs.
		host.call("nextStage");
		assertEquals(8, host.num("state"));
		assertTrue(host.list("pendingEvents").isEmpty());
		assertNull("the stage's images are released", host.get("planeImage"));
		// The loop stops on leaving state 8, with 40 ticks as the cap.
		for (int tick = 0; tick < 40 && host.num("state") == 8; tick++) {
			host.canvas.update();
		}
		assertEquals("the title fades in and out", 5, host.num("state"));
		// One more update loads level 2 with its six entries.
		host.canvas.update();
		assertEquals(2, host.num("level"));
		assertEquals(6, host.list("pendingEvents").size());
		// Gun 3, sub-weapon 2, power 50 and health 6 all carry over unchanged, while the maximum
		// health is 10.
		assertArrayEquals(new int[] { 3, 2, 50, 6 }, new int[] { ship[3], ship[9], ship[7], ship[2] });
		assertEquals(2, host.num("lives"));
		assertEquals("full health is 10 again", 10, host.num("playerHealthMax"));
	}

	@Test
	public void theThirdStageClearedEndsTheGameWithTheEnding() throws Exception {
		Host host = CombatRulesTest.withShip(40, 60);
		host.set("level", (byte) 3);
		host.set("score", 4200);
		host.set("continueStage", (byte) 1);
		host.call("nextStage");
		// Clearing stage 3 goes to state 11, resets level and continueStage to 0 and saves the
		// 4200 score, so loadHighScore returns it.
		assertEquals(11, host.num("state"));
		assertEquals(0, host.num("level"));
		assertEquals(0, host.num("continueStage"));
		assertEquals(4200, host.call("loadHighScore"));
	}

	@Test
	public void everyTransitionOpensOntoPlayAndClosesIntoTheNextStage() throws Exception {
		for (byte type = 1; type <= 4; type++) {
			Host host = CombatRulesTest.withShip(40, 60);
			// Each transition type from 1 to 4 is opened, which must end with pauseMode 0, then
			// closed with continueStage 1, which must end in state 8; 80 ticks bound each wait.
			host.call("startTransition", (byte) 2, type, true);
			for (int tick = 0; tick < 80 && host.num("pauseMode") == 2; tick++) {
				host.call("updateTransition");
			}
			assertEquals("type " + type + " opens", 0, host.num("pauseMode"));
			host.set("continueStage", (byte) 1);
			host.call("startTransition", (byte) 2, type, false);
			for (int tick = 0; tick < 80 && host.num("state") != 8; tick++) {
				host.call("updateTransition");
			}
			assertEquals("type " + type + " closes", 8, host.num("state"));
		}
	}

	@Test
	public void theStageTitleShowsThroughItsFadeCover() throws Exception {
		Host host = Host.still();
		// An offscreen 128 by 128 image replaces the canvas graphics so its pixels can be read
		// back with getRGB; the canvas font is copied so the title draws as it would on screen.
		Image screen = Image.createImage(128, 128);
		Graphics g = screen.getGraphics();
		g.setFont(((Graphics) host.get("graphics")).getFont());
		host.set("graphics", g);
		host.set("stageTitle", "第二关");
		host.set("fadeDirection", (byte) 1);
		// With fadeDirection 1 a single draw counts alphaTimer down from 8 to 7.
		host.set("alphaTimer", 8);
		host.call("drawStageTitle");
		assertEquals(7, host.num("alphaTimer"));
		int[] rgb = new int[128 * 128];
		screen.getRGB(rgb, 0, 128, 0, 0, 128, 128);
		int blue = rgb[0] & 0xff;
		// The top-left pixel's blue must lie strictly between 0 and 0x43, the navy background
		// dimmed by the fade cover, and some pixel with red above 0x0E must be the title showing
		// through.
		assertTrue("the navy shows, dimmed: blue " + blue, blue > 0 && blue < 0x43);
		boolean title = false;
		for (int pixel : rgb) {
			title |= (pixel >> 16 & 0xff) > 0x0E;
		}
		assertTrue("the title shows through", title);
	}
}
