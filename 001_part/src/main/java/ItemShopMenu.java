/*
 * Draws and drives an item carousel that either sells and buys the items of the current building's
 * shop row or, in inventory mode, browses every item and uses the owned ones. load creates only
 * the sprites and images the chosen mode needs, and start picks the first animation mode. update
 * runs a three-state machine: browsing moves the selection and opens a dialog, the dialog waits
 * for a choice, and state 2 applies the sale or purchase once. paint reads the same selectedIndex,
 * mode and modeTimer to slide the carousel, reveal the price hint letter by letter and animate the
 * tag that appears after a purchase. Per-item state comes from player.itemStates: 1 can be sold or
 * used, 0 can be bought, and -1 can be neither.
 */
import javax.microedition.lcdui.Graphics;

public final class ItemShopMenu implements Scene
{
    /**
     * Shared screen that supplies input, text layout, the player and common sprites; release sets
     * it to null.
     */
    private GameScreen2 game;
    // 0 = browsing, 1 = dialog shown, 2 = confirmed purchase/sale
    private int state;
    /**
     * Counts 0 to 9 and wraps; it paces held-key repeat and picks the equipped marker's frame
     * (tick / 2, so 0 to 4).
     */
    private int tick;
    /**
     * Indexed by sprite type minus 17, so types 17 to 20 use slots 0 to 3; only the slots that
     * load creates are filled.
     */
    private Sprite[] itemSprites;
    /**
     * Drawn in inventory mode over items whose state is 0.
     */
    private Sprite availableSprite;
    /**
     * Drawn in inventory mode in place of items whose state is -1.
     */
    private Sprite lockedSprite;
    // 0 = idle, 1/2 = scrolling left/right, 3 = revealing hint text, 4 = purchase animation
    private int mode;
    /**
     * Updates spent in the current mode; mode 3 reveals modeTimer / 2 characters and mode 4 uses
     * it to slide the owned tag.
     */
    private int modeTimer;
    /**
     * In inventory mode this is the item id itself; in shop mode it is a position in the shop row,
     * which is then mapped to an id.
     */
    private int selectedIndex;
    private String hintText;
    private boolean inventoryMode;
    /**
     * True while left or right was held on the previous update, so a fresh press resets tick and
     * moves at once.
     */
    private boolean keyHeld;
    /**
     * Indexed by item id. A sale pays back price >> 1, for example 75 gives 37 and 50000 gives
     * 25000.
     */
    private static int[] prices = { 0, 50, 75, 110, 135, 180, 220, 50, 100000, 40000, 250000, 500000, 50000, 120000, 500, 15000, 50000, 100000, 250000, 1000000 };
    /**
     * True only for dialogs that offer the two choices; information-only dialogs leave it false,
     * so in state 1 only the cancel keys leave them.
     */
    private boolean confirmPending;

    /**
     * Must be set before load and start, which both branch on it.
     */
    public final void setInventoryMode(final boolean inventoryMode) {
        this.inventoryMode = inventoryMode;
    }

    /**
     * Only stores the screen; all sprites and images are created later in load.
     */
    public ItemShopMenu(final GameScreen2 game) {
        this.itemSprites = new Sprite[4];
        this.selectedIndex = 0;
        this.hintText = "";
        this.inventoryMode = false;
        this.confirmPending = false;
        this.keyHeld = false;
        this.game = game;
    }

    @Override
    public final void load(final int step) {
        // Performs one numbered loading step per call; step 2 does nothing.
        switch (step) {
            case 1: {
                boolean needs17 = false;
                boolean needs18 = false;
                boolean needs19 = false;
                boolean needs20 = false;
                if (this.inventoryMode) {
                    needs17 = true;
                    needs18 = true;
                    needs19 = true;
                    needs20 = true;
                    // Inventory opens on the equipped item and shows its text, numbered 135 plus
                    // the item id.
                    this.selectedIndex = this.game.player.equippedItem;
                    this.game.layoutText(GameScreen.getText(135 + this.selectedIndex));
                }
                else {
                    // Column 3 of the current building picks the shop row, whose entries are item
                    // ids.
                    final short[] row = GameScreen2.shopRows[GameScreen2.buildings[GameScreen2.currentBuilding][3]];
                    // The hint is for row[0] because selectedIndex is 0 after construction and
                    // after release.
                    this.showHint(row[0]);
                    // Sets a flag for each sprite type from 17 to 20 that appears in the row;
                    // other types are ignored, so only needed sprites get created.
                    for (int i = row.length - 1; i >= 0; --i) {
                        final int spriteType = GameScreen2.itemSpriteTypes[row[i]];
                        if (spriteType >= 17 && spriteType <= 20) {
                            switch (spriteType) {
                                case 17: {
                                    needs17 = true;
                                    break;
                                }
                                case 18: {
                                    needs18 = true;
                                    break;
                                }
                                case 19: {
                                    needs19 = true;
                                    break;
                                }
                                case 20: {
                                    needs20 = true;
                                    break;
                                }
                            }
                        }
                    }
                }
                // Each created sprite is set to frame 5 before it is activated.
                if (needs17) {
                    (this.itemSprites[0] = Sprite.create(17, 48)).setFrame(5);
                    this.itemSprites[0].activate();
                }
                if (needs18) {
                    (this.itemSprites[1] = Sprite.create(18, 48)).setFrame(5);
                    this.itemSprites[1].activate();
                }
                if (needs19) {
                    (this.itemSprites[2] = Sprite.create(19, 48)).setFrame(5);
                    this.itemSprites[2].activate();
                }
                if (needs20) {
                    (this.itemSprites[3] = Sprite.create(20, 48)).setFrame(5);
                    this.itemSprites[3].activate();
                    break;
                }
                break;
            }
            case 2: {
                break;
            }
            case 3: {
                this.availableSprite = Sprite.create(109);
                this.availableSprite.activate();
                this.lockedSprite = Sprite.create(108);
                this.lockedSprite.activate();
                break;
            }
            case 4: {
                this.game.loadImage(84);
                if (this.inventoryMode) {
                    this.game.loadImage(86);
                    // Number of 16-pixel text rows that fit below the carousel, for example (320 -
                    // 208) / 16 = 7 on a 320-pixel-high screen.
                    this.game.visibleRows = (GameScreen.screenHeight - 208) / 16;
                    break;
                }
                break;
            }
            case 5: {
                this.game.loadImage(89);
                this.game.loadImage(96);
                break;
            }
        }
    }

    @Override
    public final void start() {
        // Shop mode begins in mode 3, so the first item's hint is revealed; inventory begins idle.
        this.state = 0;
        this.modeTimer = 0;
        if (this.inventoryMode) {
            this.mode = 0;
        }
        else {
            this.mode = 3;
        }
        this.game.setIndices(1, 3);
    }

    @Override
    public final void release() {
        // All four item sprite types are destroyed whether or not load created them, and
        // selectedIndex is reset, so the next load starts at row position 0.
        this.game.unloadAll();
        Sprite.destroy(17);
        this.itemSprites[0] = null;
        Sprite.destroy(18);
        this.itemSprites[1] = null;
        Sprite.destroy(19);
        this.itemSprites[2] = null;
        Sprite.destroy(20);
        this.itemSprites[3] = null;
        this.availableSprite = null;
        this.lockedSprite = null;
        this.selectedIndex = 0;
        this.game = null;
    }

    @Override
    public final void update(final int deltaTime) {
        // Tick advances on every update in every state, so repeat pacing keeps running during
        // dialogs.
        if (++this.tick >= 10) {
            this.tick = 0;
        }
        if (this.state == 0) {
            // Modes 1 and 2 last exactly one update before returning to mode 3 in the shop, which
            // reveals the newly chosen hint, or to mode 0 in inventory.
            if (this.mode != 0) {
                ++this.modeTimer;
                if (this.mode == 1 || this.mode == 2) {
                    if (this.inventoryMode) {
                        this.mode = 0;
                    }
                    else {
                        this.mode = 3;
                    }
                    this.modeTimer = 0;
                }
                else if (this.mode == 3) {
                    // Length times 4: all characters are revealed at modeTimer = 2 × length, and
                    // the rest of the time holds the full text, for example "---" ends after 13
                    // updates.
                    if (this.modeTimer > this.hintText.length() << 1 << 1) {
                        this.mode = 0;
                        this.modeTimer = 0;
                    }
                }
                else if (this.mode == 4 && this.modeTimer > 3) {
                    this.mode = 0;
                    this.modeTimer = 0;
                }
            }
            // row stays null in inventory mode and is read only in shop branches.
            short[] row = null;
            if (!this.inventoryMode) {
                row = GameScreen2.shopRows[GameScreen2.buildings[GameScreen2.currentBuilding][3]];
            }
            // Back keys come from newKeys, so they act once per press. Inventory switches to
            // screen 527, and the shop refreshes the player and closes.
            if ((this.game.newKeys & 0x140000) != 0x0) {
                if (this.inventoryMode) {
                    this.game.needsRedraw = true;
                    this.game.switchScreen(527);
                    return;
                }
                this.game.player.refresh(15);
                this.game.closeScreen();
                return;
            }
            else if ((this.game.newKeys & 0x21020) != 0x0) {
                if (this.inventoryMode) {
                    if (this.game.player.itemStates[this.selectedIndex] == 1) {
                        this.game.player.useItem(this.selectedIndex);
                    }
                    return;
                }
                // Shop path: chooses one of four dialogs by the item's state and the player's
                // gold, and every one of them enters state 1.
                final int itemId = row[this.selectedIndex];
                final int price = ItemShopMenu.prices[itemId];
                // Sell offer at half price with two choices; the choice with command 1028 is
                // treated as cancel in state 1.
                if (this.game.player.itemStates[itemId] == 1) {
                    this.game.setMenu(null, 1, 3, 0, 1028);
                    this.game.setTextDeferred(GameScreen.getText(295) + this.game.formatNumber(price >> 1, 0) + GameScreen.getText(296), 0);
                    this.game.addItem(512, 18, 1030);
                    this.game.addItem(512, 19, 1028);
                    this.game.layoutItems();
                    this.confirmPending = true;
                }
                else if (this.game.player.itemStates[itemId] == -1) {
                    this.game.setMenu(null, 0, 3, 0, 1028);
                    this.game.setTextDeferred(GameScreen.getText(297), 0);
                }
                else if (this.game.player.gold >= price) {
                    this.game.setMenu(null, 1, 3, 0, 1028);
                    this.game.setTextDeferred(GameScreen.getText(298) + this.game.formatNumber(price, 0) + GameScreen.getText(299), 0);
                    this.game.addItem(512, 18, 1030);
                    this.game.addItem(512, 19, 1028);
                    this.game.layoutItems();
                    this.confirmPending = true;
                }
                else {
                    this.game.setMenu(null, 0, 3, 0, 1028);
                    this.game.setTextDeferred(GameScreen.getText(300) + this.game.formatNumber(price, 0) + GameScreen.getText(301), 0);
                }
                this.state = 1;
            }
            else if ((this.game.keyState & 0x10010) != 0x0) {
                if (!this.keyHeld) {
                    this.tick = 0;
                    this.keyHeld = true;
                }
                // Moves on even ticks only, so a held key steps one slot every two updates, and
                // the first press moves at once because tick was reset.
                if (this.tick % 2 == 0 && this.selectedIndex > 0) {
                    --this.selectedIndex;
                    this.mode = 1;
                    this.modeTimer = 0;
                    if (this.inventoryMode) {
                        // Inventory hides the names of items not in state 1 behind "???".
                        if (this.game.player.itemStates[this.selectedIndex] != 1) {
                            this.game.layoutText("???");
                        }
                        else {
                            this.game.layoutText(GameScreen.getText(135 + this.selectedIndex));
                        }
                    }
                    else {
                        this.showHint(row[this.selectedIndex]);
                    }
                }
            }
            else if ((this.game.keyState & 0x4040) != 0x0) {
                int lastIndex;
                if (this.inventoryMode) {
                    lastIndex = GameScreen2.itemSpriteTypes.length - 1;
                }
                else {
                    lastIndex = row.length - 1;
                }
                if (!this.keyHeld) {
                    this.tick = 0;
                    this.keyHeld = true;
                }
                if (this.tick % 2 == 0 && this.selectedIndex < lastIndex) {
                    ++this.selectedIndex;
                    this.mode = 2;
                    this.modeTimer = 0;
                    if (this.inventoryMode) {
                        if (this.game.player.itemStates[this.selectedIndex] != 1) {
                            this.game.layoutText("???");
                        }
                        else {
                            this.game.layoutText(GameScreen.getText(135 + this.selectedIndex));
                        }
                    }
                    else {
                        this.showHint(row[this.selectedIndex]);
                    }
                }
            }
            else {
                // Releasing both directions clears keyHeld, so the next press moves immediately
                // again.
                this.keyHeld = false;
            }
            // Inventory also scrolls the text lines, keeping scrollOffset between 0 and
            // items.size() - visibleRows.
            if (this.inventoryMode) {
                if ((this.game.keyState & 0x2004) != 0x0) {
                    if (this.game.scrollOffset > 0) {
                        --this.game.scrollOffset;
                    }
                }
                else if ((this.game.keyState & 0x8100) != 0x0 && this.game.scrollOffset + this.game.visibleRows < this.game.items.size()) {
                    ++this.game.scrollOffset;
                }
            }
        }
        else if (this.state == 1) {
            // Compact screens use different key masks for confirm and cancel.
            final int confirmKeys = this.game.compact ? 131072 : 135200;
            if ((this.game.newKeys & (this.game.compact ? 262144 : 1310720)) != 0x0) {
                this.state = 0;
                this.confirmPending = false;
                return;
            }
            // Keys other than confirm are passed to game.handleInput so the dialog's own
            // navigation runs.
            if ((this.game.newKeys & confirmKeys) == 0x0) {
                this.game.handleInput();
                return;
            }
            // A dialog with no choices ignores confirm.
            if (this.game.itemCount == 0) {
                return;
            }
            if (this.confirmPending) {
                // Choosing the 1028 command cancels; any other choice moves to state 2 for the
                // next update.
                if (this.game.itemCommands[this.game.cursor] == 1028) {
                    this.state = 0;
                    this.confirmPending = false;
                    return;
                }
                this.state = 2;
            }
        }
        else {
            // Runs for one update and returns to state 0. Only the shop reaches here, so the row
            // lookup is valid. State and gold are checked again before anything changes.
            if (this.state == 2) {
                final int itemId = GameScreen2.shopRows[GameScreen2.buildings[GameScreen2.currentBuilding][3]][this.selectedIndex];
                final int price = ItemShopMenu.prices[itemId];
                if (this.game.player.itemStates[itemId] == 1) {
                    this.game.player.itemStates[itemId] = 0;
                    this.game.player.addGold(price >> 1);
                }
                else if (this.game.player.itemStates[itemId] == 0 && this.game.player.gold >= price) {
                    this.game.player.itemStates[itemId] = 1;
                    this.game.player.addGold(-price);
                    this.modeTimer = 0;
                    // A purchase starts the mode 4 animation, which slides the owned tag into
                    // place in paint.
                    this.mode = 4;
                }
                // Refreshes the hint so it shows the item's new state.
                this.showHint(itemId);
                this.game.player.refresh(15);
                this.state = 0;
            }
        }
    }

    @Override
    public final void paint(final Graphics graphics) {
        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        this.game.drawBackground(graphics, 0, 0);
        short[] row = null;
        if (!this.inventoryMode) {
            row = GameScreen2.shopRows[GameScreen2.buildings[GameScreen2.currentBuilding][3]];
        }
        // Carousel centre: + and - bind tighter than >>, so a 240-pixel width gives (240 + 33 -
        // 45) >> 1 = 114.
        int slotX = GameScreen.screenWidth + 33 - 45 >> 1;
        // During the one-update modes 1 and 2, everything shifts by 22 pixels, about half the
        // 45-pixel slot spacing, to suggest a slide.
        if (this.mode == 1) {
            slotX -= 22;
        }
        else if (this.mode == 2) {
            slotX += 22;
        }
        int last = 0;
        if (this.inventoryMode) {
            last = GameScreen2.itemSpriteTypes.length - 1;
        }
        else {
            last = row.length - 1;
        }
        // At most four slots are drawn on each side of the selection, from right to left.
        if (last > this.selectedIndex + 4) {
            last = this.selectedIndex + 4;
        }
        int first = 0;
        if (0 < this.selectedIndex - 4) {
            first = this.selectedIndex - 4;
        }
        for (int slot = last; slot >= first; --slot) {
            int sprite;
            if (this.inventoryMode) {
                // itemSpriteTypes values 17..20 map to itemSprites 0..3. Shop mode created only the
                // types found in its row, and inventory mode all four, so each drawn sprite
                // exists.
                sprite = GameScreen2.itemSpriteTypes[slot] - 17;
            }
            else {
                sprite = GameScreen2.itemSpriteTypes[row[slot]] - 17;
            }
            final int distance = slot - this.selectedIndex;
            // Slots drop lower the farther they are from the centre, for example distance 2 gives
            // 24 pixels. Modes 1 and 2 average this with the previous distance; the selected slot
            // in mode 1 gets (0 + 6) >> 1 = 3.
            int depth = distance * distance * 6;
            if (this.mode == 1) {
                depth = depth + (distance - 1) * (distance - 1) * 6 >> 1;
            }
            else if (this.mode == 2) {
                depth = depth + (distance + 1) * (distance + 1) * 6 >> 1;
            }
            if (this.inventoryMode) {
                if (this.game.player.itemStates[slot] == -1) {
                    // Locked items are drawn at the slot's left edge, without the +22 used for
                    // item sprites.
                    this.lockedSprite.draw(graphics, slotX + distance * 45, depth + 95, 512);
                }
                else {
                    // itemTints holds three tint values per item id, at id * 3.
                    this.itemSprites[sprite].setTint(GameScreen2.itemTints[slot * 3], GameScreen2.itemTints[slot * 3 + 1], GameScreen2.itemTints[slot * 3 + 2], 255);
                    this.itemSprites[sprite].draw(graphics, slotX + 22 + distance * 45, depth + 95, 0, 0);
                    if (this.game.player.itemStates[slot] == 0) {
                        this.availableSprite.draw(graphics, slotX + 5 + distance * 45, depth + 95, 512);
                    }
                    // The equipped item gets an animated marker whose frame cycles through tick /
                    // 2.
                    if (this.game.player.equippedItem == slot) {
                        this.game.sprites[5].draw(graphics, slotX + 22 + distance * 45, depth + 95, this.tick / 2, 1536);
                    }
                }
            }
            else {
                final int itemId = row[slot];
                this.itemSprites[sprite].setTint(GameScreen2.itemTints[itemId * 3], GameScreen2.itemTints[itemId * 3 + 1], GameScreen2.itemTints[itemId * 3 + 2], 255);
                this.itemSprites[sprite].draw(graphics, slotX + 22 + distance * 45, depth + 95, 0, 0);
                // Items in state -1 get frame 0xD of sprites[3] on top of the item.
                if (this.game.player.itemStates[itemId] == -1) {
                    this.game.sprites[3].draw(graphics, slotX + 5 + distance * 45, depth + 95, 0xD, 512);
                }
                if (this.game.player.itemStates[itemId] == 1) {
                    final int height = this.game.sprites[3].getHeight(14);
                    // While buying, the clip hides everything below 95 + height / 2 and the tag
                    // starts lower. With a height of 16, the offset is +10, +6, +2 and then -2 as
                    // modeTimer goes from 0 to 3, so the tag rises into view.
                    if (this.mode == 4 && slot == this.selectedIndex) {
                        graphics.setClip(0, 0, GameScreen.screenWidth, 95 + (height >> 1));
                        depth += (3 - this.modeTimer) * (height >> 2) - 2;
                    }
                    this.game.sprites[3].draw(graphics, slotX + distance * 45, depth + 95, 14, 512);
                    // Restores the full clip so later slots are not cut off.
                    graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                }
            }
        }
        this.game.sprites[8].draw(graphics, (GameScreen.screenWidth + 33 - 45 >> 1) - 2, 40, 0, 0);
        this.game.sprites[8].draw(graphics, (GameScreen.screenWidth + 33 + 45 >> 1) + 4, 136, 1, 0);
        GameScreen2.selectFont(1);
        this.game.setFontMode(2);
        int selectedId = this.selectedIndex;
        if (!this.inventoryMode) {
            selectedId = row[this.selectedIndex];
        }
        String title;
        // Ids below 7 use text 302 numbered id + 1; the rest use text 303 numbered from 1, for
        // example id 9 gives 3.
        if (selectedId < 7) {
            title = GameScreen.getText(302) + (selectedId + 1);
        }
        else {
            title = GameScreen.getText(303) + (selectedId - 7 + 1);
        }
        this.game.drawText(graphics, title, GameScreen.screenWidth + 33 >> 1, 5, 17);
        // Inventory lists the laid-out text lines from scrollOffset on, with arrow frames 11 and
        // 10 when more lines exist above or below.
        if (this.inventoryMode) {
            int size = this.game.items.size();
            if (size > 0) {
                int y = 172;
                if (this.game.scrollOffset > 0) {
                    this.game.sprites[3].draw(graphics, GameScreen.screenWidth + 33 >> 1, 172, 11, 5120);
                }
                if (size > this.game.scrollOffset + this.game.visibleRows) {
                    size = this.game.scrollOffset + this.game.visibleRows;
                    this.game.sprites[3].draw(graphics, GameScreen.screenWidth + 33 >> 1, 174 + (this.game.visibleRows << 4), 10, 1024);
                }
                for (int i = this.game.scrollOffset; i < size; ++i) {
                    this.game.drawText(graphics, (String) this.game.items.elementAt(i), GameScreen.screenWidth + 33 >> 1, y, 17);
                    y += 16;
                }
            }
        }
        else {
            GameScreen2.selectFont(2);
            this.game.setFontMode(0);
            // The hint is centred as a run of boxes, each as wide as frame 16 of sprites[3].
            final int length = this.hintText.length();
            final int charWidth = this.game.sprites[3].getWidth(16);
            int x = GameScreen.screenWidth - charWidth * length >> 1;
            // Clipping at 172 hides the boxes parked at y 169, which is how hidden characters
            // vanish.
            graphics.setClip(0, 0, GameScreen.screenWidth, 172);
            // In mode 3, with modeTimer 5 the revealed count is 2: character 0 sits at 156,
            // character 1 is raised to 154, and characters 2 and later stay hidden.
            final int revealed = this.modeTimer / 2;
            for (int j = 0; j < length; ++j) {
                boolean showChar = true;
                int y = 0;
                if (this.mode == 3) {
                    if (revealed == j + 1) {
                        y = 154;
                    }
                    else if (revealed < j + 1) {
                        showChar = false;
                        y = 169;
                    }
                    else {
                        y = 156;
                    }
                }
                else if (this.mode == 1 || this.mode == 2) {
                    showChar = false;
                    y = 169;
                }
                else {
                    y = 156;
                }
                this.game.sprites[3].draw(graphics, x, y, 16, 0);
                if (showChar) {
                    this.game.drawText(graphics, String.valueOf(this.hintText.charAt(j)), x + (charWidth >> 1), y - 5, 17);
                }
                x += charWidth;
            }
            graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            // The player's gold is shown under the hint, after text 304.
            this.game.drawText(graphics, GameScreen.getText(304) + this.game.formatNumber(this.game.player.gold, 0), GameScreen.screenWidth >> 1, 177, 17);
        }
        // The dialog is drawn over the carousel while state 1 waits for a choice.
        if (this.state == 1) {
            this.game.drawTextList(graphics, 100);
        }
    }

    /**
     * Items in state 1 show text 305, items in state -1 show "---", and all others show their
     * formatted price.
     */
    private void showHint(final int itemId) {
        if (this.game.player.itemStates[itemId] == 1) {
            this.hintText = GameScreen.getText(305);
            return;
        }
        if (this.game.player.itemStates[itemId] == -1) {
            this.hintText = "---";
            return;
        }
        this.hintText = this.game.formatNumber(ItemShopMenu.prices[itemId], 1);
    }
}
