/*
 * Shows a grid of craftable items taken from the recipe rows of the Translation loaded for
 * MainMenuPanel.currentPage, a preview of the selected item beneath it, and, in confirming mode,
 * the selected recipe's ingredients with owned and required counts. Each recipe row holds the item
 * id at 0, a gold cost at 1, a success percentage at 2 and four ingredient id/quantity pairs from
 * index 3. open loads the rows and runs layout before loadSelectedItem, whose cached text, level,
 * job and stat fields draw reads. A first confirm key enters confirming mode, a second opens popup
 * menu 95, and a type 3 event carrying 118 crafts the selected row. setLastEvent and applyViewDef
 * work with ScreenSwitcher to leave confirming mode or close the panel.
 */
package com.dorverel.app;

import com.dorverel.engine.Display2;
import com.dorverel.engine.GameEngine;

public final class SynthesisScreen extends MainMenuPanel {
    /**
     * Set by markExit and cleared by applyViewDef; while set, a confirm key in confirming mode
     * calls setLastEvent(1) instead of opening the popup.
     */
    private static boolean    exitRequested;
    /**
     * Static, and recomputed on every open from whether screenId appears in
     * hiddenShopIds.
     */
    private static boolean    hiddenShop;
    /**
     * Page values marking a hidden shop; the flag derived from them picks the info text and popup
     * title and is passed to Translation.craft.
     */
    private static int[]      hiddenShopIds = { 5, 6, 7, 8 };
    private int        previewTopX;
    private int        previewTopY;
    private int        previewPanelW;
    private int        previewPanelH;
    private int        gridLeftX;
    private int        gridTopY;
    private int        gridWidth;
    private int        gridHeight;
    private int        gridRows;
    private int        gridCols;
    private int        gridPageCount;
    private int        ingredientListX;
    private int        ingredientListY;
    private int        ingredientListWidth;
    private int        ingredientListHeight;
    /**
     * Number of ingredient rows shown in confirming mode: layout caps it at 4, and the first
     * confirm recomputes it capped at the recipe's ingredient count.
     */
    private int        previewPageCount;
    /**
     * Index of the highlighted ingredient, kept between 0 and ingredientCount - 1 by the up and
     * down keys.
     */
    private int        ingredientCursor;
    private boolean    confirming;
    private int        ingredientCount;
    private int[][]    recipeRows;
    private int        recipeCount;
    /**
     * Grid cursor into recipeRows; navigation bounds it by the grid area, not recipeCount, so it
     * can point past the last recipe and readers compare it with recipeCount or recipeRows.length.
     */
    private int        selectedIndex2;
    private int        requiredLevel;
    private int        typeCode;
    /**
     * Filled on the first confirm with {ingredient id, required, available} for each of the four
     * pairs.
     */
    private int[][]    ingredientSlots = new int[4][];
    private String     description = "";
    private String     itemName = "";
    private String     typeName = "";
    private String     jobName = "";
    private String     attributeName = "";
    private String     rankName = "";
    /**
     * 24 slots filled from the item's attribute text by applyBonusText; draw names only the first
     * 12.
     */
    private int[]      statValues = null;
    private short[]    descriptionLines = null;
    /**
     * These two pick text page 8 instead of 0 for the level and job values in the preview.
     */
    private boolean    levelMet = false;
    private boolean    jobMet = false;

    @Override
    public final void layout(final int screenW) {
        super.layout(screenW);
        // A 31 px top band and a 30 px bottom band come off the panel height, and 24 px off the
        // width.
        final int contentH = this.panelHeight - 31 - 30;
        final int contentW = this.panelWidth - 24;
        final int availH = contentH - 2;
        // The grid gets 40% of the usable height, rounded down: availH 237 gives 94.
        final int topSplit = availH * 40 / 100;
        // Cells are 22 px, and a leftover of at least 18 px adds one more cell: 94 / 22 = 4 with 6
        // left gives 4 rows, and a 176 px width gives 8 columns.
        this.gridRows = topSplit / 22 + (topSplit % 22 / 18);
        this.gridCols = contentW / 22 + (contentW % 22 / 18);
        // Ceiling of recipeCount / gridCols, so layout must run after recipeCount is set: 20
        // recipes in 8 columns give 3 rows.
        this.gridPageCount = this.recipeCount / this.gridCols + ((this.recipeCount % this.gridCols != 0) ? 1 : 0);
        // The -4 and +4 cancel, so the grid is exactly gridCols * 22 px wide.
        this.gridWidth = this.gridCols * 22 - 4 + 4;
        this.gridHeight = this.gridRows * 22 - 4 + 4;
        // Shift binds looser than subtraction, so this centres the grid: panel 200 and grid 176
        // give an offset of 12.
        this.gridLeftX = this.panelX + (this.panelWidth - this.gridWidth >> 1);
        final int bottomH = availH - this.gridHeight;
        final int topStartY = this.panelY + 31;
        // Because bottomH is availH - gridHeight and availH is contentH - 2, the shifted term is
        // zero and the grid starts at panelY + 31.
        this.gridTopY = (contentH - this.gridHeight - 2 - bottomH >> 1) + topStartY;
        this.previewPanelW = this.gridWidth;
        // The preview takes the height the grid leaves, placed 2 px below it.
        this.previewPanelH = bottomH;
        this.previewTopX = this.gridLeftX;
        this.previewTopY = this.gridTopY + this.gridHeight + 2;
        // Height left for ingredient rows after the two bands and further 16, 20 and 12 px;
        // panelHeight 300 leaves 191.
        final int ingredientSpace = this.panelHeight - 31 - 30 - 16 - 20 - 12;
        // Same 22/18 rule: 191 gives 8 rows, then capped at 4 below.
        this.previewPageCount = ingredientSpace / 22 + ingredientSpace % 22 / 18;
        if (this.previewPageCount > 4) {
            this.previewPageCount = 4;
        }
        this.ingredientListWidth = this.gridWidth;
        this.ingredientListHeight = this.previewPageCount * 22 - 4 + 4;
        this.ingredientListX = this.gridLeftX;
        final int ingredientStartY = this.panelY + 31 + 16 + 12;
        // Centres the list in that space: (191 - 88) >> 1 = 51 px below panelY + 59.
        this.ingredientListY = (ingredientSpace - this.ingredientListHeight >> 1) + ingredientStartY;
    }

    @Override
    public final void applyViewDef() {
        // Clears confirming, needsRefresh and the shared exit flag so the panel starts in grid
        // mode next time; ScreenSwitcher calls this on close and before switching away.
        super.applyViewDef();
        this.needsRefresh = false;
        this.confirming = false;
        SynthesisScreen.exitRequested = false;
    }

    @Override
    public final void open() {
        int i = 0;
        super.open();
        // Goes through super so the override's confirming and needsRefresh handling is skipped
        // while the last event is set to 2.
        super.setLastEvent(2);
        this.selectedIndex2 = 0;
        final Translation shop = Translation.load(MainMenuPanel.currentPage);
        SynthesisScreen.hiddenShop = false;
        for (int len = SynthesisScreen.hiddenShopIds.length; i < len; ++i) {
            if (MainMenuPanel.currentPage == SynthesisScreen.hiddenShopIds[i]) {
                SynthesisScreen.hiddenShop = true;
                break;
            }
        }
        if (SynthesisScreen.hiddenShop) {
            this.setInfoText("\u9690\u85cf\u5546\u5e97");
        }
        else {
            this.setInfoText("\u5408\u6210");
        }
        this.recipeRows = shop.getEntries();
        this.recipeCount = this.recipeRows.length;
        // layout needs recipeCount and must precede loadSelectedItem, which paginates the
        // description to previewPanelW - 2.
        this.layout(8);
        this.loadSelectedItem();
        this.refreshSelection();
    }

    @Override
    public final boolean handleEvent(final Event event) {
        final int[] args = event.getParams();
        switch (event.getType()) {
            case 2: {
                MainGame.needsRepaint = true;
                final int keyState = args[1];
                final int cols = this.gridCols;
                // The selectable area spans at least the visible grid rows: 20 recipes, 8 columns
                // and 4 rows give gridPageCount 3 and pages 4, so the cursor can reach 31 while
                // recipes end at 19.
                final int pages = (this.gridPageCount > this.gridRows) ? this.gridPageCount : this.gridRows;
                // Up moves one row back and is undone if it goes negative: with 8 columns, 5
                // becomes -3 and returns to 5. In confirming mode it moves the ingredient cursor
                // instead, stopping at 0.
                if ((keyState & 0x102) != 0x0) {
                    if (!this.confirming) {
                        if (this.selectedIndex2 >= 0) {
                            this.selectedIndex2 -= cols;
                            if (this.selectedIndex2 < 0) {
                                this.selectedIndex2 += cols;
                            }
                        }
                        // Both helpers return early when the cursor is past recipeRows, leaving
                        // the previous item's data in place.
                        this.refreshSelection();
                        this.loadSelectedItem();
                    }
                    else if (this.ingredientCursor > 0) {
                        --this.ingredientCursor;
                    }
                }
                else if ((keyState & 0x4004) != 0x0) {
                    if (!this.confirming) {
                        if (this.selectedIndex2 >= 0) {
                            this.selectedIndex2 += cols;
                            if (this.selectedIndex2 > pages * cols - 1) {
                                this.selectedIndex2 -= cols;
                            }
                        }
                        this.refreshSelection();
                        this.loadSelectedItem();
                    }
                    else if (this.ingredientCursor < this.ingredientCount - 1) {
                        ++this.ingredientCursor;
                    }
                }
                else if ((keyState & 0x408) != 0x0) {
                    if (!this.confirming) {
                        if (this.selectedIndex2 >= 0) {
                            --this.selectedIndex2;
                            if (this.selectedIndex2 < 0) {
                                this.selectedIndex2 = 0;
                            }
                        }
                        this.refreshSelection();
                        this.loadSelectedItem();
                    }
                }
                else if ((keyState & 0x1010) != 0x0) {
                    if (!this.confirming) {
                        if (this.selectedIndex2 >= 0) {
                            ++this.selectedIndex2;
                            if (this.selectedIndex2 > cols * pages - 1) {
                                this.selectedIndex2 = cols * pages - 1;
                            }
                        }
                        this.refreshSelection();
                        this.loadSelectedItem();
                    }
                }
                else if ((keyState & 0x40820) != 0x0 && this.selectedIndex2 < this.recipeCount) {
                    if (!this.confirming) {
                        this.ingredientCursor = 0;
                        final int[] recipeRow = this.recipeRows[this.selectedIndex2];
                        int ingredientCount = 4;
                        for (int ingredientIndex = 0; ingredientIndex < 4; ++ingredientIndex) {
                            final int offset = ingredientIndex << 1;
                            final int ingredientId = recipeRow[offset + 3];
                            final int requiredQuantity = recipeRow[offset + 4];
                            final int availableQuantity = InventoryBag.countItem(ingredientId);
                            // A pair with a negative id or quantity counts as empty: pairs (12,3),
                            // (40,1), (-1,-1), (-1,-1) leave ingredientCount 2.
                            if (ingredientId < 0 || requiredQuantity < 0) {
                                --ingredientCount;
                            }
                            this.ingredientSlots[ingredientIndex] = new int[] { ingredientId, requiredQuantity, availableQuantity };
                        }
                        this.ingredientCount = ingredientCount;
                        final int availableIngredientSlots = this.panelHeight - 31 - 30 - 16 - 20 - 12;
                        this.previewPageCount = availableIngredientSlots / 22 + availableIngredientSlots % 22 / 18;
                        // Here the row count is capped by the ingredient count rather than 4: 191
                        // px gives 8, capped to 2, so the list is 44 px high and starts (191 - 44)
                        // >> 1 = 73 px below panelY + 59.
                        if (this.previewPageCount > this.ingredientCount) {
                            this.previewPageCount = this.ingredientCount;
                        }
                        this.ingredientListWidth = this.gridWidth;
                        this.ingredientListHeight = this.previewPageCount * 22 - 4 + 4;
                        this.ingredientListX = this.gridLeftX + 10;
                        final int ingredientStartY = this.panelY + 31 + 16 + 12;
                        this.ingredientListY = (availableIngredientSlots - this.ingredientListHeight >> 1) + ingredientStartY;
                    }
                    else {
                        if (SynthesisScreen.exitRequested) {
                            // break leaves the switch before the tab index update below.
                            this.setLastEvent(1);
                            break;
                        }
                        MainGame.openPopupMenu(95, MainGame.screenSwitcher.getPriority());
                        if (SynthesisScreen.hiddenShop) {
                            MainGame.popupMenu.setTitle("\u786e\u5b9a\u5151\u6362\u5417\uff1f");
                        }
                    }
                    if (!this.confirming) {
                        this.confirming = true;
                    }
                    // Tab 9 marks confirming mode; setLastEvent sets 8 again when the panel leaves
                    // it.
                    this.setTabIndex(this.confirming ? 9 : 8);
                }
                final String s = "m_itemIndex = " + this.selectedIndex2;
                break;
            }
            case 3: {
                MainGame.needsRepaint = true;
                // Event 118 crafts the selected row; a full bag for the item stops before crafting
                // or reloading, and an excluded item shows a message instead.
                if (args[0] == 118) {
                    final int[] recipeRow2 = this.recipeRows[this.selectedIndex2];
                    final int itemId = recipeRow2[0];
                    final String s2 = "\u5408\u6210\u7269\u54c1 item:" + itemId;
                    if (InventoryBag.isFull(InventoryBag.getBagForItem(itemId))) {
                        MainGame.showMessage("\u80cc\u5305\u5df2\u6ee1\uff01", 1000);
                        MainGame.showCenterHint(MainGame.getScreenWidth() >> 1, MainGame.getScreenHeight() >> 1);
                        break;
                    }
                    if (!Translation.isExcluded(itemId)) {
                        Translation.craft(recipeRow2, SynthesisScreen.hiddenShop);
                    }
                    else {
                        MainGame.showMessage("\u6b64\u7269\u54c1\u8fd8\u672a\u5f00\u653e\uff01", 1000);
                        MainGame.showCenterHint(MainGame.getScreenWidth() >> 1, MainGame.getScreenHeight() >> 1);
                    }
                    // Reloads the cached item fields; ingredient counts need no reload because
                    // draw queries InventoryBag on every frame.
                    this.loadSelectedItem();
                }
                break;
            }
        }
        return true;
    }

    @Override
    public final void draw() {
        super.draw();
        if (!this.confirming) {
            final int selectedIndex = this.selectedIndex2;
            // Grid row and column of the cursor: with 8 columns, index 19 is row 2, column 3.
            final int scrollPageIndex = selectedIndex / this.gridCols;
            final int posInPage = selectedIndex % this.gridCols;
            Display2.setColor(0);
            MainGame.textRenderer.setPageIndex(0);
            this.drawMenuIcon11(this.panelX + (this.panelWidth >> 1), this.panelY);
            MainGame.textRenderer.drawString(GameEngine.graphics2, this.infoText, this.panelX + (this.panelWidth >> 1), this.panelY + 13, 3);
            Display2.setColor(0);
            GameEngine.drawClippedRect(this.previewTopX - 2, this.previewTopY - 2, this.previewPanelW, this.previewPanelH + 4);
            Display2.setColor(7500402);
            GameEngine.drawRectOutline(this.previewTopX - 2, this.previewTopY - 2, this.previewPanelW, this.previewPanelH + 4);
            // Needs a valid cursor and a positive item id; otherwise the preview box stays empty.
            if (this.recipeCount > 0 && this.selectedIndex2 < this.recipeCount && this.selectedIndex2 >= 0 && this.recipeRows[this.selectedIndex2][0] > 0) {
                final int rightColX = this.previewTopX + this.previewPanelW - 100;
                MainGame.textRenderer.drawString(GameEngine.graphics2, this.itemName, this.previewTopX + (this.previewPanelW >> 1), this.previewTopY, 17);
                // An empty rankName, from a rank value outside 1 to 5, gets a fixed label instead
                // of a letter.
                if (this.rankName.equals("")) {
                    MainGame.textRenderer.drawString(GameEngine.graphics2, "\u666e\u901a", this.previewTopX + this.previewPanelW - 4, this.previewTopY, 24);
                }
                else {
                    MainGame.textRenderer.drawString(GameEngine.graphics2, String.valueOf(this.rankName) + "\u7ea7", this.previewTopX + this.previewPanelW - 4, this.previewTopY, 24);
                }
                MainGame.textRenderer.setPageIndex(6);
                MainGame.textRenderer.drawString(GameEngine.graphics2, "\u7b49\u7ea7\uff1a", this.previewTopX, this.previewTopY + 18, 20);
                MainGame.textRenderer.drawString(GameEngine.graphics2, "\u804c\u4e1a\uff1a", rightColX, this.previewTopY + 18, 20);
                MainGame.textRenderer.drawString(GameEngine.graphics2, "\u7c7b\u578b\uff1a", this.previewTopX, this.previewTopY + 36, 20);
                MainGame.textRenderer.drawString(GameEngine.graphics2, "\u5c5e\u6027\uff1a", rightColX, this.previewTopY + 36, 20);
                if (!this.levelMet) {
                    MainGame.textRenderer.setPageIndex(8);
                }
                else {
                    MainGame.textRenderer.setPageIndex(0);
                }
                MainGame.textRenderer.drawString(GameEngine.graphics2, "" + this.requiredLevel, this.previewTopX + 45, this.previewTopY + 18, 20);
                if (!this.jobMet) {
                    MainGame.textRenderer.setPageIndex(8);
                }
                else {
                    MainGame.textRenderer.setPageIndex(0);
                }
                MainGame.textRenderer.drawString(GameEngine.graphics2, this.jobName, rightColX + 45, this.previewTopY + 18, 20);
                MainGame.textRenderer.setPageIndex(0);
                MainGame.textRenderer.drawString(GameEngine.graphics2, this.typeName, this.previewTopX + 45, this.previewTopY + 36, 20);
                MainGame.textRenderer.drawString(GameEngine.graphics2, this.attributeName, rightColX + 45, this.previewTopY + 36, 20);
                Display2.setColor(16777215);
                GameEngine.drawClippedRect(this.previewTopX - 2, this.previewTopY + 54, this.previewPanelW, 1);
                final int statCount = this.statValues.length;
                // Type codes 1 to 4 show the description; any other code lists stats.
                if (this.typeCode > 4 || this.typeCode <= 0) {
                    String statName = "";
                    int visibleRow = 0;
                    for (int statIndex = 0; statIndex < statCount; ++statIndex) {
                        final int statValue = this.statValues[statIndex];
                        if (statValue > 0) {
                            int drawX = this.previewTopX;
                            // Stats alternate between two columns: visibleRow 0 and 1 both land 55
                            // px below previewTopY, visibleRow 2 at 73.
                            if (visibleRow % 2 != 0) {
                                drawX = rightColX + 14;
                            }
                            final int drawY = this.previewTopY + (visibleRow / 2 + 3) * 18 + 1;
                            // Only indices 0 to 11 have names; a positive value at a later index
                            // is skipped without using a row.
                            statName = switch (statIndex) {
                                case 0 -> "\u529b\u91cf";
                                case 1 -> "\u654f\u6377";
                                case 2 -> "\u4f53\u529b";
                                case 3 -> "\u5e78\u8fd0";
                                case 4 -> "\u653b\u51fb";
                                case 5 -> "\u9632\u5fa1";
                                case 6 -> "\u95ea\u907f";
                                case 7 -> "\u547d\u4e2d";
                                case 8 -> "\u66b4\u51fb";
                                case 9 -> "\u97e7\u6027";
                                case 10 -> "\u8840\u91cf";
                                case 11 -> "\u84dd\u91cf";
                                default -> "";
                            };
                            MainGame.textRenderer.setPageIndex(0);
                            if (!statName.equals("")) {
                                ++visibleRow;
                                MainGame.textRenderer.drawString(GameEngine.graphics2, String.valueOf(statName) + "\uff1a", drawX, drawY, 20);
                                final int expGridStartX = drawX + 43;
                                // The entry in this.baseStats picks the value's colour and
                                // marker sprite: -1 and 1 each get their own, and 0 is plain.
                                // Other values keep the colour set above, and indices past
                                // baseStats are drawn plainly.
                                if (statIndex < this.baseStats.length) {
                                    switch (this.baseStats[statIndex]) {
                                        case -1: {
                                            MainGame.textRenderer.setPageIndex(1);
                                            fontPainter.paintFrame(GameEngine.graphics2, 91, expGridStartX + 32, drawY + 2, 0);
                                            break;
                                        }
                                        case 1: {
                                            MainGame.textRenderer.setPageIndex(2);
                                            fontPainter.paintFrame(GameEngine.graphics2, 90, expGridStartX + 32, drawY + 2, 0);
                                            break;
                                        }
                                        case 0: {
                                            MainGame.textRenderer.setPageIndex(0);
                                            break;
                                        }
                                    }
                                }
                                MainGame.textRenderer.drawString(GameEngine.graphics2, "" + statValue, expGridStartX, drawY, 20);
                            }
                        }
                    }
                }
                else {
                    int buttonY = this.previewTopY + 54 + 1;
                    if (this.description != null && this.descriptionLines != null && this.description != "") {
                        MainGame.textRenderer.setPageIndex(0);
                        // Re-paginated every frame at the current preview width; drawn only once
                        // loadSelectedItem has left lines.
                        this.descriptionLines = MainGame.textRenderer.paginate(this.description, this.previewPanelW - 2);
                        MainGame.textRenderer.drawPages(GameEngine.graphics2, this.description, this.descriptionLines, this.previewTopX, buttonY, 0, -1, 20);
                    }
                }
            }
            for (int gridRow = 0; gridRow < this.gridRows; ++gridRow) {
                for (int gridCol = 0; gridCol < this.gridCols; ++gridCol) {
                    final int cellScreenX = this.gridLeftX + gridCol * 22;
                    final int cellScreenY = this.gridTopY + gridRow * 22;
                    this.setFrameImage(cellScreenX, cellScreenY);
                    MainGame.textRenderer.setPageIndex(0);
                    // Once the cursor row passes the last grid row, the window scrolls to keep it
                    // at the bottom: 4 rows and cursor row 5 show recipe rows 2 to 5.
                    int itemGridRow = scrollPageIndex - this.gridRows + 1;
                    if (itemGridRow < 0) {
                        itemGridRow = 0;
                    }
                    final int recipeIndex = (itemGridRow + gridRow) * this.gridCols + gridCol;
                    if (recipeIndex < this.recipeCount) {
                        final int itemId = this.recipeRows[recipeIndex][0];
                        this.openItemInfo(itemId, cellScreenX + 2, cellScreenY + 2);
                    }
                }
            }
            if (this.selectedIndex2 >= 0) {
                Display2.setColor(16711680);
                final int selectedScreenX = this.gridLeftX + posInPage * 22;
                // Mirrors that scrolling: a cursor row at or past gridRows is drawn on the last
                // grid row.
                int selectedScreenY = this.gridTopY + scrollPageIndex * 22;
                if (scrollPageIndex >= this.gridRows) {
                    selectedScreenY = this.gridTopY + (this.gridRows - 1) * 22;
                }
                this.drawIcon(selectedScreenX, selectedScreenY);
            }
            final int rows = this.gridRows;
            final int pages2 = this.gridPageCount;
            // A scroll bar appears only when recipe rows outnumber visible rows.
            if (pages2 > rows) {
                this.drawProgressBar(this.panelX + this.panelWidth - 7 - 3, this.gridTopY, rows * 22 - 4, scrollPageIndex, rows, pages2);
            }
        }
        else {
            Display2.setColor(0);
            // Confirming mode replaces the grid and preview with one framed box over the content
            // area.
            GameEngine.drawClippedRect(this.panelX + 10 - 2, this.panelY + 31 - 2, this.panelWidth - 20 + 4, this.panelHeight - 31 - 30 + 4);
            Display2.setColor(7500402);
            GameEngine.drawRectOutline(this.panelX + 10 - 2, this.panelY + 31 - 2, this.panelWidth - 20 + 4, this.panelHeight - 31 - 30 + 4);
            MainGame.textRenderer.setPageIndex(0);
            this.drawMenuIcon11(this.panelX + (this.panelWidth >> 1), this.panelY);
            MainGame.textRenderer.drawString(GameEngine.graphics2, this.infoText, this.panelX + (this.panelWidth >> 1), this.panelY + 13, 3);
            Display2.setColor(16777215);
            MainGame.textRenderer.setPageIndex(0);
            if (this.recipeCount > 0 && this.selectedIndex2 < this.recipeCount && this.selectedIndex2 >= 0) {
                final int[] recipeRow3 = this.recipeRows[this.selectedIndex2];
                final int itemId2 = recipeRow3[0];
                if (itemId2 > 0) {
                    final int[] data = Item.getItemData(itemId2);
                    MainGame.textRenderer.drawString(GameEngine.graphics2, TextTable.getText(data[12]), this.previewTopX + (this.previewPanelW >> 1), this.panelY + 31 + 2, 17);
                    final int percent = recipeRow3[2];
                    String colorCode;
                    // The percentage picks the inline code placed before it: 30 gives \1, 65 gives
                    // \4, 90 gives \3, 100 or more gives \2.
                    if (percent <= 49) {
                        colorCode = "\\1";
                    }
                    else if (percent >= 50 && percent <= 79) {
                        colorCode = "\\4";
                    }
                    else if (percent >= 80 && percent <= 99) {
                        colorCode = "\\3";
                    }
                    else {
                        colorCode = "\\2";
                    }
                    MainGame.textRenderer.drawString(GameEngine.graphics2, "\\0\u6210\u529f\u51e0\u7387\uff1a" + colorCode + percent + "\\0%", this.previewTopX + (this.previewPanelW >> 1), this.panelY + 31 + 2 + 14 + 4, 17);
                }
                final int rowCount = this.previewPageCount;
                // first visible ingredient keeps the cursor on the last visible row
                final int startIdx = (this.ingredientCursor - rowCount + 1 > 0) ? (this.ingredientCursor - rowCount + 1) : 0;
                for (int visibleIndex = 0; visibleIndex < rowCount; ++visibleIndex) {
                    final int listIdx = visibleIndex + startIdx;
                    final int ingredientId2 = recipeRow3[(listIdx << 1) + 3];
                    final int requiredCount = recipeRow3[(listIdx << 1) + 4];
                    final int ownedCount = InventoryBag.countItem(ingredientId2);
                    final int[] itemData = Item.getItemData(ingredientId2);
                    final String itemLabel = TextTable.getText(itemData[12]);
                    // The owned number is prefixed \1 when short of the requirement and \2 once
                    // enough; the required number always gets \2.
                    String countText = "\\1" + ownedCount + "\\0/\\2" + requiredCount + "\\0";
                    if (ownedCount >= requiredCount) {
                        countText = "\\2" + ownedCount + "\\0/\\2" + requiredCount + "\\0";
                    }
                    this.setFrameImage(this.ingredientListX, this.ingredientListY + visibleIndex * 22);
                    this.openItemInfo(ingredientId2, this.ingredientListX + 2, this.ingredientListY + visibleIndex * 22 + 2);
                    MainGame.textRenderer.drawString(GameEngine.graphics2, itemLabel, this.ingredientListX + 1 + 18 + 2, this.ingredientListY + 3 + visibleIndex * 22, 20);
                    final int countX = this.panelX + this.panelWidth - 20;
                    MainGame.textRenderer.drawString(GameEngine.graphics2, countText, countX, visibleIndex * 22 + (this.ingredientListY + 3), 24);
                }
                final int goldCost = recipeRow3[1];
                // The gold line appears only for a positive cost, prefixed \1 when the hero has
                // fewer coins and \2 otherwise.
                if (goldCost > 0) {
                    String goldColor;
                    if (MainGame.hero.getCoins() < goldCost) {
                        goldColor = "\\1";
                    }
                    else {
                        goldColor = "\\2";
                    }
                    MainGame.textRenderer.drawString(GameEngine.graphics2, "\u9700\u8981\u91d1\u5e01\uff1a" + goldColor + recipeRow3[1] + "\\0", this.panelX + (this.panelWidth >> 1), this.panelY + this.panelHeight - 30 - 20, 17);
                }
                final int visibleRows = this.previewPageCount;
                final int totalIngredients = this.ingredientCount;
                // Ingredient scroll bar, positioned by ingredientCursor, only when ingredients
                // outnumber visible rows.
                if (totalIngredients > visibleRows) {
                    this.drawProgressBar(this.panelX + this.panelWidth - 7 - 3, this.ingredientListY, visibleRows * 22 - 4, this.ingredientCursor, visibleRows, totalIngredients);
                }
            }
        }
        MainGame.needsRepaint = false;
    }

    @Override
    public final void setLastEvent(final int event) {
        // From last event 2 in confirming mode, any request only leaves confirming mode: tab back
        // to 8 and last event kept at 2. From last event 2 in grid mode, needsRefresh is set,
        // which ScreenSwitcher reads after setLastEvent(1) to close, so the first close key leaves
        // confirming and the second closes the switcher.
        if (this.getLastEvent() == 2) {
            if (this.confirming) {
                this.confirming = false;
                this.setTabIndex(8);
                super.setLastEvent(2);
                return;
            }
            this.needsRefresh = true;
        }
        super.setLastEvent(event);
    }

    private void refreshSelection() {
        if (this.selectedIndex2 > this.recipeRows.length - 1) {
            return;
        }
        // Hands the selected item's description from Item.createDescription to applyServerData,
        // with the same bounds guard as loadSelectedItem.
        super.applyServerData(Item.createDescription(this.recipeRows[this.selectedIndex2][0], 1, null));
    }

    private void loadSelectedItem() {
        if (this.selectedIndex2 > this.recipeRows.length - 1) {
            return;
        }
        // Item data entries read below: 12 name text, 13 description text, 4 level, 14 rank, 16
        // attributes, 0 type, 5 job mask.
        final int itemId = this.recipeRows[this.selectedIndex2][0];
        if (itemId > 0) {
            final int[] itemData = Item.getItemData(itemId);
            this.itemName = TextTable.getText(itemData[12]);
            this.description = TextTable.getText(itemData[13]);
            this.descriptionLines = MainGame.textRenderer.paginate(this.description, this.previewPanelW - 2);
            this.requiredLevel = itemData[4];
            // levelMet uses the raw level, before the clamp to 1 below, which only changes the
            // shown number.
            if (MainGame.hero.getLevel() >= this.requiredLevel) {
                this.levelMet = true;
            }
            else {
                this.levelMet = false;
            }
            // Rank values 1 to 5 map to D through S; others leave rankName empty.
            switch (itemData[14]) {
                case 1: {
                    this.rankName = "D";
                    break;
                }
                case 2: {
                    this.rankName = "C";
                    break;
                }
                case 3: {
                    this.rankName = "B";
                    break;
                }
                case 4: {
                    this.rankName = "A";
                    break;
                }
                case 5: {
                    this.rankName = "S";
                    break;
                }
                default: {
                    this.rankName = "";
                    break;
                }
            }
            if (this.requiredLevel <= 0) {
                this.requiredLevel = 1;
            }
            // A fresh array per load, so stats of the previous item never carry over.
            this.statValues = new int[24];
            final String[] attrs = Item.getItemAttrs(itemData[16]);
            int property = 0;
            // Without attribute text the stats stay zero and element id 0 is used; attrs[2] goes
            // through Integer.valueOf, which throws NumberFormatException on non-numeric text.
            if (attrs != null) {
                final QuestManager quest = (QuestManager)MainGame.hero.getPlayerData();
                quest.applyBonusText(this.statValues, attrs[0], null);
                property = Integer.valueOf(attrs[2]);
            }
            this.attributeName = Item.getElementName(property);
            this.typeCode = itemData[0];
            this.typeName = Item.getCategoryName(this.typeCode);
            final int requiredMask = itemData[5];
            final int playerMask = MainGame.hero.getPlayerData().getFinalStats()[20];
            // The job is met when the masks share a bit, are equal, the item mask is -1, or the
            // item mask is 0 and the player's is positive: item 129 and player 1 share bit 1, item
            // 2 and player 1 do not.
            if ((playerMask & requiredMask) == 0x0 && playerMask != requiredMask && requiredMask != -1 && (requiredMask != 0 || playerMask <= requiredMask)) {
                this.jobMet = false;
            }
            else {
                this.jobMet = true;
            }
            // Unlisted masks, -1 included, get the default label.
            this.jobName = switch (requiredMask) {
                case 129 -> "\u72c2\u9b54\u6597\u58eb";
                case 513 -> "\u9b54\u6218\u58eb";
                case 1026 -> "\u5bd2\u51b0\u9b54\u5bfc";
                case 65 -> "\u6df7\u6c8c\u9a91\u58eb";
                case 257 -> "\u72c2\u6218\u58eb";
                case 17 -> "\u51b0\u9b54\u5251\u58eb";
                case 5 -> "\u6012\u6218\u58eb";
                case 33 -> "\u706b\u9b54\u52c7\u58eb";
                case 9 -> "\u72c2\u6218\u58eb";
                case 2050 -> "\u706b\u7130\u9b54\u5bfc";
                case 2 -> "\u6cd5\u5e08";
                case 1 -> "\u6218\u58eb";
                case 0 -> "\u521d\u5fc3\u8005";
                default -> "\u4efb\u610f";
            };
        }
        else {
            // Only the description is cleared; the other cached fields keep the previous item's
            // values, which draw skips because it checks the item id too.
            this.description = "";
        }
    }

    /**
     * Static, so it affects every instance until the next applyViewDef.
     */
    public static void markExit() {
        SynthesisScreen.exitRequested = true;
    }
}
