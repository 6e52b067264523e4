/*
 * Plays each of screen 4's four battle variants from the main menu and checks its layout, which
 * teams the computer plays and that every unit stands, then that turns skip wiped-out teams and
 * dead units. variant(i) leads from the main menu to team 0's first turn, and Minigames.quit goes
 * back so the next variant can start.
 */
package com.torvato.novusapp;

import static com.torvato.novusapp.Renderer.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The four battle variants of the main menu's second item (screen 4). */
public class BattleVariantsTest {
	static Renderer r;

	@BeforeClass
	public static void toMainMenu() throws Exception {
		Minigames.toMainMenu();
		r = Resources.renderer;
	}

	/** Screen 4, item i: the loading screen, then the match up to its first turn. */
	static void variant(int i) throws Exception {
		Emu.choose(1);
		Emu.until(() -> Emu.screen() == 4, 3000);
		Emu.choose(i);
		Emu.until(() -> Emu.screen() == 14, 3000);
		Emu.until(() -> Resources.gameState == 2, 30000);
		Emu.until(() -> Resources.landscape.gameState == 1 && r.currentTeam == 0, 30000);
	}

	@Test
	public void theFourVariantsSetUpTheirTeamsAndAllComputerTeamsPlayOnTheirOwn() throws Exception {
		int[] layouts = { 1, 7, 6, 5 };
		// Read in team order: "PP" is two teams, both on the keys.
		String[] teams = { "PP", "PPPP", "PPPP", "CCCC" }; // played with the keys or by the computer
		for (int i = 0; i < 4; i++) {
			variant(i);
			assertEquals(layouts[i], Display.layoutIndex);
			String t = "";
			for (int n = 0; n < r.getTeamCount(); n++) {
				t += r.cpu[n] ? "C" : "P";
			}
			assertEquals(teams[i], t);
			BattleTest.assertAllStand();
			if (i == 3) { // team 0's computer fires
				// In the all-computer variant team 0 acts on its own: the current unit's ACTED
				// becomes non-zero while team 0 still holds the turn.
				Emu.until(() -> r.unitData[0][r.currentUnit][ACTED] != 0, 15000);
				assertEquals(0, r.currentTeam);
			}
			Minigames.quit();
		}
		assertEquals("", Minigames.traces());
	}

	@Test
	public void theTurnSkipsTeamsAndUnitsWithNoLifeLeft() throws Exception {
		variant(2); // four teams played with the keys
		Emu.onUi(() -> {
			// Team 1 is wiped out, so the end of team 0's turn must skip to team 2.
			kill(1, 0, 1, 2, 3);
			r.turnEndDelay = 1;
		});
		Emu.until(() -> r.currentTeam != 0, 3000);
		assertEquals(2, r.currentTeam);
		// The unit team 0 plays next is read before it is killed; with it dead, team 0's turn
		// falls to next + 1.
		int next = r.nextUnit[0];
		Emu.onUi(() -> {
			// Team 3 is wiped too, so after team 2 play comes back to team 0.
			kill(3, 0, 1, 2, 3);
			kill(0, next);
			r.turnEndDelay = 1;
		});
		Emu.until(() -> r.currentTeam != 2, 3000);
		assertEquals(0, r.currentTeam);
		assertEquals(next + 1, r.currentUnit);
		Minigames.quit();
	}

	static void kill(int team, int... units) {
		for (int u : units) {
			r.unitData[team][u][HEALTH] = 0;
			r.unitData[team][u][DEAD] = 1;
		}
	}
}
