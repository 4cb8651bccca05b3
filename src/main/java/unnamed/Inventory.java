package unnamed;

import java.util.Vector;

/**
 * The party's bag. Equipment and consumables are kept in separate lists of InventoryEntry entries, one
 * entry per item with its count.
 */
public final class Inventory {
    public Vector cardItems = new Vector();
    public Vector groupItems = new Vector();

    private Vector listOf(final ItemBase item) {
        return item instanceof Card ? cardItems : groupItems;
    }

    /**
     * Adds one of the item, to its existing entry if there is one.
     */
    public final void add(final ItemBase item) {
        final Vector list = listOf(item);
        for (int i = 0; i < list.size(); i++) {
            final InventoryEntry entry = (InventoryEntry) list.elementAt(i);
            if (entry.item == item) {
                entry.count++;
                return;
            }
        }
        final InventoryEntry entry = new InventoryEntry(item);
        entry.count = 1;
        list.addElement(entry);
    }

    /**
     * Takes one of the item away; the entry goes when its count reaches 0.
     */
    public final void remove(final ItemBase item) {
        final Vector list = listOf(item);
        for (int i = 0; i < list.size(); i++) {
            final InventoryEntry entry = (InventoryEntry) list.elementAt(i);
            if (entry.item == item) {
                entry.count--;
                if (entry.count <= 0) {
                    list.removeElementAt(i);
                }
                return;
            }
        }
    }
}
