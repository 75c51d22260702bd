/*
 * Tests GameWorld inside a running MIDlet driven by a Phone, starting past the title screen. A
 * helper puts the world in a chosen phase, height and distance from the target before one tick or
 * tap, so that landing scores, late parachutes, fall speeds and the end of a game can be checked
 * one step at a time. Other tests play whole games, pause and continue one, and run each
 * demonstration.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nokia.mid.appl.skyd.Phone;
import com.nokia.mid.appl.skyd.SkyDiverMIDlet;

import org.junit.Test;

// world.status: 0 plane, 1 free fall, 2 canopy, 3 landed, 4 jump lost, 16 game over
public class GameWorldTest {

	private final Phone phone = new Phone();
	private final SkyDiverMIDlet midlet = this.phone.midlet;
	private final GameWorld world = this.midlet.world;

	public GameWorldTest() {
		this.phone.tap('5');
	}

	private void newGame() {
		this.phone.choose("New game");
		// State 10 is the running game.
		assertEquals(10, this.midlet.state);
	}

	// one tick of the world in the given phase, the diver this high above the ground and this far from the target
	private void tick(int status, int height, int distance, int key) {
		this.world.status = status;
		this.world.diverY = this.world.groundY - height;
		this.world.diverX = this.world.targetX + distance;
		if (key < 0) {
			this.phone.tick(1);
		} else {
			this.phone.tap(key);
		}
	}

	@Test
	public void aWholeGamePlayedWithKeysEndsWithANewBestScore() {
		this.newGame();
		this.phone.play(-2);
		assertEquals(11, this.midlet.state);
		assertEquals(16, this.world.status);
		assertTrue(this.world.score > 0);
		assertEquals(this.world.score, this.midlet.bestScore);
		// After a new best score, the first label becomes "Top score".
		assertEquals("Top score", this.midlet.labels[0]);
	}

	@Test
	public void theSoftKeyLeavesTheGameAndContinuePlaysOn() {
		this.newGame();
		// Plays to a landing, lets 25 ticks pass the 21-tick pause so the second jump starts, then
		// plays to its free fall.
		this.phone.play(3);
		this.phone.tick(25);
		this.phone.play(1);
		int score = this.world.score;
		int diverY = this.world.diverY;
		assertTrue(score > 0);
		assertEquals(1, this.world.jump);

		this.phone.tap(Phone.SOFT_KEY);
		assertEquals("Continue", this.midlet.menu.getString(0));
		// Clears the live score and jump, so the checks below can pass only if Continue restores
		// them from the saved game.
		this.world.resetGame();
		Phone[] phones = {this.phone, this.phone.nextMIDlet()};
		for (int i = 0; i < phones.length; i++) {
			GameWorld saved = phones[i].midlet.world;
			phones[i].tap('5');
			phones[i].choose("Continue");
			assertEquals(12, phones[i].midlet.state);
			assertEquals(score, saved.score);
			assertEquals(1, saved.jump);
			assertEquals(diverY, saved.diverY);
			// A tap and a tick bring state 10 back, and the diver falls further.
			phones[i].tap('1');
			phones[i].tick(1);
			assertEquals(10, phones[i].midlet.state);
			assertTrue(saved.diverY > diverY);
		}
	}

	@Test
	public void eachDemonstrationPlaysAndAKeyGoesOn() {
		this.phone.choose("Instructions");
		// what each demonstration must show: the diver out of the plane, steered, under the canopy, landed
		int[] shown = {1, 1, 2, 3};
		for (int demo = 1; demo <= 4; demo++) {
			// A helpPages entry of -n marks the page of demonstration n.
			while (this.midlet.helpPages[this.midlet.progress] != -demo) {
				this.phone.command(this.midlet.nextCommand);
			}
			assertEquals(9, this.midlet.state);
			int page = this.midlet.progress;
			int x = this.world.diverX;
			int reached = 0;
			boolean keyShown = false;
			boolean moved = false;
			for (int i = 0; (i < 100) && (this.midlet.progress == page); i++) {
				reached = Math.max(reached, this.world.status);
				keyShown |= this.world.demoKey >= 0;
				moved |= this.world.diverX != x;
				// Once landed, a key ends demonstration 4.
				if (reached == 3) {
					this.phone.tap('5');
				} else {
					this.phone.tick(1);
				}
			}
			assertEquals(shown[demo - 1], reached);
			assertTrue(keyShown && (moved || (demo != 2)));
			// The end of a demonstration sends nextCommand, so the page advances by one and the
			// form is shown.
			assertEquals(page + 1, this.midlet.progress);
			assertEquals(this.midlet.form, this.midlet.display.getCurrent());
		}
		// the demonstrations leave no game behind
		assertEquals(-1, this.world.status);
	}

	@Test
	public void aLandingNearerTheTargetScoresMoreAndOffTheFieldLosesTheJump() {
		this.newGame();
		// One pixel above the ground on the target, the diver lands for 200 points; 10 pixels away
		// gives 100; 20 away gives 0, and the jump is lost with the score unchanged.
		this.tick(2, 1, 0, -1);
		int onTarget = this.world.score;
		this.tick(2, 1, -10, -1);
		int beside = this.world.score - onTarget;
		assertEquals(3, this.world.status);
		assertTrue(beside > 0 && beside < onTarget);
		this.tick(2, 1, 20, -1);
		assertEquals(4, this.world.status);
		assertEquals(onTarget + beside, this.world.score);
	}

	@Test
	public void aParachuteOpenedTooLateLosesTheJump() {
		this.newGame();
		// 60 pixels up leaves enough height to open the canopy; at 20 it is too late, and reaching
		// the ground in free fall is lost too.
		this.tick(1, 60, 0, '5');
		assertEquals(2, this.world.status);
		this.phone.tick(1);
		this.tick(1, 20, 0, '5');
		assertEquals(4, this.world.status);
		this.tick(1, 1, 0, -1);
		assertEquals(4, this.world.status);
		assertEquals(0, this.world.score);
	}

	@Test
	public void inFreeFallDownFallsFasterAndUpSlower() {
		this.newGame();
		int[] speeds = new int[3];
		// '8' is DOWN, '2' is UP, and '0' is no default key; ten ticks from speed 0 reach 5, 3 and
		// 2.
		char[] keys = {'8', '0', '2'};
		for (int i = 0; i < 3; i++) {
			this.world.speedY = 0;
			this.midlet.canvas.keyPressed(keys[i]);
			this.tick(1, 150, 0, -1);
			this.phone.tick(9);
			this.midlet.canvas.keyReleased(keys[i]);
			speeds[i] = this.world.speedY;
		}
		assertTrue(speeds[0] > speeds[1] && speeds[1] > speeds[2]);
	}

	@Test
	public void theGameEndsAfterItsLastJumpOrItsThirdLostJump() {
		this.newGame();
		// With wait 0, the next tick ends the pause: jump 9 starts a new jump, and jump 10 ends
		// the game.
		this.world.jump = 8;
		this.world.wait = 0;
		this.tick(3, 0, 0, -1);
		assertEquals(0, this.world.status);
		assertEquals(9, this.world.jump);
		this.world.wait = 0;
		this.tick(3, 0, 0, -1);
		assertEquals(11, this.midlet.state);
		assertEquals(16, this.world.status);

		this.phone.tap('5');
		this.newGame();
		// A lost jump with lost at 2 makes the third loss.
		this.world.lost = 2;
		this.world.wait = 0;
		this.tick(4, 0, 0, -1);
		assertEquals(11, this.midlet.state);
	}

	@Test
	public void aPauseInADemonstrationKeepsTheGameAndANewGameIsNoDemonstration() {
		this.newGame();
		this.phone.play(1);
		this.phone.tap(Phone.SOFT_KEY);
		int diverY = this.world.diverY;
		this.phone.choose("Instructions");
		while (this.midlet.helpPages[this.midlet.progress] >= 0) {
			this.phone.command(this.midlet.nextCommand);
		}
		this.phone.tick(3);
		this.midlet.pauseApp();
		this.midlet.startApp();
		this.phone.tap('5');
		this.phone.choose("New game");
		// resetGame cleared demo, so 40 ticks of the new game end no demonstration and the game
		// stays in state 10.
		this.phone.tick(40);
		assertEquals(10, this.midlet.state);
		// The record still holds the diver height from the game left before the instructions,
		// because a save during a demonstration writes demoSave.
		assertEquals(diverY, this.phone.nextMIDlet().midlet.world.diverY);
	}
}
