/*
 * Shows the stored slots of InventoryBag as a grid of 22-pixel cells, with a text panel below
 * describing the item under the cursor, and lets the player take a chosen quantity out of a slot.
 * open resets the cursor, counts the used slots and runs layout, which works out grid and panel
 * geometry from the panel size and that count. handleEvent moves the cursor on input events and,
 * on select, opens a quantity selector tagged 143. The result event carrying that tag adds the
 * item through InventoryBag.addItem and recounts the slots. draw reads the geometry and cursor
 * fields left by layout and handleEvent.
 */
package com.dorverel.app;


import com.dorverel.engine.GameEngine;
import com.dorverel.engine.PooledArrays;

public final class BagScreen extends MainMenuPanel {
    private int cursorX;        // detail panel X
    private int panelY4;        // detail panel Y
    private int panelWidth5;    // detail panel width
    private int panelHeight4;   // detail panel height
    private int gridX;          // grid origin X
    private int gridY;          // grid origin Y
    private int gridWidth;      // grid total width
    private int gridHeight;     // grid total height
    private int visibleRows;    // visible rows in grid
    private int visibleColumns; // visible columns in grid
    private int totalRows;      // total rows needed for all stored items
    private int itemCount;      // number of stored items
    private int selectedIndex8; // cursor position in grid

    /**
     * itemCount has to be counted before layout runs, because layout derives totalRows from it.
     */
    @Override
    public final void open() {
        super.open();
        super.setLastEvent(2);
        this.selectedIndex8 = 0;
        needsRefresh = true;
        this.itemCount = InventoryBag.countUsedSlots();
        layout(11);
    }

    /**
     * Worked example for a 176x208 panel: availableHeight is 140, availableWidth 152, gridArea 136
     * and rowHeight 54. That gives 2 visible rows (54/22 = 2, remainder 10 is under 18) and 7
     * columns (152/22 = 6, remainder 20 adds 1). The grid is then 154x44, placed at panelX + 11,
     * and the detail panel gets the remaining 92 pixels, starting 4 pixels under the grid.
     */
    @Override
    public final void layout(int mode) {
        super.layout(mode);
        int w = this.panelWidth;
        int h = this.panelHeight;
        int availableHeight = h - 31 - 25 - 12;
        int availableWidth = w - 24;            // 0x18 = 24
        int gridArea = availableHeight - 4;
        int rowHeight = gridArea * 40 / 100;    // 0x28 = 40% for grid portion
        // 22-pixel cells; a remainder of at least 18 pixels still counts as one more cell
        this.visibleRows = rowHeight / 22 + (rowHeight % 22) / 18;
        int colWidth = availableWidth / 22;
        this.visibleColumns = colWidth + (availableWidth % 22) / 18;
        // Rounds up: 14 items in 7 columns give 2 rows and 15 give 3. visibleColumns must be
        // nonzero here, which needs availableWidth of at least 18 pixels.
        this.totalRows = this.itemCount / this.visibleColumns
                + (this.itemCount % this.visibleColumns != 0 ? 1 : 0);
        // The -4 and +4 cancel, so the grid spans exactly 22 pixels per column and per row.
        this.gridWidth = this.visibleColumns * 22 - 4 + 4;
        this.gridHeight = this.visibleRows * 22 - 4 + 4;
        this.gridX = this.panelX + (this.panelWidth - this.gridWidth >> 1);
        int itemInfoHeight = gridArea - this.gridHeight;
        int itemInfoTop = (this.panelY + 31) + 12;
        // The bracketed term always works out to zero, because itemInfoHeight already takes all of
        // gridArea beyond the grid. The grid therefore starts 43 pixels below panelY.
        this.gridY = (availableHeight - this.gridHeight - 4 - itemInfoHeight >> 1) + itemInfoTop;
        this.panelWidth5 = this.gridWidth;
        this.panelHeight4 = itemInfoHeight;
        this.cursorX = this.gridX;
        this.panelY4 = this.gridY + this.gridHeight + 4;
    }

    /**
     * Always returns true. Input events carry the key bits in eventArgs[1]; result events carry
     * the selector tag in eventArgs[0] and the chosen amount in eventArgs[1].
     */
    @Override
    public final boolean handleEvent(Event event) {
        int[] eventArgs = event.getParams();
        switch (event.getType()) {
            default:
                break;
            case 2: { // event 2 = input: cursor/key navigation
                int keys = eventArgs[1]; // keyCode
                int cols = this.visibleColumns;
                // The cursor may roam the whole visible grid even when it holds fewer items, so it
                // can rest on empty cells, which select ignores.
                int rows = this.totalRows > this.visibleRows ? this.totalRows : this.visibleRows;
                if ((keys & 0x102) != 0) { // up
                    if (this.selectedIndex8 >= 0) {
                        // Up and down step a whole row and undo the step if it leaves the grid.
                        // With 7 columns and 2 rows, index 9 moved down becomes 16, beyond the
                        // last cell 13, so it returns to 9.
                        this.selectedIndex8 -= cols;
                        if (this.selectedIndex8 < 0) {
                            this.selectedIndex8 += cols;
                        }
                    }
                } else if ((keys & 0x4004) != 0) { // down
                    if (this.selectedIndex8 >= 0) {
                        this.selectedIndex8 += cols;
                        if (this.selectedIndex8 > cols * rows - 1) {
                            this.selectedIndex8 -= cols;
                        }
                    }
                } else if ((keys & 0x408) != 0) { // left
                    if (this.selectedIndex8 >= 0) {
                        // Left and right step by one index, so they cross row ends; left clamps at
                        // 0 and right at the last cell, cols*rows-1.
                        this.selectedIndex8--;
                        if (this.selectedIndex8 < 0) {
                            this.selectedIndex8 = 0;
                        }
                    }
                } else if ((keys & 0x1010) != 0) { // right
                    if (this.selectedIndex8 >= 0) {
                        this.selectedIndex8++;
                        if (this.selectedIndex8 > cols * rows - 1) {
                            this.selectedIndex8 = cols * rows - 1;
                        }
                    }
                } else if ((keys & 0x40820) != 0) { // 0x40820 = select/fire
                    // Only occupied slots open the selector, offering 0 up to the slot's stored
                    // quantity; tag 143 lets case 3 recognise the reply.
                    if (this.selectedIndex8 < this.itemCount) {
                        PooledArrays item = InventoryBag.slots[this.selectedIndex8];
                        int itemId = item.getInt(1);
                        int qty = item.getInt(2);
                        MainGame.openQuantitySelector("-取出-",
                                TextTable.getText(Item.getItemData(itemId)[12]), 0, qty, 143, MainGame.screenSwitcher.getPriority());
                    }
                }
                String debugText = "m_itemIndex = " + this.selectedIndex8;
                break;
            }
            case 3: // event 3 = dialog result: quantity to take out
                // Relies on selectedIndex8 still pointing at the slot chosen when the selector
                // opened.
                if (eventArgs[0] == 143) {
                    int qty2 = eventArgs[1];
                    PooledArrays item2 = InventoryBag.slots[this.selectedIndex8];
                    int itemId2 = item2.getInt(1);
                    String[] item2Strings = item2.getStrings();
                    String attrStr = null;
                    // The slot's third string, when present, carries over as the attribute text of
                    // the new item description.
                    if (item2Strings.length > 2 && item2Strings[2] != null) {
                        attrStr = item2Strings[2];
                    }
                    String results;
                    // The slot update and the task advance happen only when addItem succeeds;
                    // otherwise the message asks the player to check free space.
                    if (InventoryBag.addItem(Item.createDescription(itemId2, qty2, attrStr))) {
                        InventoryBag.setFrameImage(this.selectedIndex8, qty2);
                        TaskManager.advanceTask(itemId2, qty2, 3);
                        results = "成功取出！";
                    } else {
                        results = "取出失败！请检查背包剩余空间！";
                    }
                    // The slot count may have changed, so itemCount and totalRows are refreshed
                    // while visibleColumns stays as layout set it.
                    this.itemCount = InventoryBag.countUsedSlots();
                    this.totalRows = this.itemCount / this.visibleColumns
                            + (this.itemCount % this.visibleColumns != 0 ? 1 : 0);
                    MainGame.showMessage(results, 1000);
                    MainGame.showCenterHint(MainGame.getScreenWidth() >> 1, MainGame.getScreenHeight() >> 1);
                }
                break;
        }
        return true;
    }

    @Override
    public final void applyViewDef() {
        super.applyViewDef();
    }

    /**
     * Draws nothing until status 16 is set. Drawing order: title, list caption, detail box,
     * description text, grid cells, red cursor, then a scroll bar when more rows exist than are
     * visible.
     */
    @Override
    public final void draw() {
        if (!super.hasStatus(16)) {
            return;
        }
        super.draw();
        int cols = this.visibleColumns;
        int itemIdx = this.selectedIndex8;
        int selRow = itemIdx / cols;
        int selCol = itemIdx % cols;
        GameEngine.setColor(7500402);
        int itemCount = this.itemCount;
        MainGame.textRenderer.setPageIndex(0);
        { int _title_cx = this.panelX + (this.panelWidth >> 1);
        drawMenuIcon11(_title_cx, this.panelY);
        MainGame.textRenderer.drawString(GameEngine.graphics2, "取出", _title_cx, this.panelY + 13, 3); }
        MainGame.textRenderer.drawString(GameEngine.graphics2, "道具列表", this.gridX - 2, this.gridY - 16, 20); // 0x14 = 20 = TOP|LEFT
        GameEngine.setColor(0);
        GameEngine.drawClippedRect(this.cursorX - 2, this.panelY4 - 2, this.panelWidth5, this.panelHeight4);
        GameEngine.setColor(7500402);
        GameEngine.drawRectOutline(this.cursorX - 2, this.panelY4 - 2, this.panelWidth5, this.panelHeight4);
        // Text is built only when the cursor is on an occupied slot with a positive item id;
        // otherwise the box stays blank.
        if (this.itemCount > 0 && itemIdx < this.itemCount && itemIdx >= 0) {
            int selItemId = InventoryBag.slots[itemIdx].getInt(1);
            int[] selItemData = Item.getItemData(selItemId);
            String descStr = "";
            String[] itemAttrStrings = null;
            if (selItemData != null) {
                itemAttrStrings = Item.getItemAttrs(selItemData[16]);
            }
            if (itemAttrStrings != null) {
                QuestManager qm = (QuestManager)MainGame.hero.getPlayerData();
                descStr = qm.applyBonusText(new int[24], itemAttrStrings[0], null);
            }
            if (selItemId > 0) {
                String elementName = TextTable.getText(selItemData[13]);
                String itemName = TextTable.getText(selItemData[12]);
                int itemLevelReq = selItemData[4];
                // A level requirement of zero or less is shown as 1.
                if (itemLevelReq <= 0) {
                    itemLevelReq = 1;
                }
                String jobName;
                // Field 5 is matched exactly, and any value not listed falls to the default name.
                switch (selItemData[5]) {
                    case 0x0000: jobName = "初心者"; break;
                    case 0x0001: jobName = "战士"; break;
                    case 0x0002: jobName = "法师"; break;
                    case 0x0005: jobName = "怒战士"; break;
                    case 0x0009: jobName = "狂战士"; break;
                    case 0x0011: jobName = "冰魔剑士"; break;
                    case 0x0021: jobName = "火魔勇士"; break;
                    case 0x0041: jobName = "混沌骑士"; break;
                    case 0x0081: jobName = "狂魔斗士"; break;
                    case 0x0101: jobName = "狂战士"; break;
                    case 0x0201: jobName = "魔战士"; break;
                    case 0x0402: jobName = "寒冰魔导"; break;
                    case 0x0802: jobName = "火焰魔导"; break;
                    default: jobName = "任意"; break;
                }
                int itemPrice = selItemData[11]; // value/price at field 11
                StringBuffer sb = new StringBuffer(itemName);
                sb.append("：\n");
                sb.append("等级：" + itemLevelReq + "，职业：" + jobName);
                sb.append("\n");
                sb.append(descStr);
                sb.append("，");
                sb.append(elementName);
                sb.append("\n\\0价格：\\2");
                sb.append(itemPrice);
                // Text is paginated to the detail panel's width less 2 pixels, then drawn from the
                // panel's top-left corner.
                short[] tokens = MainGame.textRenderer.paginate(sb.toString(), panelWidth5 - 2);
                MainGame.textRenderer.drawPages(GameEngine.graphics2, sb.toString(), tokens,
                        cursorX, panelY4, 0, -1, 0x14);
            }
        }
        {
            int visRows = this.visibleRows;
            int cellBaseX = this.gridX;
            int cellBaseY = this.gridY;
            for (int r = 0; r < visRows; r++) {
                for (int c = 0; c < cols; c++) {
                    int cellX = c * 22 + cellBaseX;
                    int cellY = r * 22 + cellBaseY;
                    setFrameImage(cellX, cellY);
                    MainGame.textRenderer.setPageIndex(0);
                    // scroll so that the selected row stays on screen
                    int scrollRow = selRow - visRows + 1;
                    if (scrollRow < 0) {
                        scrollRow = 0;
                    }
                    int gridItemIdx = (scrollRow + r) * cols + c;
                    // Cells past the last stored slot keep only their frame.
                    if (gridItemIdx >= itemCount) {
                        continue;
                    }
                    PooledArrays gridItem = InventoryBag.slots[gridItemIdx];
                    int gridItemId = gridItem.getInt(1);
                    int gridItemQty = gridItem.getInt(2);
                    openItemInfo(gridItemId, cellX + 2, cellY + 2); // 2 = cell inset offset
                    if (gridItemId > 0) {
                        drawNumber(cellX + 19, cellY + 11, gridItemQty, 5, 1); // quantity at the cell's right side
                    }
                }
            }
            if (itemIdx >= 0) {
                GameEngine.setColor(0xFF0000); // red selection highlight
                int selPixelX = cellBaseX + selCol * 22;
                int selPixelY;
                // Matches the scroll rule above: once the cursor row is past the visible rows, it
                // is drawn on the last visible row.
                if (selRow >= visRows) {
                    selPixelY = (visRows - 1) * 22 + cellBaseY;
                } else {
                    selPixelY = selRow * 22 + cellBaseY;
                }
                drawIcon(selPixelX, selPixelY);
            }
            int gridTotalRows = this.totalRows;
            if (gridTotalRows > visRows) {
                // The bar sits 8 pixels in from the panel's right edge and spans the grid height.
                // selRow, visRows and gridTotalRows place its thumb.
                drawProgressBar(this.panelX + this.panelWidth - 5 - 3, cellBaseY,
                        visRows * 0x16 - 4, selRow, visRows, gridTotalRows);
            }
        }
        MainGame.needsRepaint = false;
    }
}
