package unnamed;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import mee.GameMIDlet;

/**
 * 游戏主画面类，负责主要的渲染和游戏逻辑
 */
public final class GameScreen extends Canvas implements Runnable {
    private static GameMIDlet midlet;
    private boolean paused = false;
    /** 绘制完成标志，绘制期间为 false */
    private boolean active = true;
    /** 屏幕宽度 */
    public static int screenWidth = 240;
    /** 屏幕高度 */
    public static int screenHeight = 320;
    /** 默认字体 */
    public static final Font font = Font.getFont(0, 0, 8);
    /** 行高 */
    public static final int lineHeight = font.getHeight() + 2;
    /** 汉字宽度 */
    public static final int charWidth = font.stringWidth("田");
    private static int itemColumns = 2;
    /** 状态 */
    public int state;
    public static int actionCode2 = 0;
    public static int actionParam = 0;
    private static boolean hasSave;
    static Random random = new Random();

    /** 每秒绘制帧数计数 */
    private int frameCount = 0;
    /** 上次帧率统计时间 */
    private long lastFpsTime = 0L;
    /** 存档槽是否有存档 */
    private boolean[] flags = new boolean[3];
    /** 存档槽显示文字 */
    private String[] labels = new String[3];
    public boolean loading = false;
    /** 菜单按钮范围 */
    private int[] buttonBounds = new int[]{75, 275, 90, 25};
    /** 主菜单的按钮 */
    private String[] menuItems = new String[]{"游戏开始", "继续游戏", "更多游戏", "音乐", "帮助", "游戏相关", "退出游戏"};
    /** 闪烁计数器 */
    private int blinkTimer = 100;
    /** 闪烁动画切换 */
    private int blinkIndex = 0;
    /** 当前选择了主菜单的第几个按钮 */
    private int menuIndex;
    /** 游戏结束提示文字 */
    private static String[] endMessages = new String[]{"主角挂了", "游戏结束"};
    /** 屏幕闪烁计数器 */
    private int flashTimer = 0;
    /** 颜色1 */
    private int flashColor1 = 16777215;
    /** 颜色2 */
    private int flashColor2 = 0;
    /** 闪烁显示时长 */
    private int flashDuration;
    /** 读档面板范围 */
    private int[] boxRect = new int[]{18, 41, 140, 98};
    /** 存档槽位置 */
    private int[][] buttonPositions = new int[][]{{28, 49}, {28, 77}, {28, 105}};
    /** 文字移动偏移 */
    private int buttonRow;
    /** 对话框范围 */
    private int[] dialogBounds = new int[]{25, 126, screenWidth - 50, 90};
    /** 图片裁剪进度 */
    private int attackStat = 10;
    /** 是否显示对话框 */
    private boolean confirmPending2 = false;
    private int[] boxBounds = new int[]{130, 8, 40, 22};
    private String currentTitle;
    private int[] cardBounds;
    private int[] layoutValues;
    /** 菜单面板坐标 */
    private static int[] menuColumnX = new int[]{32, 50, 176, 208};
    /** 当前选择的按钮 */
    private int buttonSelected;
    /** 当前选中的存档槽 */
    private int loadProgress;
    private int animFrame;
    /** 对话文字内容 */
    private char[] textChars;
    /** 当前文字显示进度 索引 */
    private int charIndex;
    /** 对话框 x */
    private int boxX;
    /** 对话框 y */
    private int boxY;
    /** 对话框宽 */
    private int boxWidth;
    /** 对话框高 */
    private int boxHeight;
    private Vector coinIcon;
    public static Hero[] heroes = new Hero[3];
    public static Vector[][] cardLists = new Vector[3][2];
    private BattleScreen cameraController;
    private Image bgImage;
    private Image backgroundImage;
    private AnimationPlayer hudPanel;
    private Image backImage;
    private Image bgImage2;
    /** 文字绘制 */
    static BitmapFontRenderer textRenderer;
    private boolean actionPending;
    private boolean infoVisible;
    private Vector damageTexts;
    /** 对话框样式 */
    private int actionPhase;
    private static boolean showFrames = true;
    /**
     * These three flags are static, so splash progress is shared by every GameScreen instance
     * rather than reset with a new one.
     */
    private static boolean splashIn = true;
    private static boolean confirmPending = false;
    private Image logoImage;
    private Image itemImage;
    private Image footerImage;
    private Image bgImage3;
    private Image[] buttonImages2;
    private Image lastImage;
    private Image menuImage;
    private int[] frameOffset;
    private int[][] frameTable;
    private int frameIndex;

    protected final synchronized void paint(Graphics graphics){
    	System.out.println("打印出游戏的状态时多少 =====" +state);
        this.frameCount++;
        // False while painting. It is set back to true at the end even after a caught exception;
        // only an Error would leave it false.
        this.active = false;
        this.clearScreen(0, graphics);
        graphics.setFont(font);
        try {
            switch (this.state) {
                case 2:
                    // The source height is height * (10 - attackStat) / 10. attackStat 10 gives 0
                    // rows, and 0 gives the full image; a 200 px image with attackStat 7 gives 60
                    // rows. The image is centred horizontally and 40 px above centre.
                    drawImageClipped(graphics, this.backgroundImage, 0, 0, this.backgroundImage.getWidth(), (this.backgroundImage.getHeight() * (10 - this.attackStat)) / 10, screenWidth / 2 - this.backgroundImage.getWidth() / 2, ((screenHeight / 2) - (this.backgroundImage.getHeight() / 2)) - 40, 0);
                    break;
                case 3:
                    if (this.loading) {
                        this.drawScene(graphics);
                    }
                    break;
                case 4:
                    this.drawScene(graphics);
                    break;
                case 22:
                    this.paintHud(graphics);
                    this.paintProgressDim(graphics);
                    break;
                case 38:
                    // 开场画面
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    if (splashIn) {
                        // y = screenHeight / 2 - logoH - (110 - logoH) / 2 - 27; with screenHeight
                        // 320 and a 50 px logo this gives 160 - 50 - 30 - 27 = 53.
                        graphics.drawImage(this.logoImage, screenWidth / 2 - this.logoImage.getWidth() / 2, screenHeight / 2 - this.logoImage.getHeight() - (110 - this.logoImage.getHeight()) / 2 - 27, 0);
                        graphics.drawRegion(this.itemImage, 0, 0, this.itemImage.getWidth(), this.itemImage.getHeight(), 0, screenWidth / 2 - this.itemImage.getWidth() / 2, screenHeight / 2, 0);
                        // The first splash phase lasts 21 paints. After it, confirmPending holds
                        // the logo and footer on screen for as long as it stays true.
                        this.frameIndex++;
                        if (this.frameIndex > 20) {
                            this.frameIndex = 0;
                            splashIn = false;
                            confirmPending = true;
                        }
                        break;
                    }
                    if (confirmPending) {
                        graphics.drawImage(this.logoImage, screenWidth / 2 - this.logoImage.getWidth() / 2, screenHeight / 2 - this.logoImage.getHeight() - (110 - this.logoImage.getHeight()) / 2 - 27, 0);
                        graphics.drawRegion(this.itemImage, 0, 0, this.itemImage.getWidth(), this.itemImage.getHeight(), 0, screenWidth / 2 - this.itemImage.getWidth() / 2, screenHeight / 2, 0);
                        // Anchor 36 is BOTTOM | LEFT, so the footer's bottom-left corner sits at
                        // the screen's bottom-left.
                        graphics.drawImage(this.footerImage, 0, screenHeight, 36);
                        break;
                    }
                    // Each of the three images is centred at frameOffset[2] * k / divisor for k =
                    // 1, 3, 5, from the panel's left edge plus frameOffset[0]. With frameOffset[2]
                    // = 120 and divisor 6 that is 20, 60 and 100. At 240 px or wider, divisor 4
                    // gives 30, 90 - 3 = 87 and 150 - 5 = 145.
                    if (showFrames) {
                        int offset1 = 0;
                        int offset2 = 0;
                        int divisor = 6;
                        if (screenWidth >= 240) {
                            offset1 = 3;
                            offset2 = 5;
                            divisor = 4;
                        }
                        // Anchor 3 is HCENTER | VCENTER.
                        graphics.drawImage(this.bgImage3, screenWidth / 2, screenHeight / 2, 3);
                        // Every frameTable row needs six entries: columns 1, 3 and 5 index
                        // buttonImages2 (-1 skips that image), and columns 0, 2 and 4 add a
                        // vertical offset to the matching image.
                        if (this.frameTable[this.frameIndex][1] != -1) {
                            graphics.drawImage(this.buttonImages2[this.frameTable[this.frameIndex][1]], screenWidth / 2 - this.bgImage3.getWidth() / 2 + this.frameOffset[0] + this.frameOffset[2] / divisor, screenHeight / 2 - this.bgImage3.getHeight() / 2 + this.frameOffset[1] + this.frameOffset[3] / 2 + this.frameTable[this.frameIndex][0], 3);
                        }
                        if (this.frameTable[this.frameIndex][3] != -1) {
                            graphics.drawImage(this.buttonImages2[this.frameTable[this.frameIndex][3]], screenWidth / 2 - this.bgImage3.getWidth() / 2 + this.frameOffset[0] + this.frameOffset[2] * 3 / divisor - offset1, screenHeight / 2 - this.bgImage3.getHeight() / 2 + this.frameOffset[1] + this.frameOffset[3] / 2 + this.frameTable[this.frameIndex][2], 3);
                        }
                        if (this.frameTable[this.frameIndex][5] != -1) {
                            graphics.drawImage(this.buttonImages2[this.frameTable[this.frameIndex][5]], screenWidth / 2 - this.bgImage3.getWidth() / 2 + this.frameOffset[0] + this.frameOffset[2] * 5 / divisor - offset2, screenHeight / 2 - this.bgImage3.getHeight() / 2 + this.frameOffset[1] + this.frameOffset[3] / 2 + this.frameTable[this.frameIndex][4], 3);
                        }
                        this.frameIndex++;
                        // The splash ends when the table runs out. The state changes to 101 inside
                        // paint, so the next paint draws the main menu. frameIndex is reset to 0
                        // first, so any later splash starts from row 0.
                        if (this.frameIndex >= this.frameTable.length) {
                            this.finishSplash();
                            this.frameIndex = 0;
                            this.setupMenu(0);
                            if (hasSave) {
                                this.loadSaveData();
                            }
                            this.state = 101;
                            this.initMainMenu();
                        }
                    }
                    break;
                case 45:
                    this.drawSaveScreen(graphics);
                    break;
                case 48:
                    // 暂停画面
                    this.clearScreen(0, graphics);
                    graphics.setColor(16777215);
                    // Anchor 33 is BOTTOM | HCENTER, and 40 below is BOTTOM | RIGHT.
                    graphics.drawString("暂停中。。", screenWidth / 2, screenHeight / 2, 33);
                    graphics.drawString("返回", screenWidth - 2, screenHeight - 2, 40);
                    break;
                case 49:
                    this.paintInventory(graphics, menuColumnX[0], menuColumnX[1]);
                    break;
                case 50:
                    this.paintHud(graphics);
                    this.cameraController.paint(graphics);
                    break;
                case 101:
                    //主界面
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.drawImage(this.backImage, screenWidth / 2, screenHeight / 2, 3);
                    this.hudPanel.sprite.frames[0].draw(graphics, screenWidth / 2, screenHeight / 2);
                    // Entry 2 ("更多游戏") is shown as menuImage instead of rendered text.
                    if (this.menuIndex == 2) {
                        graphics.drawImage(this.menuImage, (screenWidth - this.menuImage.getWidth()) / 2, this.buttonBounds[1] + 5, 0);
                    } else {
                        // Text width is taken as 16 px per character minus 2. "游戏开始" gives (64 -
                        // 2) / 2 = 31, so x = 120 - 31 = 89 on a 240 px screen.
                        textRenderer.drawSmall(graphics, this.menuItems[this.menuIndex], (screenWidth / 2) - (((this.menuItems[this.menuIndex].length() * 16) - 2) / 2), this.buttonBounds[1] + 10, 1);
                    }
                    // blinkTimer starts at 100 and rises every paint, so the overlay shows only
                    // for the two paints after blinkTimer is set below 2. blinkIndex values other
                    // than 0 or 1 draw nothing.
                    if (this.blinkTimer < 2) {
                        if (this.blinkIndex == 0) {
                            this.hudPanel.sprite.frames[1].draw(graphics, screenWidth / 2, screenHeight / 2);
                        } else if (this.blinkIndex == 1) {
                            this.hudPanel.sprite.frames[2].draw(graphics, screenWidth / 2, screenHeight / 2);
                        }
                    }
                    this.blinkTimer++;
                    break;
                case 102:
                    this.drawFrame(graphics);
                    break;
                case 104:
                    int anchor = 0;
                    this.paintHud(graphics);
                    graphics.drawImage(this.bgImage2, menuColumnX[0], menuColumnX[1], anchor);
                    this.drawHeaderBox(graphics, menuColumnX[0], menuColumnX[1], this.boxBounds, anchor);
                    switch (this.buttonSelected) {
                        case 0:
                            this.drawArchiveDetail(graphics, menuColumnX[0], menuColumnX[1]);
                            break;
                        case 1:
                            this.drawDetailScreen(graphics, menuColumnX[0], menuColumnX[1]);
                            break;
                        case 2:
                            this.drawTaskMenu(graphics, menuColumnX[0], menuColumnX[1]);
                            break;
                        case 3:
                            drawOffsetPanel(graphics, menuColumnX[0], menuColumnX[1], this.cardBounds);
                            textRenderer.drawSmall(graphics, "当", menuColumnX[0] + this.cardBounds[0] + 3, menuColumnX[1] + this.cardBounds[1] + 12, 0);
                            textRenderer.drawSmall(graphics, "前", menuColumnX[0] + this.cardBounds[0] + 3, menuColumnX[1] + this.cardBounds[1] + 38, 0);
                            textRenderer.drawSmall(graphics, "任", menuColumnX[0] + this.cardBounds[0] + 3, menuColumnX[1] + this.cardBounds[1] + 64, 0);
                            textRenderer.drawSmall(graphics, "务", menuColumnX[0] + this.cardBounds[0] + 3, menuColumnX[1] + this.cardBounds[1] + 90, 0);
                            graphics.setColor(16777215);
                            // Centres the title in a 90x116 area that begins 30 px right and 16 px
                            // down from the panel origin.
                            int textX = (90 - font.stringWidth(this.currentTitle)) / 2;
                            int textY = (116 - font.getHeight()) / 2;
                            graphics.drawString(this.currentTitle, ((menuColumnX[0] + textX) + 30), ((menuColumnX[1] + textY) + 16), anchor);
                            this.drawFramedPanel(graphics, menuColumnX[0], menuColumnX[1], this.layoutValues);
                            this.drawImageAt(graphics, this.coinIcon, this.layoutValues[2], this.layoutValues[3] - 5, (menuColumnX[0] + this.layoutValues[0]) + 3, (menuColumnX[1] + this.layoutValues[1]) + 3);
                            break;
                        case 4:
                            this.drawMainMenu(graphics, menuColumnX[0], menuColumnX[1]);
                            break;
                        case 5:
                            this.drawSlotMenu(graphics, menuColumnX[0], menuColumnX[1]);
                            break;
                    }
                    if (this.confirmPending2) {
                        this.drawDialog(graphics);
                    }
                    // Copies a 10x11 region starting at x = 10 of bgImage into the bottom-right
                    // corner of the bgImage2 panel, inset 4 px.
                    drawImageClipped(graphics, this.bgImage, 10, 0, 10, 11, (menuColumnX[0] + this.bgImage2.getWidth()) - 10 - 4, (menuColumnX[1] + this.bgImage2.getHeight()) - 11 - 4, anchor);
                    break;
                case 106:
                case 107:
                    this.drawMenu(graphics);
                    break;
                case 222:
                    this.paintHud(graphics);
                    this.paintProgressFill(graphics);
                    break;
                case 1510:
                    this.paintFrame(graphics);
                    break;
                case 1511:
                    this.paintHud(graphics);
                    break;
                case 2000:
                	// 游戏结束画面
                    drawOutlinedString(graphics, 16777215, 0, endMessages[0], screenWidth / 2, (screenHeight / 2) - 10, 17);
                    drawOutlinedString(graphics, 16777215, 0, endMessages[1], screenWidth / 2, (screenHeight / 2) + 10, 17);
                    break;
                case 2010:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    graphics.drawImage(this.lastImage, (screenWidth / 2) - (this.lastImage.getWidth() / 2), (screenHeight / 2) - (this.lastImage.getHeight() / 2), 0);
                    graphics.setColor(16777215);
                    graphics.drawString("更多精彩游戏", screenWidth / 2, 60, 17);
                    graphics.drawString("尽在游戏频道", screenWidth / 2, 90, 17);
                    graphics.drawString("games.example", screenWidth / 2, 120, 17);
                    graphics.drawString("确定", 0, screenHeight, 36);
                    graphics.drawString("返回", screenWidth, screenHeight, 40);
                    break;
            }
            // Drawn on top of whichever state was painted, so a dialog can appear over any screen.
            if (this.infoVisible || this.actionPending) {
                this.drawDialog(graphics);
            }
            // flashTimer is incremented before the test, so the first flash frame (timer 1) shows
            // flashColor2. startFlash(4, a, b) gives b, a, b, a over four paints and then stops.
            if (this.flashDuration > 0) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                this.flashTimer++;
                if (this.flashTimer % 2 == 0) {
                    graphics.setColor(this.flashColor1);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                } else {
                    graphics.setColor(this.flashColor2);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                }
                this.flashDuration--;
                if (this.flashDuration <= 0) {
                    this.flashDuration = 0;
                }
            }
            //fps记录
            if (System.currentTimeMillis() - this.lastFpsTime > 1000) {
                this.lastFpsTime = System.currentTimeMillis();
                this.frameCount = 0;
            }
            graphics.setColor(16711680);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.active = true;
    }

    /**
     * Only a positive amount is passed on, and only when heroes[0] exists; zero, negative amounts
     * and an empty slot are ignored.
     */
    public static void playSound(int amount){
        if (amount > 0 && heroes[0] != null) {
            heroes[0].changeStat(0, amount);
        }
    }

    /**
     * -1 clears every entry in cardLists[0][0] and 4 selects every entry. Any other index selects
     * only that entry and leaves the rest unchanged, and an index outside the list does nothing.
     * Because 4 means "all", entry 4 can never be selected on its own.
     */
    public static void setItemSelected(int index){
        switch (index) {
            case -1:
                for (int i = 0; i < cardLists[0][0].size(); i++) {
                	//道具卡片
                    ((ItemEntry) cardLists[0][0].elementAt(i)).selected = false;
                }
                return;
            case 4:
                for (int i = 0; i < cardLists[0][0].size(); i++) {
                	//道具卡片
                    ((ItemEntry) cardLists[0][0].elementAt(i)).selected = true;
                }
                return;
            default:
                for (int i = 0; i < cardLists[0][0].size(); i++) {
                    if (i == index) {
                    	//道具卡片
                        ((ItemEntry) cardLists[0][0].elementAt(i)).selected = true;
                        return;
                    }
                }
                return;
        }
    }

    /**
     * Resetting flashTimer makes every flash start with flashColor2.
     */
    public final void startFlash(int duration, int color1, int color2){
        this.flashTimer = 0;
        this.flashDuration = duration;
        this.flashColor1 = color1;
        this.flashColor2 = color2;
    }

    //读取进度界面的绘制
    private void drawSaveScreen(Graphics graphics) {
        int anchor = 0;
        graphics.setColor(1191953);
        graphics.fillRoundRect(anchor, anchor, screenWidth, screenHeight, 5, 5);
        graphics.setColor(30283);
        graphics.fillRoundRect(1, 1, screenWidth - 2, screenHeight - 2, 5, 5);
        graphics.setColor(417079);
        graphics.fillRoundRect(2, 2, screenWidth - 4, screenHeight - 4, 5, 5);
        graphics.drawImage(this.bgImage2, 32, 50, anchor);
        graphics.setColor(16777215);
        graphics.drawString("读取进度", (screenWidth / 2) - (font.stringWidth("读取进度") / 2), 60, anchor);
        drawOffsetPanel(graphics, 32, 50, this.boxRect);
        //绘制读取进度界面的存档格子外框
        for (int slot = 0; slot < this.buttonPositions.length; slot++) {
            // The slot whose index equals loadProgress is drawn highlighted.
            drawSlotFrame(graphics, 32 + this.buttonPositions[slot][0], 50 + this.buttonPositions[slot][1], 120, slot == this.loadProgress);
            graphics.setColor(16777215);
            if (this.flags[slot]) {
                // The selected slot's label scrolls left by buttonRow. The 116x24 clip keeps it
                // inside the 120 px frame, and the clip is reset to the full screen afterwards so
                // later drawing is not cut off.
                graphics.setClip((32 + this.buttonPositions[slot][0]) + 2, (50 + this.buttonPositions[slot][1]) + 4, 116, 24);
                if (this.loadProgress == slot) {
                    graphics.drawString(this.labels[slot], ((32 + this.buttonPositions[slot][0]) + 2) - this.buttonRow, (50 + this.buttonPositions[slot][1]) + 4, anchor);
                } else {
                    graphics.drawString(this.labels[slot], (32 + this.buttonPositions[slot][0]) + 2, (50 + this.buttonPositions[slot][1]) + 4, anchor);
                }
                graphics.setClip(0, 0, screenWidth, screenHeight);
            } else {
                // Centred in the 120 px slot width.
                graphics.drawString("无存档", (32 + this.buttonPositions[slot][0]) + ((120 - font.stringWidth("无存档")) / 2), (50 + this.buttonPositions[slot][1]) + 4, anchor);
            }
        }
        graphics.setColor(16777215);
        graphics.drawString("确定", 5, screenHeight - lineHeight, anchor);
        // Right-aligned on the assumption that "返回" is two charWidth wide, with a 5 px margin.
        graphics.drawString("返回", (screenWidth - (charWidth << 1)) - 5, screenHeight - lineHeight, anchor);
    }

    /**
     * charIndex runs across all lines, so textChars must hold at least as many entries as the
     * total characters in damageTexts. A colour set from textChars stays in effect until the next
     * character that maps to a colour.
     */
    private void drawDialog(Graphics graphics) {
        // Phase 0 draws only the panel at boxX/boxY/boxWidth/boxHeight with no buttons. Any other
        // phase uses dialogBounds and adds the 确定 and 取消 labels.
        if (this.actionPhase == 0) {
            drawPanel(graphics, this.boxX, this.boxY, this.boxWidth, this.boxHeight);
            graphics.setColor(16777215);
            this.charIndex = 0;
            for (int line = 0; line < this.damageTexts.size(); line++) {
                String charText = (String) this.damageTexts.elementAt(line);
                int charX = this.boxX + 10;
                for (int i = 0; i < charText.length(); i++) {
                    char charAt = charText.charAt(i);
                    if (ColorTable.colorIndex(this.textChars[this.charIndex]) != -1) {
                        graphics.setColor(ColorTable.colors[ColorTable.colorIndex(this.textChars[this.charIndex])]);
                    }
                    graphics.drawChar(charAt, charX, (this.boxY + 6) + (line * font.getHeight()), 0);
                    charX += graphics.getFont().charWidth(charAt);
                    this.charIndex++;
                }
            }
            return;
        }
        drawBoundsPanel(graphics, this.dialogBounds);
        graphics.setColor(16777215);
        this.charIndex = 0;
        for (int line = 0; line < this.damageTexts.size(); line++) {
            String charText = (String) this.damageTexts.elementAt(line);
            int charX = this.boxX + 10;
            for (int i = 0; i < charText.length(); i++) {
                char charAt = charText.charAt(i);
                if (ColorTable.colorIndex(this.textChars[this.charIndex]) != -1) {
                    graphics.setColor(ColorTable.colors[ColorTable.colorIndex(this.textChars[this.charIndex])]);
                }
                graphics.drawChar(charAt, charX, this.dialogBounds[1] + 10 + (line * font.getHeight()), 0);
                charX += graphics.getFont().charWidth(charAt);
                this.charIndex++;
            }
        }
        graphics.setColor(16777215);
        graphics.drawString("确定", this.dialogBounds[0] + 5, (this.dialogBounds[1] + this.dialogBounds[3]) - lineHeight - 2, 0);
        graphics.drawString("取消", ((this.dialogBounds[0] + this.dialogBounds[2]) - font.stringWidth("取消")) - 5, (this.dialogBounds[1] + this.dialogBounds[3]) - lineHeight - 2, 0);
    }

    /**
     * Same three-layer border as drawSaveScreen with 12 px corners. The fill is inset 3 px on each
     * side, so width and height must exceed 6 for it to show.
     */
    public static void drawPanel(Graphics graphics, int x, int y, int width, int height) {
        graphics.setColor(1191953);
        graphics.fillRoundRect(x, y, width, height, 12, 12);
        graphics.setColor(30283);
        graphics.fillRoundRect(x + 1, y + 1, width - 2, height - 2, 12, 12);
        graphics.setColor(417079);
        graphics.fillRoundRect(x + 3, y + 3, width - 6, height - 6, 12, 12);
    }

    /**
     * bounds is {x, y, width, height} and is drawn exactly as drawPanel would draw it.
     */
    private static void drawBoundsPanel(Graphics graphics, int[] bounds){
        graphics.setColor(1191953);
        graphics.fillRoundRect(bounds[0], bounds[1], bounds[2], bounds[3], 12, 12);
        graphics.setColor(30283);
        graphics.fillRoundRect(bounds[0] + 1, bounds[1] + 1, bounds[2] - 2, bounds[3] - 2, 12, 12);
        graphics.setColor(417079);
        graphics.fillRoundRect(bounds[0] + 3, bounds[1] + 3, bounds[2] - 6, bounds[3] - 6, 12, 12);
    }
}
