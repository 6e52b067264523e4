/*
 * Runs a missile-defense minigame on a 240×320 screen: enemy missiles fall from random points on
 * the top edge toward five ground sites, while the player steers a cursor and fires interceptors
 * from three launch cities. tick handles input, movement, collisions, spawning and waves; paint
 * draws the scene and also advances the hint, flash and pause-icon timers, so those timers count
 * painted frames rather than ticks. Missiles, explosions, target markers and flashes live in fixed
 * pools of int arrays, where a zero vertical speed or a negative counter marks a free slot, and
 * missile positions are 16.16 fixed point. The pools, the cursor and some scratch counters are
 * static and so are shared by every instance; start must run before a round to reset them. A round
 * ends after wave 3 when endWhenDone is set, or 32 ticks after the most recent enemy strike on a
 * site.
 */
package com.torvato.novusapp;

import javax.microedition.lcdui.Graphics;

public final class MissileDefense extends BaseScreen{
	/**
	 * Per slot: [0],[1] position and [2],[3] per-tick velocity, all in 16.16 fixed point, with [3]
	 * == 0 meaning the slot is free; [4],[5] the target pixel and [6] the index of the targeted
	 * site.
	 */
	static int[][] enemyMissiles = new int[256][7];
	/**
	 * Same layout as enemyMissiles, except that [3] is negative (upward) and [6] holds the shots
	 * entry whose marker the missile flies to.
	 */
	static int[][] playerMissiles = new int[256][7];
	/**
	 * Per slot: [0],[1] centre pixel and [2] age in ticks; a negative age marks a free slot.
	 */
	static int[][] explosions = new int[256][4];
	/**
	 * Per slot: [0],[1] target pixel, drawn as a red square, and [2] the cityPositions index of
	 * the launcher, or -1 when the slot is free.
	 */
	static int[][] shots = new int[256][4];

	/**
	 * tick reads the cursor and fire keys only while this is 1.
	 */
	static int phase = 1;
	static int x;
	static int y;
	/**
	 * Shared loop counter used by launch, spawnEnemy, updateMissiles and drawMissiles; a helper
	 * that reuses a caller's counter field would corrupt the caller's loop.
	 */
	static int i;
	static final int[][] cityPositions = { {16, 288}, {120, 296}, {224, 272} };
	/**
	 * The first three entries match cityPositions, so enemies can target any of the five sites but
	 * the player launches only from the first three.
	 */
	static final int[][] sitePositions = { {16, 288}, {120, 296}, {224, 272}, {60, 308}, {180, 308} };
	static boolean[] siteDestroyed = new boolean[sitePositions.length];
	boolean endWhenDone;
	boolean ending = false;
	int endCounter;
	int ammo;
	int fireMode = 0;
	int hintTimer = 24;
	boolean firePending = false;
	int score = 0;
	int ind;
	/**
	 * An explosion grows for peak ticks and then shrinks until it reaches life; the drawing stays
	 * centred only while life is twice peak.
	 */
	int life = 128;
	int peak = 64;
	int dx;
	int dy;
	int spawnCount = 0;
	int waveNumber = 0;
	int spawnX;
	int spawnSite;
	/**
	 * -1 while idle; set to 32 by each enemy strike and counted down once per tick, and reaching 0
	 * starts the ending.
	 */
	static int timeout = -1;
	/**
	 * Number of enemy slots found active by the last updateMissiles pass, counted before that pass
	 * removes any of them.
	 */
	static int enCount;
	static int plCount;
	static int dist;
	int missileFrame;
	int shotIndex;
	int siteIndex;
	int themeIndex = 0;
	int siteAngle;
	int[][] flashes = new int[16][4];
	int flashIndex;
	int alertTimer = -1;
	long oldTime = 0;
	
	public final void start(boolean endWhenDone) {
		this.endWhenDone = endWhenDone;
		score = 0;
		spawnCount = 0;
		waveNumber = 0;
		ammo = 99;
		fireMode = 0;
		ending = false;
		clearFlashes();
		timeout = -1;
		// Activity is decided only by index 3, so zeroing it frees the slot; indices 4 to 6 are
		// always rewritten on reuse.
		for (i = 0; i < enemyMissiles.length; i++) {
			enemyMissiles[i][0] = 0;
			enemyMissiles[i][1] = 0;
			enemyMissiles[i][2] = 0;
			enemyMissiles[i][3] = 0;
			playerMissiles[i][0] = 0;
			playerMissiles[i][1] = 0;
			playerMissiles[i][2] = 0;
			playerMissiles[i][3] = 0;
		}
		for (shotIndex = 0; shotIndex < shots.length; shotIndex++) {
			shots[shotIndex][0] = -1;
			shots[shotIndex][1] = 0;
			shots[shotIndex][2] = -1;
		}
		for (ind = 0; ind < explosions.length; ind++) {
			explosions[ind][0] = 0;
			explosions[ind][1] = 0;
			explosions[ind][2] = -1;
		}
		for (siteIndex = 0; siteIndex < sitePositions.length; siteIndex++) {
			siteDestroyed[siteIndex] = false;
		}
		x = 120;
		y = 160;
		Resources.optionsScreen.reset();
	}

	public final void tick() {
		// Losing visibility opens the pause menu just as the left soft key does, but never during
		// the ending.
		if (!ending && (Resources.consumeLeftSoftKey() || Resources.hidden)) {
			Resources.menu.openPauseMenu(false);
		}
		
		if (ending) {
			if (Resources.consumeForwardKey()) {
				Resources.menu.openSelectMenu(endWhenDone);
			}
			// endCounter drives the black curtain in paint.
			endCounter++;
			return;
		} 
 
		switch (phase) {
		case 1: 
			if (Resources.keyLeft) {
				x -= 4;
				if (x < 0) {
					x = 0;
				}
			}
			if (Resources.keyRight) {
				x += 4;
				if (x >= 240) {
					x = 240;
				}
			}
			if (Resources.keyUp) {
				y -= 4;
				if (y < 0) {
					y = 0;
				}
			}
			if (Resources.keyDown) {
				y += 4;
				if (y >= 320) {
					y = 320;
				}
			}
			
			// fireMode advances on every tick the key is held: holding it for two ticks from 0
			// leaves 2, so the release fires from city 2. Ammo is checked when the shot is armed
			// and spent when the key is released.
			if (Resources.keyFire) {
				fireMode++;
				if (fireMode > 2) {
					fireMode = 0;
				}
				if (ammo > 0) {
					firePending = true;
				}
			}
			if (!Resources.keyFire && firePending) {
				firePending = false;
				ammo--;
				fire(fireMode,x,y);
			}
			break;
		}
		updateMissiles();
		updateExplosions();
		checkSites();
		Resources.optionsScreen.update(512);
		
		// At most one enemy is spawned per tick, and only while fewer than six were active.
		if (enCount < 6) {
			spawnEnemy();
		}
		// Each new wave below 4 restarts the wave hint and adds 20 ammo; from wave 3 on, waves add
		// 10 ammo and show no hint.
		if (waveNumber < 3) {
			if (spawnCount > 20) {
				waveNumber++;
				hintTimer = 24;
				ammo += 20;
				spawnCount = 0;
			}
		} else {
			if (spawnCount > 50) {
				waveNumber++;
				ammo += 10;
				spawnCount = 0;
			}
		}
		if (endWhenDone && waveNumber > 3) {
			ending = true;
			endCounter = 0;
		}
		if (timeout > 0) {
			timeout--;
		}
		if (timeout == 0) {
			endCounter = 0;
			ending = true;
		}
	}

	public final void paint(Graphics g) {
		Display.orientation = 0;
		Display.screenWidth = 240;
		Display.screenHeight = 320;
		g.setClip(0, 0, 240, 320);
		
		//background
		Resources.spriteLoader.updateCamera(120, 160);		
		Resources.landscape.drawBackdrop(g, -20);
		
		drawSites(g);
		Resources.optionsScreen.draw(g, Resources.spriteLoader, 512, 0);
		drawMissiles(g);
		drawShots(g);
		drawExplosions(g);
		drawFlashes(g);
		drawCursor(g,x,y);
		Resources.fonts.drawShadowedText(SpriteRenderer.graphics, 54, 2, 16, 20, Resources.gameFontGreen);
		Resources.spriteLoader.drawNumber(score, 24, 40, Resources.gameFontGreen);
		
		// Bit 1 of the counter toggles every two painted frames, so the wave number blinks for 24
		// frames.
		if (hintTimer > 0) {
			if ((hintTimer & 2) > 0) {
				Resources.fonts.drawShadowedText(SpriteRenderer.graphics, 53, 120, 46, 17, Resources.gameFontGreen);
				Resources.spriteLoader.drawNumber(waveNumber, 120, 70, Resources.gameFontGreen);
			}
			hintTimer--;
		}
		
		Resources.teamManager.drawCell(g,210,0,2,0,1);
		Resources.spriteLoader.drawNumber(ammo, 224, 40, Resources.gameFontGreen);
		
		if (ending) {
			// The curtain grows by 20 px per tick and covers the full 320 px when endCounter
			// reaches 16, after which the score screen is shown.
			if (endCounter < 16) {
				g.setColor(0x000000);
				g.fillRect(0, 0, 240, endCounter * 20);
			} else {
				g.setColor(0x000000);
				g.fillRect(0, 0, 240, 320);
				Resources.fonts.drawShadowedText(SpriteRenderer.graphics, 54, 120, 160, 17, Resources.gameFontGreen);
				Resources.spriteLoader.drawNumber(score, 120, 184, Resources.gameFontGreen);
				
				Resources.menu.drawSoftKeys(g,-1,0);
			}
		}
		
		drawPauseIcon(g);
	}

	public final void addExplosion(int x, int y) {
		try {
			// Takes the first free slot; when all 256 are busy the explosion is dropped. This uses
			// the ind field, so it must not be called from inside a loop over ind.
			for (ind = 0; ind < explosions.length; ind++) {
				if (explosions[ind][2] < 0) {
					explosions[ind][0] = x;
					explosions[ind][1] = y;
					explosions[ind][2] = 0;
					return;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public final void updateExplosions() {
		for (ind = 0; ind < explosions.length; ind++) {
			if (explosions[ind][2] >= 0) {
				explosions[ind][2]++;
				if (explosions[ind][2] > life) {
					// Any negative age frees the slot for addExplosion.
					explosions[ind][2] = -3;
				}
			}
		}
	}

	public final void drawExplosions(Graphics g) {
		for (ind = 0; ind < explosions.length; ind++) {
			if (explosions[ind][2] >= 0) {
				// After the peak the offset peak - age/2 equals half of life - age, which keeps
				// the shrinking disc centred: at age 100 the offset is 14 and the diameter 28. The
				// red disc is 6 px wider, leaving a 3 px rim.
				if (explosions[ind][2] < peak) {
					g.setColor(0xff0000);
					g.fillArc(explosions[ind][0] - (explosions[ind][2] >> 1) - 3,
							explosions[ind][1] - (explosions[ind][2] >> 1) - 3,
							explosions[ind][2] + 6, explosions[ind][2] + 6, 0, 360);
				} else {
					g.setColor(0xff0000);
					g.fillArc(explosions[ind][0] - (peak
							- (explosions[ind][2] >> 1)) - 3,
							explosions[ind][1] - (peak - (explosions[ind][2] >> 1)) - 3,
							life - explosions[ind][2] + 6,
							life - explosions[ind][2] + 6, 0, 360);
				}
			}
		}
		// A second pass, so that every yellow core is painted over every red rim.
		for (ind = 0; ind < explosions.length; ind++) {
			if (explosions[ind][2] >= 0) {
				if (explosions[ind][2] < peak) {
					g.setColor(0xffff00);
					g.fillArc(explosions[ind][0] - (explosions[ind][2] >> 1),
							explosions[ind][1] - (explosions[ind][2] >> 1),
							explosions[ind][2], explosions[ind][2], 0, 360);
				} else {
					g.setColor(0xffff00);
					g.fillArc(explosions[ind][0] - (peak
							- (explosions[ind][2] >> 1)),
							explosions[ind][1] - (peak - (explosions[ind][2] >> 1)),
							life - explosions[ind][2], life - explosions[ind][2],
							0, 360);
				}
			}
		}
	}

	public final void fire(int site, int x, int y) {
		// site = index of the launching position
		for (shotIndex = 0; shotIndex < shots.length; shotIndex++) {
			// find an open shot slot
			if (shots[shotIndex][2] < 0) {
				shots[shotIndex][0] = x;
				shots[shotIndex][1] = y;
				shots[shotIndex][2] = site;
				// launch fails when the target is not above the city or no missile slot is free;
				// the marker slot is then freed again and the spent ammo is not returned.
				if (!launch(shotIndex)) {
					shots[shotIndex][0] = 0;
					shots[shotIndex][1] = 0;
					shots[shotIndex][2] = -1;
				}
				break;
			}
		}
	}

	public final boolean launch(int shot) {
		try {
			for (i = 0; i < enemyMissiles.length; i++) {
				if (playerMissiles[i][3] == 0) {
					// dy is measured upward from the city, so a target level with or below the
					// city is refused.
					dx = shots[shot][0] - cityPositions[shots[shot][2]][0];
					dy = -(shots[shot][1] - cityPositions[shots[shot][2]][1]);
					if (dy <= 0) {
						return false;
					}
					// Speed is 2 px upward per tick, so the horizontal step is dx/dy * 2 in 16.16
					// (hence << 17): from city 0 at (16,288) to (116,188), dx = dy = 100, step =
					// 131072 (2 px), arriving after 50 ticks.
					playerMissiles[i][3] = -131072;
					playerMissiles[i][2] = (dx << 17) / dy;
					playerMissiles[i][0] = cityPositions[shots[shot][2]][0] << 16;
					playerMissiles[i][1] = cityPositions[shots[shot][2]][1] << 16;
					playerMissiles[i][4] = shots[shot][0];
					playerMissiles[i][5] = shots[shot][1];
					playerMissiles[i][6] = shot;
					return true;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	public final void spawnEnemy() {
		for (i = 0; i < enemyMissiles.length; i++) {
			if (enemyMissiles[i][3] == 0) {
				spawnX = Resources.nextRandom(240);
				spawnSite = Resources.nextRandom(sitePositions.length);
				dx = sitePositions[spawnSite][0] - spawnX;
				dy = sitePositions[spawnSite][1];
				enemyMissiles[i][3] = 65536;
				// The missile falls 1 px per tick from y = 0, so it takes dy ticks and the x step
				// spreads dx over them: spawnX 100 aimed at (120,296) gives (20 << 16) / 296 =
				// 4428, about 0.07 px per tick.
				enemyMissiles[i][2] = (dx << 16) / dy;
				enemyMissiles[i][0] = spawnX << 16;
				enemyMissiles[i][1] = 0;
				enemyMissiles[i][4] = sitePositions[spawnSite][0];
				enemyMissiles[i][5] = sitePositions[spawnSite][1];
				enemyMissiles[i][6] = spawnSite;
				// Waves advance after 21 spawns while waveNumber is below 3 and after 51 spawns
				// from then on.
				spawnCount++;
				return;
			}
		}
	}
	
	public final void updateMissiles() {
		try {
			enCount = 0;
			plCount = 0;
			for (i = 0; i < enemyMissiles.length; i++) {
				// handle enemy missiles
				if (enemyMissiles[i][3] != 0) {
					enCount++;
					enemyMissiles[i][0] += enemyMissiles[i][2];
					enemyMissiles[i][1] += enemyMissiles[i][3];
					dx = Math.abs(enemyMissiles[i][4] - (enemyMissiles[i][0] >> 16));
					dy = Math.abs(enemyMissiles[i][5] - (enemyMissiles[i][1] >> 16));
					// A strike is within 4 px on both axes.
					if (dx < 4 && dy < 4) {
						// missile hits site
						enemyMissiles[i][3] = 0;
						addExplosion(enemyMissiles[i][4], enemyMissiles[i][5]);
						Resources.vibrate(1);
						addFlash(enemyMissiles[i][4], enemyMissiles[i][5]);
						timeout = 32;
					} else {
						if (Resources.nextRandom(10) > 6) {
							Display.fireSmoke(enemyMissiles[i][0] >> 16, enemyMissiles[i][1] >> 16);
						}
					}
					// handle explosions
					for (ind = 0; ind < explosions.length; ind++) {
						// check for explosion collision with enemy missile; a missile already
						// destroyed is not scored again by another blast
						if (enemyMissiles[i][3] != 0 && explosions[ind][2] >= 0) {
							// Each axis distance is reduced by 8 before squaring and compared
							// against the squared radius, half the age: at age 40 the limit is
							// 400, and an offset of (20,16) gives 144 + 64 = 208, a kill worth 73
							// points.
							dx = Math.abs(explosions[ind][0] - (enemyMissiles[i][0] >> 16)) - 8;
							dy = Math.abs(explosions[ind][1] - (enemyMissiles[i][1] >> 16)) - 8;
							dist = (dx * dx + dy * dy);
							if (explosions[ind][2] < peak) {
								if (dist < (explosions[ind][2] >> 1) * (explosions[ind][2] >> 1)) {
									enemyMissiles[i][3] = 0;
									score += 73;
									addFlash(enemyMissiles[i][0] >> 16, enemyMissiles[i][1] >> 16);
								}
							} else {
								// Subtraction binds tighter than the shift, so this is ((life -
								// age) >> 1) squared, the shrinking radius.
								if (dist < (life - explosions[ind][2] >> 1) * (life - explosions[ind][2] >> 1)) {
									enemyMissiles[i][3] = 0;
									score += 73;
									addFlash(enemyMissiles[i][0] >> 16, enemyMissiles[i][1] >> 16);
								}
							}
						}
					}
					// A missile leaving the screen horizontally frees its slot.
					if (enemyMissiles[i][0] >> 16 < 0 || enemyMissiles[i][0] >> 16 > 240) {
						enemyMissiles[i][3] = 0;
					} else {
						if (enemyMissiles[i][0] >> 16 < 0 || enemyMissiles[i][0] >> 16 > 240) {
							enemyMissiles[i][3] = 0;
						}
					}
				}
				// handle player missiles
				if (playerMissiles[i][3] != 0) {
					plCount++;
					playerMissiles[i][0] += playerMissiles[i][2];
					playerMissiles[i][1] += playerMissiles[i][3];
					dx = Math.abs(playerMissiles[i][4] - (playerMissiles[i][0] >> 16));
					dy = Math.abs(playerMissiles[i][5] - (playerMissiles[i][1] >> 16));
					// Interceptors detonate within 6 px of their marker on both axes, and the
					// marker is freed with them.
					if (dx < 6 && dy < 6) {
						// missile reaches its target
						shots[playerMissiles[i][6]][2] = -1;
						playerMissiles[i][3] = 0;
						addExplosion(playerMissiles[i][4], playerMissiles[i][5]);
						addFlash(playerMissiles[i][4], playerMissiles[i][5]);
					} else {
						if (Resources.nextRandom(10) > 6) {
							Display.fireSmoke(playerMissiles[i][0] >> 16, playerMissiles[i][1] >> 16);
						}
					}
					if (playerMissiles[i][0] >> 16 < 0 || playerMissiles[i][0] >> 16 > 240) {
						// a missile that missed its target frees the target marker as well
						shots[playerMissiles[i][6]][2] = -1;
						playerMissiles[i][3] = 0;
					} else {
						if (playerMissiles[i][0] >> 16 < 0 || playerMissiles[i][0] >> 16 > 240) {
							playerMissiles[i][3] = 0;
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public final void drawMissiles(Graphics g) {
		for (i = 0; i < enemyMissiles.length; i++) {
			if (enemyMissiles[i][3] != 0) {
				// The addition binds before the mask, so the angle plus 1152 is wrapped to 12 bits
				// and divided by 256, giving sprite frames 0 to 15.
				missileFrame = (1152 + SpriteRenderer.atan2Fixed(enemyMissiles[i][2],enemyMissiles[i][3]) & 0xfff) >> 8;
				Resources.spriteLoader.drawSpriteTo(g, Resources.impactFragSprite, enemyMissiles[i][0] >> 16, (enemyMissiles[i][1] >> 16) + 6, missileFrame, 0);
			}
			if (playerMissiles[i][3] != 0) {
				missileFrame = (1152 + SpriteRenderer.atan2Fixed(playerMissiles[i][2],playerMissiles[i][3]) & 0xfff) >> 8;
				Resources.spriteLoader.drawSpriteTo(g, Resources.impactFragSprite, playerMissiles[i][0] >> 16, (playerMissiles[i][1] >> 16) + 6, missileFrame, 0);
			}
		}
	}

	public final void drawCursor(Graphics g, int x, int y) {
		Resources.spriteLoader.drawSpriteTo(g, Resources.crosshairSpriteIndex, x, y + 10, 0, 0);
	}

	public final void drawShots(Graphics g) {
		for (shotIndex = 0; shotIndex < shots.length; shotIndex++) {
			if (shots[shotIndex][2] >= 0) {
				g.setColor(0xff0000);
				g.drawRect(shots[shotIndex][0] - 4, shots[shotIndex][1] - 4, 8, 8);
			}
		}
	}

	public final void checkSites() {
		for (siteIndex = 0; siteIndex < sitePositions.length; siteIndex++) {
			for (ind = 0; ind < explosions.length; ind++) {
				if (explosions[ind][2] >= 0) {
					dx = Math.abs(explosions[ind][0] - sitePositions[siteIndex][0]);
					dy = Math.abs(explosions[ind][1] - sitePositions[siteIndex][1]);
					dist = (dx * dx + dy * dy);
					if (explosions[ind][2] < peak) {
						// Sites use the full age as radius, twice the radius used against
						// missiles, so any explosion on a site, including the one from an enemy
						// strike, marks it from age 1 on.
						if (dist < explosions[ind][2] * explosions[ind][2]) {
							siteDestroyed[siteIndex] = true;
						}
					} else {
						if (dist < (life - explosions[ind][2]) * (life - explosions[ind][2])) {
							siteDestroyed[siteIndex] = true;
						}
					}
				}
			}
		}
	}

	public final void drawSites(Graphics g) {
		//sites...
		siteAngle = (1152 - SpriteRenderer.atan2Fixed(x - sitePositions[0][0],y - sitePositions[0][1]) & 0xfff) / 228;
		Resources.spriteLoader.drawSpriteTo(g, Resources.rocketAimSprites[themeIndex], sitePositions[0][0], sitePositions[0][1], siteAngle, 0);
		
		siteAngle = (1152 - SpriteRenderer.atan2Fixed(x - sitePositions[1][0],y - sitePositions[1][1]) & 0xfff) / 228;
		Resources.spriteLoader.drawSpriteTo(g, Resources.rocketAimSprites[themeIndex], sitePositions[1][0], sitePositions[1][1], siteAngle, 0);

		siteAngle = (1152 - SpriteRenderer.atan2Fixed(x - sitePositions[2][0],y - sitePositions[2][1]) & 0xfff) / 228;
		Resources.spriteLoader.drawSpriteTo(g, Resources.rocketAimSprites[themeIndex], sitePositions[2][0], sitePositions[2][1], siteAngle, 0);

		// Sites 3 and 4 are drawn with fixed frames and do not follow the cursor.
		Resources.spriteLoader.drawSpriteTo(g, Resources.moveSprites[themeIndex], sitePositions[3][0] - 4, sitePositions[3][1] - 11, 0, 0);
		Resources.spriteLoader.drawSpriteTo(g, Resources.saucerSprite, sitePositions[3][0], sitePositions[3][1], 1, 0);

		Resources.spriteLoader.drawSpriteTo(g, Resources.moveSprites[themeIndex], sitePositions[4][0] + 2, sitePositions[4][1] - 11, 0, 1);
		Resources.spriteLoader.drawSpriteTo(g, Resources.saucerSprite, sitePositions[4][0], sitePositions[4][1], 0, 0);
	}

	public final void clearFlashes() {
		// Only the frame counter matters for a free slot.
		for (ind = 0; ind < flashes.length; ind++) {
			flashes[ind][2] = -1;
		}
	}

	public final void addFlash(int x, int y) {
		try {
			for (flashIndex = 0; flashIndex < flashes.length; flashIndex++) {
				if (flashes[flashIndex][2] < 0) {
					flashes[flashIndex][0] = x;
					flashes[flashIndex][1] = y;
					flashes[flashIndex][2] = 0;
					return;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public final void drawFlashes(Graphics g) {
		try {
			for (ind = 0; ind < flashes.length; ind++) {
				if (flashes[ind][2] >= 0) {
					// The sprite frames run 0,1,2,2,1,0 over six painted frames, with the screen
					// effect fired once on the second frame, and the slot is then freed.
					if (flashes[ind][2] == 1) {
						Display.explodeAt(flashes[ind][0], flashes[ind][1], 32);
					}
					if (flashes[ind][2] < 3) {
						Resources.spriteLoader.drawSpriteTo(g, Resources.largeExplosionSprite, flashes[ind][0], flashes[ind][1] + 32, flashes[ind][2], 0);
					} else {
						Resources.spriteLoader.drawSpriteTo(g, Resources.largeExplosionSprite, flashes[ind][0], flashes[ind][1] + 32, 5 - flashes[ind][2], 0);
					}
					flashes[ind][2]++;
					if (flashes[ind][2] > 5) {
						flashes[ind][2] = -1;
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	// shows a blinking pause icon after a gap of more than a second between frames
	public final void drawPauseIcon(Graphics g) {	
		if (ending) {
			return;
		}
	    // oldTime starts at 0, so the first painted frame always counts as a gap and shows the
	    // icon.
	    if ((System.currentTimeMillis() - oldTime) > 1000) {
	        alertTimer = 128;
	    }
	    oldTime = System.currentTimeMillis();
	    
	    if (alertTimer < 0) {
	    	return;
	    }
	    alertTimer--;
	    
	    // The icon stays on for about 95 frames, then blinks every two frames until the counter
	    // drops below 0.
	    if (alertTimer > 32 || (alertTimer & 2) != 0) { 
			Resources.teamManager.drawCell(g,204,284,0,0,1);
			g.setColor(0);
			g.fillRect(206, 286, 24, 24);
			g.setColor(0xff0000);
			g.fillRect(210, 290, 5, 16);
			g.fillRect(221, 290, 5, 16);
	    }
 	}
}
