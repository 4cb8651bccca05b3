package unnamed;

import javax.microedition.lcdui.Graphics;

public class Sprite
{
  protected int offsetX;
  protected int offsetY;
  protected int pixelX;
  protected int pixelY;
  protected int width;
  protected int height;
  protected int worldX;
  protected int worldY;
  public int cellX;
  public int cellY;
  public int tileX;
  public int tileY;
  protected int clipX;
  protected int clipY;
  protected int clipWidth;
  protected int clipHeight;
  public int flag=0 ;
  public int mode;
  public int spriteIndex;
  public boolean visible = true;

  /**
   * Width and height hold the position here, not a size. World coordinates are scaled by 1000 and
   * tiles are 16 pixels, so (40, 24) gives world (40000, 24000) and tile (2, 1).
   */
  public void setPosition(int paramInt1, int paramInt2)
 {
    pixelX = paramInt1;
    pixelY = paramInt2;
    width = pixelX;
    height = pixelY;
    worldX = (width * 1000);
    worldY = (height * 1000);
    tileX = (width / 16);
    tileY = (height / 16);
    cellX = tileX;
    cellY = tileY;
  }

  /**
   * Returns the last x passed to setPosition.
   */
  public final int getWidth()
  {
    return width;
  }

  public final int getHeight() {
    return height;
  }

  public void paint(Graphics paramGraphics)
  {
  }
}
