package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import mee.GameMIDlet;

public final class GameScreen extends Canvas implements Runnable {
    private static GameMIDlet 游戏MIDlet;
    private boolean 主循环运行中 = true;
    public static int 标题音色预设 = 240;
    public static int 逃跑尝试次数 = 320;

    /**
     * Face 0, style 0, size 8 are the MIDP system, plain and small constants.
     */
    public static final Font font = Font.getFont(0, 0, 8);
    public static final int lineHeight = font.getHeight() + 2;
    private static int sharedCounter = 0;
    private int 状态逻辑计数 = 101;
    public static int gameState = 0;
    public static int subState = 0;
    static int panelTop = 70;
    /**
     * The width is computed once at construction: 240 - 50 = 190. Later changes to 标题音色预设 do not
     * resize it.
     */
    private int[] quantityDialogRect = {25, 126, 标题音色预设 - 50, 90};
    private int selectedRow = 0;

    private boolean 失败 = false;
    private boolean 检测是否选了 = false;
    private boolean choosingEquip = false;
    private boolean 可显示界面 = true;
    private int 当前选中框 = 0;
    private int[] menuPanelRect = {38, 41, 100, 98};
    private int[][] menuButtonPos = {{46, 49}, {46, 77}, {46, 105}};
    private String[] menuLabels = {"\u8d2d\u4e70", "\u51fa\u552e", "\u53d6\u6d88"};

    private int[] 红外参数 = {10, 16, 155, 90};
    private int[][] listRowPos = {{20, 21}, {20, 49}, {20, 77}};
    private int[] listRowSize = {120, 24};
    private int[] scrollBarRect = {149, 21, 6, 79};
    private int[] infoPanelRect = {9, 116, 159, 59};
    private int listTop = 0;

    private int visibleRows = 3;
    // 0: left the panel, 1: choosing the tab, 2: inside the item list
    private int panelFocus = 0;
    private int itemTab;
    private int itemCursor;
    private int itemScroll;
    private boolean itemMenuOpen;
    private int itemMenuChoice;
    private boolean choosingHero;
    private int heroCursor;
    private Vector heroNames;
    private InvItem currentItem;
    private Vector itemList;
    private int[] descBox;
    private int equipSlot;
    private int equipCursor;
    private int equipScroll;
    private boolean equipMenuOpen;
    private int equipMenuChoice;
    private int equipHero;
    private int dialogType;
    private char[] tipColorCodes;
    private int char_index;
    private int tip_X;
    private int tip_W;
    private Vector descLines;
    private int 关节粒子序号;
    private boolean showQuantityDialog;
    private int buyQuantity;
    public static int[] 共享待处理 = new int[3];
    /**
     * Three hero slots. equipment is indexed [hero][slot] with 5 slots each.
     */
    public static Hero[] heroes = new Hero[3];
    public static Card[][] equipment = new Card[3][5];
    Inventory inventory;
    private Image shopBackground;

    Image[] slotImages;

    static BitmapFontRenderer bitmapFont;
    private Vector tipLines;

    /**
     * Key handling for the item panel. Hero choice takes priority over the open menu, which takes
     * priority over tab and list browsing.
     */
    private void handleItemKeys() {
        if (choosingHero) {
            if (isKeyDown(2048)) {
                heroCursor--;
                if (heroCursor < 0) {
                    heroCursor = heroNames.size() - 1;
                }
            }
            if (isKeyDown(4096)) {
                heroCursor++;
                if (heroCursor > heroNames.size() - 1) {
                    heroCursor = 0;
                }
            }
            if (isKeyDown(32768)) {
                int i;
                // Finds the hero whose name matches the selected entry. Every heroes entry checked
                // before the match must be non-null.
                for (i = 0; i < heroes.length && !heroes[i].name.equals((String) heroNames.elementAt(heroCursor)); i++) {
                }
                // tab 0 equips the item, the other tab consumes it
                if (itemTab == 0) {

                    if (heroes[i].level < currentItem.info.levelRequired) {
                        showMessage("\u7b49\u7ea7\u4e0d\u591f", 0, 0, 0, true);
                    } else if (i == 0) {

                        // Types up to 2 are limited by hero: hero 0 takes only type 0. Types above
                        // 2 pass this check for any hero.
                        if (currentItem.info.type <= 2 && currentItem.info.type != i) {
                            showMessage("\u4e13\u5c5e\u7269\u54c1\uff0c\u6b64\u4eba\u4e0d\u53ef\u4f7f\u7528", 0, 0, 0, true);
                        } else {
                            // The chosen item leaves the inventory before the old card is added
                            // back, so the old card never merges with the removed entry.
                            inventory.removeItem(currentItem.info);

                            if (equipment[heroCursor][currentItem.info.slot] != null) {
                                inventory.addItem(equipment[heroCursor][currentItem.info.slot]);
                            }
                            // The cast requires the info of an equippable item to be a Card.
                            // Whatever was in the slot goes back to the inventory first, so
                            // nothing is lost in the swap.
                            equipment[heroCursor][currentItem.info.slot] = (Card) currentItem.info;
                            choosingHero = false;
                            itemMenuOpen = false;
                            showMessage("\u5df2\u88c5\u5907", 0, 0, 0, true);
                            refreshItemInfo();
                        }
                    } else if (currentItem.info.type <= 2 && currentItem.info.type != 1) {
                        showMessage("\u4e13\u5c5e\u7269\u54c1\uff0c\u6b64\u4eba\u4e0d\u53ef\u4f7f\u7528", 0, 0, 0, true);
                    } else {
                        inventory.removeItem(currentItem.info);

                        if (equipment[heroCursor][currentItem.info.slot] != null) {
                            inventory.addItem(equipment[heroCursor][currentItem.info.slot]);
                        }
                        equipment[heroCursor][currentItem.info.slot] = (Card) currentItem.info;
                        choosingHero = false;
                        itemMenuOpen = false;
                        showMessage("\u5df2\u88c5\u5907", 0, 0, 0, true);
                        refreshItemInfo();
                    }
                } else {

                    // Category 9 is refused with a message, and the item stays in the inventory.
                    if (currentItem.info.category != 9) {
                        inventory.removeItem(currentItem.info);
                        // Gains are added first and then capped at the maximum. For example, hp 90
                        // with max 100 and gain 30 ends at 100. Nothing stops a value from going
                        // below zero.
                        heroes[i].hp += currentItem.info.hpGain;
                        if (heroes[i].hp > heroes[i].baseHp + heroes[i].hpBonus()) {
                            heroes[i].hp = heroes[i].baseHp + heroes[i].hpBonus();
                        }
                        heroes[i].mp += currentItem.info.mpGain;
                        if (heroes[i].mp > heroes[i].baseMp + heroes[i].mpBonus()) {
                            heroes[i].mp = heroes[i].baseMp + heroes[i].mpBonus();
                        }
                        heroes[i].energy += currentItem.info.energyGain;
                        if (heroes[i].energy > heroes[i].maxEnergy) {
                            heroes[i].energy = heroes[i].maxEnergy;
                        }
                        choosingHero = false;
                        itemMenuOpen = false;
                        showMessage("\u5df2\u4f7f\u7528", 0, 0, 0, true);
                        refreshItemInfo();
                    } else {
                        showMessage("\u8be5\u9053\u5177\u65e0\u6cd5\u4f7f\u7528", 0, 0, 0, true);
                    }
                }
            }
            if (isKeyDown(524288)) {
                关节粒子序号 = 0;
                choosingHero = false;
                itemMenuOpen = false;
                return;
            }
        } else if (itemMenuOpen) {
            if (isKeyDown(2048) || isKeyDown(4096)) {
                // Only two options, so either direction toggles: (0+1)%2 = 1 and (1+1)%2 = 0.
                itemMenuChoice = (itemMenuChoice + 1) % 2;
            }
            if (isKeyDown(32768)) {
                switch (itemMenuChoice) {
                    case 0:

                        choosingHero = true;
                        itemMenuOpen = false;
                        heroCursor = 0;
                        heroNames = new Vector();
                        // Only heroes whose 共享待处理 entry is 1 are offered. heroCursor indexes this
                        // filtered list, not heroes.
                        for (int i = 0; i < 共享待处理.length; i++) {
                            if (共享待处理[i] == 1) {
                                heroNames.addElement(heroes[i].name);
                            }
                        }
                        break;
                    case 1:
                        关节粒子序号 = 0;
                        itemMenuOpen = false;
                        itemMenuChoice = 0;
                        break;
                }
            }
            if (isKeyDown(524288)) {
                关节粒子序号 = 0;
                itemMenuOpen = false;
                itemMenuChoice = 0;
                return;
            }
        } else {
            // With focus at 0, neither the list nor the tab handling below runs in this call.
            if (isKeyDown(524288)) {
                关节粒子序号 = 0;
                panelFocus = 0;
            }
            if (panelFocus == 2 && itemList.size() > 0) {
                if (isKeyDown(2048)) {
                    关节粒子序号 = 0;
                    itemCursor--;

                    // Moving up past the first row hands focus to the tab row.
                    if (itemCursor < 0) {
                        itemCursor = 0;
                        panelFocus = 1;
                    }

                    // The three-row window scrolls up once the cursor is within the last three
                    // rows. With 5 items, moving to row 2 drops itemScroll by one.
                    if (itemCursor <= itemList.size() - 3) {
                        if (itemScroll > 0) {
                            itemScroll--;
                        }
                    }

                    String str = "无属性";
                    if (itemList.size() > 0) {
                        currentItem = (InvItem) itemList.elementAt(itemCursor);

                        str = currentItem.info.description + "。数量：" + currentItem.quantity;
                    }
                    wrapTextLines(str, descBox[2]);
                }

                if (isKeyDown(4096)) {
                    关节粒子序号 = 0;

                    if (itemCursor < itemList.size() - 1) {
                        itemCursor++;
                    }

                    // Scrolling down starts at row 2 and stops at size - 3. With 5 items,
                    // itemScroll reaches at most 2, showing rows 2 to 4.
                    if (itemCursor >= 2) {

                        if (itemScroll < itemList.size() - 3) {
                            itemScroll++;
                        }
                    }

                    String str = "无属性";
                    if (itemList.size() > 0) {
                        currentItem = (InvItem) itemList.elementAt(itemCursor);

                        str = currentItem.info.description + "。数量：" + currentItem.quantity;
                    }
                    wrapTextLines(str, descBox[2]);
                }

                if (isKeyDown(32768)) {
                    itemMenuOpen = true;
                }
            }

            if (panelFocus == 1) {

                // This key only moves from tab 1 to tab 0 and the next only from 0 to 1. Neither
                // wraps. Tab 0 lists consumables and tab 1 lists materials.
                if (isKeyDown(8192)) {
                    关节粒子序号 = 0;

                    if (itemTab == 1) {
                        itemTab = 0;
                    }
                    if (itemTab == 0) {
                        itemList = inventory.consumables;
                    } else {
                        itemList = inventory.materials;
                    }

                    String str = "无属性";
                    if (itemList.size() > 0) {
                        currentItem = (InvItem) itemList.elementAt(0);
                        str = currentItem.info.description + "。数量：" + currentItem.quantity;
                    }
                    wrapTextLines(str, descBox[2]);
                }

                if (isKeyDown(16384)) {
                    关节粒子序号 = 0;

                    if (itemTab == 0) {
                        itemTab = 1;
                    }

                    if (itemTab == 0) {
                        itemList = inventory.consumables;
                    } else {
                        itemList = inventory.materials;
                    }

                    String str = "无属性";
                    if (itemList.size() > 0) {
                        currentItem = (InvItem) itemList.elementAt(0);
                        str = currentItem.info.description + "。数量：" + currentItem.quantity;
                    }
                    wrapTextLines(str, descBox[2]);
                }

                // Focus enters the list only when it has entries, so the list code never indexes
                // an empty Vector.
                if (isKeyDown(4096)) {

                    if (itemList.size() > 0) {
                        panelFocus = 2;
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
        if (itemCursor > itemList.size() - 1) {
            itemCursor--;
        }

        if (itemCursor < 0) {
            itemCursor = 0;
            panelFocus = 1;
        }
        // Scroll moves back by at most one step per call, which matches the single removal.
        if (itemScroll > itemList.size() - 3) {
            if (itemScroll > 0) {
                itemScroll--;
            }
        }

        String str = "无属性";
        if (itemList.size() > 0) {
            currentItem = (InvItem) itemList.elementAt(itemCursor);
            str = currentItem.info.description + "。数量：" + currentItem.quantity;
        }
        wrapTextLines(str, descBox[2]);
    }

    /**
     * Key handling for the equip panel. Candidate choice takes priority over the open menu, which
     * takes priority over slot browsing.
     */
    private void handleEquipKeys() {

        if (choosingEquip) {

            if (isKeyDown(2048)) {
                关节粒子序号 = 0;
                if (equipCursor > 0) {
                    equipCursor--;
                }

                // The equip list scrolls up at size - 5 or below and scrolls down from cursor 4,
                // capped at size - 4. With 6 candidates, equipScroll reaches at most 2.
                if (equipCursor <= itemList.size() - 5) {
                    if (equipScroll > 0) {
                        equipScroll--;
                    }
                }

                String command = "无属性";
                if (itemList.size() > 0) {
                    currentItem = (InvItem) itemList.elementAt(equipCursor);
                    command = currentItem.info.description + "。数量：" + currentItem.quantity;
                }
                wrapTextLines(command, descBox[2]);
            }

            if (isKeyDown(4096)) {
                关节粒子序号 = 0;

                if (equipCursor < itemList.size() - 1) {
                    equipCursor++;
                }

                if (equipCursor >= 4) {

                    if (equipScroll < itemList.size() - 4) {
                        equipScroll++;
                    }
                }

                String command = "无属性";
                if (itemList.size() > 0) {
                    currentItem = (InvItem) itemList.elementAt(equipCursor);
                    command = currentItem.info.description + "。数量：" + currentItem.quantity;
                }
                wrapTextLines(command, descBox[2]);
            }

            if (isKeyDown(32768)) {
    
                // Only the level is checked here, since findEquipCandidates has already filtered
                // by type and slot.
                if (currentItem.info.levelRequired > heroes[equipHero].level) {
                    showMessage("\u7b49\u7ea7\u4e0d\u591f", 0, 0, 0, true);
                } else {
    
                    inventory.removeItem(currentItem.info);
    
                    if (equipment[equipHero][equipSlot] != null) {
                        inventory.addItem(equipment[equipHero][equipSlot]);
                    }
                    equipment[equipHero][equipSlot] = (Card) currentItem.info;
                    choosingEquip = false;
                    equipMenuOpen = false;
                }
            }

            // Backing out restores the description of the card in the slot instead of the last
            // browsed candidate.
            if (isKeyDown(524288)) {
                关节粒子序号 = 0;
                choosingEquip = false;
                equipMenuOpen = false;

                String command = "无属性";
                if (equipment[equipHero][equipSlot] != null) {
                    command = equipment[equipHero][equipSlot].description;
                }

                wrapTextLines(command, descBox[2]);
                return;
            }

        } else {

            if (equipMenuOpen) {

                if (isKeyDown(2048)) {

                    if (equipMenuChoice > 0) {
                        equipMenuChoice--;
                    }
                }

                if (isKeyDown(4096)) {

                    // Three options, 0 to 2, clamped without wrapping, unlike the two-option item
                    // menu.
                    if (equipMenuChoice < 2) {
                        equipMenuChoice++;
                    }
                }

                if (isKeyDown(32768)) {
                    switch (equipMenuChoice) {
                        case 0:

                            // itemList is shared with the item panel and the shop list. This
                            // points it at the equip candidates.
                            itemList = findEquipCandidates(equipHero, equipSlot);

                            if (itemList.size() > 0) {
                                currentItem = (InvItem) itemList.elementAt(0);
                                String description = currentItem.info.description + "。数量：" + currentItem.quantity;
                                choosingEquip = true;
                                equipCursor = 0;

                                equipScroll = 0;

                                wrapTextLines(description, descBox[2]);
                            } else {

                                showMessage("\u6ca1\u6709\u5408\u9002\u88c5\u5907", 0, 0, 0, true);
                            }
                            break;

                        case 1:

                            // Unequipping returns the card to the inventory. On an empty slot
                            // nothing happens and the menu stays open.
                            if (equipment[equipHero][equipSlot] != null) {
                                inventory.addItem(equipment[equipHero][equipSlot]);
                                equipment[equipHero][equipSlot] = null;
                                equipMenuOpen = false;

                                refreshEquipInfo();
                            }
                            break;

                        case 2:
                            equipMenuOpen = false;
                            break;
                    }
                    关节粒子序号 = 0;
                }

                if (isKeyDown(524288)) {
                    关节粒子序号 = 0;
                    equipMenuOpen = false;
                    return;
                }

            } else {

                if (isKeyDown(524288)) {
                    关节粒子序号 = 0;
                    panelFocus = 0;
                }

                if (isKeyDown(2048)) {
                    关节粒子序号 = 0;

                    if (equipSlot > 0) {
                        equipSlot--;
                    }

                    refreshEquipInfo();
                }

                if (isKeyDown(4096)) {
                    关节粒子序号 = 0;

                    // Slots run 0 to 4, matching the second dimension of equipment.
                    if (equipSlot < 4) {
                        equipSlot++;
                    }

                    refreshEquipInfo();
                }

                if (isKeyDown(32768)) {
                    equipMenuOpen = true;
                }

                if (isKeyDown(8192) || isKeyDown(16384)) {
                    关节粒子序号 = 0;

                    // next hero that is in the party
                    do {
                        equipHero++;
                        if (equipHero > 2) {
                            equipHero = 0;
                        }
                    } while (共享待处理[equipHero] == 0);
                    equipSlot = 0;

                    String command = "无属性";
                    if (equipment[equipHero][equipSlot] != null) {
                        command = equipment[equipHero][equipSlot].description;
                    }

                    wrapTextLines(command, descBox[2]);
                }

            }
        }

    }

    private void refreshEquipInfo() {

        String 属性 = "无属性";
        if (equipment[equipHero][equipSlot] != null) {
            属性 = equipment[equipHero][equipSlot].description;
        }

        wrapTextLines(属性, descBox[2]);
    }

    /**
     * Searches consumables only. Hero 0 accepts types 0 and 3, other heroes accept types 1 to 3,
     * and the slot must match. The result holds the inventory's own InvItem entries.
     */
    private Vector findEquipCandidates(int heroIndex, int slotIndex) {
        Vector result = new Vector();

        for (int i = 0; i < inventory.consumables.size(); i++) {
            InvItem item = (InvItem) inventory.consumables.elementAt(i);
            if (heroIndex == 0) {

                if ((item.info.type == heroIndex || item.info.type == 3) && item.info.slot == slotIndex) {
                    result.addElement(item);
                }
            } else {

                if (item.info.type >= 1 && item.info.type <= 3 && item.info.slot == slotIndex) {
                    result.addElement(item);
                }
            }
        }

        return result;
    }

    private void drawShop(Graphics g, int originX, int originY) {

        paintHud(g);

        if (可显示界面) {

            drawPanel(g, originX, originY, menuPanelRect);

            for (int row = 0; row < menuButtonPos.length; row++) {
                drawSlotFrame(g, originX + menuButtonPos[row][0], originY + menuButtonPos[row][1], 84, row == 当前选中框);

                // Centres the label assuming 18 px per character. A 2-character label gives 240/2
                // - (36-4)/2 = 104 with the default 标题音色预设.
                bitmapFont.drawSmall(g, menuLabels[row], 标题音色预设 / 2 - (menuLabels[row].length() * 18 - 4) / 2, originY + menuButtonPos[row][1] + 5, 4);
            }
        } else {

            g.drawImage(shopBackground, originX, originY, 0);

            int[] rect = 红外参数;
            g.setColor(1191953);
            // Three fills, inset 0, 1 and 3 px, layer into a border around the list.
            g.fillRoundRect(originX + rect[0], originY + rect[1], rect[2], rect[3], 12, 12);
            g.setColor(30283);
            g.fillRoundRect(originX + rect[0] + 1, originY + rect[1] + 1, rect[2] - 2, rect[3] - 2, 12, 12);
            g.setColor(417079);
            g.fillRoundRect(originX + rect[0] + 3, originY + rect[1] + 3, rect[2] - 6, rect[3] - 6, 12, 12);

            for (int row = 0; row < listRowPos.length; row++) {
                // The highlight compares absolute indexes, so it follows the item while the list
                // scrolls.
                drawSlotFrame(g, originX + listRowPos[row][0], originY + listRowPos[row][1], listRowSize[0], selectedRow == row + listTop);

                if (listTop + row < itemList.size()) {
                    String displayText;
                    if (当前选中框 == 0) {

                        // In list mode, 当前选中框 0 means itemList holds ShopItem. Any other value
                        // means it holds InvItem, and a mismatch fails the cast.
                        ShopItem item = (ShopItem) itemList.elementAt(listTop + row);
                        displayText = item.name;

                        g.setColor(16777215);

                        // Centres the text vertically in the 24 px row. With a 12 px font,
                        // lineHeight is 14, so the offset is (24-14)/2 + 2 = 7.
                        g.drawString(displayText, originX + listRowPos[row][0] + 16, originY + listRowPos[row][1] + (listRowSize[1] - lineHeight) / 2 + 2, 0);
                    } else {

                        InvItem item = (InvItem) itemList.elementAt(listTop + row);
                        displayText = item.info.name + "x" + item.quantity;

                        g.setColor(16777215);

                        g.drawString(displayText, originX + listRowPos[row][0] + 16, originY + listRowPos[row][1] + (listRowSize[1] - lineHeight) / 2 + 2, 0);
                    }
                }
            }

            int itemCount = itemList.size();
            // The total is floored at 3, so a list shorter than the visible rows draws as full.
            // For example, 2 items are passed as 3.
            drawProgressBar(g, originX + scrollBarRect[0], originY + scrollBarRect[1], scrollBarRect[2], scrollBarRect[3], itemCount > 3 ? itemCount : 3, visibleRows, listTop);

            drawFramedPanel(g, originX, originY, infoPanelRect);

            drawScrollingText(g, descLines, infoPanelRect[2], infoPanelRect[3] - 5, originX + infoPanelRect[0] + 3, originY + infoPanelRect[1] + 3);

            // Drawn at the panel's bottom edge, just under the info panel.
            g.drawString("\u91d1\u94b1\uff1a" + Hero.gold, originX + infoPanelRect[0], originY + infoPanelRect[1] + infoPanelRect[3], 0);

        }

        if (showQuantityDialog) {

            drawDialogBox(g, quantityDialogRect);

            g.setColor(16777215);

            // tipColorCodes is indexed across all tip lines in one run, so the index restarts each
            // frame. It needs at least as many entries as there are characters in all lines.
            char_index = 0;

            g.drawString("\u5de6\u53f3\u9009\u62e9\u6570\u91cf\uff1a  " + buyQuantity, 标题音色预设 / 2, quantityDialogRect[1] + 10, 17);

            for (int i = 0; i < tipLines.size(); i++) {

                String str = (String) tipLines.elementAt(i);

                int sx = tip_X + (tip_W - font.stringWidth(str)) / 2;

                for (int j = 0; j < str.length(); j++) {

                    char c = str.charAt(j);

                    // per-character colour codes switch the pen colour
                    if (ColorTable.indexOf(tipColorCodes[char_index]) != -1) {

                        g.setColor(ColorTable.colors[ColorTable.indexOf(tipColorCodes[char_index])]);
                    }

                    // The first tip line sits one lineHeight below the title line at top + 10.
                    g.drawChar(c, sx, quantityDialogRect[1] + 10 + i * font.getHeight() + lineHeight, 0);

                    // Characters are drawn one at a time, so x advances by each character's own
                    // width.
                    sx += g.getFont().charWidth(c);

                    char_index++;
                }
            }

            // Resets the pen, since the colour codes may have changed it.
            g.setColor(16777215);

            g.drawString("\u786e\u5b9a", quantityDialogRect[0] + 5, quantityDialogRect[1] + quantityDialogRect[3] - lineHeight - 2, 0);

            g.drawString("\u53d6\u6d88", quantityDialogRect[0] + quantityDialogRect[2] - font.stringWidth("\u53d6\u6d88") - 5, quantityDialogRect[1] + quantityDialogRect[3] - lineHeight - 2, 0);
        }
    }

    private void drawSlotFrame(Graphics g, int x, int y, int width, boolean selected) {

        Image image;
        if (selected) {
            image = slotImages[1];
        } else {

            image = slotImages[0];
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

}
