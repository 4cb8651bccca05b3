package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageIcon
{
    private Image image;
    private byte frameIndex;
    
    public ImageIcon() {
    }
    
    /**
     * The int argument is ignored. frameIndex stays 0 until setFrame is called.
     */
    public ImageIcon(final Image image, final int unused) {
        this.image = image;
    }
    
    public final void draw(final Graphics graphics, final int x, final int y) {
        if (this.image != null) {
            GameScreen.drawRegionClipped(graphics, this.image, 0, 0, TileMap.width, TileMap.height, this.frameIndex, x, y, 0);
        }
        else {
            // Without an image, the icon area is filled black at the Dimensions size.
            graphics.setColor(0);
            graphics.fillRect(x, y, TileMap.width, TileMap.height);
        }
    }
    
    public final void setFrame(final byte frameIndex) {
        this.frameIndex = frameIndex;
    }
}
