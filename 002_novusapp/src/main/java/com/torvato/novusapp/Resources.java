/*
 * Runs the game's canvas: a thread requests a repaint about every 50 ms, and paint serves as both
 * the frame step and a state machine that moves through startup, loading, menu, landscape,
 * minigame and error screens. Shared game objects, sprite indices, key flags and sound players
 * live in static fields, so other classes read and write them directly through this class. Loading
 * is spread over frames: state 4 calls loadNextStep once per paint, and the same step counter
 * decides which logo or progress bar is drawn. Key callbacks only set boolean flags, which screens
 * poll each frame and, for soft keys, consume. The sound helpers wrap MMAPI players for a looping
 * theme and short effects.
 */
package com.torvato.novusapp;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Extends GameCanvas for drawing and key callbacks, and implements Runnable so the same instance
 * drives its own repaint thread; nearly all state is static, so a second instance would share it.
 */
public final class Resources extends GameCanvas implements Runnable {

    /**
     * When true (the default), consumeForwardKey reads the left soft key and consumeBackKey the
     * right one; false swaps them. consumeLeftSoftKey and consumeRightSoftKey ignore this setting.
     */
    public static boolean invertSoftKeys = true;
    /**
     * Sleep used by run instead of the 50 ms frame budget when a repaint request itself took 50 ms
     * or more.
     */
    public static int frameDelayMs = 60;
    /**
     * Clock time in ms from which paint measures the 240000 ms demo limit.
     */
    public static long demoStartTime = 0L;
    /**
     * Read from the Demo-Enabled application property when loading ends; a missing or unreadable
     * property leaves it false.
     */
    public static boolean demoEnabled = false;
    /**
     * Cleared when loading ends; paint enforces the time limit only while both this and
     * demoEnabled are true.
     */
    public static boolean demoActive = false;
    public static boolean paused = false;
    public static String pendingMessage;
    /**
     * Thread created by startGameThread that executes run.
     */
    public static Thread gameThread;
    // if running or not
    public static boolean running;
    public static OptionsScreen optionsScreen;
    public static Display landscape;
    public static TableDecoder tableDecoder;
    public static EffectManager effects;
    public static WorldState worldState;
    /**
     * Read and written on each paint; forced to 7 whenever errorCode is positive.
     */
    public static int gameState;
    public static SpriteRenderer spriteLoader;
    public static GameMenuScreen menu;
    public static Renderer renderer;
    public static BattleController teamManager;
    public static BannerPanel bannerPanel;
    public static BaseScreen[] minigames;
    public static SplashScreen splashScreen;
    public static int currentMinigame;
    /**
     * Full-screen background drawn at 0,0 behind the progress bar from load step 70 on; loaded in
     * step 3.
     */
    public static Image splashImage;
    /**
     * Loaded in step 2 from a file whose name ends in menu.menuIndex; its width (over 176 px or
     * not) picks the logo layout on the splash.
     */
    public static Image splashLogo;
    public static Image splashLogoTop;
    /**
     * Loaded when the startup menu finishes in state 6, shown during load steps 0 to 34 and 35 to
     * 69, then set to null when loading ends so they can be collected.
     */
    public static Image teamLogo;
    public static Image publisherLogo;
    /**
     * Reset to false on each landscape frame in state 2.
     */
    public static boolean skipPaint = false;
    /**
     * Any value above zero switches paint to the error screen (state 7) on the next frame; -1
     * means no error.
     */
    public static int errorCode = -1;
    /**
     * Its message is printed on the error screen whenever errorCode is positive.
     */
    public static Exception lastException;
    /**
     * Re-entrancy guard for paint: set at the start of a frame and cleared on both normal and
     * exception exit, so a paint that arrives while one is still running draws nothing.
     */
    static boolean painting = false;
    /**
     * Set by hideNotify when the canvas leaves the screen.
     */
    public static boolean hidden;
    /**
     * Bold small system font; also the fallback for drawOutlinedText when no font is passed.
     */
    public static Font defaultFont;
    /**
     * Shared generator behind nextRandom, seeded from the clock at class load.
     */
    static Random random;
    /**
     * Held-key flags: set in keyPressed, cleared in keyReleased and in showNotify. Screens poll
     * them each frame rather than receiving events.
     */
    static boolean keyLeft;
    static boolean keyRight;
    static boolean keyUp;
    static boolean keyDown;
    static boolean keyFire;
    static boolean key1;
    static boolean key7;
    static boolean key9;
    /**
     * Pending soft-key presses. At most one is true at a time: keyPressed sets one and clears the
     * other, keyReleased clears both, and each consume method clears the one it reports.
     */
    static boolean softKeyRight;
    static boolean softKeyLeft;
    /**
     * Game action of the last non-soft key pressed or released, as returned by getGameAction; soft
     * keys leave it unchanged.
     */
    static int lastGameAction;
    /**
     * Raw code of the most recent key press or release, soft keys included.
     */
    static int lastKeyCode;
    /**
     * Plain small proportional font.
     */
    public static Font titleFont;
    /**
     * Loop counter for drawOutlinedText, kept in a static field; it is 8 after each call.
     */
    public static int outlineIndex;
    /**
     * The eight one-pixel neighbour offsets, four diagonals then up, down, left and right, used to
     * draw text outlines.
     */
    private static int[][] outlineOffsets;
    public static InputStream soundStream;
    /**
     * Sprite fields hold the int indices returned by spriteLoader.loadSprite, not images; each
     * stays 0 until its load step runs.
     */
    static int arrowSpriteIndex;
    static int crosshairSpriteIndex;
    /**
     * Per-variant animation tables: slots 0 to 3 hold the four character variants loaded in steps
     * 4 to 35; slots 4 to 7 are allocated but not filled in this class, so they stay 0.
     */
    static int[] moveSprites;
    static int[] bigHitSprites;
    static int[] jumpSprites;
    static int[] deathSprites;
    static int[] rocketAimSprites;
    static int[] winSprites;
    static int[] timeFragSprites;
    static int[] unusedSprites;
    static int[] clusterFragSprites;
    static int[] unusedSprites2;
    static int[] robosheepSprites;
    static int[] teleportSprites;
    static int[] backflipSprites;
    static int[] unusedSprites3;
    static int[] laserRifleSprites;
    static int[] jetpackSprites;
    static int[] astroPunchSprites;
    static int[] excavatorSprites;
    static int ripSprite;
    static int largeExplosionSprite;
    static int impactFragSprite;
    static int rocketFlameSprite;
    static int timeFragFrames;
    static int spareSprite;
    static int robosheepFrames;
    static int atompackFrames;
    static int saucerSprite;
    static int wiiiIconSprite;
    static int thoughtBalloonSprite;
    static int thoughtIconsSprite;
    /**
     * Five rows of four particle sizes (2, 4, 6 and 8 px); rows 0 to 3 load from their own files
     * in steps 71 to 74 and row 4 reuses row 2.
     */
    static int[][] particleSprites;
    static int crateSprite;
    static int spareSprite2;
    static int oilDrumSprite;
    static int dropCrateFrames;
    static int healthSprite;
    /**
     * Indices of five coloured bitmap font sheets with 12x12 cells, all loaded in step 78.
     */
    static int gameFontGreen;
    static int gameFontRed;
    static int gameFontYellow;
    static int gameFontCyan;
    static int gameFontWhite;
    static int annelCrystalSprite;
    static int saucerPlatformSprite;
    static int fortressSprite;
    static int shieldGenSprite;
    static int airstrikeMissileSprite;
    static int spareSprite3;
    static int numberStripSprite;
    static int surrenderFlagSprite;
    static int reservedSprite;
    static int proxMineOffSprite;
    static int proxMineOnSprite;
    static int clusterFragFrames;
    static int bananaSprite;
    // variables for loading screen
    int loadStep = 0;
    /**
     * loadNextStep reports done once loadStep reaches this. Steps without a case still take one
     * frame each, so the last real step is 90 but loading lasts 100 frames.
     */
    int loadStepCount = 100;
    /**
     * Its language is set from menu.menuIndex in load step 79.
     */
    public static TextRenderer fonts;
    static String[] pendingNames;
    static String[] pendingTexts;
    static String[] pendingPaths;
    /**
     * Looping MIDI theme, created once by loadSounds; null until then, and hideNotify, resumeMusic
     * and stopMusic all check for null.
     */
    public static Player themePlayer;
    /**
     * Index of the effect last started by playSound; it starts at 0, so the first call may stop
     * player 0, which has no effect if that player is not playing.
     */
    public static int currentSoundIndex;
    /**
     * Twelve WAV effect players indexed by the sound number given to playSound; an entry stays
     * null if loadSounds failed before reaching it.
     */
    public static Player[] sfxPlayers;
    /**
     * Clock time of the last effect start, used for the 600 ms repeat guard in playSound.
     */
    private static long lastSoundStartTime;

    static {
        // Runs once at class load, so the shared manager and screen objects exist before paint or
        // any other class reads them through these static fields.
        Resources.optionsScreen = new OptionsScreen();
        Resources.landscape = new Display();
        Resources.tableDecoder = new TableDecoder();
        Resources.effects = new EffectManager();
        Resources.worldState = new WorldState();
        // The paint state starts at 5, which creates the screens and loads the first assets. paint
        // then moves through 6 (menu before loading), 4 (loading) and 1 (menu). 2 draws the
        // landscape, 3 runs minigames[currentMinigame], and 7 is the error screen.
        Resources.gameState = 5;
        Resources.spriteLoader = new SpriteRenderer();
        Resources.menu = new GameMenuScreen();
        Resources.renderer = new Renderer();
        Resources.teamManager = new BattleController();
        Resources.bannerPanel = new BannerPanel();
        // Four screens, created in paint state 5; currentMinigame picks one of them in state 3.
        Resources.minigames = new BaseScreen[4];
        Resources.splashScreen = new SplashScreen();
        // Face 0 is SYSTEM, style 1 BOLD, size 8 SMALL.
        Resources.defaultFont = Font.getFont(0, 1, 8);
        // Seeded from the clock, so each run gets a different sequence.
        Resources.random = new Random(System.currentTimeMillis() | 0xFACE0FFL);
        // Face 64 is PROPORTIONAL, style 0 PLAIN, size 8 SMALL.
        Resources.titleFont = Font.getFont(64, 0, 8);
        Resources.outlineOffsets = new int[][] { { -1, -1 }, { 1, -1 }, { -1, 1 }, { 1, 1 }, { 0, -1 }, { 0, 1 }, { -1, 0 }, { 1, 0 } };
        // Each per-variant table has eight slots; loadNextStep fills indices 0 to 3.
        Resources.moveSprites = new int[8];
        Resources.bigHitSprites = new int[8];
        Resources.jumpSprites = new int[8];
        Resources.deathSprites = new int[8];
        Resources.rocketAimSprites = new int[8];
        Resources.winSprites = new int[8];
        Resources.timeFragSprites = new int[8];
        Resources.unusedSprites = new int[8];
        Resources.clusterFragSprites = new int[8];
        Resources.unusedSprites2 = new int[8];
        Resources.robosheepSprites = new int[8];
        Resources.teleportSprites = new int[8];
        Resources.backflipSprites = new int[8];
        Resources.unusedSprites3 = new int[8];
        Resources.laserRifleSprites = new int[8];
        Resources.jetpackSprites = new int[8];
        Resources.astroPunchSprites = new int[8];
        Resources.excavatorSprites = new int[8];
        Resources.particleSprites = new int[5][4];
        Resources.fonts = new TextRenderer();
        Resources.pendingNames = new String[0];
        Resources.pendingTexts = new String[0];
        Resources.pendingPaths = new String[0];
        // Twelve slots, matching the twelve effects loadSounds creates; playSound with an index of
        // 12 or more throws inside its try and plays nothing.
        Resources.sfxPlayers = new Player[12];
    }

    public Resources() {
        // false keeps key events enabled, so keyPressed and keyReleased are still called; this
        // class reads keys through them rather than getKeyStates.
        super(false);
    }

    public final void startGameThread() {
        // running is set before the thread starts so the loop in run sees true on its first check;
        // setting it false later, as the error screen does, ends the loop.
        Resources.running = true;
        Resources.gameThread = new Thread(this);
        Resources.gameThread.start();
    }

    public final void run() {
        long previousTime = 0L;
        long frameCount = 0L;
        // initGameLink runs on this thread once, before the first frame request.
        Resources.menu.initGameLink();
        while (Resources.running) {
            // Any exception, including an interrupt during sleep, is swallowed and the loop
            // carries on; only running going false stops it.
            try {
                // In MIDP repaint only queues a paint request, so elapsed usually measures that
                // call alone. Under 50 ms the loop sleeps out the rest of a 50 ms frame, e.g. 12
                // ms elapsed gives a 38 ms sleep; at 50 ms or more it sleeps frameDelayMs (60)
                // instead.
                final long currentTimeMillis = System.currentTimeMillis();
                this.repaint();
                final long elapsed = System.currentTimeMillis() - currentTimeMillis;
                if (elapsed < 50L) {
                    Thread.sleep(50L - elapsed);
                }
                else {
                    Thread.sleep(Resources.frameDelayMs);
                }
            }
            catch (Exception ex) {}
        }
        // After the loop ends the theme is stopped before the MIDlet is told to quit.
        stopMusic();
        NovusMidlet.instance.quit();
    }

    public final void paint(final Graphics graphics) {
        // demo time limit reached: only the link screen is shown
        if (Resources.demoEnabled) {
            if (Resources.demoActive) {
                // 240000 ms is four minutes. Past it, each frame shows only the demo screen and
                // returns before the painting guard and the state machine, so no other state runs
                // while demoActive stays true.
                if (System.currentTimeMillis() - Resources.demoStartTime > 240000L) {
                    Resources.menu.updateDemo(false);
                    Resources.menu.drawDemo(graphics, false);
                    return;
                }
            }
        }
        try {
            // A second paint arriving while one is in progress draws nothing for that frame.
            if (Resources.painting) {
                return;
            }
            Resources.painting = true;
            // Each frame starts with TextRenderer's font and hands spriteLoader this frame's
            // Graphics, so sprite drawing in any state uses the current context.
            graphics.setFont(TextRenderer.font);
            Resources.spriteLoader.setGraphics(graphics);
            // Checked before the switch, so a positive errorCode overrides whatever state was set.
            if (Resources.errorCode > 0) {
                Resources.gameState = 7;
            }
            switch (Resources.gameState) {
                // Runs only on the first frame: it moves to 6 before loading, then loads splash
                // assets, creates the four minigame screens in the index order currentMinigame
                // uses, and loads team sprites. Nothing is drawn in this frame.
                case 5: {
                    Resources.gameState = 6;
                    SplashScreen.loadAssets();
                    Resources.minigames[0] = new BrickBreakerScreen();
                    Resources.minigames[1] = new MissileDefense();
                    Resources.minigames[2] = new GameScreen();
                    Resources.minigames[3] = new GameplayScreen();
                    Resources.teamManager.loadSprites();
                    break;
                }
                case 6: {
                    // updateStartup returns true when the startup menu is finished; that frame
                    // switches to loading without drawing the startup screen. A failure to load
                    // either logo is only printed.
                    if (Resources.menu.updateStartup()) {
                        try {
                            Resources.teamLogo = Image.createImage("/splashTHQ.png");
                            Resources.publisherLogo = Image.createImage("/worms2008_team17logo.png");
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        Resources.gameState = 4;
                        break;
                    }
                    Resources.menu.drawStartup(graphics);
                    break;
                }
                // One load step per frame. loadStep 0 to 34 shows the team logo and 35 to 69 the
                // publisher logo on white, so steps up to 69 load behind the logos; from 70 the
                // splash and a progress bar appear, which needs splashImage, splashLogo and
                // splashLogoTop from steps 2 and 3.
                case 4: {
                    if (this.loadStep < 35) {
                        graphics.setColor(16777215);
                        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
                        // 240 and 320 are the assumed screen size. Subtraction binds before the
                        // shift, so x is (240 - width) / 2, e.g. a 100 px wide logo lands at x 70;
                        // anchor 20 is TOP|LEFT.
                        graphics.drawImage(Resources.teamLogo, 240 - Resources.teamLogo.getWidth() >> 1, 320 - Resources.teamLogo.getHeight() >> 1, 20);
                    }
                    else if (this.loadStep < 70) {
                        graphics.setColor(16777215);
                        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
                        graphics.drawImage(Resources.publisherLogo, 240 - Resources.publisherLogo.getWidth() >> 1, 320 - Resources.publisherLogo.getHeight() >> 1, 20);
                    }
                    else {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
                        graphics.drawImage(Resources.splashImage, 0, 0, 20);
                        // A logo wider than 176 px uses the lower offsets 13 and 55; narrower ones
                        // sit at 8 and 40.
                        if (Resources.splashLogo.getWidth() > 176) {
                            graphics.drawImage(Resources.splashLogoTop, 0, 13, 20);
                            graphics.drawImage(Resources.splashLogo, 0, 55, 20);
                        }
                        else {
                            graphics.drawImage(Resources.splashLogoTop, 0, 8, 20);
                            graphics.drawImage(Resources.splashLogo, 0, 40, 20);
                        }
                        graphics.setColor(0);
                        // Progress bar: a black 102x8 frame at 69,304, then a yellow fill as wide
                        // as loadStep, from 70 up to 99 px on the last frame, inside the 100 px
                        // interior.
                        graphics.fillRect(69, 304, 102, 8);
                        graphics.setColor(16776960);
                        graphics.fillRect(70, 305, this.loadStep, 6);
                    }
                    // loadNextStep runs after drawing, so the bar shows the count before this
                    // frame's step. When it returns true the logos are released and a collection
                    // is requested.
                    if (this.loadNextStep()) {
                        Resources.teamLogo = (Resources.publisherLogo = null);
                        System.gc();
                        try {
                            // getAppProperty returns null for a missing property; the resulting
                            // NullPointerException lands in the catch, which leaves the demo off.
                            Resources.demoEnabled = ((MIDlet)NovusMidlet.instance).getAppProperty("Demo-Enabled").equals("true");
                        }
                        catch (Exception ex2) {
                            Resources.demoEnabled = false;
                        }
                        if (Resources.demoEnabled) {
                            Resources.demoActive = false;
                        }
                        // Loading ends in the menu state with orientation reset to 0 and the theme
                        // started if the music setting allows.
                        Resources.gameState = 1;
                        Resources.landscape.setOrientation(0);
                        resumeMusic();
                        break;
                    }
                    break;
                }
                case 7: {
                    // Error screen on a fixed 240x320 red area showing errorCode and the exception
                    // message. errorCode stays positive, so this state repeats every frame until
                    // the right soft key stops the run loop; that key does not follow
                    // invertSoftKeys.
                    graphics.setColor(255, 0, 0);
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.setColor(0, 0, 0);
                    graphics.drawString("MPSOA:", 2, 2, 20);
                    graphics.drawString(new StringBuffer().append("Error code: ").append(Resources.errorCode).toString(), 16, 16, 20);
                    graphics.drawString(new StringBuffer().append("Exception: ").append(Resources.lastException.getMessage()).toString(), 16, 32, 20);
                    if (consumeRightSoftKey()) {
                        Resources.running = false;
                        break;
                    }
                    break;
                }
                case 1: {
                    // Menu state: update then draw, once per frame.
                    Resources.menu.update();
                    Resources.menu.paint(graphics);
                    break;
                }
                case 2: {
                    // menu.repaintNeeded is the return-to-menu signal for both the landscape and
                    // minigame states: the frame switches to state 1, resets orientation and
                    // clears the flag, drawing nothing.
                    if (Resources.menu.repaintNeeded) {
                        Resources.gameState = 1;
                        Resources.landscape.setOrientation(0);
                        Resources.menu.repaintNeeded = false;
                        break;
                    }
                    // Landscape frame: clears skipPaint, moves the camera, then draws.
                    Resources.skipPaint = false;
                    Resources.landscape.updateCamera();
                    Resources.landscape.paintFrame(graphics);
                    break;
                }
                case 3: {
                    if (Resources.menu.repaintNeeded) {
                        Resources.gameState = 1;
                        Resources.landscape.setOrientation(0);
                        Resources.menu.repaintNeeded = false;
                        break;
                    }
                    // currentMinigame must be 0 to 3, matching the four screens created in state
                    // 5.
                    Resources.minigames[Resources.currentMinigame].tick();
                    Resources.minigames[Resources.currentMinigame].paint(graphics);
                    break;
                }
            }
            // Cleared on both exits so one failing frame does not block later ones. The exception
            // is only printed and the state stays as it was, so a failure that repeats recurs
            // every frame.
            Resources.painting = false;
        }
        catch (Exception ex3) {
            Resources.painting = false;
            ex3.printStackTrace();
        }
    }

    /**
     * Called when the canvas is hidden: marks it hidden and stops the theme; showNotify does not
     * restart it.
     */
    public final void hideNotify() {
        Resources.hidden = true;
        try {
            if (Resources.themePlayer != null) {
                Resources.themePlayer.stop();
            }
        }
        catch (MediaException ex) {}
    }

    /**
     * Clears held direction, fire and number-key flags so a key released while hidden does not
     * stay held; the soft-key flags and hidden are left as they are.
     */
    public final void showNotify() {
        Resources.key1 = false;
        Resources.key7 = false;
        Resources.key9 = false;
        Resources.keyUp = (Resources.keyDown = (Resources.keyLeft = (Resources.keyRight = (Resources.keyFire = false))));
    }

    /**
     * Thin wrapper over drawString; the last argument is ignored.
     */
    public static final void drawText(final Graphics graphics, final String text, final int x, final int y, final int anchor, final int unused) {
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * Returns a value in 0 to n-1 for positive n. Java's % keeps the sign of the dividend, so a
     * negative nextInt gives a negative remainder that is moved up by n: nextInt -7 with n 5 gives
     * -2, returned as 3. An n of 0 returns 0 instead of dividing by zero.
     */
    public static final int nextRandom(final int n) {
        if (n == 0) {
            return 0;
        }
        final int remainder = Resources.random.nextInt() % n;
        if (remainder < 0) {
            return remainder + n;
        }
        return remainder;
    }

    /**
     * Soft keys (-6 left, -7 right) are handled first, each setting its flag and clearing the
     * other. Other codes get their game action recorded, then number keys match by code: 2, 4, 6,
     * 8 and 5 act as up, left, right, down and fire, 1, 7 and 9 have their own flags, and 0, 3, *
     * and # are ignored. Only codes matching none of these fall back to the game action.
     */
    protected final void keyPressed(final int lastKeyCode) {
        Resources.lastKeyCode = lastKeyCode;
        switch (Resources.lastKeyCode) {
            case -6: {
                Resources.softKeyLeft = true;
                Resources.softKeyRight = false;
                return;
            }
            case -7: {
                Resources.softKeyLeft = false;
                Resources.softKeyRight = true;
                return;
            }
            default: {
                // Recorded for every non-soft key, including those handled by code below.
                Resources.lastGameAction = this.getGameAction(Resources.lastKeyCode);
                switch (Resources.lastKeyCode) {
                    case -6: {
                        Resources.softKeyRight = false;
                        Resources.softKeyLeft = true;
                        return;
                    }
                    case -7: {
                        Resources.softKeyRight = true;
                        Resources.softKeyLeft = false;
                        return;
                    }
                    // 42 and 35 are * and #; 48 to 57 are the digits 0 to 9.
                    case 42: {
                        return;
                    }
                    case 35: {
                        return;
                    }
                    case 53: {
                        Resources.keyFire = true;
                        return;
                    }
                    case 51: {
                        return;
                    }
                    case 54: {
                        Resources.keyRight = true;
                        return;
                    }
                    case 57: {
                        Resources.key9 = true;
                        return;
                    }
                    case 55: {
                        Resources.key7 = true;
                        return;
                    }
                    case 52: {
                        Resources.keyLeft = true;
                        return;
                    }
                    case 50: {
                        Resources.keyUp = true;
                        return;
                    }
                    case 56: {
                        Resources.keyDown = true;
                        return;
                    }
                    case 49: {
                        Resources.key1 = true;
                        return;
                    }
                    case 48: {
                        return;
                    }
                    default: {
                        // Canvas game actions: 1 UP, 2 LEFT, 5 RIGHT, 6 DOWN, 8 FIRE; any other
                        // action is ignored.
                        switch (Resources.lastGameAction) {
                            case 2: {
                                Resources.keyLeft = true;
                                return;
                            }
                            case 5: {
                                Resources.keyRight = true;
                                return;
                            }
                            case 1: {
                                Resources.keyUp = true;
                                return;
                            }
                            case 6: {
                                Resources.keyDown = true;
                                return;
                            }
                            case 8: {
                                Resources.keyFire = true;
                                return;
                            }
                            default: {
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Clears the flags keyPressed set, by the same code and game-action rules. Releasing either
     * soft key clears both soft-key flags, so a soft-key press is seen only if a consume method
     * runs before the key comes up.
     */
    protected final void keyReleased(final int lastKeyCode) {
        Resources.lastKeyCode = lastKeyCode;
        switch (Resources.lastKeyCode) {
            case -6: {
                Resources.softKeyLeft = false;
                Resources.softKeyRight = false;
                return;
            }
            case -7: {
                Resources.softKeyLeft = false;
                Resources.softKeyRight = false;
                return;
            }
            default: {
                Resources.lastGameAction = this.getGameAction(Resources.lastKeyCode);
                switch (Resources.lastKeyCode) {
                    case -6: {
                        Resources.softKeyRight = false;
                        Resources.softKeyLeft = false;
                        return;
                    }
                    case -7: {
                        Resources.softKeyRight = false;
                        Resources.softKeyLeft = false;
                        return;
                    }
                    case 42: {
                        return;
                    }
                    case 35: {
                        return;
                    }
                    case 49: {
                        Resources.key1 = false;
                        return;
                    }
                    case 48: {
                        return;
                    }
                    case 51: {
                        return;
                    }
                    case 53: {
                        Resources.keyFire = false;
                        return;
                    }
                    case 50: {
                        Resources.keyUp = false;
                        return;
                    }
                    case 52: {
                        Resources.keyLeft = false;
                        return;
                    }
                    case 54: {
                        Resources.keyRight = false;
                        return;
                    }
                    case 57: {
                        Resources.key9 = false;
                        return;
                    }
                    case 56: {
                        Resources.keyDown = false;
                        return;
                    }
                    case 55: {
                        Resources.key7 = false;
                        return;
                    }
                    default: {
                        // A navigation key's release clears the flag its press set, since both
                        // look up the same game action.
                        switch (Resources.lastGameAction) {
                            case 2: {
                                Resources.keyLeft = false;
                                return;
                            }
                            case 5: {
                                Resources.keyRight = false;
                                return;
                            }
                            case 1: {
                                Resources.keyUp = false;
                                return;
                            }
                            case 6: {
                                Resources.keyDown = false;
                                return;
                            }
                            case 8: {
                                Resources.keyFire = false;
                                return;
                            }
                            default: {
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws text eight times in outlineColor, each copy one pixel off in a different direction, then once
     * in color on top, which leaves a 1-pixel outline. A null font means defaultFont, and the font
     * stays set on graphics afterwards.
     */
    public static final void drawOutlinedText(final Graphics graphics, final String text, Font defaultFont, final int x, final int y, final int anchor, final int color, final int outlineColor) {
        if (defaultFont == null) {
            defaultFont = Resources.defaultFont;
        }
        graphics.setFont(defaultFont);
        graphics.setColor(outlineColor);
        Resources.outlineIndex = 0;
        // x, y and the anchor are shifted together, so the outline follows whatever anchor is
        // passed.
        while (Resources.outlineIndex < Resources.outlineOffsets.length) {
            drawText(graphics, text, x + Resources.outlineOffsets[Resources.outlineIndex][0], y + Resources.outlineOffsets[Resources.outlineIndex][1], anchor, 0);
            ++Resources.outlineIndex;
        }
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
        drawText(graphics, text, x, y, anchor, 0);
    }

    /**
     * Reports a pending left soft key once: the flag is cleared on read, so one press triggers one
     * action even though screens poll every frame.
     */
    public static final boolean consumeLeftSoftKey() {
        if (Resources.softKeyLeft) {
            Resources.softKeyLeft = false;
            return true;
        }
        return false;
    }

    /**
     * Same as consumeLeftSoftKey for the right key.
     */
    public static final boolean consumeRightSoftKey() {
        if (Resources.softKeyRight) {
            Resources.softKeyRight = false;
            return true;
        }
        return false;
    }

    /**
     * Reports the forward soft key once: left when invertSoftKeys is true, right when false. Only
     * that key's flag is cleared.
     */
    public static final boolean consumeForwardKey() {
        if (Resources.invertSoftKeys) {
            if (Resources.softKeyLeft) {
                Resources.softKeyLeft = false;
                return true;
            }
        }
        else if (Resources.softKeyRight) {
            Resources.softKeyRight = false;
            return true;
        }
        return false;
    }

    /**
     * Opposite of consumeForwardKey: right when invertSoftKeys is true, left when false. Forward
     * and back never read the same key under one setting, so one press cannot trigger both.
     */
    public static final boolean consumeBackKey() {
        if (Resources.invertSoftKeys) {
            if (Resources.softKeyRight) {
                Resources.softKeyRight = false;
                return true;
            }
        }
        else if (Resources.softKeyLeft) {
            Resources.softKeyLeft = false;
            return true;
        }
        return false;
    }

    /**
     * Does the work for the current loadStep, then advances it and returns true once it reaches
     * loadStepCount. Numbers with no case (43, 48, 59, 64, 65, 84 to 87, 89 and 91 to 99) do
     * nothing but still take a frame. If a step throws, the catch returns false before the
     * increment, so the same step is tried again on the next paint.
     */
    public final boolean loadNextStep() {
        try {
            switch (this.loadStep) {
                case 0: {
                    // Step 0 creates the sound players before any images load.
                    loadSounds();
                    break;
                }
                case 1: {
                    // loadSprite takes a resource name plus a width and height that match the size
                    // written in the name, and returns the index kept in the field.
                    Resources.arrowSpriteIndex = Resources.spriteLoader.loadSprite("worms_arrow.png", 16, 24);
                    break;
                }
                case 2: {
                    // The file name ends in menu.menuIndex, so the language chosen before loading
                    // picks the logo; an index of 2 loads the file ending in _2.png.
                    Resources.splashLogo = Image.createImage(new StringBuffer().append("/wormsASO_splash_logo_").append(Resources.menu.menuIndex).append(".png").toString());
                    Resources.splashLogoTop = Image.createImage("/wormsASO_splash_logo_top.png");
                    break;
                }
                case 3: {
                    Resources.crosshairSpriteIndex = Resources.spriteLoader.loadSprite("worms_crosshair.png", 24, 24);
                    Resources.splashImage = Image.createImage("/wormsASO_splash.png");
                    break;
                }
                case 4: {
                    // Steps 4 to 11 load variant 0 into slot 0 of each per-variant table, two
                    // sheets per step.
                    Resources.moveSprites[0] = Resources.spriteLoader.loadSprite("worms2008_norm_move_X17Y19.png", 17, 19);
                    Resources.bigHitSprites[0] = Resources.spriteLoader.loadSprite("worms_normworm_bighit_XY25.png", 25, 25);
                    break;
                }
                case 5: {
                    Resources.jumpSprites[0] = Resources.spriteLoader.loadSprite("worms_normworm_jump_X10Y25.png", 10, 25);
                    Resources.deathSprites[0] = Resources.spriteLoader.loadSprite("worms_normworm_death_X19Y24.png", 19, 24);
                    break;
                }
                case 6: {
                    Resources.rocketAimSprites[0] = Resources.spriteLoader.loadSprite("worms2008_norm_rocketaim_X18Y20.png", 18, 20);
                    Resources.winSprites[0] = Resources.spriteLoader.loadSprite("worms_norm_win_X17Y32.png", 17, 32);
                    break;
                }
                case 7: {
                    Resources.timeFragSprites[0] = Resources.spriteLoader.loadSprite("worms_timefrag_norm.png", 14, 19);
                    Resources.clusterFragSprites[0] = Resources.spriteLoader.loadSprite("worms_clusterfrag_norm.png", 18, 21);
                    break;
                }
                case 8: {
                    Resources.robosheepSprites[0] = Resources.spriteLoader.loadSprite("worms_robosheep_norm.png", 17, 21);
                    Resources.teleportSprites[0] = Resources.spriteLoader.loadSprite("worms_norm_teleport_XY21.png", 21, 21);
                    break;
                }
                case 9: {
                    Resources.backflipSprites[0] = Resources.spriteLoader.loadSprite("worms_norm_backflip_XY25.png", 25, 25);
                    Resources.laserRifleSprites[0] = Resources.spriteLoader.loadSprite("worms_norm_laserrifle_X22Y19.png", 22, 19);
                    break;
                }
                case 10: {
                    Resources.jetpackSprites[0] = Resources.spriteLoader.loadSprite("worms_norm_jetpack_X16Y25.png", 16, 25);
                    Resources.astroPunchSprites[0] = Resources.spriteLoader.loadSprite("worms_astropunch_norm.png", 17, 19);
                    break;
                }
                case 11: {
                    Resources.excavatorSprites[0] = Resources.spriteLoader.loadSprite("worms_excavator_norm.png", 23, 24);
                    // Copies slot 0 into slots 1 to 3 of all fifteen tables, so every variant has
                    // a valid index before its own sheets load in steps 12 to 35; each of those
                    // steps overwrites its copy.
                    Resources.moveSprites[1] = Resources.moveSprites[0];
                    Resources.bigHitSprites[1] = Resources.bigHitSprites[0];
                    Resources.jumpSprites[1] = Resources.jumpSprites[0];
                    Resources.deathSprites[1] = Resources.deathSprites[0];
                    Resources.rocketAimSprites[1] = Resources.rocketAimSprites[0];
                    Resources.winSprites[1] = Resources.winSprites[0];
                    Resources.timeFragSprites[1] = Resources.timeFragSprites[0];
                    Resources.clusterFragSprites[1] = Resources.clusterFragSprites[0];
                    Resources.robosheepSprites[1] = Resources.robosheepSprites[0];
                    Resources.teleportSprites[1] = Resources.teleportSprites[0];
                    Resources.backflipSprites[1] = Resources.backflipSprites[0];
                    Resources.laserRifleSprites[1] = Resources.laserRifleSprites[0];
                    Resources.jetpackSprites[1] = Resources.jetpackSprites[0];
                    Resources.astroPunchSprites[1] = Resources.astroPunchSprites[0];
                    Resources.excavatorSprites[1] = Resources.excavatorSprites[0];
                    Resources.moveSprites[2] = Resources.moveSprites[0];
                    Resources.bigHitSprites[2] = Resources.bigHitSprites[0];
                    Resources.jumpSprites[2] = Resources.jumpSprites[0];
                    Resources.deathSprites[2] = Resources.deathSprites[0];
                    Resources.rocketAimSprites[2] = Resources.rocketAimSprites[0];
                    Resources.winSprites[2] = Resources.winSprites[0];
                    Resources.timeFragSprites[2] = Resources.timeFragSprites[0];
                    Resources.clusterFragSprites[2] = Resources.clusterFragSprites[0];
                    Resources.robosheepSprites[2] = Resources.robosheepSprites[0];
                    Resources.teleportSprites[2] = Resources.teleportSprites[0];
                    Resources.backflipSprites[2] = Resources.backflipSprites[0];
                    Resources.laserRifleSprites[2] = Resources.laserRifleSprites[0];
                    Resources.jetpackSprites[2] = Resources.jetpackSprites[0];
                    Resources.astroPunchSprites[2] = Resources.astroPunchSprites[0];
                    Resources.excavatorSprites[2] = Resources.excavatorSprites[0];
                    Resources.moveSprites[3] = Resources.moveSprites[0];
                    Resources.bigHitSprites[3] = Resources.bigHitSprites[0];
                    Resources.jumpSprites[3] = Resources.jumpSprites[0];
                    Resources.deathSprites[3] = Resources.deathSprites[0];
                    Resources.rocketAimSprites[3] = Resources.rocketAimSprites[0];
                    Resources.winSprites[3] = Resources.winSprites[0];
                    Resources.timeFragSprites[3] = Resources.timeFragSprites[0];
                    Resources.clusterFragSprites[3] = Resources.clusterFragSprites[0];
                    Resources.robosheepSprites[3] = Resources.robosheepSprites[0];
                    Resources.teleportSprites[3] = Resources.teleportSprites[0];
                    Resources.backflipSprites[3] = Resources.backflipSprites[0];
                    Resources.laserRifleSprites[3] = Resources.laserRifleSprites[0];
                    Resources.jetpackSprites[3] = Resources.jetpackSprites[0];
                    Resources.astroPunchSprites[3] = Resources.astroPunchSprites[0];
                    Resources.excavatorSprites[3] = Resources.excavatorSprites[0];
                    break;
                }
                case 12: {
                    // Steps 12 to 19 load variant 1 into slot 1.
                    Resources.moveSprites[1] = Resources.spriteLoader.loadSprite("worms_rockworm_move_X18Y19.png", 18, 19);
                    Resources.bigHitSprites[1] = Resources.spriteLoader.loadSprite("worms_rockworm_bighit_XY25.png", 25, 25);
                    break;
                }
                case 13: {
                    Resources.jumpSprites[1] = Resources.spriteLoader.loadSprite("worms_rockworm_jump_X11Y25.png", 11, 25);
                    Resources.deathSprites[1] = Resources.spriteLoader.loadSprite("worms_rockworm_death_X19Y24.png", 19, 24);
                    break;
                }
                case 14: {
                    Resources.rocketAimSprites[1] = Resources.spriteLoader.loadSprite("worms_rockworm_rocketaim_X18Y20.png", 18, 20);
                    Resources.winSprites[1] = Resources.spriteLoader.loadSprite("worms_rockworm_win_X17Y32.png", 17, 32);
                    break;
                }
                case 15: {
                    Resources.timeFragSprites[1] = Resources.spriteLoader.loadSprite("worms_timefrag_rockworm.png", 15, 19);
                    Resources.clusterFragSprites[1] = Resources.spriteLoader.loadSprite("worms_clusterfrag_rockworm.png", 19, 21);
                    break;
                }
                case 16: {
                    Resources.robosheepSprites[1] = Resources.spriteLoader.loadSprite("worms_robosheep_rockworm.png", 18, 21);
                    Resources.teleportSprites[1] = Resources.spriteLoader.loadSprite("worms_rockworm_teleport_XY2.png", 21, 21);
                    break;
                }
                case 17: {
                    Resources.backflipSprites[1] = Resources.spriteLoader.loadSprite("worms_rockworm_backflip_XY25.png", 25, 25);
                    Resources.laserRifleSprites[1] = Resources.spriteLoader.loadSprite("worms_rockworm_laserrifle_X22Y19.png", 22, 19);
                    break;
                }
                case 18: {
                    Resources.jetpackSprites[1] = Resources.spriteLoader.loadSprite("worms_rockworm_jetpack_X16Y25.png", 16, 25);
                    Resources.astroPunchSprites[1] = Resources.spriteLoader.loadSprite("worms_astropunch_rockworm.png", 17, 19);
                    break;
                }
                case 19: {
                    Resources.excavatorSprites[1] = Resources.spriteLoader.loadSprite("worms_excavator_rockworm.png", 23, 24);
                    break;
                }
                case 20: {
                    // Steps 20 to 27 load variant 2 into slot 2; its sheets are larger, e.g. 29x29
                    // for the big hit against 25x25 for variant 0.
                    Resources.moveSprites[2] = Resources.spriteLoader.loadSprite("worms_cestoda_move_X19Y23.png", 19, 23);
                    Resources.bigHitSprites[2] = Resources.spriteLoader.loadSprite("worms_cestoda_bighit_XY29.png", 29, 29);
                    break;
                }
                case 21: {
                    Resources.jumpSprites[2] = Resources.spriteLoader.loadSprite("worms_cestoda_jump_X13Y29.png", 13, 29);
                    Resources.deathSprites[2] = Resources.spriteLoader.loadSprite("worms_cestoda_death_X21Y29.png", 21, 29);
                    break;
                }
                case 22: {
                    Resources.rocketAimSprites[2] = Resources.spriteLoader.loadSprite("worms_cestoda_rocketaim_X22Y23.png", 22, 23);
                    Resources.winSprites[2] = Resources.spriteLoader.loadSprite("worms_cestoda_win_X17Y35.png", 17, 35);
                    break;
                }
                case 23: {
                    Resources.timeFragSprites[2] = Resources.spriteLoader.loadSprite("worms_timefrag_cestoda.png", 14, 23);
                    Resources.clusterFragSprites[2] = Resources.spriteLoader.loadSprite("worms_clusterfrag_cestoda.png", 18, 23);
                    break;
                }
                case 24: {
                    Resources.robosheepSprites[2] = Resources.spriteLoader.loadSprite("worms_robosheep_cestoda.png", 17, 23);
                    Resources.teleportSprites[2] = Resources.spriteLoader.loadSprite("worms_cestoda_teleport_X22Y24.png", 22, 24);
                    break;
                }
                case 25: {
                    Resources.backflipSprites[2] = Resources.spriteLoader.loadSprite("worms_cestoda_backflip_XY32.png", 32, 32);
                    Resources.laserRifleSprites[2] = Resources.spriteLoader.loadSprite("worms_cestoda_laserrifle_XY23.png", 23, 23);
                    break;
                }
                case 26: {
                    Resources.jetpackSprites[2] = Resources.spriteLoader.loadSprite("worms_cestoda_jetpack_X16Y29.png", 16, 29);
                    Resources.astroPunchSprites[2] = Resources.spriteLoader.loadSprite("worms_astropunch_cestoda.png", 19, 23);
                    break;
                }
                case 27: {
                    Resources.excavatorSprites[2] = Resources.spriteLoader.loadSprite("worms_excavator_cestoda.png", 25, 26);
                    break;
                }
                case 28: {
                    // Steps 28 to 35 load variant 3 into slot 3.
                    Resources.moveSprites[3] = Resources.spriteLoader.loadSprite("worms_W800_move_X17Y21.png", 17, 21);
                    Resources.bigHitSprites[3] = Resources.spriteLoader.loadSprite("worms_W800_bighit_XY26.png", 26, 26);
                    break;
                }
                case 29: {
                    Resources.jumpSprites[3] = Resources.spriteLoader.loadSprite("worms_W800_jump_X10Y27.png", 10, 27);
                    Resources.deathSprites[3] = Resources.spriteLoader.loadSprite("worms_W800_death_X19Y26.png", 19, 26);
                    break;
                }
                case 30: {
                    Resources.rocketAimSprites[3] = Resources.spriteLoader.loadSprite("worms_W800_rocketaim_X18Y21.png", 18, 21);
                    Resources.winSprites[3] = Resources.spriteLoader.loadSprite("worms_W800_win_X17Y34.png", 17, 34);
                    break;
                }
                case 31: {
                    Resources.timeFragSprites[3] = Resources.spriteLoader.loadSprite("worms_timefrag_W800.png", 14, 21);
                    Resources.clusterFragSprites[3] = Resources.spriteLoader.loadSprite("worms_clusterfrag_W800.png", 18, 21);
                    break;
                }
                case 32: {
                    Resources.robosheepSprites[3] = Resources.spriteLoader.loadSprite("worms_robosheep_W800.png", 17, 21);
                    Resources.teleportSprites[3] = Resources.spriteLoader.loadSprite("worms_W800_teleport_XY21.png", 21, 21);
                    break;
                }
                case 33: {
                    Resources.backflipSprites[3] = Resources.spriteLoader.loadSprite("worms_W800_backflip_XY27.png", 27, 27);
                    Resources.laserRifleSprites[3] = Resources.spriteLoader.loadSprite("worms_W800_laserrifle_X22Y21.png", 22, 21);
                    break;
                }
                case 34: {
                    Resources.jetpackSprites[3] = Resources.spriteLoader.loadSprite("worms_W800_jetpack_X16Y27.png", 16, 27);
                    Resources.astroPunchSprites[3] = Resources.spriteLoader.loadSprite("worms_astropunch_W800.png", 17, 21);
                    break;
                }
                case 35: {
                    Resources.excavatorSprites[3] = Resources.spriteLoader.loadSprite("worms_excavator_W800.png", 23, 24);
                    break;
                }
                case 36: {
                    // Steps 36 to 46 load one effect or item sheet per step.
                    Resources.impactFragSprite = Resources.spriteLoader.loadSprite("worms_impactfrag_frames.png", 12, 12);
                    break;
                }
                case 37: {
                    Resources.ripSprite = Resources.spriteLoader.loadSprite("sf_rip.png", 14, 20);
                    break;
                }
                case 38: {
                    Resources.largeExplosionSprite = Resources.spriteLoader.loadSprite("worm_largeexplosion_X57Y63.png", 57, 63);
                    break;
                }
                case 39: {
                    Resources.rocketFlameSprite = Resources.spriteLoader.loadSprite("worm_rocketflame_XY09.png", 9, 9);
                    break;
                }
                case 40: {
                    Resources.saucerSprite = Resources.spriteLoader.loadSprite("worms_saucer_X40Y32.png", 40, 32);
                    break;
                }
                case 41: {
                    Resources.wiiiIconSprite = Resources.spriteLoader.loadSprite("worms_wiiiconstrip24px.png", 24, 24);
                    break;
                }
                case 42: {
                    Resources.timeFragFrames = Resources.spriteLoader.loadSprite("worms_timefrag_frames.png", 14, 14);
                    break;
                }
                case 44: {
                    Resources.proxMineOffSprite = Resources.spriteLoader.loadSprite("worms_proxmineoff_XY11.png", 11, 11);
                    break;
                }
                case 45: {
                    Resources.clusterFragFrames = Resources.spriteLoader.loadSprite("worms_clusterfrag_frames.png", 15, 15);
                    break;
                }
                case 46: {
                    Resources.bananaSprite = Resources.spriteLoader.loadSprite("worms_bananasmall_XY13.png", 13, 13);
                    break;
                }
                case 47: {
                    try {
                        // Steps 47, 49 and 50 catch their own exceptions, so a missing landscape
                        // image is printed and loading moves on instead of repeating the step.
                        Resources.landscape.backdropImage = Image.createImage("/landscape2_backdrop.png");
                        // The frame size is the whole image, so the sprite has a single frame.
                        Resources.landscape.backdropSprite = new Sprite(Resources.landscape.backdropImage, Resources.landscape.backdropImage.getWidth(), Resources.landscape.backdropImage.getHeight());
                        Resources.landscape.capImage = Image.createImage("/worms_landscape2cap.png");
                        break;
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                        break;
                    }
                }
                case 49: {
                    try {
                        Resources.landscape.waterEdgeImage = Image.createImage("/worms_waterFG02_X64Y16.png");
                        Resources.landscape.waterSprite = new Sprite(Resources.landscape.waterEdgeImage, Resources.landscape.waterEdgeImage.getWidth(), Resources.landscape.waterEdgeImage.getHeight());
                        break;
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                        break;
                    }
                }
                case 50: {
                    try {
                        Resources.landscape.spareImage = Image.createImage("/worms_waterBG02_X64Y16.png");
                        new Sprite(Resources.landscape.spareImage, Resources.landscape.spareImage.getWidth(), Resources.landscape.spareImage.getHeight());
                        break;
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                        break;
                    }
                }
                case 51: {
                    Display.initTrigTables();
                    break;
                }
                case 52: {
                    // Steps 52 to 56 fill landscape slots 1 to 15, three per landscape: a tile
                    // followed by two object images; some object files appear in more than one
                    // slot.
                    Resources.landscape.loadSprite(1, "landscape1_tile.png");
                    Resources.landscape.loadSprite(2, "worms_landscape06_obj01.png");
                    Resources.landscape.loadSprite(3, "landscape3_object1.png");
                    break;
                }
                case 53: {
                    Resources.landscape.loadSprite(4, "landscape2_tile.png");
                    Resources.landscape.loadSprite(5, "worms_moon_object01.png");
                    Resources.landscape.loadSprite(6, "worms_moon_object02.png");
                    break;
                }
                case 54: {
                    Resources.landscape.loadSprite(7, "landscape3_tile.png");
                    Resources.landscape.loadSprite(8, "landscape3_object1.png");
                    Resources.landscape.loadSprite(9, "landscape3_object2.png");
                    break;
                }
                case 55: {
                    Resources.landscape.loadSprite(10, "landscape4_tile.png");
                    Resources.landscape.loadSprite(11, "worms_moon_object01.png");
                    Resources.landscape.loadSprite(12, "worms_moon_object02.png");
                    break;
                }
                case 56: {
                    Resources.landscape.loadSprite(13, "landscape5_tile.png");
                    Resources.landscape.loadSprite(14, "worms_moon_object01.png");
                    Resources.landscape.loadSprite(15, "worms_moon_object02.png");
                    break;
                }
                case 57: {
                    // Steps 57 to 70 load structures, mines, thought balloon and icons, crate, oil
                    // drum, drop crate and health sheets.
                    Resources.fortressSprite = Resources.spriteLoader.loadSprite("worms_fortress00.png", 28, 40);
                    break;
                }
                case 58: {
                    Resources.shieldGenSprite = Resources.spriteLoader.loadSprite("worms_shieldgen00.png", 24, 32);
                    break;
                }
                case 60: {
                    Resources.proxMineOnSprite = Resources.spriteLoader.loadSprite("worms_proxmineon_XY11.png", 11, 11);
                    break;
                }
                case 61: {
                    Resources.thoughtBalloonSprite = Resources.spriteLoader.loadSprite("worms_thoughtballoon_X32Y30.png", 32, 30);
                    break;
                }
                case 62: {
                    Resources.thoughtIconsSprite = Resources.spriteLoader.loadSprite("worms_thoughticons_X13Y16.png", 13, 16);
                    break;
                }
                case 63: {
                    Resources.crateSprite = Resources.spriteLoader.loadSprite("worms_crate_X26Y22.png", 26, 22);
                    break;
                }
                case 66: {
                    Resources.oilDrumSprite = Resources.spriteLoader.loadSprite("worms_oildrum_X22Y24.png", 22, 24);
                    break;
                }
                case 67: {
                    Resources.dropCrateFrames = Resources.spriteLoader.loadSprite("worms_dropcrate_frames.png", 54, 44);
                    break;
                }
                case 68: {
                    Resources.healthSprite = Resources.spriteLoader.loadSprite("worms_health_X26Y22.png", 26, 22);
                    break;
                }
                case 69: {
                    Resources.thoughtBalloonSprite = Resources.spriteLoader.loadSprite("worms_thoughtballoon_X32Y30.png", 32, 30);
                    break;
                }
                case 70: {
                    Resources.thoughtIconsSprite = Resources.spriteLoader.loadSprite("worms_thoughticons_X13Y16.png", 13, 16);
                    break;
                }
                case 71: {
                    // Steps 71 to 75 fill particleSprites row by row with 2, 4, 6 and 8 px
                    // squares; step 75 copies row 2's indices into row 4 instead of loading files.
                    Resources.particleSprites[0][0] = Resources.spriteLoader.loadSprite("worms_landscape1particle_2px.png", 2, 2);
                    Resources.particleSprites[0][1] = Resources.spriteLoader.loadSprite("worms_landscape1particle_4px.png", 4, 4);
                    Resources.particleSprites[0][2] = Resources.spriteLoader.loadSprite("worms_landscape1particle_6px.png", 6, 6);
                    Resources.particleSprites[0][3] = Resources.spriteLoader.loadSprite("worms_landscape1particle_8px.png", 8, 8);
                    break;
                }
                case 72: {
                    Resources.particleSprites[1][0] = Resources.spriteLoader.loadSprite("worms_landscape2particle_2px.png", 2, 2);
                    Resources.particleSprites[1][1] = Resources.spriteLoader.loadSprite("worms_landscape2particle_4px.png", 4, 4);
                    Resources.particleSprites[1][2] = Resources.spriteLoader.loadSprite("worms_landscape2particle_6px.png", 6, 6);
                    Resources.particleSprites[1][3] = Resources.spriteLoader.loadSprite("worms_landscape2particle_8px.png", 8, 8);
                    break;
                }
                case 73: {
                    Resources.particleSprites[2][0] = Resources.spriteLoader.loadSprite("worms_landscape3particle_2px.png", 2, 2);
                    Resources.particleSprites[2][1] = Resources.spriteLoader.loadSprite("worms_landscape3particle_4px.png", 4, 4);
                    Resources.particleSprites[2][2] = Resources.spriteLoader.loadSprite("worms_landscape3particle_6px.png", 6, 6);
                    Resources.particleSprites[2][3] = Resources.spriteLoader.loadSprite("worms_landscape3particle_8px.png", 8, 8);
                    break;
                }
                case 74: {
                    Resources.particleSprites[3][0] = Resources.spriteLoader.loadSprite("worms_landscape4particle_2px.png", 2, 2);
                    Resources.particleSprites[3][1] = Resources.spriteLoader.loadSprite("worms_landscape4particle_4px.png", 4, 4);
                    Resources.particleSprites[3][2] = Resources.spriteLoader.loadSprite("worms_landscape4particle_6px.png", 6, 6);
                    Resources.particleSprites[3][3] = Resources.spriteLoader.loadSprite("worms_landscape4particle_8px.png", 8, 8);
                    break;
                }
                case 75: {
                    Resources.particleSprites[4][0] = Resources.particleSprites[2][0];
                    Resources.particleSprites[4][1] = Resources.particleSprites[2][1];
                    Resources.particleSprites[4][2] = Resources.particleSprites[2][2];
                    Resources.particleSprites[4][3] = Resources.particleSprites[2][3];
                    break;
                }
                case 76: {
                    Resources.atompackFrames = Resources.spriteLoader.loadSprite("worms_atompack_frames.png", 11, 16);
                    break;
                }
                case 77: {
                    Resources.robosheepFrames = Resources.spriteLoader.loadSprite("worms_robosheep_frames.png", 18, 18);
                    break;
                }
                case 78: {
                    // All five colours share the 12x12 cell size.
                    Resources.gameFontGreen = Resources.spriteLoader.loadSprite("worms_gamefont_green.png", 12, 12);
                    Resources.gameFontRed = Resources.spriteLoader.loadSprite("worms_gamefont_red.png", 12, 12);
                    Resources.gameFontCyan = Resources.spriteLoader.loadSprite("worms_gamefont_cyan.png", 12, 12);
                    Resources.gameFontYellow = Resources.spriteLoader.loadSprite("worms_gamefont_yellow.png", 12, 12);
                    Resources.gameFontWhite = Resources.spriteLoader.loadSprite("worms_gamefont.png", 12, 12);
                    break;
                }
                case 79: {
                    // Uses the same menuIndex that picked the splash logo in step 2.
                    Resources.fonts.setLanguage(Resources.menu.menuIndex);
                    break;
                }
                case 80: {
                    Resources.annelCrystalSprite = Resources.spriteLoader.loadSprite("worms_annelcrystal_X18Y21.png", 18, 21);
                    break;
                }
                case 81: {
                    Resources.saucerPlatformSprite = Resources.spriteLoader.loadSprite("worms_saucerplatform_XY32.png", 32, 32);
                    break;
                }
                case 82: {
                    Resources.airstrikeMissileSprite = Resources.spriteLoader.loadSprite("worms_airstrike_missile.png", 11, 13);
                    break;
                }
                case 83: {
                    // Loaded as a plain image straight into landscape.maskImage rather than
                    // through spriteLoader.
                    Resources.landscape.maskImage = Image.createImage("/worms_girderH_X32Y08.png");
                    break;
                }
                case 88: {
                    Resources.numberStripSprite = Resources.spriteLoader.loadSprite("worms_numberstrip_big.png", 18, 18);
                    break;
                }
                case 90: {
                    Resources.surrenderFlagSprite = Resources.spriteLoader.loadSprite("worms_surrenderflag_X54Y27.png", 54, 27);
                    break;
                }
            }
            // Reached only when the step did not throw; step 99 is the last call, returning true
            // as the count becomes 100.
            ++this.loadStep;
            return this.loadStep >= this.loadStepCount;
        }
        catch (Exception ex2) {
            return false;
        }
    }

    /**
     * The effects share one try, so a MediaException or IOException stops at that point and later
     * slots stay null, which playSound tolerates. soundStream is reused for each resource and
     * keeps the last one opened. The theme has its own try, so an effect failure does not prevent
     * it.
     */
    public static final void loadSounds() {
        try {
            Resources.soundStream = NovusMidlet.instance.getClass().getResourceAsStream("/jump.wav");
            Resources.sfxPlayers[0] = Manager.createPlayer(Resources.soundStream, "audio/x-wav");
            Resources.soundStream = NovusMidlet.instance.getClass().getResourceAsStream("/explosion.wav");
            Resources.sfxPlayers[1] = Manager.createPlayer(Resources.soundStream, "audio/x-wav");
            Resources.soundStream = NovusMidlet.instance.getClass().getResourceAsStream("/bip.wav");
            Resources.sfxPlayers[2] = Manager.createPlayer(Resources.soundStream, "audio/x-wav");
            Resources.soundStream = NovusMidlet.instance.getClass().getResourceAsStream("/sheep.wav");
            Resources.sfxPlayers[3] = Manager.createPlayer(Resources.soundStream, "audio/x-wav");
            Resources.soundStream = NovusMidlet.instance.getClass().getResourceAsStream("/drown.wav");
            Resources.sfxPlayers[4] = Manager.createPlayer(Resources.soundStream, "audio/x-wav");
            Resources.soundStream = NovusMidlet.instance.getClass().getResourceAsStream("/crate.wav");
            Resources.sfxPlayers[5] = Manager.createPlayer(Resources.soundStream, "audio/x-wav");
            Resources.soundStream = NovusMidlet.instance.getClass().getResourceAsStream("/missile.wav");
            Resources.sfxPlayers[6] = Manager.createPlayer(Resources.soundStream, "audio/x-wav");
            Resources.soundStream = NovusMidlet.instance.getClass().getResourceAsStream("/teleport.wav");
            Resources.sfxPlayers[7] = Manager.createPlayer(Resources.soundStream, "audio/x-wav");
            Resources.soundStream = NovusMidlet.instance.getClass().getResourceAsStream("/punch.wav");
            Resources.sfxPlayers[8] = Manager.createPlayer(Resources.soundStream, "audio/x-wav");
            Resources.soundStream = NovusMidlet.instance.getClass().getResourceAsStream("/ow.wav");
            Resources.sfxPlayers[9] = Manager.createPlayer(Resources.soundStream, "audio/x-wav");
            Resources.soundStream = NovusMidlet.instance.getClass().getResourceAsStream("/shield.wav");
            Resources.sfxPlayers[10] = Manager.createPlayer(Resources.soundStream, "audio/x-wav");
            Resources.soundStream = NovusMidlet.instance.getClass().getResourceAsStream("/atompack.wav");
            Resources.sfxPlayers[11] = Manager.createPlayer(Resources.soundStream, "audio/x-wav");
        }
        catch (MediaException ex) {}
        catch (IOException ex2) {}
        try {
            // The theme is created only once, so another call keeps an existing player. realize
            // and prefetch acquire its resources up front, and a loop count of -1 repeats it
            // without end.
            if (Resources.themePlayer == null) {
                Resources.soundStream = NovusMidlet.instance.getClass().getResourceAsStream("/theme.mid");
                Resources.themePlayer = Manager.createPlayer(Resources.soundStream, "audio/midi");
                Resources.themePlayer.realize();
                Resources.themePlayer.prefetch();
                Resources.themePlayer.setLoopCount(-1);
            }
        }
        catch (MediaException ex3) {}
        catch (IOException ex4) {}
    }

    /**
     * Starts the theme only when GameMenuScreen.musicOn is set; with it off the theme is stopped
     * instead, so the call brings playback in line with the setting whenever a player exists.
     */
    public static final void resumeMusic() {
        if (!GameMenuScreen.musicOn) {
            stopMusic();
            return;
        }
        try {
            if (Resources.themePlayer != null) {
                Resources.themePlayer.start();
            }
        }
        catch (MediaException ex) {}
    }

    /**
     * Stops the theme if one exists; used when the run loop ends and by resumeMusic when music is
     * off.
     */
    public static final void stopMusic() {
        try {
            if (Resources.themePlayer != null) {
                Resources.themePlayer.stop();
            }
        }
        catch (MediaException ex) {}
    }

    /**
     * Fully qualified because Display in this package is the landscape class; the MIDlet's lcdui
     * Display vibrates for ms milliseconds.
     */
    public static final void vibrate(final int ms) {
        javax.microedition.lcdui.Display.getDisplay(NovusMidlet.instance).vibrate(ms);
    }

    /**
     * Does nothing when effects are off or the index is negative. A repeat of the effect already
     * started is ignored for 600 ms; any other effect, or the same one after 600 ms, stops the
     * current player and starts the new one. Example: effect 2 at 0 ms, again at 300 ms is
     * ignored, again at 700 ms is restarted; effect 5 at 300 ms would have replaced it.
     */
    public static final void playSound(final int sound) {
        if (!GameMenuScreen.sfxOn || sound < 0) {
            return;
        }
        // Exceptions, such as an index of 12 or more, are swallowed, so a bad index plays nothing.
        try {
            // the same sound is only restarted after 600 ms
            if (sound != Resources.currentSoundIndex || System.currentTimeMillis() - Resources.lastSoundStartTime > 600L) {
                // Only one effect plays at a time: the previous player is stopped first, even when
                // it is the one about to start.
                if (Resources.sfxPlayers[Resources.currentSoundIndex] != null) {
                    Resources.sfxPlayers[Resources.currentSoundIndex].stop();
                }
                // currentSoundIndex and the timestamp change only when the new player exists, so a
                // null slot leaves the previous effect's timing in place.
                if (Resources.sfxPlayers[sound] != null) {
                    Resources.sfxPlayers[sound].start();
                    Resources.currentSoundIndex = sound;
                    Resources.lastSoundStartTime = System.currentTimeMillis();
                }
            }
        }
        catch (Exception ex) {}
    }
}
