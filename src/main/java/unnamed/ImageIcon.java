package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageIcon
{
    private Image image;
    private byte transform;
    
    public ImageIcon() {
    }
    
    /**
     * The int argument is ignored. transform stays 0 until setTransform is called.
     */
    public ImageIcon(final Image image, final int unused) {
        this.image = image;
    }
    
    public final void draw(final Graphics graphics, final int x, final int y) {
        if (this.image != null) {
            GameScreen.drawRegionClipped(graphics, this.image, 0, 0, TileMap.width, TileMap.height, this.transform, x, y, 0);
        }
        else {
            // Without an image, the icon area is filled black at the TileMap size.
            graphics.setColor(0);
            graphics.fillRect(x, y, TileMap.width, TileMap.height);
        }
    }
    
    public final void setTransform(final byte transform) {
        this.transform = transform;
    }
}
