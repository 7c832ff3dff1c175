/*
 * Test helper: starts the game as the phone does, in MicroEmulator's headless host with the Royal
 * MIDlet, presses keys on its canvas and looks into the canvas's fields.
 */
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

class Host {

	interface Check {
		boolean holds() throws Exception;
	}

	final GameCanvas canvas;

	private Host(GameCanvas canvas) {
		this.canvas = canvas;
	}

	/** Starts the host with Royal and waits until the MIDlet shows its canvas. */
	static Host start() throws Exception {
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "--resizableDevice", "128",
				"128", "Royal" });
		final Object[] found = new Object[1];
		waitFor("the Royal MIDlet shows the game canvas", 5000, () -> {
			MIDlet m = MIDletBridge.getCurrentMIDlet();
			if (m instanceof Royal) {
				found[0] = Display.getDisplay(m).getCurrent();
			}
			return found[0] instanceof GameCanvas;
		});
		return new Host((GameCanvas) found[0]);
	}

	/**
	 * A canvas of the game's own class whose loop is left to the test: the host shows it, the test
	 * calls its methods itself. The sprite data and the stage 1 images are loaded.
	 */
	static Host still() throws Exception {
		if (MIDletBridge.getCurrentMIDlet() == null) {
			start();
		}
		GameCanvas still = new GameCanvas() {
			public void run() {
			}
		};
		Display.getDisplay(MIDletBridge.getCurrentMIDlet()).setCurrent(still);
		Host host = new Host(still);
		waitFor("the first paint", 5000, () -> host.get("graphics") != null);
		host.call("loadData");
		host.set("level", (byte) 1);
		host.call("loadBossImages");
		return host;
	}

	/** Starts the host and waits for the title screen. */
	static Host atTitle() throws Exception {
		Host host = start();
		host.waitForState(2, 8000);
		return host;
	}

	/** Starts the host and opens the main menu from the title. */
	static Host atMenu() throws Exception {
		Host host = atTitle();
		host.press(Canvas.KEY_NUM1);
		host.waitForState(3, 2000);
		return host;
	}

	/** Starts a new game from the menu, skips the intro and waits until the ship takes control. */
	static Host inPlay() throws Exception {
		Host host = atMenu();
		host.press(Canvas.KEY_NUM5);
		host.waitForState(7, 2000);
		host.press(Canvas.KEY_NUM5);
		waitFor("the ship takes control", 15000, () -> host.player()[4] == 2);
		return host;
	}

	void press(int key) {
		hold(key);
		release(key);
	}

	void hold(int key) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
	}

	void release(int key) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
	}

	Object get(String name) throws Exception {
		return field(name).get(canvas);
	}

	int num(String name) throws Exception {
		return ((Number) get(name)).intValue();
	}

	void set(String name, Object value) throws Exception {
		field(name).set(canvas, value);
	}

	int[] player() throws Exception {
		return (int[]) get("playerState");
	}

	Vector list(String name) throws Exception {
		return (Vector) get(name);
	}

	/** Calls a method of the canvas by name, whatever its access. */
	Object call(String name, Object... args) throws Exception {
		for (Method m : GameCanvas.class.getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
				m.setAccessible(true);
				return m.invoke(canvas, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	void waitForState(int state, long ms) throws Exception {
		waitFor("screen state " + state, ms, () -> num("state") == state);
	}

	static void waitFor(String what, long ms, Check check) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!check.holds()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			Thread.sleep(10);
		}
	}

	private static Field field(String name) throws Exception {
		Field f = GameCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
