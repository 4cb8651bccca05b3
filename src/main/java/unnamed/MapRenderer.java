/*
 * Draws one TileMap in two passes. drawTiles paints the tiles in the map's visible row and column
 * range, and drawSprites paints the draw list and then GameScreen's game objects over them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws a TileMap: its visible tiles from the tileset images, then what stands on the map and the
 * scripts' UI animations on top. goalX/goalY hold the goal tile of the path search PathNode scores against.
 */
public final class MapRenderer {
    public static int goalX;
    public static int goalY;

    private TileMap map;

    public MapRenderer(final TileMap map) {
        this.map = map;
        map.renderer = this;
        map.refreshView();
    }

    final void drawTiles(final Graphics graphics) {
        // Shake shifts the picture and scroll shifts it the other way; with scrollX 40 and shakeX
        // 2, column 3 starts at 3 * tileWidth - 38.
        final int dx = GameScreen.shakeX - GameScreen.scrollX;
        final int dy = GameScreen.shakeY - GameScreen.scrollY;
        for (int row = this.map.firstRow; row <= this.map.lastRow; ++row) {
            for (int column = this.map.firstColumn; column <= this.map.lastColumn; ++column) {
                final int index = row * TileMap.columns + column;
                final int x = column * TileMap.tileWidth + dx;
                final int y = row * TileMap.tileHeight + dy;
                // A cell keeps its tileset index above bit 8 and its tile number in the low 8
                // bits, so 0x0205 is tile 5 of tileset 2.
                final Image tileset = (Image) this.map.tilesetImages.elementAt(this.map.cells[index] >> 8);
                final int cell = this.map.cells[index] & 0xff;
                // Tiles count row by row across the image; with 8 per row, tile 13 sits in column
                // 5, row 1.
                final int cellsPerRow = tileset.getWidth() / TileMap.tileWidth;
                graphics.drawRegion(tileset, cell % cellsPerRow * TileMap.tileWidth, cell / cellsPerRow * TileMap.tileHeight, TileMap.tileWidth, TileMap.tileHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    final void drawSprites(final Graphics graphics) {
        for (int i = 0; i < this.map.drawList.size(); ++i) {
            final Object thing = this.map.drawList.elementAt(i);
            if (thing instanceof Pickup) {
                ((Pickup) thing).paint(graphics);
            } else {
                ((Actor) thing).render(graphics);
            }
        }
        // Game objects are drawn last, so they appear above the map figures.
        for (int i = 0; i < GameScreen.gameObjects.size(); ++i) {
            ((Task) GameScreen.gameObjects.elementAt(i)).paint(graphics);
        }
    }
}
