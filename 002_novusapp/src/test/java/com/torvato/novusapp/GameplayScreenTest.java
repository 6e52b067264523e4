/*
 * Plays minigame 3 either through real key holds via Minigames, or by writing GameplayScreen's
 * fields on the event thread and stepping a counted number of frames. A target is a row of ten
 * ints. Slots 0 and 1 hold x and y in 16.16 fixed point, and slot 5 holds the state: the tests use
 * 0 for a diver, 1 for a carrier, 2 for a hunter and read 3 once it is shot. Writes go through
 * Emu.onUi so the game loop never sees a half-set row.
 */
package com.torvato.novusapp;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Minigame 3: the saucer over a wrapping world where eight saucers abduct eight units. */
public class GameplayScreenTest {
	static GameplayScreen gp;

	@BeforeClass
	public static void toMainMenu() throws Exception {
		Minigames.toMainMenu();
		gp = (GameplayScreen) Resources.minigames[3];
	}

	/** Puts target slot s in state st at (x, y), standing still. */
	static void target(int s, int st, int x, int y) {
		// The zero slots leave the target with no velocity.
		gp.targets[0][s] = new int[] { x << 16, y << 16, 0, 0, 0, st, 0, 0, 0, 0 };
	}

	@Test
	public void playsFromTheMinigameListToItsScoreScreenAndBack() throws Exception {
		Minigames.open(3);
		assertEquals(3, gp.lives);
		Minigames.hold('6', () -> gp.paddleX > 512 && gp.facing > 0);
		Minigames.hold('2', () -> gp.cameraY < 160 << 16);
		Emu.onUi(() -> target(0, 0, gp.paddleX + 40, gp.cameraY >> 16)); // a diver ahead
		Minigames.hold('5', () -> gp.bullets[0][0] != 0); // one shot
		// A single diver is the only target hit, so the score reaches exactly 200.
		Emu.until(() -> gp.score == 200, 2000);
		assertEquals(3, gp.targets[0][0][5]);

		Minigames.pauseMenu();
		Emu.onUi(() -> {
			// With one life left, the hunter placed on the ship ends the game, and lives is then
			// read as 0.
			gp.lives = 1;
			target(0, 2, gp.paddleX, gp.cameraY >> 16); // a hunter on the ship
		});
		Emu.until(() -> gp.gameOver, 5000);
		assertEquals(0, gp.lives);
		Emu.until(() -> gp.endTimer > 16, 5000);
		Minigames.leaveScoreScreen(Emu.RIGHT_SOFT); // this game ends on the right soft key
	}

	@Test
	public void aDiverScores200ACarrier125AndDropsItsUnitAHunter55() throws Exception {
		Emu.onUi(() -> {
			gp.start(false);
			for (int s = 0; s < 3; s++) {
				target(s, s, 100 + 200 * s, 100);
				gp.addBullet(100 + 200 * s, 100, 12);
			}
			// Slot 1 puts the carrier's unit at y 110 in 16.16. After the carrier is shot the unit
			// is in state 2 until it reaches y 288 and turns to state 0.
			gp.fallers[1][1] = 110 << 16; // the carrier's unit
			gp.fallers[1][3] = 0;
		});
		Minigames.frames(gp, 1);
		// 380 = 200 for the diver plus 125 for the carrier plus 55 for the hunter, one bullet on
		// each.
		assertEquals(380, gp.score);
		for (int s = 0; s < 3; s++) {
			assertEquals(3, gp.targets[0][s][5]);
		}
		assertEquals(2, gp.fallers[1][5]); // dropped, it falls to the ground and walks on
		Minigames.frames(gp, 40);
		assertEquals(0, gp.fallers[1][5]);
		assertEquals(288 << 16, gp.fallers[1][1]);
	}

	@Test
	public void aRoundEndsWhenNoSaucerIsLeft() throws Exception {
		Emu.onUi(() -> gp.start(false));
		assertEquals(1, gp.roundCount);
		assertEquals(28, gp.spawnDelay);
		Emu.onUi(() -> {
			for (int s = 1; s < 8; s++) {
				gp.targets[0][s][5] = 3;
			}
		});
		// Seven of the eight slots gone is not enough, so the round stays at 1.
		Minigames.frames(gp, 1);
		assertEquals(1, gp.roundCount);
		Emu.onUi(() -> gp.targets[0][0][5] = 3);
		Minigames.frames(gp, 1);
		assertEquals(2, gp.roundCount);
		// The spawn delay falls by 2 a round: 28 in round 1, 26 in round 2.
		assertEquals(26, gp.spawnDelay);
		assertEquals(0, gp.targets[0][7][5]); // eight new divers
	}

	@Test
	public void quittingDuringAFallAndPlayingAgainCostsNoLife() throws Exception {
		Minigames.open(3);
		Emu.onUi(() -> target(0, 2, gp.paddleX, gp.cameraY >> 16));
		Emu.until(() -> gp.launched, 2000);
		Minigames.quit();
		Minigames.open(3);
		assertFalse(gp.launched);
		// If the first session's fall still ran after the restart, a life would be gone by now.
		Thread.sleep(2500); // longer than a fall
		assertEquals(3, gp.lives);
		Minigames.quit();
	}

	@Test
	public void aHunterKnocksTheShipOffForALifeAndANewRound() throws Exception {
		Emu.onUi(() -> {
			gp.start(false);
			target(0, 2, gp.paddleX, gp.cameraY >> 16);
		});
		Minigames.frames(gp, 1);
		assertTrue(gp.launched);
		Minigames.frames(gp, 40);
		assertFalse(gp.launched);
		assertEquals(2, gp.lives);
		assertEquals(512, gp.paddleX);
		assertEquals(2, gp.roundCount); // a lost ship also starts a new round
	}

	@Test
	public void theShortFormEndsAfterThreeRoundsAndBackGoesToTheMap() throws Exception {
		Emu.onUi(() -> gp.start(true));
		for (int round = 2; round <= 4; round++) {
			Emu.onUi(() -> {
				for (int s = 0; s < 8; s++) {
					gp.targets[0][s][5] = 3;
				}
			});
			Minigames.frames(gp, 1);
			// start(true) is the short form: the clears take roundCount to 2, 3 and 4, and only
			// the clear that reaches 4 sets gameOver.
			assertEquals(round == 4, gp.gameOver);
		}
		// Sixteen frames take endTimer past 16, the same point the first test waits for before the
		// score screen takes the right soft key.
		Minigames.frames(gp, 16);
		Minigames.frames(gp, 1, Emu.RIGHT_SOFT);
		assertEquals(11, Emu.screen());
		assertEquals(1, Resources.gameState);
	}
}
