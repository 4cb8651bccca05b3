package unnamed;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Keeps each animation read once, keyed by its id ("N00", "E13", "KJ01", ...), with a count of the
 * players using it. release gives one use back; flush drops the animations nobody uses any more.
 *
 * An animation is the resource "/<id>.ani", big-endian:
 * <pre>
 * short sheetCount; sheetCount x { UTF image, short cellWidth, short cellHeight }
 * short frameCount; frameCount x one SpriteFrame (see SpriteFrame.load)
 * short sequenceCount; sequenceCount x { short stepCount; stepCount x short frameIndex }
 * </pre>
 * Each step of a sequence shows one frame for one update. The sequences are packed into
 * SpriteData.offsets: entry s (s = 0..sequenceCount) is the position in offsets where sequence s
 * starts, so offsets[0] - 1 is the sequence count and the last start equals offsets.length; the
 * frame indices of all sequences follow.
 */
public final class ResourceCache {
    private static Hashtable animations = new Hashtable();
    private static Hashtable users = new Hashtable();

    /**
     * Returns the animation, reading it the first time, and counts one more user.
     */
    public static SpriteData get(final String id) {
        SpriteData data = (SpriteData) animations.get(id);
        if (data == null) {
            data = load(id);
            animations.put(id, data);
        }
        users.put(id, new Integer(userCount(id) + 1));
        return data;
    }

    /**
     * An id that is not cached is ignored. The animation stays cached until flush.
     */
    public static void release(final String id) {
        if (animations.containsKey(id)) {
            users.put(id, new Integer(userCount(id) - 1));
        }
    }

    public static void flush() {
        final Vector unused = new Vector();
        final Enumeration keys = animations.keys();
        while (keys.hasMoreElements()) {
            final String id = (String) keys.nextElement();
            if (userCount(id) <= 0) {
                unused.addElement(id);
            }
        }
        for (int i = 0; i < unused.size(); ++i) {
            animations.remove(unused.elementAt(i));
            users.remove(unused.elementAt(i));
        }
        System.gc();
    }

    private static int userCount(final String id) {
        final Integer count = (Integer) users.get(id);
        if (count == null) {
            return 0;
        }
        return count.intValue();
    }

    private static SpriteData load(final String id) {
        final SpriteData data = new SpriteData();
        try {
            final DataInputStream in = GameUtil.openStream("/" + id + ".ani");
            final SpriteSheet[] sheets = new SpriteSheet[in.readShort()];
            for (int i = 0; i < sheets.length; ++i) {
                final String image = in.readUTF();
                final short cellWidth = in.readShort();
                final short cellHeight = in.readShort();
                sheets[i] = new SpriteSheet(image, cellWidth, cellHeight);
            }
            final SpriteFrame[] frames = new SpriteFrame[in.readShort()];
            for (int i = 0; i < frames.length; ++i) {
                frames[i] = new SpriteFrame();
                frames[i].load(i, in, sheets);
            }
            final short[][] sequences = new short[in.readShort()][];
            int total = sequences.length + 1;
            for (int s = 0; s < sequences.length; ++s) {
                sequences[s] = new short[in.readShort()];
                for (int i = 0; i < sequences[s].length; ++i) {
                    sequences[s][i] = in.readShort();
                }
                total += sequences[s].length;
            }
            in.close();
            final short[] offsets = new short[total];
            int position = sequences.length + 1;
            for (int s = 0; s < sequences.length; ++s) {
                offsets[s] = (short) position;
                System.arraycopy(sequences[s], 0, offsets, position, sequences[s].length);
                position += sequences[s].length;
            }
            offsets[sequences.length] = (short) position;
            data.frames = frames;
            data.offsets = offsets;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return data;
    }
}
