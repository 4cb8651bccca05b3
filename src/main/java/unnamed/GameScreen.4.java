package unnamed;
import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;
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
  private boolean active = true;
  public static int screenWidth = 240;
  public static int screenHeight = 320;
  public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  public static final int lineHeight;
  static {
    int i = font.getHeight();
    lineHeight = i + 2;
  }
  public static final int charWidth = font.stringWidth("田");
  private static int clickEventsPrev = 0;
  private static int itemColumns = 2;
  public int state;
  public static int actionCode2 = 0;
  public static int coins = 0;
  public static int counter = 0;
  public static int delayTimer = 0;
  private static boolean hasSave;
  static Random random = new Random();

  private boolean[] flags = new boolean[3];
  private String[] labels = new String[3];
  private int[] buttonBounds = {75, 275, 90, 25};
  private int cameraOffset = panelBounds[1];
  private int levelCount = 3;
  private int[] dialogRect = {20, 80, screenWidth - 40, screenHeight - 160};
  private int dialogIndex;
  private boolean animDone = false;
  private int arcProgress = 10;
  private int agilityStat = 10;
  private boolean confirmPending2 = false;
  private boolean battleMode = false;
  private boolean menuOpen = false;
  private int focusMode = 0;
  private int[] optionRect = {96, 24};
  private int mainSelected = 0;
  private int optionScroll = 0;
  private int marqueeOffset;
  private int menuCursor = 0;
  private int optionSelected = 0;
  private boolean isMusicOn = false;
  private int[] helpBox = {10, 10, 116, 184};
  private String currentTitle;
  private int tabIndex;
  private int itemCursor;
  private int itemScroll;
  private InvItem itemInfo;
  private Vector itemList;
  private int[] layoutValues;
  private int flashTimer2;
  private int alpha;
  private int buttonSelected;
  /**
   * Holds one 60x80 tile (60 * 80 = 4800), drawn with scan length 60; 4 x 4 tiles cover 240x320.
   */
  private static int[] pixelBuffer = new int[4800];
  private int auxState;
  private Vector lines;
  private int auxIndex;
  private int auxCount;
  private char[][] dialogLines;
  private int animStep;
  private boolean hasImage;
  private int animMode;
  private int effectIndex;
  private static Vector activeMaps = new Vector();
  static Vector activeSounds = new Vector();
  public static Player player;
  public static int[] heroUnlocked = new int[3];
  public static Equipment[][] archiveGrid = new Equipment[3][5];
  public static GameMap map;
  public static Vector effectList = new Vector();
  Inventory inventory;
  public static MapRenderer mapRenderer;
  static Vector allSprites = new Vector();
  private Battle battle;
  private Image backgroundImage2;
  private int actionPhase;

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
      graphics.setClip(dialogRect[0], dialogRect[1], dialogRect[2], dialogRect[3]);
      for (int i = 0; i < lines.size(); ++i) {
        final String s = (String) lines.elementAt(i);
        graphics.setColor(0);
        // Black copies at one pixel left, right, up and down, then white on top, give each line an
        // outline; the white draw must come last.
        graphics.drawString(s, dialogRect[0] - 1, dialogRect[1] + dialogRect[3] - dialogIndex + i * lineHeight,
            0);
        graphics.drawString(s, dialogRect[0] + 1, dialogRect[1] + dialogRect[3] - dialogIndex + i * lineHeight,
            0);
        graphics.drawString(s, dialogRect[0], dialogRect[1] + dialogRect[3] - dialogIndex + i * lineHeight - 1,
            0);
        graphics.drawString(s, dialogRect[0], dialogRect[1] + dialogRect[3] - dialogIndex + i * lineHeight + 1,
            0);
        graphics.setColor(16777215);
        graphics.drawString(s, dialogRect[0], dialogRect[1] + dialogRect[3] - dialogIndex + i * lineHeight,
            0);
      }
      // Scrolls 2 pixels per frame. Line i starts at the bottom edge of dialogRect plus i *
      // lineHeight, so at 240x320 line 0 starts at y = 80 + 160 = 240.
      dialogIndex += 1 * 2;
      // Done once the last line has passed above the box: dialogIndex must exceed the box height
      // plus the height of all lines.
      if (dialogIndex > dialogRect[3] + (lines.size()) * lineHeight) {
        animDone = true;
      }
    } else {
      // Vertical text: column text_h is drawn at x = 200 - 30 * text_h (right to left), character
      // ii at y = 20 + 20 * ii. text_l counts characters across all columns.
      for (text_h = 0, text_l = 0; text_h < dialogLines.length; ++text_h) {
        isEnd = false;
        for (int ii = 0; ii < dialogLines[text_h].length; ++ii) {
          ++text_l;
          // Character n is drawn in full once n * levelCount <= animStep; with levelCount 3, one
          // more character per 3 steps.
          if ((text_l) * levelCount <= animStep) {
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
      // Six sectors start at 0, 60, ..., 300 degrees, each (10 - arcProgress) * 6 wide:
      // arcProgress 10 draws nothing, 0 fills the circle. Radius 200 equals half the 240x320
      // diagonal, so the corners are just covered.
      graphics.fillArc(CENTER_X - RADIUS, CENTER_Y - RADIUS, RADIUS * 2,
          RADIUS * 2, k * 60, (10 - arcProgress) * 6);
    }
  }

  private void paintProgressFill(final Graphics graphics) {
    final int CENTER_X = screenWidth / 2;
    final int CENTER_Y = screenHeight / 2;
    final int RADIUS = 200;
    graphics.setColor(0);
    for (int k = 0; k < 6; k++) {
      // Sector width agilityStat * 6; agilityStat 10 gives 6 x 60 degrees, a full circle.
      graphics.fillArc(CENTER_X - RADIUS, CENTER_Y - RADIUS, RADIUS * 2,
          RADIUS * 2, k * 60, (0 + agilityStat) * 6);
    }
  }

  /**
   * Handles keystrokes for pause menu.
   */
  private void handleInput() {
    // focusMode 0 moves along the tab bar (buttonSelected 0..5); other values hand keys to the
    // selected tab.
    if (focusMode == 0) {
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
            itemList = inventory.primaryList;
          } else {
            itemList = inventory.secondaryList;
          }
          String str = "无属性";
          if (itemList.size() > 0) {
            itemInfo = (InvItem) itemList.elementAt(0);
            str = itemInfo.item.name + "。数量：" + itemInfo.count;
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
            itemList = inventory.primaryList;
          } else {
            itemList = inventory.secondaryList;
          }
          String str = "无属性";
          if (itemList.size() > 0) {
            itemInfo = (InvItem) itemList.elementAt(0);
            str = itemInfo.item.name + "。数量：" + itemInfo.count;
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
          focusMode = 1;
        }
        if (buttonSelected == 1) {
          flashTimer2 = 0;
          refreshEquipInfo();
        }
        if (buttonSelected == 2) {
          itemCursor = 0;
          itemScroll = 0;
          if (tabIndex == 0) {
            itemList = inventory.primaryList;
          } else {
            itemList = inventory.secondaryList;
          }
          String str = "无属性";
          if (itemList.size() > 0) {
            itemInfo = (InvItem) itemList.elementAt(0);
            str = itemInfo.item.name + "。数量：" + itemInfo.count;
          }
          wrapTextLines(str, layoutValues[2]);
        }
        if (buttonSelected == 5) {
          optionScroll = 0;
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
          focusMode = 0;
        }
        break;
      case 1: // 装备
        handleEquipKeys();
        break;
      case 2: // 物品
        handleKeys();
        break;
      case 3:
        if (isKeyDown(524288)) {
          effectIndex = 0;
          focusMode = 0;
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
        } else if (menuOpen) {
          if (isKeyDown(2048) || isKeyDown(4096)) {
            // Two choices only, so either key flips between 0 and 1.
            optionSelected = optionSelected == 0 ? 1 : 0;
          }
          if (isKeyDown(32768)) {
            menuOpen = false;

            if (optionSelected == 0) {
              hasSave = true;
              startMusic();
            } else {
              hasSave = false;
              stopMusic();
            }
          }
          break;
        }
        if (isKeyDown(524288)) {
          focusMode = 0;
        }
        if (isKeyDown(2048) && menuCursor > 0) {
          menuCursor--;
        }
        if (isKeyDown(4096) && menuCursor < 2) {
          menuCursor++;
        }
        if (isKeyDown(32768)) {
          if (menuCursor == 1) {
            menuOpen = true;
          } else if (menuCursor == 0) {
            // The arguments 2, 54321, 104 are passed on as given.
            showDialog("是否回主选单?", 2, 54321, 104, true);
          } else if (menuCursor == 2) {
            isMusicOn = true;
            layoutTextPages(infoTexts[0], helpBox[2] - 20);
            cameraOffset = helpBox[1];
          }
        }
        break;
      case 5: // 存档
        // A pending confirm takes all keys; battleMode picks overwrite (true) or load (false).
        if (confirmPending2) {
          if (isKeyDown(262144)) {
            confirmPending2 = false;
            if (battleMode) {
              saveSlot(optionScroll);
              flags[optionScroll] = true;
              // Label is name plus hour and minute in GMT+8. Calendar.HOUR is 12-hour (0 to 11)
              // and minutes are not padded, so 21:05 shows as 9:5.
              Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+8:00"));
              labels[optionScroll] = map.playerName + "" + cal.get(Calendar.HOUR)
                + ":" + cal.get(Calendar.MINUTE);
              saveProgress();
              showDialog("存档成功", 0, 0, 0, true);
            } else {
              // The current scene is torn down before the slot is loaded.
              releaseResources2();
              loadSlot(optionScroll, false);

              focusMode = 0;
              resetScene(104, 2, 222);
            }
          }
          if (isKeyDown(524288)) {
            confirmPending2 = false;
          }
          break;
        }

        if (isKeyDown(524288)) {
          focusMode = 0;
        }

        if (focusMode == 2) {
          marqueeOffset += 4;
          // Marquee moves 4 pixels per frame; after the whole label has passed it restarts at -96
          // (minus optionRect[0]).
          if (marqueeOffset >= font.stringWidth(labels[optionScroll])) {
            marqueeOffset = -optionRect[0];
          }

          if (isKeyDown(2048)) {
            marqueeOffset = 0;
            // Moving up from slot 0 returns focus to the save/load choice.
            optionScroll--;
            if (optionScroll < 0) {
              optionScroll = 0;
              focusMode = 1;
            }
          }
          if (isKeyDown(4096)) {
            marqueeOffset = 0;
            if (mainSelected == 0) {
              if (optionScroll < 2) {
                optionScroll++;
              }
            } else {
              if (optionScroll < 2) {
                optionScroll++;
              }
            }
          }

          if (isKeyDown(32768)) {
            marqueeOffset = 0;
            if (mainSelected == 0) {
              // An occupied slot asks first; slot 2 gets its own prompt.
              if (flags[optionScroll]) {
                confirmPending2 = true;
                battleMode = true;
                if (optionScroll == 2) {
                  layoutTextLines("是否覆盖自动存档？", screenWidth - 50);
                } else {
                  layoutTextLines("是否覆盖存档？", screenWidth - 50);
                }
                actionPhase = 2;

              } else {
                saveSlot(optionScroll);
                flags[optionScroll] = true;
                Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+8:00"));
                labels[optionScroll] = map.playerName + "" + cal.get(Calendar.HOUR) + ":" + cal.get(Calendar.MINUTE);
                saveProgress();
                showDialog("存档成功", 0, 0, 0, true);
              }
            } else {
              if (flags[optionScroll] == true) {
                confirmPending2 = true;
                battleMode = false;
                layoutTextLines("是否读取存档？", screenWidth - 50);
                actionPhase = 2;
              } else {
                showDialog("无存档", 0, 0, 0, true);
              }

            }
          }
        }
        // Left and right choose mainSelected 0 (save) or 1 (load); 4096 enters the slot list.
        if (focusMode == 1) {
          if (isKeyDown(8192)) {
            if (mainSelected == 1) {
              mainSelected = 0;
            }
          }

          if (isKeyDown(16384)) {
            if (mainSelected == 0) {
              mainSelected = 1;
            }
          }

          if (isKeyDown(4096)) {
            focusMode = 2;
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
      startMusic();
    }
    state = 101;
  }

  /**
   * Releases the objects of the current scene.
   */
  private void releaseResources2() {
    Analytics.logEvent("N00");

    player = null;
    map.clear();
    map.entries.removeAllElements();
    map.data = null;
    map = null;
    mapRenderer = null;
    battle.stopAll();
    // Starts at 1: element 0 of allSprites is not cast to Monster or saved.
    for (int i = 1; i < allSprites.size(); i++) {
      Monster s;
      s = (Monster) allSprites.elementAt(i);
      s.saveState();
    }
    activeMaps.removeAllElements();
    allSprites.removeAllElements();
    for (int i = 0; i < activeSounds.size(); i++) {
      WanderingMonster snd;
      snd = (WanderingMonster) activeSounds.elementAt(i);
      snd.saveState();
    }
    activeSounds.removeAllElements();
    // Logs one event per effect before the list is emptied.
    for (int i = 0; i < effectList.size(); i++) {
      Effect e;
      e = (Effect) effectList.elementAt(i);
      Analytics.logEvent("M19");
    }
    effectList.removeAllElements();
    // Flushed last so the events logged above are included.
    Analytics.flush();
  }
}
