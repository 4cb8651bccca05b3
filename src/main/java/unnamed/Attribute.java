package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * One attribute change of a mission (int key, then an int value when withValue is set).
 * AttributeUpdater reports these as unsupported.
 */
public final class Attribute {
    public final void load(final DataInputStream dis, final boolean withValue) throws IOException {
        dis.readInt();
        if (withValue) {
            dis.readInt();
        }
    }
}
