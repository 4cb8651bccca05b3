package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * One row of the equipment table. stats holds one value per AttributeNames label.
 */
public final class ItemType extends AttributeNames {
    public String name;
    public String description;
    public int category;
    public int price;
    public int slot;
    public int[] stats = new int[attributeLabels.length];

    public ItemType(final int id) {
    }

    /**
     * Reads UTF name, UTF description, int category, int price, int slot, then one int per
     * attribute label.
     */
    public final void load(final DataInputStream dis) throws IOException {
        name = dis.readUTF();
        description = dis.readUTF();
        category = dis.readInt();
        price = dis.readInt();
        slot = dis.readInt();
        for (int i = 0; i < stats.length; i++) {
            stats[i] = dis.readInt();
        }
    }
}
