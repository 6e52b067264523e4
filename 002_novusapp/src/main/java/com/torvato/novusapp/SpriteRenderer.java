package com.torvato.novusapp;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// This class provides sprite rendering functionality for the frame buffer

public final class SpriteRenderer{
	// The loaded sprites
	Sprite[] sprites = new Sprite[160];
	// The backing image loaded from file for each sprite
	Image[] images = new Image[160];
	// The coordinates of the camera location
	int focusX = 0;
	int focusY = 0;
	// The world coordinates of the top left corner of the view
	int viewX = 0;
	int viewY = 0;
	int endX;
	int endY;
	// The local coordinate used to convert from world coordinates to draw origin coordinates
	int localX;
	int localY;
	// The number of sprites currently loaded
	int spriteCount = 0;
	// The graphics context used when rendering the frame buffer
	public static Graphics graphics;
	// Used to create a pulsing border
	static int pulse;
	static int pulseStep = 1;	
	// Measure of how many frames to apply camera shake for
	int shakeFrames = 0;
	// Amount to add to the camera's focal point to create the shake effect
	int shakeX = 0;
	int shakeY = 0;
	
	// Some temporary storage & functional slots for calculating the arc tangent
	static long numerator;
	static long denominator;
	static long quotient;
	static long termResult;
	static long reciprocal;
	static long termIndex;
	static long termSign;
	static long seriesSum;
	static long termPower;
	static int powerIndex = 0;
	static long powerValue = 0;
	// Working storage for splitting a number into digits
	int digit;
	int remaining;
	int xOffset;
	int[] digits = new int[10];
	int digitCount = 0;
	int totalWidth;
	int yOffset = 10;
	boolean isZero = false;
	
	public SpriteRenderer(){
		new RendererSetup();
	}
	
	// Load a sprite and backing image from the application resources
	// The frame width and height are the dimensions of a single frame
	// The sprite must bear all of its frames within the same image file
	// and spaced equally
	// Returns the sprite's data index
	public final int loadSprite(
			String imageFileName, 
			int frameWidth, 
			int frameHeight){
		// Slot 0 is never filled. The count is advanced before the store, so the first sprite gets
		// index 1, and a failed load still uses up its slot.
		if(spriteCount < 160){
			spriteCount++;
			try{
				// Image.createImage takes a resource name, and the leading slash addresses it from
				// the root of the application's resources.
				images[spriteCount] = Image.createImage("/"
						+ imageFileName);
				sprites[spriteCount] = 
					new Sprite(images[spriteCount], frameWidth, frameHeight);
			}catch(Exception e){
				e.printStackTrace();
				return -1;
			}
			return spriteCount;
		}
		return -1;
	}
	
	// Draws a text string at the screen coordinates specified
	public final void drawText(
			String text, 
			int screenX, 
			int screenY, 
			int color){
		Resources.drawOutlinedText(
				graphics, 
				text, 
				Resources.titleFont, 
				screenX, 
				screenY, 
				36, 
				color, 
				Graphics.BASELINE | Graphics.LEFT);
	}
	
	// Draw a number at world coordinates
	public final void drawNumberRelative(
			int number, 
			int worldX, 
			int worldY, 
			int font){
		localX = worldX - viewX;
		localY = worldY - viewY;
		switch(Display.orientation){
		case(0):
			drawShadowedNumber(number, localX, localY, font);
			break;
		case(1):
			drawShadowedNumber(number, localX, localY, font);
			break;
		case(2):
			drawShadowedNumber(number, localX, localY, font);
			break;
		}
	}
	
	// Draw a number at screen coordinates
	public final void drawNumber(
			int number, 
			int screenX, 
			int screenY, 
			int font){
		switch(Display.orientation){
		case(0):
			drawShadowedNumber(number, screenX, screenY, font);
			break;
		case(1):
		case(2):
			drawShadowedNumber(number, screenX, screenY, font);
			break;
		}
	}
	
	// Draw a counter at screen coordinates
	public final void drawCounter(
			int number, 
			int screenX, 
			int screenY, 
			int font){
		switch(Display.orientation){
		case(0):
			drawShadowedNumber(number, screenX, screenY, font);
			break;
		case(1):
		case(2):
			drawShadowedNumber(number, screenX, screenY, font);
			break;
		}
	}
	
	// Calculate the x coordinate relative to the view port
	public final int toLocalX(
			int worldX){
		return worldX - viewX;
	}
	
	// Calculate the y coordinate relative to the view port
	public final int toLocalY(
			int worldY){
		return worldY - viewY;
	}
	
	// Draw a sprite frame at world coordinates
	public final void drawSpriteFrame(
			int spriteIndex, 
			int worldX, 
			int worldY, 
			int frameIndex, 
			int mirror){
		switch(Display.orientation){
		case(0):
			// A frame index the sprite does not have makes setFrame throw, and frame 0 is shown
			// instead.
			try{
				sprites[spriteIndex].setFrame(frameIndex);
			}catch(Exception e){
				sprites[spriteIndex].setFrame(0);
			}
			// The sprite is centred on worldX and its bottom edge sits 3 px below worldY, e.g. a
			// 16x32 sprite at local (100, 100) is placed at (92, 71).
			localX = worldX - viewX;
			localY = worldY - viewY;
			sprites[spriteIndex].setPosition(
					localX - (sprites[spriteIndex]
					.getWidth() >> 1), 
					localY - sprites[spriteIndex].getHeight() + 3);
			// Resets any clip left by earlier drawing to the full 240x320 screen.
			graphics.setClip(0, 0, 240, 320);
			// Position is set first, then the mirror. MIDP applies a transform about the reference
			// pixel, so putting it at bottom centre keeps the sprite on the same spot.
			if(mirror > 0){
				sprites[spriteIndex].defineReferencePixel(
						(sprites[spriteIndex]
								.getWidth() >> 1), 
							(sprites[spriteIndex]
								.getHeight()));
				sprites[spriteIndex].setTransform(
						Sprite.TRANS_MIRROR);
			}else{
				sprites[spriteIndex].setTransform(
						Sprite.TRANS_NONE);
			}
			sprites[spriteIndex].paint(
					graphics);
			break;
		// In this orientation setTransform comes before setPosition, so the position computed
		// below is not shifted by the transform's reference pixel adjustment.
		case(1):
			try{
				sprites[spriteIndex].setFrame(frameIndex);
			}catch(Exception e){
				sprites[spriteIndex].setFrame(0);
			}
			localX = worldX - viewX;
			localY = worldY - viewY;
			graphics.setClip(0, 0, 240, 320);
			if(mirror > 0){
				sprites[spriteIndex].setTransform(
						Sprite.TRANS_MIRROR_ROT270);
			}else{
				sprites[spriteIndex].setTransform(
						Sprite.TRANS_ROT270);
			}
			// Screen x comes from local y, and screen y from local x mirrored against the 320 px
			// height, with a further 16 px shift.
			sprites[spriteIndex].setPosition(
					localY - sprites[spriteIndex].getHeight() + 3,
					320 - (localX - (sprites[spriteIndex].getWidth() >> 1)) - 16);
			sprites[spriteIndex].paint(
					graphics);
			break;
		case(2):
			try{
				sprites[spriteIndex].setFrame(frameIndex);
			}catch(Exception e){
				sprites[spriteIndex].setFrame(0);
			}
			localX = worldX - viewX;
			localY = worldY - viewY;
			graphics.setClip(0, 0, 240, 320);
			if(mirror > 0){
				sprites[spriteIndex].setTransform(
						Sprite.TRANS_MIRROR_ROT90);
			}else{
				sprites[spriteIndex].setTransform(
						Sprite.TRANS_ROT90);
			}
			// Screen x is local y mirrored against the 240 px width plus 13, and screen y is local
			// x.
			sprites[spriteIndex].setPosition(
					240 - localY + 13,
					localX - (sprites[spriteIndex].getWidth() >> 1));
			sprites[spriteIndex].paint(
					graphics);
			break;
		}
	}
	
	// Draw a line using the frame buffer
	// Colours are 0xRRGGBB
	public final void drawLine(
			int worldX1, 
			int worldY1, 
			int worldX2, 
			int worldY2, 
			int colour){
		localX = worldX1 - viewX;
		localY = worldY1 - viewY;
		endX = worldX2 - viewX;
		endY = worldY2 - viewY;
		graphics.setColor(colour);
		graphics.drawLine(
				localX, 
				localY, 
				endX, 
				endY);
	}
	
	// Draw a sprite at the screen coordinates specified, using the graphics
	// context specified
	public final void drawSpriteTo(
			Graphics graphics,
			int spriteIndex, 
			int screenX, 
			int screenY, 
			int frameIndex, 
			int mirror){
		drawSpriteToAt(graphics, spriteIndex, screenX, screenY, frameIndex, mirror, 0);
	}
	
	// Draw a sprite using the graphicsContext specified
	public final void drawSpriteToAt(
			Graphics graphics,
			int spriteIndex, 
			int screenX, 
			int screenY, 
			int frameIndex, 
			int mirror,
			int anchor){
		switch(Display.orientation){
		case(0):
			try{
				try{
					sprites[spriteIndex].setFrame(frameIndex);
				}catch(Exception e){
					sprites[spriteIndex].setFrame(0);
				}
				localX = screenX;
				localY = screenY;
				sprites[spriteIndex].setPosition(
						localX - (sprites[spriteIndex]
						.getWidth() >> 1), 
						localY - sprites[spriteIndex].getHeight() + 3);
				if(mirror > 0){
					sprites[spriteIndex].defineReferencePixel(
							(sprites[spriteIndex]
									.getWidth() >> 1), 
								(sprites[spriteIndex]
								    .getHeight()));
					sprites[spriteIndex].setTransform(
							Sprite.TRANS_MIRROR);
				}else{
					sprites[spriteIndex].setTransform(
							Sprite.TRANS_NONE);
				}
				sprites[spriteIndex].paint(
						graphics);
			}catch(Exception e){
				e.printStackTrace();
			}
			break;
		case(1):
		case(2):
			try{
				sprites[spriteIndex].setFrame(frameIndex);
			}catch(Exception e){
				sprites[spriteIndex].setFrame(0);
			}
			localX = screenX;
			localY = screenY;
			// This clips the shared static context, while the paint below goes to the graphics
			// passed in.
			SpriteRenderer.graphics.setClip(0, 0, 240, 320);
			sprites[spriteIndex].setPosition(
					localX - (sprites[spriteIndex]
					.getWidth() >> 1), 
					localY - sprites[spriteIndex].getHeight() + 3);
			if(mirror > 0){
				sprites[spriteIndex].setTransform(
						Sprite.TRANS_MIRROR_ROT90);
			}else{
				sprites[spriteIndex].setTransform(
						Sprite.TRANS_ROT90);
			}
			sprites[spriteIndex].paint(
					graphics);
			break;
		}
	}
	
	// Set the current graphics context
	public final void setGraphics(
			Graphics graphics){
		// graphics is static, so this replaces the context for every SpriteRenderer.
		this.graphics = graphics;
	}
	
	// Sets or re-sets the camera's focus and the coordinates for the
	// drawing origin
	public final void updateCamera(
			int focusX, 
			int focusY){
		// Focus is clamped to x -128..1152 and y -128..640 before any shake is added.
		if(focusX < -128){
			focusX = -128;
		}
		if(focusX > 1152){
			focusX = 1152;
		}
		if(focusY < -128){
			focusY = -128;
		}
		if(focusY > 640){
			focusY = 640;
		}
		// Check if there is a shake effect required
		if(shakeFrames > 0){
			// The jitter is scaled by the remaining frame count, so it dies down as the count runs
			// out.
			shakeX = 
				shakeFrames 
					- Resources.nextRandom(
							shakeFrames << 1);
			shakeY = 
				shakeFrames
					- Resources.nextRandom(
							shakeFrames << 1);
			shakeFrames--;
		}else{
			shakeX = 0;
			shakeY = 0;
		}
		// The stored focus includes the shake. The view's top left puts the focus at screen
		// centre, e.g. focus x 500 on a 240 px screen gives viewX 380 before shake.
		this.focusX = focusX + shakeX;
		this.focusY = focusY + shakeY;
		// Implement the new camera settings
		viewX = 
			focusX 
				- (Display.screenWidth >> 1)
				+ shakeX;
		viewY = 
			focusY
				- (Display.screenHeight >> 1)
				+ shakeY;
	}
	
	// Checks whether the point specified is outside or inside of the
	// current display area
	public final boolean containsPoint(
			int worldX, 
			int worldY){
		// Edges are inclusive, so a point exactly at viewX + screenWidth counts as visible.
		if(worldX < viewX){
			return false;
		}else if(worldY < viewY){
			return false;
		}else if(worldX
				>
				viewX + Display.screenWidth){
			return false;
		}else if(worldY
				>
				viewY + Display.screenHeight){
			return false;
		}
		return true;
	}
	
	/**
	 * As containsPoint, but the area is grown by margin on every side. A negative margin shrinks
	 * it.
	 */
	public final boolean containsPointWithMargin(
			int worldX, 
			int worldY,
			int margin){
		if(worldX < viewX - margin){
			return false;
		}else if(worldY < viewY - margin){
			return false;
		}else if(worldX
				>
				viewX + Display.screenWidth + margin){
			return false;
		}else if(worldY
				>
				viewY + Display.screenHeight + margin){
			return false;
		}
		return true;
	}
	
	
	// Draws a pulsing border around the centre of the screen
	public final void drawPulse(
			int width, 
			int height,
			int color){
		// pulse swings between 0 and 5. The step flips once the value leaves 1..4, and that
		// out-of-range value is still drawn.
		pulse += 
			pulseStep;
		if(pulse < 1 || pulse > 4){
			pulseStep = 
				-pulseStep;
		}
		// A 5 px black strip is drawn first and the 3 px strip in colour goes over
		// it, so black shows past the coloured edge.
		drawBorder(
				width + pulse, 
				height + pulse, 
				0x00000000, 
				5);
		drawBorder(
				width + pulse, 
				height + pulse, 
				color, 
				3);
	}
	
	// Draws a border at the dimensions specified
	public final void  drawBorder(
			int width, 
			int height,
			int colour,
			int stripWidth){
		// Draws four L-shaped corner marks of a square centred on (120, 160), the middle of a
		// 240x320 screen. width is half the side and height is the arm length. Some arms add
		// stripWidth so a corner's two arms meet.
		graphics.setColor(colour);
		graphics.fillRect(
				120 - width, 
				160 - width, 
				height + stripWidth, 
				stripWidth);
		graphics.fillRect(
				120 - width, 
				160 - width, 
				stripWidth, 
				height + stripWidth);
		graphics.fillRect(
				120 + (width - height), 
				160 + width, 
				height + stripWidth, 
				stripWidth);
		graphics.fillRect(
				120 + width, 
				160 + (width - height), 
				stripWidth, 
				height + stripWidth);
		graphics.fillRect(
				120 - width, 
				160 + width, 
				height + stripWidth, 
				stripWidth);
		graphics.fillRect(
				120 - width, 
				160 + (width - height), 
				stripWidth, 
				height);
		graphics.fillRect(
				120 + (width - height), 
				160 - width, 
				height, 
				stripWidth);
		graphics.fillRect(
				120 + width, 
				160 - width, 
				stripWidth, 
				height + stripWidth);
	}
	
	// Sets how many frames the camera shake effect lasts
	public final void setShakeFrames(
			int shakeFrames){
		this.shakeFrames = shakeFrames;
	}
	
	// Return the world x coordinate for the camera's current location
	public final int getFocusX(){
		return focusX;
	}

	// Return the world y coordinate for the camera's current location
	public final int getFocusY(){
		return focusY;
	}
	
	// Return the world x coordinate for the camera's current view
	public final int getViewX(){
		return viewX;
	}

	// Return the world y coordinate for the camera's current view
	public final int getViewY(){
		return viewY;
	}
	
	// Calculate an angle in 4096ths of a turn from the two components
	public static final int atan2Fixed(
			int numer,
			int denom){
			// Angles are 4096ths of a turn, with 1024 as a quarter. With denom 0, a positive numer
			// gives 0 and any other numer, zero included, gives 2048.
			if(denom == 0){
					if(numer > 0){
						return 0;
					}else{
						return 2048;
					}
			}
			if(numer == 0){
					if(denom > 0){
						return 1024;
					}else{
						return 3072;
					}
			}
		// The ratio numer/denom is formed in 16.16 fixed point. The long keeps the shift from
		// overflowing, e.g. 1/2 gives 32768.
		if(denom > 0){
			// The fixed point number form of 1 is 65536
			numerator = 
				numer;
			denominator = 
				denom;
			quotient = 
				(numerator << 16) / denominator;
			return 
				1024 
				- 
				arctanFixed(
						quotient);
		}else {
			numerator = 
				numer;
			denominator = 
				denom;
			quotient = 
				(numerator << 16) / denominator;
			return 
				3072 
				- 
				arctanFixed(
						quotient);
		}
	}
	
	// Evaluate the nth term of arctan(x)
	public static final long arctanTerm(
			long x,
			long n){
		// Term n is (-1)^n x^(2n+1) / (2n+1), with x in 16.16.
		if((n & 1) == 1){
			termSign = -1;
		}else{
			termSign = 1;
		}
		termPower = 
			fixedPow(
					x,
					(2 * n) + 1);
		termPower *= 
			termSign;
		termResult = 
			termPower / ((2 * n) + 1);
		return termResult;
	}
	
	// Calculate arctan(x) using the first ten terms of its Taylor series
	public static final int arctanFixed(
			long x){
		// Inputs from -65535 to 65536 use the series directly. At x = 65536, ten terms leave an
		// error of up to 1/21 radian, about 31 output units.
		if(x < -65535 || x > 65536){
			// The series converges poorly for abs(x) > 1,
			// so use arctan(x) = pi/2 - arctan(1/x)
			reciprocal = 
				(65536L << 16) / x;
			seriesSum = 0;
			for(
					termIndex = 0; 
					termIndex < 10; 
					termIndex++){
				seriesSum += 
					arctanTerm(
							reciprocal, 
							termIndex);
			}
			// 102944 is pi/2 in 16.16. The sign of the sum, which follows the sign of 1/x, picks
			// +pi/2 or -pi/2.
			if(seriesSum < 0){
				seriesSum = 
					-102944 
					- 
					seriesSum;
			}else{
				seriesSum = 
					102944 
					- 
					seriesSum;
			}
		}else{
			seriesSum = 0;
			for(
					termIndex = 0; 
					termIndex < 10; 
					termIndex++){
				seriesSum += 
					arctanTerm(
							x, 
							termIndex);
			}
		}
		// Converts 16.16 radians to 4096ths of a turn. One radian is about 652 units and 65536 /
		// 652 is about 100.5, taken as 101, e.g. 102944 / 101 = 1019 against an exact 1024.
		seriesSum /= 101;
		return 
			(int)seriesSum;
	}
	
	// Raise the fixed point number x to the integer power y
	private static long fixedPow(
			long x, 
			long y){
		// For y of 1 or less, x itself is returned, so y = 0 does not give 1. Each product is
		// shifted back by 16 to stay in 16.16.
		powerValue = x;
		if(y > 1){
			for(
					powerIndex = 1; 
					powerIndex < y; 
					powerIndex++){
				powerValue =
					(powerValue * x) >> 16;
			}
		 }
		return powerValue;
	}
	
	// Draw a single digit using the shared font
	public final void drawOverlay(
			int digit,
			int screenX,
			int screenY,
			int font,
			int digitScale){
		try{
			Resources.fonts.drawDigit(
					graphics, 
					digit, 
					screenX, 
					screenY, 
					font);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public final void drawCellAt(
			int frame,
			int screenX,
			int screenY,
			int spriteIndex,
			int digitScale,
			int transform){
		try{
			sprites[spriteIndex].setFrame(frame);
			// transform goes straight to setTransform, so it must be a Sprite transform constant.
			sprites[spriteIndex].setTransform(transform);
			sprites[spriteIndex].setPosition(screenX, screenY);
			sprites[spriteIndex].paint(graphics);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	// Draw a number with a drop shadow using the font
	public final void drawShadowedNumber(
			int number,
			int screenX,
			int screenY,
			int font){
		// The shadow pass is drawn first, 2 px down and right, so the main pass paints over it.
		// Its font argument is Resources.gameFontWhite.
		drawFontNumber(number, screenX + 2, screenY + 2, Resources.gameFontWhite);
		drawFontNumber(number, screenX, screenY, font);
	}
	
	// Draw a number digit by digit using the font, centred on screenX
	public final void drawFontNumber(
			int number,
			int screenX,
			int screenY,
			int font){
		try{
			xOffset = 0;
			// Only the magnitude is drawn and the sign is dropped.
			remaining = Math.abs(number);
			digitCount = 0;
			while(remaining > 0 && digitCount < 9){
				// Digits are stored least significant first, at most 9.
				digit = remaining % 10;
				digits[digitCount] = digit;
				digitCount++;
				remaining = remaining / 10;
			}
			if(number == 0){
				isZero = true;
			}else{
				isZero = false;
			}
			// Zero produced no digits, so a single 0 is stored. Otherwise digitCount now indexes
			// the most significant digit.
			if(isZero){
				digits[digitCount] = 0;
			}else{
				digitCount--;
			}
			// Half the span of the digits at an 8 px advance, used to centre the number on
			// screenX.
			totalWidth = (8 * digitCount) >> 1;
			// Digits are drawn from the highest index down, so the most significant is leftmost.
			while(digitCount >= 0){
				drawOverlay(
						digits[digitCount], 
						screenX + xOffset - totalWidth, 
						screenY - yOffset, 
						font,
						0);
				xOffset += 8;
				digitCount--;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		graphics.setClip(0, 0, 240, 320);
	}
	
	// Draw a number from sprite cells, with a shadow below the size of 13
	public final void drawScaledNumber(
			int number,
			int screenX,
			int screenY,
			int spriteIndex,
			int digitScale){
		// Above 12, only one pass is drawn, with numberStripSprite shifted 4 px. Otherwise the
		// spareSprite3 pass at +2 px is painted first, as a shadow behind the main pass.
		if(digitScale > 12){
			drawSpriteNumber(number, screenX + 4, screenY + 4, Resources.numberStripSprite, digitScale);
		}else{
			drawSpriteNumber(number, screenX + 2, screenY + 2, Resources.spareSprite3, digitScale);
			drawSpriteNumber(number, screenX, screenY, spriteIndex, digitScale);
		}
	}
	
	// Draw a number digit by digit using the frames of a sprite;
	// frame 10 is the minus sign
	public final void drawSpriteNumber(
			int number,
			int screenX,
			int screenY,
			int spriteIndex,
			int digitScale){
		try{
			xOffset = 0;
			remaining = Math.abs(number);
			digitCount = 0;
			while(remaining > 0 && digitCount < 9){
				// The digitScale parameter is the cell size and is used only for layout.
				digit = remaining % 10;
				digits[digitCount] = digit;
				digitCount++;
				remaining = remaining / 10;
			}
			if(number == 0){
				isZero = true;
			}else{
				isZero = false;
			}
			if(isZero){
				digits[digitCount] = 0;
			}else{
				digitCount--;
			}
			// The minus sign is stored above the most significant digit, so it is drawn first, at
			// the left.
			if(number < 0){
				digitCount++;
				digits[digitCount] = 10;
			}
			totalWidth = (digitScale * digitCount) >> 1;
			while(digitCount >= 0){
				switch(Display.orientation){
				case (0):
					drawCellAt(
							digits[digitCount], 
							screenX + xOffset - totalWidth, 
							screenY - yOffset, 
							spriteIndex, 
							digitScale,
							Sprite.TRANS_NONE);
					break;
				case (1):
				// Rotated orientations lay the digits along screen y and turn each cell a quarter
				// turn.
				case (2):
					drawCellAt(
							digits[digitCount], 
							screenX - yOffset, 
							screenY + xOffset - totalWidth, 
							spriteIndex, 
							digitScale,
							Sprite.TRANS_ROT90);
					break;
				}
				// Cells advance by three quarters of digitScale, e.g. 16 gives 12 px.
				xOffset += (digitScale >> 1) + (digitScale >> 2);
				digitCount--;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		graphics.setClip(0, 0, 240, 320);
	}
}
