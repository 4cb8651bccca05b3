package unnamed;

/**
 * One inventory entry: an item and how many of it are carried.
 */
public final class InventoryEntry {
    public ItemBase item;
    public int count;

    public InventoryEntry(final ItemBase item) {
        this.item = item;
    }
}
