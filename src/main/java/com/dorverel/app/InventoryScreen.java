/*
 * Inventory screen with a six-stat panel, a bar of equipped items, five bag tabs and a scrolling
 * item grid. layout derives every rectangle from the panel size, and draw paints from those
 * rectangles and the selection. handleEvent moves the cursor on key events and runs item commands
 * when the popup menu answers. selectedItemIdx of -1 means the focus is on the tabs rather than
 * the bag. setLastEvent clears the selection whenever the screen changes state.
 */
package com.dorverel.app;

import com.dorverel.engine.Display2;
import com.dorverel.engine.GameEngine;
import com.dorverel.engine.PooledArrays;
import com.dorverel.engine.TextRenderer;

public final class InventoryScreen extends MainMenuPanel
{

    private static String[] tabNames = {
        "装备", "材料", "药品", "任务", "其他"
    };
    private static String[] statNames = {
        "攻击", "防御", "闪避", "命中", "暴击", "掉率"
    };
    private static String[] altTabNames = {
        "装备", "材料", "药品", "其他", "宝物"
    };
    private static String[] altStatNames = {
        "攻击", "防御", "闪避", "命中", "暴击", "韧性"
    };
    /**
     * Current tab (0 to 4); it picks both the bag and the popup menu used for items.
     */
    private int selectedTab;
    /**
     * Index into the selected bag. It is -1 while focus is on the tab bar and may point past the
     * last item into an empty padding cell.
     */
    private int selectedItemIdx;
    /**
     * Index into bag 0 for each body slot, taken from the hero's stats when the screen opens;
     * negative means the slot is empty.
     */
    private int[] bodyEquipIndices;
    private int bodyEquipSlotCount;
    private int equipGridWidth;
    private int equipGridHeight;
    private int equipGridX;
    private int equipGridY;
    private int equipGridRowCount;
    private int equipGridColCount;
    private int bodyEquipBarWidth;
    private int equipCellSize;
    private int bodyEquipBarX;
    private int bodyEquipBarY;
    private int tabBarWidth;
    private int tabBarHeight;
    private int tabBarX;
    private int tabBarY;
    private int bagGridWidth;
    private int bagGridHeight;
    private int bagGridX;
    private int bagGridY;
    private int bagGridRows;
    private int bagGridCols;
    private int contentWidth;
    private int statFrameX;
    private int statFrameY;
    private int statFrameWidth;
    private int statFrameHeight;
    private String[] shownStatNames;
    private String[] shownTabNames;

    public InventoryScreen()
    {
        shownStatNames = null;
        shownTabNames = null;
    }

    // Shows the name of the selected bag item next to its cell
    private void showItemTooltip()
    {
        int itemId = InventoryBag.getSlot(selectedTab, selectedItemIdx).getInt(1);
        if(itemId > 0)
        {
            String s = TextTable.getText(Item.getItemData(itemId)[12]);
            int cols = bagGridCols;
            int rows = bagGridRows;
            int col = selectedItemIdx % cols;
            int row = selectedItemIdx / cols;
            int halfCols = cols >> 1;
            int halfRows = rows >> 1;
            // Rows past the visible area are clamped to the last visible row, which matches how
            // draw scrolls the grid.
            int offsetY = row >= bagGridRows ? (bagGridRows - 1) * 22 : row * 22;
            int cellX = bagGridX + selectedItemIdx % bagGridCols * 22;
            int cellY = offsetY + bagGridY;
            MainGame.textRenderer.measure(s);
            int textWidth = TextRenderer.getTextWidth();
            int tipY;
            int tipX;
            int anchor;
            if(col < halfCols)
            {
                tipX = cellX + 18 + 3 + 2;
                if(row < halfRows)
                {
                    tipY = cellY + 9;
                    anchor = 20;
                } else
                {
                    tipY = cellY - 9;
                    anchor = 20;
                }
            } else
            {
                tipY = row < halfRows ? cellY + 9 : cellY - 9;
                tipX = cellX - 3;
                anchor = 24;
            }
            MainGame.showMessage(s, 2000);
            MainGame.layoutHint(tipX, tipY, textWidth + 2, anchor);
        } else
        {
            MainGame.hideHint();
        }
    }

    /**
     * Only tab 0 holds equipment, so other tabs never change the stat preview.
     */
    private void previewEquipment(int i)
    {
        if(selectedTab == 0)
        {
            super.applyServerData(InventoryBag.getSlot(0, i));
        }
    }

    @Override
    public final void open()
    {
        super.open();
        loadStats();
        selectedTab = 0;
        selectedItemIdx = -1;
        bodyEquipIndices = MainGame.hero.getStats().equipIds;
        bodyEquipSlotCount = bodyEquipIndices.length;
        layout(1);
        shownStatNames = statNames;
        shownTabNames = tabNames;
    }

    @Override
    public final void layout(int j)
    {
        super.layout(j);
        equipGridWidth = panelWidth - 20;
        equipGridColCount = equipGridWidth / 90;
        int spare = equipGridWidth % 90;
        if(equipGridColCount < 6)
        {
            // Ceiling division: 6 stats in 4 columns need 2 rows.
            equipGridRowCount = 6 / equipGridColCount + (6 % equipGridColCount != 0 ? 1 : 0);
        } else
        {
            equipGridRowCount = 1;
        }
        equipGridHeight = equipGridRowCount * 19 - 4;
        equipGridX = (spare >> 1) + (panelX + 8 + 2);
        equipGridY = panelY + 31;
        bodyEquipBarWidth = MainGame.hero.getStats().equipIds.length * 26 - 8;
        equipCellSize = 18;
        bodyEquipBarX = panelX + (panelWidth - bodyEquipBarWidth >> 1);
        bodyEquipBarY = equipGridY + equipGridHeight + 10;
        tabBarX = panelX + 8 + 2;
        tabBarY = bodyEquipBarY + equipCellSize + 10;
        tabBarWidth = 182;
        tabBarHeight = 18;
        bagGridX = panelX + 8 + 2;
        bagGridY = tabBarY + tabBarHeight + 8;
        bagGridHeight = panelHeight - (bagGridY - panelY) - 30;
        bagGridWidth = panelWidth - 20;
        // Bag cells are 18 pixels on a 22-pixel stride, so leftover space counts as one more cell
        // only if at least 18 pixels remain. For example, a height of 100 gives 4 rows and 106
        // gives 5.
        bagGridRows = bagGridHeight / 22 + bagGridHeight % 22 / 18;
        bagGridCols = bagGridWidth / 22 + bagGridWidth % 22 / 18;
        contentWidth = panelWidth - 16;
        statFrameX = panelX + 8 + 2 - 2;
        statFrameY = equipGridY - 2;
        statFrameWidth = equipGridWidth + 4;
        statFrameHeight = equipGridHeight + 4;
    }

    @Override
    public final boolean handleEvent(Event event)
    {
        int params[] = event.getParams();
        switch(event.getType())
        {
        case 2:
        {
            int keys = params[1];
            int itemCount = InventoryBag.bags[selectedTab].length;
            int cols = bagGridCols;
            // Rows needed for the bag, padded to at least the visible row count so the cursor can
            // reach every visible cell.
            int rowCount = itemCount / bagGridCols + (itemCount % bagGridCols != 0 ? 1 : 0);
            if(rowCount <= bagGridRows)
            {
                rowCount = bagGridRows;
            }
            MainGame.needsRepaint = true;
            // up
            if((keys & 0x102) != 0)
            {
                if(selectedItemIdx >= 0)
                {
                    // Moving up from the top row puts the index back where it was. For example,
                    // with 8 columns, index 3 goes to -5 and back to 3.
                    selectedItemIdx -= cols;
                    if(selectedItemIdx < 0)
                    {
                        selectedItemIdx += cols;
                    }
                    if(selectedItemIdx < itemCount)
                    {
                        previewEquipment(selectedItemIdx);
                        showItemTooltip();
                    }
                }
                break;
            }
            // down
            if((keys & 0x4004) != 0)
            {
                if(selectedItemIdx >= 0)
                {
                    selectedItemIdx += cols;
                    // Down stops at the last cell of the padded grid, which may be empty.
                    if(selectedItemIdx > cols * rowCount - 1)
                    {
                        selectedItemIdx -= cols;
                    }
                    if(selectedItemIdx < itemCount)
                    {
                        previewEquipment(selectedItemIdx);
                        showItemTooltip();
                    }
                }
                break;
            }
            // left: previous item, or previous tab while no item is selected
            if((keys & 0x408) != 0)
            {
                if(selectedItemIdx >= 0)
                {
                    selectedItemIdx--;
                    if(selectedItemIdx < 0)
                    {
                        selectedItemIdx = 0;
                    }
                    if(selectedItemIdx < itemCount)
                    {
                        previewEquipment(selectedItemIdx);
                        showItemTooltip();
                    }
                    break;
                }
                // With no item selected, left and right cycle the tabs. For example, (0 - 1 + 5) %
                // 5 = 4 wraps from the first tab to the last.
                selectedTab = ((selectedTab - 1) + 5) % 5;
                break;
            }
            // right: next item, or next tab while no item is selected
            if((keys & 0x1010) != 0)
            {
                if(selectedItemIdx >= 0)
                {
                    selectedItemIdx++;
                    if(selectedItemIdx > cols * rowCount - 1)
                    {
                        selectedItemIdx = cols * rowCount - 1;
                    }
                    if(selectedItemIdx < itemCount)
                    {
                        previewEquipment(selectedItemIdx);
                        showItemTooltip();
                    }
                    break;
                }
                selectedTab = (selectedTab + 1 + 5) % 5;
                break;
            }
            // confirm: enter the bag, or open the action menu of the selected item
            if((keys & 0x40820) != 0)
            {
                // The first confirm only moves focus from the tab bar to cell 0 of the bag.
                if(selectedItemIdx < 0)
                {
                    selectedItemIdx = 0;
                    if(selectedTab == 0)
                    {
                        previewEquipment(selectedItemIdx);
                    }
                    showItemTooltip();
                    break;
                }
                if(selectedItemIdx < itemCount)
                {
                    PooledArrays slot = InventoryBag.getSlot(selectedTab, selectedItemIdx);
                    int itemId = slot.getInt(1);
                    int menuId;
                    if(itemId > 0)
                    {
                        MainGame.hideHint();
                        // Each tab opens its own popup menu. Equipment uses menu 40 or 47
                        // depending on slot field 3, and item 2015 on tab 4 gets menu 84. Empty
                        // slots open nothing.
                        switch(selectedTab)
                        {
                        case 0:
                            if(slot.getInt(3) == 0)
                            {
                                menuId = 40;
                                break;
                            }
                            menuId = 47;
                            break;
                        case 1:
                            menuId = 208;
                            break;
                        case 2:
                            menuId = 30;
                            break;
                        case 3:
                            menuId = 56;
                            break;
                        case 4:
                            if(itemId != 2015)
                            {
                                menuId = 56;
                                break;
                            }
                            menuId = 84;
                            break;
                        default:
                            menuId = -1;
                            break;
                        }
                    } else
                    {
                        menuId = -1;
                    }
                    if(menuId > 0)
                    {
                        MainGame.openPopupMenu(menuId, MainGame.screenSwitcher.getPriority());
                    }
                }
            }
            break;
        }

        // Replies from the popup menus, identified by command number, all act on the currently
        // selected slot.
        case 3:
        {
            MainGame.needsRepaint = true;
            int command = params[0];
            if(command == 113)
            {
                int itemId = InventoryBag.getSlot(selectedTab, selectedItemIdx).getInt(1);
                MainGame.hotkeys.setFrameImage(itemId, 1);
                break;
            }
            if(command == 109)
            {
                if(selectedTab == 2)
                {
                    MainGame.hero.useMedicine(selectedItemIdx);
                } else
                if(selectedTab == 4)
                {
                    HeroPlayer.useRecoveryItem(selectedItemIdx);
                }
                showItemTooltip();
                break;
            }
            if(command == 111)
            {
                MainGame.hero.equipItem(selectedItemIdx);
                loadStats();
                break;
            }
            if(command == 112)
            {
                MainGame.hero.unequipItem(selectedItemIdx);
                loadStats();
                break;
            }
            if(command == 119)
            {
                PooledArrays slot = InventoryBag.getSlot(selectedTab, selectedItemIdx);
                // Opens the quantity selector with the slot's amount as the limit and 110 as its
                // reply command, which the branch below handles.
                MainGame.openQuantitySelector("-丢弃-", TextTable.getText(Item.getItemData(slot.getInt(1))[12]), -1, slot.getInt(2), 110, MainGame.screenSwitcher.getPriority());
                break;
            }
            // Drops the chosen amount and reports it to the task system with mode 2. Items on tab
            // 3 cannot be dropped and show a centred message instead. The preview and tooltip are
            // refreshed either way.
            if(command == 110)
            {
                if(selectedTab != 3)
                {
                    int amount = params[1];
                    int itemId = InventoryBag.getSlot(selectedTab, selectedItemIdx).getInt(1);
                    InventoryBag.removeItemFromBag(selectedTab, amount, selectedItemIdx);
                    TaskManager.advanceTask(itemId, amount, 2);
                } else
                {
                    MainGame.showMessage("任务物品无法丢弃！", 1000);
                    MainGame.showCenterHint(MainGame.getScreenWidth() >> 1, MainGame.getScreenHeight() >> 1);
                }
                previewEquipment(selectedItemIdx);
                showItemTooltip();
                break;
            }
            if(command == 115)
            {
                PooledArrays slot = InventoryBag.getSlot(selectedTab, selectedItemIdx);
                MainGame.effectLayer.loadInfo(slot);
            }
            break;
        }

        default:
            break;
        }
        return true;
    }

    @Override
    public final void draw()
    {
        // Paints only while status 16 is set, and clears needsRepaint when done.
        if(hasStatus(16))
        {
            super.draw();
            Display2.setColor(0);
            GameEngine.drawClippedRect(statFrameX, statFrameY, statFrameWidth, statFrameHeight);
            Display2.setColor(7500402);
            GameEngine.drawRectOutline(statFrameX, statFrameY, statFrameWidth, statFrameHeight);
            for(int i = 0; i < 6; i++)
            {
                MainGame.textRenderer.setPageIndex(6);
                MainGame.textRenderer.drawString(GameEngine.graphics2, shownStatNames[i], equipGridX + i % equipGridColCount * 90, equipGridY + i / equipGridColCount * 19, 20);
                // A value of -1 or 1 in baseStats selects a text page and paints frame 91 or 90
                // beside the number; 0 uses page 0 and paints no frame.
                switch(baseStats[i + 4])
                {
                case -1:
                    MainGame.textRenderer.setPageIndex(1);
                    fontPainter.paintFrame(GameEngine.graphics2, 91, equipGridX + 38 + 40 + i % equipGridColCount * 90, equipGridY + 3 + i / equipGridColCount * 19, 0);
                    break;

                case 0:
                    MainGame.textRenderer.setPageIndex(0);
                    break;

                case 1:
                    MainGame.textRenderer.setPageIndex(2);
                    fontPainter.paintFrame(GameEngine.graphics2, 90, equipGridX + 38 + 40 + i % equipGridColCount * 90, equipGridY + 3 + i / equipGridColCount * 19, 0);
                    break;

                default:
                    break;
                }
                MainGame.textRenderer.drawString(GameEngine.graphics2, "" + currentStats[i + 4], equipGridX + 38 + i % equipGridColCount * 90, equipGridY + i / equipGridColCount * 19, 20);
            }

            Display2.setColor(0xffffff);
            for(int j = 0; j < bodyEquipSlotCount; j++)
            {
                setFrameImage(bodyEquipBarX + j * 26, bodyEquipBarY);
                // A negative entry marks an empty body slot, which is left blank.
                if(bodyEquipIndices[j] >= 0)
                {
                    openItemInfo(InventoryBag.getSlot(0, bodyEquipIndices[j]).getInt(1), bodyEquipBarX + j * 26 + 2, bodyEquipBarY + 2);
                }
                if(selectedIndex == j)
                {
                    Display2.setColor(0xfff222);
                    GameEngine.drawRectOutline(bodyEquipBarX + j * 26, bodyEquipBarY, 19, 19);
                }
            }

            Display2.setColor(0xffffff);

            for(int j = 0; j < 5; j++)
            {
                Display2.setColor(0);
                GameEngine.drawClippedRect(tabBarX + j * 37, tabBarY, 34, 18);
                Display2.setColor(0xdedfcf);
                GameEngine.drawRectOutline(tabBarX + j * 37, tabBarY, 34, 18);
                // The selected tab is highlighted only while the last event is 2.
                if(selectedTab == j && getLastEvent() == 2)
                {
                    MainGame.textRenderer.setPageIndex(6);
                } else
                {
                    MainGame.textRenderer.setPageIndex(3);
                }
                MainGame.textRenderer.drawString(GameEngine.graphics2, shownTabNames[j], tabBarX + j * 37 + 1, tabBarY + 1, 20);
            }

            // When nothing is selected, -1 / cols truncates to 0, so the grid shows from the first
            // row.
            int selectedRow = selectedItemIdx / bagGridCols;
            int itemCount = InventoryBag.bags[selectedTab].length;
            int rows = bagGridRows;
            int cols = bagGridCols;
            int gridX = bagGridX;
            int gridY = bagGridY;
            for(int row = 0; row < rows; row++)
            {
                for(int col = 0; col < cols; col++)
                {
                    int cellX = gridX + col * 22;
                    int cellY = gridY + row * 22;
                    setFrameImage(cellX, cellY);
                    MainGame.textRenderer.setPageIndex(0);
                    // first visible row keeps the selected row on screen
                    int firstRow = selectedRow - rows + 1;
                    if(firstRow < 0)
                    {
                        firstRow = 0;
                    }
                    int index = (firstRow + row) * cols + col;
                    if(index < itemCount)
                    {
                        PooledArrays slot = InventoryBag.getSlot(selectedTab, index);
                        int itemId = slot.getInt(1);
                        if(itemId > 0)
                        {
                            int amount = slot.getInt(2);
                            openItemInfo(itemId, cellX + 2, cellY + 2);
                            if(selectedTab != 0)
                            {
                                drawNumber(cellX + 19, cellY + 11, amount, 5, 1);
                            } else
                            if(slot.getInt(3) == 1)
                            {
                                drawMenuIcon109(cellX, cellY);
                            }
                        }
                    } else
                    if(fontPainter != null)
                    {
                        fontPainter.paintFrameAt(19, cellX + 4, cellY + 2);
                    } else
                    {
                        TextRenderer renderer = MainGame.textRenderer;
                        javax.microedition.canvas.CanvasGraphics graphics = GameEngine.graphics2;
                        cellX += 4;
                        cellY += 2;
                        renderer.drawString(graphics, "X", cellX, cellY, 20);
                    }
                }
            }

            if(selectedItemIdx >= 0)
            {
                Display2.setColor(0xff0000);
                // Uses the same row clamp as the scroll, so the cursor frame stays on the visible
                // grid.
                int offsetY = selectedRow >= rows ? (rows - 1) * 22 : selectedRow * 22;
                drawIcon(selectedItemIdx % cols * 22 + gridX, offsetY + gridY);
            }

            int rowCount = itemCount / cols + (itemCount % cols != 0 ? 1 : 0);
            // The scroll bar is drawn only when the bag has more rows than the grid shows.
            if(rowCount > rows)
            {
                drawProgressBar(panelX + panelWidth - 7 - 3, gridY, rows * 22 - 4, selectedRow, rows, rowCount);
            }
            MainGame.needsRepaint = false;
        }
    }

    @Override
    public final void setLastEvent(int i)
    {
        if(getLastEvent() == 2 && selectedItemIdx >= 0)
        {
            if(selectedTab == 0)
            {
                resetSelection();
            }
            i = 2;
        }
        selectedItemIdx = -1;
        super.setLastEvent(i);
        MainGame.hideHint();
    }

}
