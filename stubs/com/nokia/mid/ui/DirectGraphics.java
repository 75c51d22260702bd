// Stand-in for Nokia's UI API (not served by any registry): draws 1-bit
// pixels (format -1: 8 pixels a byte, first pixel in the high bit, a set bit
// black, a clear bit white) onto a MIDP Graphics. Where a mask is given, a
// clear mask bit leaves the screen as it was. Offset and scanlength count
// pixels; the manipulation is not used by the game.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics {

	private final Graphics g;

	DirectGraphics(Graphics g) {
		this.g = g;
	}

	public void drawPixels(byte[] pixels, byte[] mask, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format) {
		int color = this.g.getColor();
		for (int row = 0; row < height; row++) {
			for (int col = 0; col < width; col++) {
				int bit = offset + row * scanlength + col;
				if (mask == null || bitSet(mask, bit)) {
					this.g.setColor(bitSet(pixels, bit) ? 0 : 0xffffff);
					this.g.fillRect(x + col, y + row, 1, 1);
				}
			}
		}
		this.g.setColor(color);
	}

	private static boolean bitSet(byte[] data, int bit) {
		return (data[bit >> 3] & (0x80 >> (bit & 7))) != 0;
	}
}
