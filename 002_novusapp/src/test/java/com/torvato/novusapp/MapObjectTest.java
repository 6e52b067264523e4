/*
 * Checks battle-map objects once quickBattle has recorded, a single time, what the match start
 * placed, how the camera followed the falling crates, and where the ledge goes. Before each test,
 * ledgeAndTurn rebuilds the ledge, empties EffectManager and gives unit 0 a new turn. The tests
 * then add objects, spawn blasts and count frames, all through Emu.onUi. An object is an int row
 * indexed by EffectManager's constants: X is in plain pixels, Y in 16.16 fixed point, and KIND
 * below zero means the object is gone.
 */
package com.torvato.novusapp;

import static com.torvato.novusapp.EffectManager.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Map objects in a quick battle started from the menus. Once the match has begun the pause menu
 * holds the live loop and the tests run battle frames (tick, then paint) themselves. Each test
 * gets a flat ledge of land, laid row by row as a girder is, high above every unit.
 */
public class MapObjectTest {
	/** The ledge spans x left..left+127; S is the free row on top of it, where objects stand. */
	static final int S = 63;
	/**
	 * The x where the ledge starts, chosen by quickBattle's search.
	 */
	static int left;
	/**
	 * homeX and homeY are unit 0's start in 16.16; lowest is the search's best top.
	 */
	static int homeX, homeY, lowest;
	static Graphics g;
	// What the match start showed (see quickBattle).
	static int[] placed = new int[11];
	static boolean placedResting = true;
	/**
	 * cameraFrames counts frames begun in state 5. cameraOff counts those after which the camera
	 * was not centred on the effect point read before the step.
	 */
	static int cameraFrames, cameraOff, dropsLanded, stateAfterDrops;
	static boolean dragAfterDrops;

	@BeforeClass
	public static void quickBattle() throws Exception {
		Minigames.toMainMenu();
		BattleTest.startQuickBattle();
		Thread.sleep(200); // a key in the menu's last frame is lost
		Emu.key(Emu.LEFT_SOFT); // the pause menu
		assertEquals(8, Emu.screen());
		Emu.onUi(() -> {
			g = Image.createImage(240, 320).getGraphics();
			EffectManager e = Resources.effects;
			Display d = Resources.landscape;
			for (int[] o : e.objects) {
				if (o[KIND] >= 0) {
					placed[o[KIND]]++;
					// Every placed object except a falling crate must start at rest.
					placedResting &= o[KIND] == DROP || rests(o);
				}
			}
			// Frame by frame until the last crate is down: the camera, and what each crate became.
			int[] was = new int[e.objects.length];
			// The 600-frame cap ends the loop on the event thread even if a crate never comes
			// down.
			for (int f = 0; f < 600 && e.hasEffect(DROP); f++) {
				for (int i = 0; i < was.length; i++) {
					was[i] = e.objects[i][KIND];
				}
				int fx = e.getX();
				int fy = e.getY();
				boolean following = d.gameState == 5;
				step();
				if (following) {
					cameraFrames++;
					// Centred means the camera sits half a screen left of and above the effect
					// point.
					if (d.cameraX != fx - (Display.screenWidth >> 1) || d.cameraY != fy - (Display.screenHeight >> 1)) {
						cameraOff++;
					}
				}
				for (int i = 0; i < was.length; i++) {
					int[] o = e.objects[i];
					if (was[i] == DROP && o[KIND] != DROP) {
						// Opened where it came down, or taken at once by the current unit standing
						// there, or sunk.
						int ux = unit()[Renderer.X] >> 16;
						// A drop counts as landed if it became a crate or health pack at rest, or
						// if it vanished at or under the water line or within 16 px of the current
						// unit.
						if ((o[KIND] == CRATE || o[KIND] == HEALTH) && rests(o)) {
							dropsLanded++;
						} else if (o[KIND] < 0 && (o[Y] >> 16 >= Display.waterLevel || Math.abs(ux - o[X]) < 16)) {
							dropsLanded++;
						}
					}
				}
			}
			stateAfterDrops = d.gameState;
			dragAfterDrops = d.dragActive;
			// The ledge: where the land, and so every unit, lies lowest under it and 24 px to either side.
			int best = 0;
			// Tries ledge starts from 24 to 868 in steps of 4. For each it takes the smallest
			// dropY over the 128-px span plus 24 px on either side, then keeps the start whose
			// smallest value is largest. Since y grows downward, that is where the land lies
			// lowest.
			for (int l = 24; l < 872; l += 4) {
				int top = Display.waterLevel;
				for (int x = l - 24; x < l + 152; x++) {
					top = Math.min(top, Renderer.dropY(x, Display.waterLevel));
				}
				if (top > best) {
					best = top;
					left = l;
				}
			}
			lowest = best;
			homeX = unit()[Renderer.X];
			homeY = unit()[Renderer.Y];
		});
		// At y 130 or lower, every unit lies at least 67 px below row S.
		assertTrue(lowest >= 130); // out of reach of the largest blast on the ledge
	}

	/** A fresh ledge, no objects, and a new turn for unit 0 of team 0 standing where it began. */
	@Before
	public void ledgeAndTurn() throws Exception {
		Emu.onUi(() -> {
			Resources.landscape.clearFrameTimers();
			// Rows S+1 to S+48 form a 48-row slab, so row S is free with land directly under it.
			for (int y = S + 1; y <= S + 48; y++) {
				Display.fillRow(left, left + 128, y);
			}
			Resources.effects.reset();
			Renderer r = Resources.renderer;
			r.currentTeam = 0;
			r.currentUnit = 0;
			r.startTurn();
			r.delayFrames = 0;
			int[] u = unit();
			u[Renderer.HEALTH] = 100;
			u[Renderer.DEAD] = 0;
			// homeX and homeY are 16.16, while stand takes pixels.
			stand(u, homeX >> 16, homeY >> 16);
			Resources.landscape.gameState = 1;
		});
		frames(1);
	}

	@Test
	public void aQuickBattlePlacesFourOfEachKindAndTheCameraFollowsTheFallingCrates() {
		assertEquals(4, placed[DRUM]);
		assertEquals(4, placed[MINE]);
		assertEquals(4, placed[DROP]);
		assertEquals(4, placed[CRATE]);
		assertTrue(placedResting);
		assertTrue(cameraFrames > 0); // state 5 centres the camera on the crate
		assertEquals(0, cameraOff);
		assertEquals(4, dropsLanded);
		assertEquals(3, stateAfterDrops); // endDrag: back to the current unit
		assertFalse(dragAfterDrops);
		assertEquals("", Minigames.traces());
	}

	@Test
	public void anOilDrumBlowsUpWhenABlastReachesIt() throws Exception {
		// The blast 20 px off the drum's middle still reaches it.
		int[] drum = add(DRUM, left + 64, S);
		Emu.onUi(() -> Resources.teamManager.spawnBlast(left + 84, S));
		assertTrue(frames(8, () -> drum[KIND] < 0) < 8);
		assertTrue(blastAt(left + 64, 24));
	}

	/**
	 * A placed mine fuses when the current unit walks up, then goes off; a type-20 shot leaves a
	 * live mine that goes off at once, and a type-22 one a mine that looks for units only once
	 * armed.
	 */
	@Test
	public void aMineFusesWhenAUnitComesNearAndShotMinesArmFirst() throws Exception {
		int[] mine = add(MINE, left + 80, S);
		Emu.onUi(() -> stand(unit(), left + 40, S));
		walkRight(80, () -> mine[FUSE] >= 0);
		assertEquals(16, left + 80 - (unit()[Renderer.X] >> 16)); // the unit's edge reaches x - 10
		// frames returns the steps run before stop held, so the mine blows MINE_FUSE + 1 frames
		// after its fuse was read as set.
		assertEquals(MINE_FUSE + 1, frames(40, () -> mine[KIND] < 0));
		assertTrue(blastAt(left + 80, 24));
		assertTrue(unit()[Renderer.HEALTH] < 100);

		ledgeAndTurn();
		int[] live = fireUp(20);
		assertEquals(LIVE_MINE, live[KIND]);
		int x = live[X];
		// The thrower stands on it: nothing while it arms, then no fuse.
		assertEquals(MINE_ARMING, frames(MINE_ARMING + 5, () -> live[KIND] < 0));
		assertEquals(-1, live[FUSE]);
		assertTrue(blastAt(x, 24));

		ledgeAndTurn();
		int[] thrown = fireUp(22);
		assertEquals(MINE, thrown[KIND]);
		frames(MINE_ARMING - 1);
		// The type-22 mine has no fuse for MINE_ARMING - 1 frames. One more frame arms it, and the
		// unit standing by then starts the fuse.
		assertEquals(-1, thrown[FUSE]);
		frames(1);
		assertEquals(MINE_FUSE, thrown[FUSE]);
	}

	@Test
	public void theCurrentUnitPicksUpAWeaponCrateAndAHealthCrate() throws Exception {
		int[] crate = add(CRATE, left + 60, S);
		int[] health = add(HEALTH, left + 100, S);
		int ammo = ammo();
		Emu.onUi(() -> stand(unit(), left + 30, S));
		walkRight(40, () -> crate[KIND] < 0);
		assertEquals(ammo + 1, ammo());
		assertEquals(15, left + 60 - (unit()[Renderer.X] >> 16));
		walkRight(60, () -> health[KIND] < 0);
		assertEquals(100 + HEALTH_GAIN, unit()[Renderer.HEALTH]);
	}

	@Test
	public void anAtomPackThatAType6ShotLeavesBlowsUpWithItsOwnRadiusWhenItsFuseRunsOut() throws Exception {
		int[] atom = fireUp(6);
		assertEquals(ATOM, atom[KIND]);
		assertEquals(ATOM_FUSE - 1, atom[FUSE]);
		int x = atom[X];
		assertEquals(ATOM_FUSE, frames(ATOM_FUSE + 5, () -> atom[KIND] < 0));
		assertTrue(blastAt(x, ATOM_RADIUS));
		assertTrue(unit()[Renderer.HEALTH] < 100);
	}

	@Test
	public void aFortressTakesThreeBlastsButNoneWhileItsShieldGeneratorStandsWhichTakesTwo() throws Exception {
		int[] fort = add(FORTRESS, left + 30, S);
		int[] shield = add(SHIELD, left + 100, S);
		blast(fort);
		// The shield generator is still standing, so the fortress keeps every hit.
		assertEquals(FORTRESS_HITS, fort[HITS]);
		blast(shield);
		frames(4); // the blast's last frames: it counts once
		assertEquals(SHIELD_HITS - 1, shield[HITS]);
		int x = shield[X];
		blast(shield);
		assertEquals(-1, shield[KIND]);
		assertTrue(blastAt(x, 24));
		for (int hits = FORTRESS_HITS - 1; hits > 0; hits--) {
			blast(fort);
			// Once the shield is gone, each blast takes one hit, counting down to 1.
			assertEquals(hits, fort[HITS]);
		}
		blast(fort);
		assertEquals(-1, fort[KIND]);
	}

	@Test
	public void aCrystalIsSparedByBlastsAndCollectedByTheCurrentUnit() throws Exception {
		int[] crystal = add(CRYSTAL, left + 60, S);
		blast(crystal);
		assertEquals(CRYSTAL, crystal[KIND]);
		Emu.onUi(() -> stand(unit(), crystal[X] + 8, crystal[Y] >> 16));
		frames(1);
		assertEquals(-1, crystal[KIND]);
	}

	@Test
	public void objectsRestOnTheGroundAndFallIntoACraterOpenedUnderThem() throws Exception {
		int[] crystal = add(CRYSTAL, left + 64, S - 40);
		assertTrue(frames(40, () -> rests(crystal)) > 5);
		assertEquals(S, crystal[Y] >> 16);
		// A crater of radius 16 whose top is the ground under the crystal, which blasts spare.
		Emu.onUi(() -> Resources.landscape.addParticle(left + 64, S + 17, 16));
		// A crater of radius 16 centred on row S+17 hollows rows S+1 to S+33. The crystal
		// therefore comes to rest on row S+33, which has land under it.
		assertTrue(frames(40, () -> rests(crystal) && crystal[Y] >> 16 > S) < 40);
		assertEquals(S + 33, crystal[Y] >> 16);
	}

	@Test
	public void aBlastSetsOffAMineAtOnceAndBreaksACrateWithoutABlastOfItsOwn() throws Exception {
		int[] mine = add(MINE, left + 20, S);
		int[] crate = add(CRATE, left + 100, S);
		Emu.onUi(() -> {
			Resources.teamManager.spawnBlast(left + 30, S);
			Resources.teamManager.spawnBlast(left + 110, S);
		});
		frames(4);
		assertEquals(-1, mine[KIND]);
		assertTrue(blastAt(left + 20, 24));
		assertEquals(-1, crate[KIND]);
		assertFalse(blastAt(left + 100, 24));
	}

	@Test
	public void aFallingCrateTurnsTheCameraToItselfAndBackToTheUnitWhenItLands() throws Exception {
		int[] drop = add(DROP, left + 64, -48);
		Display d = Resources.landscape;
		assertEquals(3, d.gameState);
		assertTrue(d.dragActive);
		// targetY centres the camera on the row 128 px below the crate's start at -48.
		assertEquals(left + 64 - (Display.screenWidth >> 1), d.targetX); // 128 px under the crate
		assertEquals(-48 + 128 - (Display.screenHeight >> 1), d.targetY);
		assertTrue(frames(100, () -> drop[KIND] != DROP) < 100);
		assertTrue(drop[KIND] == CRATE || drop[KIND] == HEALTH);
		assertEquals(S, drop[Y] >> 16);
		assertEquals(3, d.gameState);
		assertFalse(d.dragActive);
		assertEquals((homeX >> 16) - (Display.screenWidth >> 1), d.targetX);
		assertTrue(frames(200, () -> d.gameState == 1) < 200);
	}

	@Test
	public void onlyTheCurrentUnitWhileAlivePicksUpCrates() throws Exception {
		int[] crate = add(CRATE, left + 40, S);
		int[] health = add(HEALTH, left + 100, S);
		int[] other = Resources.renderer.unitData[1][0];
		// The clone restores team 1's first unit afterwards, so later tests find it where it was.
		int[] keep = other.clone();
		Emu.onUi(() -> stand(other, left + 40, S));
		frames(5);
		assertEquals(CRATE, crate[KIND]);
		Emu.onUi(() -> {
			System.arraycopy(keep, 0, other, 0, keep.length);
			stand(unit(), left + 100, S);
			// A dead current unit on the health pack leaves the pack, and the unit's health stays
			// 0.
			unit()[Renderer.HEALTH] = 0;
			unit()[Renderer.DEAD] = 1;
		});
		frames(5);
		assertEquals(HEALTH, health[KIND]);
		assertEquals(0, unit()[Renderer.HEALTH]);
	}

	/** Up to max frames on the event thread, stopping before the first frame at which stop holds. */
	static int frames(int max, Emu.Cond stop) throws Exception {
		return frames(max, stop, false);
	}

	static void frames(int n) throws Exception {
		frames(n, () -> false, false);
	}

	static int frames(int max, Emu.Cond stop, boolean right) throws Exception {
		int[] n = { 0 };
		Emu.onUi(() -> {
			Resources.keyRight = right;
			try {
				// stop is tested before each step, so the count is the number of steps run; a
				// return of max means stop never held.
				for (; n[0] < max && !stop.holds(); n[0]++) {
					step();
				}
			} catch (Exception e) {
				// Runnable cannot throw checked exceptions. onUi rethrows the wrapper on the test
				// thread.
				throw new RuntimeException(e);
			} finally {
				// Clearing keyRight in finally keeps a failed run from leaving the walk key held
				// for later tests.
				Resources.keyRight = false;
			}
		});
		return n[0];
	}

	/** One battle frame; on the event thread. */
	static void step() {
		// Sprites draw onto the offscreen 240 by 320 image, not the device screen.
		Resources.spriteLoader.setGraphics(g);
		Resources.landscape.updateCamera();
		Resources.landscape.paintFrame(g);
	}

	/** Holds the right key (walk right) until stop holds. */
	static void walkRight(int max, Emu.Cond stop) throws Exception {
		assertTrue(frames(max, stop, true) < max);
	}

	/** Unit 0 of team 0, the current unit in every test. */
	static int[] unit() {
		return Resources.renderer.unitData[0][0];
	}

	/**
	 * Takes pixels and stores 16.16, with the unit still, on the ground and facing right.
	 */
	static void stand(int[] u, int x, int y) {
		u[Renderer.X] = x << 16;
		u[Renderer.Y] = y << 16;
		u[Renderer.VX] = 0;
		u[Renderer.VY] = 0;
		u[Renderer.AIR] = 0;
		u[Renderer.POSE] = 0;
		u[Renderer.FACING] = 1;
	}

	/** Puts an object down as the match start does, and returns its slot. */
	static int[] add(int kind, int x, int y) throws Exception {
		int[][] o = new int[1][];
		// onUi waits for the call to finish, so o[0] is set by the time add returns.
		Emu.onUi(() -> o[0] = Resources.effects.add(kind, x, y));
		return o[0];
	}

	/**
	 * A radius-24 blast 22 px over the object's middle, so its crater leaves the ground alone; the
	 * object reacts on the fourth frame.
	 */
	static void blast(int[] o) throws Exception {
		Emu.onUi(() -> Resources.teamManager.spawnBlast(o[X], (o[Y] >> 16) - 30));
		frames(4);
	}

	/** The current unit, on the ledge facing right, fires the type straight up; its object lands by it. */
	static int[] fireUp(int type) throws Exception {
		Emu.onUi(() -> {
			stand(unit(), left + 30, S);
			unit()[Renderer.AIM] = -1024;
			Resources.renderer.fire(unit(), type, 20);
		});
		// Each type waits for the kind it leaves: 6 an ATOM, 20 a LIVE_MINE, anything else a MINE.
		assertTrue(frames(60, () -> Resources.effects.hasEffect(type == 6 ? ATOM : type == 20 ? LIVE_MINE : MINE)) < 60);
		// ledgeAndTurn emptied the objects, so the first live one is the shot's.
		for (int[] o : Resources.effects.objects) {
			if (o[KIND] >= 0) {
				assertTrue(rests(o));
				assertTrue(Math.abs(o[X] - (left + 30)) < 8);
				return o;
			}
		}
		return null;
	}

	/** True when a blast of radius r at x has begun, its crater yet to come or just carved. */
	static boolean blastAt(int x, int r) {
		Display d = Resources.landscape;
		for (int i = 0; i < d.frameTimers.length; i++) {
			// Slot i is a running effect while its timer is above zero; fxX and fxZ hold its x and
			// radius.
			if (d.frameTimers[i] > 0 && d.fxX[i] == x && d.fxZ[i] == r) {
				return true;
			}
		}
		return false;
	}

	static boolean rests(int[] o) {
		int y = o[Y] >> 16;
		// For example, an object on row S rests, since row S is free and row S+1 is land.
		return !Resources.teamManager.isBlocked(o[X], y) && Resources.teamManager.isBlocked(o[X], y + 1);
	}

	/** Team 0's weapons that a crate can hold. */
	static int ammo() {
		int n = 0;
		for (int t : crateTypes) {
			// Slot 0 of unitCounts[0][t] is read as team 0's stock of weapon t.
			n += BattleController.unitCounts[0][t][0];
		}
		return n;
	}
}
