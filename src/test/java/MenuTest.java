/*
 * Runs the real game loop in the emulator host through the splash pages, the title, the main menu
 * and exit. Keys go through Host.press, which first waits until the previous key has been taken,
 * and each check polls canvas fields until the state changes or a timeout fails the test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 1, 2 and 11: the start, the main menu and the exit, in the host. */
public class MenuTest {

	@Test
	public void startShowsThreeSplashPagesThenTheTitleAndAnyKeyOpensTheMenu() throws Exception {
		Host host = Host.start();
		Set<Integer> pages = new HashSet<Integer>();
		// splashStep is sampled every 20 ms while state is 1, so each of the three pages must last
		// long enough to be caught.
		while (host.num("state") == 1) {
			pages.add(host.num("splashStep"));
			Thread.sleep(20);
		}
		assertEquals(3, pages.size());
		host.waitForState(2, 1000);
		Host.waitFor("the title picture", 2000, () -> host.get("menuImage") != null);
		assertNotNull("the music plays", host.get("sound"));
		host.press(Canvas.KEY_NUM7);
		host.waitForState(3, 2000);
	}

	@Test
	public void upAndDownWrapOverTheFourEntriesAndTheLeftSoftKeyConfirms() throws Exception {
		Host host = Host.atMenu();
		host.press(Canvas.KEY_NUM2);
		Host.waitFor("the last entry", 1000, () -> host.num("mainMenuIndex") == 3);
		host.press(Canvas.KEY_NUM8);
		Host.waitFor("the first entry", 1000, () -> host.num("mainMenuIndex") == 0);
		host.press(Canvas.KEY_NUM8);
		Host.waitFor("the second entry", 1000, () -> host.num("mainMenuIndex") == 1);
		// -6 is the left soft key; confirming entry 1 opens state 9, the best score screen.
		host.press(-6);
		host.waitForState(9, 1000);
	}

	@Test
	public void theFourthEntryEndsTheLoopAndTheMidlet() throws Exception {
		Host host = Host.atMenu();
		// Up from entry 0 wraps to entry 3, the exit entry, which 5 then confirms.
		host.press(Canvas.KEY_NUM2);
		host.press(Canvas.KEY_NUM5);
		Host.waitFor("the MIDlet to end", 3000, () -> !(MIDletBridge.getCurrentMIDlet() instanceof Royal));
		// Royal.exit, which ends the MIDlet, is called after the loop has ended.
		assertTrue((Boolean) host.get("exiting"));
	}
}
