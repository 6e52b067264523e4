/*
 * Runs the single active projectile or placed item for a turn, plus an item-selection panel and a
 * background particle show. launchUnit sets up the motion state. step then advances it once per
 * tick in 16.16 fixed point and uses traceClearPath to find terrain contact. detonate, settleAt,
 * awaitClear or relocate hand the turn back through Resources.landscape and Resources.renderer.
 * simulateShot drives the same launchUnit/step path with the simulating flag set, so every ending
 * is written into simX/simY/simSucceeded instead of touching the game. Panel state and per-team
 * item counts are static, so every instance shares them.
 */
package com.torvato.novusapp;

import javax.microedition.lcdui.Graphics;

public final class BattleController {
	/**
	 * Item type of the current flight; step, render and detonate all branch on it, and
	 * getBlastRadius maps it to a damage radius.
	 */
	int unitType;
	/**
	 * Integer pixel position, kept equal to posX >> 16 and posY >> 16 except where a branch pins
	 * it to a hold or explode point.
	 */
	int screenX;
	int screenY;
	/**
	 * Launch power from the caller; only power-bar types use it, as a multiplier on the angle
	 * tables.
	 */
	int speed;
	/**
	 * Ticks left before timed types go off; step counts it down and render shows it as a countdown
	 * number.
	 */
	int lifetime;
	/**
	 * Per-tick velocity in 16.16 fixed point, so 65536 means one pixel per tick.
	 */
	int velX;
	int velY;
	/**
	 * Position in 16.16 fixed point; step adds velX/velY to it each tick.
	 */
	int posX;
	int posY;
	/**
	 * step subtracts this from velY, and since it equals -65536 each tick adds one pixel per tick
	 * of downward speed (y grows toward the floor at 511). From rest, velY reads 65536, 131072,
	 * 196608 after three ticks.
	 */
	static int gravity = 0xffff0000;
	/**
	 * Set once a type-8 item has split into shards; from then on step only moves the shards.
	 */
	boolean exploded = false;
	/**
	 * Four shards for type 8. Each row holds x and y (16.16), vx and vy, a live value (60 while
	 * flying, -1 once spent), an animation frame 0..15, and the previous x and y for the contact
	 * trace.
	 */
	int shards[][] = new int[4][8];
	int explodeX;
	int explodeY;
	/**
	 * Panel state shared by every instance: 0 closed, 1 sliding in, 2 open, 3 sliding out.
	 */
	static int phase = 0;
	int selected = 0;
	/**
	 * Set when the player confirms a cell in the panel; consumeSelection clears it.
	 */
	static boolean launchReady = false;
	/**
	 * Set together with nextPhase when a closing panel leaves type 9, 5, 11 or 13 chosen, so code
	 * elsewhere can switch mode.
	 */
	public static boolean transitionPending = false;
	/**
	 * Destination passed to moveUnitTo when type 9 is launched.
	 */
	public static int targetX;
	public static int targetY;
	public static int nextPhase;
	/**
	 * Edge-detection flags for the panel: Held is set while a key is down, and Released fires once
	 * after it comes back up, so one press moves the cursor one cell.
	 */
	static boolean keyLeftHeld = false;
	static boolean keyRightHeld = false;
	static boolean keyUpHeld = false;
	static boolean keyDownHeld = false;
	static boolean keyFireHeld = false;
	static boolean keyLeftReleased = false;
	static boolean keyRightReleased = false;
	static boolean keyUpReleased = false;
	static boolean keyDownReleased = false;
	static boolean keyFireReleased = false;
	/**
	 * Grey level of an idle panel cell; selectable cells use it for their green and blue parts.
	 */
	int shade = 128;
	int col;
	int row;
	int panelX;
	int slideX;
	int drawX;
	int drawY;
	int slideSpeed;
	/**
	 * Panel cell side in pixels; cells are laid out on a 30-pixel pitch (cellSize + 2).
	 */
	int cellSize = 28;
	/**
	 * Cursor in buttonGrid: selRow is the first index, drawn left to right, and selCol the second,
	 * drawn top to bottom.
	 */
	int selRow;
	int selCol;
	int cellState;
	/**
	 * For item type t, entry t-1 is the value handed to BannerPanel.addPoint and drawShadowedText
	 * to label the selected cell.
	 */
	public static int[] unitNames = new int[] { 77, 75, 78, 95, 88, 91, 81, 92, 84, 96,
			87, 83, 93, 94, 118, 98, 85 };
	/**
	 * Item type behind each panel cell, indexed [selRow][selCol]; a 0 entry would be drawn empty
	 * and could not be chosen.
	 */
	static int[][] buttonGrid = {
			{ 2, 1, 14, 13 },
			{ 5, 3, 7, 4 },
			{ 6, 12, 8, 16 },
			{ 15, 9, 11, 17 }, };
	/**
	 * Remaining count per team (first index, 0..3) and item type (second, 0..24). Zero disables a
	 * cell; a negative count stays non-zero after each decrement, so that item never runs out.
	 */
	static int[][][] unitCounts = new int[4][25][1];
	/**
	 * Up to 16 large-explosion effects: x, y and a stage counter, where stage -1 marks a free
	 * slot.
	 */
	int[][] effects = new int[16][4];
	int effectIndex;
	/**
	 * Item types the particle show picks from at random; type 2 appears twice, so it comes up
	 * about twice as often as the others.
	 */
	public static int[] spawnTypes = { 2, 8, 1, 11, 22, 2, 7, };
	/**
	 * Sixteen background particles, each row laid out by the SLOT_* indices below; x, y, vx and vy
	 * are 16.16 fixed point.
	 */
	public static int[][] particles = new int[16][8];
	public static int SLOT_TYPE = 0;
	public static int SLOT_X = 1;
	public static int SLOT_Y = 2;
	public static int SLOT_VX = 3;
	public static int SLOT_VY = 4;
	public static int SLOT_FRAME = 5;
	public static int SLOT_TIMER = 6;
	int particle;
	int spawnType;
	/**
	 * Added to each particle's vy every tick: half a pixel per tick, half the pull of the main
	 * flight.
	 */
	int particleGravity = 32768;
	/**
	 * Five falling bombs for type 5: x, y, an unused column, fall speed in pixels per tick, and
	 * animation frame 0..2, with -1 once the bomb has hit.
	 */
	int[][] soldiers = new int[5][5];
	int soldier;
	int cellX;
	int cellY;
	boolean soldiersIdle;
	int originX;
	int originY;
	int prevX;
	int prevY;
	int frame;
	int facing;
	/**
	 * Which axis the last bounce test found blocked; when neither is set, the hit is treated as a
	 * corner and both velocity parts flip.
	 */
	boolean blockedX;
	boolean blockedY;
	int deltaX, deltaY;
	/**
	 * Contact point saved when a mine-like type lands; later ticks wait there, since each trace
	 * overwrites resultX/resultY.
	 */
	int holdX;
	int holdY;
	/**
	 * True once a type 6, 20 or 22 item has landed and is only waiting for the turn to end.
	 */
	boolean arrived = false;
	int shardIdx;
	boolean anyShardAlive;
	int blastRadius;
	/**
	 * Scratch state for traceClearPath's line walk; it is shared fields, not locals, so a trace
	 * must finish before the next one starts.
	 */
	int lineX;
	int lineXPrev;
	int lineY;
	int lineYPrev;
	int scanY;
	int scanX;
	int stepDirX;
	int stepDirY;
	int slope;
	int steps;
	int stepCount;
	boolean startBlocked;
	int lastFreeX;
	int lastFreeY;
	int scanStepX;
	int scanStep;
	/**
	 * How far, in pixels, a trace that starts inside blocked ground looks in each of the four
	 * directions for a free pixel.
	 */
	int searchRadius = 48;
	int distUp;
	int distDown;
	int distLeft;
	int distRight;
	/**
	 * Bits recording which trace path ran: 1 free start, 2 zero length, 4 vertical, 8 horizontal,
	 * 16 steep, 32 shallow, and 256/512 or 65536/131072 for the kind of vertical or horizontal
	 * crossing.
	 */
	int traceFlags = 0;

	/**
	 * Marks every effect slot free, then registers the particle types with optionsScreen once per
	 * landscape and stores the returned ids on Display for later spawn calls.
	 */
	public void loadSprites() {
		this.effectIndex = 0;
		while (this.effectIndex < this.effects.length) {
			this.effects[this.effectIndex][2] = -1;
			this.effectIndex += 1;
		}
		// spritesReady keeps the types from being added again on later calls, which would register
		// duplicates and replace the stored ids.
		if (!Resources.landscape.spritesReady) {
			Resources.optionsScreen.addType(7, 0, 8, 3, 142, 115, 93, 106,
					87, 70, 20);
			Display.blueId = Resources.optionsScreen.addType(7, 0,
					8, 3, 100, 100, 255, 50, 50, 175, 20);
			Display.yellowId = Resources.optionsScreen.addType(7, 0,
					8, 3, 255, 255, 0, 150, 150, 0, 20);
			Display.redId = Resources.optionsScreen.addType(7, 0,
					8, 3, 255, 60, 60, 100, 30, 30, 20);
			Display.smallBlastId = Resources.optionsScreen.addType(3, 0, 8,
					3, 192, 192, 192, 64, 64, 64, 20);
			Display.smokeId = Resources.optionsScreen.addType(3, 0, 8,
					3, 192, 192, 192, 64, 64, 64, 80);
			Resources.landscape.spritesReady = true;
		}
	}

	/**
	 * Claims the first free effect slot (stage below 0) and starts it at stage 0; when all 16
	 * slots are busy the request is dropped.
	 */
	public void spawnEffect(int x, int y) {
		this.effectIndex = 0;
		while (this.effectIndex < this.effects.length) {
			if (this.effects[this.effectIndex][2] < 0) {
				this.effects[this.effectIndex][0] = x;
				this.effects[this.effectIndex][1] = y;
				this.effects[this.effectIndex][2] = 0;
				break;
			} else {
				this.effectIndex += 1;
			}
		}
	}

	/**
	 * Advances and draws every active effect. A slot only advances when this runs, so effects
	 * freeze while nothing draws them.
	 */
	public void drawEffects(Graphics g) {
		try {
			this.effectIndex = 0;
			while (this.effectIndex < this.effects.length) {
				int stage = this.effects[this.effectIndex][2] >> 0;
				if (stage >= 0) {
					stage = this.effects[this.effectIndex][2];
					// Stage 1 also asks Display.explodeAt to act at the effect point, with 32 as
					// its third argument, once per effect.
					if (stage == 1) {
						Display.explodeAt(
								this.effects[this.effectIndex][0],
								this.effects[this.effectIndex][1], 32);
					}
					stage = this.effects[this.effectIndex][2] >> 0;
					// Stages 0, 1, 2 draw frames 0, 1, 2 and stages 3, 4, 5 draw 5 - stage, that
					// is 2, 1, 0, so the blast grows and then shrinks over six draws.
					if (stage < 3) {
						Resources.spriteLoader.drawSpriteTo(g,
								Resources.largeExplosionSprite,
								this.effects[this.effectIndex][0],
								this.effects[this.effectIndex][1] + 32,
								this.effects[this.effectIndex][2] >> 0, 0);
					} else {
						Resources.spriteLoader.drawSpriteTo(g,
								Resources.largeExplosionSprite,
								this.effects[this.effectIndex][0],
								this.effects[this.effectIndex][1] + 32,
								5 - (this.effects[this.effectIndex][2] >> 0), 0);
					}
					// After stage 5 is drawn the counter reaches 6 and the slot is freed for
					// spawnEffect.
					this.effects[this.effectIndex][2] += 1;
					stage = this.effects[this.effectIndex][2] >> 0;
					if (stage > 5) {
						this.effects[this.effectIndex][2] = -1;
					}
				}
				this.effectIndex += 1;
			}
		} catch (Exception err) {
			err.printStackTrace();
		}
	}

	/**
	 * One tick of the background show. Particles whose timer has run out are launched again, and
	 * the rest move with gravity. A particle whose timer runs out in flight leaves a
	 * large-explosion effect, and the optionsScreen system then updates.
	 */
	public void updateParticles() {
		this.particle = 0;
		while (this.particle < particles.length) {
			// A timer of 0 or less means free: the particle is launched again from a random x on
			// the line y = 352.
			if (particles[this.particle][SLOT_TIMER] <= 0) {
				particles[this.particle][SLOT_X] = Resources.nextRandom(480) << 16;
				// 23068672 is 352 << 16, so new particles start at pixel row 352.
				particles[this.particle][SLOT_Y] = 23068672;
				// Precedence makes this (-r) << 16: a random upward speed of r pixels per tick, so
				// r = 10 gives -655360.
				particles[this.particle][SLOT_VY] = -Resources.nextRandom(24) << 16;
				// Evaluated as (8 - r) << 15, in half-pixel units: r = 3 gives 5 << 15 = 163840,
				// which is 2.5 pixels per tick to the right.
				particles[this.particle][SLOT_VX] = 8 - Resources.nextRandom(16) << 15;
				this.spawnType = Resources.nextRandom(spawnTypes.length);
				particles[this.particle][SLOT_TYPE] = spawnTypes[this.spawnType];
				particles[this.particle][SLOT_FRAME] = 0;
				particles[this.particle][SLOT_TIMER] = Resources.nextRandom(100);
			} else {
				// Move first, then add gravity, so the new vy takes effect on the next tick.
				particles[this.particle][SLOT_X] += particles[this.particle][SLOT_VX];
				particles[this.particle][SLOT_Y] += particles[this.particle][SLOT_VY];
				particles[this.particle][SLOT_VY] += this.particleGravity;
				particles[this.particle][SLOT_TIMER] -= 1;
				// Expiry spawns the effect at the particle's point, shifted left 120 pixels to
				// match the drawing offset used in drawParticles.
				if (particles[this.particle][SLOT_TIMER] <= 0) {
					spawnEffect((particles[this.particle][SLOT_X] >> 16) - 120,
							particles[this.particle][SLOT_Y] >> 16);
				}
				// A particle that falls below row 384 is zeroed after the expiry check, so it
				// launches again next tick without an explosion unless its timer ran out on this
				// same tick.
				if (particles[this.particle][SLOT_Y] >> 16 > 384) {
					particles[this.particle][SLOT_TIMER] = 0;
				}
			}
			this.particle++;
		}
		// Any exception from the optionsScreen update is swallowed so the show keeps running.
		try {
			Resources.optionsScreen.update(511);
		} catch (Exception err) {
		}
	}

	/**
	 * Draws the optionsScreen system, then each particle, then the effects on top. Frames advance
	 * here rather than in updateParticles, so animation speed follows the draw rate.
	 */
	public void drawParticles(Graphics g) {
		// Particle x covers a band wider than the view, so every draw below subtracts 120 from x
		// to line up with this camera.
		Resources.spriteLoader.updateCamera(120, 160);
		Resources.optionsScreen.draw(g, Resources.spriteLoader, 512, 0);
		this.particle = 0;
		while (this.particle < particles.length) {
			try {
				// First pass updates the frame by type: spinning types cycle 0..15, types 2 and 19
				// leave four smoke puffs and face their motion, and type 7 cycles 0..5.
				switch (particles[this.particle][SLOT_TYPE]) {
				case 1:
				case 8:
				case 21:
				case 22:
					particles[this.particle][SLOT_FRAME]++;
					if (particles[this.particle][SLOT_FRAME] >= 16) {
						particles[this.particle][SLOT_FRAME] = 0;
					}
					break;
				case 2:
				case 19:
					// Each puff lands within a few pixels of the particle, jittered by
					// nextRandom(8) - 4 on each axis.
					Resources.optionsScreen.spawn(Display.smallBlastId,
							(particles[this.particle][SLOT_X] >> 16)
									+ (Resources.nextRandom(8) - 4) - 120,
							(particles[this.particle][SLOT_Y] >> 16)
									+ (Resources.nextRandom(8) - 4), 0, 0, 20,
							0);
					Resources.optionsScreen.spawn(Display.smallBlastId,
							(particles[this.particle][SLOT_X] >> 16)
									+ (Resources.nextRandom(8) - 4) - 120,
							(particles[this.particle][SLOT_Y] >> 16)
									+ (Resources.nextRandom(8) - 4), 0, 0, 20,
							0);
					Resources.optionsScreen.spawn(Display.smallBlastId,
							(particles[this.particle][SLOT_X] >> 16)
									+ (Resources.nextRandom(8) - 4) - 120,
							(particles[this.particle][SLOT_Y] >> 16)
									+ (Resources.nextRandom(8) - 4), 0, 0, 20,
							0);
					Resources.optionsScreen.spawn(Display.smallBlastId,
							(particles[this.particle][SLOT_X] >> 16)
									+ (Resources.nextRandom(8) - 4) - 120,
							(particles[this.particle][SLOT_Y] >> 16)
									+ (Resources.nextRandom(8) - 4), 0, 0, 20,
							0);
					// The direction angle is in 4096ths of a turn: adding 1152, masking to 0..4095
					// and shifting right by 8 gives frame 0..15. If atan2Fixed gives 3500, then
					// 4652 & 4095 = 556, which is frame 2.
					particles[this.particle][SLOT_FRAME] = (SpriteRenderer
							.atan2Fixed(particles[this.particle][SLOT_VX],
									particles[this.particle][SLOT_VY]) + 1152) & 4095;
					particles[this.particle][SLOT_FRAME] = particles[this.particle][SLOT_FRAME] >> 8;
					break;
				case 7:
					particles[this.particle][SLOT_FRAME]++;
					if (particles[this.particle][SLOT_FRAME] >= 6) {
						particles[this.particle][SLOT_FRAME] = 0;
					}
					break;
				}
				// Second pass picks the sprite sheet by type; a failure on one particle is caught
				// so the rest still draw.
				switch (particles[this.particle][SLOT_TYPE]) {
				case 1:
					Resources.spriteLoader.drawSpriteTo(g,
							Resources.timeFragFrames,
							(particles[this.particle][SLOT_X] >> 16) - 120,
							particles[this.particle][SLOT_Y] >> 16,
							particles[this.particle][SLOT_FRAME], 0);
					break;
				case 2:
					Resources.spriteLoader.drawSpriteTo(g,
							Resources.impactFragSprite,
							(particles[this.particle][SLOT_X] >> 16) - 120,
							particles[this.particle][SLOT_Y] >> 16,
							particles[this.particle][SLOT_FRAME], 0);
					break;
				case 7:
					Resources.spriteLoader.drawSpriteTo(g,
							Resources.robosheepFrames,
							(particles[this.particle][SLOT_X] >> 16) - 120,
							particles[this.particle][SLOT_Y] >> 16,
							particles[this.particle][SLOT_FRAME], 0);
					break;
				case 8:
					Resources.spriteLoader.drawSpriteTo(g,
							Resources.clusterFragFrames,
							(particles[this.particle][SLOT_X] >> 16) - 120,
							particles[this.particle][SLOT_Y] >> 16,
							particles[this.particle][SLOT_FRAME], 0);
					break;
				case 11:
					Resources.spriteLoader.drawSpriteTo(g,
							Resources.impactFragSprite,
							(particles[this.particle][SLOT_X] >> 16) - 120,
							particles[this.particle][SLOT_Y] >> 16,
							particles[this.particle][SLOT_FRAME], 0);
					break;
				case 19:
					Resources.spriteLoader.drawSpriteTo(g,
							Resources.reservedSprite,
							(particles[this.particle][SLOT_X] >> 16) - 120,
							particles[this.particle][SLOT_Y] >> 16,
							particles[this.particle][SLOT_FRAME], 0);
					break;
				case 22:
					Resources.spriteLoader.drawSpriteTo(g,
							Resources.proxMineOffSprite,
							(particles[this.particle][SLOT_X] >> 16) - 120,
							particles[this.particle][SLOT_Y] >> 16,
							particles[this.particle][SLOT_FRAME], 0);
					break;
				}
			} catch (Exception err) {
			}
			this.particle++;
		}
		// Effects are drawn after the particles so explosions cover them.
		drawEffects(g);
	}

	/**
	 * Starts the flight of item type at (x, y) with an angle index into the trig tables and a
	 * power. Outside simulation it first handles the instant items, which act at once and return,
	 * and charges one from the team's count. The code after that sets position, lifetime and
	 * velocity for the types that fly.
	 */
	public void launchUnit(int type, int x, int y, int angle, int power) {
		this.originX = x;
		this.originY = y;
		// Clearing keyFire keeps the press that launched the item from also reaching type 7's
		// manual detonation on its first step.
		Resources.keyFire = false;
		// Reset here because only render sets it; a simulation never renders, so the flag stays
		// false for the whole run.
		this.onBlockedTile = false;
		// A simulation skips this whole block, so it never spends items, plays sounds or triggers
		// instant actions.
		if (!this.simulating) {
			if (Display.countdownActive) {
				return;
			}
			if (type == 12) {
				Resources.landscape.gameState = 1;
				Resources.renderer.useInstantItem();
				if (unitCounts[Resources.renderer.currentTeam][type][0] != 0) {
					unitCounts[Resources.renderer.currentTeam][type][0] -= 1;
				}
				return;
			}
			if (type == 14) {
				Resources.landscape.gameState = 1;
				this.velX = Display.cosTable[angle];
				this.velY = Display.sinTable[angle];
				Resources.renderer.setAimDirection(this.velX, this.velY);
				if (unitCounts[Resources.renderer.currentTeam][type][0] != 0) {
					unitCounts[Resources.renderer.currentTeam][type][0] -= 1;
				}
				return;
			}
			// Acts on the 32-pixel cell under the camera focus, but only if bits 8..11 of layer 1
			// there are zero. It marks layer 3, fills 8 rows across the cell starting 12 pixels
			// down, and ends the unit's turn. With focus (70, 100): cell (2, 3), cellX 64, rows
			// 108..115.
			if (type == 13) {
				try {
					if ((Display.terrainLayers[1][Resources.spriteLoader.getFocusX() >> 5][Resources.spriteLoader
							.getFocusY() >> 5] >> 8 & 0xF) == 0) {
						Display.terrainLayers[3][Resources.spriteLoader
								.getFocusX() >> 5][Resources.spriteLoader.getFocusY() >> 5] = 1;
						Resources.playSound(10);
						this.cellX = Resources.spriteLoader.getFocusX() & 0xFFFFFFE0;
						this.cellY = (Resources.spriteLoader.getFocusY() & 0xFFFFFFE0) + 12;
						Display.fillRow(this.cellX, this.cellX + 32, this.cellY);
						Display.fillRow(this.cellX, this.cellX + 32, this.cellY + 1);
						Display.fillRow(this.cellX, this.cellX + 32, this.cellY + 2);
						Display.fillRow(this.cellX, this.cellX + 32, this.cellY + 3);
						Display.fillRow(this.cellX, this.cellX + 32, this.cellY + 4);
						Display.fillRow(this.cellX, this.cellX + 32, this.cellY + 5);
						Display.fillRow(this.cellX, this.cellX + 32, this.cellY + 6);
						Display.fillRow(this.cellX, this.cellX + 32, this.cellY + 7);

						// ACTED set to 2 and a 16-tick turnEndDelay make the renderer finish this
						// unit's turn after a short pause.
						Resources.renderer.unitData[Resources.renderer.currentTeam][Resources.renderer.currentUnit][Renderer.ACTED] = 2;
						Resources.landscape.gameState = 1;
						Resources.renderer.turnEndDelay = 16;
						Resources.landscape.focusOn(
								Resources.renderer.getSpawnX(),
								Resources.renderer.getSpawnY(), 16);
						if (unitCounts[Resources.renderer.currentTeam][type][0] != 0) {
							unitCounts[Resources.renderer.currentTeam][type][0] -= 1;
						}
					}
				} catch (Exception err) {
				}
				return;
			}
			if (type == 9) {
				Resources.landscape.gameState = 1;
				Resources.renderer.moveUnitTo(targetX, targetY);
				Resources.playSound(-1);
				if (unitCounts[Resources.renderer.currentTeam][type][0] != 0) {
					unitCounts[Resources.renderer.currentTeam][type][0] -= 1;
				}
				return;
			}
			// Type 17 uses no flight: settleAt hands the turn back at the launch point.
			if (type == 17) {
				settleAt(x, y);
				return;
			}
			// Only a non-zero count is decremented, so a count of 0 stays 0 and negative counts
			// grow more negative without reaching 0.
			if (unitCounts[Resources.renderer.currentTeam][type][0] != 0) {
				unitCounts[Resources.renderer.currentTeam][type][0] -= 1;
			}
			this.unitType = type;
			switch (this.unitType) {
			case 2:
				Resources.playSound(6);
				break;
			case 6:
				Resources.playSound(11);
				break;
			case 7:
				Resources.playSound(3);
				break;
			case 19:
				Resources.playSound(-1);
				break;
			case 20:
				Resources.playSound(0);
				break;
			}
		}
		this.unitType = type;
		this.frame = 0;
		this.exploded = false;
		// Converted to 16.16 so the following ticks can add sub-pixel velocities.
		this.posX = (x << 16);
		this.posY = (y << 16);
		this.speed = power;
		this.screenX = x;
		this.screenY = y;
		// Default fuse of 80 counted ticks; type 7 raises it to 160 below.
		this.lifetime = 80;
		// Every type whose speed comes from the power bar launches as type 1 does.
		switch (isCharged(this.unitType) ? 1 : this.unitType) {
		case 1:
			// Velocity is power times the table value, shifted right 3, so power 8 gives exactly
			// the table entry and power 16 twice it.
			this.velX = (this.speed * Display.cosTable[angle] >> 3);
			this.velY = (this.speed * Display.sinTable[angle] >> 3);
			this.arrived = false;
			break;
		// Type 3 ignores power, uses a fixed 500, and leaves four smoke puffs at the start point.
		case 3:
			Resources.playSound(1);
			Resources.optionsScreen.spawn(Display.smallBlastId, x
					+ (Resources.nextRandom(8) - 4), y
					+ (Resources.nextRandom(8) - 4), 0, -131072, 20, 0);
			Resources.optionsScreen.spawn(Display.smallBlastId, x
					+ (Resources.nextRandom(8) - 4), y
					+ (Resources.nextRandom(8) - 4), 0, -131072, 20, 0);
			Resources.optionsScreen.spawn(Display.smallBlastId, x
					+ (Resources.nextRandom(8) - 4), y
					+ (Resources.nextRandom(8) - 4), 0, -131072, 20, 0);
			Resources.optionsScreen.spawn(Display.smallBlastId, x
					+ (Resources.nextRandom(8) - 4), y
					+ (Resources.nextRandom(8) - 4), 0, -131072, 20, 0);
			this.velX = (500 * Display.cosTable[angle] >> 3);
			this.velY = (500 * Display.sinTable[angle] >> 3);
			this.arrived = false;
			break;
		// The five bombs start 16 pixels apart, centred on x (x-32, x-16, x, x+16, x+32), each up
		// to 63 pixels above y, with a random starting frame.
		case 5:
			this.velX = 0;
			this.velY = 0;
			this.soldier = 0;
			while (this.soldier < this.soldiers.length) {
				this.soldiers[this.soldier][0] = (x + (this.soldier << 4) - 32);
				this.soldiers[this.soldier][1] = (y - Resources
						.nextRandom(64));
				this.soldiers[this.soldier][2] = 0;
				this.soldiers[this.soldier][3] = 0;
				this.soldiers[this.soldier][4] = Resources.nextRandom(3);
				this.soldiersIdle = false;
				this.soldier += 1;
			}
			this.arrived = false;
			break;
		// The horizontal part is shifted right by 5 instead of 3, making it a quarter of the
		// vertical scale, so this type moves slowly sideways.
		case 7:
			this.lifetime = 160;
			this.frame = 0;
			if ((angle > 1024) && (angle < 3072)) {
				this.velX = (150 * Display.cosTable[angle] >> 5);
				this.velY = (150 * Display.sinTable[angle] >> 3);
			} else {
				this.velX = (150 * Display.cosTable[angle] >> 5);
				this.velY = (150 * Display.sinTable[angle] >> 3);
			}
			break;
		case 11:
			this.velX = 0;
			this.velY = 0;
			this.arrived = false;
			break;
		// Fixed speed 100; step applies no gravity to types 18 and 3, so they travel in a straight
		// line.
		case 18:
			this.velX = (100 * Display.cosTable[angle] >> 3);
			this.velY = (100 * Display.sinTable[angle] >> 3);
			this.arrived = false;
			break;
		}
	}

	// Types whose launch speed comes from the power bar.
	static boolean isCharged(int type) {
		// Any type not listed here keeps its own launchUnit case and ignores the power argument.
		switch (type) {
		case 1:
		case 2:
		case 6:
		case 8:
		case 10:
		case 19:
		case 20:
		case 21:
		case 22:
			return true;
		}
		return false;
	}

	/**
	 * Reports true for types 1, 6, 7, 8, 20, 21 and 22 and false for every other type.
	 */
	public boolean isGuided() {
		switch (this.unitType) {
		case 1:
		case 6:
		case 7:
		case 8:
		case 20:
		case 21:
		case 22:
			return true;
		case 2:
		case 5:
		case 11:
		case 19:
			return false;
		}
		return false;
	}

	/**
	 * Radius that detonate passes to addParticle and damageUnits; unlisted types, and types 3 and
	 * 7, get 16.
	 */
	public int getBlastRadius(int unitType) {
		switch (unitType) {
		case 1:
			return 24;
		case 2:
			return 24;
		case 3:
			return 16;
		case 5:
		case 11:
		case 19:
			return 12;
		case 6:
			return 32;
		case 7:
			return 16;
		case 8:
			return 12;
		case 20:
		case 22:
			return 24;
		case 21:
			return 24;
		}
		return 16;
	}

	/**
	 * Used by type 18 on contact: renderer.pushUnit receives the contact point and the current
	 * velocity, then the camera moves to the spawn point and gameState 1 ends the flight.
	 */
	public void relocate(int x, int y) {
		Resources.renderer.pushUnit(x, y, this.velX, this.velY);
		Resources.landscape.focusOn(Resources.renderer.getSpawnX(),
				Resources.renderer.getSpawnY(), 16);
		Resources.landscape.gameState = 1;
	}

	/**
	 * Advances the active item by one tick: it stores the previous pixel, applies gravity and
	 * velocity, checks the play area, then runs the per-type contact logic. Each ending sets
	 * gameState 1 through detonate, settleAt or awaitClear; in simulation it sets simSucceeded or
	 * simFinished instead.
	 */
	public void step() {
		// Landed mines and similar units only wait for the turn to end
		if (((this.unitType == 22) || (this.unitType == 20) || (this.unitType == 6))
				&& (this.arrived)) {
			// holdX/holdY are used rather than resultX/resultY, because other traces during the
			// wait would overwrite those.
			awaitClear(this.holdX, this.holdY);
			this.screenX = this.holdX;
			this.screenY = this.holdY;
			return;
		}
		// The previous pixel is the start point for every contact trace this tick.
		this.prevX = (this.posX >> 16);
		this.prevY = (this.posY >> 16);
		if ((this.unitType != 18) && (this.unitType != 3)) {
			this.velY -= gravity;
		}
		this.posX += this.velX;
		this.posY += this.velY;
		this.screenX = (this.posX >> 16);
		this.screenY = (this.posY >> 16);
		// Leaving -511..1279 horizontally or -511..503 vertically ends the flight, but the method
		// goes on, so the type's own case still runs this tick.
		if ((this.screenX < -511) || (this.screenY < -511)
				|| (this.screenX >= 1280) || (this.screenY >= 504)) {
			if (this.simulating) {
				this.simFinished = true;
			} else {
				Resources.landscape.gameState = 1;
				Resources.renderer.turnEndDelay = 16;
				Resources.landscape.focusOn(
						Resources.renderer.getSpawnX(),
						Resources.renderer.getSpawnY(), 16);
			}
		}
		this.facing = 0;
		switch (this.unitType) {
		// Bouncing timed types: on contact they test a horizontal-only and a vertical-only move.
		// Each axis that alone hits terrain has its speed halved and reversed, with random
		// sideways jitter on x. A corner hit reverses both.
		case 1:
		case 21:
			if (traceClearPath(this.prevX, this.prevY, this.screenX,
					this.screenY)) {
				this.deltaX = (this.screenX - this.prevX);
				this.deltaY = (this.screenY - this.prevY);
				this.blockedX = false;
				this.blockedY = false;
				if (traceClearPath(this.prevX, this.prevY, this.prevX
						+ this.deltaX, this.prevY)) {
					// (16 - r) << 10 adds up to a quarter pixel per tick of random sideways speed
					// in either direction, so repeated bounces don't settle into one line.
					this.velX = (-(this.velX >> 1) + (16 - Resources
							.nextRandom(32) << 10));
					this.blockedX = true;
				}
				if (traceClearPath(this.prevX, this.prevY, this.prevX,
						this.prevY + this.deltaY)) {
					this.velY = (-(this.velY >> 1));
					this.blockedX = true;
				}
				if ((!this.blockedX) && (!this.blockedY)) {
					this.velX = (-(this.velX >> 1) + (16 - Resources
							.nextRandom(32) << 10));
					this.velY = (-(this.velY >> 1));
				}
				// Snapping back to the previous pixel keeps the item outside the terrain it just
				// touched.
				this.screenX = this.prevX;
				this.screenY = this.prevY;
				this.posX = (this.prevX << 16);
				this.posY = (this.prevY << 16);
				if (!this.simulating) {
					Resources.playSound(-1);
				}
			}
			// The sprite spins only while vertical speed exceeds one pixel per tick, so an item at
			// rest stops turning.
			if (Math.abs(this.velY) > 65536) {
				this.frame = (this.frame + 1 & 0xF);
			}
			// Ticks with skipPaint set don't count against the fuse.
			if (!Resources.skipPaint) {
				this.lifetime -= 1;
			}
			// With lifetime 80 the fuse goes negative on the 81st counted tick, then detonates at
			// the current point.
			if (this.lifetime < 0) {
				detonate(this.screenX, this.screenY);
				return;
			}
			break;
		case 2:
			// Wind is added every tick, scaled by << 9.
			this.velX += Resources.landscape.getWind() << 9;
			// The sprite frame follows the direction actually moved this tick, using the same
			// 0..15 mapping as the particle show.
			this.frame = (SpriteRenderer
					.atan2Fixed(this.screenX - this.prevX, this.screenY
							- this.prevY)
					+ 1152 & 4095) >> 8;
			// Touching a unit detonates at once through tryDetonateAt. Otherwise a terrain
			// crossing detonates at the contact point the trace left in resultX/resultY.
			if (!tryDetonateAt(this.screenX, this.screenY)
					&& traceClearPath(this.prevX, this.prevY, this.screenX,
							this.screenY)) {
				detonate(this.resultX, this.resultY);
				return;
			}
			// render sets onBlockedTile when the drawn position is in blocked ground, so this
			// check only works when render runs between ticks.
			if (this.onBlockedTile) {
				detonate(this.screenX, this.screenY);
			}
			// Outside simulation each tick leaves four smoke puffs at the previous point.
			if (!this.simulating) {
				Resources.optionsScreen.spawn(Display.smallBlastId, this.prevX
						+ (Resources.nextRandom(8) - 4), this.prevY
						+ (Resources.nextRandom(8) - 4), 0, -131072, 20, 0);
				Resources.optionsScreen.spawn(Display.smallBlastId, this.prevX
						+ (Resources.nextRandom(8) - 4), this.prevY
						+ (Resources.nextRandom(8) - 4), 0, -131072, 20, 0);
				Resources.optionsScreen.spawn(Display.smallBlastId, this.prevX
						+ (Resources.nextRandom(8) - 4), this.prevY
						+ (Resources.nextRandom(8) - 4), 0, -131072, 20, 0);
				Resources.optionsScreen.spawn(Display.smallBlastId, this.prevX
						+ (Resources.nextRandom(8) - 4), this.prevY
						+ (Resources.nextRandom(8) - 4), 0, -131072, 20, 0);
				return;
			}
			break;
		// Type 3 casts five rays from the previous point to the current x at y offsets -48, +48,
		// -16, +16 and 0. It blasts at every contact and settles on the same tick, so it acts for
		// a single step.
		case 3:
			if (traceClearPath(this.prevX, this.prevY, this.screenX,
					this.screenY - 48)) {
				spawnBlast(this.resultX, this.resultY);
			}
			if (traceClearPath(this.prevX, this.prevY, this.screenX,
					this.screenY + 48)) {
				spawnBlast(this.resultX, this.resultY);
			}
			if (traceClearPath(this.prevX, this.prevY, this.screenX,
					this.screenY - 16)) {
				spawnBlast(this.resultX, this.resultY);
			}
			if (traceClearPath(this.prevX, this.prevY, this.screenX,
					this.screenY + 16)) {
				spawnBlast(this.resultX, this.resultY);
			}
			if (traceClearPath(this.prevX, this.prevY, this.screenX,
					this.screenY)) {
				spawnBlast(this.resultX, this.resultY);
			}
			settleAt(this.prevX, this.prevY);
			return;
		// Type 5 moves each live bomb down by its fall speed and blasts where it meets terrain.
		// The flight settles once no bomb is live.
		case 5:
			this.soldiersIdle = true;
			this.soldier = 0;
			while (this.soldier < this.soldiers.length) {
				if (this.soldiers[this.soldier][4] >= 0) {
					this.soldiersIdle = false;
					// Frames cycle 0, 1, 2 while a bomb falls.
					this.soldiers[this.soldier][4] = this.soldiers[this.soldier][4] + 1;
					if (this.soldiers[this.soldier][4] > 2) {
						this.soldiers[this.soldier][4] = 0;
					}
					Resources.optionsScreen.spawn(Display.smallBlastId,
							this.soldiers[this.soldier][0],
							this.soldiers[this.soldier][1], 0, 0, 20, 0);
					// Fall speed grows by one pixel per tick until it passes 12 plus
					// nextRandom(2), then drops back to 12 plus nextRandom(4).
					this.soldiers[this.soldier][3]++;
					if (this.soldiers[this.soldier][3] > 12 + Resources.nextRandom(2)) {
						this.soldiers[this.soldier][3] = 12 + Resources.nextRandom(4);
					}
					// screenY follows the last live bomb's height before its move, so the camera
					// and the final settle point track the bombs.
					this.screenY = this.soldiers[this.soldier][1];
					this.posY = this.screenY << 16;
					this.soldiers[this.soldier][1] += this.soldiers[this.soldier][3];
					// The trace covers only this tick's vertical move; a hit marks the bomb done
					// (-1) and blasts at the contact point.
					if (traceClearPath(this.soldiers[this.soldier][0],
							this.soldiers[this.soldier][1] - this.soldiers[this.soldier][3],
							this.soldiers[this.soldier][0],
							this.soldiers[this.soldier][1])) {
						this.soldiers[this.soldier][4] = -1;
						spawnBlast(this.resultX, this.resultY);
					}
				}
				this.soldier += 1;
			}
			if (this.soldiersIdle) {
				settleAt(this.screenX, this.screenY);
				return;
			}
			break;
		// Type 6 flies until contact, then lands. Outside simulation it spawns effect 10 at the
		// contact point and waits there; in simulation the contact point counts as success.
		case 6:
			if (this.arrived) {
				awaitClear(this.resultX, this.resultY);
				return;
			}
			this.frame = (this.frame + 1 & 0xF);
			if (traceClearPath(this.prevX, this.prevY, this.screenX,
					this.screenY)) {
				if (this.simulating) {
					this.simX = this.resultX;
					this.simY = this.resultY;
					this.simSucceeded = true;
					return;
				}
				Resources.effects.spawn(10, this.resultX, this.resultY);
				this.arrived = true;
				this.holdX = this.resultX;
				this.holdY = this.resultY;
				return;
			}
			break;
		// Type 7 walks and bounces with no speed loss. It goes off on a fire press, on touching a
		// unit, or when its 160-tick fuse runs out.
		case 7:
			// Setting lifetime to -1 makes the fuse check later in this tick detonate.
			if (Resources.keyFire) {
				this.lifetime = -1;
			}
			if (traceClearPath(this.prevX, this.prevY, this.screenX,
					this.screenY)) {
				this.deltaX = (this.screenX - this.prevX);
				this.deltaY = (this.screenY - this.prevY);
				this.blockedX = false;
				this.blockedY = false;
				// Reflection here keeps the full speed, unlike types 1 and 8, which lose speed on
				// each bounce.
				if (traceClearPath(this.prevX, this.prevY, this.prevX
						+ this.deltaX, this.prevY)) {
					this.velX = (-this.velX);
					this.blockedX = true;
				}
				if (traceClearPath(this.prevX, this.prevY, this.prevX,
						this.prevY + this.deltaY)) {
					this.velY = (-this.velY);
					this.blockedY = true;
				}
				if ((!this.blockedX) && (!this.blockedY)) {
					this.velX = (-this.velX);
					this.velY = (-this.velY);
				}
				this.screenX = this.prevX;
				this.screenY = this.prevY;
				this.posX = (this.prevX << 16);
				this.posY = (this.prevY << 16);
				if (!this.simulating) {
					Resources.playSound(3);
				}
			}
			if (tryDetonateAt(this.screenX, this.screenY)) {
				detonate(this.screenX, this.screenY);
				return;
			}
			this.frame += 1;
			if (this.frame >= 6) {
				this.frame = 0;
			}
			// The sprite faces right while moving right.
			if (this.velX > 0) {
				this.facing = 1;
			} else {
				this.facing = 0;
			}
			if (!Resources.skipPaint) {
				this.lifetime -= 1;
			}
			if (this.lifetime < 0) {
				detonate(this.screenX, this.screenY);
				return;
			}
			break;
		// Type 8 bounces like type 1 until its fuse runs out, then blasts and releases four
		// shards. The item then stays at the split point while the shards fly, and the turn ends
		// once none is left.
		case 8:
			if (!this.exploded) {
				if (traceClearPath(this.prevX, this.prevY, this.screenX,
						this.screenY)) {
					this.deltaX = (this.screenX - this.prevX);
					this.deltaY = (this.screenY - this.prevY);
					this.blockedX = false;
					this.blockedY = false;
					if (traceClearPath(this.prevX, this.prevY, this.prevX
							+ this.deltaX, this.prevY)) {
						this.velX = (-this.velX + (16 - Resources
								.nextRandom(32) << 10));
						this.blockedX = true;
					}
					if (traceClearPath(this.prevX, this.prevY, this.prevX,
							this.prevY + this.deltaY)) {
						this.velY = (-this.velY);
						this.blockedX = true;
					}
					if ((!this.blockedX) && (!this.blockedY)) {
						this.velX = (-this.velX + (16 - Resources
								.nextRandom(32) << 10));
						this.velY = (-this.velY);
					}
					// Each bounce keeps 3/4 of the speed: (v >> 1) + (v >> 2), so 65536 becomes
					// 49152.
					this.velX = ((this.velX >> 1) + (this.velX >> 2));
					this.velY = ((this.velY >> 1) + (this.velY >> 2));
					this.screenX = this.prevX;
					this.screenY = this.prevY;
					this.posX = (this.prevX << 16);
					this.posY = (this.prevY << 16);
					if (!this.simulating) {
						Resources.playSound(-1);
					}
				}
				if (Math.abs(this.velY) > 65536) {
					this.frame = (this.frame + 1 & 0xF);
				}
				if (!Resources.skipPaint) {
					this.lifetime -= 1;
				}
				// The split point is stored so the item can be held there while the shards move.
				if ((this.lifetime < 0) && (!this.exploded)) {
					spawnBlast(this.screenX, this.screenY);
					this.exploded = true;
					initShards(this.screenX, this.screenY);
					this.explodeX = this.screenX;
					this.explodeY = this.screenY;
				}
			}
			if (this.exploded) {
				this.anyShardAlive = false;
				this.shardIdx = 0;
				while (this.shardIdx < this.shards.length) {
					if (this.shards[this.shardIdx][4] > 0) {
						this.anyShardAlive = true;
						// Each shard spins, saves its last position for the trace, moves, and then
						// gains gravity.
						this.shards[this.shardIdx][5] = (this.shards[this.shardIdx][5] + 1 & 0xF);
						this.shards[this.shardIdx][6] = this.shards[this.shardIdx][0];
						this.shards[this.shardIdx][7] = this.shards[this.shardIdx][1];
						this.shards[this.shardIdx][0] += this.shards[this.shardIdx][2];
						this.shards[this.shardIdx][1] += this.shards[this.shardIdx][3];
						this.shards[this.shardIdx][3] -= gravity;
						// A shard that meets terrain is spent and blasts at its own new position
						// rather than the trace's contact point.
						if (traceClearPath(this.shards[this.shardIdx][6] >> 16,
								this.shards[this.shardIdx][7] >> 16,
								this.shards[this.shardIdx][0] >> 16,
								this.shards[this.shardIdx][1] >> 16)) {
							this.shards[this.shardIdx][4] = -1;
							spawnBlast(this.shards[this.shardIdx][0] >> 16,
									this.shards[this.shardIdx][1] >> 16);
						}
						// Shards leaving x -256..1279 or y -256..767 are dropped without a blast.
						if ((this.shards[this.shardIdx][0] >> 16 < -256)
								|| (this.shards[this.shardIdx][1] >> 16 < -256)
								|| (this.shards[this.shardIdx][0] >> 16 >= 1280)
								|| (this.shards[this.shardIdx][1] >> 16 >= 768)) {
							this.shards[this.shardIdx][4] = -1;
						}
					}
					this.shardIdx += 1;
				}
				// With no shard left the flight ends, focused on the split point, with a 32-tick
				// delay.
				if (!this.anyShardAlive) {
					if (this.simulating) {
						this.simX = this.explodeX;
						this.simY = this.explodeY;
						this.simSucceeded = true;
					} else {
						Resources.landscape.gameState = 1;
						Resources.renderer.turnEndDelay = 32;
						Resources.landscape.focusOn(
								this.screenX,
								this.screenY,
								32);
					}
				}
				// The item stays pinned at the split point with no velocity while the shards
				// finish.
				this.screenX = this.explodeX;
				this.screenY = this.explodeY;
				this.posX = (this.explodeX << 16);
				this.posY = (this.explodeY << 16);
				this.velX = 0;
				this.velY = 0;
				return;
			}
			break;
		// Type 11 falls with gravity. A held direction key makes it detonate, and each terrain
		// contact blasts and throws it up again.
		case 11:
			if (((Resources.keyUp) || (Resources.keyDown)
					|| (Resources.keyLeft) || (Resources.keyRight))) {
				detonate(this.screenX, this.screenY);
			}
			if (traceClearPath(this.prevX, this.prevY, this.screenX,
					this.screenY)) {
				spawnBlast(this.resultX, this.resultY);
				// -786432 is -12 << 16: a jump up at 12 pixels per tick after each blast.
				this.velY = -786432;
			}
			// At the floor it settles at the last trace result, which is the floor point the trace
			// reported for y 511.
			if (this.screenY >= 511) {
				settleAt(this.resultX, this.resultY);
				return;
			}
			break;
		// Type 18 flies straight and moves the unit to the first terrain contact.
		case 18:
			if (traceClearPath(this.prevX, this.prevY, this.screenX,
					this.screenY)) {
				relocate(this.resultX, this.resultY);
				return;
			}
			break;
		// Type 19 steers like type 2 and detonates at terrain contact.
		case 19:
			this.velX += Resources.landscape.getWind() << 9;
			this.frame = (SpriteRenderer
					.atan2Fixed(this.screenX - this.prevX, this.screenY
							- this.prevY)
					+ 1152 & 4095) >> 8;
			// A unit hit detonates inside tryDetonateAt, but this branch ignores its result and
			// still runs the terrain trace.
			tryDetonateAt(this.screenX, this.screenY);
			if (traceClearPath(this.prevX, this.prevY, this.screenX,
					this.screenY)) {
				detonate(this.resultX, this.resultY);
				return;
			}
			break;
		case 20:
			if (this.arrived) {
				awaitClear(this.resultX, this.resultY);
				return;
			}
			this.frame = (this.frame + 1 & 0xF);
			if (traceClearPath(this.prevX, this.prevY, this.screenX,
					this.screenY)) {
				if (this.simulating) {
					this.simX = this.resultX;
					this.simY = this.resultY;
					this.simSucceeded = true;
					return;
				}
				Resources.effects.spawn(6, this.resultX, this.resultY);
				this.arrived = true;
				this.holdX = this.resultX;
				this.holdY = this.resultY;
				return;
			}
			break;
		// Same landing as type 6, with effect 0.
		case 22:
			if (this.arrived) {
				awaitClear(this.resultX, this.resultY);
				return;
			}
			this.frame = (this.frame + 1 & 0xF);
			if (traceClearPath(this.prevX, this.prevY, this.screenX,
					this.screenY)) {
				if (this.simulating) {
					this.simX = this.resultX;
					this.simY = this.resultY;
					this.simSucceeded = true;
					return;
				}
				Resources.effects.spawn(0, this.resultX, this.resultY);
				this.arrived = true;
				this.holdX = this.resultX;
				this.holdY = this.resultY;
			}
			break;
		}
	}

	/**
	 * Sets up the four shards near (x, y). Each starts within a pixel of x and 32 to 47 pixels
	 * above y. Horizontal speed is 2 - r pixels per tick and vertical speed r - 14 pixels per
	 * tick, both with r from nextRandom(4), so the shards spread mostly upward.
	 */
	public void initShards(int x, int y) {
		this.shardIdx = 0;
		while (this.shardIdx < this.shards.length) {
			this.shards[this.shardIdx][0] = ((Resources.nextRandom(4) - 2 << 15) + (x << 16));
			this.shards[this.shardIdx][1] = (y - (32 + Resources.nextRandom(16)) << 16);
			// 131072 is 2 << 16, so a shard with r = 0 moves right at 2 pixels per tick and r = 3
			// gives -1.
			this.shards[this.shardIdx][2] = (131072 - (Resources.nextRandom(4) << 16));
			// -655360 is -10 << 16; adding (r - 4) << 16 gives -14 + r pixels per tick, so r = 0
			// leaves at 14 pixels per tick upward.
			this.shards[this.shardIdx][3] = (-655360 + (Resources.nextRandom(4) - 4 << 16));
			// Live value 60 marks the shard active; step only ever replaces it with -1.
			this.shards[this.shardIdx][4] = 60;
			this.shards[this.shardIdx][5] = Resources.nextRandom(16);
			this.shards[this.shardIdx][6] = this.shards[this.shardIdx][0];
			this.shards[this.shardIdx][7] = this.shards[this.shardIdx][1];
			this.shardIdx += 1;
		}
	}

	/**
	 * Detonates when renderer.countUnitsAt reports at least one unit at the point. It always
	 * returns false in simulation, so simulated shots never hit units.
	 */
	public boolean tryDetonateAt(int x, int y) {
		if (this.simulating) {
			return false;
		}
		if (Resources.renderer.countUnitsAt(-1, -1, x, y) > 0) {
			detonate(x, y);
			return true;
		}
		return false;
	}

	/**
	 * Final wait for landed types. In simulation the wait point counts at once as a successful
	 * result.
	 */
	public boolean awaitClear(int x, int y) {
		if (this.simulating) {
			this.simX = x;
			this.simY = y;
			this.simSucceeded = true;
			return false;
		}
		// Ends the turn only after the wall-clock time passes countdownEnd. Until then it returns
		// false and step calls it again.
		if (Display.countdownEnd < System.currentTimeMillis()) {
			Resources.landscape.gameState = 1;
			Resources.renderer.turnEndDelay = 32;
			Resources.landscape.focusOn(x, y, 32);
			return true;
		}
		return false;
	}

	/**
	 * Lands the item for good. Besides handing the turn back like detonate, it sets the renderer's
	 * idleTimer to 128.
	 */
	public void settleAt(int x, int y) {
		if (this.simulating) {
			this.simX = x;
			this.simY = y;
			this.simSucceeded = true;
			return;
		}
		Resources.landscape.gameState = 1;
		Resources.renderer.turnEndDelay = 32;
		Resources.landscape.focusOn(x, y, 32);
		Resources.renderer.idleTimer = 128;
	}

	/**
	 * Ends the flight with a blast. It sizes it from the current type, adds it to the landscape,
	 * shakes the screen for 16 frames, damages units in range and gives the turn back after 32
	 * ticks. In simulation it only records the point.
	 */
	public void detonate(int x, int y) {
		if (this.simulating) {
			this.simX = x;
			this.simY = y;
			this.simSucceeded = true;
			return;
		}
		this.blastRadius = getBlastRadius(this.unitType);
		Resources.landscape.addParticle(x, y, this.blastRadius);
		Resources.playSound(1);
		Resources.spriteLoader.setShakeFrames(16);
		Resources.renderer.damageUnits(x, y, this.blastRadius);
		Resources.landscape.gameState = 1;
		Resources.renderer.turnEndDelay = 32;
		Resources.landscape.focusOn(x, y, 32);
	}

	/**
	 * A secondary blast with fixed radius 24 that doesn't end the turn, used by types 3, 5, 8 and
	 * 11 for hits along the way. Nothing happens in simulation.
	 */
	public void spawnBlast(int x, int y) {
		if (this.simulating) {
			return;
		}
		Resources.landscape.addParticle(x, y, 24);
		Resources.playSound(1);
		Resources.spriteLoader.setShakeFrames(16);
		Resources.renderer.damageUnits(x, y, 24);
	}

	/**
	 * Contact point left by the last traceClearPath call that returned true; callers must read it
	 * before tracing again.
	 */
	public int resultX;
	public int resultY;
	int dxTotal;
	int dyTotal;
	/**
	 * Written by render for type 2 and read by step on the next tick.
	 */
	boolean onBlockedTile;

	// Walks from the start to the end point; on a crossing the contact point is left in resultX/resultY
	public boolean traceClearPath(int startX, int startY, int endX, int endY) {
		try {
			// A crossing is the first pixel whose isBlocked state differs from the start's. From a
			// free start the result is the last free pixel before it; from a blocked start it is
			// the first free pixel. A blocked start with no crossing falls through to a search for
			// the nearest free pixel.
			this.traceFlags = 0;
			this.startBlocked = isBlocked(startX, startY);
			if (!this.startBlocked) {
				this.lastFreeX = startX;
				this.lastFreeY = startY;
				this.traceFlags |= 1;
			}
			// Any path touching row 511 or below reports contact on row 511 at once, so the floor
			// works even without terrain there.
			if (startY >= 511) {
				this.resultX = startX;
				this.resultY = 511;
				return true;
			}
			if (endY >= 511) {
				this.resultX = endX;
				this.resultY = 511;
				return true;
			}
			// Paths with an x outside 0..1022 or a negative y report no contact, so items off the
			// sides or above the top fly on.
			if ((startX < 0) || (startX >= 1023)) {
				return false;
			}
			if ((endX < 0) || (endX >= 1023)) {
				return false;
			}
			if ((startY < 0) || (endY < 0)) {
				return false;
			}
			this.dxTotal = (endX - startX);
			this.dyTotal = (endY - startY);
			// Zero-length moves from a blocked pixel look for a free neighbour in this fixed
			// order: right, left, down, up, then the diagonals. Only then does the wider search
			// run.
			if ((this.dxTotal == 0) && (this.dyTotal == 0)) {
				this.traceFlags |= 2;
				if (this.startBlocked) {
					if (!isBlocked(startX + 1, startY)) {
						this.resultX = (startX + 1);
						this.resultY = startY;
						return true;
					}
					if (!isBlocked(startX - 1, startY)) {
						this.resultX = (startX - 1);
						this.resultY = startY;
						return true;
					}
					if (!isBlocked(startX, startY + 1)) {
						this.resultX = startX;
						this.resultY = (startY + 1);
						return true;
					}
					if (!isBlocked(startX, startY - 1)) {
						this.resultX = startX;
						this.resultY = (startY - 1);
						return true;
					}
					if (!isBlocked(startX + 1, startY + 1)) {
						this.resultX = (startX + 1);
						this.resultY = (startY + 1);
						return true;
					}
					if (!isBlocked(startX + 1, startY - 1)) {
						this.resultX = (startX + 1);
						this.resultY = (startY - 1);
						return true;
					}
					if (!isBlocked(startX - 1, startY + 1)) {
						this.resultX = (startX - 1);
						this.resultY = (startY + 1);
						return true;
					}
					if (!isBlocked(startX - 1, startY - 1)) {
						this.resultX = (startX - 1);
						this.resultY = (startY - 1);
						return true;
					}
					// Simulation skips the wide search and reports no contact.
					if (this.simulating) {
						return false;
					}
					// Measures the distance to the nearest free pixel straight up, down, left and
					// right, each capped at searchRadius (48). Step 0 is the start pixel, which is
					// blocked, so every distance found is at least 1.
					this.distUp = this.searchRadius;
					this.distDown = this.searchRadius;
					this.distLeft = this.searchRadius;
					this.distRight = this.searchRadius;
					this.scanStep = 0;
					while (this.scanStep < this.searchRadius) {
						if (!isBlocked(startX,
								startY - this.scanStep)) {
							this.distUp = this.scanStep;
							break;
						}
						this.scanStep += 1;
					}
					this.scanStep = 0;
					while (this.scanStep < this.searchRadius) {
						if (!isBlocked(startX,
								startY + this.scanStep)) {
							this.distDown = this.scanStep;
							break;
						}
						this.scanStep += 1;
					}
					this.scanStepX = 0;
					while (this.scanStepX < this.searchRadius) {
						if (!isBlocked(startX - this.scanStepX,
								startY)) {
							this.distLeft = this.scanStepX;
							break;
						}
						this.scanStepX += 1;
					}
					this.scanStepX = 0;
					while (this.scanStepX < this.searchRadius) {
						if (!isBlocked(startX + this.scanStepX,
								startY)) {
							this.distRight = this.scanStepX;
							break;
						}
						this.scanStepX += 1;
					}
					// With nothing free within 48 in any direction, it scans up to 510 pixels
					// straight up instead and reports no contact if that also fails.
					if ((this.distUp == this.searchRadius)
							&& (this.distDown == this.searchRadius)
							&& (this.distLeft == this.searchRadius)
							&& (this.distRight == this.searchRadius)) {
						this.scanStep = 0;
						while (this.scanStep < 511) {
							if (!isBlocked(startX,
									startY - this.scanStep)) {
								this.resultX = startX;
								this.resultY = (startY - this.scanStep);
								return true;
							}
							this.scanStep += 1;
						}
						return false;
					}
					// Ties go to up, then down, then left, then right. With distances up 5, down
					// 3, left 48 and right 3, down wins because it is checked before right.
					if ((this.distUp <= this.distDown)
							&& (this.distUp <= this.distLeft)
							&& (this.distUp <= this.distRight)) {
						this.resultX = startX;
						this.resultY = (startY - this.distUp);
						return true;
					}
					if ((this.distDown <= this.distUp)
							&& (this.distDown <= this.distLeft)
							&& (this.distDown <= this.distRight)) {
						this.resultX = startX;
						this.resultY = (startY + this.distDown);
						return true;
					}
					if ((this.distLeft <= this.distDown)
							&& (this.distLeft <= this.distUp)
							&& (this.distLeft <= this.distRight)) {
						this.resultX = (startX - this.distLeft);
						this.resultY = startY;
						return true;
					}
					if ((this.distRight <= this.distDown)
							&& (this.distRight <= this.distLeft)
							&& (this.distRight <= this.distUp)) {
						this.resultX = (startX + this.distRight);
						this.resultY = startY;
						return true;
					}
					return false;
				}
				// A free start that did not move has nothing to cross, so this returns false.
				if (isBlocked(startX, startY)) {
					this.resultX = startX;
					this.resultY = startY;
					return true;
				}
				return false;
			}
			// Straight vertical path: one pixel per step toward endY, stopping after 200 steps
			// even if endY isn't reached.
			if (this.dxTotal == 0) {
				this.traceFlags |= 4;
				if (this.dyTotal > 0) {
					this.stepDirY = 1;
				} else {
					this.stepDirY = -1;
				}
				this.scanY = startY;
				this.stepCount = 0;
				while ((this.scanY != endY) && (this.stepCount < 200)) {
					if (isBlocked(startX, this.scanY) != this.startBlocked) {
						if (!this.startBlocked) {
							this.resultY = this.lastFreeY;
							this.resultX = this.lastFreeX;
							this.traceFlags |= 256;
							return true;
						}
						this.resultX = startX;
						this.resultY = this.scanY;
						this.traceFlags |= 512;
						return true;
					}
					if (!this.startBlocked) {
						this.lastFreeX = startX;
						this.lastFreeY = this.scanY;
					}
					this.scanY += this.stepDirY;
					this.stepCount += 1;
				}
				// Reaching here means no crossing; simulation again skips the search for a free
				// pixel.
				if (this.simulating) {
					return false;
				}
				// A blocked start with no crossing on the vertical path runs the same four-way
				// search.
				if (this.startBlocked) {
					this.distUp = this.searchRadius;
					this.distDown = this.searchRadius;
					this.distLeft = this.searchRadius;
					this.distRight = this.searchRadius;
					this.scanStep = 0;
					while (this.scanStep < this.searchRadius) {
						if (!isBlocked(startX,
								startY - this.scanStep)) {
							this.distUp = this.scanStep;
							break;
						}
						this.scanStep += 1;
					}
					this.scanStep = 0;
					while (this.scanStep < this.searchRadius) {
						if (!isBlocked(startX,
								startY + this.scanStep)) {
							this.distDown = this.scanStep;
							break;
						}
						this.scanStep += 1;
					}
					this.scanStepX = 0;
					while (this.scanStepX < this.searchRadius) {
						if (!isBlocked(startX - this.scanStepX,
								startY)) {
							this.distLeft = this.scanStepX;
							break;
						}
						this.scanStepX += 1;
					}
					this.scanStepX = 0;
					while (this.scanStepX < this.searchRadius) {
						if (!isBlocked(startX + this.scanStepX,
								startY)) {
							this.distRight = this.scanStepX;
							break;
						}
						this.scanStepX += 1;
					}
					if ((this.distUp == this.searchRadius)
							&& (this.distDown == this.searchRadius)
							&& (this.distLeft == this.searchRadius)
							&& (this.distRight == this.searchRadius)) {
						this.scanStep = 0;
						while (this.scanStep < 511) {
							if (!isBlocked(startX,
									startY - this.scanStep)) {
								this.resultX = startX;
								this.resultY = (startY - this.scanStep);
								return true;
							}
							this.scanStep += 1;
						}
						return false;
					}
					if ((this.distUp <= this.distDown)
							&& (this.distUp <= this.distLeft)
							&& (this.distUp <= this.distRight)) {
						this.resultX = startX;
						this.resultY = (startY - this.distUp);
						return true;
					}
					if ((this.distDown <= this.distUp)
							&& (this.distDown <= this.distLeft)
							&& (this.distDown <= this.distRight)) {
						this.resultX = startX;
						this.resultY = (startY + this.distDown);
						return true;
					}
					if ((this.distLeft <= this.distDown)
							&& (this.distLeft <= this.distUp)
							&& (this.distLeft <= this.distRight)) {
						this.resultX = (startX - this.distLeft);
						this.resultY = startY;
						return true;
					}
					if ((this.distRight <= this.distDown)
							&& (this.distRight <= this.distLeft)
							&& (this.distRight <= this.distUp)) {
						this.resultX = (startX + this.distRight);
						this.resultY = startY;
						return true;
					}
					return false;
				}
				return false;
			}
			// Straight horizontal path, handled like the vertical one along x.
			if (this.dyTotal == 0) {
				this.traceFlags |= 8;
				if (this.dxTotal > 0) {
					this.stepDirX = 1;
				} else {
					this.stepDirX = -1;
				}
				this.scanX = startX;
				this.stepCount = 0;
				while ((this.scanX != endX) && (this.stepCount < 200)) {
					if (isBlocked(this.scanX, startY) != this.startBlocked) {
						if (!this.startBlocked) {
							this.resultY = this.lastFreeY;
							this.resultX = this.lastFreeX;
							this.traceFlags |= 65536;
							return true;
						}
						this.resultX = this.scanX;
						this.resultY = startY;
						this.traceFlags |= 131072;
						return true;
					}
					if (!this.startBlocked) {
						this.lastFreeX = this.scanX;
						this.lastFreeY = startY;
					}
					this.scanX += this.stepDirX;
					this.stepCount += 1;
				}
				if (this.simulating) {
					return false;
				}
				if (this.startBlocked) {
					this.distUp = this.searchRadius;
					this.distDown = this.searchRadius;
					this.distLeft = this.searchRadius;
					this.distRight = this.searchRadius;
					this.scanStep = 0;
					while (this.scanStep < this.searchRadius) {
						if (!isBlocked(startX,
								startY - this.scanStep)) {
							this.distUp = this.scanStep;
							break;
						}
						this.scanStep += 1;
					}
					this.scanStep = 0;
					while (this.scanStep < this.searchRadius) {
						if (!isBlocked(startX,
								startY + this.scanStep)) {
							this.distDown = this.scanStep;
							break;
						}
						this.scanStep += 1;
					}
					this.scanStepX = 0;
					while (this.scanStepX < this.searchRadius) {
						if (!isBlocked(startX - this.scanStepX,
								startY)) {
							this.distLeft = this.scanStepX;
							break;
						}
						this.scanStepX += 1;
					}
					this.scanStepX = 0;
					while (this.scanStepX < this.searchRadius) {
						if (!isBlocked(startX + this.scanStepX,
								startY)) {
							this.distRight = this.scanStepX;
							break;
						}
						this.scanStepX += 1;
					}
					if ((this.distUp == this.searchRadius)
							&& (this.distDown == this.searchRadius)
							&& (this.distLeft == this.searchRadius)
							&& (this.distRight == this.searchRadius)) {
						this.scanStep = 0;
						while (this.scanStep < 511) {
							if (!isBlocked(startX,
									startY - this.scanStep)) {
								this.resultX = startX;
								this.resultY = (startY - this.scanStep);
								return true;
							}
							this.scanStep += 1;
						}
						return false;
					}
					if ((this.distUp <= this.distDown)
							&& (this.distUp <= this.distLeft)
							&& (this.distUp <= this.distRight)) {
						this.resultX = startX;
						this.resultY = (startY - this.distUp);
						return true;
					}
					if ((this.distDown <= this.distUp)
							&& (this.distDown <= this.distLeft)
							&& (this.distDown <= this.distRight)) {
						this.resultX = startX;
						this.resultY = (startY + this.distDown);
						return true;
					}
					if ((this.distLeft <= this.distDown)
							&& (this.distLeft <= this.distUp)
							&& (this.distLeft <= this.distRight)) {
						this.resultX = (startX - this.distLeft);
						this.resultY = startY;
						return true;
					}
					if ((this.distRight <= this.distDown)
							&& (this.distRight <= this.distLeft)
							&& (this.distRight <= this.distUp)) {
						this.resultX = (startX + this.distRight);
						this.resultY = startY;
						return true;
					}
					return false;
				}
				return false;
			}
			// Steep path: y moves one pixel per step and x moves by slope, the 16.16 ratio dx/dy.
			// With dx 3 and dy 10, slope is 196608 / 10 = 19660, about 0.3 pixels per row. Going
			// upward flips the slope's sign, because stepDirY already carries the direction.
			if (Math.abs(this.dyTotal) > Math.abs(this.dxTotal)) {
				this.traceFlags |= 16;
				this.slope = (this.dxTotal << 16) / this.dyTotal;
				if (this.dyTotal > 0) {
					this.stepDirY = 1;
				} else {
					this.stepDirY = -1;
					this.slope = (-this.slope);
				}
				this.lineX = (startX << 16);
				this.lineXPrev = (startX << 16);
				this.scanY = startY;
				this.steps = 0;
				this.stepCount = 0;
				while ((this.scanY != endY) && (this.steps < 200)) {
					this.stepCount = 0;
					// The inner loop walks rows until x moves to a new pixel column. The outer
					// loop then takes up the new column, so the 200 cap on steps counts column
					// changes, not rows.
					while (((this.lineX >> 16) == (this.lineXPrev >> 16))
							&& (this.stepCount < 200) && (this.scanY != endY)) {
						if (isBlocked(this.lineX >> 16,
								this.scanY) != this.startBlocked) {
							if (!this.startBlocked) {
								this.resultY = this.lastFreeY;
								this.resultX = this.lastFreeX;
								return true;
							}
							this.resultX = (this.lineX >> 16);
							this.resultY = this.scanY;
							return true;
						}
						if (!this.startBlocked) {
							this.lastFreeX = (this.lineX >> 16);
							this.lastFreeY = this.scanY;
						}
						this.stepCount += 1;
						this.lineX += this.slope;
						this.scanY += this.stepDirY;
					}
					this.lineXPrev = this.lineX;
					this.steps += 1;
				}
			} else {
				// Shallow path: the same walk with the axes swapped, x stepping one pixel and y
				// moving by dy/dx.
				this.traceFlags |= 32;
				this.slope = (this.dyTotal << 16) / this.dxTotal;
				if (this.dxTotal > 0) {
					this.stepDirX = 1;
				} else {
					this.stepDirX = -1;
					this.slope = (-this.slope);
				}
				this.lineY = (startY << 16);
				this.lineYPrev = (startY << 16);
				this.scanX = startX;
				this.steps = 0;
				this.stepCount = 0;
				while ((this.scanX != endX) && (this.steps < 200)) {
					this.stepCount = 0;
					while (((this.lineY >> 16) == (this.lineYPrev >> 16))
							&& (this.stepCount < 200) && (this.scanX != endX)) {
						if (isBlocked(this.scanX,
								this.lineY >> 16) != this.startBlocked) {
							if (!this.startBlocked) {
								this.resultY = this.lastFreeY;
								this.resultX = this.lastFreeX;
								return true;
							}
							this.resultY = (this.lineY >> 16);
							this.resultX = this.scanX;
							return true;
						}
						if (!this.startBlocked) {
							this.lastFreeY = (this.lineY >> 16);
							this.lastFreeX = this.scanX;
						}
						this.stepCount += 1;
						this.lineY += this.slope;
						this.scanX += this.stepDirX;
					}
					this.lineYPrev = this.lineY;
					this.steps += 1;
				}
			}
			// The sloped paths share this tail: no contact in simulation, and otherwise the search
			// for a free pixel when the start was blocked.
			if (this.simulating) {
				return false;
			}
			if (this.startBlocked) {
				this.distUp = this.searchRadius;
				this.distDown = this.searchRadius;
				this.distLeft = this.searchRadius;
				this.distRight = this.searchRadius;
				this.scanStep = 0;
				while (this.scanStep < this.searchRadius) {
					if (!isBlocked(startX,
							startY - this.scanStep)) {
						this.distUp = this.scanStep;
						break;
					}
					this.scanStep += 1;
				}
				this.scanStep = 0;
				while (this.scanStep < this.searchRadius) {
					if (!isBlocked(startX,
							startY + this.scanStep)) {
						this.distDown = this.scanStep;
						break;
					}
					this.scanStep += 1;
				}
				this.scanStepX = 0;
				while (this.scanStepX < this.searchRadius) {
					if (!isBlocked(startX - this.scanStepX,
							startY)) {
						this.distLeft = this.scanStepX;
						break;
					}
					this.scanStepX += 1;
				}
				this.scanStepX = 0;
				while (this.scanStepX < this.searchRadius) {
					if (!isBlocked(startX + this.scanStepX,
							startY)) {
						this.distRight = this.scanStepX;
						break;
					}
					this.scanStepX += 1;
				}
				if ((this.distUp == this.searchRadius)
						&& (this.distDown == this.searchRadius)
						&& (this.distLeft == this.searchRadius)
						&& (this.distRight == this.searchRadius)) {
					this.scanStep = 0;
					while (this.scanStep < 511) {
						if (!isBlocked(startX,
								startY - this.scanStep)) {
							this.resultX = startX;
							this.resultY = (startY - this.scanStep);
							return true;
						}
						this.scanStep += 1;
					}
					return false;
				}
				if ((this.distUp <= this.distDown)
						&& (this.distUp <= this.distLeft)
						&& (this.distUp <= this.distRight)) {
					this.resultX = startX;
					this.resultY = (startY - this.distUp);
					return true;
				}
				if ((this.distDown <= this.distUp)
						&& (this.distDown <= this.distLeft)
						&& (this.distDown <= this.distRight)) {
					this.resultX = startX;
					this.resultY = (startY + this.distDown);
					return true;
				}
				if ((this.distLeft <= this.distDown)
						&& (this.distLeft <= this.distUp)
						&& (this.distLeft <= this.distRight)) {
					this.resultX = (startX - this.distLeft);
					this.resultY = startY;
					return true;
				}
				if ((this.distRight <= this.distDown)
						&& (this.distRight <= this.distLeft)
						&& (this.distRight <= this.distUp)) {
					this.resultX = (startX + this.distRight);
					this.resultY = startY;
					return true;
				}
				return false;
			}
			return false;
		} catch (Exception err) {
			err.printStackTrace();
			this.resultX = startX;
			this.resultY = startY;
			return true;
		}
	}

	/**
	 * Draws the active item at its pixel position after pointing the landscape's focus at it. For
	 * type 2 it also records whether that pixel is blocked, for step to act on.
	 */
	public void render() {
		Resources.landscape.focusSpawn(this.screenX,
				this.screenY, 16711680);
		// Cleared on every draw, so a stale value can't detonate type 2 after it has moved out of
		// the ground.
		this.onBlockedTile = false;
		switch (this.unitType) {
		case 1:
			Resources.spriteLoader.drawSpriteFrame(Resources.timeFragFrames,
					this.screenX, this.screenY, this.frame, this.facing);
			// Fuse display: lifetime 80 shows 9, lifetime 9 shows 1, lifetime 0 still shows 1.
			Resources.spriteLoader.drawNumberRelative(this.lifetime / 10 + 1, this.screenX,
					this.screenY - 10, Resources.gameFontYellow);
			break;
		case 2:
			if (isBlocked(this.screenX, this.screenY)) {
				this.onBlockedTile = true;
			}
			Resources.spriteLoader.drawSpriteFrame(Resources.impactFragSprite,
					this.screenX, this.screenY, this.frame, this.facing);
			break;
		case 5:
			// Draws only live bombs, each with its own 0..2 frame.
			this.soldier = 0;
			while (this.soldier < this.soldiers.length) {
				if (this.soldiers[this.soldier][4] >= 0) {
					Resources.spriteLoader.drawSpriteFrame(Resources.airstrikeMissileSprite,
							this.soldiers[this.soldier][0],
							this.soldiers[this.soldier][1],
							this.soldiers[this.soldier][4], 0);
				}
				this.soldier += 1;
			}
			break;
		case 6:
			// Once landed the sprite is hidden; what shows then comes from the effect spawned on
			// contact.
			if (!this.arrived) {
				Resources.spriteLoader.drawSpriteFrame(Resources.atompackFrames,
						this.screenX, this.screenY, this.frame, this.facing);
				Resources.spriteLoader.drawNumberRelative(this.lifetime / 20 + 1, this.screenX,
						this.screenY - 15, Resources.gameFontYellow);
			}
			break;
		case 7:
			Resources.spriteLoader.drawSpriteFrame(Resources.robosheepFrames,
					this.screenX, this.screenY, this.frame, this.facing);
			break;
		case 8:
			// After the split only the shards are drawn, with their own spin frames.
			if (this.exploded) {
				this.shardIdx = 0;
				while (this.shardIdx < this.shards.length) {
					if (this.shards[this.shardIdx][4] > 0) {
						Resources.spriteLoader.drawSpriteFrame(Resources.bananaSprite,
								this.shards[this.shardIdx][0] >> 16,
								this.shards[this.shardIdx][1] >> 16,
								this.shards[this.shardIdx][5], this.facing);
					}
					this.shardIdx += 1;
				}
			} else {
				Resources.spriteLoader.drawSpriteFrame(Resources.clusterFragFrames,
						this.screenX, this.screenY, this.frame, this.facing);
				Resources.spriteLoader.drawNumberRelative(this.lifetime / 20 + 1, this.screenX,
						this.screenY - 10, Resources.gameFontYellow);
			}
			break;
		case 11:
			Resources.spriteLoader.drawSpriteFrame(Resources.saucerSprite,
					this.screenX, this.screenY, 0, this.facing);
			break;
		case 18:
			// Six one-pixel-offset lines from the launch point to the current point draw a thick
			// trail for type 18.
			Resources.spriteLoader.drawLine(this.originX + 1, this.originY,
					this.screenX + 1, this.screenY, 8404992);
			Resources.spriteLoader.drawLine(this.originX - 1, this.originY,
					this.screenX - 1, this.screenY, 8404992);
			Resources.spriteLoader.drawLine(this.originX, this.originY + 1,
					this.screenX, this.screenY + 1, 8404992);
			Resources.spriteLoader.drawLine(this.originX, this.originY - 1,
					this.screenX, this.screenY - 1, 8404992);
			Resources.spriteLoader.drawLine(this.originX - 1, this.originY + 1,
					this.screenX - 1, this.screenY + 1, 8404992);
			Resources.spriteLoader.drawLine(this.originX + 1, this.originY - 1,
					this.screenX + 1, this.screenY - 1, 8404992);
			break;
		case 19:
			Resources.spriteLoader.drawSpriteFrame(Resources.reservedSprite,
					this.screenX, this.screenY, this.frame, this.facing);
			break;
		case 20:
		case 22:
			if (!this.arrived) {
				Resources.spriteLoader.drawSpriteFrame(Resources.proxMineOffSprite,
						this.screenX, this.screenY, this.frame, this.facing);
			}
			break;
		case 21:
			// Unlike type 1, this countdown has no + 1, so it reads 0 during the last ten ticks.
			Resources.spriteLoader.drawNumberRelative(this.lifetime / 10, this.screenX,
					this.screenY - 10, Resources.gameFontYellow);
			Resources.spriteLoader.drawSpriteFrame(Resources.spareSprite,
					this.screenX, this.screenY, this.frame, this.facing);
			break;
		}
	}

	public int getScreenX() {
		return this.screenX;
	}

	public int getScreenY() {
		return this.screenY;
	}

	/**
	 * Results of simulateShot: simSucceeded and simX/simY are set by any ending that records a
	 * point, and simFinished only by leaving the play area.
	 */
	int simSteps = 0;
	public boolean simSucceeded;
	public boolean simFinished;
	public int simX;
	public int simY;
	public boolean simulating = false;

	/**
	 * Returns true when the shot ends at a recorded point within 500 steps, which then sits in
	 * simX/simY. Leaving the play area or running past the cap returns false. It reuses all flight
	 * fields, so it overwrites any flight that was in progress.
	 */
	public boolean simulateShot(int x, int y, int angle, int power,
			int unitType) {
		// Runs the whole flight at once, with no drawing. More than 500 steps counts as failure.
		this.simulating = true;
		this.simFinished = false;
		this.simSucceeded = false;
		this.simX = 0;
		this.simY = 0;
		launchUnit(unitType, x, y, angle, power);
		this.simSteps = 0;
		// Each step either records a result or moves on; nothing else stops the loop before the
		// cap.
		while ((!this.simFinished) && (!this.simSucceeded)) {
			step();
			this.simSteps += 1;
			// The flag is cleared before the early return too, so later live steps behave
			// normally.
			if (this.simSteps > 500) {
				this.simulating = false;
				return false;
			}
		}
		this.simulating = false;
		return this.simSucceeded;
	}

	/**
	 * Pixels outside 0..1023 by 0..511 count as not blocked. Inside that area a pixel is blocked
	 * exactly when Display.getTile returns 0.
	 */
	public boolean isBlocked(int x, int y) {
		if ((x > 1023) || (x < 0)) {
			return false;
		}
		if ((y > 511) || (y < 0)) {
			return false;
		}
		if (Display.getTile(x, y) != 0) {
			return false;
		}
		return true;
	}

	public boolean isPhaseActive() {
		if (phase == 0) {
			return false;
		}
		return true;
	}

	/**
	 * First call opens the panel from closed: the grid starts 432 pixels down (320 + 4 cells) at x
	 * 64, that is (240 - 112) >> 1, sliding up at 32 pixels per tick. A call while open starts a
	 * close without a selection; selected stays at the default 2.
	 */
	public void openPanel(int unit) {
		if (phase == 0) {
			phase = 1;
			nextPhase = 2;
			this.selected = 2;
			this.slideSpeed = 32;
			this.panelX = (240 - this.cellSize * 4 >> 1);
			this.slideX = (320 + this.cellSize * 4);
			this.selRow = 0;
			this.selCol = 0;
			launchReady = false;
		} else if (phase == 2) {
			phase = 3;
			this.slideSpeed = 16;
		}
	}

	/**
	 * Runs one panel tick: slides the grid in, reads the keys, or slides it out. When it finishes
	 * closing it acts on the chosen type.
	 */
	public void updatePanel() {
		switch (phase) {
		case 0:
			return;
		case 1:
			// The slide slows by one pixel per tick down to a minimum of 4. From 432 with speeds
			// 32, 31, ... it passes below 180 on the tenth tick, at 157, and the panel is then
			// open.
			this.slideX -= this.slideSpeed;
			this.slideSpeed -= 1;
			if (this.slideSpeed < 4) {
				this.slideSpeed = 4;
			}
			if (this.slideX < 320 - this.cellSize * 5) {
				phase = 2;
			}
			// Aiming stays off and no launch is ready while the panel moves in.
			Resources.renderer.aimActive = false;
			launchReady = false;
			// fall through: the panel takes input while sliding in
		case 2:
			// Actions fire on release, not on press: a key sets Held while down, and Released once
			// it is up again.
			if (Resources.keyUp) {
				keyUpHeld = true;
			}
			if (Resources.keyDown) {
				keyDownHeld = true;
			}
			if (Resources.keyLeft) {
				keyLeftHeld = true;
			}
			if (Resources.keyRight) {
				keyRightHeld = true;
			}
			if (Resources.keyFire) {
				keyFireHeld = true;
			}
			if ((!Resources.keyUp) && (keyUpHeld)) {
				keyUpReleased = true;
			}
			if ((!Resources.keyDown) && (keyDownHeld)) {
				keyDownReleased = true;
			}
			if ((!Resources.keyLeft) && (keyLeftHeld)) {
				keyLeftReleased = true;
			}
			if ((!Resources.keyRight) && (keyRightHeld)) {
				keyRightReleased = true;
			}
			if ((!Resources.keyFire) && (keyFireHeld)) {
				keyFireReleased = true;
			}
			// Up and down move selCol, the vertical index, and left and right move selRow, the
			// horizontal index. Each wraps around the 4 × 4 grid.
			if (keyUpReleased) {
				keyUpHeld = (keyUpReleased = false);
				this.selCol -= 1;
				if (this.selCol < 0) {
					this.selCol = 3;
				}
			}
			if (keyDownReleased) {
				keyDownReleased = (keyDownHeld = false);
				this.selCol += 1;
				if (this.selCol > 3) {
					this.selCol = 0;
				}
			}
			if (keyLeftReleased) {
				keyLeftReleased = (keyLeftHeld = false);
				this.selRow -= 1;
				if (this.selRow < 0) {
					this.selRow = 3;
				}
			}
			if (keyRightReleased) {
				keyRightReleased = (keyRightHeld = false);
				this.selRow += 1;
				if (this.selRow > 3) {
					this.selRow = 0;
				}
			}
			if (keyFireReleased) {
				keyFireReleased = (keyFireHeld = false);
				// A cell is chosen only if it has a type and the team's count is non-zero;
				// negative counts pass, so those items stay selectable.
				if ((buttonGrid[this.selRow][this.selCol] > 0)
						&& (unitCounts[Resources.renderer.currentTeam][buttonGrid[this.selRow][this.selCol]][0] != 0)) {
					launchReady = true;
					this.selected = buttonGrid[this.selRow][this.selCol];
					phase = 3;
					this.slideSpeed = 8;
				}
			}
			break;
		case 3:
			// Closing speeds up by one pixel per tick. From 157 after a choice (start speed 8), it
			// passes 376 on the fifteenth tick.
			this.slideX += this.slideSpeed;
			this.slideSpeed += 1;
			if (this.slideX > 320 + this.cellSize * 2) {
				phase = 0;
				// Choosing type 17 ends the turn at once at the spawn point.
				if (this.selected == 17) {
					settleAt(Resources.renderer.getSpawnX(),
							Resources.renderer.getSpawnY());
				}
				// These four types need a separate targeting step, so closing the panel sets
				// gameState 0 and raises transitionPending with the type in nextPhase.
				if (this.selected == 9) {
					Resources.landscape.gameState = 0;
					transitionPending = true;
					nextPhase = 9;
				}
				if (this.selected == 5) {
					Resources.landscape.gameState = 0;
					transitionPending = true;
					nextPhase = 5;
				}
				if (this.selected == 11) {
					Resources.landscape.gameState = 0;
					transitionPending = true;
					nextPhase = 11;
				}
				if (this.selected == 13) {
					Resources.landscape.gameState = 0;
					transitionPending = true;
					nextPhase = 13;
				}
			}
			break;
		}
	}

	public boolean isLaunchReady() {
		return launchReady;
	}

	/**
	 * Returns the chosen type and clears launchReady, so each selection is handed out once.
	 */
	public int consumeSelection() {
		launchReady = false;
		return this.selected;
	}

	public void drawPanel(Graphics g) {
		switch (phase) {
		case 0:
			return;
		case 1:
		case 2:
		case 3:
			drawGrid(g, this.panelX, this.slideX);
		}
	}

	/**
	 * Converts a grid point to local coordinates and draws one cell there. In orientations 1 and 2
	 * the converted x and y trade places.
	 */
	public void drawCellIcon(int r, int c, int unit, int x2, int state) {
		switch (Display.orientation) {
		case 0:
			drawCell(SpriteRenderer.graphics,
					Resources.spriteLoader.toLocalX(r),
					Resources.spriteLoader.toLocalY(c), unit, x2, state);
			break;
		case 1:
		case 2:
			drawCell(SpriteRenderer.graphics,
					Resources.spriteLoader.toLocalY(c),
					Resources.spriteLoader.toLocalX(r), unit, x2, state);
		}
	}

	/**
	 * Draws one panel cell: a square filled by mode (0 idle grey, 1 selectable, 2 selected red), a
	 * lighter border, and the item's icon frame near the bottom edge.
	 */
	public void drawCell(Graphics g, int drawX, int drawY, int type, int slot,
			int mode) {
		try {
			// A selectable cell whose item has run out is drawn as idle; a bad team or type index
			// is ignored and the mode stays as passed.
			if ((mode == 1) && (unitCounts[Resources.renderer.currentTeam][type][0] == 0)) {
				mode = 0;
			}
		} catch (Exception localException) {
		}
		switch (mode) {
		case 0:
			g.setColor(this.shade, this.shade, this.shade);
			break;
		case 1:
			g.setColor(0, this.shade, this.shade);
			break;
		case 2:
			g.setColor(192, 0, 0);
			break;
		}
		g.fillRect(drawX, drawY, this.cellSize, this.cellSize);
		switch (mode) {
		case 0:
			g.setColor(192, 192, 192);
			break;
		case 1:
			g.setColor(0, 192, 192);
			break;
		case 2:
			g.setColor(255, 0, 0);
			break;
		}
		// The border leaves gaps at two corners; its right and bottom edges sit 2 pixels inside
		// the filled square.
		g.drawLine(drawX, drawY, drawX + this.cellSize - 2, drawY);
		g.drawLine(drawX, drawY, drawX, drawY + this.cellSize - 2);
		g.drawLine(drawX + this.cellSize - 2, drawY + 2, drawX + this.cellSize
				- 2, drawY + this.cellSize - 3);
		g.drawLine(drawX + this.cellSize - 2, drawY + this.cellSize - 2, drawX
				+ 2, drawY + this.cellSize - 2);
		// The icon sheet is indexed by item type, so type 0 draws the empty icon.
		Resources.spriteLoader.drawSpriteTo(g, Resources.wiiiIconSprite,
				drawX + (this.cellSize >> 1), drawY + this.cellSize - 5, type,
				0);
	}

	/**
	 * Lays out the 4 × 4 grid with buttonGrid's first index across and its second down. The
	 * selected cell is drawn red, with a label and count above the grid. startY is the sliding
	 * offset from updatePanel.
	 */
	public void drawGrid(Graphics g, int startX, int startY) {
		this.row = 0;
		while (this.row < 4) {
			this.col = 0;
			while (this.col < 4) {
				// Cells sit on a 30-pixel pitch: with startX 64 and startY 157, cell [1][2] is
				// drawn at (92, 217).
				this.drawX = (startX + this.col * (this.cellSize + 2) - 2);
				this.drawY = (startY + this.row * (this.cellSize + 2));
				try {
					if (buttonGrid[this.col][this.row] == 0) {
						this.cellState = 0;
					} else {
						this.cellState = 1;
					}
					// The label shows only when the highlighted cell has a non-zero count. A
					// positive count adds the number; a negative count shows only the name.
					if ((this.selRow == this.col) && (this.selCol == this.row)) {
						this.cellState = 2;
						if ((buttonGrid[this.col][this.row] > 0)
								&& (unitCounts[Resources.renderer.currentTeam][buttonGrid[this.col][this.row]][0] != 0)) {
							switch (Display.orientation) {
							case 0:
								if (unitCounts[Resources.renderer.currentTeam][buttonGrid[this.col][this.row]][0] > 0) {
									BannerPanel.reset(startX + 8, startY - 40, 128, 38);
									BannerPanel
											.addPoint(
													unitNames[(buttonGrid[this.col][this.row] - 1)],
													0);
									BannerPanel.drawBare(g);
									Resources.spriteLoader.drawNumber(unitCounts[Resources.renderer.currentTeam][buttonGrid[this.col][this.row]][0],
													startX, startY - 14, Resources.gameFontYellow);
									break;
								}
								// Negative counts get the label moved 8 pixels left with no
								// number.
								BannerPanel.reset(startX, startY - 40, 128, 38);
								BannerPanel.addPoint(
										unitNames[(buttonGrid[this.col][this.row] - 1)], 0);
								BannerPanel.drawBare(g);

								break;
							case 1:
							case 2:
								// In orientations 1 and 2 the label draws with startY as x and
								// startX as y, matching the swap in drawCellIcon.
								if (unitCounts[Resources.renderer.currentTeam][buttonGrid[this.col][this.row]][0] > 0) {
									Resources.fonts
											.drawShadowedText(
													g,
													unitNames[(buttonGrid[this.col][this.row] - 1)],
													startY - 26, startX - 16, 20,
													Resources.gameFontGreen);
									Resources.spriteLoader
											.drawNumber(unitCounts[Resources.renderer.currentTeam][buttonGrid[this.col][this.row]][0],
													startY - 34, startX + 10, Resources.gameFontGreen);
									break;
								}
								Resources.fonts.drawShadowedText(g,
										unitNames[(buttonGrid[this.col][this.row] - 1)],
										startY - 34, startX - 16, 20, Resources.gameFontGreen);
							}
						}
					}
					// Items that have run out draw the empty icon, whatever their state.
					if (unitCounts[Resources.renderer.currentTeam][buttonGrid[this.col][this.row]][0] == 0) {
						drawCell(g, this.drawX, this.drawY, 0, this.col, this.cellState);
					} else {
						drawCell(g, this.drawX, this.drawY, buttonGrid[this.col][this.row],
								this.col, this.cellState);
					}
				} catch (Exception err) {
					err.printStackTrace();
				}
				this.col += 1;
			}
			this.row += 1;
		}
	}

	/**
	 * Sets one team's count, then forces items 17, 2, 15 and 16 back to -1, so they never run out.
	 * Setting one of those four types here is overwritten at once.
	 */
	public void setCount(int slot, int unitType, int count) {
		unitCounts[slot][unitType][0] = count;
		unitCounts[slot][17][0] = -1;
		unitCounts[slot][2][0] = -1;
		unitCounts[slot][15][0] = -1;
		unitCounts[slot][16][0] = -1;
	}

	/**
	 * Adds to one team's count, then forces the same four items back to -1, as setCount does.
	 */
	public void addCount(int slot, int unitType, int delta) {
		unitCounts[slot][unitType][0] += delta;
		unitCounts[slot][17][0] = -1;
		unitCounts[slot][2][0] = -1;
		unitCounts[slot][15][0] = -1;
		unitCounts[slot][16][0] = -1;
	}
}
