/*
 * Runs a lander game in which the player thrusts a saucer against gravity and wind toward a fixed
 * landing pad. start resets the run and reloads backdrop images, prepareStep then clears particles
 * once and forwards landscape loading, and tick and paint alternate each frame. tick moves a 16.16
 * fixed-point position through three phases held in the static phase field: flight (1), a crash
 * pause (2) that costs a ship, and settling (3) after a landing, which banks the remaining power
 * as score and sets the wind for the next round. paint derives the static camera from the
 * position, draws the landscape, pad, saucer, power bar and speed gauge, and advances the crash
 * animation; tick reads that camera on the next frame to test the pad. The run ends when the ships
 * run out or, for a game started from the map, after four landings.
 */
package com.torvato.novusapp;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameScreen extends BaseScreen
{

	// Sub-states
	static int phase = 1;//PH_PLAYERTURN;
	/**
	 * Pixel position of the saucer as set by paint; tick tests the pad against these, so the test
	 * uses the position from the last drawn frame.
	 */
	static int camX, camY;
	static int  roundNo;
	/**
	 * Ships remaining; each crash decrements it and the game finishes at zero.
	 */
	static int  shipsLeft;
	boolean  fromMap;
	int score;
	
	/**
	 * Frames left for the blinking round banner; paint counts it down, so it lasts 24 drawn
	 * frames.
	 */
	int roundBannerTimer = 24;

	int  segmentIndex;
	int  offset;
	int  stepSize;

	boolean  initialised = false;

	/**
	 * Thrust reserve counting down from 1024; each tick a held side key costs 4 and up costs 8,
	 * and what remains at a landing is added to score.
	 */
	int  powerGauge = 1024;
	/**
	 * Overwritten with 0x2000, an eighth of a pixel per tick per tick, at the start of every
	 * flight tick.
	 */
	int  gravity = 65536;
	/**
	 * Position and velocity are 16.16 fixed point: the upper 16 bits are whole pixels, so 512 <<
	 * 16 is pixel 512.
	 */
	int posX = 0;
	int posY = 0;
	int velX = 0;
	int velY = 0;
	/**
	 * Position before this tick's move, used as the start of the collision trace.
	 */
	int prevX = 0;
	int prevY = 0;
	int  pauseTimer = 0;
	int  settleTimer = 0;
	/**
	 * Added to velX as wind << 9 each flight tick; at the ±100 limit that is 51200, about 0.78
	 * pixel per tick.
	 */
	int  wind = 0;
	int  difficulty = 0;
	int  tipOffsetX, tipOffsetY, tickShort = 3, tickLong = 6;
	/**
	 * Each entry is {x, y, width, height} in world pixels; entry 0 is the landing pad, which
	 * drawPad draws four segments wide.
	 */
	int [][] hitRects = { { 450, 300, 128, 32 } };


	// Aiming and Fire button
	int  spriteSet = 0;
	int  animFrame = 0;
	boolean fireLatched = false;
	/**
	 * Screen positions and per-frame velocities of the saucer and debris in the crash animation;
	 * both start at 120,160, where the saucer is drawn during flight.
	 */
	int  flyX, flyY, flyVelX, flyVelY;
	int  debrisX, debrisY, debrisVelX, debrisVelY, debrisFrame = 0;
	boolean finished = false;
	/**
	 * Ticks since the game finished; paint uses it to lower the black curtain.
	 */
	int  finishTimer;

	/**
	 * Frames left to show the pause hint; a negative value hides it.
	 */
	int hintTimer = -1;
	long lastTickMillis = 0;

	/**
	 * Resets score, ships, round, wind and the saucer to the top centre of the map, then reloads
	 * the backdrop and cap images. The images are nulled first, so if a load throws, the exception
	 * is printed and the fields from that load on stay null.
	 */
	public void start(boolean fromMap)
	{
		Resources.optionsScreen.reset();
		this.fromMap = fromMap;
		score = 0;

		Resources.landscape.clearFrameTimers();
		Resources.landscape.drawFrame = 0;

		roundNo = 1;
		shipsLeft = 3;
		difficulty = 0;
		wind = 0;

		powerGauge = 1024;
		gravity = 65536;

		posX = 512 << 16;
		posY = 0;

		velX = 0;
		velY = 0;
		prevX = 0;
		prevY = 0;

		finished = false;
		phase = 1;
		pauseTimer = 0;
		settleTimer = 0;
		// The pad test reads the camera of the last frame, so a game left on the pad must not hand
		// its camera to the first tick of the next one (a free landing).
		camX = posX >> 16;
		camY = posY >> 16;

		Display.lastLevelIndex = 1;
		Resources.landscape.levelIndex = 4;

		try
		{
			Resources.landscape.backdropSprite = null;
			Resources.landscape.backdropImage = null;
			Resources.landscape.capImage = null;
			Thread.sleep(250);
			Resources.landscape.backdropImage = Image.createImage("/landscape2_backdrop.png");
			Resources.landscape.backdropSprite = new Sprite(Resources.landscape.backdropImage, Resources.landscape.backdropImage.getWidth(), Resources.landscape.backdropImage.getHeight());
			Resources.landscape.capImage = Image.createImage("/worms_landscape2cap.png");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// Makes the next prepareStep call start landscape loading again.
		initialised = false;
		Resources.landscape.setLevel(0);
	}

	// ------------------------------------------------------
	// Load next step
	// ------------------------------------------------------

	public boolean prepareStep()
	{
		// Particles are cleared only on the first call after start; every call returns stepInit's
		// result unchanged.
		if (!initialised)
		{
			Resources.landscape.clearParticles();
			initialised = true;
		}

		return Resources.landscape.stepInit();
	}

	// ------------------------------------------------------
	// Draw power bar
	// ------------------------------------------------------

	public void drawPowerBar(Graphics graphics)
	{
		// Bar is 4 pixels wide, colour shows how much power is left
		graphics.setColor(0xff0000);
		// Colour by threshold: red at 128 or below, dark red above 128, yellow above 256, green
		// above 512.
		if (powerGauge > 128) graphics.setColor(0xA00000);
		if (powerGauge > 256) graphics.setColor(0xA0A000);
		if (powerGauge > 512) graphics.setColor(0x00A000);

		// Scales the 1024 range onto 304 pixels and anchors the fill at the bottom: at 512 the bar
		// is 152 pixels tall starting at y = 160.
		graphics.fillRect(4, 8 + (((1024 - powerGauge) * 304) >> 10), 4, (powerGauge * 304) >> 10);
		graphics.drawRect(4, 8, 4, 303);
	}

	/**
	 * Update the game state
	 * 
	 */
	public void tick()
	{
		// A hidden display opens the pause menu the same way as the left soft key.
		if (!finished && (Resources.consumeLeftSoftKey() || Resources.hidden))
		{
			Resources.menu.openPauseMenu(false);
		}

		// After finishing only the forward key is read; the early return stops physics and
		// particles, while finishTimer keeps counting for the curtain in paint.
		if (finished)
		{
			if (Resources.consumeForwardKey()) Resources.menu.openSelectMenu(fromMap);

			finishTimer++;
			return;
		}

		switch (phase)
		{
			case  1:    //PH_PLAYERTURN
				// Apply gravity
				gravity = 0x2000;
				prevX = posX;
				prevY = posY;
				posX += velX;
				posY += velY;

				// Clamps to the 0..1023 pixel map width; horizontal velocity is kept, so the
				// saucer presses against the edge.
				if ((posX >> 16) > 1023)
				{
					posX = 1023 << 16;
				}
				if (posX < 0)
				{
					posX = 0;
				}

				// Bottom of the 512 pixel map: a crash with no sound, unlike the other crashes,
				// and a longer 100 tick pause.
				if ((posY >> 16) > 511)
				{
					// Reached the bottom of the map
					posY = 511 << 16;
					Resources.landscape.addParticle(posX >> 16, posY >> 16, 32);

					pauseTimer = 100;
					phase = 2;//PH_KABOOMING;
					// The crash animation starts at the saucer's screen spot with random sideways
					// drift and an upward kick; paint applies one unit of gravity to it per frame.
					flyX = 120;
					flyY = 160;
					debrisX = 120;
					debrisY = 160;
					debrisVelX = Resources.nextRandom(8) - 4;
					flyVelX = Resources.nextRandom(8) - 4;
					debrisVelY = -10;
					flyVelY = -6;
				}
				if (posY < 0) posY = 0;

				// From rest the saucer needs 8 ticks to reach 1 pixel per tick; the cap applies
				// only once the whole part exceeds 8.
				velY += gravity;
				if ((velY >> 16) > 8)
				{
					velY = 0x080000;
				}

				velX += (wind << 9);
				if ((velX >> 16) < -8)
				{
					velX = -0x080000;
				}
				if ((velX >> 16) > 8)
				{
					velX = 0x080000;
				}

				// Touched the landing pad: slow enough lands, too fast explodes
				if (isInsideRect(0, camX, camY))
				{
					// Landing needs velY >> 15 in -1..1, meaning from -0.5 to just under 1 pixel
					// per tick, and velX >> 18 in -1..1, meaning from -4 to just under 8 pixels
					// per tick. For example velY = 0xC000 gives 1 and lands, while 0x10000 gives 2
					// and crashes.
					if ((Math.abs(velY >> 15) <= 1 && (Math.abs(velX >> 18) <= 1)))
					{
						settleTimer = 64;
						phase = 3;//PH_SETTLING;
						Resources.playSound(5);
					}
					else
					{
						Resources.landscape.addParticle(posX >> 16, posY >> 16, 32);
						Resources.playSound(1);

						pauseTimer = 64;
						phase = 2;//PH_KABOOMING;
						flyX = 120;
						flyY = 160;
						debrisX = 120;
						debrisY = 160;
						debrisVelX = Resources.nextRandom(8) - 4;
						flyVelX = Resources.nextRandom(8) - 4;
						debrisVelY = -10;
						flyVelY = -6;
					}
				}

				// Destroy things *Kaboom*
				if (Resources.teamManager.traceClearPath(prevX >> 16, prevY >> 16, posX >> 16, posY >> 16))
				{
					// Collided along the path
					posX = Resources.teamManager.resultX << 16;
					posY = Resources.teamManager.resultY << 16;
					prevX = Resources.teamManager.resultX << 16;
					prevY = Resources.teamManager.resultY << 16;
					// Snaps both the position and the previous position to the hit point and
					// halves the speed; the crash pause later resets them all anyway.
					velX >>= 1;
					velY >>= 1;

					Resources.landscape.addParticle(Resources.teamManager.resultX, Resources.teamManager.resultY, 32);
					pauseTimer = 64;
					phase = 2;//PH_KABOOMING;
					Resources.playSound(1);

					flyX = 120;
					flyY = 160;
					debrisX = 120;
					debrisY = 160;
					debrisVelX = Resources.nextRandom(8) - 4;
					flyVelX = Resources.nextRandom(8) - 4;
					debrisVelY = -10;
					flyVelY = -6;
				}

				// Each thrust key works only while power is above zero; holding left and right
				// together spends 8 and the two pushes cancel.
				if (Resources.keyLeft && powerGauge > 0)
				{
					powerGauge -= 4;
					velX -= 0x4000;
					if ((velX >> 16) < -8)
					{
						velX = -0x080000;
					}

					// Exhaust puffs go out on the side opposite the thrust, jittered by a few
					// random pixels.
					Resources.optionsScreen.spawn(Display.smallBlastId, (posX >> 16) + Resources.nextRandom(8), (posY >> 16) + Resources.nextRandom(8) - 4, 0x040000, (Resources.nextRandom(4) - 2) << 15, 20, 0);
					Resources.optionsScreen.spawn(Display.smallBlastId, (posX >> 16) + Resources.nextRandom(8), (posY >> 16) + Resources.nextRandom(8) - 4, 0x040000, (Resources.nextRandom(4) - 2) << 15, 20, 0);
				}

				if (Resources.keyRight && powerGauge > 0)
				{
					powerGauge -= 4;
					velX += 0x4000;
					if ((velX >> 16) > 8)
					{
						// 1024 << 9 equals 0x80000, the same 8 pixel cap as the left key.
						velX = 1024 << 9;
					}

					Resources.optionsScreen.spawn(Display.smallBlastId, (posX >> 16) - Resources.nextRandom(8), (posY >> 16) + Resources.nextRandom(8) - 4, -0x040000, (Resources.nextRandom(4) - 2) << 15, 20, 0);
					Resources.optionsScreen.spawn(Display.smallBlastId, (posX >> 16) - Resources.nextRandom(8), (posY >> 16) + Resources.nextRandom(8) - 4, -0x040000, (Resources.nextRandom(4) - 2) << 15, 20, 0);
				}

				if (Resources.keyUp && powerGauge > 0)
				{
					// Upward thrust costs double; 0x4000 is a quarter pixel per tick against
					// gravity's eighth, so holding up gives a net lift of an eighth each tick.
					powerGauge -= 8;
					velY -= 0x4000;
					if ((velY >> 16) < -8)
					{
						velY = -0x080000;
					}

					Resources.optionsScreen.spawn(Display.smallBlastId, (posX >> 16) + Resources.nextRandom(8) - 4, (posY >> 16) + Resources.nextRandom(8), (Resources.nextRandom(4) - 2) << 15, 0x040000, 20, 0);
					Resources.optionsScreen.spawn(Display.smallBlastId, (posX >> 16) + Resources.nextRandom(8) - 4, (posY >> 16) + Resources.nextRandom(8), (Resources.nextRandom(4) - 2) << 15, 0x040000, 20, 0);
					Resources.optionsScreen.spawn(Display.smallBlastId, (posX >> 16) + Resources.nextRandom(8) - 4, (posY >> 16) + Resources.nextRandom(8), (Resources.nextRandom(4) - 2) << 15, 0x040000, 20, 0);
					Resources.optionsScreen.spawn(Display.smallBlastId, (posX >> 16) + Resources.nextRandom(8) - 4, (posY >> 16) + Resources.nextRandom(8), (Resources.nextRandom(4) - 2) << 15, 0x040000, 20, 0);
				}

				// FIRE
				if (Resources.keyFire) fireLatched = true;
				if (!Resources.keyFire && fireLatched)
				{
					fireLatched = false;
				}

				break;
			case  2:    //PH_KABOOMING:
				// In phases 2 and 3 these three calls also run again at the end of tick, so they
				// step twice per frame there.
				Resources.optionsScreen.update(512);
				Resources.landscape.updateParticles();
				Resources.landscape.moveEntities();
				// When the pause ends a new saucer starts at the top centre with full power, and
				// losing the last ship ends the game.
				pauseTimer--;
				if (pauseTimer <= 0)
				{
					phase = 1;//PH_PLAYERTURN;
					posX = 512 << 16;
					posY = 0;
					velX = 0;
					velY = 0;
					prevX = 0;
					prevY = 0;
					powerGauge = 1024;
					shipsLeft--;
					if (shipsLeft == 0)
					{
						finishTimer = 0;
						finished = true;
					}
				}
				break;
			case  3:    //PH_SETTLING:
				Resources.optionsScreen.update(512);
				Resources.landscape.updateParticles();
				Resources.landscape.moveEntities();
				// After 64 ticks of settling the landing scores the remaining power, so a landing
				// with 700 left adds 700.
				settleTimer--;
				if (settleTimer <= 0)
				{
					score += powerGauge;
					phase = 1;//PH_PLAYERTURN;
					posX = 512 << 16;
					posY = 0;
					velX = 0;
					velY = 0;
					prevX = 0;
					prevY = 0;
					powerGauge = 1024;
					roundNo++;
					roundBannerTimer = 24;
					// Difficulty grows by 3 from the second landing on, because roundNo is already
					// 3 by then.
					if (roundNo > 2)
					{
						difficulty += 3;
					}

					// A map game ends after the fourth landing.
					if (fromMap && roundNo > 4)
					{
						finished = true;
						finishTimer = 0;
					}

					// The wind is drawn using difficulty and clamped to ±100 before the landscape
					// receives it.
					wind = Resources.nextRandom(difficulty << 1) - difficulty;
					if (wind > 100) wind = 100;
					if (wind < -100) wind = -100;
					Resources.landscape.setWind(wind);
				}

				break;
		}

		Resources.optionsScreen.update(512);
		Resources.landscape.updateParticles();
		Resources.landscape.moveEntities();
	}

	// ------------------------------------------------------
	// Draw pad
	// ------------------------------------------------------

	public void drawPad(int x, int y, int w)
	{
		// The left end uses frame 0 and w - 1 middle segments use frame 1 at 32 pixel steps; the
		// loop leaves segmentIndex at w for the right end in frame 2. With w = 4 the pieces start
		// at x, x + 32, x + 64, x + 96 and x + 128.
		Resources.spriteLoader.drawSpriteFrame(Resources.saucerPlatformSprite, x, y + 32, 0, 0);
		for (segmentIndex = 1; segmentIndex < w; segmentIndex++)
		{
			Resources.spriteLoader.drawSpriteFrame(Resources.saucerPlatformSprite, x + (segmentIndex << 5), y + 32, 1, 0);
		}

		Resources.spriteLoader.drawSpriteFrame(Resources.saucerPlatformSprite, x + (segmentIndex << 5), y + 32, 2, 0);
	}

	/**
	 * Check if a point lies inside one of the hit rectangles
	 * 
	 * @param index index of the rectangle in hitRects
	 * @param x
	 * @param y
	 * @return true if the point is strictly inside the rectangle
	 */
	public boolean isInsideRect(int index, int x, int y)
	{
		// Bounds are exclusive, so for the pad only x 451 to 577 and y 301 to 331 count.
		if (x > hitRects[index][0] && x < hitRects[index][0] + hitRects[index][2] && y > hitRects[index][1] && y < hitRects[index][1] + hitRects[index][3])
		{
			return true;
		}
		return false;
	}

	public void drawAimGauge(Graphics graphics, int x, int y, int radius)
	{
		graphics.setColor(0xA000);
		graphics.drawLine(x - radius, y + radius, x - radius, y - radius);
		graphics.drawLine(x - radius, y + radius, x + radius, y + radius);

		// Draw gauge markings
		stepSize = radius >> 4;
		offset = 0;
		while (offset < (radius << 1))
		{
			graphics.drawLine(x - radius - tickLong, y - radius + offset, x - radius, y - radius + offset);
			graphics.drawLine(x - radius + offset, y + radius + tickLong, x - radius + offset, y + radius);
			offset += stepSize;

			graphics.drawLine(x - radius - tickShort, y - radius + offset, x - radius, y - radius + offset);
			graphics.drawLine(x - radius + offset, y + radius + tickShort, x - radius + offset, y + radius);
			offset += stepSize;

			graphics.drawLine(x - radius - tickShort, y - radius + offset, x - radius, y - radius + offset);
			graphics.drawLine(x - radius + offset, y + radius + tickShort, x - radius + offset, y + radius);
			offset += stepSize;

			graphics.drawLine(x - radius - tickShort, y - radius + offset, x - radius, y - radius + offset);
			graphics.drawLine(x - radius + offset, y + radius + tickShort, x - radius + offset, y + radius);
			offset += stepSize;
		}

		graphics.drawLine(x - radius - tickLong, y - radius + offset, x - radius, y - radius + offset);
		graphics.drawLine(x - radius + offset, y + radius + tickLong, x - radius + offset, y + radius);

		// Ticks of double length mark the centre of each axis.
		graphics.drawLine(x - radius - (tickLong << 1), y, x - radius, y);
		graphics.drawLine(x, y + radius + (tickLong << 1), x, y + radius);

		if (velX == 0)
		{
			tipOffsetX = 0;
		}
		else
		{
			// velX >> 13 is the speed in eighths of a pixel, so the 8 pixel cap moves the handle
			// 64 pixels, the full radius used by paint.
			tipOffsetX = velX >> 13;
		}

		// Same scale vertically: at full fall speed the side handle sits 64 pixels below the
		// centre.
		if (velY == 0)
		{
			tipOffsetY = 0;
		}
		else
		{
			tipOffsetY = velY >> 13;
		}

		// Down handle
		if (Math.abs(velX >> 18) > 1) graphics.setColor(0xff0000);
		else graphics.setColor(0xff00);
		// The colour set just above uses the same test as the landing check in tick, so red means
		// a touch now would crash.
		graphics.fillTriangle(x + tipOffsetX, y + radius, x + tipOffsetX + tickShort, y + radius + tickLong, x + tipOffsetX - tickShort, y + radius + tickLong);

		// Side handle
		if (Math.abs(velY >> 15) > 1) graphics.setColor(0xff0000);
		else graphics.setColor(0xff00);
		graphics.fillTriangle(x - radius, y + tipOffsetY, x - radius - tickLong, y + tipOffsetY + tickShort, x - radius - tickLong, y + tipOffsetY - tickShort);
	}

	// ------------------------------------------------------
	// Draw scene
	// ------------------------------------------------------

	/**
	 * Render the game state
	 * 
	 */
	public void paint(Graphics graphics)
	{
		// Forces a portrait 240 by 320 screen on every frame.
		Display.orientation = 0;
		Display.screenWidth = 240;
		Display.screenHeight = 320;

		// The camera follows the saucer; tick's pad test reads this value on the next frame.
		camX = posX >> 16;
		camY = posY >> 16;

		graphics.setClip(0, 0, 240, 320);

		// Position camera and draw background
		Resources.spriteLoader.updateCamera(camX, camY);
		Resources.landscape.drawBackgroundLayers(graphics);
		Resources.landscape.drawFrontEntities(graphics);

		// ---------------------------------------------------
		// Landscape and pad
		// ---------------------------------------------------
		Resources.landscape.drawScene(graphics);
		// The pad is drawn from hitRects entry 0, so moving that rectangle moves both the drawing
		// and the landing test.
		drawPad(hitRects[0][0], hitRects[0][1], 4);

		// Draw particles
		Resources.optionsScreen.draw(graphics, Resources.spriteLoader, 512, 0);

		// Draw aiming icons
		switch (phase)
			{
			case 1: //PH_PLAYERTURN
				// Draw player
				animFrame++;
				// The frame counter cycles 0, 1, 2; shifted right it shows sprite frame 1 on one
				// drawn frame in three.
				if (animFrame > 2) animFrame = 0;

				Resources.spriteLoader.drawSpriteTo(graphics, Resources.moveSprites[spriteSet], 115, 150, animFrame >> 1, 0);
				Resources.spriteLoader.drawSpriteTo(graphics, Resources.saucerSprite, 120, 160, animFrame >> 1, 0);

				// Draw aiming indicator
				drawAimGauge(graphics, 120, 160, 64);
				drawPowerBar(graphics);

				break;
			case 2: //PH_KABOOMING:
				// The crash animation advances here in paint, one step per drawn frame, not in
				// tick.
				flyX += flyVelX;
				flyY += flyVelY;
				debrisX += debrisVelX;
				debrisY += debrisVelY;
				// One unit of gravity per frame; with flyVelY starting at -6 the saucer rises 21
				// pixels over 6 frames before it falls.
				flyVelY++;
				debrisVelY++;
				debrisFrame++;
				// Wraps the debris frame to 0..15.
				debrisFrame &= 0xf;
				Resources.spriteLoader.drawSpriteTo(graphics, Resources.bigHitSprites[spriteSet], debrisX, debrisY, debrisFrame, 0);
				Resources.spriteLoader.drawSpriteTo(graphics, Resources.saucerSprite, flyX, flyY, 0, 0);
				break;
			case 3: //PH_SETTLING:
				animFrame++;
				if (animFrame > 2) animFrame = 0;

				Resources.spriteLoader.drawSpriteTo(graphics, Resources.winSprites[spriteSet], 120, 150, animFrame >> 1, 0);
				Resources.spriteLoader.drawSpriteTo(graphics, Resources.saucerSprite, 120, 160, 0, 0);
				break;
			default:
				break;
			}

		Resources.landscape.drawParticles();
		// The landscape camera is offset by half the screen, so the saucer's world point appears
		// at 120,160.
		Resources.landscape.cameraY = camY - 160;
		Resources.landscape.cameraX = camX - 120;
		Resources.landscape.drawBackEntities(graphics);
		Resources.landscape.drawWaterLine(graphics);

		Resources.fonts.drawShadowedText(SpriteRenderer.graphics, 54, 2, 16, 20, Resources.gameFontGreen);
		Resources.spriteLoader.drawNumber(score, 24, 40, Resources.gameFontGreen);

		Resources.fonts.drawShadowedText(SpriteRenderer.graphics, 55, 240, 16, 24, Resources.gameFontGreen);
		// The ship count is drawn left of the right edge by half the label's measured width.
		Resources.spriteLoader.drawNumber(shipsLeft, (240 - (Resources.fonts.measureWidth(55) >> 1)), 40, Resources.gameFontGreen);

		if (roundBannerTimer > 0)
		{
			// Bit 1 of the countdown flips every two frames, which makes the banner blink.
			if ((roundBannerTimer & 2) > 0)
			{
				Resources.fonts.drawShadowedText(SpriteRenderer.graphics, 53, 120, 46, 17, Resources.gameFontGreen);
				Resources.spriteLoader.drawNumber(roundNo, 120, 70, Resources.gameFontGreen);
			}

			roundBannerTimer--;
		}

		// If the game is finished
		if (finished)
		{
			// The curtain grows 20 pixels per tick after finishing; at finishTimer 16 it would
			// reach 320, so from there the full fill and the final score take over.
			if (finishTimer < 16)
			{
				graphics.setColor(0x0);
				graphics.fillRect(0, 0, 240, finishTimer * 20);
			}
			else
			{
				graphics.setColor(0x0);
				graphics.fillRect(0, 0, 240, 320);

				Resources.fonts.drawShadowedText(SpriteRenderer.graphics, 54, 120, 160, 17, Resources.gameFontGreen);
				Resources.spriteLoader.drawNumber(score, 120, 184, Resources.gameFontGreen);

				Resources.menu.drawSoftKeys(graphics, -1, 0);
			}
		}

		// Icon to go back to pause menu
		drawHintIcon(graphics);
	}

	// ------------------------------------------------------
	// Draw hint icon
	// ------------------------------------------------------

	public void drawHintIcon(Graphics graphics)
	{
		if (finished)
		{
			return;
		}

		// Work out elapsed time (ms)

		// A gap of over a second between frames shows the hint again. This includes the first
		// frame, since lastTickMillis starts at 0.
		if (System.currentTimeMillis() - lastTickMillis > 1000)
		{
			hintTimer = 128;
		}

		lastTickMillis = System.currentTimeMillis();

		if (hintTimer < 0) return;
		hintTimer--;

		// The icon stays steady while the count is above 32, then blinks on bit 1 until the count
		// drops below zero.
		if ((hintTimer > 32) || ((hintTimer & 2) != 0))
		{
			// Pause icon: a black square with two red bars.
			Resources.teamManager.drawCell(graphics, 204, 284, 0, 0, 1);

			graphics.setColor(0);
			graphics.fillRect(206, 286, 24, 24);

			graphics.setColor(255, 0, 0);
			graphics.fillRect(210, 290, 5, 16);
			graphics.fillRect(221, 290, 5, 16);
		}
	}
}
