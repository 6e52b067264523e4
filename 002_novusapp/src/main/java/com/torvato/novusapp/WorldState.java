/*
 * Runs a campaign level or the custom battle from load to result. prepare picks the layout,
 * gravity and teams, from a LEVELS row or from the custom slots. Stepped loadLevel calls build the
 * map until one returns true; an unstepped call then sets up the teams, their weapons and the
 * objects, and begin switches on checking. Each frame tick decides a win or loss through finish,
 * which records progress and stops the turns. drawLevel shows the briefing from the same LEVELS
 * rows.
 */
package com.torvato.novusapp;

import javax.microedition.lcdui.Graphics;

/**
 * The campaign: it loads a planet's level (1..12) or the custom battle (13), checks the level's
 * objective every frame and keeps which levels have been won.
 */
public final class WorldState {
	/**
	 * The landscape, 0..4. The map sets it from the planet's frame, the custom battle from S13.
	 */
	static int planetType;
	/**
	 * Set on a win when no level had been won before.
	 */
	static boolean firstVisit;
	/**
	 * progress[level - 1] is 1 once campaign level 1..12 has been won. Saved in the record store.
	 */
	static int[] progress;
	/**
	 * How far the briefing has been revealed: rows appear one after another as it grows. The menu
	 * sets it to -1 to start over.
	 */
	int highlightIndex;
	/**
	 * Result of the last finish; prepare and resetWorld clear it.
	 */
	boolean levelWon;
	/**
	 * Row layout of LEVELS.
	 */
	static final int LAYOUT = 0;
	static final int GRAVITY = 1;
	static final int TEAMS = 2;
	static final int TARGET = 3;
	static final int TARGETS = 4;
	static final int SHIELDS = 5;
	static final int HAZARDS = 6;
	/**
	 * One past the twelve LEVELS rows, so every lookup of LEVELS[level - 1] is guarded by a
	 * comparison with it.
	 */
	static final int CUSTOM = 13;
	/**
	 * One row per campaign level 1..12: map layout 0..7, gravity mode (3 is low), teams (team 0 is
	 * the player, the rest are the computer), the target kind that must be cleared (-1: beat every
	 * other team), how many targets, shield generators guarding a fortress, and how many mines and
	 * oil drums. Each level also gets one weapon crate and one health crate.
	 */
	static final int[][] LEVELS = new int[][] {
			{2, 0, 2, -1, 0, 0, 2},
			{0, 0, 2, EffectManager.CRYSTAL, 3, 0, 2},
			{5, 3, 2, -1, 0, 0, 3},
			{1, 0, 3, -1, 0, 0, 3},
			{3, 0, 2, EffectManager.SHIELD, 3, 0, 3},
			{6, 3, 3, EffectManager.CRYSTAL, 4, 0, 3},
			{0, 0, 2, EffectManager.FORTRESS, 1, 0, 4},
			{4, 3, 3, EffectManager.SHIELD, 4, 0, 4},
			{2, 0, 4, -1, 0, 0, 4},
			{7, 3, 3, EffectManager.CRYSTAL, 5, 0, 4},
			{3, 0, 3, EffectManager.FORTRESS, 1, 2, 4},
			{5, 3, 4, EffectManager.FORTRESS, 1, 3, 4}
	};
	/**
	 * Weapon type and count pairs every team starts with; -1 never runs out. It is the quick
	 * battle's set (Display.stepMatchSetup).
	 */
	static final int[] AMMO = new int[] {2, -1, 8, 1, 1, 1, 3, 2, 19, 1, 20, 1, 21, 4, 7, 2, 9, 2, 22, 1, 18, -1, 6, 4, 5, 1, 12, 2, 11, 1, 13, 2, 4, 2, 14, 3};
	/**
	 * Set by prepare: 1..12 picks row level - 1 of LEVELS, CUSTOM picks the custom battle.
	 */
	int level;
	int layout;
	int gravityMode;
	int teams;
	/**
	 * In the campaign every team but 0 is the computer's; in the custom battle, every slot with
	 * value 2.
	 */
	boolean[] computer = new boolean[4];
	/**
	 * The S12 row each team came from; the team wears that row's look.
	 */
	int[] slot = new int[4];
	/**
	 * True from begin until the level is decided; tick checks nothing otherwise, so quick battles
	 * are left alone.
	 */
	boolean active;

	static {
		// All zero until a win; index 0 is level 1.
		progress = new int[12];
	}

	/**
	 * The stepped calls build the map and return true once it is done; the final call sets up the
	 * teams, their weapons and the objects.
	 */
	public boolean loadLevel(int level, boolean stepped) {
		if (stepped) {
			// A step count of 0 means the load is starting, so prepare runs once before layout and
			// gravityMode are read.
			if (Resources.landscape.levelLoadStep == 0) {
				this.prepare(level);
			}

			return Resources.landscape.stepLevelLoad(planetType, this.layout, level, this.gravityMode, 0);
		}

		// Uses teams, computer and slot, so prepare must already have run through the stepped
		// calls.
		Resources.renderer.setupTeam(this.teams, 4, 0, 1, -1, -1);

		for (int t = 0; t < this.teams; ++t) {
			Resources.renderer.setTeamActive(t, this.computer[t]);
			// slot[t] >= t, so the looks of the later teams are still unchanged here.
			Resources.renderer.teamSprites[t] = Resources.renderer.teamSprites[this.slot[t]];

			// Even entries are weapon types and odd ones counts: the first pair gives weapon 2 a
			// count of -1.
			for (int i = 0; i < AMMO.length; i += 2) {
				Resources.teamManager.setCount(t, AMMO[i], AMMO[i + 1]);
			}
		}

		// Finish sets 1 to stop the turns, so a new match starts from 0.
		Renderer.renderState = 0;
		Resources.renderer.mode = 0;
		Resources.landscape.setupMatch();
		// The objects come after setupMatch, which places the units, so spawn can keep them
		// clear of the units and a falling crate can take the camera.
		if (this.level == CUSTOM) {
			this.spawn(EffectManager.DRUM, 4);
			this.spawn(EffectManager.MINE, 4);
			this.spawn(EffectManager.DROP, 4);
			this.spawn(EffectManager.CRATE, 4);
		} else {
			// Row level - 1, so level 1 reads LEVELS[0].
			int[] row = LEVELS[this.level - 1];
			// A -1 target means beating every other team, so no target objects are placed.
			if (row[TARGET] >= 0) {
				this.spawn(row[TARGET], row[TARGETS]);
			}

			// A count of 0 makes the loop bound in spawn 0, so nothing is attempted.
			this.spawn(EffectManager.SHIELD, row[SHIELDS]);
			this.spawn(EffectManager.MINE, row[HAZARDS]);
			this.spawn(EffectManager.DRUM, row[HAZARDS]);
			this.spawn(EffectManager.CRATE, 1);
			this.spawn(EffectManager.HEALTH, 1);
		}

		return true;
	}

	/**
	 * Chooses the layout, gravity and teams. The custom battle takes a random layout and one team
	 * per slot that is not out (1): 0 is a player and 2 the computer.
	 */
	void prepare(int level) {
		this.level = level;
		this.levelWon = false;
		this.active = false;
		this.highlightIndex = -1;
		if (level == CUSTOM) {
			this.layout = Resources.nextRandom(8);
			this.gravityMode = 0;
			this.teams = 0;

			// Teams are packed in slot order, skipping slots at 1: slots {0,1,2,2} give three
			// teams, with slot {0,2,3} and computer {false,true,true}. Because teams grows no
			// faster than s, slot[t] >= t.
			for (int s = 0; s < GameMenuScreen.slotPositions.length; ++s) {
				if (GameMenuScreen.slotPositions[s] != 1) {
					this.slot[this.teams] = s;
					this.computer[this.teams++] = GameMenuScreen.slotPositions[s] == 2;
				}
			}
		} else {
			int[] row = LEVELS[level - 1];
			this.layout = row[LAYOUT];
			this.gravityMode = row[GRAVITY];
			this.teams = row[TEAMS];

			// All four entries are filled, even past teams, and slot[t] = t keeps each team's own
			// look.
			for (int t = 0; t < 4; ++t) {
				this.slot[t] = t;
				this.computer[t] = t != 0;
			}
		}
	}

	/**
	 * Spawns until count objects of the kind are on the map, with up to ten spawns each: one spawn
	 * gives up when its tries find no land clear of other objects, and a level whose targets were
	 * all left out would be won at its first frame.
	 */
	void spawn(int kind, int count) {
		// Objects of this kind that are already there count toward the total: with count 3, at
		// most 30 calls, ending as soon as countOf reaches 3.
		for (int i = 0; i < 10 * count && Resources.effects.countOf(kind) < count; ++i) {
			Resources.effects.spawn(kind);
		}
	}

	/**
	 * Forward on the briefing: the battle starts and its objective is watched.
	 */
	public void begin() {
		this.active = true;
	}

	/**
	 * The level's number, its teams (the player on the left, the computer's on the right) and its
	 * goal: the targets to clear, or a grave for each team to beat. A low-gravity level shows the
	 * jet pack. Rows appear one after another as highlightIndex grows.
	 */
	public void drawLevel(Graphics g, int level, int unused) {
		// One step per call, capped at 32, above the last threshold of 24. From -1 the team row
		// first shows on the ninth call, the goal on the seventeenth and the jet pack on the
		// twenty-fifth.
		if (this.highlightIndex < 32) {
			++this.highlightIndex;
		}

		// The custom battle has no LEVELS row, so only the counter advances for it.
		if (level < 1 || level > LEVELS.length) {
			return;
		}

		int[] row = LEVELS[level - 1];
		int cx = Display.screenWidth >> 1;
		Resources.spriteLoader.drawScaledNumber(level, cx, 72, Resources.numberStripSprite, 18);

		if (this.highlightIndex >= 8) {
			Resources.spriteLoader.drawSpriteTo(g, Resources.moveSprites[0], cx - 60, 140, 0, 0);

			// The computer's teams start at 1; with three teams they sit at cx + 20 and cx + 48.
			for (int t = 1; t < row[TEAMS]; ++t) {
				Resources.spriteLoader.drawSpriteTo(g, Resources.moveSprites[t], cx + 28 * t - 8, 140, 0, 0);
			}
		}

		if (this.highlightIndex >= 16) {
			if (row[TARGET] < 0) {
				for (int t = 1; t < row[TEAMS]; ++t) {
					Resources.spriteLoader.drawSpriteTo(g, Resources.ripSprite, cx + 28 * t - 8, 190, 0, 0);
				}
			} else {
				// The icons are centred on cx: with a count of 3 they sit at cx - 32, cx and cx +
				// 32. Targets come first, then shields, so level 11 shows one fortress and two
				// shields.
				int count = row[TARGETS] + row[SHIELDS];

				for (int i = 0; i < count; ++i) {
					Resources.spriteLoader.drawSpriteTo(g, EffectManager.spriteOf(i < row[TARGETS] ? row[TARGET] : EffectManager.SHIELD), cx + 32 * i - (16 * (count - 1)), 200, 0, 0);
				}
			}
		}

		if (this.highlightIndex >= 24 && row[GRAVITY] == 3) {
			Resources.spriteLoader.drawSpriteTo(g, Resources.jetpackSprites[0], cx, 250, 0, 0);
		}
	}

	/**
	 * The battle was quit: nothing is decided and nothing more is checked.
	 */
	public void resetWorld() {
		this.active = false;
		this.levelWon = false;
	}

	/**
	 * Every battle frame. A campaign level is won when its targets are cleared and lost when the
	 * player's team is gone; either ends the match. A match that Renderer ends is won if the
	 * player's team is still there; in the custom battle, if the team left is a player's.
	 */
	public void tick() {
		if (!this.active) {
			return;
		}

		Renderer r = Resources.renderer;
		if (Resources.landscape.gameState == 4) {
			// In the custom battle a winner of -1 counts as a loss, and r.cpu is only indexed when
			// winner >= 0.
			this.finish(this.level == CUSTOM ? r.winner >= 0 && !r.cpu[r.winner] : r.getTeamIcon(0) > 0);
		} else if (this.level != CUSTOM) {
			int target = LEVELS[this.level - 1][TARGET];
			// The loss is tested first, so a frame where the player's team is gone and the targets
			// are cleared counts as a loss.
			if (r.getTeamIcon(0) <= 0) {
				this.finish(false);
			} else if (target >= 0 && !Resources.effects.hasEffect(target)) {
				this.finish(true);
			}
		}
	}

	/**
	 * Records the result; a win of a campaign level marks it in progress. Unless the match has
	 * already ended, the camera goes to the current unit and the end of match shows.
	 */
	void finish(boolean won) {
		// Clearing active first means tick never calls finish twice for one match.
		this.active = false;
		this.levelWon = won;
		if (won && this.level != CUSTOM) {
			firstVisit = true;

			// Read before this level is marked, so firstVisit is true only if no level had been
			// won before; replaying a level already won leaves it false.
			for (int i = 0; i < progress.length; ++i) {
				if (progress[i] != 0) {
					firstVisit = false;
				}
			}

			progress[this.level - 1] = 1;
		}

		// gameState 4 means Renderer has already stopped the turns and ended the match.
		if (Resources.landscape.gameState != 4) {
			// The turns stop, as when Renderer ends the match.
			Renderer.renderState = 1;
			Resources.landscape.startCameraMove(false, Resources.renderer.currentTeam, Resources.renderer.currentUnit);
		}
	}

	/**
	 * False while a lost level's end of match is shown (text 50 in place of 42).
	 */
	public boolean isComplete() {
		// A plain read of levelWon, which prepare and resetWorld also clear, so it is false until
		// a win is recorded.
		return this.levelWon;
	}
}
