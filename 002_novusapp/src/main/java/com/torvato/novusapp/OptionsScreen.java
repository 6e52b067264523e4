/*
 * Manages short-lived particles in parallel arrays with one entry per slot, filling the first free
 * slot. update advances the slots below the limit it is given and stores that limit, which then
 * bounds where spawn may place a particle; draw takes its own limit, so callers should pass the
 * same number to both. A particle's colour and size come from its style and its age at the moment
 * it is drawn.
 */
package com.torvato.novusapp;

import javax.microedition.lcdui.Graphics;

/**
 * The particle pool. Styles are registered once with addType, and spawn puts a particle of a
 * style into the first free slot. Positions and speeds are 16.16 fixed point in world pixels.
 */
public final class OptionsScreen {
	static final int SLOTS = 512;
	/**
	 * Shape 7 is debris, which falls; every other shape (3, the puff) drifts at its own speed.
	 */
	static final int SHAPE_DEBRIS = 7;
	static final int SHAPE_PUFF = 3;
	/**
	 * Half a pixel per frame, added to a debris particle's vertical speed every frame.
	 */
	static final int DEBRIS_GRAVITY = 32768;
	// Style layout: shape, size, start r g b, end r g b, fade length in frames.
	static final int STYLE_SHAPE = 0;
	static final int STYLE_SIZE = 1;
	static final int STYLE_FADE = 8;
	/**
	 * Room for 16 styles; addType fills them in order.
	 */
	int[][] styles = new int[16][];
	int styleCount = 0;
	// One entry per slot. A life of 0 marks a free slot.
	int[] styleOf = new int[SLOTS];
	int[] posX = new int[SLOTS];
	int[] posY = new int[SLOTS];
	int[] velX = new int[SLOTS];
	int[] velY = new int[SLOTS];
	int[] age = new int[SLOTS];
	int[] life = new int[SLOTS];
	/**
	 * Only slots below this are spawned into and advanced. Each update call sets it.
	 */
	int limit = SLOTS;
	int slot;

	/**
	 * Registers a style and returns its id. The colour fades from (r0,g0,b0) to (r1,g1,b1) over
	 * fadeLife frames. a and b are 0 and 3 at every call and have no effect.
	 */
	public int addType(int shape, int a, int size, int b, int r0, int g0, int b0, int r1, int g1,
			int b1, int fadeLife) {
		this.styles[this.styleCount] = new int[] { shape, size, r0, g0, b0, r1, g1, b1,
				fadeLife };
		// Ids are handed out from 0 in call order, so the ids callers keep depend on the styles
		// being registered in the same order every time.
		return this.styleCount++;
	}

	/**
	 * x and y are pixels, vx16 and vy16 are 16.16 pixels per frame, and lifeFrames is how many
	 * updates the particle lasts. When every slot below the limit is busy, the particle is
	 * dropped. flag is 0 at every call and has no effect.
	 */
	public void spawn(int type, int x, int y, int vx16, int vy16, int lifeFrames, int flag) {
		// The first free slot below the limit is taken, so the low slots fill first.
		for (this.slot = 0; this.slot < this.limit; this.slot++) {
			if (this.life[this.slot] <= 0) {
				this.styleOf[this.slot] = type;
				// Whole pixels become 16.16 here; the speeds already arrive in 16.16.
				this.posX[this.slot] = x << 16;
				this.posY[this.slot] = y << 16;
				this.velX[this.slot] = vx16;
				this.velY[this.slot] = vy16;
				this.age[this.slot] = 0;
				this.life[this.slot] = lifeFrames;
				return;
			}
		}
	}

	/**
	 * Advances the slots below limit (at most 512) by one frame: a particle moves by its speed,
	 * debris then gains gravity, and a particle whose life is used up frees its slot.
	 */
	public void update(int limit) {
		this.limit = limit < SLOTS ? limit : SLOTS;
		for (this.slot = 0; this.slot < this.limit; this.slot++) {
			if (this.life[this.slot] > 0) {
				this.age[this.slot]++;
				// age counts up to life. A particle spawned with a life of 10 moves on 9 updates
				// and is freed on the 10th.
				if (this.age[this.slot] >= this.life[this.slot]) {
					this.life[this.slot] = 0;
				} else {
					this.posX[this.slot] += this.velX[this.slot];
					this.posY[this.slot] += this.velY[this.slot];
					// Gravity is added after the move, so it first shows in the next frame's step.
					if (this.styles[this.styleOf[this.slot]][STYLE_SHAPE] == SHAPE_DEBRIS) {
						this.velY[this.slot] += DEBRIS_GRAVITY;
					}
				}
			}
		}
	}

	/**
	 * Draws the live slots below limit, relative to the renderer's view and turned the way
	 * SpriteRenderer.drawSpriteFrame turns world positions. A particle starts at its style's size
	 * and shrinks to nothing over its life; a puff is a disc, anything else a square. flag is 0
	 * at every call and has no effect.
	 */
	public void draw(Graphics g, SpriteRenderer sr, int limit, int flag) {
		int viewX = sr.getViewX();
		int viewY = sr.getViewY();
		int count = limit < SLOTS ? limit : SLOTS;
		// Clips to the full 240 by 320 screen, replacing any clip left by earlier drawing.
		g.setClip(0, 0, 240, 320);
		for (this.slot = 0; this.slot < count; this.slot++) {
			if (this.life[this.slot] > 0) {
				int[] style = this.styles[this.styleOf[this.slot]];
				// fade stops at the fade length, so after that the colour stays at the end colour.
				int fade = this.age[this.slot] < style[STYLE_FADE] ? this.age[this.slot]
						: style[STYLE_FADE];
				if (style[STYLE_FADE] > 0) {
					// A linear blend. With a start of 255, an end of 0, a fade length of 10 and
					// age 5: -1275 / 10 truncates to -127, and 255 - 127 = 128.
					g.setColor(style[2] + (style[5] - style[2]) * fade / style[STYLE_FADE],
							style[3] + (style[6] - style[3]) * fade / style[STYLE_FADE],
							style[4] + (style[7] - style[4]) * fade / style[STYLE_FADE]);
				} else {
					// A fade length of 0 avoids the division and uses the end colour from the
					// start.
					g.setColor(style[5], style[6], style[7]);
				}
				// Size shrinks with the life that remains: size 8, life 10 and age 5 give 8 * 5 /
				// 10 = 4, and it never drops below 1.
				int size = style[STYLE_SIZE] * (this.life[this.slot] - this.age[this.slot])
						/ this.life[this.slot];
				if (size < 1) {
					size = 1;
				}
				int localX = (this.posX[this.slot] >> 16) - viewX;
				int localY = (this.posY[this.slot] >> 16) - viewY;
				int screenX;
				int screenY;
				// Orientations 1 and 2 turn the view a quarter turn one way or the other on the
				// 240 by 320 screen; any other value draws it upright.
				switch (Display.orientation) {
				case 1:
					screenX = localY;
					screenY = 320 - localX;
					break;
				case 2:
					screenX = 240 - localY;
					screenY = localX;
					break;
				default:
					screenX = localX;
					screenY = localY;
					break;
				}
				if (style[STYLE_SHAPE] == SHAPE_PUFF) {
					// Both shapes are centred on the particle by subtracting half the size.
					g.fillArc(screenX - (size >> 1), screenY - (size >> 1), size, size, 0, 360);
				} else {
					g.fillRect(screenX - (size >> 1), screenY - (size >> 1), size, size);
				}
			}
		}
	}

	/**
	 * Frees every slot. The registered styles stay.
	 */
	public void reset() {
		for (this.slot = 0; this.slot < SLOTS; this.slot++) {
			this.life[this.slot] = 0;
		}
	}
}
