/*
 * Stand-in for the Nokia UI API's FullCanvas, which is not served by any package registry: a
 * MIDP 2.0 Canvas that takes the whole screen, so its key events (the soft keys too) reach the
 * canvas.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
