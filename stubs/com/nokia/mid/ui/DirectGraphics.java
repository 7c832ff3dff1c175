/*
 * Stand-in for the Nokia UI API's DirectGraphics, which is not served by any package registry.
 * It does the work on MIDP 2.0's Graphics: images drawn as they are or mirrored (manipulation
 * 8192, FLIP_HORIZONTAL), and rows of ARGB 4444 pixels (format 4444) blended by their alpha.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {

	private final Graphics graphics;

	DirectGraphics(Graphics graphics) {
		this.graphics = graphics;
	}

	public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
		if (manipulation == 8192) {
			graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_MIRROR, x, y, anchor);
		} else {
			graphics.drawImage(img, x, y, anchor);
		}
	}

	public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width,
			int height, int manipulation, int format) {
		// Each 4-bit channel n becomes n * 17 in 8 bits; without transparency the pixels are opaque.
		int[] argb = new int[width * height];
		for (int row = 0; row < height; row++) {
			for (int col = 0; col < width; col++) {
				int p = pixels[offset + row * scanlength + col];
				int a = transparency ? (p >> 12 & 0xf) * 17 : 0xff;
				argb[row * width + col] = a << 24 | (p >> 8 & 0xf) * 0x110000 | (p >> 4 & 0xf) * 0x1100
						| (p & 0xf) * 0x11;
			}
		}
		// Drawn as an image, which the host composites by its alpha (its drawRGB does not blend).
		graphics.drawImage(Image.createRGBImage(argb, width, height, true), x, y, Graphics.TOP | Graphics.LEFT);
	}
}
