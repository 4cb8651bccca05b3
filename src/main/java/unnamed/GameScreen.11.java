package unnamed;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

import mee.GameMIDlet;

public final class GameScreen extends Canvas implements Runnable {
	private static GameMIDlet midlet;
	private static long startTime;
	private boolean paused = false;
	private boolean active = true;
	public static int screenWidth = 240;
	public static int screenHeight = 320;
	private static int keyState = 0;
	private static int freezeTimer2 = 0;
	private static int forceQuitTimer = 0;
	private static int itemColumns = 2;
	public int state;
	private int cursorX = 101;
	private int menuCount = 3;
	public static int prevState = 0;
	public static int actionCode2 = 0;
	private static boolean hasSave;
	private int selectedIndex;
	private int blinkTimer = 100;
	private int blinkIndex = 0;
	private int menuIndex;
	private int[] boxRect = { 18, 41, 140, 98 };
	private int[][] buttonPositions = { { 28, 49 }, { 28, 77 }, { 28, 105 } };
	private int bonusPoints = 0;
	public boolean finished = false;
	private int stepIndex = 0;
	private int modeFlag = 1;
	private int[] tempRect;
	private int[][] equipButtonPositions = { { 20, 21 }, { 20, 49 }, { 20, 77 } };
	private int scrollOffset = 0;
	private String currentTitle;
	private int itemScroll;
	private int actionIndex;
	private ItemInfo2 itemInfo;
	private int flashTimer2;
	private static int[] pixelBuffer = new int[4800];
	private int currentTile;
	private int linesPerPage;
	private char[] textChars;
	private int boxX;
	private int boxY;
	private char[][] dialogLines;
	private int totalLines;
	private int effectTimer;
	private int effectX;
	private int effectY;
	private static Vector activeMaps = new Vector();
	private static boolean isTransitioning = false;
	public static NpcActor player;
	public static Hero[] heroes = new Hero[3];
	public static Vector gameObjects = new Vector();
	private BattleScreen cameraController;
	private Player musicPlayer;
	private InputStream musicStream;
	private int musicVolume;
	private boolean loadFromSave;
	private String loadError;
	private String saveError;
	static Vector allSprites = new Vector();
	public static NamedText[] enemyTypes;
	public static NpcType[] npcTypes = new NpcType[1];
	public static ItemType[] abilityDefs = new ItemType[1];
	public static SkillType[] itemDefs = new SkillType[1];
	public static ItemDescription[] effectDefs = new ItemDescription[1];
	public static ItemInfo[] items;
	public static EnemyGroup[] enemyGroups;
	public static Card[] abilityRefs;
	public static Mission[] tasks;
	public static DoorType[] doorTypes;
	public static boolean backgroundLoaded = false;
	private Image backgroundImage2;
	public static boolean blackScreen = false;
	public boolean pathReady;
	private boolean loaded;
	private int[] barTarget;
	private int[] barTargets;
	private int barOffset;
	private boolean actionPending;
	private int confirmCode;
	private int actionCode;
	private int actionPhase;
	private int damageY;
	private int damageTimer;
	private boolean fadeIn;
	private Image logoImage;
	private Image itemImage;
	private Image footerImage;
	private Image bgImage3;
	private Image[] buttonImages2;
	private Image lastImage;
	private Image menuImage;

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
			startMusic();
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
			player.onHide();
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
		loadFromSave = true;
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
			(stream = GameUtil.openStream(new StringBuffer().append("/").append(ResourceIds.doorFile).append(".bin").toString()))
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
			(stream = GameUtil.openStream(new StringBuffer().append("/").append(ResourceIds.switchFile).append(".bin").toString()))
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
				mapDataRef.items = new Frame[itemCount];
				for (int j = 0; j < itemCount; j++) {
					Frame frame;
					(frame = new Frame()).load(mapStream2);
					mapDataRef.items[j] = frame;
				}

				byte entryCount = mapStream2.readByte();
				mapDataRef.entries = new Attribute[entryCount];
				for (int j = 0; j < entryCount; j++) {
					Attribute entry;
					(entry = new Attribute()).load(mapStream2, true);
					mapDataRef.entries[j] = entry;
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
				updaterRef.entries = new Attribute[entryCount2];
				for (int j = 0; j < entryCount2; j++) {
					Attribute attribute;
					(attribute = new Attribute()).load(updaterStream, true);
					updaterRef.entries[j] = attribute;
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
			(stream = GameUtil.openStream(new StringBuffer().append("/").append(ResourceIds.npcFile).append(".bin").toString()))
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
						abilityDefs[i].price, abilityDefs[i].iconIndex, abilityDefs[i].stats[0], abilityDefs[i].stats[1],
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
			(stream = GameUtil.openStream(new StringBuffer().append("/").append(ResourceIds.itemFile).append(".bin").toString()))
					.readUTF();
			int count;
			items = new ItemInfo[count = stream.readInt()];
			for (int i = 0; i < items.length; i++) {
				items[i] = new ItemInfo();
				items[i].load(stream);
			}
			stream.close();
			return;
		} catch (Exception e) {
			return;
		}
	}

	public static Record loadRecord(int index) {
		Record record = null;
		try {
			DataInputStream stream;
			(stream = GameUtil.openStream(new StringBuffer().append("/").append(ResourceIds.recordFile).append(".bin").toString()))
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
			(record = new Record(index)).load(stream);
			stream.close();
		} catch (Exception e) {
		}
		return record;
	}

	public static PlayerData loadPlayer(int playerId, int index) {
		PlayerData result = null;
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
			(result = new PlayerData()).name = name;
			result.load(stream);
			stream.close();
		} catch (IOException e) {
		}
		return result;
	}

	public static Actor findSceneById(int id) {
		for (int i = 0; i < allSprites.size(); i++) {
			Sprite sprite;
			// Matches on the mode field and returns the first sprite found. The match is cast to
			// Actor, so every entry with that mode must be an Actor.
			if ((sprite = (Sprite) allSprites.elementAt(i)).mode == id) {
				return (Actor) sprite;
			}
		}
		return null;
	}

	public static boolean hasPendingEvent() {
		for (int i = 0; i < activeMaps.size(); i++) {
			Actor actor;
			// Only activeMaps is searched; a kind of 12 there counts as pending.
			if ((actor = (Actor) activeMaps.elementAt(i)).kind == 12) {
				return true;
			}
		}
		return false;
	}

	public final void updateTurn() {
		cameraController.update();
		// When the battle has ended, its resources are released and track 0 plays. Otherwise any
		// hero with status 0 is moved to status 1 before the scene continues.
		if (cameraController.ended) {
			releaseResources2();
			state = 2000;
			playMusic(0);
			if (hasSave)
				startMusic();
		} else {
			state = 1511;
			for (int i = 0; i < heroes.length; i++) {
				if (heroes[i].status == 0) {
					heroes[i].status = 1;
				}
			}
			processScene();
			if (hasSave)
				startMusic();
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
		blackScreen = fast;
	}

	public final void setTargetPath(int[] target) {
		barTargets = target;
		// loaded is true when the new target's second value is not above the current one.
		// barTarget must already be set.
		if (target[1] > barTarget[1])
			loaded = false;
		else
			loaded = true;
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

	public static void resetScenes() {
		// Starts at 1 because element 0 is expected to be the player, which is kept rather than
		// released. Afterwards both lists hold only the player.
		for (int i = 1; i < allSprites.size(); i++) {
			Actor actor;
			(actor = (Actor) allSprites.elementAt(i)).release();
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
		modeFlag = mode;
		this.tempRect = tempRect;
		// Restarts the sequence counters so a new run does not continue from the previous one.
		stepIndex = 0;
		bonusPoints = 0;
		scrollOffset = 0;
	}

	private void loadImages() {
		try {
			logoImage = Image.createImage("/gameLogo.png");
			itemImage = Image.createImage("/logo2.png");
			footerImage = Image.createImage("/soundAsk.png");
			bgImage3 = Image.createImage("/bg1.png");
			buttonImages2 = new Image[8];
			// A failure stops at that image, leaving it and every later image null. Slots 6 and 7
			// come from logo51 and logo52, not from the 0 to 5 sequence.
			for (int i = 0; i <= 5; i++) {
				buttonImages2[i] = Image.createImage(new StringBuffer().append("/logo").append(i).append(".png").toString());
			}
			buttonImages2[6] = Image.createImage("/logo51.png");
			buttonImages2[7] = Image.createImage("/logo52.png");
			lastImage = Image.createImage("/last.png");
			menuImage = Image.createImage("/SPmessage.png");
			return;
		} catch (Exception e) {
			Exception failure = e;
			e.printStackTrace();
			return;
		}
	}

	private void releaseImages() {
		logoImage = itemImage = footerImage = bgImage3 = null;
		// Only the four images and the button array are cleared here; lastImage and menuImage keep
		// their references.
		buttonImages2 = new Image[8];
		for (int i = 0; i <= 5; i++)
			buttonImages2[i] = null;
		buttonImages2[6] = null;
		buttonImages2[7] = null;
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
