/*
 * Drives a quick battle through the menus and checks movement, aiming, firing, the computer's
 * turn, the weapon panel, the turn clock, blasts, drowning and the match's end against the live
 * renderer and controller state. The tests share one match: the @Before hook starts a new one only
 * when Resources.gameState is no longer 2, so a test that goes back to the menu makes the next
 * test load afresh. Most tests call scene first, which on the event thread rebuilds the two
 * ledges, parks every live unit far right and hands the turn to a chosen unit; its Runnable then
 * places the units the test needs. Unit fields are read from int arrays indexed by the Renderer
 * constants, with positions in 16.16 fixed point, so X >> 16 is the pixel column.
 */
package com.torvato.novusapp;

import static com.torvato.novusapp.Renderer.*;
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A quick battle (team 0 played with the keys, team 1 by the computer) started from the menus and
 * run by the live loop. Each test sets its scene between two frames: two ledges with their top
 * free row at y 40, x 100..260 for the units it uses and x 700..1000 where every other unit
 * stands, out of reach.
 */
public class BattleTest {
	/**
	 * Set by quickBattle and read by every helper; a new match refreshes it.
	 */
	static Renderer r;

	@BeforeClass
	public static void toMainMenu() throws Exception {
		Minigames.toMainMenu();
	}

	/** Main menu, play, quick battle: the loading screen, then the match up to team 0's first turn. */
	static void quickBattle() throws Exception {
		startQuickBattle();
		r = Resources.renderer;
		// The 30 s bound covers the loading screen; play is ready once the landscape is in state
		// 1, team 0 holds the turn and no delay frames are left.
		Emu.until(() -> Resources.landscape.gameState == 1 && r.currentTeam == 0 && r.delayFrames == 0, 30000);
		assertAllStand();
	}

	/** Main menu, play, quick battle: the loading screen, then the match in its first frames. */
	static void startQuickBattle() throws Exception {
		Emu.choose(0);
		Emu.until(() -> Emu.screen() == 3, 3000);
		Emu.choose(0);
		Emu.until(() -> Emu.screen() == 14, 3000);
		Emu.until(() -> Resources.gameState == 2, 30000);
	}

	/** Every unit stands on the land, or has gone into the water. */
	static void assertAllStand() throws Exception {
		Emu.onUi(() -> {
			Renderer q = Resources.renderer;
			for (int[][] team : q.unitData) {
				for (int[] u : team) {
					// Standing means the unit's pixel is free and the one below it is land, so a
					// unit still in the air or sunk into the ground fails the check.
					int x = u[X] >> 16, y = u[Y] >> 16;
					assertTrue(u[DEAD] == 2 || !Resources.teamManager.isBlocked(x, y) && Resources.teamManager.isBlocked(x, y + 1));
				}
			}
		});
	}

	@Before
	public void inAMatch() throws Exception {
		// Only state 2 counts as a match; after a menu return or a finished match a fresh quick
		// battle is played up to team 0's first turn.
		if (Resources.gameState != 2) {
			quickBattle();
		}
	}

	static int[] unit(int team, int index) {
		return r.unitData[team][index];
	}

	/** Stands the unit, whole and alive, on a ledge at x. */
	static void stand(int[] u, int x, int facing) {
		u[HEALTH] = FULL_HEALTH;
		u[DEAD] = 0;
		// Positions are 16.16 fixed point, so 120 << 16 is pixel 120; y 40 is the top free row of
		// both ledges, so the unit is on land and does not fall.
		u[X] = x << 16;
		u[Y] = 40 << 16;
		// Speeds, air time and pose are zeroed so nothing from the unit's last move carries into
		// the test.
		u[VX] = u[VY] = u[AIR] = u[POSE] = 0;
		u[FACING] = facing;
		// The aim starts at -256 so a test can tell whether a key moved it.
		u[AIM] = -256;
	}

	/** The turn for the unit, its clock running at once, and the scene (run on the event thread). */
	static void scene(int team, int index, Runnable place) throws Exception {
		Emu.onUi(() -> {
			Resources.effects.reset();
			// Rows 0..40 of both ranges are cleared and rows 41..56 filled, so each ledge is 16
			// rows deep with y 40 as its top free row.
			for (int y = 0; y <= 56; y++) {
				if (y <= 40) {
					Display.clearColumnRange(100, 260, y);
					Display.clearColumnRange(700, 1000, y);
				} else {
					Display.fillRow(100, 260, y);
					Display.fillRow(700, 1000, y);
				}
			}
			// Each live unit stands 16 px further right, starting at 720: with four teams of four
			// the last stands at 720 + 15 * 16 = 960, still on the far ledge and out of reach of x
			// 100..260; dead units are left where they lie.
			int x = 704;
			for (int t = 0; t < r.teamCount; t++) {
				for (int u = 0; u < r.unitsPerTeam; u++) {
					if (unit(t, u)[DEAD] == 0) {
						stand(unit(t, u), x += 16, 0);
					}
				}
			}
			r.currentTeam = team;
			r.currentUnit = index;
			// startTurn runs after the team and unit are set so the turn is theirs; clearing
			// delayFrames after it lets the clock run at once.
			r.startTurn();
			r.delayFrames = 0;
			// No wind and landscape state 1 put the scene straight into play; place runs last so
			// the test's own positions override the parking above.
			Resources.landscape.setWind(0);
			Resources.landscape.gameState = 1;
			place.run();
		});
	}

	@Test
	public void aQuickBattleFromTheMenuIsPlayedWithTheKeys() throws Exception {
		// Layout 2 and two teams are the quick battle's set-up, with only team 1 played by the
		// computer.
		assertEquals(2, Display.layoutIndex);
		assertEquals(2, r.getTeamCount());
		assertFalse(r.cpu[0]);
		assertTrue(r.cpu[1]);
		int[] me = unit(0, 0), enemy = unit(1, 0);
		scene(0, 0, () -> stand(me, 120, 0));
		// The unit walks 20 px from 120, turns to facing 1 and stays on the ledge's top row.
		Minigames.hold('6', () -> me[X] >> 16 >= 140); // walks right
		assertEquals(1, me[FACING]);
		assertEquals(40, me[Y] >> 16);
		int x = me[X] >> 16;
		Emu.key('9'); // jumps forward
		// The jump counts once the unit is out of the air and more than 8 px past where it took
		// off; it must land back on row 40.
		Emu.until(() -> me[AIR] == 0 && me[X] >> 16 > x + 8, 3000);
		assertEquals(40, me[Y] >> 16);
		Minigames.hold('8', () -> me[AIM] >= 0); // aims level
		// Holding '8' raises the aim from -256 until it is 0 or more; it must end no higher than
		// 96.
		assertTrue(me[AIM] <= 96);
		// The enemy is moved on the event thread to 28 px ahead of the shooter.
		Emu.onUi(() -> stand(enemy, (me[X] >> 16) + 28, 0));
		// ex is raw fixed point, read after the move, so any push to the right shows in the later
		// comparison.
		int ex = enemy[X];
		Minigames.hold('5', () -> Resources.landscape.getPower() >= 30); // charges; the release fires
		Emu.until(() -> enemy[HEALTH] < 100, 3000);
		// Waiting for team 1's turn lets the throw finish before X is compared.
		Emu.until(() -> r.currentTeam == 1, 10000); // the computer's turn
		assertTrue(enemy[X] > ex); // thrown away from the blast
		assertEquals("", Minigames.traces());
	}

	@Test
	public void aComputerTeamAimsAtTheNearestEnemyAndFires() throws Exception {
		int[] cpu = unit(1, 0), target = unit(0, 0);
		scene(1, 0, () -> {
			stand(cpu, 120, 0);
			stand(target, 210, 1);
		});
		// The turn passes only after the computer unit has acted, within 20 s.
		Emu.until(() -> r.currentTeam != 1, 20000);
		// The target at 210 is the only enemy near; the rest stand from 720 on, so targetX must be
		// 210, and the shooter 90 px away keeps full health.
		assertEquals(210, r.targetX);
		assertTrue(target[HEALTH] < 100);
		assertEquals(100, cpu[HEALTH]);
		assertEquals("", Minigames.traces());
	}

	@Test
	public void theWeaponPanelOpensOnTheRightSoftKeyAndAWeaponWithNoAmmoLeftCannotBeChosen() throws Exception {
		int[] me = unit(0, 0);
		scene(0, 0, () -> {
			stand(me, 120, 1);
			Resources.teamManager.setCount(0, 1, 1); // one grenade
		});
		Emu.key(Emu.RIGHT_SOFT);
		// While the panel is open, '8' goes to its cursor.
		assertTrue(Resources.teamManager.isPhaseActive());
		Emu.key('8'); // moves the panel's cursor, not the aim
		assertEquals(-256, me[AIM]);
		Emu.key('5');
		Emu.until(() -> !Resources.teamManager.isPhaseActive(), 3000);
		// Sprite index 1 is the weapon given a count of 1 above.
		assertEquals(1, r.getSpriteIndex());
		Minigames.hold('5', () -> Resources.landscape.getPower() >= 120);
		// Firing uses the single item: unitCounts[team 0][weapon 1][0] reaches 0.
		Emu.until(() -> BattleController.unitCounts[0][1][0] == 0, 3000);

		// A fresh scene gives team 0 the turn again with the same empty count.
		scene(0, 0, () -> stand(me, 120, 1));
		Emu.until(() -> r.getSpriteIndex() == 2, 3000); // back to the unlimited rocket
		Emu.key(Emu.RIGHT_SOFT);
		Emu.key('8');
		Emu.key('5'); // refused: the panel stays
		// The half second gives the panel time to close if the refusal failed, before the checks.
		Thread.sleep(500);
		assertTrue(Resources.teamManager.isPhaseActive());
		assertEquals(2, r.getSpriteIndex());
		Emu.key(Emu.RIGHT_SOFT); // closes it
		Emu.until(() -> !Resources.teamManager.isPhaseActive(), 3000);
		assertEquals(2, r.getSpriteIndex());
		assertEquals("", Minigames.traces());
	}

	@Test
	public void theTurnPassesWhenTheClockRunsOutAndTakesAnOpenPanelWithIt() throws Exception {
		scene(0, 0, () -> stand(unit(0, 0), 120, 1));
		Emu.key(Emu.RIGHT_SOFT);
		assertTrue(Resources.teamManager.isPhaseActive());
		// Setting turnTime to 0 on the event thread runs the clock out at once.
		Emu.onUi(() -> r.turnTime = 0);
		Emu.until(() -> r.currentTeam == 1, 5000);
		assertFalse(Resources.teamManager.isPhaseActive());
		// The next team starts with a full TURN_SECONDS clock.
		assertEquals(TURN_SECONDS, r.getTurnTime());
	}

	/** A flight's contact with the land is the last free pixel before it, straight down or across. */
	@Test
	public void aPathIntoTheLandStopsOnItsLastFreePixel() throws Exception {
		BattleController b = Resources.teamManager;
		scene(0, 0, () -> stand(unit(0, 0), 240, 0));
		Emu.onUi(() -> {
			Display.clearColumnRange(60, 100, 50); // air up to the ledge's side at x 100
			// Straight down from (150, 20): land starts at row 41, so the stop is (150, 40).
			assertTrue(b.traceClearPath(150, 20, 150, 50));
			assertEquals(150, b.resultX);
			assertEquals(40, b.resultY);
			// Across row 50 from x 80: the air ends at the ledge's side, so the stop is (99, 50).
			assertTrue(b.traceClearPath(80, 50, 120, 50));
			assertEquals(99, b.resultX);
			assertEquals(50, b.resultY);
		});
	}

	/** The landscape's table steps each shape their own quarter of the columns and no more. */
	@Test
	public void aTableStepShapesOnlyItsOwnQuarterOfTheMap() throws Exception {
		Emu.onUi(() -> {
			// Snapshot of columns 256..1023, every row, as free (tile 0) or not.
			boolean[][] land = new boolean[1024][512];
			for (int x = 256; x < 1024; x++) {
				for (int y = 0; y < 512; y++) {
					land[x][y] = Display.getTile(x, y) == 0;
				}
			}
			// After 30 steps of table 0, only columns below 256, the first quarter of 1024, may
			// differ.
			for (int i = 0; i < 30; i++) { // 128 columns, then 256 at random
				Resources.tableDecoder.decodeTable(0);
			}
			for (int x = 256; x < 1024; x++) {
				for (int y = 0; y < 512; y++) {
					assertEquals(land[x][y], Display.getTile(x, y) == 0);
				}
			}
		});
	}

	/** A return to the menu asked for during play; the menu goes on painting and answers keys. */
	@Test
	public void aMenuReturnAskedForDuringPlayLeavesTheMenuRunning() throws Exception {
		// Setting repaintNeeded during play must bring the game back to state 1 on screen 0;
		// painting then stops and '8' moves the selection from item 0 to 1, and the next test's
		// @Before plays a new battle.
		Emu.onUi(() -> Resources.menu.repaintNeeded = true);
		Emu.until(() -> Resources.gameState == 1, 3000);
		Emu.until(() -> !Resources.painting, 3000);
		assertEquals(0, Emu.screen());
		Emu.key('8');
		Emu.until(() -> Emu.intField(Resources.menu, "selectedItem") == 1, 3000);
	}

	@Test
	public void aBlastHurtsUnitsByTheirDistanceAndThrowsThemAway() throws Exception {
		// Team 1's units a, b, c and d stand 10, 30, 60 and 20 px from the blast at x 140.
		int[] a = unit(1, 1), b = unit(1, 2), c = unit(1, 3), d = unit(1, 0);
		scene(0, 0, () -> {
			stand(unit(0, 0), 240, 0);
			stand(a, 150, 0);
			stand(b, 170, 0);
			stand(c, 200, 0);
			stand(d, 120, 0);
			r.damageUnits(140, 32, 24); // reaches 24 + 16 px from the units' middle
		});
		// The reach is 40 px: a, 10 px off, loses 48 * 30 / 40 = 36 and keeps 64; b loses 12, d
		// loses 24, and c at 60 px is out of reach, unhurt and not put in the air.
		assertEquals(100 - 48 * 30 / 40, a[HEALTH]);
		assertEquals(100 - 48 * 10 / 40, b[HEALTH]);
		assertEquals(100, c[HEALTH]);
		assertEquals(100 - 48 * 20 / 40, d[HEALTH]);
		// The push is (40 - distance) / 5 px a frame away from x 140: a 30 / 5 = 6, b 10 / 5 = 2,
		// and d, on the left, 20 / 5 = 4 leftward, so -4.
		assertEquals(6, a[VX] / 65536.0, 0.01); // px a frame
		assertEquals(2, b[VX] / 65536.0, 0.01);
		assertEquals(-4, d[VX] / 65536.0, 0.01);
		assertTrue(a[VY] < 0);
		assertEquals(0, c[AIR]);
	}

	@Test
	public void aUnitThatFallsIntoTheWaterDiesAndItsTurnEnds() throws Exception {
		int[] me = unit(0, 1);
		scene(0, 1, () -> {
			stand(me, 0, 1);
			// With no land under x -30 the unit drops into the water; DEAD 2 with health 0 marks
			// the drowning, and the turn must still pass to team 1.
			me[X] = -30 << 16; // off the edge of the map, over the water
		});
		Emu.until(() -> me[DEAD] == 2, 5000);
		assertEquals(0, me[HEALTH]);
		Emu.until(() -> r.currentTeam == 1, 5000);
		assertEquals("", Minigames.traces());
	}

	@Test
	public void theMatchEndsWhenOneTeamIsLeftAndForwardReturnsToTheMenu() throws Exception {
		// The computer's team wins: the camera stays (and 48 is shown under 42)
		end(0);
		// With team 0 dead, team 1 wins, the camera holds a fixed target and the landscape is not
		// ready.
		assertEquals(1, r.winner);
		assertTrue(Resources.landscape.fixedTarget);
		assertFalse(Resources.landscape.ready);
		// The left soft key on the end screen goes back to the menu, state 1 and screen 0.
		Emu.key(Emu.LEFT_SOFT);
		Emu.until(() -> Resources.gameState == 1 && Emu.screen() == 0, 3000);

		// The player's team wins: the camera goes to its first live unit
		quickBattle();
		end(1);
		assertEquals(0, r.winner);
		assertFalse(Resources.landscape.fixedTarget);
		// The camera settles 120 px left of the winner's unit 0: a unit at 720 gives cameraX 600.
		Emu.until(() -> Resources.landscape.cameraX == (unit(0, 0)[X] >> 16) - 120, 3000);
		Emu.key(Emu.LEFT_SOFT);
		Emu.until(() -> Resources.gameState == 1 && Emu.screen() == 0, 3000);
		assertEquals("", Minigames.traces());
	}

	/** Every unit of the team dies; at the end of the turn the match is over (state 4). */
	static void end(int loser) throws Exception {
		scene(0, 0, () -> {
			for (int[] u : r.unitData[loser]) {
				u[HEALTH] = 0;
				u[DEAD] = 1;
			}
			// turnEndDelay 1 ends the turn on the next tick, and that end finds one team left.
			r.turnEndDelay = 1;
		});
		Emu.until(() -> Resources.landscape.gameState == 4, 3000);
		// renderState is 1 once the match is over; 300 ms later the state must still be 4, so play
		// does not restart.
		assertEquals(1, Renderer.renderState);
		Thread.sleep(300);
		assertEquals(4, Resources.landscape.gameState);
	}
}
