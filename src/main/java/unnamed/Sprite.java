/*
 * Keeps a sprite's position in pixel, world, tile and cell form, all kept in step by setPosition,
 * along with layer, id, sprite index and visibility. paint draws nothing here, so subclasses
 * override it to draw.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Sprite
{
  protected int prevX;
  protected int prevY;
  protected int pixelX;
  protected int pixelY;
  protected int posX;
  protected int posY;
  protected int worldX;
  protected int worldY;
  public int cellX;
  public int cellY;
  public int tileX;
  public int tileY;
  protected int stepX;
  protected int stepY;
  protected int clipWidth;
  protected int clipHeight;
  public int layer=0 ;
  public int id;
  public int spriteIndex;
  public boolean visible = true;

  /**
   * posX and posY hold the position. World coordinates are scaled by 1000 and
   * tiles are 16 pixels, so (40, 24) gives world (40000, 24000) and tile (2, 1).
   */
  public void setPosition(int x, int y)
 {
    pixelX = x;
    pixelY = y;
    posX = pixelX;
    posY = pixelY;
    worldX = (posX * 1000);
    worldY = (posY * 1000);
    tileX = (posX / 16);
    tileY = (posY / 16);
    cellX = tileX;
    cellY = tileY;
  }

  /**
   * Final, so subclasses cannot change the position these getters report.
   */
  public final int getPosX()
  {
    return posX;
  }

  public final int getPosY() {
    return posY;
  }

  public void paint(Graphics graphics)
  {
  }
}
