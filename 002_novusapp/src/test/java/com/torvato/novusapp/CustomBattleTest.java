/*
 * Builds a custom battle (level 13) from the menus' team slots and planet type, then checks how
 * WorldState turns the slots into teams and which objects a crowded level places. Slot positions
 * live in GameMenuScreen.slotPositions, where, as the asserts show, 1 leaves a slot out, 0 makes
 * it a player and 2 the computer. The later tests set the slots directly on the event thread and
 * put the old values back.
 */
package com.torvato.novusapp;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The custom battle (level 13) and the level table WorldState loads. */
public class CustomBattleTest {
	@BeforeClass
	public static void toMainMenu() throws Exception {
		Minigames.toMainMenu();
	}

	@Test
	public void twoTeamSlotsAndAPlanetTypeGiveALevel13Battle() throws Exception {
		Emu.choose(0);
		Emu.until(() -> Emu.screen() == 3, 3000);
		Emu.choose(3);
		Emu.until(() -> Emu.screen() == 12, 3000);
		Emu.settle();
		Emu.key('6'); // slot 0: the right column (69), the computer
		Emu.key(Emu.LEFT_SOFT); // one slot set: forward is not offered
		assertEquals(12, Emu.screen());
		Emu.key('8');
		Emu.key('8');
		Emu.key('4'); // slot 2: the left column (68), a player
		Emu.key('4'); // already at the left end
		// Slots 1 and 3 stay at 1, out of the battle.
		assertArrayEquals(new int[] { 2, 1, 0, 1 }, GameMenuScreen.slotPositions);
		// With two slots set, forward now leads to screen 13, the planet type.
		Emu.key(Emu.LEFT_SOFT);
		Emu.until(() -> Emu.screen() == 13, 3000);
		Emu.settle();
		// '4' steps the type back by one over five types: from 0 it goes to 4.
		int type = (WorldState.planetType + 4) % 5;
		Emu.key('4');
		assertEquals(type, WorldState.planetType);

		CampaignTest.play();
		assertEquals(13, Emu.intField(Resources.menu, "levelIndex"));
		assertEquals(13, Resources.worldState.level);
		assertEquals(type, Display.lastLevelIndex); // the chosen landscape
		assertEquals(2, Resources.renderer.teamCount);
		// Slot 0 becomes team 0 on the computer and slot 2 team 1 on the keys.
		assertTrue(Resources.renderer.cpu[0]);
		assertFalse(Resources.renderer.cpu[1]);
		assertEquals(Resources.moveSprites[2], Resources.renderer.teamSprites[1][Renderer.S_MOVE]); // slot 2's look
		CampaignTest.end(1, true); // the player's team 1 is the one left: won
		Emu.key(Emu.LEFT_SOFT);
		// A custom battle ends back at the main menu rather than the map.
		Emu.until(() -> Emu.screen() == 0 && Resources.gameState == 1, 3000); // not the map
		assertEquals("", Minigames.traces());
	}

	@Test
	public void level13TakesATeamForEachSlotNotOutInSlotOrder() throws Exception {
		int[] slots = GameMenuScreen.slotPositions.clone();
		Emu.onUi(() -> {
			System.arraycopy(new int[] { 2, 1, 0, 2 }, 0, GameMenuScreen.slotPositions, 0, 4);
			Resources.worldState.prepare(WorldState.CUSTOM);
		});
		// The slots are put back right after prepare, which has already read them.
		System.arraycopy(slots, 0, GameMenuScreen.slotPositions, 0, 4);
		assertEquals(3, Resources.worldState.teams);
		assertTrue(Resources.worldState.computer[0]);
		assertFalse(Resources.worldState.computer[1]);
		assertTrue(Resources.worldState.computer[2]);
		// Slots 0, 2 and 3 give the three teams in slot order, with slot 1 left out.
		assertArrayEquals(new int[] { 0, 2, 3 }, java.util.Arrays.copyOf(Resources.worldState.slot, 3));
		assertEquals(0, Resources.worldState.gravityMode);
	}

	/** Crowded maps, level 12 and a custom battle of four teams (16 units), get every object. */
	@Test
	public void everyObjectALevelListsIsPlacedOnACrowdedMap() throws Exception {
		int[] slots = GameMenuScreen.slotPositions.clone();
		try {
			for (int n = 0; n < 12; n++) {
				// Levels 12 and CUSTOM alternate over 12 rounds, so each is loaded six times.
				final int level = n % 2 == 0 ? 12 : WorldState.CUSTOM;
				int[] counts = new int[9];
				Emu.onUi(() -> {
					System.arraycopy(new int[] { 0, 2, 2, 2 }, 0, GameMenuScreen.slotPositions, 0, 4);
					Resources.landscape.resumeGame();
					// loadLevel(level, true) is repeated until it returns true, then called once
					// with false before the objects are counted.
					while (!Resources.worldState.loadLevel(level, true)) {
					}
					Resources.worldState.loadLevel(level, false);
					for (int kind = 0; kind < counts.length; kind++) {
						counts[kind] = Resources.effects.countOf(kind);
					}
				});
				// Mines, drops, crates, health crates, drums, fortress, live mines, shields, crystals
				assertArrayEquals("level " + level, level == 12 ? new int[] { 4, 0, 1, 1, 4, 1, 0, 3, 0 }
						: new int[] { 4, 4, 4, 0, 4, 0, 0, 0, 0 }, counts);
			}
		} finally {
			// The slots are restored even when an assert fails.
			System.arraycopy(slots, 0, GameMenuScreen.slotPositions, 0, 4);
		}
	}
}
