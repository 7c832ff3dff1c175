/*
 * Stand-in for the Nokia UI API's DirectUtils, which is not served by any package registry: it
 * wraps a MIDP 2.0 Graphics in a DirectGraphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

	public static DirectGraphics getDirectGraphics(Graphics g) {
		return new DirectGraphics(g);
	}
}
