/*
 * Plain holder pairing an array of frames with an array of short offsets.
 */
package unnamed;

public final class SpriteData {
    public SpriteFrame[] frames;
    public short[] offsets;
}
