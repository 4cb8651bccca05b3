package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws a TileMap: its visible tiles from the tileset images, blocked tiles in the wall colour and
 * the outline of each step-on event region, then what stands on the map and the scripts' UI
 * animations on top. goalX/goalY hold the goal tile of the path search PathNode scores against.
 */
public final class MapRenderer {
    public static int goalX;
    public static int goalY;

    private static final int WALL_COLOR = 0x505868;
    private static final int GRID_COLOR = 0x2a5a2a;
    private static final int REGION_COLOR = 0xe8c040;

    private TileMap map;

    public MapRenderer(final TileMap map) {
        this.map = map;
        map.renderer = this;
        map.refreshView();
    }

    final void drawTiles(final Graphics graphics) {
        final int dx = GameScreen.actionCode2 - GameScreen.scrollX;
        final int dy = GameScreen.coins - GameScreen.animCounter;
        for (int row = this.map.firstRow; row <= this.map.lastRow; ++row) {
            for (int column = this.map.firstColumn; column <= this.map.lastColumn; ++column) {
                final int index = row * TileMap.columns + column;
                final int x = column * TileMap.tileWidth + dx;
                final int y = row * TileMap.tileHeight + dy;
                final Image tileset = (Image) this.map.entries.elementAt(this.map.cells[index] >> 8);
                final int cell = this.map.cells[index] & 0xff;
                final int cellsPerRow = tileset.getWidth() / TileMap.tileWidth;
                graphics.drawRegion(tileset, cell % cellsPerRow * TileMap.tileWidth, cell / cellsPerRow * TileMap.tileHeight, TileMap.tileWidth, TileMap.tileHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
                if (this.map.blocks[index] != 0) {
                    graphics.setColor(WALL_COLOR);
                    graphics.fillRect(x, y, TileMap.tileWidth, TileMap.tileHeight);
                } else {
                    graphics.setColor(GRID_COLOR);
                    graphics.drawLine(x, y, x + TileMap.tileWidth - 1, y);
                    graphics.drawLine(x, y, x, y + TileMap.tileHeight - 1);
                }
            }
        }
        graphics.setColor(REGION_COLOR);
        for (int i = 0; i < this.map.events.size(); ++i) {
            final MapEvent event = (MapEvent) this.map.events.elementAt(i);
            if (event.type == 1) {
                graphics.drawRect(event.regionX * TileMap.tileWidth + dx, event.regionY * TileMap.tileHeight + dy, event.regionWidth * TileMap.tileWidth - 1, event.regionHeight * TileMap.tileHeight - 1);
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
        for (int i = 0; i < GameScreen.gameObjects.size(); ++i) {
            ((Task) GameScreen.gameObjects.elementAt(i)).paint(graphics);
        }
    }
}
