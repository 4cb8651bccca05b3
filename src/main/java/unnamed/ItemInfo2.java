package unnamed;

/**
 * One inventory entry: an item and how many of it are carried.
 */
public final class ItemInfo2 {
    public ItemBase item;
    public int count;

    public ItemInfo2(final ItemBase item) {
        this.item = item;
    }
}
