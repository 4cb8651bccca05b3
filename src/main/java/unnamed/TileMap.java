package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The current map: a grid of 16 x 16 pixel tiles, some of them blocked, and what stands on it.
 * Loading a map replaces the scene: its figures go through GameScreen.addSprite, its wandering
 * monsters into GameScreen.monsters, its treasures into GameScreen.pickups and its scripts
 * into events. The map size is kept in the statics, which the scrolling code reads.
 *
 * A map file is big-endian:
 * <pre>
 * UTF   name                 title shown on the map and used as the save label
 * short stageId              this map's number, its index in the map list (mapIdOf)
 * short sceneIndex           battle background /zdbj&lt;sceneIndex&gt;.png
 * short variant              music: 0 or 1 play /1.mid, others /2.mid
 * short n; n x short         tilesetIds: tileset images /tile&lt;id&gt;.png, 16 x 16 cells row by row
 * short columns, short rows
 * columns*rows x short       cell, row by row: high byte = tileset slot in tilesetIds, low byte = cell
 * columns*rows x byte        1 = blocked
 * short n; n x { short id, short x, short y, short group }       figures (pixel centre)
 * short n; n x { short x, short y }                              wandering monsters (pixel)
 * short n; n x { short itemIndex, short x, short y }             treasures (pixel)
 * short n; n x { byte type, short actorId (-1 none), UTF script,
 *                short x, short y, short w, short h }            events (region in tiles)
 * short n; n x UTF                                               texts (getText)
 * short n; n x { short x, short y, short textId, short messageType, short messageParam } signs
 * </pre>
 */
public final class TileMap {
    public static int columns;
    public static int rows;
    public static int tileWidth = 16;
    public static int tileHeight = 16;
    public static int width;
    public static int height;

    /**
     * The map files by stageId.
     */
    private static String[] mapFiles = { "maptwsn.map", "map2.map" };

    public int stageId;
    public int sceneIndex;
    public int variant;
    public int[] tilesetIds;
    public String name;
    public Vector events;
    public Sign[] signs;
    public SignText[] signData;
    /**
     * The tileset images, one per entry of tilesetIds.
     */
    public Vector tilesetImages;
    /**
     * The bytes of the loaded map file.
     */
    public Object data;

    short[] cells;
    byte[] blocks;
    private String[] texts;
    /**
     * Everything standing on the map, in drawing order (top to bottom).
     */
    Vector drawList;
    int firstColumn;
    int firstRow;
    int lastColumn;
    int lastRow;
    MapRenderer renderer;

    /**
     * A spot that shows a text while the player stands on it.
     */
    public static final class Sign {
        public int posX;
        public int posY;
    }

    /**
     * What a sign shows: text textId of the map, passed to GameScreen.showMessage.
     */
    public static final class SignText {
        public int textId;
        public int messageType;
        public int messageParam;
    }

    public TileMap() {
        this.tilesetIds = new int[0];
        this.name = "";
        this.events = new Vector();
        this.signs = new Sign[0];
        this.signData = new SignText[0];
        this.tilesetImages = new Vector();
        this.texts = new String[0];
        this.drawList = new Vector();
    }

    public static int getPixelWidth() {
        return columns * tileWidth;
    }

    public static int getPixelHeight() {
        return rows * tileHeight;
    }

    /**
     * Reads a whole map file; the leading "/" is added when missing. Returns null on failure.
     */
    public final byte[] readMapData(String fileName) {
        if (!fileName.startsWith("/")) {
            fileName = "/" + fileName;
        }
        try {
            return GameUtil.readAll(fileName);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * The map's number for a file name such as "map2.map", or -1.
     */
    public final int mapIdOf(String fileName) {
        if (fileName.startsWith("/")) {
            fileName = fileName.substring(1);
        }
        for (int i = 0; i < mapFiles.length; ++i) {
            if (mapFiles[i].equals(fileName)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Loads map mapId. The player keeps the position GameScreen gave him, and the view is centred
     * on him.
     */
    public final void enter(final int mapId, final NpcActor player) {
        this.load(this.readMapData(mapFiles[mapId]), player);
    }

    /**
     * Rebuilds the map a save was made on.
     */
    public final void init(final int stageId, final NpcActor player) {
        this.enter(stageId, player);
    }

    /**
     * Replaces the scene with the map in data. Only the player stays; the figures, monsters and
     * treasures of the previous map are released first.
     */
    public final void load(final byte[] data, final NpcActor player) {
        this.data = data;
        GameScreen.clearActors();
        for (int i = 0; i < GameScreen.monsters.size(); ++i) {
            ((WanderingMonster) GameScreen.monsters.elementAt(i)).releaseAnimation();
        }
        GameScreen.monsters.removeAllElements();
        for (int i = 0; i < GameScreen.pickups.size(); ++i) {
            ResourceCache.release("M19");
        }
        GameScreen.pickups.removeAllElements();
        this.clear();
        this.tilesetImages.removeAllElements();
        try {
            final DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            this.name = in.readUTF();
            this.stageId = in.readShort();
            this.sceneIndex = in.readShort();
            this.variant = in.readShort();
            this.tilesetIds = new int[in.readShort()];
            for (int i = 0; i < this.tilesetIds.length; ++i) {
                this.tilesetIds[i] = in.readShort();
                this.tilesetImages.addElement(GameUtil.loadImage("/tile" + this.tilesetIds[i] + ".png"));
            }
            columns = in.readShort();
            rows = in.readShort();
            width = columns;
            height = rows;
            this.cells = new short[columns * rows];
            for (int i = 0; i < this.cells.length; ++i) {
                this.cells[i] = in.readShort();
            }
            this.blocks = new byte[columns * rows];
            in.readFully(this.blocks);
            int count = in.readShort();
            for (int i = 0; i < count; ++i) {
                final int id = in.readShort();
                final int x = in.readShort();
                final int y = in.readShort();
                final int group = in.readShort();
                GameScreen.addSprite(id, x, y, group);
            }
            count = in.readShort();
            for (int i = 0; i < count; ++i) {
                final int x = in.readShort();
                final int y = in.readShort();
                final WanderingMonster monster = new WanderingMonster();
                monster.placeAt(x, y);
                GameScreen.monsters.addElement(monster);
            }
            count = in.readShort();
            for (int i = 0; i < count; ++i) {
                final int itemIndex = in.readShort();
                final int x = in.readShort();
                final int y = in.readShort();
                final Pickup pickup = new Pickup(itemIndex, x, y);
                // A treasure taken before shows open and cannot be taken again.
                if (GameScreen.treasures[itemIndex].opened) {
                    pickup.collected = true;
                    pickup.animState = 1;
                }
                GameScreen.pickups.addElement(pickup);
            }
            count = in.readShort();
            for (int i = 0; i < count; ++i) {
                final int type = in.readByte();
                final int actorId = in.readShort();
                final String script = in.readUTF();
                final MapEvent event = new MapEvent(type, actorId == -1 ? null : GameScreen.findActor(actorId), script);
                event.regionX = in.readShort();
                event.regionY = in.readShort();
                event.regionWidth = in.readShort();
                event.regionHeight = in.readShort();
                event.place(player);
                this.events.addElement(event);
            }
            this.texts = new String[in.readShort()];
            for (int i = 0; i < this.texts.length; ++i) {
                this.texts[i] = in.readUTF();
            }
            count = in.readShort();
            this.signs = new Sign[count];
            this.signData = new SignText[count];
            for (int i = 0; i < count; ++i) {
                this.signs[i] = new Sign();
                this.signs[i].posX = in.readShort();
                this.signs[i].posY = in.readShort();
                this.signData[i] = new SignText();
                this.signData[i].textId = in.readShort();
                this.signData[i].messageType = in.readShort();
                this.signData[i].messageParam = in.readShort();
            }
            in.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        this.centreOn(player);
        this.update();
    }

    /**
     * Empties the events, signs, texts and the drawing list.
     */
    public final void clear() {
        this.events.removeAllElements();
        this.signs = new Sign[0];
        this.signData = new SignText[0];
        this.texts = new String[0];
        this.drawList.removeAllElements();
    }

    public final String getText(final int textId) {
        return this.texts[textId];
    }

    /**
     * Outside the map counts as blocked.
     */
    public final boolean isBlocked(final int tx, final int ty) {
        if (tx < 0 || ty < 0 || tx >= columns || ty >= rows) {
            return true;
        }
        return this.blocks[ty * columns + tx] != 0;
    }

    public final boolean isWalkable(final int tx, final int ty) {
        return !this.isBlocked(tx, ty);
    }

    /**
     * Takes note of a figure a script has put somewhere else: its last step starts there, the
     * view is centred on it, and the event regions it now stands in do not fire until it leaves
     * them.
     */
    public final void placeNpc(final NpcActor npc) {
        npc.placeAt(npc.getPosX(), npc.getPosY());
        for (int i = 0; i < this.events.size(); ++i) {
            ((MapEvent) this.events.elementAt(i)).place(npc);
        }
        this.centreOn(npc);
    }

    /**
     * Centres the view on the player again.
     */
    public final void refresh() {
        this.centreOn(GameScreen.player);
    }

    /**
     * Works out which tiles the view (GameScreen.scrollX, GameScreen.scrollY) shows.
     */
    public final void refreshView() {
        this.firstColumn = Math.max(0, GameScreen.scrollX / tileWidth);
        this.firstRow = Math.max(0, GameScreen.scrollY / tileHeight);
        this.lastColumn = Math.min(columns - 1, (GameScreen.scrollX + GameScreen.screenWidth) / tileWidth);
        this.lastRow = Math.min(rows - 1, (GameScreen.scrollY + GameScreen.screenHeight) / tileHeight);
    }

    /**
     * Sorts the figures, monsters and treasures by their y position for drawing.
     */
    public final void update() {
        this.drawList.removeAllElements();
        for (int i = 0; i < GameScreen.allSprites.size(); ++i) {
            this.insertByY(GameScreen.allSprites.elementAt(i));
        }
        for (int i = 0; i < GameScreen.monsters.size(); ++i) {
            this.insertByY(GameScreen.monsters.elementAt(i));
        }
        for (int i = 0; i < GameScreen.pickups.size(); ++i) {
            this.insertByY(GameScreen.pickups.elementAt(i));
        }
    }

    public final void drawBackground(final Graphics graphics) {
        this.renderer.drawTiles(graphics);
    }

    public final void drawForeground(final Graphics graphics) {
        this.renderer.drawSprites(graphics);
    }

    private void insertByY(final Object thing) {
        final int y = yOf(thing);
        int at = this.drawList.size();
        while (at > 0 && yOf(this.drawList.elementAt(at - 1)) > y) {
            --at;
        }
        this.drawList.insertElementAt(thing, at);
    }

    private static int yOf(final Object thing) {
        if (thing instanceof Pickup) {
            return ((Pickup) thing).posY;
        }
        return ((Sprite) thing).getPosY();
    }

    private void centreOn(final Sprite target) {
        GameScreen.scrollX = Math.max(0, Math.min(target.getPosX() - GameScreen.screenWidth / 2, getPixelWidth() - GameScreen.screenWidth));
        GameScreen.scrollY = Math.max(0, Math.min(target.getPosY() - GameScreen.screenHeight / 2, getPixelHeight() - GameScreen.screenHeight));
        this.refreshView();
    }
}
