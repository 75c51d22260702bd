/*
 * Drives the MIDlet through a Phone in a headless MicroEmulator host, with a fresh Phone for each
 * test. The tests cover the title and main menu, sound and key settings kept in the record that a
 * next MIDlet reads, and the best score after a played game. They also cover saving on exit,
 * resuming after a pause, and reading resource data from a stream that gives at most 16 bytes a
 * read.
 */
package com.nokia.mid.appl.skyd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Timer;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class SkyDiverMIDletTest {

	/**
	 * Building the Phone first ends the MIDlet of the previous test.
	 */
	private final Phone phone = new Phone();
	private final SkyDiverMIDlet midlet = this.phone.midlet;

	/**
	 * GameWorld never takes status -2, so play runs until the MIDlet leaves state 10 or 5000 steps
	 * pass.
	 */
	private void finishGame() {
		this.phone.tap('5');
		this.phone.choose("New game");
		this.phone.play(-2);
		assertEquals(11, this.midlet.state);
		this.phone.tap('5');
	}

	@Test
	public void aKeyOnTheTitleOpensTheMainMenu() {
		assertEquals(0, this.midlet.state);
		this.phone.tap('5');
		assertEquals(1, this.midlet.state);
		assertSame(this.midlet.menu, this.midlet.display.getCurrent());
		assertEquals("New game", this.midlet.menu.getString(0));
	}

	@Test
	public void soundsOffIsKeptInTheRecord() {
		this.phone.tap('5');
		this.phone.choose("Settings");
		this.phone.choose("Sounds");
		this.phone.choose("Off");
		assertEquals(7, this.midlet.state);
		// After 10 ticks the MIDlet has left state 7 for state 2.
		this.phone.tick(10);
		assertEquals(2, this.midlet.state);
		assertFalse(this.phone.nextMIDlet().midlet.soundOn);
	}

	@Test
	public void definedKeysAreTakenInTurnAndDriveTheGame() {
		this.phone.tap('5');
		this.phone.choose("Settings");
		this.phone.choose("Controls");
		this.phone.choose("Define keys");
		// The expected codes hold one 1, so the repeated '1' and the '*' are not taken as new
		// keys.
		this.phone.tap('1');
		assertEquals(6, this.midlet.state);
		this.phone.tick(10);
		this.phone.tap('1');
		this.phone.tap('*');
		assertEquals(5, this.midlet.state);
		for (char key : "3790".toCharArray()) {
			this.phone.tap(key);
			this.phone.tick(10);
		}
		assertEquals(4, this.midlet.state);
		// Codes are stored as digits, byte 1 for key '1', in the order up, down, left, right,
		// fire.
		assertArrayEquals(new byte[] {1, 3, 7, 9, 0}, this.midlet.keyCodes);
		assertArrayEquals(this.midlet.keyCodes, this.phone.nextMIDlet().midlet.keyCodes);

		this.phone.command(this.midlet.backCommand);
		this.phone.choose("New game");
		this.phone.tap('5');
		assertEquals(0, this.midlet.world.status);
		// '0' is now the fire key and '7' the left key; free-fall steering moves the diver 2
		// pixels left.
		this.phone.tap('0');
		assertEquals(1, this.midlet.world.status);
		int x = this.midlet.world.diverX;
		this.phone.tap('7');
		assertEquals(x - 2, this.midlet.world.diverX);
	}

	@Test
	public void defaultKeysRestoreTheKeys() {
		this.midlet.keyCodes = new byte[] {1, 3, 7, 9, 0};
		this.phone.tap('5');
		this.phone.choose("Settings");
		this.phone.choose("Controls");
		this.phone.choose("Default keys");
		assertEquals(7, this.midlet.state);
		// The default digits are 2, 8, 4, 6 and 5 for up, down, left, right and fire.
		assertArrayEquals(new byte[] {2, 8, 4, 6, 5}, this.midlet.keyCodes);
	}

	@Test
	public void topScoreShowsTheBestScore() {
		this.finishGame();
		this.phone.choose("Top score");
		assertEquals(8, this.midlet.state);
		assertEquals(this.midlet.world.score, this.midlet.bestScore);
		Image screen = Image.createImage(this.midlet.canvas.canvasWidth, this.midlet.canvas.canvasHeight);
		this.midlet.paintScreen(screen.getGraphics());
		// the digits stand white and black in the black band
		int[] band = new int[30 * 7];
		// A 30 by 7 pixel band, centred across and 23 pixels above the bottom; more than 20 white
		// and more than 20 other pixels show that digits were drawn.
		screen.getRGB(band, 0, 30, (this.midlet.canvas.canvasWidth >> 1) - 15, this.midlet.canvas.canvasHeight - 23, 30, 7);
		int white = 0;
		for (int i = 0; i < band.length; i++) {
			white += (band[i] & 0xffffff) == 0xffffff ? 1 : 0;
		}
		assertTrue(white > 20 && white < band.length - 20);
	}

	@Test
	public void backOnTheMainMenuSavesAndEnds() {
		this.finishGame();
		int best = this.midlet.bestScore;
		assertTrue(best > 0);
		this.phone.command(this.midlet.backCommand);
		// Back ends the MIDlet, and the next MIDlet reads the best score from the record.
		assertNotSame(this.midlet, MIDletBridge.getCurrentMIDlet());
		assertEquals(best, this.phone.nextMIDlet().midlet.bestScore);
	}

	@Test
	public void thePhoneResumesTheGameAfterAPause() {
		// the loop's timer still running, as on the phone
		this.midlet.timer = new Timer(true);
		this.midlet.pauseApp();
		this.midlet.startApp();
		assertEquals(0, this.midlet.state);
		this.phone.tap('5');
		assertEquals(1, this.midlet.state);
	}

	// a MIDlet whose resources come as a phone's stream gives them, a few bytes a read
	public static class PhoneStreamMIDlet extends SkyDiverMIDlet {
	}

	@Test
	public void theDataIsReadWholeFromAStreamThatGivesItInPieces() throws Exception {
		ClassLoader parent = this.getClass().getClassLoader();
		String name = PhoneStreamMIDlet.class.getName();
		// Defines only PhoneStreamMIDlet itself and leaves every other class to the parent, so the
		// MIDlet's resource lookups reach the override below.
		ClassLoader phoneLoader = new ClassLoader(parent) {
			@Override
			protected Class<?> loadClass(String className, boolean resolve) throws ClassNotFoundException {
				if (!className.equals(name)) {
					return super.loadClass(className, resolve);
				}
				try {
					// Defining the class from its own bytes makes this loader, not the parent, the
					// class's loader.
					byte[] code = Files.readAllBytes(Paths.get(parent.getResource(name.replace('.', '/') + ".class").toURI()));
					return this.defineClass(name, code, 0, code.length);
				} catch (Exception e) {
					throw new ClassNotFoundException(name, e);
				}
			}

			@Override
			public InputStream getResourceAsStream(String resource) {
				return new FilterInputStream(super.getResourceAsStream(resource)) {
					@Override
					public int read(byte[] b, int off, int len) throws IOException {
						// Each read is capped at 16 bytes, so openResource must go on reading to
						// get the same resourceData as the normal MIDlet.
						return super.read(b, off, Math.min(len, 16));
					}
				};
			}
		};
		SkyDiverMIDlet pieces = (SkyDiverMIDlet) phoneLoader.loadClass(name).newInstance();
		pieces.openResource(0);
		assertArrayEquals(this.midlet.resourceData, pieces.resourceData);
	}
}
