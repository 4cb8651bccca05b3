package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * One condition record of a mission (int type, int value).
 */
public final class Frame {
    public final void load(final DataInputStream dis) throws IOException {
        dis.readInt();
        dis.readInt();
    }
}
