/*
 * Runs the in-match view: a 1024×512 pixel destructible terrain stored as a 32×16 grid of 32-pixel
 * tiles, the camera that moves over it, and the wind and power HUD drawn for the current screen
 * orientation. stepLevelLoad or stepMatchSetup load the level images and then call stepInit once
 * per call until it has built the terrain in twenty steps. Each frame updateCamera reads keys,
 * advances the camera state machine and ticks the effects, and paintFrame draws backdrop, terrain,
 * effects, water and HUD from the camera it left. Many static loop and scratch fields are shared
 * between methods, so calls must not overlap.
 */
package com.torvato.novusapp;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Display {

   /**
    * Screen size in logical pixels for the current orientation. setOrientation sets 240×320 for
    * orientation 0 and 320×240 otherwise. Some clip and mirror computations below use the literal
    * values 240 and 320 instead of these fields.
    */
   static int screenWidth = 240;
   static int screenHeight = 320;
   /**
    * 0 is portrait. setOrientation stores 2 when asked for 1 or 2. drawScene, the drawColumns
    * methods, the water band and the HUD each pick a coordinate mapping by this value.
    */
   static int orientation = 0;
   int segmentLength;
   /**
    * charging makes the HUD draw grow power every frame. released stops the growth but keeps the
    * bar shown. releaseCharge clears both and zeroes power.
    */
   boolean charging = false;
   boolean released = false;
   /**
    * Shot strength from 0 to 200. The HUD draw methods raise it while charging: 6 per frame in
    * drawRightHud and 3 in the two landscape layouts.
    */
   int power;
   /**
    * Wind strength, clamped to -100..100 by setWind. A negative value draws the arrows on the
    * lower side of the bar centre.
    */
   int wind = -60;
   int barHeight = 26;
   int barY = 10;
   int barLength;
   int centerX;
   int centerY;
   /**
    * Thickness of the wind/power bar. Half of it (8) is both the spacing between wind arrows and
    * the range of phase.
    */
   int barThickness = 16;
   int shadowColor = 0x606060;
   int borderColor = 0xD0D0D0;
   int trackColor = 0xA0;
   int fillColor = 0xA0A0;
   int tick;
   /**
    * Arrow scroll offset. Each HUD draw adds one and wraps it at barThickness / 2, so the wind
    * arrows move 1 px per frame and repeat every 8 frames.
    */
   int phase = 0;
   int meterColor = 0x800000;
   /**
    * Pixels per bar unit in 16.16: (barLength << 15) / 100 maps 100 units onto half the bar. As a
    * result, wind ±100 fills one half and power 200 fills the whole bar.
    */
   int scaleFactor;
   int powerColor = 0xF0F000;
   int projX;
   int projY;
   int loopIndex;
   int angleStep;
   int rotX;
   int rotY;
   int rotX2;
   int rotY2;
   int rotX3;
   int rotY3;
   int rotX4;
   int rotY4;
   /**
    * Corners of a 6×2 rectangle (diamondOffsets) and a 2×6 rectangle (squareOffsets) in units of
    * scale. They run around the outline, so corners 0,1,2 and 0,3,2 split each rectangle into two
    * triangles.
    */
   int[][] diamondOffsets;
   int[][] squareOffsets;
   int slopeA;
   int slopeB;
   int slopeC;
   int rowY;
   int lerpL;
   int lerpM;
   int lerpN;
   int vx0;
   int vy0;
   int vx1;
   int vy1;
   int vx2;
   int vy2;
   int swapTmp;
   int swapTmp2;
   /**
    * Tile sheets indexed by the image field (bits 4..7) of a terrain word. loadSprite fills both
    * arrays and cuts each sprite into tileW×tileH frames.
    */
   Sprite[] sprites;
   Image[] images;
   Image maskImage;
   boolean wasFiring;
   /**
    * Camera state read by updateCamera and paintFrame. 0 is free aiming with a cursor, 1 is
    * centred on the spawn point, 2 follows teamManager's screen position, 3 is an animated move
    * toward a target, 4 is pinned to a target tile with the menu prompt, and 5 follows the effect
    * position. Most entry points return early while it is 4.
    */
   int gameState;
   /**
    * Camera step per direction press in state 0: 4 normally and 16 in the grid mode used when
    * nextPhase is 13. The camera itself moves twice this distance per press.
    */
   int moveStep;
   /**
    * In grid mode a move is taken only once per press. canMove is set again only after every
    * direction key has been released.
    */
   boolean canMove;
   /**
    * Per-tile words indexed [layer][column][row] over 32×16 tiles of 32 px. Bits 0..3 give the
    * frame in a 4×4 tile sheet, bits 4..7 the image slot, bits 8..11 the fill type (0 all empty, 1
    * mixed, 2 all filled) and bits 16..23 the cache slot in spriteBuffers. Layer 1 is the ground
    * and layer 2 holds stamped objects; drawScene also reads layer 3 as a strip flag.
    */
   public static int[][][] terrainLayers = new int[5][32][16];
   /**
    * One 32-bit word per pixel row of each tile, with bit x & 31 for the pixel at column x. A set
    * bit marks an empty pixel: getTile returns it as 1 and drawScene makes it transparent. A clear
    * bit is filled ground.
    */
   public static int[][][] terrainBits = new int[32][16][33];
   /**
    * Per world column, the surface y found in stepInit step 14, read masked with 511. A value of 0
    * means no surface cap is drawn. Stamping or carving within 20 px below the cap resets it to 0.
    */
   public static int[] columnHeights = new int[1024];
   /**
    * Static loop counters shared by the static terrain methods. Because they are fields, these
    * loops must not run nested or from two threads at once.
    */
   static int clearX;
   static int clearY;
   static int fillX;
   static int fillY;
   static int scanX;
   static int scanY;
   static int cellX;
   static int cellY;
   int bufIndex;
   int levelIndex;
   int initStep;
   /**
    * Progress counters of stepInit, stepMatchSetup and stepLevelLoad. Each of these methods is
    * called once per frame until it returns true, and clearParticles and resumeGame reset all
    * three counters.
    */
   int matchSetupStep;
   int levelLoadStep;
   /**
    * While set, stepInit skips table decoding, smoothing and object placement, so the terrain is
    * built from its bursts alone.
    */
   boolean paused;
   int tileLeft;
   int tileRight;
   static boolean spareFlag = false;
   int slotLoop;
   int spawnCol;
   int spawnRow;
   int spawnTries;
   /**
    * Per-row counts of ground tiles of non-zero type under a candidate 4×4 object, filled in by
    * checkTileFree.
    */
   int blockedRow0;
   int blockedRow1;
   int blockedRow2;
   int blockedRow3;
   int checkCol;
   int pixelX;
   int pixelY;
   static int tileValue;
   static int prevTile;
   static int heightDelta;
   static int colOffset;
   static int capColumn;
   static int capY;
   static int capRaw;
   static int bitRow;
   static int tileType;
   static int flagRow;
   static boolean notFull = false;
   static boolean notEmpty = false;
   static int capHeight;
   static int capValue;
   static int rangeStart;
   static int rangeEnd;
   static int headLength;
   static int tailLength;
   static int middleLength;
   /**
    * Ten explosion slots. frameTimers counts down from 6, and 0 means the slot is free. fxX and
    * fxY hold the centre, and fxZ holds the radius, which is also added to y when drawing.
    */
   int[] frameTimers;
   int[] fxX;
   int[] fxY;
   int[] fxZ;
   int fxIndex;
   /**
    * Midpoint circle state, shared by fillCircle and explosionCircle.
    */
   static int circleError;
   static int circleDeltaA;
   static int circleDeltaB;
   static int circleX;
   static int circleY;
   static int spanX;
   static int spanStart;
   static int spanEnd;
   /**
    * 32×32 ARGB scratch buffer that receives one tile frame read from an image.
    */
   public static int[] pixelBuf = new int[1024];
   /**
    * 44 cached 32×32 ARGB tiles. Each one is already composited, masked and rotated for the
    * orientation that was current when it was built. slotRefs[s] holds the layer, column and row
    * that own slot s, or -1 in [0] when the slot is free.
    */
   public static int[][] spriteBuffers = new int[44][1024];
   public static int[] rotBuf = new int[1024];
   public static int[] overlayBuf = new int[1024];
   public static int[][] slotRefs = new int[44][3];
   /**
    * Slot chosen by the last cache miss in drawScene.
    */
   public static int slotIndex = 0;
   int loopCol;
   int loopRow;
   int drawX;
   int drawY;
   int cellWord;
   int spriteA;
   int cellWord2;
   int spriteB;
   int typeB;
   int startCol;
   int startRow;
   int subX;
   int subY;
   int tileSize;
   int layerIndex;
   int layerType;
   /**
    * Static indices shared by markTiles, drawScene and stepInit step 14.
    */
   static int tileColIdx;
   static int tileRowIdx;
   static int lineIdx;
   static int bitIdx;
   static int bitWord;
   static int maskWord;
   int tileW;
   int tileH;
   /**
    * Size of the visible tile grid plus two. drawScene recomputes both values from the screen size
    * on every call.
    */
   static int colCount = 32;
   static int rowCount = 16;
   int cacheSlot;
   int viewX;
   int viewY;
   /**
    * Layer 3 word of the tile being drawn. A non-zero value adds the 8-row strip of maskImage and
    * makes an empty tile draw as mixed.
    */
   int topFlag;
   /**
    * fixedTarget makes state 4 follow the target tile only once ready is set. targetSet forces
    * state 4 on every updateCamera call.
    */
   boolean fixedTarget;
   boolean targetSet;
   int targetTileX;
   int targetTileY;
   Image backdropImage;
   /**
    * Surface cap strips. capImage is used for orientation 0 and repeats every 64 columns.
    * capImageRev and capImageFlipped are drawn as 19×1 strips for the rotated views.
    */
   Image capImage;
   Image capImageRev;
   Image capImageFlipped;
   Image waterEdgeImage;
   Image spareImage;
   Sprite backdropSprite;
   Sprite waterSprite;
   /**
    * Particle type ids returned by optionsScreen.addType in loadAssets.
    */
   public static int smallBlastId;
   public static int smokeId;
   public static int blueId;
   public static int yellowId;
   public static int redId;
   boolean spritesReady;
   boolean ready;
   public static boolean assetsLoaded = false;
   /**
    * Layout passed to stepLevelLoad. stepMatchSetup step 2 chooses the team setup from it.
    */
   public static int layoutIndex = 0;
   /**
    * Level number 0..4 as chosen, before it is mapped to its image slot. It selects the row of
    * Resources.particleSprites used for the entities.
    */
   public static int lastLevelIndex = 0;
   /**
    * Selects the burst pattern in stepInit steps 5 and 6. Only the values 0..7 have patterns.
    */
   public static int mapVariant = 0;
   /**
    * focusOn sets moving and followTarget sets dragging. State 3 runs the branch of whichever flag
    * is set, and moving wins when both are set.
    */
   boolean moving;
   boolean dragging;
   /**
    * After focusOn, the number of frames to hold at the exact target before leaving state 3. After
    * followTarget, the number of frames to wait before the move starts.
    */
   int waitFrames;
   int distSq;
   /**
    * targetX/Y is the camera top-left being aimed at and curX/Y the one reached. fixedX/Y carry
    * the position in 16.16 so that speeds below a pixel per frame still add up.
    */
   int targetX;
   int targetY;
   int curX;
   int curY;
   int fixedX;
   int fixedY;
   boolean nearTarget;
   /**
    * Top speed per axis in 16.16: the start distance shifted left by 11, which is 1/32 of the
    * distance per frame.
    */
   int stepDxFix;
   int stepDyFix;
   /**
    * Squared radius that ends the accelerating phase of a camera move.
    */
   int arriveDist;
   int velX;
   int velY;
   /**
    * While set in state 2, the camera stays locked until countdownEnd (in milliseconds) has
    * passed. The HUD shows the seconds that remain.
    */
   public static boolean countdownActive = false;
   public static long countdownEnd = 0L;
   boolean upHeld;
   boolean downHeld;
   boolean leftHeld;
   boolean rightHeld;
   boolean fireHeld;
   boolean fire7Held;
   boolean fire9Held;
   /**
    * drawBackgroundLayers derives backdropX from the view position every frame.
    */
   int backdropX;
   int backdropY;
   /**
    * Top-left of the view in world pixels. paintFrame passes the centre of the view to
    * spriteLoader.updateCamera.
    */
   int cameraX;
   int cameraY;
   int drawFrame;
   /**
    * World y of the water surface. paintFrame fills blue below it once the bottom edge of the view
    * comes within 16 px of it.
    */
   public static int waterLevel = 499;
   public static int waterTile;
   int probeY;
   int pendingAngle;
   boolean dragActive;
   int blockX;
   int blockY;
   long rowLimit;
   int subCol;
   /**
    * 4096 steps per full turn, holding 16.16 values. initTrigTables fills them, and it must run
    * before any rotation or burst uses them.
    */
   public static int[] cosTable = new int[4096];
   public static int[] sinTable = new int[4096];
   static int trigIdx;
   /**
    * Angle step per table entry in 8.24. A quarter turn (π/2 ≈ 26353589) spread over 1024 entries
    * gives 25735.
    */
   static int trigStep = 25735;
   static int trigAcc = 0;
   /**
    * Number of Taylor terms after the first: sine goes up to x^11 and cosine up to x^10.
    */
   static int trigTerms = 5;
   static int termIdx;
   static long termSign;
   static long termPower;
   static long termResult;
   static int powIdx = 0;
   static long factBase = 0L;
   static long accum = 0L;
   /**
    * 16 drifting background entities of 8 ints each. [0],[1] are the position in 16.16, [2],[3]
    * the velocity in 16.16, [6] the frames until the next off-screen check and [7] an animation
    * counter 0..15 whose frame is [7] >> 2.
    */
   int[][] entities;
   /**
    * Speed factors in 16.16 for entities in groups of four (index >> 2): about 1/3, 2/3, 4/3 and
    * 5/3.
    */
   static final int[] speedScales = new int[] {21845, 43691, 87381, 109227};
   int entityIdx;

   static {
      int[] sizes = new int[] {2, 4, 6, 8};
   }

   /**
    * Read by stepInit steps 5 and 6. stepLevelLoad and stepMatchSetup overwrite it.
    */
   public final void setLevel(int variant) {
      mapVariant = variant;
   }

   /**
    * A request for orientation 1 is stored as 2, so after this call only 0 or 2 remain. Changing
    * orientation makes every cached tile wrong, because spriteBuffers hold pixels already rotated
    * for the old view. clearTileCache therefore empties the slots, and clearTileSlots removes the
    * slot tags from the ground words so that drawScene rebuilds each tile.
    */
   public final void setOrientation(int newOrientation) {
      orientation = newOrientation;
      if(orientation == 1) {
         orientation = 2;
      }

      switch(orientation) {
      case 0:
         screenWidth = 240;
         screenHeight = 320;
         break;
      case 1:
      case 2:
         screenWidth = 320;
         screenHeight = 240;
      }

      this.clearTileCache();
      this.clearTileSlots();
      Resources.optionsScreen.reset();
   }

   /**
    * Clamps the wind to -100..100, the range that the bar scale maps onto half its length.
    */
   public final void setWind(int value) {
      this.wind = value;
      if(this.wind > 100) {
         this.wind = 100;
      }

      if(this.wind < -100) {
         this.wind = -100;
      }

   }

   public final int getWind() {
      return this.wind;
   }

   public final int getPower() {
      return this.power;
   }

   /**
    * Power restarts at 0 and grows during the HUD draw until markReleased is called or it reaches
    * the cap of 200.
    */
   public final void startCharge() {
      this.charging = true;
      this.power = 0;
   }

   public final void releaseCharge() {
      this.charging = false;
      this.released = false;
      this.power = 0;
   }

   /**
    * Stops power from growing while keeping the bar visible until releaseCharge.
    */
   public final void markReleased() {
      this.released = true;
   }

   /**
    * Draws a 2-pixel line that is count quarters of length long, with a half-brightness copy one
    * pixel below. For example, length 75 and count 4 give (75 >> 2) * 4 = 72 px. A count below 1
    * draws nothing.
    */
   public final void drawHorizontalTick(Graphics graphics, int count, int length, int x, int y, int color) {
      if(count < 1) {
         return;
      } else {
         this.segmentLength = (length >> 2) * count;
         // Masking with 0xFEFEFE before the shift halves each channel without letting a low bit
         // spill into the next channel.
         graphics.setColor((color & 16711422) >> 1);
         graphics.drawLine(x, y + 1, x + this.segmentLength, y + 1);
         graphics.setColor(color);
         graphics.drawLine(x, y, x + this.segmentLength, y);
      }
   }

   /**
    * Vertical form of drawHorizontalTick. Its parameters come in the order (y, x), and the shadow
    * line is one pixel to the right.
    */
   public final void drawVerticalTick(Graphics graphics, int count, int length, int y, int x, int color) {
      if(count < 1) {
         return;
      } else {
         this.segmentLength = (length >> 2) * count;
         graphics.setColor((color & 16711422) >> 1);
         graphics.drawLine(x + 1, y, x + 1, y + this.segmentLength);
         graphics.setColor(color);
         graphics.drawLine(x, y, x, y + this.segmentLength);
      }
   }

   /**
    * Portrait HUD: the team cells, the team strength ticks, the turn timer, the scrolling wind
    * arrows and the power fill inside a framed bar at the bottom centre. Nothing is drawn in state
    * 4.
    */
   public final void drawRightHud(Graphics graphics) {
      if(this.gameState == 4) {
         return;
      } else {
         // Five eighths of the screen width: a width of 240 gives 120 + 60 - 30 = 150.
         this.barLength = (screenWidth >> 1) + (screenWidth >> 2) - (screenWidth >> 3);
         // These positions read centerX and centerY as the previous call left them (0 before the
         // first call), because both are assigned further down.
         Resources.teamManager.drawCell(graphics, this.centerX - (this.barLength >> 1) - 30, this.centerY - (this.barThickness >> 1) - 10, Resources.renderer.getSpriteIndex(), 0, 1);
         Resources.teamManager.drawCell(graphics, this.centerX + (this.barLength >> 1) + 4, this.centerY - (this.barThickness >> 1) - 10, 0, 0, 1);
         graphics.setColor(0);
         graphics.fillRect(this.centerX + (this.barLength >> 1) + 6, this.centerY - (this.barThickness >> 1) - 8, 24, 24);
         graphics.setColor(255, 0, 0);
         graphics.fillRect(this.centerX + (this.barLength >> 1) + 11, this.centerY - (this.barThickness >> 1) - 4, 5, 16);
         graphics.fillRect(this.centerX + (this.barLength >> 1) + 20, this.centerY - (this.barThickness >> 1) - 4, 5, 16);
         graphics.setColor(0);
         graphics.fillRect(this.centerX - (this.barLength >> 1), this.centerY - (this.barThickness >> 1) - 4, this.barLength, 4);
         // With two teams each gets half the bar. With three or four each gets a quarter, laid out
         // from the left end of the bar.
         switch(Resources.renderer.getTeamCount()) {
         case 2:
            this.drawHorizontalTick(graphics, Resources.renderer.getTeamIcon(0), this.barLength >> 1, this.centerX - (this.barLength >> 1) + 1, this.centerY - (this.barThickness >> 1) - 3, 16711680);
            this.drawHorizontalTick(graphics, Resources.renderer.getTeamIcon(1), this.barLength >> 1, this.centerX + 1, this.centerY - (this.barThickness >> 1) - 3, 65280);
            break;
         case 3:
            this.drawHorizontalTick(graphics, Resources.renderer.getTeamIcon(0), this.barLength >> 2, this.centerX + 1 - (this.barLength >> 1), this.centerY - (this.barThickness >> 1) - 3, 16711680);
            this.drawHorizontalTick(graphics, Resources.renderer.getTeamIcon(1), this.barLength >> 2, this.centerX + 1 - (this.barLength >> 2), this.centerY - (this.barThickness >> 1) - 3, 65280);
            this.drawHorizontalTick(graphics, Resources.renderer.getTeamIcon(2), this.barLength >> 2, this.centerX + 1, this.centerY - (this.barThickness >> 1) - 3, 16776960);
            break;
         case 4:
            this.drawHorizontalTick(graphics, Resources.renderer.getTeamIcon(0), this.barLength >> 2, this.centerX + 1 - (this.barLength >> 1), this.centerY - (this.barThickness >> 1) - 3, 16711680);
            this.drawHorizontalTick(graphics, Resources.renderer.getTeamIcon(1), this.barLength >> 2, this.centerX + 1 - (this.barLength >> 2), this.centerY - (this.barThickness >> 1) - 3, 65280);
            this.drawHorizontalTick(graphics, Resources.renderer.getTeamIcon(2), this.barLength >> 2, this.centerX + 1, this.centerY - (this.barThickness >> 1) - 3, 16776960);
            this.drawHorizontalTick(graphics, Resources.renderer.getTeamIcon(3), this.barLength >> 2, this.centerX + 1 + (this.barLength >> 2), this.centerY - (this.barThickness >> 1) - 3, 65535);
         }

         // With barLength 150 this is 150 * 32768 / 100 = 49152. Wind 100 then spans 100 * 49152
         // >> 16 = 75 px (half the bar), and power 200 spans 150 px.
         this.scaleFactor = (this.barLength << 15) / 100;
         this.centerX = screenWidth >> 1;
         this.centerY = screenHeight - (this.barThickness + 2);
         if(Resources.renderer.getTurnTime() > 0) {
            // While a countdown runs, the whole seconds left until countdownEnd replace the turn
            // time. Once that moment has passed, nothing is shown.
            if(countdownActive) {
               if(countdownEnd - System.currentTimeMillis() > 0L) {
                  Resources.spriteLoader.drawScaledNumber((int)((countdownEnd - System.currentTimeMillis()) / 1000L), screenWidth - this.barHeight, this.barY, Resources.numberStripSprite, 18);
               }
            } else {
               Resources.spriteLoader.drawScaledNumber(Resources.renderer.getTurnTime(), screenWidth - this.barHeight, this.barY, Resources.numberStripSprite, 18);
            }
         }

         ++this.phase;
         if(this.phase >= this.barThickness >> 1) {
            this.phase = 0;
         }

         // The clip limits the arrows to the stretch between the bar centre and the wind value.
         // Arrows are drawn across the whole half every frame, shifted by phase, so they appear to
         // scroll.
         if(this.wind < 0) {
            graphics.setClip(this.centerX + (this.wind * this.scaleFactor >> 16), this.centerY - (this.barThickness >> 1), -(this.wind * this.scaleFactor >> 16), this.barThickness);

            // tick steps by 8 from -8 up to half the bar minus 8, drawing one arrow triangle per
            // step.
            for(this.tick = -(this.barThickness >> 1); this.tick <= (this.barLength >> 1) - (this.barThickness >> 1); this.tick += this.barThickness >> 1) {
               graphics.setColor(this.meterColor);
               graphics.fillTriangle(this.centerX - this.tick - this.phase, this.centerY - (this.barThickness >> 1), this.centerX - this.tick - this.phase, this.centerY + (this.barThickness >> 1), this.centerX - this.tick - this.phase - (this.barThickness >> 1), this.centerY);
            }
         } else {
            graphics.setClip(this.centerX, this.centerY - (this.barThickness >> 1), this.wind * this.scaleFactor >> 16, this.barThickness);

            for(this.tick = -(this.barThickness >> 1); this.tick <= (this.barLength >> 1) - (this.barThickness >> 1); this.tick += this.barThickness >> 1) {
               graphics.setColor(this.meterColor);
               graphics.fillTriangle(this.centerX + this.tick + this.phase, this.centerY - (this.barThickness >> 1), this.centerX + this.tick + this.phase, this.centerY + (this.barThickness >> 1), this.centerX + this.tick + this.phase + (this.barThickness >> 1), this.centerY);
            }
         }

         graphics.setClip(0, 0, screenWidth, screenHeight);
         // Charging adds 6 per frame unless the charge has been released, caps at 200, and fills
         // from the left end of the bar.
         if(this.charging) {
            if(!this.released) {
               this.power += 6;
            }

            if(this.power > 200) {
               this.power = 200;
            }

            graphics.setColor(this.powerColor);
            graphics.fillRect(this.centerX - (this.barLength >> 1), this.centerY - (this.barThickness >> 1), this.power * this.scaleFactor >> 16, this.barThickness);
         }

         // Draws the centre marker, then a shadow frame offset by one pixel, then the light frame
         // on top.
         graphics.setColor(this.trackColor);
         graphics.fillRect(this.centerX - 1, this.centerY - (this.barThickness >> 1), 2, this.barThickness);
         graphics.setColor(this.fillColor);
         graphics.fillRect(this.centerX - 1, this.centerY - (this.barThickness >> 2), 2, this.barThickness >> 2);
         graphics.setColor(this.shadowColor);
         graphics.drawRect(this.centerX - (this.barLength >> 1) + 1, this.centerY - (this.barThickness >> 1) + 1, this.barLength, this.barThickness);
         graphics.setColor(this.borderColor);
         graphics.drawRect(this.centerX - (this.barLength >> 1), this.centerY - (this.barThickness >> 1), this.barLength, this.barThickness);
      }
   }

   /**
    * Landscape HUD for orientation 1. Every rectangle and triangle has x and y swapped, so the bar
    * runs along the physical y axis. Power grows by 3 per frame, and the turn time is drawn as
    * text.
    */
   private void drawTopHud(Graphics graphics) {
      if(this.gameState == 4) {
         return;
      } else {
         this.barLength = (screenWidth >> 1) + (screenWidth >> 2) - (screenWidth >> 3);
         Resources.teamManager.drawCell(graphics, this.centerY - (this.barThickness >> 1) - 2, this.centerX - (this.barLength >> 1) - 24, Resources.renderer.getSpriteIndex(), 0, 1);
         graphics.setColor(0);
         graphics.fillRect(this.centerY - (this.barThickness >> 1) - 4, this.centerX - (this.barLength >> 1), 4, this.barLength);
         switch(Resources.renderer.getTeamCount()) {
         case 2:
            this.drawVerticalTick(graphics, Resources.renderer.getTeamIcon(0), this.barLength >> 1, this.centerX - (this.barLength >> 1) + 1, this.centerY - (this.barThickness >> 1) - 3, 16711680);
            this.drawVerticalTick(graphics, Resources.renderer.getTeamIcon(1), this.barLength >> 1, this.centerX + 1, this.centerY - (this.barThickness >> 1) - 3, 65280);
            break;
         case 3:
            this.drawVerticalTick(graphics, Resources.renderer.getTeamIcon(0), this.barLength >> 2, this.centerX + 1 - (this.barLength >> 1), this.centerY - (this.barThickness >> 1) - 3, 16711680);
            this.drawVerticalTick(graphics, Resources.renderer.getTeamIcon(1), this.barLength >> 2, this.centerX + 1 - (this.barLength >> 2), this.centerY - (this.barThickness >> 1) - 3, 65280);
            this.drawVerticalTick(graphics, Resources.renderer.getTeamIcon(2), this.barLength >> 2, this.centerX + 1, this.centerY - (this.barThickness >> 1) - 3, 16776960);
            break;
         case 4:
            this.drawVerticalTick(graphics, Resources.renderer.getTeamIcon(0), this.barLength >> 2, this.centerX + 1 - (this.barLength >> 1), this.centerY - (this.barThickness >> 1) - 3, 16711680);
            this.drawVerticalTick(graphics, Resources.renderer.getTeamIcon(1), this.barLength >> 2, this.centerX + 1 - (this.barLength >> 2), this.centerY - (this.barThickness >> 1) - 3, 65280);
            this.drawVerticalTick(graphics, Resources.renderer.getTeamIcon(2), this.barLength >> 2, this.centerX + 1, this.centerY - (this.barThickness >> 1) - 3, 16776960);
            this.drawVerticalTick(graphics, Resources.renderer.getTeamIcon(3), this.barLength >> 2, this.centerX + 1 + (this.barLength >> 2), this.centerY - (this.barThickness >> 1) - 3, 65535);
         }

         // In landscape, barLength is five eighths of 320, which is 200. scaleFactor is then
         // 65536, so one wind or power unit is exactly one pixel.
         this.scaleFactor = (this.barLength << 15) / 100;
         this.centerX = screenWidth >> 1;
         this.centerY = screenHeight - 20;
         if(Resources.renderer.getTurnTime() > 0) {
            // The turn time is drawn as text here, not with the scaled digits used by the other
            // two layouts.
            Resources.spriteLoader.drawText("" + Resources.renderer.getTurnTime(), 22, this.barHeight + 4, 0xFFFF);
         }

         ++this.phase;
         if(this.phase >= this.barThickness >> 1) {
            this.phase = 0;
         }

         if(this.wind < 0) {
            // Same clip as the portrait bar with the axes swapped. Negative wind extends toward
            // lower y.
            graphics.setClip(this.centerY - (this.barThickness >> 1), this.centerX + (this.wind * this.scaleFactor >> 16), this.barThickness, -(this.wind * this.scaleFactor >> 16));

            for(this.tick = -(this.barThickness >> 1); this.tick <= (this.barLength >> 1) - (this.barThickness >> 1); this.tick += this.barThickness >> 1) {
               graphics.setColor(this.meterColor);
               graphics.fillTriangle(this.centerY - (this.barThickness >> 1), this.centerX - this.tick - this.phase, this.centerY + (this.barThickness >> 1), this.centerX - this.tick - this.phase, this.centerY, this.centerX - this.tick - this.phase - (this.barThickness >> 1));
            }
         } else {
            graphics.setClip(this.centerY - (this.barThickness >> 1), this.centerX, this.barThickness, this.wind * this.scaleFactor >> 16);

            for(this.tick = -(this.barThickness >> 1); this.tick <= (this.barLength >> 1) - (this.barThickness >> 1); this.tick += this.barThickness >> 1) {
               graphics.setColor(this.meterColor);
               graphics.fillTriangle(this.centerY - (this.barThickness >> 1), this.centerX + this.tick + this.phase, this.centerY + (this.barThickness >> 1), this.centerX + this.tick + this.phase, this.centerY, this.centerX + this.tick + this.phase + (this.barThickness >> 1));
            }
         }

         graphics.setClip(0, 0, 240, 320);
         if(this.charging) {
            if(!this.released) {
               this.power += 3;
            }

            if(this.power > 200) {
               this.power = 200;
            }

            graphics.setColor(this.powerColor);
            // Power fills from the far end of the bar (centerX + barLength / 2) back toward lower
            // y.
            graphics.fillRect(this.centerY - (this.barThickness >> 1), this.centerX + (this.barLength >> 1) - (this.power * this.scaleFactor >> 16), this.barThickness, this.power * this.scaleFactor >> 16);
         }

         graphics.setColor(this.trackColor);
         graphics.fillRect(this.centerY - (this.barThickness >> 1), this.centerX - 1, this.barThickness, 2);
         graphics.setColor(this.fillColor);
         graphics.fillRect(this.centerY - (this.barThickness >> 2), this.centerX - 1, this.barThickness >> 2, 2);
         graphics.setColor(this.shadowColor);
         graphics.drawRect(this.centerY - (this.barThickness >> 1) + 1, this.centerX - (this.barLength >> 1) + 1, this.barThickness, this.barLength);
         graphics.setColor(this.borderColor);
         graphics.drawRect(this.centerY - (this.barThickness >> 1), this.centerX - (this.barLength >> 1), this.barThickness, this.barLength);
      }
   }

   /**
    * HUD for orientation 2. It is like drawTopHud with x mirrored as 240 - value, so the bar sits
    * on the opposite physical edge. The team cells use fixed positions.
    */
   private void drawBottomHud(Graphics graphics) {
      if(this.gameState == 4) {
         return;
      } else {
         this.barLength = (screenWidth >> 1) + (screenWidth >> 2) - (screenWidth >> 3);
         Resources.teamManager.drawCell(graphics, 20, 284, Resources.renderer.getSpriteIndex(), 0, 1);
         Resources.teamManager.drawCell(graphics, 204, 284, 0, 0, 1);
         graphics.setColor(0);
         graphics.fillRect(206, 286, 24, 24);
         graphics.setColor(255, 0, 0);
         graphics.fillRect(210, 290, 16, 5);
         graphics.fillRect(210, 301, 16, 5);
         graphics.setColor(0);
         graphics.fillRect(240 - (this.centerY - (this.barThickness + 10)), this.centerX - (this.barLength >> 1), 4, this.barLength + 1);
         switch(Resources.renderer.getTeamCount()) {
         case 2:
            this.drawVerticalTick(graphics, Resources.renderer.getTeamIcon(0), this.barLength >> 1, this.centerX - (this.barLength >> 1), 240 - this.centerY + this.barThickness + 11, 16711680);
            this.drawVerticalTick(graphics, Resources.renderer.getTeamIcon(1), this.barLength >> 1, this.centerX, 240 - this.centerY + this.barThickness + 11, 65280);
            break;
         case 3:
            this.drawVerticalTick(graphics, Resources.renderer.getTeamIcon(0), this.barLength >> 2, this.centerX - (this.barLength >> 1), 240 - this.centerY + this.barThickness + 11, 16711680);
            this.drawVerticalTick(graphics, Resources.renderer.getTeamIcon(1), this.barLength >> 2, this.centerX - (this.barLength >> 2), 240 - this.centerY + this.barThickness + 11, 65280);
            this.drawVerticalTick(graphics, Resources.renderer.getTeamIcon(2), this.barLength >> 2, this.centerX, 240 - this.centerY + this.barThickness + 11, 16776960);
            break;
         case 4:
            this.drawVerticalTick(graphics, Resources.renderer.getTeamIcon(0), this.barLength >> 2, this.centerX - (this.barLength >> 1), 240 - this.centerY + this.barThickness + 11, 16711680);
            this.drawVerticalTick(graphics, Resources.renderer.getTeamIcon(1), this.barLength >> 2, this.centerX - (this.barLength >> 2), 240 - this.centerY + this.barThickness + 11, 65280);
            this.drawVerticalTick(graphics, Resources.renderer.getTeamIcon(2), this.barLength >> 2, this.centerX, 240 - this.centerY + this.barThickness + 11, 16776960);
            this.drawVerticalTick(graphics, Resources.renderer.getTeamIcon(3), this.barLength >> 2, this.centerX + (this.barLength >> 2), 240 - this.centerY + this.barThickness + 11, 65535);
         }

         this.scaleFactor = (this.barLength << 15) / 100;
         this.centerX = screenWidth >> 1;
         this.centerY = screenHeight - 20;
         if(Resources.renderer.getTurnTime() > 0) {
            if(countdownActive) {
               if(countdownEnd - System.currentTimeMillis() > 0L) {
                  Resources.spriteLoader.drawScaledNumber((int)((countdownEnd - System.currentTimeMillis()) / 1000L), this.barHeight, this.barY, Resources.numberStripSprite, 18);
               }
            } else {
               Resources.spriteLoader.drawScaledNumber(Resources.renderer.getTurnTime(), this.barHeight, this.barY, Resources.numberStripSprite, 18);
            }
         }

         ++this.phase;
         if(this.phase >= this.barThickness >> 1) {
            this.phase = 0;
         }

         if(this.wind < 0) {
            graphics.setClip(240 - (this.centerY - (this.barThickness >> 1)), this.centerX + (this.wind * this.scaleFactor >> 16), this.barThickness, -(this.wind * this.scaleFactor >> 16));

            for(this.tick = -(this.barThickness >> 1); this.tick <= (this.barLength >> 1) - (this.barThickness >> 1); this.tick += this.barThickness >> 1) {
               graphics.setColor(this.meterColor);
               graphics.fillTriangle(240 - (this.centerY - (this.barThickness >> 1)) + this.barThickness, this.centerX - this.tick - this.phase, 240 - (this.centerY + (this.barThickness >> 1)) + this.barThickness, this.centerX - this.tick - this.phase, 240 - this.centerY + this.barThickness, this.centerX - this.tick - this.phase - (this.barThickness >> 1));
            }
         } else {
            graphics.setClip(240 - (this.centerY - (this.barThickness >> 1)), this.centerX, this.barThickness, this.wind * this.scaleFactor >> 16);

            for(this.tick = -(this.barThickness >> 1); this.tick <= (this.barLength >> 1) - (this.barThickness >> 1); this.tick += this.barThickness >> 1) {
               graphics.setColor(this.meterColor);
               graphics.fillTriangle(240 - (this.centerY - (this.barThickness >> 1)) + this.barThickness, this.centerX + this.tick + this.phase, 240 - (this.centerY + (this.barThickness >> 1)) + this.barThickness, this.centerX + this.tick + this.phase, 240 - this.centerY + this.barThickness, this.centerX + this.tick + this.phase + (this.barThickness >> 1));
            }
         }

         graphics.setClip(0, 0, 240, 320);
         if(this.charging) {
            if(!this.released) {
               this.power += 3;
            }

            if(this.power > 200) {
               this.power = 200;
            }

            graphics.setColor(this.powerColor);
            // Here power fills from the near end of the bar (centerX - barLength / 2) toward
            // higher y, the opposite direction from drawTopHud.
            graphics.fillRect(240 - (this.centerY - (this.barThickness >> 1)), this.centerX - (this.barLength >> 1), this.barThickness, this.power * this.scaleFactor >> 16);
         }

         graphics.setColor(this.trackColor);
         graphics.fillRect(240 - (this.centerY - (this.barThickness >> 1)), this.centerX - 1, this.barThickness, 2);
         graphics.setColor(this.fillColor);
         graphics.fillRect(240 - (this.centerY - this.barThickness), this.centerX - 1, this.barThickness >> 2, 2);
         graphics.setColor(this.shadowColor);
         graphics.drawRect(240 - (this.centerY - (this.barThickness >> 1) + 1), this.centerX - (this.barLength >> 1) + 1, this.barThickness, this.barLength);
         graphics.setColor(this.borderColor);
         graphics.drawRect(240 - (this.centerY - (this.barThickness >> 1)), this.centerX - (this.barLength >> 1), this.barThickness, this.barLength);
      }
   }

   /**
    * Allocates 16 image and sprite slots, 10 explosion slots and 16 entity records. Tiles default
    * to 32 px and levelIndex to 1.
    */
   public Display() {
      int[][] crossOffsets = new int[][]{{-2, 0}, {0, -1}, {2, 0}, {0, 1}};
      this.diamondOffsets = new int[][]{{-3, -1}, {3, -1}, {3, 1}, {-3, 1}};
      this.squareOffsets = new int[][]{{-1, -3}, {1, -3}, {1, 3}, {-1, 3}};
      this.sprites = new Sprite[16];
      this.images = new Image[16];
      this.wasFiring = false;
      this.moveStep = 4;
      this.canMove = true;
      this.levelIndex = 1;
      this.initStep = 0;
      this.matchSetupStep = 0;
      this.levelLoadStep = 0;
      this.paused = false;
      this.frameTimers = new int[10];
      this.fxX = new int[10];
      this.fxY = new int[10];
      this.fxZ = new int[10];
      this.tileSize = 32;
      this.tileW = 32;
      this.tileH = 32;
      this.fixedTarget = false;
      this.targetSet = false;
      this.spritesReady = false;
      this.ready = false;
      this.moving = false;
      this.dragging = false;
      this.backdropX = 0;
      this.backdropY = 0;
      this.cameraX = 0;
      this.cameraY = 0;
      this.drawFrame = 0;
      this.dragActive = false;
      this.rowLimit = 0L;
      this.entities = new int[16][8];
   }

   /**
    * Replaces image slot index with the resource "/" + name and cuts it into tileW×tileH frames.
    * An occupied slot is dropped first, followed by a 250 ms pause and System.gc, so the old image
    * can be reclaimed before the new one is decoded. Failures are only printed.
    */
   public final void loadSprite(int index, String name) {
      try {
         if(this.images[index] != null) {
            this.images[index] = null;

            try {
               Thread.sleep(250L);
            } catch (Exception e) {
            }

            System.gc();
         }

         this.images[index] = Image.createImage("/" + name);
         this.sprites[index] = new Sprite(this.images[index], this.tileW, this.tileH);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Adds ground around (x, y). It fills a circle of the given radius, then places one shape at
    * each of 8 points on its rim (indices 0, 512, … 3584 of 4096). Kinds 0 to 2 give circles of
    * about half the radius with a random size. Kind 3 gives crossed rectangles at a random angle,
    * and kind 4 a cross of round-ended bars.
    */
   public final void drawRadialBurst(int x, int y, int radius, int kind) {
      this.projX = 0;
      this.projY = 0;
      this.angleStep = 512;
      fillCircle(x, y, radius);

      // Rim points come from the 16.16 tables. For example, radius 128 at index 1024 gives projX =
      // 128 * cos >> 16 ≈ 0 and projY ≈ 128.
      for(this.loopIndex = 0; this.loopIndex < 4096; this.loopIndex += this.angleStep) {
         this.projX = radius * cosTable[this.loopIndex] >> 16;
         this.projY = radius * sinTable[this.loopIndex] >> 16;
         switch(kind) {
         case 0:
         case 1:
         case 2:
            fillCircle(x + this.projX, y + this.projY, (radius >> 1) + Resources.nextRandom(radius >> 1) - (radius >> 2));
            break;
         case 3:
            this.drawBoundedShapes(x + this.projX, y + this.projY, Resources.nextRandom(4095), (radius >> 2) + Resources.nextRandom(radius >> 2) - (radius >> 3));
            break;
         case 4:
            this.drawRotatedShape(x + this.projX, y + this.projY, Resources.nextRandom(512), radius >> 2);
         }
      }

   }

   /**
    * Fills the wide and the tall rectangle about (x, y), both turned by angle, which together form
    * a cross.
    */
   public final void drawBoundedShapes(int x, int y, int angle, int scale) {
      this.fillDiamond(x, y, angle, scale);
      this.fillSquare(x, y, angle, scale);
   }

   /**
    * Builds a cross of two bars whose ends are rounded by circles of radius scale.
    */
   public final void drawRotatedShape(int x, int y, int angle, int scale) {
      this.drawRotatedEdgeA(x, y, angle, scale);
      this.drawRotatedEdgeB(x, y, angle, scale);
   }

   /**
    * Wide bar: the rotated 6×2 rectangle plus circles at its end points (±3·scale, 0) after
    * rotation.
    */
   public final void drawRotatedEdgeA(int x, int y, int angle, int scale) {
      this.fillDiamond(x, y, angle, scale);
      this.rotX = this.diamondOffsets[0][0] * scale;
      this.rotY = 0;
      this.rotX2 = this.diamondOffsets[1][0] * scale;
      this.rotY2 = 0;
      this.rotX = this.rotX * cosTable[angle] - this.rotY * sinTable[angle] >> 16;
      // rotY must be computed from the unrotated x, so it is recomputed from the offset table.
      // rotX already holds the rotated value at this point.
      this.rotY = this.diamondOffsets[0][0] * scale * sinTable[angle] + this.rotY * cosTable[angle] >> 16;
      this.rotX2 = this.rotX2 * cosTable[angle] - this.rotY2 * sinTable[angle] >> 16;
      this.rotY2 = this.diamondOffsets[1][0] * scale * sinTable[angle] + this.rotY2 * cosTable[angle] >> 16;
      fillCircle(this.rotX + x, this.rotY + y, scale);
      fillCircle(this.rotX2 + x, this.rotY2 + y, scale);
   }

   /**
    * Tall bar with circles at the rotated points (0, ±3·scale). Because x is 0 there, rotY reduces
    * to y·cos.
    */
   public final void drawRotatedEdgeB(int x, int y, int angle, int scale) {
      this.fillSquare(x, y, angle, scale);
      this.rotX = 0;
      this.rotY = this.squareOffsets[1][1] * scale;
      this.rotX2 = 0;
      this.rotY2 = this.squareOffsets[2][1] * scale;
      this.rotX = this.rotX * cosTable[angle] - this.rotY * sinTable[angle] >> 16;
      this.rotY = this.rotY * cosTable[angle] >> 16;
      this.rotX2 = this.rotX2 * cosTable[angle] - this.rotY2 * sinTable[angle] >> 16;
      this.rotY2 = this.rotY2 * cosTable[angle] >> 16;
      fillCircle(this.rotX + x, this.rotY + y, scale);
      fillCircle(this.rotX2 + x, this.rotY2 + y, scale);
   }

   /**
    * Rotates the four corners by angle using x' = x·cos − y·sin and y' = x·sin + y·cos in 16.16,
    * then translates them to (x, y). The rectangle is filled as two triangles that share the 0–2
    * diagonal.
    */
   public final void fillDiamond(int x, int y, int angle, int scale) {
      this.rotX = this.diamondOffsets[0][0] * scale;
      this.rotY = this.diamondOffsets[0][1] * scale;
      this.rotX2 = this.diamondOffsets[1][0] * scale;
      this.rotY2 = this.diamondOffsets[1][1] * scale;
      this.rotX3 = this.diamondOffsets[2][0] * scale;
      this.rotY3 = this.diamondOffsets[2][1] * scale;
      this.rotX4 = this.diamondOffsets[3][0] * scale;
      this.rotY4 = this.diamondOffsets[3][1] * scale;
      this.rotX = this.rotX * cosTable[angle] - this.rotY * sinTable[angle] >> 16;
      this.rotY = this.diamondOffsets[0][0] * scale * sinTable[angle] + this.rotY * cosTable[angle] >> 16;
      this.rotX2 = this.rotX2 * cosTable[angle] - this.rotY2 * sinTable[angle] >> 16;
      this.rotY2 = this.diamondOffsets[1][0] * scale * sinTable[angle] + this.rotY2 * cosTable[angle] >> 16;
      this.rotX3 = this.rotX3 * cosTable[angle] - this.rotY3 * sinTable[angle] >> 16;
      this.rotY3 = this.diamondOffsets[2][0] * scale * sinTable[angle] + this.rotY3 * cosTable[angle] >> 16;
      this.rotX4 = this.rotX4 * cosTable[angle] - this.rotY4 * sinTable[angle] >> 16;
      this.rotY4 = this.diamondOffsets[3][0] * scale * sinTable[angle] + this.rotY4 * cosTable[angle] >> 16;
      this.fillTriangle(this.rotX + x, this.rotY + y, this.rotX2 + x, this.rotY2 + y, this.rotX3 + x, this.rotY3 + y);
      this.fillTriangle(this.rotX + x, this.rotY + y, this.rotX4 + x, this.rotY4 + y, this.rotX3 + x, this.rotY3 + y);
   }

   /**
    * Same steps as fillDiamond, applied to the tall 2×6 rectangle.
    */
   public final void fillSquare(int x, int y, int angle, int scale) {
      this.rotX = this.squareOffsets[0][0] * scale;
      this.rotY = this.squareOffsets[0][1] * scale;
      this.rotX2 = this.squareOffsets[1][0] * scale;
      this.rotY2 = this.squareOffsets[1][1] * scale;
      this.rotX3 = this.squareOffsets[2][0] * scale;
      this.rotY3 = this.squareOffsets[2][1] * scale;
      this.rotX4 = this.squareOffsets[3][0] * scale;
      this.rotY4 = this.squareOffsets[3][1] * scale;
      this.rotX = this.rotX * cosTable[angle] - this.rotY * sinTable[angle] >> 16;
      this.rotY = this.squareOffsets[0][0] * scale * sinTable[angle] + this.rotY * cosTable[angle] >> 16;
      this.rotX2 = this.rotX2 * cosTable[angle] - this.rotY2 * sinTable[angle] >> 16;
      this.rotY2 = this.squareOffsets[1][0] * scale * sinTable[angle] + this.rotY2 * cosTable[angle] >> 16;
      this.rotX3 = this.rotX3 * cosTable[angle] - this.rotY3 * sinTable[angle] >> 16;
      this.rotY3 = this.squareOffsets[2][0] * scale * sinTable[angle] + this.rotY3 * cosTable[angle] >> 16;
      this.rotX4 = this.rotX4 * cosTable[angle] - this.rotY4 * sinTable[angle] >> 16;
      this.rotY4 = this.squareOffsets[3][0] * scale * sinTable[angle] + this.rotY4 * cosTable[angle] >> 16;
      this.fillTriangle(this.rotX + x, this.rotY + y, this.rotX2 + x, this.rotY2 + y, this.rotX3 + x, this.rotY3 + y);
      this.fillTriangle(this.rotX + x, this.rotY + y, this.rotX4 + x, this.rotY4 + y, this.rotX3 + x, this.rotY3 + y);
   }

   /**
    * Fills a disc of ground with the midpoint circle algorithm. Each step yields one point
    * (circleX, circleY) in one octant, and four horizontal spans mirror it into all eight. It
    * returns at once when the disc lies wholly outside the 1024×512 world; fillRow clips the
    * remaining spans.
    */
   public static final void fillCircle(int x, int y, int radius) {
      if(y < -radius) {
         return;
      } else if(x < -radius) {
         return;
      } else if(x > 1023 + radius) {
         return;
      } else if(y > 511 + radius) {
         return;
      } else {
         // circleError is the decision variable: while it is negative, the next point keeps the
         // same circleY. circleDeltaA and circleDeltaB are the running increments for steps in x
         // and in y.
         circleError = 1 - radius;
         circleDeltaA = 0;
         circleDeltaB = -2 * radius;
         circleX = 0;
         circleY = radius;
         // Fills the widest row, through the centre.
         fillRow(x - radius, x + radius, y);

         while(circleX < circleY) {
            if(circleError >= 0) {
               --circleY;
               circleDeltaB += 2;
               circleError += circleDeltaB;
            }

            ++circleX;
            circleDeltaA += 2;
            circleError += circleDeltaA + 1;
            fillRow(x - circleX, x + circleX, y + circleY);
            fillRow(x - circleX, x + circleX, y - circleY);
            fillRow(x - circleY, x + circleY, y + circleX);
            fillRow(x - circleY, x + circleY, y - circleX);
         }

      }
   }

   /**
    * Fills a triangle of ground with horizontal spans. The vertices are first sorted by y. Rows
    * vy0..vy1 then run between edges 0–1 and 0–2, and rows vy1..vy2 between edges 1–2 and 0–2.
    */
   public final void fillTriangle(int x0, int y0, int x1, int y1, int x2, int y2) {
      this.vx0 = x0;
      this.vy0 = y0;
      this.vx1 = x1;
      this.vy1 = y1;
      this.vx2 = x2;
      this.vy2 = y2;
      // Two passes of a three-compare exchange leave vy0 ≤ vy1 ≤ vy2.
      if(this.vy0 > this.vy1) {
         this.swapTmp = this.vx1;
         this.swapTmp2 = this.vy1;
         this.vx1 = this.vx0;
         this.vy1 = this.vy0;
         this.vx0 = this.swapTmp;
         this.vy0 = this.swapTmp2;
      }

      if(this.vy1 > this.vy2) {
         this.swapTmp = this.vx2;
         this.swapTmp2 = this.vy2;
         this.vx2 = this.vx1;
         this.vy2 = this.vy1;
         this.vx1 = this.swapTmp;
         this.vy1 = this.swapTmp2;
      }

      if(this.vy0 > this.vy2) {
         this.swapTmp = this.vx2;
         this.swapTmp2 = this.vy2;
         this.vx2 = this.vx0;
         this.vy2 = this.vy0;
         this.vx0 = this.swapTmp;
         this.vy0 = this.swapTmp2;
      }

      if(this.vy0 > this.vy1) {
         this.swapTmp = this.vx1;
         this.swapTmp2 = this.vy1;
         this.vx1 = this.vx0;
         this.vy1 = this.vy0;
         this.vx0 = this.swapTmp;
         this.vy0 = this.swapTmp2;
      }

      if(this.vy1 > this.vy2) {
         this.swapTmp = this.vx2;
         this.swapTmp2 = this.vy2;
         this.vx2 = this.vx1;
         this.vy2 = this.vy1;
         this.vx1 = this.swapTmp;
         this.vy1 = this.swapTmp2;
      }

      if(this.vy0 > this.vy2) {
         this.swapTmp = this.vx2;
         this.swapTmp2 = this.vy2;
         this.vx2 = this.vx0;
         this.vy2 = this.vy0;
         this.vx0 = this.swapTmp;
         this.vy0 = this.swapTmp2;
      }

      // Edge slopes are in 16.16 x per row. For example, (10, 0) to (20, 10) gives (10 << 16) / 10
      // = 65536, one pixel per row. A flat edge divides by zero; the ArithmeticException is caught
      // and the slope set to 0.
      try {
         this.slopeA = (this.vx1 - this.vx0 << 16) / (this.vy1 - this.vy0);
      } catch (Exception e) {
         this.slopeA = 0;
      }

      try {
         this.slopeB = (this.vx2 - this.vx0 << 16) / (this.vy2 - this.vy0);
      } catch (Exception e) {
         this.slopeB = 0;
      }

      try {
         this.slopeC = (this.vx2 - this.vx1 << 16) / (this.vy2 - this.vy1);
      } catch (Exception e) {
         this.slopeC = 0;
      }

      this.lerpL = this.slopeA;
      this.lerpM = this.slopeB;
      this.lerpN = this.slopeC;

      for(this.rowY = this.vy0; this.rowY < this.vy1; ++this.rowY) {
         fillRow(this.vx0 + (this.lerpL >> 16), this.vx0 + (this.lerpM >> 16), this.rowY);
         this.lerpL += this.slopeA;
         this.lerpM += this.slopeB;
      }

      // The lower half keeps lerpM running from the top vertex, so the long edge continues without
      // a break.
      for(this.rowY = this.vy1; this.rowY < this.vy2; ++this.rowY) {
         fillRow(this.vx1 + (this.lerpN >> 16), this.vx0 + (this.lerpM >> 16), this.rowY);
         this.lerpN += this.slopeC;
         this.lerpM += this.slopeB;
      }

   }

   /**
    * Resets all three setup counters and sets paused, so the next stepInit run skips decoding,
    * smoothing and object placement.
    */
   public final void clearParticles() {
      this.initStep = 0;
      this.matchSetupStep = 0;
      this.levelLoadStep = 0;
      this.paused = true;
   }

   /**
    * Resets all three setup counters and clears paused, so the next stepInit run performs every
    * step.
    */
   public final void resumeGame() {
      this.initStep = 0;
      this.matchSetupStep = 0;
      this.levelLoadStep = 0;
      this.paused = false;
   }

   /**
    * Builds the terrain one step per call and returns true on the twentieth call. Step 0 clears
    * the surface heights, 1 clears layers 0 to 3, 2 gives every ground tile the level's frames and
    * type 2, and 4 marks every tile empty. Steps 5 and 6 add land per mapVariant, 8 to 11 decode
    * tables, 12 and 13 smooth, 14 finds the surface, 15 and 19 reclassify tiles, and 16 to 18
    * place objects.
    */
   public final boolean stepInit() {
      try {
         // Cache slots are emptied at every step, so no slot built from terrain that an earlier
         // step has since changed is drawn.
         this.clearTileCache();
         switch(this.initStep) {
         case 0:
            for(this.bufIndex = 0; this.bufIndex < 1023; ++this.bufIndex) {
               columnHeights[this.bufIndex] = 0;
               pixelBuf[this.bufIndex] = 0;
            }
            break;
         case 1:
            try {
               for(clearY = 0; clearY < 16; ++clearY) {
                  for(clearX = 0; clearX < 32; ++clearX) {
                     terrainLayers[0][clearX][clearY] = 0;
                     terrainLayers[1][clearX][clearY] = 0;
                     terrainLayers[2][clearX][clearY] = 0;
                     terrainLayers[3][clearX][clearY] = 0;
                  }
               }
            } catch (Exception e) {
               e.printStackTrace();
            }
            break;
         case 2:
            for(fillY = 0; fillY < 16; ++fillY) {
               for(fillX = 0; fillX < 32; ++fillX) {
                  // Frame (x & 3) + ((y & 3) << 2) repeats the level's 4×4 sheet every 4 tiles,
                  // and the image slot levelIndex goes into bits 4..7. Adding 512 sets type 2 (all
                  // filled). Step 4 relies on this, because clearWholeTile skips tiles of type 0.
                  terrainLayers[1][fillX][fillY] = (fillX & 3) + ((fillY & 3) << 2) + (this.levelIndex << 4) + 512;
               }
            }
            break;
         case 4:
            try {
               // One clearWholeTile call per tile (x and y step 32) resets every tile to all air.
               // The bursts of steps 5 and 6 then add the land.
               for(this.blockX = 0; this.blockX < 1023; this.blockX += 128) {
                  for(this.subCol = 0; this.subCol < 128; this.subCol += 32) {
                     this.rowLimit = 511L;

                     for(this.blockY = 0; this.blockY < this.rowLimit; this.blockY += 32) {
                        clearWholeTile(this.blockX + this.subCol, this.blockY);
                     }
                  }
               }
            } catch (Exception e) {
               e.printStackTrace();
            }
            break;
         case 5:
            try {
               // Each burst lists centre x, centre y, radius and kind in world pixels. Values of
               // mapVariant outside 0..7 add no land.
               switch(mapVariant) {
               case 0:
                  this.drawRadialBurst(400, 500, 128, 2);
                  this.drawRadialBurst(256, 300, 128, 2);
                  break;
               case 1:
                  this.drawRadialBurst(100, 300, 50, 2);
                  this.drawRadialBurst(300, 300, 50, 2);
                  this.drawRadialBurst(500, 200, 50, 2);
                  this.drawRadialBurst(700, 300, 50, 2);
                  this.drawRadialBurst(900, 300, 50, 2);
                  break;
               case 2:
                  this.drawRadialBurst(300, 350, 128, 2);
                  this.drawRadialBurst(800, 250, 128, 2);
                  break;
               case 3:
                  this.drawRadialBurst(300, 300, 128, 4);
                  this.drawRadialBurst(600, 500, 128, 2);
                  break;
               case 4:
                  this.drawRadialBurst(100, 300, 30, 2);
                  this.drawRadialBurst(300, 300, 30, 2);
                  this.drawRadialBurst(500, 200, 30, 2);
                  this.drawRadialBurst(700, 300, 30, 2);
                  this.drawRadialBurst(900, 300, 30, 2);
                  break;
               case 5:
                  this.drawRadialBurst(220, 350, 50, 2);
                  this.drawRadialBurst(300, 300, 50, 2);
                  this.drawRadialBurst(500, 200, 50, 2);
                  this.drawRadialBurst(700, 300, 50, 2);
                  this.drawRadialBurst(830, 350, 50, 2);
                  break;
               case 6:
                  this.drawRadialBurst(200, 300, 100, 2);
                  this.drawRadialBurst(700, 300, 25, 2);
                  this.drawRadialBurst(500, 450, 50, 2);
                  break;
               case 7:
                  this.drawRadialBurst(100, 300, 25, 2);
                  this.drawRadialBurst(300, 350, 25, 2);
                  this.drawRadialBurst(500, 200, 25, 2);
                  this.drawRadialBurst(700, 300, 25, 2);
                  this.drawRadialBurst(900, 300, 25, 2);
               }
            } catch (Exception e) {
               e.printStackTrace();
            }

            try {
               Thread.sleep(250L);
            } catch (Exception e) {
               e.printStackTrace();
            }
            break;
         case 6:
            try {
               switch(mapVariant) {
               case 0:
                  this.drawRadialBurst(600, 500, 128, 2);
                  this.drawRadialBurst(768, 300, 128, 2);
                  break;
               case 1:
                  this.drawRadialBurst(200, 400, 100, 2);
                  this.drawRadialBurst(400, 250, 50, 2);
                  this.drawRadialBurst(600, 250, 50, 2);
                  this.drawRadialBurst(800, 400, 100, 2);
                  break;
               case 2:
                  this.drawRadialBurst(700, 350, 128, 2);
                  break;
               case 3:
                  this.drawRadialBurst(300, 500, 128, 2);
                  this.drawRadialBurst(750, 300, 128, 4);
                  break;
               case 4:
                  this.drawRadialBurst(200, 450, 50, 2);
                  this.drawRadialBurst(400, 250, 30, 2);
                  this.drawRadialBurst(600, 250, 30, 2);
                  this.drawRadialBurst(800, 450, 50, 2);
                  this.drawRadialBurst(500, 450, 50, 2);
                  break;
               case 5:
                  this.drawRadialBurst(200, 450, 50, 2);
                  this.drawRadialBurst(400, 250, 50, 2);
                  this.drawRadialBurst(600, 250, 50, 2);
                  this.drawRadialBurst(800, 450, 50, 2);
                  this.drawRadialBurst(500, 450, 50, 2);
                  break;
               case 6:
                  this.drawRadialBurst(600, 250, 25, 2);
                  this.drawRadialBurst(800, 200, 100, 2);
                  break;
               case 7:
                  this.drawRadialBurst(200, 300, 25, 2);
                  this.drawRadialBurst(400, 150, 25, 2);
                  this.drawRadialBurst(600, 250, 25, 2);
                  this.drawRadialBurst(800, 100, 25, 2);
                  this.drawRadialBurst(500, 450, 50, 2);
               }
            } catch (Exception e) {
               e.printStackTrace();
            }

            try {
               Thread.sleep(250L);
            } catch (Exception e) {
               e.printStackTrace();
            }
            break;
         case 7:
            try {
               this.clearTileCache();
            } catch (Exception e) {
            }
            break;
         case 8:
            // While paused, the table steps are skipped but still counted.
            if(!this.paused) {
               Resources.tableDecoder.decodeTable(0);
            }
            break;
         case 9:
            if(!this.paused) {
               Resources.tableDecoder.decodeTable(1);
            }
            break;
         case 10:
            if(!this.paused) {
               Resources.tableDecoder.decodeTable(2);
            }
            break;
         case 11:
            if(!this.paused) {
               Resources.tableDecoder.decodeTable(3);

               try {
                  Thread.sleep(250L);
               } catch (Exception e) {
                  e.printStackTrace();
               }
            }
            break;
         case 12:
            if(!this.paused) {
               // Steps 12 and 13 split one scan across two calls: x 1..511 and then 511..1022,
               // over rows 1..510. A pixel whose left and right neighbours read the same value,
               // but differ from it, takes their value: clearTileBit when the neighbours read 0 and
               // setTileDirty otherwise. Either call resets the tile to type 1.
               for(this.blockX = 1; this.blockX < 512; ++this.blockX) {
                  for(this.subCol = 1; this.subCol < 511; ++this.subCol) {
                     this.tileLeft = getTile(this.blockX - 1, this.subCol);
                     this.tileRight = getTile(this.blockX + 1, this.subCol);
                     tileValue = getTile(this.blockX, this.subCol);
                     if(this.tileLeft == this.tileRight && tileValue != this.tileLeft) {
                        if(this.tileLeft == 0) {
                           clearTileBit(this.blockX, this.subCol);
                        } else {
                           setTileDirty(this.blockX, this.subCol);
                        }
                     }
                  }
               }

               try {
                  Thread.sleep(250L);
               } catch (Exception e) {
                  e.printStackTrace();
               }
            }
            break;
         case 13:
            if(!this.paused) {
               for(this.blockX = 511; this.blockX < 1023; ++this.blockX) {
                  for(this.subCol = 1; this.subCol < 511; ++this.subCol) {
                     this.tileLeft = getTile(this.blockX - 1, this.subCol);
                     this.tileRight = getTile(this.blockX + 1, this.subCol);
                     tileValue = getTile(this.blockX, this.subCol);
                     if(this.tileLeft == this.tileRight && tileValue != this.tileLeft) {
                        if(this.tileLeft == 0) {
                           clearTileBit(this.blockX, this.subCol);
                        } else {
                           setTileDirty(this.blockX, this.subCol);
                        }
                     }
                  }
               }

               try {
                  Thread.sleep(250L);
               } catch (Exception e) {
                  e.printStackTrace();
               }
            }
            break;
         case 14:
            try {
               // For each column, finds the first row, scanning down from row 1, where the value
               // turns from empty (1) to filled (0). A column with no such change keeps the 0 left
               // by step 0 and therefore shows no cap.
               for(scanX = 0; scanX < 1024; ++scanX) {
                  prevTile = getTile(scanX, 0);

                  for(scanY = 1; scanY < 512; ++scanY) {
                     tileValue = getTile(scanX, scanY);
                     if(tileValue != prevTile && tileValue == 0) {
                        columnHeights[scanX] = scanY;
                        break;
                     }

                     prevTile = tileValue;
                  }
               }

               // Writes each height from column 1 to 1022 back through setColumnHeight.
               // heightDelta is the change from the previous column.
               prevTile = columnHeights[0];

               for(tileColIdx = 1; tileColIdx < 1023; ++tileColIdx) {
                  tileValue = columnHeights[tileColIdx];
                  heightDelta = tileValue - prevTile;
                  this.setColumnHeight(tileColIdx, tileValue, heightDelta);
                  prevTile = tileValue;
               }
            } catch (Exception e) {
               e.printStackTrace();
            }
            break;
         case 15:
            try {
               this.clearTileCache();
            } catch (Exception e) {
            }

            try {
               Thread.sleep(250L);
               // Reclassifies all 32×16 tiles as all empty, all filled or mixed after the bit
               // changes made by steps 4 to 14.
               clearRegion(0, 0, 32, 16);
            } catch (Exception e) {
               e.printStackTrace();
            }
            break;
         case 16:
            try {
               Thread.sleep(250L);
            } catch (Exception e) {
               e.printStackTrace();
            }

            // Each of steps 16 to 18 places at most one object. It does so only while ready is
            // false and the build is not paused; stepLevelLoad sets ready, so a loaded level gets
            // no objects.
            if(!this.ready && !this.paused) {
               this.placeRandomObject();
            }
            break;
         case 17:
            if(!this.ready && !this.paused) {
               this.placeRandomObject();
            }
            break;
         case 18:
            if(!this.ready && !this.paused) {
               this.placeRandomObject();
            }
            break;
         case 19:
            clearRegion(0, 0, 32, 16);

            try {
               Thread.sleep(250L);
            } catch (Exception e) {
               e.printStackTrace();
            }
         }
      } catch (Exception e) {
      }

      // The counter advances even when a step threw, because the outer catch swallows the
      // exception.
      ++this.initStep;
      if(this.initStep == 20) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Frees all 44 cache slots by setting the owner to -1, and zeroes their pixels.
    */
   public final void clearTileCache() {
      for(this.slotLoop = 0; this.slotLoop < 44; ++this.slotLoop) {
         slotRefs[this.slotLoop][0] = -1;
         slotRefs[this.slotLoop][1] = 0;
         slotRefs[this.slotLoop][2] = 0;

         for(this.bufIndex = 0; this.bufIndex < 1024; ++this.bufIndex) {
            spriteBuffers[this.slotLoop][this.bufIndex] = 0;
         }
      }

   }

   /**
    * Strips the cache slot (bits 16..23) from every ground word, so drawScene treats every mixed
    * tile as uncached.
    */
   public final void clearTileSlots() {
      try {
         for(cellY = 0; cellY < 16; ++cellY) {
            for(cellX = 0; cellX < 32; ++cellX) {
               terrainLayers[1][cellX][cellY] = terrainLayers[1][cellX][cellY] & ~0xff0000;
            }
         }
      } catch (Exception e) {
      }

   }

   /**
    * Runs updateTileFlags over tile columns startX..endX−1 and rows startY..endY−1, raising
    * negative starts to 0. A cell past the grid throws; each such exception is printed and the
    * cell skipped.
    */
   public static final void clearRegion(int startX, int startY, int endX, int endY) {
      if(startX < 0) {
         startX = 0;
      }

      if(startY < 0) {
         startY = 0;
      }

      for(cellY = startY; cellY < endY; ++cellY) {
         for(cellX = startX; cellX < endX; ++cellX) {
            try {
               updateTileFlags(cellX, cellY);
            } catch (Exception e) {
               e.printStackTrace();
            }
         }
      }

   }

   /**
    * Tries up to 20 random columns for a 4×4-tile object. Each try starts at row 0 and moves down
    * while checkTileFree returns 0 (all empty); a result of 1 stamps the object there and 2 picks
    * a new column. Rows past 12 return 2, so every try ends.
    */
   public final void placeRandomObject() {
      this.spawnTries = 20;
      this.spawnCol = Resources.nextRandom(26) + 4;
      this.spawnRow = 0;

      while(this.spawnTries > 0) {
         switch(this.checkTileFree(this.spawnCol, this.spawnRow)) {
         case 0:
            ++this.spawnRow;
            break;
         case 1:
            // Uses image slot levelIndex + nextRandom(2) + 1, the slots just above the level's
            // ground sheet. Tile coordinates become pixels by << 5.
            this.markTiles(this.levelIndex + Resources.nextRandom(2) + 1, this.spawnCol << 5, this.spawnRow << 5);
            // Setting -1 ends the loop after a placement.
            this.spawnTries = -1;
            break;
         case 2:
            this.spawnCol = Resources.nextRandom(24) + 4;
            this.spawnRow = 0;
            --this.spawnTries;
         }
      }

   }

   /**
    * Classifies the 4×4 tile block whose top-left tile is (col, row), with type 0 (all empty)
    * tested through mask 3840, bits 8..11. Result 2 means any tile already holds a layer-2 object,
    * any of the top three rows has ground, or the block leaves the grid. Result 1 means the top
    * three rows are empty and three or four bottom tiles have ground. Result 0 means all 16 tiles
    * are empty.
    */
   public final int checkTileFree(int col, int row) {
      // Row 13 would need rows up to 16, which is past the 16-row grid.
      if(row > 12) {
         return 2;
      } else {
         try {
            this.blockedRow0 = 0;
            this.blockedRow1 = 0;
            this.blockedRow2 = 0;
            this.blockedRow3 = 0;

            for(this.checkCol = 0; this.checkCol < 4; ++this.checkCol) {
               if(terrainLayers[2][col + this.checkCol][row] != 0) {
                  return 2;
               }

               if((terrainLayers[1][col + this.checkCol][row] & 3840) != 0) {
                  ++this.blockedRow0;
               }

               if(terrainLayers[2][col + this.checkCol][row + 1] != 0) {
                  return 2;
               }

               if((terrainLayers[1][col + this.checkCol][row + 1] & 3840) != 0) {
                  ++this.blockedRow1;
               }

               if(terrainLayers[2][col + this.checkCol][row + 2] != 0) {
                  return 2;
               }

               if((terrainLayers[1][col + this.checkCol][row + 2] & 3840) != 0) {
                  ++this.blockedRow2;
               }

               if(terrainLayers[2][col + this.checkCol][row + 3] != 0) {
                  return 2;
               }

               if((terrainLayers[1][col + this.checkCol][row + 3] & 3840) != 0) {
                  ++this.blockedRow3;
               }
            }

            if(this.blockedRow0 > 0 || this.blockedRow1 > 0 || this.blockedRow2 > 0) {
               return 2;
            } else {
               // For example, a bottom-row count of 3 or 4 gives 1, a count of 1 or 2 gives 2 (too
               // little support), and 0 gives 0, so the caller moves one row down.
               return this.blockedRow0 == 0 && this.blockedRow1 == 0 && this.blockedRow2 == 0 && this.blockedRow3 == 0?0:(this.blockedRow0 == 0 && this.blockedRow1 == 0 && this.blockedRow2 == 0 && this.blockedRow3 > 2?1:2);
            }
         } catch (Exception e) {
            return 2;
         }
      }
   }

   /**
    * Stamps a 4×4-tile object from image slot imageIndex at pixel (x, y), snapped to the tile
    * grid. For each tile it records the frame in layer 2, reads the 32×32 frame, turns every
    * opaque pixel into ground, and marks the ground tile mixed with the level's frame. A failed
    * frame read returns at once, leaving the tiles stamped so far.
    */
   public final void markTiles(int imageIndex, int x, int y) {
      for(tileRowIdx = 0; tileRowIdx < 4; ++tileRowIdx) {
         for(tileColIdx = 0; tileColIdx < 4; ++tileColIdx) {
            terrainLayers[2][tileColIdx + (x >> 5)][tileRowIdx + (y >> 5)] = tileColIdx + (tileRowIdx << 2) + (imageIndex << 4) + 256;

            try {
               this.images[imageIndex].getRGB(pixelBuf, 0, 32, tileColIdx << 5, tileRowIdx << 5, 32, 32);
            } catch (Exception e) {
               return;
            }

            for(lineIdx = 0; lineIdx < 32; ++lineIdx) {
               maskWord = 0;

               for(bitIdx = 0; bitIdx < 32; ++bitIdx) {
                  this.pixelX = (x & -32) + (tileColIdx << 5) + bitIdx;
                  this.pixelY = (y & -32) + (tileRowIdx << 5) + lineIdx;
                  // Alpha zero keeps the pixel's bit in maskWord. The AND then leaves a pixel
                  // empty only where it was empty and the object is transparent, and existing
                  // ground stays ground.
                  if((pixelBuf[bitIdx + (lineIdx << 5)] & -16777216) == 0) {
                     maskWord |= 1 << bitIdx;
                  } else {
                     capValue = columnHeights[this.pixelX];
                     capHeight = capValue & 511;
                     // Uses the same 20-row band test as clearColumnRange: an opaque pixel from
                     // the cap row to 19 rows below it removes that column's cap.
                     if(this.pixelY - capHeight >= 0 && this.pixelY - capHeight <= 19) {
                        columnHeights[this.pixelX] = 0;
                     }
                  }
               }

               terrainBits[tileColIdx + (x >> 5)][tileRowIdx + (y >> 5)][lineIdx] = terrainBits[tileColIdx + (x >> 5)][tileRowIdx + (y >> 5)][lineIdx] & maskWord;
            }

            terrainLayers[2][(x >> 5) + tileColIdx][(y >> 5) + tileRowIdx] = (imageIndex << 4) + 256 + (tileColIdx + (tileRowIdx << 2));
            // Type 1 with no cache slot, so drawScene rebuilds the tile with the object's pixels
            // masked.
            terrainLayers[1][(x >> 5) + tileColIdx][(y >> 5) + tileRowIdx] = (this.levelIndex << 4) + 256 + (tileColIdx + (tileRowIdx << 2));
         }
      }

   }

   public final void setColumnHeight(int column, int height, int delta) {
      columnHeights[column] = height;
   }

   /**
    * Draws the surface cap for each visible column in portrait through a 1×19 clip at the cap's y.
    * capImage is shifted so that its column capColumn & 63 lands there, which makes the image
    * repeat every 64 world columns. Columns with height 0, and those past the array (caught), are
    * skipped.
    */
   public final void drawColumnsDown(Graphics graphics, int originX, int originY) {
      for(colOffset = 0; colOffset < screenWidth; ++colOffset) {
         try {
            capColumn = colOffset + originX;
            capRaw = columnHeights[capColumn];
            if(columnHeights[capColumn] != 0) {
               capY = capRaw & 511;
               graphics.setClip(colOffset, capY - originY, 1, 19);
               graphics.drawImage(this.capImage, colOffset - (capColumn & 63), capY - originY, 20);
            }
         } catch (Exception e) {
         }
      }

   }

   /**
    * Cap strips for orientation 1. Each world column becomes one physical row, counted upward from
    * y 319, and is drawn as a 19×1 clip of capImageRev at the rotated position.
    */
   public final void drawColumnsRight(Graphics graphics, int originX, int originY) {
      for(colOffset = 0; colOffset < 320; ++colOffset) {
         try {
            capColumn = colOffset + originX;
            capRaw = columnHeights[capColumn];
            if(columnHeights[capColumn] != 0) {
               capY = capRaw & 511;
               graphics.setClip(capY - originY - 1, 320 - colOffset - 1, 19, 1);
               graphics.drawImage(this.capImageRev, capY - originY - 1, 320 - colOffset - 1, 20);
            }
         } catch (Exception e) {
         }
      }

   }

   /**
    * Cap strips for orientation 2. x is mirrored as 240 − capY + originY, the world column becomes
    * the physical y, and capImageFlipped is shifted by capColumn & 63.
    */
   public final void drawColumnsLeft(Graphics graphics, int originX, int originY) {
      for(colOffset = 0; colOffset < screenWidth; ++colOffset) {
         try {
            capColumn = colOffset + originX;
            capRaw = columnHeights[capColumn];
            if(columnHeights[capColumn] != 0) {
               capY = capRaw & 511;
               graphics.setClip(240 - capY + originY, colOffset, 19, 1);
               graphics.drawImage(this.capImageFlipped, 240 - capY + originY, colOffset - (capColumn & 63), 20);
            }
         } catch (Exception e) {
         }
      }

   }

   /**
    * Marks pixel (x, y) empty by setting its bit. Points off the world and tiles of type 0, which
    * are already all empty, are left alone. Otherwise the tile becomes type 1 and loses its cache
    * slot (& 255 keeps only image and frame), so drawScene rebuilds it.
    */
   public static final void setTileDirty(int x, int y) {
      if(y > 511) {
         return;
      } else if(y < 0) {
         return;
      } else if(x < 0) {
         return;
      } else if(x > 1023) {
         return;
      } else {
         try {
            if(terrainLayers[1][x >> 5][y >> 5] >> 8 == 0) {
               return;
            } else {
               terrainBits[x >> 5][y >> 5][y & 31] = terrainBits[x >> 5][y >> 5][y & 31] | 1 << (x & 31);
               terrainLayers[1][x >> 5][y >> 5] = terrainLayers[1][x >> 5][y >> 5] & 255 | 256;
            }
         } catch (Exception e) {
         }
      }
   }

   /**
    * Marks all 32 rows of the tile holding (x, y) empty, since -1 sets every bit. The tile becomes
    * type 1 with no cache slot; tiles of type 0 are skipped.
    */
   public static final void clearWholeTile(int x, int y) {
      if(y > 511) {
         return;
      } else if(y < 0) {
         return;
      } else if(x < 0) {
         return;
      } else if(x > 1023) {
         return;
      } else {
         try {
            if(terrainLayers[1][x >> 5][y >> 5] >> 8 == 0) {
               return;
            } else {
               for(bitRow = 0; bitRow < 32; ++bitRow) {
                  terrainBits[x >> 5][y >> 5][bitRow] = -1;
               }

               terrainLayers[1][x >> 5][y >> 5] = terrainLayers[1][x >> 5][y >> 5] & 255 | 256;
            }
         } catch (Exception e) {
         }
      }
   }

   /**
    * Returns 1 for an empty pixel and 0 for ground. Type 0 tiles answer 1 and type 2 tiles answer
    * 0 without reading bits. Points outside 0..1023 × 0..511 answer 0, so the world edge counts as
    * ground.
    */
   public static final int getTile(int x, int y) {
      if(y > 511) {
         return 0;
      } else if(y < 0) {
         return 0;
      } else if(x < 0) {
         return 0;
      } else if(x > 1023) {
         return 0;
      } else {
         try {
            tileType = terrainLayers[1][x >> 5][y >> 5] >> 8 & 15;
            if(tileType == 0) {
               return 1;
            } else {
               return tileType == 2?0:terrainBits[x >> 5][y >> 5][y & 31] >> (x & 31) & 1;
            }
         } catch (Exception e) {
            return 0;
         }
      }
   }

   /**
    * Makes pixel (x, y) ground by clearing its bit, and marks the tile mixed with no cache slot.
    * Unlike setTileDirty, it also acts on tiles of type 0.
    */
   public static final void clearTileBit(int x, int y) {
      try {
         if(y > 511) {
            return;
         } else if(y < 0) {
            return;
         } else if(x < 0) {
            return;
         } else if(x > 1023) {
            return;
         } else {
            // -1 - (1 << b) equals ~(1 << b), a mask with only bit b clear.
            terrainBits[x >> 5][y >> 5][y & 31] = terrainBits[x >> 5][y >> 5][y & 31] & -1 - (1 << (x & 31));
            terrainLayers[1][x >> 5][y >> 5] = terrainLayers[1][x >> 5][y >> 5] & 255 | 256;
         }
      } catch (Exception e) {
      }
   }

   /**
    * Makes all 32 pixels of the tile row holding (x, y) ground in a single write. fillRow calls it
    * only for whole aligned words.
    */
   public static final void clearTileRow(int x, int y) {
      try {
         if(y > 511) {
            return;
         } else if(y < 0) {
            return;
         } else if(x < 0) {
            return;
         } else if(x > 1023) {
            return;
         } else {
            terrainBits[x >> 5][y >> 5][y & 31] = 0;
            terrainLayers[1][x >> 5][y >> 5] = terrainLayers[1][x >> 5][y >> 5] & 255 | 256;
         }
      } catch (Exception e) {
      }
   }

   /**
    * Reclassifies one tile from its bits. If all bits are set the tile becomes type 0 (all empty);
    * if all are clear it becomes type 2 (all filled); both cases drop the cache slot. A mixed tile
    * keeps its word, and tiles of type 0 are not examined.
    */
   public static final void updateTileFlags(int col, int row) {
      if(terrainLayers[1][col][row] >> 8 == 0) {
         return;
      } else {
         notFull = false;
         notEmpty = false;

         for(flagRow = 0; flagRow < 32; ++flagRow) {
            if(terrainBits[col][row][flagRow] != -1) {
               notFull = true;
            }

            if(terrainBits[col][row][flagRow] != 0) {
               notEmpty = true;
            }
         }

         if(!notFull) {
            terrainLayers[1][col][row] = terrainLayers[1][col][row] & 255;
         } else if(!notEmpty) {
            terrainLayers[1][col][row] = terrainLayers[1][col][row] & 255 | 512;
         }

      }
   }

   /**
    * Carves the horizontal span fromX..toX−1 on row y empty, pixel by pixel, with the ends in
    * either order and clamped to 0..1024. A pixel 0 to 19 rows below its column's surface cap also
    * clears that cap.
    */
   public static final void clearColumnRange(int fromX, int toX, int y) {
      try {
         if(fromX == toX) {
            return;
         } else if(y < 0) {
            return;
         } else if(y > 512) {
            return;
         } else {
            if(fromX < 0) {
               fromX = 0;
            }

            if(toX < 0) {
               toX = 0;
            }

            if(fromX > 1024) {
               fromX = 1024;
            }

            if(toX > 1024) {
               toX = 1024;
            }

            if(fromX > toX) {
               spanStart = toX;
               spanEnd = fromX;
            } else {
               spanStart = fromX;
               spanEnd = toX;
            }

            for(spanX = spanStart; spanX < spanEnd; ++spanX) {
               setTileDirty(spanX, y);

               try {
                  capValue = columnHeights[spanX];
                  capHeight = capValue & 511;
                  // The cap strip is 19 px tall from capY, so a change inside that band erases the
                  // column's cap.
                  if(y - capHeight >= 0 && y - capHeight <= 19) {
                     try {
                        columnHeights[spanX] = 0;
                     } catch (Exception e) {
                     }
                  }
               } catch (Exception e) {
               }
            }

         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Carves the vertical span fromY..toY−1 at column x empty, with the ends in either order and
    * clamped to 0..512. spanX serves as the row counter.
    */
   public static final void clearRowRange(int x, int fromY, int toY) {
      if(fromY == toY) {
         return;
      } else if(x < 0) {
         return;
      } else if(x > 1024) {
         return;
      } else {
         if(fromY < 0) {
            fromY = 0;
         }

         if(toY < 0) {
            toY = 0;
         }

         if(fromY > 512) {
            fromY = 512;
         }

         if(toY > 512) {
            toY = 512;
         }

         if(fromY > toY) {
            rangeStart = toY;
            rangeEnd = fromY;
         } else {
            rangeStart = fromY;
            rangeEnd = toY;
         }

         for(spanX = rangeStart; spanX < rangeEnd; ++spanX) {
            setTileDirty(x, spanX);
         }

      }
   }

   /**
    * Makes the span fromX..toX−1 on row y ground, with the ends in either order and clamped to
    * 0..1024. Spans shorter than 32 px are filled pixel by pixel.
    */
   public static final void fillRow(int fromX, int toX, int y) {
      if(fromX == toX) {
         return;
      } else if(y < 0) {
         return;
      } else if(y >= 512) {
         return;
      } else {
         if(fromX < 0) {
            fromX = 0;
         }

         if(toX < 0) {
            toX = 0;
         }

         if(fromX > 1024) {
            fromX = 1024;
         }

         if(toX > 1024) {
            toX = 1024;
         }

         if(fromX > toX) {
            spanStart = toX;
            spanEnd = fromX;
         } else {
            spanStart = fromX;
            spanEnd = toX;
         }

         if(spanEnd - spanStart < 32) {
            for(spanX = spanStart; spanX < spanEnd; ++spanX) {
               clearTileBit(spanX, y);
            }
         } else {
            // partial word at the start, whole 32-pixel words in the middle, partial word at the end
            headLength = 31 - (spanStart & 31);
            // For example, span 40..199 gives headLength 23 (pixels 40 to 63 set bit by bit) and
            // tailLength 8 (pixels 192 to 199). middleLength is (192 − 63) & 0xffffe1 = 129, so
            // clearTileRow runs at 64, 96, 128 and 160.
            tailLength = spanEnd & 31;
            // The mask keeps bit 0 and clears bits 1..4. The difference is already one more than a
            // multiple of 32, and the middle loop's bound depends on that.
            middleLength = spanEnd - tailLength - (spanStart + headLength) & 0xffffe1;

            for(spanX = spanStart; spanX <= spanStart + headLength; ++spanX) {
               clearTileBit(spanX, y);
            }

            for(spanX = spanStart + headLength + 1; spanX < spanStart + headLength + middleLength; spanX += 32) {
               clearTileRow(spanX, y);
            }

            for(spanX = spanEnd - tailLength; spanX < spanEnd; ++spanX) {
               clearTileBit(spanX, y);
            }
         }

      }
   }

   public final void clearFrameTimers() {
      for(this.fxIndex = 0; this.fxIndex < this.frameTimers.length; ++this.fxIndex) {
         this.frameTimers[this.fxIndex] = 0;
         this.fxX[this.fxIndex] = 0;
         this.fxY[this.fxIndex] = 0;
         this.fxZ[this.fxIndex] = 0;
      }

   }

   /**
    * Takes the first free slot (timer below 1) and starts it at 6. When all ten slots are busy,
    * the explosion is dropped.
    */
   public final void addParticle(int x, int y, int radius) {
      for(this.fxIndex = 0; this.fxIndex < this.frameTimers.length; ++this.fxIndex) {
         if(this.frameTimers[this.fxIndex] < 1) {
            this.frameTimers[this.fxIndex] = 6;
            this.fxX[this.fxIndex] = x;
            this.fxY[this.fxIndex] = y;
            this.fxZ[this.fxIndex] = radius;
            return;
         }
      }

   }

   /**
    * The frame follows the timer: timers 5, 4, 3 show frames 0, 1, 2, and timers 2, 1 show frames
    * 2, 1, so the blast grows and then shrinks. The sprite is drawn radius pixels below the
    * centre.
    */
   public final void drawParticles() {
      for(this.fxIndex = 0; this.fxIndex < this.frameTimers.length; ++this.fxIndex) {
         if(this.frameTimers[this.fxIndex] > 0) {
            if(this.frameTimers[this.fxIndex] > 2) {
               Resources.spriteLoader.drawSpriteFrame(Resources.largeExplosionSprite, this.fxX[this.fxIndex], this.fxY[this.fxIndex] + this.fxZ[this.fxIndex], 5 - this.frameTimers[this.fxIndex], 0);
            } else {
               Resources.spriteLoader.drawSpriteFrame(Resources.largeExplosionSprite, this.fxX[this.fxIndex], this.fxY[this.fxIndex] + this.fxZ[this.fxIndex], this.frameTimers[this.fxIndex], 0);
            }
         }
      }

   }

   /**
    * The crater is carved when a slot's timer reaches 3, three updates after addParticle.
    */
   public final void updateParticles() {
      for(this.fxIndex = 0; this.fxIndex < this.frameTimers.length; ++this.fxIndex) {
         if(this.frameTimers[this.fxIndex] > 0) {
            --this.frameTimers[this.fxIndex];
            if(this.frameTimers[this.fxIndex] == 3) {
               explosionCircle(this.fxX[this.fxIndex], this.fxY[this.fxIndex], this.fxZ[this.fxIndex]);
            }
         }
      }

   }

   /**
    * Spawns eight coloured debris particles with a horizontal speed of nextRandom(8) − 4 and an
    * upward speed, both in 16.16. It then adds eight puffs of four small blasts each, at random
    * points within ±radius of the centre.
    */
   public static final void explodeAt(int x, int y, int radius) {
      Resources.optionsScreen.spawn(redId, x, y, Resources.nextRandom(8) - 4 << 16, -(2 + Resources.nextRandom(6)) << 16, 20, 0);
      Resources.optionsScreen.spawn(yellowId, x, y, Resources.nextRandom(8) - 4 << 16, -Resources.nextRandom(6) << 16, 20, 0);
      Resources.optionsScreen.spawn(blueId, x, y, Resources.nextRandom(8) - 4 << 16, -(2 + Resources.nextRandom(6)) << 16, 20, 0);
      Resources.optionsScreen.spawn(redId, x, y, Resources.nextRandom(8) - 4 << 16, -(2 + Resources.nextRandom(6)) << 16, 20, 0);
      Resources.optionsScreen.spawn(yellowId, x, y, Resources.nextRandom(8) - 4 << 16, -(2 + Resources.nextRandom(6)) << 16, 20, 0);
      Resources.optionsScreen.spawn(blueId, x, y, Resources.nextRandom(8) - 4 << 16, -(2 + Resources.nextRandom(6)) << 16, 20, 0);
      Resources.optionsScreen.spawn(redId, x, y, Resources.nextRandom(8) - 4 << 16, -(2 + Resources.nextRandom(6)) << 16, 20, 0);
      Resources.optionsScreen.spawn(redId, x, y, Resources.nextRandom(8) - 4 << 16, -(2 + Resources.nextRandom(6)) << 16, 20, 0);
      fireBurst(x + (Resources.nextRandom(radius << 1) - radius), y + (Resources.nextRandom(radius << 1) - radius));
      fireBurst(x + (Resources.nextRandom(radius << 1) - radius), y + (Resources.nextRandom(radius << 1) - radius));
      fireBurst(x + (Resources.nextRandom(radius << 1) - radius), y + (Resources.nextRandom(radius << 1) - radius));
      fireBurst(x + (Resources.nextRandom(radius << 1) - radius), y + (Resources.nextRandom(radius << 1) - radius));
      fireBurst(x + (Resources.nextRandom(radius << 1) - radius), y + (Resources.nextRandom(radius << 1) - radius));
      fireBurst(x + (Resources.nextRandom(radius << 1) - radius), y + (Resources.nextRandom(radius << 1) - radius));
      fireBurst(x + (Resources.nextRandom(radius << 1) - radius), y + (Resources.nextRandom(radius << 1) - radius));
      fireBurst(x + (Resources.nextRandom(radius << 1) - radius), y + (Resources.nextRandom(radius << 1) - radius));
   }

   public static final void fireBurst(int x, int y) {
      // -131072 is −2 << 16, so each puff rises 2 px per frame.
      Resources.optionsScreen.spawn(smallBlastId, x + (Resources.nextRandom(8) - 4), y + (Resources.nextRandom(8) - 4), 0, -131072, 20, 0);
      Resources.optionsScreen.spawn(smallBlastId, x + (Resources.nextRandom(8) - 4), y + (Resources.nextRandom(8) - 4), 0, -131072, 20, 0);
      Resources.optionsScreen.spawn(smallBlastId, x + (Resources.nextRandom(8) - 4), y + (Resources.nextRandom(8) - 4), 0, -131072, 20, 0);
      Resources.optionsScreen.spawn(smallBlastId, x + (Resources.nextRandom(8) - 4), y + (Resources.nextRandom(8) - 4), 0, -131072, 20, 0);
   }

   public static final void fireSmoke(int x, int y) {
      Resources.optionsScreen.spawn(smokeId, x + (Resources.nextRandom(8) - 4), y + (Resources.nextRandom(8) - 4), 0, 0, 80, 0);
   }

   /**
    * Carves a circular crater. It spawns the explosion particles, then walks the same midpoint
    * circle as fillCircle but empties each span with clearColumnRange. Finally clearRegion
    * reclassifies every tile.
    */
   public static final void explosionCircle(int x, int y, int radius) {
      if(y < -radius) {
         return;
      } else if(x < -radius) {
         return;
      } else if(x > 1023 + radius) {
         return;
      } else if(y > 511 + radius) {
         return;
      } else {
         explodeAt(x, y, radius);
         circleError = 1 - radius;
         circleDeltaA = 0;
         circleDeltaB = -2 * radius;
         circleX = 0;
         circleY = radius;
         clearColumnRange(x - radius, x + radius, y);

         while(circleX < circleY) {
            if(circleError >= 0) {
               --circleY;
               circleDeltaB += 2;
               circleError += circleDeltaB;
            }

            ++circleX;
            circleDeltaA += 2;
            circleError += circleDeltaA + 1;
            clearColumnRange(x - circleX, x + circleX, y + circleY);
            clearColumnRange(x - circleX, x + circleX, y - circleY);
            clearColumnRange(x - circleY, x + circleY, y + circleX);
            clearColumnRange(x - circleY, x + circleY, y - circleX);
         }

         clearRegion(0, 0, 32, 16);
      }
   }

   /**
    * Switches the camera to state 2.
    */
   public final void onHit(int x, int y, int size, int speedX, int speedY) {
      this.gameState = 2;
   }

   /**
    * Draws the ground layer for the visible tiles. Empty tiles without a layer-3 flag draw
    * nothing, and type 2 tiles draw a plain sprite frame. Mixed tiles draw a cached 32×32 buffer
    * that is built the first time the tile is seen. Surface caps follow on frames where drawFrame
    * is even.
    */
   public final void drawScene(Graphics graphics) {
      this.viewX = Resources.spriteLoader.getViewX();
      this.viewY = Resources.spriteLoader.getViewY();
      this.tileW = this.tileSize;
      this.tileH = this.tileSize;
      // Two spare rows and columns cover the partial tiles at both edges: 320 / 32 + 2 = 12 rows
      // and 240 / 32 + 2 = 9 columns in portrait.
      rowCount = screenHeight / this.tileH + 2;
      colCount = screenWidth / this.tileW + 2;
      this.startCol = this.viewX / this.tileW;
      this.startRow = this.viewY / this.tileH;
      // Pixel offset of the view inside its first tile. For example, viewX 100 gives startCol 3
      // and subX 4, so column 3 is drawn at x −4.
      this.subX = this.viewX - this.viewX / this.tileW * this.tileW;
      this.subY = this.viewY - this.viewY / this.tileH * this.tileH;
      graphics.setClip(0, 0, 240, 320);

      for(this.layerIndex = 1; this.layerIndex < 2; ++this.layerIndex) {
         this.drawY = -this.subY;

         for(this.loopRow = 0; this.loopRow < rowCount; ++this.loopRow) {
            this.drawX = -this.subX;

            for(this.loopCol = 0; this.loopCol < colCount; ++this.loopCol) {
               try {
                  // Tiles beyond the grid throw and draw as word 0. Layer 2 supplies an overlay
                  // frame, and layer 3 supplies the strip flag.
                  this.cellWord = terrainLayers[this.layerIndex][this.loopCol + this.startCol][this.loopRow + this.startRow];
                  this.cellWord2 = terrainLayers[this.layerIndex + 1][this.loopCol + this.startCol][this.loopRow + this.startRow];
                  this.topFlag = terrainLayers[this.layerIndex + 2][this.loopCol + this.startCol][this.loopRow + this.startRow];
               } catch (Exception e) {
                  this.cellWord = 0;
               }

               // Extracts the image slot, fill type and cache slot of the ground word. cellWord
               // then keeps only the frame 0..15: its low two bits give the sheet column and the
               // next two the sheet row.
               this.spriteA = this.cellWord >> 4 & 15;
               this.layerType = this.cellWord >> 8 & 15;
               this.cacheSlot = this.cellWord >> 16 & 255;
               this.cellWord &= 15;
               this.spriteB = this.cellWord2 >> 4 & 15;
               this.cellWord2 &= 15;
               this.typeB = this.cellWord2 >> 8 & 15;
               if(this.layerType == 0) {
                  this.layerType = this.typeB;
               }

               if(this.topFlag != 0 && this.layerType == 0) {
                  this.layerType = 1;
               }

               // Image slot 15 marks a tile that is never drawn.
               if(this.spriteA != 15) {
                  try {
                     switch(this.layerType) {
                     case 1:
                        // reuse the cached, already masked tile if one is assigned
                        if(this.cacheSlot > 0) {
                           switch(orientation) {
                           case 0:
                              graphics.drawRGB(spriteBuffers[this.cacheSlot], 0, 32, this.drawX, this.drawY, 32, 32, true);
                              break;
                           case 1:
                              graphics.drawRGB(spriteBuffers[this.cacheSlot], 0, 32, this.drawY, 320 - this.drawX - 32, 32, 32, true);
                              break;
                           case 2:
                              graphics.drawRGB(spriteBuffers[this.cacheSlot], 0, 32, 240 - this.drawY - 16, this.drawX, 32, 32, true);
                           }
                           break;
                        }

                        // On a miss, slot nextRandom(42) + 1 is taken. Slot 0 stays reserved for
                        // "none", since the cache test is cacheSlot > 0. The slot's previous owner
                        // loses its tag (& 65535) and is rebuilt the next time it is seen.
                        slotIndex = Resources.nextRandom(42) + 1;
                        this.cacheSlot = slotIndex;
                        if(slotRefs[slotIndex][0] >= 0) {
                           terrainLayers[slotRefs[slotIndex][0]][slotRefs[slotIndex][1]][slotRefs[slotIndex][2]] = terrainLayers[slotRefs[slotIndex][0]][slotRefs[slotIndex][1]][slotRefs[slotIndex][2]] & 65535;
                           slotRefs[slotIndex][0] = -1;
                        }

                        // Tags this tile with the slot and records it as the slot's owner.
                        terrainLayers[this.layerIndex][this.loopCol + this.startCol][this.loopRow + this.startRow] = terrainLayers[this.layerIndex][this.loopCol + this.startCol][this.loopRow + this.startRow] & 65535 | this.cacheSlot << 16;
                        slotRefs[slotIndex][0] = this.layerIndex;
                        slotRefs[slotIndex][1] = this.loopCol + this.startCol;
                        slotRefs[slotIndex][2] = this.loopRow + this.startRow;
                        tileColIdx = this.loopCol + this.startCol;
                        tileRowIdx = this.loopRow + this.startRow;
                        switch(orientation) {
                        case 0:
                           try {
                              // Frame f starts at ((f & 3) * 32, (f >> 2) * 32) in the sheet; for
                              // example, frame 6 is read from (64, 32).
                              this.images[this.spriteA].getRGB(spriteBuffers[this.cacheSlot], 0, 32, (this.cellWord & 3) << 5, this.cellWord >> 2 << 5, 32, 32);
                           } catch (Exception e) {
                              return;
                           }

                           if(this.spriteB > 0) {
                              try {
                                 this.images[this.spriteB].getRGB(overlayBuf, 0, 32, (this.cellWord2 & 3) << 5, this.cellWord2 >> 2 << 5, 32, 32);
                              } catch (Exception e) {
                                 return;
                              }

                              for(lineIdx = 0; lineIdx < 32; ++lineIdx) {
                                 for(bitIdx = 0; bitIdx < 32; ++bitIdx) {
                                    // Only opaque overlay pixels (non-zero alpha) replace the
                                    // ground pixel.
                                    if((overlayBuf[(lineIdx << 5) + bitIdx] & -16777216) != 0) {
                                       spriteBuffers[this.cacheSlot][(lineIdx << 5) + bitIdx] = overlayBuf[(lineIdx << 5) + bitIdx];
                                    }
                                 }
                              }
                           }

                           if(this.topFlag > 0) {
                              try {
                                 // The 8-row strip of maskImage is read at offset 384 = 12 * 32,
                                 // so it lands on rows 12 to 19 of overlayBuf and is composited
                                 // there.
                                 this.maskImage.getRGB(overlayBuf, 384, 32, 0, 0, 32, 8);
                              } catch (Exception e) {
                                 return;
                              }

                              for(lineIdx = 12; lineIdx < 20; ++lineIdx) {
                                 for(bitIdx = 0; bitIdx < 32; ++bitIdx) {
                                    if((overlayBuf[(lineIdx << 5) + bitIdx] & -16777216) != 0) {
                                       spriteBuffers[this.cacheSlot][(lineIdx << 5) + bitIdx] = overlayBuf[(lineIdx << 5) + bitIdx];
                                    }
                                 }
                              }
                           }

                           // Makes every pixel whose empty bit is set transparent, testing the
                           // bits from the low end. The loop stops once the remaining bits are all
                           // zero.
                           for(lineIdx = 0; lineIdx < 32; ++lineIdx) {
                              bitWord = terrainBits[tileColIdx][tileRowIdx][lineIdx];
                              maskWord = 1;

                              for(bitIdx = 0; bitIdx < 32; ++bitIdx) {
                                 if((bitWord & 1) != 0) {
                                    spriteBuffers[this.cacheSlot][(lineIdx << 5) + bitIdx] = 0;
                                 }

                                 bitWord >>= 1;
                                 if(bitWord == 0) {
                                    break;
                                 }
                              }
                           }

                           // drawRGB is called with alpha processing on, so the cleared pixels
                           // show whatever was drawn beneath.
                           graphics.drawRGB(spriteBuffers[this.cacheSlot], 0, 32, this.drawX, this.drawY, 32, 32, true);
                           break;
                        case 1:
                           try {
                              this.images[this.spriteA].getRGB(rotBuf, 0, 32, (this.cellWord & 3) << 5, this.cellWord >> 2 << 5, 32, 32);
                           } catch (Exception e) {
                              return;
                           }

                           // Rotates the frame into the slot: source (bit, line) goes to row 31 −
                           // bit, column line. This quarter turn matches Sprite transform 6 used
                           // for type 2 tiles.
                           for(lineIdx = 0; lineIdx < 32; ++lineIdx) {
                              for(bitIdx = 0; bitIdx < 32; ++bitIdx) {
                                 spriteBuffers[this.cacheSlot][(31 - bitIdx << 5) + lineIdx] = rotBuf[(lineIdx << 5) + bitIdx];
                              }
                           }

                           if(this.spriteB > 0) {
                              try {
                                 this.images[this.spriteB].getRGB(overlayBuf, 0, 32, (this.cellWord2 & 3) << 5, this.cellWord2 >> 2 << 5, 32, 32);
                              } catch (Exception e) {
                                 return;
                              }

                              for(lineIdx = 0; lineIdx < 32; ++lineIdx) {
                                 for(bitIdx = 0; bitIdx < 32; ++bitIdx) {
                                    if((overlayBuf[(lineIdx << 5) + bitIdx] & -16777216) != 0) {
                                       spriteBuffers[this.cacheSlot][(bitIdx << 5) + (31 - lineIdx)] = overlayBuf[(lineIdx << 5) + bitIdx];
                                    }
                                 }
                              }
                           }

                           for(lineIdx = 0; lineIdx < 32; ++lineIdx) {
                              bitWord = terrainBits[tileColIdx][tileRowIdx][lineIdx];
                              maskWord = 1;

                              for(bitIdx = 0; bitIdx < 32; ++bitIdx) {
                                 if((bitWord & 1) != 0) {
                                    spriteBuffers[this.cacheSlot][(31 - bitIdx << 5) + lineIdx] = 0;
                                 }

                                 bitWord >>= 1;
                                 if(bitWord == 0) {
                                    break;
                                 }
                              }
                           }

                           // Drawn at (drawY, 320 − drawX − 32), the same mapping used for cached
                           // tiles in orientation 1.
                           graphics.drawRGB(spriteBuffers[this.cacheSlot], 0, 32, this.drawY, 320 - this.drawX - 32, 32, 32, true);
                           break;
                        case 2:
                           try {
                              this.images[this.spriteA].getRGB(rotBuf, 0, 32, (this.cellWord & 3) << 5, this.cellWord >> 2 << 5, 32, 32);
                           } catch (Exception e) {
                              return;
                           }

                           for(lineIdx = 0; lineIdx < 32; ++lineIdx) {
                              for(bitIdx = 0; bitIdx < 32; ++bitIdx) {
                                 // Opposite quarter turn: source (bit, line) goes to row bit,
                                 // column 31 − line, matching Sprite transform 5.
                                 spriteBuffers[this.cacheSlot][(bitIdx << 5) + (31 - lineIdx)] = rotBuf[(lineIdx << 5) + bitIdx];
                              }
                           }

                           if(this.spriteB > 0) {
                              try {
                                 this.images[this.spriteB].getRGB(overlayBuf, 0, 32, (this.cellWord2 & 3) << 5, this.cellWord2 >> 2 << 5, 32, 32);
                              } catch (Exception e) {
                                 return;
                              }

                              for(lineIdx = 0; lineIdx < 32; ++lineIdx) {
                                 for(bitIdx = 0; bitIdx < 32; ++bitIdx) {
                                    if((overlayBuf[(lineIdx << 5) + bitIdx] & -16777216) != 0) {
                                       spriteBuffers[this.cacheSlot][(bitIdx << 5) + (31 - lineIdx)] = overlayBuf[(lineIdx << 5) + bitIdx];
                                    }
                                 }
                              }
                           }

                           for(lineIdx = 0; lineIdx < 32; ++lineIdx) {
                              bitWord = terrainBits[tileColIdx][tileRowIdx][lineIdx];
                              maskWord = 1;

                              for(bitIdx = 0; bitIdx < 32; ++bitIdx) {
                                 if((bitWord & 1) != 0) {
                                    spriteBuffers[this.cacheSlot][(bitIdx << 5) + (31 - lineIdx)] = 0;
                                 }

                                 bitWord >>= 1;
                                 if(bitWord == 0) {
                                    break;
                                 }
                              }
                           }

                           graphics.drawRGB(spriteBuffers[this.cacheSlot], 0, 32, 240 - this.drawY - 16, this.drawX, 32, 32, true);
                        }
                        break;
                     case 2:
                        switch(orientation) {
                        case 0:
                           if(this.spriteB > 0) {
                              // Type 2 tiles need no mask. When an overlay frame is present it
                              // replaces the ground frame.
                              this.sprites[this.spriteB].setFrame(this.cellWord2);
                              this.sprites[this.spriteB].setTransform(0);
                              this.sprites[this.spriteB].setPosition(this.drawX, this.drawY);
                              this.sprites[this.spriteB].paint(graphics);
                           } else {
                              this.sprites[this.spriteA].setFrame(this.cellWord);
                              this.sprites[this.spriteA].setTransform(0);
                              this.sprites[this.spriteA].setPosition(this.drawX, this.drawY);
                              this.sprites[this.spriteA].paint(graphics);
                           }

                           if(this.topFlag > 0) {
                              graphics.drawImage(this.maskImage, this.drawX, this.drawY, 20);
                           }
                           break;
                        case 1:
                           this.sprites[this.spriteA].setFrame(this.cellWord);
                           // MIDP transform 6 is TRANS_ROT270 and transform 5 is TRANS_ROT90. Both
                           // match the rotations done by hand for mixed tiles.
                           this.sprites[this.spriteA].setTransform(6);
                           this.sprites[this.spriteA].setPosition(this.drawY, 320 - this.drawX - 32);
                           this.sprites[this.spriteA].paint(graphics);
                           break;
                        case 2:
                           if(this.spriteB > 0) {
                              this.sprites[this.spriteB].setFrame(this.cellWord2);
                              this.sprites[this.spriteB].setTransform(5);
                              this.sprites[this.spriteB].setPosition(240 - this.drawY - 16, this.drawX);
                              this.sprites[this.spriteB].paint(graphics);
                           } else {
                              this.sprites[this.spriteA].setFrame(this.cellWord);
                              this.sprites[this.spriteA].setTransform(5);
                              this.sprites[this.spriteA].setPosition(240 - this.drawY - 16, this.drawX);
                              this.sprites[this.spriteA].paint(graphics);
                           }
                        }
                     }
                  } catch (Exception e) {
                     e.printStackTrace();
                  }
               }

               this.drawX += this.tileW;
            }

            this.drawY += this.tileH;
         }

         // Caps are drawn only for layer 1 and on even values of drawFrame, using the mapping of
         // the current orientation.
         if(this.layerIndex == 1 && (this.drawFrame & 1) == 0) {
            switch(orientation) {
            case 0:
               this.drawColumnsDown(graphics, this.viewX, this.viewY);
               break;
            case 1:
               this.drawColumnsRight(graphics, this.viewX, this.viewY);
               break;
            case 2:
               this.drawColumnsLeft(graphics, this.viewX, this.viewY);
            }
         }

         graphics.setClip(0, 0, 240, 320);
      }

   }

   /**
    * Pins the camera to a target tile by entering state 4. targetSet keeps it there on every later
    * updateCamera call.
    */
   public final void startCameraMove(boolean fixed, int tileX, int tileY) {
      this.fixedTarget = fixed;
      this.targetTileX = tileX;
      this.targetTileY = tileY;
      this.gameState = 4;
      this.targetSet = true;
   }

   /**
    * Registers six particle types with optionsScreen, only once per instance, and reloads the four
    * teams on every call.
    */
   public final void loadAssets() {
      if(!this.spritesReady) {
         Resources.optionsScreen.addType(7, 0, 8, 3, 142, 115, 93, 106, 87, 70, 20);
         blueId = Resources.optionsScreen.addType(7, 0, 8, 3, 100, 100, 255, 50, 50, 175, 20);
         yellowId = Resources.optionsScreen.addType(7, 0, 8, 3, 255, 255, 0, 150, 150, 0, 20);
         redId = Resources.optionsScreen.addType(7, 0, 8, 3, 255, 60, 60, 100, 30, 30, 20);
         smallBlastId = Resources.optionsScreen.addType(3, 0, 8, 3, 192, 192, 192, 64, 64, 64, 20);
         smokeId = Resources.optionsScreen.addType(3, 0, 8, 3, 192, 192, 192, 64, 64, 64, 80);
         this.spritesReady = true;
      }

      Resources.renderer.loadTeam(0);
      Resources.renderer.loadTeam(1);
      Resources.renderer.loadTeam(2);
      Resources.renderer.loadTeam(3);
   }

   /**
    * Loads a chosen level in two stages. Step 0 stores layout and level, sets gravity and screen
    * mode, resets effects, marks the match ready and swaps in the level's backdrop and cap images.
    * Step 1 calls stepInit once per call until it finishes. The method returns true once both
    * stages are done.
    */
   public final boolean stepLevelLoad(int level, int layout, int option1, int gravityMode, int option2) {
      switch(this.levelLoadStep) {
      case 0:
         if(!assetsLoaded) {
            this.loadAssets();
         }

         layoutIndex = layout;
         this.levelIndex = level;
         mapVariant = layout;
         // gravityMode 3 sets a quarter of the normal gravity: −16384 against −65536 in 16.16.
         if(gravityMode == 3) {
            BattleController.gravity = -16384;
            Renderer.screenMode = 1;
         } else {
            BattleController.gravity = -65536;
            Renderer.screenMode = 2;
         }

         this.clearFrameTimers();
         Resources.effects.reset();
         this.ready = true;
         lastLevelIndex = this.levelIndex;
         // Levels 0..4 map to image slots 1, 4, 7, 10 and 13, three apart. This leaves room for
         // the object images that placeRandomObject takes just above each level's slot.
         switch(this.levelIndex) {
         case 0:
            this.levelIndex = 1;

            try {
               // The old images are released and collected before the new ones are decoded, so the
               // two sets are not held at the same time.
               Resources.landscape.backdropSprite = null;
               Resources.landscape.backdropImage = null;
               this.capImage = null;
               System.gc();
               Thread.sleep(50L);
               Resources.landscape.backdropImage = Image.createImage("/landscape1_backdrop.png");
               Resources.landscape.backdropSprite = new Sprite(Resources.landscape.backdropImage, Resources.landscape.backdropImage.getWidth(), Resources.landscape.backdropImage.getHeight());
               this.capImage = Image.createImage("/worms_landscape1cap.png");
               this.capImageFlipped = Image.createImage("/worms_landscape1cap_rev.png");
            } catch (Exception e) {
               e.printStackTrace();
            }
            break;
         case 1:
            this.levelIndex = 4;

            try {
               Resources.landscape.backdropSprite = null;
               Resources.landscape.backdropImage = null;
               this.capImage = null;
               Thread.sleep(50L);
               Resources.landscape.backdropImage = Image.createImage("/landscape2_backdrop.png");
               Resources.landscape.backdropSprite = new Sprite(Resources.landscape.backdropImage, Resources.landscape.backdropImage.getWidth(), Resources.landscape.backdropImage.getHeight());
               this.capImage = Image.createImage("/worms_landscape2cap.png");
               this.capImageFlipped = Image.createImage("/worms_landscape2cap_rev.png");
            } catch (Exception e) {
               e.printStackTrace();
            }
            break;
         case 2:
            this.levelIndex = 7;

            try {
               Resources.landscape.backdropSprite = null;
               Resources.landscape.backdropImage = null;
               this.capImage = null;
               System.gc();
               Thread.sleep(50L);
               Resources.landscape.backdropImage = Image.createImage("/landscape3_backdrop.png");
               Resources.landscape.backdropSprite = new Sprite(Resources.landscape.backdropImage, Resources.landscape.backdropImage.getWidth(), Resources.landscape.backdropImage.getHeight());
               this.capImage = Image.createImage("/worms_landscape3cap.png");
               this.capImageFlipped = Image.createImage("/worms_landscape3cap_rev.png");
            } catch (Exception e) {
               e.printStackTrace();
            }
            break;
         case 3:
            this.levelIndex = 10;

            try {
               Resources.landscape.backdropSprite = null;
               Resources.landscape.backdropImage = null;
               this.capImage = null;
               System.gc();
               Thread.sleep(50L);
               Resources.landscape.backdropImage = Image.createImage("/landscape4_backdrop.png");
               Resources.landscape.backdropSprite = new Sprite(Resources.landscape.backdropImage, Resources.landscape.backdropImage.getWidth(), Resources.landscape.backdropImage.getHeight());
               this.capImage = Image.createImage("/worms_landscape4cap.png");
               this.capImageFlipped = Image.createImage("/worms_landscape4cap_rev.png");
            } catch (Exception e) {
               e.printStackTrace();
            }
            break;
         case 4:
            this.levelIndex = 13;

            try {
               Resources.landscape.backdropSprite = null;
               Resources.landscape.backdropImage = null;
               this.capImage = null;
               System.gc();
               Thread.sleep(50L);
               Resources.landscape.backdropImage = Image.createImage("/landscape5_backdrop.png");
               Resources.landscape.backdropSprite = new Sprite(Resources.landscape.backdropImage, Resources.landscape.backdropImage.getWidth(), Resources.landscape.backdropImage.getHeight());
               this.capImage = Image.createImage("/worms_landscape5cap.png");
               this.capImageFlipped = Image.createImage("/worms_landscape5cap_rev.png");
            } catch (Exception e) {
               e.printStackTrace();
            }
         }

         ++this.levelLoadStep;
         break;
      case 1:
         if(this.stepInit()) {
            ++this.levelLoadStep;
         }
      }

      if(this.levelLoadStep == 2) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Resets the camera and targeting for a new round at the spawn point, respawns the entities and
    * resets one count per team. The closing setOrientation call also drops every cached tile.
    */
   public final void setupMatch() {
      this.charging = false;
      BattleController.phase = 0;
      Resources.renderer.offsetY = 0;
      Resources.renderer.offsetX = 0;
      this.dragActive = false;
      // The camera starts with its left edge at the spawn x and 100 px above the spawn y.
      // spriteLoader receives the centre of this view.
      this.cameraX = Resources.renderer.getSpawnX();
      this.cameraY = Resources.renderer.getSpawnY() - 100;
      this.fixedTarget = false;
      this.targetSet = false;
      this.targetTileX = -1;
      this.gameState = 1;
      Resources.landscape.focusOn(Resources.renderer.getSpawnX(), Resources.renderer.getSpawnY(), 1);
      Resources.spriteLoader.updateCamera(this.cameraX + (screenWidth >> 1), this.cameraY + (screenHeight >> 1));
      this.spawnAllEntities();
      Resources.teamManager.setCount(0, 2, -1);
      Resources.teamManager.setCount(1, 2, -1);
      Resources.teamManager.setCount(2, 2, -1);
      Resources.teamManager.setCount(3, 2, -1);
      this.fixedTarget = false;
      this.targetSet = false;
      this.targetTileX = -1;
      Resources.renderer.reset();
      this.setOrientation(orientation);
   }

   /**
    * Starts a random match over three calls. Step 0 picks a random burst pattern and level and
    * loads its images. Step 1 runs stepInit to completion. Step 2 sets up the teams from
    * layoutIndex, spawns effects, centres the camera and sets the per-team counts. ready stays
    * false, so stepInit places objects.
    */
   public final boolean stepMatchSetup() {
      this.charging = false;
      BattleController.phase = 0;
      switch(this.matchSetupStep) {
      case 0:
         if(!assetsLoaded) {
            this.loadAssets();
         }

         // Draws the burst pattern at random instead of taking it from a layout.
         mapVariant = Resources.nextRandom(8);
         this.dragActive = false;
         Resources.effects.reset();
         BattleController.gravity = -65536;
         Renderer.screenMode = 2;
         this.dragActive = false;
         this.levelIndex = Resources.nextRandom(5);
         this.clearFrameTimers();
         Resources.effects.reset();
         Renderer.renderState = 0;
         Resources.renderer.mode = 0;
         this.ready = false;
         this.targetSet = false;
         lastLevelIndex = this.levelIndex;
         switch(this.levelIndex) {
         case 0:
            this.levelIndex = 1;

            try {
               Resources.landscape.backdropSprite = null;
               Resources.landscape.backdropImage = null;
               this.capImage = null;
               System.gc();
               Thread.sleep(250L);
               Resources.landscape.backdropImage = Image.createImage("/landscape1_backdrop.png");
               Resources.landscape.backdropSprite = new Sprite(Resources.landscape.backdropImage, Resources.landscape.backdropImage.getWidth(), Resources.landscape.backdropImage.getHeight());
               this.capImage = Image.createImage("/worms_landscape1cap.png");
               this.capImageFlipped = Image.createImage("/worms_landscape1cap_rev.png");
            } catch (Exception e) {
               e.printStackTrace();
            }
            break;
         case 1:
            this.levelIndex = 4;

            try {
               Resources.landscape.backdropSprite = null;
               Resources.landscape.backdropImage = null;
               this.capImage = null;
               Thread.sleep(250L);
               Resources.landscape.backdropImage = Image.createImage("/landscape2_backdrop.png");
               Resources.landscape.backdropSprite = new Sprite(Resources.landscape.backdropImage, Resources.landscape.backdropImage.getWidth(), Resources.landscape.backdropImage.getHeight());
               this.capImage = Image.createImage("/worms_landscape2cap.png");
               this.capImageFlipped = Image.createImage("/worms_landscape2cap_rev.png");
            } catch (Exception e) {
               e.printStackTrace();
            }
            break;
         case 2:
            this.levelIndex = 7;

            try {
               Resources.landscape.backdropSprite = null;
               Resources.landscape.backdropImage = null;
               this.capImage = null;
               System.gc();
               Thread.sleep(250L);
               Resources.landscape.backdropImage = Image.createImage("/landscape3_backdrop.png");
               Resources.landscape.backdropSprite = new Sprite(Resources.landscape.backdropImage, Resources.landscape.backdropImage.getWidth(), Resources.landscape.backdropImage.getHeight());
               this.capImage = Image.createImage("/worms_landscape3cap.png");
               this.capImageFlipped = Image.createImage("/worms_landscape3cap_rev.png");
            } catch (Exception e) {
               e.printStackTrace();
            }
            break;
         case 3:
            this.levelIndex = 10;

            try {
               Resources.landscape.backdropSprite = null;
               Resources.landscape.backdropImage = null;
               this.capImage = null;
               System.gc();
               Thread.sleep(250L);
               Resources.landscape.backdropImage = Image.createImage("/landscape4_backdrop.png");
               Resources.landscape.backdropSprite = new Sprite(Resources.landscape.backdropImage, Resources.landscape.backdropImage.getWidth(), Resources.landscape.backdropImage.getHeight());
               this.capImage = Image.createImage("/worms_landscape4cap.png");
               this.capImageFlipped = Image.createImage("/worms_landscape4cap_rev.png");
            } catch (Exception e) {
               e.printStackTrace();
            }
            break;
         case 4:
            this.levelIndex = 13;

            try {
               Resources.landscape.backdropSprite = null;
               Resources.landscape.backdropImage = null;
               this.capImage = null;
               System.gc();
               Thread.sleep(250L);
               Resources.landscape.backdropImage = Image.createImage("/landscape5_backdrop.png");
               Resources.landscape.backdropSprite = new Sprite(Resources.landscape.backdropImage, Resources.landscape.backdropImage.getWidth(), Resources.landscape.backdropImage.getHeight());
               this.capImage = Image.createImage("/worms_landscape5cap.png");
               this.capImageFlipped = Image.createImage("/worms_landscape5cap_rev.png");
            } catch (Exception e) {
               e.printStackTrace();
            }
         }

         ++this.matchSetupStep;
         break;
      case 1:
         if(this.stepInit()) {
            ++this.matchSetupStep;
         }
         break;
      case 2:
         Resources.renderer.loadTeam(0);
         Resources.renderer.loadTeam(1);
         Resources.renderer.loadTeam(2);
         Resources.renderer.loadTeam(3);
         // layoutIndex comes from the last stepLevelLoad call. It chooses the first argument of
         // setupTeam and which flags setTeamActive receives.
         switch(layoutIndex) {
         case 0:
         case 1:
            Resources.renderer.setupTeam(2, 4, 0, 1, -1, -1);
            Resources.renderer.setTeamActive(0, false);
            Resources.renderer.setTeamActive(1, false);
            break;
         case 2:
            Resources.renderer.setupTeam(2, 4, 0, 1, -1, -1);
            Resources.renderer.setTeamActive(0, false);
            Resources.renderer.setTeamActive(1, true);
            break;
         case 3:
            Resources.renderer.setupTeam(3, 4, 0, 1, -1, -1);
            Resources.renderer.setTeamActive(0, false);
            Resources.renderer.setTeamActive(1, true);
            Resources.renderer.setTeamActive(2, true);
            break;
         case 4:
            Resources.renderer.setupTeam(4, 4, 0, 1, -1, -1);
            Resources.renderer.setTeamActive(0, false);
            Resources.renderer.setTeamActive(1, true);
            Resources.renderer.setTeamActive(2, true);
            Resources.renderer.setTeamActive(3, true);
            break;
         case 5:
            Resources.renderer.setupTeam(4, 4, 0, 1, -1, -1);
            Resources.renderer.setTeamActive(0, true);
            Resources.renderer.setTeamActive(1, true);
            Resources.renderer.setTeamActive(2, true);
            Resources.renderer.setTeamActive(3, true);
            break;
         case 6:
            Resources.renderer.setupTeam(4, 4, 0, 1, -1, -1);
            Resources.renderer.setTeamActive(0, false);
            Resources.renderer.setTeamActive(1, false);
            Resources.renderer.setTeamActive(2, false);
            Resources.renderer.setTeamActive(3, false);
            break;
         case 7:
            Resources.renderer.setupTeam(4, 4, 0, 1, -1, -1);
            Resources.renderer.setTeamActive(0, false);
            Resources.renderer.setTeamActive(1, false);
            Resources.renderer.setTeamActive(3, false);
         }

         Resources.renderer.offsetY = 0;
         Resources.renderer.offsetX = 0;
         Resources.renderer.reset();
         this.cameraX = Resources.renderer.getSpawnX();
         this.cameraY = Resources.renderer.getSpawnY() - 100;
         Resources.effects.spawn(4);
         Resources.effects.spawn(4);
         Resources.effects.spawn(4);
         Resources.effects.spawn(4);
         Resources.effects.spawn(0);
         Resources.effects.spawn(0);
         Resources.effects.spawn(0);
         Resources.effects.spawn(0);
         Resources.effects.spawn(1);
         Resources.effects.spawn(1);
         Resources.effects.spawn(1);
         Resources.effects.spawn(1);
         Resources.effects.spawn(2);
         Resources.effects.spawn(2);
         Resources.effects.spawn(2);
         Resources.effects.spawn(2);
         this.fixedTarget = false;
         this.targetSet = false;
         this.targetTileX = -1;
         this.gameState = 1;
         Resources.landscape.focusOn(Resources.renderer.getSpawnX(), Resources.renderer.getSpawnY(), 1);
         Resources.spriteLoader.updateCamera(this.cameraX + (screenWidth >> 1), this.cameraY + (screenHeight >> 1));
         this.spawnAllEntities();
         // All four teams receive the same sequence of setCount values.
         Resources.teamManager.setCount(0, 2, -1);
         Resources.teamManager.setCount(0, 8, 1);
         Resources.teamManager.setCount(0, 1, 1);
         Resources.teamManager.setCount(0, 3, 2);
         Resources.teamManager.setCount(0, 19, 1);
         Resources.teamManager.setCount(0, 20, 1);
         Resources.teamManager.setCount(0, 21, 4);
         Resources.teamManager.setCount(0, 7, 2);
         Resources.teamManager.setCount(0, 9, 2);
         Resources.teamManager.setCount(0, 22, 1);
         Resources.teamManager.setCount(0, 18, -1);
         Resources.teamManager.setCount(0, 6, 4);
         Resources.teamManager.setCount(0, 5, 1);
         Resources.teamManager.setCount(0, 12, 2);
         Resources.teamManager.setCount(0, 11, 1);
         Resources.teamManager.setCount(0, 13, 2);
         Resources.teamManager.setCount(0, 4, 2);
         Resources.teamManager.setCount(0, 14, 3);
         Resources.teamManager.setCount(1, 2, -1);
         Resources.teamManager.setCount(1, 8, 1);
         Resources.teamManager.setCount(1, 1, 1);
         Resources.teamManager.setCount(1, 3, 2);
         Resources.teamManager.setCount(1, 19, 1);
         Resources.teamManager.setCount(1, 20, 1);
         Resources.teamManager.setCount(1, 21, 4);
         Resources.teamManager.setCount(1, 7, 2);
         Resources.teamManager.setCount(1, 9, 2);
         Resources.teamManager.setCount(1, 22, 1);
         Resources.teamManager.setCount(1, 18, -1);
         Resources.teamManager.setCount(1, 6, 4);
         Resources.teamManager.setCount(1, 5, 1);
         Resources.teamManager.setCount(1, 12, 2);
         Resources.teamManager.setCount(1, 11, 1);
         Resources.teamManager.setCount(1, 13, 2);
         Resources.teamManager.setCount(1, 4, 2);
         Resources.teamManager.setCount(1, 14, 3);
         Resources.teamManager.setCount(2, 2, -1);
         Resources.teamManager.setCount(2, 8, 1);
         Resources.teamManager.setCount(2, 1, 1);
         Resources.teamManager.setCount(2, 3, 2);
         Resources.teamManager.setCount(2, 19, 1);
         Resources.teamManager.setCount(2, 20, 1);
         Resources.teamManager.setCount(2, 21, 4);
         Resources.teamManager.setCount(2, 7, 2);
         Resources.teamManager.setCount(2, 9, 2);
         Resources.teamManager.setCount(2, 22, 1);
         Resources.teamManager.setCount(2, 18, -1);
         Resources.teamManager.setCount(2, 6, 4);
         Resources.teamManager.setCount(2, 5, 1);
         Resources.teamManager.setCount(2, 12, 2);
         Resources.teamManager.setCount(2, 11, 1);
         Resources.teamManager.setCount(2, 13, 2);
         Resources.teamManager.setCount(2, 4, 2);
         Resources.teamManager.setCount(2, 14, 3);
         Resources.teamManager.setCount(3, 2, -1);
         Resources.teamManager.setCount(3, 8, 1);
         Resources.teamManager.setCount(3, 1, 1);
         Resources.teamManager.setCount(3, 3, 2);
         Resources.teamManager.setCount(3, 19, 1);
         Resources.teamManager.setCount(3, 20, 1);
         Resources.teamManager.setCount(3, 21, 4);
         Resources.teamManager.setCount(3, 7, 2);
         Resources.teamManager.setCount(3, 9, 2);
         Resources.teamManager.setCount(3, 22, 1);
         Resources.teamManager.setCount(3, 18, -1);
         Resources.teamManager.setCount(3, 6, 4);
         Resources.teamManager.setCount(3, 5, 1);
         Resources.teamManager.setCount(3, 12, 2);
         Resources.teamManager.setCount(3, 11, 1);
         Resources.teamManager.setCount(3, 13, 2);
         Resources.teamManager.setCount(3, 4, 2);
         Resources.teamManager.setCount(3, 14, 3);
         this.setOrientation(orientation);
         ++this.matchSetupStep;
      }

      if(this.matchSetupStep == 3) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Starts an animated move that centres (x, y) and ends after count frames held at the exact
    * target. It is ignored in state 4 or for (0, 0).
    */
   public final void focusOn(int x, int y, int count) {
      if(this.gameState == 4) {
         return;
      } else if(x == 0 && y == 0) {
         return;
      } else {
         this.moving = true;
         this.gameState = 3;
         this.waitFrames = count;
         this.startCameraMoveTo(x, y);
      }
   }

   /**
    * Starts an animated move that centres (x, y) after delay frames. It is ignored in state 4 or
    * while dragActive is set.
    */
   public final void followTarget(int x, int y, int delay) {
      if(this.gameState == 4) {
         return;
      } else if(this.dragActive) {
         return;
      } else {
         this.dragging = true;
         this.gameState = 3;
         this.waitFrames = delay;
         this.startCameraMoveTo(x, y);
      }
   }

   /**
    * Sets up a move of the camera's top-left toward the view centred on (x, y). Top speed per axis
    * is 1/32 of the distance per frame. The accelerating phase ends inside a radius of about 1/16
    * of the longer axis distance, but never less than 8 px.
    */
   private void startCameraMoveTo(int x, int y) {
      if(this.gameState == 4) {
         return;
      } else {
         this.gameState = 3;
         this.targetX = x - (screenWidth >> 1);
         this.targetY = y - (screenHeight >> 1);
         this.curX = this.cameraX;
         this.curY = this.cameraY;
         this.fixedX = this.curX << 16;
         this.fixedY = this.curY << 16;
         this.nearTarget = false;
         this.stepDxFix = Math.abs(this.curX - this.targetX) << 11;
         this.stepDyFix = Math.abs(this.curY - this.targetY) << 11;
         if(this.stepDxFix > this.stepDyFix) {
            // For example, a distance of 320 px gives stepDxFix 655360 (10 px per frame). Then
            // arriveDist = 10 * 655360 >> 14 = 400, a radius of 20 px.
            this.arriveDist = (this.stepDxFix >> 16) * this.stepDxFix;
         } else {
            this.arriveDist = (this.stepDyFix >> 16) * this.stepDyFix;
         }

         this.arriveDist >>= 14;
         // A floor of 64 keeps a radius of 8 px for short moves.
         if(this.arriveDist < 64) {
            this.arriveDist = 64;
         }

         this.velX = 0;
         this.velY = 0;
      }
   }

   /**
    * Per-frame update. It maps keys to view directions, runs the camera state, then ticks
    * particles, effects, explosions, panel, entities and world state in that order.
    */
   public final void updateCamera() {
      // Keys are remapped so that up, down, left and right stay relative to the rotated view.
      switch(orientation) {
      case 0:
         this.upHeld = Resources.keyUp;
         this.downHeld = Resources.keyDown;
         this.leftHeld = Resources.keyLeft;
         this.rightHeld = Resources.keyRight;
         this.fireHeld = Resources.keyFire;
         this.fire7Held = Resources.key7;
         this.fire9Held = Resources.key9;
         break;
      case 1:
         this.upHeld = Resources.keyLeft;
         this.downHeld = Resources.keyRight;
         this.leftHeld = Resources.keyDown;
         this.rightHeld = Resources.keyUp;
         this.fireHeld = Resources.keyFire;
         this.fire7Held = Resources.key7;
         this.fire9Held = Resources.key9;
         break;
      case 2:
         this.downHeld = Resources.keyLeft;
         this.upHeld = Resources.keyRight;
         this.leftHeld = Resources.keyUp;
         this.rightHeld = Resources.keyDown;
         this.fireHeld = Resources.keyFire;
         this.fire7Held = Resources.key7;
         this.fire9Held = Resources.key9;
      }

      // The left soft key, or Resources.hidden, opens the pause menu except in state 4.
      if(this.gameState != 4 && (Resources.consumeLeftSoftKey() || Resources.hidden)) {
         Resources.menu.openPauseMenu(this.ready);
      }

      if(this.targetSet) {
         this.gameState = 4;
      }

      switch(this.gameState) {
      // Free aiming. Keys 7 and 9 are swallowed, and releasing key 1 after holding it switches to
      // state 1.
      case 0:
         Resources.key7 = false;
         Resources.key9 = false;
         this.fire7Held = false;
         this.fire9Held = false;
         if(Resources.key1) {
            this.wasFiring = true;
            BattleController.nextPhase = 2;
         } else if(this.wasFiring) {
            this.gameState = 1;
            BattleController.nextPhase = 2;
            this.wasFiring = false;
         }

         if(BattleController.phase == 0) {
            // nextPhase 13 uses a grid cursor: steps of 16, with the camera snapped to 32-pixel
            // cells (x offset 22), and one step per key press.
            if(BattleController.nextPhase == 13) {
               this.moveStep = 16;
               this.cameraX = (this.cameraX & -32) + 22;
               this.cameraY &= -32;
               if(!this.leftHeld && !this.rightHeld && !this.upHeld && !this.downHeld) {
                  this.canMove = true;
               }
            } else {
               this.moveStep = 4;
               this.canMove = true;
            }

            // Each move shifts the camera by twice moveStep and the backdrop offset by moveStep.
            // The camera is clamped to x in −256..1280 − width and y in −256..768 − height.
            if(this.leftHeld && this.canMove) {
               this.backdropX += this.moveStep;
               this.backdropX &= 127;
               this.cameraX -= this.moveStep << 1;
               if(this.cameraX < -256) {
                  this.cameraX = -256;
               }

               this.canMove = false;
            }

            if(this.rightHeld && this.canMove) {
               this.backdropX -= this.moveStep;
               this.backdropX &= 127;
               this.cameraX += this.moveStep << 1;
               if(this.cameraX > 1280 - screenWidth) {
                  this.cameraX = 1280 - screenWidth;
               }

               this.canMove = false;
            }

            if(this.downHeld && this.canMove) {
               this.backdropY -= this.moveStep;
               this.backdropX &= 127;
               this.cameraY += this.moveStep << 1;
               if(this.cameraY > 768 - screenHeight) {
                  this.cameraY = 768 - screenHeight;
               }

               this.canMove = false;
            }

            if(this.upHeld && this.canMove) {
               this.backdropY += this.moveStep;
               this.backdropX &= 127;
               this.cameraY -= this.moveStep << 1;
               if(this.cameraY < -256) {
                  this.cameraY = -256;
               }

               this.canMove = false;
            }

            // Fire commits the cursor when a transition is pending and the focus point is not
            // blocked. Most phases launch at the focus. Phases 5 and 11 launch from y −200 above
            // it and switch to state 2; phase 13 does so only where renderer.isFree passes, and
            // otherwise returns to state 1.
            if(BattleController.transitionPending && !Resources.teamManager.isBlocked(Resources.spriteLoader.getFocusX(), Resources.spriteLoader.getFocusY()) && this.fireHeld) {
               BattleController.targetX = Resources.spriteLoader.getFocusX();
               BattleController.targetY = Resources.spriteLoader.getFocusY();
               BattleController.transitionPending = false;
               if(BattleController.nextPhase != 5 && BattleController.nextPhase != 11 && BattleController.nextPhase != 13) {
                  Resources.teamManager.launchUnit(BattleController.nextPhase, BattleController.targetX, BattleController.targetY, 0, 0);
               } else if(BattleController.nextPhase == 13) {
                  if(Resources.renderer.isFree(Resources.spriteLoader.getFocusX(), Resources.spriteLoader.getFocusY(), 9216)) {
                     this.gameState = 2;
                     Resources.teamManager.launchUnit(BattleController.nextPhase, BattleController.targetX, -200, 1024, 0);
                  } else {
                     this.gameState = 1;
                  }
               } else {
                  this.gameState = 2;
                  Resources.teamManager.launchUnit(BattleController.nextPhase, BattleController.targetX, -200, 1024, 0);
               }
            }

            this.upHeld = false;
            this.downHeld = false;
            this.leftHeld = false;
            this.rightHeld = false;
            this.fireHeld = false;
            Resources.renderer.tickCamera();
         }

         Resources.renderer.update();
         if(Resources.renderer.getTurnTime() < 0) {
            Resources.teamManager.settleAt(0, 0);
         }
         break;
      // The camera is centred on the spawn point and locked, and a press and release of key 1
      // switches to free aiming. countdownEnd is reset to 5 s ahead on every frame here, so a
      // countdown started in state 2 expires 5 s after state 1 was left.
      case 1:
         BattleController.nextPhase = 2;
         if(Resources.key1) {
            if(BattleController.phase == 0) {
               this.wasFiring = true;
               BattleController.nextPhase = 2;
            }
         } else if(this.wasFiring && BattleController.phase == 0) {
            this.gameState = 0;
            BattleController.nextPhase = 2;
            this.wasFiring = false;
         }

         countdownActive = false;
         countdownEnd = System.currentTimeMillis() + 5000L;
         Renderer.lockCamera = true;
         this.cameraX = Resources.renderer.getSpawnX() - (screenWidth >> 1);
         this.cameraY = Resources.renderer.getSpawnY() - (screenHeight >> 1);
         Resources.renderer.tickCamera();
         Resources.renderer.update();
         if(Resources.renderer.getTurnTime() < 0) {
            Resources.teamManager.settleAt(0, 0);
         }
         break;
      case 2:
         // In state 2, any key starts the countdown while teamManager.isGuided is true. Until it
         // expires, the camera stays locked and the key flags are kept; afterwards the keys are
         // cleared and the lock lifted.
         if((this.leftHeld || this.rightHeld || this.downHeld || this.upHeld || this.fireHeld || this.fire7Held || this.fire9Held) && !countdownActive && Resources.teamManager.isGuided()) {
            countdownActive = true;
         }

         if(countdownActive) {
            Renderer.lockCamera = true;
            if(countdownEnd < System.currentTimeMillis()) {
               countdownEnd = 0L;
               this.leftHeld = false;
               this.rightHeld = false;
               this.downHeld = false;
               this.upHeld = false;
               this.fireHeld = false;
               Renderer.lockCamera = false;
            }
         } else {
            this.leftHeld = false;
            this.rightHeld = false;
            this.downHeld = false;
            this.upHeld = false;
            this.fireHeld = false;
            Renderer.lockCamera = false;
         }

         // Follows teamManager's screen position.
         this.cameraX = Resources.teamManager.getScreenX() - (screenWidth >> 1);
         this.cameraY = Resources.teamManager.getScreenY() - (screenHeight >> 1);
         Resources.teamManager.step();
         Resources.renderer.tickCamera();
         break;
      // Animated move. In the first phase, velocity moves toward the target by 1/8 of top speed
      // per frame, capped at top speed. Inside arriveDist the camera moves 3 px per axis per frame
      // while both axes are more than 8 px away, otherwise 1 px, until the match is exact.
      case 3:
         Renderer.lockCamera = false;
         if(this.moving) {
            if(!this.nearTarget) {
               if(this.curX < this.targetX) {
                  this.velX += this.stepDxFix >> 3;
                  if(this.velX > this.stepDxFix) {
                     this.velX = this.stepDxFix;
                  }
               }

               if(this.curX > this.targetX) {
                  this.velX -= this.stepDxFix >> 3;
                  if(this.velX < -this.stepDxFix) {
                     this.velX = -this.stepDxFix;
                  }
               }

               if(this.curY < this.targetY) {
                  this.velY += this.stepDyFix >> 3;
                  if(this.velY > this.stepDyFix) {
                     this.velY = this.stepDyFix;
                  }
               }

               if(this.curY > this.targetY) {
                  this.velY -= this.stepDyFix >> 3;
                  if(this.velY < -this.stepDyFix) {
                     this.velY = -this.stepDyFix;
                  }
               }

               this.fixedX += this.velX;
               this.fixedY += this.velY;
            } else if(Math.abs(this.curX - this.targetX) > 8 && Math.abs(this.curY - this.targetY) > 8) {
               if(this.curX < this.targetX) {
                  this.fixedX += 196608;
               }

               if(this.curX > this.targetX) {
                  this.fixedX -= 196608;
               }

               if(this.curY < this.targetY) {
                  this.fixedY += 196608;
               }

               if(this.curY > this.targetY) {
                  this.fixedY -= 196608;
               }
            } else {
               if(this.curX < this.targetX) {
                  this.fixedX += 65536;
               }

               if(this.curX > this.targetX) {
                  this.fixedX -= 65536;
               }

               if(this.curY < this.targetY) {
                  this.fixedY += 65536;
               }

               if(this.curY > this.targetY) {
                  this.fixedY -= 65536;
               }
            }

            // curX and curY are the whole-pixel part of the 16.16 position.
            this.curX = this.fixedX >> 16;
            this.curY = this.fixedY >> 16;
            this.cameraX = this.curX;
            this.cameraY = this.curY;
            this.distSq = (this.curX - this.targetX) * (this.curX - this.targetX) + (this.curY - this.targetY) * (this.curY - this.targetY);
            // The first frame inside the radius only switches to the second phase. After that,
            // waitFrames counts down only on an exact match. The position no longer changes once it
            // matches, so waitFrames is the number of frames held at the target before control
            // returns.
            if(this.distSq <= this.arriveDist) {
               if(!this.nearTarget) {
                  this.nearTarget = true;
               } else if(this.targetX == this.curX && this.targetY == this.curY) {
                  --this.waitFrames;
                  this.cameraX = this.targetX;
                  this.cameraY = this.targetY;
                  if(this.waitFrames <= 0) {
                     if(this.dragActive) {
                        this.gameState = 5;
                     } else {
                        this.gameState = 1;
                     }

                     Resources.renderer.delayFrames = 64;
                     Resources.renderer.setDelay(60);
                     this.moving = false;
                  }
               }
            }
         } else if(this.dragging) {
            // On the dragging path waitFrames is a delay: the move waits that many frames before it
            // starts.
            if(this.waitFrames > 0) {
               --this.waitFrames;
            } else {
               if(!this.nearTarget) {
                  if(this.curX < this.targetX) {
                     this.velX += this.stepDxFix >> 3;
                     if(this.velX > this.stepDxFix) {
                        this.velX = this.stepDxFix;
                     }
                  }

                  if(this.curX > this.targetX) {
                     this.velX -= this.stepDxFix >> 3;
                     if(this.velX < -this.stepDxFix) {
                        this.velX = -this.stepDxFix;
                     }
                  }

                  if(this.curY < this.targetY) {
                     this.velY += this.stepDyFix >> 3;
                     if(this.velY > this.stepDyFix) {
                        this.velY = this.stepDyFix;
                     }
                  }

                  if(this.curY > this.targetY) {
                     this.velY -= this.stepDyFix >> 3;
                     if(this.velY < -this.stepDyFix) {
                        this.velY = -this.stepDyFix;
                     }
                  }

                  this.fixedX += this.velX;
                  this.fixedY += this.velY;
               } else if(Math.abs(this.curX - this.targetX) > 8 && Math.abs(this.curY - this.targetY) > 8) {
                  if(this.curX < this.targetX) {
                     this.fixedX += 196608;
                  }

                  if(this.curX > this.targetX) {
                     this.fixedX -= 196608;
                  }

                  if(this.curY < this.targetY) {
                     this.fixedY += 196608;
                  }

                  if(this.curY > this.targetY) {
                     this.fixedY -= 196608;
                  }
               } else {
                  if(this.curX < this.targetX) {
                     this.fixedX += 65536;
                  }

                  if(this.curX > this.targetX) {
                     this.fixedX -= 65536;
                  }

                  if(this.curY < this.targetY) {
                     this.fixedY += 65536;
                  }

                  if(this.curY > this.targetY) {
                     this.fixedY -= 65536;
                  }
               }

               this.curX = this.fixedX >> 16;
               this.curY = this.fixedY >> 16;
               this.cameraX = this.curX;
               this.cameraY = this.curY;
               this.distSq = (this.curX - this.targetX) * (this.curX - this.targetX) + (this.curY - this.targetY) * (this.curY - this.targetY);
               if(this.distSq <= this.arriveDist) {
                  if(!this.nearTarget) {
                     this.nearTarget = true;
                  } else if(this.targetX == this.curX && this.targetY == this.curY) {
                     if(this.dragActive) {
                        this.gameState = 5;
                     } else {
                        this.gameState = 1;
                     }

                     this.dragging = false;
                     Resources.renderer.delayFrames = 64;
                     Resources.renderer.setDelay(60);
                     this.moving = false;
                     this.dragging = false;
                  }
               }
            }
         }

         Resources.renderer.tickCamera();
         break;
      // Pinned camera. It centres on the renderer's target for the tile: always when fixedTarget
      // is false, and only once ready is set when it is true. The forward key opens the main menu.
      case 4:
         Renderer.lockCamera = false;
         if(!this.fixedTarget) {
            try {
               this.cameraX = Resources.renderer.getTargetX(this.targetTileX, this.targetTileY) - (screenWidth >> 1);
               this.cameraY = Resources.renderer.getTargetY(this.targetTileX, this.targetTileY) - (screenHeight >> 1);
            } catch (Exception e) {
            }
         } else if(this.ready) {
            try {
               this.cameraX = Resources.renderer.getTargetX(this.targetTileX, this.targetTileY) - (screenWidth >> 1);
               this.cameraY = Resources.renderer.getTargetY(this.targetTileX, this.targetTileY) - (screenHeight >> 1);
            } catch (Exception e) {
            }
         }

         Resources.renderer.tickCamera();
         if(Resources.consumeForwardKey()) {
            Resources.menu.openMainMenu(this.ready);
         }
         break;
      // Follows the effect position.
      case 5:
         Renderer.lockCamera = false;
         this.cameraX = Resources.effects.getX() - (screenWidth >> 1);
         this.cameraY = Resources.effects.getY() - (screenHeight >> 1);
         Resources.renderer.tickCamera();
      }

      // These run every frame, in every state, after the camera update.
      Resources.optionsScreen.update(128);
      Resources.effects.tickEffects();
      this.updateParticles();
      Resources.teamManager.updatePanel();
      this.moveEntities();
      Resources.worldState.tick();
   }

   /**
    * Draws one frame from the camera that updateCamera left: backdrop, entities 0..7, terrain,
    * effects, state overlays and world step, explosions, particles, entities 8..15, water, the HUD
    * for the orientation, the state 4 prompts and the panel. Any exception ends the frame
    * silently.
    */
   public final void paintFrame(Graphics graphics) {
      try {
         // Passes the view centre to spriteLoader before anything reads its view.
         Resources.spriteLoader.updateCamera(this.cameraX + (screenWidth >> 1), this.cameraY + (screenHeight >> 1));
         this.drawBackgroundLayers(graphics);
         this.drawFrontEntities(graphics);
         this.drawScene(graphics);

         try {
            Resources.effects.drawEffects();
         } catch (Exception e) {
         }

         switch(this.gameState) {
         // State 2 falls through to 0 and 1. render runs, the cursor block is skipped by its own
         // state check, and stepWorld runs in every state.
         case 2:
            Resources.teamManager.render();
         case 0:
            if(this.gameState == 0) {
               if(BattleController.nextPhase == 13) {
                  try {
                     // For nextPhase 13, the cursor pulses green only over an all-empty tile (type
                     // 0) that renderer.isFree accepts. Anything else, including a tile lookup
                     // past the grid, pulses red.
                     if((terrainLayers[1][Resources.spriteLoader.getFocusX() >> 5][Resources.spriteLoader.getFocusY() >> 5] >> 8 & 15) == 0) {
                        if(Resources.renderer.isFree(Resources.spriteLoader.getFocusX(), Resources.spriteLoader.getFocusY(), 9216)) {
                           Resources.spriteLoader.drawPulse(16, 8, 65280);
                        } else {
                           Resources.spriteLoader.drawPulse(16, 8, 16711680);
                        }
                     } else {
                        Resources.spriteLoader.drawPulse(16, 8, 16711680);
                     }
                  } catch (Exception e) {
                     Resources.spriteLoader.drawPulse(16, 8, 16711680);
                  }
               } else if(!Resources.teamManager.isBlocked(Resources.spriteLoader.getFocusX(), Resources.spriteLoader.getFocusY())) {
                  if(BattleController.nextPhase != 5 && BattleController.nextPhase != 11) {
                     Resources.spriteLoader.drawPulse(16, 8, 65280);
                  } else {
                     // For phases 5 and 11, the column above the focus must be clear. probeY
                     // climbs until it meets a blocked point or passes the top; reaching y below 1
                     // counts as clear and pulses green.
                     this.probeY = Resources.spriteLoader.getFocusY();

                     while(!Resources.teamManager.isBlocked(Resources.spriteLoader.getFocusX(), this.probeY) && this.probeY >= 0) {
                        --this.probeY;
                     }

                     if(this.probeY < 1) {
                        Resources.spriteLoader.drawPulse(16, 8, 65280);
                     } else {
                        Resources.spriteLoader.drawPulse(16, 8, 16711680);
                     }
                  }
               } else {
                  Resources.spriteLoader.drawPulse(16, 8, 16711680);
               }
            }
         case 1:
         case 3:
         case 5:
            Resources.renderer.stepWorld();
            break;
         case 4:
            Resources.renderer.stepWorld();
         }

         this.drawParticles();
         Resources.optionsScreen.draw(graphics, Resources.spriteLoader, 128, 0);
         this.drawBackEntities(graphics);
         switch(orientation) {
         case 0:
            // The water height on screen is cameraY + screenHeight − waterLevel. For example,
            // cameraY 300 in portrait gives 300 + 320 − 499 = 121 px filled from y 199. The 16 px
            // edge image sits above it, tiled every 64 px and scrolled by cameraX & 63.
            if(this.cameraY + screenHeight > waterLevel - 16) {
               graphics.setColor(50, 137, 251);
               graphics.fillRect(0, screenHeight - (this.cameraY + screenHeight - waterLevel), screenWidth, this.cameraY + screenHeight - waterLevel);

               for(waterTile = 0; waterTile < (screenWidth >> 6) + 2; ++waterTile) {
                  graphics.drawImage(this.waterEdgeImage, -(this.cameraX & 63) + 64 * waterTile, screenHeight - (this.cameraY + screenHeight - waterLevel) - 16, 20);
               }
            }

            this.drawRightHud(graphics);
            break;
         case 1:
            if(this.cameraY + screenHeight > waterLevel - 16) {
               graphics.setColor(50, 137, 251);
               // Same band rotated, so the fill spans x instead of y.
               graphics.fillRect(screenHeight - (this.cameraY + screenHeight - waterLevel), 0, this.cameraY + screenHeight - waterLevel, 320);

               for(waterTile = 0; waterTile < (screenWidth >> 6) + 2; ++waterTile) {
                  this.waterSprite.setTransform(4);
                  this.waterSprite.setPosition(screenHeight - (this.cameraY + screenHeight - waterLevel) - 16, -(this.cameraX & 63) + 64 * waterTile);
                  this.waterSprite.paint(graphics);
               }
            }

            this.drawTopHud(graphics);
            break;
         case 2:
            if(this.cameraY + screenHeight > waterLevel - 16) {
               graphics.setColor(50, 137, 251);
               // Orientation 2 mirrors the band, starting at x 0.
               graphics.fillRect(0, 0, this.cameraY + screenHeight - waterLevel, 320);

               for(waterTile = 0; waterTile < (screenWidth >> 6) + 2; ++waterTile) {
                  this.waterSprite.setTransform(7);
                  this.waterSprite.setPosition(this.cameraY + screenHeight - waterLevel, -(this.cameraX & 63) + 64 * waterTile);
                  this.waterSprite.paint(graphics);
               }
            }

            this.drawBottomHud(graphics);
         }

         // State 4 prompts. Text 50 shows while ready and the world is not complete, otherwise
         // text 42, and text 48 is added for a fixed target that is not yet ready. Anchor 17 is
         // TOP|HCENTER.
         if(this.gameState == 4) {
            try {
               if(this.ready && !Resources.worldState.isComplete()) {
                  Resources.fonts.drawShadowedText(graphics, 50, screenWidth >> 1, screenHeight >> 2, 17, Resources.gameFontGreen);
               } else {
                  Resources.fonts.drawShadowedText(graphics, 42, screenWidth >> 1, screenHeight >> 2, 17, Resources.gameFontGreen);
               }

               if(this.fixedTarget && !this.ready) {
                  Resources.fonts.drawShadowedText(graphics, 48, screenWidth >> 1, screenHeight >> 1, 17, Resources.gameFontGreen);
               }
            } catch (Exception e) {
            }

            switch(orientation) {
            case 0:
               // invertSoftKeys moves the label to the opposite corner. Anchors 36 and 40 are
               // BOTTOM|LEFT and BOTTOM|RIGHT.
               if(Resources.invertSoftKeys) {
                  Resources.fonts.drawShadowedText(graphics, 104, 2, screenHeight, 36, Resources.gameFontYellow);
               } else {
                  Resources.fonts.drawShadowedText(graphics, 104, screenWidth - 2, screenHeight, 40, Resources.gameFontYellow);
               }
               break;
            case 1:
            case 2:
               if(Resources.invertSoftKeys) {
                  Resources.fonts.drawShadowedText(graphics, 104, screenWidth - 2, screenHeight - 2, 40, Resources.gameFontYellow);
               } else {
                  Resources.fonts.drawShadowedText(graphics, 104, screenWidth - 2, 32, 40, Resources.gameFontYellow);
               }
            }
         }

         Resources.teamManager.drawPanel(graphics);
      } catch (Exception e) {
      }

   }

   /**
    * Portrait water band without the HUD, using the same formula as paintFrame.
    */
   public final void drawWaterLine(Graphics graphics) {
      if(this.cameraY + screenHeight > waterLevel - 16) {
         graphics.setColor(50, 137, 251);
         graphics.fillRect(0, screenHeight - (this.cameraY + screenHeight - waterLevel), screenWidth, this.cameraY + screenHeight - waterLevel);

         for(waterTile = 0; waterTile < (screenWidth >> 6) + 2; ++waterTile) {
            graphics.drawImage(this.waterEdgeImage, -(this.cameraX & 63) + 64 * waterTile, screenHeight - (this.cameraY + screenHeight - waterLevel) - 16, 20);
         }
      }

   }

   /**
    * For a point outside the view, stores the fixed-point angle from the focus toward it. A point
    * below y 640 also returns the camera to state 1.
    */
   public final void focusSpawn(int x, int y, int speed) {
      if(!Resources.spriteLoader.containsPoint(x, y)) {
         this.pendingAngle = SpriteRenderer.atan2Fixed(x - Resources.spriteLoader.getFocusX(), y - Resources.spriteLoader.getFocusY());
         if(y > 640) {
            this.gameState = 1;
         }
      }

   }

   /**
    * Runs until a drag starts. On the first frame that effect 1 exists, it starts the drag and
    * moves the camera to 128 px below the effect; until then it keeps following the spawn point
    * with a 16-frame delay.
    */
   public final void updateFrame() {
      if(!this.dragActive) {
         if(Resources.effects.hasEffect(1)) {
            this.dragActive = true;
            Resources.landscape.focusOn(Resources.effects.getX(), Resources.effects.getY() + 128, 1);
         } else {
            Resources.landscape.followTarget(Resources.renderer.getSpawnX(), Resources.renderer.getSpawnY(), 16);
         }

      }
   }

   /**
    * Ends a drag: the camera goes back to state 1, the renderer mode is set to 16, and the camera
    * follows the spawn point again.
    */
   public final void endDrag() {
      if(this.dragActive) {
         this.dragActive = false;
         this.gameState = 1;
         Resources.renderer.mode = 16;
         Resources.landscape.followTarget(Resources.renderer.getSpawnX(), Resources.renderer.getSpawnY(), 16);
      }

   }

   public final void drawBackdrop(Graphics graphics, int x) {
      graphics.drawImage(this.backdropImage, x, 0, 20);
   }

   /**
    * Parallax: backdropX = (imageWidth − screenWidth) · viewX / 1024, minus 4 and floored at 0.
    * For example, an image 480 wide in portrait at viewX 512 gives 240 · 512 / 1024 − 4 = 116.
    */
   public final void drawBackgroundLayers(Graphics graphics) {
      try {
         this.backdropX = (this.backdropImage.getWidth() - screenWidth << 6) * Resources.spriteLoader.getViewX() >> 16;
         this.backdropX -= 4;
         if(this.backdropX < 0) {
            this.backdropX = 0;
         }

         switch(orientation) {
         case 0:
            this.backdropSprite.setTransform(0);
            this.backdropSprite.setPosition(-this.backdropX, 0);
            this.backdropSprite.paint(graphics);
            break;
         case 1:
            // The rotated views paint the backdrop twice, the second copy one image width further
            // along. Orientation 2 does not use backdropX.
            this.backdropSprite.setTransform(4);
            this.backdropSprite.setPosition(0, -this.backdropX);
            this.backdropSprite.paint(graphics);
            this.backdropSprite.setPosition(0, -this.backdropX + this.backdropImage.getWidth());
            this.backdropSprite.paint(graphics);
            break;
         case 2:
            this.backdropSprite.setTransform(7);
            this.backdropSprite.setPosition(240 - this.backdropImage.getHeight(), 0);
            this.backdropSprite.paint(graphics);
            this.backdropSprite.setPosition(240 - this.backdropImage.getHeight(), this.backdropImage.getWidth());
            this.backdropSprite.paint(graphics);
         }
      } catch (Exception e) {
      }

   }

   /**
    * Computes the first quarter turn (1024 entries) by Taylor series and mirrors it: index 2047 −
    * i for π − θ, 2048 + i for π + θ and 4095 − i for 2π − θ. It must run once before any table
    * lookup.
    */
   public static final void initTrigTables() {
      for(trigIdx = 0; trigIdx < 1024; ++trigIdx) {
         cosTable[trigIdx] = cosFixed(trigAcc);
         sinTable[trigIdx] = sinFixed(trigAcc);
         cosTable[2047 - trigIdx] = -cosTable[trigIdx];
         sinTable[2047 - trigIdx] = sinTable[trigIdx];
         cosTable[2048 + trigIdx] = -cosTable[trigIdx];
         sinTable[2048 + trigIdx] = -sinTable[trigIdx];
         cosTable[4095 - trigIdx] = cosTable[trigIdx];
         sinTable[4095 - trigIdx] = -sinTable[trigIdx];
         trigAcc += trigStep;
      }

   }

   // Taylor series in 8.24 fixed point, returned as 16.16
   private static int sinFixed(long value) {
      // Sums x − x³/3! + x⁵/5! … up to x¹¹ with alternating signs. Each power is computed in 8.24
      // by powFixed.
      termPower = 3L;
      termSign = -1L;
      termResult = value;

      for(termIdx = 0; termIdx < trigTerms; ++termIdx) {
         termResult += termSign * (powFixed(value, termPower) / factorial(termPower));
         termPower += 2L;
         termSign *= -1L;
      }

      return (int)(termResult >> 8);
   }

   /**
    * Same series for cosine, starting from 1.0 (16777215 in 8.24) with powers x² to x¹⁰. The >> 8
    * turns 8.24 into 16.16, so cos 0 gives 65535.
    */
   private static int cosFixed(long value) {
      termPower = 2L;
      termSign = -1L;
      termResult = 16777215L;

      for(termIdx = 0; termIdx < trigTerms; ++termIdx) {
         termResult += termSign * (powFixed(value, termPower) / factorial(termPower));
         termPower += 2L;
         termSign *= -1L;
      }

      return (int)(termResult >> 8);
   }

   /**
    * Plain integer n!, multiplying n, n − 1, … down to 1. 11! = 39916800 fits easily in a long.
    */
   private static long factorial(long value) {
      factBase = value;
      accum = 1L;

      for(powIdx = 0; powIdx < value; ++powIdx) {
         accum *= factBase;
         --factBase;
      }

      return accum;
   }

   /**
    * Raises base to exponent in 8.24, rescaling by >> 24 after each multiply. An exponent of 1
    * returns base unchanged.
    */
   private static long powFixed(long base, long exponent) {
      accum = base;
      if(exponent > 1L) {
         for(powIdx = 1; powIdx < exponent; ++powIdx) {
            accum = accum * base >> 24;
         }
      }

      return accum;
   }

   /**
    * Respawns entity index just outside the view. On one branch it goes to the top or bottom edge
    * at a random x, the top when a second draw exceeds 75. On the other it goes left or right of
    * the focus at a random y. Its speeds scale with its group factor: x follows the current wind,
    * and y moves downward by 3 to 5 units.
    */
   public final void spawnEntity(int index) {
      if(Resources.nextRandom(100) > 50) {
         if(Resources.nextRandom(100) > 75) {
            this.entities[index][1] = Resources.spriteLoader.getViewY() - 16 << 16;
            this.entities[index][0] = Resources.spriteLoader.getViewX() + (Resources.nextRandom(screenWidth + 32) - 16) << 16;
         } else {
            this.entities[index][1] = Resources.spriteLoader.getViewY() + screenHeight + 16 << 16;
            this.entities[index][0] = Resources.spriteLoader.getViewX() + (Resources.nextRandom(screenWidth + 32) - 16) << 16;
         }
      } else {
         if(Resources.nextRandom(100) > 50) {
            this.entities[index][0] = Resources.spriteLoader.getFocusX() + (screenWidth >> 1) + 16 << 16;
         } else {
            this.entities[index][0] = Resources.spriteLoader.getFocusX() - (screenWidth >> 1) - 16 << 16;
         }

         this.entities[index][1] = Resources.spriteLoader.getViewY() + Resources.nextRandom(screenHeight) << 16;
      }

      this.entities[index][6] = 2;
      this.entities[index][7] = Resources.nextRandom(16);
      // For example, wind 100 with factor 21845 gives 100 · 21845 >> 4 = 136531, about 2.1 px per
      // frame.
      this.entities[index][2] = Resources.landscape.getWind() * speedScales[index >> 2] >> 4;
      this.entities[index][3] = (3 + Resources.nextRandom(3)) * speedScales[index >> 2] >> 1;
   }

   public final void spawnAllEntities() {
      for(this.entityIdx = 0; this.entityIdx < this.entities.length; ++this.entityIdx) {
         this.spawnEntity(this.entityIdx);
      }

   }

   /**
    * Moves each entity by its velocity. The horizontal speed is recomputed from the wind every
    * frame.
    */
   public final void moveEntities() {
      for(this.entityIdx = 0; this.entityIdx < this.entities.length; ++this.entityIdx) {
         --this.entities[this.entityIdx][6];
         this.entities[this.entityIdx][2] = Resources.landscape.getWind() * speedScales[this.entityIdx >> 2] >> 4;
         // Every 8..15 frames, an entity more than 16 px outside the view is respawned at an edge.
         if(this.entities[this.entityIdx][6] < 0) {
            if(!Resources.spriteLoader.containsPointWithMargin(this.entities[this.entityIdx][0] >> 16, this.entities[this.entityIdx][1] >> 16, 16)) {
               this.spawnEntity(this.entityIdx);
            }

            this.entities[this.entityIdx][6] = 8 + Resources.nextRandom(8);
         }

         this.entities[this.entityIdx][0] += this.entities[this.entityIdx][2];
         this.entities[this.entityIdx][1] += this.entities[this.entityIdx][3];
      }

   }

   /**
    * Paints entities 0..7 with the sheet selected by lastLevelIndex and the group index >> 2,
    * advancing each animation counter. paintFrame calls this before the terrain.
    */
   public final void drawFrontEntities(Graphics graphics) {
      try {
         graphics.setClip(0, 0, 240, 320);

         for(this.entityIdx = 0; this.entityIdx < this.entities.length >> 1; ++this.entityIdx) {
            Resources.spriteLoader.drawSpriteFrame(Resources.particleSprites[lastLevelIndex][this.entityIdx >> 2], this.entities[this.entityIdx][0] >> 16, this.entities[this.entityIdx][1] >> 16, this.entities[this.entityIdx][7] >> 2, 0);
            this.entities[this.entityIdx][7] = this.entities[this.entityIdx][7] + 1 & 15;
         }
      } catch (Exception e) {
      }

   }

   /**
    * Paints entities 8..15. paintFrame calls this after the terrain, the explosions and the
    * particles.
    */
   public final void drawBackEntities(Graphics graphics) {
      try {
         graphics.setClip(0, 0, 240, 320);

         for(this.entityIdx = this.entities.length >> 1; this.entityIdx < this.entities.length; ++this.entityIdx) {
            Resources.spriteLoader.drawSpriteFrame(Resources.particleSprites[lastLevelIndex][this.entityIdx >> 2], this.entities[this.entityIdx][0] >> 16, this.entities[this.entityIdx][1] >> 16, this.entities[this.entityIdx][7] >> 2, 0);
            this.entities[this.entityIdx][7] = this.entities[this.entityIdx][7] + 1 & 15;
         }
      } catch (Exception e) {
      }

   }

}
