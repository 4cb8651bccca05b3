package unnamed;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import mee.GameMIDlet;

public final class GameScreen extends Canvas implements Runnable {
    private static GameMIDlet midlet;
    private static long startTime;
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    private static int keyEventsNow = 0;
    private static int clickEventsPrev = 0;
    private static int itemColumns = 2;
    public int state;
    private int cursorX = 101;
    private int menuCount = 3;
    public static int actionCode2 = 0;
    public static int coins = 0;
    static Random random = new Random();
    private long lastFpsTime = 0L;
    private boolean[] flags = new boolean[3];
    private String[] labels = new String[3];
    private int selectedIndex;
    public boolean loading = false;
    private String[] menuItems = {"\u6e38\u620f\u5f00\u59cb", "\u7ee7\u7eed\u6e38\u620f", "\u66f4\u591a\u6e38\u620f",
            "\u97f3\u4e50", "\u5e2e\u52a9", "\u6e38\u620f\u76f8\u5173", "\u9000\u51fa\u6e38\u620f"};
    private int menuOffset = 100;
    private int menuTop = 0;
    private static String[] endMessages = new String[]{"\u4e3b\u89d2\u6302\u4e86", "\u6e38\u620f\u7ed3\u675f"};
    private int[] buttonPositions2 = {10, 5, screenWidth - 20, screenHeight - 30};
    private int bonusPoints = 0;
    private boolean canMove = true;
    private int menuCursor = 0;
    private int modeFlag = 1;
    private int[] tempRect;
    private int[] infoRect = {9, 116, 159, 59};
    private int scrollOffset = 0;
    private Vector itemList;
    private int animFrame;
    private int boxY;
    private int effectIndex;
    private static Vector activeMaps = new Vector();
    static Vector activeSounds = new Vector();
    private ShopItem selectedItem;
    private boolean buying;
    private int quantity;
    public int currentLayer;
    public int level;
    private Panel[] companions;
    private int activeLayer;
    public static NpcActor player;
    public static int[] heroUnlocked = new int[3];
    public static Vector[][] cardLists = new Vector[3][2];
    Inventory inventory;
    private Image bgImage;
    private Image backgroundImage;
    private Image backImage;
    private Image bgImage4;
    private Image bgImage8;
    private static Image digitImage;
    private Image bgImage2;
    private Image[] buttonBackgrounds;
    private Image iconImage;
    Image[] buttonImages;
    private Image[] effectImages;
    static BitmapFontRenderer textRenderer;
    public static boolean collisionEnabled = true;
    private ScInterpreter battle;
    public static EnemyGroup[] enemyGroups;
    public static Card[] abilityRefs;
    public static Mission[] tasks;

    // Shop screen: choose buy, sell or leave, then pick an item and a quantity.
    private void handleInput2() {
        // canMove is true while choosing among buy, sell and leave, and false while browsing a
        // list.
        if (this.canMove) {
            if (isKeyDown(2048)) {
                --this.menuCursor;
                // The cursor wraps around the three choices, 0..2.
                if (this.menuCursor < 0) {
                    this.menuCursor = 2;
                }
            }

            if (isKeyDown(4096)) {
                ++this.menuCursor;
                if (this.menuCursor > 2) {
                    this.menuCursor = 0;
                }
            }

            if (isKeyDown(32768)) {
                switch(this.menuCursor) {
                case 0:
                    if (this.modeFlag == 0) {
                        // buildItemList returns EnemyGroup or Card objects, so this cast holds
                        // only when those are ShopItem instances.
                        this.itemList = this.buildItemList(0);
                    } else {
                        this.itemList = this.buildItemList(1);
                    }

                    this.quantity = 1;
                    // bonusPoints is not reset here, so it must lie within the freshly built list.
                    this.selectedItem = (ShopItem)this.itemList.elementAt(this.bonusPoints);
                    this.wrapTextLines((new StringBuffer()).append(this.selectedItem.name).append("，价格：").append(this.selectedItem.price).toString(), this.infoRect[2]);
                    this.canMove = false;
                    break;
                case 1:
                    // Sell lists hold inventory entries that wrap an item and its stock; buy lists
                    // hold the items directly.
                    if (this.modeFlag == 0) {
                        this.itemList = this.inventory.groupItems;
                    } else {
                        this.itemList = this.inventory.cardItems;
                    }

                    this.quantity = 1;
                    if (this.itemList.size() > 0) {
                        this.selectedItem = ((ItemInfo2)this.itemList.elementAt(this.bonusPoints)).item;
                        this.wrapTextLines((new StringBuffer()).append(this.selectedItem.name).append("，售价：").append(this.selectedItem.price / 4).toString(), this.infoRect[2]);
                    } else {
                        // With nothing to sell, only placeholder text is shown and selectedItem
                        // keeps its earlier value.
                        this.wrapTextLines("无说明", this.infoRect[2]);
                    }

                    this.canMove = false;
                    break;
                case 2:
                    this.canMove = true;
                    this.state = 1511;
                }

                this.effectIndex = 0;
                return;
            }
        } else if (this.menuCursor == 0) {
            if (this.buying) {
                if (isKeyDown(8192) || isKeyDown(32)) {
                    this.effectIndex = 0;
                    if (this.quantity > 1) {
                        System.out.println("UPUPUPUPUP");
                        --this.quantity;
                    }

                    this.layoutTextLines((new StringBuffer()).append("需要金钱").append(this.selectedItem.price * this.quantity).toString(), screenWidth - 50);
                }

                if (isKeyDown(16384) || isKeyDown(128)) {
                    this.effectIndex = 0;
                    // When buying, the quantity is capped at 99.
                    if (this.quantity < 99) {
                        System.out.println("DOWNDOWNDOWN");
                        ++this.quantity;
                    }

                    this.layoutTextLines((new StringBuffer()).append("需要金钱").append(this.selectedItem.price * this.quantity).toString(), screenWidth - 50);
                }

                if (isKeyDown(262144)) {
                    // The gold is deducted before the items are granted. The quantity is reset and
                    // the prompt closes whether or not the purchase succeeds.
                    if (Hero.gold > this.selectedItem.price * this.quantity) {
                        Hero.gold -= this.selectedItem.price * this.quantity;

                        for(int i = 0; i < this.quantity; ++i) {
                            this.inventory.add(this.selectedItem);
                        }
                    } else {
                        this.showDialog("钱不够", 0, 0, 0, true);
                    }

                    this.quantity = 1;
                    this.buying = false;
                }

                if (isKeyDown(524288)) {
                    this.effectIndex = 0;
                    this.quantity = 1;
                    this.buying = false;
                    return;
                }
            } else {
                if (isKeyDown(2048)) {
                    this.effectIndex = 0;
                    if (this.bonusPoints > 0) {
                        --this.bonusPoints;
                    }

                    this.selectedItem = (ShopItem)this.itemList.elementAt(this.bonusPoints);
                    this.wrapTextLines((new StringBuffer()).append(this.selectedItem.name).append("，价格：").append(this.selectedItem.price).toString(), this.infoRect[2]);
                    // The list shows three rows, so scrollOffset ranges over 0..size-3. With 5
                    // items it goes up to 2.
                    if (this.bonusPoints <= this.itemList.size() - 1 - 2 && this.scrollOffset > 0) {
                        --this.scrollOffset;
                    }
                }

                if (isKeyDown(4096)) {
                    this.effectIndex = 0;
                    if (this.bonusPoints < this.itemList.size() - 1) {
                        ++this.bonusPoints;
                    }

                    this.selectedItem = (ShopItem)this.itemList.elementAt(this.bonusPoints);
                    this.wrapTextLines((new StringBuffer()).append(this.selectedItem.name).append("，价格：").append(this.selectedItem.price).toString(), this.infoRect[2]);
                    // Scrolling starts once the cursor reaches index 2, and stops when the last
                    // row is visible.
                    if (this.bonusPoints >= 2 && this.scrollOffset < this.itemList.size() - 3) {
                        ++this.scrollOffset;
                    }
                }

                if (isKeyDown(32768)) {
                    this.buying = true;
                    this.layoutTextLines((new StringBuffer()).append("需要金钱").append(this.selectedItem.price * this.quantity).toString(), screenWidth - 50);
                }

                if (isKeyDown(524288)) {
                    this.effectIndex = 0;
                    this.state = 1511;
                    this.canMove = true;
                    return;
                }
            }
        } else if (this.buying) {
            // Items sell for a quarter of their price.
            if (isKeyDown(8192) || isKeyDown(32)) {
                this.effectIndex = 0;
                if (this.quantity > 1) {
                    System.out.println("UPUPUPUPUP");
                    --this.quantity;
                }

                this.layoutTextLines((new StringBuffer()).append("获得金钱").append(this.selectedItem.price / 4 * this.quantity).toString(), screenWidth - 50);
            }

            if (isKeyDown(16384) || isKeyDown(128)) {
                this.effectIndex = 0;
                // When selling, the quantity cannot exceed the stock held in the selected entry.
                if (this.quantity < ((ItemInfo2)this.itemList.elementAt(this.bonusPoints)).stock) {
                    System.out.println("DOWNDOWNDOWN");
                    ++this.quantity;
                }

                this.layoutTextLines((new StringBuffer()).append("获得金钱").append(this.selectedItem.price / 4 * this.quantity).toString(), screenWidth - 50);
            }

            if (isKeyDown(262144)) {
                for(int i = 0; i < this.quantity; ++i) {
                    this.inventory.remove(this.selectedItem);
                }

                // The sale price is rounded down per unit before multiplying. A price of 10 sells
                // 3 units for 2 * 3 = 6.
                Hero.gold += this.selectedItem.price / 4 * this.quantity;
                // itemList refers to the inventory's own vector, so the cursor and the scroll are
                // pulled back into range in case the sale shortened the list. On an empty list the
                // cursor ends at 0.
                if (this.bonusPoints > this.itemList.size() - 1) {
                    --this.bonusPoints;
                }

                if (this.bonusPoints < 0) {
                    this.bonusPoints = 0;
                }

                if (this.scrollOffset > this.itemList.size() - 3 && this.scrollOffset > 0) {
                    --this.scrollOffset;
                }

                String s = "无属性";
                if (this.itemList.size() > 0) {
                    this.selectedItem = ((ItemInfo2)this.itemList.elementAt(this.bonusPoints)).item;
                    s = (new StringBuffer()).append(this.selectedItem.name).append("，售价：").append(this.selectedItem.price / 4).toString();
                }

                this.wrapTextLines(s, this.infoRect[2]);
                this.quantity = 1;
                this.buying = false;
            }

            if (isKeyDown(524288)) {
                this.effectIndex = 0;
                this.quantity = 1;
                this.buying = false;
                return;
            }
        } else {
            if (isKeyDown(2048)) {
                this.effectIndex = 0;
                if (this.bonusPoints > 0) {
                    --this.bonusPoints;
                }

                if (this.itemList.size() > 0) {
                    this.selectedItem = ((ItemInfo2)this.itemList.elementAt(this.bonusPoints)).item;
                    this.wrapTextLines((new StringBuffer()).append(this.selectedItem.name).append("，售价：").append(this.selectedItem.price / 4).toString(), this.infoRect[2]);
                }

                if (this.bonusPoints <= this.itemList.size() - 1 - 2 && this.scrollOffset > 0) {
                    --this.scrollOffset;
                }
            }

            if (isKeyDown(4096)) {
                this.effectIndex = 0;
                if (this.bonusPoints < this.itemList.size() - 1) {
                    ++this.bonusPoints;
                }

                if (this.itemList.size() > 0) {
                    this.selectedItem = ((ItemInfo2)this.itemList.elementAt(this.bonusPoints)).item;
                    this.wrapTextLines((new StringBuffer()).append(this.selectedItem.name).append("，售价：").append(this.selectedItem.price / 4).toString(), this.infoRect[2]);
                }

                if (this.bonusPoints >= 2 && this.scrollOffset < this.itemList.size() - 3) {
                    ++this.scrollOffset;
                }
            }

            // The quantity prompt opens only for a non-empty list, because selectedItem is set
            // only when an entry exists.
            if (isKeyDown(32768) && this.itemList.size() > 0) {
                this.buying = true;
                // quantity is 1 whenever this prompt opens, so the amount shown equals price / 4.
                this.layoutTextLines((new StringBuffer()).append("获得金钱").append(this.selectedItem.price * this.quantity / 4).toString(), screenWidth - 50);
            }

            if (isKeyDown(524288)) {
                this.effectIndex = 0;
                this.state = 1511;
                this.canMove = true;
            }
        }

    }

    private Vector buildItemList(int kind) {
        Vector list = new Vector();
        int i;
        if (kind == 0) {
            for(i = 0; i < enemyGroups.length; ++i) {
                if (this.isUnlocked(enemyGroups[i].id)) {
                    list.addElement(enemyGroups[i]);
                }
            }
        } else {
            for(i = 0; i < abilityRefs.length; ++i) {
                if (this.isUnlocked(abilityRefs[i].id)) {
                    list.addElement(abilityRefs[i]);
                }
            }
        }

        return list;
    }

    /**
     * This is true exactly when 0 <= id < tempRect.length. The contents of tempRect are never
     * read, but tempRect must be non-null.
     */
    private boolean isUnlocked(int id) {
        for(int i = 0; i < this.tempRect.length; ++i) {
            if (i == id) {
                return true;
            }
        }

        return false;
    }

    private void updateEnemies() {
        if (collisionEnabled) {
            for(int i = 0; i < activeSounds.size(); ++i) {
                WanderingMonster monster;
                (monster = (WanderingMonster)activeSounds.elementAt(i)).update();
                // This checks a 12x8 box around the player against a 16x16 box around the monster.
                // Clearing moving means each monster triggers resetScene only once.
                if (monster.moving && rectsOverlap(player.width - 6, player.height - 4, 12, 8, monster.width - 8, monster.height - 8, 16, 16)) {
                    this.resetScene(3, 2, 50);
                    monster.moving = false;
                }
            }

        }
    }

    private int[] rollDropTypes() {
        int ownedCount = 0;

        for(int i = 0; i < heroUnlocked.length; ++i) {
            if (heroUnlocked[i] == 1) {
                ++ownedCount;
            }
        }

        int dropCount;
        // With exactly one hero owned a battle drops 1 or 2 items; with any other count it drops 2
        // or 3.
        if (ownedCount == 1) {
            dropCount = 1 + Math.abs(random.nextInt() % 2);
        } else {
            dropCount = 2 + Math.abs(random.nextInt() % 2);
        }

        int[] drops = new int[dropCount];

        for(int i = 0; i < drops.length; ++i) {
            int slot = i;
            GameScreen screen = this;
            int target = 0;

            // The target comes from the first task whose active flag is 1. With no active task it
            // stays 0 and falls into the 0..2 range.
            for(int t = 0; t < tasks.length; ++t) {
                if (tasks[t].active == 1) {
                    target = tasks[t].targetType;
                    break;
                }
            }

            int dropType = 0;
            // Targets outside 0..24 match no case and leave dropType at 0.
            switch(target) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                dropType = screen.randomInRange(0, 2);
                break;
            case 5:
            case 6:
                dropType = screen.randomInRange(3, 5);
                break;
            case 7:
            case 8:
                dropType = screen.randomInRange(6, 10);
                break;
            case 9:
            case 10:
                dropType = screen.randomInRange(10, 13);
                break;
            case 11:
            case 12:
                dropType = screen.randomInRange(14, 17);
                break;
            case 13:
            case 14:
                dropType = screen.randomInRange(18, 21);
                break;
            case 15:
            case 16:
                dropType = screen.randomInRange(22, 25);
                break;
            case 17:
            case 18:
                dropType = screen.randomInRange(26, 29);
                break;
            case 19:
            case 20:
                dropType = screen.randomInRange(30, 34);
                break;
            case 21:
            case 22:
                dropType = screen.randomInRange(34, 38);
                break;
            case 23:
            case 24:
                dropType = screen.randomInRange(39, 53);
            }

            drops[slot] = dropType;
        }

        return drops;
    }

    private static int randomInRange(int min, int max) {
        // nextInt() % span lies between -(span-1) and span-1, and Math.abs folds it into
        // 0..span-1, so both ends are inclusive. For example, randomInRange(3, 5) gives 3, 4 or 5.
        return min + Math.abs(random.nextInt() % (max - min + 1));
    }

    private static int[] getOwnedIndices() {
        int count = 0;

        int i;
        for(i = 0; i < heroUnlocked.length; ++i) {
            if (heroUnlocked[i] == 1) {
                ++count;
            }
        }

        // Two passes size the array exactly. For example, {1, 0, 1} gives {0, 2}, and with nothing
        // owned the array is empty.
        int[] indices = new int[count];
        int next = 0;

        for(i = 0; i < heroUnlocked.length; ++i) {
            if (heroUnlocked[i] == 1) {
                indices[next] = i;
                ++next;
            }
        }

        return indices;
    }

    public final void loadLevel(String text) {
        int layer = this.currentLayer;
        int levelNo = this.level;
        int targetLayer = layer;
        GameScreen screen = this;

        // Every panel is stopped before any is released or replaced.
        for(int i = 0; i < screen.companions.length; ++i) {
            if (screen.companions[i] != null) {
                screen.companions[i].stop();
            }
        }

        // Only one panel slot is kept: levels up to 4 use slot 0 and later levels use slot 1. An
        // existing panel is reused only when its layer already matches.
        if (levelNo <= 4) {
            screen.activeLayer = 1;
            if (screen.companions[1] != null) {
                screen.companions[1].release();
                screen.companions[1] = null;
            }

            if (screen.companions[0] != null) {
                if (screen.companions[0].layer != targetLayer) {
                    screen.companions[0].release();
                    screen.companions[0] = new Panel(targetLayer, levelNo);
                }
            } else {
                screen.companions[0] = new Panel(targetLayer, levelNo);
            }
        } else {
            screen.activeLayer = 0;
            if (screen.companions[0] != null) {
                screen.companions[0].release();
                screen.companions[0] = null;
            }

            if (screen.companions[1] != null) {
                if (screen.companions[1].layer != targetLayer) {
                    screen.companions[1].release();
                    screen.companions[1] = new Panel(targetLayer, levelNo);
                }
            } else {
                screen.companions[1] = new Panel(targetLayer, levelNo);
            }
        }

        if (player != null) {
            player.stopMoving();
        }

        resetCounters();
        layoutTextPages(text, screenWidth - 10);
        this.loading = true;
    }

    public final void releaseLayers() {
        // The null check allows this to run before the panels have been created.
        for(int i = 0; this.companions != null && i < this.companions.length; ++i) {
            if (this.companions[i] != null) {
                this.companions[i].release();
                this.companions[i] = null;
            }
        }

    }

    private static void scrollSprites(int axis, int delta) {
        // Index 0 is skipped, and actors with slot -1 stay put. The pixel position mirrors the
        // updated coordinate.
        for(int i = 1; i < activeMaps.size(); ++i) {
            Actor actor;
            if ((actor = (Actor)activeMaps.elementAt(i)).slot != -1) {
                if (axis == 0) {
                    actor.width += delta;
                    actor.pixelX = actor.width;
                } else {
                    actor.height += delta;
                    actor.pixelY = actor.height;
                }
            }
        }

    }

    private static void clearScreen(int unused, Graphics g) {
        // The clip is reset first so that a clip left by earlier drawing does not limit the fill.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    public final void initialize(int mode, GameMIDlet owner) {
        this.lastFpsTime = System.currentTimeMillis();
        itemColumns = 0;
        this.state = 101;
        midlet = owner;
        GameScreen screen = this;
        textRenderer = new BitmapFontRenderer();

        try {
            screen.bgImage4 = Image.createImage("/bk_04.png");
            screen.bgImage8 = Image.createImage("/bk_08.png");
            digitImage = Image.createImage("/number_01.png");
            screen.bgImage = Image.createImage("/select_ico.png");
            screen.bgImage2 = Image.createImage("/bk_01.png");
            screen.buttonBackgrounds = new Image[3];
            screen.buttonBackgrounds[0] = Image.createImage("/bk_05.png");
            screen.buttonBackgrounds[1] = Image.createImage("/bk_06.png");
            screen.buttonBackgrounds[2] = Image.createImage("/btn_036.png");
            screen.iconImage = Image.createImage("/item_ico.png");
            screen.buttonImages = new Image[2];
            screen.buttonImages[0] = Image.createImage("/btn_01.png");
            screen.buttonImages[1] = Image.createImage("/btn_03.png");
            screen.effectImages = new Image[3];

            for(int i = 0; i < screen.effectImages.length; ++i) {
                screen.effectImages[i] = Image.createImage((new StringBuffer()).append("/uitou").append(i).append(".png").toString());
            }

            Image.createImage("/jbt.png");

            // An existing backImage is kept if this runs again.
            if (screen.backImage == null) {
                screen.backImage = Image.createImage("/CG1-2.png");
            }

            screen.backgroundImage = Image.createImage("/KJ05.png");
            screen.loadImages();
        } catch (IOException ex) {
            IOException error = ex;
            ex.printStackTrace();
        }

        loadTextEntries();
        loadUnitScripts();
        loadItemDefs();
        loadTables();
        loadSeriesDefs();
        screen.battle = new ScInterpreter(screen);
        Panel.loadMessages();

        for(int i = 0; i < cardLists.length; ++i) {
            for(int j = 0; j < cardLists[i].length; ++j) {
                cardLists[i][j] = ItemEntry.filterItems(i, j);
            }
        }

        screen.loadSave(false);
        screen.playIntroMusic(5);
        screen.state = 38;
        // The thread starts last; Thread.start makes all earlier writes, including state 38,
        // visible to run().
        new Thread(this).start();
    }
}
