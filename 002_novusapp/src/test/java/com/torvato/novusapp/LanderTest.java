/*
 * Plays minigame 2 live, with a simple braking controller, and in stepped tests that set posY and
 * velY on the event thread and count frames. Positions and speeds are 16.16 fixed point, so posY
 * >> 16 is the row in pixels. GameScreen.phase reads 1 while a ship flies, 2 after a crash and 3
 * after a landing. phase, shipsLeft and roundNo are static, so each test restarts the game before
 * relying on them.
 */
package com.torvato.novusapp;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Minigame 2, the lander: from (512, 0) down a shaft onto the pad at x 450-578, y 300-332. */
public class LanderTest {
	static GameScreen ld;

	@BeforeClass
	public static void toMainMenu() throws Exception {
		Minigames.toMainMenu();
		ld = (GameScreen) Resources.minigames[2];
	}

	@Test
	public void playsFromTheMinigameListToItsScoreScreenAndBack() throws Exception {
		Minigames.open(2); // after its loading screen
		assertEquals(1024, ld.powerGauge);
		// No thrust: down the shaft and onto the pad, too fast
		Emu.until(() -> GameScreen.phase == 2, 10000);
		assertTrue(ld.isInsideRect(0, GameScreen.camX, GameScreen.camY));
		Emu.until(() -> GameScreen.phase == 1, 10000);
		assertEquals(2, GameScreen.shipsLeft);
		assertTrue(ld.posY >> 16 < 32); // the next ship, from the top

		// 2 (thrust up) held whenever the ship falls faster than it can still brake for
		Resources c = NovusMidlet.canvas;
		boolean held = false;
		for (long end = System.currentTimeMillis() + 20000; GameScreen.phase == 1
				&& System.currentTimeMillis() < end; Thread.sleep(5)) {
			int y = ld.posY >> 16;
			// The ship brakes below row 120 whenever it falls faster than 0.6 * sqrt((305 - y) /
			// 4) px a tick, with a floor of 0.3. For example, at y 205 that is 0.6 * 5 = 3 px, so
			// '2' is held while velY exceeds 3 * 65536.
			boolean brake = y > 120 && ld.velY > Math.max(0.3, Math.sqrt(Math.max(0, 305 - y) / 4.0) * 0.6) * 65536;
			if (brake != held) {
				if (brake) {
					c.keyPressed('2');
				} else {
					c.keyReleased('2');
				}
				held = brake;
			}
		}
		// The loop can end with '2' still down, on landing or on timeout.
		c.keyReleased('2');
		assertEquals(3, GameScreen.phase); // landed
		int fuel = ld.powerGauge;
		assertTrue(fuel < 1024);
		Emu.until(() -> GameScreen.roundNo == 2, 5000);
		// A landing scores the fuel left, so the score equals the gauge read at touchdown.
		assertEquals(fuel, ld.score);

		Minigames.pauseMenu();
		Emu.onUi(() -> {
			GameScreen.shipsLeft = 1;
			ld.posY = 280 << 16;
			// Eight px a tick just above the pad is a crash, and with one ship left it ends the
			// game.
			ld.velY = 8 << 16;
		});
		Emu.until(() -> ld.finished, 6000);
		Emu.until(() -> ld.finishTimer > 16, 5000);
		Minigames.leaveScoreScreen(Emu.LEFT_SOFT);
	}

	@Test
	public void quittingDuringACrashOnThePadAndPlayingAgainCostsNoShipAndScoresNoLanding() throws Exception {
		Minigames.open(2);
		Emu.onUi(() -> {
			ld.posY = 290 << 16;
			ld.velY = 8 << 16;
		});
		Emu.until(() -> GameScreen.phase == 2, 2000);
		Minigames.quit();
		Minigames.open(2);
		// The new session starts a fresh ship at the top, so passing row 200 shows that it falls
		// without a leftover crash pause.
		Emu.until(() -> ld.posY >> 16 > 200, 6000); // falling again at once
		assertEquals(1, GameScreen.phase);
		assertEquals(3, GameScreen.shipsLeft);
		assertEquals(1, GameScreen.roundNo);
		assertEquals(0, ld.score);
		Minigames.quit();
	}

	/** start as the menu calls it, then the loading steps screen 25 polls. */
	static void start(boolean fromMap) throws Exception {
		Emu.onUi(() -> {
			ld.start(fromMap);
			// prepareStep is polled until it returns true, all inside one onUi call, so the screen
			// is ready before the test's next step.
			while (!ld.prepareStep()) {
			}
		});
	}

	/** Puts the ship inside the pad's rectangle, falling at vy px a tick. */
	static void onPad(int vy) throws Exception {
		Emu.onUi(() -> {
			// Row 310 lies inside the pad's 300-332 band.
			ld.posY = 310 << 16;
			ld.velY = vy << 16;
		});
		Minigames.frames(ld, 2); // the pad test uses the camera of the last frame
	}

	@Test
	public void aCrashCostsAShipAfterA64TickPause() throws Exception {
		start(false);
		onPad(4);
		assertEquals(2, GameScreen.phase);
		// For 63 frames after the crash the ship count holds at 3. The 64th frame takes a ship,
		// puts the next one at posY 0 and refills the gauge to 1024.
		Minigames.frames(ld, 63);
		assertEquals(3, GameScreen.shipsLeft);
		Minigames.frames(ld, 1);
		assertEquals(1, GameScreen.phase);
		assertEquals(2, GameScreen.shipsLeft);
		assertEquals(0, ld.posY);
		assertEquals(1024, ld.powerGauge);
	}

	@Test
	public void aSoftLandingScoresTheFuelLeftAndStartsTheNextRound() throws Exception {
		start(false);
		Emu.onUi(() -> {
			ld.powerGauge = 700;
			GameScreen.roundNo = 4;
		});
		onPad(0);
		assertEquals(3, GameScreen.phase);
		Minigames.frames(ld, 64);
		// The gauge of 700 set before touchdown becomes the score, and roundNo goes from 4 to 5.
		assertEquals(700, ld.score);
		assertEquals(5, GameScreen.roundNo);
		assertEquals(1024, ld.powerGauge);
		assertEquals(1, GameScreen.phase);
		assertFalse(ld.finished); // the full game goes on
	}

	@Test
	public void theShortFormEndsAfterTheFourthLandingAndForwardGoesToTheMap() throws Exception {
		start(true);
		Emu.onUi(() -> GameScreen.roundNo = 4);
		onPad(0);
		// In the short form the landing in round 4 sets finished instead of starting round 5.
		Minigames.frames(ld, 64);
		assertTrue(ld.finished);
		Minigames.frames(ld, 16);
		Minigames.frames(ld, 1, Emu.LEFT_SOFT);
		assertEquals(11, Emu.screen());
		assertEquals(1, Resources.gameState);
	}
}
