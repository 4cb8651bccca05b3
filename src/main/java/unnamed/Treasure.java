package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The contents of one treasure on the map: items drawn at random counts, and money. unlocked is
 * set once it has been taken, and the save keeps it.
 */
public final class Treasure {
    public boolean unlocked;
    public int money;
    public TreasureItem[] effects;

    /**
     * Reads byte n, n entries of int kind, int order, int range1, int range2, then int money.
     */
    public final void load(final DataInputStream dis) throws IOException {
        effects = new TreasureItem[dis.readByte()];
        for (int i = 0; i < effects.length; i++) {
            effects[i] = new TreasureItem();
            effects[i].kind = dis.readInt();
            effects[i].order = dis.readInt();
            effects[i].range1 = dis.readInt();
            effects[i].range2 = dis.readInt();
        }
        money = dis.readInt();
    }
}
