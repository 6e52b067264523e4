/*
 * Holds every unit of every team in unitData[team][unit][slot] and runs a turn-based match over
 * them. Each frame, tickCamera moves the units, runs the turn clock and passes the turn once
 * turnEndDelay has counted out. update reads the held keys, or runs the computer's search, and
 * fires through Resources.teamManager; stepWorld then draws the result. A turn lasts from
 * startTurn until an action or the unit's own loss sets turnEndDelay. nextTurn then picks the next
 * team with health and its next live unit, or ends the match. Blasts and punches reach units
 * through damageUnits and hurt, which feed back into the turn through unitLost.
 */
package com.torvato.novusapp;

/**
 * Teams and their units: set-up, input, physics, turns and drawing. Positions are 16.16 fixed
 * point with y at the unit's feet, and y grows downward. Computer teams aim with
 * BattleController.simulateShot.
 */
public final class Renderer {
	// True while the current unit may walk and jump (Display sets it in states 1 and 2).
	static boolean lockCamera;
	// 0 while the match runs, 1 once it is over.
	static int renderState;
	/**
	 * 1 in low gravity, 2 in normal gravity. Jump speeds are scaled by screenMode / 2, so a jump
	 * reaches the same height in both.
	 */
	static int screenMode = 2;
	// Slots of unitData[team][unit].
	static final int X = 0;
	static final int Y = 1;
	static final int VX = 2;
	static final int VY = 3;
	static final int HEALTH = 4;
	// 0 faces left, 1 faces right; passed as the mirror flag when drawing.
	static final int FACING = 5;
	// Elevation -1024 (up) .. 1024 (down), on the side the unit faces.
	static final int AIM = 6;
	static final int FRAME = 7;
	static final int AIR = 8;
	// 0 alive, 1 dead (death strip, then a grave), 2 sunk.
	static final int DEAD = 9;
	// 0 stand or walk, 1 jump, 2 backflip, 3 knocked, 4 boosted, 5 punch, 6 teleport.
	static final int POSE = 10;
	// 0 may act, 2 has acted this turn (BattleController writes 2 after a girder).
	static final int ACTED = 11;
	// Sprite kinds bound per team by loadTeam.
	static final int S_MOVE = 0;
	static final int S_JUMP = 1;
	static final int S_BACKFLIP = 2;
	static final int S_DEATH = 3;
	static final int S_BIGHIT = 4;
	static final int S_WIN = 5;
	static final int S_AIM = 6;
	static final int S_LASER = 7;
	static final int S_TIMEFRAG = 8;
	static final int S_CLUSTER = 9;
	static final int S_SHEEP = 10;
	static final int S_TELEPORT = 11;
	static final int S_JETPACK = 12;
	static final int S_PUNCH = 13;
	/**
	 * The health each unit starts with. getTeamIcon measures a team against unitsPerTeam times
	 * this value.
	 */
	static final int FULL_HEALTH = 100;
	/**
	 * Seconds on the turn clock; tickCamera counts 20 frames as one second.
	 */
	static final int TURN_SECONDS = 60;
	// Flight types a computer team chooses from, in order of preference.
	static final int[] CPU_TYPES = { 2, 1, 8 };
	int currentTeam;
	int currentUnit;
	/**
	 * setupTeam replaces this array with the real team and unit counts, 12 slots per unit as laid
	 * out above.
	 */
	int[][][] unitData = new int[4][4][12];
	// Frames of rest left before the turn passes; 0 while the turn runs.
	int turnEndDelay;
	// Frames the hand-over may still wait for units in motion.
	int idleTimer;
	// The crosshair shows and up/down aim while this is true.
	boolean aimActive;
	// Frames the current unit stays busy (teleport, punch) and takes no input.
	int mode;
	// The crosshair position relative to the current unit's centre.
	int offsetX;
	int offsetY;
	/**
	 * Frames after the camera reaches the unit during which the clock waits, the arrow shows and a
	 * computer team thinks.
	 */
	int delayFrames;
	int teamCount;
	int unitsPerTeam;
	/**
	 * Per-team flag, true for a computer team.
	 */
	boolean[] cpu = new boolean[4];
	/**
	 * Each team's chosen weapon type. 2 is the start value and the fallback when a type runs out.
	 */
	int[] weapon = new int[4];
	/**
	 * Round robin: the unit each team plays on its next turn.
	 */
	int[] nextUnit = new int[4];
	int[][] teamSprites = new int[4][];
	/**
	 * turnTime counts seconds down, and turnFrames counts frames toward the next second.
	 */
	int turnTime;
	int turnFrames;
	/**
	 * A frame counter for animations that never resets.
	 */
	int tick;
	/**
	 * The winning team once the match ends, or -1 when no team is left.
	 */
	int winner = -1;
	/**
	 * charging is set while a power charge runs. fireWasHeld and jumpWasHeld keep last frame's
	 * keys, so only a fresh press acts.
	 */
	boolean charging;
	boolean fireWasHeld;
	boolean jumpWasHeld;
	/**
	 * cpuStep is the index of the next candidate shot, and 0 restarts the search. cpuBest,
	 * cpuType, cpuAim and cpuPower keep the best candidate, and targetX and targetY are the enemy
	 * centre aimed at.
	 */
	int cpuStep;
	int cpuBest;
	int cpuType;
	int cpuAim;
	int cpuPower;
	int targetX;
	int targetY;

	public void loadTeam(int team) {
		// Keeps the team's sprite ids in the order of the S_ constants, which index this array.
		this.teamSprites[team] = new int[] { Resources.moveSprites[team], Resources.jumpSprites[team],
				Resources.backflipSprites[team], Resources.deathSprites[team], Resources.bigHitSprites[team],
				Resources.winSprites[team], Resources.rocketAimSprites[team], Resources.laserRifleSprites[team],
				Resources.timeFragSprites[team], Resources.clusterFragSprites[team], Resources.robosheepSprites[team],
				Resources.teleportSprites[team], Resources.jetpackSprites[team], Resources.astroPunchSprites[team] };
	}

	/**
	 * Every layout passes 0, 1, -1, -1 as the last four arguments; they are not read. Teams not
	 * marked by setTeamActive afterwards are player-controlled.
	 */
	public void setupTeam(int teams, int units, int arg2, int arg3, int arg4, int arg5) {
		this.teamCount = teams;
		this.unitsPerTeam = units;
		// The units are all zero here; reset must run afterwards to give them health and places.
		this.unitData = new int[teams][units][12];
		// All four cpu flags are cleared, even when fewer teams play.
		for (int t = 0; t < 4; t++) {
			this.cpu[t] = false;
		}
	}

	// true marks a computer-controlled team.
	public void setTeamActive(int team, boolean cpu) {
		this.cpu[team] = cpu;
	}

	// Places every unit at random on top of the terrain and starts the first turn with team 0.
	public void reset() {
		renderState = 0;
		this.winner = -1;
		for (int t = 0; t < this.teamCount; t++) {
			// Every team starts the match on weapon 2.
			this.weapon[t] = 2;
			this.nextUnit[t] = 0;
			for (int u = 0; u < this.unitsPerTeam; u++) {
				int[] unit = this.unitData[t][u];
				for (int i = 0; i < unit.length; i++) {
					unit[i] = 0;
				}
				unit[HEALTH] = FULL_HEALTH;
				unit[FACING] = Resources.nextRandom(2);
				// -256 of a 4096-step turn is 22.5 degrees upward.
				unit[AIM] = -256;
				placeUnit(unit);
			}
		}
		this.currentTeam = 0;
		this.currentUnit = 0;
		startTurn();
	}

	/**
	 * Drops the unit from the top of a random column onto the first land, away from water and
	 * from other units. After 64 failed tries it takes the last surface found.
	 */
	void placeUnit(int[] unit) {
		int x = 512;
		int y = 0;
		for (int tries = 0; tries < 64; tries++) {
			x = 32 + Resources.nextRandom(960);
			y = dropY(x, Display.waterLevel);
			// Accepts a surface at least 16 px above the water with no live unit's centre within
			// 32 px (1024 is 32 squared) of this unit's centre.
			if (y < Display.waterLevel - 16 && isFree(x, y - 8, 1024)) {
				break;
			}
		}
		unit[X] = x << 16;
		unit[Y] = y << 16;
	}

	// The last free row over the first land in column x, searched from the top down to bottom.
	static int dropY(int x, int bottom) {
		int y = 0;
		// y stops at bottom when the column has no land above it, so callers compare the result
		// with bottom to tell the cases apart.
		while (y < bottom && !Resources.teamManager.isBlocked(x, y + 1)) {
			y++;
		}
		return y;
	}

	public int getTeamCount() {
		return this.teamCount;
	}

	/**
	 * The team's health in quarters, rounded up, so 0 only when every unit is gone. Health crates
	 * can lift it past full; the HUD bar holds no more than 4.
	 */
	public int getTeamIcon(int team) {
		int sum = 0;
		for (int u = 0; u < this.unitsPerTeam; u++) {
			sum += this.unitData[team][u][HEALTH];
		}
		int total = this.unitsPerTeam * FULL_HEALTH;
		// Rounds up. Two units of 100 with 1 health left give (4 + 199) / 200 = 1, not 0; at full
		// health, (800 + 199) / 200 = 4.
		return Math.min(4, (sum * 4 + total - 1) / total);
	}

	public int getSpawnX() {
		return this.unitData[this.currentTeam][this.currentUnit][X] >> 16;
	}

	public int getSpawnY() {
		return this.unitData[this.currentTeam][this.currentUnit][Y] >> 16;
	}

	/**
	 * Aim, charge and fire for the current unit, the weapon panel on the right soft key, and the
	 * computer teams. Runs in Display states 0 and 1.
	 */
	public void update() {
		// The soft key is consumed on every call before any early return, so a press made in
		// another state or after the match is dropped rather than kept.
		boolean panelKey = Resources.consumeRightSoftKey();
		if (renderState != 0 || this.teamCount == 0) {
			return;
		}
		int[] unit = this.unitData[this.currentTeam][this.currentUnit];
		if (Resources.teamManager.isLaunchReady()) {
			int type = Resources.teamManager.consumeSelection();
			// 9, 5, 11 and 13 go on to the cursor and 17 ends the turn inside BattleController.
			if (type != 9 && type != 5 && type != 11 && type != 13 && type != 17) {
				this.weapon[this.currentTeam] = type;
			}
		}
		// A type with a count of 0 falls back to weapon 2. Any other count, including a negative
		// one, keeps the choice.
		if (BattleController.unitCounts[this.currentTeam][this.weapon[this.currentTeam]][0] == 0) {
			this.weapon[this.currentTeam] = 2;
		}
		// canAct requires a live unit that has not acted, stands on the ground, has no pending
		// turn end and is not busy.
		boolean canAct = unit[DEAD] == 0 && unit[ACTED] == 0 && unit[AIR] == 0 && this.turnEndDelay == 0
				&& this.mode == 0;
		// A computer team never reads keys, and it searches only in game state 1.
		if (this.cpu[this.currentTeam]) {
			if (canAct && Resources.landscape.gameState == 1) {
				cpuTurn(unit);
			}
			return;
		}
		if (panelKey && canAct && !this.charging) {
			Resources.teamManager.openPanel(this.currentUnit);
		}
		// Tracking the fire key while the unit cannot act keeps a key held through a panel or a
		// flight from firing on the first free frame.
		if (Resources.teamManager.isPhaseActive() || !canAct || Resources.landscape.gameState != 1) {
			this.aimActive = false;
			this.fireWasHeld = Resources.landscape.fireHeld;
			return;
		}
		this.aimActive = true;
		if (!this.charging) {
			if (Resources.landscape.upHeld) {
				// 32 per frame takes 32 frames to turn from level to straight up or down.
				unit[AIM] = Math.max(-1024, unit[AIM] - 32);
			}
			if (Resources.landscape.downHeld) {
				unit[AIM] = Math.min(1024, unit[AIM] + 32);
			}
		}
		setCrosshair(unit);
		int type = this.weapon[this.currentTeam];
		boolean fire = Resources.landscape.fireHeld;
		// Only the frame on which the key goes down counts. Charged types start a power charge
		// instead of firing.
		if (fire && !this.fireWasHeld && !this.charging) {
			if (BattleController.isCharged(type)) {
				this.charging = true;
				Resources.landscape.startCharge();
			} else if (type != 4 && type != 15 && type != 16) {
				fire(unit, type, 0);
			}
		} else if (this.charging && (!fire || Resources.landscape.getPower() >= 200)) {
			Resources.landscape.markReleased();
			int power = Resources.landscape.getPower();
			Resources.landscape.releaseCharge();
			this.charging = false;
			fire(unit, type, power);
		}
		this.fireWasHeld = fire;
	}

	int aimAngle(int[] unit) {
		// Facing right, the elevation is used as the angle. Facing left, it is mirrored about
		// 2048, half a turn, so AIM -256 gives 3840 facing right and 2304 facing left.
		if (unit[FACING] == 1) {
			return unit[AIM] & 4095;
		}
		return 2048 - unit[AIM] & 4095;
	}

	void setCrosshair(int[] unit) {
		int angle = aimAngle(unit);
		// The crosshair sits 40 px from the unit's centre along the aim. The table values are
		// 16.16, hence the shift by 16.
		this.offsetX = Display.cosTable[angle] * 40 >> 16;
		this.offsetY = Display.sinTable[angle] * 40 >> 16;
	}

	/**
	 * Launches from 16 px along the aim from the unit's centre, so the shot does not start inside
	 * the unit. Instant types 12 and 14 stay in state 1; everything else flies in state 2.
	 */
	void fire(int[] unit, int type, int power) {
		int angle = aimAngle(unit);
		int x = (unit[X] >> 16) + (Display.cosTable[angle] * 16 >> 16);
		int y = (unit[Y] >> 16) - 8 + (Display.sinTable[angle] * 16 >> 16);
		this.aimActive = false;
		this.delayFrames = 0;
		// Type 14 leaves the unit free to act again in the same turn.
		if (type != 14) {
			unit[ACTED] = 2;
		}
		Resources.teamManager.launchUnit(type, x, y, angle, power);
		if (type != 12 && type != 14) {
			Resources.landscape.onHit(x, y, power, 0, 0);
		}
	}

	/**
	 * Spreads the search over frames: each call simulates eight candidate shots (type, elevation,
	 * power) towards the nearest enemy unit and keeps the one that lands closest. Once all are
	 * tried and the thinking delay is over, it fires the best.
	 */
	void cpuTurn(int[] unit) {
		int ux = unit[X] >> 16;
		int uy = unit[Y] >> 16;
		// Step 0 runs once per turn, since startTurn resets cpuStep. It picks the nearest live
		// enemy by x plus y distance and turns the unit to face it.
		if (this.cpuStep == 0) {
			this.cpuBest = Integer.MAX_VALUE;
			this.cpuType = 2;
			this.cpuAim = -512;
			this.cpuPower = 100;
			int best = Integer.MAX_VALUE;
			for (int t = 0; t < this.teamCount; t++) {
				for (int u = 0; u < this.unitsPerTeam; u++) {
					int[] other = this.unitData[t][u];
					if (t == this.currentTeam) {
						continue;
					}
					int d = Math.abs((other[X] >> 16) - ux) + Math.abs((other[Y] >> 16) - uy);
					if (other[DEAD] == 0 && d < best) {
						best = d;
						this.targetX = other[X] >> 16;
						// The target is 8 px above the feet, the unit's centre.
						this.targetY = (other[Y] >> 16) - 8;
					}
				}
			}
			unit[FACING] = this.targetX > ux ? 1 : 0;
		}
		// 128 candidates per type (16 elevations times 8 powers) make 384 in all. At 8 a frame the
		// search takes 48 frames.
		int total = CPU_TYPES.length * 128;
		for (int n = 0; n < 8 && this.cpuStep < total; n++, this.cpuStep++) {
			// Bits 7 and up pick the type, bits 3 to 6 the elevation from -960 to 480 in steps of
			// 96, and bits 0 to 2 the power from 60 to 200 in steps of 20.
			int type = CPU_TYPES[this.cpuStep >> 7];
			// A type with no ammo is skipped, but the step still advances.
			if (BattleController.unitCounts[this.currentTeam][type][0] == 0) {
				continue;
			}
			unit[AIM] = -960 + (this.cpuStep >> 3 & 15) * 96;
			int power = 60 + (this.cpuStep & 7) * 20;
			int angle = aimAngle(unit);
			int x = ux + (Display.cosTable[angle] * 16 >> 16);
			int y = uy - 8 + (Display.sinTable[angle] * 16 >> 16);
			// A shot that simulateShot rejects is not scored.
			if (!Resources.teamManager.simulateShot(x, y, angle, power, type)) {
				continue;
			}
			int sx = Resources.teamManager.simX;
			int sy = Resources.teamManager.simY;
			int dx = sx - this.targetX;
			int dy = sy - this.targetY;
			int score = dx * dx + dy * dy;
			// A candidate is kept only if it lands closer than the best so far and not within 64
			// px (4096 is 64 squared) of the team's own units.
			if (score < this.cpuBest && isFree(sx, sy, 4096, this.currentTeam)) {
				this.cpuBest = score;
				this.cpuType = type;
				this.cpuAim = unit[AIM];
				this.cpuPower = power;
			}
		}
		// While the search runs, the crosshair shows the best aim found so far.
		unit[AIM] = this.cpuAim;
		setCrosshair(unit);
		this.aimActive = true;
		// Fires only after the whole search and the thinking delay. If no candidate scored, the
		// start values are fired: type 2, aim -512, power 100.
		if (this.cpuStep >= total && this.delayFrames == 0) {
			this.weapon[this.currentTeam] = this.cpuType;
			fire(unit, this.cpuType, this.cpuPower);
		}
	}

	/**
	 * Runs in every Display state: unit physics, walking and jumping while lockCamera is set, the
	 * turn clock and the hand-over to the next team.
	 */
	public void tickCamera() {
		this.tick++;
		if (this.teamCount == 0) {
			return;
		}
		// delayFrames and mode count down every frame in every state.
		if (this.delayFrames > 0) {
			this.delayFrames--;
		}
		if (this.mode > 0) {
			this.mode--;
		}
		if (renderState == 0) {
			walk(this.unitData[this.currentTeam][this.currentUnit]);
		}
		// resting stays true only if every unit is on the ground or sunk.
		boolean resting = true;
		for (int t = 0; t < this.teamCount; t++) {
			for (int u = 0; u < this.unitsPerTeam; u++) {
				if (!moveUnit(t, u)) {
					resting = false;
				}
			}
		}
		if (renderState != 0) {
			return;
		}
		// While the turn ends, the clock is zeroed and a running charge is dropped. The delay
		// counts down only while all units rest, or once idleTimer has run out.
		if (this.turnEndDelay > 0) {
			this.turnTime = 0;
			this.aimActive = false;
			if (this.charging) {
				this.charging = false;
				Resources.landscape.releaseCharge();
			}
			if (resting || this.idleTimer <= 0) {
				this.turnEndDelay--;
				if (this.turnEndDelay == 0) {
					nextTurn();
				}
			} else {
				this.idleTimer--;
			}
		} else if (this.delayFrames == 0 && Resources.landscape.gameState <= 1) {
			this.turnFrames++;
			if (this.turnFrames >= 20) {
				this.turnFrames = 0;
				this.turnTime--;
				if (this.turnTime >= 0 && this.turnTime < 5) {
					Resources.playSound(2);
				}
			}
		}
	}

	/**
	 * Walks 1 px per frame on 4/6, climbing or descending up to 4 px; 7 and 9 jump to the left
	 * and right, as a backflip when the unit faces the other way.
	 */
	void walk(int[] unit) {
		boolean jump = Resources.landscape.fire7Held || Resources.landscape.fire9Held;
		// Only a live, grounded, idle unit of a player team walks, and only while lockCamera is
		// set. The jump key state is still recorded, so a key held through cannot jump later.
		if (!lockCamera || this.cpu[this.currentTeam] || unit[DEAD] != 0 || unit[AIR] != 0 || this.mode > 0
				|| this.turnEndDelay > 0 || this.charging || Resources.teamManager.isPhaseActive()) {
			this.jumpWasHeld = jump;
			return;
		}
		int x = unit[X] >> 16;
		int y = unit[Y] >> 16;
		if (jump && !this.jumpWasHeld) {
			int dir = Resources.landscape.fire9Held ? 1 : 0;
			unit[AIR] = 1;
			unit[FRAME] = 0;
			// In normal gravity, jumping the way the unit faces is a long jump of 2 px across and
			// 5 up per frame. Jumping the other way is a backflip of 1 across and 8 up that keeps
			// the facing.
			if (unit[FACING] == dir) {
				unit[POSE] = 1;
				unit[VX] = (dir == 1 ? 2 : -2) << 16;
				unit[VY] = -(5 << 16) * screenMode / 2;
			} else {
				unit[POSE] = 2;
				unit[VX] = (dir == 1 ? 1 : -1) << 16;
				unit[VY] = -(8 << 16) * screenMode / 2;
			}
			Resources.playSound(0);
		} else if (Resources.landscape.leftHeld != Resources.landscape.rightHeld) {
			int dir = Resources.landscape.rightHeld ? 1 : -1;
			unit[FACING] = dir > 0 ? 1 : 0;
			unit[FRAME]++;
			int nx = x + dir;
			int ny = y;
			// Steps up over at most 4 px of land and needs the pixel 12 px higher to be free. It
			// then settles down by at most 4 px; a deeper drop leaves the unit in the air for
			// moveUnit to drop.
			while (ny > y - 4 && Resources.teamManager.isBlocked(nx, ny)) {
				ny--;
			}
			if (!Resources.teamManager.isBlocked(nx, ny) && !Resources.teamManager.isBlocked(nx, ny - 12)) {
				while (ny < y + 4 && !Resources.teamManager.isBlocked(nx, ny + 1)) {
					ny++;
				}
				unit[X] = nx << 16;
				unit[Y] = ny << 16;
			}
		}
		this.jumpWasHeld = jump;
	}

	/**
	 * Moves one unit a frame: resting units start to fall when the ground goes, airborne ones fall
	 * under BattleController.gravity and stop at terrain. Reaching the water sinks the unit.
	 * Returns true when the unit is at rest.
	 */
	boolean moveUnit(int team, int index) {
		int[] unit = this.unitData[team][index];
		// A sunk unit is out of play and counts as resting.
		if (unit[DEAD] == 2) {
			return true;
		}
		// The 15-frame death strip advances until it reaches the grave.
		if (unit[DEAD] == 1 && unit[FRAME] < 15) {
			unit[FRAME]++;
		}
		int x = unit[X] >> 16;
		int y = unit[Y] >> 16;
		// A unit buried by a girder or a fill is lifted out, up to 16 px.
		for (int i = 0; i < 16 && Resources.teamManager.isBlocked(x, y); i++) {
			y--;
			unit[Y] = y << 16;
		}
		if (unit[AIR] == 0) {
			// A grounded unit rests while the pixel under its feet is land; otherwise it starts to
			// fall from a standstill.
			if (Resources.teamManager.isBlocked(x, y + 1)) {
				return true;
			}
			unit[AIR] = 1;
			unit[VX] = 0;
			unit[VY] = 0;
		}
		unit[VY] -= BattleController.gravity;
		if (unit[DEAD] == 0) {
			unit[FRAME]++;
		}
		int nx = unit[X] + unit[VX];
		int ny = unit[Y] + unit[VY];
		int tx = nx >> 16;
		int ty = ny >> 16;
		// steps is the longer axis of the move in pixels, so a move of 3 px across and 6 down
		// takes 6 steps.
		int steps = Math.max(Math.abs(tx - x), Math.abs(ty - y));
		// Walks the path a pixel at a time and stops on the last free pixel before terrain.
		for (int i = 1; i <= steps; i++) {
			if (Resources.teamManager.isBlocked(x + (tx - x) * i / steps, y + (ty - y) * i / steps)) {
				nx = x + (tx - x) * (i - 1) / steps << 16;
				ny = y + (ty - y) * (i - 1) / steps << 16;
				// A landing needs downward speed and land right under the stopping point; hitting
				// a ceiling only stops the rise. The punch and teleport poses survive a landing so
				// their animations can finish.
				if (unit[VY] > 0 && Resources.teamManager.isBlocked(nx >> 16, (ny >> 16) + 1)) {
					unit[AIR] = 0;
					unit[VY] = 0;
					if (unit[POSE] != 5 && unit[POSE] != 6) {
						unit[POSE] = 0;
					}
				} else if (unit[VY] < 0) {
					unit[VY] = 0;
				}
				unit[VX] = 0;
				break;
			}
		}
		unit[X] = nx;
		unit[Y] = ny;
		// Water is checked after the move, so a unit thrown into it sinks in the same frame.
		if ((ny >> 16) >= Display.waterLevel) {
			unit[DEAD] = 2;
			unit[AIR] = 0;
			// Only a unit that still had health counts as lost; a unit that is already dead sinks
			// silently.
			if (unit[HEALTH] > 0) {
				unit[HEALTH] = 0;
				Resources.playSound(4);
				unitLost(team, index);
			}
			return true;
		}
		return unit[AIR] == 0;
	}

	// The current unit's own loss ends its turn unless a shot is still in flight.
	void unitLost(int team, int index) {
		if (team == this.currentTeam && index == this.currentUnit && this.turnEndDelay == 0
				&& Resources.landscape.gameState != 2 && renderState == 0) {
			this.unitData[team][index][ACTED] = 2;
			// 16 frames of rest before the turn passes.
			this.turnEndDelay = 16;
		}
	}

	/**
	 * The turn goes to the next team that still has a live unit, and within it to the next live
	 * unit. With at most one team left the match ends.
	 */
	void nextTurn() {
		int alive = 0;
		int team = -1;
		for (int t = 0; t < this.teamCount; t++) {
			if (getTeamIcon(t) > 0) {
				alive++;
				team = t;
			}
		}
		// When no team is left, team stays -1 and so does winner.
		if (alive <= 1) {
			renderState = 1;
			this.winner = team;
			this.aimActive = false;
			int unit = 0;
			// Looks for the first unit of the winning team that is not dead, for the camera.
			while (team >= 0 && this.unitData[team][unit][DEAD] != 0) {
				unit++;
			}
			// The camera stays put (text 48) when no player team is left.
			Resources.landscape.startCameraMove(team < 0 || this.cpu[team], team, unit);
			return;
		}
		// Teams whose health adds up to 0 are skipped. At least two teams still have health here,
		// so the loop ends.
		do {
			this.currentTeam = (this.currentTeam + 1) % this.teamCount;
		} while (getTeamIcon(this.currentTeam) == 0);
		// nextUnit is also moved past each dead unit, so the rotation keeps its order.
		do {
			this.currentUnit = this.nextUnit[this.currentTeam];
			this.nextUnit[this.currentTeam] = (this.currentUnit + 1) % this.unitsPerTeam;
		} while (this.unitData[this.currentTeam][this.currentUnit][DEAD] != 0);
		startTurn();
		Resources.landscape.focusOn(getSpawnX(), getSpawnY(), 16);
	}

	void startTurn() {
		int[] unit = this.unitData[this.currentTeam][this.currentUnit];
		unit[ACTED] = 0;
		this.nextUnit[this.currentTeam] = (this.currentUnit + 1) % this.unitsPerTeam;
		this.turnEndDelay = 0;
		// The hand-over waits at most 128 frames for units that are still moving.
		this.idleTimer = 128;
		this.turnTime = TURN_SECONDS;
		this.turnFrames = 0;
		this.mode = 0;
		this.cpuStep = 0;
		this.charging = false;
		this.aimActive = false;
		// A panel left open, or a choice or cursor tool left pending, by a turn that ran out
		// belongs to that turn.
		BattleController.phase = 0;
		BattleController.launchReady = false;
		BattleController.transitionPending = false;
		Resources.landscape.releaseCharge();
		// A new wind is drawn for every turn.
		Resources.landscape.setWind(Resources.nextRandom(201) - 100);
		setCrosshair(unit);
	}

	/**
	 * Draws every unit, its health in the team colour, the arrow over the current unit at the
	 * start of its turn and the crosshair while it aims.
	 */
	public void stepWorld() {
		// Health numbers are drawn in the team's colour font, in team order: red, green, yellow,
		// cyan.
		int[] fonts = { Resources.gameFontRed, Resources.gameFontGreen, Resources.gameFontYellow,
				Resources.gameFontCyan };
		for (int t = 0; t < this.teamCount; t++) {
			for (int u = 0; u < this.unitsPerTeam; u++) {
				int[] unit = this.unitData[t][u];
				int x = unit[X] >> 16;
				int y = unit[Y] >> 16;
				if (unit[DEAD] == 2) {
					continue;
				}
				if (unit[DEAD] == 1) {
					if (unit[FRAME] < 15) {
						Resources.spriteLoader.drawSpriteFrame(this.teamSprites[t][S_DEATH], x, y, unit[FRAME], unit[FACING]);
					} else {
						Resources.spriteLoader.drawSpriteFrame(Resources.ripSprite, x, y, 0, 0);
					}
					continue;
				}
				boolean current = t == this.currentTeam && u == this.currentUnit && renderState == 0;
				int kind = S_MOVE;
				int frame = 0;
				if (renderState != 0 && t == this.winner) {
					kind = S_WIN;
					// The winner loops its 16-frame victory animation.
					frame = this.tick & 15;
				} else if (current && this.mode > 0 && unit[POSE] == 6) {
					kind = S_TELEPORT;
					frame = 15 - this.mode;
				} else if (current && this.mode > 0 && unit[POSE] == 5) {
					kind = S_PUNCH;
					frame = 15 - this.mode;
				} else if (unit[AIR] != 0 && unit[POSE] > 0 && unit[POSE] < 5) {
					kind = unit[POSE] == 1 ? S_JUMP : unit[POSE] == 2 ? S_BACKFLIP : unit[POSE] == 3 ? S_BIGHIT
							: S_JETPACK;
					// The knock-back strip loops every 18 frames; the other strips stop on frame
					// 15.
					frame = unit[POSE] == 3 ? unit[FRAME] % 18 : Math.min(unit[FRAME], 15);
				} else if (current && this.aimActive) {
					switch (this.weapon[t]) {
					case 1:
						kind = S_TIMEFRAG;
						break;
					case 2:
						kind = S_AIM;
						break;
					case 3:
						kind = S_LASER;
						break;
					case 7:
						kind = S_SHEEP;
						break;
					case 8:
						kind = S_CLUSTER;
					}
					if (kind != S_MOVE) {
						// Maps AIM from -1024 to 1024 onto the strip, using 17 frames for the
						// rocket and laser strips and 15 for the rest. AIM 0 with the rocket aim
						// gives 1024 * 17 >> 11 = 8.
						frame = (unit[AIM] + 1024) * (kind == S_AIM || kind == S_LASER ? 17 : 15) >> 11;
					}
				} else if (current && (Resources.landscape.leftHeld || Resources.landscape.rightHeld)) {
					frame = unit[FRAME] & 15;
				}
				Resources.spriteLoader.drawSpriteFrame(this.teamSprites[t][kind], x, y, frame, unit[FACING]);
				Resources.spriteLoader.drawNumberRelative(unit[HEALTH], x, y - 34, fonts[t]);
				if (current && this.delayFrames > 0) {
					// The arrow bobs up and down by 0 to 7 px, moving every second frame.
					Resources.spriteLoader.drawSpriteFrame(Resources.arrowSpriteIndex, x, y - 40 - (this.tick >> 1 & 7), 0, 0);
				}
				if (current && this.aimActive) {
					Resources.spriteLoader.drawSpriteFrame(Resources.crosshairSpriteIndex, x + this.offsetX, y - 8 + this.offsetY + 9, 0, 0);
				}
			}
		}
	}

	public int getTurnTime() {
		return this.turnTime;
	}

	public int getSpriteIndex() {
		return this.weapon[this.currentTeam];
	}

	// The position of the unit of the team, the target that startCameraMove was given.
	public int getTargetX(int team, int unit) {
		return this.unitData[team][unit][X] >> 16;
	}

	public int getTargetY(int team, int unit) {
		return this.unitData[team][unit][Y] >> 16;
	}

	/**
	 * Restarts the turn clock at the given seconds when the camera reaches a unit that has not
	 * acted yet.
	 */
	public void setDelay(int seconds) {
		// Ignored once the unit has acted or the turn is ending, so the clock cannot restart in
		// the middle of an action.
		if (renderState == 0 && this.turnEndDelay == 0
				&& this.unitData[this.currentTeam][this.currentUnit][ACTED] == 0) {
			this.turnTime = seconds;
			this.turnFrames = 0;
		}
	}

	// True when no live unit's centre lies within the squared distance r2 of the point.
	public boolean isFree(int x, int y, int r2) {
		return isFree(x, y, r2, -1);
	}

	// The same for the units of one team, or of every team for -1.
	boolean isFree(int x, int y, int r2, int team) {
		for (int t = 0; t < this.teamCount; t++) {
			for (int u = 0; u < this.unitsPerTeam; u++) {
				int[] unit = this.unitData[t][u];
				int dx = (unit[X] >> 16) - x;
				// The distance is measured from each unit's centre, 8 px above its feet.
				int dy = (unit[Y] >> 16) - 8 - y;
				if (unit[DEAD] == 0 && (team < 0 || t == team) && dx * dx + dy * dy < r2) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Type 12: the current unit punches the units just in front of it (30 damage each, thrown up
	 * and forward), and the turn ends.
	 */
	public void useInstantItem() {
		int[] unit = this.unitData[this.currentTeam][this.currentUnit];
		// The punch reaches 12 px ahead at body height, taking units within 10 px across and 12 px
		// up or down. Each one is thrown 4 px a frame forward and 8 px up.
		int dir = unit[FACING] == 1 ? 1 : -1;
		int x = (unit[X] >> 16) + dir * 12;
		int y = (unit[Y] >> 16) - 8;
		unit[POSE] = 5;
		this.mode = 16;
		Resources.playSound(8);
		for (int t = 0; t < this.teamCount; t++) {
			for (int u = 0; u < this.unitsPerTeam; u++) {
				int[] other = this.unitData[t][u];
				if (other != unit && other[DEAD] == 0 && Math.abs((other[X] >> 16) - x) <= 10
						&& Math.abs((other[Y] >> 16) - 8 - y) <= 12) {
					hurt(t, u, 30, dir * 4 << 16, -8 << 16);
				}
			}
		}
		// The punch ends the turn after 32 frames of rest.
		this.turnEndDelay = 32;
	}

	/**
	 * Type 14: throws the current unit along the given direction (16.16 cosine and sine) at 12 px
	 * a frame. The turn goes on.
	 */
	public void setAimDirection(int cos, int sin) {
		int[] unit = this.unitData[this.currentTeam][this.currentUnit];
		// cos and sin are 16.16 unit values, so times 12 gives 12 px a frame in 16.16.
		unit[VX] = cos * 12;
		unit[VY] = sin * 12;
		unit[AIR] = 1;
		unit[POSE] = 4;
		unit[FRAME] = 0;
		unit[Y] -= 1 << 16;
	}

	// Teleports the current unit to a free point; it drops from there and the turn ends.
	public void moveUnitTo(int x, int y) {
		int[] unit = this.unitData[this.currentTeam][this.currentUnit];
		unit[X] = x << 16;
		unit[Y] = y << 16;
		unit[VX] = 0;
		unit[VY] = 0;
		unit[AIR] = 1;
		unit[POSE] = 6;
		// The teleport counts as the turn's action.
		unit[ACTED] = 2;
		this.mode = 16;
		this.turnEndDelay = 32;
		Resources.playSound(7);
	}

	// Puts the current unit at the point and gives it the speed (16.16).
	public void pushUnit(int x, int y, int vx, int vy) {
		int[] unit = this.unitData[this.currentTeam][this.currentUnit];
		unit[X] = x << 16;
		unit[Y] = y << 16;
		unit[VX] = vx;
		unit[VY] = vy;
		unit[AIR] = 1;
		unit[POSE] = 4;
		unit[FRAME] = 0;
	}

	/**
	 * Counts the live units whose body (12 px wide, from 16 px above the feet to 2 px below)
	 * holds the point, leaving out unit index of team; -1, -1 leaves out none.
	 */
	public int countUnitsAt(int team, int index, int x, int y) {
		int count = 0;
		for (int t = 0; t < this.teamCount; t++) {
			for (int u = 0; u < this.unitsPerTeam; u++) {
				int[] unit = this.unitData[t][u];
				int dy = (unit[Y] >> 16) - y;
				if (unit[DEAD] == 0 && (t != team || u != index) && Math.abs((unit[X] >> 16) - x) <= 6
						&& dy >= -2 && dy <= 16) {
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * A blast of radius r reaches units whose centre is within r + 16 px. The damage falls
	 * linearly from 2r at the centre to 0 at the edge, and the unit is thrown away from the
	 * centre at up to 8 px a frame, plus 3 px upward.
	 */
	public void damageUnits(int x, int y, int r) {
		int reach = r + 16;
		for (int t = 0; t < this.teamCount; t++) {
			for (int u = 0; u < this.unitsPerTeam; u++) {
				int[] unit = this.unitData[t][u];
				int dx = (unit[X] >> 16) - x;
				int dy = (unit[Y] >> 16) - 8 - y;
				// The whole-pixel distance from the blast to the unit's centre.
				int d = (int) Math.sqrt(dx * dx + dy * dy);
				if (unit[DEAD] == 0 && d < reach) {
					// The angle runs from the blast to the unit, so the throw points away from the
					// blast.
					int angle = SpriteRenderer.atan2Fixed(dx, dy) & 4095;
					// With r 24 the reach is 40. A unit 20 px away takes 2 * 24 * 20 / 40 = 24
					// damage and is thrown at 20 * 8 / 40 = 4 px a frame.
					int speed = (reach - d) * 8 / reach;
					hurt(t, u, 2 * r * (reach - d) / reach, Display.cosTable[angle] * speed,
							Display.sinTable[angle] * speed - (3 << 16));
				}
			}
		}
	}

	// Takes health and throws the unit; with no health left it dies where it lands.
	void hurt(int team, int index, int damage, int vx, int vy) {
		int[] unit = this.unitData[team][index];
		// Health floors at 0, because the death check below needs exactly 0.
		unit[HEALTH] = Math.max(0, unit[HEALTH] - damage);
		unit[VX] = vx;
		unit[VY] = vy;
		unit[AIR] = 1;
		unit[POSE] = 3;
		unit[FRAME] = 0;
		Resources.playSound(9);
		if (unit[HEALTH] == 0) {
			unit[DEAD] = 1;
			unitLost(team, index);
		}
	}
}
