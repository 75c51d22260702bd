/*
 * Runs one skydiving game on the MIDlet's canvas. init sizes the world and loads four sprites, and
 * startGame sends the plane in over a random target. Each update reads five actions, from held
 * keys or from a scripted demonstration, then moves the world by status through plane, free fall,
 * canopy and the pause after a landed or lost jump. After JUMPS jumps or LOSSES lost jumps the
 * game ends and the MIDlet is set to state 11. saveState and loadState move eleven ints through
 * the MIDlet's output and input streams, and a demonstration keeps the game it interrupted in
 * demoSave.
 */
package unnamed;

import com.nokia.mid.appl.skyd.SkyDiverMIDlet;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Graphics;

public class GameWorld {

	// phases of a jump, kept in status; -1 is no game yet, 16 the end of the game
	private final static int PLANE = 0;
	private final static int FALL = 1;
	private final static int CANOPY = 2;
	private final static int LANDED = 3;
	private final static int LOST = 4;
	private final static int OVER = 16;

	// actions, in the order of midlet.keyCodes
	private final static int UP = 0;
	private final static int DOWN = 1;
	private final static int LEFT = 2;
	private final static int RIGHT = 3;
	private final static int FIRE = 4;

	private final static int JUMPS = 10;
	private final static int LOSSES = 3;
	private final static int PLANE_Y = 20;
	private final static int GROUND = 12;
	// the parachute opens in time only this high above the ground
	private final static int SAFE_HEIGHT = 30;
	// half the width of the field around the target
	private final static int FIELD = 20;
	/**
	 * Ticks that a landed or lost diver stays on screen; update counts wait down from it.
	 */
	private final static int PAUSE = 20;

	// sprites: digit strip, plane, diver in free fall, diver under the canopy
	private final static int[] SPRITE_OFFSETS = {0, 0xa6, 0x6a1, 0x6b9};
	/**
	 * Entry i of both arrays is passed to loadSprite for sprites[i]; paint reads spriteSizes[i][0]
	 * as the width and spriteSizes[i][1] as the height.
	 */
	private final static int[] SPRITE_LENGTHS = {0x32, 0x130, 0x18, 0x30};

	// demonstrations: how many ticks each lasts, the keys pressed in free fall
	private final static int[] DEMO_TICKS = {36, 40, 30, 64};
	/**
	 * Demonstration 2 holds each entry for 8 ticks, from tick 4 to tick 35.
	 */
	private final static int[] DEMO_STEERING = {LEFT, RIGHT, DOWN, UP};

	public final SkyDiverMIDlet midlet;
	public int score;
	public int status;
	public int jump;
	public int lost;
	public int planeX;
	// the diver's feet: x in the middle, y at the bottom
	public int diverX;
	public int diverY;
	public int speedY;
	public int targetX;
	public int wait;
	/**
	 * Text index for getText: 39 after a landing, 40 for a jump lost in free fall, 41 for a canopy
	 * landing off the field.
	 */
	public int message;
	public int tick;
	/**
	 * Action bits of the previous tick, so that fire counts only on a new press.
	 */
	public int held;
	/**
	 * 0 in play, otherwise the demonstration number 1 to 4; DEMO_TICKS is indexed by demo - 1.
	 */
	public int demo;
	/**
	 * Key code that drawHud shows during a demonstration, or -1 for none.
	 */
	public int demoKey;
	public byte[] demoSave;
	public int width;
	public int groundY;
	public byte[][] sprites;
	public int[][] spriteSizes;

	public GameWorld(SkyDiverMIDlet midlet) {
		this.midlet = midlet;
	}

	public final void init() {
		this.width = this.midlet.canvas.canvasWidth;
		// The bottom GROUND pixels of the canvas are the ground band that paint fills.
		this.groundY = this.midlet.canvas.canvasHeight - GROUND;
		this.sprites = new byte[4][];
		this.spriteSizes = new int[4][2];
		for (int i = 0; i < this.sprites.length; i++) {
			this.sprites[i] = this.midlet.loadSprite(SPRITE_OFFSETS[i], SPRITE_LENGTHS[i], this.spriteSizes[i], null);
		}
		// -1 fails the status > PLANE test in paint, so no diver is drawn before a game.
		this.status = -1;
	}

	public final void resetGame() {
		this.score = 0;
		this.jump = 0;
		this.lost = 0;
		// a demonstration cut off by a pause is over
		this.demo = 0;
	}

	// the plane comes in from the left with the diver aboard, over a new target
	public final void startGame() {
		this.status = PLANE;
		this.tick = 0;
		// The plane sprite holds four frames side by side, so a quarter of its width is one frame;
		// the plane starts one frame left of the screen.
		this.planeX = -(this.spriteSizes[1][0] >> 2);
		this.targetX = FIELD + SkyDiverMIDlet.randomInt(this.width - 2 * FIELD);
	}

	public final void resume() {
		this.demo = 0;
	}

	public final void showHelpDemo(int n) {
		// the demonstration plays in this world: keep the game to bring it back
		this.midlet.output = new ByteArrayOutputStream();
		// Must run before startGame and the assignments below overwrite the game's fields.
		this.saveState();
		this.demoSave = this.midlet.output.toByteArray();
		this.startGame();
		this.demo = n;
		// Demonstration 1 starts in the plane, 2 and 3 in free fall, and 4 under the canopy 50
		// pixels above the ground, each with the diver 30 pixels left of a centred target.
		this.status = n == 1 ? PLANE : (n < 4 ? FALL : CANOPY);
		this.planeX = 0;
		this.targetX = this.width >> 1;
		this.diverX = this.targetX - 30;
		this.diverY = n < 4 ? 40 : this.groundY - 50;
		this.speedY = 0;
	}

	public final void update() {
		int keys = 0;
		this.tick++;
		if (this.demo != 0) {
			// startGame reset tick to 0, so demonstration 2 plays ticks 1 to 40 and ends on tick
			// 41. Ending restores the saved game, clears demo and sends nextCommand on to the
			// MIDlet.
			if (this.midlet.anyKeyPressed() || this.tick > DEMO_TICKS[this.demo - 1]) {
				this.midlet.input = new ByteArrayInputStream(this.demoSave);
				this.loadState();
				this.resume();
				this.midlet.commandAction(this.midlet.nextCommand, this.midlet.canvas);
				return;
			}
			int action = this.demoAction();
			// The action index gives the key code for the HUD and the bit for the simulation.
			this.demoKey = action < 0 ? -1 : this.midlet.keyCodes[action];
			keys = action < 0 ? 0 : 1 << action;
		} else {
			// While key state 12 is held, the MIDlet goes to state 13 and the world does not move
			// this tick.
			if (this.midlet.keyStates[12]) {
				this.midlet.setState((byte) 13);
				return;
			}
			// Bit k is set while the key keyCodes[k] is held, with k following UP to FIRE.
			for (int k = 0; k < 5; k++) {
				if (this.midlet.keyStates[this.midlet.keyCodes[k]]) {
					keys |= 1 << k;
				}
			}
		}
		// fire acts once a press
		boolean fire = (keys & ~this.held & (1 << FIRE)) != 0;
		this.held = keys;
		// +1 for right, -1 for left, 0 when both or neither are held.
		int steering = (keys >> RIGHT & 1) - (keys >> LEFT & 1);

		// The plane flies on in every phase, 3 pixels a tick.
		this.planeX += 3;
		if (this.status == PLANE) {
			// The plane starts again from the left once it is wholly past the right edge.
			if (this.planeX > this.width) {
				this.planeX = -(this.spriteSizes[1][0] >> 2);
			}
			if (fire) {
				this.status = FALL;
				// out of the middle of the plane's frame
				this.diverX = this.planeX + (this.spriteSizes[1][0] >> 3);
				// diverY holds the feet, so the diver's sprite top lands just under the plane.
				this.diverY = PLANE_Y + this.spriteSizes[1][1] + this.spriteSizes[2][1];
				this.speedY = 0;
				this.midlet.playSound(0);
			}
		} else if (this.status == FALL) {
			// Target speed: 5 with DOWN held, 2 with UP, otherwise 3; DOWN wins when both are
			// held.
			int fall = (keys >> DOWN & 1) != 0 ? 5 : ((keys >> UP & 1) != 0 ? 2 : 3);
			// Speed moves one step a tick toward the target: from 0 with DOWN held it goes 1, 2,
			// 3, 4, 5.
			this.speedY += this.speedY < fall ? 1 : (this.speedY > fall ? -1 : 0);
			this.diverY += this.speedY;
			this.diverX += steering * 2;
			// Example: with groundY 116, diverY 86 leaves 30 pixels and opens the canopy, while 87
			// leaves 29 and loses the jump.
			if (fire && (this.groundY - this.diverY >= SAFE_HEIGHT)) {
				this.status = CANOPY;
				this.midlet.playSound(1);
			} else if (fire || (this.diverY >= this.groundY)) {
				this.loseJump(40);
			}
		} else if (this.status == CANOPY) {
			// Under the canopy the diver sinks 1 pixel a tick and steers 1 pixel instead of 2.
			this.diverY++;
			this.diverX += steering;
			if (this.diverY >= this.groundY) {
				if (this.landingPoints() > 0) {
					this.score += this.landingPoints();
					this.status = LANDED;
					this.message = 39;
					this.wait = PAUSE;
					this.midlet.playSound(2);
				} else {
					this.loseJump(41);
				}
			}
		} else if (fire || (--this.wait < 0)) {
			// the pause after a jump is over
			this.jump++;
			// jump counts every jump; only lost ones count toward LOSSES.
			if (this.status == LOST) {
				this.lost++;
			}
			// Example: jump going from 9 to 10, or lost going from 2 to 3, ends the game.
			if ((this.jump >= JUMPS) || (this.lost >= LOSSES)) {
				this.status = OVER;
				this.midlet.playSound(4);
				this.midlet.setState((byte) 11);
			} else {
				this.startGame();
			}
		}
	}

	/**
	 * 10 points for each pixel inside FIELD: distance 0 gives 200, 10 gives 100, 20 or more gives
	 * 0, which loses the jump.
	 */
	public final int landingPoints() {
		int distance = Math.abs(this.diverX - this.targetX);
		return distance < FIELD ? (FIELD - distance) * 10 : 0;
	}

	public final void loseJump(int text) {
		// A diver that passed the ground is drawn standing on it.
		this.diverY = Math.min(this.diverY, this.groundY);
		this.status = LOST;
		this.message = text;
		this.wait = PAUSE;
		this.midlet.playSound(3);
	}

	// the action that the demonstration presses this tick, or -1
	public final int demoAction() {
		switch (this.demo) {
		case 1:
			// The press lasts four ticks, but the edge test in update makes it one fire.
			return (this.tick >= 16) && (this.tick < 20) ? FIRE : -1;
		case 2:
			// Example: tick 13 gives (13 - 4) >> 3 = 1, so RIGHT.
			return (this.tick >= 4) && (this.tick < 36) ? DEMO_STEERING[(this.tick - 4) >> 3] : -1;
		case 3:
			return (this.tick >= 12) && (this.tick < 16) ? FIRE : -1;
		default:
			if (this.status != CANOPY) {
				return -1;
			}
			// Demonstration 4 steers toward the target until diverX equals it.
			return this.diverX < this.targetX ? RIGHT : (this.diverX > this.targetX ? LEFT : -1);
		}
	}

	public final void paint(Graphics g) {
		DirectGraphics dg = DirectUtils.getDirectGraphics(g);
		g.setColor(0xffffff);
		g.fillRect(0, 0, this.width, this.groundY);
		// the ground, the field around the target and the target
		g.setColor(0);
		g.fillRect(0, this.groundY, this.width, GROUND);
		g.setColor(0xffffff);
		// A white field 2 * FIELD wide, centred on the target and 2 pixels inside the ground band,
		// with a 3-pixel black mark on the target.
		g.fillRect(this.targetX - FIELD, this.groundY + 2, 2 * FIELD, GROUND - 4);
		g.setColor(0);
		g.fillRect(this.targetX - 1, this.groundY + 2, 3, GROUND - 4);

		int frameWidth = this.spriteSizes[1][0] >> 2;
		// The frame changes every two ticks: tick 5 gives (5 >> 1) % 4 = 2, the third frame, read
		// frameWidth * 2 pixels into the strip.
		this.midlet.drawSprite(dg, this.sprites[1], false, frameWidth * ((this.tick >> 1) % 4), this.spriteSizes[1][0], this.planeX, PLANE_Y, frameWidth, this.spriteSizes[1][1], 0);
		if ((this.status > PLANE) && (this.status < OVER)) {
			// The free-fall sprite is shown while falling or after a jump lost in free fall
			// (message 40); otherwise the canopy sprite.
			int s = (this.status == FALL) || ((this.status == LOST) && (this.message == 40)) ? 2 : 3;
			// Places the sprite so that its bottom middle sits on (diverX, diverY).
			this.midlet.drawSprite(dg, this.sprites[s], false, 0, this.spriteSizes[s][0], this.diverX - (this.spriteSizes[s][0] >> 1), this.diverY - this.spriteSizes[s][1], this.spriteSizes[s][0], this.spriteSizes[s][1], 0);
		}
		if ((this.status == LANDED) || (this.status == LOST)) {
			g.setFont(this.midlet.fonts[SkyDiverMIDlet.TEXT_FONT3]);
			g.drawString(this.midlet.getText(this.message, String.valueOf(this.landingPoints()), null), this.width >> 1, this.groundY >> 1, Graphics.TOP | Graphics.HCENTER);
		}
		if (this.demo != 0) {
			this.midlet.drawHud(dg, this.demoKey);
		} else {
			this.midlet.drawScore(dg, this.score, 0, this.width >> 1, 2, this.sprites[0], null, 5);
			g.setFont(this.midlet.fonts[SkyDiverMIDlet.TEXT_FONT1]);
			// Shows the current jump as jump + 1 out of JUMPS.
			g.drawString(this.midlet.getText(38, String.valueOf(this.jump + 1), String.valueOf(JUMPS)), 2, 2, Graphics.TOP | Graphics.LEFT);
		}
	}

	public final void saveState() {
		if (this.demo != 0) {
			// a demonstration plays: the game kept before it is the one saved
			this.midlet.output.write(this.demoSave, 0, this.demoSave.length);
			return;
		}
		this.midlet.writeIntArray(new int[] {this.status, this.score, this.jump, this.lost, this.planeX, this.diverX, this.diverY, this.speedY, this.targetX, this.wait, this.message});
	}

	public final void loadState() {
		// Reads values in the order saveState writes them; tick, held and demo are not kept.
		int[] values = this.midlet.readIntArray();
		this.status = values[0];
		this.score = values[1];
		this.jump = values[2];
		this.lost = values[3];
		this.planeX = values[4];
		this.diverX = values[5];
		this.diverY = values[6];
		this.speedY = values[7];
		this.targetX = values[8];
		this.wait = values[9];
		this.message = values[10];
	}
}
