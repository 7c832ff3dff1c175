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
		host.call("loadStageImages");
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

	/**
	 * Presses and releases a key, once the screen has taken the last one and the game's loop is
	 * between ticks (or 300 ms passed): a tick that has read the keys clears one let go meanwhile.
	 */
	void press(int key) throws Exception {
		for (long end = System.currentTimeMillis() + 300; (num("key") != 0 || ticking())
				&& System.currentTimeMillis() < end;) {
			Thread.sleep(5);
		}
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
	}

	/**
	 * Plays one step as a player would: keeps the ship at the height of the first enemy, or goes
	 * for a gun or weapon pickup, staying clear of a boss, and gets out of the way of shots, or
	 * bombs them near a boss while health lasts. Eager for a pickup, it closes the larger gap to it
	 * first, at more risk to the ship.
	 */
	void steer(boolean eager) throws Exception {
		int[] ship = player();
		boolean boss = false;
		int tx = 20;
		int ty = 64;
		boolean chase = false;
		Object[] actors = list("actors").toArray();
		for (int i = actors.length - 1; i >= 0; i--) {
			int[] a = (int[]) actors[i];
			boss |= a[4] == 5;
			ty = a[1];
		}
		for (Object o : list("pickups").toArray()) {
			int[] p = (int[]) o;
			if (p[2] < 16) {
				tx = Math.min(p[0], boss ? 60 : 100);
				ty = p[1];
				chase = eager;
			}
		}
		// Of staying, or one step up or down, take the one that the shots of the next eight ticks
		// miss most, then the one nearer the target; an eager chase with no shot to dodge closes
		// the larger gap first.
		short[] cos = (short[]) get("cosTable");
		short[] sin = (short[]) get("sinTable");
		Object[] shots = list("enemyShots").toArray();
		int best = 0;
		int bestScore = Integer.MAX_VALUE;
		int stayScore = 0;
		for (int step = -1; step <= 1; step++) {
			int y = Math.max(24, Math.min(118, ship[1] + step * ship[6]));
			int hits = 0;
			for (Object o : shots) {
				int[] shot = (int[]) o;
				for (int t = 1; t <= 8; t++) {
					int sx = shot[0] + cos[shot[7] & 31] * shot[6] * t / 1000;
					int sy = shot[1] + sin[shot[7] & 31] * shot[6] * t / 1000;
					if (sx + 8 >= ship[0] - 8 && sx <= ship[0] + 8 && sy + 8 >= y - 6 && sy <= y + 6) {
						hits += 9 - t;
					}
				}
			}
			int score = hits * 1000 + Math.abs(y - ty);
			if (step == 0) {
				stayScore = score;
			}
			if (score < bestScore) {
				bestScore = score;
				best = step;
			}
		}
		if (boss && bestScore >= 1000 && ship[2] > 6 && ship[4] == 2) {
			press(Canvas.KEY_NUM5);
		} else if (best != 0 && (!chase || stayScore >= 1000 || Math.abs(ship[1] - ty) >= Math.abs(ship[0] - tx))) {
			press(best > 0 ? Canvas.KEY_NUM8 : Canvas.KEY_NUM2);
		} else if (ship[0] < tx - 4 || ship[0] > tx + 4) {
			press(ship[0] < tx ? Canvas.KEY_NUM6 : Canvas.KEY_NUM4);
		} else if (best != 0) {
			press(best > 0 ? Canvas.KEY_NUM8 : Canvas.KEY_NUM2);
		}
	}

	/** Whether a game loop is running a tick rather than sleeping out the rest of its 80 ms. */
	private static boolean ticking() {
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			// The loop's own sleep is sleepMs called straight from run; a tick's sleeps are deeper.
			boolean loop = false;
			boolean sleeping = false;
			for (int i = 0; i < stack.length; i++) {
				boolean run = stack[i].getClassName().equals("GameCanvas") && stack[i].getMethodName().equals("run");
				loop |= run;
				sleeping |= run && i > 0 && stack[i - 1].getMethodName().equals("sleepMs");
			}
			if (loop && !sleeping) {
				return true;
			}
		}
		return false;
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
