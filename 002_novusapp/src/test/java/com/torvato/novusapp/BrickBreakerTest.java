/*
 * Plays minigame 0, a ship firing at a marching formation held in bb.brick[column][row], from the
 * list and by driving its ticks directly. Each brick's array holds x, y, an animation frame and a
 * state, with state 0 for gone; a column's x is 32 + 22 * column and a row's y is 24 + 30 * row.
 * start and launch bring a fresh game to where the formation is out, and clearFormation empties it
 * so the next wave begins on the following tick.
 */
package com.torvato.novusapp;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Minigame 0: the ship against the marching 6x5 formation. */
public class BrickBreakerTest {
	static BrickBreakerScreen bb;

	@BeforeClass
	public static void toMainMenu() throws Exception {
		Minigames.toMainMenu();
		bb = (BrickBreakerScreen) Resources.minigames[0];
	}

	@Test
	public void playsFromTheMinigameListToItsScoreScreenAndBack() throws Exception {
		Minigames.open(0);
		assertEquals(1, bb.wave);
		assertEquals(3, bb.lives);
		Minigames.hold('4', () -> bb.playerX < 120);
		NovusMidlet.canvas.keyPressed('5'); // held: a shot every 17 ticks
		Emu.until(() -> bb.score > 0, 15000);
		NovusMidlet.canvas.keyReleased('5');
		// Each brick scores 15 times its row number counted from 1, so any total is a multiple of
		// 15.
		assertEquals(0, bb.score % 15);

		Minigames.pauseMenu();
		Emu.until(() -> !bb.lifeLost, 3000);
		Emu.onUi(() -> {
			bb.lives = 1;
			// With one life left, a shot 12 px above the ship ends the game.
			bb.addEnemyShot(bb.playerX, bb.playerY - 12);
		});
		Emu.until(() -> bb.gameOver, 2000);
		assertEquals(0, bb.lives);
		Emu.until(() -> bb.overTimer > 32, 5000); // the black bar is down: the score screen
		Minigames.leaveScoreScreen(Emu.LEFT_SOFT);

		Minigames.open(0); // again, and out through the pause menu
		// Opening the game again restores three lives, no score and no game over.
		assertEquals(3, bb.lives);
		assertEquals(0, bb.score);
		assertFalse(bb.gameOver);
		Minigames.quit();
	}

	/** The game's own start, and the formation all out (30-tick countdown, a brick a tick). */
	static void start(boolean fromMap) throws Exception {
		Emu.onUi(() -> {
			bb.start(fromMap);
			bb.playerX = 230; // clear of the formation's fire
		});
		launch();
	}

	static void launch() throws Exception {
		// 60 frames cover the 30-tick countdown plus the 30 bricks of the 6 x 5 formation, one a
		// tick.
		Minigames.frames(bb, 60);
		assertFalse(bb.launching);
	}

	static void clearFormation() throws Exception {
		Emu.onUi(() -> {
			for (int[][] column : bb.brick) {
				for (int[] brick : column) {
					// State 0 removes the brick.
					brick[3] = 0;
				}
			}
		});
		// One tick lets the game see the empty formation and start the next wave.
		Minigames.frames(bb, 1);
	}

	@Test
	public void aShotBrickScores15TimesItsRowAndFallsThroughItsFrames() throws Exception {
		start(false);
		// between two bricks of a row, 22 px apart: the shot is spent on the first
		Emu.onUi(() -> bb.addPlayerShot(bb.brick[2][3][0] + 11, bb.brick[2][3][1] + 8));
		Minigames.frames(bb, 1);
		// Brick [2][3] is in row 3, so it scores 15 * (3 + 1) = 60 and goes to state 5; its
		// neighbour [3][3] is untouched.
		assertEquals(60, bb.score);
		assertEquals(5, bb.brick[2][3][3]);
		assertNotEquals(5, bb.brick[3][3][3]);
		int frame = bb.brick[2][3][2];
		Minigames.frames(bb, 2);
		// The frame moves on by one a tick; set to 16, the next tick leaves it at 0.
		assertEquals(frame + 2, bb.brick[2][3][2]);
		Emu.onUi(() -> bb.brick[2][3][2] = 16);
		Minigames.frames(bb, 1);
		assertEquals(0, bb.brick[2][3][2]);
	}

	@Test
	public void anEnemyShotCostsALifeAndTheLastLifeEndsTheGame() throws Exception {
		Emu.onUi(() -> {
			bb.start(false);
			bb.addEnemyShot(bb.playerX, bb.playerY - 12);
		});
		Minigames.frames(bb, 1);
		// The hit costs one of the three lives.
		assertEquals(2, bb.lives);
		assertTrue(bb.lifeLost);
		Minigames.frames(bb, 20); // the wreck falls off the screen, the next ship is in
		assertFalse(bb.lifeLost);
		assertFalse(bb.gameOver);
		Emu.onUi(() -> {
			bb.lives = 1;
			bb.addEnemyShot(bb.playerX, bb.playerY - 12);
		});
		Minigames.frames(bb, 1);
		assertEquals(0, bb.lives);
		assertTrue(bb.gameOver);
	}

	@Test
	public void theFormationFiresFromTheLowestBrickOfAnyColumnEvenTheLastOneAlone() throws Exception {
		start(false);
		Emu.onUi(() -> {
			// Only column 5 keeps its bricks; dropCountdown -1 lets the loop see when the
			// countdown restarts.
			for (int col = 0; col < 5; col++) {
				for (int[] brick : bb.brick[col]) {
					brick[3] = 0;
				}
			}
			bb.dropCountdown = -1;
		});
		for (int frame = 0; frame < 200 && bb.dropCountdown < 0; frame++) {
			Minigames.frames(bb, 1); // a column a tick is tried until one has a brick
		}
		// The restart puts the countdown at the wave's delay.
		assertEquals(bb.delay, bb.dropCountdown);
	}

	/** A return to the menu asked for during play; the menu goes on painting and answers keys. */
	@Test
	public void aMenuReturnAskedForDuringPlayLeavesTheMenuRunning() throws Exception {
		Minigames.open(0);
		Emu.onUi(() -> Resources.menu.repaintNeeded = true);
		Emu.until(() -> Resources.gameState == 1, 3000);
		Emu.until(() -> !Resources.painting, 3000);
		Emu.key(Emu.RIGHT_SOFT); // back from the game's banner to the list
		Emu.until(() -> Emu.screen() == 7, 3000);
	}

	@Test
	public void aClearedFormationBringsTheNextWaveFiringFaster() throws Exception {
		start(false);
		// The delay falls from 28 to 26 with wave 2, and the new formation starts at the top:
		// brick [5][4] at x 32 + 5 * 22 = 142, y 24 + 4 * 30 = 144.
		assertEquals(28, bb.delay);
		clearFormation();
		assertEquals(2, bb.wave);
		assertEquals(26, bb.delay);
		assertTrue(bb.launching);
		assertEquals(32 + 5 * 22, bb.brick[5][4][0]);
		assertEquals(24 + 4 * 30, bb.brick[5][4][1]);
		// Jumping to wave 3 shows that clearing it in the full game starts wave 4 rather than
		// ending play.
		Emu.onUi(() -> bb.wave = 3);
		launch();
		clearFormation();
		assertEquals(4, bb.wave);
		assertFalse(bb.gameOver); // the full game goes on
	}

	@Test
	public void theShortFormEndsAsWaveFourBeginsAndForwardGoesToTheMap() throws Exception {
		// fromMap true plays the short form, which ends as wave 4 begins.
		start(true);
		for (int wave = 2; wave <= 4; wave++) {
			clearFormation();
			assertEquals(wave, bb.wave);
			assertEquals(wave == 4, bb.gameOver);
			if (wave < 4) {
				launch();
			}
		}
		// 32 frames bring the bar down; the left soft key on the next frame goes to the map,
		// screen 11.
		Minigames.frames(bb, 32);
		Minigames.frames(bb, 1, Emu.LEFT_SOFT);
		assertEquals(11, Emu.screen());
		assertEquals(1, Resources.gameState);
	}
}
