/*
 * Minigame 1 is tested in two ways. The first test plays through the real emulator from the list
 * to the score screen, using the Minigames helpers. The others reset the game with start on the
 * event thread, poke its fields and static arrays, and then step it with Minigames.frames. The
 * explosion and enemy arrays are static and shared, so each of those tests calls start first.
 */
package com.torvato.novusapp;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Minigame 1: a crosshair, three launching cities and the missiles falling on five sites. */
public class MissileDefenseTest {
	static MissileDefense md;

	@BeforeClass
	public static void toMainMenu() throws Exception {
		Minigames.toMainMenu();
		md = (MissileDefense) Resources.minigames[1];
	}

	/**
	 * An entry counts only while its third value is non-negative; gives the first matching index,
	 * or -1.
	 */
	static int explosionAt(int x, int y) {
		for (int i = 0; i < MissileDefense.explosions.length; i++) {
			int[] e = MissileDefense.explosions[i];
			if (e[2] >= 0 && e[0] == x && e[1] == y) {
				return i;
			}
		}
		return -1;
	}

	/** Puts enemy missile i at (x, y), falling straight on site s. */
	static void enemyAt(int i, int x, int y, int s) {
		// Positions and velocity are 16.16 fixed point: x=120 becomes 7864320, and the velocity
		// (0, 65536) is 1.0 straight down. The missile aims at site s's coordinates and carries s.
		MissileDefense.enemyMissiles[i] = new int[] { x << 16, y << 16, 0, 65536, MissileDefense.sitePositions[s][0],
				MissileDefense.sitePositions[s][1], s };
	}

	@Test
	public void playsFromTheMinigameListToItsScoreScreenAndBack() throws Exception {
		Minigames.open(1);
		assertEquals(99, md.ammo);
		Minigames.hold('2', () -> MissileDefense.y < 160);
		Minigames.hold('4', () -> MissileDefense.x < 120);
		int x = MissileDefense.x, y = MissileDefense.y;
		// held, the cities take turns; released, that one fires at the crosshair
		Minigames.hold('5', () -> md.firePending);
		// One shot takes ammo from 99 to 98.
		Emu.until(() -> md.ammo == 98, 2000);
		Emu.until(() -> explosionAt(x, y) >= 0, 10000);
		// The blast must reach stage 4 before a missile is placed in it.
		Emu.until(() -> MissileDefense.explosions[explosionAt(x, y)][2] >= 4, 2000);
		Emu.onUi(() -> enemyAt(0, x - 8, y - 9, 1)); // falls into the blast
		Emu.until(() -> md.score >= 73, 2000);

		Minigames.pauseMenu();
		Emu.onUi(() -> enemyAt(0, 120, 294, 1)); // about to hit site 1
		Emu.until(() -> md.ending, 5000); // 32 ticks after the hit
		// Waits past endCounter 16 so the score screen takes the key.
		Emu.until(() -> md.endCounter > 16, 5000);
		Minigames.leaveScoreScreen(Emu.LEFT_SOFT);

		Minigames.open(1); // again, and out through the pause menu
		assertEquals(99, md.ammo);
		assertEquals(0, md.score);
		assertFalse(md.ending);
		Minigames.quit();
	}

	/** 17009 is 233 missiles; the score screen draws it in the font, the battle's bar in cells. */
	@Test
	public void aLargeScoreIsDrawnWithItsOwnDigits() throws Exception {
		int[][] drawn = new int[2][];
		Emu.onUi(() -> {
			Resources.spriteLoader.setGraphics(Minigames.offscreen);
			Resources.spriteLoader.drawNumber(17009, 120, 184, Resources.gameFontGreen);
			// Only five digit slots are compared, enough for 17009.
			drawn[0] = java.util.Arrays.copyOf(Resources.spriteLoader.digits, 5);
			Resources.spriteLoader.drawScaledNumber(17009, 120, 160, Resources.numberStripSprite, 18);
			drawn[1] = java.util.Arrays.copyOf(Resources.spriteLoader.digits, 5);
		});
		assertArrayEquals(new int[] { 9, 0, 0, 7, 1 }, drawn[0]); // least significant first
		assertArrayEquals(new int[] { 9, 0, 0, 7, 1 }, drawn[1]);
	}

	@Test
	public void aMissileInABlastScores73OnceEvenInTwoBlasts() throws Exception {
		Emu.onUi(() -> {
			md.start(false);
			enemyAt(0, 100, 100, 1);
			// Two overlapping blasts, both set to stage 10, hold the same missile.
			md.addExplosion(108, 109);
			md.addExplosion(110, 109);
			MissileDefense.explosions[0][2] = 10;
			MissileDefense.explosions[1][2] = 10;
		});
		Minigames.frames(md, 1);
		// 73, not 146: the missile is scored once.
		assertEquals(73, md.score);
	}

	@Test
	public void wavesComeAfter21LaunchesThenAfter51AndBringAmmo() throws Exception {
		Emu.onUi(() -> {
			md.start(false);
			// 21 launches start wave 1 and add 20 ammo, 99 to 119.
			md.spawnCount = 21;
		});
		Minigames.frames(md, 1);
		assertEquals(1, md.waveNumber);
		assertEquals(119, md.ammo);
		Emu.onUi(() -> {
			md.waveNumber = 3;
			md.spawnCount = 30;
		});
		// Wave 3 with 30 launches stays wave 3; 51 moves it to 4 and adds 10 ammo, 119 to 129.
		Minigames.frames(md, 1);
		assertEquals(3, md.waveNumber);
		Emu.onUi(() -> md.spawnCount = 51);
		Minigames.frames(md, 1);
		assertEquals(4, md.waveNumber);
		assertEquals(129, md.ammo);
		assertFalse(md.ending); // the full game goes on
	}

	@Test
	public void aHitSiteEndsTheGame32TicksLater() throws Exception {
		Emu.onUi(() -> {
			md.start(false);
			enemyAt(0, 16, 286, 0);
		});
		// After 31 ticks the timeout is still 1, and the 32nd tick ends the game.
		Minigames.frames(md, 31);
		assertEquals(1, MissileDefense.timeout);
		assertFalse(md.ending);
		Minigames.frames(md, 1);
		assertTrue(md.ending);
	}

	@Test
	public void theShortFormEndsAfterWaveThreeAndForwardGoesToTheMap() throws Exception {
		Emu.onUi(() -> {
			md.start(true);
			md.waveNumber = 3;
			md.spawnCount = 51;
		});
		Minigames.frames(md, 1);
		assertTrue(md.ending);
		// Runs 16 more ticks so the score screen accepts forward on the next one, which goes to
		// the map (11).
		Minigames.frames(md, 16);
		Minigames.frames(md, 1, Emu.LEFT_SOFT);
		assertEquals(11, Emu.screen());
		assertEquals(1, Resources.gameState);
	}
}
