package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The contents of one treasure on the map: items drawn at random counts, and money. opened is
 * set once it has been taken, and the save keeps it.
 */
public final class Treasure {
    public boolean opened;
    public int money;
    public TreasureItem[] contents;

    /**
     * Reads byte n, n entries of int kind, int index, int minCount, int maxCount, then int money.
     */
    public final void load(final DataInputStream dis) throws IOException {
        contents = new TreasureItem[dis.readByte()];
        for (int i = 0; i < contents.length; i++) {
            contents[i] = new TreasureItem();
            contents[i].kind = dis.readInt();
            contents[i].index = dis.readInt();
            contents[i].minCount = dis.readInt();
            contents[i].maxCount = dis.readInt();
        }
        money = dis.readInt();
    }
}
