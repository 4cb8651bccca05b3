package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import mee.GameMIDlet;

/**
 * Full-screen Canvas that holds the game's shared state (much of it static) and takes key input.
 * It implements Runnable, so a thread can drive it.
 */
public final class GameScreen extends Canvas implements Runnable {
	private static GameMIDlet midlet;

	private static long startTime;
	private boolean paused = false;
	private boolean active = true;
	public static int screenWidth = 240;
	public static int screenHeight = 320;
	public static final Font font = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_SMALL);

	/**
	 * Row pitch for text: the small system font's height plus 2 pixels of spacing.
	 */
	public static final int lineHeight = 2 + font.getHeight();
	/**
	 * Width of one full-width CJK glyph, used as the width of a single text cell.
	 */
	public static final int charWidth = font.stringWidth("田");
	private static int frameRate = 10;

	/**
	 * Worked once, when the class loads: 1000 / 10 = 100 ms per frame. A later change to frameRate
	 * does not update it, and a frameRate of 0 would throw ArithmeticException while the class
	 * loads.
	 */
	private static int frameDelay = 1000 / frameRate;

	// key state bit masks
	private static int hitCount = 0;
	/**
	 * keyPressed only ever sets bits here; nothing in this class clears them.
	 */
	private static int keyEventsNow = 0;
	/**
	 * keyReleased only ever sets bits here; nothing in this class clears them.
	 */
	private static int clickEventsPrev = 0;
	private static int clickCount = 0;
	private static int keyEventsPrev2 = 0;
	private static int keyEventsPrev = 0;

	private static int itemColumns = 2;

	public int state;

	/**
	 * Starts at 2 + 99 = 101.
	 */
	private int cursorX = 2 + 99;
	private int menuCount = 3;

	public static int actionCode2 = 0;
	public static int coins = 0;
	public static int scrollX = 0;
	public static int animCounter = 0;
	public static int counter = 0;
	public static int delayTimer = 0;
	private static boolean hasSave = false;
	static Random random = new Random();

	private int frameCount = 0;
	private long lastFpsTime = 0;

	private boolean[] flags = new boolean[3];

	private String[] labels = new String[3];
	static int barOffset2 = 70 + 0;

	private int selectedIndex;

	public boolean loading = false;
	private int[] buttonBounds = { 75, 275, 90, 25 };
	private String[] menuItems = { "游戏开始", "继续游戏", "更多游戏", "音乐", "帮助", "游戏相关",
			"退出游戏" };
	private int blinkTimer = 100;
	private int blinkIndex = 0;
	private int menuIndex;
	private static String[] endMessages = { "主角挂了", "游戏结束" };

	private int idleTimer = 50;

	private String[] infoTexts = { "操作说明||左软键：确定/菜单|右软键：返回|导航键或数字键2/8/4/6：上/下/左/右移动|导航中键或数字键5：确定|数字键7：查看任务",

			"关于||示例发行|服务商|客服电话：|4000000000|客服邮箱：|service@publisher.example|示例开发商为异域苗疆传说游戏的软件著作权人。示例开发商授权示例发行服务商在中国大陆从事本游戏的商业运营。示例发行服务商同时负责处理本游戏运营的相关客户服务及技术支持。|",

	};

	/**
	 * Built from the screen size when the object is created: {10, 5, 220, 290} at 240x320.
	 * Changing screenWidth or screenHeight afterwards does not resize it, dialogRect or
	 * messageRect.
	 */
	private int[] buttonPositions2 = { 10, 5, screenWidth - 20, screenHeight - 30 };
	/**
	 * Takes the top edge of buttonPositions2, which is 5.
	 */
	private int cameraOffset = buttonPositions2[1];

	private int textOffset = 0;
	private int textColor = 0xFFFFFF;
	private int textLine = 0;
	private int textLineCount;

	private int[] popupRect = { 18, 41, 140, 98 };
	private int[][] popupPositions = { { 28, 49 }, { 28, 77 }, { 28, 105 } };
	private int popupIndex;

	/**
	 * The width is screenWidth - 50, so 190 at the default width of 240.
	 */
	private int[] dialogRect = { 25, 126, screenWidth - 50, 90 };
	private int dialogRows = 3;
	/**
	 * At 240x320 this is {20, 80, 200, 160}.
	 */
	private int[] messageRect = { 20, 80, screenWidth - 40, screenHeight - 160 };
	private int messageIndex;
	private boolean messageShown = false;

	private int waitTicks = 10;
	private int holdTicks = 10;
	private int stepTicks = 10;
	private int tickCount = 0;
	private boolean waiting = false;
	private boolean locked = false;
	private boolean skipping = false;
	public boolean busy = false;
	private boolean shopOpen = false;
	private boolean canBuy = true;
	private int shopIndex = 0;

	private int[] shopRect = { 38, 41, 100, 98 };
	private int[][] shopPositions = { { 46, 49 }, { 46, 77 }, { 46, 105 } };
	private String[] shopLabels = { "购买", "出售", "取消" };

	private int tradeCount = 1;
	private int[] tradeList;
	private int[] tradeRect = { 10, 16, 155, 90 };
	private int[][] tradePositions = { { 20, 21 }, { 20, 49 }, { 20, 77 } };
	private int[] tradeButtonSize = { 120, 24 };
	private int[] tradeScrollBar = { 149, 21, 6, 79 };
	private int[] tradeInfoRect = { 9, 116, 159, 59 };
	private int tradeCursor = 0;
	private int tradeRows = 3;
	private int tradeScroll = 0;

	private int[] moneyRect = { 130, 8, 40, 22 };

	private int[] saveRect = { 10, 16, 116, 170 };
	private int[] saveListRect = { 15, 46, 106, 136 };
	private int[][] saveTabPositions = { { 24, 21 }, { 73, 21 } };
	private int[][] saveSlotPositions = { { 18, 60 }, { 18, 97 }, { 18, 134 } };
	private int[] saveSlotSize = { 96, 24 };
	private int saveTab = 0;
	private int saveSlot = 0;

	private String[] mainButtonLabels = { "存储", "读取" };

	private int saveMode;

	private int[][] systemPositions = { { 25, 45 }, { 25, 79 }, { 25, 113 } };
	private int[] systemButtonSize = { 84, 24 };
	private int systemIndex = 0;

	private String[] mainMenuTitles = { "主选单", "音乐", "帮助" };

	private String[] onOffLabels = { "开启", "关闭" };

	private int optionSelected = 0;

	private boolean isMusicOn = false;

	private int[] helpBox = { 10, 10, 116, 184 };

	private String[] storyLines = { "蛊灾袭来", "母女情深", "愤怒", "十七年后", "开始历练", "收复蛊蝶",
			"收复蛊蛇", "回家", "下定决心", "回凤寨", " 纳家姐妹", "回凤寨", "寻找纳疆", "收复蛊虫",
			"收复蛊树", "墨云岭", "客栈", "出去看看", "幽虫谷", "潭水解蛊", "回到客栈", "敌人出现",
			"营救纳疆", "寻找教主", "真相大白" };

	private String currentTitle;

	private int[] menuRect = { 10, 16, 116, 120 };

	private int[] menuLabelRect = { 15, 46, 106, 86 };

	private int[][] menuButtonPositions = { { 24, 21 }, { 73, 21 } };

	private int[][] menuItemPositions = { { 19, 50 }, { 19, 77 }, { 19, 104 } };

	private int[] menuSizeRect = { 84, 24 };

	private int[] listRect = { 109, 51, 5, 76 };

	private String[] tabLabels = { "装备", "药品" };
	private int tabIndex = 0;
	private int itemCursor = 0;
	private int itemScroll = 0;
	private int tabCount = 3;
	private boolean inItemMenu = false;

	private String[] actionLabels = { "使用", "返回" };

	private int actionIndex = 0;

	private boolean actionOpen = false;

	private int actionScroll = 0;

	private Vector heroNames;

	private InventoryItem selectedInventoryItem;

	private Vector taskList;

	private int[] cardBounds = { 2 * 5, 16, 19, 120 };

	private int[][] iconPositions = { { 30, 16 }, { 30, 41 }, { 30, 66 }, { 30, 91 }, { 30, 116 } };

	private int[] iconSize = { 72, 24 };

	private int[] layoutValues = { 9, 141, 158, 59 };

	private int flashTimer2 = 0;

	private int[] mapBox = { 2 * 5, 16, 116, 123 };

	private int[][] mapCellPositions = { { 16, 22 }, { 16, 50 }, { 16, 78 }, { 16, 106 } };

	private int[] infoBox = { 96, 24 };

	private int detailCursor = 0;

	private int infoCols = 4;

	private int detailScroll = 0;

	private int[] bagBox = { 115, 22, 5, 108 };

	private boolean bagOpen = false;

	private String[] equipActionLabels = { "更换", "卸下", "返回" };

	private int cursor = 0;

	private int[] equipBox = { 10, 16, 55, 97 };

	private int[] nameBox = { 79, 18 };

	private int[][] infoRows = { { 65, 38 }, { 65, 59 }, { 65, 88 }, { 7, 121 }, { 68, 121 }, { 7, 146 },
			{ 68, 146 }, { 7, 171 } };

	private String[] infoLabels = { "等级", "生命", "法力", "攻击", "暴击", "防御", "躲闪", "经验" };

	private int alpha = 0;

	private String[] buttonLabels2 = { "人物", "装备", "道具", "任务", "系统", "存档" };

	private int[] categoryBox = { 71, 111, 96, 24 };

	private static int[] dialogBox = { 32, 50, 176, 208 };

	private int buttonSelected = 0;

	private static int[] pixelBuffer = new int[4800];

	private boolean isLoading = false;
	private int animFrame = 0;
	private int loadProgress = 0;

	private Vector lines = new Vector();

	private int lineCount = 0;
	private int currentPage = 0;

	private int linesPerPage = 2;

	private char[] textChars;
	private int charIndex = 0;

	private int bubbleColor = 0xFFFFFF;

	private int boxX;
	private int boxY;

	private int boxWidth;
	private int boxHeight;

	private Vector dialogList;
	private char[][] dialogLines;

	private int animStep = 0;

	private boolean hasImage = false;

	private int animMode = 0;

	private Vector sceneQueue = new Vector();

	private int effectIndex = 0;

	private int effectTimer = 0;

	private int effectX;

	private int effectY;

	private static Sprite camera;

	public boolean cameraMoving = false;

	private int cameraTargetX;
	private int cameraTargetY;
	private int cameraLocked;

	private static Vector activeMaps = new Vector();

	static Vector soundQueue = new Vector();
	static Vector activeSounds = new Vector();

	private Item2 selectedItem;

	private boolean buying = false;

	private int quantity = 0;

	public int currentLayer;
	public int level;

	private Companion[] companions = new Companion[2];

	private int activeLayer = 0;

	private static boolean isTransitioning = false;

	private int shakeTicks = 0;
	public static Player2 player;
	public static int[] heroUnlocked = new int[3];

	public static SaveData[] heroes = new SaveData[3];
	public static ArchiveItem[][] archiveGrid = new ArchiveItem[3][5];
	public static Vector[][] cardLists = new Vector[3][2];
	public static Profile map;
	public static Vector gameObjects = new Vector();
	private Vector removeList = new Vector();
	public static Vector itemList = new Vector();
	Scene scene;

	private int introTimer = 20;
	private int introFrame = 0;
	private MapLoader cameraController;
	public static World mapRenderer;
	private Image bgImage;
	private Image backgroundImage;
	private AnimationPlayer hudPanel;
	private Image bgImage8 = null;
	private Image backImage;
	private Image bgImage4;
	private static Image digitImage;
	private Image bgImage2;
	private Image[] buttonImages;
	private Image iconImage;
	Image[] effectImages;
	private Image[] buttonImages2;
	static TextRenderer textRenderer;

	private Player musicPlayer = null;
	private InputStream musicStream = null;

	private int musicVolume = 0;

	private boolean loaded = false;

	private String loadError;

	private String saveError;

	static Vector allSprites = new Vector();

	public static Hashtable cacheMap = new Hashtable();

	public static boolean firstStart = true;

	public static NamedText[] enemyTypes;
	private SceneManager sceneManager;
	public static NpcType[] npcTypes = new NpcType[1];
	public static ItemType[] abilityDefs = new ItemType[1];
	public static SkillType[] itemDefs = new SkillType[1];
	public static ItemDescription[] effectDefs = new ItemDescription[1];
	public static QuestReward[] items;
	public static EnemyGroup[] enemyGroups;
	public static ArchiveItem[] abilityRefs;
	public static Vector mapEvents = new Vector();
	public static Switch[] tasks;
	public static DoorType[] doorTypes;
	public static boolean backgroundLoaded = false;

	private int fadeTicks = 0;
	private Image backgroundImage2;
	public static boolean debugView = false;

	public boolean pathReady = false;

	private boolean loadFromSave = false;

	private int columns = 4;

	private int[] barTarget = { 0, 0, 240, 320 };
	private int[] barTargets = { 0, 0, 240, 320 };
	private int barOffset = 0;

	private boolean actionPending = false;

	private boolean infoVisible = false;
	private int lineSpacing = 10;
	private int confirmCode;

	private int actionCode;

	private Vector damageTexts;
	private int actionPhase = 0;
	private int damageY;
	private int damageTimer;

	private boolean fadeIn;
	private boolean firstRun;
	private static boolean showFrames = true;

	private static boolean splashIn = true;
	private static boolean confirmPending = false;
	private Image logoImage;
	private Image itemImage;
	private Image footerImage;
	private Image bgImage3;

	private Image[] frameImages;
	private Image lastImage;
	private Image overlayImage;

	private int[] frameOffset = { 12, 93 - 4, 148 - 0, 96 + 0 };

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
	private int frameIndex = 0;

	public GameScreen() {
		int[][] slotPositions = { { 30, 16 }, { 30, 47 }, { 30, 79 }, { 30, 111 } };
		int[] slotSize = { 96, 24 };
		int[] scrollBar = { 116, 24, 5, 106 };
		new Vector();
		// Full-screen mode makes the Canvas cover the whole display instead of leaving room for a
		// title bar and soft-key labels.
		setFullScreenMode(true);
	}

	/**
	 * keyToFlag maps a key code to a bit mask. If it returns 0, the OR leaves every state
	 * unchanged.
	 */
	protected final void keyPressed(int keyCode) {
		int flag = keyToFlag(keyCode);

		keyEventsNow |= flag;
		hitCount |= flag;
	}

	/**
	 * A release records the key in clickEventsPrev, so a completed press-and-release can be told
	 * apart from a key that is only held down. It also drops the key from the held set.
	 */
	protected final void keyReleased(int keyCode) {
		int flag = keyToFlag(keyCode);

		clickEventsPrev |= flag;
		hitCount &= ~flag;
	}

	/**
	 * Tests keyEventsPrev2, not the bits keyPressed sets directly, so the result follows whatever
	 * copies input into that field.
	 */
	public static final boolean isKeyDown(int mask) {
		if ((keyEventsPrev2 & mask) != 0) {

			return true;
		}
		return false;
	}

	private static boolean isKeyUp(int mask) {
		if ((keyEventsPrev & mask) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Tests clickCount, not clickEventsPrev, which is the field keyReleased writes.
	 */
	private static boolean isKeyHit(int mask) {
		if ((clickCount & mask) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * True while at least one mapped key is still held down, because each release clears its own
	 * bit.
	 */
	public static final boolean anyKeyHeld() {
		if (hitCount != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Touch input is ignored, so only keys drive the game.
	 */
	protected final void pointerPressed(final int x, final int y) {
	}

	protected final void pointerDragged(int x, int y) {
	}

	protected final void pointerReleased(int x, int y) {
	}

	/**
	 * Switches to a new screen state with its cursor and menu size. The counters are reset and the
	 * collector is asked to run, so memory from the old screen can be freed before the new one
	 * draws.
	 */
	private void resetScene(int cursorPos, int newState, int newMenuCount) {
		cursorX = cursorPos;
		state = newState;
		menuCount = newMenuCount;
		resetCounters();
		System.gc();
	}

	/**
	 * Reads record 1 of the "wugu" store, which holds three booleans followed by three UTF strings
	 * in that order. The layout follows the lengths of flags and labels, so those arrays and the
	 * code that writes the record must stay in step. Any exception is printed and swallowed.
	 */
	private void loadSave(boolean reset) {
		try {
			ByteArrayInputStream byteStream = null;
			DataInputStream dataStream = null;

			// Passing true creates the store if it does not exist yet, so a first run reaches the
			// empty branch instead of throwing.
			RecordStore store = RecordStore.openRecordStore("wugu", true);
			byte[] bytes = null;
			// An empty store means nothing has been saved yet: every flag is false and every label
			// is "无".
			if (store.getNumRecords() == 0) {
				for (int i = 0; i < flags.length; i++)
					flags[i] = false;
				for (int i = 0; i < labels.length; i++)
					labels[i] = "无";

			} else {
				// RMS record IDs start at 1, so this is the first record ever added to the store.
				bytes = new byte[store.getRecordSize(1)];
				store.getRecord(1, bytes, 0);
				byteStream = new ByteArrayInputStream(bytes);
				dataStream = new DataInputStream(byteStream);

				for (int i = 0; i < flags.length; i++)
					flags[i] = dataStream.readBoolean();
				for (int i = 0; i < labels.length; i++) {
					labels[i] = dataStream.readUTF();
				}
			}
			store.closeRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
