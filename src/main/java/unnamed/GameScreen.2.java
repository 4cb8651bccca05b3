package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import mee.GameMIDlet;

public final class GameScreen extends Canvas implements Runnable {

	private static GameMIDlet midlet;
	private static long startTime;
	private boolean started = false;
	public static int screenWidth = 240;
	public static int screenHeight = 320;
	public static final Font font;
	/**
	 * font is assigned inside this initializer so that it is set before lineHeight and charWidth
	 * read it. Size 8 is SIZE_SMALL, and 2 px are added as line spacing.
	 */
	public static final int lineHeight = (font = Font.getFont(0, 0, 8)).getHeight() + 2;
	/**
	 * This is the width of this single sample glyph. drawMenu uses twice this width to right-align
	 * the two-character back label.
	 */
	public static final int charWidth = font.stringWidth("\u7530");

	private static int hitCount = 0;
	private static int keyEventsNow = 0;
	private static int clickEventsNow = 0;
	private static int clickCount = 0;
	private static int keyEventsPrev2 = 0;
	private static int clickEventsPrev = 0;
	private static int itemColumns = 2;

	public int state;
	public static int globalCounter = 0;
	public static int globalIndex = 0;

	private int barOffset;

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
				finished = false;
				byte[] bytes = new byte[store.getRecordSize(1)];
				store.getRecord(1, bytes, 0);
				in = new DataInputStream(new ByteArrayInputStream(bytes));

				int stageId = in.readInt();
				int playerTileX = in.readInt();
				int playerTileY = in.readInt();
				int level = in.readInt();
				barOffset = 0;

				// Recreate the player at the centre of the loaded tile
				player = new NpcActor();

				// For example, 37 becomes 32 + 8 = 40, so any value inside a 16-unit cell lands at
				// that cell's middle.
				player.onResize((playerTileX / 16) * 16 + 8, (playerTileY / 16) * 16 + 8);
				player.setLevel(level);
				activeMaps.addElement(player);
				allSprites.addElement(player);
				map = new Profile();
				map.init(stageId, player);
				mapRenderer = new MapRenderer(map);

				for (int i = 0; i < heroUnlocked.length; i++) {
					heroUnlocked[i] = in.readInt();
				}

				for (int i = 0; i < tasks.length; i++) {
					tasks[i].progress = in.readInt();
				}
				inventory = new Inventory();
				int itemsCount = in.readInt();
				for (int i = 0; i < itemsCount; i++) {
					int itemType = in.readInt();
					int itemId = in.readInt();

					if (itemType == 0) {
						inventory.add(enemyGroups[itemId]);
					} else if (itemType == 1) {
						inventory.add(abilityRefs[itemId]);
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
					heroes[i] = new SaveData();
					heroes[i].setup(i, heroId);

					heroes[i].level = in.readInt();
					heroes[i].exp = in.readInt();
					heroes[i].mp = in.readInt();
					heroes[i].equipSlot = in.readInt();
				}
				SaveData.saveCounter = in.readInt();
				// These counts come from the live lists, not from the record, so cardLists[0][0]
				// and items must have the same sizes as when the slot was written.
				for (int i = 0; i < cardLists[0][0].size(); i++) {
					((ItemEntry) cardLists[0][0].elementAt(i)).consumable = in.readBoolean();
				}
				for (int i = 0; i < items.length; i++) {
					items[i].unlocked = in.readBoolean();
				}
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
			out.writeInt(player.getTileX());
			out.writeInt(player.getTileY());
			out.writeInt(player.level);
			for (int i = 0; i < heroUnlocked.length; i++) {
				out.writeInt(heroUnlocked[i]);
			}
			for (int i = 0; i < tasks.length; i++) {
				out.writeInt(tasks[i].progress);
			}
			out.writeInt(inventory.entries.size());
			for (int i = 0; i < inventory.entries.size(); i++) {
				ShopItem entry = (ShopItem) inventory.entries.elementAt(i);
				out.writeInt(entry.itemId);
				out.writeInt(entry.count);
			}
			for (int i = 0; i < archiveGrid.length; i++) {
				for (int j = 0; j < archiveGrid[i].length; j++) {
					if (archiveGrid[i][j] != null) {
						out.writeInt(archiveGrid[i][j].cardId);
					} else {
						out.writeInt(-1);
					}
				}
			}
			for (int i = 0; i < heroes.length; i++) {
				out.writeInt(heroes[i].heroId);
				out.writeInt(heroes[i].level);
				out.writeInt(heroes[i].exp);
				out.writeInt(heroes[i].mp);
				out.writeInt(heroes[i].equipSlot);
			}
			out.writeInt(SaveData.saveCounter);
			for (int i = 0; i < cardLists[0][0].size(); i++) {
				ItemEntry entry = (ItemEntry) cardLists[0][0].elementAt(i);
				out.writeBoolean(entry.consumable);
			}
			for (int i = 0; i < items.length; i++) {
				out.writeBoolean(items[i].unlocked);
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

	// --- Key handling utilities ---

	public static final void resetCounters() {
		hitCount = 0;
		keyEventsNow = 0;
		clickEventsNow = 0;
		clickCount = 0;
		keyEventsPrev2 = 0;
		clickEventsPrev = 0;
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
		if (backgroundLoaded || blackScreen) {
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
			if (tasks[i].progress != 0) {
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

	// --- Instance fields ---

	// Flags and labels stored by saveProgress
	private boolean[] flags = new boolean[3];
	private String[] labels = new String[3];

	static int barOffset2 = 70;
	private int selectedIndex;
	/**
	 * This is computed once from screenWidth and screenHeight when the screen is built, so later
	 * size changes do not update it.
	 */
	private int[] buttonPositions2 = {10, 5, screenWidth - 20, screenHeight - 30};
	/**
	 * Scrolling starts with the first line at the top edge of the list box.
	 */
	private int cameraOffset = buttonPositions2[1];

	public boolean finished = false;

	private int alpha;
	private int animFrame;

	private Vector lines;

	private int currentPage;

	private char[] textChars;

	private int charIndex; // 当前显示的字符索引
	private int bubbleColor;
	private static Vector activeMaps = new Vector();

	public int currentLayer;

	private Panel[] companions;

	private int activeLayer; // 0 = title bar on the left

	public static NpcActor player;
	public static int[] heroUnlocked = new int[3];
	public static SaveData[] heroes = new SaveData[3];
	public static Card[][] archiveGrid = new Card[3][5];
	public static Vector[][] cardLists = new Vector[3][2];
	public static Profile map;
	Inventory inventory;
	public static MapRenderer mapRenderer;
	private AnimationPlayer hudPanel;

	private Image backImage;
	private Image bgImage4;
	private Image bgImage8;

	static BitmapFontRenderer textRenderer;
	static Vector allSprites = new Vector();
	public static NamedText[] enemyTypes;
	public static ItemInfo[] items;

	public static EnemyGroup[] enemyGroups;
	public static Card[] abilityRefs;
	public static Mission[] tasks;

	public static boolean backgroundLoaded = false;
	public static boolean blackScreen = false;
}
