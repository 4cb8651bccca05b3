package unnamed;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import mee.GameMIDlet;

/**
 * Runs the game loop on its own thread. Each tick reads input, advances the current state's logic,
 * repaints, and sleeps out the rest of frameDelay.
 */
public final class GameScreen extends Canvas implements Runnable {
	private boolean paused = false;
	private boolean active = true;

	public static int screenHeight = 320;

	public static final Font font = Font.getFont(0, 0, Font.SIZE_SMALL);
	public static final int lineHeight = font.getHeight() + 2;
	public static final int charWidth = font.stringWidth("\u7530"); // 中文字符宽度
	public int state;
	/**
	 * Frame length in milliseconds. For example, a frameRate of 20 gives 50 ms per tick.
	 */
	private static int frameDelay = 1000 / frameRate; // 毫秒

	private static int clickEventCount = 0;
	private static int keyStateNow = 0;
	private static int clickEventsNow = 0;
	private static int hitCount = 0;
	private static int keyStatePrev = 0;
	private static int clickEventsPrev = 0;
	private static long startTime;
	private static GameMIDlet midlet;

	private static boolean hasSave;

	Inventory inventory;

	static Random random = new Random();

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
				keyStatePrev = keyStateNow;
				clickEventsPrev = clickEventsNow;
				keyStateNow = 0;
				clickEventsNow = 0;
				clickEventCount = hitCount;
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
								updateQuests();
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
									labels[2] = new StringBuffer().append(map.area).append(" ").append(calendar.get(10))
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

									if (introFrame > buttonImages2.length - 1) {
										buttonImages2 = null;
										state = 38;
									}
								}
								break;
							case 2:
								updateGame();
								break;
							case 5:
								if (isKeyDown(32768)) {
									player.stepX = 0;
									player.stepY = 0;
									resetScene(5, 3, 3);
								}
								break;
							case 22:
								arcProgress--;
								if (arcProgress < 0) {
									arcProgress = 10;
									resetScene(22, 2, 222);
								}
								break;
							case 38:
								if (confirmPending) {
									if (isKeyDown(262144)) {
										confirmPending = false;
										hasSave = true;
										playIntroMusic(5);
										startMusic();
									} else if (isKeyDown(524288)) {
										confirmPending = false;
										hasSave = false;
									}
									break;
								}
								break;
							case 45:
								// scroll the selected slot's label
								labelScroll += 4;
								// The label scrolls 4 px per tick. Once it has fully passed, it
								// restarts from -116 so it enters again from the right.
								if (labelScroll >= font.stringWidth(labels[loadSlot])) {
									labelScroll = -116;
								}
								if (isKeyDown(2048)) {
									labelScroll = 0;
									loadSlot--;
									// Slot selection wraps around within 0..2.
									if (loadSlot < 0) {
										loadSlot = 2;
									}
								}
								if (isKeyDown(4096)) {
									labelScroll = 0;
									loadSlot++;
									if (loadSlot > 2) {
										loadSlot = 0;
									}
								}
								if (isKeyDown(32768) || isKeyDown(262144)) {
									labelScroll = 0;
									if (flags[loadSlot]) {
										// Resources are released before the saved game is loaded.
										releaseResources();
										loadGame(loadSlot, false);
										resetScene(45, 2, 222);
										processScene();
									} else {
										showDialog("\u65e0\u5b58\u6863", 0, 0, 0, true);
									}
								}
								if (isKeyDown(524288)) {
									labelScroll = 0;
									state = 101;
								}
								break;
							case 48:
								if (isKeyDown(524288)) {
									state = musicVolume;
									if (hasSave) {
										startMusic();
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

												resetLayers();
												player = new NpcActor();

												player.visible = false;
												player.onResize(248, 232);
												player.setLevel(3);

												activeMaps.addElement(player);
												allSprites.addElement(player);

												// A new game unlocks only hero 0.
												heroUnlocked[0] = 1;
												heroUnlocked[1] = 0;
												heroUnlocked[2] = 0;
												map = new Dimensions();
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
													Mission mis = MissionManager.get(nowMission);
													if (mis.state == 0) {
														mis.activate();
													}
												}
												for (int i = 0; i < nowMission; i++) {
													Mission mis = MissionManager.get(i);
													mis.start();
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
												player.onResize((bornX << 4) + 8, (bornY << 4) + 8);
												player.setLevel(1);
												activeMaps.addElement(player);
												allSprites.addElement(player);

												heroUnlocked[0] = 1;
												if (duiwubuer) {
													for (int i = 0; i < 3; i++) {
														heroUnlocked[i] = duiwu[i];
													}
												}

												map = new Dimensions();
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
									// dsd toggles between 0 and 1, where 0 turns music on and 1
									// turns it off once confirmed.
									dsd = 1 - dsd;

								}

								if (isKeyDown(524288)) {
									state = 101;
								}
								if (isKeyDown(262144) || isKeyDown(32768)) {
									if (dsd == 0) {
										hasSave = true;
										startMusic();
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
								clickCount--;
								if (clickCount < 0) {
									clickCount = 10;
									state = 1511;
								}
								break;
							case 1510:
								if (isKeyDown(524288)) {
									if (animMode == 0) {
										// In animMode 0, the back key jumps the step counter to
										// its end value of animFrame*levelCount+20, so the
										// animation finishes on the next tick.
										animStep = animFrame * levelCount + 20;
									} else {
										animDone = true;
									}
								}
								if (animMode == 0) {
									animStep++;
									if (animStep > animFrame * levelCount + 20) {
										animStep = 0;
										state = 1511;
										hasImage = false;
										backgroundImage2 = null;
									}
								} else if (animDone) {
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
									closeSplash();
									state = 101;
									playMusic(0);
									break;
								}
								// The splash ends either on a key press or when idleTimer reaches
								// exactly 0, which takes 50 ticks from its initial value.
								idleTimer--;
								if (idleTimer == 0) {
									closeSplash();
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

	private int cursorX = 101;
	public static int coins = 0;
	private boolean[] flags = new boolean[3]; // 存档槽存在标志
	private String[] labels = new String[3]; // 存档槽时间标签
	private int selectedIndex;
	private static boolean confirmPending = false;
	private String[] menuItems = {"\u6e38\u620f\u5f00\u59cb", "\u7ee7\u7eed\u6e38\u620f", "\u66f4\u591a\u6e38\u620f",
			"\u97f3\u4e50", "\u5e2e\u52a9", "\u6e38\u620f\u76f8\u5173", "\u9000\u51fa\u6e38\u620f"};
	private int blinkTimer = 100;
	private int blinkIndex = 0;
	private int menuIndex;
	private int idleTimer = 50;// 空闲无动作计时
	/**
	 * Text box as {x, y, width, height}. It must be declared before cameraOffset, because instance
	 * fields are initialised in textual order.
	 */
	private int[] buttonPositions2 = {10, 5, screenWidth - 20, screenHeight - 30};
	private int cameraOffset = buttonPositions2[1];
	private int labelScroll;
	private int levelCount = 3;
	private boolean animDone = false;
	private int arcProgress = 10;
	private int clickCount = 10;
	private boolean optionFlag = false;
	private int dsd = 0;
	private int loadSlot;
	private int animFrame;
	private Vector lines;
	private int animStep;
	private boolean hasImage;
	private int animMode;
	private static Vector activeMaps = new Vector<>();
	public static NpcActor player;
	public static int[] heroUnlocked = new int[3];
	public static Hero[] heroes = new Hero[3];
	public static Equipment[][] archiveGrid = new Equipment[3][5];
	public static Dimensions map;
	private int introTimer;
	private int introFrame;
	private CameraController cameraController;
	public static MapRenderer mapRenderer;
	private int musicVolume;
	static Vector allSprites = new Vector<>();
	public static Item[] enemyGroups;
	public static Equipment[] abilityRefs;
	private Image backgroundImage2;
	private int barOffset;
	private boolean actionPending;
	private boolean infoVisible;
	private int lineSpacing;
	private int confirmCode;
	private int actionCode;
	private int actionPhase;
	private boolean firstRun;
	private Image[] buttonImages2;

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


	private static int itemColumns = 2;
	public static int actionCode2 = 0;

}
