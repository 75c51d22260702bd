package com.nokia.mid.appl.skyd;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import unnamed.GameWorld;

// The MIDlet started in MicroEmulator's headless host, driven by its canvas
// keys, its commands and the ticks of its game loop, which the test gives.
public class Phone {

	public static final int SOFT_KEY = -6;

	public final SkyDiverMIDlet midlet;

	public Phone() {
		// the last test's MIDlet ends first, saving into its own host's record
		MIDlet last = MIDletBridge.getCurrentMIDlet();
		if (last != null) {
			try {
				MIDletBridge.getMIDletAccess(last).destroyApp(true);
			} catch (MIDletStateChangeException e) {
				throw new RuntimeException(e);
			}
		}
		Headless.main(new String[] {"--appclassloader", "system", SkyDiverMIDlet.class.getName()});
		this.midlet = (SkyDiverMIDlet) MIDletBridge.getCurrentMIDlet();
		// Only the test's tick() runs update, so the world stays still between assertions.
		this.midlet.timer.cancel();
		this.settle();
	}

	private Phone(SkyDiverMIDlet midlet) {
		this.midlet = midlet;
		// A MIDlet made here is started directly rather than through Headless, so it reads the
		// record the previous one left.
		this.midlet.startApp();
		this.midlet.timer.cancel();
		this.settle();
	}

	// a new MIDlet in the same host, reading the record that this one left
	public Phone nextMIDlet() {
		return new Phone(new SkyDiverMIDlet());
	}

	// waits until the host has shown what the MIDlet set current
	public void settle() {
		CountDownLatch shown = new CountDownLatch(1);
		// The task runs after what the display has queued. A 5-second timeout does not fail the
		// test.
		this.midlet.display.callSerially(shown::countDown);
		try {
			shown.await(5, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	public void tick(int n) {
		for (int i = 0; i < n; i++) {
			this.midlet.update();
			this.settle();
		}
	}

	// a key pressed and released within one tick
	public void tap(int key) {
		this.midlet.canvas.keyPressed(key);
		this.midlet.canvas.keyReleased(key);
		this.tick(1);
	}

	public void command(Command command) {
		this.midlet.commandAction(command, this.midlet.display.getCurrent());
		this.settle();
	}

	public void choose(String entry) {
		for (int i = 0; i < this.midlet.menu.size(); i++) {
			if (this.midlet.menu.getString(i).equals(entry)) {
				this.midlet.menu.setSelectedIndex(i, true);
				this.command(List.SELECT_COMMAND);
				return;
			}
		}
		throw new AssertionError(entry + " is not in the menu");
	}

	// plays as a player watching the screen: jumps above the target, steers
	// to it, opens the parachute in time; stops when the world is at stop
	public void play(int stop) {
		GameWorld world = this.midlet.world;
		// -2 is never a status, so play(-2) plays until the MIDlet leaves state 10 or 5000 ticks
		// pass.
		for (int i = 0; (i < 5000) && (this.midlet.state == 10) && (world.status != stop); i++) {
			// actions: 2 left, 3 right, 4 fire; phases: 0 plane, 1 free fall, 2 canopy
			int action = -1;
			if (world.status == 0) {
				action = world.planeX + 16 >= world.targetX ? 4 : -1;
			} else if ((world.status == 1) && (world.groundY - world.diverY < 40)) {
				action = 4;
			} else if ((world.status == 1) || (world.status == 2)) {
				action = world.diverX < world.targetX ? 3 : (world.diverX > world.targetX ? 2 : -1);
			}
			if (action < 0) {
				this.tick(1);
			} else {
				// keyCodes holds digit values, while the canvas receives the digit's character.
				this.tap('0' + this.midlet.keyCodes[action]);
			}
		}
	}
}
