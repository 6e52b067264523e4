/*
 * Runs the game's screen as a small state machine keyed by currentScreen. switchScreen builds the
 * start menu, the credits dialog or a shop scene, and update then sends each frame's keys either
 * to the scene or to the menu's commands. A scene gets one load step per frame before it starts,
 * and render shows a waiting text until then. Menus and dialogs are built by calling setMenu first
 * and then setTextDeferred or addItem, and drawTextList lays them out when it first draws them.
 * The static font is shared by wrapping, drawing and the soft-key labels, so render resets it
 * around each scene paint.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// The game's screen: the start menu (screen 527) and the scenes it opens, with the menu and
// dialog, text, font, image and sprite members that the scenes draw with.
public class GameScreen2 extends GameScreen {
    static final int MENU_SCREEN = 527;
    static final int SHOP_SCREEN = 528;
    static final int INVENTORY_SCREEN = 529;
    static final int CREDITS_SCREEN = 530;
    // Commands of the start menu
    private static final int CMD_SHOP = 1024;
    private static final int CMD_INVENTORY = 1025;
    private static final int CMD_BUY = 1026;
    private static final int CMD_EXIT = 1027;
    private static final int CMD_CREDITS = 1029;
    private static final int CMD_MENU = 1031;
    // Words of the start menu entries
    private static final int WORD_SHOP = 20;
    private static final int WORD_INVENTORY = 21;
    private static final int WORD_CREDITS = 22;
    private static final int WORD_EXIT = 16;
    // Words 15, 16 and 17, "SELECT", "EXIT" and "BACK", as soft-key label indices
    private static final int LABEL_SELECT = 1;
    private static final int LABEL_EXIT = 2;
    private static final int LABEL_BACK = 3;
    // Sound id of the menu's music, the resource "/1.mid"
    private static final int MENU_MUSIC = 1;

    static int currentScreen;
    // Item ids offered by each shop row
    static short[][] shopRows = {{0, 1, 2, 3, 6, 7, 9, 14}};
    // One row per building; column 3 is the building's shop row
    static int[][] buildings = {{0, 0, 0, 0}};
    static int currentBuilding = 0;
    // Sprite type (17 to 20) of each item id
    static short[] itemSpriteTypes = {17, 17, 17, 17, 17, 17, 17, 18, 18, 18, 18, 18, 18, 18, 19, 19, 19, 20, 20, 20};
    // Tint of each item id: red, green and blue
    static int[] itemTints = {
            255, 255, 255, 255, 64, 64, 64, 255, 64, 64, 64, 255,
            255, 255, 64, 255, 64, 255, 64, 255, 255, 255, 160, 64,
            160, 64, 255, 128, 128, 128, 255, 128, 128, 128, 255, 128,
            128, 128, 255, 255, 255, 128, 64, 128, 64, 255, 200, 100,
            100, 200, 255, 200, 200, 200, 255, 215, 0, 192, 192, 255};
    // Item states and gold at the start: items 0 and 1 owned, some for sale, the rest locked
    private static final int[] START_ITEMS = {1, 1, 0, 0, 0, 0, 0, 0, -1, -1, -1, -1, -1, -1, 0, -1, -1, -1, -1, -1};
    private static final int START_GOLD = 200;
    /**
     * Every draw and every width check in wrap use this font, and selectFont replaces it, so the
     * last index selected is what measures and draws next.
     */
    private static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    PlayerState player = new PlayerState(START_ITEMS, START_GOLD);
    /**
     * Indexed by sprite id; switchScreen fills only slots 3, 5 and 8, for the menu.
     */
    Sprite[] sprites = new Sprite[9];
    // Lines laid out by layoutText; the first line shown and how many fit, of these or of the
    // dialog's lines
    Vector items = new Vector();
    int scrollOffset;
    /**
     * Set by drawTextList from the space left on screen; handleInput reads it to stop scrolling
     * once the last line is shown.
     */
    int visibleRows;
    // Clears the whole screen before the next paint
    boolean needsRedraw;
    // If true, only the soft keys confirm and cancel; nothing sets it
    boolean compact = false;
    // The menu or dialog: its entries' command ids and the selected one
    int itemCount;
    /**
     * The three entry arrays have eight slots, so a menu holds at most eight entries between
     * setMenu calls.
     */
    int[] itemCommands = new int[8];
    int cursor;
    private String[] itemLabels = new String[8];
    private int[] itemFlags = new int[8];
    private String menuTitle;
    private String menuText;
    private int menuFont;
    private Vector menuLines = new Vector();
    private boolean menuLaidOut;
    private int backCommand;
    /**
     * Images by id, filled by loadImage; an id that failed to load has no entry, and drawing then
     * falls back to filled rectangles.
     */
    private Hashtable images = new Hashtable();
    private int fontMode;
    private Scene scene;
    // Next load step of the scene, 0 once started
    private int loadStep;
    private int previousScreen;

    public GameScreen2(MIDlet midlet) {
        super(midlet);
    }

    // Releases the scene shown and shows screen id
    void switchScreen(int id) {
        // The old scene is released and dropped first, so update and render stop sending work to
        // it before the new screen is built.
        if (scene != null) {
            scene.release();
            scene = null;
        }
        // closeScreen returns to this id, so two closes in a row swap between the same two
        // screens.
        previousScreen = currentScreen;
        currentScreen = id;
        needsRedraw = true;
        if (id == MENU_SCREEN) {
            // Sprite.create keeps sprites in its bank; checking slot 3 makes the three menu
            // sprites load only on the first visit.
            if (sprites[3] == null) {
                int[] ids = {3, 5, 8};
                for (int i = 0; i < ids.length; i++) {
                    sprites[ids[i]] = Sprite.create(ids[i]);
                    sprites[ids[i]].activate();
                }
            }
            // The right soft key runs CMD_EXIT here, so leaving the menu by that key exits the
            // game; the cursor starts on the first entry.
            setMenu(appName, LABEL_SELECT, LABEL_EXIT, 0, CMD_EXIT);
            addItem(512, WORD_SHOP, CMD_SHOP);
            addItem(512, WORD_INVENTORY, CMD_INVENTORY);
            // The buy entry shows when either flag is set, and its label is taken straight from
            // buyLabel instead of from a word.
            if (buyUrlAvailable || buyMenu) {
                addEntry(512, buyLabel, CMD_BUY);
            }
            addItem(512, WORD_CREDITS, CMD_CREDITS);
            addItem(512, WORD_EXIT, CMD_EXIT);
            layoutItems();
            playSound(MENU_MUSIC);
        } else if (id == CREDITS_SCREEN) {
            // Words 0 to 2 and 4 to 6 in a dialog without entries; render adds the version
            setMenu(null, 0, LABEL_BACK, 0, CMD_MENU);
            // With no entries, the up and down keys scroll the text while held, and the right soft
            // key returns to the menu through CMD_MENU.
            setTextDeferred(getText(0) + "\n" + getText(1) + "\n" + getText(2) + "\n" + getText(4) + getText(5) + getText(6), 0);
        } else {
            // Any other id gets a fresh scene; loadStep 1 makes update run its five load steps
            // before starting it.
            ItemShopMenu shop = new ItemShopMenu(this);
            shop.setInventoryMode(id == INVENTORY_SCREEN);
            scene = shop;
            loadStep = 1;
        }
    }

    // Goes back to the screen that opened this one
    void closeScreen() {
        switchScreen(previousScreen);
    }

    /**
     * Runs one frame. An open scene takes the whole frame, whether it is loading, starting or
     * running. Without one, the right soft key, then the confirm keys, then the arrow handling are
     * tried in that order, so only one of them acts per frame.
     */
    public synchronized void update(int deltaTime) {
        // State -1 turns to running on the first frame that finds the screen shown
        if (state < 0 && isShown()) {
            state = 0;
        }
        if (scene != null) {
            // One load step a frame, then the scene runs
            if (loadStep > 5) {
                loadStep = 0;
                scene.start();
            } else if (loadStep > 0) {
                scene.load(loadStep++);
            } else {
                scene.update(deltaTime);
                // A back key closes the scene's dialog; the scene's labels come back
                if (scene != null && (newKeys & 0x140000) != 0) {
                    setIndices(LABEL_SELECT, LABEL_BACK);
                }
            }
            return;
        }
        // Right soft key; fire, 5 or left soft key
        if ((newKeys & 0x40000) != 0) {
            runCommand(backCommand);
        } else if ((newKeys & (compact ? 0x20000 : 0x21020)) != 0 && itemCount > 0) {
            runCommand(itemCommands[cursor]);
        } else {
            handleInput();
        }
    }

    private void runCommand(int command) {
        if (command == CMD_SHOP) {
            switchScreen(SHOP_SCREEN);
        } else if (command == CMD_INVENTORY) {
            switchScreen(INVENTORY_SCREEN);
        } else if (command == CMD_CREDITS) {
            switchScreen(CREDITS_SCREEN);
        } else if (command == CMD_MENU) {
            switchScreen(MENU_SCREEN);
        } else if (command == CMD_BUY) {
            openBuyUrl();
        } else if (command == CMD_EXIT) {
            // With buyExit set, the buy link opens first; exitRequested is only a flag here, and
            // the frame thread acts on it.
            if (buyExit) {
                openBuyUrl();
            }
            exitRequested = true;
        }
    }

    public synchronized void render(Graphics g) {
        if (needsRedraw) {
            needsRedraw = false;
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }
        // Reset before and after the scene's paint, because the scene may leave the shared font
        // and mode changed, and the labels below use them.
        selectFont(0);
        setFontMode(0);
        if (scene != null && loadStep == 0) {
            scene.paint(g);
            selectFont(0);
            setFontMode(0);
        } else {
            g.setColor(0x102040);
            g.fillRect(0, 0, screenWidth, screenHeight);
            if (scene != null) {
                drawText(g, getText(10), screenWidth >> 1, screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
            } else {
                drawTextList(g, 60);
                // One label line above the soft-key labels: two font lines and four pixels up,
                // where the labels are one line and two pixels up.
                drawText(g, versionString, screenWidth >> 1, screenHeight - 2 * font.getHeight() - 4, Graphics.TOP | Graphics.HCENTER);
            }
        }
        int y = screenHeight - font.getHeight() - 2;
        if (topLabel != null) {
            drawText(g, topLabel, 2, y, Graphics.TOP | Graphics.LEFT);
        }
        if (bottomLabel != null) {
            drawText(g, bottomLabel, screenWidth - 2, y, Graphics.TOP | Graphics.RIGHT);
        }
    }

    /**
     * Index 0 gives plain small, 2 gives bold medium, and any other index, such as 1, gives bold
     * small.
     */
    static void selectFont(int index) {
        font = Font.getFont(Font.FACE_PROPORTIONAL, index == 0 ? Font.STYLE_PLAIN : Font.STYLE_BOLD,
                index == 2 ? Font.SIZE_MEDIUM : Font.SIZE_SMALL);
    }

    // 0 white, 1 yellow, 2 white with a shadow
    void setFontMode(int mode) {
        fontMode = mode;
    }

    /**
     * Mode 2 first draws the text in black one pixel right and down, then draws it in white over
     * that, which makes the shadow.
     */
    void drawText(Graphics g, String text, int x, int y, int anchor) {
        g.setFont(font);
        if (fontMode == 2) {
            g.setColor(0);
            g.drawString(text, x + 1, y + 1, anchor);
        }
        g.setColor(fontMode == 1 ? 0xFFFF00 : 0xFFFFFF);
        g.drawString(text, x, y, anchor);
    }

    // Plain digits (style 0), or digits in groups of three (style 1)
    String formatNumber(int value, int style) {
        String digits = String.valueOf(value);
        if (style == 0) {
            return digits;
        }
        StringBuffer result = new StringBuffer();
        int start = digits.startsWith("-") ? 1 : 0;
        for (int i = 0; i < digits.length(); i++) {
            // A comma goes before each position that has a multiple of three digits left, but
            // never right after the sign. Example: "-1234567" has start 1, and commas go before
            // index 2 and index 5, where 6 and 3 digits remain, giving "-1,234,567".
            if (i > start && (digits.length() - i) % 3 == 0) {
                result.append(',');
            }
            result.append(digits.charAt(i));
        }
        return result.toString();
    }

    // Wraps text into items to fit the screen, from its first line
    void layoutText(String text) {
        wrap(text, screenWidth - 20, items);
        scrollOffset = 0;
    }

    // Breaks text at its newlines, and at spaces where a line is wider than width
    private static void wrap(String text, int width, Vector lines) {
        // Example: "a\nb" gives "a" and "b". A trailing newline adds an empty last line, and an
        // empty text gives one empty line, because the loop runs while start has not passed the
        // text's end.
        lines.removeAllElements();
        int start = 0;
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end);
            // A line with no space, or whose first space is its first character, is kept whole
            // however wide it is.
            while (font.stringWidth(line) > width && line.indexOf(' ') > 0) {
                int cut = line.lastIndexOf(' ');
                // Steps back space by space to the longest prefix that fits. If none fits, cut
                // falls back to the first space, so the line still loses at least one word on each
                // pass.
                while (cut > 0 && font.stringWidth(line.substring(0, cut)) > width) {
                    cut = line.lastIndexOf(' ', cut - 1);
                }
                if (cut <= 0) {
                    cut = line.indexOf(' ');
                }
                lines.addElement(line.substring(0, cut));
                // The space at the cut is dropped, and the rest is measured again.
                line = line.substring(cut + 1);
            }
            lines.addElement(line);
            start = end + 1;
        }
    }

    void loadImage(int id) {
        try {
            // Looks for the resource "/i<id>.png"; a failure is ignored and leaves the id without
            // an image, and loading an id again replaces its image.
            images.put(new Integer(id), Image.createImage("/i" + id + ".png"));
        } catch (Exception e) {
        }
    }

    void unloadAll() {
        images.clear();
    }

    private Image image(int id) {
        return (Image) images.get(new Integer(id));
    }

    // The scene background (image 84) and, when loaded, the text panel (image 86)
    void drawBackground(Graphics g, int x, int y) {
        Image background = image(84);
        Image panel = image(86);
        if (background != null) {
            g.drawImage(background, x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            g.setColor(0x102040);
            g.fillRect(x, y, screenWidth, screenHeight);
        }
        if (panel != null) {
            g.drawImage(panel, x + (screenWidth >> 1), y + 168, Graphics.TOP | Graphics.HCENTER);
        }
    }

    // Starts a menu or dialog: its title, soft-key labels, selected entry and the command of
    // the right soft key
    void setMenu(String title, int leftLabel, int rightLabel, int selected, int back) {
        menuTitle = title;
        setIndices(leftLabel, rightLabel);
        cursor = selected;
        backCommand = back;
        // Entries and text are cleared here, so setMenu must come before addItem and
        // setTextDeferred, or what they added is lost.
        itemCount = 0;
        menuText = null;
        menuFont = 0;
        menuLaidOut = false;
        scrollOffset = 0;
    }

    // Sets the dialog's text and font; they are laid out when the dialog is
    void setTextDeferred(String text, int fontIndex) {
        menuText = text;
        menuFont = fontIndex;
        menuLaidOut = false;
    }

    // Adds an entry showing word text; flags 512 centres it
    void addItem(int flags, int text, int command) {
        addEntry(flags, getText(text), command);
    }

    private void addEntry(int flags, String label, int command) {
        itemLabels[itemCount] = label;
        itemFlags[itemCount] = flags;
        itemCommands[itemCount++] = command;
        menuLaidOut = false;
    }

    /**
     * menuLines gets the title as one unwrapped line, then the text wrapped 14 pixels inside each
     * side; entries are drawn apart and are not in menuLines. The dialog's font is selected first,
     * because wrap measures with the static font.
     */
    void layoutItems() {
        selectFont(menuFont);
        menuLines.removeAllElements();
        if (menuTitle != null) {
            menuLines.addElement(menuTitle);
        }
        if (menuText != null) {
            Vector lines = new Vector();
            wrap(menuText, screenWidth - 28, lines);
            for (int i = 0; i < lines.size(); i++) {
                menuLines.addElement(lines.elementAt(i));
            }
        }
        // An index past the entries, as from setMenu with a high value, falls back to the first
        // entry.
        if (cursor >= itemCount) {
            cursor = 0;
        }
        menuLaidOut = true;
    }

    // Moves the selection up or down; a dialog without entries scrolls its lines while the key
    // is held
    void handleInput() {
        // Without entries the held keys are read, so a held key scrolls one line every frame; with
        // entries only new presses count, one step each.
        if (itemCount == 0) {
            if ((keyState & 0x2004) != 0 && scrollOffset > 0) {
                scrollOffset--;
            } else if ((keyState & 0x8100) != 0 && scrollOffset + visibleRows < menuLines.size()) {
                scrollOffset++;
            }
            return;
        }
        if ((newKeys & 0x2004) != 0) {
            // Adding itemCount before subtracting keeps the result from going negative: at entry 0
            // of 5, up gives (0 + 5 - 1) % 5 = 4, the last entry.
            cursor = (cursor + itemCount - 1) % itemCount;
        } else if ((newKeys & 0x8100) != 0) {
            cursor = (cursor + 1) % itemCount;
        }
    }

    // Draws the menu or dialog from y down: its lines from scrollOffset, as many as fit above the
    // version line, then its entries with the selected one on the cursor bar (image 96)
    void drawTextList(Graphics g, int y) {
        if (!menuLaidOut) {
            layoutItems();
        }
        selectFont(menuFont);
        int lineHeight = font.getHeight() + 2;
        // Text rows are what fits below y, less three lines and one line per entry, capped by the
        // lines left after scrollOffset. Example: height 320, y 60, lineHeight 16, five entries:
        // 260 / 16 = 16, less 3 and 5, leaves 8 rows.
        visibleRows = Math.min(menuLines.size() - scrollOffset, (screenHeight - y) / lineHeight - 3 - itemCount);
        int height = (visibleRows + itemCount) * lineHeight + 8;
        Image box = image(89);
        Image bar = image(96);
        g.setColor(0x303060);
        g.fillRect(10, y, screenWidth - 20, height);
        if (box != null) {
            g.setClip(10, y, screenWidth - 20, height);
            g.drawImage(box, screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
            g.setClip(0, 0, screenWidth, screenHeight);
        }
        g.setColor(0xFFFFFF);
        // One less in width and height makes the outline cover the same pixels as the fill, since
        // drawRect spans one pixel more than its size.
        g.drawRect(10, y, screenWidth - 21, height - 1);
        y += 4;
        for (int i = scrollOffset; i < scrollOffset + visibleRows; i++) {
            drawText(g, (String) menuLines.elementAt(i), screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
            y += lineHeight;
        }
        for (int i = 0; i < itemCount; i++) {
            // The selected entry gets the bar image, or a filled bar 14 pixels in from each side
            // when that image is missing, and yellow text.
            if (i == cursor) {
                if (bar != null) {
                    g.drawImage(bar, screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
                } else {
                    g.setColor(0x6060A0);
                    g.fillRect(14, y, screenWidth - 28, lineHeight);
                }
            }
            setFontMode(i == cursor ? 1 : 0);
            if ((itemFlags[i] & 512) != 0) {
                drawText(g, itemLabels[i], screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
            } else {
                drawText(g, itemLabels[i], 16, y, Graphics.TOP | Graphics.LEFT);
            }
            y += lineHeight;
        }
        setFontMode(0);
    }
}
