/*
 * A sprite frame built from parts, each part a sheet cell drawn at an offset from the frame
 * origin, plus hit boxes read from the same stream.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class SpriteFrame {
    private SpriteSheet[] sheets;
    private short[] xOffsets;
    private short[] yOffsets;
    private byte[] cellIndices;
    public HitBox[] hitBoxes;

    /**
     * Stream layout: a short part count, then for each part a short sheet-table index, short x and
     * y offsets and a byte cell index; then a byte box count and five shorts per box. Any
     * exception is swallowed, which leaves arrays partly filled, or null if the count was never
     * read.
     */
    public final void load(final int index, final DataInputStream dataInputStream, final SpriteSheet[] sheetTable) {
        try {
            final short count = dataInputStream.readShort();
            this.xOffsets = new short[count];
            this.yOffsets = new short[count];
            this.cellIndices = new byte[count];
            this.sheets = new SpriteSheet[count];
            for (int i = 0; i < count; ++i) {
                final SpriteSheet dataSheet = sheetTable[dataInputStream.readShort()];
                this.xOffsets[i] = dataInputStream.readShort();
                this.yOffsets[i] = dataInputStream.readShort();
                this.cellIndices[i] = dataInputStream.readByte();
                this.sheets[i] = dataSheet;
            }
            final byte boxCount = dataInputStream.readByte();
            this.hitBoxes = new HitBox[boxCount];
            for (int i = 0; i < boxCount; ++i) {
                final HitBox hitBox = new HitBox();
                hitBox.x = dataInputStream.readShort();
                hitBox.y = dataInputStream.readShort();
                hitBox.width = dataInputStream.readShort();
                hitBox.height = dataInputStream.readShort();
                hitBox.type = dataInputStream.readShort();
                this.hitBoxes[i] = hitBox;
            }
        }
        catch (Exception ex) {}
    }

    public final void draw(final Graphics graphics, final int x, final int y) {
        for (int i = 0; i < this.sheets.length; ++i) {
            // Parts are drawn in stored order, so a later part paints over an earlier one.
            this.sheets[i].draw(graphics, x + this.xOffsets[i], y + this.yOffsets[i], this.cellIndices[i]);
        }
    }
}
