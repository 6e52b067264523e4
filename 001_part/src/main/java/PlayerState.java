// The player's items and gold
public class PlayerState {
    int equippedItem = 0;
    // One entry per item id: -1 locked, 0 for sale, 1 owned
    int[] itemStates;
    int gold;

    PlayerState(int[] startItems, int startGold) {
        itemStates = new int[startItems.length];
        // Copies the start values, so the player's changes never reach the array passed in.
        System.arraycopy(startItems, 0, itemStates, 0, startItems.length);
        gold = startGold;
    }

    // Brings what depends on the items up to date. Bit 0 re-checks the equipped item: one no
    // longer owned gives way to item 0.
    void refresh(int what) {
        // Example: with item 3 equipped and itemStates[3] now 0, refresh(1) equips item 0.
        if ((what & 1) != 0 && itemStates[equippedItem] != 1) {
            equippedItem = 0;
        }
    }

    void useItem(int id) {
        equippedItem = id;
    }

    void addGold(int amount) {
        // A negative amount spends gold, and no lower bound is kept.
        gold += amount;
    }
}
