/*
 * The MIDlet that the phone starts: it creates the game canvas and shows it. GameCanvas.run calls
 * exit when its loop ends.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Royal extends MIDlet {

	private static Royal midlet;
	private GameCanvas canvas;

	protected void startApp() {
		midlet = this;
		if (canvas == null) {
			canvas = new GameCanvas();
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	static void exit() {
		midlet.notifyDestroyed();
	}
}
