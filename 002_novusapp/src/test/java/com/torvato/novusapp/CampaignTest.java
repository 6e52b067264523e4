/*
 * Plays the campaign from the main menu: the map, its planets' battles, the encounter on the
 * flight between planets, the pause menu's level info and the saved record. Private members of
 * GameMenuScreen are reached by reflection: resetProgress before each test and boolean flags such
 * as inLevelSelect. play and end are shared with CustomBattleTest: play goes from the map through
 * loading and briefing into the battle, and end finishes it by killing teams and letting the real
 * tick close the match. Each test must end back at the main menu, since the @Before checks for
 * screen 0.
 */
package com.torvato.novusapp;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The campaign map, its planets' battles, the map encounter and the pause menu's level info. */
public class CampaignTest {
	/**
	 * Name of the record store that GameMenuScreen.load reads.
	 */
	static final String RMS = "WORMS2008RMS";

	@BeforeClass
	public static void toMainMenu() throws Exception {
		Minigames.toMainMenu();
	}

	/** Every test starts at the main menu with no progress on the map. */
	@Before
	public void newCampaign() throws Exception {
		assertEquals(0, Emu.screen());
		Emu.onUi(() -> {
			try {
				Method reset = GameMenuScreen.class.getDeclaredMethod("resetProgress");
				reset.setAccessible(true);
				// resetProgress is static, so it is invoked with a null target, on the event
				// thread.
				reset.invoke(null);
			} catch (Exception e) {
				// Reflection's checked exceptions are wrapped so they can leave the Runnable and
				// fail the test.
				throw new RuntimeException(e);
			}
		});
		Minigames.err.reset();
	}

	static void write(byte[] rec) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(RMS, true);
		// A new store has no records and the first record added gets id 1; later writes overwrite
		// record 1, so load sees the latest bytes.
		if (rs.getNumRecords() == 0) {
			rs.addRecord(rec, 0, rec.length);
		} else {
			rs.setRecord(1, rec, 0, rec.length);
		}
		rs.closeRecordStore();
	}

	/** Main menu, play, campaign: S10 (continue) with progress, else the map at once. */
	static void toMap() throws Exception {
		Emu.choose(0);
		Emu.until(() -> Emu.screen() == 3, 3000);
		Emu.choose(1);
		Emu.until(() -> Emu.screen() == 10 || Emu.screen() == 11, 3000);
		// Screen 10 comes up only with progress; its item 0 continues to the map.
		if (Emu.screen() == 10) {
			Emu.choose(0);
			Emu.until(() -> Emu.screen() == 11, 3000);
		}
		Emu.settle();
	}

	/** Back from the map to the main menu. */
	static void leaveMap() throws Exception {
		Emu.settle();
		Emu.key(Emu.RIGHT_SOFT);
		Emu.until(() -> Emu.screen() == 3, 3000);
		Emu.settle();
		Emu.key(Emu.RIGHT_SOFT);
		Emu.until(() -> Emu.screen() == 0, 3000);
	}

	/** Forward on the map or S13: the level loads (S15), its briefing (S17), forward: the battle. */
	static void play() throws Exception {
		Emu.settle();
		Emu.key(Emu.LEFT_SOFT);
		Emu.until(() -> Emu.screen() == 15, 3000);
		Emu.until(() -> Emu.screen() == 17, 30000);
		Emu.settle();
		Emu.key(Emu.LEFT_SOFT);
		// The left soft key on the briefing starts the battle, which must mark the world state
		// active.
		Emu.until(() -> Resources.gameState == 2, 3000);
		assertTrue(Resources.worldState.active);
	}

	static void end(boolean won) throws Exception {
		end(0, won);
	}

	/**
	 * Kills every unit of the teams other than the player's (won) or of the player's (lost) and
	 * ends the turn; the real tick then ends the match and WorldState records the result.
	 */
	static void end(int player, boolean won) throws Exception {
		Emu.onUi(() -> {
			Renderer r = Resources.renderer;
			for (int t = 0; t < r.teamCount; t++) {
				// (t == player) != won picks the teams to kill: when won, every team but the
				// player's; when lost, only the player's; with player 0 and two teams, a win kills
				// team 1. 1000 is far beyond the 100 a unit starts with.
				for (int u = 0; u < r.unitsPerTeam && (t == player) != won; u++) {
					r.hurt(t, u, 1000, 0, 0);
				}
			}
			r.turnEndDelay = 1;
		});
		// The match is closed once the landscape reaches state 4 and the world state is no longer
		// active, within 10 s.
		Emu.until(() -> Resources.landscape.gameState == 4 && !Resources.worldState.active, 10000);
		assertEquals(won, Resources.worldState.isComplete());
	}

	static boolean flag(String name) throws Exception {
		Field f = GameMenuScreen.class.getDeclaredField(name);
		// Reads a private static boolean of GameMenuScreen, hence the null target.
		f.setAccessible(true);
		return f.getBoolean(null);
	}

	@Test
	public void aWonPlanetOpensItsLinksAndTheCampaignContinuesOrStartsOver() throws Exception {
		toMap(); // no progress: straight to the map
		assertEquals(11, Emu.screen());
		assertEquals(0, GameMenuScreen.currentPlanet);
		NovusMidlet.canvas.keyPressed('6'); // pan
		Emu.until(() -> Resources.menu.mapScroll > 40, 3000);
		NovusMidlet.canvas.keyReleased('6');
		Emu.until(() -> Resources.menu.mapScroll == 0, 5000); // back over the planet

		play();
		assertEquals(1, Emu.intField(Resources.menu, "levelIndex"));
		assertEquals(0, WorldState.planetType);
		assertEquals(32, Resources.worldState.highlightIndex); // the briefing was drawn in full
		assertEquals(2, Resources.renderer.teamCount);
		assertFalse(Resources.renderer.cpu[0]);
		assertTrue(Resources.renderer.cpu[1]);
		// progress[0] is zeroed so the win must show as 1.
		WorldState.progress[0] = 0;
		end(true);
		assertEquals(1, WorldState.progress[0]);
		Emu.key(Emu.LEFT_SOFT);
		Emu.until(() -> Emu.screen() == 11 && Resources.gameState == 1, 3000);
		// After a win the map offers the planet's links.
		assertTrue(flag("inLevelSelect"));

		// Up and down choose a link of planet 0 ({1, 2}); forward flies
		Emu.settle();
		Emu.key('2');
		assertEquals(1, Emu.intField(Resources.menu, "linkIndex"));
		Emu.key('2');
		Emu.key('8');
		assertEquals(1, Emu.intField(Resources.menu, "linkIndex"));
		Emu.key(Emu.LEFT_SOFT);
		Emu.until(() -> Resources.menu.battleActive, 5000); // halfway: the encounter's prompt
		assertEquals(103, BannerPanel.shotX[0]);
		Emu.key(Emu.RIGHT_SOFT); // skipped
		assertFalse(Resources.menu.battleActive);
		Emu.until(() -> !Resources.menu.movingToPlanet, 5000);
		// The chosen link leads to planet 2, and arriving there closes the link selection.
		assertEquals(2, GameMenuScreen.currentPlanet);
		assertFalse(flag("inLevelSelect"));

		play(); // planet 2 is level 3: low gravity
		assertEquals(-16384, BattleController.gravity);
		end(true);
		Emu.key(Emu.LEFT_SOFT);
		Emu.until(() -> Emu.screen() == 11 && Resources.gameState == 1, 3000);
		leaveMap();

		// Continue: S10 offers it once the map has moved on
		Emu.choose(0);
		Emu.until(() -> Emu.screen() == 3, 3000);
		Emu.choose(1);
		Emu.until(() -> Emu.screen() == 10, 3000);
		Emu.choose(0); // continue
		Emu.until(() -> Emu.screen() == 11, 3000);
		// Continue restores planet 2 with its links open.
		assertEquals(2, GameMenuScreen.currentPlanet);
		assertTrue(flag("inLevelSelect"));
		leaveMap();

		// New: S18 asks, forward starts over at planet 0
		Emu.choose(0);
		Emu.until(() -> Emu.screen() == 3, 3000);
		Emu.choose(1);
		Emu.until(() -> Emu.screen() == 10, 3000);
		Emu.choose(1);
		Emu.until(() -> Emu.screen() == 18, 3000);
		assertEquals(115, BannerPanel.shotX[0]);
		Emu.settle();
		Emu.key(Emu.LEFT_SOFT);
		Emu.until(() -> Emu.screen() == 11, 3000);
		// Starting over puts back planet 0 with no links.
		assertEquals(0, GameMenuScreen.currentPlanet);
		assertFalse(flag("inLevelSelect"));
		leaveMap();
		assertEquals("", Minigames.traces());
	}

	@Test
	public void aLostPlanetIsPlayedAgainAndWinsNothing() throws Exception {
		toMap();
		play();
		int before = WorldState.progress[0];
		end(false);
		assertFalse(Resources.worldState.levelWon);
		Emu.key(Emu.LEFT_SOFT);
		Emu.until(() -> Emu.screen() == 11 && Resources.gameState == 1, 3000);
		// A loss leaves the planet's progress as it was.
		assertEquals(before, WorldState.progress[0]);
		assertFalse(flag("inLevelSelect")); // no links: forward plays the planet again
		assertEquals(0, GameMenuScreen.currentPlanet);
		Emu.settle();
		Emu.key(Emu.LEFT_SOFT);
		Emu.until(() -> Emu.screen() == 17, 30000);
		// The same planet's level 1 is offered again.
		assertEquals(1, Emu.intField(Resources.menu, "levelIndex"));
		Emu.settle();
		Emu.key(Emu.RIGHT_SOFT); // back from the briefing to the map
		Emu.until(() -> Emu.screen() == 11, 3000);
		leaveMap();
	}

	@Test
	public void destroyingTheLastPlanetsFortressEndsTheCampaignAndResetsTheMap() throws Exception {
		// currentPlanet 11 is set before entering, so toMap goes through screen 10's continue.
		Emu.onUi(() -> GameMenuScreen.currentPlanet = 11);
		toMap(); // S10, continue
		play();
		assertEquals(12, Emu.intField(Resources.menu, "levelIndex"));
		assertEquals(4, Resources.renderer.teamCount);
		// The level holds one fortress and three shield generators.
		assertEquals(1, Resources.effects.countOf(EffectManager.FORTRESS));
		assertEquals(3, Resources.effects.countOf(EffectManager.SHIELD));
		// Blasts on the fortress: the shield generators keep it whole until they are gone
		Emu.onUi(() -> {
			for (int kind : new int[] { EffectManager.FORTRESS, EffectManager.SHIELD, EffectManager.FORTRESS }) {
				for (int[] o : Resources.effects.objects) {
					// Kinds are hit in the order fortress, shields, fortress; each object takes up
					// to 3 hits, but only while its KIND still matches, so the hits on an object
					// stop once its kind changes.
					for (int hit = 0; hit < 3 && o[EffectManager.KIND] == kind; hit++) {
						Resources.effects.hit(o);
					}
				}
			}
		});
		Emu.until(() -> Resources.landscape.gameState == 4, 3000);
		assertTrue(Resources.worldState.levelWon);
		assertEquals(1, Renderer.renderState); // the turns stop
		// The last planet counts as won in progress[11]; forward then goes to screen 26 and the
		// map is back at planet 0.
		assertEquals(1, WorldState.progress[11]);
		Emu.key(Emu.LEFT_SOFT);
		Emu.until(() -> Emu.screen() == 26 && Resources.gameState == 1, 3000);
		assertEquals(136, BannerPanel.shotX[0]);
		assertEquals(0, GameMenuScreen.currentPlanet);
		Emu.key(Emu.LEFT_SOFT);
		Emu.until(() -> Emu.screen() == 0, 3000);
	}

	@Test
	public void theEncounterHalfwayPlaysAShortMinigameAndItsEndReturnsToTheMap() throws Exception {
		toMap();
		play();
		end(true);
		Emu.key(Emu.LEFT_SOFT);
		Emu.until(() -> Emu.screen() == 11 && Resources.gameState == 1, 3000);
		Emu.settle();
		Emu.key(Emu.LEFT_SOFT);
		Emu.until(() -> Resources.menu.battleActive, 5000);
		Emu.key(Emu.LEFT_SOFT); // the prompt: forward draws one of the four
		// currentMinigame is read after the prompt's forward, which picks the game; the expected
		// shotX is looked up by that index.
		int game = Resources.currentMinigame;
		assertEquals(new int[] { 119, 121, 120, 122 }[game], BannerPanel.shotX[0]);
		Emu.key(Emu.LEFT_SOFT);
		Emu.until(() -> Resources.gameState == 3, 20000);
		BaseScreen mini = Resources.minigames[game];
		Emu.onUi(() -> {
			// Each game is ended through its own flag, without playing it.
			switch (game) {
			case 0:
				((BrickBreakerScreen) mini).gameOver = true;
				break;
			case 1:
				((MissileDefense) mini).ending = true;
				break;
			case 2:
				((GameScreen) mini).finished = true;
				break;
			default:
				((GameplayScreen) mini).gameOver = true;
			}
		});
		// Game 3's score screen is left with the right soft key, the others with the left.
		Emu.key(game == 3 ? Emu.RIGHT_SOFT : Emu.LEFT_SOFT); // its score screen's key
		Emu.until(() -> Emu.screen() == 11 && Resources.gameState == 1, 3000);
		Emu.until(() -> !Resources.menu.movingToPlanet, 5000); // the flight goes on
		// With no link chosen, the flight ends at planet 1.
		assertEquals(1, GameMenuScreen.currentPlanet);
		leaveMap();
	}

	@Test
	public void thePauseMenuOfACampaignBattleShowsTheLevelInfo() throws Exception {
		toMap();
		play();
		Emu.key(Emu.LEFT_SOFT);
		assertEquals(1, Resources.gameState);
		assertEquals(9, Emu.screen());
		// In a campaign battle the pause menu has five items; item 1 opens the level info.
		assertEquals(5, Minigames.menuItems()[9].length);
		Emu.choose(1);
		Emu.until(() -> Emu.screen() == 16, 3000);
		// highlightIndex is set to -1 and must come back to 32.
		Emu.onUi(() -> Resources.worldState.highlightIndex = -1);
		Emu.until(() -> Resources.worldState.highlightIndex == 32, 3000); // drawn on every frame
		Emu.key(Emu.RIGHT_SOFT);
		assertEquals(9, Emu.screen());
		Emu.choose(0); // resume
		// Resume returns to play with the world state still active.
		assertEquals(2, Resources.gameState);
		assertTrue(Resources.worldState.active);

		Emu.key(Emu.LEFT_SOFT); // quit: nothing decided
		// Item 4 quits; screen 23's item 0 confirms and goes to the main menu without deciding the
		// level.
		Emu.choose(4);
		Emu.until(() -> Emu.screen() == 23, 3000);
		Emu.choose(0);
		Emu.until(() -> Emu.screen() == 0, 3000);
		assertFalse(Resources.worldState.active);
		assertFalse(Resources.worldState.levelWon);
	}

	/** The demo saves nothing, so the test writes the record that load() reads. */
	@Test
	public void theRecordKeepsTheMapAndProgressAsLittleEndianIntsAfterFlagBytes() throws Exception {
		// Progress ints start at byte 20, four bytes each, least significant byte first.
		byte[] rec = new byte[512];
		rec[0] = 1; // version
		rec[1] = 3; // planet 3, links open, link 1
		rec[13] = 1;
		rec[14] = 1;
		rec[18] = 1; // music on, sound effects off
		rec[20] = 5;
		rec[20 + 4 * 11] = -2; // progress[11] = -2
		// progress[11]'s bytes FE FF FF FF read little-endian give 0xFFFFFFFE, which is -2;
		// progress[0]'s bytes 5, 0, 0, 0 give 5.
		rec[21 + 4 * 11] = rec[22 + 4 * 11] = rec[23 + 4 * 11] = -1;
		write(rec);
		assertTrue(GameMenuScreen.load());
		assertEquals(3, GameMenuScreen.currentPlanet);
		assertTrue(flag("inLevelSelect"));
		assertEquals(1, Emu.intField(Resources.menu, "linkIndex"));
		assertTrue(GameMenuScreen.musicOn);
		assertFalse(GameMenuScreen.sfxOn);
		assertEquals(5, WorldState.progress[0]);
		assertEquals(-2, WorldState.progress[11]);

		rec[0] = 2; // another version: not loaded
		write(rec);
		assertFalse(GameMenuScreen.load());
		// Progress and sfxOn are put back so later tests start as before.
		WorldState.progress[0] = WorldState.progress[11] = 0;
		GameMenuScreen.sfxOn = true;
	}
}
