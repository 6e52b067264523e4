/*
 * Checks the shop (screen 528) and the inventory (screen 529) of the same MIDlet. A new start
 * before each test and a stop after it give every test the starting gold and item states. The
 * helpers open a screen with FIRE on menu entry 0 or 1 and read the screen number only after
 * Emu.loaded. pick walks along the shop row and opens the buy or sell dialog for an entry. Item
 * states read 1 for owned, 0 for not owned and -1 for locked. Results are read from s.player and
 * from scene fields named through Emu.scene.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// The shop and the inventory, opened from screen 527. The shop row holds items 0 and 1 (owned),
// 2 (75 gold), 3 (110), 6 (220), 7 (50), 9 (locked) and 14 (500); the player starts with 200
// gold.
public class ItemShopMenuTest {
    private GameScreen2 s;

    @Before
    public void start() throws Exception {
        s = Emu.start(240, 320);
    }

    @After
    public void stop() {
        Emu.stop();
    }

    /**
     * FIRE on the first menu entry, SHOP.
     */
    private void openShop() {
        Emu.press(Emu.FIRE);
        Emu.loaded();
        assertEquals(528, GameScreen2.currentScreen);
    }

    private void openInventory() {
        // DOWN to entry 1, INVENTORY, then FIRE.
        Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);
        Emu.loaded();
        assertEquals(529, GameScreen2.currentScreen);
    }

    // Moves to entry n of the shop row, opens its dialog and returns what the screen shows
    private String pick(int n) {
        Emu.press(Emu.RIGHT, n);
        Emu.press(Emu.FIRE);
        return Emu.shown();
    }

    private void backTo527() {
        Emu.press(Emu.SOFT_RIGHT);
        assertEquals(527, GameScreen2.currentScreen);
        // The menu text is checked as well, so the menu must actually be drawn, not just selected.
        assertTrue(Emu.shown().startsWith("Part 001\nSHOP\nINVENTORY\n"));
    }

    @Test
    public void browsesTheShopAndLeavesTo527() {
        openShop();
        assertTrue(Emu.shown().startsWith("Outfit 1\n"));
        // Shop entry 2 is item 2 and its hint is its price. Entry 1 shows OWNED.
        Emu.press(Emu.RIGHT, 2);
        assertEquals(2, Emu.scene("selectedIndex"));
        assertEquals("75", Emu.scene("hintText"));
        Emu.press(Emu.LEFT);
        assertEquals("OWNED", Emu.scene("hintText"));
        assertTrue(Emu.shown().startsWith("Outfit 2\n"));
        backTo527();
    }

    @Test
    public void buysAnAffordableItem() {
        openShop();
        // Entry 2 costs 75 of the 200 gold, so the dialog offers a purchase. FIRE on YES takes 75,
        // leaving 125.
        assertTrue(pick(2).contains("Buy for 75 gold?\nYES\nNO\n"));
        Emu.press(Emu.FIRE);
        Emu.waitFor(() -> s.player.itemStates[2] == 1);
        assertEquals(125, s.player.gold);
        assertEquals("OWNED", Emu.scene("hintText"));
        assertTrue(Emu.shown().contains("Gold: 125\n"));
        backTo527();
    }

    @Test
    public void refusesWhenGoldIsShort() {
        openShop();
        // Entry 4 is item 6 at 220 gold, more than the 200 held, so the dialog only explains why
        // and itemCount stays 0.
        assertTrue(pick(4).contains("You need 220 gold.\n"));
        assertEquals(0, s.itemCount);
        Emu.press(Emu.FIRE);
        Emu.press(Emu.SOFT_RIGHT);
        // FIRE changes nothing here, and the right soft key closes the dialog back to scene state
        // 0 with the gold and item 6 untouched.
        assertEquals(0, Emu.scene("state"));
        assertEquals(200, s.player.gold);
        assertEquals(0, s.player.itemStates[6]);
    }

    @Test
    public void showsTheLockedMessage() {
        openShop();
        // Six RIGHT presses reach entry 6, the locked item 9, whose hint is ---.
        Emu.press(Emu.RIGHT, 6);
        assertEquals("---", Emu.scene("hintText"));
        Emu.press(Emu.FIRE);
        assertTrue(Emu.shown().contains("This item is locked.\n \nBACK\n"));
        Emu.press(Emu.SOFT_RIGHT);
        assertEquals(-1, s.player.itemStates[9]);
        // The top soft-key label returns to SELECT once the locked dialog closes.
        assertEquals("SELECT", s.topLabel);
    }

    @Test
    public void sellsAnOwnedItemForHalfItsPrice() {
        openShop();
        // Item 1 is owned and its price is 50, which is its hint after the sale. It sells for
        // half, 25 gold, taking 200 to 225.
        assertTrue(pick(1).contains("Sell for 25 gold?\nYES\nNO\n"));
        Emu.press(Emu.FIRE);
        Emu.waitFor(() -> s.player.itemStates[1] == 0);
        assertEquals(225, s.player.gold);
        assertEquals("50", Emu.scene("hintText"));
    }

    @Test
    public void browsesScrollsAndEquipsInTheInventory() {
        openInventory();
        assertEquals(0, Emu.scene("selectedIndex"));
        // The rows hold the selected item's description. It has more rows than fit on screen, so
        // DOWN scrolls.
        assertEquals("Item 1 of 20.", s.items.elementAt(0));
        assertTrue(s.items.size() > s.visibleRows);
        Emu.press(Emu.DOWN);
        assertEquals(1, s.scrollOffset);
        Emu.press(Emu.UP);
        assertEquals(0, s.scrollOffset);
        Emu.press(Emu.RIGHT);
        assertEquals("Item 2 of 20.", s.items.elementAt(0));
        Emu.press(Emu.FIRE);
        // FIRE on item 1, which the player owns, equips it.
        assertEquals(1, s.player.equippedItem);
        backTo527();
    }

    @Test
    public void entry1028CancelsTheDialog() {
        openShop();
        pick(2);
        Emu.press(Emu.DOWN);
        // The cursor on NO points at command 1028, which closes the dialog without buying.
        assertEquals(1028, s.itemCommands[s.cursor]);
        Emu.press(Emu.FIRE);
        assertEquals(0, Emu.scene("state"));
        assertEquals(200, s.player.gold);
        assertEquals(0, s.player.itemStates[2]);
    }

    @Test
    public void purchaseRechecksGold() {
        openShop();
        pick(2);
        // Gold drops below 75 after the dialog opened, so confirming must check the gold again and
        // refuse.
        s.player.gold = 10;
        Emu.press(Emu.FIRE);
        Emu.waitFor(() -> (Integer) Emu.scene("state") == 0);
        assertEquals(10, s.player.gold);
        assertEquals(0, s.player.itemStates[2]);
    }

    @Test
    public void unownedItemsHaveNoDescriptionNorUse() {
        openInventory();
        // Item 2 is not owned, since only 0 and 1 are. Its text is ??? and FIRE leaves item 0
        // equipped.
        Emu.press(Emu.RIGHT, 2);
        assertEquals("???", s.items.elementAt(0));
        Emu.press(Emu.FIRE);
        assertEquals(0, s.player.equippedItem);
        // Six more steps reach item 8, which is locked and shows as a single ??? row.
        Emu.press(Emu.RIGHT, 6);
        assertEquals(-1, s.player.itemStates[8]);
        assertEquals("???", s.items.elementAt(0));
        assertEquals(1, s.items.size());
    }
}
