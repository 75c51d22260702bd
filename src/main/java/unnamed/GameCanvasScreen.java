/*
 * Full-screen canvas that hands drawing to the midlet and turns key events into the midlet's key
 * flags, slots 0 to 12. A press sets its flag and marks the key down in keyUp. resetKeys clears
 * only flags whose keys are up again, so a press released before the next reset is still seen
 * once.
 */
package unnamed;

import com.nokia.mid.appl.skyd.SkyDiverMIDlet;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

@SuppressWarnings("deprecation")
public class GameCanvasScreen extends FullCanvas {

	public final SkyDiverMIDlet midlet;
	public int canvasWidth;
	public int canvasHeight;

	/**
	 * Indexed by the same slot number as midlet.keyStates; true means the key is not held.
	 */
	public boolean[] keyUp;

	public GameCanvasScreen(SkyDiverMIDlet midlet) {
		this.midlet = midlet;

		canvasWidth = getWidth();
		canvasHeight = getHeight();

		// create an array for detecting when a key is released.

		keyUp = new boolean[13];

		// Every key starts as released, so the first resetKeys clears any flag it finds set.
		for (int i = 0; i < keyUp.length; i++) {
			keyUp[i] = true;
		}

	}

	public final void paint(Graphics g) {
		try {
			midlet.paintScreen(g);
		} catch (Exception e) {
		}
	}

	public final void resetKeys() {

		// clear the state of every key that has been released
		for (int i = 0; i < 13; i++) {
			if (keyUp[i]) {
				midlet.keyStates[i] = false;
			}
		}

		this.repaint();
	}

	/**
	 * Digits map to 0 to 9, star to 10 and pound to 11. Other keys map by game action through
	 * midlet.keyCodes. A key that matches nothing leaves code at -1 and is ignored.
	 */
	public final void handleKey(int n, boolean pressed) {
		int code = -1;

		if (n == Canvas.KEY_NUM0) {
			code = 0;
		} else if (n == Canvas.KEY_NUM1) {
			code = 1;
		} else if (n == Canvas.KEY_NUM2) {
			code = 2;
		} else if (n == Canvas.KEY_NUM3) {
			code = 3;
		} else if (n == Canvas.KEY_NUM4) {
			code = 4;
		} else if (n == Canvas.KEY_NUM5) {
			code = 5;
		} else if (n == Canvas.KEY_NUM6) {
			code = 6;
		} else if (n == Canvas.KEY_NUM7) {
			code = 7;
		} else if (n == Canvas.KEY_NUM8) {
			code = 8;
		} else if (n == Canvas.KEY_NUM9) {
			code = 9;
		} else if (n == Canvas.KEY_POUND) {
			code = 11;
		} else if (n == Canvas.KEY_STAR) {
			code = 10;

			// soft keys
		} else if (n == -6 || n == -7) {
			code = 12;

		} else {

			// keyCodes is read in the order up, down, left, right, fire, at indices 0 to 4.
			int action = getGameAction(n);
			if (action == Canvas.UP) {
				code = midlet.keyCodes[0];
			} else if (action == Canvas.LEFT) {
				code = midlet.keyCodes[2];
			} else if (action == Canvas.RIGHT) {
				code = midlet.keyCodes[3];
			} else if (action == Canvas.DOWN) {
				code = midlet.keyCodes[1];
			} else if (action == Canvas.FIRE) {
				code = midlet.keyCodes[4];
			}

		}

		if (code != -1) {
			// A release never clears the flag here; only resetKeys does that.
			if (pressed) {
				midlet.keyStates[code] = true;
			}

			// put the opposite state in
			keyUp[code] = !pressed;
		}
	}

	public final void keyPressed(int n) {
		handleKey(n, true);
	}

	public final void keyReleased(int n) {
		handleKey(n, false);
	}
}
