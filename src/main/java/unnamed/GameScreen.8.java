package unnamed;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import mee.GameMIDlet;

public final class GameScreen extends Canvas implements Runnable {
    private static GameMIDlet midlet;
    private static long startTime;
    private boolean paused = false;
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    public static final Font font;
    /**
     * The font is assigned inside this initializer, so it is set before charWidth on the next line
     * reads it. Each line is the font height plus 2 pixels.
     */
    public static final int lineHeight = (font = Font.getFont(0, 0, 8)).getHeight() + 2;
    public static final int charWidth = font.stringWidth("田");
    private static int frameRate = 10;
    /**
     * Milliseconds per frame, 1000 / 10 = 100. This is fixed once at class load.
     */
    private static int frameDelay = 1000 / frameRate;
    private static int hitCount = 0;
    private static int clickEventsPrev = 0;
    private static int itemColumns = 2;
    public int state;
    private int cursorX = 101;
    private int menuCount = 3;
    private static boolean hasSave;
    private long lastFpsTime = 0;
    private String[] labels = new String[menuCount];
    private int selectedIndex;
    public boolean loading = false;
    private String[] menuItems = {"游戏开始", "继续游戏", "更多游戏", "音乐", "帮助", "游戏相关", "退出游戏"};
    private int blinkTimer = 100;
    private static String[] endMessages = {"主角挂了", "游戏结束"};
    private int[] buttonPositions2 = {10, 5, screenWidth - 20, screenHeight - 30};
    /**
     * These are computed from the screen size when the instance is created. At 240x320 this is
     * {20, 80, 200, 160}.
     */
    private int[] dialogRect = {20, 80, screenWidth - 40, screenHeight - 160};
    private int dialogIndex;
    private boolean animDone = false;
    private int attackStat = 10;
    private int actionScroll;
    private int cursor;
    private static int[] pixelBuffer = new int[4800];
    private int animFrame;
    private Vector lines;
    private int lineCount;
    private int currentPage;
    private int linesPerPage;
    private char[] textChars;
    private int charIndex;
    private int bubbleColor;
    private int boxX;
    private int boxY;
    private int boxWidth;
    private int boxHeight;
    private Vector dialogList;
    private char[][] dialogLines;
    private boolean hasImage;
    private int animMode;
    private Vector coinIcon;
    private int effectIndex;
    private int effectTimer;
    private int effectX;
    private int effectY;
    private static Sprite camera;
    public boolean cameraMoving;
    private int cameraTargetX;
    private int cameraTargetY;
    private int cameraLocked;
    private static Vector activeMaps = new Vector();
    static Vector activeSounds = new Vector();
    public static NpcActor player;
    public static Dimensions map;
    public static Vector gameObjects = new Vector();
    private Vector removeList;
    private BattleScreen cameraController;
    private boolean loadFromSave;
    private String loadError;
    private String saveError;
    static Vector allSprites = new Vector();
    private ScInterpreter battle;
    public static Mission[] tasks;
    private Image backgroundImage2;
    private int[] barTarget;
    private int barOffset;
    private Vector damageTexts;

    /**
     * Every actor added here goes into both activeMaps and allSprites. Ids 15 and 23 show unless
     * task 0 or task 2 has status 1. Ids 24 to 27 show only while tasks 5, 6, 13 and 14 have
     * status 1. Every other id starts hidden. The tasks array needs at least 15 entries.
     */
    public static void addSprite(int id, int x, int y, int group) {
        Actor actor;
        (actor = new Actor(id)).index = -1;
        actor.setPosition(x, y);
        actor.group = group;
        if (id != 15 && id != 23) {
            actor.visible = false;
        }
        if ((id == 15 || id == 23) && (tasks[0].status == 1 || tasks[2].status == 1)) {
            actor.visible = false;
        }
        if (id == 24) {
            if (tasks[5].status == 1) {
                actor.visible = true;
            } else {
                actor.visible = false;
            }
        }
        if (id == 25) {
            if (tasks[6].status == 1) {
                actor.visible = true;
            } else {
                actor.visible = false;
            }
        }
        if (id == 26) {
            if (tasks[13].status == 1) {
                actor.visible = true;
            } else {
                actor.visible = false;
            }
        }
        if (id == 27) {
            if (tasks[14].status == 1) {
                actor.visible = true;
            } else {
                actor.visible = false;
            }
        }
        activeMaps.addElement(actor);
        allSprites.addElement(actor);
    }

    /**
     * Finished tasks are gathered first and removed afterwards, so removing them never shifts
     * indices during the tick loop. Each removed task's resource is released before the task
     * leaves gameObjects.
     */
    private void updateObjects() {
        int i = 0;
        while (i < gameObjects.size()) {
            Task task;
            Task task2 = task = (Task) gameObjects.elementAt(i);
            Task task3 = task;
            task.runner.tick();
            if (task3.runner.isReady()) {
                // The timer counts only ticks on which the runner is ready. Reaching exactly 0
                // finishes the task; any other value advances it.
                task3.timer--;
                if (task3.timer == 0) {
                    task3.runner.finish();
                    task3.done = true;
                } else {
                    task3.runner.advance();
                }
            }
            if (task2.done) {
                removeList.addElement(task2);
            }
            i++;
        }
        int i2 = 0;
        while (i2 < removeList.size()) {
            int i3 = 0;
            while (i3 < gameObjects.size()) {
                if (gameObjects.elementAt(i3) != removeList.elementAt(i2)) {
                    i3++;
                    continue;
                }
                Task task;
                Task task2 = task = (Task) gameObjects.elementAt(i3);
                Task task3 = task;
                ResourceCache.release(task.resource);
                gameObjects.removeElement(task2);
                break;
            }
            i2++;
        }
        removeList.removeAllElements();
    }

    /**
     * attackStat counts down once per call from 10 to 0, then wraps back to 10 through resetScene.
     * The fixed counts below order each transition: 9 stops music, 8 places the player, 5 enters
     * the map or starts the battle, 0 restarts music.
     */
    private void updateGame() {
        attackStat--;
        if (attackStat < 0) {
            attackStat = 10;
            resetScene(cursorX, menuCount, menuCount);
        }
        if (cursorX == 22 && menuCount == 222) {
            if (attackStat == 8) {
                if (tasks[3].status == 0) {
                    player.visible = false;
                } else {
                    if (tasks[3].status == 1) {
                        player.setLevel(1);
                    }
                    player.visible = true;
                }
                // Tile coordinates become pixel centres of 16-pixel tiles, for example tile 3
                // gives 3 * 16 + 8 = 56.
                player.setPosition((effectX << 4) + 8, (effectY << 4) + 8);
                player.clipX = 0;
                player.clipY = 0;
                player.command = 0;
                player.update();
                int i = 0;
                while (i < activeSounds.size()) {
                    WanderingMonster wanderer;
                    (wanderer = (WanderingMonster) activeSounds.elementAt(i)).saveState();
                    i++;
                }
                activeSounds.removeAllElements();
                loading = false;
                selectedIndex = 0;
                releaseLayers();
                cameraLocked = 0;
                barOffset = 0;
                barTarget[0] = 0;
                barTarget[1] = 0;
                // The bar target is reset to the full 240x320 screen.
                barTarget[2] = 240;
                barTarget[3] = 320;
            }
            if (attackStat == 5) {
                battle.stopAll();
                map.enter(effectTimer, player);
                processScene();
            }
        }
        if (menuCount == 50 && attackStat == 5) {
            if (loadFromSave) {
                GameScreen self;
                GameScreen self2 = self = this;
                boolean flag = false;
                if (self.saveError.equals("T")) {
                    flag = true;
                }
                // Comma separated data: a count and that many values, then a second count and its values
                String data = self.loadError;
                String separator = ",";
                String input = data;
                int count = 0;
                Vector parts = new Vector();
                int start = 0;
                for (int pos = input.indexOf(separator); pos < input.length() && pos != -1; pos = input.indexOf(separator,
                        pos + separator.length())) {
                    parts.addElement(input.substring(start, pos));
                    start = pos + separator.length();
                }
                // With a one-character separator this is substring(start), the text after the last
                // comma.
                parts.addElement(input.substring(start + 1 - separator.length()));
                String[] strings = new String[parts.size()];
                for (int i = 0; i < parts.size(); i++) {
                    strings[i] = (String) parts.elementAt(i);
                }
                String[] copy = strings;
                int[] numbers = new int[strings.length];
                for (int i2 = 0; i2 < copy.length; i2++) {
                    numbers[i2] = Integer.valueOf(copy[i2]).intValue();
                }
                int count1;
                int[] first = new int[count1 = numbers[0]];
                int i3 = 0;
                while (i3 < count1) {
                    first[i3] = numbers[i3 + 1];
                    i3++;
                }
                int count2;
                int[] second = new int[count2 = numbers[count1 + 1]];
                int i4 = 0;
                while (i4 < count2) {
                    second[i4] = numbers[count1 + 1 + 1 + i4];
                    i4++;
                }
                self2.cameraController = new BattleScreen(self2);
                self2.cameraController.setup(first, second, flag);
                loadFromSave = false;
                playMusic(4);
            } else {
                GameScreen self3 = this;
                cameraController = new BattleScreen(self3);
                int[] numbers2 = getOwnedIndices();
                int[] second2 = self3.rollDropTypes();
                self3.cameraController.setup(numbers2, second2, false);
                player.syncPosition();
                player.clipX = 0;
                player.clipY = 0;
                player.command = 0;
                player.update();
                playMusic(3);
            }
        }
        if (attackStat == 9) {
            stopMusic();
        }
        if (attackStat == 0 && hasSave) {
            startMusic();
        }
    }

    /**
     * The track depends only on map.variant: variants 0 and 1 play track 1, others play track 2. A
     * map with no tiles plays nothing.
     */
    private void processScene() {
        int i = 0;
        while (i < map.tiles.length) {
            if (map.variant == 0 || map.variant == 1) {
                playMusic(1);
            } else {
                playMusic(2);
            }
            i++;
        }
    }

    private void layoutTextPages(String text, int width) {
        int maxWidth = width;
        lines = null;
        lines = new Vector();
        lines.removeAllElements();
        StringBuffer buffer = new StringBuffer();
        int i = 0;
        while (i < text.length()) {
            // Characters that ColorTable recognises are stripped from the displayed text.
            if (ColorTable.lookup(text.charAt(i)) == -1) {
                buffer.append(text.charAt(i));
            }
            i++;
        }
        String snapshot = buffer.toString();
        textChars = new char[snapshot.length()];
        int charPos = 0;
        int j = 0;
        while (j < text.length()) {
            // textChars keeps each colour code at the index of the visible character that follows
            // it. '|' is not counted in that index. Where several codes come before one character,
            // the last one wins, and slots with no code stay 0.
            if (ColorTable.lookup(text.charAt(j)) != -1) {
                textChars[charPos] = text.charAt(j);
            } else if (text.charAt(j) != '|') {
                charPos++;
            }
            j++;
        }
        StringBuffer temp = new StringBuffer();
        int k = 0;
        while (k < snapshot.length()) {
            // Width is measured before appending, so a line may end up slightly over maxWidth -
            // charWidth. A '|' forces a break and is dropped.
            if (font.stringWidth(temp.toString()) <= maxWidth - charWidth && snapshot.charAt(k) != '|') {
                temp.append(snapshot.charAt(k));
            } else {
                lines.addElement(temp.toString());
                temp.delete(0, temp.toString().length());
                if (snapshot.charAt(k) != '|') {
                    temp.append(snapshot.charAt(k));
                }
            }
            k++;
        }
        lines.addElement(temp.toString());
        // Page count is the ceiling of lines / linesPerPage. With 3 lines per page, 7 lines give 3
        // pages and 6 lines give 2. linesPerPage must not be 0.
        lineCount = lines.size() / linesPerPage + 1;
        if (lines.size() % linesPerPage == 0) {
            lineCount--;
        }
        currentPage = 0;
        charIndex = 0;
        bubbleColor = 16777215;
    }

    private void layoutTextLines(String text, int width) {
        int maxWidth = width;
        damageTexts = null;
        damageTexts = new Vector();
        damageTexts.removeAllElements();
        StringBuffer buffer = new StringBuffer();
        int i = 0;
        while (i < text.length()) {
            if (ColorTable.lookup(text.charAt(i)) == -1) {
                buffer.append(text.charAt(i));
            }
            i++;
        }
        String snapshot = buffer.toString();
        textChars = new char[snapshot.length()];
        int charPos = 0;
        int j = 0;
        while (j < text.length()) {
            if (ColorTable.lookup(text.charAt(j)) != -1) {
                textChars[charPos] = text.charAt(j);
            } else if (text.charAt(j) != '|') {
                charPos++;
            }
            j++;
        }
        StringBuffer temp = new StringBuffer();
        int k = 0;
        while (k < snapshot.length()) {
            if (font.stringWidth(temp.toString()) <= maxWidth - 20 && snapshot.charAt(k) != '|') {
                temp.append(snapshot.charAt(k));
            } else {
                damageTexts.addElement(temp.toString());
                temp.delete(0, temp.toString().length());
                if (snapshot.charAt(k) != '|') {
                    temp.append(snapshot.charAt(k));
                }
            }
            k++;
        }
        damageTexts.addElement(temp.toString());
        // A trailing empty line is dropped so it adds no height to the box.
        if (((String) damageTexts.lastElement()).length() == 0) {
            damageTexts.removeElement(damageTexts.lastElement());
        }
        charIndex = 0;
        bubbleColor = 16777215;
        if (damageTexts.size() == 1) {
            // One line is sized by character count, for example 5 chars at charWidth 12 gives 80.
            // Several lines take the full width plus 10.
            boxWidth = ((String) damageTexts.elementAt(0)).length() * charWidth + 20;
        } else {
            boxWidth = maxWidth + 10;
        }
        boxHeight = damageTexts.size() * lineHeight + 10;
        // The box is centred: a width of 80 on a 240-wide screen puts boxX at 80.
        boxX = screenWidth / 2 - boxWidth / 2;
        boxY = screenHeight / 2 - boxHeight / 2;
    }

    /**
     * Type "0" splits the text into lines at full-width commas and periods, which are dropped, and
     * animFrame becomes the total character count. Any other type pages the text into the dialog
     * rectangle width.
     */
    public final void showDialog(String text, String image, String type) {
        if (type.equals("0")) {
            animMode = 0;
            // An empty image name loads nothing and leaves hasImage unchanged.
            if (!image.equals("")) {
                hasImage = true;
                try {
                    backgroundImage2 = Image.createImage(new StringBuffer().append("/").append(image).append(".png").toString());
                } catch (IOException ex) {
                    IOException error = ex;
                    ex.printStackTrace();
                }
            }
            dialogList = null;
            dialogList = new Vector();
            dialogList.removeAllElements();
            StringBuffer buffer = new StringBuffer();
            int i = 0;
            while (i < text.length()) {
                if (text.charAt(i) == '，' || text.charAt(i) == '。') {
                    dialogList.addElement(buffer.toString());
                    buffer.delete(0, buffer.toString().length());
                    if (text.charAt(i) != '，' && text.charAt(i) != '。') {
                        buffer.append(text.charAt(i));
                    }
                } else {
                    buffer.append(text.charAt(i));
                }
                i++;
            }
            dialogList.addElement(buffer.toString());
            dialogLines = new char[dialogList.size()][];
            int i2 = 0;
            while (i2 < dialogLines.length) {
                String line = (String) dialogList.elementAt(i2);
                dialogLines[i2] = line.toCharArray();
                i2++;
            }
            int total = 0;
            int row = 0;
            while (row < dialogLines.length) {
                int col = 0;
                while (col < dialogLines[row].length) {
                    total++;
                    col++;
                }
                row++;
            }
            animFrame = total;
        } else {
            animMode = 1;
            dialogIndex = 0;
            animDone = false;
            layoutTextPages(text, dialogRect[2]);
        }
        state = 1510;
        int i3 = 0;
        while (i3 < pixelBuffer.length) {
            // 0x88000000, a translucent black in ARGB, fills the whole buffer.
            pixelBuffer[i3] = -2013265920;
            i3++;
        }
    }

    /**
     * This follows the same break rules as the layouts above but keeps colour codes and keeps a
     * trailing empty line.
     */
    private void wrapTextLines(String text, int width) {
        coinIcon.removeAllElements();
        StringBuffer buffer = new StringBuffer();
        int i = 0;
        while (i < text.length()) {
            if (font.stringWidth(buffer.toString()) <= width - 20 && text.charAt(i) != '|') {
                buffer.append(text.charAt(i));
            } else {
                coinIcon.addElement(buffer.toString());
                buffer.delete(0, buffer.toString().length());
                if (text.charAt(i) != '|') {
                    buffer.append(text.charAt(i));
                }
            }
            i++;
        }
        coinIcon.addElement(buffer.toString());
    }

    public final void drawScrollingText(Graphics graphics, Vector vector, int width, int height, int x, int y) {
        Graphics g = graphics;
        Vector lines = vector;
        g.setColor(16777215);
        g.setClip(x, y, width, height);
        // The text scrolls up 3 pixels per call. Once past the content, it restarts at -height so
        // it enters again from the bottom edge.
        effectIndex += 3;
        if (effectIndex > lines.size() * lineHeight) {
            effectIndex = -height;
        }
        int i = 0;
        while (i < lines.size()) {
            String text = (String) lines.elementAt(i);
            g.setColor(16777215);
            g.drawString(text, x, y + i * lineHeight - effectIndex, 0);
            i++;
        }
        // The clip is restored to the full screen so later drawing is not cut to this box.
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    public final void startTransition(int id) {
        // A call made while the camera is already moving is ignored.
        if (!cameraMoving) {
            cameraLocked = id;
            Actor actor2 = null;
            // If no actor has the requested mode, the last actor in the list is used. An empty
            // list leaves actor2 null.
            for (int i = 0; i < activeMaps.size() && (actor2 = (Actor) activeMaps.elementAt(i)).mode != id; i++) {
            }
            int targetX = actor2.width;
            int targetY = actor2.height;
            cameraMoving = true;
            // With id 0 the existing camera is reused, so one must already exist.
            if (id != 0) {
                camera = new Sprite();
                camera.setPosition(player.width, player.height);
            }
            cameraTargetX = targetX;
            cameraTargetY = targetY;
            // World coordinates are scaled by 1000. Each step covers 1/20 of the distance, for
            // example target 100 from 40000 gives (100000 - 40000) / 20 = 3000 per step.
            camera.clipY = (cameraTargetY * 1000 - camera.worldY) / 20;
            camera.clipX = (cameraTargetX * 1000 - camera.worldX) / 20;
        }
    }
}
