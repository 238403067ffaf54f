/*
 * Shows the player's bag as five category tabs above a scrolling item grid, and deposits a chosen
 * quantity of the selected item into storage. layout() turns the panel size into the tab, grid and
 * description-box positions that draw() and handleEvent() share. Key events move focus between the
 * tabs (selectedIndex5 == -1) and the grid cells. Confirming on an item opens a quantity selector
 * with id 142, and its DIALOG result is applied to the same tab and cell to move the items into
 * storage. Every setLastEvent() call clears the grid selection.
 */
package com.dorverel.app;

import com.dorverel.engine.Display2;
import com.dorverel.engine.GameEngine;
import com.dorverel.engine.PooledArrays;

public final class WarehouseDepositScreen extends MainMenuPanel {
    private int selectedTab;
    /**
     * -1 means focus is on the category tabs; otherwise a grid cell index, which may point past
     * the last item to an empty cell.
     */
    private int selectedIndex5;
    private int minPanelWidth;
    private int buttonHeight;
    private int tabsX;
    private int tabsY;
    private int gridWidth;
    private int gridHeight;
    private int gridX;
    private int gridY;
    private int visibleRows;
    private int columns;
    private int itemInfoX;
    private int itemInfoY;
    private int itemInfoWidth;
    private int itemInfoHeight;

    // 背包类名称
    private String[] categoryNames = {"装备", "材料", "药品", "任务", "其他"};

    @Override
    public final void open() {
        super.open();
        // This override also sets selectedIndex5 to -1; 2 is passed to the superclass unchanged
        // because only 1 is remapped.
        super.setLastEvent(2);
        this.selectedTab = 0;
        this.selectedIndex5 = -1;
        // Must run before the first draw or key event, since both divide by columns, which is 0
        // until layout sets it.
        layout(10);
    }

    @Override
    public final void layout(int col) {
        super.layout(col);
        // Worked example: panelHeight 300 gives contentHeight 232, areaHeight 230, and listHeight
        // 115 - 20 = 95.
        int contentHeight = (((this.panelHeight - 31) - 25) - 12);
        int contentWidth = (this.panelWidth - 24);
        int areaHeight = contentHeight - 2;
        int listHeight = (areaHeight * 50) / 100;
        listHeight -= 16;
        listHeight -= 4;
        int cellHeight = 22;
        // a partial cell of at least 18 pixels still counts as a row/column
        this.visibleRows = listHeight / cellHeight + listHeight % cellHeight / 18;
        int cellWidth = 22;
        this.columns = contentWidth / cellWidth + contentWidth % cellWidth / 18;
        this.minPanelWidth = 152;
        this.buttonHeight = 16;
        // The -4 and +4 cancel, so the grid is exactly 22 pixels per column.
        this.gridWidth = cellWidth * this.columns - 4 + 4;
        this.gridHeight = cellHeight * this.visibleRows - 4 + 4;
        // Whatever height the tabs and grid leave becomes the description box height.
        int spare = areaHeight - this.buttonHeight - this.gridHeight;
        int panelWidth = (this.minPanelWidth > this.gridWidth) ? this.minPanelWidth : this.gridWidth;
        // Shift binds looser than subtraction, so this centres the wider of the 152-pixel minimum
        // and the grid inside the panel.
        this.tabsX = this.panelX + (this.panelWidth - panelWidth >> 1);
        int topY = this.panelY + 31 + 12;
        // Because spare is areaHeight - 16 - gridHeight, the shifted term always works out to -4
        // >> 1 = -2, so tabsY is panelY + 41.
        this.tabsY = topY + (contentHeight - this.buttonHeight - this.gridHeight - 4 - 2 - spare >> 1);
        this.gridX = this.tabsX;
        // The grid starts 4 pixels below the 16-pixel tab row.
        this.gridY = this.tabsY + this.buttonHeight + 4;
        this.itemInfoWidth = (this.minPanelWidth > this.gridWidth) ? this.minPanelWidth : this.gridWidth;
        this.itemInfoHeight = spare;
        this.itemInfoX = this.gridX;
        this.itemInfoY = this.gridY + this.gridHeight + 2;
    }

    @Override
    public final boolean handleEvent(Event event) {
        int[] ea = event.getParams();
        switch (event.getType()) {
            case 2:
                // KEY
                MainGame.needsRepaint = true;
                int flags = ea[1];
                int itemCount = InventoryBag.bags[this.selectedTab].length;
                // Ceiling division: 17 items in 8 columns give 3 rows.
                int totalRows = itemCount / this.columns + ((itemCount % this.columns != 0) ? 1 : 0);
                // At least visibleRows, so the cursor can reach every visible cell, empty ones
                // included.
                if (totalRows <= this.visibleRows) totalRows = this.visibleRows;
                if ((flags & 0x102) != 0) {
                    // 上
                    if (this.selectedIndex5 >= 0) {
                        this.selectedIndex5 -= this.columns;
                        // Stays in the top row: at index 3 with 8 columns, 3 - 8 = -5 becomes 3
                        // again.
                        if (this.selectedIndex5 < 0) this.selectedIndex5 += this.columns;
                    }
                } else if ((flags & 0x4004) != 0) {
                    // 下
                    if (this.selectedIndex5 >= 0) {
                        this.selectedIndex5 += this.columns;
                        // With 8 columns and 4 rows the last cell is 31; moving down from 27 gives
                        // 35, which is undone.
                        if (this.selectedIndex5 > this.columns * totalRows - 1)
                            this.selectedIndex5 -= this.columns;
                    }
                } else if ((flags & 0x408) != 0) {
                    // 左
                    if (this.selectedIndex5 >= 0) {
                        this.selectedIndex5--;
                        // Left never leaves the grid; focus returns to the tabs only through
                        // setLastEvent.
                        if (this.selectedIndex5 < 0) this.selectedIndex5 = 0;
                    } else {
                        // Wraps around the five tabs: tab 0 goes to 4.
                        this.selectedTab = (this.selectedTab - 1 + 5) % 5;
                    }
                } else if ((flags & 0x1010) != 0) {
                    // 右
                    if (this.selectedIndex5 >= 0) {
                        this.selectedIndex5++;
                        if (this.selectedIndex5 > this.columns * totalRows - 1)
                            this.selectedIndex5 = this.columns * totalRows - 1;
                    } else {
                        this.selectedTab = (this.selectedTab + 1 + 5) % 5;
                    }
                } else if ((flags & 0x40820) != 0) {
                    // 确定
                    if (this.selectedIndex5 < 0) {
                        // Confirm on the tabs moves focus into the grid at cell 0.
                        this.selectedIndex5 = 0;
                        this.needsRefresh = false;
                    } else if (this.selectedIndex5 < itemCount) {
                        PooledArrays itemParams = InventoryBag.getSlot(this.selectedTab, this.selectedIndex5);
                        int itemDataId = itemParams.getInt(1);
                        if (itemDataId > 0) {
                            // Tab 3 is refused outright, matching the shown message about task
                            // items.
                            if (this.selectedTab == 3) {
                                MainGame.showMessage("任务物品请勿放入仓库！", 1000);
                                MainGame.showCenterHint(MainGame.getScreenWidth() >> 1, MainGame.getScreenHeight() >> 1);
                            } else if (itemParams.getInt(3) == 1) {
                                MainGame.showMessage("请先把该装备卸除！", 1000);
                                MainGame.showCenterHint(MainGame.getScreenWidth() >> 1, MainGame.getScreenHeight() >> 1);
                            } else {
                                int[] itemRow = Item.getItemData(itemDataId);
                                int itemNameId = itemRow[12];
                                int stackCount = InventoryBag.getSlotCount(this.selectedTab, this.selectedIndex5);
                                // The selector ranges from 0 to the slot's stack count and reports
                                // back as a DIALOG event with id 142.
                                MainGame.openQuantitySelector("-存入-", TextTable.getText(itemNameId), 0, stackCount, 142, MainGame.screenSwitcher.getPriority());
                            }
                        }
                    }
                }
                break;

            case 3:
                // DIALOG
                MainGame.needsRepaint = true;
                // ea[1] is the chosen quantity. The slot is read from selectedTab and
                // selectedIndex5, which must still be the cell confirmed when the selector opened.
                if (ea[0] == 142) {
                    int firstParam = ea[1];
                    PooledArrays itemBag = InventoryBag.getSlot(this.selectedTab, this.selectedIndex5);
                    int firstVal = itemBag.getInt(1);
                    String[] itemStrArr = itemBag.getStrings();
                    String custName = null;
                    // A third string, when present and non-null, is passed on as the item's custom
                    // name.
                    if (itemStrArr.length > 2 && itemStrArr[2] != null) {
                        custName = itemStrArr[2];
                    }
                    // Storage is added first, and the bag loses the items only if storage accepted
                    // them, so a full warehouse leaves the bag unchanged.
                    if (InventoryBag.addToStorage(Item.createDescription(firstVal, firstParam, custName))) {
                        InventoryBag.removeItemUnchecked(this.selectedTab, firstParam, this.selectedIndex5);
                        TaskManager.advanceTask(firstVal, firstParam, 2);
                        MainGame.showMessage("存入成功！", 1000);
                    } else {
                        MainGame.showMessage("存入失败！请检查仓库剩余容量！", 1000);
                    }
                    MainGame.showCenterHint(MainGame.getScreenWidth() >> 1, MainGame.getScreenHeight() >> 1);
                }
                break;
        }
        // Every event is reported as handled, including types this screen ignores.
        return true;
    }

    @Override
    public final void applyViewDef() {
        super.applyViewDef();
        this.needsRefresh = false;
    }

    @Override
    public final void draw() {
        // Nothing is drawn, and needsRepaint is not cleared, unless status flag 16 is set.
        if (hasStatus(16)) {
            super.draw();

            // 背包类按钮
            for (int i = 0; i < 5; i++) {
                Display2.setColor(0);
                GameEngine.drawClippedRect(this.tabsX + i * 30, this.tabsY, 28, 16);
                Display2.setColor(0xdedfcf);
                GameEngine.drawRectOutline(this.tabsX + i * 30, this.tabsY, 28, 16);
                // The selected tab uses text page 6 only while the last event is 2; otherwise all
                // tabs look alike.
                if (this.selectedTab == i && getLastEvent() == 2) {
                    MainGame.textRenderer.setPageIndex(6);
                } else {
                    MainGame.textRenderer.setPageIndex(0);
                }
                MainGame.textRenderer.drawString(GameEngine.graphics2, this.categoryNames[i], this.tabsX + i * 30 + 1, this.tabsY + 1, 20);
            }

            MainGame.textRenderer.setPageIndex(0);
            drawMenuIcon11(this.panelX + (this.panelWidth >> 1), this.panelY);
            MainGame.textRenderer.drawString(GameEngine.graphics2, "存入", this.panelX + (this.panelWidth >> 1), this.panelY + 13, 3);
            MainGame.textRenderer.drawString(GameEngine.graphics2, "我的背包", this.tabsX - 2, this.tabsY - 16, 20);
            // With no selection (-1), integer division gives row 0 and column -1, and the cursor
            // is skipped below.
            int row_i = this.selectedIndex5 / this.columns;
            int col_i = this.selectedIndex5 % this.columns;
            int itemCount = InventoryBag.bags[this.selectedTab].length;

            // 描述框
            Display2.setColor(0);
            GameEngine.drawClippedRect(this.itemInfoX - 2, this.itemInfoY - 2, this.itemInfoWidth, this.itemInfoHeight);
            Display2.setColor(0x727272);
            GameEngine.drawRectOutline(this.itemInfoX - 2, this.itemInfoY - 2, this.itemInfoWidth, this.itemInfoHeight);

            // 描述
            if (itemCount > 0 && this.selectedIndex5 < itemCount && this.selectedIndex5 >= 0) {
                int item = InventoryBag.getSlot(this.selectedTab, this.selectedIndex5).getInt(1);
                if (item > 0) {
                    int[] itemData = Item.getItemData(item);
                    String text = TextTable.getText(itemData[13]);
                    String itemName = TextTable.getText(itemData[12]);
                    String[] attrString = Item.getItemAttrs(itemData[16]);
                    String str3;
                    if (attrString != null) {
                        QuestManager questManager = (QuestManager) MainGame.hero.getPlayerData();
                        // The bonus text is built from the first attribute string with a fresh
                        // zeroed 24-int array.
                        str3 = questManager.applyBonusText(new int[24], attrString[0], null);
                    } else {
                        str3 = "";
                    }
                    int price = itemData[10];
                    StringBuffer sb = new StringBuffer(itemName);
                    sb.append("：\n");
                    sb.append(str3);
                    sb.append("，");
                    sb.append(text);
                    sb.append("\n\\0出售价格：\\2");
                    sb.append(price);
                    String descText = sb.toString();
                    // Line breaks are computed for the box width less 2 pixels and then drawn from
                    // the box's top-left.
                    short[] pageArr = MainGame.textRenderer.paginate(descText, this.itemInfoWidth - 2);
                    MainGame.textRenderer.drawPages(GameEngine.graphics2, descText, pageArr,
                            this.itemInfoX, this.itemInfoY, 0, -1, 20);
                }
            }

            int currentRows = this.visibleRows;
            int jj = this.columns;
            int yy = this.gridX;
            int zz = this.gridY;
            for (int ii = 0; ii < currentRows; ii++) {
                for (int kk = 0; kk < jj; kk++) {
                    int ww = yy + kk * 22;
                    int ff = zz + ii * 22;
                    setFrameImage(ww, ff);
                    MainGame.textRenderer.setPageIndex(0);
                    // Scrolls so the selected row stays on the bottom visible line: with 4 visible
                    // rows and the cursor on row 6, rows 3 to 6 are shown.
                    int top_row = row_i - currentRows + 1;
                    if (top_row < 0) top_row = 0;
                    int itemIdx = (top_row + ii) * jj + kk;
                    if (itemIdx < itemCount) {
                        PooledArrays itemParams3 = InventoryBag.getSlot(this.selectedTab, itemIdx);
                        int itemId3 = itemParams3.getInt(1);
                        if (itemId3 > 0) {
                            int itemCC = itemParams3.getInt(2);
                            openItemInfo(itemId3, ww + 2, ff + 2);
                            drawNumber(ww + 19, ff + 11, itemCC, 5, 1);
                            if (itemParams3.getInt(3) == 1) {
                                drawMenuIcon109(ww, ff);
                            }
                        }
                    } else {
                        // Cells beyond the item count are marked with an X.
                        MainGame.textRenderer.drawString(GameEngine.graphics2, "X", ww + 4, ff + 2, 20);
                    }
                }
            }
            if (this.selectedIndex5 >= 0) {
                Display2.setColor(0xff0000);
                // This clamp matches the scroll offset above, so the cursor is drawn on the last
                // visible row once the list has scrolled.
                int screenRow = row_i >= currentRows ? currentRows - 1 : row_i;
                drawIcon(col_i * 22 + yy, screenRow * 22 + zz);
            }
            int totalRows2 = itemCount / jj + ((itemCount % jj != 0) ? 1 : 0);
            // The scroll bar appears only when the bag has more rows than fit, for example 40
            // items in 8 columns with 4 visible rows.
            if (totalRows2 > currentRows) {
                drawProgressBar(this.panelX + this.panelWidth - 5 - 3, zz, currentRows * 22 - 4, row_i, currentRows, totalRows2);
            }
            MainGame.needsRepaint = false;
        }
    }

    @Override
    public final void setLastEvent(int val) {
        // Event 1 while in the grid becomes 2, which returns focus to the bag tabs; from the bag
        // tabs it passes 1 on: the switcher's tabs (deposit / withdraw), where back closes.
        if (val == 1) {
            if (this.selectedIndex5 >= 0) {
                val = 2;
            }
        }
        // Every call, including the one from open(), drops the grid selection, so focus always
        // lands back on the tabs.
        this.selectedIndex5 = -1;
        super.setLastEvent(val);
    }
}
