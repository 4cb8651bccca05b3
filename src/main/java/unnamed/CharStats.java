/*
 * Holds one character's attribute values, with one slot for each attributeLabels entry. read fills
 * those slots from the stream in order and then reads nextLevelExp.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * One int per attribute in label order, then nextLevelExp.
 */
public final class CharStats extends AttributeNames {

    public int[] stats;
    public String name;
    public int nextLevelExp;

    public CharStats() {
        stats = new int[attributeLabels.length];
    }

    public final void read(DataInputStream dis) throws IOException {
        for (int i = 0; i < stats.length; i++)
            stats[i] = dis.readInt();
        nextLevelExp = dis.readInt();
    }
}
