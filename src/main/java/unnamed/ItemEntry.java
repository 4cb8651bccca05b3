/*
 * Builds item or skill records by copying rows of GameScreen.doorTypes into fresh ItemEntry
 * objects, either filtered into a list or looked up by id. Copying applies one rewrite: kind 0
 * with subKind 0 becomes kind 2. Lists and lookups therefore agree on that case. learned is the
 * only field that is not taken from the row.
 */
package unnamed;

import java.util.Vector;

public final class ItemEntry {
    public String name;
    public String description;
    public int kind;
    public int subKind;
    public int price;
    public int amount;
    public int slot;
    public int iconIndex;
    public boolean usable;
    public boolean stackable;
    public int effectA;
    public int effectB;
    public String iconName;
    /**
     * Worked out by filterSkills rather than copied from the source row.
     */
    public boolean learned;

    /**
     * listMode 0 keeps entries of the given category with kind 0 or 1, and listMode 1 keeps those
     * with kind 2. Any listMode of 2 or more ignores category and keeps kind 3 rows from the whole
     * table. A negative listMode matches neither filter and returns an empty Vector. Results are
     * ItemEntry objects in table order.
     */
    public static Vector filterSkills(final int category, final int listMode) {
        final Vector<ItemEntry> vector = new Vector<ItemEntry>();
        // Each call builds new entries, so changing a returned entry leaves the table rows as they
        // were.
        for (int i = 0; i < GameScreen.doorTypes.length; ++i) {
            if (listMode < 2) {
                if (GameScreen.doorTypes[i].category == category) {
                    final ItemEntry e = new ItemEntry();
                    e.name = GameScreen.doorTypes[i].name;
                    e.description = GameScreen.doorTypes[i].description;
                    e.kind = GameScreen.doorTypes[i].kind;
                    e.subKind = GameScreen.doorTypes[i].subKind;
                    e.learned = false;
                    // Entries outside category 0 are always learned.
                    if (category != 0) {
                        e.learned = true;
                    }
                    // subKind 0 makes an entry learned in any category. Kind 0 with subKind 0
                    // becomes kind 2 before filtering, so it shows up in listMode 1.
                    if (e.subKind == 0) {
                        if (e.kind == 0) {
                            e.kind = 2;
                        }
                        e.learned = true;
                    }
                    e.price = GameScreen.doorTypes[i].price;
                    e.amount = GameScreen.doorTypes[i].amount;
                    e.slot = GameScreen.doorTypes[i].slot;
                    e.iconIndex = GameScreen.doorTypes[i].iconIndex;
                    e.usable = GameScreen.doorTypes[i].usable;
                    e.stackable = GameScreen.doorTypes[i].stackable;
                    e.effectA = GameScreen.doorTypes[i].effectA;
                    e.effectB = GameScreen.doorTypes[i].effectB;
                    e.iconName = GameScreen.doorTypes[i].iconName;
                    // Example: a category 0 row with kind 0 and subKind 0 was turned into kind 2
                    // above, so listMode 0 leaves it out and listMode 1 returns it.
                    if (listMode == 0 && e.kind <= 1) {
                        vector.addElement(e);
                    } else if (listMode == 1 && e.kind == 2) {
                        vector.addElement(e);
                    }
                }
            } else {
                final ItemEntry entry = new ItemEntry();
                entry.name = GameScreen.doorTypes[i].name;
                entry.description = GameScreen.doorTypes[i].description;
                entry.kind = GameScreen.doorTypes[i].kind;
                entry.subKind = GameScreen.doorTypes[i].subKind;
                // In this mode every entry is learned, and since the rewrite only produces kind 2,
                // it never turns a row into kind 3.
                entry.learned = true;
                if (entry.subKind == 0 && entry.kind == 0) {
                    entry.kind = 2;
                }
                entry.price = GameScreen.doorTypes[i].price;
                entry.amount = GameScreen.doorTypes[i].amount;
                entry.slot = GameScreen.doorTypes[i].slot;
                entry.iconIndex = GameScreen.doorTypes[i].iconIndex;
                entry.usable = GameScreen.doorTypes[i].usable;
                entry.stackable = GameScreen.doorTypes[i].stackable;
                entry.effectA = GameScreen.doorTypes[i].effectA;
                entry.effectB = GameScreen.doorTypes[i].effectB;
                entry.iconName = GameScreen.doorTypes[i].iconName;
                if (entry.kind == 3) {
                    vector.addElement(entry);
                }
            }
        }
        return vector;
    }

    /**
     * Returns null when no id matches, and the last row wins when ids repeat. learned stays
     * false here.
     */
    public static ItemEntry findSkill(final int id) {
        ItemEntry e = null;
        for (int i = 0; i < GameScreen.doorTypes.length; ++i) {
            if (GameScreen.doorTypes[i].id == id) {
                e = new ItemEntry();
                e.name = GameScreen.doorTypes[i].name;
                e.description = GameScreen.doorTypes[i].description;
                e.kind = GameScreen.doorTypes[i].kind;
                e.subKind = GameScreen.doorTypes[i].subKind;
                // Same kind rewrite as filterSkills, so a found row reports the same kind the
                // lists use.
                if (e.subKind == 0 && e.kind == 0) {
                    e.kind = 2;
                }
                e.price = GameScreen.doorTypes[i].price;
                e.amount = GameScreen.doorTypes[i].amount;
                e.slot = GameScreen.doorTypes[i].slot;
                e.iconIndex = GameScreen.doorTypes[i].iconIndex;
                e.usable = GameScreen.doorTypes[i].usable;
                e.stackable = GameScreen.doorTypes[i].stackable;
                e.effectA = GameScreen.doorTypes[i].effectA;
                e.effectB = GameScreen.doorTypes[i].effectB;
                e.iconName = GameScreen.doorTypes[i].iconName;
            }
        }
        return e;
    }
}
