package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import mee.GameMIDlet;

/**
 * screenWidth and screenHeight start at 240x320 and are static, so all layout code reads the same
 * values.
 */
public final class GameScreen extends Canvas implements Runnable {
   private static GameMIDlet midlet;
   private boolean paused = false;
   public static int screenWidth = 240;
   public static int screenHeight = 320;
   public static final Font font;
   /**
    * The font must be assigned here, inside this initializer, because charWidth on the next line
    * reads it during the same static initialisation; moving the declarations apart breaks that
    * order. Each line gets the small system font's height plus 2 px of spacing.
    */
   public static final int lineHeight = (font = Font.getFont(0, 0, 8)).getHeight() + 2;
   public static final int charWidth = font.stringWidth("田");
   private static int clickEventsPrev = 0;
   public int state;
   public static int actionCode2 = 0;
   private boolean[] flags = new boolean[3];
   private String[] labels = new String[3];
   private int[] buttonBounds = new int[]{75, 275, 90, 25};
   private int cameraOffset = buttonPositions2[1];
   private boolean menuOpen = false;
   private boolean detailMode = false;
   private int focusMode = 0;
   private int[] questRect = new int[]{10, 16, 116, 170};
   private int[] mapRect = new int[]{15, 46, 106, 136};
   private int[][] mainButtons = new int[][]{{24, 21}, {73, 21}};
   private int[][] optionButtonPositions = new int[][]{{18, 60}, {18, 97}, {18, 134}};
   private int[] optionRect = new int[]{96, 24};
   private int mainSelected = 0;
   private int optionScroll = 0;
   private String[] mainButtonLabels = new String[]{"存储", "读取"};
   private int saveSlot;
   private int[][] menuPositions = new int[][]{{25, 45}, {25, 79}, {25, 113}};
   private int[] menuSize = {84, 24};
   private int menuCursor = 0;
   private String[] mainMenuTitles = new String[]{"主选单", "音乐", "帮助"};
   private String[] onOffLabels = new String[]{"开启", "关闭"};
   private int optionSelected = 0;
   private boolean isHelpVisible = false;
   private int[] helpBox = new int[]{10, 10, 116, 184};
   private String[] storyLines;
   private int[] menuRect;
   private int[] menuLabelRect;
   private int[][] menuItemPositions;
   private int[][] menuButtonPositions;
   private int[] menuSizeRect;
   private int[] listRect;
   private String[] tabLabels;
   private int tabIndex;
   private int itemCursor;
   private int itemScroll;
   private int tabCount;
   private boolean inItemMenu;
   private String[] actionLabels;
   private int actionIndex;
   private boolean actionOpen;
   private int actionScroll;
   private Vector heroNames;
   private Vector itemList;
   private int[] cardBounds;
   private int[][] iconPositions;
   private int[] iconSize;
   private int[] layoutValues;
   private int flashTimer2;
   private int[] mapBox;
   private int[][] mapCellPositions;
   private int[] infoBox;
   private int detailCursor;
   private int infoCols;
   private int detailScroll;
   private int[] bagBox;
   private boolean bagOpen;
   private String[] equipActionLabels;
   private int cursor;
   private int[] equipBox;
   private int[] nameBox;
   private int[][] infoRows;
   private String[] infoLabels;
   private int alpha;
   private String[] buttonLabels2;
   private int[] categoryBox;
   private int buttonSelected;
   private int animFrame;
   private Vector lines;
   private Vector coinIcon;
   public static Hero[] heroes = new Hero[3];
   public static Card[][] archiveGrid = new Card[3][5];
   private static Image digitImage;
   private Image[] buttonBackgrounds;
   private Image iconImage;
   Image[] buttonImages;
   private Image[] effectImages;
   static BitmapFontRenderer textRenderer;
   public static Mission[] tasks;

   /**
    * Draws the two tab buttons and then one bar per save slot. flags[i] tells whether slot i holds
    * data; empty slots show "无存档".
    */
   private void drawSlotMenu(Graphics graphics, int x, int y) {
      drawPanel(graphics, x, y, questRect);

      for(int i = 0; i < mainButtons.length; ++i) {
         if (mainSelected == i) {
            if (focusMode == 1) {
               graphics.drawImage(buttonBackgrounds[2], x + mainButtons[i][0], y + mainButtons[i][1], 0);
            } else {
               graphics.drawImage(buttonBackgrounds[1], x + mainButtons[i][0], y + mainButtons[i][1], 0);
            }
         } else {
            graphics.drawImage(buttonBackgrounds[0], x + mainButtons[i][0], y + mainButtons[i][1], 0);
         }

         textRenderer.drawSmall(graphics, mainButtonLabels[i], x + mainButtons[i][0] + 6, y + mainButtons[i][1] + 4, 0);
      }

      drawPanel(graphics, x, y, mapRect);

      for(int i = 0; i < optionButtonPositions.length; ++i) {

         Image img;
         if (optionScroll == i && focusMode == 2) {
            img = buttonImages[1];
         } else {
            img = buttonImages[0];
         }

         // For the 96 px slot width this is (96-24)/12 = 6 middle pieces, which with the two 12 px
         // caps fill exactly 96 px.
         int middleCount = (optionRect[0] - 24) / 12;

         int k;
         for(k = 0; k < middleCount; ++k) {
            drawImageClipped(graphics, img, 12, 0, 12, img.getHeight(), x + optionButtonPositions[i][0] + 12 + k * 12, y + optionButtonPositions[i][1], 0);
         }

         drawImageClipped(graphics, img, 0, 0, 12, img.getHeight(), x + optionButtonPositions[i][0], y + optionButtonPositions[i][1], 0);
         // Transform 2 mirrors the left cap to form the right cap, placed flush with the bar's
         // right edge.
         drawRegionClipped(graphics, img, 0, 0, 12, img.getHeight(), 2, x + optionButtonPositions[i][0] + optionRect[0] - 12, y + optionButtonPositions[i][1], 0);
         if (flags[i]) {
            graphics.setColor(16777215);
            // The clip keeps a long or scrolled label inside the bar's interior. The next step
            // restores a full-screen clip so later drawing is not cut off.
            graphics.setClip(x + optionButtonPositions[i][0] + 2, y + optionButtonPositions[i][1], optionRect[0] - 4, optionRect[1]);
            if (optionScroll == i) {
               // the selected label scrolls horizontally inside its clip
               graphics.drawString(labels[optionScroll], x + optionButtonPositions[optionScroll][0] + 2 - saveSlot, y + optionButtonPositions[optionScroll][1] + 2, 0);
            } else {
               graphics.drawString(labels[i], x + optionButtonPositions[i][0] + 2, y + optionButtonPositions[i][1] + 2, 0);
            }

            graphics.setClip(0, 0, screenWidth, screenHeight);
         } else {
            graphics.setColor(16777215);
            graphics.drawString("无存档", x + optionButtonPositions[i][0] + 13, y + optionButtonPositions[i][1] + 2, 0);
         }
      }

   }

   private void drawMainMenu(Graphics graphics, int x, int y) {
      for(int i = 0; i < menuPositions.length; ++i) {
         drawBar(graphics, x + menuPositions[i][0], y + menuPositions[i][1], menuSize[0], i == menuCursor);
         graphics.setColor(16777215);
         // Centring assumes 14 px per glyph from the bitmap font. For example, a 3-character title
         // is 42 px, giving (84-42)/2 = 21 px of left offset.
         textRenderer.drawSmall(graphics, mainMenuTitles[i], x + menuPositions[i][0] + (menuSize[0] - mainMenuTitles[i].length() * 14) / 2, y + menuPositions[i][1] + (menuSize[1] - 14) / 2, 0);
      }

      if (menuOpen) {
         int popupX = x + menuPositions[1][0] + 30;
         int popupY = y + menuPositions[1][1] + 10;
         // 48 px holds two 22 px rows plus a 2 px border above and below.
         drawPanelSized(graphics, popupX, popupY, 44, 48);

         for(int i = 0; i < actionLabels.length; ++i) {
            if (optionSelected == i) {
               graphics.drawImage(buttonBackgrounds[2], popupX + 2, popupY + 2 + i * 22, 0);
            } else {
               graphics.drawImage(buttonBackgrounds[0], popupX + 2, popupY + 2 + i * 22, 0);
            }

            graphics.setColor(16777215);
            // Both labels are centred with the width of the same two-character word, so they share
            // one x position.
            graphics.drawString(onOffLabels[i], popupX + (44 - font.stringWidth("关闭")) / 2, popupY + 4 + i * 22, 0);
         }
      }

      if (isHelpVisible) {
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
            name = tasks[i].text;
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

      for(int i = 0; i < menuItemPositions.length; ++i) {
         if (tabIndex == i) {
            if (focusMode == 1) {
               graphics.drawImage(buttonBackgrounds[2], x + menuItemPositions[i][0], y + menuItemPositions[i][1], 0);
            } else {
               graphics.drawImage(buttonBackgrounds[1], x + menuItemPositions[i][0], y + menuItemPositions[i][1], 0);
            }
         } else {
            graphics.drawImage(buttonBackgrounds[0], x + menuItemPositions[i][0], y + menuItemPositions[i][1], 0);
         }

         textRenderer.drawSmall(graphics, tabLabels[i], x + menuItemPositions[i][0] + 6, y + menuItemPositions[i][1] + 4, 0);
      }

      drawPanel(graphics, x, y, menuLabelRect);

      for(int row = 0; row < menuButtonPositions.length; ++row) {
         Image img;
         // A row is highlighted only when the item it shows (row + itemScroll) is the cursor item
         // and focus is on the list.
         if (itemCursor == row + itemScroll && focusMode == 2) {
            img = buttonImages[1];
         } else {
            img = buttonImages[0];
         }

         int middleCount = (menuSizeRect[0] - 24) / 12;

         int k;
         for(k = 0; k < middleCount; ++k) {
            drawImageClipped(graphics, img, 12, 0, 12, img.getHeight(), x + menuButtonPositions[row][0] + 12 + k * 12, y + menuButtonPositions[row][1], 0);
         }

         drawImageClipped(graphics, img, 0, 0, 12, img.getHeight(), x + menuButtonPositions[row][0], y + menuButtonPositions[row][1], 0);
         drawRegionClipped(graphics, img, 0, 0, 12, img.getHeight(), 2, x + menuButtonPositions[row][0] + menuSizeRect[0] - 12, y + menuButtonPositions[row][1], 0);
         // Rows past the end of itemList still draw their bar, just without a name.
         if (row + itemScroll < itemList.size()) {
            ItemInfo2 info = (ItemInfo2)itemList.elementAt(row + itemScroll);
            graphics.setColor(16777215);
            graphics.drawString(info.item.name, x + menuButtonPositions[row][0] + 4, y + menuButtonPositions[row][1] + (menuSizeRect[1] - font.getHeight()) / 2 + 2, 0);
         }
      }

      // The count passed is never below 3, so a list with fewer items is treated as 3 long.
      drawProgressBar(graphics, x + listRect[0], y + listRect[1], listRect[2], listRect[3], itemList.size() > 3 ? itemList.size() : 3, tabCount, itemScroll);
      drawFramedPanel(graphics, x, y, layoutValues);
      drawScrollingText(graphics, this.coinIcon, this.layoutValues[2], this.layoutValues[3] - 5, x + this.layoutValues[0] + 3, y + this.layoutValues[1] + 3);
      if (inItemMenu) {
         // itemCursor is an index into itemList, so itemCursor - itemScroll must be a visible row
         // (0 to menuButtonPositions.length - 1) while this popup is open, or the array lookup
         // throws.
         int popupX = x + menuButtonPositions[itemCursor - itemScroll][0] + 30;
         int popupY = y + menuButtonPositions[itemCursor - itemScroll][1] + 10;
         drawPanelSized(graphics, popupX, popupY, 44, 48);

         for(int k = 0; k < actionLabels.length; ++k) {
            Image background;
            if (actionIndex == k) {
               background = buttonBackgrounds[2];
            } else {
               background = buttonBackgrounds[0];
            }

            graphics.drawImage(background, popupX + 2, popupY + 2 + k * 22, 0);
            textRenderer.drawSmall(graphics, actionLabels[k], popupX + 2 + 6, popupY + 2 + k * 22 + 4, 0);
         }
      }

      if (actionOpen) {
         int popupX = x + menuButtonPositions[itemCursor - itemScroll][0] + 30;
         int popupY = y + menuButtonPositions[itemCursor - itemScroll][1] + 10;
         // The popup grows with the hero list. For example, 3 heroes give 2 + 3*22 + 2 = 70 px.
         drawPanelSized(graphics, popupX, popupY, 44, 2 + heroNames.size() * 22 + 2);

         for(int k = 0; k < heroNames.size(); ++k) {
            Image background;
            if (actionScroll == k) {
               background = buttonBackgrounds[2];
            } else {
               background = buttonBackgrounds[0];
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
      drawScrollingText(graphics, coinIcon, layoutValues[2], layoutValues[3] - 5, x + layoutValues[0] + 3, y + layoutValues[1] + 3);
      // The item list and the equip-action popup are exclusive: detailMode takes precedence, so
      // bagOpen is ignored while it is set.
      if (detailMode) {
         drawPanel(graphics, x, y, mapBox);

         for(int i = 0; i < mapCellPositions.length; ++i) {
            Image img;
            if (detailCursor == i + detailScroll) {
               img = buttonImages[1];
            } else {
               img = buttonImages[0];
            }

            int middleCount = (infoBox[0] - 24) / 12;

            int k;
            for(k = 0; k < middleCount; ++k) {
               drawImageClipped(graphics, img, 12, 0, 12, img.getHeight(), x + mapCellPositions[i][0] + 12 + k * 12, y + mapCellPositions[i][1], 0);
            }

            drawImageClipped(graphics, img, 0, 0, 12, img.getHeight(), x + mapCellPositions[i][0], y + mapCellPositions[i][1], 0);
            drawRegionClipped(graphics, img, 0, 0, 12, img.getHeight(), 2, x + mapCellPositions[i][0] + infoBox[0] - 12, y + mapCellPositions[i][1], 0);
            if (i + detailScroll < itemList.size()) {
               ItemInfo2 info = (ItemInfo2)itemList.elementAt(i + detailScroll);
               graphics.setColor(16777215);
               graphics.drawString(info.item.name, x + mapCellPositions[i][0] + 4, y + mapCellPositions[i][1] + (infoBox[1] - font.getHeight()) / 2 + 2, 0);
            }
         }

         // Same as the item list, but the count is floored at 4.
         drawProgressBar(graphics, x + bagBox[0], y + bagBox[1], bagBox[2], bagBox[3], itemList.size() > 4 ? itemList.size() : 4, infoCols, detailScroll);
      } else if (bagOpen) {
         int popupX = x + iconPositions[flashTimer2][0] + 24 + 30;
         int popupY = y + iconPositions[flashTimer2][1] + 10;
         // 70 px fits three 22 px action rows plus 2 px borders.
         drawPanelSized(graphics, popupX, popupY, 44, 70);

         for(int k = 0; k < equipActionLabels.length; ++k) {
            Image background;
            if (cursor == k) {
               background = buttonBackgrounds[2];
            } else {
               background = buttonBackgrounds[0];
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
      // (focusMode 1).
      if (selected && focusMode == 1) {
         img = buttonImages[1];
      } else {
         img = buttonImages[0];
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
      graphics.drawImage(effectImages[alpha], x + equipBox[0], y + equipBox[1], 0);
      textRenderer.drawSmall(graphics, heroes[alpha].name, x + nameBox[0], y + nameBox[1], 8);

      for(int i = 0; i < infoRows.length; ++i) {
         textRenderer.drawSmall(graphics, infoLabels[i], x + infoRows[i][0], y + infoRows[i][1], 0);
         if (i == 1) {
            // Rows 1 and 2 draw the current value and the maximum (base plus bonus) in the compact
            // digits, 15 px below the label.
            drawSmallNumber(graphics, x + infoRows[i][0], y + infoRows[i][1] + 15, heroes[alpha].statValue(i), heroes[alpha].baseA + heroes[alpha].bonusA());
         } else if (i == 2) {
            drawSmallNumber(graphics, x + infoRows[i][0], y + infoRows[i][1] + 15, heroes[alpha].statValue(i), heroes[alpha].baseB + heroes[alpha].bonusB());
         } else {
            // Rows other than 1 and 2 show their value beside the label. Only the last row adds
            // the rank as a second value; -1 means draw no second value.
            drawNumber(graphics, x + infoRows[i][0] + 29, y + infoRows[i][1] + 2, heroes[alpha].statValue(i), i == infoRows.length - 1 ? heroes[alpha].rank : -1);
         }
      }

   }

   /**
    * box[3] is the vertical pitch between buttons. The selected button uses the pressed background
    * only while focusMode is 0.
    */
   private void drawButtonColumn(Graphics graphics, int x, int y, int[] box, int mode) {
      for(int i = 0; i < buttonLabels2.length; ++i) {
         if (buttonSelected == i) {
            if (focusMode == 0) {
               graphics.drawImage(buttonBackgrounds[2], x + box[0], y + box[1] + i * box[3], 0);
            } else {
               graphics.drawImage(buttonBackgrounds[1], x + box[0], y + box[1] + i * box[3], 0);
            }
         } else {
            graphics.drawImage(buttonBackgrounds[0], x + box[0], y + box[1] + i * box[3], 0);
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
}
