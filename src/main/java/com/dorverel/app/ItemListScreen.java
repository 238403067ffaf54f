/*
 * Handbook panel that lists item entries, each a pair of item id and state. State 0 is shown as
 * unknown, 1 is activated, and 2 is set once an activated entry has been opened. open loads the
 * entries once, preselects the first activated one and lays out the list; handleEvent moves the
 * selection or opens the selected entry's description. draw shows the rows around the selection, a
 * completion percentage and arrow marks. applyViewDef drops the entries and the preselection so
 * the next open rebuilds them.
 */
package com.dorverel.app;

import com.dorverel.engine.Display2;
import com.dorverel.engine.GameEngine;
import com.dorverel.engine.PooledArrays;

public final class ItemListScreen
extends MainMenuPanel {
    private int discoveredCount;
    private int clipX;
    private int clipY;
    private int clipWidth;
    private int clipHeight;
    private int listX;
    private int listY;
    private int rowWidth;
    private int listHeight;
    private int visibleRows;
    private int itemLimit;
    private int selectedIndex;
    private boolean hasSelection;
    private int itemCount;
    private int[][] items = null;

    private static boolean isActivated(int n2) {
        return n2 == 1;
    }

    @Override
    public final void open() {
        super.open();
        super.setLastEvent(2);
        if (this.items == null) {
            this.items = Item.getHandbookEntries();
        }
        this.itemCount = this.items.length;
        // discoveredCount is copied from Item on each open and feeds the percentage drawn in draw.
        this.discoveredCount = Item.discoveredCount;
        int n2 = 0;
        while (n2 < this.itemCount) {
            // hasSelection stops this pass from moving the selection once it is set, so only the
            // first state-1 entry is picked, and only on the first open or on one after
            // applyViewDef has cleared the flag.
            if (1 == this.items[n2][1] && !this.hasSelection) {
                this.selectedIndex = n2;
                this.hasSelection = true;
            }
            ++n2;
        }
        this.layout(12);
        this.needsRefresh = true;
        this.showPreview = false;
    }

    @Override
    public final void layout(int n2) {
        super.layout(n2);
        // The list area is the panel height less 31 above and 25 below, with one row every 22
        // pixels; a leftover of 18 or more still counts as a row. Example: 150 gives 6 rows and a
        // leftover of 18, so 7 rows.
        int n3 = this.panelHeight - 31 - 25;
        int n4 = n3 - 0;
        int n5 = n4 / 22;
        this.visibleRows = n5 + n4 % 22 / 18;
        this.itemLimit = this.itemCount;
        this.rowWidth = 184;
        this.listHeight = this.visibleRows * 22 - 4 + 4;
        this.listX = this.panelX + 8;
        int n6 = this.panelY + 31;
        // Centres the list vertically in that area: with 144 available and 6 rows of 22,
        // listHeight is 132 and the list starts 6 below panelY + 31.
        this.listY = (n3 - this.listHeight - 0 - 0 >> 1) + n6;
    }

    @Override
    public final boolean handleEvent(Event event) {
        int n2;
        int n3;
        int[] nArray = event.getParams();
        int n4 = event.getType();
        switch (n4) {
            case 2: {
                MainGame.needsRepaint = true;
                n4 = nArray[1];
                // up/down move by one entry, left/right by one page, fire opens the entry
                if ((n4 & 0x102) != 0) {
                    if (this.selectedIndex <= 0) break;
                    n3 = this.selectedIndex;
                    this.selectedIndex = n3 - 1;
                    break;
                }
                if ((n4 & 0x4004) != 0) {
                    if (this.selectedIndex >= this.itemCount - 1) break;
                    n3 = this.selectedIndex;
                    this.selectedIndex = n3 + 1;
                    break;
                }
                if ((n4 & 0x408) != 0) {
                    if (this.selectedIndex <= 0) break;
                    n3 = this.selectedIndex;
                    this.selectedIndex = n3 - this.visibleRows;
                    if (this.selectedIndex >= 0) break;
                    this.selectedIndex = 0;
                    break;
                }
                if ((n4 & 0x1010) != 0) {
                    if (this.selectedIndex >= this.itemCount - 1) break;
                    n3 = this.selectedIndex;
                    this.selectedIndex = n3 + this.visibleRows;
                    if (this.selectedIndex <= this.itemCount - 1) break;
                    this.selectedIndex = this.itemCount - 1;
                    break;
                }
                // Opening works only on state 1 or 2; a state-0 entry just shows the message and a
                // hint at the screen centre.
                if ((n4 & 0x40820) == 0) break;
                n3 = this.items[this.selectedIndex][1];
                n4 = this.items[this.selectedIndex][0];
                if (n3 != 2 && !ItemListScreen.isActivated(n3)) {
                    MainGame.showMessage("\u6682\u672a\u6fc0\u6d3b\u8be5\u7269\u54c1\uff01", 1000);
                    MainGame.showCenterHint(MainGame.getScreenWidth() >> 1, MainGame.getScreenHeight() >> 1);
                    break;
                }
                if (this.selectedIndex <= this.itemCount - 1) {
                    n2 = this.items[this.selectedIndex][0];
                    // A non-positive item id calls applyViewDef on the effect layer instead of
                    // loading a description.
                    if (n2 <= 0) {
                        MainGame.effectLayer.applyViewDef();
                    } else {
                        PooledArrays item = Item.createDescription(n2, 1, null);
                        MainGame.effectLayer.loadInfo(item);
                    }
                }
                // Marking runs only on the first opening, because the entry's state becomes 2
                // right after it.
                if (ItemListScreen.isActivated(n3)) {
                    Item.markCompleted(n4);
                    this.items[this.selectedIndex][1] = 2;
                }
                break;
            }
        }
        // Every event is reported as handled, though only type 2 changes anything.
        return true;
    }

    @Override
    public final void applyViewDef() {
        super.applyViewDef();
        this.needsRefresh = false;
        this.showPreview = true;
        // Nulling items makes the next open fetch a fresh list from Item.getHandbookEntries.
        this.items = null;
        this.discoveredCount = 0;
        this.hasSelection = false;
    }

    @Override
    public final void draw() {
        if (!this.hasStatus(16)) {
            return;
        }
        super.draw();
        MainGame.textRenderer.setPageIndex(0);
        this.drawMenuIcon11(this.panelX + (this.panelWidth >> 1), this.panelY);
        MainGame.textRenderer.drawString(GameEngine.graphics2, "\u7269\u54c1\u56fe\u9274", this.panelX + (this.panelWidth >> 1), this.panelY + 13, 3);
        Display2.setColor(0);
        GameEngine.drawClippedRect(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
        Display2.setColor(7500402);
        GameEngine.drawRectOutline(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
        int n2 = this.panelX + (this.panelWidth - 100 >> 1);
        int n3 = this.panelY + this.panelHeight - 20 - 7;
        Display2.setColor(0);
        GameEngine.drawClippedRect(n2, n3, 100, 20);
        Display2.setColor(7500402);
        GameEngine.drawRectOutline(n2, n3, 100, 20);
        // Integer percentage, raised to 1 when anything is discovered but the division rounds to
        // 0: 1 of 150 gives 0, which is shown as 1%.
        int n4 = this.discoveredCount * 100 / this.itemCount;
        int n5 = n4;
        if (this.discoveredCount > 0 && n4 <= 0) {
            n5 = 1;
        }
        MainGame.textRenderer.drawString(GameEngine.graphics2, "\u5b8c\u6210\u5ea6\uff1a" + n5 + "%", this.panelX + (this.panelWidth >> 1), this.panelY + this.panelHeight - 10 - 7, 3);
        // The first visible index keeps the selection on the bottom row once it passes the first
        // page: with 6 rows and selection 8, rows 3 to 8 are drawn.
        int n6 = this.selectedIndex - this.visibleRows + 1 > 0 ? this.selectedIndex - this.visibleRows + 1 : 0;
        n5 = 0;
        while (n5 < this.visibleRows && n5 + n6 < this.itemCount) {
            int n7 = n5 + n6;
            n2 = this.listX;
            n3 = this.listY + n5 * 22;
            int n8 = n2 + 18 + 3;
            int n9 = n3;
            int n10 = this.rowWidth - 18 - 3;
            Display2.setColor(0);
            GameEngine.drawClippedRect(n8, n9, n10, 19);
            Display2.setColor(7500402);
            GameEngine.drawRectOutline(n8, n9, n10, 19);
            int n11 = this.items[n7][0];
            int n12 = this.items[n7][1];
            int[] nArray = Item.getItemData(n11);
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("\\0[");
            // The label number is the 1-based index padded to three digits, so index 4 reads 005
            // and index 41 reads 042.
            int n13 = n7 + 1;
            if (n13 < 10) {
                stringBuffer.append("00" + n13);
            } else if (n13 < 100) {
                stringBuffer.append("0" + n13);
            } else {
                stringBuffer.append(n13);
            }
            stringBuffer.append("]");
            String string = TextTable.getText(nArray[12]);
            if (n12 == 0) {
                string = "???";
            }
            stringBuffer.append(string);
            this.setFrameImage(n2, n3);
            // n13 is reused as a flag: it is 1 for an unknown entry, which gets icon 119 instead
            // of the item's own icon.
            n13 = n12 == 0 ? 1 : 0;
            if (n13 != 0) {
                this.drawMenuIcon119(n2 + 2, n3 + 2);
            } else {
                this.openItemInfo(n11, n2 + 2, n3 + 2);
            }
            MainGame.textRenderer.drawString(GameEngine.graphics2, stringBuffer.toString(), n8 + 2, n3 + 9 + 1, 6);
            if (this.selectedIndex == n7) {
                Display2.setColor(267386880);
                GameEngine.drawRectOutline(n8, n9, n10, 19);
            }
            // Activated entries that have not yet been opened get frame 120 at the row's right
            // edge.
            if (ItemListScreen.isActivated(n12)) {
                n2 = this.rowWidth + n2 - 18;
                n13 = n3 + 2;
                if (this.fontPainter != null) {
                    this.fontPainter.paintFrameAt(120, n2, n13);
                }
            }
            ++n5;
        }
        n5 = this.panelX + (this.panelWidth >> 1);
        n2 = this.listY - 3;
        n3 = this.listY + this.listHeight + 3;
        n4 = this.panelX;
        int n14 = this.panelY + (this.panelHeight >> 1);
        int n15 = this.panelX + this.panelWidth;
        // Marks point up and left while an earlier entry exists, down while selectedIndex is below
        // itemLimit - 1, and right while it is below itemCount - 1; layout sets itemLimit to
        // itemCount.
        if (this.selectedIndex > 0) {
            this.drawTabIcon(0, n5, n2);
        }
        if (this.selectedIndex < this.itemLimit - 1) {
            this.drawTabIcon(1, n5, n3);
        }
        if (this.selectedIndex > 0) {
            this.drawTabIcon(2, n4, n14);
        }
        if (this.selectedIndex < this.itemCount - 1) {
            this.drawTabIcon(3, n15, n14);
        }
        MainGame.needsRepaint = false;
    }

    @Override
    public final void setLastEvent(int n2) {
        super.setLastEvent(n2);
    }
}
