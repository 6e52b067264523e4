/*
 * Keeps up to 32 map objects in fixed int slots and runs them once a frame. tickEffects moves each
 * one down to the ground, reacts to the blasts carved this frame and then applies the behaviour of
 * its kind. The kind is checked again after each step, because any step can free the slot. The
 * same pass tracks the first falling crate so the camera can follow it, and calls endDrag once no
 * crate is falling. drawEffects paints the objects. Detonations go to the team manager's blast, or
 * for the atom to Display particles and Renderer.damageUnits.
 */
package com.torvato.novusapp;

/**
 * Map objects. Each rests on the terrain and falls when the land under it is blasted away or
 * sinks when it reaches the water. Positions are world pixels; y is the last free pixel above the
 * ground, where the sprite's bottom edge sits.
 */
public final class EffectManager {
	// Kinds. MINE fuses when a unit comes near (type 22 leaves one); LIVE_MINE goes off at once
	// (type 20). DROP is a crate under its parachute that the camera follows and that opens as a
	// CRATE (a weapon) or HEALTH on landing. DRUM burns when blasted. FORTRESS, SHIELD and CRYSTAL
	// are campaign targets: no blast harms the fortress while a shield generator stands, and the
	// crystal is collected, not blasted. ATOM is what type 6 leaves; it blows up when its fuse runs
	// out.
	static final int MINE = 0;
	static final int DROP = 1;
	static final int CRATE = 2;
	static final int HEALTH = 3;
	static final int DRUM = 4;
	static final int FORTRESS = 5;
	static final int LIVE_MINE = 6;
	static final int SHIELD = 7;
	static final int CRYSTAL = 8;
	static final int ATOM = 10;
	// Slot layout. A kind of -1 marks a free slot; y is 16.16, FUSE is -1 while no fuse runs and
	// ARMING counts the frames before a placed mine looks for units.
	static final int KIND = 0;
	static final int X = 1;
	static final int Y = 2;
	static final int VY = 3;
	static final int FUSE = 4;
	static final int ARMING = 5;
	static final int HITS = 6;
	static final int ANIM = 7;
	/**
	 * Fuses and arming counts are in frames. A 30-frame mine fuse beeps at 30, 20, 10 and 0 and
	 * goes off on the next step down, at -1.
	 */
	static final int MINE_FUSE = 30;
	static final int MINE_ARMING = 60;
	static final int ATOM_FUSE = 60;
	/**
	 * Used both for the atom's particle radius and for damage, so units whose centre is within 32
	 * + 16 = 48 px are hurt.
	 */
	static final int ATOM_RADIUS = 32;
	/**
	 * Hits a target survives before it blows; every other kind starts with 1.
	 */
	static final int FORTRESS_HITS = 3;
	static final int SHIELD_HITS = 2;
	static final int HEALTH_GAIN = 25;
	// A parachute falls at a steady 4 px per frame; anything else gains gravity up to 8 px.
	static final int DROP_SPEED = 262144;
	static final int MAX_FALL = 524288;
	// Weapon types a crate can hold: those in the panel that are not unlimited.
	static final int[] crateTypes = new int[] {1, 3, 4, 5, 6, 7, 8, 9, 11, 12, 13, 14};
	/**
	 * 32 slots of 8 ints, indexed by the slot constants above.
	 */
	int[][] objects = new int[32][8];
	/**
	 * A loop cursor shared by reset, tickEffects and drawEffects. Because it is a field, none of
	 * these loops may call another of them.
	 */
	int index;
	/**
	 * The falling crate the camera follows, -1 for none; followX and followY keep its last place.
	 */
	int follow = -1;
	int followX;
	int followY;
	boolean following;

	public EffectManager() {
		this.reset();
	}

	public void reset() {
		for (this.index = 0; this.index < this.objects.length; ++this.index) {
			this.objects[this.index][KIND] = -1;
		}

		this.follow = -1;
		this.following = false;
	}

	/**
	 * Places an object at a random spot on the terrain, clear of other objects, at least 24 px from
	 * any unit's middle (so no unit stands where it would set off a mine) and above the water; a
	 * falling crate starts above the map instead. When 256 tries find no spot that far from the
	 * units, as on a map crowded with 16 units, the last one clear of objects is taken; with none
	 * at all nothing is placed. Mines placed this way look for units at once.
	 */
	public void spawn(int kind) {
		int[] spot = null;
		// Each try picks a random x from 32 up. A spot clear of objects replaces the previous one,
		// so the fallback is the last clear spot found.
		for (int tries = 0; tries < 256; ++tries) {
			int x = 32 + Resources.nextRandom(960);
			// A crate is placed on the first try, 48 px above the top of the map, and falls in by
			// itself.
			if (kind == DROP) {
				this.add(kind, x, -48);
				return;
			}

			// The search stops 8 px above the water. A result at that floor means the column has
			// no land above it, and the spot is refused.
			int y = Renderer.dropY(x, Display.waterLevel - 8);
			if (y < Display.waterLevel - 8 && this.isClear(x, y)) {
				spot = new int[] {x, y};
				// 576 is 24 squared: no live unit's centre may lie within 24 px of the spot.
				if (Resources.renderer.isFree(x, y, 576)) {
					break;
				}
			}
		}

		if (spot != null) {
			this.add(kind, spot[0], spot[1]);
		}
	}

	/**
	 * Places an object where a shot landed. A mine waits MINE_ARMING frames before it looks for
	 * units, so the thrower can get away.
	 */
	public void spawn(int kind, int x, int y) {
		int[] o = this.add(kind, x, y);
		// Only a mine placed by a shot waits to arm; a randomly spawned one keeps ARMING at 0.
		if (o != null && (kind == MINE || kind == LIVE_MINE)) {
			o[ARMING] = MINE_ARMING;
		}
	}

	/**
	 * Takes the first free slot, or returns null when all are in use. The object then falls until
	 * it rests on land. A falling crate turns the camera to it.
	 */
	int[] add(int kind, int x, int y) {
		for (int i = 0; i < this.objects.length; ++i) {
			int[] o = this.objects[i];
			if (o[KIND] < 0) {
				o[KIND] = kind;
				o[X] = x;
				// y is stored as 16.16 so that fall can add speeds of less than a pixel.
				o[Y] = y << 16;
				o[VY] = 0;
				o[FUSE] = -1;
				o[ARMING] = 0;
				o[HITS] = 1;
				o[ANIM] = 0;
				switch (kind) {
				case FORTRESS:
					o[HITS] = FORTRESS_HITS;
					break;
				case SHIELD:
					o[HITS] = SHIELD_HITS;
					break;
				case ATOM:
					o[FUSE] = ATOM_FUSE;
					break;
				case DROP:
					// The camera heads for this crate, not for where the last one was.
					this.followX = x;
					this.followY = y;
					this.following = true;
					Resources.landscape.updateFrame();
				}

				return o;
			}
		}

		return null;
	}

	public void tickEffects() {
		// Cleared every frame, so only a crate that is still falling this frame holds the camera.
		this.follow = -1;

		for (this.index = 0; this.index < this.objects.length; ++this.index) {
			int[] o = this.objects[this.index];
			if (o[KIND] >= 0) {
				++o[ANIM];
				// fall, checkBlasts and act can each free the slot (by sinking, a blast or a
				// pick-up), so each later step checks the kind again.
				this.fall(o);
				if (o[KIND] >= 0) {
					this.checkBlasts(o);
				}

				if (o[KIND] >= 0) {
					this.act(o);
				}

				// When several crates fall at once, the one in the lowest slot holds the camera.
				if (o[KIND] == DROP && this.follow < 0) {
					this.follow = this.index;
					this.followX = o[X];
					this.followY = o[Y] >> 16;
				}
			}
		}

		// The last falling crate has landed, sunk or burst: the camera goes back to the unit.
		// endDrag would leave state 4, so a match that has ended keeps its camera.
		if (this.follow < 0 && this.following && Resources.landscape.gameState != 4) {
			this.following = false;
			Resources.landscape.endDrag();
		}
	}

	public void drawEffects() {
		for (this.index = 0; this.index < this.objects.length; ++this.index) {
			int[] o = this.objects[this.index];
			if (o[KIND] >= 0 && Resources.spriteLoader.containsPointWithMargin(o[X], o[Y] >> 16, 64)) {
				int sprite = spriteOf(o[KIND]);
				int frame = 0;
				switch (o[KIND]) {
				case MINE:
					// A running fuse blinks the mine on and off every two frames.
					if (o[FUSE] >= 0 && (o[FUSE] & 2) != 0) {
						sprite = Resources.proxMineOnSprite;
					}
					break;
				case DROP:
					// A crate alternates between frames 0 and 1, switching every 8 frames.
					frame = o[ANIM] >> 3 & 1;
					break;
				case ATOM:
					// The atom loops through 16 frames.
					frame = o[ANIM] & 15;
				}

				// An art file that failed to load leaves -1, and slot 0 is never filled.
				if (sprite > 0) {
					Resources.spriteLoader.drawSpriteFrame(sprite, o[X], o[Y] >> 16, frame, 0);
				}

				if (o[KIND] == ATOM) {
					// The countdown is shown in 20-frame steps plus one: a fuse of 60 shows 4, 59
					// shows 3, and 19 down to 0 show 1.
					Resources.spriteLoader.drawNumberRelative(o[FUSE] / 20 + 1, o[X], (o[Y] >> 16) - 20, Resources.gameFontYellow);
				}
			}
		}
	}

	/**
	 * The sprite a kind is drawn with; the campaign briefing shows its targets with it too.
	 */
	static int spriteOf(int kind) {
		switch (kind) {
		case MINE:
			return Resources.proxMineOffSprite;
		case LIVE_MINE:
			return Resources.proxMineOnSprite;
		case DROP:
			return Resources.dropCrateFrames;
		case CRATE:
			return Resources.crateSprite;
		case HEALTH:
			return Resources.healthSprite;
		case DRUM:
			return Resources.oilDrumSprite;
		case FORTRESS:
			return Resources.fortressSprite;
		case SHIELD:
			return Resources.shieldGenSprite;
		case CRYSTAL:
			return Resources.annelCrystalSprite;
		case ATOM:
			return Resources.atompackFrames;
		}

		// An unknown kind gets -1, which drawEffects skips like a missing sprite.
		return -1;
	}

	/**
	 * True while an object of this kind is on the map.
	 */
	public boolean hasEffect(int kind) {
		return this.countOf(kind) > 0;
	}

	/**
	 * How many objects of this kind are on the map.
	 */
	int countOf(int kind) {
		int count = 0;

		for (int i = 0; i < this.objects.length; ++i) {
			if (this.objects[i][KIND] == kind) {
				++count;
			}
		}

		return count;
	}

	/**
	 * Where the falling crate the camera follows is, or was last.
	 */
	public int getX() {
		return this.followX;
	}

	public int getY() {
		return this.followY;
	}

	/**
	 * Gravity pulls an object down pixel by pixel until land is under it. Reaching the water sinks
	 * it, and so does falling off the map.
	 */
	void fall(int[] o) {
		int y = o[Y] >> 16;
		// Land on the pixel under the foot means the object rests: its speed is zeroed and y is
		// snapped to a whole pixel.
		if (Resources.teamManager.isBlocked(o[X], y + 1)) {
			o[VY] = 0;
			o[Y] = y << 16;
			if (o[KIND] == DROP) {
				// Landing opens the crate's contents: a weapon or a health crate.
				o[KIND] = Resources.nextRandom(2) == 0 ? CRATE : HEALTH;
			}

			return;
		}

		if (o[KIND] == DROP) {
			// A crate ignores gravity and falls at the fixed parachute speed.
			o[VY] = DROP_SPEED;
		} else {
			o[VY] -= BattleController.gravity;
			if (o[VY] > MAX_FALL) {
				o[VY] = MAX_FALL;
			}
		}

		// target is where the speed would carry the object. The loop checks every whole pixel on
		// the way and stops on the last free one, so a fast fall cannot pass through thin land.
		int target = o[Y] + o[VY];

		while (y < target >> 16) {
			if (Resources.teamManager.isBlocked(o[X], y + 1)) {
				target = y << 16;
				o[VY] = 0;
				break;
			}

			++y;
		}

		o[Y] = target;
		// Sinking is checked after the move, so an object that falls into the water is gone in the
		// same frame.
		if (o[Y] >> 16 >= Display.waterLevel) {
			o[KIND] = -1;
		}
	}

	/**
	 * Reacts to each terrain blast on the frame after its crater is carved (Display timer 3), when
	 * the crater reaches the object's middle.
	 */
	void checkBlasts(int[] o) {
		Display land = Resources.landscape;

		// frameTimers, fxX, fxY and fxZ are parallel blast arrays in Display. The test measures to
		// a point 8 px above the foot and widens the crater radius by 8, so a radius-24 crater
		// reaches an object up to 32 px away.
		for (int i = 0; i < land.frameTimers.length; ++i) {
			if (land.frameTimers[i] == 3) {
				int dx = land.fxX[i] - o[X];
				int dy = land.fxY[i] - ((o[Y] >> 16) - 8);
				int r = land.fxZ[i] + 8;
				if (dx * dx + dy * dy <= r * r) {
					this.hit(o);
					// Once a hit frees the slot the loop ends, so a second blast in the same frame
					// cannot hit the freed slot.
					if (o[KIND] < 0) {
						return;
					}
				}
			}
		}
	}

	void hit(int[] o) {
		switch (o[KIND]) {
		case MINE:
		case LIVE_MINE:
		case DRUM:
		case ATOM:
			this.detonate(o);
			break;
		case DROP:
		case CRATE:
		case HEALTH:
			// A crate breaks apart into debris without a blast.
			Display.explodeAt(o[X], (o[Y] >> 16) - 8, 8);
			o[KIND] = -1;
			break;
		case FORTRESS:
			// A standing shield generator keeps the fortress whole; otherwise it takes the hit
			// like a generator.
			if (this.hasEffect(SHIELD)) {
				break;
			}
		case SHIELD:
			// A fortress starts with 3 hits, so it blows on the third blast that reaches it after
			// the last shield generator is gone.
			--o[HITS];
			if (o[HITS] <= 0) {
				this.detonate(o);
			}
		}
	}

	/**
	 * Per-kind behaviour: mine fuses, pick-ups by the current unit and the atom's countdown.
	 */
	void act(int[] o) {
		int y = o[Y] >> 16;
		switch (o[KIND]) {
		case MINE:
		case LIVE_MINE:
			// A placed mine first counts down its arming frames and only then looks for units.
			if (o[ARMING] > 0) {
				--o[ARMING];
			} else if (o[FUSE] < 0) {
				// Probes three points 6 px above the foot: straight above it and 10 px to each
				// side.
				if (Resources.renderer.countUnitsAt(-1, -1, o[X], y - 6) > 0 || Resources.renderer.countUnitsAt(-1, -1, o[X] - 10, y - 6) > 0 || Resources.renderer.countUnitsAt(-1, -1, o[X] + 10, y - 6) > 0) {
					if (o[KIND] == LIVE_MINE) {
						this.detonate(o);
					} else {
						o[FUSE] = MINE_FUSE;
					}
				}
			} else {
				// Beeps every 10 frames of a running fuse, beginning on its first frame.
				if (o[FUSE] % 10 == 0) {
					Resources.playSound(2);
				}

				--o[FUSE];
				if (o[FUSE] < 0) {
					this.detonate(o);
				}
			}
			break;
		case ATOM:
			--o[FUSE];
			if (o[FUSE] < 0) {
				this.detonate(o);
			}
			break;
		case CRATE:
		case HEALTH:
		case CRYSTAL:
			if (this.touchesCurrentUnit(o[X], y)) {
				int team = Resources.renderer.currentTeam;
				if (o[KIND] == CRATE) {
					// One weapon type is picked from crateTypes, and its count goes up by one.
					int type = crateTypes[Resources.nextRandom(crateTypes.length)];
					// An unlimited (negative) count stays as it is.
					if (BattleController.unitCounts[team][type][0] >= 0) {
						Resources.teamManager.addCount(team, type, 1);
					}
				} else if (o[KIND] == HEALTH) {
					// No upper limit is applied, so a health crate can take a unit past
					// FULL_HEALTH.
					Resources.renderer.unitData[team][Resources.renderer.currentUnit][Renderer.HEALTH] += HEALTH_GAIN;
				}

				Resources.playSound(5);
				o[KIND] = -1;
			}
		}
	}

	/**
	 * Frees the slot first, so the blast cannot set the object off again, then blows up: the atom
	 * with its own radius, the rest with the radius-24 blast; drums and targets also burn.
	 */
	void detonate(int[] o) {
		int kind = o[KIND];
		int x = o[X];
		int y = o[Y] >> 16;
		o[KIND] = -1;
		if (kind == ATOM) {
			Resources.landscape.addParticle(x, y, ATOM_RADIUS);
			Resources.playSound(1);
			Resources.spriteLoader.setShakeFrames(24);
			Resources.renderer.damageUnits(x, y, ATOM_RADIUS);
			return;
		}

		// Every kind except the atom gets the team manager's standard blast at the foot.
		Resources.teamManager.spawnBlast(x, y);
		if (kind == DRUM || kind == FORTRESS || kind == SHIELD) {
			Display.fireBurst(x, y - 8);
			Display.fireBurst(x, y - 16);
			Display.fireSmoke(x, y - 16);
		}
	}

	/**
	 * The current unit is alive and stands within 16 px across and between 28 px above and 8 px
	 * below the object's foot. A dead one takes nothing: health would bring its team back.
	 */
	boolean touchesCurrentUnit(int x, int y) {
		if (Resources.renderer.getTeamCount() <= 0 || Resources.renderer.unitData[Resources.renderer.currentTeam][Resources.renderer.currentUnit][Renderer.DEAD] != 0) {
			return false;
		}

		// getSpawnX and getSpawnY give the current unit's feet, so the box is measured from foot
		// to foot.
		int dx = Resources.renderer.getSpawnX() - x;
		int dy = Resources.renderer.getSpawnY() - y;
		return dx > -16 && dx < 16 && dy > -28 && dy < 8;
	}

	/**
	 * No other object within 24 px across and 32 px up or down.
	 */
	boolean isClear(int x, int y) {
		for (int i = 0; i < this.objects.length; ++i) {
			int[] o = this.objects[i];
			if (o[KIND] >= 0 && Math.abs(o[X] - x) < 24 && Math.abs((o[Y] >> 16) - y) < 32) {
				return false;
			}
		}

		return true;
	}
}
