import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

// This class defines a game screen, such as the title, menu, game, and credits.
// Each screen is a separate class inheriting from here.
public abstract class GameScreen extends FullCanvas implements Runnable {
    // Constants
    public static final String[] LANGUAGE_CODES = {"en-GB", "fr-FR", "de-DE", "it-IT", "es-ES"};
    // Texts that don't depend on the language
    private static String[] FIXED_STRINGS = {"(c) 2008", "Example Games", "www.examplegames.example",
            "/GuitarHero",
            "(c) 2007 Acme Records, Inc.  Acme Records and Guitar Hero are registered trademarks of Acme Records, Inc.  All rights reserved.\nCovered by one or more of the following patents: U.S. Patent Nos. 5,739,457, 6,018,121, 6,369,313 and 6,835,887.\nAll Sample Instruments marks, logos, trade dress, guitar models, controller shapes and related rights provided pursuant to exclusive license from Sample Instruments Corp.  All rights reserved.\nTM & (c) 2007-2008 Example Games, Inc. All rights reserved.\n\nDeveloped by Example Games, Inc.",
            "\nDesign:\nAlex Carter\nBlake Morgan\n\nAssistant Design:\nCasey Reed\nDana Fields\n\nLead Programmer:\nEli Brooks\n\nProgrammers:\nFrankie Hale\nGray Ellis\nHarper Lane\nIndy Shaw\n\nLead Artist:\nJamie Stone\n\nArtist:\nKelly Ward\n \nMusic:\nLogan Price\n \nMusic Supervisor:\nMorgan Cole\n \nProducers:\nNoel Banks\nOwen Frost\n\nProduct Manager:\nParker Gale\n\nQA Manager:\nQuinn Marsh\n\nQA Lead:\nRiley Moss\nSage Hart\n\nQA:\nTaylor Pike\nUma Vale\nVal Rowe\nWren Dale",
            "\nwww.examplegames.example\n\nhelp@examplegames.example", "v", " (Demo)"};
    // Texts built into the code, one column per language
    private static String[][] LOCALIZED_STRINGS = {
            {
                    "ENGLISH", "FRAN\u00c7AIS", "DEUTSCH", "ITALIANO", "ESPA\u00d1OL"
            },
            {
                    "LOADING", "CHARGEMENT", "L\u00c4DT", "CARICAMENTO", "CARGANDO"
            },
            {
                    "Game Suspended", "Partie arr\u00eat\u00e9e", "Spiel unterbr.", "Partita sospesa", "Juego suspendido"
            },
            {
                    "Press Any Key", "Appuyer sur une touche", "Taste dr\u00fccken", "Premi un tasto", "Pulsa una tecla"
            },
            {
                    "To Continue", "pour continuer", "Fortsetzen", "per continuare", "para continuar"
            },
            {
                    "Tap Screen or press any key", "Toucher l'\u00e9cran", "Ber\u00fchr Bildschirm", "Tocca lo schermo", "Toca la pantalla"
            },
            {
                    "SELECT", "S\u00c9LECT.", "W\u00c4HLEN", "SELEZ.", "ELEGIR"
            },
            {
                    "EXIT", "QUITTER", "BEENDEN", "ESCI", "SALIR"
            }
    };
    // Index of the current language in LANGUAGE_CODES
    static byte languageIndex = (byte) 0;
    private static DataInputStream babbleStream;
    // Pointer to the game/midlet object
    public MIDlet midlet;
    // Our game runs on a thread separate from Displayable's thread.
    volatile Thread thread = null;
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    // -1 before the first resume, 0 running, 1 suspended, 2 resuming
    int state;
    // Time at which the game was last resumed, 0 when already handled
    private long suspendStartTime;
    private long gameTimeBase;
    // Time between the last two frames, in milliseconds
    private int frameTime = 83;
    // Ticks at which last frame started, used to calculate time delta between frames
    private long lastFrameMillis = 0;
    public static boolean exitRequested = false;
    // Centralized sound object
    public static SoundPlayer soundPlayer = new SoundPlayer();
    private static SoundListener soundListener = new SoundListener();
    private boolean firstPaint = true;
    private boolean landscape = false;
    public int keyState = 0;
    public int newKeys = 0;
    // Pressed and released keys since the last game state update
    private int pendingKeys = 0;
    private int releasedKeys = 0;
    private int previousKeys = 0;
    public int pressedKeys = 0;
    public int heldKeys = 0;
    // Indices of the left and right soft key labels
    int topIndex = 0;
    int bottomIndex = 0;
    // Not used by this class
    int reserveX;
    int reserveY;
    // Save indices in case we have to reinstate the screen
    private int savedTopIndex;
    private int savedBottomIndex;
    String topLabel;
    String bottomLabel;
    int topScroll;
    int bottomScroll;
    // If true, a sound is playing now
    boolean soundActive = false;
    // If true, the sound was paused by a hide
    private boolean soundPaused = false;
    // If true, the sound was stopped and has to be restarted on resume
    private boolean soundStopped = false;
    boolean soundInterrupted = false;
    // Tells us whether the sound repeats
    private boolean hasRepeat = false;
    // Id of the sound last started
    private int currentSound;
    private int soundPosition = -1;
    public static String appName = null;
    public static String versionString = null;
    private static String carrierId = null;
    // Values assigned to the soft keys and direction keys, if present
    private static int softLeftKey = -6;
    private static int softRightKey = -7;
    private static int upKey = -1;
    private static int downKey = -2;
    private static int leftKey = -3;
    private static int rightKey = -4;
    private static int fireKey = -5;
    private static int watchdogDelay = -1;
    private static long lastWatchdogTime = -1L;
    public static int midiDelay = 0;
    public static boolean buyMenu = false;
    public static boolean buyExit = false;
    public static boolean demoMode = false;
    public static boolean buyUrlAvailable = false;
    private static String languageCode;
    private static String buyUrl;
    public static String buyLabel;
    public static boolean syncWarning = false;
    // If true, landscape-mode warning will be shown if the device is taken out of portrait mode.
    private static boolean landscapeWarning = false;
    public static boolean soundEnabled = true;
    private static boolean volumeEnabled = true;
    // List of allowed languages
    public boolean[] languageEnabled;
    private boolean unusedFlag = false;
    private static byte[] babbleData;

    public GameScreen(MIDlet whichMidlet) {
        screenWidth = getIntProperty("HO-WIDTH", screenWidth);
        screenHeight = getIntProperty("HO-HEIGHT", screenHeight);
        landscapeWarning = getProperty("HO-LANDSCAPE-WARNING").equals("true");
        soundPlayer.setListener(soundListener);

        midlet = whichMidlet;
        state = -1;
        exitRequested = false;

        // Must be done before new thread starts
        lastFrameMillis = System.currentTimeMillis();
        resetInput();
    }

    public void paint(Graphics g) {
        // If the landscape warning flag is set, and we're in landscape, don't display the screen
        if (landscapeWarning && landscape) {
            Font font;
            int lineHeight;

            g.setColor(0);
            // In landscape the width and height are swapped, so the message is centred on the
            // rotated display.
            g.setClip(0, 0, screenHeight, screenWidth);
            g.fillRect(0, 0, screenHeight, screenWidth);
            font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            g.setColor(0xFFFFFF);
            g.setFont(font);
            lineHeight = font.getHeight();
            g.drawString("Please return to Portrait mode", screenHeight >> 1, (screenWidth >> 1) - lineHeight - (lineHeight >> 1), Graphics.TOP | Graphics.HCENTER);
        } else {

            if (firstPaint) {
                firstPaint = false;
            }

            // Suspend the game if too much time passed between two paints
            if (watchdogDelay >= 0) {
                long currentTime;

                currentTime = System.currentTimeMillis();
                if (lastWatchdogTime >= 0) {
                    long difference;

                    difference = currentTime - lastWatchdogTime;
                    if (difference >= watchdogDelay) {
                        lastWatchdogTime = -1;
                        state = 1;
                        stopSound(true);
                        savedTopIndex = topIndex;
                        savedBottomIndex = bottomIndex;
                        setIndices(0, 0);
                    }
                }
                lastWatchdogTime = currentTime;
            }

            if (state > 0) {

                // State 2 draws nothing. The run loop moves it to 0 on its next frame.
                if (state == 1) {

                    int lineHeight;
                    Font font;

                    g.setColor(0);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                    g.setColor(0xFFFFFF);
                    g.setFont(font);
                    lineHeight = font.getHeight();
                    // The two lines sit 1.5 line heights above and below the middle. With a height
                    // of 320 and 14-pixel lines they are drawn at y 139 and 181.
                    g.drawString(lookupWord(11), screenWidth >> 1, (screenHeight >> 1) - lineHeight - (lineHeight >> 1), Graphics.TOP | Graphics.HCENTER);
                    g.drawString(lookupWord(12), screenWidth >> 1, (screenHeight >> 1) + lineHeight + (lineHeight >> 1), Graphics.TOP | Graphics.HCENTER);
                }
            } else {
                render(g);
            }

        }
    }

    // Each screen shall implement its own rendering in this method:
    public abstract void render(Graphics g);

    protected void sizeChanged(int w, int h) {
        // A square screen counts as portrait.
        if (w > h) {
            landscape = true;
        } else {
            landscape = false;
        }
    }

    // Main game thread.
    // Derived classes must implement the actual game actions in their update() method.
    public void run() {

        Thread thisThread = Thread.currentThread();

        // The loop ends once thread is set to another thread or to null. The exit path below sets
        // it to null.
        while (thisThread == thread) {
            long currentTime;
            // Getting current time
            currentTime = System.currentTimeMillis();
            // The first frame measures from the time set in the constructor.
            frameTime = (int) (currentTime - lastFrameMillis);

            lastFrameMillis = currentTime;
            // The key handlers run on the event thread; the lock keeps a key that arrives while
            // the pending bits are read and cleared.
            synchronized (this) {
                previousKeys = keyState;
                // Presses are applied before releases. A key pressed and released within one frame is
                // therefore cleared, and shows in pressedKeys only.
                keyState |= pendingKeys;
                keyState &= ~releasedKeys;
                // newKeys holds only the keys that went down since the last frame. A key held across
                // frames appears here once.
                newKeys = keyState & (~previousKeys);
                pendingKeys = 0;
                releasedKeys = 0;
                // Automatically release the soft keys after one frame
                if (((keyState & 0x20000)) > 0) {
                    releasedKeys |= 0x20000;
                }
                if (((keyState & 0x40000)) > 0) {
                    releasedKeys |= 0x40000;
                }
            }

            // hideNotify only acts on a running screen, so calling it every frame suspends just
            // once.
            if (landscapeWarning && landscape) {
                hideNotify();
            }

            // Suspended screens get no update calls. State 2 is set by a key press on the
            // suspended screen and becomes running here.
            if (state > 0) {
                if (state == 2) {
                    // Resuming after a suspend
                    state = 0;
                    // Starts the one-second delay before the sound resumes, handled below.
                    suspendStartTime = System.currentTimeMillis();
                    gameTimeBase = 0;
                    setIndices(savedTopIndex, savedBottomIndex);
                }
            } else {
                // Resume the sound a second after the game was resumed
                if (suspendStartTime != 0 && GameScreen2.currentScreen != 156 && (System.currentTimeMillis() - suspendStartTime) > 1000) {
                    resumeSound();
                    suspendStartTime = 0;
                }
                update(frameTime);
                // Suspends the game if another displayable took over during update.
                if (!isShown()) {
                    hideNotify();
                }
            }

            if (!exitRequested) {
                repaint();
                serviceRepaints();

                try {
                    long sleepTime;
                    // The target frame is 83 ms, about 12 frames per second. If update and paint
                    // took 30 ms, the thread sleeps 53 ms. An overrun only yields.
                    sleepTime = 83 - (System.currentTimeMillis() - lastFrameMillis);
                    if (sleepTime > 1) {
                        Thread.sleep(sleepTime);
                    } else {
                        Thread.yield();
                    }
                } catch (Exception e) {

                }
            }

            // Stops sound before destroying the midlet. Clearing thread ends the loop.
            if (exitRequested) {
                if (soundEnabled) {
                    soundPlayer.reset();
                }
                thread = null;
                midlet.notifyDestroyed();
            }
        } // end while
    }

    // Each screen shall implement its own game state update in this method.
    public abstract void update(int deltaTime);

    protected void hideNotify() {

        // Only a running screen that isn't exiting is suspended. State -1 and an already suspended
        // screen are left as they are.
        if (state != 0 || exitRequested) {
            return;
        } else if (carrierId.equals("spr")) {
            stopSound(true);
        } else {
            pauseSound();
        }

        state = 1;
        // The soft-key labels are saved and cleared. They are restored when the run loop moves
        // from state 2 to 0.
        savedTopIndex = topIndex;
        savedBottomIndex = bottomIndex;
        setIndices(0, 0);

    }

    // Clears the input buffer
    final void clearKeys() {
        pressedKeys = 0;
        heldKeys = 0;
    }

    // Returns true if the selected set of keys have been pressed, and clears them so they don't get queried again
    final boolean consumePressed(int keysToCheck) {

        // True if any of the given bits was pressed. Those bits are then cleared, so a second call
        // returns false.
        boolean haveOne = ((pressedKeys & keysToCheck)) != 0;
        pressedKeys &= ~keysToCheck;
        return haveOne;
    }

    final boolean isHeld(int keysToCheck) {
        if ((heldKeys & keysToCheck) != 0) {
            return true;
        }
        return false;
    }

    final void resetInput() {
        releasedKeys = 0;
        pendingKeys = 0;
        previousKeys = 0;
        newKeys = 0;
        keyState = 0;
        heldKeys = 0;
        pressedKeys = 0;
    }

    // Converts a key code into its key bit
    private int keyToMask(int keyCode) {

        int mask = 0;

        // Digits map to bits 0-9. For example, '7' gives 1 << 7 = 128. '*' is bit 10 and '#' is
        // bit 11.
        if (keyCode >= '0' && keyCode <= '9') {
            return 1 << (keyCode - '0');
        } else if (keyCode == '#') {
            mask = 2048;
        } else if (keyCode == '*') {
            mask = 1024;
        }

        if (mask != 0) {
            return mask;
        }

        // The soft keys use the same bits as GAME_A and GAME_B, 0x20000 and 0x40000.
        if (keyCode == softLeftKey) {
            mask = 131072;
        } else if (keyCode == softRightKey) {
            mask = 262144;
        } else if (keyCode == 2) {
            mask = 4;
        } else if (keyCode == 6) {
            mask = 64;
        } else if (keyCode == 8) {
            mask = 256;
        } else if (keyCode == 4) {
            mask = 16;
        } else if (keyCode == 5) {
            mask = 32;
        }

        // A recognised game action overrides any mask chosen above. For example, a key that is
        // both digit 2 and UP ends up as UP (8192).
        switch (getGameAction(keyCode)) {
            case Canvas.UP:
                mask = 8192;
                break;
            case Canvas.LEFT:
                mask = 65536;
                break;
            case Canvas.RIGHT:
                mask = 16384;
                break;
            case Canvas.DOWN:
                mask = 32768;
                break;
            case Canvas.FIRE:
                mask = 4096;
                break;
            case Canvas.GAME_A:
                mask = 131072;
                break;
            case Canvas.GAME_B:
                mask = 262144;
                break;
            case Canvas.GAME_C:
                mask = 524288;
                break;
        }
        return mask;
    }

    protected synchronized void keyPressed(int keyCode) {

        int mask;

        // While the landscape warning is shown, or on screen 155, key presses are ignored.
        if (state <= 0 && ((landscapeWarning && landscape) || GameScreen2.currentScreen == 155)) {
            return;
        }

        // The key that wakes a suspended screen is discarded, and input is reset so no stale bits
        // survive the suspend.
        if (state > 0 || !isShown()) {

            // A key press on the suspended screen resumes the game
            if (state == 1 && isShown()) {
                state = 2;
            }
            resetInput();
            return;
        }

        mask = keyToMask(keyCode);
        pendingKeys |= mask;
        pressedKeys |= mask;
        heldKeys |= mask;
    }

    protected synchronized void keyReleased(int keyCode) {

        int mask;
        // Releases are recorded even while suspended, so held keys are cleared.
        mask = keyToMask(keyCode);
        releasedKeys |= mask;
        heldKeys &= ~mask;

        return;
    }

    // Changes topIndex and bottomIndex if their values are dirty.
    public final void setIndices(int top, int bottom) {

        // Labels are rebuilt only on a change, so their scroll offsets aren't reset every frame.
        if (topIndex != top) {
            setTopIndex(top);
        }

        if (bottomIndex != bottom) {
            bottomIndex = bottom;
            if (bottomIndex > 0) {
                // An index of 1 shows word 15 ("SELECT") and 2 shows word 16 ("EXIT"). From 3 on,
                // the labels come from the text data. 0 shows a blank.
                bottomLabel = lookupWord(bottomIndex + 15 - 1);
            } else {
                bottomLabel = " ";
            }
            bottomScroll = 0;
        }
    }

    public final void setTopIndex(int top) {
        topIndex = top;
        if (topIndex > 0) {
            topLabel = lookupWord(topIndex + 15 - 1);
        } else {
            topLabel = " ";
        }
        topScroll = 0;
    }

    // Sets whether the sound repeats
    final void setRepeat(int repeatePosition) {
        hasRepeat = repeatePosition > 0;
    }

    // Starts a sound unless one is already active
    final void playSound(int soundId) {
        if (soundEnabled) {
            // A sound already playing is never restarted here. resumeSound clears soundActive
            // first to force a restart.
            if (soundActive) {
                return;
            }
            if (carrierId.equals("spr") && soundPlayer.getPosition() <= 100) {
                soundPlayer.prepare();
            }
            currentSound = soundId;
            soundActive = true;
            soundPaused = false;
            soundStopped = false;
            soundInterrupted = false;
            hasRepeat = false;
            soundPlayer.play(soundId, true);
            soundPosition = -1;
        }
    }

    // Stops the sound; if keepActive is true, it is restarted on resume
    final void stopSound(boolean keepActive) {
        if (soundEnabled && soundActive) {
            soundPlayer.suspend();
            // When keepActive is true, soundActive stays set so resumeSound will restart the
            // sound.
            if (!keepActive) {
                soundActive = false;
            }
            soundInterrupted = true;
            soundStopped = true;
        }
    }

    final void pauseSound() {
        if (soundEnabled && soundActive && !soundPaused) {
            soundPlayer.pause();
            soundPaused = true;
            soundInterrupted = true;
        }
    }

    final void resumeSound() {
        if (soundEnabled && soundActive) {
            if (soundStopped) {
                soundActive = false;
                playSound(currentSound);
                return;
            }
            if (soundPaused) {
                // A paused repeating sound is restarted from the beginning instead of resumed.
                if (hasRepeat) {
                    soundActive = false;
                    playSound(currentSound);
                    return;
                }
                soundPaused = false;
                soundPlayer.resume();
            }
        }
    }

    final void checkSoundEnded(int deltaTime) {

        if (soundEnabled && soundActive && volumeEnabled && soundPosition > 0) {
            soundPlayer.getPosition();
        }
    }

    // Parse a property as integer or return the default value
    private int getIntProperty(String name, int defaultValue) {
        String value = null;

        value = getProperty(name);
        // Missing, empty or unparseable values leave the default. Surrounding spaces are trimmed.
        if (value != null && !value.equals("")) {
            try {
                defaultValue = Integer.parseInt(value.trim());
            } catch (NumberFormatException nfe) {
            }
        }

        return defaultValue;
    }

    // Loads properties from the manifest
    public final void loadProperties() {
        appName = getProperty("MIDlet-Name");
        getProperty("MIDlet-Vendor");

        Sprite.setScreenSize(screenWidth, screenHeight);
        Sprite.init();

        softLeftKey = getIntProperty("HO-LSK", softLeftKey);
        softRightKey = getIntProperty("HO-RSK", softRightKey);
        upKey = getIntProperty("HO-UP", upKey);
        downKey = getIntProperty("HO-DOWN", downKey);
        leftKey = getIntProperty("HO-LEFT", leftKey);
        rightKey = getIntProperty("HO-RIGHT", rightKey);
        fireKey = getIntProperty("HO-FIRE", fireKey);
        watchdogDelay = getIntProperty("HO-WATCHDOG", watchdogDelay);
        midiDelay = getIntProperty("HO-MIDI-DELAY", midiDelay);

        String buffer;
        buffer = getProperty("HO-SYNC-WARNING");
        // Any value other than "true" or "false" keeps the previous setting.
        if (buffer.equals("true")) {
            syncWarning = true;
        } else if (buffer.equals("false")) {
            syncWarning = false;
        }

        getProperty("HO-QWERTY").equals("true");

        soundEnabled = !getProperty("HO-SOUND").equals("false");
        getProperty("HO-VIBRATION").equals("false");
        volumeEnabled = !getProperty("HO-VOLUME").equals("false");
        getProperty("HO-SERIAL").equals("true");

        carrierId = getProperty("JCI-Carrier-Id");
    }

    public final void initAppInfo() {
        StringBuffer strbuf = new StringBuffer();
        versionString = strbuf.append(lookupWord(7)).append(": ").append(
                getProperty("MIDlet-Version")).toString();

        // This is cached to save a few bytes of heap per use
        languageCode = LANGUAGE_CODES[languageIndex];

        // Demo mode is on unless HO-Demo, trimmed, has the expected hash.
        demoMode = true;

        String buffer = getProperty("HO-Demo");
        if (buffer != null && (buffer.trim()).hashCode() == -304190596) {
            demoMode = false;
        }

        if (demoMode) {
            versionString = new StringBuffer().append(versionString).append(lookupWord(8)).toString();
        }

        if (demoMode) {
            // Check if the buy URL needs to be obtained
            buyUrlAvailable = hasBuyUrl();

            // Check if there is a custom buy label
            buyLabel = getBuyLabel(48);
        }

        if (!demoMode) {

            String buySetup;

            if (hasBuyUrl()) {

                // Check for menu and exit options
                buySetup = midlet.getAppProperty("HO-BuySetup");
                if (buySetup != null) {
                    String buffer2;

                    buffer2 = buySetup.toLowerCase();
                    if (buffer2.indexOf("menu") >= 0) {
                        buyMenu = true;
                    }
                    if (buffer2.indexOf("exit") >= 0) {
                        buyExit = true;
                    }
                }

                buyLabel = getBuyLabel(49);
            }
        }
    }

    private boolean hasBuyUrl() {
        String key;
        key = "HO-URL-" + languageCode;
        buyUrl = getProperty(key);

        if (buyUrl.length() > 0) {
            return true;
        }

        return false;
    }

    private String getBuyLabel(int labelIndex) {
        String result;
        result = getProperty("HO-Label-" + languageCode);
        if (result.length() > 0) {
            // Custom labels are cut to 16 characters. Without one, the built-in word is used: 48
            // in demo mode, 49 otherwise.
            if (result.length() > 16) {
                return result.substring(0, 16);
            } else {
                return result;
            }
        } else {
            return lookupWord(labelIndex);
        }
    }

    // Tries to launch the buy URL and returns its result.
    // Also suspending the sound.
    public final boolean openBuyUrl() {

        boolean result = false;

        if (soundEnabled) {
            soundPlayer.reset();
            soundPlayer.suspend();
        }

        try {
            // Any exception from the platform request is reported as false.
            result = midlet.platformRequest(buyUrl);
        } catch (Exception e) {
            result = false;
        }

        return result;
    }

    /**
     * Returns the value for the given application property
     *
     * @param name Name of the value to return
     * @return Value for the given name
     */
    private static String getProperty(String name) {
        return GuitarHero.properties.get(name);
    }

    // Gets a text in the current language
    public static String getText(int index) {
        return lookupWord(index);
    }

    // Marks the languages listed in the manifest as enabled.
    // Returns the index of the only listed language, or -1 if there isn't exactly one
    final int detectLanguage() {
        int languageCount = 0;

        int currentLanguage = -1;
        int onlyOneLanguage = -1;
        int numLanguages = LANGUAGE_CODES.length;
        String langList;
        languageEnabled = new boolean[numLanguages];

        langList = midlet.getAppProperty("HO-LangList");
        if (langList != null) {
            for (int i = 0; i < numLanguages; i++) {
                // A plain substring match. For example, "en-GB,de-DE" enables English and German
                // and returns -1.
                if (langList.indexOf(LANGUAGE_CODES[i]) >= 0) {
                    languageEnabled[i] = true;
                    onlyOneLanguage = i;
                    languageCount++;
                }
            }
        }

        // If there's just one language, return it
        if (languageCount == 1) {
            return onlyOneLanguage;
        } else if (languageCount == 0) {
            // No languages are set for this game, set all of them
            for (int i = 0; i < numLanguages; i++) {
                languageEnabled[i] = true;
            }
        }

        return currentLanguage;

    }

    // Finds the index of a language from its code, or from the device locale if lang is null.
    // A match on the language part only is marked with 0x8000.
    private static int findLanguageIndex(String lang) {

        int resultIndex = -1;

        try {
            if (lang == null) {

                lang = System.getProperty("microedition.locale");
            }
        } catch (Exception e) {
            lang = null;
        }

        if (lang != null) {

            // Whole language *and* country code
            for (int i = 0; i < LANGUAGE_CODES.length; i++) {
                // The comparison ignores case, so "EN-gb" matches "en-GB".
                if (LANGUAGE_CODES[i].toLowerCase().compareTo(lang.toLowerCase()) == 0) {
                    resultIndex = i;
                    break;
                }
            }

            // Language code only
            if (resultIndex == -1) {
                for (int i = 0; i < LANGUAGE_CODES.length; i++) {
                    if (LANGUAGE_CODES[i].toLowerCase().substring(0, 2).compareTo(lang.toLowerCase().substring(0, 2)) == 0) {
                        // For example, a device locale of "fr-CA" finds no exact match and returns
                        // 1 | 0x8000 = 0x8001. Callers must mask the flag off before indexing.
                        resultIndex = i | 0x8000;    // Mark as partial-match
                        break;
                    }
                }
            }
        }

        return resultIndex;
    }

    // Loads the game-specific text strings for the selected language
    // filename: base name of the text resource
    // extension: not used
    // language: language index, or negative to detect it from the device
    public static void loadBabble(String filename, String extension, int language) {
        try {
            if (language < 0) {
                language = findLanguageIndex(null);
                // Default to English if no language could be chosen.
                if (language == -1) {
                    language = 0;
                }
            }

            // Strips the partial-match flag from findLanguageIndex, so 0x8001 becomes 1 (French).
            languageIndex = (byte) (language & 0x7fff);
            // The resource name is the base name, a dot and the language code, for example
            // "babble.de-DE".
            InputStream s = GameScreen.class.getResourceAsStream(filename + "." + LANGUAGE_CODES[languageIndex]);

            DataInputStream dataStream = new DataInputStream(s);
            // The resource starts with the length of the rest of the data. That many bytes are
            // read into memory so lookups can rewind and skip freely.
            int dataLength = dataStream.readInt();
            babbleData = new byte[dataLength];
            int offsetCount = 0;
            while ((offsetCount += dataStream.read(babbleData, offsetCount, dataLength - offsetCount))
                    < dataLength) ;
            dataStream.close();
        }
        catch (IOException e) {
            System.out.println("ERROR: Couldn't load babble file." + e);
        }
        babbleStream = new DataInputStream(new ByteArrayInputStream(babbleData));
    }

    /**
     * Word indices 0-8 come from FIXED_STRINGS, 9-16 from LOCALIZED_STRINGS (row index-9, column
     * languageIndex), and 17 and up from the loaded text data. For example, 11 gives "Game
     * Suspended" in the current language, and 48 gives text entry 31. Returns null if the text
     * data can't be read.
     */
    private static String lookupWord(int wordIndex) {

        try {
            if (wordIndex <= 8) {
                return FIXED_STRINGS[wordIndex];
            } else if (wordIndex <= 16) {
                return LOCALIZED_STRINGS[wordIndex - 9][languageIndex];
            } else {
                int directory;
                // Get offset of the requested word from the table at the start of the text data
                wordIndex -= 17;

                // Rewinds to the start of the byte array so every lookup starts from the table.
                babbleStream.reset();
                // The text data starts with a table of 4-byte offsets, one per entry. Entry 3
                // (word 20) is read from byte 12.
                babbleStream.skip(wordIndex << 2);
                directory = babbleStream.readInt();

                // The offset is skipped from just after the table entry that was read. Then two
                // more bytes are skipped before readUTF, which reads its own length prefix.
                babbleStream.skip(directory);
                babbleStream.skip(2);
                return babbleStream.readUTF();

            }
        }
        catch (IOException e) {
            System.out.println("Couldn't find word " + wordIndex + " " + e);
        }
        return null;
    }
}
// end class GameScreen
