package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One image of an animation, cut into equal cells numbered row by row from the top left. A frame
 * part names a cell, which is drawn with its top left corner at the given point.
 */
public final class SpriteSheet {
    private Image image;
    private int cellWidth;
    private int cellHeight;

    public SpriteSheet(final String imageName, final int cellWidth, final int cellHeight) {
        this.image = GameUtil.loadImage(imageName);
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
    }

    public final void draw(final Graphics graphics, final int x, final int y, final byte cell) {
        final int columns = this.image.getWidth() / this.cellWidth;
        final int sx = cell % columns * this.cellWidth;
        final int sy = cell / columns * this.cellHeight;
        graphics.drawRegion(this.image, sx, sy, this.cellWidth, this.cellHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
