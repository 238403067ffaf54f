/*
 * Runs a sell screen for the bag: five tabs over a grid of 22-pixel cells, a details box for the
 * selected item, and a sale flow. layout sizes the grid from the panel dimensions, and handleEvent
 * moves tabIndex and itemIndex on key events. When the new index holds a slot, handleEvent
 * refreshes the price tip, reloads the cached detail fields through loadSelectedItem and hands the
 * slot to the parent. Confirming on a sellable item opens a quantity selector tagged 117, whose
 * reply arrives as a type 3 event that removes the items, advances tasks and pays coins. draw
 * paints from the cached fields plus the live bag contents.
 */
package com.dorverel.app;

import com.dorverel.engine.Display2;
import com.dorverel.engine.GameEngine;
import com.dorverel.engine.PooledArrays;
import com.dorverel.engine.TextRenderer;

// 背包面板 - 5个标签页
public final class InventoryPanel extends MainMenuPanel {

    // 标签页索引（0=装备 1=材料 2=药品 3=任务 4=其他）
    private int tabIndex;

    // 当前选中的格子索引（-1=未选中）
    private int itemIndex;

    // 尺寸信息（layout()中计算）
    private int panelWidth4;
    private int headerHeight;
    private int gridLeft;
    private int gridTop;
    private int gridInnerWidth;
    private int gridInnerHeight;
    private int listLeft;
    private int listTop;
    /**
     * rowCount and colCount are the visible grid size in cells; handleEvent, drawPriceTip and draw
     * divide by colCount, so layout must run before any of them.
     */
    private int rowCount;
    private int colCount;
    /**
     * The details box sits under the grid, with the same left edge and the same width as the
     * tab/grid area.
     */
    private int detailLeft;
    private int detailTop;
    private int detailWidth;
    private int detailHeight;

    // 标签名称
    private String[] tabNames2 = {"装备", "材料", "药品", "其他", "宝物"};

    // 以下字段在选择物品时填充，用于绘制详情面板
    private String description = "";
    /**
     * Written by loadSelectedItem (typeName by draw) and read by draw; an empty slot clears only
     * description, so the other fields keep the previous item's values.
     */
    private String itemName = "";
    private int itemKind;
    private String typeName = "";
    private String jobName = "";
    private String elementName = "";
    private int requiredLevel;
    private String gradeLetter = "";
    /**
     * Reallocated with 24 zeroed entries on each load; draw walks all entries but names only
     * indices 0–11.
     */
    private int[] statValues = null;

    // 描述文本分页宽度数组（用于TextRenderer分页显示）
    private short[] descLineWidths = null;
    // 描述文本总高度
    private int descLineHeight = 0;

    // 等级/职业满足标记
    private boolean levelOk = false;
    /**
     * Both flags only choose the text colour page in draw; the sale path does not check them.
     */
    private boolean jobOk = false;

    /**
     * open assigns defaultTabNames to tabNames2, so the fourth label belongs to tabIndex 3, the
     * tab whose items the sale code refuses.
     */
    private static String[] defaultTabNames = {"装备", "材料", "药品", "任务", "其他"};
    private static String[] altTabNames = {"装备", "材料", "药品", "其他", "宝物"};

    // ========== loadSelectedItem ==========
    private void loadSelectedItem() {
        // 从包裹获取选中物品的完整数据（通过引用槽位）
        PooledArrays bagSlot = InventoryBag.getSlot(tabIndex, itemIndex);

        // Slot int 1 is the item id; zero or below is treated as an empty slot.
        int itemId = bagSlot.getInt(1);
        if (itemId > 0) {
            // itemData is read by position across this class: 0 kind, 4 required level, 5 job
            // mask, 10 sell price, 12 name text id, 13 description text id, 14 grade, 16 attribute
            // key.
            int[] itemData = Item.getItemData(itemId);

            // 从文本表获取物品名称和描述
            itemName = TextTable.getText(itemData[12]);
            description = TextTable.getText(itemData[13]);

            // 类型
            itemKind = itemData[0];

            // 计算描述文本分页宽度（减2为内边距）
            descLineWidths = MainGame.textRenderer.paginate(description, detailWidth - 2);

            // 计算描述区域总高度
            if (itemKind <= 4 && itemKind > 0) {
                // 类型1~4：显示描述文本
                descLineHeight = MainGame.textRenderer.getBlockHeight(descLineWidths[0]) + MainGame.textRenderer.getLineSpacing();
            } else {
                // Kinds outside 1–4 (for example 0 or 7) get a fixed 18-pixel height instead of
                // the measured first description block.
                descLineHeight = 18;
            }

            // 需求等级
            requiredLevel = itemData[4];

            // 等级是否满足（玩家等级 >= 需求等级）
            int playerLevel = MainGame.hero.getLevel();
            // levelOk compares against the raw value from itemData; raising it to 1 below changes
            // only the number that draw shows.
            levelOk = (playerLevel >= requiredLevel);

            // 品质等级（从quality数字映射到字母）
            int grade = itemData[14];
            // Grades 1–5 map to D, C, B, A and S; any other value leaves gradeLetter empty, which
            // draw shows as the plain label.
            switch (grade) {
                case 1: gradeLetter = "D"; break;
                case 2: gradeLetter = "C"; break;
                case 3: gradeLetter = "B"; break;
                case 4: gradeLetter = "A"; break;
                case 5: gradeLetter = "S"; break;
                default: gradeLetter = ""; break;
            }

            // 确保等级最小为1
            if (requiredLevel <= 0)
                requiredLevel = 1;

            // 解析属性数组
            statValues = new int[24];
            // Slot string 0 is the key handed to applyBonusText together with statValues.
            String[] effectParts = Item.getItemAttrs(itemData[16]);
            String targetKey = bagSlot.getString(0);

            // 合并基础属性+增益效果
            int elementType = 0;
            // Only when both values are present is statValues handed to applyBonusText and the
            // element read from part 2; otherwise statValues stays all zero and the element type
            // is 0. Integer.valueOf throws NumberFormatException if part 2 is not numeric.
            if (effectParts != null && targetKey != null) {
                QuestManager statsHolder = (QuestManager) MainGame.hero.getPlayerData();
                statsHolder.applyBonusText(statValues, targetKey, null);
                elementType = Integer.valueOf(effectParts[2]);
            }

            elementName = Item.getElementName(elementType);

            // 检查职业是否符合（职业位掩码比较）
            int requiredJobMask = itemData[5];
            // Index 20 of the player's final stats is compared as the job mask.
            int playerJobMask = MainGame.hero.getPlayerData().getFinalStats()[20];

            // 职业掩码位运算检查：如果玩家职业掩码不包含需求位则不符合
            if ((playerJobMask & requiredJobMask) != 0 ||
                playerJobMask == requiredJobMask ||
                requiredJobMask == -1 ||
                (requiredJobMask == 0 && playerJobMask > requiredJobMask)) {
                // Reached when the masks share a bit, are equal, the item mask is −1, or the item
                // mask is 0 and the player's is positive; e.g. player 5 with item 1 passes because
                // 5 & 1 = 1, while player 5 with item 2 fails because 5 & 2 = 0.
                jobOk = true;
            } else {
                jobOk = false;
            }

            // The label matches the exact mask value, not its bits, so any unlisted mask,
            // including −1, gets the default label.
            switch (requiredJobMask) {
                case 0: jobName = "初心者"; break;
                case 1: jobName = "战士"; break;
                case 2: jobName = "法师"; break;
                case 5: jobName = "怒战士"; break;
                case 9: jobName = "狂战士"; break;
                case 17: jobName = "冰魔剑士"; break;
                case 33: jobName = "火魔勇士"; break;
                case 65: jobName = "混沌骑士"; break;
                case 129: jobName = "狂魔斗士"; break;
                case 257: jobName = "狂战士"; break;
                case 513: jobName = "魔战士"; break;
                case 1026: jobName = "寒冰魔导"; break;
                case 2050: jobName = "火焰魔导"; break;
                default: jobName = "任意"; break;
            }
        } else {
            // 空槽位
            description = "";
        }
    }

    // ========== drawPriceTip ==========
    // 更新tip的位置和内容（出售价格）
    private void drawPriceTip() {
        PooledArrays bagSlot = InventoryBag.getSlot(tabIndex, itemIndex);
        int itemId = bagSlot.getInt(1);

        if (itemId > 0) {
            int[] itemData = Item.getItemData(itemId);
            int sellPrice = itemData[10];
            String tipText = "\\0出售价格：\\2" + sellPrice + "\\0";

            // 物品格子位置（列/行）
            int col = itemIndex % colCount;
            // row can exceed the visible rows when the grid is scrolled; the test below pins the
            // tip to the bottom visible row, matching the scroll used in draw.
            int row = itemIndex / colCount;
            // The halves split the grid into quadrants; e.g. 8 columns give halfCols 4, so columns
            // 0–3 put the tip to the right of the cell and columns 4–7 to its left.
            int halfCols = colCount >> 1;
            int halfRows = rowCount >> 1;

            // 物品Y坐标
            int ry;
            if (row >= rowCount) {
                ry = (rowCount - 1) * 22 + listTop;
            } else {
                ry = row * 22 + listTop;
            }
            // 物品X坐标
            int rx = listLeft + itemIndex % colCount * 22;

            // 测量tip文本宽度
            int tipAnchor;
            int tx;
            int ty;
            MainGame.textRenderer.measureText(tipText);
            // The width comes from a static getter, so measureText must run first for it to
            // describe this text.
            int textWidth = TextRenderer.getTextWidth();

            if (col < halfCols) {
                // 左半边：tip放在物品右边
                tx = rx + 18 + 3 + 2;
                tipAnchor = 20;
                // An offset of 9 puts the tip below cells in the upper half and above cells in the
                // lower half.
                if (row < halfRows) {
                    // 上半边：tip在物品下方
                    ty = 9 + ry;
                } else {
                    // 下半边：tip在物品上方
                    ty = ry - 9;
                }
            } else {
                // 右半边：tip放在物品左边
                tx = rx - 3;
                // In the right half the x is 3 pixels left of the cell, paired with anchor value
                // 24 instead of 20.
                tipAnchor = 24;
                if (row < halfRows) {
                    // 上半边
                    ty = 9 + ry;
                } else {
                    // 下半边
                    ty = ry - 9;
                }
            }

            // 显示tip
            MainGame.showMessage(tipText, 2000);
            // The tip box is 2 pixels wider than the measured text.
            MainGame.layoutHint(tx, ty, textWidth + 2, tipAnchor);
        } else {
            MainGame.hideHint();
        }
    }

    // ========== 内部方法：将选中槽位交给父类 ==========
    private void applySelection() {
        // Passes the slot at the current tab and index to the parent; every refresh calls it after
        // loadSelectedItem.
        super.applyServerData(InventoryBag.getSlot(tabIndex, itemIndex));
    }

    // ========== open ==========
    @Override
    public final void open() {
        super.open();
        // Calls the parent's setLastEvent directly, bypassing this class's override, so the
        // selection is reset by the lines below instead.
        super.setLastEvent(2);
        tabIndex = 0;
        itemIndex = -1;
        // Grid sizes must exist before the first draw or key event.
        layout(7);
        tabNames2 = defaultTabNames;
    }

    // ========== 重写 layout ==========
    // 计算面板内部尺寸
    @Override
    public final void layout(int animFlags) {
        // After the parent layout, half of the inner height minus 22 goes to the grid. A partial
        // cell counts only if at least 18 pixels remain: availW 194 gives 194 / 22 = 8 with 18
        // left, so 9 columns, while 190 gives 8. With panelHeight 200: availH 144, innerH 142,
        // list height 71 − 22 = 49, so 2 rows.
        super.layout(animFlags);

        // 可用高度
        int availH = panelHeight - 31 - 25 - 0;
        // 可用宽度
        int availW = panelWidth - 24;
        // 内部高度
        int innerH = availH - 2;

        // 列表区域高度（留出底部空间）
        int listHeight = innerH * 50 / 100 - 18 - 4;
        // 行数
        rowCount = listHeight / 22 + (listHeight % 22 / 18);
        // 列数
        colCount = availW / 22 + (availW % 22 / 18);

        // 标签行最小宽度
        panelWidth4 = 186;
        // 标签行高度
        headerHeight = 18;

        // 网格内边距区域（格子尺寸 - 4 + 4）
        gridInnerWidth = colCount * 22 - 4 + 4;
        // Both grid sizes are whole numbers of 22-pixel cells because the −4 and +4 cancel; the
        // details box gets the inner height left under the tab row and grid.
        gridInnerHeight = rowCount * 22 - 4 + 4;

        // 剩余高度（用于详情面板）
        int remainHeight = innerH - headerHeight - gridInnerHeight;

        // 网格区域左边X坐标（居中）
        gridLeft = panelX + (panelWidth - (panelWidth4 > gridInnerWidth ? panelWidth4 : gridInnerWidth) >> 1);

        // gridLeft centres the wider of the 186-pixel tab row and the grid. In gridTop,
        // remainHeight is innerH − headerHeight − gridInnerHeight and innerH is availH − 2, so the
        // expression reduces to −4 >> 1 = −2 and gridTop is always panelY + 29.
        int forcedHeight = panelY + 31 + 0;

        // 网格区域顶部Y坐标（居中）
        gridTop = (availH - headerHeight - gridInnerHeight - 4 - 2 - remainHeight >> 1) + forcedHeight;

        // 列表变量
        listLeft = gridLeft;
        // The cells start 4 pixels below the 18-pixel tab row.
        listTop = gridTop + headerHeight + 4;
        detailWidth = panelWidth4 > gridInnerWidth ? panelWidth4 : gridInnerWidth;
        detailHeight = remainHeight;

        // 详情面板
        detailLeft = listLeft;
        // The details box starts 2 pixels below the grid.
        detailTop = listTop + gridInnerHeight + 2;
    }

    // ========== handleEvent ==========
    @Override
    public final boolean handleEvent(Event event) {
        // Type 2 carries the key code in params[1], and type 3 is a reply matched by params[0];
        // every event returns true.
        int[] params = event.getParams();

        switch (event.getType()) {
            case 2: // 按键
                // Set on any type 2 event, even one that changes nothing; draw clears it.
                MainGame.needsRepaint = true;
                int itemCount;
                int keyCode = params[1];
                int bagSize = InventoryBag.bags[tabIndex].length;
                int cols = colCount;

                // Rows needed for the bag, rounded up and never fewer than the visible rows; e.g.
                // 17 items in 8 columns need 3 rows, so the cursor can reach index 3 × 8 − 1 = 23.
                itemCount = bagSize / colCount + (bagSize % colCount != 0 ? 1 : 0);
                if (itemCount <= rowCount)
                    itemCount = rowCount;

                // The key masks are tested in this order, so a code matching several masks takes
                // the first branch.
                if ((keyCode & 0x102) != 0) {
                    // 上移
                    if (itemIndex >= 0) {
                        // Moving up from the top row undoes the step, so the index stays put.
                        itemIndex -= cols;
                        if (itemIndex < 0) {
                            itemIndex += cols;
                        }
                        // Indices past the bag end are reachable empty cells; for those the tip,
                        // the cached details and the parent's slot are left unchanged.
                        if (itemIndex < bagSize) {
                            drawPriceTip();
                            loadSelectedItem();
                            applySelection();
                        }
                    }
                } else if ((keyCode & 0x4004) != 0) {
                    // 下移/向下
                    if (itemIndex >= 0) {
                        itemIndex += cols;
                        // Stepping below the last row undoes the step.
                        if (itemIndex > cols * itemCount - 1) {
                            itemIndex -= cols;
                        }
                        if (itemIndex < bagSize) {
                            drawPriceTip();
                            loadSelectedItem();
                            applySelection();
                        }
                    }
                } else if ((keyCode & 0x408) != 0) {
                    // 左移
                    if (itemIndex >= 0) {
                        itemIndex--;
                        if (itemIndex < 0) {
                            // Left moves linearly and clamps at 0, so it wraps across rows: with 8
                            // columns, index 8 goes to 7, the end of the row above.
                            itemIndex = 0;
                        }
                        if (itemIndex < bagSize) {
                            drawPriceTip();
                            loadSelectedItem();
                            applySelection();
                        }
                    } else {
                        // 切换标签页
                        tabIndex = (tabIndex - 1 + 5) % 5;
                    }
                } else if ((keyCode & 0x1010) != 0) {
                    // 右移
                    if (itemIndex >= 0) {
                        // Right also moves linearly and clamps at the last cell of the row count.
                        // With no selection, left and right instead cycle tabIndex through 0–4,
                        // wrapping 0 → 4 and 4 → 0.
                        itemIndex++;
                        if (itemIndex > cols * itemCount - 1) {
                            itemIndex = cols * itemCount - 1;
                        }
                        if (itemIndex < bagSize) {
                            drawPriceTip();
                            loadSelectedItem();
                            applySelection();
                        }
                    } else {
                        // 切换标签页
                        tabIndex = (tabIndex + 1 + 5) % 5;
                    }
                } else if ((keyCode & 0x40820) != 0) {
                    // 确认/出售
                    if (itemIndex < 0) {
                        // 选中第一个物品
                        itemIndex = 0;
                        // The first confirm only selects cell 0 and clears needsRefresh; selling
                        // takes a second confirm.
                        needsRefresh = false;
                        if (itemIndex < bagSize) {
                            drawPriceTip();
                            loadSelectedItem();
                            applySelection();
                        }
                    } else if (itemIndex < bagSize) {
                        // 尝试出售选中物品
                        PooledArrays bagSlot = InventoryBag.getSlot(tabIndex, itemIndex);
                        int itemId = bagSlot.getInt(1);
                        // The hint is hidden before the checks, so the price tip closes even when
                        // the sale is refused.
                        MainGame.hideHint();
                        if (itemId > 0) {
                            // Tab 3 is refused outright; in other tabs, slot int 3 equal to 1
                            // blocks the sale. Both cases show a message centred on the screen.
                            if (tabIndex == 3) {
                                // 任务物品不能出售
                                MainGame.showMessage("任务物品无法出售！", 1000);
                                MainGame.showCenterHint(MainGame.getScreenWidth() >> 1, MainGame.getScreenHeight() >> 1);
                            } else if (bagSlot.getInt(3) == 1) {
                                // 已装备的物品不能直接出售
                                MainGame.showMessage("请先把该装备卸除！", 1000);
                                MainGame.showCenterHint(MainGame.getScreenWidth() >> 1, MainGame.getScreenHeight() >> 1);
                            } else {
                                // 获取物品数据和数量
                                int[] itemData = Item.getItemData(itemId);
                                // The selector gets tag 117, the price and the slot's count; the
                                // chosen quantity comes back as a type 3 event handled below.
                                int nameId = itemData[12];
                                int sellPrice = itemData[10];
                                int count = InventoryBag.getSlotCount(tabIndex, itemIndex);
                                MainGame.openQuantitySelector("-卖出-", TextTable.getText(nameId), sellPrice, count, 117,
                                    MainGame.screenSwitcher.getPriority());
                            }
                        }
                    }
                }
                break;

            case 3:
                // The reply uses the current tabIndex and itemIndex, so the selection must not
                // change between opening the selector and this event.
                if (params[0] == 117) {
                    // 出售物品：param[1]=数量
                    int sellCount = params[1];
                    PooledArrays bagSlot = InventoryBag.getSlot(tabIndex, itemIndex);
                    int itemId = bagSlot.getInt(1);
                    int[] itemData = Item.getItemData(itemId);
                    int sellPrice = itemData[10];
                    // E.g. price 15 and a quantity of 4 pay 60 coins.
                    int totalGold = sellPrice * sellCount;

                    // 从包裹移除
                    InventoryBag.removeItemUnchecked(tabIndex, sellCount, itemIndex);

                    // 检查任务
                    TaskManager.advanceTask(itemId, sellCount, 2);

                    // 增加金币
                    MainGame.hero.addCoins(totalGold);

                    // 刷新tip并重新加载物品
                    drawPriceTip();
                    // Both are rebuilt from the slot after removal; if it now holds no item (id 0
                    // or less), the hint is hidden and the description cleared.
                    loadSelectedItem();
                    applySelection();
                }
                break;
        }

        return true;
    }

    @Override
    public final void applyViewDef() {
        super.applyViewDef();
        // needsRefresh is cleared after the parent applies its view definition.
        needsRefresh = false;
    }

    // ========== draw ==========
    @Override
    public final void draw() {
        // 检查绘制标志（0x10）
        if (hasStatus(16)) {
            // Nothing is painted unless status bit 16 is set; the order is parent frame, tabs,
            // title, details box, cell grid, highlight, then scroll bar.
            super.draw();

            // 绘制5个标签
            for (int i = 0; i < 5; i++) {
                // 标签背景
                Display2.setColor(0);
                // Tabs are 34 by 18 at a 37-pixel stride, so five span 182 pixels, inside the
                // 186-pixel minimum width that layout reserves.
                GameEngine.drawClippedRect(gridLeft + i * 37, gridTop, 34, 18);
                // 标签边框颜色
                Display2.setColor(0x00DEDFCF);
                GameEngine.drawRectOutline(gridLeft + i * 37, gridTop, 34, 18);
                // 当前标签文字颜色
                if (tabIndex == i && getLastEvent() == 2) {
                    // The current tab uses text page 6 only while getLastEvent() returns 2.
                    MainGame.textRenderer.setPageIndex(6);
                } else {
                    MainGame.textRenderer.setPageIndex(0);
                }
                // 绘制标签文字
                MainGame.textRenderer.drawString(GameEngine.graphics2, tabNames2[i], gridLeft + i * 37 + 1, gridTop + 1, 20);
            }

            // 绘制"卖"标题
            MainGame.textRenderer.setPageIndex(0);
            drawMenuIcon11(panelX + (panelWidth >> 1), panelY);
            MainGame.textRenderer.drawString(GameEngine.graphics2, "卖", panelX + (panelWidth >> 1), panelY + 13, 3);

            // 预计算当前选中格子坐标
            int rowIdx = itemIndex / colCount;
            // Computed even with no selection: itemIndex −1 gives rowIdx 0 and colIdx −1. rowIdx
            // also drives the grid scroll and the progress bar.
            int colIdx = itemIndex % colCount;
            int bagSize = InventoryBag.bags[tabIndex].length;

            // 绘制详情面板背景
            Display2.setColor(0);
            GameEngine.drawClippedRect(detailLeft - 2, detailTop - 2, detailWidth, detailHeight);
            Display2.setColor(0x00727272);
            GameEngine.drawRectOutline(detailLeft - 2, detailTop - 2, detailWidth, detailHeight);

            // The second column starts 100 pixels before the box's right edge.
            int secondColLeft = detailLeft + detailWidth - 100;

            // 有选中物品时绘制详情
            if (bagSize > 0 && itemIndex < bagSize && itemIndex >= 0) {
                PooledArrays bagSlot = InventoryBag.getSlot(tabIndex, itemIndex);
                int selectedItemId = bagSlot.getInt(1);

                // Details come from the cached fields, so they show whatever loadSelectedItem last
                // stored.
                if (selectedItemId > 0) {
                    // 物品名称（居中）
                    MainGame.textRenderer.drawString(GameEngine.graphics2, itemName, detailLeft + (detailWidth >> 1), detailTop, 17);

                    // 品质等级（右对齐）
                    if (gradeLetter.equals("")) {
                        MainGame.textRenderer.drawString(GameEngine.graphics2, "普通", detailLeft + detailWidth - 4, detailTop, 24);
                    } else {
                        MainGame.textRenderer.drawString(GameEngine.graphics2, gradeLetter + "级", detailLeft + detailWidth - 4, detailTop, 24);
                    }

                    // 等级信息（第二行）
                    MainGame.textRenderer.setPageIndex(6);
                    MainGame.textRenderer.drawString(GameEngine.graphics2, "等级：", detailLeft, detailTop + 18, 20);
                    MainGame.textRenderer.drawString(GameEngine.graphics2, "职业：", secondColLeft, detailTop + 18, 20);
                    // typeName is filled here, during drawing, from the cached item kind.
                    typeName = Item.getCategoryName(itemKind);
                    MainGame.textRenderer.drawString(GameEngine.graphics2, "类型：", detailLeft, detailTop + 36, 20);
                    MainGame.textRenderer.drawString(GameEngine.graphics2, "属性：", secondColLeft, detailTop + 36, 20);

                    // 需求等级（不符合时换颜色）
                    if (!levelOk) {
                        // Text page 8 colours an unmet level; the job name below uses the same
                        // rule with jobOk.
                        MainGame.textRenderer.setPageIndex(8);
                    } else {
                        MainGame.textRenderer.setPageIndex(0);
                    }
                    MainGame.textRenderer.drawString(GameEngine.graphics2, requiredLevel + "", detailLeft + 45, detailTop + 18, 20);

                    // 职业名称（不符合时换颜色）
                    if (!jobOk) {
                        MainGame.textRenderer.setPageIndex(8);
                    } else {
                        MainGame.textRenderer.setPageIndex(0);
                    }
                    MainGame.textRenderer.drawString(GameEngine.graphics2, jobName, secondColLeft + 45, detailTop + 18, 20);

                    // 类型和属性
                    MainGame.textRenderer.setPageIndex(0);
                    MainGame.textRenderer.drawString(GameEngine.graphics2, typeName, detailLeft + 45, detailTop + 36, 20);
                    MainGame.textRenderer.drawString(GameEngine.graphics2, elementName, secondColLeft + 45, detailTop + 36, 20);

                    // 分割线
                    Display2.setColor(0x00FFFFFF);
                    // A 1-pixel white line at detailTop + 54 separates the three header rows (at
                    // +0, +18 and +36) from the body.
                    GameEngine.drawClippedRect(detailLeft - 2, detailTop + 54, detailWidth, 1);

                    int statCount = statValues.length;

                    // 类型1~4显示描述，其他类型显示属性
                    if (itemKind > 4 || itemKind <= 0) {
                        // 显示属性列表（2列）
                        int statCounter = 0;
                        String statNameStr = "";

                        // Named stats fill two columns, alternating by how many are already drawn,
                        // starting on the fourth text row; e.g. the third named stat (statCounter
                        // 2) goes in the left column at detailTop + 73. Values of 0 or less and
                        // indices above 11 are skipped without taking a position.
                        for (int si = 0; si < statCount; si++) {
                            int statVal = statValues[si];
                            if (statVal > 0) {
                                int nameX;
                                if (statCounter % 2 != 0) {
                                    nameX = secondColLeft + 14;
                                } else {
                                    nameX = detailLeft;
                                }
                                int attrRowY = detailTop + (statCounter / 2 + 3) * 18 + 1;

                                // 属性名称映射
                                switch (si) {
                                    case 0: statNameStr = "力量"; break;
                                    case 1: statNameStr = "敏捷"; break;
                                    case 2: statNameStr = "体力"; break;
                                    case 3: statNameStr = "幸运"; break;
                                    case 4: statNameStr = "攻击"; break;
                                    case 5: statNameStr = "防御"; break;
                                    case 6: statNameStr = "闪避"; break;
                                    case 7: statNameStr = "命中"; break;
                                    case 8: statNameStr = "暴击"; break;
                                    case 9: statNameStr = "韧性"; break;
                                    case 10: statNameStr = "血量"; break;
                                    case 11: statNameStr = "蓝量"; break;
                                    default: statNameStr = ""; break;
                                }

                                MainGame.textRenderer.setPageIndex(0);

                                if (!statNameStr.equals("")) {
                                    statCounter++;
                                    MainGame.textRenderer.drawString(GameEngine.graphics2, statNameStr + "：", nameX, attrRowY, 20);

                                    // 属性值位于名称右侧
                                    nameX += 43;
                                    // 属性比较标记
                                    if (si < baseStats.length) {
                                        // For each index, a baseStats value of −1 or 1 switches
                                        // the value's text page and draws marker frame 91 or 90 32
                                        // pixels to the right; 0 keeps page 0.
                                        switch (baseStats[si]) {
                                            case -1:
                                                MainGame.textRenderer.setPageIndex(1);
                                                fontPainter.paintFrame(GameEngine.graphics2, 91, nameX + 32, attrRowY + 2, 0);
                                                break;
                                            case 0:
                                                MainGame.textRenderer.setPageIndex(0);
                                                break;
                                            case 1:
                                                MainGame.textRenderer.setPageIndex(2);
                                                fontPainter.paintFrame(GameEngine.graphics2, 90, nameX + 32, attrRowY + 2, 0);
                                                break;
                                            default: break;
                                        }
                                    }
                                    // 绘制属性数值
                                    MainGame.textRenderer.drawString(GameEngine.graphics2, statVal + "", nameX, attrRowY, 20);
                                }
                            }
                        }
                    } else {
                        // 显示描述文本
                        int statDrawY = detailTop + 54 + 1;
                        // Kinds 1–4 show the paginated description instead of stats, using the
                        // widths computed when the item was loaded.
                        MainGame.textRenderer.setPageIndex(0);
                        if (description != "" && descLineWidths != null) {
                            MainGame.textRenderer.drawPages(GameEngine.graphics2, description, descLineWidths, detailLeft, statDrawY, 0, -1, 20);
                        }
                    }
                }
            }

            // 绘制物品格子列表
            int cellX;
            int cellY;
            int cols = colCount;
            cellX = listLeft;
            cellY = listTop;

            // Every visible cell gets a background; cells past the bag end show an X, while in-bag
            // slots with no item show only the background.
            for (int row = 0; row < rowCount; row++) {
                for (int col = 0; col < cols; col++) {
                    int drawX = cellX + col * 22;
                    int drawY = cellY + row * 22;

                    // 绘制格子背景
                    setFrameImage(drawX, drawY);
                    MainGame.textRenderer.setPageIndex(0);

                    // 计算实际物品索引
                    int scrollOffset = rowIdx - rowCount + 1;
                    // The view scrolls so the selected row stays on the bottom visible row; e.g.
                    // rowCount 3 with selected row 5 gives offset 3 and shows rows 3–5. With no
                    // selection rowIdx is 0, so the offset is 0.
                    if (scrollOffset < 0)
                        scrollOffset = 0;
                    int itemSlotIdx = (scrollOffset + row) * cols + col;

                    if (itemSlotIdx < bagSize) {
                        PooledArrays bagSlot = InventoryBag.getSlot(tabIndex, itemSlotIdx);
                        int itemId = bagSlot.getInt(1);
                        if (itemId > 0) {
                            int itemCount = bagSlot.getInt(2);
                            // 绘制物品图标
                            openItemInfo(itemId, drawX + 2, drawY + 2);
                            // 非装备标签页显示数量
                            if (tabIndex != 0) {
                                // Counts appear only outside tab 0; in tab 0, an icon marks slots
                                // whose int 3 equals 1.
                                drawNumber(drawX + 19, drawY + 11, itemCount, 5, 1);
                            } else {
                                // 已装备物品显示装备图标
                                if (bagSlot.getInt(3) == 1) {
                                    drawMenuIcon109(drawX, drawY);
                                }
                            }
                        }
                    } else {
                        // 空格子显示"X"
                        MainGame.textRenderer.drawString(GameEngine.graphics2, "X", drawX + 4, drawY + 2, 20);
                    }
                }
            }

            // 绘制选中格子高亮
            if (itemIndex >= 0) {
                Display2.setColor(0x00FF0000);
                // The highlight row is clamped to the last visible row, matching the scroll offset
                // used for the cells.
                drawIcon(colIdx * 22 + cellX, rowIdx >= rowCount ? (rowCount - 1) * 22 + cellY : rowIdx * 22 + cellY);
            }

            // 绘制滚动进度条
            int totalRows = bagSize / cols + (bagSize % cols != 0 ? 1 : 0);
            // The bar appears only when the bag needs more rows than are visible; it receives
            // rowIdx, which is 0 when nothing is selected.
            if (totalRows > rowCount) {
                drawProgressBar(panelX + panelWidth - 7 - 3, cellY, rowCount * 22 - 4, rowIdx, rowCount, totalRows);
            }
            // Clears the flag that the key handler sets.
            MainGame.needsRepaint = false;
        }
    }

    // ========== setLastEvent ==========
    @Override
    public final void setLastEvent(int event) {
        // Every call clears the selection and hides the hint. Event 1 is passed on as 2 when an
        // item was selected; otherwise it sets needsRefresh and is passed on as 1.
        if (event == 1) {
            // 事件1：无选中物品则标记需要刷新，有选中则视为2
            if (itemIndex >= 0) {
                event = 2;
            } else {
                needsRefresh = true;
            }
        }
        // 清除选中物品
        itemIndex = -1;
        super.setLastEvent(event);
        // 隐藏物品tip
        MainGame.hideHint();
    }
}
