/*
 * Runs a single-player shooter screen. The player, enemy craft and ground units keep positions in
 * 16.16 fixed point (pixels << 16), while shots, explosions and the knocked-off player use plain
 * pixels. start resets the match and calls nextRound, which refills eight ground units and eight
 * enemies in group 0 and clears shots and explosions. Each tick then handles input, shot hits,
 * ground units and enemies in that order, and paint draws everything from the same shared fields.
 * Loop counters such as slot, index, rowIndex and explosionIndex are fields shared between
 * methods, so a method that uses one must not be called inside another method's loop over that
 * same counter.
 */
package com.torvato.novusapp;

import javax.microedition.lcdui.Graphics;

/**
 * GameplayScreen - Single-player core loop.
 * The player flies around a wrapping world and fires horizontal shots.
 * Enemy craft descend onto ground units, carry them up, and once they reach
 * the top they hunt the player; contact knocks the player off and costs a life.
 */
public final class GameplayScreen extends BaseScreen {
	/**
	 * Added to a falling unit's dy each tick; 32768 is half of 65536, which is one pixel in 16.16.
	 */
	static int gravity = 32768; // 0.5 in fixed
	/**
	 * Ten shot slots: [0] is the signed step per tick, where 0 marks a free slot, and [1] x and
	 * [2] y are world pixels.
	 */
	int[][] sparks = new int[10][4];
	/**
	 * Same layout as sparks; addBullet fills these and the hit test in tick reads them.
	 */
	int[][] bullets = new int[10][4];
	/**
	 * Only group 0 is moved, hit-tested and drawn as sprites. drawHeights plots all five groups,
	 * and nextRound sets every slot to state 3 so unfilled groups stay hidden.
	 */
	int[][][] targets = new int[5][8][10]; // 5 groups of 8 enemies
	                                         // [0] x, [1] y, [2] dx,
	                                         // [3] dy, [4] anim frame, [5] state, [6] flip
	int[][] fallers = new int[8][10];
	/**
	 * One ground height per 128-pixel column of the 1024-pixel-wide world, drawn by drawHeights;
	 * nextRound zeroes them.
	 */
	int[] heights = new int[8];
	int scrollX = 0; // set in drawBackdrop()
	int imageIndex; // which landscape slice to draw for the current level
	/**
	 * Shared loop counter for nextRound and drawHeights.
	 */
	int rowIndex;
	/**
	 * Radar dot colour for each of the five target groups.
	 */
	int[] palette = {0xff0000, 0x00ff00, 0x0000ff, 0xffff00, 0x00ffff};
	/**
	 * Radar scale factors in 16.16: 1024 * 15360 >> 16 = 240, so the world width fills the screen
	 * width, and 320 * 10240 >> 16 = 50, which keeps the radar above its line at y 52.
	 */
	int scaleX = 15360;
	int scaleY = 10240;


	/**
	 * Shared loop counter over the eight enemy and unit slots.
	 */
	int slot;
	/**
	 * Player position in 16.16. cameraX is rebuilt from paddleX every tick; cameraY is clamped by
	 * input between 32 and 320 pixels, and start puts it at 160 (10485760 = 160 << 16).
	 */
	int cameraX;
	int cameraY;
	/**
	 * Cycles from 0 to 3; frame >> 1 selects sprite frame 0 or 1, so each frame shows for two
	 * ticks.
	 */
	int frame;
	int roundCount = 0; // number of completed rounds
	int spawnDelay = 34; // reduced by 2 each round
	int score = 0;
	/**
	 * Shared loop counter over the ten shot slots.
	 */
	int index;
	/**
	 * Set by start. It limits the game to three rounds and is passed back to the select menu when
	 * the game ends.
	 */
	boolean fromMap;
	/**
	 * Counts only rounds ended by destroying every enemy, while roundCount counts every nextRound
	 * call.
	 */
	int roundsCleared = 0;


	boolean allCleared = false;
	/**
	 * Doubles as bullet step in pixels per tick and sprite direction. Input sets it to -12 or 12,
	 * so a shot fired before any move travels right at 8.
	 */
	int facing = 8;
	/**
	 * Sprite set drawn under a hunting enemy (state 2).
	 */
	int variant = 2;
	int typeIndex = 0; // sprite set index
	/**
	 * -1 means ready. Firing sets it to 16, and tick lowers it in the same pass, so it reads 15 at
	 * the next tick and -1 seventeen ticks after the shot.
	 */
	int cooldown = -1;
	/**
	 * While true, input is ignored, the rider sprite is hidden and enemies cannot knock the player
	 * again.
	 */
	boolean launched = false;
	int lives = 3;

	int launchDx; // dx of the knocked-off player
	int launchDy; // dy of the knocked-off player
	int fallX; // x of the knocked-off player
	int fallY; // y of the knocked-off player
	int fallFrame = 0; // animation frame for the knocked-off player
	boolean needsReset = true;
	/**
	 * Player x in world pixels, wrapping between -120 and 1143.
	 */
	int paddleX; // player paddle/world X
	int viewY = 160; // camera Y passed to the sprite loader
	boolean gameOver = false; // true when the game has ended
	int endTimer; // timer for the wind-down animation
	int distY;
	int distX;

	/**
	 * Sixteen slots: [0] x, [1] y, [2] frame counter, with -1 marking a free slot.
	 */
	int[][] explosions = new int[16][4];
	int explosionIndex;
	/**
	 * -1 means no pause icon. drawWarning compares lastTick with the clock to detect a long gap
	 * between paints.
	 */
	int blinkTimer = -1;
	long lastTick = 0;

	/**
	 * Draws the sky and tiles the ground strip across the screen, scrolled
	 * by the player's X; the level index selects which strip image is used.
	 */
	public void drawBackdrop() {
		Resources.landscape.drawBackdrop(SpriteRenderer.graphics, -20);
		// Offset inside the 128-pixel tile: paddleX 300 gives 300 & 127 = 44, so strips start at
		// -44, 84 and 212. The mask also gives a non-positive start for negative paddleX.
		scrollX = -(paddleX & 127);
		// A level index outside 0-4 leaves imageIndex at its previous value.
		switch (Display.lastLevelIndex) {
			case 0 :
				imageIndex = 1;
				break;
			case 1 :
				imageIndex = 4;
				break;
			case 2 :
				imageIndex = 7;
				break;
			case 3 :
				imageIndex = 10;
				break;
			case 4 :
				imageIndex = 13;
				break;
		}
		// Each pass draws one 128-pixel strip plus two caps 64 pixels apart.
		while (scrollX < 240) {
			// A failed draw is ignored, so the remaining tiles still draw.
			try {
				SpriteRenderer.graphics.drawImage(Resources.landscape.images[imageIndex], scrollX, 288, Graphics.TOP | Graphics.LEFT);
			} catch (Exception e) {
			}
			try {
				SpriteRenderer.graphics.drawImage(Resources.landscape.capImage, scrollX, 280, Graphics.TOP | Graphics.LEFT);
				SpriteRenderer.graphics.drawImage(Resources.landscape.capImage, scrollX + 64, 280, Graphics.TOP | Graphics.LEFT);
			} catch (Exception e) {
			}
			scrollX += 128;
		}
	}

	/**
	 * Draws the radar in the top 52 rows: a base line, two lines marking the player's 240-pixel
	 * view, the ground profile from heights, and a 2x2 dot per active enemy and per ground unit.
	 */
	public void drawHeights(Graphics graphics) {
		graphics.setColor(0x00ff00);
		graphics.drawLine(0, 52, 240, 52);
		// For paddleX 512: (392 * 15360) >> 16 = 91 and (632 * 15360) >> 16 = 148.
		graphics.drawLine((paddleX - 120) * scaleX >> 16, 0, (paddleX - 120) * scaleX >> 16, 52);
		graphics.drawLine((paddleX + 120) * scaleX >> 16, 0, (paddleX + 120) * scaleX >> 16, 52);
		graphics.setColor(0xffff00);
		rowIndex = 0;
		while (rowIndex < 7) {
			// Each height step raises the line by 64 world pixels from y 312; rowIndex << 7 is the
			// column's world x.
			graphics.drawLine((rowIndex << 7) * scaleX >> 16, (312 - (heights[rowIndex] << 6)) * scaleY >> 16, (rowIndex + 1 << 7) * scaleX >> 16, (312 - (heights[rowIndex + 1] << 6))
					* scaleY >> 16);
			rowIndex++;
		}
		// The last segment runs from column 7 back to column 0's height at x 1024, so the profile
		// wraps across the world.
		graphics.drawLine((rowIndex << 7) * scaleX >> 16, (312 - (heights[rowIndex] << 6)) * scaleY >> 16, (rowIndex + 1 << 7) * scaleX >> 16, (312 - (heights[0] << 6)) * scaleY >> 16);
		rowIndex = 0;
		while (rowIndex < 5) {
			graphics.setColor(palette[rowIndex]);
			slot = 0;
			while (slot < 8) {
				if (targets[rowIndex][slot][5] != 3) {
					// Targets are in 16.16, so >> 16 converts to pixels before the radar scale is
					// applied.
					graphics.fillRect((targets[rowIndex][slot][0] >> 16) * scaleX >> 16, (targets[rowIndex][slot][1] >> 16) * scaleY >> 16, 2, 2);
				}
				slot++;
			}
			rowIndex++;
		}
		graphics.setColor(0xf08040);
		slot = 0;
		while (slot < 8) {
			if (fallers[slot][5] != 3) {
				graphics.fillRect((fallers[slot][0] >> 16) * scaleX >> 16, (fallers[slot][1] >> 16) * scaleY >> 16, 2, 2);
			}
			slot++;
		}
	}

	public void initFallers() {
		slot = 0;
		while (slot < 8) {
			// x takes a random value from nextRandom(1024); y 18874368 is 288 << 16, the top of
			// the ground strip.
			fallers[slot][0] = Resources.nextRandom(1024) << 16;
			fallers[slot][1] = 18874368;
			fallers[slot][2] = 65536;
			// Walking (state 0) ignores dy. A unit first dropped from a carrier keeps this -2, so
			// it rises 1.5 pixels before gravity pulls it down.
			fallers[slot][3] = -131072;
			fallers[slot][4] = 0;
			fallers[slot][5] = 0;
			fallers[slot][6] = 0;
			fallers[slot][7] = 0;
			fallers[slot][8] = 0;
			// Roughly half the units start walking left, with the mirror flag [6] set.
			if (Resources.nextRandom(100) > 50) {
				fallers[slot][2] = -65536;
				fallers[slot][6] = 1;
			}
			slot++;
		}
	}

	/**
	 * Only type 0 fills slots. Other types leave their slots at state 3 from nextRound.
	 */
	public void initTargets(int type, int count) {
		slot = 0;
		while (slot < count) {
			switch (type) {
				case 0 :
					targets[type][slot][0] = Resources.nextRandom(1024) << 16;
					// Starts 64 or more pixels above the screen. updateTargets soon limits the
					// vertical speed to about one pixel per tick.
					targets[type][slot][1] = (-64 - Resources.nextRandom(128)) << 16;
					targets[type][slot][2] = 0;
					targets[type][slot][3] = -131072;
					targets[type][slot][4] = 0;
					targets[type][slot][5] = 0;
					targets[type][slot][6] = 0;
					targets[type][slot][7] = 0;
					targets[type][slot][8] = 0;
					targets[type][slot][9] = 0;
					break;
				default :
					break;
			}
			slot++;
		}
	}

	/**
	 * Resets score, lives and position to the world centre (x 512, y 160), then builds the first
	 * round.
	 */
	public void start(boolean fromMap) {
		this.fromMap = fromMap;
		gameOver = false;
		roundCount = 0;
		spawnDelay = 30;
		score = 0;
		cameraX = 512;
		paddleX = 512;
		cameraY = 10485760;
		lives = 3;
		launched = false;
		needsReset = true;
		nextRound();
		Resources.optionsScreen.reset();
	}

	public void nextRound() {
		// Landscape assets load here when Display reports them missing.
		if (!Display.assetsLoaded) {
			Resources.landscape.loadAssets();
		}
		// Every enemy in all five groups and every unit is marked gone before refilling, so
		// nothing from the previous round stays visible.
		rowIndex = 0;
		while (rowIndex < 5) {
			slot = 0;
			while (slot < 8) {
				targets[rowIndex][slot][5] = 3;
				slot++;
			}
			rowIndex++;
		}
		slot = 0;
		while (slot < 8) {
			fallers[slot][5] = 3;
			heights[slot] = 0;
			if (slot > 0 && heights[slot - 1] > 0 && heights[slot] > 0) {
				heights[slot] = 0;
			}
			slot++;
		}
		// Ground units must be placed before the enemies, which home on them by slot.
		initFallers();
		initTargets(0, 8);
		roundCount++;
		// The nextRound call in start makes roundCount 1, so a map game ends when the fourth
		// round would start, after three rounds.
		if (fromMap && roundCount > 3) {
			gameOver = true;
			endTimer = 0;
		}
		// start sets 30, so the first round runs with 28. Stepping by 2 from an even value
		// stops at 2.
		if (spawnDelay > 2) {
			spawnDelay -= 2;
		}
		// Explosions and shots are cleared so none carry into the new round.
		clearExplosions();
		clearShots();
	}

	public void clearShots() {
		index = 0;
		while (index < 10) {
			// A zero step frees the slot for addBullet and stops it from moving or drawing.
			sparks[index][0] = 0;
			sparks[index][1] = 0;
			sparks[index][2] = 0;
			bullets[index][0] = 0;
			bullets[index][1] = 0;
			bullets[index][2] = 0;
			index++;
		}
	}

	/**
	 * Returns true when x is within rangeX - 1 of targetX and y lies strictly between targetY -
	 * rangeY and targetY. tick passes the enemy y + 12 with range 24, so a hit needs a bullet
	 * within 11 pixels vertically and 15 horizontally.
	 */
	public boolean hitTest(int x, int y, int targetX, int targetY, int rangeX, int rangeY) {
		if (Math.abs(targetX - x) < rangeX && y < targetY && y > targetY - rangeY) {
			return true;
		}
		return false;
	}

	public void tick() {
		// Losing visibility also opens the pause menu.
		if (!gameOver && (Resources.consumeLeftSoftKey() || Resources.hidden)) {
			Resources.menu.openPauseMenu(false);
		}
		// After game over, ticks only advance the fade and wait for the right soft key.
		if (gameOver) {
			if (Resources.consumeRightSoftKey()) {
				Resources.menu.openSelectMenu(fromMap);
			}
			endTimer++;
			return;
		}
		frame = frame + 1 & 3;
		if (launched) {
			// The knocked-off player moves in pixels. launchDy starts at -16 and grows by 2, so
			// the arc rises for 8 ticks.
			fallX += launchDx;
			fallY += launchDy;
			launchDy += 2;
			fallFrame++;
			if (fallFrame > 15) {
				fallFrame = 0;
			}
			// 480 is well below the 320-pixel screen, so the fall finishes off-screen before the
			// reset.
			if (fallY > 480) {
				cameraX = 512;
				paddleX = 512;
				cameraY = 10485760;
				lives--;
				if (lives == 0) {
					endTimer = 0;
					gameOver = true;
				}
				// Losing a life also starts a new round, so it counts toward roundCount and the
				// map game limit. The field is reset even after the last life, behind the fade.
				nextRound();
				launched = false;
			}
		}
		// This check runs before this tick's hits, so a round cleared now is detected on the next
		// tick.
		allCleared = true;
		slot = 0;
		while (slot < 8) {
			if (targets[0][slot][5] != 3) {
				allCleared = false;
			}
			slot++;
		}
		if (allCleared) {
			roundsCleared++;
			nextRound();
		}
		index = 0;
		while (index < 10) {
			if (bullets[index][0] != 0) {
				slot = 0;
				while (slot < 8) {
					if (targets[0][slot][5] != 3 && hitTest(bullets[index][1], bullets[index][2], targets[0][slot][0] >> 16, (targets[0][slot][1] >> 16) + 12, 16, 24)) {
						// Score depends on enemy state: 200 while descending, 125 while carrying,
						// 55 while hunting.
						switch (targets[0][slot][5]) {
							case 0 :
								score += 200;
								break;
							case 1 :
								score += 125;
								break;
							case 2 :
								score += 55;
								break;
						}
						switch (targets[0][slot][5]) {
							case 0 :
							case 2 :
								targets[0][slot][5] = 3;
								addExplosion(targets[0][slot][0] >> 16, targets[0][slot][1] >> 16);
								break;
							case 1 :
								// Shooting a carrier drops its unit, which shares the slot index.
								// updateFallers then applies gravity until it lands.
								fallers[slot][5] = 2;
								targets[0][slot][5] = 3;
								addExplosion(targets[0][slot][0] >> 16, targets[0][slot][1] >> 16);
								break;
						}
					}
					slot++;
				}
			}
			index++;
		}
		Resources.optionsScreen.update(0x200);
		if (!launched) {
			// Horizontal speed is 8 pixels per tick. Moving past either limit jumps to the other,
			// which keeps the player inside the wrapping world.
			if (Resources.keyLeft) {
				paddleX -= 8;
				if (paddleX < -120) {
					paddleX = 1143;
				}
				facing = -12;
			}
			if (Resources.keyRight) {
				paddleX += 8;
				if (paddleX > 1143) {
					paddleX = -120;
				}
				facing = 12;
			}
			if (Resources.keyUp) {
				// 262144 is 4 pixels per tick; the clamp keeps y between 32 and 320 pixels.
				cameraY -= 262144;
				if (cameraY < 2097152) {
					cameraY = 2097152;
				}
			}
			if (Resources.keyDown) {
				cameraY += 262144;
				if (cameraY > 20971520) {
					cameraY = 20971520;
				}
			}
			if (Resources.keyFire && cooldown < 0) {
				// Shots start at the player's pixel position and use facing as their step.
				addBullet(cameraX >> 16, cameraY >> 16, facing);
				cooldown = 16;
			}
		}
		if (cooldown >= 0) {
			cooldown--;
		}
		// Rebuilt after input, so shot culling and hunting enemies use this tick's position.
		cameraX = paddleX << 16;
		index = 0;
		while (index < 10) {
			if (bullets[index][0] != 0) {
				bullets[index][1] += bullets[index][0];
				// Bullets are freed once more than 240 pixels from the player on either side.
				if (bullets[index][1] < (cameraX >> 16) - 240) {
					bullets[index][0] = 0;
				}
				if (bullets[index][1] > (cameraX >> 16) + 240) {
					bullets[index][0] = 0;
				}
			}
			if (sparks[index][0] != 0) {
				sparks[index][1] += sparks[index][0];
				if (sparks[index][1] > (cameraX >> 16) + 240) {
					sparks[index][0] = 0;
				}
			}
			index++;
		}
		// Units move before enemies, so enemies steer toward this tick's unit positions.
		updateFallers();
		updateTargets();
	}

	public void paint(Graphics graphics) {
		// Forces a 240x320 portrait layout before anything is drawn.
		Display.orientation = 0;
		Display.screenWidth = 240;
		Display.screenHeight = 320;
		graphics.setClip(0, 0, 240, 320);
		Resources.spriteLoader.updateCamera(paddleX, viewY);
		drawBackdrop();
		drawFallers();
		drawTargets();
		drawExplosions(graphics);
		Resources.optionsScreen.draw(graphics, Resources.spriteLoader, 0x200, 0);
		index = 0;
		while (index < 10) {
			if (sparks[index][0] != 0) {
				if (sparks[index][0] > 0) {
					// Sparks draw a flame 8 pixels above with a small random jitter. Frame 0 is
					// used when moving right and 15 when moving left.
					Resources.spriteLoader.drawSpriteFrame(Resources.rocketFlameSprite, sparks[index][1], sparks[index][2] - 8 + (Resources.nextRandom(4) - 2), 0, 0);
					Resources.spriteLoader.drawSpriteFrame(Resources.impactFragSprite, sparks[index][1], sparks[index][2], 0, 0);
				} else {
					Resources.spriteLoader.drawSpriteFrame(Resources.rocketFlameSprite, sparks[index][1], sparks[index][2] - 8 + (Resources.nextRandom(4) - 2), 15, 0);
					Resources.spriteLoader.drawSpriteFrame(Resources.impactFragSprite, sparks[index][1], sparks[index][2], 15, 0);
				}
				Display.fireBurst(sparks[index][1], sparks[index][2]);
			}
			if (bullets[index][0] != 0) {
				if (bullets[index][0] > 0) {
					// The bullet's flame trails 8 pixels behind its direction of travel; frames 4
					// and 12 pick the sprite direction.
					Resources.spriteLoader.drawSpriteFrame(Resources.rocketFlameSprite, bullets[index][1] - 8 - (Resources.nextRandom(4) - 2), bullets[index][2] - 1, 4, 0);
					Resources.spriteLoader.drawSpriteFrame(Resources.impactFragSprite, bullets[index][1], bullets[index][2], 4, 0);
				} else {
					Resources.spriteLoader.drawSpriteFrame(Resources.rocketFlameSprite, bullets[index][1] + 8 - (Resources.nextRandom(4) - 2), bullets[index][2] - 1, 12, 0);
					Resources.spriteLoader.drawSpriteFrame(Resources.impactFragSprite, bullets[index][1], bullets[index][2], 12, 0);
				}
				Display.fireBurst(bullets[index][1], bullets[index][2]);
			}
			index++;
		}
		if (!launched) {
			// The rider sits 5 pixels left when facing right, or 4 pixels right and mirrored when
			// facing left.
			if (facing > 0) {
				Resources.spriteLoader.drawSpriteFrame(Resources.moveSprites[typeIndex], (cameraX >> 16) - 5, (cameraY >> 16) - 10, frame >> 1, 0);
			} else {
				Resources.spriteLoader.drawSpriteFrame(Resources.moveSprites[typeIndex], (cameraX >> 16) + 4, (cameraY >> 16) - 10, frame >> 1, 1);
			}
		}
		Resources.spriteLoader.drawSpriteFrame(Resources.saucerSprite, cameraX >> 16, cameraY >> 16, frame >> 1, 0);
		if (launched) {
			// The tumbling sprite uses fallFrame, which tick cycles from 0 to 15.
			Resources.spriteLoader.drawSpriteFrame(Resources.bigHitSprites[typeIndex], fallX, fallY, fallFrame, 0);
		}
		drawHeights(graphics);
		Resources.fonts.drawShadowedText(SpriteRenderer.graphics, 54, 2, 64, 20, Resources.gameFontGreen);
		Resources.spriteLoader.drawCounter(score, 24, 90, Resources.gameFontGreen);
		Resources.fonts.drawShadowedText(SpriteRenderer.graphics, 55, 240, 64, 24, Resources.gameFontGreen);
		Resources.spriteLoader.drawCounter(lives, 240 - (Resources.fonts.measureWidth(55) >> 1), 90, Resources.gameFontGreen);
		if (gameOver) {
			// endTimer * 20 rows covers all 320 rows after 16 ticks; after that the score and soft
			// keys show on black.
			if (endTimer < 16) {
				graphics.setColor(0);
				graphics.fillRect(0, 0, 240, endTimer * 20);
			} else {
				graphics.setColor(0);
				graphics.fillRect(0, 0, 240, 320);
				Resources.fonts.drawShadowedText(SpriteRenderer.graphics, 54, 120, 160, 17, Resources.gameFontGreen);
				Resources.spriteLoader.drawCounter(score, 120, 184, Resources.gameFontGreen);
				Resources.menu.drawSoftKeys(graphics, -1, 0);
			}
		}
		drawWarning(graphics);
	}

	/**
	 * State 0 walks and turns at the world edges, and state 2 falls under gravity until it lands
	 * at y 288, then walks again with dy 0. Carried units are moved by updateTargets instead.
	 */
	public void updateFallers() {
		slot = 0;
		while (slot < 8) {
			if (fallers[slot][5] != 3) {
				switch (fallers[slot][5]) {
					case 0 :
						fallers[slot][0] += fallers[slot][2];
						if (fallers[slot][0] >> 16 < 0) {
							fallers[slot][0] = 0;
							fallers[slot][6] = 0;
							fallers[slot][2] = 65536;
						}
						if (fallers[slot][0] >> 16 > 1024) {
							// 67108864 is 1024 << 16, the right edge of the world.
							fallers[slot][0] = 67108864;
							fallers[slot][6] = 1;
							fallers[slot][2] = -65536;
						}
						break;
					case 2 :
						fallers[slot][3] += gravity;
						fallers[slot][1] += fallers[slot][3];
						if (fallers[slot][1] > 18874368) {
							fallers[slot][1] = 18874368;
							fallers[slot][3] = 0;
							fallers[slot][5] = 0;
						}
						break;
				}
			}
			slot++;
		}
	}

	/**
	 * Group 0 enemies run three states. State 0 steers toward its own slot's unit, state 1 lifts
	 * it, and state 2 hunts the player. Steering changes speed by 0.5 pixel per tick per axis,
	 * clamped once the whole-pixel part passes 8 horizontally or 1 vertically.
	 */
	public void updateTargets() {
		slot = 0;
		while (slot < 8) {
			if (targets[0][slot][5] != 3) {
				switch (targets[0][slot][5]) {
					case 0 :
						targets[0][slot][0] += targets[0][slot][2];
						targets[0][slot][1] += targets[0][slot][3];
						if (targets[0][slot][0] > fallers[slot][0]) {
							targets[0][slot][2] -= 32768;
							if (targets[0][slot][2] >> 16 < -8) {
								targets[0][slot][2] = -524288;
							}
						}
						if (targets[0][slot][0] < fallers[slot][0]) {
							targets[0][slot][2] += 32768;
							if (targets[0][slot][2] >> 16 > 8) {
								targets[0][slot][2] = 524288;
							}
						}
						if (targets[0][slot][1] < fallers[slot][1]) {
							targets[0][slot][3] += 32768;
							if (targets[0][slot][3] >> 16 > 1) {
								targets[0][slot][3] = 65536;
							}
						}
						if (targets[0][slot][1] > fallers[slot][1]) {
							targets[0][slot][3] -= 32768;
							if (targets[0][slot][3] >> 16 < -1) {
								targets[0][slot][3] = -65536;
							}
						}
						// Whole-pixel distance: capture needs a squared distance below 16, so dx 3
						// and dy 2 give 13 and capture, while dx 4 and dy 0 give 16 and do not.
						distY = targets[0][slot][1] - fallers[slot][1] >> 16;
						distX = targets[0][slot][0] - fallers[slot][0] >> 16;
						if (distY * distY + distX * distX < 16) {
							targets[0][slot][5] = 1;
							fallers[slot][5] = 1;
						}
						break;
					// The enemy and its unit rise 0.5 pixel per tick together. Above y 32 the unit
					// is destroyed and the enemy switches to hunting.
					case 1 :
						targets[0][slot][1] -= 32768;
						fallers[slot][1] -= 32768;
						if (targets[0][slot][1] >> 16 < 32) {
							addExplosion(targets[0][slot][0] >> 16, targets[0][slot][1] >> 16);
							fallers[slot][5] = 3;
							targets[0][slot][5] = 2;
						}
						break;
					case 2 :
						// Hunters also drift 0.5 pixel upward each tick on top of steering toward
						// cameraX and cameraY, which are both 16.16.
						targets[0][slot][1] -= 32768;
						targets[0][slot][0] += targets[0][slot][2];
						targets[0][slot][1] += targets[0][slot][3];
						if (targets[0][slot][0] > cameraX) {
							targets[0][slot][2] -= 32768;
							if (targets[0][slot][2] >> 16 < -8) {
								targets[0][slot][2] = -524288;
							}
						}
						if (targets[0][slot][0] < cameraX) {
							targets[0][slot][2] += 32768;
							if (targets[0][slot][2] >> 16 > 8) {
								targets[0][slot][2] = 524288;
							}
						}
						if (targets[0][slot][1] < cameraY) {
							targets[0][slot][3] += 32768;
							if (targets[0][slot][3] >> 16 > 1) {
								targets[0][slot][3] = 65536;
							}
						}
						if (targets[0][slot][1] > cameraY) {
							targets[0][slot][3] -= 32768;
							if (targets[0][slot][3] >> 16 < -1) {
								targets[0][slot][3] = -65536;
							}
						}
						// A hit knocks the player off with a random sideways speed and an upward
						// launch of 16, then sets launched so no further hits register until the
						// fall ends.
						if (!launched) {
							distY = targets[0][slot][1] - cameraY >> 16;
							distX = targets[0][slot][0] - cameraX >> 16;
							if (distY * distY + distX * distX < 16) {
								launched = true;
								fallX = cameraX >> 16;
								fallY = cameraY >> 16;
								launchDx = Resources.nextRandom(8) - 4;
								launchDy = -16;
								fallFrame = 0;
								addExplosion(fallX, fallY);
							}
						}
						break;
				}
			}
			slot++;
		}
	}

	/**
	 * Animation frames advance here, during paint, cycling 0-2. A carrier draws its unit's sprite
	 * from typeIndex under the saucer, and a hunter draws from variant.
	 */
	public void drawTargets() {
		slot = 0;
		while (slot < 8) {
			if (targets[0][slot][5] != 3) {
				switch (targets[0][slot][5]) {
					case 0 :
						Resources.spriteLoader.drawSpriteFrame(Resources.saucerSprite, targets[0][slot][0] >> 16, targets[0][slot][1] >> 16, targets[0][slot][4], targets[0][slot][6]);
						targets[0][slot][4]++;
						if (targets[0][slot][4] > 2) {
							targets[0][slot][4] = 0;
						}
						break;
					case 1 :
						Resources.spriteLoader.drawSpriteFrame(Resources.moveSprites[typeIndex], (targets[0][slot][0] >> 16) - 5, (targets[0][slot][1] >> 16) - 10, 0, targets[0][slot][6]);
						Resources.spriteLoader.drawSpriteFrame(Resources.saucerSprite, targets[0][slot][0] >> 16, targets[0][slot][1] >> 16, targets[0][slot][4], targets[0][slot][6]);
						targets[0][slot][4]++;
						if (targets[0][slot][4] > 2) {
							targets[0][slot][4] = 0;
						}
						break;
					case 2 :
						Resources.spriteLoader.drawSpriteFrame(Resources.moveSprites[variant], (targets[0][slot][0] >> 16) - 5, (targets[0][slot][1] >> 16) - 10, 0, targets[0][slot][6]);
						Resources.spriteLoader.drawSpriteFrame(Resources.saucerSprite, targets[0][slot][0] >> 16, targets[0][slot][1] >> 16, targets[0][slot][4], targets[0][slot][6]);
						targets[0][slot][4]++;
						if (targets[0][slot][4] > 2) {
							targets[0][slot][4] = 0;
						}
						break;
				}
			}
			slot++;
		}
	}

	/**
	 * Carried units are not drawn here because drawTargets draws them with their carrier; falling
	 * units show jump frame 0.
	 */
	public void drawFallers() {
		slot = 0;
		while (slot < 8) {
			if (fallers[slot][5] != 3) {
				switch (fallers[slot][5]) {
					case 0 :
						Resources.spriteLoader.drawSpriteFrame(Resources.moveSprites[typeIndex], fallers[slot][0] >> 16, fallers[slot][1] >> 16, fallers[slot][4], fallers[slot][6]);
						fallers[slot][4]++;
						if (fallers[slot][4] > 2) {
							fallers[slot][4] = 0;
						}
						break;
					case 2 :
						Resources.spriteLoader.drawSpriteFrame(Resources.jumpSprites[typeIndex], fallers[slot][0] >> 16, fallers[slot][1] >> 16, 0, fallers[slot][6]);
						break;
				}
			}
			slot++;
		}
	}

	/**
	 * Uses the first free slot. With all ten busy the shot is dropped, yet tick still sets the
	 * cooldown.
	 */
	public void addBullet(int x, int y, int speed) {
		index = 0;
		while (index < 10) {
			if (bullets[index][0] == 0) {
				bullets[index][0] = speed;
				bullets[index][1] = x;
				bullets[index][2] = y;
				return;
			}
			index++;
		}
	}

	public void clearExplosions() {
		explosionIndex = 0;
		while (explosionIndex < explosions.length) {
			explosions[explosionIndex][2] = -1;
			explosionIndex++;
		}
	}

	/**
	 * Uses the first free slot; with all sixteen busy the new explosion is not shown.
	 */
	public void addExplosion(int x, int y) {
		explosionIndex = 0;
		while (explosionIndex < explosions.length) {
			if (explosions[explosionIndex][2] < 0) {
				explosions[explosionIndex][0] = x;
				explosions[explosionIndex][1] = y;
				explosions[explosionIndex][2] = 0;
				return;
			}
			explosionIndex++;
		}
	}

	/**
	 * The counter runs 0 to 5, showing frames 0, 1, 2, then 5 - 3 = 2, 1 and 0, so the animation
	 * plays forward then back. The slot is freed after six paints, and the screen effect fires
	 * once at counter 1.
	 */
	public void drawExplosions(Graphics graphics) {
		try {
			explosionIndex = 0;
			while (explosionIndex < explosions.length) {
				if (explosions[explosionIndex][2] >= 0) {
					if (explosions[explosionIndex][2] == 1) {
						Display.explodeAt(explosions[explosionIndex][0], explosions[explosionIndex][1], 32);
					}
					if (explosions[explosionIndex][2] < 3) {
						// The sprite is drawn 32 pixels below the stored point.
						Resources.spriteLoader.drawSpriteFrame(Resources.largeExplosionSprite, explosions[explosionIndex][0], explosions[explosionIndex][1] + 32, explosions[explosionIndex][2], 0);
					} else {
						Resources.spriteLoader.drawSpriteFrame(Resources.largeExplosionSprite, explosions[explosionIndex][0], explosions[explosionIndex][1] + 32, 5 - explosions[explosionIndex][2], 0);
					}
					explosions[explosionIndex][2]++;
					if (explosions[explosionIndex][2] > 5) {
						explosions[explosionIndex][2] = -1;
					}
				}
				explosionIndex++;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Blinking pause icon. Shown at a fixed screen location after more than
	 * a second has passed between two frames; it stays steady for a while
	 * and then blinks using the lower bits of blinkTimer until it runs out.
	 */
	public void drawWarning(Graphics graphics) {
		if (gameOver) {
			return;
		}
		// A gap longer than 1000 ms between paints, such as after a pause, restarts the icon at
		// 128.
		if (System.currentTimeMillis() - lastTick > 1000) {
			blinkTimer = 128;
		}
		lastTick = System.currentTimeMillis();
		if (blinkTimer < 0) {
			return;
		}
		blinkTimer--;
		// The icon shows steadily while the timer is above 32. Below that it shows only when bit 1
		// is set, two paints on and two off, until the timer drops below 0.
		if (blinkTimer > 32 || (blinkTimer & 2) != 0) {
			Resources.teamManager.drawCell(graphics, 204, 284, 0, 0, 1);
			graphics.setColor(0);
			graphics.fillRect(206, 286, 24, 24);
			graphics.setColor(255, 0, 0);
			graphics.fillRect(210, 290, 5, 16);
			graphics.fillRect(221, 290, 5, 16);
		}
	}

}
