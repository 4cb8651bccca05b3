/*
 * Runs a top-down role-playing game on a MIDP device. A single int, state, picks which branch of
 * run() advances the logic and which branch of paint() draws the frame. Screen changes go through
 * resetScene and the transition state 2, whose updateTransition countdown lasts eleven ticks
 * before state becomes nextState. Key presses become bit flags in keyToFlag, are latched once per
 * tick in run(), and are read through isKeyDown, isKeyUp and isKeyHeld. Static tables are loaded
 * once by initialize(), and progress is kept in the record stores "wugu" (slot summary) and
 * "wugu0" to "wugu2" (one per slot). A modal box raised by showDialog takes every key in run()
 * until it is dismissed.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import mee.GameMIDlet;

/**
 * Full-screen Canvas that holds the game's shared state (much of it static) and takes key input.
 * It implements Runnable, so a thread can drive it.
 * 游戏主画面类，负责主要的渲染和游戏逻辑
 * screenWidth and screenHeight start at 240x320 and are static, so all layout code reads the same
 * values.
 * Runs the game loop on its own thread. Each tick reads input, advances the current state's logic,
 * repaints, and sleeps out the rest of frameDelay.
 * Main game canvas. update() advances one tick of dialog, overlays, camera, player input,
 * collision, scrolling, events and shake, and paintHud() renders the frame from the same state.
 */
public final class GameScreen extends Canvas implements Runnable {
	/**
	 * Set by initialize(). run() calls notifyDestroyed and destroyApp on it for the quit
	 * confirmation and on the more-games screen, so it must be set before the game thread starts.
	 */
	private static GameMIDlet midlet;

	/**
	 * Incremented once per active tick in run() and set back to 0 after it passes 120, so it
	 * cycles through 0..120.
	 */
	private static long tickCounter;
	private boolean paused = false;
	/**
	 * paint() clears this while it draws and sets it again at the end. run() does nothing in a
	 * pass where it is false, so state logic never runs in the middle of a frame.
	 */
	private boolean active = true;
	/**
	 * The layout arrays further down (textPageRect, dialogRect, messageRect) are built from these
	 * values when the canvas is constructed. Changing the sizes later leaves those arrays at the
	 * values computed then.
	 */
	public static int screenWidth = 240;
	public static int screenHeight = 320;
	public static final Font font = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_SMALL);

	/**
	 * Row pitch used by every text list and soft-key label: the small system font's height plus 2
	 * px of spacing.
	 */
	public static final int lineHeight = 2 + font.getHeight();
	/**
	 * Width of one full-width glyph in the small font. It is the wrap margin in layoutTextPages,
	 * sizes one-line dialog boxes, and places the two-glyph 返回 label at screenWidth - 2 *
	 * charWidth - 5.
	 */
	public static final int charWidth = font.stringWidth("田");
	/**
	 * Ticks per second. frameDelay below is derived from it once, at class load.
	 */
	private static int frameRate = 10;

	/**
	 * 1000 / 10 = 100 ms per tick. run() sleeps only for what is left of this after logic and
	 * paint, so a slow tick is not padded.
	 */
	private static int frameDelay = 1000 / frameRate;

	// key state bit masks
	private static int keysHeld = 0;
	/**
	 * keyPressed sets bits here; run() moves them to tickKeysPressed and clears them every tick.
	 */
	private static int keysPressed = 0;
	/**
	 * keyReleased sets bits here; run() moves them to tickKeysReleased and clears them every tick.
	 */
	private static int keysReleased = 0;
	/**
	 * Per-tick snapshots taken at the top of run(). They stay fixed for the whole tick, so every
	 * handler in that tick sees the same keys even if a key callback fires on the UI thread
	 * meanwhile.
	 */
	private static int tickKeysHeld = 0;
	private static int tickKeysPressed = 0;
	private static int tickKeysReleased = 0;

	/**
	 * Chooses the device key-code table in keyToFlag. It starts at 2, but initialize() sets it to
	 * 0; layouts 0 and 2 share one table.
	 */
	private static int keyLayout = 2;

	/**
	 * Current screen code, read by both run() and paint(). For example, 38 runs the logo sequence,
	 * 101 the title menu, 104 the in-game menu, 1511 map play, 2 a transition and 50 a battle.
	 */
	public int state;

	/**
	 * resetScene writes these and updateTransition reads them. When the transition state 2 ends,
	 * state becomes nextState, and the pair decides the setup: 22 then 222 is a map change, and
	 * nextState 50 is a battle. States 106 and 107 return to previousState on back.
	 */
	private int previousState = 101;
	private int nextState = 3;

	/**
	 * Screen-shake offsets of 1 or 2 px. Only update()'s shake block writes them in this class,
	 * and it zeroes them when the shake ends.
	 */
	public static int shakeX = 0;
	public static int shakeY = 0;
	/**
	 * Top-left corner of the visible window in map pixels. update() moves it with the player or
	 * the camera and clamps it to 0..mapWidth - screenWidth, and the same on the vertical axis.
	 */
	public static int scrollX = 0;
	public static int scrollY = 0;
	/**
	 * Every scroll step in update() copies both axes here before changing one, and then calls
	 * map.refreshView().
	 */
	public static int prevScrollX = 0;
	public static int prevScrollY = 0;
	/**
	 * Whether sound was chosen. playMusic(track) starts playback only when this is set. The splash
	 * prompt, the title music screen (state 102) and the system tab each set it.
	 */
	private static boolean musicOn = false;
	/**
	 * Shared by randomInRange, rollEnemyIds and the shake. Math.abs(nextInt() % n) yields 0..n -
	 * 1.
	 */
	static Random random = new Random();

	/**
	 * paint() counts frames here and sets the count back to 0 whenever more than a second has
	 * passed since lastFpsTime.
	 */
	private int frameCount = 0;
	private long lastFpsTime = 0;

	/**
	 * One flag per save slot 0..2, stored in record 1 of store "wugu". Slot 2 also receives the
	 * autosave that runs when a dialog with confirm code 0 is confirmed.
	 */
	private boolean[] slotUsed = new boolean[3];

	/**
	 * Label per slot: the map name plus hour and minute when the slot was saved, or 无 while the
	 * summary record does not exist yet.
	 */
	private String[] slotLabels = new String[3];
	/**
	 * Height of the talk text band at the bottom of the screen. drawTalk starts text rows at
	 * screenHeight - 70 + 15 and puts the name bar 29 px above the band.
	 */
	static int textBoxHeight = 70;

	/**
	 * Typewriter counter for drawTalk. paint() adds one per frame, update() jumps it past the page
	 * end on select, and a page turn sets it back to 0.
	 */
	private int revealedChars;

	public boolean talking = false;
	/**
	 * Only element 1 is read: the title menu label is drawn at y = 275 + 10, or the overlay image
	 * at y = 275 + 5.
	 */
	private int[] buttonBounds = { 75, 275, 90, 25 };
	/**
	 * Seven title entries. run() state 101 switches on menuIndex 0..6 in this order, so reordering
	 * the labels means changing that switch too.
	 */
	private String[] menuItems = { "游戏开始", "继续游戏", "更多游戏", "音乐", "帮助", "游戏相关",
			"退出游戏" };
	/**
	 * Starts at 100 so no blink frame shows until an arrow press sets it to 0. paint() draws the
	 * blink frame while it is below 2, which is two paints.
	 */
	private int blinkTimer = 100;
	/**
	 * Set to 0 by a left press and 1 by a right press; it picks titleAnim frame 1 or 2 for the
	 * blink.
	 */
	private int blinkIndex = 0;
	private int menuIndex;
	/**
	 * The two lines drawn with an outline on the game-over screen (state 2000).
	 */
	private static String[] endMessages = { "主角挂了", "游戏结束" };

	/**
	 * Countdown in state 2000. When it reaches exactly 0, about 50 ticks (5 s) after the screen
	 * opens, the title comes back without a key press.
	 */
	private int idleTimer = 50;

	/**
	 * Entry 0 is the help page and entry 1 the about page. layoutTextPages breaks at every '|', so
	 * the text before the first '|' becomes the centred heading in drawTextPage.
	 */
	private String[] infoTexts = { "操作说明||左软键：确定/菜单|右软键：返回|导航键或数字键2/8/4/6：上/下/左/右移动|导航中键或数字键5：确定|数字键7：查看任务",

			"关于||示例发行|服务商|客服电话：|4000000000|客服邮箱：|service@publisher.example|示例开发商为异域苗疆传说游戏的软件著作权人。示例开发商授权示例发行服务商在中国大陆从事本游戏的商业运营。示例发行服务商同时负责处理本游戏运营的相关客户服务及技术支持。|",

	};

	/**
	 * Clip and layout for states 106 and 107: x 10, y 5, 220 wide and 290 high at the default
	 * screen size.
	 */
	private int[] textPageRect = { 10, 5, screenWidth - 20, screenHeight - 30 };
	/**
	 * Takes the top edge of textPageRect, which is 5.
	 */
	private int textScrollY = textPageRect[1];

	/**
	 * Flash overlay state. paint() fills the screen flashTicksLeft more times, choosing between
	 * the two colours by the parity of flashTick.
	 */
	private int flashTick = 0;
	private int flashEvenColor = 0xFFFFFF;
	private int flashOddColor = 0;
	private int flashTicksLeft;

	/**
	 * Load-screen layout, offset from the 32,50 panel origin in drawLoadScreen: the list panel,
	 * then three slot rows 28 px apart.
	 */
	private int[] popupRect = { 18, 41, 140, 98 };
	private int[][] popupPositions = { { 28, 49 }, { 28, 77 }, { 28, 105 } };
	/**
	 * Marquee offset for the selected label on the load screen. run() state 45 adds 4 px per tick
	 * and restarts at -116, the clip width, once the whole label has passed.
	 */
	private int loadLabelScroll;

	/**
	 * Confirm-dialog box at 25,126, 190x90 at the default width. drawDialog uses it when
	 * actionPhase is not 0, and drawShop uses it for the quantity popup.
	 */
	private int[] dialogRect = { 25, 126, screenWidth - 50, 90 };
	/**
	 * Narration pace: at 3, one more vertical character completes every 3 ticks (300 ms).
	 */
	private int stepsPerChar = 3;
	/**
	 * Scroll window for animMode 1 narration: 20,80, 200x160 at the default size.
	 */
	private int[] messageRect = { 20, 80, screenWidth - 40, screenHeight - 160 };
	private int messageScroll;
	private boolean messageDone = false;

	/**
	 * Countdowns for the three phases of a map change: waitTicks in state 22, stepTicks in
	 * transition state 2 and holdTicks in state 222. Each starts at 10 and is set back to 10 when
	 * it drops below 0, so each phase lasts 11 ticks.
	 */
	private int waitTicks = 10;
	private int holdTicks = 10;
	private int stepTicks = 10;
	/**
	 * Cursor into shownList while a shop list is open; openShop sets it back to 0.
	 */
	private int tradeIndex = 0;
	/**
	 * Raised when saving over a slot or loading from the save tab needs confirming. handleMenuKeys
	 * then sends every key to it, and paint() draws drawDialog over the menu.
	 */
	private boolean saveConfirmOpen = false;
	private boolean confirmOverwrite = false;
	/**
	 * Open while the system tab's on/off popup is shown; optionSelected is its cursor.
	 */
	private boolean musicChoiceOpen = false;
	/**
	 * update() checks this right after sceneManager.runAll() and skips the sign and shake steps
	 * for that tick when it is set. loadSlot clears it when the slot holds data.
	 */
	public boolean returnedToTitle = false;
	private boolean equipListOpen = false;
	private boolean shopMenuOpen = true;
	private int shopIndex = 0;

	/**
	 * Buy/sell/leave popup, offset from the menuBox origin: a 100x98 panel with three 84 px rows
	 * 28 px apart.
	 */
	private int[] shopRect = { 38, 41, 100, 98 };
	private int[][] shopPositions = { { 46, 49 }, { 46, 77 }, { 46, 105 } };
	private String[] shopLabels = { "购买", "出售", "取消" };

	/**
	 * Set by openShop. Kind 0 lists and sells enemyGroups entries (inventory.groupItems); any
	 * other kind lists and sells abilityRefs cards (inventory.cardItems).
	 */
	private int tradeKind = 1;
	private int[] tradeList;
	/**
	 * Shop list layout: three 120x24 rows, a 6 px scroll bar at x 149, and an info box below that
	 * shows descLines and the gold total.
	 */
	private int[] tradeRect = { 10, 16, 155, 90 };
	private int[][] tradePositions = { { 20, 21 }, { 20, 49 }, { 20, 77 } };
	private int[] tradeButtonSize = { 120, 24 };
	private int[] tradeScrollBar = { 149, 21, 6, 79 };
	private int[] tradeInfoRect = { 9, 116, 159, 59 };
	/**
	 * Index of the first shop row shown; the three rows show tradeTopRow to tradeTopRow + 2.
	 */
	private int tradeTopRow = 0;
	private int tradeRows = 3;
	/**
	 * Focus depth in the in-game menu. 0 is the tab column, 1 is the tab's first control (tab
	 * buttons or bars), and 2 is its list. The draw methods read it to choose highlighted images.
	 */
	private int menuFocus = 0;

	/**
	 * Tab column at 130,8 from the panel origin. Element 3 (22) is the vertical pitch between
	 * tabs, not a height.
	 */
	private int[] tabColumnBox = { 130, 8, 40, 22 };

	/**
	 * Save-tab layout: the outer panel, the inner list panel, two tab buttons and three 96x24 slot
	 * bars 37 px apart.
	 */
	private int[] saveRect = { 10, 16, 116, 170 };
	private int[] saveListRect = { 15, 46, 106, 136 };
	private int[][] saveTabPositions = { { 24, 21 }, { 73, 21 } };
	private int[][] saveSlotPositions = { { 18, 60 }, { 18, 97 }, { 18, 134 } };
	private int[] saveSlotSize = { 96, 24 };
	/**
	 * 0 is the save tab and 1 the load tab; left and right switch between them while menuFocus is
	 * 1.
	 */
	private int saveTab = 0;
	private int saveSlot = 0;

	private String[] saveTabLabels = { "存储", "读取" };

	/**
	 * Marquee offset for the selected label on the save tab. handleMenuKeys adds 4 px per tick
	 * while focus is in the slot list.
	 */
	private int slotLabelScroll;

	/**
	 * System-tab bars 34 px apart. systemIndex 0 asks to return to the title, 1 opens the on/off
	 * popup and 2 opens help, in systemLabels order.
	 */
	private int[][] systemPositions = { { 25, 45 }, { 25, 79 }, { 25, 113 } };
	private int[] systemButtonSize = { 84, 24 };
	private int systemIndex = 0;

	private String[] systemLabels = { "主选单", "音乐", "帮助" };

	/**
	 * Index 0 means on and 1 means off, the same meaning optionSelected has on the title music
	 * screen and in the system tab.
	 */
	private String[] onOffLabels = { "开启", "关闭" };

	private int optionSelected = 0;

	private boolean helpOpen = false;

	private int[] helpBox = { 10, 10, 116, 184 };

	/**
	 * One title per mission, looked up by the index of the mission whose state is 1, so it is
	 * indexed in step with tasks.
	 */
	private String[] storyLines = { "蛊灾袭来", "母女情深", "愤怒", "十七年后", "开始历练", "收复蛊蝶",
			"收复蛊蛇", "回家", "下定决心", "回凤寨", " 纳家姐妹", "回凤寨", "寻找纳疆", "收复蛊虫",
			"收复蛊树", "墨云岭", "客栈", "出去看看", "幽虫谷", "潭水解蛊", "回到客栈", "敌人出现",
			"营救纳疆", "寻找教主", "真相大白" };

	/**
	 * Title on the task tab, refreshed by activeTaskLabel whenever the cursor lands on that tab.
	 */
	private String currentTitle;

	/**
	 * Item-tab layout: the outer panel, the list panel, two tab buttons, three 84x24 rows 27 px
	 * apart, and a 5 px scroll bar at 109,51.
	 */
	private int[] menuRect = { 10, 16, 116, 120 };

	private int[] menuLabelRect = { 15, 46, 106, 86 };

	private int[][] menuButtonPositions = { { 24, 21 }, { 73, 21 } };

	private int[][] menuItemPositions = { { 19, 50 }, { 19, 77 }, { 19, 104 } };

	private int[] menuSizeRect = { 84, 24 };

	private int[] listRect = { 109, 51, 5, 76 };

	/**
	 * Item tab 0 lists inventory.cardItems and tab 1 lists inventory.groupItems; tabIndex selects
	 * which.
	 */
	private String[] tabLabels = { "装备", "药品" };
	private int tabIndex = 0;
	/**
	 * itemCursor indexes shownList and itemScroll is the first visible row. handleItemKeys keeps
	 * itemCursor - itemScroll within 0..2.
	 */
	private int itemCursor = 0;
	private int itemScroll = 0;
	private int itemRows = 3;
	/**
	 * The use/back popup over the selected item. Choosing use opens the hero picker
	 * (heroChoiceOpen) in its place.
	 */
	private boolean inItemMenu = false;

	/**
	 * Two actions; actionIndex flips between them with (index + 1) % 2.
	 */
	private String[] actionLabels = { "使用", "返回" };

	private int actionIndex = 0;

	private boolean heroChoiceOpen = false;

	private int heroChoice = 0;

	/**
	 * Names of unlocked heroes, rebuilt each time the hero picker opens.
	 */
	private Vector heroNames;

	private InventoryEntry selectedInventoryItem;

	/**
	 * One list shared by the item tab, the equip candidate list and the shop. Each screen
	 * reassigns it when it opens, so its element type depends on which screen set it last.
	 */
	private Vector shownList;

	/**
	 * A 19x120 strip at 10,16. The equip tab writes two name characters down it and the task tab
	 * four label characters.
	 */
	private int[] cardBounds = { 10, 16, 19, 120 };

	/**
	 * Five equipment rows 25 px apart, one per slot of equipped. Icon i is cut from item_ico.png
	 * at x = i * 22.
	 */
	private int[][] iconPositions = { { 30, 16 }, { 30, 41 }, { 30, 66 }, { 30, 91 }, { 30, 116 } };

	private int[] iconSize = { 72, 24 };

	/**
	 * Description box at 9,141, 158x59; descLines scroll inside it through drawScrollingText.
	 */
	private int[] descRect = { 9, 141, 158, 59 };

	private int equipSlot = 0;

	/**
	 * Candidate list: four 96x24 rows 28 px apart and a scroll bar at 115,22.
	 */
	private int[] equipListRect = { 10, 16, 116, 123 };

	private int[][] equipListPositions = { { 16, 22 }, { 16, 50 }, { 16, 78 }, { 16, 106 } };

	private int[] equipListButtonSize = { 96, 24 };

	/**
	 * Cursor and first visible row of the candidate list, like itemCursor and itemScroll but with
	 * four rows.
	 */
	private int detailCursor = 0;

	private int equipRows = 4;

	private int detailScroll = 0;

	private int[] equipScrollBar = { 115, 22, 5, 108 };

	private boolean equipMenuOpen = false;

	/**
	 * Change, remove and back, matching equipMenuIndex cases 0, 1 and 2 in handleEquipKeys.
	 */
	private String[] equipActionLabels = { "更换", "卸下", "返回" };

	private int equipMenuIndex = 0;

	/**
	 * Hero-tab layout: a 55x97 portrait frame, the name at 79,18, and eight stat rows in infoRows
	 * that pair with infoLabels by index.
	 */
	private int[] portraitBox = { 10, 16, 55, 97 };

	private int[] nameBox = { 79, 18 };

	private int[][] infoRows = { { 65, 38 }, { 65, 59 }, { 65, 88 }, { 7, 121 }, { 68, 121 }, { 7, 146 },
			{ 68, 146 }, { 7, 171 } };

	/**
	 * Stat names by row. Row i shows statValue(i); rows 1 and 2 also show their maximum, and the
	 * last row shows nextLevelExp.
	 */
	private String[] infoLabels = { "等级", "生命", "法力", "攻击", "暴击", "防御", "躲闪", "经验" };

	private int selectedHero = 0;

	/**
	 * Six tabs in buttonSelected order 0..5. paint() and handleMenuKeys both switch on that index.
	 */
	private String[] menuTabLabels = { "人物", "装备", "道具", "任务", "系统", "存档" };

	/**
	 * On/off bars on the title music screen: 96x24 at 71,111, the second one 36 px lower.
	 */
	private int[] musicOptionBox = { 71, 111, 96, 24 };

	/**
	 * Origin and size of the in-game menu and shop panel: 32,50, 176x208. Every tab draw method
	 * takes its x and y from here.
	 */
	private static int[] menuBox = { 32, 50, 176, 208 };

	private int buttonSelected = 0;

	/**
	 * A 60x80 ARGB tile (4800 = 60 * 80), drawn 4x4 times to cover 240x320. showDialog and
	 * fillShadow fill it with a translucent colour.
	 */
	private static int[] pixelBuffer = new int[4800];

	private boolean isLoading = false;
	/**
	 * Total characters across dialogLines. Narration in animMode 0 ends after narrationChars *
	 * stepsPerChar + 20 ticks.
	 */
	private int narrationChars = 0;
	private int loadCursor = 0;

	/**
	 * Wrapped lines for talk, help, text pages and scrolling narration; layoutTextPages replaces
	 * the vector each time.
	 */
	private Vector lines = new Vector();

	/**
	 * Talk pages of two lines each, rounded up, so 5 lines make 3 pages. currentPage counts from
	 * 0.
	 */
	private int pageCount = 0;
	private int currentPage = 0;

	/**
	 * drawTalk and update() write the same two-line page as currentPage * 2 (or << 1), so changing
	 * this value alone would leave them using two lines.
	 */
	private int linesPerPage = 2;

	/**
	 * Colour markers per visible character, built by layoutTextPages and layoutTextLines. Entry n
	 * holds the code that came before visible character n, or 0.
	 */
	private char[] colorCodes;
	/**
	 * Running index into colorCodes while lines are drawn. Each draw loop sets it back before
	 * walking the characters.
	 */
	private int charIndex = 0;

	/**
	 * Current talk text colour; the layout methods set it back to white (16777215 = 0xFFFFFF).
	 */
	private int bubbleColor = 0xFFFFFF;

	/**
	 * Dialog box placement computed by layoutTextLines, centred on the screen.
	 */
	private int boxX;
	private int boxY;

	private int boxWidth;
	private int boxHeight;

	/**
	 * Narration columns for animMode 0, split at full-width commas and periods by the
	 * three-argument showDialog.
	 */
	private Vector dialogList;
	private char[][] dialogLines;

	/**
	 * Step counter for animMode 0 narration, advanced once per tick by run() state 1510.
	 */
	private int animStep = 0;

	/**
	 * Set when narration has a picture; paintNarration then draws pictureImage instead of the
	 * tinted buffer.
	 */
	private boolean hasImage = false;

	/**
	 * 0 shows vertical characters one at a time, and 1 shows lines scrolling upward.
	 */
	private int animMode = 0;

	/**
	 * Wrapped description text for the menu and shop info boxes, rebuilt by wrapTextLines.
	 */
	private Vector descLines = new Vector();

	/**
	 * Scroll offset shared by every drawScrollingText box. Handlers set it to 0 whenever the
	 * described item changes, so new text starts at the top.
	 */
	private int descScroll = 0;

	/**
	 * Destination stored by changeMap and used by updateTransition at stepTicks 8 and 5.
	 */
	private int targetMapId = 0;

	private int targetTileX;

	private int targetTileY;

	/**
	 * Sprite that moves while a camera pan runs. panCameraTo creates a new one at the player
	 * unless the id is 0.
	 */
	private static Sprite camera;

	public boolean cameraMoving = false;

	private int cameraTargetX;
	private int cameraTargetY;
	/**
	 * Id passed to panCameraTo. While it is not 0, update() does not scroll with the player. Map
	 * changes set it back to 0.
	 */
	private int cameraLocked;

	/**
	 * Actors updated on the map. New-game setup, loadSlot and clearActors add the player first, so
	 * loops that start at index 1 skip the player.
	 */
	private static Vector actors = new Vector();

	static Vector soundQueue = new Vector();
	/**
	 * WanderingMonster objects. Each tick updateEnemies moves them and starts a battle on contact.
	 */
	static Vector monsters = new Vector();

	/**
	 * The shop item being bought or sold; quantity is the unit count in the quantity popup.
	 */
	private ItemBase selectedItem;

	private boolean quantityOpen = false;

	private int quantity = 0;

	/**
	 * Set before startTalk. The speaker indexes characters for the name, and the pose decides
	 * which portrait slot is used.
	 */
	public int currentSpeaker;
	public int speakerPose;

	/**
	 * Two portrait slots; startTalk keeps at most one filled at a time.
	 */
	private Panel[] portraits = new Panel[2];

	/**
	 * 0 draws the name bar at the left edge and 1 at the right. startTalk sets 1 for poses up to
	 * 4.
	 */
	private int nameBarSide = 0;

	private static boolean shaking = false;

	private int shakeTicks = 0;
	/**
	 * The controllable NpcActor. It is recreated on new game and load and set to null by
	 * releaseScene.
	 */
	public static NpcActor player;
	/**
	 * 1 when hero i is in the party. The menus skip heroes with 0, and the hero-cycling loops need
	 * at least one 1 to terminate.
	 */
	public static int[] heroUnlocked = new int[3];

	/**
	 * Three heroes. Their equipment is equipped[hero][slot 0..4] and their skill lists are
	 * cardLists[hero][0..1].
	 */
	public static Hero[] heroes = new Hero[3];
	public static Card[][] equipped = new Card[3][5];
	public static Vector[][] cardLists = new Vector[3][2];
	public static TileMap map;
	/**
	 * Task objects run by updateTasks and removed once done.
	 */
	public static Vector gameObjects = new Vector();
	/**
	 * Scratch list that updateTasks fills with finished tasks and empties at the end of each call.
	 */
	private Vector removeList = new Vector();
	public static Vector pickups = new Vector();
	Inventory inventory;

	/**
	 * Intro slideshow counters for state 0; see run() for the timing.
	 */
	private int introTimer = 20;
	private int introFrame = 0;
	private BattleScreen battleScreen;
	public static MapRenderer mapRenderer;
	/**
	 * The HUD draws the left half of this image and the menu draws a 10x11 piece starting at x 10.
	 */
	private Image selectIcon;
	private Image transitionImage;
	/**
	 * Title animation: frame 0 is drawn every title paint, and frames 1 and 2 briefly after a left
	 * or right press.
	 */
	private AnimationPlayer titleAnim;
	private Image nameBarImage = null;
	private Image backImage;
	private Image textBoxImage;
	/**
	 * Strip of 10 px digit glyphs for 0..9, followed by a separator glyph at x 100.
	 */
	private static Image digitImage;
	private Image panelImage;
	/**
	 * 0 is plain, 1 is selected without focus and 2 is selected with focus or a highlighted popup
	 * entry.
	 */
	private Image[] buttonImages;
	private Image iconImage;
	/**
	 * 0 is a normal bar and 1 a highlighted one. Each is cut into a 12 px left cap and a 12 px
	 * middle piece.
	 */
	Image[] barImages;
	private Image[] portraitImages;
	static BitmapFontRenderer textRenderer;

	/**
	 * At most one Player exists: playMusic(track) closes the old one before it creates the next.
	 */
	private Player musicPlayer = null;
	private InputStream musicStream = null;

	private int stateBeforeHide = 0;

	/**
	 * Set by startBattle with the comma list and the auto flag; updateTransition uses them at
	 * stepTicks 5.
	 */
	private boolean battlePending = false;

	private String battleData;

	private String battleAutoFlag;

	/**
	 * Every sprite that findActor searches. It is filled and emptied together with actors.
	 */
	static Vector allSprites = new Vector();

	public static Hashtable variables = new Hashtable();

	/**
	 * When false, update() ignores movement keys, monster contact, map events and signs.
	 */
	public static boolean playerControl = true;

	public static NamedText[] characters;
	private ScInterpreter sceneManager;
	/**
	 * Tables filled by initialize()'s loaders. npcTypes and enemyGroups match by index, as do
	 * abilityDefs and abilityRefs.
	 */
	public static NpcType[] npcTypes = new NpcType[1];
	public static ItemType[] abilityDefs = new ItemType[1];
	public static SkillType[] itemDefs = new SkillType[1];
	public static ItemDescription[] effectDefs = new ItemDescription[1];
	public static Treasure[] treasures;
	public static EnemyGroup[] enemyGroups;
	public static Card[] abilityRefs;
	public static Vector notices = new Vector();
	/**
	 * Mission table from the mission file. The lookups here treat state 1 as the active mission,
	 * and resetProgress sets every state to 0.
	 */
	public static Mission[] tasks;
	public static DoorType[] doorTypes;
	/**
	 * Set by loadBackground. paintHud draws pictureImage while it is set, and update() clears it
	 * after 51 ticks when no talk is open.
	 */
	public static boolean backgroundLoaded = false;

	private int fadeTicks = 0;
	private Image pictureImage;
	public static boolean blackScreen = false;

	/**
	 * Letterbox animation: barHeight moves by barStep each tick toward barTargets[1], growing or
	 * shrinking according to barsShrinking.
	 */
	public boolean barsMoving = false;

	private boolean barsShrinking = false;

	private int barStep = 4;

	/**
	 * Current letterbox value. Only element 1, the bar height, is compared or copied into
	 * barHeight.
	 */
	private int[] barTarget = { 0, 0, 240, 320 };
	private int[] barTargets = { 0, 0, 240, 320 };
	private int barHeight = 0;

	/**
	 * A modal box from showDialog is open. While it is set, run() handles only the box's keys and
	 * no state logic runs.
	 */
	private boolean actionPending = false;

	/**
	 * Sign text that does not block play. It stays visible for 11 ticks after the last
	 * showMessage.
	 */
	private boolean infoVisible = false;
	private int infoTicks = 10;
	/**
	 * What the confirm soft key does in a phase-2 dialog: 0 autosaves to slot 2, 12345 quits,
	 * 54321 returns to the title.
	 */
	private int confirmCode;

	/**
	 * The back key closes a phase-2 dialog only when this is 0, 101 or 104.
	 */
	private int actionCode;

	private Vector boxLines;
	/**
	 * 0 is a plain box that any key closes; 2 is a dialog with confirm and cancel.
	 */
	private int actionPhase = 0;
	private int shakeTicksLeft;
	/**
	 * 0 shakes vertically and any other value horizontally.
	 */
	private int shakeAxis;

	/**
	 * Set by fillShadow; paintHud draws the pixel buffer over the map while it is true.
	 */
	private boolean fadeIn;
	private boolean firstRun;
	private static boolean showFrames = true;

	/**
	 * Splash phases for state 38. splashIn shows the two logos for 21 paints, confirmPending then
	 * waits on the sound question, and showFrames plays frameTable.
	 */
	private static boolean splashIn = true;
	private static boolean confirmPending = false;
	private Image logoImage;
	private Image secondLogoImage;
	private Image soundAskImage;
	private Image splashBackground;

	private Image[] frameImages;
	private Image lastImage;
	private Image overlayImage;

	/**
	 * x, y, width and height of the animated strip relative to the splash background. With width
	 * 148 and divisor 4, the three images centre at 49, 120 and 192 px from its left and at y 89 +
	 * 48 = 137 plus the row's offset.
	 */
	private int[] frameOffset = { 12, 93 - 4, 148, 96 };

	/**
	 * One row is consumed per splash paint, so the sequence lasts one 100 ms tick per row.
	 */
	private int[][] frameTable = { { 0, 2, 0, 0, 0, 1 }, { 0, 2, 0, 0, 0, 1 }, { 0, 2, 0, 0, 0, 1 }, { 0, 2, 0, 0, 0, 1 },
			{ 0, 2, 0, 0, 0, 1 }, { 0, 2, 0, 0, 0, 1 }, { 0, 2, 0, 0, 0, 1 }, { 0, 2, 0, 0, 0, 1 }, { 0, 2, 0, 0, 0, 1 },
			{ 11, 2, 11, 0, 11, 1 }, { 0, -1, 0, -1, 0, -1 }, { 0, -1, 0, 5, 0, -1 }, { 0, -1, 0, -1, 0, -1 },
			{ 0, -1, 0, 5, -2, 6 }, { -2, 6, 0, -1, -2, 7 }, { -2, 7, 0, 5, -2, 6 }, { -2, 6, 0, -1, -2, 7 },
			{ 0, -1, 0, 5, 0, -1 }, { 0, -1, 0, -1, 0, -1 }, { 0, -1, 0, 5, -2, 6 }, { -2, 6, 0, -1, -2, 7 },
			{ -2, 7, 0, 5, -2, 6 }, { -2, 6, 0, -1, -2, 7 }, { 0, -1, 0, 5, 0, -1 }, { 0, -1, 0, -1, 0, -1 },
			{ 0, -1, 0, 5, -2, 6 }, { -2, 6, 0, -1, -2, 7 }, { -2, 7, 0, 5, -2, 6 }, { -2, 6, 0, -1, -2, 7 },
			{ 0, -1, 11, 2, 0, 5 }, { 0, 5, 4, 2, 0, -1 }, { 0, -1, -4, 2, 0, 5 }, { 11, 3, 0, 2, 0, -1 },
			{ -4, 3, 0, 2, 0, 5 }, { 0, 3, 0, 2, 11, 4 }, { 0, 3, 0, 2, 0, 4 }, { 0, 3, 0, 2, 0, 4 }, { 0, 3, 0, 2, 0, 4 },
			{ 0, 3, 0, 2, 0, 4 }, { 0, 3, 0, 2, 0, 4 }, { 0, 3, 0, 2, 0, 4 }, { 0, 3, 0, 2, 0, 4 }, { 0, 3, 0, 2, 0, 4 },
			{ 0, 3, 0, 2, 0, 4 }, { 0, 3, 0, 2, 0, 4 }, { 0, 3, 0, 2, 0, 4 }, { 0, 3, 0, 2, 0, 4 }, { 0, 3, 0, 2, 0, 4 },
			{ 0, 3, 0, 2, 0, 4 }, { 0, 3, 0, 2, 0, 4 }, { 0, 3, 0, 2, 0, 4 }, { 0, 3, 0, 2, 0, 4 } };
	/**
	 * Shared by the logo hold, which counts to 21, and the frameTable playback. Each phase sets it
	 * back to 0 when it ends.
	 */
	private int frameIndex = 0;

	/**
	 * Full-screen mode gives the canvas the whole display for the layout. Resources and the game
	 * thread are set up later in initialize().
	 */
	public GameScreen() {
		setFullScreenMode(true);
	}

	/**
	 * Runs on the UI thread. It ORs the key's bit into both the pending-press set and the held
	 * set; an unmapped key gives 0 and changes nothing. run() hands keysPressed over once per
	 * tick.
	 */
	protected final void keyPressed(int keyCode) {
		int flag = keyToFlag(keyCode);

		keysPressed |= flag;
		keysHeld |= flag;
	}

	/**
	 * A release records the key in keysReleased, so a completed press-and-release can be told
	 * apart from a key that is only held down. It also drops the key from the held set.
	 */
	protected final void keyReleased(int keyCode) {
		int flag = keyToFlag(keyCode);

		keysReleased |= flag;
		keysHeld &= ~flag;
	}

	/**
	 * Tests tickKeysPressed, not the bits keyPressed sets directly, so the result follows whatever
	 * copies input into that field.
	 */
	public static final boolean isKeyDown(int mask) {
		if ((tickKeysPressed & mask) != 0) {

			return true;
		}
		return false;
	}

	/**
	 * True only on the tick after a release. update() uses it to stop movement when a direction
	 * key is let go.
	 */
	private static boolean isKeyUp(int mask) {
		if ((tickKeysReleased & mask) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Tests tickKeysHeld, not keysReleased, which is the field keyReleased writes.
	 */
	private static boolean isKeyHeld(int mask) {
		if ((tickKeysHeld & mask) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Reads the raw keysHeld, not the tick copy. clearKeys zeroes it, so a key that was already
	 * held when a dialog opened does not count until it is pressed again.
	 */
	public static final boolean anyKeyHeld() {
		if (keysHeld != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Touch input is ignored; only keys drive the game.
	 */
	protected final void pointerPressed(final int x, final int y) {
	}

	protected final void pointerDragged(int x, int y) {
	}

	protected final void pointerReleased(int x, int y) {
	}

	/**
	 * Switches to a new screen state, recording the state left and the state to follow. The keys are cleared and the
	 * collector is asked to run, so memory from the old screen can be freed before the new one
	 * draws.
	 */
	private void resetScene(int previous, int newState, int next) {
		previousState = previous;
		state = newState;
		nextState = next;
		// Clearing here keeps the press that caused the switch from also acting in the new state.
		clearKeys();
		System.gc();
	}

	/**
	 * Reads record 1 of the "wugu" store, which holds three booleans followed by three UTF strings
	 * in that order. The layout follows the lengths of slotUsed and slotLabels, so those arrays and the
	 * code that writes the record must stay in step. Any exception is printed and swallowed.
	 */
	private void loadSlotInfo(boolean reset) {
		try {
			ByteArrayInputStream byteStream = null;
			DataInputStream dataStream = null;

			RecordStore store = RecordStore.openRecordStore("wugu", true);
			byte[] bytes = null;
			// A new store has no record, so every slot shows as unused and labelled 无. Nothing is
			// written until saveSlotInfo runs.
			if (store.getNumRecords() == 0) {
				for (int i = 0; i < slotUsed.length; i++)
					slotUsed[i] = false;
				for (int i = 0; i < slotLabels.length; i++)
					slotLabels[i] = "无";

			} else {
				// Record ids start at 1, and saveSlotInfo only ever adds or overwrites record 1.
				bytes = new byte[store.getRecordSize(1)];
				store.getRecord(1, bytes, 0);
				byteStream = new ByteArrayInputStream(bytes);
				dataStream = new DataInputStream(byteStream);

				for (int i = 0; i < slotUsed.length; i++)
					slotUsed[i] = dataStream.readBoolean();
				for (int i = 0; i < slotLabels.length; i++) {
					slotLabels[i] = dataStream.readUTF();
				}
			}
			store.closeRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Writes the layout that loadSlotInfo reads: the three slotUsed booleans, then the three
	 * labels. The first save adds record 1 and later saves overwrite it.
	 */
	private void saveSlotInfo() {
		try {
			RecordStore store = RecordStore.openRecordStore("wugu", true);
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(buffer);

			for (int i = 0; i < slotUsed.length; i++)
				out.writeBoolean(slotUsed[i]);
			for (int i = 0; i < slotLabels.length; i++)
				out.writeUTF(slotLabels[i]);

			byte[] bytes = buffer.toByteArray();
			if (store.getNumRecords() == 0) {
				store.addRecord(bytes, 0, bytes.length);
			} else {
				store.setRecord(1, bytes, 0, bytes.length);
			}
			out.close();
			buffer.close();
			store.closeRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Rebuilds the game from store "wugu" + slot, in the order saveSlot wrote it. tasks,
	 * enemyGroups, abilityRefs, treasures and cardLists must already be loaded, because entries
	 * are restored by index into them. An empty store leaves everything as it was; a read error is
	 * printed and whatever was restored so far stays.
	 */
	private void loadSlot(int slot, boolean flag) {
		try {
			RecordStore store = RecordStore.openRecordStore("wugu" + slot, true);
			DataInputStream in = null;
			if (store.getNumRecords() != 0) {
				// Cleared so update() runs its full tick again after a load.
				returnedToTitle = false;
				byte[] bytes = new byte[store.getRecordSize(1)];
				store.getRecord(1, bytes, 0);
				in = new DataInputStream(new ByteArrayInputStream(bytes));

				int stageId = in.readInt();
				// saveSlot writes getPosX() and getPosY() here, so these two ints are pixel
				// coordinates.
				int playerTileX = in.readInt();
				int playerTileY = in.readInt();
				int facing = in.readInt();
				barHeight = 0;

				// Recreate the player at the centre of the loaded tile
				player = new NpcActor();

				// Example: x 37 gives 37 / 16 = 2, so 2 * 16 + 8 = 40.
				player.placeAt((playerTileX / 16) * 16 + 8, (playerTileY / 16) * 16 + 8);
				player.setFacing(facing);
				// Nothing here empties actors or allSprites first. The in-menu load path calls
				// releaseScene before this method.
				actors.addElement(player);
				allSprites.addElement(player);

				for (int i = 0; i < heroUnlocked.length; i++) {
					heroUnlocked[i] = in.readInt();
				}

				for (int i = 0; i < tasks.length; i++) {
					tasks[i].state = in.readInt();
				}
				// Each item is added count times. Type 0 indexes enemyGroups and type 1 indexes
				// abilityRefs, which matches saveSlot tagging Card items with 1.
				inventory = new Inventory();
				int itemsCount = in.readInt();
				for (int i = 0; i < itemsCount; i++) {
					int itemType = in.readInt();
					int itemId = in.readInt();

					for (int count = in.readInt(); count > 0; count--) {
						if (itemType == 0) {
							inventory.add(enemyGroups[itemId]);
						} else if (itemType == 1) {
							inventory.add(abilityRefs[itemId]);
						}
					}
				}
				// -1 marks an empty equipment slot.
				for (int i = 0; i < equipped.length; i++) {
					for (int j = 0; j < equipped[i].length; j++) {
						int cardId = in.readInt();
						if (cardId != -1) {
							equipped[i][j] = abilityRefs[cardId];
						} else {
							equipped[i][j] = null;
						}
					}
				}
				// heroId is the tableLevel that saveSlot wrote. init builds the hero from it, and
				// the saved level, exp, magic and hp then overwrite what init set.
				for (int i = 0; i < heroes.length; i++) {
					int heroId = in.readInt();
					heroes[i] = new Hero();
					heroes[i].init(i, heroId);

					heroes[i].level = in.readInt();
					heroes[i].exp = in.readInt();
					heroes[i].magic = in.readInt();
					heroes[i].hp = in.readInt();
				}
				Hero.gold = in.readInt();
				for (int i = 0; i < cardLists[0][0].size(); i++) {
					((ItemEntry) cardLists[0][0].elementAt(i)).learned = in.readBoolean();
				}
				for (int i = 0; i < treasures.length; i++) {
					treasures[i].opened = in.readBoolean();
				}
				// The map is built after the player exists, because init places the player on it;
				// the renderer then wraps the new map.
				map = new TileMap();
				map.init(stageId, player);
				mapRenderer = new MapRenderer(map);
			}
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Serialises the current game into store "wugu" + slot as one record, in the order loadSlot
	 * reads it. map, player, inventory, tasks, heroes and treasures must all exist. Record 1 is
	 * added the first time and overwritten after that.
	 */
	private void saveSlot(int slot) {
		try {
			RecordStore store = RecordStore.openRecordStore("wugu" + slot, true);
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(buffer);
			out.writeInt(map.stageId);
			out.writeInt(player.getPosX());
			out.writeInt(player.getPosY());
			out.writeInt(player.facing);
			for (int i = 0; i < heroUnlocked.length; i++) {
				out.writeInt(heroUnlocked[i]);
			}
			for (int i = 0; i < tasks.length; i++) {
				out.writeInt(tasks[i].state);
			}
			// Consumables first, then equipment, each as {type, id, count}.
			out.writeInt(inventory.groupItems.size() + inventory.cardItems.size());
			// Entries are numbered across both lists: i below groupItems.size() reads groupItems,
			// and the rest read cardItems at i - groupItems.size().
			for (int i = 0; i < inventory.groupItems.size() + inventory.cardItems.size(); i++) {
				InventoryEntry entry = (InventoryEntry) (i < inventory.groupItems.size() ? inventory.groupItems.elementAt(i)
						: inventory.cardItems.elementAt(i - inventory.groupItems.size()));
				// 1 tags a Card and 0 anything else; loadSlot maps them back to abilityRefs and
				// enemyGroups.
				out.writeInt(entry.item instanceof Card ? 1 : 0);
				out.writeInt(entry.item.id);
				out.writeInt(entry.count);
			}
			for (int i = 0; i < equipped.length; i++) {
				for (int j = 0; j < equipped[i].length; j++) {
					if (equipped[i][j] != null) {
						out.writeInt(equipped[i][j].id);
					} else {
						out.writeInt(-1);
					}
				}
			}
			for (int i = 0; i < heroes.length; i++) {
				// tableLevel comes first so that loadSlot can hand it to Hero.init before
				// restoring the rest.
				out.writeInt(heroes[i].tableLevel);
				out.writeInt(heroes[i].level);
				out.writeInt(heroes[i].exp);
				out.writeInt(heroes[i].magic);
				out.writeInt(heroes[i].hp);
			}
			out.writeInt(Hero.gold);
			for (int i = 0; i < cardLists[0][0].size(); i++) {
				ItemEntry entry = (ItemEntry) cardLists[0][0].elementAt(i);
				out.writeBoolean(entry.learned);
			}
			for (int i = 0; i < treasures.length; i++) {
				out.writeBoolean(treasures[i].opened);
			}
			byte[] bytes = buffer.toByteArray();
			if (store.getNumRecords() == 0) {
				store.addRecord(bytes, 0, bytes.length);
			} else {
				store.setRecord(1, bytes, 0, bytes.length);
			}
			out.close();
			buffer.close();
			store.closeRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Clears the progress that a save slot keeps, so a new game starts with every mission new and
	 * every treasure unopened.
	 */
	private static void resetProgress() {
		for (int i = 0; i < tasks.length; i++) {
			tasks[i].state = 0;
		}
		for (int i = 0; i < treasures.length; i++) {
			treasures[i].opened = false;
		}
	}

	// --- Key handling utilities ---

	public static final void clearKeys() {
		// Zeroes the raw sets written by the key callbacks and the tick snapshots alike, so
		// nothing pressed before the call is seen again until a new press.
		keysHeld = 0;
		keysPressed = 0;
		keysReleased = 0;
		tickKeysHeld = 0;
		tickKeysPressed = 0;
		tickKeysReleased = 0;
	}

	/**
	 * Maps a key code to one bit of the shared key mask, or 0 for a key the game does not use.
	 * Numeric 2, 4, 5, 6 and 8 give the same bits as the direction and select codes, so either
	 * input does the same thing. Bits 18 (262144) and 19 (524288) come only from the device codes
	 * in the layout tables.
	 */
	private static final int keyToFlag(int keyCode) {
		// Get ASCII/key code (non-negative)
		int key = keyCode < 0 ? -keyCode : keyCode;

		int flag = 0;

		if (key == '#') {
			flag = 131072; // BIT(17)
		} else if (key == '*') {
			flag = 65536; // BIT(16)
		} else if (key == KEY_NUM5) {
			flag = 32768; // BIT(15)
		} else if (key == KEY_NUM2) {
			flag = 2048; // BIT(11)
		} else if (key == KEY_NUM8) {
			flag = 4096; // BIT(12)
		} else if (key == KEY_NUM4) {
			flag = 8192; // BIT(13)
		} else if (key == KEY_NUM6) {
			// Digits other than 2, 4, 5, 6 and 8 reach here. '/' is one below '0', so '0' gives
			// bit 1, '1' bit 2 and '7' bit 8 (256), the bit update() reads to show the current
			// task.
			flag = 16384; // BIT(14)
		} else if (key >= '0' && key <= '9') {
			// Numeric key: 0-9
			flag = 1 << (key - '/');
		} else {
			// Device-specific key codes, chosen by keyLayout
			switch (keyLayout) {
				// Layout 1: select is 20, the two soft keys are 21 and 22, and up, down, left and
				// right are 1, 6, 2 and 5.
				case 1:
					if (key == 20) {
						flag = 32768; // BIT(15)
					} else if (key == 21) {
						flag = 262144; // BIT(18)
					} else if (key == 22) {
						flag = 524288; // BIT(19)
					} else if (key == 1) {
						flag = 2048; // BIT(11)
					} else if (key == 6) {
						flag = 4096; // BIT(12)
					} else if (key == 2) {
						flag = 8192; // BIT(13)
					} else if (key == 5) {
						flag = 16384; // BIT(14)
					}
					break;

				// Layouts 0 and 2: select is 5, the soft keys are 6 and 7, and the directions are
				// 1 to 4 in the order up, down, left, right. initialize() picks layout 0.
				case 0:
				case 2:
					if (key == 5) {
						flag = 32768; // BIT(15)
					} else if (key == 6) {
						flag = 262144; // BIT(18)
					} else if (key == 7) {
						flag = 524288; // BIT(19)
					} else if (key == 1) {
						flag = 2048; // BIT(11)
					} else if (key == 2) {
						flag = 4096; // BIT(12)
					} else if (key == 3) {
						flag = 8192; // BIT(13)
					} else if (key == 4) {
						flag = 16384; // BIT(14)
					}
					break;

				// Layout 3 matches layout 0 except that the soft-key bits come from 21 and 22.
				case 3:
					if (key == 5) {
						flag = 32768; // BIT(15)
					} else if (key == 21) {
						flag = 262144; // BIT(18)
					} else if (key == 22) {
						flag = 524288; // BIT(19)
					} else if (key == 1) {
						flag = 2048; // BIT(11)
					} else if (key == 2) {
						flag = 4096; // BIT(12)
					} else if (key == 3) {
						flag = 8192; // BIT(13)
					} else if (key == 4) {
						flag = 16384; // BIT(14)
					}
					break;
			}
		}

		return flag;
	}

	// --- Scene rendering ---

	private void drawTalk(Graphics graphics) {

		// Background: black fill
		if (backgroundLoaded || blackScreen) {
			// With a background picture or a black screen active, the talk scene first replaces
			// the whole frame with black.
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
		}

		// Draw companion sprites
		for (int i = 0; i < 2; i++) {
			// Slot 1 is painted after slot 0, so it covers slot 0 where they overlap.
			if (portraits[i] != null) {
				portraits[i].paint(graphics);
			}
		}

		// Tiled bottom strip (textBoxImage: 60px wide slices)
		int tileY = screenHeight - textBoxImage.getHeight();
		// 使用绘制图片的函数来处理平铺
		for (int i = 0; i < 2; i++) {
			// Four 60 px tiles span the 240 px width: the middle slice (source x 60) at x 60 and
			// 120, the left slice at 0, and the left slice mirrored (transform 2) at 180 as the
			// right edge.
			drawImageClipped(graphics, textBoxImage, 60, 0, 60, textBoxImage.getHeight(), 60 + i * 60, tileY, 0);
		}
		drawImageClipped(graphics, textBoxImage, 0, 0, 60, textBoxImage.getHeight(), 0, tileY, 0);
		// transform 2: mirrored
		drawRegionClipped(graphics, textBoxImage, 0, 0, 60, textBoxImage.getHeight(), 2, 60 * 3, tileY, 0);
		// Title bar
		if (speakerName().length() == 2) {
			// A two-character name fits the 62 px bar image as it is.
			graphics.drawImage(nameBarImage, nameBarSide == 0 ? 0 : screenWidth - 62, screenHeight - textBoxHeight - 29, 0);
			textRenderer.drawLarge(graphics, speakerName(), nameBarSide == 0 ? 14 : screenWidth - 56,
					screenHeight - textBoxHeight - 29 + 5, 10);
		} else {
			// Longer names use a bar made of a 19 px left cap, n middles of 23 px and a 20 px
			// right cap. Four characters give totalWidth 92 and barW (53 / 23) * 23 + 39 = 85, so
			// two middles; three characters give 62, which is the plain image.
			int totalWidth = 20 + speakerName().length() * 18;
			int barW = ((totalWidth - 39) / 23) * 23 + 39;
			if (barW <= 62)
				barW = 62;

			// 绘制标题栏(因为'str'必定是两字或多字名称，所以在中间绘制n个23像素宽的框)
			if (barW <= 62) {
				graphics.drawImage(nameBarImage, nameBarSide == 0 ? 0 : screenWidth - 62, screenHeight - textBoxHeight - 29, 0);
			} else {
				int count = (barW - 39) / 23;
				int barX = nameBarSide == 0 ? 0 : screenWidth - barW;
				for (int j = 0; j < count; j++) {
					drawImageClipped(graphics, nameBarImage, 19, 0, 23, 29, barX + 19 + j * 23,
							screenHeight - textBoxHeight - 29, 0);
				}

				drawImageClipped(graphics, nameBarImage, 0, 0, 19, 29, barX, screenHeight - textBoxHeight - 29, 0);
				drawRegionClipped(graphics, nameBarImage, 42, 0, 20, 29, 0, barX + barW - 20,
						screenHeight - textBoxHeight - 29, 0);
			}
			// The name is centred inside the bar, 8 px in from its left end.
			textRenderer.drawLarge(graphics, speakerName(),
					nameBarSide == 0 ? 8 + (barW - totalWidth) / 2 : screenWidth - barW + (barW - totalWidth) / 2 + 8,
					screenHeight - textBoxHeight - 29 + 5, 0);
		}

		// Dialog text
		graphics.setColor(bubbleColor);

		// A page is lines currentPage * 2 and currentPage * 2 + 1; the last page may hold only one
		// line.
		int pageEnd;
		if ((pageEnd = this.currentPage * 2 + 2) > this.lines.size()) {
			pageEnd = this.lines.size();
		}
		// Characters on earlier pages, so that charIndex starts at this page's first entry in
		// colorCodes.
		int charsBefore = 0;
		for (int i = 0; i < this.currentPage * 2; i++) {
			charsBefore += ((String) this.lines.elementAt(i)).length();
		}
		// This replays the colour markers of earlier pages so bubbleColor holds the last colour
		// set before this page. It assumes colorCodes holds the lines' characters concatenated in
		// order.
		for (int i = 0; i < charsBefore; i++) {
			if (ColorTable.indexOf(this.colorCodes[i]) != -1) {
				this.bubbleColor = ColorTable.colors[ColorTable.indexOf(this.colorCodes[i])];
			}
		}
		charIndex = charsBefore;
		int remainingChars;
		String partialLine;
		// One more character per paint, so text types out at one character per 100 ms frame.
		revealedChars++;
		remainingChars = revealedChars;
		partialLine = null;
		for (int i = this.currentPage * 2; i < pageEnd; i++) {
			String line = (String) this.lines.elementAt(i);
			partialLine = null;
			// When remainingChars equals the line length, the partial branch draws the full line
			// and stops, so the next line starts a frame later.
			if (remainingChars > line.length()) { // 检测到这行已完全显示
				remainingChars -= line.length();
				int charX = 7;
				for (int j = 0; j < line.length(); j++) {
					char ch = line.charAt(j);
					if (ColorTable.indexOf(colorCodes[charIndex]) != -1) {
						graphics.setColor(ColorTable.colors[ColorTable.indexOf(colorCodes[charIndex])]);
					}
					graphics.drawChar(ch, charX, screenHeight - textBoxHeight + 15 + (i - this.currentPage * 2) * lineHeight, 0);
					charX += graphics.getFont().charWidth(ch);
					charIndex++;
				}
			} else { // 这行未显示完(或这行的第一个字)
				partialLine = line.substring(0, remainingChars);
				int charX = 7;
				for (int j = 0; j < partialLine.length(); j++) {
					char ch = partialLine.charAt(j);
					if (ColorTable.indexOf(colorCodes[charIndex]) != -1) {
						graphics.setColor(ColorTable.colors[ColorTable.indexOf(colorCodes[charIndex])]);
					}
					graphics.drawChar(ch, charX, screenHeight - textBoxHeight + 15 + (i - this.currentPage * 2) * lineHeight, 0);
					charX += graphics.getFont().charWidth(ch);
					charIndex++;
				}

				break; // 之后的行再也没看的意义，退出

			}
		}
	}

	/**
	 * Returns the name shown on the talk bar. characters is indexed by currentSpeaker, so the
	 * speaker must be within the table.
	 */
	private String speakerName() {
		boolean introComplete = true;
		// The fixed name is used only while every task progress is still 0 and speaker 0 is current.
		for (int i = 0; i < tasks.length; i++) {
			if (tasks[i].state != 0) {
				introComplete = false;
				break;
			}
		}
		if (introComplete) {
			return (currentSpeaker == 0) ? "景逸" : characters[currentSpeaker].title;
		} else {
			return characters[currentSpeaker].title;
		}
	}

	// --- Resource lifecycle ---

	private void releaseTitleResources() {
		// Drops the title assets KJ01 and KJ and the title background before play;
		// loadTitleResources reloads them on return to the title.
		ResourceCache.release("KJ01");
		ResourceCache.release("KJ");
		if (backImage != null) {
			backImage = null;
		}
		titleAnim = null;
	}

	private void loadTitleResources() {
		// Only missing resources are loaded, so calling this after releaseTitleResources reloads just
		// what was cleared.
		if (backImage == null) {
			try {
				backImage = Image.createImage("/CG1-2.png");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (titleAnim == null) {
			titleAnim = new AnimationPlayer("KJ01");
		}
	}

	// --- Menu rendering (uses class field textPageRect) ---

	private void drawTextPage(Graphics graphics) {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		// Draw rounded rect frame
		graphics.setColor(0x123011);
		graphics.fillRoundRect(0, 0, screenWidth, screenHeight, 5, 5);
		graphics.setColor(0x00764B);
		graphics.fillRoundRect(1, 1, screenWidth - 2, screenHeight - 2, 5, 5);
		graphics.setColor(0x065D37);
		graphics.fillRoundRect(2, 2, screenWidth - 4, screenHeight - 4, 5, 5);

		// Draw menu items with scroll offset
		graphics.setClip(textPageRect[0], textPageRect[1], textPageRect[2], textPageRect[3]);

		graphics.setColor(0xFEF473);
		for (int i = 0; i < lines.size(); i++) {
			String line = (String) lines.elementAt(i);
			if (i == 0) {
				graphics.drawString(line,
					textPageRect[0] + (textPageRect[2] - font.stringWidth(line)) / 2,
					textScrollY + i * lineHeight, 0);
			} else {
				graphics.drawString(line, textPageRect[0], textScrollY + i * lineHeight, 0);
			}
		}
		// 绘制 返回
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(0xFFFFFF);
		graphics.setFont(font);
		// screenWidth - 2 * charWidth - 5 puts the two-glyph label 5 px from the right edge.
		graphics.drawString("返回", screenWidth - (charWidth << 1) - 5, screenHeight - lineHeight, 0);
	}

    /**
     * Draws the frame for the current state. It is synchronized and clears active while it draws.
     * Overlays (dialog box, flash) are painted after the state's own drawing so they sit on top.
     * Exceptions are printed, and active is restored at the end either way.
     */
    protected final synchronized void paint(Graphics graphics){
    	System.out.println("打印出游戏的状态时多少 =====" +state);
        this.frameCount++;
        this.active = false;
        // Resets the clip and fills black, so each state draws onto a blank frame.
        this.clearScreen(0, graphics);
        graphics.setFont(font);
        try {
            switch (this.state) {
                case 2:
                    // The source height is height * (10 - stepTicks) / 10. stepTicks 10 gives 0
                    // rows, and 0 gives the full image; a 200 px image with stepTicks 7 gives 60
                    // rows. The image is centred horizontally and 40 px above centre.
                    drawImageClipped(graphics, this.transitionImage, 0, 0, this.transitionImage.getWidth(), (this.transitionImage.getHeight() * (10 - this.stepTicks)) / 10, screenWidth / 2 - this.transitionImage.getWidth() / 2, ((screenHeight / 2) - (this.transitionImage.getHeight() / 2)) - 40, 0);
                    break;
                // State 3 shows only the talk layer, and only while a conversation is open; state
                // 4 draws it whenever it is the state.
                case 3:
                    if (this.talking) {
                        this.drawTalk(graphics);
                    }
                    break;
                case 4:
                    this.drawTalk(graphics);
                    break;
                // First map-change phase: the map plus black sectors that grow as waitTicks falls.
                case 22:
                    this.paintHud(graphics);
                    this.paintProgressDim(graphics);
                    break;
                case 38:
                    // 开场画面
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    // Logo hold: frameIndex must pass 20, which takes 21 paints, before the sound
                    // question replaces it.
                    if (splashIn) {
                        graphics.drawImage(this.logoImage, screenWidth / 2 - this.logoImage.getWidth() / 2, screenHeight / 2 - this.logoImage.getHeight() - (110 - this.logoImage.getHeight()) / 2 - 27, 0);
                        graphics.drawRegion(this.secondLogoImage, 0, 0, this.secondLogoImage.getWidth(), this.secondLogoImage.getHeight(), 0, screenWidth / 2 - this.secondLogoImage.getWidth() / 2, screenHeight / 2, 0);
                        this.frameIndex++;
                        if (this.frameIndex > 20) {
                            this.frameIndex = 0;
                            splashIn = false;
                            confirmPending = true;
                        }
                        break;
                    }
                    // The sound prompt stays until run() state 38 reads a soft key and clears
                    // confirmPending.
                    if (confirmPending) {
                        graphics.drawImage(this.logoImage, screenWidth / 2 - this.logoImage.getWidth() / 2, screenHeight / 2 - this.logoImage.getHeight() - (110 - this.logoImage.getHeight()) / 2 - 27, 0);
                        graphics.drawRegion(this.secondLogoImage, 0, 0, this.secondLogoImage.getWidth(), this.secondLogoImage.getHeight(), 0, screenWidth / 2 - this.secondLogoImage.getWidth() / 2, screenHeight / 2, 0);
                        // Anchor 36 is LEFT | BOTTOM, so the prompt sits on the bottom-left
                        // corner.
                        graphics.drawImage(this.soundAskImage, 0, screenHeight, 36);
                        break;
                    }
                    if (showFrames) {
                        int offset1 = 0;
                        int offset2 = 0;
                        int divisor = 6;
                        // Narrower screens spread the three images by sixths instead of quarters
                        // and skip the 3 and 5 px corrections.
                        if (screenWidth >= 240) {
                            offset1 = 3;
                            offset2 = 5;
                            divisor = 4;
                        }
                        graphics.drawImage(this.splashBackground, screenWidth / 2, screenHeight / 2, 3);
                        // Every frameTable row needs six entries: columns 1, 3 and 5 index
                        // frameImages (-1 skips that image), and columns 0, 2 and 4 add a
                        // vertical offset to the matching image.
                        if (this.frameTable[this.frameIndex][1] != -1) {
                            graphics.drawImage(this.frameImages[this.frameTable[this.frameIndex][1]], screenWidth / 2 - this.splashBackground.getWidth() / 2 + this.frameOffset[0] + this.frameOffset[2] / divisor, screenHeight / 2 - this.splashBackground.getHeight() / 2 + this.frameOffset[1] + this.frameOffset[3] / 2 + this.frameTable[this.frameIndex][0], 3);
                        }
                        if (this.frameTable[this.frameIndex][3] != -1) {
                            graphics.drawImage(this.frameImages[this.frameTable[this.frameIndex][3]], screenWidth / 2 - this.splashBackground.getWidth() / 2 + this.frameOffset[0] + this.frameOffset[2] * 3 / divisor - offset1, screenHeight / 2 - this.splashBackground.getHeight() / 2 + this.frameOffset[1] + this.frameOffset[3] / 2 + this.frameTable[this.frameIndex][2], 3);
                        }
                        if (this.frameTable[this.frameIndex][5] != -1) {
                            graphics.drawImage(this.frameImages[this.frameTable[this.frameIndex][5]], screenWidth / 2 - this.splashBackground.getWidth() / 2 + this.frameOffset[0] + this.frameOffset[2] * 5 / divisor - offset2, screenHeight / 2 - this.splashBackground.getHeight() / 2 + this.frameOffset[1] + this.frameOffset[3] / 2 + this.frameTable[this.frameIndex][4], 3);
                        }
                        this.frameIndex++;
                        // After the last row the splash images are dropped, music track 0 is
                        // created (it plays only if sound was accepted) and the title assets load.
                        if (this.frameIndex >= this.frameTable.length) {
                            this.releaseImages();
                            this.frameIndex = 0;
                            this.playMusic(0);
                            if (musicOn) {
                                this.playMusic();
                            }
                            this.state = 101;
                            this.loadTitleResources();
                        }
                    }
                    break;
                case 45:
                    this.drawLoadScreen(graphics);
                    break;
                case 48:
                    // 暂停画面
                    this.clearScreen(0, graphics);
                    graphics.setColor(16777215);
                    graphics.drawString("暂停中。。", screenWidth / 2, screenHeight / 2, 33);
                    graphics.drawString("返回", screenWidth - 2, screenHeight - 2, 40);
                    break;
                case 49:
                    this.drawShop(graphics, menuBox[0], menuBox[1]);
                    break;
                // The map is painted first and the battle screen on top of it.
                case 50:
                    this.paintHud(graphics);
                    this.battleScreen.paint(graphics);
                    break;
                case 101:
                    //主界面
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.drawImage(this.backImage, screenWidth / 2, screenHeight / 2, 3);
                    // Frame 0 of the title animation is drawn every paint; the blink frames are
                    // added below only for two paints after an arrow press.
                    this.titleAnim.sprite.frames[0].draw(graphics, screenWidth / 2, screenHeight / 2);
                    // Entry 2 ("更多游戏") is shown as overlayImage instead of rendered text.
                    if (this.menuIndex == 2) {
                        graphics.drawImage(this.overlayImage, (screenWidth - this.overlayImage.getWidth()) / 2, this.buttonBounds[1] + 5, 0);
                    } else {
                        textRenderer.drawSmall(graphics, this.menuItems[this.menuIndex], (screenWidth / 2) - (((this.menuItems[this.menuIndex].length() * 16) - 2) / 2), this.buttonBounds[1] + 10, 1);
                    }
                    if (this.blinkTimer < 2) {
                        if (this.blinkIndex == 0) {
                            this.titleAnim.sprite.frames[1].draw(graphics, screenWidth / 2, screenHeight / 2);
                        } else if (this.blinkIndex == 1) {
                            this.titleAnim.sprite.frames[2].draw(graphics, screenWidth / 2, screenHeight / 2);
                        }
                    }
                    this.blinkTimer++;
                    break;
                case 102:
                    this.drawMusicScreen(graphics);
                    break;
                // In-game menu: the map underneath, then the panel image, the tab column and the
                // panel for buttonSelected.
                case 104:
                    int anchor = 0;
                    this.paintHud(graphics);
                    graphics.drawImage(this.panelImage, menuBox[0], menuBox[1], anchor);
                    this.drawButtonColumn(graphics, menuBox[0], menuBox[1], this.tabColumnBox, anchor);
                    switch (this.buttonSelected) {
                        case 0:
                            this.drawHeroTab(graphics, menuBox[0], menuBox[1]);
                            break;
                        case 1:
                            this.drawEquipTab(graphics, menuBox[0], menuBox[1]);
                            break;
                        case 2:
                            this.drawItemTab(graphics, menuBox[0], menuBox[1]);
                            break;
                        case 3:
                            // Task tab: the strip spells its label one glyph every 26 px, the
                            // active mission title is centred beside it, and the mission
                            // description scrolls below.
                            drawPanel(graphics, menuBox[0], menuBox[1], this.cardBounds);
                            textRenderer.drawSmall(graphics, "当", menuBox[0] + this.cardBounds[0] + 3, menuBox[1] + this.cardBounds[1] + 12, 0);
                            textRenderer.drawSmall(graphics, "前", menuBox[0] + this.cardBounds[0] + 3, menuBox[1] + this.cardBounds[1] + 38, 0);
                            textRenderer.drawSmall(graphics, "任", menuBox[0] + this.cardBounds[0] + 3, menuBox[1] + this.cardBounds[1] + 64, 0);
                            textRenderer.drawSmall(graphics, "务", menuBox[0] + this.cardBounds[0] + 3, menuBox[1] + this.cardBounds[1] + 90, 0);
                            graphics.setColor(16777215);
                            // textX centres the title in a 90 px wide area and textY in a 116 px
                            // tall one; the +30 and +16 offsets then move that area beside the
                            // strip.
                            int textX = (90 - font.stringWidth(this.currentTitle)) / 2;
                            int textY = (116 - font.getHeight()) / 2;
                            graphics.drawString(this.currentTitle, ((menuBox[0] + textX) + 30), ((menuBox[1] + textY) + 16), anchor);
                            this.drawFramedPanel(graphics, menuBox[0], menuBox[1], this.descRect);
                            this.drawScrollingText(graphics, this.descLines, this.descRect[2], this.descRect[3] - 5, (menuBox[0] + this.descRect[0]) + 3, (menuBox[1] + this.descRect[1]) + 3);
                            break;
                        case 4:
                            this.drawSystemTab(graphics, menuBox[0], menuBox[1]);
                            break;
                        case 5:
                            this.drawSlotMenu(graphics, menuBox[0], menuBox[1]);
                            break;
                    }
                    // The save/load confirmation box is drawn last so it covers the tab.
                    if (this.saveConfirmOpen) {
                        this.drawDialog(graphics);
                    }
                    // Copies a 10x11 region starting at x = 10 of selectIcon into the bottom-right
                    // corner of the panelImage panel, inset 4 px.
                    drawImageClipped(graphics, this.selectIcon, 10, 0, 10, 11, (menuBox[0] + this.panelImage.getWidth()) - 10 - 4, (menuBox[1] + this.panelImage.getHeight()) - 11 - 4, anchor);
                    break;
                case 106:
                case 107:
                    this.drawTextPage(graphics);
                    break;
                case 222:
                    this.paintHud(graphics);
                    this.paintProgressFill(graphics);
                    break;
                case 1510:
                    this.paintNarration(graphics);
                    break;
                case 1511:
                    this.paintHud(graphics);
                    break;
                case 2000:
                	// 游戏结束画面
                    drawOutlinedString(graphics, 16777215, 0, endMessages[0], screenWidth / 2, (screenHeight / 2) - 10, 17);
                    drawOutlinedString(graphics, 16777215, 0, endMessages[1], screenWidth / 2, (screenHeight / 2) + 10, 17);
                    break;
                // More-games screen. Anchors 36 and 40 are bottom-left and bottom-right for the
                // two soft-key labels.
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
            // Drawn after every state, so a dialog or sign text overlays whatever screen raised
            // it.
            if (this.infoVisible || this.actionPending) {
                this.drawDialog(graphics);
            }
            // flashTick is incremented before the test, so the first flash frame (tick 1) shows
            // flashOddColor. startFlash(4, a, b) gives b, a, b, a over four paints and then stops.
            if (this.flashTicksLeft > 0) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                this.flashTick++;
                if (this.flashTick % 2 == 0) {
                    graphics.setColor(this.flashEvenColor);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                } else {
                    graphics.setColor(this.flashOddColor);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                }
                this.flashTicksLeft--;
                if (this.flashTicksLeft <= 0) {
                    this.flashTicksLeft = 0;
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
     * Applies amount to stat 0 of the lead hero only. Zero, negative amounts or a missing hero
     * change nothing.
     */
    public static void raiseLevel(int amount){
        if (amount > 0 && heroes[0] != null) {
            heroes[0].changeStat(0, amount);
        }
    }

    /**
     * Sets learned flags in cardLists[0][0]: -1 clears them all, 4 sets them all, and any other
     * index sets only that entry. Because 4 means "all", entry 4 is never marked on its own; an
     * index outside the list changes nothing.
     */
    public static void setItemSelected(int index){
        switch (index) {
            case -1:
                for (int i = 0; i < cardLists[0][0].size(); i++) {
                	//道具卡片
                    ((ItemEntry) cardLists[0][0].elementAt(i)).learned = false;
                }
                return;
            case 4:
                for (int i = 0; i < cardLists[0][0].size(); i++) {
                	//道具卡片
                    ((ItemEntry) cardLists[0][0].elementAt(i)).learned = true;
                }
                return;
            default:
                for (int i = 0; i < cardLists[0][0].size(); i++) {
                    if (i == index) {
                    	//道具卡片
                        ((ItemEntry) cardLists[0][0].elementAt(i)).learned = true;
                        return;
                    }
                }
                return;
        }
    }

    /**
     * Resetting flashTick makes every flash start with flashOddColor.
     */
    public final void startFlash(int duration, int color1, int color2){
        this.flashTick = 0;
        this.flashTicksLeft = duration;
        this.flashEvenColor = color1;
        this.flashOddColor = color2;
    }

    //读取进度界面的绘制
    private void drawLoadScreen(Graphics graphics) {
        // Same three-layer frame as drawTextPage, then the panel image at the menu origin 32,50, a
        // heading centred at y 60, and the slot list.
        int anchor = 0;
        graphics.setColor(1191953);
        graphics.fillRoundRect(0, 0, screenWidth, screenHeight, 5, 5);
        graphics.setColor(30283);
        graphics.fillRoundRect(1, 1, screenWidth - 2, screenHeight - 2, 5, 5);
        graphics.setColor(417079);
        graphics.fillRoundRect(2, 2, screenWidth - 4, screenHeight - 4, 5, 5);
        graphics.drawImage(this.panelImage, 32, 50, anchor);
        graphics.setColor(16777215);
        graphics.drawString("读取进度", (screenWidth / 2) - (font.stringWidth("读取进度") / 2), 60, anchor);
        drawPanel(graphics, 32, 50, this.popupRect);
        //绘制读取进度界面的存档格子外框
        for (int slot = 0; slot < this.popupPositions.length; slot++) {
            // The slot whose index equals loadCursor is drawn highlighted.
            drawSlotFrame(graphics, 32 + this.popupPositions[slot][0], 50 + this.popupPositions[slot][1], 120, slot == this.loadCursor);
            graphics.setColor(16777215);
            if (this.slotUsed[slot]) {
                // The selected slot's label scrolls left by loadLabelScroll. The 116x24 clip keeps it
                // inside the 120 px frame, and the clip is reset to the full screen afterwards so
                // later drawing is not cut off.
                graphics.setClip((32 + this.popupPositions[slot][0]) + 2, (50 + this.popupPositions[slot][1]) + 4, 116, 24);
                if (this.loadCursor == slot) {
                    graphics.drawString(this.slotLabels[slot], ((32 + this.popupPositions[slot][0]) + 2) - this.loadLabelScroll, (50 + this.popupPositions[slot][1]) + 4, anchor);
                } else {
                    graphics.drawString(this.slotLabels[slot], (32 + this.popupPositions[slot][0]) + 2, (50 + this.popupPositions[slot][1]) + 4, anchor);
                }
                graphics.setClip(0, 0, screenWidth, screenHeight);
            } else {
                // An empty slot shows 无存档 centred in its 120 px frame.
                graphics.drawString("无存档", (32 + this.popupPositions[slot][0]) + ((120 - font.stringWidth("无存档")) / 2), (50 + this.popupPositions[slot][1]) + 4, anchor);
            }
        }
        graphics.setColor(16777215);
        graphics.drawString("确定", 5, screenHeight - lineHeight, anchor);
        graphics.drawString("返回", (screenWidth - (charWidth << 1)) - 5, screenHeight - lineHeight, anchor);
    }

    /**
     * charIndex runs across all lines, so colorCodes must hold at least as many entries as the
     * total characters in boxLines. A colour set from colorCodes stays in effect until the next
     * character that maps to a colour.
     */
    private void drawDialog(Graphics graphics) {
        // Phase 0 draws only the panel at boxX/boxY/boxWidth/boxHeight with no buttons. Any other
        // phase uses dialogRect and adds the 确定 and 取消 labels.
        if (this.actionPhase == 0) {
            drawPanel(graphics, this.boxX, this.boxY, this.boxWidth, this.boxHeight);
            graphics.setColor(16777215);
            this.charIndex = 0;
            for (int line = 0; line < this.boxLines.size(); line++) {
                String charText = (String) this.boxLines.elementAt(line);
                int charX = this.boxX + 10;
                for (int i = 0; i < charText.length(); i++) {
                    char charAt = charText.charAt(i);
                    if (ColorTable.indexOf(this.colorCodes[this.charIndex]) != -1) {
                        graphics.setColor(ColorTable.colors[ColorTable.indexOf(this.colorCodes[this.charIndex])]);
                    }
                    graphics.drawChar(charAt, charX, (this.boxY + 6) + (line * font.getHeight()), 0);
                    charX += graphics.getFont().charWidth(charAt);
                    this.charIndex++;
                }
            }
            return;
        }
        // Non-zero phases use the fixed dialogRect for the box, but text still starts at boxX +
        // 10, the centring that layoutTextLines computed.
        drawBoundsPanel(graphics, this.dialogRect);
        graphics.setColor(16777215);
        this.charIndex = 0;
        for (int line = 0; line < this.boxLines.size(); line++) {
            String charText = (String) this.boxLines.elementAt(line);
            int charX = this.boxX + 10;
            for (int i = 0; i < charText.length(); i++) {
                char charAt = charText.charAt(i);
                if (ColorTable.indexOf(this.colorCodes[this.charIndex]) != -1) {
                    graphics.setColor(ColorTable.colors[ColorTable.indexOf(this.colorCodes[this.charIndex])]);
                }
                graphics.drawChar(charAt, charX, this.dialogRect[1] + 10 + (line * font.getHeight()), 0);
                charX += graphics.getFont().charWidth(charAt);
                this.charIndex++;
            }
        }
        graphics.setColor(16777215);
        graphics.drawString("确定", this.dialogRect[0] + 5, (this.dialogRect[1] + this.dialogRect[3]) - lineHeight - 2, 0);
        graphics.drawString("取消", ((this.dialogRect[0] + this.dialogRect[2]) - font.stringWidth("取消")) - 5, (this.dialogRect[1] + this.dialogRect[3]) - lineHeight - 2, 0);
    }

    /**
     * Same three-layer border as drawLoadScreen with 12 px corners. The fill is inset 3 px on each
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
     * Same three layers as the five-argument drawPanel, with the rectangle taken from an {x, y, w,
     * h} array.
     */
    private static void drawBoundsPanel(Graphics graphics, int[] bounds){
        graphics.setColor(1191953);
        graphics.fillRoundRect(bounds[0], bounds[1], bounds[2], bounds[3], 12, 12);
        graphics.setColor(30283);
        graphics.fillRoundRect(bounds[0] + 1, bounds[1] + 1, bounds[2] - 2, bounds[3] - 2, 12, 12);
        graphics.setColor(417079);
        graphics.fillRoundRect(bounds[0] + 3, bounds[1] + 3, bounds[2] - 6, bounds[3] - 6, 12, 12);
    }

  /**
   * Draws narration over the map: a picture or the tinted buffer, then either scrolling lines
   * (animMode 1) or vertical columns revealed one character at a time (animMode 0), and a skip
   * label. messageScroll advances here in paint, while run() state 1510 advances animStep and ends
   * the state.
   */
  private void paintNarration(final Graphics graphics) {
    // 绘制背景
    int column = 0, shownChars;
    boolean isEnd = false;
    paintHud(graphics);

    if (hasImage) {
      graphics.setClip(0, 0, screenWidth, screenHeight);
      graphics.drawImage(pictureImage, 0, 0, 0);
    } else {
      // 4x4 tiles of 60x80 pixels from the pixel buffer
      for (int col = 0; col < 4; col++) {
        for (int row = 0; row < 4; row++) {
          graphics.drawRGB(pixelBuffer, 0, 60, col * 60, row * 80, 60, 80, true);
        }
      }
    }

    // 绘制阅读动画
    if (animMode == 1) {
      graphics.setClip(messageRect[0], messageRect[1], messageRect[2], messageRect[3]);
      for (int i = 0; i < lines.size(); ++i) {
        final String s = (String) lines.elementAt(i);
        // Four black copies at ±1 px form an outline and the white copy goes on top, the same
        // method drawOutlinedString uses.
        graphics.setColor(0);
        graphics.drawString(s, messageRect[0] - 1, messageRect[1] + messageRect[3] - messageScroll + i * lineHeight,
            0);
        graphics.drawString(s, messageRect[0] + 1, messageRect[1] + messageRect[3] - messageScroll + i * lineHeight,
            0);
        graphics.drawString(s, messageRect[0], messageRect[1] + messageRect[3] - messageScroll + i * lineHeight - 1,
            0);
        graphics.drawString(s, messageRect[0], messageRect[1] + messageRect[3] - messageScroll + i * lineHeight + 1,
            0);
        graphics.setColor(16777215);
        graphics.drawString(s, messageRect[0], messageRect[1] + messageRect[3] - messageScroll + i * lineHeight,
            0);
      }
      // Scrolls 2 pixels per frame. Line i starts at the bottom edge of messageRect plus i *
      // lineHeight, so at 240x320 line 0 starts at y = 80 + 160 = 240.
      messageScroll += 2;
      // Done once the last line has passed above the box: messageScroll must exceed the box height
      // plus the height of all lines.
      if (messageScroll > messageRect[3] + (lines.size()) * lineHeight) {
        messageDone = true;
      }
    } else {
      // Vertical text: each column is drawn at x = 200 - 30 * column (right to left), character
      // ii at y = 20 + 20 * ii. shownChars counts characters across all columns.
      for (column = 0, shownChars = 0; column < dialogLines.length; ++column) {
        isEnd = false;
        for (int ii = 0; ii < dialogLines[column].length; ++ii) {
          ++shownChars;
          // Character n is drawn in full once n * stepsPerChar <= animStep; with stepsPerChar 3, one
          // more character per 3 steps.
          if ((shownChars) * stepsPerChar <= animStep) {
            // 阴影效果
            graphics.setClip(200 - column * 30 - 1, 20 + ii * 20 - 1, 21, 21);
            graphics.setColor(0);
            graphics.drawString(String.valueOf(dialogLines[column][ii]), 200 - column * 30 - 1,
                20 + ii * 20, 0);
            graphics.drawString(String.valueOf(dialogLines[column][ii]), 200 - column * 30 + 1,
                20 + ii * 20, 0);
            graphics.drawString(String.valueOf(dialogLines[column][ii]), 200 - column * 30,
                20 + ii * 20 - 1, 0);
            graphics.drawString(String.valueOf(dialogLines[column][ii]), 200 - column * 30,
                20 + ii * 20 + 1, 0);
            // 绘制当前字
            graphics.setColor(16777215);
            graphics.drawString(String.valueOf(dialogLines[column][ii]), 200 - column * 30,
                20 + ii * 20, 0);
          } else {
            // The next character is clipped to a height that depends on animStep % 3: 1 px, then
            // 11 px, then 15 px, so it draws in from the top before it is complete.
            graphics.setClip(200 - column * 30 - 1, 20 + ii * 20 - 1,
                21, 20 - 20 / (1 + animStep % 3) + 1);
            // 阴影效果
            graphics.setColor(0);
            graphics.drawString(String.valueOf(dialogLines[column][ii]), 200 - column * 30 - 1,
                20 + ii * 20, 0);
            graphics.drawString(String.valueOf(dialogLines[column][ii]), 200 - column * 30 + 1,
                20 + ii * 20, 0);
            graphics.drawString(String.valueOf(dialogLines[column][ii]), 200 - column * 30,
                20 + ii * 20 - 1, 0);
            graphics.drawString(String.valueOf(dialogLines[column][ii]), 200 - column * 30,
                20 + ii * 20 + 1, 0);
            // 绘制当前字
            graphics.setColor(16777215);
            graphics.drawString(String.valueOf(dialogLines[column][ii]), 200 - column * 30,
                20 + ii * 20, 0);
            // Stopping at the first unfinished character keeps every later column blank.
            isEnd = true;
            break;
          }
        }
        if (isEnd) {
          break;
        }
      }
    }
    graphics.setClip(0, 0, screenWidth, screenHeight);
    graphics.setColor(16777215);
    graphics.drawString("跳过", screenWidth - 2, screenHeight - 2, Graphics.RIGHT | Graphics.BOTTOM);
  }

  private void paintProgressDim(final Graphics graphics) {
    final int CENTER_X = screenWidth / 2;
    final int CENTER_Y = screenHeight / 2;
    final int RADIUS = 200;
    graphics.setColor(0);
    for (int k = 0; k < 6; k++) {
      // Six sectors start at 0, 60, ..., 300 degrees, each (10 - waitTicks) * 6 wide:
      // waitTicks 10 draws nothing, 0 fills the circle. Radius 200 equals half the 240x320
      // diagonal, so the corners are just covered.
      graphics.fillArc(CENTER_X - RADIUS, CENTER_Y - RADIUS, RADIUS * 2,
          RADIUS * 2, k * 60, (10 - waitTicks) * 6);
    }
  }

  private void paintProgressFill(final Graphics graphics) {
    final int CENTER_X = screenWidth / 2;
    final int CENTER_Y = screenHeight / 2;
    final int RADIUS = 200;
    graphics.setColor(0);
    for (int k = 0; k < 6; k++) {
      // Sector width holdTicks * 6; holdTicks 10 gives 6 x 60 degrees, a full circle.
      graphics.fillArc(CENTER_X - RADIUS, CENTER_Y - RADIUS, RADIUS * 2,
          RADIUS * 2, k * 60, holdTicks * 6);
    }
  }

  /**
   * Handles keystrokes for pause menu.
   */
  private void handleMenuKeys() {
    // menuFocus 0 moves along the tab bar (buttonSelected 0..5); other values hand keys to the
    // selected tab.
    if (menuFocus == 0) {
      // Up moves to the previous tab and prepares its description, so tabs 1, 2 and 3 have
      // descLines ready when they are drawn.
      if (isKeyDown(2048)) {
        descScroll = 0;
        if (buttonSelected > 0) {
          buttonSelected--;
        }

        if (buttonSelected == 1) {
          String str = "无属性";
          if (equipped[selectedHero][0] != null) {
            str = equipped[selectedHero][0].name;

          }
          wrapTextLines(str, descRect[2]);
        }
        if (buttonSelected == 2) {
          if (tabIndex == 0) {
            shownList = inventory.cardItems;
          } else {
            shownList = inventory.groupItems;
          }
          String str = "无属性";
          if (shownList.size() > 0) {
            selectedInventoryItem = (InventoryEntry) shownList.elementAt(0);
            str = selectedInventoryItem.item.name + "。数量：" + selectedInventoryItem.count;
          }
          wrapTextLines(str, descRect[2]);
        }
        if (buttonSelected == 3) {
          currentTitle = activeTaskLabel();
          String str = findActiveTaskName();
          wrapTextLines(str, descRect[2]);
        }
      }
      // Down moves to the next tab with the same preparation; tab 1 shows 无装备 here when the slot
      // is empty.
      if (isKeyDown(4096)) {
        descScroll = 0;
        if (buttonSelected < 5) {
          buttonSelected++;
        }

        if (buttonSelected == 1) {
          String str = "无装备";
          if (equipped[selectedHero][0] != null) {
            str = equipped[selectedHero][0].name;

          }
          wrapTextLines(str, descRect[2]);
        }
        if (buttonSelected == 2) {
          if (tabIndex == 0) {
            shownList = inventory.cardItems;
          } else {
            shownList = inventory.groupItems;
          }
          String str = "无属性";
          if (shownList.size() > 0) {
            selectedInventoryItem = (InventoryEntry) shownList.elementAt(0);
            str = selectedInventoryItem.item.name + "。数量：" + selectedInventoryItem.count;
          }
          wrapTextLines(str, descRect[2]);
        }
        if (buttonSelected == 3) {
          currentTitle = activeTaskLabel();
          String str = findActiveTaskName();
          wrapTextLines(str, descRect[2]);
        }
      }

      // Select enters every tab except 0 and 3, which have no controls. The equip tab starts at
      // slot 0, the item tab at the top of its list and the save tab at slot 0.
      if (isKeyDown(32768)) {
        if (buttonSelected != 0 && buttonSelected != 3) {
          menuFocus = 1;
        }
        if (buttonSelected == 1) {
          equipSlot = 0;
          refreshEquipInfo();
        }
        if (buttonSelected == 2) {
          itemCursor = 0;
          itemScroll = 0;
          if (tabIndex == 0) {
            shownList = inventory.cardItems;
          } else {
            shownList = inventory.groupItems;
          }
          String str = "无属性";
          if (shownList.size() > 0) {
            selectedInventoryItem = (InventoryEntry) shownList.elementAt(0);
            str = selectedInventoryItem.item.name + "。数量：" + selectedInventoryItem.count;
          }
          wrapTextLines(str, descRect[2]);
        }
        if (buttonSelected == 5) {
          saveSlot = 0;
        }
      }
      // Back from the tab column closes the menu and returns to map play.
      if (isKeyDown(524288)) {
        state = 1511;
      }


      // On the hero or equip tab, left or right moves to the next unlocked hero, wrapping from 2
      // to 0.
      if (buttonSelected == 0 && (isKeyDown(8192) || isKeyDown(16384))) {
        do {
          selectedHero++;
          if (selectedHero > 2) {
            selectedHero = 0;
          }
        } while (heroUnlocked[selectedHero] == 0);
      }
      if (buttonSelected == 1 && (isKeyDown(8192) || isKeyDown(16384))) {
        do {
          selectedHero++;
          if (selectedHero > 2) {
            selectedHero = 0;
          }
        } while (heroUnlocked[selectedHero] == 0);
        equipSlot = 0;
        refreshEquipInfo();
      }
    } else {
      // Inside a tab (menuFocus 1 or 2) each tab handles its own keys; on tabs 0 and 3, back only
      // returns focus to the column.
      switch (buttonSelected) {
      case 0:
        if (isKeyDown(524288)) {
          menuFocus = 0;
        }
        break;
      case 1: // 装备
        handleEquipKeys();
        break;
      case 2: // 物品
        handleItemKeys();
        break;
      case 3:
        if (isKeyDown(524288)) {
          descScroll = 0;
          menuFocus = 0;
        }
        // 目标
        break;
      case 4: // 系统
        if (helpOpen) {
          // Scrolls 4 pixels per frame, keeping textScrollY between helpBox[1] and the point
          // where the last line sits 20 pixels above the box bottom.
          if (isKeyHeld(4096) && textScrollY > helpBox[1] + helpBox[3] - 20 - lines.size() * lineHeight) {
            textScrollY -= 4;
          }
          if (isKeyHeld(2048) && textScrollY < helpBox[1]) {
            textScrollY += 4;
          }

          if (isKeyDown(524288)) {
            helpOpen = false;
          }
          break;
        } else if (musicChoiceOpen) {
          if (isKeyDown(2048) || isKeyDown(4096)) {
            optionSelected = optionSelected == 0 ? 1 : 0;
          }
          // Confirm applies the choice at once: 0 turns music on and starts playback, 1 turns it
          // off and stops it.
          if (isKeyDown(32768)) {
            musicChoiceOpen = false;

            if (optionSelected == 0) {
              musicOn = true;
              playMusic();
            } else {
              musicOn = false;
              stopMusic();
            }
          }
          break;
        }
        if (isKeyDown(524288)) {
          menuFocus = 0;
        }
        if (isKeyDown(2048) && systemIndex > 0) {
          systemIndex--;
        }
        if (isKeyDown(4096) && systemIndex < 2) {
          systemIndex++;
        }
        // Select: 1 opens the on/off popup, 0 asks through a phase-2 dialog whose code 54321 run()
        // turns into a return to the title, and 2 lays out the help text 20 px narrower than its
        // box.
        if (isKeyDown(32768)) {
          if (systemIndex == 1) {
            musicChoiceOpen = true;
          } else if (systemIndex == 0) {
            showDialog("是否回主选单?", 2, 54321, 104, true);
          } else if (systemIndex == 2) {
            helpOpen = true;
            layoutTextPages(infoTexts[0], helpBox[2] - 20);
            textScrollY = helpBox[1];
          }
        }
        break;
      case 5: // 存档
        // A pending confirm takes all keys; confirmOverwrite picks overwrite (true) or load (false).
        if (saveConfirmOpen) {
          if (isKeyDown(262144)) {
            saveConfirmOpen = false;
            if (confirmOverwrite) {
              saveSlot(saveSlot);
              slotUsed[saveSlot] = true;
              // The label is the map name plus the 12-hour hour (Calendar.HOUR) and the minute in
              // UTC+8, without zero padding, so 14:05 gives 2:5.
              Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+8:00"));
              slotLabels[saveSlot] = map.name + "" + cal.get(Calendar.HOUR)
                + ":" + cal.get(Calendar.MINUTE);
              saveSlotInfo();
              showDialog("存档成功", 0, 0, 0, true);
            } else {
              // Loading tears the current scene down first; loadSlot then builds the player and
              // map, and the transition to 222 skips the map-change setup because previousState is
              // 104.
              releaseScene();
              loadSlot(saveSlot, false);

              menuFocus = 0;
              resetScene(104, 2, 222);
            }
          }
          if (isKeyDown(524288)) {
            saveConfirmOpen = false;
          }
          break;
        }

        if (isKeyDown(524288)) {
          menuFocus = 0;
        }

        // Slot list: the marquee advances every tick, up past slot 0 returns to the tab buttons,
        // and down stops at slot 2.
        if (menuFocus == 2) {
          slotLabelScroll += 4;
          // Marquee moves 4 pixels per frame; after the whole label has passed it restarts at -96
          // (minus saveSlotSize[0]).
          if (slotLabelScroll >= font.stringWidth(slotLabels[saveSlot])) {
            slotLabelScroll = -saveSlotSize[0];
          }

          if (isKeyDown(2048)) {
            slotLabelScroll = 0;
            saveSlot--;
            if (saveSlot < 0) {
              saveSlot = 0;
              menuFocus = 1;
            }
          }
          if (isKeyDown(4096)) {
            slotLabelScroll = 0;
            if (saveTab == 0) {
              if (saveSlot < 2) {
                saveSlot++;
              }
            } else {
              if (saveSlot < 2) {
                saveSlot++;
              }
            }
          }

          // Saving over a used slot, or loading, asks first through saveConfirmOpen; saving to an
          // empty slot writes at once. Slot 2 gets the overwrite prompt worded for the autosave.
          if (isKeyDown(32768)) {
            slotLabelScroll = 0;
            if (saveTab == 0) {
              if (slotUsed[saveSlot]) {
                saveConfirmOpen = true;
                confirmOverwrite = true;
                if (saveSlot == 2) {
                  layoutTextLines("是否覆盖自动存档？", screenWidth - 50);
                } else {
                  layoutTextLines("是否覆盖存档？", screenWidth - 50);
                }
                actionPhase = 2;

              } else {
                saveSlot(saveSlot);
                slotUsed[saveSlot] = true;
                Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+8:00"));
                slotLabels[saveSlot] = map.name + "" + cal.get(Calendar.HOUR) + ":" + cal.get(Calendar.MINUTE);
                saveSlotInfo();
                showDialog("存档成功", 0, 0, 0, true);
              }
            } else {
              if (slotUsed[saveSlot]) {
                saveConfirmOpen = true;
                confirmOverwrite = false;
                layoutTextLines("是否读取存档？", screenWidth - 50);
                actionPhase = 2;
              } else {
                showDialog("无存档", 0, 0, 0, true);
              }

            }
          }
        }
        // Left and right choose saveTab 0 (save) or 1 (load); 4096 enters the slot list.
        if (menuFocus == 1) {
          if (isKeyDown(8192)) {
            if (saveTab == 1) {
              saveTab = 0;
            }
          }

          if (isKeyDown(16384)) {
            if (saveTab == 0) {
              saveTab = 1;
            }
          }

          if (isKeyDown(4096)) {
            menuFocus = 2;
          }
        }
        break;
      }
    }
  }

  /**
   * Returns from play to the title: frees the scene, reloads the title assets, recreates track 0
   * and starts it if sound is on.
   */
  public final void reset() {
    releaseScene();
    loadTitleResources();
    playMusic(0);
    if (musicOn) {
      playMusic();
    }
    state = 101;
  }

  /**
   * Releases the objects of the current scene.
   */
  private void releaseScene() {
    ResourceCache.release("N00");

    player = null;
    map.clear();
    map.tilesetImages.removeAllElements();
    map.data = null;
    map = null;
    mapRenderer = null;
    // Scripts stop before the actors they may refer to are released.
    sceneManager.stopAll();
    // Starts at 1: element 0 of allSprites is not cast to Actor or saved.
    for (int i = 1; i < allSprites.size(); i++) {
      Actor s;
      s = (Actor) allSprites.elementAt(i);
      s.releaseAnimation();
    }
    actors.removeAllElements();
    allSprites.removeAllElements();
    for (int i = 0; i < monsters.size(); i++) {
      WanderingMonster snd;
      snd = (WanderingMonster) monsters.elementAt(i);
      snd.releaseAnimation();
    }
    monsters.removeAllElements();
    // Releases one animation per pickup before the list is emptied.
    for (int i = 0; i < pickups.size(); i++) {
      Pickup e;
      e = (Pickup) pickups.elementAt(i);
      ResourceCache.release("M19");
    }
    pickups.removeAllElements();
    // Flushed last so the releases above are included.
    ResourceCache.flush();
  }

    /**
     * Item-tab keys in three layers: the hero picker, the use/back popup, and the list with its
     * two tabs. Back in any layer returns focus one layer outward.
     */
    private void handleItemKeys() {
        if (heroChoiceOpen) {
            if (isKeyDown(2048)) {
                heroChoice--;
                if (heroChoice < 0) {
                    heroChoice = heroNames.size() - 1;
                }
            }
            if (isKeyDown(4096)) {
                heroChoice++;
                if (heroChoice > heroNames.size() - 1) {
                    heroChoice = 0;
                }
            }
            if (isKeyDown(32768)) {
                int i;
                // Finds the hero whose name matches the picked entry; i is that hero's index in
                // heroes.
                for (i = 0; i < heroes.length && !heroes[i].name.equals(heroNames.elementAt(heroChoice)); i++) {
                }
                // tab 0 equips the item, the other tab consumes it
                if (tabIndex == 0) {

                    if (heroes[i].level < selectedInventoryItem.item.levelRequired) {
                        showDialog("\u7b49\u7ea7\u4e0d\u591f", 0, 0, 0, true);
                    } else if (i == 0) {

                        // The lead hero rejects types 1 and 2 and accepts type 0; the other heroes
                        // accept only type 1 among types 0 to 2. Types above 2 are accepted by
                        // anyone.
                        if (selectedInventoryItem.item.type <= 2 && selectedInventoryItem.item.type != i) {
                            showDialog("\u4e13\u5c5e\u7269\u54c1\uff0c\u6b64\u4eba\u4e0d\u53ef\u4f7f\u7528", 0, 0, 0, true);
                        } else {
                            // The item leaves the inventory and whatever was in that slot goes
                            // back into it, so the total count does not change.
                            inventory.remove(selectedInventoryItem.item);

                            if (equipped[heroChoice][selectedInventoryItem.item.slot] != null) {
                                inventory.add(equipped[heroChoice][selectedInventoryItem.item.slot]);
                            }
                            equipped[heroChoice][selectedInventoryItem.item.slot] = (Card) selectedInventoryItem.item;
                            heroChoiceOpen = false;
                            inItemMenu = false;
                            showDialog("\u5df2\u88c5\u5907", 0, 0, 0, true);
                            refreshItemInfo();
                        }
                    } else if (selectedInventoryItem.item.type <= 2 && selectedInventoryItem.item.type != 1) {
                        showDialog("\u4e13\u5c5e\u7269\u54c1\uff0c\u6b64\u4eba\u4e0d\u53ef\u4f7f\u7528", 0, 0, 0, true);
                    } else {
                        inventory.remove(selectedInventoryItem.item);

                        if (equipped[heroChoice][selectedInventoryItem.item.slot] != null) {
                            inventory.add(equipped[heroChoice][selectedInventoryItem.item.slot]);
                        }
                        equipped[heroChoice][selectedInventoryItem.item.slot] = (Card) selectedInventoryItem.item;
                        heroChoiceOpen = false;
                        inItemMenu = false;
                        showDialog("\u5df2\u88c5\u5907", 0, 0, 0, true);
                        refreshItemInfo();
                    }
                } else {

                    // Kind 9 cannot be used. Other items add hp, magic and energy, each capped at
                    // its maximum (base plus bonus for hp and magic, maxEnergy for energy); hp 80
                    // of 100 with a gain of 50 ends at 100.
                    if (selectedInventoryItem.item.kind != 9) {
                        inventory.remove(selectedInventoryItem.item);
                        heroes[i].hp += selectedInventoryItem.item.hpGain;
                        if (heroes[i].hp > heroes[i].baseHp + heroes[i].bonusHp()) {
                            heroes[i].hp = heroes[i].baseHp + heroes[i].bonusHp();
                        }
                        heroes[i].magic += selectedInventoryItem.item.mpGain;
                        if (heroes[i].magic > heroes[i].baseMagic + heroes[i].bonusMagic()) {
                            heroes[i].magic = heroes[i].baseMagic + heroes[i].bonusMagic();
                        }
                        heroes[i].energy += selectedInventoryItem.item.energyGain;
                        if (heroes[i].energy > heroes[i].maxEnergy) {
                            heroes[i].energy = heroes[i].maxEnergy;
                        }
                        heroChoiceOpen = false;
                        inItemMenu = false;
                        showDialog("\u5df2\u4f7f\u7528", 0, 0, 0, true);
                        refreshItemInfo();
                    } else {
                        showDialog("\u8be5\u9053\u5177\u65e0\u6cd5\u4f7f\u7528", 0, 0, 0, true);
                    }
                }
            }
            if (isKeyDown(524288)) {
                descScroll = 0;
                heroChoiceOpen = false;
                inItemMenu = false;
                return;
            }
        } else if (inItemMenu) {
            if (isKeyDown(2048) || isKeyDown(4096)) {
                actionIndex = (actionIndex + 1) % 2;
            }
            if (isKeyDown(32768)) {
                switch (actionIndex) {
                    case 0:

                        heroChoiceOpen = true;
                        inItemMenu = false;
                        heroChoice = 0;
                        heroNames = new Vector();
                        // Only heroes whose heroUnlocked entry is 1 are offered. heroChoice indexes this
                        // filtered list, not heroes.
                        for (int i = 0; i < heroUnlocked.length; i++) {
                            if (heroUnlocked[i] == 1) {
                                heroNames.addElement(heroes[i].name);
                            }
                        }
                        break;
                    case 1:
                        descScroll = 0;
                        inItemMenu = false;
                        actionIndex = 0;
                        break;
                }
            }
            if (isKeyDown(524288)) {
                descScroll = 0;
                inItemMenu = false;
                actionIndex = 0;
                return;
            }
        } else {
            if (isKeyDown(524288)) {
                descScroll = 0;
                menuFocus = 0;
            }
            if (menuFocus == 2 && shownList.size() > 0) {
                // Up scrolls back while the cursor is at or below size - 3. With 5 items, going up
                // from cursor 4 (scroll 2) gives scroll 2, 1, 0, 0 for cursors 3, 2, 1, 0.
                if (isKeyDown(2048)) {
                    descScroll = 0;
                    itemCursor--;

                    // Moving up past the first item leaves the list for the tab buttons.
                    if (itemCursor < 0) {
                        itemCursor = 0;
                        menuFocus = 1;
                    }

                    if (itemCursor <= shownList.size() - 3) {
                        if (itemScroll > 0) {
                            itemScroll--;
                        }
                    }

                    String str = "无属性";
                    if (shownList.size() > 0) {
                        selectedInventoryItem = (InventoryEntry) shownList.elementAt(itemCursor);

                        str = selectedInventoryItem.item.description + "。数量：" + selectedInventoryItem.count;
                    }
                    wrapTextLines(str, descRect[2]);
                }

                // Down stops at size - 1 and scrolls once the cursor reaches row 2. With 5 items,
                // cursors 2, 3 and 4 give scroll 1, 2 and 2, so the highlight sits on visible rows
                // 1, 1 and 2.
                if (isKeyDown(4096)) {
                    descScroll = 0;

                    if (itemCursor < shownList.size() - 1) {
                        itemCursor++;
                    }

                    if (itemCursor >= 2) {

                        if (itemScroll < shownList.size() - 3) {
                            itemScroll++;
                        }
                    }

                    String str = "无属性";
                    if (shownList.size() > 0) {
                        selectedInventoryItem = (InventoryEntry) shownList.elementAt(itemCursor);

                        str = selectedInventoryItem.item.description + "。数量：" + selectedInventoryItem.count;
                    }
                    wrapTextLines(str, descRect[2]);
                }

                if (isKeyDown(32768)) {
                    inItemMenu = true;
                }
            }

            // On the tab buttons, left and right switch tab and describe its first item; down
            // enters the list only when it has items.
            if (menuFocus == 1) {

                if (isKeyDown(8192)) {
                    descScroll = 0;

                    if (tabIndex == 1) {
                        tabIndex = 0;
                    }
                    if (tabIndex == 0) {
                        shownList = inventory.cardItems;
                    } else {
                        shownList = inventory.groupItems;
                    }

                    String str = "无属性";
                    if (shownList.size() > 0) {
                        selectedInventoryItem = (InventoryEntry) shownList.elementAt(0);
                        str = selectedInventoryItem.item.description + "。数量：" + selectedInventoryItem.count;
                    }
                    wrapTextLines(str, descRect[2]);
                }

                if (isKeyDown(16384)) {
                    descScroll = 0;

                    if (tabIndex == 0) {
                        tabIndex = 1;
                    }

                    if (tabIndex == 0) {
                        shownList = inventory.cardItems;
                    } else {
                        shownList = inventory.groupItems;
                    }

                    String str = "无属性";
                    if (shownList.size() > 0) {
                        selectedInventoryItem = (InventoryEntry) shownList.elementAt(0);
                        str = selectedInventoryItem.item.description + "。数量：" + selectedInventoryItem.count;
                    }
                    wrapTextLines(str, descRect[2]);
                }

                if (isKeyDown(4096)) {

                    if (shownList.size() > 0) {
                        menuFocus = 2;
                    }
                }
            }
        }
    }

    /**
     * Pulls the cursor and scroll back after an equip or use has shortened the list, then
     * describes the item now under the cursor. An empty list sends focus back to the tab buttons
     * with the cursor at 0.
     */
    private void refreshItemInfo() {
        if (itemCursor > shownList.size() - 1) {
            itemCursor--;
        }

        if (itemCursor < 0) {
            itemCursor = 0;
            menuFocus = 1;
        }
        if (itemScroll > shownList.size() - 3) {
            if (itemScroll > 0) {
                itemScroll--;
            }
        }

        String str = "无属性";
        if (shownList.size() > 0) {
            selectedInventoryItem = (InventoryEntry) shownList.elementAt(itemCursor);
            str = selectedInventoryItem.item.description + "。数量：" + selectedInventoryItem.count;
        }
        wrapTextLines(str, descRect[2]);
    }

    /**
     * Equip-tab keys in three layers: the candidate list (equipListOpen), the action popup
     * (equipMenuOpen), and the five slots, where left and right change the hero.
     */
    private void handleEquipKeys() {

        if (equipListOpen) {

            if (isKeyDown(2048)) {
                descScroll = 0;
                if (detailCursor > 0) {
                    detailCursor--;
                }

                // The equip list scrolls up at size - 5 or below and scrolls down from cursor 4,
                // capped at size - 4. With 6 candidates, detailScroll reaches at most 2.
                if (detailCursor <= shownList.size() - 5) {
                    if (detailScroll > 0) {
                        detailScroll--;
                    }
                }

                String description = "无属性";
                if (shownList.size() > 0) {
                    selectedInventoryItem = (InventoryEntry) shownList.elementAt(detailCursor);
                    description = selectedInventoryItem.item.description + "。数量：" + selectedInventoryItem.count;
                }
                wrapTextLines(description, descRect[2]);
            }

            if (isKeyDown(4096)) {
                descScroll = 0;

                if (detailCursor < shownList.size() - 1) {
                    detailCursor++;
                }

                if (detailCursor >= 4) {

                    if (detailScroll < shownList.size() - 4) {
                        detailScroll++;
                    }
                }

                String description = "无属性";
                if (shownList.size() > 0) {
                    selectedInventoryItem = (InventoryEntry) shownList.elementAt(detailCursor);
                    description = selectedInventoryItem.item.description + "。数量：" + selectedInventoryItem.count;
                }
                wrapTextLines(description, descRect[2]);
            }

            if (isKeyDown(32768)) {
    
                // Checks the level of the selected hero. On success the candidate goes into
                // equipSlot and any item already there returns to the inventory.
                if (selectedInventoryItem.item.levelRequired > heroes[selectedHero].level) {
                    showDialog("\u7b49\u7ea7\u4e0d\u591f", 0, 0, 0, true);
                } else {
    
                    inventory.remove(selectedInventoryItem.item);
    
                    if (equipped[selectedHero][equipSlot] != null) {
                        inventory.add(equipped[selectedHero][equipSlot]);
                    }
                    equipped[selectedHero][equipSlot] = (Card) selectedInventoryItem.item;
                    equipListOpen = false;
                    equipMenuOpen = false;
                }
            }

            if (isKeyDown(524288)) {
                descScroll = 0;
                equipListOpen = false;
                equipMenuOpen = false;

                String description = "无属性";
                if (equipped[selectedHero][equipSlot] != null) {
                    description = equipped[selectedHero][equipSlot].description;
                }

                wrapTextLines(description, descRect[2]);
                return;
            }

        } else {

            if (equipMenuOpen) {

                if (isKeyDown(2048)) {

                    if (equipMenuIndex > 0) {
                        equipMenuIndex--;
                    }
                }

                if (isKeyDown(4096)) {

                    if (equipMenuIndex < 2) {
                        equipMenuIndex++;
                    }
                }

                if (isKeyDown(32768)) {
                    switch (equipMenuIndex) {
                        case 0:

                            // shownList is shared with the item panel and the shop list. This
                            // points it at the equip candidates.
                            shownList = findEquipCandidates(selectedHero, equipSlot);

                            if (shownList.size() > 0) {
                                selectedInventoryItem = (InventoryEntry) shownList.elementAt(0);
                                String description = selectedInventoryItem.item.description + "。数量：" + selectedInventoryItem.count;
                                equipListOpen = true;
                                detailCursor = 0;

                                detailScroll = 0;

                                wrapTextLines(description, descRect[2]);
                            } else {

                                showDialog("\u6ca1\u6709\u5408\u9002\u88c5\u5907", 0, 0, 0, true);
                            }
                            break;

                        case 1:

                            // Removing returns the item to the inventory and empties the slot. On
                            // an empty slot nothing happens and the popup stays open.
                            if (equipped[selectedHero][equipSlot] != null) {
                                inventory.add(equipped[selectedHero][equipSlot]);
                                equipped[selectedHero][equipSlot] = null;
                                equipMenuOpen = false;

                                refreshEquipInfo();
                            }
                            break;

                        case 2:
                            equipMenuOpen = false;
                            break;
                    }
                    descScroll = 0;
                }

                if (isKeyDown(524288)) {
                    descScroll = 0;
                    equipMenuOpen = false;
                    return;
                }

            } else {

                if (isKeyDown(524288)) {
                    descScroll = 0;
                    menuFocus = 0;
                }

                if (isKeyDown(2048)) {
                    descScroll = 0;

                    if (equipSlot > 0) {
                        equipSlot--;
                    }

                    refreshEquipInfo();
                }

                if (isKeyDown(4096)) {
                    descScroll = 0;

                    // Slots run 0 to 4, matching the second dimension of equipped.
                    if (equipSlot < 4) {
                        equipSlot++;
                    }

                    refreshEquipInfo();
                }

                if (isKeyDown(32768)) {
                    equipMenuOpen = true;
                }

                if (isKeyDown(8192) || isKeyDown(16384)) {
                    descScroll = 0;

                    // next hero that is in the party
                    do {
                        selectedHero++;
                        if (selectedHero > 2) {
                            selectedHero = 0;
                        }
                    } while (heroUnlocked[selectedHero] == 0);
                    equipSlot = 0;

                    String description = "无属性";
                    if (equipped[selectedHero][equipSlot] != null) {
                        description = equipped[selectedHero][equipSlot].description;
                    }

                    wrapTextLines(description, descRect[2]);
                }

            }
        }

    }

    /**
     * Describes the item in the selected hero's current slot, or 无属性 when the slot is empty.
     */
    private void refreshEquipInfo() {

        String description = "无属性";
        if (equipped[selectedHero][equipSlot] != null) {
            description = equipped[selectedHero][equipSlot].description;
        }

        wrapTextLines(description, descRect[2]);
    }

    /**
     * Searches consumables only. Hero 0 accepts types 0 and 3, other heroes accept types 1 to 3,
     * and the slot must match. The result holds the inventory's own InventoryEntry entries.
     */
    private Vector findEquipCandidates(int heroIndex, int slotIndex) {
        Vector result = new Vector();

        for (int i = 0; i < inventory.cardItems.size(); i++) {
            InventoryEntry item = (InventoryEntry) inventory.cardItems.elementAt(i);
            if (heroIndex == 0) {

                // In this branch heroIndex is 0, so the test accepts type 0 or type 3.
                if ((item.item.type == heroIndex || item.item.type == 3) && item.item.slot == slotIndex) {
                    result.addElement(item);
                }
            } else {

                if (item.item.type >= 1 && item.item.type <= 3 && item.item.slot == slotIndex) {
                    result.addElement(item);
                }
            }
        }

        return result;
    }

    /**
     * Paints the shop over the map: either the three-choice popup or the list with its scroll bar,
     * description and gold, plus the quantity popup when it is open. The cast used for each row
     * follows shopIndex, matching what handleShopKeys put in shownList.
     */
    private void drawShop(Graphics g, int originX, int originY) {

        paintHud(g);

        if (shopMenuOpen) {

            drawPanel(g, originX, originY, shopRect);

            for (int row = 0; row < shopPositions.length; row++) {
                drawSlotFrame(g, originX + shopPositions[row][0], originY + shopPositions[row][1], 84, row == shopIndex);

                // Centres the label assuming 18 px per character. A 2-character label gives 240/2
                // - (36-4)/2 = 104 with the default screenWidth.
                textRenderer.drawSmall(g, shopLabels[row], screenWidth / 2 - (shopLabels[row].length() * 18 - 4) / 2, originY + shopPositions[row][1] + 5, 4);
            }
        } else {

            g.drawImage(panelImage, originX, originY, 0);

            int[] rect = tradeRect;
            g.setColor(1191953);
            g.fillRoundRect(originX + rect[0], originY + rect[1], rect[2], rect[3], 12, 12);
            g.setColor(30283);
            g.fillRoundRect(originX + rect[0] + 1, originY + rect[1] + 1, rect[2] - 2, rect[3] - 2, 12, 12);
            g.setColor(417079);
            g.fillRoundRect(originX + rect[0] + 3, originY + rect[1] + 3, rect[2] - 6, rect[3] - 6, 12, 12);

            for (int row = 0; row < tradePositions.length; row++) {
                drawSlotFrame(g, originX + tradePositions[row][0], originY + tradePositions[row][1], tradeButtonSize[0], tradeIndex == row + tradeTopRow);

                if (tradeTopRow + row < shownList.size()) {
                    String displayText;
                    if (shopIndex == 0) {

                        // In list mode, shopIndex 0 means shownList holds ItemBase. Any other value
                        // means it holds InventoryEntry, and a mismatch fails the cast.
                        ItemBase item = (ItemBase) shownList.elementAt(tradeTopRow + row);
                        displayText = item.name;

                        g.setColor(16777215);

                        g.drawString(displayText, originX + tradePositions[row][0] + 16, originY + tradePositions[row][1] + (tradeButtonSize[1] - lineHeight) / 2 + 2, 0);
                    } else {

                        InventoryEntry item = (InventoryEntry) shownList.elementAt(tradeTopRow + row);
                        displayText = item.item.name + "x" + item.count;

                        g.setColor(16777215);

                        g.drawString(displayText, originX + tradePositions[row][0] + 16, originY + tradePositions[row][1] + (tradeButtonSize[1] - lineHeight) / 2 + 2, 0);
                    }
                }
            }

            int itemCount = shownList.size();
            // The total passed to the scroll bar is at least 3, so a short list gives total 3 =
            // visible 3 and a full thumb.
            drawScrollBar(g, originX + tradeScrollBar[0], originY + tradeScrollBar[1], tradeScrollBar[2], tradeScrollBar[3], itemCount > 3 ? itemCount : 3, tradeRows, tradeTopRow);

            drawFramedPanel(g, originX, originY, tradeInfoRect);

            drawScrollingText(g, descLines, tradeInfoRect[2], tradeInfoRect[3] - 5, originX + tradeInfoRect[0] + 3, originY + tradeInfoRect[1] + 3);

            g.drawString("\u91d1\u94b1\uff1a" + Hero.gold, originX + tradeInfoRect[0], originY + tradeInfoRect[1] + tradeInfoRect[3], 0);

        }

        if (quantityOpen) {

            drawBoundsPanel(g, dialogRect);

            g.setColor(16777215);

            // colorCodes is indexed across all tip lines in one run, so the index restarts each
            // frame. It needs at least as many entries as there are characters in all lines.
            charIndex = 0;

            // Anchor 17 is HCENTER | TOP, so the quantity line is centred on the screen.
            g.drawString("\u5de6\u53f3\u9009\u62e9\u6570\u91cf\uff1a  " + quantity, screenWidth / 2, dialogRect[1] + 10, 17);

            for (int i = 0; i < boxLines.size(); i++) {

                String str = (String) boxLines.elementAt(i);

                // Each line is centred within boxWidth starting from boxX, both computed by
                // layoutTextLines.
                int sx = boxX + (boxWidth - font.stringWidth(str)) / 2;

                for (int j = 0; j < str.length(); j++) {

                    char c = str.charAt(j);

                    // per-character colour codes switch the pen colour
                    if (ColorTable.indexOf(colorCodes[charIndex]) != -1) {

                        g.setColor(ColorTable.colors[ColorTable.indexOf(colorCodes[charIndex])]);
                    }

                    g.drawChar(c, sx, dialogRect[1] + 10 + i * font.getHeight() + lineHeight, 0);

                    sx += g.getFont().charWidth(c);

                    charIndex++;
                }
            }

            g.setColor(16777215);

            g.drawString("\u786e\u5b9a", dialogRect[0] + 5, dialogRect[1] + dialogRect[3] - lineHeight - 2, 0);

            g.drawString("\u53d6\u6d88", dialogRect[0] + dialogRect[2] - font.stringWidth("\u53d6\u6d88") - 5, dialogRect[1] + dialogRect[3] - lineHeight - 2, 0);
        }
    }

    /**
     * Builds a bar of the given width from a 12 px left cap, (width - 24) / 12 middle tiles and
     * the cap mirrored. Width 120 gives 8 middles covering x + 12 to x + 108, with the right cap
     * at x + 108.
     */
    private void drawSlotFrame(Graphics g, int x, int y, int width, boolean selected) {

        Image image;
        if (selected) {
            image = barImages[1];
        } else {

            image = barImages[0];
        }

        int tileCount = (width - 24) / 12;
        for (int i = 0; i < tileCount; i++) {
            drawImageClipped(g, image, 12, 0, 12, image.getHeight(), x + 12 + i * 12, y, 0);
        }

        drawImageClipped(g, image, 0, 0, 12, image.getHeight(), x, y, 0);

        drawRegionClipped(g, image, 0, 0, 12, image.getHeight(), 2, x + width - 12, y, 0);
    }

   /**
    * Draws the two tab buttons and then one bar per save slot. slotUsed[i] tells whether slot i holds
    * data; empty slots show "无存档".
    */
   private void drawSlotMenu(Graphics graphics, int x, int y) {
      drawPanel(graphics, x, y, saveRect);

      for(int i = 0; i < saveTabPositions.length; ++i) {
         if (saveTab == i) {
            if (menuFocus == 1) {
               graphics.drawImage(buttonImages[2], x + saveTabPositions[i][0], y + saveTabPositions[i][1], 0);
            } else {
               graphics.drawImage(buttonImages[1], x + saveTabPositions[i][0], y + saveTabPositions[i][1], 0);
            }
         } else {
            graphics.drawImage(buttonImages[0], x + saveTabPositions[i][0], y + saveTabPositions[i][1], 0);
         }

         textRenderer.drawSmall(graphics, saveTabLabels[i], x + saveTabPositions[i][0] + 6, y + saveTabPositions[i][1] + 4, 0);
      }

      drawPanel(graphics, x, y, saveListRect);

      for(int i = 0; i < saveSlotPositions.length; ++i) {

         Image img;
         // The highlighted bar appears only while focus is in the slot list.
         if (saveSlot == i && menuFocus == 2) {
            img = barImages[1];
         } else {
            img = barImages[0];
         }

         // Same bar construction as drawSlotFrame: a 96 px slot gives (96 - 24) / 12 = 6 middle
         // tiles.
         int middleCount = (saveSlotSize[0] - 24) / 12;

         int k;
         for(k = 0; k < middleCount; ++k) {
            drawImageClipped(graphics, img, 12, 0, 12, img.getHeight(), x + saveSlotPositions[i][0] + 12 + k * 12, y + saveSlotPositions[i][1], 0);
         }

         drawImageClipped(graphics, img, 0, 0, 12, img.getHeight(), x + saveSlotPositions[i][0], y + saveSlotPositions[i][1], 0);
         drawRegionClipped(graphics, img, 0, 0, 12, img.getHeight(), 2, x + saveSlotPositions[i][0] + saveSlotSize[0] - 12, y + saveSlotPositions[i][1], 0);
         if (slotUsed[i]) {
            graphics.setColor(16777215);
            graphics.setClip(x + saveSlotPositions[i][0] + 2, y + saveSlotPositions[i][1], saveSlotSize[0] - 4, saveSlotSize[1]);
            if (saveSlot == i) {
               // the selected label scrolls horizontally inside its clip
               graphics.drawString(slotLabels[saveSlot], x + saveSlotPositions[saveSlot][0] + 2 - slotLabelScroll, y + saveSlotPositions[saveSlot][1] + 2, 0);
            } else {
               graphics.drawString(slotLabels[i], x + saveSlotPositions[i][0] + 2, y + saveSlotPositions[i][1] + 2, 0);
            }

            graphics.setClip(0, 0, screenWidth, screenHeight);
         } else {
            graphics.setColor(16777215);
            graphics.drawString("无存档", x + saveSlotPositions[i][0] + 13, y + saveSlotPositions[i][1] + 2, 0);
         }
      }

   }

   /**
    * Three bars, then the on/off popup anchored beside the music bar and the help page drawn over
    * the tab when they are open. Label x is centred assuming 14 px per glyph.
    */
   private void drawSystemTab(Graphics graphics, int x, int y) {
      for(int i = 0; i < systemPositions.length; ++i) {
         drawBar(graphics, x + systemPositions[i][0], y + systemPositions[i][1], systemButtonSize[0], i == systemIndex);
         graphics.setColor(16777215);
         textRenderer.drawSmall(graphics, systemLabels[i], x + systemPositions[i][0] + (systemButtonSize[0] - systemLabels[i].length() * 14) / 2, y + systemPositions[i][1] + (systemButtonSize[1] - 14) / 2, 0);
      }

      if (musicChoiceOpen) {
         int popupX = x + systemPositions[1][0] + 30;
         int popupY = y + systemPositions[1][1] + 10;
         drawPanelSized(graphics, popupX, popupY, 44, 48);

         for(int i = 0; i < actionLabels.length; ++i) {
            if (optionSelected == i) {
               graphics.drawImage(buttonImages[2], popupX + 2, popupY + 2 + i * 22, 0);
            } else {
               graphics.drawImage(buttonImages[0], popupX + 2, popupY + 2 + i * 22, 0);
            }

            graphics.setColor(16777215);
            // Both labels are centred using the width of 关闭, so they share one x.
            graphics.drawString(onOffLabels[i], popupX + (44 - font.stringWidth("关闭")) / 2, popupY + 4 + i * 22, 0);
         }
      }

      if (helpOpen) {
         drawFramedPanel(graphics, x, y, helpBox);
         graphics.setClip(x + helpBox[0] + 10, y + helpBox[1] + 10, helpBox[2] - 20, helpBox[3] - 20);
         graphics.setColor(16777215);

         for(int i = 0; i < lines.size(); ++i) {
            // Lines are placed from textScrollY rather than the box top, so changing textScrollY
            // scrolls the text vertically.
            graphics.drawString((String)lines.elementAt(i), x + helpBox[0] + 10, y + textScrollY + i * lineHeight + 10, 0);
         }
      }

   }

   /**
    * Returns the description of the last mission whose state is 1, or 无任务 when none is active.
    */
   private static String findActiveTaskName() {
      String name = "无任务";

      for(int i = 0; i < tasks.length; ++i) {
         if (tasks[i].state == 1) {
            name = tasks[i].description;
         }
      }

      return name;
   }

   /**
    * Same scan, returning the storyLines title at the active mission's index, or an empty string
    * when none is active.
    */
   private String activeTaskLabel() {
      String label = "";

      for(int i = 0; i < tasks.length; ++i) {
         if (tasks[i].state == 1) {
            label = storyLines[i];
         }
      }

      return label;
   }

   /**
    * Paints the tab buttons, three list rows starting at itemScroll, the scroll bar, the
    * description, and whichever popup is open.
    */
   private void drawItemTab(Graphics graphics, int x, int y) {
      drawPanel(graphics, x, y, menuRect);

      for(int i = 0; i < menuButtonPositions.length; ++i) {
         if (tabIndex == i) {
            if (menuFocus == 1) {
               graphics.drawImage(buttonImages[2], x + menuButtonPositions[i][0], y + menuButtonPositions[i][1], 0);
            } else {
               graphics.drawImage(buttonImages[1], x + menuButtonPositions[i][0], y + menuButtonPositions[i][1], 0);
            }
         } else {
            graphics.drawImage(buttonImages[0], x + menuButtonPositions[i][0], y + menuButtonPositions[i][1], 0);
         }

         textRenderer.drawSmall(graphics, tabLabels[i], x + menuButtonPositions[i][0] + 6, y + menuButtonPositions[i][1] + 4, 0);
      }

      drawPanel(graphics, x, y, menuLabelRect);

      for(int row = 0; row < menuItemPositions.length; ++row) {
         Image img;
         if (itemCursor == row + itemScroll && menuFocus == 2) {
            img = barImages[1];
         } else {
            img = barImages[0];
         }

         // An 84 px row gives (84 - 24) / 12 = 5 middle tiles.
         int middleCount = (menuSizeRect[0] - 24) / 12;

         int k;
         for(k = 0; k < middleCount; ++k) {
            drawImageClipped(graphics, img, 12, 0, 12, img.getHeight(), x + menuItemPositions[row][0] + 12 + k * 12, y + menuItemPositions[row][1], 0);
         }

         drawImageClipped(graphics, img, 0, 0, 12, img.getHeight(), x + menuItemPositions[row][0], y + menuItemPositions[row][1], 0);
         drawRegionClipped(graphics, img, 0, 0, 12, img.getHeight(), 2, x + menuItemPositions[row][0] + menuSizeRect[0] - 12, y + menuItemPositions[row][1], 0);
         // Rows past the end of shownList still draw their bar, just without a name.
         if (row + itemScroll < shownList.size()) {
            InventoryEntry info = (InventoryEntry)shownList.elementAt(row + itemScroll);
            graphics.setColor(16777215);
            graphics.drawString(info.item.name, x + menuItemPositions[row][0] + 4, y + menuItemPositions[row][1] + (menuSizeRect[1] - font.getHeight()) / 2 + 2, 0);
         }
      }

      drawScrollBar(graphics, x + listRect[0], y + listRect[1], listRect[2], listRect[3], shownList.size() > 3 ? shownList.size() : 3, itemRows, itemScroll);
      drawFramedPanel(graphics, x, y, descRect);
      drawScrollingText(graphics, this.descLines, this.descRect[2], this.descRect[3] - 5, x + this.descRect[0] + 3, y + this.descRect[1] + 3);
      if (inItemMenu) {
         // itemCursor is an index into shownList, so itemCursor - itemScroll must be a visible row
         // (0 to menuItemPositions.length - 1) while this popup is open, or the array lookup
         // throws.
         int popupX = x + menuItemPositions[itemCursor - itemScroll][0] + 30;
         int popupY = y + menuItemPositions[itemCursor - itemScroll][1] + 10;
         drawPanelSized(graphics, popupX, popupY, 44, 48);

         for(int k = 0; k < actionLabels.length; ++k) {
            Image background;
            if (actionIndex == k) {
               background = buttonImages[2];
            } else {
               background = buttonImages[0];
            }

            graphics.drawImage(background, popupX + 2, popupY + 2 + k * 22, 0);
            textRenderer.drawSmall(graphics, actionLabels[k], popupX + 2 + 6, popupY + 2 + k * 22 + 4, 0);
         }
      }

      // The picker grows by 22 px per unlocked hero plus 4 px of padding, so two heroes give 48.
      if (heroChoiceOpen) {
         int popupX = x + menuItemPositions[itemCursor - itemScroll][0] + 30;
         int popupY = y + menuItemPositions[itemCursor - itemScroll][1] + 10;
         drawPanelSized(graphics, popupX, popupY, 44, 2 + heroNames.size() * 22 + 2);

         for(int k = 0; k < heroNames.size(); ++k) {
            Image background;
            if (heroChoice == k) {
               background = buttonImages[2];
            } else {
               background = buttonImages[0];
            }

            graphics.drawImage(background, popupX + 2, popupY + 2 + k * 22, 0);
            textRenderer.drawSmall(graphics, (String)heroNames.elementAt(k), popupX + 2 + 6, popupY + 2 + k * 22 + 4, 0);
         }
      }

   }

   /**
    * Writes the hero name's first two characters down the strip, so names need at least two
    * characters.
    */
   private void drawEquipTab(Graphics graphics, int x, int y) {
      drawPanel(graphics, x, y, cardBounds);
      textRenderer.drawSmall(graphics, heroes[selectedHero].name.substring(0, 1), x + cardBounds[0] + 2, y + cardBounds[1] + 40, 8);
      textRenderer.drawSmall(graphics, heroes[selectedHero].name.substring(1, 2), x + cardBounds[0] + 2, y + cardBounds[1] + cardBounds[3] - 40 - 14, 8);

      for(int i = 0; i < iconPositions.length; ++i) {
         drawImageClipped(graphics, iconImage, i * 22, 0, 22, 22, x + iconPositions[i][0], y + iconPositions[i][1] + 1, 0);
         drawBar(graphics, x + iconPositions[i][0] + 24, y + iconPositions[i][1], iconSize[0], i == equipSlot);
         graphics.setColor(16777215);
         String cardName = "无";
         if (equipped[selectedHero][i] != null) {
            cardName = equipped[selectedHero][i].name;
         }

         graphics.drawString(cardName, x + iconPositions[i][0] + 24 + (iconSize[0] - font.stringWidth(cardName)) / 2, y + iconPositions[i][1] + (iconSize[1] - font.getHeight()) / 2 + 2, 0);
      }

      drawFramedPanel(graphics, x, y, descRect);
      drawScrollingText(graphics, descLines, descRect[2], descRect[3] - 5, x + descRect[0] + 3, y + descRect[1] + 3);
      // The item list and the equip-action popup are exclusive: equipListOpen takes precedence, so
      // equipMenuOpen is ignored while it is set.
      if (equipListOpen) {
         drawPanel(graphics, x, y, equipListRect);

         for(int i = 0; i < equipListPositions.length; ++i) {
            Image img;
            if (detailCursor == i + detailScroll) {
               img = barImages[1];
            } else {
               img = barImages[0];
            }

            int middleCount = (equipListButtonSize[0] - 24) / 12;

            int k;
            for(k = 0; k < middleCount; ++k) {
               drawImageClipped(graphics, img, 12, 0, 12, img.getHeight(), x + equipListPositions[i][0] + 12 + k * 12, y + equipListPositions[i][1], 0);
            }

            drawImageClipped(graphics, img, 0, 0, 12, img.getHeight(), x + equipListPositions[i][0], y + equipListPositions[i][1], 0);
            drawRegionClipped(graphics, img, 0, 0, 12, img.getHeight(), 2, x + equipListPositions[i][0] + equipListButtonSize[0] - 12, y + equipListPositions[i][1], 0);
            if (i + detailScroll < shownList.size()) {
               InventoryEntry info = (InventoryEntry)shownList.elementAt(i + detailScroll);
               graphics.setColor(16777215);
               graphics.drawString(info.item.name, x + equipListPositions[i][0] + 4, y + equipListPositions[i][1] + (equipListButtonSize[1] - font.getHeight()) / 2 + 2, 0);
            }
         }

         drawScrollBar(graphics, x + equipScrollBar[0], y + equipScrollBar[1], equipScrollBar[2], equipScrollBar[3], shownList.size() > 4 ? shownList.size() : 4, equipRows, detailScroll);
      } else if (equipMenuOpen) {
         int popupX = x + iconPositions[equipSlot][0] + 24 + 30;
         int popupY = y + iconPositions[equipSlot][1] + 10;
         drawPanelSized(graphics, popupX, popupY, 44, 70);

         for(int k = 0; k < equipActionLabels.length; ++k) {
            Image background;
            if (equipMenuIndex == k) {
               background = buttonImages[2];
            } else {
               background = buttonImages[0];
            }

            graphics.drawImage(background, popupX + 2, popupY + 2 + k * 22, 0);
            textRenderer.drawSmall(graphics, equipActionLabels[k], popupX + 2 + 6, popupY + 2 + k * 22 + 4, 0);
         }
      }

   }

   /**
    * Two-layer panel with 5 px corners, placed relative to x and y; drawFramedPanel does the same
    * and is public.
    */
   private static void drawPanel(Graphics graphics, int x, int y, int[] box) {
      graphics.setColor(30283);
      graphics.fillRoundRect(x + box[0], y + box[1], box[2], box[3], 5, 5);
      graphics.setColor(417079);
      graphics.fillRoundRect(x + box[0] + 2, y + box[1] + 2, box[2] - 4, box[3] - 4, 5, 5);
   }

   public static void drawFramedPanel(Graphics graphics, int x, int y, int[] box) {
      graphics.setColor(30283);
      graphics.fillRoundRect(x + box[0], y + box[1], box[2], box[3], 5, 5);
      graphics.setColor(417079);
      graphics.fillRoundRect(x + box[0] + 2, y + box[1] + 2, box[2] - 4, box[3] - 4, 5, 5);
   }

   /**
    * Same two layers as drawFramedPanel, with the rectangle given directly.
    */
   private static void drawPanelSized(Graphics graphics, int x, int y, int w, int h) {
      graphics.setColor(30283);
      graphics.fillRoundRect(x, y, w, h, 5, 5);
      graphics.setColor(417079);
      graphics.fillRoundRect(x + 2, y + 2, w - 4, h - 4, 5, 5);
   }

   private void drawBar(Graphics graphics, int x, int y, int width, boolean selected) {
      Image img;
      // The highlighted image is used only when this bar is selected and focus is on the bar list
      // (menuFocus 1).
      if (selected && menuFocus == 1) {
         img = barImages[1];
      } else {
         img = barImages[0];
      }

      // the bar is a left cap, repeated 12px middle pieces and a mirrored right cap
      int middleCount = (width - 24) / 12;

      int k;
      for(k = 0; k < middleCount; ++k) {
         drawImageClipped(graphics, img, 12, 0, 12, img.getHeight(), x + 12 + k * 12, y, 0);
      }

      drawImageClipped(graphics, img, 0, 0, 12, img.getHeight(), x, y, 0);
      drawRegionClipped(graphics, img, 0, 0, 12, img.getHeight(), 2, x + width - 12, y, 0);
   }

   private void drawHeroTab(Graphics graphics, int x, int y) {
      graphics.setColor(30283);
      graphics.fillRoundRect(x + portraitBox[0], y + portraitBox[1], portraitBox[2], portraitBox[3], 5, 5);
      graphics.setColor(417079);
      graphics.fillRoundRect(x + portraitBox[0] + 2, y + portraitBox[1] + 2, portraitBox[2] - 4, portraitBox[3] - 4, 5, 5);
      // The frame is filled first and the portrait drawn on top, indexed by hero.
      graphics.drawImage(portraitImages[selectedHero], x + portraitBox[0], y + portraitBox[1], 0);
      textRenderer.drawSmall(graphics, heroes[selectedHero].name, x + nameBox[0], y + nameBox[1], 8);

      for(int i = 0; i < infoRows.length; ++i) {
         textRenderer.drawSmall(graphics, infoLabels[i], x + infoRows[i][0], y + infoRows[i][1], 0);
         if (i == 1) {
            drawSmallNumber(graphics, x + infoRows[i][0], y + infoRows[i][1] + 15, heroes[selectedHero].statValue(i), heroes[selectedHero].baseHp + heroes[selectedHero].bonusHp());
         } else if (i == 2) {
            drawSmallNumber(graphics, x + infoRows[i][0], y + infoRows[i][1] + 15, heroes[selectedHero].statValue(i), heroes[selectedHero].baseMagic + heroes[selectedHero].bonusMagic());
         } else {
            // Rows other than 1 and 2 show their value beside the label. Only the last row adds
            // nextLevelExp as a second value; -1 means draw no second value.
            drawNumber(graphics, x + infoRows[i][0] + 29, y + infoRows[i][1] + 2, heroes[selectedHero].statValue(i), i == infoRows.length - 1 ? heroes[selectedHero].nextLevelExp : -1);
         }
      }

   }

   /**
    * box[3] is the vertical pitch between buttons. The selected button uses the pressed background
    * only while menuFocus is 0.
    */
   private void drawButtonColumn(Graphics graphics, int x, int y, int[] box, int mode) {
      for(int i = 0; i < menuTabLabels.length; ++i) {
         if (buttonSelected == i) {
            if (menuFocus == 0) {
               graphics.drawImage(buttonImages[2], x + box[0], y + box[1] + i * box[3], 0);
            } else {
               graphics.drawImage(buttonImages[1], x + box[0], y + box[1] + i * box[3], 0);
            }
         } else {
            graphics.drawImage(buttonImages[0], x + box[0], y + box[1] + i * box[3], 0);
         }

         textRenderer.drawSmall(graphics, menuTabLabels[i], x + box[0] + 6, y + box[1] + i * box[3] + 4, 0);
      }

   }

   /**
    * Title music screen (state 102): two bars 36 px apart (24 + 12), with the one matching
    * optionSelected highlighted.
    */
   private void drawMusicScreen(Graphics graphics) {
      graphics.setColor(1191953);
      graphics.fillRoundRect(0, 0, screenWidth, screenHeight, 5, 5);
      graphics.setColor(30283);
      graphics.fillRoundRect(1, 1, screenWidth - 2, screenHeight - 2, 5, 5);
      graphics.setColor(417079);
      graphics.fillRoundRect(2, 2, screenWidth - 4, screenHeight - 4, 5, 5);

      int i;
      for(i = 0; i < onOffLabels.length; ++i) {
         drawSlotFrame(graphics, musicOptionBox[0], musicOptionBox[1] + (musicOptionBox[3] + 12) * i, musicOptionBox[2], i == optionSelected);
         graphics.setColor(16777215);
         graphics.drawString(onOffLabels[i], musicOptionBox[0] + (musicOptionBox[2] - font.stringWidth(onOffLabels[i])) / 2, musicOptionBox[1] + (musicOptionBox[3] + 12) * i + (musicOptionBox[3] - font.getHeight()) / 2 + 2, 0);
      }

      graphics.setColor(16777215);
      graphics.drawString("确定", 5, screenHeight - lineHeight, 0);
      graphics.drawString("返回", screenWidth - (charWidth << 1) - 5, screenHeight - lineHeight, 0);
   }

   // digits are 10px glyphs in a strip; glyph 10 is the separator drawn between the two values
   public static void drawNumber(Graphics graphics, int x, int y, int value, int secondValue) {
      char[] chars = String.valueOf(value).toCharArray();

      int k;
      for(k = 0; k < chars.length; ++k) {
         drawImageClipped(graphics, digitImage, (chars[k] - 48) * 10, 0, 10, 12, x + k * 10, y, 0);
      }

      if (secondValue != -1) {
         char[] secondChars = String.valueOf(secondValue).toCharArray();

         for(k = 0; k < secondChars.length; ++k) {
            drawImageClipped(graphics, digitImage, (secondChars[k] - 48) * 10, 0, 10, 12, x + 10 + chars.length * 10 + k * 10, y, 0);
         }

         drawImageClipped(graphics, digitImage, 100, 0, 10, 12, x + chars.length * 10, y, 0);
      }

   }

   /**
    * Same layout with a 9 px pitch, so the 10 px glyphs overlap by 1 px; 35 over 120 puts the
    * separator at x + 18.
    */
   private static void drawSmallNumber(Graphics graphics, int x, int y, int value, int secondValue) {
      char[] chars = String.valueOf(value).toCharArray();

      int k;
      for(k = 0; k < chars.length; ++k) {
         drawImageClipped(graphics, digitImage, (chars[k] - 48) * 10, 0, 10, 12, x + k * 9, y, 0);
      }

      if (secondValue != -1) {
         char[] secondChars = String.valueOf(secondValue).toCharArray();

         for(k = 0; k < secondChars.length; ++k) {
            drawImageClipped(graphics, digitImage, (secondChars[k] - 48) * 10, 0, 10, 12, x + 10 + chars.length * 9 + k * 9, y, 0);
         }

         drawImageClipped(graphics, digitImage, 100, 0, 10, 12, x + chars.length * 9, y, 0);
      }

   }

	/**
	 * Game loop on the thread started by initialize(). Each active tick snapshots the keys, ages
	 * the sign text, then runs either the open dialog's keys or the current state's logic, then
	 * repaints and sleeps for the rest of the 100 ms frame. Exceptions from a tick are printed and
	 * the loop continues.
	 */
	public final void run() {
		while (true) {
			long beginTime = System.currentTimeMillis();
			if (active) {
				tickCounter++;
				if (tickCounter > 120L) {
					tickCounter = 0;
				}

				// The press and release sets are handed over and cleared, so each press is seen on
				// exactly one tick; the held set is copied but kept.
				tickKeysPressed = keysPressed;
				tickKeysReleased = keysReleased;
				keysPressed = 0;
				keysReleased = 0;
				tickKeysHeld = keysHeld;
				try {
					if (infoVisible) {
						infoTicks--;
						if (infoTicks < 0) {
							infoVisible = false;
						}
					}
					if (actionPending) {
						// Plain boxes (phase 0 or 1) close on any held key. In state 1511,
						// updateTasks still runs under them so timed tasks keep going.
						if (actionPhase <= 1) {
							if (anyKeyHeld()) {
								actionPending = false;
							}
							if (state == 1511) {
								updateTasks();
							}
						} else if (actionPhase == 2) {
							// Confirm dialogs: the confirm soft key (bit 18) acts on confirmCode,
							// and the back soft key (bit 19) cancels when actionCode is 0, 101 or
							// 104.
							if (isKeyDown(262144)) {
								if (confirmCode == 0) {
									saveSlot(2);
									slotUsed[2] = true;
									Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+8:00"));
									// Fields 10 and 12 are Calendar.HOUR and Calendar.MINUTE, so
									// this builds the same kind of label as a manual save, with a
									// space after the map name.
									slotLabels[2] = new StringBuffer().append(map.name).append(" ").append(calendar.get(10))
											.append(":").append(calendar.get(12)).toString();
									saveSlotInfo();
									actionPending = false;
									showDialog("存档成功", 0, 0, 0, true);
								}
								if (confirmCode == 12345) {
									midlet.notifyDestroyed();
									midlet.destroyApp(false);
								}
								if (confirmCode == 54321) {
									actionPending = false;
									// reset() frees the scene and returns to the title; keys are
									// cleared afterwards so the confirm press does not also act on
									// the title.
									reset();
									clearKeys();
								}
							}
							if (isKeyDown(524288)) {
								if (actionCode == 0) {
									actionPending = false;
								}
								if (actionCode == 101) {
									actionPending = false;
								}
								if (actionCode == 104) {
									actionPending = false;
								}
							}
						}
					} else {
						switch (state) {
							// Intro slides: each image stays for 21 ticks, and select cuts the
							// current one short by forcing the countdown to 0.
							case 0:
								if (isKeyDown(32768)) {
									introTimer = 0;
								}
								introTimer--;
								if (introTimer < 0) {
									introTimer = 20;
									introFrame++;

									// After the last slide the images are dropped and the logo
									// splash (state 38) begins.
									if (introFrame > frameImages.length - 1) {
										frameImages = null;
										state = 38;
									}
								}
								break;
							case 2:
								updateTransition();
								break;
							// Select ends state 5: the player stops and the state becomes 3
							// directly, without a transition.
							case 5:
								if (isKeyDown(32768)) {
									player.velocityX = 0;
									player.velocityY = 0;
									resetScene(5, 3, 3);
								}
								break;
							// First map-change phase. After 11 ticks the transition begins, and it
							// runs the map-change setup because previousState is 22 and nextState
							// is 222.
							case 22:
								waitTicks--;
								if (waitTicks < 0) {
									waitTicks = 10;
									resetScene(22, 2, 222);
								}
								break;
							case 38:
								// Only the sound-prompt phase reads keys. Confirm turns sound on,
								// creates the intro player if none exists and starts it; back
								// leaves sound off.
								if (confirmPending) {
									if (isKeyDown(262144)) {
										confirmPending = false;
										musicOn = true;
										playIntroMusic(5);
										playMusic();
									} else if (isKeyDown(524288)) {
										confirmPending = false;
										musicOn = false;
									}
									break;
								}
								break;
							case 45:
								// scroll the selected slot's label
								loadLabelScroll += 4;
								if (loadLabelScroll >= font.stringWidth(slotLabels[loadCursor])) {
									loadLabelScroll = -116;
								}
								// Up and down wrap the cursor over slots 0..2 and restart the
								// marquee.
								if (isKeyDown(2048)) {
									loadLabelScroll = 0;
									loadCursor--;
									if (loadCursor < 0) {
										loadCursor = 2;
									}
								}
								if (isKeyDown(4096)) {
									loadLabelScroll = 0;
									loadCursor++;
									if (loadCursor > 2) {
										loadCursor = 0;
									}
								}
								// Select or confirm on a used slot releases the title assets,
								// loads the slot, starts the transition to 222 and switches to the
								// map's music. An empty slot shows a modal notice instead.
								if (isKeyDown(32768) || isKeyDown(262144)) {
									loadLabelScroll = 0;
									if (slotUsed[loadCursor]) {
										releaseTitleResources();
										loadSlot(loadCursor, false);
										resetScene(45, 2, 222);
										playMapMusic();
									} else {
										showDialog("\u65e0\u5b58\u6863", 0, 0, 0, true);
									}
								}
								if (isKeyDown(524288)) {
									loadLabelScroll = 0;
									state = 101;
								}
								break;
							case 48:
								if (isKeyDown(524288)) {
									state = stateBeforeHide;
									if (musicOn) {
										playMusic();
									}
								}
								break;
							case 49:
								handleShopKeys();
								break;
							case 50:
								battleScreen.update();
								break;
							case 101:
								// Left and right wrap menuIndex over the seven entries and start a
								// blink of the matching highlight frame.
								if (isKeyDown(8192)) {
									menuIndex--;
									if (menuIndex < 0) {
										menuIndex = menuItems.length - 1;
									}
									blinkTimer = 0;
									blinkIndex = 0;
								}

								if (isKeyDown(16384)) {
									menuIndex++;
									if (menuIndex > menuItems.length - 1) {
										menuIndex = 0;
									}
									blinkTimer = 0;
									blinkIndex = 1;
								}

								// Select or the confirm soft key runs the entry under menuIndex.
								if (isKeyDown(32768) || isKeyDown(262144)) {

									switch (menuIndex) {
										case 0:
											// New game. The title assets are released, then
											// /debug.property may switch to a test start. Its
											// lines are key=value pairs split at CRLF; the keys
											// acted on are debugOn, mapName, bornX, bornY,
											// mission, nowmission, level and duiwu.
											releaseTitleResources();
											boolean debugEnabled = false;
											String mapName = "";
											int bornX = 0;
											int bornY = 0;
											int[] missions = null;
											int nowMission = -1;
											int nowLevel = -1;
											int[] party = new int[3];
											boolean partyGiven = false;
											// debug settings
											try {
												DataInputStream is = GameUtil.openStream("/debug.property");
												byte[] data = new byte[is.available()];
												is.read(data);
												String s = new String(data);
												String[] lines = GameUtil.split(s, "\r\n");
												for (int i = 0; i < lines.length; i++) {
													String[] pair = GameUtil.split(lines[i], "=");
													if (pair[0].equals("debugOn")) {
														debugEnabled = pair[1].equals("true");
														continue;
													}
													if (pair[0].equals("mapName")) {
														mapName = pair[1];
														continue;
													}
													if (pair[0].equals("movieName")) {
														continue;
													}
													if (pair[0].equals("debugType")) {
														continue;
													}
													if (pair[0].equals("bornX")) {
														bornX = Integer.parseInt(pair[1]);
														continue;
													}
													if (pair[0].equals("bornY")) {
														bornY = Integer.parseInt(pair[1]);
														continue;
													}
													if (pair[0].equals("mode")) {
														Integer.parseInt(pair[1]);
														continue;
													}
													if (pair[0].equals("item")) {
														pair[1].equals("0");
														continue;
													}
													// A space-separated list of mission ids, parsed into
													// missions.
													if (pair[0].equals("mission")) {
														String[] values = GameUtil.split(pair[1], " ");
														Vector<Integer> missionIds = new Vector<>();
														for (int k = 0; k < values.length; k++) {
															missionIds.addElement(new Integer(Integer.parseInt(values[k])));
														}
														missions = new int[missionIds.size()];
														for (int k = 0; k < missionIds.size(); k++) {
															missions[k] = missionIds.elementAt(k);
														}
														continue;
													}
													if (pair[0].equals("nowmission")) {
														nowMission = Integer.parseInt(pair[1]);
													}
													if (pair[0].equals("level")) {
														nowLevel = Integer.parseInt(pair[1]);
													}
													// Three '|'-separated party flags; they are copied
													// into heroUnlocked after hero 0 is set.
													if (pair[0].equals("duiwu")) {
														String[] values = GameUtil.split(pair[1], "|");
														for (int k = 0; k < 3; k++) {
															party[k] = Integer.parseInt(values[k]);
														}
														partyGiven = true;
													}
												}
											} catch (IOException e) {
												e.printStackTrace();
											}
											// Normal start: no gold; two each of groups 0 and 4
											// and one each of 1, 5, 8 and 9; empty equipment;
											// heroes initialised with 1, 14 and 15; missions and
											// treasures reset; only hero 0 in the party; and the
											// player hidden at 248,232 on maptwsn.map.
											if (!debugEnabled) {
												Hero.gold = 0;
												inventory = new Inventory();
												for (int i = 0; i < enemyGroups.length; i++) {
													if (i == 0 || i == 4) {
														inventory.add(enemyGroups[i]);
														inventory.add(enemyGroups[i]);
													}
													if (i == 1 || i == 5) {
														inventory.add(enemyGroups[i]);
													}
													if (i == 8 || i == 9) {
														inventory.add(enemyGroups[i]);
													}
												}
												for (int i = 0; i < equipped.length; i++) {
													for (int j = 0; j < equipped[i].length; j++) {
														equipped[i][j] = null;
													}
												}
												for (int i = 0; i < heroes.length; i++) {
													heroes[i] = new Hero();
													if (i == 0) {
														heroes[i].init(i, 1);
													} else if (i == 1) {
														heroes[i].init(i, 14);
													} else if (i == 2) {
														heroes[i].init(i, 15);
													}

												}
												resetProgress();

												releasePortraits();
												player = new NpcActor();

												player.visible = false;
												player.placeAt(248, 232);
												player.setFacing(3);

												actors.addElement(player);
												allSprites.addElement(player);

												heroUnlocked[0] = 1;
												heroUnlocked[1] = 0;
												heroUnlocked[2] = 0;
												map = new TileMap();
												map.load(map.readMapData("maptwsn.map"), player);

												mapRenderer = new MapRenderer(map);

												playMapMusic();
												// previousState 101 makes the transition skip the
												// map-change setup, since the map was loaded
												// directly above.
												resetScene(101, 2, 222);

											}
											else {
												// Test start: 100000 gold, missions before
												// nowmission completed and nowmission accepted, two
												// of every card and ten of every group, heroes at
												// level nowLevel with hp 100 (or at 1), and the
												// player on tile bornX, bornY.
												Hero.gold = 100000;
												if (nowMission > 0) {
													Mission mis = World.findMission(nowMission);
													if (mis.state == 0) {
														mis.accept();
													}
												}
												for (int i = 0; i < nowMission; i++) {
													Mission mis = World.findMission(i);
													mis.complete();
												}
												inventory = new Inventory();
												for (int i = 0; i < abilityRefs.length; i++) {
													inventory.add(abilityRefs[i]);
													inventory.add(abilityRefs[i]);
												}
												for (int i = 0; i < enemyGroups.length; i++) {
													for (int j = 0; j < 10; j++) {
														inventory.add(enemyGroups[i]);
													}
												}
												if (nowLevel != -1) {
													for (int i = 0; i < heroes.length; i++) {
														heroes[i] = new Hero();
														heroes[i].init(i, nowLevel);
														heroes[i].hp = 100;
													}
												} else {
													for (int i = 0; i < heroes.length; i++) {
														heroes[i] = new Hero();
														heroes[i].init(i, 1);
													}
												}
												barHeight = 0;
												player = new NpcActor();
												// Tile to pixel centre: bornX 3 gives 48 + 8 = 56.
												player.placeAt((bornX << 4) + 8, (bornY << 4) + 8);
												player.setFacing(1);
												actors.addElement(player);
												allSprites.addElement(player);

												heroUnlocked[0] = 1;
												if (partyGiven) {
													for (int i = 0; i < 3; i++) {
														heroUnlocked[i] = party[i];
													}
												}

												map = new TileMap();
												map.load(map.readMapData(mapName + ".map"), player);

												mapRenderer = new MapRenderer(map);
												playMapMusic();

												// previousState 2009 also skips the map-change setup
												// in updateTransition.
												resetScene(2009, 2, 222);

											}
											break;
										case 1:
											state = 45;
											break;
										case 2:
											state = 2010;
											firstRun = false;
											break;
										// Entries 4 and 5 lay out the help or about text at the
										// page width and open state 106 or 107, which go back to
										// 101 on back.
										case 3:
											resetScene(101, 102, 102);
											break;
										case 4:
											layoutTextPages(infoTexts[0], textPageRect[2]);
											resetScene(101, 106, 106);
											textScrollY = textPageRect[1];
											break;
										case 5:
											layoutTextPages(infoTexts[1], textPageRect[2]);
											resetScene(101, 107, 107);
											textScrollY = textPageRect[1];
											break;
										case 6: //退出游戏
											showDialog("是否退出游戏?", 2, 12345, 101, true);
											break;
										default:
											break;
									}
								}
								break;
							case 102:
								if (isKeyDown(2048) || isKeyDown(4096)) {
									// optionSelected toggles between 0 and 1, where 0 turns music on and 1
									// turns it off once confirmed.
									optionSelected = 1 - optionSelected;

								}

								// Back leaves musicOn unchanged. Confirm or select applies the
								// choice and then returns to the title.
								if (isKeyDown(524288)) {
									state = 101;
								}
								if (isKeyDown(262144) || isKeyDown(32768)) {
									if (optionSelected == 0) {
										musicOn = true;
										playMusic();
									} else {
										musicOn = false;
										stopMusic();
									}
									state = 101;
								}
								break;
							case 104:
								handleMenuKeys();
								break;
							case 106:
							case 107:

								if (isKeyDown(524288)) {
									// Text scrolls 4 px per tick. textScrollY stays between the
									// box top and the top plus the box height minus the text
									// height. For example, with top 5, height 290 and 30 lines of
									// 14 px, the range is -125..5.
									resetScene(106, previousState, previousState);
								}
								// Uses held keys, so holding up or down keeps scrolling 4 px per
								// tick.
								if (isKeyHeld(4096)) {
									if (textScrollY > textPageRect[1] + textPageRect[3] - lines.size() * lineHeight) {
										textScrollY -= 4;
									}
								}
								if (isKeyHeld(2048)) {
									if (textScrollY < textPageRect[1]) {
										textScrollY += 4;
									}
								}
								break;
							// Third map-change phase: the map refreshes every tick while the black
							// sectors shrink, and after 11 ticks play resumes in 1511.
							case 222:

								map.refresh();
								holdTicks--;
								if (holdTicks < 0) {
									holdTicks = 10;
									state = 1511;
								}
								break;
							case 1510:
								if (isKeyDown(524288)) {
									if (animMode == 0) {
										// In animMode 0, the back key jumps the step counter to
										// its end value of narrationChars*stepsPerChar+20, so the
										// animation finishes on the next tick.
										animStep = narrationChars * stepsPerChar + 20;
									} else {
										messageDone = true;
									}
								}
								// Mode 0 ends after the reveal plus 20 extra ticks: 12 characters
								// at 3 steps end after step 57, about 5.7 s. Both modes drop the
								// picture on exit.
								if (animMode == 0) {
									animStep++;
									if (animStep > narrationChars * stepsPerChar + 20) {
										animStep = 0;
										state = 1511;
										hasImage = false;
										pictureImage = null;
									}
								} else if (messageDone) {
									state = 1511;
									hasImage = false;
									pictureImage = null;
								}
								break;
							case 1511:
								update();
								break;
							// Game over: select or confirm returns to the title at once; otherwise
							// idleTimer returns when its countdown reaches 0.
							case 2000:
								if (isKeyDown(32768) || isKeyDown(262144)) {
									loadTitleResources();
									state = 101;
									playMusic(0);
									break;
								}
								idleTimer--;
								if (idleTimer == 0) {
									loadTitleResources();
									state = 101;
									playMusic(0);
								}

								break;
							// Confirm hands the fixed page address to platformRequest and exits
							// the MIDlet; back returns to the title with entry 2 still selected.
							case 2010:
								if (isKeyDown(262144)) {
									GameMIDlet.instance.platformRequest("http://wap.games.example/gamecms/go/jpgd?cpId=YOUR_CP_ID&contentID=YOUR_CONTENT_ID");
									midlet.notifyDestroyed();
									midlet.destroyApp(false);
								} else if (isKeyDown(524288)) {
									state = 101;
									menuIndex = 2;
								}
								break;
							default:
								break;

						}
					}
				} catch (Exception e) {
					System.out.println("GameSystem.run");
					e.printStackTrace();
				}
				// serviceRepaints waits until paint() has run, so each tick's logic and its frame
				// stay paired.
				repaint();
				serviceRepaints();

				// Sleeps only the rest of frameDelay; a tick that took 100 ms or more goes
				// straight into the next.
				long elapsed = System.currentTimeMillis() - beginTime;
				if (elapsed < frameDelay) {
					try {
						Thread.sleep(frameDelay - elapsed);

					} catch (Exception e) {
					}
				}
			}
		}
	}

	/**
	 * Draws a vertical bar. The fill height is (h-2)*visible/total; for example, h 42, total 100 and visible
	 * 25 give 10 px. A total of 0 draws only the outline. A full bar returns early, before total-visible
	 * would be used as a divisor.
	 */
	public static void drawScrollBar(Graphics g, int x, int y, int w, int h, int total, int visible, int scroll) {
		g.setColor(7851263);
		g.drawRect(x, y, w - 1, h - 1);
		if (total != 0) {
			int fillH = (h - 2) * visible / total;
			g.setColor(6029147);
			if (total == visible) {
				g.fillRect(x + 1, y + 1, w - 2, h - 2);
				return;
			}
			// For example, h 42, total 100, visible 25 and scroll 75 give 40*75/100 = 30, then 30*75/75
			// = 30, so the fill starts 30 px down.
			int offset = (h - 2) * (total - visible) / total;
			offset *= scroll;
			offset /= total - visible;
			g.fillRect(x + 1, y + 1 + offset, w - 2, fillH);
		}
	}

	/**
	 * Draws a sub-rectangle of img by clipping: the clip is set to the destination rectangle and
	 * the whole image is drawn shifted by -srcX, -srcY, so only that region shows. The caller's
	 * clip is restored afterwards. The new clip replaces rather than intersects the old one, so
	 * the piece can appear outside the caller's clip.
	 */
	public static void drawImageClipped(Graphics g, Image img, int srcX, int srcY, int clipW, int clipH, int destX, int destY, int anchor) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		g.setClip(destX, destY, clipW, clipH);
		g.drawImage(img, destX - srcX, destY - srcY, 0);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Like drawImageClipped, but through drawRegion so a transform can mirror or rotate the piece.
	 * Transforms 4 to 7 include a 90-degree rotation, so the clip swaps width and height; values
	 * above 7 fall back to 0, no transform.
	 */
	public static void drawRegionClipped(Graphics g, Image img, int srcX, int srcY, int clipW, int clipH, int transform, int destX, int destY, int anchor) {
		if (transform > 7) {
			transform = 0;
		}
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		if (transform < 4) {
			g.setClip(destX, destY, clipW, clipH);
		} else {
			g.setClip(destX, destY, clipH, clipW);
		}
		g.drawRegion(img, srcX, srcY, clipW, clipH, transform, destX, destY, anchor);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Eight black copies around the point plus the coloured copy on top give a 1 px outline.
	 * Anchor 1 | 16 is HCENTER | TOP, so px is the text centre.
	 */
	private static void drawOutlinedString(Graphics g, int color, int x, String text, int px, int py, int method) {
		g.setColor(0);
		g.drawString(text, px - 1, py, 1 | 16);
		g.drawString(text, px + 1, py, 1 | 16);
		g.drawString(text, px, py - 1, 1 | 16);
		g.drawString(text, px, py + 1, 1 | 16);
		g.drawString(text, px - 1, py - 1, 1 | 16);
		g.drawString(text, px + 1, py - 1, 1 | 16);
		g.drawString(text, px - 1, py + 1, 1 | 16);
		g.drawString(text, px + 1, py + 1, 1 | 16);
		g.setColor(color);
		g.drawString(text, px, py, 1 | 16);
	}

    /**
     * Every actor added here goes into both actors and allSprites. Ids 15 and 23 show unless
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
        if ((id == 15 || id == 23) && (tasks[0].state == 1 || tasks[2].state == 1)) {
            actor.visible = false;
        }
        if (id == 24) {
            if (tasks[5].state == 1) {
                actor.visible = true;
            } else {
                actor.visible = false;
            }
        }
        if (id == 25) {
            if (tasks[6].state == 1) {
                actor.visible = true;
            } else {
                actor.visible = false;
            }
        }
        if (id == 26) {
            if (tasks[13].state == 1) {
                actor.visible = true;
            } else {
                actor.visible = false;
            }
        }
        if (id == 27) {
            if (tasks[14].state == 1) {
                actor.visible = true;
            } else {
                actor.visible = false;
            }
        }
        actors.addElement(actor);
        allSprites.addElement(actor);
    }

    /**
     * Advances every Task in gameObjects, then removes the finished ones in a second pass, so the
     * vector is not changed while it is being walked. Each removed task's resource is released
     * from ResourceCache.
     */
    private void updateTasks() {
        int i = 0;
        while (i < gameObjects.size()) {
            Task task = (Task) gameObjects.elementAt(i);
            task.runner.update();
            if (task.runner.isFinished()) {
                // playsLeft counts only ticks on which the runner is ready. Reaching exactly 0
                // finishes the task; any other value advances it.
                task.playsLeft--;
                if (task.playsLeft == 0) {
                    task.runner.finish();
                    task.done = true;
                } else {
                    task.runner.reset();
                }
            }
            if (task.done) {
                removeList.addElement(task);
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
                Task task = (Task) gameObjects.elementAt(i3);
                ResourceCache.release(task.resource);
                gameObjects.removeElement(task);
                break;
            }
            i2++;
        }
        removeList.removeAllElements();
    }

    /**
     * stepTicks counts down once per call from 10 to 0, then wraps back to 10 through resetScene.
     * The fixed counts below order each transition: 9 stops music, 8 places the player, 5 enters
     * the map or starts the battle, 0 restarts music.
     */
    private void updateTransition() {
        stepTicks--;
        if (stepTicks < 0) {
            stepTicks = 10;
            resetScene(previousState, nextState, nextState);
        }
        // Map-change setup. At step 8 the player is placed on the target tile, and monsters, talk,
        // portraits, letterbox and camera lock are reset. At step 5 scripts stop and the map
        // switches.
        if (previousState == 22 && nextState == 222) {
            if (stepTicks == 8) {
                // Mission 3 at state 0 keeps the player hidden; at state 1 the player is also
                // turned to face 1.
                if (tasks[3].state == 0) {
                    player.visible = false;
                } else {
                    if (tasks[3].state == 1) {
                        player.setFacing(1);
                    }
                    player.visible = true;
                }
                // Tile to pixel centre: tile 5 gives 5 * 16 + 8 = 88.
                player.setPosition((targetTileX << 4) + 8, (targetTileY << 4) + 8);
                player.velocityX = 0;
                player.velocityY = 0;
                player.action = 0;
                player.update();
                int i = 0;
                while (i < monsters.size()) {
                    ((WanderingMonster) monsters.elementAt(i)).releaseAnimation();
                    i++;
                }
                monsters.removeAllElements();
                talking = false;
                revealedChars = 0;
                releasePortraits();
                cameraLocked = 0;
                barHeight = 0;
                barTarget[0] = 0;
                barTarget[1] = 0;
                barTarget[2] = 240;
                barTarget[3] = 320;
            }
            if (stepTicks == 5) {
                sceneManager.stopAll();
                map.enter(targetMapId, player);
                playMapMusic();
            }
        }
        // Battle setup at step 5, scripted or random. The scripted list "2,0,1,3,5,6,7" gives
        // party [0, 1] (count 2) and enemies [5, 6, 7] (count 3). Auto mode is on only for the
        // flag "T".
        if (nextState == 50 && stepTicks == 5) {
            if (battlePending) {
                boolean autoMode = false;
                if (battleAutoFlag.equals("T")) {
                    autoMode = true;
                }
                // Comma separated data: a count and that many values, then a second count and its values
                String separator = ",";
                String input = battleData;
                Vector parts = new Vector();
                int start = 0;
                // Splits at every comma, empty fields included; the text after the last comma is
                // added after the loop.
                for (int pos = input.indexOf(separator); pos < input.length() && pos != -1; pos = input.indexOf(separator,
                        pos + separator.length())) {
                    parts.addElement(input.substring(start, pos));
                    start = pos + separator.length();
                }
                parts.addElement(input.substring(start));
                String[] strings = new String[parts.size()];
                for (int i = 0; i < parts.size(); i++) {
                    strings[i] = (String) parts.elementAt(i);
                }
                int[] numbers = new int[strings.length];
                for (int i2 = 0; i2 < strings.length; i2++) {
                    numbers[i2] = Integer.valueOf(strings[i2]).intValue();
                }
                int partyCount;
                int[] partyIds = new int[partyCount = numbers[0]];
                int i3 = 0;
                while (i3 < partyCount) {
                    partyIds[i3] = numbers[i3 + 1];
                    i3++;
                }
                int enemyCount;
                int[] enemyIds = new int[enemyCount = numbers[partyCount + 1]];
                int i4 = 0;
                while (i4 < enemyCount) {
                    enemyIds[i4] = numbers[partyCount + 2 + i4];
                    i4++;
                }
                battleScreen = new BattleScreen(this);
                battleScreen.setup(partyIds, enemyIds, autoMode);
                battlePending = false;
                playMusic(4);
            } else {
                battleScreen = new BattleScreen(this);
                int[] partyIds = getOwnedIndices();
                int[] enemyIds = rollEnemyIds();
                battleScreen.setup(partyIds, enemyIds, false);
                player.revertStep();
                player.velocityX = 0;
                player.velocityY = 0;
                player.action = 0;
                player.update();
                playMusic(3);
            }
        }
        // Music stops on the first step and, with sound on, restarts on the last.
        if (stepTicks == 9) {
            stopMusic();
        }
        if (stepTicks == 0 && musicOn) {
            playMusic();
        }
    }

    /**
     * Chooses track 1 for map variant 0 or 1 and track 2 otherwise. playMusic(track) recreates the
     * player on each call, and this loop calls it once per entry in map.tilesetIds, always with
     * the same track.
     */
    private void playMapMusic() {
        int i = 0;
        while (i < map.tilesetIds.length) {
            if (map.variant == 0 || map.variant == 1) {
                playMusic(1);
            } else {
                playMusic(2);
            }
            i++;
        }
    }

    /**
     * Wraps text into lines for talk and text pages. Colour codes (characters ColorTable.indexOf
     * recognises) are removed and stored in colorCodes by visible position; '|' forces a break and
     * is dropped. A character is appended only while the line so far is at most maxWidth -
     * charWidth wide. Also resets the page, charIndex and colour.
     */
    private void layoutTextPages(String text, int maxWidth) {
        lines = null;
        lines = new Vector();
        lines.removeAllElements();
        StringBuffer buffer = new StringBuffer();
        int i = 0;
        while (i < text.length()) {
            if (ColorTable.indexOf(text.charAt(i)) == -1) {
                buffer.append(text.charAt(i));
            }
            i++;
        }
        String stripped = buffer.toString();
        colorCodes = new char[stripped.length()];
        int charPos = 0;
        int j = 0;
        while (j < text.length()) {
            // colorCodes keeps each colour code at the index of the visible character that follows
            // it. '|' is not counted in that index. Where several codes come before one character,
            // the last one wins, and slots with no code stay 0.
            if (ColorTable.indexOf(text.charAt(j)) != -1) {
                colorCodes[charPos] = text.charAt(j);
            } else if (text.charAt(j) != '|') {
                charPos++;
            }
            j++;
        }
        StringBuffer line = new StringBuffer();
        int k = 0;
        while (k < stripped.length()) {
            if (font.stringWidth(line.toString()) <= maxWidth - charWidth && stripped.charAt(k) != '|') {
                line.append(stripped.charAt(k));
            } else {
                lines.addElement(line.toString());
                line.delete(0, line.toString().length());
                if (stripped.charAt(k) != '|') {
                    line.append(stripped.charAt(k));
                }
            }
            k++;
        }
        lines.addElement(line.toString());
        // Pages of linesPerPage lines, rounded up: 5 lines give 5 / 2 + 1 = 3 pages, and 4 lines
        // give 4 / 2 + 1 - 1 = 2.
        pageCount = lines.size() / linesPerPage + 1;
        if (lines.size() % linesPerPage == 0) {
            pageCount--;
        }
        currentPage = 0;
        charIndex = 0;
        bubbleColor = 16777215;
    }

    /**
     * Same wrapping for dialog boxes with a 20 px margin, then sizes and centres the box. A
     * trailing empty line is dropped.
     */
    private void layoutTextLines(String text, int maxWidth) {
        boxLines = null;
        boxLines = new Vector();
        boxLines.removeAllElements();
        StringBuffer buffer = new StringBuffer();
        int i = 0;
        while (i < text.length()) {
            if (ColorTable.indexOf(text.charAt(i)) == -1) {
                buffer.append(text.charAt(i));
            }
            i++;
        }
        String stripped = buffer.toString();
        colorCodes = new char[stripped.length()];
        int charPos = 0;
        int j = 0;
        while (j < text.length()) {
            if (ColorTable.indexOf(text.charAt(j)) != -1) {
                colorCodes[charPos] = text.charAt(j);
            } else if (text.charAt(j) != '|') {
                charPos++;
            }
            j++;
        }
        StringBuffer line = new StringBuffer();
        int k = 0;
        while (k < stripped.length()) {
            if (font.stringWidth(line.toString()) <= maxWidth - 20 && stripped.charAt(k) != '|') {
                line.append(stripped.charAt(k));
            } else {
                boxLines.addElement(line.toString());
                line.delete(0, line.toString().length());
                if (stripped.charAt(k) != '|') {
                    line.append(stripped.charAt(k));
                }
            }
            k++;
        }
        boxLines.addElement(line.toString());
        if (((String) boxLines.lastElement()).length() == 0) {
            boxLines.removeElement(boxLines.lastElement());
        }
        charIndex = 0;
        bubbleColor = 16777215;
        if (boxLines.size() == 1) {
            // One line gives a box its glyphs' width plus 20: 4 glyphs at a 12 px charWidth give
            // 68. More lines take maxWidth + 10, and the height is lines * lineHeight + 10.
            boxWidth = ((String) boxLines.elementAt(0)).length() * charWidth + 20;
        } else {
            boxWidth = maxWidth + 10;
        }
        boxHeight = boxLines.size() * lineHeight + 10;
        boxX = screenWidth / 2 - boxWidth / 2;
        boxY = screenHeight / 2 - boxHeight / 2;
    }

    /**
     * Type "0" splits the text into lines at full-width commas and periods, which are dropped, and
     * narrationChars becomes the total character count. Any other type pages the text into the dialog
     * rectangle width.
     */
    public final void showDialog(String text, String image, String type) {
        if (type.equals("0")) {
            animMode = 0;
            if (!image.equals("")) {
                hasImage = true;
                try {
                    pictureImage = Image.createImage(new StringBuffer().append("/").append(image).append(".png").toString());
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            dialogList = null;
            dialogList = new Vector();
            dialogList.removeAllElements();
            StringBuffer buffer = new StringBuffer();
            int i = 0;
            while (i < text.length()) {
                // Each full-width comma or period ends a column and is not kept, so "AB，C。" gives
                // AB, C and an empty last column, with narrationChars 3.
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
            narrationChars = total;
        } else {
            animMode = 1;
            messageScroll = 0;
            messageDone = false;
            layoutTextPages(text, messageRect[2]);
        }
        // Both modes open state 1510 with the shared buffer refilled with -2013265920, which is
        // 0x88000000, the same value fillShadow uses for mode 1.
        state = 1510;
        int i3 = 0;
        while (i3 < pixelBuffer.length) {
            pixelBuffer[i3] = -2013265920;
            i3++;
        }
    }

    /**
     * Wraps description text into descLines with a 20 px margin and '|' as a forced break. Unlike
     * layoutTextLines, it keeps colour-code characters as text and keeps a trailing empty line.
     */
    private void wrapTextLines(String text, int width) {
        descLines.removeAllElements();
        StringBuffer buffer = new StringBuffer();
        int i = 0;
        while (i < text.length()) {
            if (font.stringWidth(buffer.toString()) <= width - 20 && text.charAt(i) != '|') {
                buffer.append(text.charAt(i));
            } else {
                descLines.addElement(buffer.toString());
                buffer.delete(0, buffer.toString().length());
                if (text.charAt(i) != '|') {
                    buffer.append(text.charAt(i));
                }
            }
            i++;
        }
        descLines.addElement(buffer.toString());
    }

    /**
     * Scrolls lines upward 3 px per paint inside the clip. Once descScroll passes the text height
     * it restarts at -height, so the text re-enters from below the box: 3 lines of 14 px in a 54
     * px box scroll to 42 and then restart at -54. The clip is reset to the full screen
     * afterwards.
     */
    public final void drawScrollingText(Graphics g, Vector lines, int width, int height, int x, int y) {
        g.setColor(16777215);
        g.setClip(x, y, width, height);
        descScroll += 3;
        if (descScroll > lines.size() * lineHeight) {
            descScroll = -height;
        }
        int i = 0;
        while (i < lines.size()) {
            String text = (String) lines.elementAt(i);
            g.setColor(16777215);
            g.drawString(text, x, y + i * lineHeight - descScroll, 0);
            i++;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Starts a camera pan to the actor with the given id, unless a pan is already running. The
     * step is one twentieth of the remaining distance in thousandths of a pixel, recomputed every
     * tick in update(), so a 400 px pan moves 20 px first and slows as it nears the target. Id 0
     * reuses the existing camera instead of starting at the player.
     */
    public final void panCameraTo(int id) {
        if (!cameraMoving) {
            cameraLocked = id;
            Actor target = null;
            // If no actor has the requested id, the last actor in the list is used. An empty
            // list leaves target null.
            for (int i = 0; i < actors.size() && (target = (Actor) actors.elementAt(i)).id != id; i++) {
            }
            int targetX = target.posX;
            int targetY = target.posY;
            cameraMoving = true;
            if (id != 0) {
                camera = new Sprite();
                camera.setPosition(player.posX, player.posY);
            }
            cameraTargetX = targetX;
            cameraTargetY = targetY;
            // Pixel targets are multiplied by 1000 to match the camera's worldX and worldY.
            camera.stepY = (cameraTargetY * 1000 - camera.worldY) / 20;
            camera.stepX = (cameraTargetX * 1000 - camera.worldX) / 20;
        }
    }

    // Shop screen: choose buy, sell or leave, then pick an item and a quantity.
    private void handleShopKeys() {
        // shopMenuOpen is true while choosing among buy, sell and leave, and false while browsing a
        // list.
        if (this.shopMenuOpen) {
            if (isKeyDown(2048)) {
                --this.shopIndex;
                if (this.shopIndex < 0) {
                    this.shopIndex = 2;
                }
            }

            if (isKeyDown(4096)) {
                ++this.shopIndex;
                if (this.shopIndex > 2) {
                    this.shopIndex = 0;
                }
            }

            if (isKeyDown(32768)) {
                switch(this.shopIndex) {
                case 0:
                    if (this.tradeKind == 0) {
                        // buildItemList returns EnemyGroup or Card objects, so this cast holds
                        // only when those are ItemBase instances.
                        this.shownList = this.buildItemList(0);
                    } else {
                        this.shownList = this.buildItemList(1);
                    }

                    // A purchase starts at quantity 1.
                    this.quantity = 1;
                    // tradeIndex is not reset here, so it must lie within the freshly built list.
                    this.selectedItem = (ItemBase)this.shownList.elementAt(this.tradeIndex);
                    this.wrapTextLines((new StringBuffer()).append(this.selectedItem.name).append("，价格：").append(this.selectedItem.price).toString(), this.tradeInfoRect[2]);
                    this.shopMenuOpen = false;
                    break;
                // Selling lists the inventory's own vectors, so a sale changes the list shown.
                case 1:
                    if (this.tradeKind == 0) {
                        this.shownList = this.inventory.groupItems;
                    } else {
                        this.shownList = this.inventory.cardItems;
                    }

                    this.quantity = 1;
                    if (this.shownList.size() > 0) {
                        this.selectedItem = ((InventoryEntry)this.shownList.elementAt(this.tradeIndex)).item;
                        // Sell price is a quarter of the price, rounded down, so a price of 30
                        // sells for 7.
                        this.wrapTextLines((new StringBuffer()).append(this.selectedItem.name).append("，售价：").append(this.selectedItem.price / 4).toString(), this.tradeInfoRect[2]);
                    } else {
                        this.wrapTextLines("无说明", this.tradeInfoRect[2]);
                    }

                    this.shopMenuOpen = false;
                    break;
                // Leave returns to the map; shopMenuOpen stays true for the next visit.
                case 2:
                    this.shopMenuOpen = true;
                    this.state = 1511;
                }

                this.descScroll = 0;
                return;
            }
        } else if (this.shopIndex == 0) {
            // Buy quantity runs 1..99, and the cost line is rebuilt on each change.
            if (this.quantityOpen) {
                if (isKeyDown(8192) || isKeyDown(32)) {
                    this.descScroll = 0;
                    if (this.quantity > 1) {
                        System.out.println("UPUPUPUPUP");
                        --this.quantity;
                    }

                    this.layoutTextLines((new StringBuffer()).append("需要金钱").append(this.selectedItem.price * this.quantity).toString(), screenWidth - 50);
                }

                if (isKeyDown(16384) || isKeyDown(128)) {
                    this.descScroll = 0;
                    if (this.quantity < 99) {
                        System.out.println("DOWNDOWNDOWN");
                        ++this.quantity;
                    }

                    this.layoutTextLines((new StringBuffer()).append("需要金钱").append(this.selectedItem.price * this.quantity).toString(), screenWidth - 50);
                }

                // Confirm buys only if gold covers price * quantity, adding quantity units;
                // otherwise a notice shows. Either way the popup closes and quantity goes back to
                // 1.
                if (isKeyDown(262144)) {
                    if (Hero.gold >= this.selectedItem.price * this.quantity) {
                        Hero.gold -= this.selectedItem.price * this.quantity;

                        for(int i = 0; i < this.quantity; ++i) {
                            this.inventory.add(this.selectedItem);
                        }
                    } else {
                        this.showDialog("钱不够", 0, 0, 0, true);
                    }

                    this.quantity = 1;
                    this.quantityOpen = false;
                }

                if (isKeyDown(524288)) {
                    this.descScroll = 0;
                    this.quantity = 1;
                    this.quantityOpen = false;
                    return;
                }
            } else {
                if (isKeyDown(2048)) {
                    this.descScroll = 0;
                    if (this.tradeIndex > 0) {
                        --this.tradeIndex;
                    }

                    this.selectedItem = (ItemBase)this.shownList.elementAt(this.tradeIndex);
                    this.wrapTextLines((new StringBuffer()).append(this.selectedItem.name).append("，价格：").append(this.selectedItem.price).toString(), this.tradeInfoRect[2]);
                    // The list shows three rows, so tradeTopRow ranges over 0..size-3. With 5
                    // items it goes up to 2.
                    if (this.tradeIndex <= this.shownList.size() - 1 - 2 && this.tradeTopRow > 0) {
                        --this.tradeTopRow;
                    }
                }

                if (isKeyDown(4096)) {
                    this.descScroll = 0;
                    if (this.tradeIndex < this.shownList.size() - 1) {
                        ++this.tradeIndex;
                    }

                    this.selectedItem = (ItemBase)this.shownList.elementAt(this.tradeIndex);
                    this.wrapTextLines((new StringBuffer()).append(this.selectedItem.name).append("，价格：").append(this.selectedItem.price).toString(), this.tradeInfoRect[2]);
                    if (this.tradeIndex >= 2 && this.tradeTopRow < this.shownList.size() - 3) {
                        ++this.tradeTopRow;
                    }
                }

                if (isKeyDown(32768)) {
                    this.quantityOpen = true;
                    this.layoutTextLines((new StringBuffer()).append("需要金钱").append(this.selectedItem.price * this.quantity).toString(), screenWidth - 50);
                }

                if (isKeyDown(524288)) {
                    this.descScroll = 0;
                    this.state = 1511;
                    this.shopMenuOpen = true;
                    return;
                }
            }
        } else if (this.quantityOpen) {
            // Items sell for a quarter of their price.
            if (isKeyDown(8192) || isKeyDown(32)) {
                this.descScroll = 0;
                if (this.quantity > 1) {
                    System.out.println("UPUPUPUPUP");
                    --this.quantity;
                }

                this.layoutTextLines((new StringBuffer()).append("获得金钱").append(this.selectedItem.price / 4 * this.quantity).toString(), screenWidth - 50);
            }

            if (isKeyDown(16384) || isKeyDown(128)) {
                this.descScroll = 0;
                // The quantity sold cannot exceed the count held of that entry.
                if (this.quantity < ((InventoryEntry)this.shownList.elementAt(this.tradeIndex)).count) {
                    System.out.println("DOWNDOWNDOWN");
                    ++this.quantity;
                }

                this.layoutTextLines((new StringBuffer()).append("获得金钱").append(this.selectedItem.price / 4 * this.quantity).toString(), screenWidth - 50);
            }

            if (isKeyDown(262144)) {
                // Removes quantity units, then pays price / 4 for each: 3 units at price 30 give 7
                // * 3 = 21.
                for(int i = 0; i < this.quantity; ++i) {
                    this.inventory.remove(this.selectedItem);
                }

                Hero.gold += this.selectedItem.price / 4 * this.quantity;
                // shownList refers to the inventory's own vector, so the cursor and the scroll are
                // pulled back into range in case the sale shortened the list. On an empty list the
                // cursor ends at 0.
                if (this.tradeIndex > this.shownList.size() - 1) {
                    --this.tradeIndex;
                }

                if (this.tradeIndex < 0) {
                    this.tradeIndex = 0;
                }

                if (this.tradeTopRow > this.shownList.size() - 3 && this.tradeTopRow > 0) {
                    --this.tradeTopRow;
                }

                String s = "无属性";
                if (this.shownList.size() > 0) {
                    this.selectedItem = ((InventoryEntry)this.shownList.elementAt(this.tradeIndex)).item;
                    s = (new StringBuffer()).append(this.selectedItem.name).append("，售价：").append(this.selectedItem.price / 4).toString();
                }

                this.wrapTextLines(s, this.tradeInfoRect[2]);
                this.quantity = 1;
                this.quantityOpen = false;
            }

            if (isKeyDown(524288)) {
                this.descScroll = 0;
                this.quantity = 1;
                this.quantityOpen = false;
                return;
            }
        } else {
            // Browsing the sell list; the description is rebuilt only while the list has items.
            if (isKeyDown(2048)) {
                this.descScroll = 0;
                if (this.tradeIndex > 0) {
                    --this.tradeIndex;
                }

                if (this.shownList.size() > 0) {
                    this.selectedItem = ((InventoryEntry)this.shownList.elementAt(this.tradeIndex)).item;
                    this.wrapTextLines((new StringBuffer()).append(this.selectedItem.name).append("，售价：").append(this.selectedItem.price / 4).toString(), this.tradeInfoRect[2]);
                }

                if (this.tradeIndex <= this.shownList.size() - 1 - 2 && this.tradeTopRow > 0) {
                    --this.tradeTopRow;
                }
            }

            if (isKeyDown(4096)) {
                this.descScroll = 0;
                if (this.tradeIndex < this.shownList.size() - 1) {
                    ++this.tradeIndex;
                }

                if (this.shownList.size() > 0) {
                    this.selectedItem = ((InventoryEntry)this.shownList.elementAt(this.tradeIndex)).item;
                    this.wrapTextLines((new StringBuffer()).append(this.selectedItem.name).append("，售价：").append(this.selectedItem.price / 4).toString(), this.tradeInfoRect[2]);
                }

                if (this.tradeIndex >= 2 && this.tradeTopRow < this.shownList.size() - 3) {
                    ++this.tradeTopRow;
                }
            }

            // The quantity popup opens only when something is listed.
            if (isKeyDown(32768) && this.shownList.size() > 0) {
                this.quantityOpen = true;
                this.layoutTextLines((new StringBuffer()).append("获得金钱").append(this.selectedItem.price * this.quantity / 4).toString(), screenWidth - 50);
            }

            if (isKeyDown(524288)) {
                this.descScroll = 0;
                this.state = 1511;
                this.shopMenuOpen = true;
            }
        }

    }

    /**
     * Collects the shop stock in table order: every enemyGroups entry (kind 0) or abilityRefs
     * entry (other kinds) whose id isForSale accepts.
     */
    private Vector buildItemList(int kind) {
        Vector list = new Vector();
        int i;
        if (kind == 0) {
            for(i = 0; i < enemyGroups.length; ++i) {
                if (this.isForSale(enemyGroups[i].id)) {
                    list.addElement(enemyGroups[i]);
                }
            }
        } else {
            for(i = 0; i < abilityRefs.length; ++i) {
                if (this.isForSale(abilityRefs[i].id)) {
                    list.addElement(abilityRefs[i]);
                }
            }
        }

        return list;
    }

    /**
     * This is true exactly when 0 <= id < tradeList.length. The contents of tradeList are never
     * read, but tradeList must be non-null.
     */
    private boolean isForSale(int id) {
        for(int i = 0; i < this.tradeList.length; ++i) {
            if (i == id) {
                return true;
            }
        }

        return false;
    }

    /**
     * While the player has control, moves each monster and starts a battle transition when a
     * moving monster's 16x16 box meets the player's 12x8 box. The monster then stops moving, so
     * the contact test no longer passes for it.
     */
    private void updateEnemies() {
        if (playerControl) {
            for(int i = 0; i < monsters.size(); ++i) {
                WanderingMonster monster;
                (monster = (WanderingMonster)monsters.elementAt(i)).update();
                if (monster.moving && rectsOverlap(player.posX - 6, player.posY - 4, 12, 8, monster.posX - 8, monster.posY - 8, 16, 16)) {
                    this.resetScene(3, 2, 50);
                    monster.moving = false;
                }
            }

        }
    }

    private int[] rollEnemyIds() {
        int ownedCount = 0;

        for(int i = 0; i < heroUnlocked.length; ++i) {
            if (heroUnlocked[i] == 1) {
                ++ownedCount;
            }
        }

        int enemyCount;
        // With exactly one hero owned a battle has 1 or 2 enemies; with any other count it has 2
        // or 3.
        if (ownedCount == 1) {
            enemyCount = 1 + Math.abs(random.nextInt() % 2);
        } else {
            enemyCount = 2 + Math.abs(random.nextInt() % 2);
        }

        int[] enemyIds = new int[enemyCount];

        // Every enemy uses the target of the first mission with state 1, or 0 when none is active.
        for(int i = 0; i < enemyIds.length; ++i) {
            int target = 0;

            for(int t = 0; t < tasks.length; ++t) {
                if (tasks[t].state == 1) {
                    target = tasks[t].targetType;
                    break;
                }
            }

            int enemyId = 0;
            // Targets outside 0..24 match no case and leave enemyId at 0.
            switch(target) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                // Bounds are inclusive, so randomInRange(3, 5) gives 3, 4 or 5.
                enemyId = randomInRange(0, 2);
                break;
            case 5:
            case 6:
                enemyId = randomInRange(3, 5);
                break;
            case 7:
            case 8:
                enemyId = randomInRange(6, 10);
                break;
            case 9:
            case 10:
                enemyId = randomInRange(10, 13);
                break;
            case 11:
            case 12:
                enemyId = randomInRange(14, 17);
                break;
            case 13:
            case 14:
                enemyId = randomInRange(18, 21);
                break;
            case 15:
            case 16:
                enemyId = randomInRange(22, 25);
                break;
            case 17:
            case 18:
                enemyId = randomInRange(26, 29);
                break;
            case 19:
            case 20:
                enemyId = randomInRange(30, 34);
                break;
            case 21:
            case 22:
                enemyId = randomInRange(34, 38);
                break;
            case 23:
            case 24:
                enemyId = randomInRange(39, 53);
            }

            enemyIds[i] = enemyId;
        }

        return enemyIds;
    }

    /**
     * nextInt() % n lies in -(n - 1)..n - 1, and Math.abs folds that into 0..n - 1. With min 3 and
     * max 5 this gives 3 plus 0, 1 or 2.
     */
    private static int randomInRange(int min, int max) {
        return min + Math.abs(random.nextInt() % (max - min + 1));
    }

    /**
     * Two passes: count the unlocked heroes, then fill in their indices in order. Flags 1, 0, 1
     * give [0, 2].
     */
    private static int[] getOwnedIndices() {
        int count = 0;

        int i;
        for(i = 0; i < heroUnlocked.length; ++i) {
            if (heroUnlocked[i] == 1) {
                ++count;
            }
        }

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

    /**
     * Opens a conversation. Portraits stop, the pose decides which slot holds the speaker's Panel
     * and where the name bar goes, the player stops, and keys are cleared so the press that
     * started the talk does not also act in it. The text is wrapped 10 px narrower than the
     * screen.
     */
    public final void startTalk(String text) {
        int speaker = this.currentSpeaker;
        int pose = this.speakerPose;

        for(int i = 0; i < portraits.length; ++i) {
            if (portraits[i] != null) {
                portraits[i].stop();
            }
        }

        // Only one panel slot is kept: poses up to 4 use slot 0 and later poses use slot 1. An
        // existing panel is reused only when its speaker already matches.
        if (pose <= 4) {
            nameBarSide = 1;
            if (portraits[1] != null) {
                portraits[1].release();
                portraits[1] = null;
            }

            if (portraits[0] != null) {
                if (portraits[0].speaker != speaker) {
                    portraits[0].release();
                    portraits[0] = new Panel(speaker, pose);
                }
            } else {
                portraits[0] = new Panel(speaker, pose);
            }
        } else {
            nameBarSide = 0;
            if (portraits[0] != null) {
                portraits[0].release();
                portraits[0] = null;
            }

            if (portraits[1] != null) {
                if (portraits[1].speaker != speaker) {
                    portraits[1].release();
                    portraits[1] = new Panel(speaker, pose);
                }
            } else {
                portraits[1] = new Panel(speaker, pose);
            }
        }

        if (player != null) {
            player.stopMoving();
        }

        clearKeys();
        layoutTextPages(text, screenWidth - 10);
        this.talking = true;
    }

    /**
     * Releases and empties both portrait slots; slots that are already empty are skipped.
     */
    public final void releasePortraits() {
        for(int i = 0; this.portraits != null && i < this.portraits.length; ++i) {
            if (this.portraits[i] != null) {
                this.portraits[i].release();
                this.portraits[i] = null;
            }
        }

    }

    /**
     * Shifts every actor after the first by delta on one axis (0 means x) and keeps pixelX or
     * pixelY equal to the new position. Actors with index -1, which addSprite creates, stay where
     * they are.
     */
    private static void scrollSprites(int axis, int delta) {
        for(int i = 1; i < actors.size(); ++i) {
            Actor actor;
            if ((actor = (Actor)actors.elementAt(i)).index != -1) {
                if (axis == 0) {
                    actor.posX += delta;
                    actor.pixelX = actor.posX;
                } else {
                    actor.posY += delta;
                    actor.pixelY = actor.posY;
                }
            }
        }

    }

    /**
     * Resets the clip to the full screen and fills it black.
     */
    private static void clearScreen(int unused, Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * One-time setup. Loads the shared images, the splash images and every data table, builds the
     * script interpreter and the skill lists, reads the slot summary and prepares the intro music.
     * It then enters the splash (state 38) and starts the game thread last, so the first tick sees
     * everything loaded. An image failure is printed, and the images after it in the try block are
     * not loaded.
     */
    public final void initialize(int mode, GameMIDlet owner) {
        this.lastFpsTime = System.currentTimeMillis();
        keyLayout = 0;
        this.state = 101;
        midlet = owner;
        textRenderer = new BitmapFontRenderer();

        try {
            textBoxImage = Image.createImage("/bk_04.png");
            nameBarImage = Image.createImage("/bk_08.png");
            digitImage = Image.createImage("/number_01.png");
            selectIcon = Image.createImage("/select_ico.png");
            panelImage = Image.createImage("/bk_01.png");
            buttonImages = new Image[3];
            buttonImages[0] = Image.createImage("/bk_05.png");
            buttonImages[1] = Image.createImage("/bk_06.png");
            buttonImages[2] = Image.createImage("/btn_036.png");
            iconImage = Image.createImage("/item_ico.png");
            barImages = new Image[2];
            barImages[0] = Image.createImage("/btn_01.png");
            barImages[1] = Image.createImage("/btn_03.png");
            portraitImages = new Image[3];

            for(int i = 0; i < portraitImages.length; ++i) {
                portraitImages[i] = Image.createImage((new StringBuffer()).append("/uitou").append(i).append(".png").toString());
            }

            Image.createImage("/jbt.png");

            if (backImage == null) {
                backImage = Image.createImage("/CG1-2.png");
            }

            transitionImage = Image.createImage("/KJ05.png");
            loadImages();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        // Data tables load after the images, and before ScInterpreter is created and the cardLists
        // skill lists are filled.
        loadTextEntries();
        loadMissions();
        loadDoorTypes();
        loadTables();
        loadTreasures();
        sceneManager = new ScInterpreter(this);
        Panel.loadPortraits();

        for(int i = 0; i < cardLists.length; ++i) {
            for(int j = 0; j < cardLists[i].length; ++j) {
                cardLists[i][j] = ItemEntry.filterSkills(i, j);
            }
        }

        loadSlotInfo(false);
        playIntroMusic(5);
        state = 38;
        new Thread(this).start();
    }

  /**
   * One tick of map play (state 1511). Only one of talk, background hold, letterbox motion, camera
   * pan or player input runs per tick, in that priority. Then the player, monsters, tasks,
   * pickups, collision, followers, actors, scrolling, map events, scripts, signs and shake update
   * in that fixed order.
   */
  private void update()
  {
    if(talking)
    {
      // 翻页键: 先显示整页文字, 已显示完则翻到下一页
      if(isKeyDown(32768))
      {
        int pageLength = 0;
        int lastLine;
        if((lastLine = (currentPage << 1) + 2) > lines.size())
        {
          lastLine = lines.size();
        }
        for(int line = currentPage << 1; line < lastLine; line++)
        {
          pageLength += ((String)lines.elementAt(line)).length();
        }
        // Select while the page is still typing fills it at once (pageLength + 1, so drawTalk
        // takes the full-line branch). Select on a complete page turns it, and past the last page
        // the talk ends.
        if(revealedChars < pageLength)
        {
          revealedChars = pageLength + 1;
        } else if(revealedChars > pageLength)
        {
          currentPage++;
          revealedChars = 0;
          if(currentPage >= pageCount)
          {
            talking = false;
          }
        }
      }
      // Back ends the talk at once, whatever the page.
      if(isKeyDown(524288))
      {
        talking = false;
        revealedChars = 0;
      }
      int progress = revealedChars;
      int pageLength = 0;
      int lastLine;
      if((lastLine = (currentPage << 1) + 2) > lines.size())
      {
        lastLine = lines.size();
      }
      for(int line = currentPage << 1; line < lastLine; line++)
      {
        pageLength += ((String)lines.elementAt(line)).length();
      }
      // Once the page is complete the speaking portrait stops, so it animates only while text is
      // typing.
      if(progress > pageLength)
      {
        for(int index = 0; index < portraits.length; index++)
        {
          if(portraits[index] != null && portraits[index].speaker == currentSpeaker)
          {
            portraits[index].stop();
          }
        }
      }
      for(int index = 0; index < 2; index++)
      {
        if(portraits[index] != null)
        {
          Panel portrait = portraits[index];
          if(!Panel.names[portrait.speaker].equals(""))
          {
            portrait.animation.update();
            if(portrait.idle)
            {
              portrait.animation.reset();
            }
            if(portrait.animation.isFinished())
            {
              portrait.animation.reset();
            }
          }
        }
      }
    } else if(backgroundLoaded)
    {
      // Background hold: after 51 ticks the picture is dropped and play resumes.
      fadeTicks++;
      if(fadeTicks > 50)
      {
        fadeTicks = 0;
        backgroundLoaded = false;
        pictureImage = null;
      }
    } else if(barsMoving)
    {
      // The animation ends only when barHeight lands exactly on the target, so the distance must
      // be a multiple of barStep.
      if(barHeight == barTargets[1])
      {
        barsMoving = false;
        // After this, barTarget refers to the same array as barTargets.
        barTarget = barTargets;
      } else if(barsShrinking)
      {
        barHeight -= barStep;
      } else
      {
        barHeight += barStep;
      }
    } else if(cameraMoving)
    {
      // 镜头以定点数(×1000)逐步逼近目标
      camera.stepY = (cameraTargetY * 1000 - camera.worldY) / 20;
      camera.stepX = (cameraTargetX * 1000 - camera.worldX) / 20;
      camera.worldX = camera.worldX + camera.stepX;
      camera.worldY = camera.worldY + camera.stepY;
      camera.posX = camera.worldX / 1000;
      camera.posY = camera.worldY / 1000;
      // The pan ends once the camera is within 16 px on both axes, and the camera then snaps to
      // the target. About 5% of the remaining distance is covered per tick, so a 400 px pan takes
      // roughly 63 ticks.
      if(camera.posX > cameraTargetX - 16 && camera.posX < cameraTargetX + 16 && camera.posY > cameraTargetY - 16 && camera.posY < cameraTargetY + 16)
      {
        cameraMoving = false;
        camera.posX = cameraTargetX;
        camera.posY = cameraTargetY;
      }
      // Scrolling follows the camera only when the map is wider than the screen. The offset is
      // kept within 0 to mapWidth - screenWidth.
      if(TileMap.columns * TileMap.tileWidth > screenWidth)
      {
        if(camera.getPosX() - scrollX < screenWidth / 2 && camera.stepX < 0)
        {
          prevScrollX = scrollX;
          scrollX += camera.stepX / 1000;
          prevScrollY = scrollY;
          if(scrollX <= 0)
          {
            scrollX = 0;
          }
          map.refreshView();
        }
        if(camera.getPosX() - scrollX > screenWidth / 2 && camera.stepX > 0)
        {
          prevScrollX = scrollX;
          scrollX += camera.stepX / 1000;
          prevScrollY = scrollY;
          if(scrollX >= TileMap.columns * TileMap.tileWidth - screenWidth)
          {
            scrollX = TileMap.columns * TileMap.tileWidth - screenWidth;
          }
          map.refreshView();
        }
      }
      if(TileMap.rows * TileMap.tileHeight > screenHeight)
      {
        if(camera.getPosY() - scrollY < screenHeight / 2 && camera.stepY < 0)
        {
          prevScrollY = scrollY;
          scrollY += camera.stepY / 1000;
          prevScrollX = scrollX;
          if(scrollY <= 0)
          {
            scrollY = 0;
          }
          map.refreshView();
        }
        if(camera.getPosY() - scrollY > screenHeight / 2 && camera.stepY > 0)
        {
          prevScrollY = scrollY;
          scrollY += camera.stepY / 1000;
          prevScrollX = scrollX;
          if(scrollY >= TileMap.rows * TileMap.tileHeight - screenHeight)
          {
            scrollY = TileMap.rows * TileMap.tileHeight - screenHeight;
          }
          map.refreshView();
        }
      }
      // During a pan every actor, the player included, keeps updating.
      for(int index = 0; index < actors.size(); index++)
      {
        Actor actor = (Actor)actors.elementAt(index);
        actor.update();
      }
    } else if(playerControl)
    {
      // Free movement (moveMode 1): each held direction sets velocity on its axis and zeroes the
      // other. The tests run up, down, left, right, so the last one held wins; up plus left moves
      // left. A release on the same tick zeroes the matching axis.
      if(player.moveMode == 1)
      {
        if(isKeyHeld(2048))
        {
          player.velocityX = 0;
          player.velocityY = -player.speed;
          player.facing = 1;
        }
        if(isKeyUp(2048))
        {
          player.velocityY = 0;
        }
        if(isKeyHeld(4096))
        {
          player.velocityX = 0;
          player.velocityY = player.speed;
          player.facing = 2;
        }
        if(isKeyUp(4096))
        {
          player.velocityY = 0;
        }
        if(isKeyHeld(8192))
        {
          player.velocityY = 0;
          player.velocityX = -player.speed;
          player.facing = 3;
        }
        if(isKeyUp(8192))
        {
          player.velocityX = 0;
        }
        if(isKeyHeld(16384))
        {
          player.velocityY = 0;
          player.velocityX = player.speed;
          player.facing = 4;
        }
        if(isKeyUp(16384))
        {
          player.velocityX = 0;
        }
        if(isKeyDown(32768))
        {
          // 与身边的角色对话
          for(int index = 1; index < actors.size(); index++)
          {
            Actor actor = (Actor)actors.elementAt(index);
            int playerLeft = player.posX - player.clipWidth / 2;
            int playerTop = player.posY - player.clipHeight / 2;
            int playerWidth = player.clipWidth;
            int playerHeight = player.clipHeight;
            int actorLeft = actor.posX - 24;
            int actorTop = actor.posY - 24;
            // The player's clip box must overlap a 48x48 area centred on a visible actor. Then the
            // first type-2 event bound to that actor's id starts its script, so several nearby
            // actors can each start one.
            if(rectsOverlap(playerLeft, playerTop, playerWidth, playerHeight, actorLeft, actorTop, 48, 48) && actor.visible)
            {
              for(int eventIndex = 0; eventIndex < map.events.size(); eventIndex++)
              {
                MapEvent event;
                if((event = (MapEvent)map.events.elementAt(eventIndex)).type == 2 && event.actor.id == actor.id)
                {
                  Script script = ScInterpreter.loadScript(event.script, event.actor, false);
                  ScInterpreter.startScript(script);
                  break;
                }
              }
            }
          }
          // 拾取身边的宝物
          for(int index = 0; index < pickups.size(); index++)
          {
            Pickup pickup;
            if((pickup = (Pickup)pickups.elementAt(index)).visible && !pickup.collected)
            {
              int playerLeft = player.posX - 6;
              int playerTop = player.posY - 4;
              int pickupLeft = pickup.posX - 24;
              int pickupTop = pickup.posY - 24;
              // Each overlapping, uncollected pickup opens its treasure, adds its contents and
              // gold, shows the list as a modal notice and is marked collected.
              if(rectsOverlap(playerLeft, playerTop, 12, 8, pickupLeft, pickupTop, 48, 48))
              {
                treasures[pickup.itemIndex].opened = true;
                StringBuffer stringBuffer = new StringBuffer();
                for(int effectIndex = 0; effectIndex < treasures[pickup.itemIndex].contents.length; effectIndex++)
                {
                  // Kind 0 draws from enemyGroups and kind 1 from abilityRefs. Each adds a random
                  // quantity within minCount..maxCount and appends a "name x n|" line, where "|"
                  // separates dialog lines.
                  if(treasures[pickup.itemIndex].contents[effectIndex].kind == 0)
                  {
                    int quantity = randomInRange(treasures[pickup.itemIndex].contents[effectIndex].minCount, treasures[pickup.itemIndex].contents[effectIndex].maxCount);
                    for(int count = 0; count < quantity; count++)
                    {
                      inventory.add(enemyGroups[treasures[pickup.itemIndex].contents[effectIndex].index]);
                    }
                    stringBuffer.append(new String(enemyGroups[treasures[pickup.itemIndex].contents[effectIndex].index].name + " x " + quantity + "|"));
                  } else if(treasures[pickup.itemIndex].contents[effectIndex].kind == 1)
                  {
                    int quantity = randomInRange(treasures[pickup.itemIndex].contents[effectIndex].minCount, treasures[pickup.itemIndex].contents[effectIndex].maxCount);
                    for(int count = 0; count < quantity; count++)
                    {
                      inventory.add(abilityRefs[treasures[pickup.itemIndex].contents[effectIndex].index]);
                    }
                    stringBuffer.append(new String(abilityRefs[treasures[pickup.itemIndex].contents[effectIndex].index].name + " x " + quantity + "|"));
                  }
                }
                if(treasures[pickup.itemIndex].money != 0)
                {
                  Hero.gold += treasures[pickup.itemIndex].money;
                  stringBuffer.append(new String("金钱：" + treasures[pickup.itemIndex].money));
                }
                showDialog(stringBuffer.toString(), 0, 0, 0, true);
                pickup.collected = true;
                pickup.animState = 1;
              }
            }
          }
        }
        // The confirm soft key opens the in-game menu on the hero tab, with focus on the tab
        // column, and stops the player.
        if(isKeyDown(262144))
        {
          state = 104;
          selectedHero = 0;
          buttonSelected = 0;
          menuFocus = 0;
          clearKeys();
          if(player != null)
          {
            player.stopMoving();
          }
        }
        // Bit 8, from numeric key 7, shows the active mission as a notice.
        if(isKeyDown(256))
        {
          showDialog(currentTaskText(), 0, 0, 0, true);
        }
        // action is 0 with no velocity and 1 otherwise.
        if(player.velocityX == 0 && player.velocityY == 0)
        {
          player.action = 0;
        } else
        {
          player.action = 1;
        }
      }
    } else if(player.moveMode == 1 && player.path != null)
    {
      if(player != null)
      {
        player.stopMoving();
      }
      clearKeys();
    }
    player.update();
    updateEnemies();
    updateTasks();
    updatePickups();
    // Collision is skipped in moveMode 12, the mode that hasScriptedWalk looks for.
    if(player.moveMode != 12)
    {
      // A move that would push the 16x16 box past a map edge is undone.
      if(player.posY - 8 >= 0 && player.posY + 8 <= TileMap.getPixelHeight())
      {
        if(player.posX - 8 >= 0 && player.posX + 8 <= TileMap.getPixelWidth())
        {
          // 角色碰撞框四个角所在的图块
          int rightCol = (player.posX + 6) / 16;
          int bottomRow = (player.posY + 4) / 16;
          int rightCol2 = (player.posX + 6) / 16;
          int topRow = (player.posY - 4) / 16;
          int leftCol = (player.posX - 6) / 16;
          int bottomRow2 = (player.posY + 4) / 16;
          int leftCol2 = (player.posX - 6) / 16;
          int topRow2 = (player.posY - 4) / 16;
          if(map.isBlocked(rightCol, bottomRow) || map.isBlocked(rightCol2, topRow) || map.isBlocked(leftCol, bottomRow2) || map.isBlocked(leftCol2, topRow2))
          {
            player.revertStep();
            // 撞到拐角时沿墙滑动
            if(player.velocityX == 0)
            {
              // Moving up into a block: if the top-left corner is free the player shifts 2 px
              // left, otherwise if the top-right is free 2 px right. The other directions use
              // their leading corners the same way. Actors with a map index shift by the same 2
              // px.
              if(player.velocityY < 0)
              {
                if(!map.isBlocked(leftCol2, topRow2))
                {
                  player.posX -= 2;
                  player.shiftTrail(0, -2);
                  player.prevX = player.posX;
                  scrollSprites(0, -2);
                } else if(!map.isBlocked(rightCol2, topRow))
                {
                  player.posX += 2;
                  player.shiftTrail(0, 2);
                  player.prevX = player.posX;
                  scrollSprites(0, 2);
                }
              } else if(player.velocityY > 0)
              {
                if(!map.isBlocked(leftCol, bottomRow2))
                {
                  player.posX -= 2;
                  player.shiftTrail(0, -2);
                  player.prevX = player.posX;
                  scrollSprites(0, -2);
                } else if(!map.isBlocked(rightCol, bottomRow))
                {
                  player.posX += 2;
                  player.shiftTrail(0, 2);
                  player.prevX = player.posX;
                  scrollSprites(0, 2);
                }
              }
            } else if(player.velocityY == 0)
            {
              if(player.velocityX < 0)
              {
                if(!map.isBlocked(leftCol2, topRow2))
                {
                  player.posY -= 2;
                  player.shiftTrail(1, -2);
                  player.prevY = player.posY;
                  scrollSprites(1, -2);
                } else if(!map.isBlocked(leftCol, bottomRow2))
                {
                  player.posY += 2;
                  player.shiftTrail(1, 2);
                  player.prevY = player.posY;
                  scrollSprites(1, 2);
                }
              } else if(player.velocityX > 0)
              {
                if(!map.isBlocked(rightCol2, topRow))
                {
                  player.posY -= 2;
                  player.shiftTrail(1, -2);
                  player.prevY = player.posY;
                  scrollSprites(1, -2);
                } else if(!map.isBlocked(rightCol, bottomRow))
                {
                  player.posY += 2;
                  player.shiftTrail(1, 2);
                  player.prevY = player.posY;
                  scrollSprites(1, 2);
                }
              }
            }
          }
        } else
        {
          player.revertStep();
        }
      } else
      {
        player.revertStep();
      }
    }
    player.recordTrail();
    // Followers (actors with id below 3 and a followTarget) stand still on ticks when the player
    // did not move and call follow on the others.
    if(player.posX == player.prevX && player.posY == player.prevY)
    {
      for(int index = 1; index < actors.size(); index++)
      {
        Actor actor;
        if((actor = (Actor)actors.elementAt(index)).id < 3 && actor.followTarget != -1)
        {
          actor.velocityX = 0;
          actor.velocityY = 0;
          actor.action = 0;
        }
      }
    } else
    {
      for(int index = 1; index < actors.size(); index++)
      {
        Actor actor;
        if((actor = (Actor)actors.elementAt(index)).id < 3 && actor.followTarget != -1)
        {
          actor.follow(player, actor.followTarget);
          actor.action = 1;
        }
      }
    }
    for(int index = 1; index < actors.size(); index++)
    {
      Actor actor = (Actor)actors.elementAt(index);
      actor.update();
    }
    // With no camera lock, the window scrolls by the player's velocity once the player is past the
    // screen centre in the direction of travel, clamped to the map. At scrollX 0, x 130 and
    // velocity 2 on a 240 px screen, scrollX becomes 2.
    if(cameraLocked == 0)
    {
      if(TileMap.columns * TileMap.tileWidth > screenWidth)
      {
        if(player.getPosX() - scrollX < screenWidth / 2 && player.velocityX < 0)
        {
          prevScrollX = scrollX;
          scrollX += player.velocityX;
          prevScrollY = scrollY;
          if(scrollX <= 0)
          {
            scrollX = 0;
          }
          map.refreshView();
        }
        if(player.getPosX() - scrollX > screenWidth / 2 && player.velocityX > 0)
        {
          prevScrollX = scrollX;
          scrollX += player.velocityX;
          prevScrollY = scrollY;
          if(scrollX >= TileMap.columns * TileMap.tileWidth - screenWidth)
          {
            scrollX = TileMap.columns * TileMap.tileWidth - screenWidth;
          }
          map.refreshView();
        }
      }
      if(TileMap.rows * TileMap.tileHeight > screenHeight)
      {
        if(player.getPosY() - scrollY < screenHeight / 2 && player.velocityY < 0)
        {
          prevScrollY = scrollY;
          scrollY += player.velocityY;
          prevScrollX = scrollX;
          if(scrollY <= 0)
          {
            scrollY = 0;
          }
          map.refreshView();
        }
        if(player.getPosY() - scrollY > screenHeight / 2 && player.velocityY > 0)
        {
          prevScrollY = scrollY;
          scrollY += player.velocityY;
          prevScrollX = scrollX;
          if(scrollY >= TileMap.rows * TileMap.tileHeight - screenHeight)
          {
            scrollY = TileMap.rows * TileMap.tileHeight - screenHeight;
          }
          map.refreshView();
        }
      }
    }
    map.update();
    // Map events are tried in order, and the first whose trigger() returns true ends the scan.
    if(playerControl)
    {
      for(int index = 0; index < map.events.size(); index++)
      {
        MapEvent event = (MapEvent)map.events.elementAt(index);
        if(event.trigger())
        {
          break;
        }
      }
    }
    // Scripts run after the events, so a script an event just started runs on the same tick.
    sceneManager.runAll();
    if(returnedToTitle)
    {
      return;
    }
    if(playerControl)
    {
      // Standing on a sign calls showMessage every tick, which keeps the text up while the player
      // stays there.
      for(int index = 0; index < map.signs.length; index++)
      {
        if(rectsOverlap(player.posX - 6, player.posY - 4, 12, 8, map.signs[index].posX - 8, map.signs[index].posY - 8, 16, 16))
        {
          showMessage(map.getText(map.signData[index].textId), map.signData[index].messageType, map.signData[index].messageParam, -1);
        }
      }
    }
    // 屏幕震动
    if(shaking)
    {
      shakeTicks++;
      // The offset changes sign every tick and is 1 or 2 px; axis 0 shakes y and any other axis
      // shakes x.
      if(shakeAxis == 0)
      {
        if(shakeTicks % 2 == 0)
        {
          shakeY = -(1 + Math.abs(random.nextInt() % 2));
        } else
        {
          shakeY = 1 + Math.abs(random.nextInt() % 2);
        }
      } else if(shakeTicks % 2 == 0)
      {
        shakeX = -(1 + Math.abs(random.nextInt() % 2));
      } else
      {
        shakeX = 1 + Math.abs(random.nextInt() % 2);
      }
      shakeTicksLeft--;
      // The shake ends only when the count hits exactly 0, so shakeTicksLeft must start positive.
      if(shakeTicksLeft == 0)
      {
        shakeX = 0;
        shakeY = 0;
        shakeTicks = 0;
        shaking = false;
      }
    }
  }

  /**
   * Advances every pickup once per tick, collected ones included.
   */
  private static void updatePickups()
  {
    for(int index = 0; index < pickups.size(); index++)
    {
      Pickup pickup = (Pickup)pickups.elementAt(index);
      pickup.update();
    }
  }

  /**
   * Returns the last active mission's description after a forced line break, or 无任务 when none is
   * active.
   */
  private static String currentTaskText()
  {
    String currentTask = "无任务";
    for(int index = 0; index < tasks.length; index++)
    {
      if(tasks[index].state == 1)
      {
        currentTask = "当前任务：|" + tasks[index].description;
      }
    }
    return currentTask;
  }

  /**
   * Draws the map frame and its overlays in a fixed order: map layers, the map name label, the
   * left half of selectIcon during play, the shadow buffer, a background picture or black screen,
   * letterbox bars (not over a picture), then the talk layer.
   */
  private void paintHud(Graphics graphics)
  {
    map.drawBackground(graphics);
    map.drawForeground(graphics);
    if(playerControl && player.getPosY() + scrollY + scrollY > 45)
    {
      drawPanel(graphics, screenWidth / 2 - (font.stringWidth(map.name) + 16) / 2, 15, font.stringWidth(map.name) + 16, lineHeight + 5);
      graphics.setColor(16777215);
      graphics.drawString(map.name, screenWidth / 2 - font.stringWidth(map.name) / 2, 19, 0);
    }
    if(state == 1511)
    {
      // Only the left half of selectIcon is drawn.
      drawImageClipped(graphics, selectIcon, 0, 0, selectIcon.getWidth() / 2, selectIcon.getHeight(), 5, screenHeight - selectIcon.getHeight() - 5, 0);
    }
    if(fadeIn)
    {
      for(int col = 0; col < 4; col++)
      {
        for(int row = 0; row < 4; row++)
        {
          graphics.drawRGB(pixelBuffer, 0, 60, col * 60, row * 80, 60, 80, true);
        }
      }
    }
    if(backgroundLoaded)
    {
      graphics.setColor(0);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      graphics.drawImage(pictureImage, 0, 0, 0);
    }
    if(blackScreen)
    {
      graphics.setColor(0);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      graphics.setColor(16777215);
    }
    if(!backgroundLoaded)
    {
      // 上下黑边
      graphics.setColor(0);
      graphics.fillRect(0, 0, screenWidth, barHeight);
      graphics.fillRect(0, screenHeight - barHeight, screenWidth, screenHeight);
    }
    if(talking)
    {
      drawTalk(graphics);
    }
  }

  /**
   * Stops only a started player (state 400, Player.STARTED); a missing or idle player is left
   * alone.
   */
  private void stopMusic()
  {
    try
    {
      if(musicPlayer != null && musicPlayer.getState() == 400)
      {
        musicPlayer.stop();
      }
      return;
    } catch(MediaException e)
    {
      e.printStackTrace();
      return;
    }
  }

  /**
   * Starts the current player from whatever state it is in. 100 (UNREALIZED) and 200 (REALIZED)
   * are brought up first, 300 (PREFETCHED) starts at once, and any other state is left as it is.
   */
  private void playMusic()
  {
    try
    {
      if(musicPlayer == null)
      {
        return;
      }
      switch(musicPlayer.getState())
      {
        case 100:
          musicPlayer.prefetch();
          musicPlayer.realize();
          musicPlayer.start();
          break;
        case 200:
          musicPlayer.prefetch();
          musicPlayer.start();
          break;
        case 300:
          musicPlayer.start();
          return;
        default:
          return;
      }
    } catch(Exception e)
    {
      e.printStackTrace();
    }
  }

	/**
	 * Replaces the music player with one for /track.mid, set to loop without end (-1) from the
	 * start. The stream is closed once the player is prefetched. A failure is printed, and
	 * musicPlayer stays as far as creation got.
	 */
	private void playMusic(int track) {
		stopMusic();
		try {
			if (musicPlayer != null) {
				musicPlayer.stop();
				musicPlayer.close();
				musicPlayer = null;
			}
		} catch (MediaException e) {
			e.printStackTrace();
		}
		if (musicPlayer == null) {
			try {
				musicStream = null;
				musicStream = getClass()
						.getResourceAsStream(new StringBuffer().append("/").append(track).append(".mid").toString());
				musicPlayer = Manager.createPlayer(musicStream, "audio/midi");
				musicPlayer.realize();
				musicPlayer.prefetch();
				musicPlayer.setLoopCount(-1);
				musicPlayer.setMediaTime(0L);
				musicStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Playback starts only when musicOn is set; otherwise the player is left prefetched.
		if (musicOn)
			playMusic();
	}

	/**
	 * Compares centres: the boxes overlap, touching edges included, when the centre distance on
	 * each axis is at most half the summed sizes. A 12x8 box at 94,96 and a 16x16 box at 102,92
	 * have centres 10 px apart against a limit of 14, so they overlap; at 107,92 the gap is 15 and
	 * they do not.
	 */
	private static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		int dx = Math.abs(x1 + w1 / 2 - (x2 + w2 / 2));
		int dy = Math.abs(y1 + h1 / 2 - (y2 + h2 / 2));
		return dx <= (w1 + w2) / 2 && dy <= (h1 + h2) / 2;
	}

	/**
	 * Called when the canvas is hidden. It keeps the current state unless it is already 48, so a
	 * second hide keeps the original, then pauses in state 48 with music stopped and keys cleared.
	 */
	public final void hideNotify() {
		if (state != 48)
			stateBeforeHide = state;
		state = 48;
		stopMusic();
		clearKeys();
		if (player != null)
			player.stopMoving();
	}

	/**
	 * Nothing resumes automatically; state 48 waits for the back key.
	 */
	protected final void showNotify() {
	}

	/**
	 * Records the destination and starts the three-phase change in state 22.
	 */
	public final void changeMap(int mapId, int tileX, int tileY, int extra) {
		this.targetTileX = tileX;
		this.targetTileY = tileY;
		state = 22;
		this.targetMapId = mapId;
	}

	/**
	 * Stores the scripted battle and starts the transition to state 50; updateTransition parses
	 * the list at step 5.
	 */
	public final void startBattle(String battleData, String autoFlag) {
		this.battleData = battleData;
		this.battleAutoFlag = autoFlag;
		battlePending = true;
		resetScene(3, 2, 50);
	}

	public static Sprite getPlayer() {
		return player;
	}

	/**
	 * Each table file opens with a UTF header that is read and discarded, then a count and that
	 * many records. A failure ends the load quietly, leaving the array null or partly filled. Here
	 * each record is three strings.
	 */
	private static void loadTextEntries() {
		try {
			DataInputStream stream;
			(stream = GameUtil.openStream(new StringBuffer().append("/").append(ResourceIds.textFile).append(".bin").toString()))
					.readUTF();
			int count;
			characters = new NamedText[count = stream.readInt()];
			for (int i = 0; i < count; i++)
				characters[i] = new NamedText(stream.readUTF(), stream.readUTF(), stream.readUTF());
			stream.close();
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Same header and count. Each record is 23 fields read in argument order, left to right, so
	 * the file layout must match DoorType's parameter list exactly.
	 */
	private static void loadDoorTypes() {
		try {
			DataInputStream stream;
			(stream = GameUtil.openStream(new StringBuffer().append("/").append(ResourceIds.skillFile).append(".bin").toString()))
					.readUTF();
			int count;
			doorTypes = new DoorType[count = stream.readInt()];
			for (int i = 0; i < count; i++)
				doorTypes[i] = new DoorType(stream.readInt(), stream.readInt(), stream.readUTF(), stream.readUTF(),
						stream.readInt(), stream.readInt(), stream.readInt(), stream.readInt(), stream.readInt(),
						stream.readInt(), stream.readBoolean(), stream.readBoolean(), stream.readInt(), stream.readInt(),
						stream.readInt(), stream.readInt(), stream.readInt(), stream.readInt(), stream.readInt(),
						stream.readInt(), stream.readInt(), stream.readUTF(), stream.readUTF());
			stream.close();
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Per mission: two ints and two strings, then two blocks each of frames and attributes with
	 * signed byte counts, then an effect count with one int read per effect, and a trailing int.
	 */
	private static void loadMissions() {
		try {
			DataInputStream stream;
			(stream = GameUtil.openStream(new StringBuffer().append("/").append(ResourceIds.missionFile).append(".bin").toString()))
					.readUTF();
			int count;
			tasks = new Mission[count = stream.readInt()];
			for (int i = 0; i < count; i++) {
				tasks[i] = new Mission(stream.readInt(), stream.readInt(), stream.readUTF(), stream.readUTF());
				Mission mission = tasks[i];
				mission.mapData = new MapData();
				MapData mapData = mission.mapData;
				byte itemCount = stream.readByte();
				mapData.frames = new Frame[itemCount];
				for (int j = 0; j < itemCount; j++) {
					Frame frame;
					(frame = new Frame()).load(stream);
					mapData.frames[j] = frame;
				}

				byte entryCount = stream.readByte();
				mapData.attributes = new Attribute[entryCount];
				for (int j = 0; j < entryCount; j++) {
					Attribute entry;
					(entry = new Attribute()).load(stream, true);
					mapData.attributes[j] = entry;
				}
				mission.updater = new AttributeUpdater();
				AttributeUpdater updater = mission.updater;
				byte frameCount = stream.readByte();
				updater.frames = new Frame[frameCount];
				for (int j = 0; j < frameCount; j++) {
					Frame frame;
					(frame = new Frame()).load(stream);
					updater.frames[j] = frame;
				}

				byte attributeCount = stream.readByte();
				updater.attributes = new Attribute[attributeCount];
				for (int j = 0; j < attributeCount; j++) {
					Attribute attribute;
					(attribute = new Attribute()).load(stream, true);
					updater.attributes[j] = attribute;
				}

				byte effectCount = stream.readByte();
				updater.effects = new Effect[effectCount];
				for (int j = 0; j < effectCount; j++) {
					Effect effect = new Effect();
					stream.readInt();
					updater.effects[j] = effect;
				}
				stream.readInt();
			}
			stream.close();
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Four sections in one file, each with its own count: NPC types (copied into enemyGroups at
	 * the same index), item types (wrapped as Card in abilityRefs using stats 0, 1, 2, 3, 9 and
	 * 13), skill types and descriptions.
	 */
	private static void loadTables() {
		try {
			DataInputStream stream;
			(stream = GameUtil.openStream(new StringBuffer().append("/").append(ResourceIds.itemFile).append(".bin").toString()))
					.readUTF();
			int count;
			npcTypes = new NpcType[count = stream.readInt()];
			enemyGroups = new EnemyGroup[count];
			for (int i = 0; i < count; i++) {
				npcTypes[i] = new NpcType(i, stream.readUTF(), stream.readUTF(), stream.readInt(), stream.readInt(),
						stream.readInt(), stream.readInt(), stream.readInt(), stream.readInt());
				enemyGroups[i] = new EnemyGroup(i, npcTypes[i].name, npcTypes[i].description, npcTypes[i].hp,
						npcTypes[i].mp, npcTypes[i].attack, npcTypes[i].defense, npcTypes[i].speed);
			}

			int itemTypeCount;
			abilityDefs = new ItemType[itemTypeCount = stream.readInt()];
			abilityRefs = new Card[itemTypeCount];
			for (int i = 0; i < itemTypeCount; i++) {
				abilityDefs[i] = new ItemType(i);
				abilityDefs[i].load(stream);
				abilityRefs[i] = new Card(i, abilityDefs[i].name, abilityDefs[i].description, abilityDefs[i].category,
						abilityDefs[i].price, abilityDefs[i].slot, abilityDefs[i].stats[0], abilityDefs[i].stats[1],
						abilityDefs[i].stats[2], abilityDefs[i].stats[3], abilityDefs[i].stats[9],
						abilityDefs[i].stats[13]);
			}
			int skillTypeCount;
			itemDefs = new SkillType[skillTypeCount = stream.readInt()];
			for (int i = 0; i < skillTypeCount; i++)
				itemDefs[i] = new SkillType(i, stream.readUTF(), stream.readUTF(), stream.readInt());

			int descriptionCount;
			effectDefs = new ItemDescription[descriptionCount = stream.readInt()];
			for (int i = 0; i < descriptionCount; i++)
				effectDefs[i] = new ItemDescription(i, stream.readUTF(), stream.readUTF(), stream.readInt(),
						stream.readInt(), stream.readInt());
			stream.close();
			return;
		} catch (Exception e) {
			return;
		}
	}

	private static void loadTreasures() {
		try {
			DataInputStream stream;
			(stream = GameUtil.openStream(new StringBuffer().append("/").append(ResourceIds.treasureFile).append(".bin").toString()))
					.readUTF();
			treasures = new Treasure[stream.readInt()];
			for (int i = 0; i < treasures.length; i++) {
				treasures[i] = new Treasure();
				treasures[i].load(stream);
			}
			stream.close();
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Reaches one enemy record by skipping those before it. Each skipped record is UTF, UTF, 8
	 * bytes, UTF, a count byte plus 5 bytes per entry, 8 bytes, a count byte plus 6 bytes per
	 * entry, UTF, and 4 bytes per attribute label. Returns null for an index past the count or on
	 * any error.
	 */
	public static EnemyTemplate loadRecord(int index) {
		EnemyTemplate record = null;
		try {
			DataInputStream stream;
			(stream = GameUtil.openStream(new StringBuffer().append("/").append(ResourceIds.enemyFile).append(".bin").toString()))
					.readUTF();
			if (index >= stream.readInt()) {
				return null;
			}
			// skip the records stored before the requested one
			for (int j = 0; j < index; j++) {
				stream.readUTF();
				stream.readUTF();
				stream.skip(8L);
				stream.readUTF();
				stream.skip(stream.readByte() * 5);
				stream.skip(8L);
				stream.skip(stream.readByte() * 6);
				stream.readUTF();
				stream.skip(AttributeNames.attributeLabels.length << 2);
			}
			(record = new EnemyTemplate(index)).load(stream);
			stream.close();
		} catch (Exception e) {
		}
		return record;
	}

	/**
	 * The index is 1-based and capped at the file's maximum. Each earlier record is 4 bytes per
	 * attribute label plus 4, so with 14 labels index 3 skips 2 * 60 = 120 bytes. The result is
	 * null after an IOException.
	 */
	public static CharStats loadPlayer(int playerId, int index) {
		CharStats result = null;
		index--;
		try {
			DataInputStream stream;
			(stream = GameUtil.openStream(new StringBuffer().append("/player").append(playerId).append(".bin").toString()))
					.readUTF();
			String name = stream.readUTF();
			stream.readUTF();
			short maxIndex = stream.readShort();
			if (index > maxIndex) {
				index = maxIndex;
			}
			for (int j = 0; j < index; j++) {
				stream.skip((AttributeNames.attributeLabels.length << 2) + 4);
			}
			(result = new CharStats()).name = name;
			result.read(stream);
			stream.close();
		} catch (IOException e) {
		}
		return result;
	}

	public static Actor findActor(int id) {
		for (int i = 0; i < allSprites.size(); i++) {
			Sprite sprite;
			// Matches on the id field and returns the first sprite found. The match is cast to
			// Actor, so every entry with that id must be an Actor.
			if ((sprite = (Sprite) allSprites.elementAt(i)).id == id) {
				return (Actor) sprite;
			}
		}
		return null;
	}

	public static boolean hasScriptedWalk() {
		for (int i = 0; i < actors.size(); i++) {
			Actor actor;
			// Only actors is searched; a kind of 12 there counts as pending.
			if ((actor = (Actor) actors.elementAt(i)).moveMode == 12) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Disposes the battle. If battleEnded is set, it releases the scene and shows game over;
	 * otherwise it returns to map play, sets each hero with status 0 to status 1 and restarts the
	 * map music.
	 */
	public final void endBattle() {
		battleScreen.dispose();
		if (battleScreen.battleEnded) {
			releaseScene();
			state = 2000;
			playMusic(0);
			if (musicOn)
				playMusic();
		} else {
			state = 1511;
			for (int i = 0; i < heroes.length; i++) {
				if (heroes[i].status == 0) {
					heroes[i].status = 1;
				}
			}
			playMapMusic();
			if (musicOn)
				playMusic();
		}
	}

	public final void loadBackground(String name) {
		// The flag is set before loading, so it stays true even when the image fails to load and
		// pictureImage is left unchanged.
		backgroundLoaded = true;
		try {
			pictureImage = Image.createImage(new StringBuffer().append("/").append(name).append(".png").toString());
			return;
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
	}

	public static void setBlackScreen(boolean black) {
		blackScreen = black;
	}

	public final void moveBars(int[] target) {
		barTargets = target;
		// barsShrinking is true when the new target's second value is not above the current one.
		// barTarget must already be set.
		if (target[1] > barTarget[1])
			barsShrinking = false;
		else
			barsShrinking = true;
		// Bars start from the current target height and move by barStep until barHeight equals
		// target[1]; going from 0 to 40 takes 10 ticks.
		barHeight = barTarget[1];
		barsMoving = true;
	}

	/**
	 * Opens a modal box. Keys are cleared so the press that opened it is not taken as an answer,
	 * the confirm and back actions are recorded, and the text is laid out 50 px narrower than the
	 * screen.
	 */
	public final void showDialog(String text, int phase, int confirm, int action, boolean flag) {
		actionPending = true;
		clearKeys();
		this.confirmCode = confirm;
		this.actionCode = action;
		this.actionPhase = phase;
		layoutTextLines(text, screenWidth - 50);
	}

	/**
	 * A sign's text, shown without stopping the game: update() calls this on every tick the
	 * player stands on the sign, and run() hides the box ten ticks after the last call.
	 */
	private void showMessage(String text, int phase, int confirm, int action) {
		infoVisible = true;
		infoTicks = 10;
		this.confirmCode = confirm;
		this.actionCode = action;
		this.actionPhase = phase;
		layoutTextLines(text, screenWidth - 50);
	}

	/**
	 * Releases every sprite after the first, empties both lists and puts the player back as their
	 * only entry, at index 0.
	 */
	public static void clearActors() {
		for (int i = 1; i < allSprites.size(); i++) {
			((Actor) allSprites.elementAt(i)).releaseAnimation();
		}
		actors.removeAllElements();
		allSprites.removeAllElements();
		actors.addElement(player);
		allSprites.addElement(player);
	}

	/**
	 * True while any Task remains in gameObjects.
	 */
	public static boolean hasTasks() {
		if (gameObjects.size() == 0) {
			return false;
		}
		return true;
	}

	/**
	 * Starts a shake that update() runs for the given number of ticks; axis 0 shakes y, any other
	 * value shakes x.
	 */
	public final void startShake(int ticks, int axis) {
		shaking = true;
		this.shakeTicksLeft = ticks;
		this.shakeAxis = axis;
	}

	/**
	 * Fills the shared 60x80 buffer with ARGB 0x66FFFF00 for mode 0, or 0x88000000 otherwise.
	 * shown controls whether paintHud draws the buffer over the map.
	 */
	public final void fillShadow(boolean shown, int mode) {
		fadeIn = shown;
		if (mode == 0) {
			for (int i = 0; i < pixelBuffer.length; i++) {
				pixelBuffer[i] = 0x66FFFF00;
			}
		} else {
			for (int i = 0; i < pixelBuffer.length; i++) {
				pixelBuffer[i] = 0x88000000;
			}
		}
	}

	/**
	 * Enters the shop with the given stock and kind. The list cursor and scroll start at the top,
	 * and the buy/sell/leave choice starts at buy.
	 */
	public final void openShop(int kind, int[] stock) {
		state = 49;
		tradeKind = kind;
		this.tradeList = stock;
		shopIndex = 0;
		tradeIndex = 0;
		tradeTopRow = 0;
	}

	/**
	 * Splash and end-screen images. frameImages holds logo0 to logo5 at 0..5 and two more at 6 and
	 * 7, the indices frameTable refers to.
	 */
	private void loadImages() {
		try {
			logoImage = Image.createImage("/gameLogo.png");
			secondLogoImage = Image.createImage("/logo2.png");
			soundAskImage = Image.createImage("/soundAsk.png");
			splashBackground = Image.createImage("/bg1.png");
			frameImages = new Image[8];
			for (int i = 0; i <= 5; i++) {
				frameImages[i] = Image.createImage(new StringBuffer().append("/logo").append(i).append(".png").toString());
			}
			frameImages[6] = Image.createImage("/logo51.png");
			frameImages[7] = Image.createImage("/logo52.png");
			lastImage = Image.createImage("/last.png");
			overlayImage = Image.createImage("/SPmessage.png");
			return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	private void releaseImages() {
		logoImage = secondLogoImage = soundAskImage = splashBackground = null;
		// Only the four images and the button array are cleared here; lastImage and overlayImage keep
		// their references.
		frameImages = new Image[8];
		for (int i = 0; i <= 5; i++)
			frameImages[i] = null;
		frameImages[6] = null;
		frameImages[7] = null;
	}

	/**
	 * Creates the intro player only when no player exists yet. It plays once (loop count 1) and is
	 * started later through playMusic().
	 */
	private void playIntroMusic(int track) {
		if (musicPlayer != null) {
			return;
		}
		try {
			musicStream = null;
			musicStream = getClass().getResourceAsStream(new StringBuffer().append("/").append(5).append(".mid").toString());
			musicPlayer = Manager.createPlayer(musicStream, "audio/midi");
			musicPlayer.realize();
			musicPlayer.prefetch();
			musicPlayer.setLoopCount(1);
			musicPlayer.setMediaTime(0L);
			musicStream.close();
			return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}
}
