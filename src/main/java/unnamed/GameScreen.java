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

	private InventoryEntry selectedInventoryItem;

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

	private ItemBase selectedItem;

	private boolean buying = false;

	private int quantity = 0;

	public int currentLayer;
	public int level;

	private Panel[] companions = new Panel[2];

	private int activeLayer = 0;

	private static boolean isTransitioning = false;

	private int shakeTicks = 0;
	public static NpcActor player;
	public static int[] heroUnlocked = new int[3];

	public static Hero[] heroes = new Hero[3];
	public static Card[][] archiveGrid = new Card[3][5];
	public static Vector[][] cardLists = new Vector[3][2];
	public static TileMap map;
	public static Vector gameObjects = new Vector();
	private Vector removeList = new Vector();
	public static Vector itemList = new Vector();
	Inventory inventory;

	private int introTimer = 20;
	private int introFrame = 0;
	private BattleScreen cameraController;
	public static MapRenderer mapRenderer;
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
	static BitmapFontRenderer textRenderer;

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
	private ScInterpreter sceneManager;
	public static NpcType[] npcTypes = new NpcType[1];
	public static ItemType[] abilityDefs = new ItemType[1];
	public static SkillType[] itemDefs = new SkillType[1];
	public static ItemDescription[] effectDefs = new ItemDescription[1];
	public static Treasure[] items;
	public static EnemyGroup[] enemyGroups;
	public static Card[] abilityRefs;
	public static Vector mapEvents = new Vector();
	public static Mission[] tasks;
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

	/**
	 * The record holds three booleans, then three UTF strings, in store "wugu", which is separate
	 * from the per-slot stores. writeUTF throws on a null label, so every label must be set;
	 * otherwise the exception is only printed and nothing is stored.
	 */
	private void saveProgress() {
		try {
			RecordStore store = RecordStore.openRecordStore("wugu", true);
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(buffer);

			for (int i = 0; i < flags.length; i++)
				out.writeBoolean(flags[i]);
			for (int i = 0; i < labels.length; i++)
				out.writeUTF(labels[i]);

			byte[] bytes = buffer.toByteArray();
			// A fresh store gives id 1 to its first record, so every later save overwrites record
			// 1 in place.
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
	 * Stage, position, level, unlock, task, archive, hero and flag fields are read in the order
	 * saveSlot writes them. An empty store, which is created if absent, leaves all state
	 * untouched. A read failure part-way is only printed, so fields read before it stay applied.
	 */
	private void loadSlot(int slot, boolean flag) {
		try {
			RecordStore store = RecordStore.openRecordStore("wugu" + slot, true);
			DataInputStream in = null;
			if (store.getNumRecords() != 0) {
				busy = false;
				byte[] bytes = new byte[store.getRecordSize(1)];
				store.getRecord(1, bytes, 0);
				in = new DataInputStream(new ByteArrayInputStream(bytes));

				int stageId = in.readInt();
				int playerTileX = in.readInt();
				int playerTileY = in.readInt();
				int facing = in.readInt();
				barOffset = 0;

				// Recreate the player at the centre of the loaded tile
				player = new NpcActor();

				// For example, 37 becomes 32 + 8 = 40, so any value inside a 16-unit cell lands at
				// that cell's middle.
				player.placeAt((playerTileX / 16) * 16 + 8, (playerTileY / 16) * 16 + 8);
				player.setFacing(facing);
				activeMaps.addElement(player);
				allSprites.addElement(player);

				for (int i = 0; i < heroUnlocked.length; i++) {
					heroUnlocked[i] = in.readInt();
				}

				for (int i = 0; i < tasks.length; i++) {
					tasks[i].state = in.readInt();
				}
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
				// -1 marks an empty archive cell; any other value indexes abilityRefs.
				for (int i = 0; i < archiveGrid.length; i++) {
					for (int j = 0; j < archiveGrid[i].length; j++) {
						int cardId = in.readInt();
						if (cardId != -1) {
							archiveGrid[i][j] = abilityRefs[cardId];
						} else {
							archiveGrid[i][j] = null;
						}
					}
				}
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
				// These counts come from the live lists, not from the record, so cardLists[0][0]
				// and items must have the same sizes as when the slot was written.
				for (int i = 0; i < cardLists[0][0].size(); i++) {
					((ItemEntry) cardLists[0][0].elementAt(i)).learned = in.readBoolean();
				}
				for (int i = 0; i < items.length; i++) {
					items[i].opened = in.readBoolean();
				}
				map = new TileMap();
				map.init(stageId, player);
				mapRenderer = new MapRenderer(map);
			}
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void saveSlot(int slot) {
		try {
			RecordStore store = RecordStore.openRecordStore("wugu" + slot, true);
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(buffer);
			// Keep this order in step with loadSlot, because the record carries no version or
			// field tags.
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
			for (int i = 0; i < inventory.groupItems.size() + inventory.cardItems.size(); i++) {
				InventoryEntry entry = (InventoryEntry) (i < inventory.groupItems.size() ? inventory.groupItems.elementAt(i)
						: inventory.cardItems.elementAt(i - inventory.groupItems.size()));
				out.writeInt(entry.item instanceof Card ? 1 : 0);
				out.writeInt(entry.item.id);
				out.writeInt(entry.count);
			}
			for (int i = 0; i < archiveGrid.length; i++) {
				for (int j = 0; j < archiveGrid[i].length; j++) {
					if (archiveGrid[i][j] != null) {
						out.writeInt(archiveGrid[i][j].id);
					} else {
						out.writeInt(-1);
					}
				}
			}
			for (int i = 0; i < heroes.length; i++) {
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
			for (int i = 0; i < items.length; i++) {
				out.writeBoolean(items[i].opened);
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
	private static void resetCounters2() {
		for (int i = 0; i < tasks.length; i++) {
			tasks[i].state = 0;
		}
		for (int i = 0; i < items.length; i++) {
			items[i].opened = false;
		}
	}

	// --- Key handling utilities ---

	public static final void resetCounters() {
		hitCount = 0;
		keyEventsNow = 0;
		clickEventsPrev = 0;
		clickCount = 0;
		keyEventsPrev2 = 0;
		keyEventsPrev = 0;
	}

	/**
	 * Maps a key code to one bit of a key mask, and unknown keys give 0. Negative device codes are
	 * folded to positive first, so -5 becomes 5.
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
			flag = 16384; // BIT(14)
		} else if (key >= '0' && key <= '9') {
			// Numeric key: 0-9
			flag = 1 << (key - '/');
		} else {
			// Device-specific key codes, chosen by itemColumns
			switch (itemColumns) {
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

	private void drawScene(Graphics graphics) {

		// Background: black fill
		if (backgroundLoaded || debugView) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);
		}

		// Draw companion sprites
		for (int i = 0; i < 2; i++) {
			if (companions[i] != null) {
				companions[i].paint(graphics);
			}
		}

		// Tiled bottom strip (bgImage4: 60px wide slices)
		int tileY = screenHeight - bgImage4.getHeight();
		int imgWidth = 240;
		// 使用绘制图片的函数来处理平铺
		for (int i4 = 0; i4 < 2; i4++) {
			drawImageClipped(graphics, bgImage4, 60, 0, 60, bgImage4.getHeight(), 60 + i4 * 60, tileY, 0);
		}
		drawImageClipped(graphics, bgImage4, 0, 0, 60, bgImage4.getHeight(), 0, tileY, 0);
		// transform 2: mirrored
		drawRegionClipped(graphics, bgImage4, 0, 0, 60, bgImage4.getHeight(), 2, 60 * 3, tileY, 0);
		// Title bar
		if (currentStageName().length() == 2) {
			graphics.drawImage(bgImage8, activeLayer == 0 ? 0 : screenWidth - 62, screenHeight - barOffset2 - 29, 0);
			textRenderer.drawLarge(graphics, currentStageName(), activeLayer == 0 ? 14 : screenWidth - 56,
					screenHeight - barOffset2 - 29 + 5, 10);
		} else {
			// With four characters, 20 + 72 = 92 and (53 / 23) * 23 + 39 = 85. That gives a 19 px
			// left cap, two 23 px middles and a 20 px right cap. Three characters round down to 62
			// and use the whole image.
			int totalWidth = 20 + currentStageName().length() * 18;
			int i5 = totalWidth - 39;
			int barW = (i5 / 23) * 23 + 39;
			if (barW <= 62)
				barW = 62;

			// 绘制标题栏(因为'str'必定是两字或多字名称，所以在中间绘制n个23像素宽的框)
			if (barW <= 62) {
				graphics.drawImage(bgImage8, activeLayer == 0 ? 0 : screenWidth - 62, screenHeight - barOffset2 - 29, 0);
			} else {
				int count = (barW - 39) / 23;
				int barX = activeLayer == 0 ? 0 : screenWidth - barW;
				for (int j = 0; j < count; j++) {
					drawImageClipped(graphics, bgImage8, 19, 0, 23, 29, barX + 19 + j * 23,
							screenHeight - barOffset2 - 29, 0);
				}

				drawImageClipped(graphics, bgImage8, 0, 0, 19, 29, barX, screenHeight - barOffset2 - 29, 0);
				drawRegionClipped(graphics, bgImage8, 42, 0, 20, 29, 0, barX + barW - 20,
						screenHeight - barOffset2 - 29, 0);
			}
			// The text is centred in the bar. With four characters, x = 8 + (85 - 92) / 2 = 5,
			// because the text is wider than the bar.
			textRenderer.drawLarge(graphics, currentStageName(),
					activeLayer == 0 ? 8 + (barW - totalWidth) / 2 : screenWidth - barW + (barW - totalWidth) / 2 + 8,
					screenHeight - barOffset2 - 29 + 5, 0);
		}

		// Dialog text
		graphics.setColor(bubbleColor);

		// Each page shows two lines, and pageEnd is clamped for a short final page.
		int pageEnd;
		if ((pageEnd = this.currentPage * 2 + 2) > this.lines.size()) {
			pageEnd = this.lines.size();
		}
		int charsBefore = 0;
		for (int i2 = 0; i2 < this.currentPage * 2; i2++) {
			charsBefore += ((String) this.lines.elementAt(i2)).length();
		}
		// This replays the colour markers of earlier pages so bubbleColor holds the last colour
		// set before this page. It assumes textChars holds the lines' characters concatenated in
		// order.
		for (int i4 = 0; i4 < charsBefore; i4++) {
			if (ColorTable.indexOf(this.textChars[i4]) != -1) {
				this.bubbleColor = ColorTable.colors[ColorTable.indexOf(this.textChars[i4])];
			}
		}
		charIndex = charsBefore;
		int remainingChars;
		String partialLine;
		// One more character is revealed on every paint.
		selectedIndex++;
		remainingChars = selectedIndex;
		partialLine = null;
		for (int i = this.currentPage * 2; i < pageEnd; i++) {
			String line = (String) this.lines.elementAt(i);
			partialLine = null;
			if (remainingChars > line.length()) { // 检测到这行已完全显示
				remainingChars -= line.length();
				int charX = 7;
				for (int j = 0; j < line.length(); j++) {
					char ch = line.charAt(j);
					if (ColorTable.indexOf(textChars[charIndex]) != -1) {
						graphics.setColor(ColorTable.colors[ColorTable.indexOf(textChars[charIndex])]);
					}
					graphics.drawChar(ch, charX, screenHeight - barOffset2 + 15 + (i - this.currentPage * 2) * lineHeight, 0);
					charX += graphics.getFont().charWidth(ch);
					charIndex++;
				}
			} else { // 这行未显示完(或这行的第一个字)
				// When remainingChars equals the line length, the whole line is drawn here and the
				// loop stops, so the next line begins only on the following paint.
				partialLine = line.substring(0, remainingChars);
				int charX = 7;
				for (int j = 0; j < partialLine.length(); j++) {
					char ch = partialLine.charAt(j);
					if (ColorTable.indexOf(textChars[charIndex]) != -1) {
						graphics.setColor(ColorTable.colors[ColorTable.indexOf(textChars[charIndex])]);
					}
					graphics.drawChar(ch, charX, screenHeight - barOffset2 + 15 + (i - this.currentPage * 2) * lineHeight, 0);
					charX += graphics.getFont().charWidth(ch);
					charIndex++;
				}

				break; // 之后的行再也没看的意义，退出

			}
		}
	}

	private String currentStageName() {
		boolean introComplete = true;
		// The fixed name is used only while every task progress is still 0 and layer 0 is current.
		for (int i = 0; i < tasks.length; i++) {
			if (tasks[i].state != 0) {
				introComplete = false;
				break;
			}
		}
		if (introComplete) {
			return (currentLayer == 0) ? "景逸" : enemyTypes[currentLayer].title;
		} else {
			return enemyTypes[currentLayer].title;
		}
	}

	// --- Resource lifecycle ---

	private void releaseResources() {
		ResourceCache.release("KJ01");
		ResourceCache.release("KJ");
		if (backImage != null) {
			backImage = null;
		}
		hudPanel = null;
	}

	private void loadResources() {
		// Only missing resources are loaded, so calling this after releaseResources reloads just
		// what was cleared.
		if (backImage == null) {
			try {
				backImage = Image.createImage("/CG1-2.png");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (hudPanel == null) {
			hudPanel = new AnimationPlayer("KJ01");
		}
	}

	// --- Menu rendering (uses class field buttonPositions2) ---

	private void drawMenu(Graphics graphics) {
		// Three nested round rects, each inset by 1 px, leave a two-tone border around the panel.
		graphics.setClip(0, 0, screenWidth, screenHeight);
		// Draw rounded rect frame
		graphics.setColor(0x123011);
		graphics.fillRoundRect(0, 0, screenWidth, screenHeight, 5, 5);
		graphics.setColor(0x00764B);
		graphics.fillRoundRect(1, 1, screenWidth - 2, screenHeight - 2, 5, 5);
		graphics.setColor(0x065D37);
		graphics.fillRoundRect(2, 2, screenWidth - 4, screenHeight - 4, 5, 5);

		// Draw menu items with scroll offset
		graphics.setClip(buttonPositions2[0], buttonPositions2[1], buttonPositions2[2], buttonPositions2[3]);

		graphics.setColor(0xFEF473);
		for (int i = 0; i < lines.size(); i++) {
			String line = (String) lines.elementAt(i);
			if (i == 0) {
				graphics.drawString(line,
					buttonPositions2[0] + (buttonPositions2[2] - font.stringWidth(line)) / 2,
					cameraOffset + i * lineHeight, 0);
			} else {
				graphics.drawString(line, buttonPositions2[0], cameraOffset + i * lineHeight, 0);
			}
		}
		// 绘制 返回
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(0xFFFFFF);
		graphics.setFont(font);
		graphics.drawString("返回", screenWidth - (charWidth << 1) - 5, screenHeight - lineHeight, 0);
	}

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
                    // The source height is height * (10 - stepTicks) / 10. stepTicks 10 gives 0
                    // rows, and 0 gives the full image; a 200 px image with stepTicks 7 gives 60
                    // rows. The image is centred horizontally and 40 px above centre.
                    drawImageClipped(graphics, this.backgroundImage, 0, 0, this.backgroundImage.getWidth(), (this.backgroundImage.getHeight() * (10 - this.stepTicks)) / 10, screenWidth / 2 - this.backgroundImage.getWidth() / 2, ((screenHeight / 2) - (this.backgroundImage.getHeight() / 2)) - 40, 0);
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
                        // frameImages (-1 skips that image), and columns 0, 2 and 4 add a
                        // vertical offset to the matching image.
                        if (this.frameTable[this.frameIndex][1] != -1) {
                            graphics.drawImage(this.frameImages[this.frameTable[this.frameIndex][1]], screenWidth / 2 - this.bgImage3.getWidth() / 2 + this.frameOffset[0] + this.frameOffset[2] / divisor, screenHeight / 2 - this.bgImage3.getHeight() / 2 + this.frameOffset[1] + this.frameOffset[3] / 2 + this.frameTable[this.frameIndex][0], 3);
                        }
                        if (this.frameTable[this.frameIndex][3] != -1) {
                            graphics.drawImage(this.frameImages[this.frameTable[this.frameIndex][3]], screenWidth / 2 - this.bgImage3.getWidth() / 2 + this.frameOffset[0] + this.frameOffset[2] * 3 / divisor - offset1, screenHeight / 2 - this.bgImage3.getHeight() / 2 + this.frameOffset[1] + this.frameOffset[3] / 2 + this.frameTable[this.frameIndex][2], 3);
                        }
                        if (this.frameTable[this.frameIndex][5] != -1) {
                            graphics.drawImage(this.frameImages[this.frameTable[this.frameIndex][5]], screenWidth / 2 - this.bgImage3.getWidth() / 2 + this.frameOffset[0] + this.frameOffset[2] * 5 / divisor - offset2, screenHeight / 2 - this.bgImage3.getHeight() / 2 + this.frameOffset[1] + this.frameOffset[3] / 2 + this.frameTable[this.frameIndex][4], 3);
                        }
                        this.frameIndex++;
                        // The splash ends when the table runs out. The state changes to 101 inside
                        // paint, so the next paint draws the main menu. frameIndex is reset to 0
                        // first, so any later splash starts from row 0.
                        if (this.frameIndex >= this.frameTable.length) {
                            this.releaseImages();
                            this.frameIndex = 0;
                            this.playMusic(0);
                            if (hasSave) {
                                this.playMusic();
                            }
                            this.state = 101;
                            this.loadResources();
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
                    this.drawShop(graphics, dialogBox[0], dialogBox[1]);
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
                    // Entry 2 ("更多游戏") is shown as overlayImage instead of rendered text.
                    if (this.menuIndex == 2) {
                        graphics.drawImage(this.overlayImage, (screenWidth - this.overlayImage.getWidth()) / 2, this.buttonBounds[1] + 5, 0);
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
                    graphics.drawImage(this.bgImage2, dialogBox[0], dialogBox[1], anchor);
                    this.drawButtonColumn(graphics, dialogBox[0], dialogBox[1], this.moneyRect, anchor);
                    switch (this.buttonSelected) {
                        case 0:
                            this.drawArchiveDetail(graphics, dialogBox[0], dialogBox[1]);
                            break;
                        case 1:
                            this.drawDetailScreen(graphics, dialogBox[0], dialogBox[1]);
                            break;
                        case 2:
                            this.drawTaskMenu(graphics, dialogBox[0], dialogBox[1]);
                            break;
                        case 3:
                            drawPanel(graphics, dialogBox[0], dialogBox[1], this.cardBounds);
                            textRenderer.drawSmall(graphics, "当", dialogBox[0] + this.cardBounds[0] + 3, dialogBox[1] + this.cardBounds[1] + 12, 0);
                            textRenderer.drawSmall(graphics, "前", dialogBox[0] + this.cardBounds[0] + 3, dialogBox[1] + this.cardBounds[1] + 38, 0);
                            textRenderer.drawSmall(graphics, "任", dialogBox[0] + this.cardBounds[0] + 3, dialogBox[1] + this.cardBounds[1] + 64, 0);
                            textRenderer.drawSmall(graphics, "务", dialogBox[0] + this.cardBounds[0] + 3, dialogBox[1] + this.cardBounds[1] + 90, 0);
                            graphics.setColor(16777215);
                            // Centres the title in a 90x116 area that begins 30 px right and 16 px
                            // down from the panel origin.
                            int textX = (90 - font.stringWidth(this.currentTitle)) / 2;
                            int textY = (116 - font.getHeight()) / 2;
                            graphics.drawString(this.currentTitle, ((dialogBox[0] + textX) + 30), ((dialogBox[1] + textY) + 16), anchor);
                            this.drawFramedPanel(graphics, dialogBox[0], dialogBox[1], this.layoutValues);
                            this.drawScrollingText(graphics, this.sceneQueue, this.layoutValues[2], this.layoutValues[3] - 5, (dialogBox[0] + this.layoutValues[0]) + 3, (dialogBox[1] + this.layoutValues[1]) + 3);
                            break;
                        case 4:
                            this.drawMainMenu(graphics, dialogBox[0], dialogBox[1]);
                            break;
                        case 5:
                            this.drawSlotMenu(graphics, dialogBox[0], dialogBox[1]);
                            break;
                    }
                    if (this.waiting) {
                        this.drawDialog(graphics);
                    }
                    // Copies a 10x11 region starting at x = 10 of bgImage into the bottom-right
                    // corner of the bgImage2 panel, inset 4 px.
                    drawImageClipped(graphics, this.bgImage, 10, 0, 10, 11, (dialogBox[0] + this.bgImage2.getWidth()) - 10 - 4, (dialogBox[1] + this.bgImage2.getHeight()) - 11 - 4, anchor);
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
            // textOffset is incremented before the test, so the first flash frame (timer 1) shows
            // textLine. startFlash(4, a, b) gives b, a, b, a over four paints and then stops.
            if (this.textLineCount > 0) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                this.textOffset++;
                if (this.textOffset % 2 == 0) {
                    graphics.setColor(this.textColor);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                } else {
                    graphics.setColor(this.textLine);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                }
                this.textLineCount--;
                if (this.textLineCount <= 0) {
                    this.textLineCount = 0;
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
     * Resetting textOffset makes every flash start with textLine.
     */
    public final void startFlash(int duration, int color1, int color2){
        this.textOffset = 0;
        this.textLineCount = duration;
        this.textColor = color1;
        this.textLine = color2;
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
        drawPanel(graphics, 32, 50, this.popupRect);
        //绘制读取进度界面的存档格子外框
        for (int slot = 0; slot < this.popupPositions.length; slot++) {
            // The slot whose index equals loadProgress is drawn highlighted.
            drawSlotFrame(graphics, 32 + this.popupPositions[slot][0], 50 + this.popupPositions[slot][1], 120, slot == this.loadProgress);
            graphics.setColor(16777215);
            if (this.flags[slot]) {
                // The selected slot's label scrolls left by popupIndex. The 116x24 clip keeps it
                // inside the 120 px frame, and the clip is reset to the full screen afterwards so
                // later drawing is not cut off.
                graphics.setClip((32 + this.popupPositions[slot][0]) + 2, (50 + this.popupPositions[slot][1]) + 4, 116, 24);
                if (this.loadProgress == slot) {
                    graphics.drawString(this.labels[slot], ((32 + this.popupPositions[slot][0]) + 2) - this.popupIndex, (50 + this.popupPositions[slot][1]) + 4, anchor);
                } else {
                    graphics.drawString(this.labels[slot], (32 + this.popupPositions[slot][0]) + 2, (50 + this.popupPositions[slot][1]) + 4, anchor);
                }
                graphics.setClip(0, 0, screenWidth, screenHeight);
            } else {
                // Centred in the 120 px slot width.
                graphics.drawString("无存档", (32 + this.popupPositions[slot][0]) + ((120 - font.stringWidth("无存档")) / 2), (50 + this.popupPositions[slot][1]) + 4, anchor);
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
        // phase uses dialogRect and adds the 确定 and 取消 labels.
        if (this.actionPhase == 0) {
            drawPanel(graphics, this.boxX, this.boxY, this.boxWidth, this.boxHeight);
            graphics.setColor(16777215);
            this.charIndex = 0;
            for (int line = 0; line < this.damageTexts.size(); line++) {
                String charText = (String) this.damageTexts.elementAt(line);
                int charX = this.boxX + 10;
                for (int i = 0; i < charText.length(); i++) {
                    char charAt = charText.charAt(i);
                    if (ColorTable.indexOf(this.textChars[this.charIndex]) != -1) {
                        graphics.setColor(ColorTable.colors[ColorTable.indexOf(this.textChars[this.charIndex])]);
                    }
                    graphics.drawChar(charAt, charX, (this.boxY + 6) + (line * font.getHeight()), 0);
                    charX += graphics.getFont().charWidth(charAt);
                    this.charIndex++;
                }
            }
            return;
        }
        drawBoundsPanel(graphics, this.dialogRect);
        graphics.setColor(16777215);
        this.charIndex = 0;
        for (int line = 0; line < this.damageTexts.size(); line++) {
            String charText = (String) this.damageTexts.elementAt(line);
            int charX = this.boxX + 10;
            for (int i = 0; i < charText.length(); i++) {
                char charAt = charText.charAt(i);
                if (ColorTable.indexOf(this.textChars[this.charIndex]) != -1) {
                    graphics.setColor(ColorTable.colors[ColorTable.indexOf(this.textChars[this.charIndex])]);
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

  /**
   * Draws the backdrop, then either the scrolling text or the vertical text reveal, then the skip
   * label on top with the clip reset to the full screen.
   */
  private void paintFrame(final Graphics graphics) {
    // 绘制背景
    int text_h = 0, text_l;
    boolean isEnd = false;
    paintHud(graphics);

    if (hasImage) {
      graphics.setClip(0, 0, screenWidth, screenHeight);
      graphics.drawImage(backgroundImage2, 0, 0, 0);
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
        graphics.setColor(0);
        // Black copies at one pixel left, right, up and down, then white on top, give each line an
        // outline; the white draw must come last.
        graphics.drawString(s, messageRect[0] - 1, messageRect[1] + messageRect[3] - messageIndex + i * lineHeight,
            0);
        graphics.drawString(s, messageRect[0] + 1, messageRect[1] + messageRect[3] - messageIndex + i * lineHeight,
            0);
        graphics.drawString(s, messageRect[0], messageRect[1] + messageRect[3] - messageIndex + i * lineHeight - 1,
            0);
        graphics.drawString(s, messageRect[0], messageRect[1] + messageRect[3] - messageIndex + i * lineHeight + 1,
            0);
        graphics.setColor(16777215);
        graphics.drawString(s, messageRect[0], messageRect[1] + messageRect[3] - messageIndex + i * lineHeight,
            0);
      }
      // Scrolls 2 pixels per frame. Line i starts at the bottom edge of messageRect plus i *
      // lineHeight, so at 240x320 line 0 starts at y = 80 + 160 = 240.
      messageIndex += 1 * 2;
      // Done once the last line has passed above the box: messageIndex must exceed the box height
      // plus the height of all lines.
      if (messageIndex > messageRect[3] + (lines.size()) * lineHeight) {
        messageShown = true;
      }
    } else {
      // Vertical text: column text_h is drawn at x = 200 - 30 * text_h (right to left), character
      // ii at y = 20 + 20 * ii. text_l counts characters across all columns.
      for (text_h = 0, text_l = 0; text_h < dialogLines.length; ++text_h) {
        isEnd = false;
        for (int ii = 0; ii < dialogLines[text_h].length; ++ii) {
          ++text_l;
          // Character n is drawn in full once n * dialogRows <= animStep; with dialogRows 3, one
          // more character per 3 steps.
          if ((text_l) * dialogRows <= animStep) {
            // 阴影效果
            graphics.setClip(200 - text_h * 30 - 1, 20 + ii * 20 - 1, 21, 21);
            graphics.setColor(0);
            graphics.drawString(String.valueOf(dialogLines[text_h][ii]), 200 - text_h * 30 - 1,
                20 + ii * 20, 0);
            graphics.drawString(String.valueOf(dialogLines[text_h][ii]), 200 - text_h * 30 + 1,
                20 + ii * 20, 0);
            graphics.drawString(String.valueOf(dialogLines[text_h][ii]), 200 - text_h * 30,
                20 + ii * 20 - 1, 0);
            graphics.drawString(String.valueOf(dialogLines[text_h][ii]), 200 - text_h * 30,
                20 + ii * 20 + 1, 0);
            // 绘制当前字
            graphics.setColor(16777215);
            graphics.drawString(String.valueOf(dialogLines[text_h][ii]), 200 - text_h * 30,
                20 + ii * 20, 0);
          } else {
            // The next character shows only its top part: clip height is 1, 11 or 15 pixels for
            // animStep % 3 of 0, 1 or 2.
            graphics.setClip(200 - text_h * 30 - 1, 20 + ii * 20 - 1,
                21, 20 - 20 / (1 + animStep % 3) + 1);
            // 阴影效果
            graphics.setColor(0);
            graphics.drawString(String.valueOf(dialogLines[text_h][ii]), 200 - text_h * 30 - 1,
                20 + ii * 20, 0);
            graphics.drawString(String.valueOf(dialogLines[text_h][ii]), 200 - text_h * 30 + 1,
                20 + ii * 20, 0);
            graphics.drawString(String.valueOf(dialogLines[text_h][ii]), 200 - text_h * 30,
                20 + ii * 20 - 1, 0);
            graphics.drawString(String.valueOf(dialogLines[text_h][ii]), 200 - text_h * 30,
                20 + ii * 20 + 1, 0);
            // 绘制当前字
            graphics.setColor(16777215);
            graphics.drawString(String.valueOf(dialogLines[text_h][ii]), 200 - text_h * 30,
                20 + ii * 20, 0);
            // Nothing after the partly drawn character is shown, so both loops stop here.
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
          RADIUS * 2, k * 60, (0 + holdTicks) * 6);
    }
  }

  /**
   * Handles keystrokes for pause menu.
   */
  private void handleInput() {
    // tradeScroll 0 moves along the tab bar (buttonSelected 0..5); other values hand keys to the
    // selected tab.
    if (tradeScroll == 0) {
      if (isKeyDown(2048)) {
        effectIndex = 0;
        if (buttonSelected > 0) {
          buttonSelected--;
        }

        // Entering tabs 1 to 3 refreshes the text shown for that tab.
        if (buttonSelected == 1) {
          String str = "无属性";
          if (archiveGrid[alpha][0] != null) {
            str = archiveGrid[alpha][0].name;

          }
          wrapTextLines(str, layoutValues[2]);
        }
        if (buttonSelected == 2) {
          if (tabIndex == 0) {
            taskList = inventory.cardItems;
          } else {
            taskList = inventory.groupItems;
          }
          String str = "无属性";
          if (taskList.size() > 0) {
            selectedInventoryItem = (InventoryEntry) taskList.elementAt(0);
            str = selectedInventoryItem.item.name + "。数量：" + selectedInventoryItem.count;
          }
          wrapTextLines(str, layoutValues[2]);
        }
        if (buttonSelected == 3) {
          currentTitle = activeTaskLabel();
          String str = findActiveTaskName();
          wrapTextLines(str, layoutValues[2]);
        }
      }
      if (isKeyDown(4096)) {
        effectIndex = 0;
        if (buttonSelected < 5) {
          buttonSelected++;
        }

        if (buttonSelected == 1) {
          String str = "无装备";
          if (archiveGrid[alpha][0] != null) {
            str = archiveGrid[alpha][0].name;

          }
          wrapTextLines(str, layoutValues[2]);
        }
        if (buttonSelected == 2) {
          if (tabIndex == 0) {
            taskList = inventory.cardItems;
          } else {
            taskList = inventory.groupItems;
          }
          String str = "无属性";
          if (taskList.size() > 0) {
            selectedInventoryItem = (InventoryEntry) taskList.elementAt(0);
            str = selectedInventoryItem.item.name + "。数量：" + selectedInventoryItem.count;
          }
          wrapTextLines(str, layoutValues[2]);
        }
        if (buttonSelected == 3) {
          currentTitle = activeTaskLabel();
          String str = findActiveTaskName();
          wrapTextLines(str, layoutValues[2]);
        }
      }

      if (isKeyDown(32768)) {
        // Tabs 0 and 3 do not take focus on this key.
        if (buttonSelected != 0 && buttonSelected != 3) {
          tradeScroll = 1;
        }
        if (buttonSelected == 1) {
          flashTimer2 = 0;
          refreshEquipInfo();
        }
        if (buttonSelected == 2) {
          itemCursor = 0;
          itemScroll = 0;
          if (tabIndex == 0) {
            taskList = inventory.cardItems;
          } else {
            taskList = inventory.groupItems;
          }
          String str = "无属性";
          if (taskList.size() > 0) {
            selectedInventoryItem = (InventoryEntry) taskList.elementAt(0);
            str = selectedInventoryItem.item.name + "。数量：" + selectedInventoryItem.count;
          }
          wrapTextLines(str, layoutValues[2]);
        }
        if (buttonSelected == 5) {
          saveSlot = 0;
        }
      }
      if (isKeyDown(524288)) {
        state = 1511;
      }


      if (buttonSelected == 0 && (isKeyDown(8192) || isKeyDown(16384))) {
        // Steps to the next hero whose heroUnlocked entry is nonzero, wrapping after 2. At least
        // one entry must be nonzero or this never ends.
        do {
          alpha++;
          if (alpha > 2) {
            alpha = 0;
          }
        } while (heroUnlocked[alpha] == 0);
      }
      if (buttonSelected == 1 && (isKeyDown(8192) || isKeyDown(16384))) {
        do {
          alpha++;
          if (alpha > 2) {
            alpha = 0;
          }
        } while (heroUnlocked[alpha] == 0);
        flashTimer2 = 0;
        refreshEquipInfo();
      }
    } else {
      switch (buttonSelected) {
      case 0:
        if (isKeyDown(524288)) {
          tradeScroll = 0;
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
          effectIndex = 0;
          tradeScroll = 0;
        }
        // 目标
        break;
      case 4: // 系统
        if (isMusicOn) {
          // Scrolls 4 pixels per frame, keeping cameraOffset between helpBox[1] and the point
          // where the last line sits 20 pixels above the box bottom.
          if (isKeyHit(4096) && cameraOffset > helpBox[1] + helpBox[3] - 20 - lines.size() * lineHeight) {
            cameraOffset -= 4;
          }
          if (isKeyHit(2048) && cameraOffset < helpBox[1]) {
            cameraOffset += 4;
          }

          if (isKeyDown(524288)) {
            isMusicOn = false;
          }
          break;
        } else if (skipping) {
          if (isKeyDown(2048) || isKeyDown(4096)) {
            // Two choices only, so either key flips between 0 and 1.
            optionSelected = optionSelected == 0 ? 1 : 0;
          }
          if (isKeyDown(32768)) {
            skipping = false;

            if (optionSelected == 0) {
              hasSave = true;
              playMusic();
            } else {
              hasSave = false;
              stopMusic();
            }
          }
          break;
        }
        if (isKeyDown(524288)) {
          tradeScroll = 0;
        }
        if (isKeyDown(2048) && systemIndex > 0) {
          systemIndex--;
        }
        if (isKeyDown(4096) && systemIndex < 2) {
          systemIndex++;
        }
        if (isKeyDown(32768)) {
          if (systemIndex == 1) {
            skipping = true;
          } else if (systemIndex == 0) {
            // The arguments 2, 54321, 104 are passed on as given.
            showDialog("是否回主选单?", 2, 54321, 104, true);
          } else if (systemIndex == 2) {
            isMusicOn = true;
            layoutTextPages(infoTexts[0], helpBox[2] - 20);
            cameraOffset = helpBox[1];
          }
        }
        break;
      case 5: // 存档
        // A pending confirm takes all keys; locked picks overwrite (true) or load (false).
        if (waiting) {
          if (isKeyDown(262144)) {
            waiting = false;
            if (locked) {
              saveSlot(saveSlot);
              flags[saveSlot] = true;
              // Label is name plus hour and minute in GMT+8. Calendar.HOUR is 12-hour (0 to 11)
              // and minutes are not padded, so 21:05 shows as 9:5.
              Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+8:00"));
              labels[saveSlot] = map.name + "" + cal.get(Calendar.HOUR)
                + ":" + cal.get(Calendar.MINUTE);
              saveProgress();
              showDialog("存档成功", 0, 0, 0, true);
            } else {
              // The current scene is torn down before the slot is loaded.
              releaseResources2();
              loadSlot(saveSlot, false);

              tradeScroll = 0;
              resetScene(104, 2, 222);
            }
          }
          if (isKeyDown(524288)) {
            waiting = false;
          }
          break;
        }

        if (isKeyDown(524288)) {
          tradeScroll = 0;
        }

        if (tradeScroll == 2) {
          saveMode += 4;
          // Marquee moves 4 pixels per frame; after the whole label has passed it restarts at -96
          // (minus saveSlotSize[0]).
          if (saveMode >= font.stringWidth(labels[saveSlot])) {
            saveMode = -saveSlotSize[0];
          }

          if (isKeyDown(2048)) {
            saveMode = 0;
            // Moving up from slot 0 returns focus to the save/load choice.
            saveSlot--;
            if (saveSlot < 0) {
              saveSlot = 0;
              tradeScroll = 1;
            }
          }
          if (isKeyDown(4096)) {
            saveMode = 0;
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

          if (isKeyDown(32768)) {
            saveMode = 0;
            if (saveTab == 0) {
              // An occupied slot asks first; slot 2 gets its own prompt.
              if (flags[saveSlot]) {
                waiting = true;
                locked = true;
                if (saveSlot == 2) {
                  layoutTextLines("是否覆盖自动存档？", screenWidth - 50);
                } else {
                  layoutTextLines("是否覆盖存档？", screenWidth - 50);
                }
                actionPhase = 2;

              } else {
                saveSlot(saveSlot);
                flags[saveSlot] = true;
                Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+8:00"));
                labels[saveSlot] = map.name + "" + cal.get(Calendar.HOUR) + ":" + cal.get(Calendar.MINUTE);
                saveProgress();
                showDialog("存档成功", 0, 0, 0, true);
              }
            } else {
              if (flags[saveSlot] == true) {
                waiting = true;
                locked = false;
                layoutTextLines("是否读取存档？", screenWidth - 50);
                actionPhase = 2;
              } else {
                showDialog("无存档", 0, 0, 0, true);
              }

            }
          }
        }
        // Left and right choose saveTab 0 (save) or 1 (load); 4096 enters the slot list.
        if (tradeScroll == 1) {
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
            tradeScroll = 2;
          }
        }
        break;
      }
    }
  }

  /**
   * Order: release the old scene, load resources, start track 0, then state 101.
   */
  public final void reset() {
    releaseResources2();
    loadResources();
    playMusic(0);
    if (hasSave) {
      playMusic();
    }
    state = 101;
  }

  /**
   * Releases the objects of the current scene.
   */
  private void releaseResources2() {
    ResourceCache.release("N00");

    player = null;
    map.clear();
    map.tilesetImages.removeAllElements();
    map.data = null;
    map = null;
    mapRenderer = null;
    sceneManager.stopAll();
    // Starts at 1: element 0 of allSprites is not cast to Actor or saved.
    for (int i = 1; i < allSprites.size(); i++) {
      Actor s;
      s = (Actor) allSprites.elementAt(i);
      s.releaseAnimation();
    }
    activeMaps.removeAllElements();
    allSprites.removeAllElements();
    for (int i = 0; i < activeSounds.size(); i++) {
      WanderingMonster snd;
      snd = (WanderingMonster) activeSounds.elementAt(i);
      snd.releaseAnimation();
    }
    activeSounds.removeAllElements();
    // Releases one animation per pickup before the list is emptied.
    for (int i = 0; i < itemList.size(); i++) {
      Pickup e;
      e = (Pickup) itemList.elementAt(i);
      ResourceCache.release("M19");
    }
    itemList.removeAllElements();
    // Flushed last so the releases above are included.
    ResourceCache.flush();
  }

    /**
     * Key handling for the item panel. Hero choice takes priority over the open menu, which takes
     * priority over tab and list browsing.
     */
    private void handleItemKeys() {
        if (actionOpen) {
            if (isKeyDown(2048)) {
                actionScroll--;
                if (actionScroll < 0) {
                    actionScroll = heroNames.size() - 1;
                }
            }
            if (isKeyDown(4096)) {
                actionScroll++;
                if (actionScroll > heroNames.size() - 1) {
                    actionScroll = 0;
                }
            }
            if (isKeyDown(32768)) {
                int i;
                // Finds the hero whose name matches the selected entry. Every heroes entry checked
                // before the match must be non-null.
                for (i = 0; i < heroes.length && !heroes[i].name.equals((String) heroNames.elementAt(actionScroll)); i++) {
                }
                // tab 0 equips the item, the other tab consumes it
                if (tabIndex == 0) {

                    if (heroes[i].level < selectedInventoryItem.item.levelRequired) {
                        showDialog("\u7b49\u7ea7\u4e0d\u591f", 0, 0, 0, true);
                    } else if (i == 0) {

                        // Types up to 2 are limited by hero: hero 0 takes only type 0. Types above
                        // 2 pass this check for any hero.
                        if (selectedInventoryItem.item.type <= 2 && selectedInventoryItem.item.type != i) {
                            showDialog("\u4e13\u5c5e\u7269\u54c1\uff0c\u6b64\u4eba\u4e0d\u53ef\u4f7f\u7528", 0, 0, 0, true);
                        } else {
                            // The chosen item leaves the inventory before the old card is added
                            // back, so the old card never merges with the removed entry.
                            inventory.remove(selectedInventoryItem.item);

                            if (archiveGrid[actionScroll][selectedInventoryItem.item.slot] != null) {
                                inventory.add(archiveGrid[actionScroll][selectedInventoryItem.item.slot]);
                            }
                            // The cast requires the info of an equippable item to be a Card.
                            // Whatever was in the slot goes back to the inventory first, so
                            // nothing is lost in the swap.
                            archiveGrid[actionScroll][selectedInventoryItem.item.slot] = (Card) selectedInventoryItem.item;
                            actionOpen = false;
                            inItemMenu = false;
                            showDialog("\u5df2\u88c5\u5907", 0, 0, 0, true);
                            refreshItemInfo();
                        }
                    } else if (selectedInventoryItem.item.type <= 2 && selectedInventoryItem.item.type != 1) {
                        showDialog("\u4e13\u5c5e\u7269\u54c1\uff0c\u6b64\u4eba\u4e0d\u53ef\u4f7f\u7528", 0, 0, 0, true);
                    } else {
                        inventory.remove(selectedInventoryItem.item);

                        if (archiveGrid[actionScroll][selectedInventoryItem.item.slot] != null) {
                            inventory.add(archiveGrid[actionScroll][selectedInventoryItem.item.slot]);
                        }
                        archiveGrid[actionScroll][selectedInventoryItem.item.slot] = (Card) selectedInventoryItem.item;
                        actionOpen = false;
                        inItemMenu = false;
                        showDialog("\u5df2\u88c5\u5907", 0, 0, 0, true);
                        refreshItemInfo();
                    }
                } else {

                    // Category 9 is refused with a message, and the item stays in the inventory.
                    if (selectedInventoryItem.item.kind != 9) {
                        inventory.remove(selectedInventoryItem.item);
                        // Gains are added first and then capped at the maximum. For example, hp 90
                        // with max 100 and gain 30 ends at 100. Nothing stops a value from going
                        // below zero.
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
                        actionOpen = false;
                        inItemMenu = false;
                        showDialog("\u5df2\u4f7f\u7528", 0, 0, 0, true);
                        refreshItemInfo();
                    } else {
                        showDialog("\u8be5\u9053\u5177\u65e0\u6cd5\u4f7f\u7528", 0, 0, 0, true);
                    }
                }
            }
            if (isKeyDown(524288)) {
                effectIndex = 0;
                actionOpen = false;
                inItemMenu = false;
                return;
            }
        } else if (inItemMenu) {
            if (isKeyDown(2048) || isKeyDown(4096)) {
                // Only two options, so either direction toggles: (0+1)%2 = 1 and (1+1)%2 = 0.
                actionIndex = (actionIndex + 1) % 2;
            }
            if (isKeyDown(32768)) {
                switch (actionIndex) {
                    case 0:

                        actionOpen = true;
                        inItemMenu = false;
                        actionScroll = 0;
                        heroNames = new Vector();
                        // Only heroes whose heroUnlocked entry is 1 are offered. actionScroll indexes this
                        // filtered list, not heroes.
                        for (int i = 0; i < heroUnlocked.length; i++) {
                            if (heroUnlocked[i] == 1) {
                                heroNames.addElement(heroes[i].name);
                            }
                        }
                        break;
                    case 1:
                        effectIndex = 0;
                        inItemMenu = false;
                        actionIndex = 0;
                        break;
                }
            }
            if (isKeyDown(524288)) {
                effectIndex = 0;
                inItemMenu = false;
                actionIndex = 0;
                return;
            }
        } else {
            // With focus at 0, neither the list nor the tab handling below runs in this call.
            if (isKeyDown(524288)) {
                effectIndex = 0;
                tradeScroll = 0;
            }
            if (tradeScroll == 2 && taskList.size() > 0) {
                if (isKeyDown(2048)) {
                    effectIndex = 0;
                    itemCursor--;

                    // Moving up past the first row hands focus to the tab row.
                    if (itemCursor < 0) {
                        itemCursor = 0;
                        tradeScroll = 1;
                    }

                    // The three-row window scrolls up once the cursor is within the last three
                    // rows. With 5 items, moving to row 2 drops itemScroll by one.
                    if (itemCursor <= taskList.size() - 3) {
                        if (itemScroll > 0) {
                            itemScroll--;
                        }
                    }

                    String str = "无属性";
                    if (taskList.size() > 0) {
                        selectedInventoryItem = (InventoryEntry) taskList.elementAt(itemCursor);

                        str = selectedInventoryItem.item.description + "。数量：" + selectedInventoryItem.count;
                    }
                    wrapTextLines(str, layoutValues[2]);
                }

                if (isKeyDown(4096)) {
                    effectIndex = 0;

                    if (itemCursor < taskList.size() - 1) {
                        itemCursor++;
                    }

                    // Scrolling down starts at row 2 and stops at size - 3. With 5 items,
                    // itemScroll reaches at most 2, showing rows 2 to 4.
                    if (itemCursor >= 2) {

                        if (itemScroll < taskList.size() - 3) {
                            itemScroll++;
                        }
                    }

                    String str = "无属性";
                    if (taskList.size() > 0) {
                        selectedInventoryItem = (InventoryEntry) taskList.elementAt(itemCursor);

                        str = selectedInventoryItem.item.description + "。数量：" + selectedInventoryItem.count;
                    }
                    wrapTextLines(str, layoutValues[2]);
                }

                if (isKeyDown(32768)) {
                    inItemMenu = true;
                }
            }

            if (tradeScroll == 1) {

                // This key only moves from tab 1 to tab 0 and the next only from 0 to 1. Neither
                // wraps. Tab 0 lists consumables and tab 1 lists materials.
                if (isKeyDown(8192)) {
                    effectIndex = 0;

                    if (tabIndex == 1) {
                        tabIndex = 0;
                    }
                    if (tabIndex == 0) {
                        taskList = inventory.cardItems;
                    } else {
                        taskList = inventory.groupItems;
                    }

                    String str = "无属性";
                    if (taskList.size() > 0) {
                        selectedInventoryItem = (InventoryEntry) taskList.elementAt(0);
                        str = selectedInventoryItem.item.description + "。数量：" + selectedInventoryItem.count;
                    }
                    wrapTextLines(str, layoutValues[2]);
                }

                if (isKeyDown(16384)) {
                    effectIndex = 0;

                    if (tabIndex == 0) {
                        tabIndex = 1;
                    }

                    if (tabIndex == 0) {
                        taskList = inventory.cardItems;
                    } else {
                        taskList = inventory.groupItems;
                    }

                    String str = "无属性";
                    if (taskList.size() > 0) {
                        selectedInventoryItem = (InventoryEntry) taskList.elementAt(0);
                        str = selectedInventoryItem.item.description + "。数量：" + selectedInventoryItem.count;
                    }
                    wrapTextLines(str, layoutValues[2]);
                }

                // Focus enters the list only when it has entries, so the list code never indexes
                // an empty Vector.
                if (isKeyDown(4096)) {

                    if (taskList.size() > 0) {
                        tradeScroll = 2;
                    }
                }
            }
        }
    }

    /**
     * Re-clamps after the selected entry was removed. The cursor falls back by one, and an empty
     * list puts focus back on the tab row.
     */
    private void refreshItemInfo() {
        if (itemCursor > taskList.size() - 1) {
            itemCursor--;
        }

        if (itemCursor < 0) {
            itemCursor = 0;
            tradeScroll = 1;
        }
        // Scroll moves back by at most one step per call, which matches the single removal.
        if (itemScroll > taskList.size() - 3) {
            if (itemScroll > 0) {
                itemScroll--;
            }
        }

        String str = "无属性";
        if (taskList.size() > 0) {
            selectedInventoryItem = (InventoryEntry) taskList.elementAt(itemCursor);
            str = selectedInventoryItem.item.description + "。数量：" + selectedInventoryItem.count;
        }
        wrapTextLines(str, layoutValues[2]);
    }

    /**
     * Key handling for the equip panel. Candidate choice takes priority over the open menu, which
     * takes priority over slot browsing.
     */
    private void handleEquipKeys() {

        if (shopOpen) {

            if (isKeyDown(2048)) {
                effectIndex = 0;
                if (detailCursor > 0) {
                    detailCursor--;
                }

                // The equip list scrolls up at size - 5 or below and scrolls down from cursor 4,
                // capped at size - 4. With 6 candidates, detailScroll reaches at most 2.
                if (detailCursor <= taskList.size() - 5) {
                    if (detailScroll > 0) {
                        detailScroll--;
                    }
                }

                String command = "无属性";
                if (taskList.size() > 0) {
                    selectedInventoryItem = (InventoryEntry) taskList.elementAt(detailCursor);
                    command = selectedInventoryItem.item.description + "。数量：" + selectedInventoryItem.count;
                }
                wrapTextLines(command, layoutValues[2]);
            }

            if (isKeyDown(4096)) {
                effectIndex = 0;

                if (detailCursor < taskList.size() - 1) {
                    detailCursor++;
                }

                if (detailCursor >= 4) {

                    if (detailScroll < taskList.size() - 4) {
                        detailScroll++;
                    }
                }

                String command = "无属性";
                if (taskList.size() > 0) {
                    selectedInventoryItem = (InventoryEntry) taskList.elementAt(detailCursor);
                    command = selectedInventoryItem.item.description + "。数量：" + selectedInventoryItem.count;
                }
                wrapTextLines(command, layoutValues[2]);
            }

            if (isKeyDown(32768)) {
    
                // Only the level is checked here, since findEquipCandidates has already filtered
                // by type and slot.
                if (selectedInventoryItem.item.levelRequired > heroes[alpha].level) {
                    showDialog("\u7b49\u7ea7\u4e0d\u591f", 0, 0, 0, true);
                } else {
    
                    inventory.remove(selectedInventoryItem.item);
    
                    if (archiveGrid[alpha][flashTimer2] != null) {
                        inventory.add(archiveGrid[alpha][flashTimer2]);
                    }
                    archiveGrid[alpha][flashTimer2] = (Card) selectedInventoryItem.item;
                    shopOpen = false;
                    bagOpen = false;
                }
            }

            // Backing out restores the description of the card in the slot instead of the last
            // browsed candidate.
            if (isKeyDown(524288)) {
                effectIndex = 0;
                shopOpen = false;
                bagOpen = false;

                String command = "无属性";
                if (archiveGrid[alpha][flashTimer2] != null) {
                    command = archiveGrid[alpha][flashTimer2].description;
                }

                wrapTextLines(command, layoutValues[2]);
                return;
            }

        } else {

            if (bagOpen) {

                if (isKeyDown(2048)) {

                    if (cursor > 0) {
                        cursor--;
                    }
                }

                if (isKeyDown(4096)) {

                    // Three options, 0 to 2, clamped without wrapping, unlike the two-option item
                    // menu.
                    if (cursor < 2) {
                        cursor++;
                    }
                }

                if (isKeyDown(32768)) {
                    switch (cursor) {
                        case 0:

                            // taskList is shared with the item panel and the shop list. This
                            // points it at the equip candidates.
                            taskList = findEquipCandidates(alpha, flashTimer2);

                            if (taskList.size() > 0) {
                                selectedInventoryItem = (InventoryEntry) taskList.elementAt(0);
                                String description = selectedInventoryItem.item.description + "。数量：" + selectedInventoryItem.count;
                                shopOpen = true;
                                detailCursor = 0;

                                detailScroll = 0;

                                wrapTextLines(description, layoutValues[2]);
                            } else {

                                showDialog("\u6ca1\u6709\u5408\u9002\u88c5\u5907", 0, 0, 0, true);
                            }
                            break;

                        case 1:

                            // Unequipping returns the card to the inventory. On an empty slot
                            // nothing happens and the menu stays open.
                            if (archiveGrid[alpha][flashTimer2] != null) {
                                inventory.add(archiveGrid[alpha][flashTimer2]);
                                archiveGrid[alpha][flashTimer2] = null;
                                bagOpen = false;

                                refreshEquipInfo();
                            }
                            break;

                        case 2:
                            bagOpen = false;
                            break;
                    }
                    effectIndex = 0;
                }

                if (isKeyDown(524288)) {
                    effectIndex = 0;
                    bagOpen = false;
                    return;
                }

            } else {

                if (isKeyDown(524288)) {
                    effectIndex = 0;
                    tradeScroll = 0;
                }

                if (isKeyDown(2048)) {
                    effectIndex = 0;

                    if (flashTimer2 > 0) {
                        flashTimer2--;
                    }

                    refreshEquipInfo();
                }

                if (isKeyDown(4096)) {
                    effectIndex = 0;

                    // Slots run 0 to 4, matching the second dimension of archiveGrid.
                    if (flashTimer2 < 4) {
                        flashTimer2++;
                    }

                    refreshEquipInfo();
                }

                if (isKeyDown(32768)) {
                    bagOpen = true;
                }

                if (isKeyDown(8192) || isKeyDown(16384)) {
                    effectIndex = 0;

                    // next hero that is in the party
                    do {
                        alpha++;
                        if (alpha > 2) {
                            alpha = 0;
                        }
                    } while (heroUnlocked[alpha] == 0);
                    flashTimer2 = 0;

                    String command = "无属性";
                    if (archiveGrid[alpha][flashTimer2] != null) {
                        command = archiveGrid[alpha][flashTimer2].description;
                    }

                    wrapTextLines(command, layoutValues[2]);
                }

            }
        }

    }

    private void refreshEquipInfo() {

        String 属性 = "无属性";
        if (archiveGrid[alpha][flashTimer2] != null) {
            属性 = archiveGrid[alpha][flashTimer2].description;
        }

        wrapTextLines(属性, layoutValues[2]);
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

    private void drawShop(Graphics g, int originX, int originY) {

        paintHud(g);

        if (canBuy) {

            drawPanel(g, originX, originY, shopRect);

            for (int row = 0; row < shopPositions.length; row++) {
                drawSlotFrame(g, originX + shopPositions[row][0], originY + shopPositions[row][1], 84, row == shopIndex);

                // Centres the label assuming 18 px per character. A 2-character label gives 240/2
                // - (36-4)/2 = 104 with the default screenWidth.
                textRenderer.drawSmall(g, shopLabels[row], screenWidth / 2 - (shopLabels[row].length() * 18 - 4) / 2, originY + shopPositions[row][1] + 5, 4);
            }
        } else {

            g.drawImage(bgImage2, originX, originY, 0);

            int[] rect = tradeRect;
            g.setColor(1191953);
            // Three fills, inset 0, 1 and 3 px, layer into a border around the list.
            g.fillRoundRect(originX + rect[0], originY + rect[1], rect[2], rect[3], 12, 12);
            g.setColor(30283);
            g.fillRoundRect(originX + rect[0] + 1, originY + rect[1] + 1, rect[2] - 2, rect[3] - 2, 12, 12);
            g.setColor(417079);
            g.fillRoundRect(originX + rect[0] + 3, originY + rect[1] + 3, rect[2] - 6, rect[3] - 6, 12, 12);

            for (int row = 0; row < tradePositions.length; row++) {
                // The highlight compares absolute indexes, so it follows the item while the list
                // scrolls.
                drawSlotFrame(g, originX + tradePositions[row][0], originY + tradePositions[row][1], tradeButtonSize[0], tickCount == row + tradeCursor);

                if (tradeCursor + row < taskList.size()) {
                    String displayText;
                    if (shopIndex == 0) {

                        // In list mode, shopIndex 0 means taskList holds ItemBase. Any other value
                        // means it holds InventoryEntry, and a mismatch fails the cast.
                        ItemBase item = (ItemBase) taskList.elementAt(tradeCursor + row);
                        displayText = item.name;

                        g.setColor(16777215);

                        // Centres the text vertically in the 24 px row. With a 12 px font,
                        // lineHeight is 14, so the offset is (24-14)/2 + 2 = 7.
                        g.drawString(displayText, originX + tradePositions[row][0] + 16, originY + tradePositions[row][1] + (tradeButtonSize[1] - lineHeight) / 2 + 2, 0);
                    } else {

                        InventoryEntry item = (InventoryEntry) taskList.elementAt(tradeCursor + row);
                        displayText = item.item.name + "x" + item.count;

                        g.setColor(16777215);

                        g.drawString(displayText, originX + tradePositions[row][0] + 16, originY + tradePositions[row][1] + (tradeButtonSize[1] - lineHeight) / 2 + 2, 0);
                    }
                }
            }

            int itemCount = taskList.size();
            // The total is floored at 3, so a list shorter than the visible rows draws as full.
            // For example, 2 items are passed as 3.
            drawProgressBar(g, originX + tradeScrollBar[0], originY + tradeScrollBar[1], tradeScrollBar[2], tradeScrollBar[3], itemCount > 3 ? itemCount : 3, tradeRows, tradeCursor);

            drawFramedPanel(g, originX, originY, tradeInfoRect);

            drawScrollingText(g, sceneQueue, tradeInfoRect[2], tradeInfoRect[3] - 5, originX + tradeInfoRect[0] + 3, originY + tradeInfoRect[1] + 3);

            // Drawn at the panel's bottom edge, just under the info panel.
            g.drawString("\u91d1\u94b1\uff1a" + Hero.gold, originX + tradeInfoRect[0], originY + tradeInfoRect[1] + tradeInfoRect[3], 0);

        }

        if (buying) {

            drawBoundsPanel(g, dialogRect);

            g.setColor(16777215);

            // textChars is indexed across all tip lines in one run, so the index restarts each
            // frame. It needs at least as many entries as there are characters in all lines.
            charIndex = 0;

            g.drawString("\u5de6\u53f3\u9009\u62e9\u6570\u91cf\uff1a  " + quantity, screenWidth / 2, dialogRect[1] + 10, 17);

            for (int i = 0; i < damageTexts.size(); i++) {

                String str = (String) damageTexts.elementAt(i);

                int sx = boxX + (boxWidth - font.stringWidth(str)) / 2;

                for (int j = 0; j < str.length(); j++) {

                    char c = str.charAt(j);

                    // per-character colour codes switch the pen colour
                    if (ColorTable.indexOf(textChars[charIndex]) != -1) {

                        g.setColor(ColorTable.colors[ColorTable.indexOf(textChars[charIndex])]);
                    }

                    // The first tip line sits one lineHeight below the title line at top + 10.
                    g.drawChar(c, sx, dialogRect[1] + 10 + i * font.getHeight() + lineHeight, 0);

                    // Characters are drawn one at a time, so x advances by each character's own
                    // width.
                    sx += g.getFont().charWidth(c);

                    charIndex++;
                }
            }

            // Resets the pen, since the colour codes may have changed it.
            g.setColor(16777215);

            g.drawString("\u786e\u5b9a", dialogRect[0] + 5, dialogRect[1] + dialogRect[3] - lineHeight - 2, 0);

            g.drawString("\u53d6\u6d88", dialogRect[0] + dialogRect[2] - font.stringWidth("\u53d6\u6d88") - 5, dialogRect[1] + dialogRect[3] - lineHeight - 2, 0);
        }
    }

    private void drawSlotFrame(Graphics g, int x, int y, int width, boolean selected) {

        Image image;
        if (selected) {
            image = effectImages[1];
        } else {

            image = effectImages[0];
        }

        // The middle is tiled 12 px at a time between two 12 px caps. Width 84 gives (84-24)/12 =
        // 5 tiles ending at x+72, where the right cap starts. A width that is not a multiple of 12
        // leaves a gap.
        int tileCount = (width - 24) / 12;
        for (int i = 0; i < tileCount; i++) {
            drawImageClipped(g, image, 12, 0, 12, image.getHeight(), x + 12 + i * 12, y, 0);
        }

        drawImageClipped(g, image, 0, 0, 12, image.getHeight(), x, y, 0);

        // The right cap reuses the left cap's columns, drawn with transform 2.
        drawRegionClipped(g, image, 0, 0, 12, image.getHeight(), 2, x + width - 12, y, 0);
    }

   /**
    * Draws the two tab buttons and then one bar per save slot. flags[i] tells whether slot i holds
    * data; empty slots show "无存档".
    */
   private void drawSlotMenu(Graphics graphics, int x, int y) {
      drawPanel(graphics, x, y, saveRect);

      for(int i = 0; i < saveTabPositions.length; ++i) {
         if (saveTab == i) {
            if (tradeScroll == 1) {
               graphics.drawImage(buttonImages[2], x + saveTabPositions[i][0], y + saveTabPositions[i][1], 0);
            } else {
               graphics.drawImage(buttonImages[1], x + saveTabPositions[i][0], y + saveTabPositions[i][1], 0);
            }
         } else {
            graphics.drawImage(buttonImages[0], x + saveTabPositions[i][0], y + saveTabPositions[i][1], 0);
         }

         textRenderer.drawSmall(graphics, mainButtonLabels[i], x + saveTabPositions[i][0] + 6, y + saveTabPositions[i][1] + 4, 0);
      }

      drawPanel(graphics, x, y, saveListRect);

      for(int i = 0; i < saveSlotPositions.length; ++i) {

         Image img;
         if (saveSlot == i && tradeScroll == 2) {
            img = effectImages[1];
         } else {
            img = effectImages[0];
         }

         // For the 96 px slot width this is (96-24)/12 = 6 middle pieces, which with the two 12 px
         // caps fill exactly 96 px.
         int middleCount = (saveSlotSize[0] - 24) / 12;

         int k;
         for(k = 0; k < middleCount; ++k) {
            drawImageClipped(graphics, img, 12, 0, 12, img.getHeight(), x + saveSlotPositions[i][0] + 12 + k * 12, y + saveSlotPositions[i][1], 0);
         }

         drawImageClipped(graphics, img, 0, 0, 12, img.getHeight(), x + saveSlotPositions[i][0], y + saveSlotPositions[i][1], 0);
         // Transform 2 mirrors the left cap to form the right cap, placed flush with the bar's
         // right edge.
         drawRegionClipped(graphics, img, 0, 0, 12, img.getHeight(), 2, x + saveSlotPositions[i][0] + saveSlotSize[0] - 12, y + saveSlotPositions[i][1], 0);
         if (flags[i]) {
            graphics.setColor(16777215);
            // The clip keeps a long or scrolled label inside the bar's interior. The next step
            // restores a full-screen clip so later drawing is not cut off.
            graphics.setClip(x + saveSlotPositions[i][0] + 2, y + saveSlotPositions[i][1], saveSlotSize[0] - 4, saveSlotSize[1]);
            if (saveSlot == i) {
               // the selected label scrolls horizontally inside its clip
               graphics.drawString(labels[saveSlot], x + saveSlotPositions[saveSlot][0] + 2 - saveMode, y + saveSlotPositions[saveSlot][1] + 2, 0);
            } else {
               graphics.drawString(labels[i], x + saveSlotPositions[i][0] + 2, y + saveSlotPositions[i][1] + 2, 0);
            }

            graphics.setClip(0, 0, screenWidth, screenHeight);
         } else {
            graphics.setColor(16777215);
            graphics.drawString("无存档", x + saveSlotPositions[i][0] + 13, y + saveSlotPositions[i][1] + 2, 0);
         }
      }

   }

   private void drawMainMenu(Graphics graphics, int x, int y) {
      for(int i = 0; i < systemPositions.length; ++i) {
         drawBar(graphics, x + systemPositions[i][0], y + systemPositions[i][1], systemButtonSize[0], i == systemIndex);
         graphics.setColor(16777215);
         // Centring assumes 14 px per glyph from the bitmap font. For example, a 3-character title
         // is 42 px, giving (84-42)/2 = 21 px of left offset.
         textRenderer.drawSmall(graphics, mainMenuTitles[i], x + systemPositions[i][0] + (systemButtonSize[0] - mainMenuTitles[i].length() * 14) / 2, y + systemPositions[i][1] + (systemButtonSize[1] - 14) / 2, 0);
      }

      if (skipping) {
         int popupX = x + systemPositions[1][0] + 30;
         int popupY = y + systemPositions[1][1] + 10;
         // 48 px holds two 22 px rows plus a 2 px border above and below.
         drawPanelSized(graphics, popupX, popupY, 44, 48);

         for(int i = 0; i < actionLabels.length; ++i) {
            if (optionSelected == i) {
               graphics.drawImage(buttonImages[2], popupX + 2, popupY + 2 + i * 22, 0);
            } else {
               graphics.drawImage(buttonImages[0], popupX + 2, popupY + 2 + i * 22, 0);
            }

            graphics.setColor(16777215);
            // Both labels are centred with the width of the same two-character word, so they share
            // one x position.
            graphics.drawString(onOffLabels[i], popupX + (44 - font.stringWidth("关闭")) / 2, popupY + 4 + i * 22, 0);
         }
      }

      if (isMusicOn) {
         drawFramedPanel(graphics, x, y, helpBox);
         // The help text is clipped to the box inset by 10 px, so lines scrolled past the box are
         // cut off.
         graphics.setClip(x + helpBox[0] + 10, y + helpBox[1] + 10, helpBox[2] - 20, helpBox[3] - 20);
         graphics.setColor(16777215);

         for(int i = 0; i < lines.size(); ++i) {
            // Lines are placed from cameraOffset rather than the box top, so changing cameraOffset
            // scrolls the text vertically.
            graphics.drawString((String)lines.elementAt(i), x + helpBox[0] + 10, y + cameraOffset + i * lineHeight + 10, 0);
         }
      }

   }

   /**
    * If several tasks have state 1, the last one wins. "无任务" is returned when none are active or
    * tasks is empty.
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
    * Returns the story line at the index of the last active task, so storyLines must be at least
    * as long as tasks. Returns the empty string when no task is active.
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

   private void drawTaskMenu(Graphics graphics, int x, int y) {
      drawPanel(graphics, x, y, menuRect);

      for(int i = 0; i < menuButtonPositions.length; ++i) {
         if (tabIndex == i) {
            if (tradeScroll == 1) {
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
         // A row is highlighted only when the item it shows (row + itemScroll) is the cursor item
         // and focus is on the list.
         if (itemCursor == row + itemScroll && tradeScroll == 2) {
            img = effectImages[1];
         } else {
            img = effectImages[0];
         }

         int middleCount = (menuSizeRect[0] - 24) / 12;

         int k;
         for(k = 0; k < middleCount; ++k) {
            drawImageClipped(graphics, img, 12, 0, 12, img.getHeight(), x + menuItemPositions[row][0] + 12 + k * 12, y + menuItemPositions[row][1], 0);
         }

         drawImageClipped(graphics, img, 0, 0, 12, img.getHeight(), x + menuItemPositions[row][0], y + menuItemPositions[row][1], 0);
         drawRegionClipped(graphics, img, 0, 0, 12, img.getHeight(), 2, x + menuItemPositions[row][0] + menuSizeRect[0] - 12, y + menuItemPositions[row][1], 0);
         // Rows past the end of taskList still draw their bar, just without a name.
         if (row + itemScroll < taskList.size()) {
            InventoryEntry info = (InventoryEntry)taskList.elementAt(row + itemScroll);
            graphics.setColor(16777215);
            graphics.drawString(info.item.name, x + menuItemPositions[row][0] + 4, y + menuItemPositions[row][1] + (menuSizeRect[1] - font.getHeight()) / 2 + 2, 0);
         }
      }

      // The count passed is never below 3, so a list with fewer items is treated as 3 long.
      drawProgressBar(graphics, x + listRect[0], y + listRect[1], listRect[2], listRect[3], taskList.size() > 3 ? taskList.size() : 3, tabCount, itemScroll);
      drawFramedPanel(graphics, x, y, layoutValues);
      drawScrollingText(graphics, this.sceneQueue, this.layoutValues[2], this.layoutValues[3] - 5, x + this.layoutValues[0] + 3, y + this.layoutValues[1] + 3);
      if (inItemMenu) {
         // itemCursor is an index into taskList, so itemCursor - itemScroll must be a visible row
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

      if (actionOpen) {
         int popupX = x + menuItemPositions[itemCursor - itemScroll][0] + 30;
         int popupY = y + menuItemPositions[itemCursor - itemScroll][1] + 10;
         // The popup grows with the hero list. For example, 3 heroes give 2 + 3*22 + 2 = 70 px.
         drawPanelSized(graphics, popupX, popupY, 44, 2 + heroNames.size() * 22 + 2);

         for(int k = 0; k < heroNames.size(); ++k) {
            Image background;
            if (actionScroll == k) {
               background = buttonImages[2];
            } else {
               background = buttonImages[0];
            }

            graphics.drawImage(background, popupX + 2, popupY + 2 + k * 22, 0);
            textRenderer.drawSmall(graphics, (String)heroNames.elementAt(k), popupX + 2 + 6, popupY + 2 + k * 22 + 4, 0);
         }
      }

   }

   private void drawDetailScreen(Graphics graphics, int x, int y) {
      drawPanel(graphics, x, y, cardBounds);
      // The name is split into its first and second characters, drawn near the top and bottom of
      // the card, so every hero name needs at least two characters or substring throws.
      textRenderer.drawSmall(graphics, heroes[alpha].name.substring(0, 1), x + cardBounds[0] + 2, y + cardBounds[1] + 40, 8);
      textRenderer.drawSmall(graphics, heroes[alpha].name.substring(1, 2), x + cardBounds[0] + 2, y + cardBounds[1] + cardBounds[3] - 40 - 14, 8);

      for(int i = 0; i < iconPositions.length; ++i) {
         // The icon strip holds 22 px icons side by side; icon i is the source region starting at
         // i*22.
         drawImageClipped(graphics, iconImage, i * 22, 0, 22, 22, x + iconPositions[i][0], y + iconPositions[i][1] + 1, 0);
         drawBar(graphics, x + iconPositions[i][0] + 24, y + iconPositions[i][1], iconSize[0], i == flashTimer2);
         graphics.setColor(16777215);
         String cardName = "无";
         // An empty archive slot shows "无".
         if (archiveGrid[alpha][i] != null) {
            cardName = archiveGrid[alpha][i].name;
         }

         graphics.drawString(cardName, x + iconPositions[i][0] + 24 + (iconSize[0] - font.stringWidth(cardName)) / 2, y + iconPositions[i][1] + (iconSize[1] - font.getHeight()) / 2 + 2, 0);
      }

      drawFramedPanel(graphics, x, y, layoutValues);
      drawScrollingText(graphics, sceneQueue, layoutValues[2], layoutValues[3] - 5, x + layoutValues[0] + 3, y + layoutValues[1] + 3);
      // The item list and the equip-action popup are exclusive: shopOpen takes precedence, so
      // bagOpen is ignored while it is set.
      if (shopOpen) {
         drawPanel(graphics, x, y, mapBox);

         for(int i = 0; i < mapCellPositions.length; ++i) {
            Image img;
            if (detailCursor == i + detailScroll) {
               img = effectImages[1];
            } else {
               img = effectImages[0];
            }

            int middleCount = (infoBox[0] - 24) / 12;

            int k;
            for(k = 0; k < middleCount; ++k) {
               drawImageClipped(graphics, img, 12, 0, 12, img.getHeight(), x + mapCellPositions[i][0] + 12 + k * 12, y + mapCellPositions[i][1], 0);
            }

            drawImageClipped(graphics, img, 0, 0, 12, img.getHeight(), x + mapCellPositions[i][0], y + mapCellPositions[i][1], 0);
            drawRegionClipped(graphics, img, 0, 0, 12, img.getHeight(), 2, x + mapCellPositions[i][0] + infoBox[0] - 12, y + mapCellPositions[i][1], 0);
            if (i + detailScroll < taskList.size()) {
               InventoryEntry info = (InventoryEntry)taskList.elementAt(i + detailScroll);
               graphics.setColor(16777215);
               graphics.drawString(info.item.name, x + mapCellPositions[i][0] + 4, y + mapCellPositions[i][1] + (infoBox[1] - font.getHeight()) / 2 + 2, 0);
            }
         }

         // Same as the item list, but the count is floored at 4.
         drawProgressBar(graphics, x + bagBox[0], y + bagBox[1], bagBox[2], bagBox[3], taskList.size() > 4 ? taskList.size() : 4, infoCols, detailScroll);
      } else if (bagOpen) {
         int popupX = x + iconPositions[flashTimer2][0] + 24 + 30;
         int popupY = y + iconPositions[flashTimer2][1] + 10;
         // 70 px fits three 22 px action rows plus 2 px borders.
         drawPanelSized(graphics, popupX, popupY, 44, 70);

         for(int k = 0; k < equipActionLabels.length; ++k) {
            Image background;
            if (cursor == k) {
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
    * Two-tone panel: the border colour fills the whole box, then a fill inset by 2 px on each side
    * leaves a 2 px rim.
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

   private static void drawPanelSized(Graphics graphics, int x, int y, int w, int h) {
      graphics.setColor(30283);
      graphics.fillRoundRect(x, y, w, h, 5, 5);
      graphics.setColor(417079);
      graphics.fillRoundRect(x + 2, y + 2, w - 4, h - 4, 5, 5);
   }

   /**
    * The width should be 24 plus a multiple of 12. For example, 84 gives 5 middle pieces ending at
    * x+72, with the right cap at x+72. Width 90 also gives 5 middles, but its cap at x+78 leaves a
    * 6 px gap.
    */
   private void drawBar(Graphics graphics, int x, int y, int width, boolean selected) {
      Image img;
      // The highlighted image is used only when this bar is selected and focus is on the bar list
      // (tradeScroll 1).
      if (selected && tradeScroll == 1) {
         img = effectImages[1];
      } else {
         img = effectImages[0];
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

   private void drawArchiveDetail(Graphics graphics, int x, int y) {
      graphics.setColor(30283);
      graphics.fillRoundRect(x + equipBox[0], y + equipBox[1], equipBox[2], equipBox[3], 5, 5);
      graphics.setColor(417079);
      graphics.fillRoundRect(x + equipBox[0] + 2, y + equipBox[1] + 2, equipBox[2] - 4, equipBox[3] - 4, 5, 5);
      graphics.drawImage(buttonImages2[alpha], x + equipBox[0], y + equipBox[1], 0);
      textRenderer.drawSmall(graphics, heroes[alpha].name, x + nameBox[0], y + nameBox[1], 8);

      for(int i = 0; i < infoRows.length; ++i) {
         textRenderer.drawSmall(graphics, infoLabels[i], x + infoRows[i][0], y + infoRows[i][1], 0);
         if (i == 1) {
            // Rows 1 and 2 draw the current value and the maximum (base plus bonus) in the compact
            // digits, 15 px below the label.
            drawSmallNumber(graphics, x + infoRows[i][0], y + infoRows[i][1] + 15, heroes[alpha].statValue(i), heroes[alpha].baseHp + heroes[alpha].bonusHp());
         } else if (i == 2) {
            drawSmallNumber(graphics, x + infoRows[i][0], y + infoRows[i][1] + 15, heroes[alpha].statValue(i), heroes[alpha].baseMagic + heroes[alpha].bonusMagic());
         } else {
            // Rows other than 1 and 2 show their value beside the label. Only the last row adds
            // nextLevelExp as a second value; -1 means draw no second value.
            drawNumber(graphics, x + infoRows[i][0] + 29, y + infoRows[i][1] + 2, heroes[alpha].statValue(i), i == infoRows.length - 1 ? heroes[alpha].nextLevelExp : -1);
         }
      }

   }

   /**
    * box[3] is the vertical pitch between buttons. The selected button uses the pressed background
    * only while tradeScroll is 0.
    */
   private void drawButtonColumn(Graphics graphics, int x, int y, int[] box, int mode) {
      for(int i = 0; i < buttonLabels2.length; ++i) {
         if (buttonSelected == i) {
            if (tradeScroll == 0) {
               graphics.drawImage(buttonImages[2], x + box[0], y + box[1] + i * box[3], 0);
            } else {
               graphics.drawImage(buttonImages[1], x + box[0], y + box[1] + i * box[3], 0);
            }
         } else {
            graphics.drawImage(buttonImages[0], x + box[0], y + box[1] + i * box[3], 0);
         }

         textRenderer.drawSmall(graphics, buttonLabels2[i], x + box[0] + 6, y + box[1] + i * box[3] + 4, 0);
      }

   }

   private void drawFrame(Graphics graphics) {
      // Three nested rounded rectangles, each inset 1 px, give the whole screen a double 1 px
      // border around the fill.
      graphics.setColor(1191953);
      graphics.fillRoundRect(0, 0, screenWidth, screenHeight, 5, 5);
      graphics.setColor(30283);
      graphics.fillRoundRect(1, 1, screenWidth - 2, screenHeight - 2, 5, 5);
      graphics.setColor(417079);
      graphics.fillRoundRect(2, 2, screenWidth - 4, screenHeight - 4, 5, 5);

      int i;
      for(i = 0; i < onOffLabels.length; ++i) {
         // Rows are spaced by the box height plus a 12 px gap.
         drawSlotFrame(graphics, categoryBox[0], categoryBox[1] + (categoryBox[3] + 12) * i, categoryBox[2], i == optionSelected);
         graphics.setColor(16777215);
         graphics.drawString(onOffLabels[i], categoryBox[0] + (categoryBox[2] - font.stringWidth(onOffLabels[i])) / 2, categoryBox[1] + (categoryBox[3] + 12) * i + (categoryBox[3] - font.getHeight()) / 2 + 2, 0);
      }

      graphics.setColor(16777215);
      graphics.drawString("确定", 5, screenHeight - lineHeight, 0);
      // Right-aligns a two-character label with a 5 px margin, using the width of one CJK
      // character.
      graphics.drawString("返回", screenWidth - (charWidth << 1) - 5, screenHeight - lineHeight, 0);
   }

   // digits are 10px glyphs in a strip; glyph 10 is the separator drawn between the two values
   public static void drawNumber(Graphics graphics, int x, int y, int value, int secondValue) {
      char[] chars = String.valueOf(value).toCharArray();

      int k;
      for(k = 0; k < chars.length; ++k) {
         // Subtracting 48 turns '0'..'9' into glyph index 0..9, so value must be non-negative: a
         // '-' character would give a negative source offset in the strip.
         drawImageClipped(graphics, digitImage, (chars[k] - 48) * 10, 0, 10, 12, x + k * 10, y, 0);
      }

      if (secondValue != -1) {
         char[] secondChars = String.valueOf(secondValue).toCharArray();

         for(k = 0; k < secondChars.length; ++k) {
            // The second number starts one glyph after the first, leaving room for the separator.
            // For example, value 35 and second 120 draw "35" at x..x+20, the separator at x+20 and
            // "120" from x+30.
            drawImageClipped(graphics, digitImage, (secondChars[k] - 48) * 10, 0, 10, 12, x + 10 + chars.length * 10 + k * 10, y, 0);
         }

         drawImageClipped(graphics, digitImage, 100, 0, 10, 12, x + chars.length * 10, y, 0);
      }

   }

   private static void drawSmallNumber(Graphics graphics, int x, int y, int value, int secondValue) {
      char[] chars = String.valueOf(value).toCharArray();

      int k;
      for(k = 0; k < chars.length; ++k) {
         // Digits advance 9 px while each glyph is 10 px wide, so neighbouring glyphs overlap by 1
         // px. The separator still sits at chars.length*9 and the second value starts 10 px after
         // it.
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

	public final void run() {
		while (true) {
			long beginTime = System.currentTimeMillis();
			if (active) {
				// A tick counter that wraps from 121 back to 0, so it always stays within 0..120.
				startTime++;
				if (startTime > 120L) {
					startTime = 0;
				}

				// The current input is moved into the Prev fields and the current fields are
				// cleared. This means each tick starts with no keys recorded.
				keyEventsPrev2 = keyEventsNow;
				keyEventsPrev = clickEventsPrev;
				keyEventsNow = 0;
				clickEventsPrev = 0;
				clickCount = hitCount;
				try {
					if (infoVisible) {
						lineSpacing--;
						if (lineSpacing < 0) {
							infoVisible = false;
						}
					}
					// While an action is pending, the state switch below does not run, so the
					// screen underneath is frozen.
					if (actionPending) {
						if (actionPhase <= 1) {
							if (anyKeyHeld()) {
								actionPending = false;
							}
							if (state == 1511) {
								updateObjects();
							}
						} else if (actionPhase == 2) {
							if (isKeyDown(262144)) {
								if (confirmCode == 0) {
									// Confirm code 0 saves to slot 2 and builds its label from the
									// map area and the clock. Calendar field 10 is HOUR (12-hour)
									// and field 12 is MINUTE, with no zero padding, so 9:05
									// becomes "9:5".
									saveSlot(2);
									flags[2] = true;
									Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+8:00"));
									labels[2] = new StringBuffer().append(map.name).append(" ").append(calendar.get(10))
											.append(":").append(calendar.get(12)).toString();
									saveProgress();
									actionPending = false;
									showDialog("存档成功", 0, 0, 0, true);
								}
								if (confirmCode == 12345) {
									// notifyDestroyed is called before destroyApp here.
									midlet.notifyDestroyed();
									midlet.destroyApp(false);
								}
								if (confirmCode == 54321) {
									actionPending = false;
									reset();
									resetCounters();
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
							case 0:
								if (isKeyDown(32768)) {
									introTimer = 0;
								}
								// Each intro frame is shown for 20 ticks, and key 32768 advances
								// to the next frame at once. After the last frame the images are
								// dropped and state 38 follows.
								introTimer--;
								if (introTimer < 0) {
									introTimer = 20;
									introFrame++;

									if (introFrame > frameImages.length - 1) {
										frameImages = null;
										state = 38;
									}
								}
								break;
							case 2:
								updateGame();
								break;
							case 5:
								if (isKeyDown(32768)) {
									player.velocityX = 0;
									player.velocityY = 0;
									resetScene(5, 3, 3);
								}
								break;
							case 22:
								waitTicks--;
								if (waitTicks < 0) {
									waitTicks = 10;
									resetScene(22, 2, 222);
								}
								break;
							case 38:
								if (confirmPending) {
									if (isKeyDown(262144)) {
										confirmPending = false;
										hasSave = true;
										playIntroMusic(5);
										playMusic();
									} else if (isKeyDown(524288)) {
										confirmPending = false;
										hasSave = false;
									}
									break;
								}
								break;
							case 45:
								// scroll the selected slot's label
								popupIndex += 4;
								// The label scrolls 4 px per tick. Once it has fully passed, it
								// restarts from -116 so it enters again from the right.
								if (popupIndex >= font.stringWidth(labels[loadProgress])) {
									popupIndex = -116;
								}
								if (isKeyDown(2048)) {
									popupIndex = 0;
									loadProgress--;
									// Slot selection wraps around within 0..2.
									if (loadProgress < 0) {
										loadProgress = 2;
									}
								}
								if (isKeyDown(4096)) {
									popupIndex = 0;
									loadProgress++;
									if (loadProgress > 2) {
										loadProgress = 0;
									}
								}
								if (isKeyDown(32768) || isKeyDown(262144)) {
									popupIndex = 0;
									if (flags[loadProgress]) {
										// Resources are released before the saved game is loaded.
										releaseResources();
										loadSlot(loadProgress, false);
										resetScene(45, 2, 222);
										processScene();
									} else {
										showDialog("\u65e0\u5b58\u6863", 0, 0, 0, true);
									}
								}
								if (isKeyDown(524288)) {
									popupIndex = 0;
									state = 101;
								}
								break;
							case 48:
								if (isKeyDown(524288)) {
									state = musicVolume;
									if (hasSave) {
										playMusic();
									}
								}
								break;
							case 49:
								handleInput2();
								break;
							case 50:
								cameraController.update();
								break;
							case 101:
								if (isKeyDown(8192)) {
									menuIndex--;
									if (menuIndex < 0) {
										// The menu selection wraps around at both ends. blinkIndex
										// records the direction of the last move.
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

								if (isKeyDown(32768) || isKeyDown(262144)) {

									switch (menuIndex) {
										case 0:
											releaseResources();
											boolean debugEnabled = false;
											String mapName = "";
											int bornX = 0;
											int bornY = 0;
											int[] missions = null;
											int nowMission = -1;
											int nowLevel = -1;
											int[] duiwu = new int[3];
											boolean duiwubuer = false;
											// debug settings
											try {
												// Reads optional debug settings as "key=value" lines
												// separated by "\r\n". On IOException the defaults
												// above remain, so debugEnabled stays false. A
												// non-numeric value throws NumberFormatException,
												// which this catch does not handle; run's outer
												// catch logs it.
												DataInputStream is = GameUtil.openStream("/debug.property");
												byte[] data = new byte[is.available()];
												is.read(data);
												String s = new String(data);
												String[] lines = GameUtil.split(s, "\r\n");
												for (int i = 0; i < lines.length; i++) {
													String[] pair = GameUtil.split(lines[i], "=");
													if (pair[0].equals("debugOn")) {
														debugEnabled = pair[1].equals("true") ? true : false;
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
													if (pair[0].equals("mission")) {
														String[] s2 = GameUtil.split(pair[1], " ");
														Vector<Integer> newMisi = new Vector<>();
														for (int k = 0; k < s2.length; k++) {
															newMisi.addElement(new Integer(Integer.parseInt(s2[k])));
														}
														missions = new int[newMisi.size()];
														for (int k = 0; k < newMisi.size(); k++) {
															missions[k] = newMisi.elementAt(k);
														}
														continue;
													}
													if (pair[0].equals("nowmission")) {
														nowMission = Integer.parseInt(pair[1]);
													}
													if (pair[0].equals("level")) {
														nowLevel = Integer.parseInt(pair[1]);
													}
													if (pair[0].equals("duiwu")) {
														// duiwu must hold exactly three '|'-separated
														// integers, one per entry of heroUnlocked.
														String[] s2 = GameUtil.split(pair[1], "|");
														for (int k = 0; k < 3; k++) {
															duiwu[k] = Integer.parseInt(s2[k]);
														}
														duiwubuer = true;
													}
												}
											} catch (IOException e) {
												e.printStackTrace();
											}
											if (!debugEnabled) {
												Hero.gold = 0;
												inventory = new Inventory();
												// Starting inventory: two each of groups 0 and 4,
												// and one each of groups 1, 5, 8 and 9.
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
												for (int i = 0; i < archiveGrid.length; i++) {
													for (int j = 0; j < archiveGrid[i].length; j++) {
														archiveGrid[i][j] = null;
													}
												}
												for (int i = 0; i < heroes.length; i++) {
													heroes[i] = new Hero();
													if (i == 0) {
														// The second init argument differs per hero: 1, 14
														// and 15.
														heroes[i].init(i, 1);
													} else if (i == 1) {
														heroes[i].init(i, 14);
													} else if (i == 2) {
														heroes[i].init(i, 15);
													}

												}
												resetCounters2();

												releaseLayers();
												player = new NpcActor();

												player.visible = false;
												player.placeAt(248, 232);
												player.setFacing(3);

												activeMaps.addElement(player);
												allSprites.addElement(player);

												// A new game unlocks only hero 0.
												heroUnlocked[0] = 1;
												heroUnlocked[1] = 0;
												heroUnlocked[2] = 0;
												map = new TileMap();
												map.load(map.readMapData("maptwsn.map"), player);

												mapRenderer = new MapRenderer(map);

												processScene();
												resetScene(101, 2, 222);

											}
											else {
												Hero.gold = 100000;
												// In debug mode, the mission at nowMission is
												// activated if its state is 0, and every mission
												// below it is started.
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
												barOffset = 0;
												player = new NpcActor();
												// Tile coordinates are converted to the pixel centre
												// of a 16-px tile. For example, bornX 3 gives 3*16+8
												// = 56.
												player.placeAt((bornX << 4) + 8, (bornY << 4) + 8);
												player.setFacing(1);
												activeMaps.addElement(player);
												allSprites.addElement(player);

												heroUnlocked[0] = 1;
												if (duiwubuer) {
													for (int i = 0; i < 3; i++) {
														heroUnlocked[i] = duiwu[i];
													}
												}

												map = new TileMap();
												map.load(map.readMapData(mapName + ".map"), player);

												mapRenderer = new MapRenderer(map);
												processScene();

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
										case 3:
											resetScene(101, 102, 102);
											break;
										case 4:
											layoutTextPages(infoTexts[0], buttonPositions2[2]);
											resetScene(101, 106, 106);
											cameraOffset = buttonPositions2[1];
											break;
										case 5:
											layoutTextPages(infoTexts[1], buttonPositions2[2]);
											resetScene(101, 107, 107);
											cameraOffset = buttonPositions2[1];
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

								if (isKeyDown(524288)) {
									state = 101;
								}
								if (isKeyDown(262144) || isKeyDown(32768)) {
									if (optionSelected == 0) {
										hasSave = true;
										playMusic();
									} else {
										hasSave = false;
										stopMusic();
									}
									state = 101;
								}
								break;
							case 104:
								handleInput();
								break;
							case 106:
							case 107:

								if (isKeyDown(524288)) {
									// Text scrolls 4 px per tick. cameraOffset stays between the
									// box top and the top plus the box height minus the text
									// height. For example, with top 5, height 290 and 30 lines of
									// 14 px, the range is -125..5.
									resetScene(106, cursorX, cursorX);
								}
								if (isKeyHit(4096)) {
									if (cameraOffset > buttonPositions2[1] + buttonPositions2[3] - lines.size() * lineHeight) {
										cameraOffset -= 4;
									}
								}
								if (isKeyHit(2048)) {
									if (cameraOffset < buttonPositions2[1]) {
										cameraOffset += 4;
									}
								}
								break;
							case 222:

								map.refresh();
								// Waits about 10 ticks before entering state 1511.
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
										// its end value of animFrame*dialogRows+20, so the
										// animation finishes on the next tick.
										animStep = animFrame * dialogRows + 20;
									} else {
										messageShown = true;
									}
								}
								if (animMode == 0) {
									animStep++;
									if (animStep > animFrame * dialogRows + 20) {
										animStep = 0;
										state = 1511;
										hasImage = false;
										backgroundImage2 = null;
									}
								} else if (messageShown) {
									state = 1511;
									hasImage = false;
									backgroundImage2 = null;
								}
								break;
							case 1511:
								update();
								break;
							case 2000:
								if (isKeyDown(32768) || isKeyDown(262144)) {
									loadResources();
									state = 101;
									playMusic(0);
									break;
								}
								// The splash ends either on a key press or when idleTimer reaches
								// exactly 0, which takes 50 ticks from its initial value.
								idleTimer--;
								if (idleTimer == 0) {
									loadResources();
									state = 101;
									playMusic(0);
								}

								break;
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
				repaint();
				serviceRepaints();

				long elapsed = System.currentTimeMillis() - beginTime;
				// An overlong frame skips the sleep, and the time lost is not made up later.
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
	 * Draws a vertical bar. The fill height is (h-2)*cur/max; for example, h 42, max 100 and cur
	 * 25 give 10 px. A max of 0 draws only the outline. A full bar returns early, before max-cur
	 * would be used as a divisor.
	 */
	public static void drawProgressBar(Graphics g, int x, int y, int w, int h, int max, int cur, int startY) {
		g.setColor(7851263);
		g.drawRect(x, y, w - 1, h - 1);
		if (max != 0) {
			int fillH = (h - 2) * cur / max;
			g.setColor(6029147);
			if (max == cur) {
				g.fillRect(x + 1, y + 1, w - 2, h - 2);
				return;
			}
			// For example, h 42, max 100, cur 25 and startY 75 give 40*75/100 = 30, then 30*75/75
			// = 30, so the fill starts 30 px down.
			int offset = (h - 2) * (max - cur) / max;
			offset *= startY;
			offset /= max - cur;
			g.fillRect(x + 1, y + 1 + offset, w - 2, fillH);
		}
	}

	/**
	 * Draws the clipW x clipH window starting at (srcX, srcY) of img at the destination, then
	 * restores the caller's clip. The anchor parameter is ignored and the image is always anchored
	 * top-left.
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

	public static void drawRegionClipped(Graphics g, Image img, int srcX, int srcY, int clipW, int clipH, int transform, int destX, int destY, int anchor) {
		// Sprite transforms run from 0 to 7, and anything larger is treated as no transform.
		if (transform > 7) {
			transform = 0;
		}
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		// Transforms 4..7 rotate by 90 or 270 degrees, so the clip's width and height are swapped
		// to match. The clip assumes a top-left anchor.
		if (transform < 4) {
			g.setClip(destX, destY, clipW, clipH);
		} else {
			g.setClip(destX, destY, clipH, clipW);
		}
		g.drawRegion(img, srcX, srcY, clipW, clipH, transform, destX, destY, anchor);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Draws the text in black at the eight 1-px offsets, then in the given colour on top, which
	 * produces an outline. The anchor 1|16 is HCENTER|TOP, so px is the centre of the text.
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
            task.runner.update();
            if (task3.runner.isFinished()) {
                // playsLeft counts only ticks on which the runner is ready. Reaching exactly 0
                // finishes the task; any other value advances it.
                task3.playsLeft--;
                if (task3.playsLeft == 0) {
                    task3.runner.finish();
                    task3.done = true;
                } else {
                    task3.runner.reset();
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
     * stepTicks counts down once per call from 10 to 0, then wraps back to 10 through resetScene.
     * The fixed counts below order each transition: 9 stops music, 8 places the player, 5 enters
     * the map or starts the battle, 0 restarts music.
     */
    private void updateGame() {
        stepTicks--;
        if (stepTicks < 0) {
            stepTicks = 10;
            resetScene(cursorX, menuCount, menuCount);
        }
        if (cursorX == 22 && menuCount == 222) {
            if (stepTicks == 8) {
                if (tasks[3].state == 0) {
                    player.visible = false;
                } else {
                    if (tasks[3].state == 1) {
                        player.setFacing(1);
                    }
                    player.visible = true;
                }
                // Tile coordinates become pixel centres of 16-pixel tiles, for example tile 3
                // gives 3 * 16 + 8 = 56.
                player.setPosition((effectX << 4) + 8, (effectY << 4) + 8);
                player.velocityX = 0;
                player.velocityY = 0;
                player.action = 0;
                player.update();
                int i = 0;
                while (i < activeSounds.size()) {
                    WanderingMonster wanderer;
                    (wanderer = (WanderingMonster) activeSounds.elementAt(i)).releaseAnimation();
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
            if (stepTicks == 5) {
                sceneManager.stopAll();
                map.enter(effectTimer, player);
                processScene();
            }
        }
        if (menuCount == 50 && stepTicks == 5) {
            if (loaded) {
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
                loaded = false;
                playMusic(4);
            } else {
                GameScreen self3 = this;
                cameraController = new BattleScreen(self3);
                int[] numbers2 = getOwnedIndices();
                int[] second2 = self3.rollDropTypes();
                self3.cameraController.setup(numbers2, second2, false);
                player.revertStep();
                player.velocityX = 0;
                player.velocityY = 0;
                player.action = 0;
                player.update();
                playMusic(3);
            }
        }
        if (stepTicks == 9) {
            stopMusic();
        }
        if (stepTicks == 0 && hasSave) {
            playMusic();
        }
    }

    /**
     * The track depends only on map.variant: variants 0 and 1 play track 1, others play track 2. A
     * map with no tiles plays nothing.
     */
    private void processScene() {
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

    private void layoutTextPages(String text, int width) {
        int maxWidth = width;
        lines = null;
        lines = new Vector();
        lines.removeAllElements();
        StringBuffer buffer = new StringBuffer();
        int i = 0;
        while (i < text.length()) {
            // Characters that ColorTable recognises are stripped from the displayed text.
            if (ColorTable.indexOf(text.charAt(i)) == -1) {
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
            if (ColorTable.indexOf(text.charAt(j)) != -1) {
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
            if (ColorTable.indexOf(text.charAt(i)) == -1) {
                buffer.append(text.charAt(i));
            }
            i++;
        }
        String snapshot = buffer.toString();
        textChars = new char[snapshot.length()];
        int charPos = 0;
        int j = 0;
        while (j < text.length()) {
            if (ColorTable.indexOf(text.charAt(j)) != -1) {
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
            messageIndex = 0;
            messageShown = false;
            layoutTextPages(text, messageRect[2]);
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
        sceneQueue.removeAllElements();
        StringBuffer buffer = new StringBuffer();
        int i = 0;
        while (i < text.length()) {
            if (font.stringWidth(buffer.toString()) <= width - 20 && text.charAt(i) != '|') {
                buffer.append(text.charAt(i));
            } else {
                sceneQueue.addElement(buffer.toString());
                buffer.delete(0, buffer.toString().length());
                if (text.charAt(i) != '|') {
                    buffer.append(text.charAt(i));
                }
            }
            i++;
        }
        sceneQueue.addElement(buffer.toString());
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
            for (int i = 0; i < activeMaps.size() && (actor2 = (Actor) activeMaps.elementAt(i)).id != id; i++) {
            }
            int targetX = actor2.posX;
            int targetY = actor2.posY;
            cameraMoving = true;
            // With id 0 the existing camera is reused, so one must already exist.
            if (id != 0) {
                camera = new Sprite();
                camera.setPosition(player.posX, player.posY);
            }
            cameraTargetX = targetX;
            cameraTargetY = targetY;
            // World coordinates are scaled by 1000. Each step covers 1/20 of the distance, for
            // example target 100 from 40000 gives (100000 - 40000) / 20 = 3000 per step.
            camera.stepY = (cameraTargetY * 1000 - camera.worldY) / 20;
            camera.stepX = (cameraTargetX * 1000 - camera.worldX) / 20;
        }
    }

    // Shop screen: choose buy, sell or leave, then pick an item and a quantity.
    private void handleInput2() {
        // canBuy is true while choosing among buy, sell and leave, and false while browsing a
        // list.
        if (this.canBuy) {
            if (isKeyDown(2048)) {
                --this.shopIndex;
                // The cursor wraps around the three choices, 0..2.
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
                    if (this.tradeCount == 0) {
                        // buildItemList returns EnemyGroup or Card objects, so this cast holds
                        // only when those are ItemBase instances.
                        this.taskList = this.buildItemList(0);
                    } else {
                        this.taskList = this.buildItemList(1);
                    }

                    this.quantity = 1;
                    // tickCount is not reset here, so it must lie within the freshly built list.
                    this.selectedItem = (ItemBase)this.taskList.elementAt(this.tickCount);
                    this.wrapTextLines((new StringBuffer()).append(this.selectedItem.name).append("，价格：").append(this.selectedItem.price).toString(), this.tradeInfoRect[2]);
                    this.canBuy = false;
                    break;
                case 1:
                    // Sell lists hold inventory entries that wrap an item and its stock; buy lists
                    // hold the items directly.
                    if (this.tradeCount == 0) {
                        this.taskList = this.inventory.groupItems;
                    } else {
                        this.taskList = this.inventory.cardItems;
                    }

                    this.quantity = 1;
                    if (this.taskList.size() > 0) {
                        this.selectedItem = ((InventoryEntry)this.taskList.elementAt(this.tickCount)).item;
                        this.wrapTextLines((new StringBuffer()).append(this.selectedItem.name).append("，售价：").append(this.selectedItem.price / 4).toString(), this.tradeInfoRect[2]);
                    } else {
                        // With nothing to sell, only placeholder text is shown and selectedItem
                        // keeps its earlier value.
                        this.wrapTextLines("无说明", this.tradeInfoRect[2]);
                    }

                    this.canBuy = false;
                    break;
                case 2:
                    this.canBuy = true;
                    this.state = 1511;
                }

                this.effectIndex = 0;
                return;
            }
        } else if (this.shopIndex == 0) {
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
                    if (Hero.gold >= this.selectedItem.price * this.quantity) {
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
                    if (this.tickCount > 0) {
                        --this.tickCount;
                    }

                    this.selectedItem = (ItemBase)this.taskList.elementAt(this.tickCount);
                    this.wrapTextLines((new StringBuffer()).append(this.selectedItem.name).append("，价格：").append(this.selectedItem.price).toString(), this.tradeInfoRect[2]);
                    // The list shows three rows, so tradeCursor ranges over 0..size-3. With 5
                    // items it goes up to 2.
                    if (this.tickCount <= this.taskList.size() - 1 - 2 && this.tradeCursor > 0) {
                        --this.tradeCursor;
                    }
                }

                if (isKeyDown(4096)) {
                    this.effectIndex = 0;
                    if (this.tickCount < this.taskList.size() - 1) {
                        ++this.tickCount;
                    }

                    this.selectedItem = (ItemBase)this.taskList.elementAt(this.tickCount);
                    this.wrapTextLines((new StringBuffer()).append(this.selectedItem.name).append("，价格：").append(this.selectedItem.price).toString(), this.tradeInfoRect[2]);
                    // Scrolling starts once the cursor reaches index 2, and stops when the last
                    // row is visible.
                    if (this.tickCount >= 2 && this.tradeCursor < this.taskList.size() - 3) {
                        ++this.tradeCursor;
                    }
                }

                if (isKeyDown(32768)) {
                    this.buying = true;
                    this.layoutTextLines((new StringBuffer()).append("需要金钱").append(this.selectedItem.price * this.quantity).toString(), screenWidth - 50);
                }

                if (isKeyDown(524288)) {
                    this.effectIndex = 0;
                    this.state = 1511;
                    this.canBuy = true;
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
                if (this.quantity < ((InventoryEntry)this.taskList.elementAt(this.tickCount)).count) {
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
                // taskList refers to the inventory's own vector, so the cursor and the scroll are
                // pulled back into range in case the sale shortened the list. On an empty list the
                // cursor ends at 0.
                if (this.tickCount > this.taskList.size() - 1) {
                    --this.tickCount;
                }

                if (this.tickCount < 0) {
                    this.tickCount = 0;
                }

                if (this.tradeCursor > this.taskList.size() - 3 && this.tradeCursor > 0) {
                    --this.tradeCursor;
                }

                String s = "无属性";
                if (this.taskList.size() > 0) {
                    this.selectedItem = ((InventoryEntry)this.taskList.elementAt(this.tickCount)).item;
                    s = (new StringBuffer()).append(this.selectedItem.name).append("，售价：").append(this.selectedItem.price / 4).toString();
                }

                this.wrapTextLines(s, this.tradeInfoRect[2]);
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
                if (this.tickCount > 0) {
                    --this.tickCount;
                }

                if (this.taskList.size() > 0) {
                    this.selectedItem = ((InventoryEntry)this.taskList.elementAt(this.tickCount)).item;
                    this.wrapTextLines((new StringBuffer()).append(this.selectedItem.name).append("，售价：").append(this.selectedItem.price / 4).toString(), this.tradeInfoRect[2]);
                }

                if (this.tickCount <= this.taskList.size() - 1 - 2 && this.tradeCursor > 0) {
                    --this.tradeCursor;
                }
            }

            if (isKeyDown(4096)) {
                this.effectIndex = 0;
                if (this.tickCount < this.taskList.size() - 1) {
                    ++this.tickCount;
                }

                if (this.taskList.size() > 0) {
                    this.selectedItem = ((InventoryEntry)this.taskList.elementAt(this.tickCount)).item;
                    this.wrapTextLines((new StringBuffer()).append(this.selectedItem.name).append("，售价：").append(this.selectedItem.price / 4).toString(), this.tradeInfoRect[2]);
                }

                if (this.tickCount >= 2 && this.tradeCursor < this.taskList.size() - 3) {
                    ++this.tradeCursor;
                }
            }

            // The quantity prompt opens only for a non-empty list, because selectedItem is set
            // only when an entry exists.
            if (isKeyDown(32768) && this.taskList.size() > 0) {
                this.buying = true;
                // quantity is 1 whenever this prompt opens, so the amount shown equals price / 4.
                this.layoutTextLines((new StringBuffer()).append("获得金钱").append(this.selectedItem.price * this.quantity / 4).toString(), screenWidth - 50);
            }

            if (isKeyDown(524288)) {
                this.effectIndex = 0;
                this.state = 1511;
                this.canBuy = true;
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
     * This is true exactly when 0 <= id < tradeList.length. The contents of tradeList are never
     * read, but tradeList must be non-null.
     */
    private boolean isUnlocked(int id) {
        for(int i = 0; i < this.tradeList.length; ++i) {
            if (i == id) {
                return true;
            }
        }

        return false;
    }

    private void updateEnemies() {
        if (firstStart) {
            for(int i = 0; i < activeSounds.size(); ++i) {
                WanderingMonster monster;
                (monster = (WanderingMonster)activeSounds.elementAt(i)).update();
                // This checks a 12x8 box around the player against a 16x16 box around the monster.
                // Clearing moving means each monster triggers resetScene only once.
                if (monster.moving && rectsOverlap(player.posX - 6, player.posY - 4, 12, 8, monster.posX - 8, monster.posY - 8, 16, 16)) {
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
                if (tasks[t].state == 1) {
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
                if (screen.companions[0].speaker != targetLayer) {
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
                if (screen.companions[1].speaker != targetLayer) {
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
            if ((actor = (Actor)activeMaps.elementAt(i)).index != -1) {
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
            screen.buttonImages = new Image[3];
            screen.buttonImages[0] = Image.createImage("/bk_05.png");
            screen.buttonImages[1] = Image.createImage("/bk_06.png");
            screen.buttonImages[2] = Image.createImage("/btn_036.png");
            screen.iconImage = Image.createImage("/item_ico.png");
            screen.effectImages = new Image[2];
            screen.effectImages[0] = Image.createImage("/btn_01.png");
            screen.effectImages[1] = Image.createImage("/btn_03.png");
            screen.buttonImages2 = new Image[3];

            for(int i = 0; i < screen.buttonImages2.length; ++i) {
                screen.buttonImages2[i] = Image.createImage((new StringBuffer()).append("/uitou").append(i).append(".png").toString());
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
        screen.sceneManager = new ScInterpreter(screen);
        Panel.loadPortraits();

        for(int i = 0; i < cardLists.length; ++i) {
            for(int j = 0; j < cardLists[i].length; ++j) {
                cardLists[i][j] = ItemEntry.filterSkills(i, j);
            }
        }

        screen.loadSave(false);
        screen.playIntroMusic(5);
        screen.state = 38;
        // The thread starts last; Thread.start makes all earlier writes, including state 38,
        // visible to run().
        new Thread(this).start();
    }

  /**
   * Only one of dialog, overlay image, bar animation, camera move or player input is handled per
   * tick, in that priority. The player, map, events and shake still update every tick after that.
   */
  private void update()
  {
    if(loading)
    {
      // 翻页键: 先显示整页文字, 已显示完则翻到下一页
      if(isKeyDown(32768))
      {
        int pageLength = 0;
        int lastLine;
        // Each dialog page holds two lines, so page p covers lines 2p and 2p+1. With 5 lines, page
        // 2 covers only line 4, so lastLine is clamped to the size.
        if((lastLine = (currentPage << 1) + 2) > lines.size())
        {
          lastLine = lines.size();
        }
        for(int line = currentPage << 1; line < lastLine; line++)
        {
          pageLength += ((String)lines.elementAt(line)).length();
        }
        // The first press reveals the whole page. Setting progress one past the length lets the
        // next press go down the "greater than" branch and turn the page.
        if(selectedIndex < pageLength)
        {
          selectedIndex = pageLength + 1;
        } else if(selectedIndex > pageLength)
        {
          currentPage++;
          selectedIndex = 0;
          if(currentPage >= lineCount)
          {
            loading = false;
          }
        }
      }
      // This key closes the dialog at once, whatever page is showing.
      if(isKeyDown(524288))
      {
        loading = false;
        selectedIndex = 0;
      }
      int progress = selectedIndex;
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
      // Once the page is fully revealed, the speaker's portrait stops its talking animation.
      if(progress > pageLength)
      {
        for(int index = 0; index < companions.length; index++)
        {
          if(companions[index] != null && companions[index].speaker == currentLayer)
          {
            companions[index].stop();
          }
        }
      }
      // Only the first two portrait slots are animated here.
      for(int index = 0; index < 2; index++)
      {
        if(companions[index] != null)
        {
          Panel portrait = companions[index];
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
      fadeTicks++;
      // The overlay image stays for 50 update calls, about 5 seconds at 100 ms per frame.
      if(fadeTicks > 50)
      {
        fadeTicks = 0;
        backgroundLoaded = false;
        backgroundImage2 = null;
      }
    } else if(pathReady)
    {
      // The animation ends only when barOffset lands exactly on the target, so the distance must
      // be a multiple of columns.
      if(barOffset == barTargets[1])
      {
        pathReady = false;
        barTarget = barTargets;
      } else if(loadFromSave)
      {
        barOffset -= columns;
      } else
      {
        barOffset += columns;
      }
    } else if(cameraMoving)
    {
      // 镜头以定点数(×1000)逐步逼近目标
      camera.stepY = (cameraTargetY * 1000 - camera.worldY) / 20;
      // Fixed point with a factor of 1000, closing 1/20 of the remaining gap each tick. Target 200
      // from 0 gives 200000 / 20 = 10000, which is 10 px on the first step.
      camera.stepX = (cameraTargetX * 1000 - camera.worldX) / 20;
      camera.worldX = camera.worldX + camera.stepX;
      camera.worldY = camera.worldY + camera.stepY;
      camera.posX = camera.worldX / 1000;
      camera.posY = camera.worldY / 1000;
      // Once within 16 px on both axes, the camera snaps to the target and the move ends.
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
          counter = scrollX;
          // Velocity is in thousandths, so dividing by 1000 gives whole pixels.
          scrollX += camera.stepX / 1000;
          delayTimer = animCounter;
          if(scrollX <= 0)
          {
            scrollX = 0;
          }
          map.refreshView();
        }
        if(camera.getPosX() - scrollX > screenWidth / 2 && camera.stepX > 0)
        {
          counter = scrollX;
          scrollX += camera.stepX / 1000;
          delayTimer = animCounter;
          if(scrollX >= TileMap.columns * TileMap.tileWidth - screenWidth)
          {
            scrollX = TileMap.columns * TileMap.tileWidth - screenWidth;
          }
          map.refreshView();
        }
      }
      if(TileMap.rows * TileMap.tileHeight > screenHeight)
      {
        if(camera.getPosY() - animCounter < screenHeight / 2 && camera.stepY < 0)
        {
          delayTimer = animCounter;
          animCounter += camera.stepY / 1000;
          counter = scrollX;
          if(animCounter <= 0)
          {
            animCounter = 0;
          }
          map.refreshView();
        }
        if(camera.getPosY() - animCounter > screenHeight / 2 && camera.stepY > 0)
        {
          delayTimer = animCounter;
          animCounter += camera.stepY / 1000;
          counter = scrollX;
          if(animCounter >= TileMap.rows * TileMap.tileHeight - screenHeight)
          {
            animCounter = TileMap.rows * TileMap.tileHeight - screenHeight;
          }
          map.refreshView();
        }
      }
      for(int index = 0; index < activeMaps.size(); index++)
      {
        Actor actor = (Actor)activeMaps.elementAt(index);
        actor.update();
      }
    } else if(firstStart)
    {
      // Each direction key zeroes the other axis, so movement is always along a single axis.
      // Direction values 1 to 4 are up, down, left, right.
      if(player.moveMode == 1)
      {
        if(isKeyHit(2048))
        {
          player.velocityX = 0;
          player.velocityY = -player.speed;
          player.facing = 1;
        }
        if(isKeyUp(2048))
        {
          player.velocityY = 0;
        }
        if(isKeyHit(4096))
        {
          player.velocityX = 0;
          player.velocityY = player.speed;
          player.facing = 2;
        }
        if(isKeyUp(4096))
        {
          player.velocityY = 0;
        }
        if(isKeyHit(8192))
        {
          player.velocityY = 0;
          player.velocityX = -player.speed;
          player.facing = 3;
        }
        if(isKeyUp(8192))
        {
          player.velocityX = 0;
        }
        if(isKeyHit(16384))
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
          for(int index = 1; index < activeMaps.size(); index++)
          {
            Actor actor = (Actor)activeMaps.elementAt(index);
            int playerLeft = player.posX - player.clipWidth / 2;
            int playerTop = player.posY - player.clipHeight / 2;
            int playerWidth = player.clipWidth;
            int playerHeight = player.clipHeight;
            int actorLeft = actor.posX - 24;
            int actorTop = actor.posY - 24;
            if(rectsOverlap(playerLeft, playerTop, playerWidth, playerHeight, actorLeft, actorTop, 48, 48) && actor.visible)
            {
              for(int eventIndex = 0; eventIndex < map.events.size(); eventIndex++)
              {
                MapEvent event;
                // Only the first type-2 event bound to this actor starts a script.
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
          for(int index = 0; index < itemList.size(); index++)
          {
            Pickup pickup;
            if((pickup = (Pickup)itemList.elementAt(index)).visible && !pickup.collected)
            {
              int playerLeft = player.posX - 6;
              int playerTop = player.posY - 4;
              int pickupLeft = pickup.posX - 24;
              int pickupTop = pickup.posY - 24;
              // The player's 12 x 8 feet box is tested against a 48 x 48 box around the pickup.
              if(rectsOverlap(playerLeft, playerTop, 12, 8, pickupLeft, pickupTop, 48, 48))
              {
                items[pickup.itemIndex].opened = true;
                StringBuffer stringBuffer = new StringBuffer();
                for(int effectIndex = 0; effectIndex < items[pickup.itemIndex].contents.length; effectIndex++)
                {
                  // Kind 0 draws from enemyGroups and kind 1 from abilityRefs. Each adds a random
                  // quantity within minCount..maxCount and appends a "name x n|" line, where "|"
                  // separates dialog lines.
                  if(items[pickup.itemIndex].contents[effectIndex].kind == 0)
                  {
                    int quantity = randomInRange(items[pickup.itemIndex].contents[effectIndex].minCount, items[pickup.itemIndex].contents[effectIndex].maxCount);
                    for(int count = 0; count < quantity; count++)
                    {
                      inventory.add(enemyGroups[items[pickup.itemIndex].contents[effectIndex].index]);
                    }
                    stringBuffer.append(new String(enemyGroups[items[pickup.itemIndex].contents[effectIndex].index].name + " x " + quantity + "|"));
                  } else if(items[pickup.itemIndex].contents[effectIndex].kind == 1)
                  {
                    int quantity = randomInRange(items[pickup.itemIndex].contents[effectIndex].minCount, items[pickup.itemIndex].contents[effectIndex].maxCount);
                    for(int count = 0; count < quantity; count++)
                    {
                      inventory.add(abilityRefs[items[pickup.itemIndex].contents[effectIndex].index]);
                    }
                    stringBuffer.append(new String(abilityRefs[items[pickup.itemIndex].contents[effectIndex].index].name + " x " + quantity + "|"));
                  }
                }
                if(items[pickup.itemIndex].money != 0)
                {
                  Hero.gold += items[pickup.itemIndex].money;
                  stringBuffer.append(new String("金钱：" + items[pickup.itemIndex].money));
                }
                showDialog(stringBuffer.toString(), 0, 0, 0, true);
                // Marking the pickup collected keeps it from being taken again on the next press.
                pickup.collected = true;
                pickup.animState = 1;
              }
            }
          }
        }
        if(isKeyDown(262144))
        {
          // Opens the menu state with paging and selection reset to the top.
          state = 104;
          alpha = 0;
          buttonSelected = 0;
          tradeScroll = 0;
          resetCounters();
          if(player != null)
          {
            player.stopMoving();
          }
        }
        if(isKeyDown(256))
        {
          showDialog(currentTaskText(), 0, 0, 0, true);
        }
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
      resetCounters();
    }
    player.update();
    updateEnemies();
    updateObjects();
    updatePickups();
    // Mode 12 skips the map-edge and tile collision checks entirely.
    if(player.moveMode != 12)
    {
      // Leaving an 8 px margin inside the map bounds reverts the move.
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
    // Followers, meaning actors with id below 3 and a followTarget, walk only while the player
    // actually moved this tick and stand still otherwise.
    if(player.posX == player.prevX && player.posY == player.prevY)
    {
      for(int index = 1; index < activeMaps.size(); index++)
      {
        Actor actor;
        if((actor = (Actor)activeMaps.elementAt(index)).id < 3 && actor.followTarget != -1)
        {
          actor.velocityX = 0;
          actor.velocityY = 0;
          actor.action = 0;
        }
      }
    } else
    {
      for(int index = 1; index < activeMaps.size(); index++)
      {
        Actor actor;
        if((actor = (Actor)activeMaps.elementAt(index)).id < 3 && actor.followTarget != -1)
        {
          actor.follow(player, actor.followTarget);
          actor.action = 1;
        }
      }
    }
    for(int index = 1; index < activeMaps.size(); index++)
    {
      Actor actor = (Actor)activeMaps.elementAt(index);
      actor.update();
    }
    // In camera mode 0 the view scrolls once the player passes the screen centre in the direction
    // of travel, clamped to the map edges.
    if(cameraLocked == 0)
    {
      if(TileMap.columns * TileMap.tileWidth > screenWidth)
      {
        if(player.getPosX() - scrollX < screenWidth / 2 && player.velocityX < 0)
        {
          counter = scrollX;
          scrollX += player.velocityX;
          delayTimer = animCounter;
          if(scrollX <= 0)
          {
            scrollX = 0;
          }
          map.refreshView();
        }
        if(player.getPosX() - scrollX > screenWidth / 2 && player.velocityX > 0)
        {
          counter = scrollX;
          scrollX += player.velocityX;
          delayTimer = animCounter;
          if(scrollX >= TileMap.columns * TileMap.tileWidth - screenWidth)
          {
            scrollX = TileMap.columns * TileMap.tileWidth - screenWidth;
          }
          map.refreshView();
        }
      }
      if(TileMap.rows * TileMap.tileHeight > screenHeight)
      {
        if(player.getPosY() - animCounter < screenHeight / 2 && player.velocityY < 0)
        {
          delayTimer = animCounter;
          animCounter += player.velocityY;
          counter = scrollX;
          if(animCounter <= 0)
          {
            animCounter = 0;
          }
          map.refreshView();
        }
        if(player.getPosY() - animCounter > screenHeight / 2 && player.velocityY > 0)
        {
          delayTimer = animCounter;
          animCounter += player.velocityY;
          counter = scrollX;
          if(animCounter >= TileMap.rows * TileMap.tileHeight - screenHeight)
          {
            animCounter = TileMap.rows * TileMap.tileHeight - screenHeight;
          }
          map.refreshView();
        }
      }
    }
    map.update();
    if(firstStart)
    {
      for(int index = 0; index < map.events.size(); index++)
      {
        MapEvent event = (MapEvent)map.events.elementAt(index);
        // At most one map event fires per tick, because the scan stops at the first one that
        // triggers.
        if(event.trigger())
        {
          break;
        }
      }
    }
    sceneManager.runAll();
    // A scene change during the script tick ends this update, so the signs and shake below do not
    // run against the new scene.
    if(busy)
    {
      return;
    }
    if(firstStart)
    {
      for(int index = 0; index < map.signs.length; index++)
      {
        if(rectsOverlap(player.posX - 6, player.posY - 4, 12, 8, map.signs[index].posX - 8, map.signs[index].posY - 8, 16, 16))
        {
          // The sign message is shown on every tick the player's feet box overlaps the 16 x 16
          // sign area.
          showMessage(map.getText(map.signData[index].textId), map.signData[index].messageType, map.signData[index].messageParam, -1);
        }
      }
    }
    // 屏幕震动
    if(isTransitioning)
    {
      shakeTicks++;
      // Axis 0 shakes vertically, any other value horizontally. The offset alternates sign each
      // tick with a magnitude of 1 or 2.
      if(damageTimer == 0)
      {
        if(shakeTicks % 2 == 0)
        {
          coins = -(1 + Math.abs(random.nextInt() % 2));
        } else
        {
          coins = 1 + Math.abs(random.nextInt() % 2);
        }
      } else if(shakeTicks % 2 == 0)
      {
        actionCode2 = -(1 + Math.abs(random.nextInt() % 2));
      } else
      {
        actionCode2 = 1 + Math.abs(random.nextInt() % 2);
      }
      damageY--;
      // The shake ends only when the count hits exactly 0, so damageY must start positive.
      if(damageY == 0)
      {
        actionCode2 = 0;
        coins = 0;
        shakeTicks = 0;
        isTransitioning = false;
      }
    }
  }

  private static void updatePickups()
  {
    for(int index = 0; index < itemList.size(); index++)
    {
      Pickup pickup = (Pickup)itemList.elementAt(index);
      pickup.update();
    }
  }

  private static String currentTaskText()
  {
    String currentTask = "无任务";
    // If several tasks have status 1, the last one in the array is shown.
    for(int index = 0; index < tasks.length; index++)
    {
      if(tasks[index].state == 1)
      {
        currentTask = "当前任务：|" + tasks[index].description;
      }
    }
    return currentTask;
  }

  private void paintHud(Graphics graphics)
  {
    map.drawBackground(graphics);
    map.drawForeground(graphics);
    if(firstStart && player.getPosY() + animCounter + animCounter > 45)
    {
      drawPanel(graphics, screenWidth / 2 - (font.stringWidth(map.name) + 16) / 2, 15, font.stringWidth(map.name) + 16, lineHeight + 5);
      graphics.setColor(16777215);
      graphics.drawString(map.name, screenWidth / 2 - font.stringWidth(map.name) / 2, 19, 0);
    }
    if(state == 1511)
    {
      // Only the left half of bgImage is drawn.
      drawImageClipped(graphics, bgImage, 0, 0, bgImage.getWidth() / 2, bgImage.getHeight(), 5, screenHeight - bgImage.getHeight() - 5, 0);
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
      graphics.fillRect(0, 0, 240, 320);
      graphics.drawImage(backgroundImage2, 0, 0, 0);
    }
    if(debugView)
    {
      graphics.setColor(0);
      graphics.fillRect(0, 0, 240, 320);
      graphics.setColor(16777215);
    }
    // Bars are not drawn while the full-screen overlay image is up. The dialog is drawn
    // afterwards, so it sits above the bars.
    if(!backgroundLoaded)
    {
      // 上下黑边
      graphics.setColor(0);
      graphics.fillRect(0, 0, 240, barOffset);
      graphics.fillRect(0, 320 - barOffset, 240, 320);
    }
    if(loading)
    {
      drawScene(graphics);
    }
  }

  private void stopMusic()
  {
    try
    {
      // State 400 is STARTED. Only a playing player is stopped.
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

  private void playMusic()
  {
    try
    {
      if(musicPlayer == null)
      {
        return;
      }
      // States 100, 200 and 300 are UNREALIZED, REALIZED and PREFETCHED. prefetch() from
      // UNREALIZED realizes implicitly, so the following realize() has no further effect. A
      // started player falls to default and is left alone.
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

	private void playMusic(int track) {
		stopMusic();
		GameScreen self = this;
		try {
			if (self.musicPlayer != null) {
				self.musicPlayer.stop();
				self.musicPlayer.close();
				self.musicPlayer = null;
			}
		} catch (MediaException e) {
			MediaException failure = e;
			e.printStackTrace();
		}
		int trackId = track;
		if (musicPlayer == null) {
			try {
				self.musicStream = null;
				// Track 3, for example, loads "/3.mid". If loading fails, musicPlayer stays null.
				self.musicStream = ((Object) self).getClass()
						.getResourceAsStream(new StringBuffer().append("/").append(trackId).append(".mid").toString());
				self.musicPlayer = Manager.createPlayer(self.musicStream, "audio/midi");
				self.musicPlayer.realize();
				self.musicPlayer.prefetch();
				// A loop count of -1 makes the track repeat without end. The stream is closed once
				// prefetch has read it.
				self.musicPlayer.setLoopCount(-1);
				self.musicPlayer.setMediaTime(0L);
				self.musicStream.close();
			} catch (Exception e) {
				Exception failure = e;
				e.printStackTrace();
			}
		}
		// Playback starts only when hasSave is set; otherwise the player is left prefetched.
		if (hasSave)
			playMusic();
	}

	private static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		// Compares centres against half the summed sizes, so touching edges count as overlap. For
		// 10-wide boxes at x=0 and x=10 the centres are 5 and 15, and dx=10 <= 10 gives true.
		int dx = Math.abs(x1 + w1 / 2 - (x2 + w2 / 2));
		int dy = Math.abs(y1 + h1 / 2 - (y2 + h2 / 2));
		return dx <= (w1 + w2) / 2 && dy <= (h1 + h2) / 2;
	}

	public final void hideNotify() {
		// The state is saved only if it is not already 48, so a second hide does not overwrite the
		// saved state with 48.
		if (state != 48)
			musicVolume = state;
		state = 48;
		stopMusic();
		resetCounters();
		if (player != null)
			player.stopMoving();
	}

	protected final void showNotify() {
	}

	public final void setCameraTarget(int timer, int x, int y, int extra) {
		this.effectX = x;
		this.effectY = y;
		state = 22;
		this.effectTimer = timer;
	}

	public final void showMessage(String loadErrorText, String saveErrorText) {
		this.loadError = loadErrorText;
		this.saveError = saveErrorText;
		loaded = true;
		resetScene(3, 2, 50);
	}

	public static Sprite getScene() {
		return player;
	}

	private static void loadTextEntries() {
		try {
			DataInputStream stream;
			(stream = GameUtil.openStream(new StringBuffer().append("/").append(ResourceIds.textFile).append(".bin").toString()))
					.readUTF();
			int count;
			// Every table file starts with a UTF header that is discarded, then an int count. If
			// reading throws, the method returns silently and the array keeps only the entries
			// read before the failure.
			enemyTypes = new NamedText[count = stream.readInt()];
			for (int i = 0; i < count; i++)
				enemyTypes[i] = new NamedText(stream.readUTF(), stream.readUTF(), stream.readUTF());
			stream.close();
			return;
		} catch (Exception e) {
			return;
		}
	}

	private static void loadItemDefs() {
		try {
			DataInputStream stream;
			(stream = GameUtil.openStream(new StringBuffer().append("/").append(ResourceIds.skillFile).append(".bin").toString()))
					.readUTF();
			int count;
			doorTypes = new DoorType[count = stream.readInt()];
			// The reads are evaluated left to right, so the argument order must match the field
			// order in the file exactly.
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

	private static void loadUnitScripts() {
		try {
			DataInputStream stream;
			(stream = GameUtil.openStream(new StringBuffer().append("/").append(ResourceIds.missionFile).append(".bin").toString()))
					.readUTF();
			int count;
			tasks = new Mission[count = stream.readInt()];
			for (int i = 0; i < count; i++) {
				tasks[i] = new Mission(stream.readInt(), stream.readInt(), stream.readUTF(), stream.readUTF());
				Mission mission = tasks[i];
				DataInputStream mapStream = stream;
				Mission missionRef = mission;
				mission.mapData = new MapData();
				MapData mapData = missionRef.mapData;
				DataInputStream mapStream2 = mapStream;
				MapData mapDataRef = mapData;
				// These counts are signed bytes, so each list holds at most 127 entries. The read
				// order here is the file layout for every mission.
				byte itemCount = mapStream2.readByte();
				mapDataRef.frames = new Frame[itemCount];
				for (int j = 0; j < itemCount; j++) {
					Frame frame;
					(frame = new Frame()).load(mapStream2);
					mapDataRef.frames[j] = frame;
				}

				byte entryCount = mapStream2.readByte();
				mapDataRef.attributes = new Attribute[entryCount];
				for (int j = 0; j < entryCount; j++) {
					Attribute entry;
					(entry = new Attribute()).load(mapStream2, true);
					mapDataRef.attributes[j] = entry;
				}
				missionRef.updater = new AttributeUpdater();
				AttributeUpdater updater = missionRef.updater;
				DataInputStream updaterStream = mapStream;
				AttributeUpdater updaterRef = updater;
				byte frameCount = updaterStream.readByte();
				updaterRef.frames = new Frame[frameCount];
				for (int j = 0; j < frameCount; j++) {
					Frame frame;
					(frame = new Frame()).load(updaterStream);
					updaterRef.frames[j] = frame;
				}

				byte entryCount2 = updaterStream.readByte();
				updaterRef.attributes = new Attribute[entryCount2];
				for (int j = 0; j < entryCount2; j++) {
					Attribute attribute;
					(attribute = new Attribute()).load(updaterStream, true);
					updaterRef.attributes[j] = attribute;
				}

				byte effectCount = updaterStream.readByte();
				updaterRef.effects = new Effect[effectCount];
				for (int j = 0; j < effectCount; j++) {
					Effect effect;
					Effect effectRef = effect = new Effect();
					DataInputStream effectStream = updaterStream;
					Effect effectCopy = effectRef;
					// Each effect entry holds one int, which is read and discarded.
					effectStream.readInt();
					updaterRef.effects[j] = effect;
				}
				// A trailing int after each mission is read and discarded.
				updaterStream.readInt();
			}
			stream.close();
			return;
		} catch (Exception e) {
			return;
		}
	}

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
				// Each enemy group copies the NPC type at the same index, so both arrays share
				// length and indexing.
				enemyGroups[i] = new EnemyGroup(i, npcTypes[i].name, npcTypes[i].description, npcTypes[i].hp,
						npcTypes[i].mp, npcTypes[i].attack, npcTypes[i].defense, npcTypes[i].speed);
			}

			int count1;
			abilityDefs = new ItemType[count1 = stream.readInt()];
			abilityRefs = new Card[count1];
			for (int i = 0; i < count1; i++) {
				abilityDefs[i] = new ItemType(i);
				abilityDefs[i].load(stream);
				// The Card takes stats entries 0 to 3, 9 and 13, so every ItemType must carry at
				// least 14 stats.
				abilityRefs[i] = new Card(i, abilityDefs[i].name, abilityDefs[i].description, abilityDefs[i].category,
						abilityDefs[i].price, abilityDefs[i].slot, abilityDefs[i].stats[0], abilityDefs[i].stats[1],
						abilityDefs[i].stats[2], abilityDefs[i].stats[3], abilityDefs[i].stats[9],
						abilityDefs[i].stats[13]);
			}
			int count2;
			itemDefs = new SkillType[count2 = stream.readInt()];
			for (int i = 0; i < count2; i++)
				itemDefs[i] = new SkillType(i, stream.readUTF(), stream.readUTF(), stream.readInt());

			int count3;
			effectDefs = new ItemDescription[count3 = stream.readInt()];
			for (int i = 0; i < count3; i++)
				effectDefs[i] = new ItemDescription(i, stream.readUTF(), stream.readUTF(), stream.readInt(),
						stream.readInt(), stream.readInt());
			stream.close();
			return;
		} catch (Exception e) {
			return;
		}
	}

	private static void loadSeriesDefs() {
		try {
			DataInputStream stream;
			(stream = GameUtil.openStream(new StringBuffer().append("/").append(ResourceIds.treasureFile).append(".bin").toString()))
					.readUTF();
			int count;
			items = new Treasure[count = stream.readInt()];
			for (int i = 0; i < items.length; i++) {
				items[i] = new Treasure();
				items[i].load(stream);
			}
			stream.close();
			return;
		} catch (Exception e) {
			return;
		}
	}

	public static EnemyTemplate loadRecord(int index) {
		EnemyTemplate record = null;
		try {
			DataInputStream stream;
			(stream = GameUtil.openStream(new StringBuffer().append("/").append(ResourceIds.enemyFile).append(".bin").toString()))
					.readUTF();
			// An index at or past the stored count yields null, as does any exception while
			// reading. A negative index skips nothing and loads the first record.
			if (index >= stream.readInt()) {
				return null;
			}
			// skip the records stored before the requested one
			for (int j = 0; j < index; j++) {
				DataInputStream stream1 = stream;
				stream.readUTF();
				stream1.readUTF();
				stream1.skip(8L);
				stream1.readUTF();
				stream1.skip(stream1.readByte() * 5);
				stream1.skip(8L);
				stream1.skip(stream1.readByte() * 6);
				stream1.readUTF();
				stream1.skip(AttributeNames.attributeLabels.length << 2);
			}
			(record = new EnemyTemplate(index)).load(stream);
			stream.close();
		} catch (Exception e) {
		}
		return record;
	}

	public static CharStats loadPlayer(int playerId, int index) {
		CharStats result = null;
		// The caller's index is 1-based. After this decrement it is capped at the stored count,
		// and a value of 0 or less loads the first entry.
		index--;
		try {
			DataInputStream stream;
			(stream = GameUtil.openStream(new StringBuffer().append("/player").append(playerId).append(".bin").toString()))
					.readUTF();
			String name = stream.readUTF();
			stream.readUTF();
			short readShort = stream.readShort();
			if (index > readShort) {
				index = readShort;
			}
			for (int j = 0; j < index; j++) {
				DataInputStream stream1 = stream;
				// Each stored entry is one int per attribute label plus a trailing int; with 10
				// labels that is 44 bytes per entry.
				stream.skip((AttributeNames.attributeLabels.length << 2) + 4);
			}
			(result = new CharStats()).name = name;
			result.read(stream);
			stream.close();
		} catch (IOException e) {
		}
		return result;
	}

	public static Actor findSceneById(int id) {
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

	public static boolean hasPendingEvent() {
		for (int i = 0; i < activeMaps.size(); i++) {
			Actor actor;
			// Only activeMaps is searched; a kind of 12 there counts as pending.
			if ((actor = (Actor) activeMaps.elementAt(i)).moveMode == 12) {
				return true;
			}
		}
		return false;
	}

	public final void updateTurn() {
		cameraController.dispose();
		// When the battle has ended, its resources are released and track 0 plays. Otherwise any
		// hero with status 0 is moved to status 1 before the scene continues.
		if (cameraController.battleEnded) {
			releaseResources2();
			state = 2000;
			playMusic(0);
			if (hasSave)
				playMusic();
		} else {
			state = 1511;
			for (int i = 0; i < heroes.length; i++) {
				if (heroes[i].status == 0) {
					heroes[i].status = 1;
				}
			}
			processScene();
			if (hasSave)
				playMusic();
		}
	}

	public final void loadBackground(String name) {
		// The flag is set before loading, so it stays true even when the image fails to load and
		// backgroundImage2 is left unchanged.
		backgroundLoaded = true;
		try {
			backgroundImage2 = Image.createImage(new StringBuffer().append("/").append(name).append(".png").toString());
			return;
		} catch (IOException e) {
			IOException failure = e;
			e.printStackTrace();
			return;
		}
	}

	public static void setFastMode(boolean fast) {
		debugView = fast;
	}

	public final void setTargetPath(int[] target) {
		barTargets = target;
		// loadFromSave is true when the new target's second value is not above the current one.
		// barTarget must already be set.
		if (target[1] > barTarget[1])
			loadFromSave = false;
		else
			loadFromSave = true;
		barOffset = barTarget[1];
		pathReady = true;
	}

	public final void showDialog(String text, int phase, int confirm, int action, boolean flag) {
		actionPending = true;
		resetCounters();
		this.confirmCode = confirm;
		this.actionCode = action;
		this.actionPhase = phase;
		// Text wraps to 50 pixels less than the screen width; at 240 that is 190.
		layoutTextLines(text, screenWidth - 50);
	}

	/**
	 * A sign's text, shown without stopping the game: update() calls this on every tick the
	 * player stands on the sign, and run() hides the box ten ticks after the last call.
	 */
	private void showMessage(String text, int phase, int confirm, int action) {
		infoVisible = true;
		lineSpacing = 10;
		this.confirmCode = confirm;
		this.actionCode = action;
		this.actionPhase = phase;
		layoutTextLines(text, screenWidth - 50);
	}

	public static void resetScenes() {
		// Starts at 1 because element 0 is expected to be the player, which is kept rather than
		// released. Afterwards both lists hold only the player.
		for (int i = 1; i < allSprites.size(); i++) {
			Actor actor;
			(actor = (Actor) allSprites.elementAt(i)).releaseAnimation();
		}
		activeMaps.removeAllElements();
		allSprites.removeAllElements();
		activeMaps.addElement(player);
		allSprites.addElement(player);
	}

	public static boolean hasQueuedScenes() {
		if (gameObjects.size() == 0) {
			return false;
		}
		return true;
	}

	public final void setViewOffset(int offsetX, int offsetY) {
		isTransitioning = true;
		this.damageY = offsetX;
		this.damageTimer = offsetY;
	}

	public final void fillShadow(boolean fade, int mode) {
		fadeIn = fade;
		if (mode == 0) {
			for (int i = 0; i < pixelBuffer.length; i++) {
				// Fills are ARGB: the first is yellow at alpha 0x66 and the second black at alpha
				// 0x88. The buffer is static, so all instances share it.
				pixelBuffer[i] = 0x66FFFF00;
			}
		} else {
			for (int i = 0; i < pixelBuffer.length; i++) {
				pixelBuffer[i] = 0x88000000;
			}
		}
	}

	public final void startSequence(int mode, int[] tempRect) {
		state = 49;
		tradeCount = mode;
		this.tradeList = tempRect;
		// Restarts the sequence counters so a new run does not continue from the previous one.
		shopIndex = 0;
		tickCount = 0;
		tradeCursor = 0;
	}

	private void loadImages() {
		try {
			logoImage = Image.createImage("/gameLogo.png");
			itemImage = Image.createImage("/logo2.png");
			footerImage = Image.createImage("/soundAsk.png");
			bgImage3 = Image.createImage("/bg1.png");
			frameImages = new Image[8];
			// A failure stops at that image, leaving it and every later image null. Slots 6 and 7
			// come from logo51 and logo52, not from the 0 to 5 sequence.
			for (int i = 0; i <= 5; i++) {
				frameImages[i] = Image.createImage(new StringBuffer().append("/logo").append(i).append(".png").toString());
			}
			frameImages[6] = Image.createImage("/logo51.png");
			frameImages[7] = Image.createImage("/logo52.png");
			lastImage = Image.createImage("/last.png");
			overlayImage = Image.createImage("/SPmessage.png");
			return;
		} catch (Exception e) {
			Exception failure = e;
			e.printStackTrace();
			return;
		}
	}

	private void releaseImages() {
		logoImage = itemImage = footerImage = bgImage3 = null;
		// Only the four images and the button array are cleared here; lastImage and overlayImage keep
		// their references.
		frameImages = new Image[8];
		for (int i = 0; i <= 5; i++)
			frameImages[i] = null;
		frameImages[6] = null;
		frameImages[7] = null;
	}

	private void playIntroMusic(int track) {
		if (musicPlayer != null) {
			return;
		}
		try {
			musicStream = null;
			// Always loads "/5.mid" whatever track is passed, and plays it once. It does nothing
			// while any player already exists.
			musicStream = getClass().getResourceAsStream(new StringBuffer().append("/").append(5).append(".mid").toString());
			musicPlayer = Manager.createPlayer(musicStream, "audio/midi");
			musicPlayer.realize();
			musicPlayer.prefetch();
			musicPlayer.setLoopCount(1);
			musicPlayer.setMediaTime(0L);
			musicStream.close();
			return;
		} catch (Exception e) {
			Exception failure = e;
			e.printStackTrace();
			return;
		}
	}
}
