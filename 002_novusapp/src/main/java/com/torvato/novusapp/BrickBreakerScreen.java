/*
 * Runs a one-screen shooter in which a 6-by-5 formation marches side to side and steps down while
 * the player's ship at the bottom moves, fires upward and dodges shots dropped from the formation.
 * tick advances the game state once per step; paint draws the same arrays and also advances the
 * explosion frames, the wave flash and the pause-hint timer. start must run first: it resets score
 * and lives and calls nextWave, which rebuilds the grid each time the formation is cleared. Loop
 * counters such as row, col, shot and idx are shared fields reused by every method.
 */
package com.torvato.novusapp;

import javax.microedition.lcdui.Graphics;

public final class BrickBreakerScreen extends BaseScreen {
    // Grid structure: [column][row][0]=x, [column][row][1]=y, [column][row][2]=frame, [column][row][3]=state
    // States: 0=empty, 1=moving left, 2=moving right, 3/4=drawn with the jump sprites, 5=destroyed (flying off)
    // [column][row][4]=horizontal velocity, [column][row][5]=vertical velocity (with gravity)
    int[][][] brick = new int[6][5][8]; // 6 columns, 5 rows
    
    /**
     * Shared by the falling bricks and the falling ship, so changing it alters both arcs.
     */
    static int gravity = 4; // gravity acceleration for falling blocks
    int[][] enemyShots = new int[10][4]; // [shotIndex][0]=velocity, [1]=x, [2]=y
    int[][] playerShots = new int[10][4]; // [shotIndex][0]=velocity, [1]=x, [2]=y
    
    int playerX, playerY; // player position
    int frame;
    
    static int gridLeft = 32; // left edge of grid
    static int gridTop = 24; // top edge of grid
    static int brickX; // temporary x position for brick placement
    static int brickY; // temporary y position for brick placement
    static int rowHeight = 30; // vertical spacing between rows
    static int colWidth = 22; // horizontal spacing between columns
    
    int wave = 0; // current wave number
    /**
     * start overwrites this with 30 and nextWave takes 2 per wave down to a floor of 2, so wave 1
     * uses 28 and wave 2 uses 26.
     */
    int delay = 34; // difficulty timer - decreases each wave, controls enemy fire rate
    int score = 0;
    
    int col, row; // loop counters
    int shot; // shot counter
    
    boolean fromMap; // limits the game to three waves
    boolean gameOver = false;
    int overTimer; // game over transition timer (scrolling black bars)
    int flashTimer = 0; // wave number flash timer on new wave
    int launchCol = 0; // current column in launch sequence
    int launchRow = 0; // current row in launch sequence
    int animCol = 0; // column of the brick stepped by the formation march
    int animRow = 0; // row of the brick stepped by the formation march
    int offset; // animation offset calculation
    
    boolean anyActive = false; // true if any brick is active in the grid
    int activeCount; // count of active bricks
    
    int brickType = 3; // sprite set index for the bricks
    int shipType = 0; // sprite set index for the player ship
    
    /**
     * Negative means the player may fire; firing sets 16 and the same tick counts it down, so the
     * next shot can come 17 ticks later.
     */
    int fireCooldown = -1; // cooldown before player can fire again
    /**
     * -1 means an enemy shot is due; after a shot it restarts from delay, which gives one shot
     * every delay + 2 ticks when the chosen column has a brick.
     */
    int dropCountdown = -1; // countdown for enemy shot timing
    int dropCol; // column where enemy shot originates
    int dropRow; // row where enemy shot originates
    int lives = 3;
    int animVelX; // player death animation velocity x
    int animVelY; // player death animation velocity y
    int animX; // player death animation position x
    int animY; // player death animation position y
    int animFrame; // player death animation frame
    
    int launchDelay = 30; // delay before blocks start launching
    boolean launching = true; // true during initial block launch
    
    int idx;
    int blinkTimer = -1; // timer for the blinking pause hint
    long lastBlinkMs = 0;
    boolean lifeLost = false;
    boolean sweepDone = true; // true while the formation is not marching yet
    boolean hitThisTick = false; // set when the player is hit by the current enemy shot
    int[][] explosions = new int[16][4]; // [index][0]=x, [index][1]=y, [index][2]=frame (-1 = free slot)

    /**
     * blinkTimer 192 keeps the pause hint solid for about its first 160 paints before it starts
     * blinking.
     */
    public final void start(boolean fromMap) {
        this.fromMap = fromMap;
        wave = 0;
        delay = 30;
        score = 0;
        lives = 3;
        playerX = 120;
        playerY = 314;
        lifeLost = false;
        launching = true;
        launchDelay = 30;
        gameOver = false;
        sweepDone = true;
        Resources.optionsScreen.reset();
        nextWave();
        blinkTimer = 192;
        lastBlinkMs = System.currentTimeMillis();
    }

    public final void nextWave() {
        // Checked on every wave, not only in start, so assets that were unloaded are loaded again
        // before play continues.
        if (!Display.assetsLoaded) {
            Resources.landscape.loadAssets();
        }
        wave++;
        // paint counts this down, flashing the wave number for 24 paints.
        flashTimer = 24;
        
        // A map game ends as wave 4 begins, but the wave 4 grid is still built below.
        if (fromMap && wave > 3) {
            gameOver = true;
            overTimer = 0;
        }
        if (delay > 2) {
            delay -= 2;
        }
        
        // Without this, paint would keep animating the previous wave's explosions over the new
        // grid.
        clearExplosions();
        // Initialize grid
        row = 0;
        while (row < 5) {
            col = 0;
            while (col < 6) {
                // State 0 keeps each cell hidden and inert until advanceLaunch turns it on;
                // positions run from x 32 to 142 in 22-pixel steps and from y 24 to 144 in
                // 30-pixel steps.
                brick[col][row][3] = 0;
                brickX = gridLeft + col * colWidth;
                brickY = gridTop + row * rowHeight;
                brick[col][row][0] = brickX;
                brick[col][row][1] = brickY;
                brick[col][row][2] = 0;
                col++;
            }
            row++;
        }
        clearShots();
        Resources.optionsScreen.reset();
    }

    /**
     * While launchDelay counts down, the cursor is held at the first cell; after that, each call
     * turns one cell on in row-major order, so the grid fills over 30 ticks after a 30-tick wait.
     * Setting the last cell clears sweepDone so the march can start, and clears launching so no
     * further calls are made.
     */
    public final void advanceLaunch() {
        if (launchDelay > 0) {
            launchDelay--;
            launchCol = 0;
            launchRow = 0;
        } else {
            try {
                brick[launchCol][launchRow][3] = 1;
                launchCol++;
                if (launchCol >= 6) {
                    launchCol = 0;
                    launchRow++;
                    if (launchRow >= 5) {
                        sweepDone = false;
                        launching = false;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * A zero velocity is what marks a slot free throughout this class; x and y are zeroed as well.
     */
    public final void clearShots() {
        shot = 0;
        while (shot < 10) {
            enemyShots[shot][0] = 0;
            enemyShots[shot][1] = 0;
            enemyShots[shot][2] = 0;
            playerShots[shot][0] = 0;
            playerShots[shot][1] = 0;
            playerShots[shot][2] = 0;
            shot++;
        }
    }

    public final void tick() {
        // Handle menu input
        if (!gameOver && (Resources.consumeLeftSoftKey() || Resources.hidden)) {
            Resources.menu.openPauseMenu(false);
        }
        
        // Once the game is over, only overTimer advances here; paint uses it to grow the black
        // curtain.
        if (gameOver) {
            if (Resources.consumeForwardKey()) {
                Resources.menu.openSelectMenu(fromMap);
            }
            overTimer++;
        } else {
            // Counts 0..3. paint uses frame >> 1, so ship sprites alternate between frames 0 and
            // 1 every two ticks.
            frame = frame + 1 & 3;
            
            // Launch initial blocks
            if (launching) {
                advanceLaunch();
            }
            
            // Handle player death animation
            if (lifeLost) {
                animVelY += gravity;
                animX += animVelX;
                animY += animVelY;
                animFrame++;
                if (animFrame > 17) {
                    animFrame = 0; // reset frame animation for death
                }
                if (animY > 320) {
                    lifeLost = false;
                    clearShots();
                }
            } else {
                // Formation march: one brick is stepped per tick
                if (!sweepDone) {
                    // States other than 1 and 2 are not moved by the march.
                    switch (brick[animCol][animRow][3]) {
                        case 1:
                            // Moving left - at the left edge drop down and turn right
                            brick[animCol][animRow][0] -= 4;
                            // At x 16 the step is undone and every left-moving brick is lined up
                            // 22 pixels per column from this one, x = 16 + (col - animCol) * 22;
                            // with animCol 1, the brick in column 3 goes to 60. All of them drop 8
                            // pixels and turn right, and any brick that passes y 296 ends the
                            // game.
                            if (brick[animCol][animRow][0] <= 16) {
                                brick[animCol][animRow][0] += 4;
                                offset = animCol * colWidth;
                                
                                row = 0;
                                while (row < 5) {
                                    col = 0;
                                    while (col < 6) {
                                        if (brick[col][row][3] == 1) {
                                            brick[col][row][3] = 2;
                                            brick[col][row][0] = 16 - offset + col * colWidth;
                                            brick[col][row][1] += 8;
                                            if (brick[col][row][1] > 296) {
                                                gameOver = true;
                                                overTimer = 0;
                                            }
                                        }
                                        col++;
                                    }
                                    row++;
                                }
                            }
                            // Walking frame cycles 0, 1, 2.
                            brick[animCol][animRow][2]++;
                            if (brick[animCol][animRow][2] > 2) {
                                brick[animCol][animRow][2] = 0;
                            }
                            break;
                        case 2:
                            // Moving right - at the right edge drop down and turn left
                            brick[animCol][animRow][0] += 4;
                            // Mirror of the left edge: x becomes 224 + (col - animCol) * 22, so
                            // with animCol 5 the brick in column 4 lands at 202.
                            if (brick[animCol][animRow][0] >= 224) {
                                brick[animCol][animRow][0] -= 4;
                                offset = (6 - animCol) * colWidth;
                                
                                row = 0;
                                while (row < 5) {
                                    col = 0;
                                    while (col < 6) {
                                        if (brick[col][row][3] == 2) {
                                            brick[col][row][3] = 1;
                                            brick[col][row][0] = 224 + offset - (6 - col) * colWidth;
                                            brick[col][row][1] += 8;
                                            if (brick[col][row][1] > 296) {
                                                gameOver = true;
                                                overTimer = 0;
                                            }
                                        }
                                        col++;
                                    }
                                    row++;
                                }
                            }
                            brick[animCol][animRow][2]++;
                            if (brick[animCol][animRow][2] > 2) {
                                brick[animCol][animRow][2] = 0;
                            }
                            break;
                    }
                    
                    // Falling state-5 bricks still count as active, so the next wave waits until
                    // the last hit brick has dropped off the bottom.
                    anyActive = false;
                    activeCount = 0;
                    row = 0;
                    while (row < 5) {
                        col = 0;
                        while (col < 6) {
                            if (brick[col][row][3] != 0) {
                                anyActive = true;
                                activeCount++;
                            }
                            col++;
                        }
                        row++;
                    }
                    
                    // Advances the cursor in row-major order, wrapping from the last cell to the
                    // first and skipping empty cells. The skip loop ends because anyActive proves
                    // that a non-empty cell exists. It can stop on a falling brick, which the
                    // switch above leaves alone for that tick.
                    if (anyActive) {
                        animCol++;
                        if (animCol >= 6) {
                            animCol = 0;
                            animRow++;
                            if (animRow >= 5) {
                                animRow = 0;
                            }
                        }
                        while (brick[animCol][animRow][3] == 0) {
                            animCol++;
                            if (animCol >= 6) {
                                animCol = 0;
                                animRow++;
                                if (animRow >= 5) {
                                    animRow = 0;
                                }
                            }
                        }
                    } else {
                        // A cleared grid starts a new wave and replays the launch with its 30-tick
                        // wait; sweepDone pauses the march until the launch finishes.
                        nextWave();
                        launching = true;
                        launchDelay = 30;
                        sweepDone = true;
                    }
                }
                
                // Update destroyed blocks (state 5) - falling with gravity
                row = 0;
                while (row < 5) {
                    col = 0;
                    while (col < 6) {
                        switch (brick[col][row][3]) {
                            case 5:
                                brick[col][row][5] -= gravity;
                                brick[col][row][0] -= brick[col][row][4];
                                brick[col][row][1] -= brick[col][row][5];
                                brick[col][row][2]++;
                                if (brick[col][row][2] >= 17) {
                                    brick[col][row][2] = 0;
                                }
                                if (brick[col][row][1] > 344) {
                                    brick[col][row][3] = 0;
                                }
                                break;
                        }
                        col++;
                    }
                    row++;
                }
                
                // Update shots
                shot = 0;
                // Player shots move 8 pixels up and free their slot above y 0; enemy shots move 4
                // down and free their slot below y 320.
                while (shot < 10) {
                    if (playerShots[shot][0] != 0) {
                        playerShots[shot][2] += playerShots[shot][0];
                        if (playerShots[shot][2] < 0) {
                            playerShots[shot][0] = 0;
                        }
                    }
                    if (enemyShots[shot][0] != 0) {
                        enemyShots[shot][2] += enemyShots[shot][0];
                        if (enemyShots[shot][2] > 320) {
                            enemyShots[shot][0] = 0;
                        }
                    }
                    shot++;
                }
                
                // Collision detection: player shots vs bricks and player
                shot = 0;
                while (shot < 10) {
                    if (playerShots[shot][0] != 0) {
                        row = 0;
                        while (row < 5) {
                            col = 0;
                            while (col < 6) {
                                // A hit needs the shot within 15 pixels of a marching brick on
                                // both axes; zeroing the shot's velocity at once stops the same
                                // shot from also destroying a later brick in this scan.
                                if ((brick[col][row][3] == 1 || brick[col][row][3] == 2) && 
                                    playerShots[shot][0] != 0 &&
                                    Math.abs(playerShots[shot][1] - brick[col][row][0]) < 16 && 
                                    Math.abs(playerShots[shot][2] - brick[col][row][1]) < 16) {
                                    brick[col][row][3] = 5;
                                    // The brick flies off with vertical speed 20 and a random
                                    // sideways speed.
                                    brick[col][row][4] = Resources.nextRandom(10) - 5;
                                    brick[col][row][5] = 20;
                                    // Lower rows score more: row 0 gives 15 and row 4 gives 75.
                                    score += (row + 1) * 15;
                                    addExplosion(brick[col][row][0], brick[col][row][1]);
                                    playerShots[shot][0] = 0;
                                }
                                col++;
                            }
                            row++;
                        }
                    }
                    
                    // Enemy shots vs player
                    hitThisTick = false;
                    // Uses the same 15-pixel box against the ship; the shot is spent, and the fall
                    // starts 16 pixels above the ship.
                    if (enemyShots[shot][0] != 0 && 
                        Math.abs(enemyShots[shot][1] - playerX) < 16 && 
                        Math.abs(enemyShots[shot][2] - playerY) < 16) {
                        addExplosion(enemyShots[shot][1], enemyShots[shot][2]);
                        enemyShots[shot][0] = 0;
                        if (!hitThisTick) {
                            lifeLost = true;
                            hitThisTick = true;
                            lives--;
                            animVelX = Resources.nextRandom(16) - 8;
                            animVelY = -25;
                            animX = playerX;
                            animY = playerY - 16;
                            animFrame = 0; // reset frame animation for death
                            if (lives < 1) {
                                overTimer = 0;
                                gameOver = true;
                            }
                        }
                    }
                    shot++;
                }
                
                // Spawn enemy shot from the lowest active brick of a random column
                if (dropCountdown < 0) {
                    dropCol = Resources.nextRandom(6);
                    dropRow = 4;
                    while (dropRow >= 0) {
                        if (brick[dropCol][dropRow][3] != 0) {
                            addEnemyShot(brick[dropCol][dropRow][0], brick[dropCol][dropRow][1] + 6);
                            dropCountdown = delay;
                            // Returning here ends the tick early, so on a firing tick the player
                            // cannot move or shoot and fireCooldown is not counted down.
                            // addEnemyShot also resets the shared shot counter, which nothing
                            // after this point in the tick uses.
                            return;
                        }
                        dropRow--;
                    }
                } else {
                    dropCountdown--;
                }
                
                // Player controls
                Resources.optionsScreen.update(512);
                
                if (!lifeLost) {
                    // The ship moves 4 pixels per tick and stays within x 0 to 240.
                    if (Resources.keyLeft) {
                        playerX -= 4;
                        if (playerX < 0) {
                            playerX = 0;
                        }
                    }
                    
                    if (Resources.keyRight) {
                        playerX += 4;
                        if (playerX > 240) {
                            playerX = 240;
                        }
                    }
                    
                    // New shots start at y 304, 10 pixels above the ship's y of 314.
                    if (Resources.keyFire && fireCooldown < 0) {
                        addPlayerShot(playerX, 304);
                        fireCooldown = 16;
                    }
                }
                
                // Update fire cooldown
                if (fireCooldown >= 0) {
                    fireCooldown--;
                }
            }
        }
    }

    public final void paint(Graphics graphics) {
        // Sets these display values on every paint to match the fixed 240 by 320 coordinates used
        // throughout this class.
        Display.orientation = 0;
        Display.screenWidth = 240;
        Display.screenHeight = 320;
        graphics.setClip(0, 0, 240, 320);
        Resources.spriteLoader.updateCamera(120, 160);
        Resources.landscape.drawBackdrop(graphics, 0);
        
        // Explosions are painted first, so bricks, shots and the ship appear over them.
        drawExplosions(graphics);
        
        // Draw all bricks
        row = 0;
        while (row < 5) {
            col = 0;
            while (col < 6) {
                switch (brick[col][row][3]) {
                    // The last argument splits by direction, 1 for left movers and 0 for right
                    // movers; states 3 and 4 use the same split with the jump sprites.
                    case 1:
                        Resources.spriteLoader.drawSpriteTo(graphics, Resources.moveSprites[brickType], 
                            brick[col][row][0], brick[col][row][1], brick[col][row][2], 1);
                        break;
                    case 2:
                        Resources.spriteLoader.drawSpriteTo(graphics, Resources.moveSprites[brickType], 
                            brick[col][row][0], brick[col][row][1], brick[col][row][2], 0);
                        break;
                    case 3:
                        Resources.spriteLoader.drawSpriteTo(graphics, Resources.jumpSprites[brickType], 
                            brick[col][row][0], brick[col][row][1], brick[col][row][2], 1);
                        break;
                    case 4:
                        Resources.spriteLoader.drawSpriteTo(graphics, Resources.jumpSprites[brickType], 
                            brick[col][row][0], brick[col][row][1], brick[col][row][2], 0);
                        break;
                    case 5:
                        Resources.spriteLoader.drawSpriteTo(graphics, Resources.bigHitSprites[brickType], 
                            brick[col][row][0], brick[col][row][1], brick[col][row][2], 0);
                        break;
                }
                col++;
            }
            row++;
        }
        
        Resources.optionsScreen.draw(graphics, Resources.spriteLoader, 512, 0);
        
        // Draw shots
        shot = 0;
        while (shot < 10) {
            // Each shot draws a jittered flame 8 pixels behind its direction of travel, then the
            // shot sprite, then a burst effect at its position.
            if (enemyShots[shot][0] != 0) {
                Resources.spriteLoader.drawSpriteTo(graphics, Resources.rocketFlameSprite, 
                    enemyShots[shot][1], enemyShots[shot][2] - 8 + (Resources.nextRandom(4) - 2), 8, 0);
                Resources.spriteLoader.drawSpriteTo(graphics, Resources.impactFragSprite, 
                    enemyShots[shot][1], enemyShots[shot][2], 8, 0);
                Display.fireBurst(enemyShots[shot][1], enemyShots[shot][2]);
            }
            
            if (playerShots[shot][0] != 0) {
                Resources.spriteLoader.drawSpriteTo(graphics, Resources.rocketFlameSprite, 
                    playerShots[shot][1] - 1, playerShots[shot][2] + 8 - (Resources.nextRandom(4) - 2), 0, 0);
                Resources.spriteLoader.drawSpriteTo(graphics, Resources.impactFragSprite, 
                    playerShots[shot][1], playerShots[shot][2], 0, 0);
                Display.fireBurst(playerShots[shot][1], playerShots[shot][2]);
            }
            shot++;
        }
        
        // Draw player ship
        if (!lifeLost) {
            Resources.spriteLoader.drawSpriteTo(graphics, Resources.moveSprites[shipType], playerX - 5, playerY - 10, frame >> 1, 0);
        }
        
        // Drawn at the player position in every state, including during the fall.
        Resources.spriteLoader.drawSpriteTo(graphics, Resources.saucerSprite, playerX, playerY, frame >> 1, 0);
        
        if (lifeLost) {
            Resources.spriteLoader.drawSpriteTo(graphics, Resources.bigHitSprites[shipType], animX, animY, animFrame, 0);
        }
        
        // Draw UI
        Resources.fonts.drawShadowedText(SpriteRenderer.graphics, 54, 2, 16, 20, Resources.gameFontGreen);
        Resources.spriteLoader.drawNumber(score, 24, 40, Resources.gameFontGreen);
        Resources.fonts.drawShadowedText(SpriteRenderer.graphics, 55, 240, 16, 24, Resources.gameFontGreen);
        Resources.spriteLoader.drawNumber(lives, 240 - (Resources.fonts.measureWidth(55) >> 1), 40, Resources.gameFontGreen);
        
        // This timer is counted down here in paint, not in tick; bit 1 shows the wave number on
        // two of every four paints, so 24 paints give six flashes.
        if (flashTimer > 0) {
            if ((flashTimer & 2) > 0) {
                Resources.fonts.drawShadowedText(SpriteRenderer.graphics, 53, 120, 46, 17, Resources.gameFontGreen);
                Resources.spriteLoader.drawNumber(wave, 120, 70, Resources.gameFontGreen);
            }
            flashTimer--;
        }
        
        if (gameOver) {
            // The curtain grows 10 pixels per tick of overTimer and covers the 320-pixel screen at
            // 32; from then on the final score and soft keys are shown.
            if (overTimer < 32) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, overTimer * 10);
            } else {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                Resources.fonts.drawShadowedText(SpriteRenderer.graphics, 54, 120, 160, 17, Resources.gameFontGreen);
                Resources.spriteLoader.drawNumber(score, 120, 184, Resources.gameFontGreen);
                Resources.menu.drawSoftKeys(graphics, -1, 0);
            }
        }
        
        // Pause hint
        drawHint(graphics);
    }

    /**
     * Takes the first free slot with a downward speed of 4; when all ten slots are busy, no shot
     * is fired.
     */
    public final void addEnemyShot(int x, int y) {
        shot = 0;
        while (shot < 10) {
            if (enemyShots[shot][0] == 0) {
                enemyShots[shot][0] = 4;
                enemyShots[shot][1] = x;
                enemyShots[shot][2] = y;
                break;
            }
            shot++;
        }
    }

    /**
     * Same as addEnemyShot, but with speed -8 so the shot moves up.
     */
    public final void addPlayerShot(int x, int y) {
        shot = 0;
        while (shot < 10) {
            if (playerShots[shot][0] == 0) {
                playerShots[shot][0] = -8;
                playerShots[shot][1] = x;
                playerShots[shot][2] = y;
                break;
            }
            shot++;
        }
    }

    /**
     * -1 in [2] marks a slot free for addExplosion and drawExplosions.
     */
    public final void clearExplosions() {
        idx = 0;
        while (idx < explosions.length) {
            explosions[idx][2] = -1;
            idx++;
        }
    }

    /**
     * When all 16 slots are in use, the new explosion is not shown.
     */
    public final void addExplosion(int x, int y) {
        idx = 0;
        while (idx < explosions.length) {
            if (explosions[idx][2] < 0) {
                explosions[idx][0] = x;
                explosions[idx][1] = y;
                explosions[idx][2] = 0;
                break;
            }
            idx++;
        }
    }

    /**
     * Frames advance once per paint: the sprite goes 0, 1, 2, 2, 1, 0 drawn 32 pixels below the
     * stored y, then the slot frees. The Display effect fires once, on the second paint.
     */
    public final void drawExplosions(Graphics graphics) {
        try {
            idx = 0;
            while (idx < explosions.length) {
                if (explosions[idx][2] >= 0) {
                    if (explosions[idx][2] == 1) {
                        Display.explodeAt(explosions[idx][0], explosions[idx][1], 32);
                    }
                    if (explosions[idx][2] < 3) {
                        Resources.spriteLoader.drawSpriteTo(graphics, Resources.largeExplosionSprite, explosions[idx][0], explosions[idx][1] + 32, explosions[idx][2], 0);
                    } else {
                        Resources.spriteLoader.drawSpriteTo(graphics, Resources.largeExplosionSprite, explosions[idx][0], explosions[idx][1] + 32, 5 - explosions[idx][2], 0);
                    }
                    explosions[idx][2]++;
                    if (explosions[idx][2] > 5) {
                        explosions[idx][2] = -1;
                    }
                }
                idx++;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void drawHint(Graphics graphics) {
        if (!gameOver) {
            // A gap of more than a second between paints restarts the hint at 128, so it shows
            // again after painting has stopped for a while; lastBlinkMs is refreshed on every
            // call.
            if (System.currentTimeMillis() - lastBlinkMs > 1000) {
                blinkTimer = 128;
            }
            lastBlinkMs = System.currentTimeMillis();
            
            if (blinkTimer >= 0) {
                blinkTimer--;
                // Solid while above 32, then shown on two of every four paints until the timer
                // falls below 0; the box holds two red bars.
                if (blinkTimer > 32 || (blinkTimer & 0x2) != 0) {
                    Resources.teamManager.drawCell(graphics, 204, 284, 0, 0, 1);
                    graphics.setColor(0);
                    graphics.fillRect(206, 286, 24, 24);
                    graphics.setColor(255, 0, 0);
                    graphics.fillRect(210, 290, 5, 16);
                    graphics.fillRect(221, 290, 5, 16);
                }
            }
        }
    }
}
