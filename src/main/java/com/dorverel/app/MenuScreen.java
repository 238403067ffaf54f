/*
 * Shows a nested, scrollable menu built from the rows of menu.ini, which are loaded once into a
 * shared static table. A screen is made by setFrameImage or fromStream, whose load copies the menu
 * row's subtree into items. open then registers the screen for events and lays out its rows.
 * handleEvent moves the selection, enters child levels (pushing the position on historyStack) or
 * dispatches a leaf's action, and applyViewDef closes the screen. Column 1 of each row is a
 * nesting level, so siblings, children and parents are found by comparing levels while walking
 * items in file order.
 */
package com.dorverel.app;

import com.dorverel.engine.Animator;
import com.dorverel.engine.ByteStream;
import com.dorverel.engine.DrawUtil;
import com.dorverel.engine.Display2;
import com.dorverel.engine.GameEngine;
import com.dorverel.engine.IniParser;
import com.dorverel.engine.Sprite;
import java.util.Hashtable;
import java.util.Vector;

public final class MenuScreen extends com.dorverel.app.Sprite {
    /**
     * Item index under the pointer after a hit test in draw; set to -1 on entering or leaving a
     * level and on close.
     */
    public static int focusedIndex = 0;
    /**
     * True between open and applyViewDef; being static, it reflects whichever screen was opened or
     * closed last.
     */
    public static boolean active = false;
    private static final int screenCenterX = (MainGame.getScreenWidth() - 120) >> 1;

    // State
    private static int navMode = 1;
    /**
     * Index into items; moveSelection moves it only onto enabled items of the current level.
     */
    private int selected;               // cursor selection
    /**
     * draw moves it by one sibling per draw call until the selected row fits inside bounds2.
     */
    private int focused;                // first visible item
    /**
     * Set by up/down input; draw moves focused this way when the selected row was not drawn at
     * all.
     */
    private int scrollDir = -1;         // last navigation direction
    private static int cursorState = 1;

    private String title;
    private boolean hasTitle = true;
    private int titleIconIndex = -1;    // <0 means text title
    private boolean drawBackground = true;
    /**
     * Enabled siblings counted by countChildren from the level's first item; computeBounds uses it
     * for the dialog height.
     */
    private int subItemCount;           // number of items on the current level

    /**
     * Kept equal to items.size(): load increments it per inserted row, and applyViewDef clears
     * both together.
     */
    private int itemCount;

    // Bounds and layout
    private int[] bounds2;              // [x, y, w, h]
    /**
     * With 1, backing out of the top level in popHistory also closes the screen; with any other
     * value the top level stays open.
     */
    private int mode3;                  // 1 = clear the items when closed
    /**
     * scrollOffsetX widens and scrollOffsetY lengthens the dialog in computeBounds, which itself
     * overwrites the X part with 24 or 60.
     */
    private static int scrollOffsetX = 0;
    private static int scrollOffsetY = 0;
    /**
     * Applied through setScroll for menus 121 and 200.
     */
    private static int defaultScrollX = 50;
    private static int defaultScrollY = 0;

    // Data
    private static int[][] menuTable;       // rows of menu.ini
    private static boolean menuLoaded;      // loaded once
    /**
     * Rows of the loaded menu's whole subtree in file order, all levels mixed; the arrays are the
     * menuTable rows themselves.
     */
    private Vector items = new Vector();    // items of the current level

    // Cursor/hit positions
    private int currentId;                  // index into menuTable for current level, -1 if unresolved
    /**
     * centerX and itemWidth are static, so the hit test in draw uses the layout of whichever
     * screen was laid out last.
     */
    private static short centerX;           // hit test center X
    private static short itemWidth;         // hit test width

    // History stack for nested levels
    private int historyDepth = 0;
    /**
     * Each entry packs selected in the high 16 bits and focused in the low 16; five slots exist,
     * but handleEvent pushes only while historyDepth is below 4.
     */
    private int[] historyStack;

    // Animation and icons
    private Animator[] animators = null;    // group icons
    /**
     * Soft-key style button whose sprite also supplies the selection highlight frame and the
     * compact row marker.
     */
    private Animator iconButton = null;
    private Sprite overlayImage = null;
    private int[] iconImageIds;
    private int[] iconFrames;
    private int[] iconXPercent;
    private int[] iconYPercent;
    /**
     * Pixel anchors derived in fromStream from the percent fields.
     */
    private int[] iconX;
    private int[] iconY;

    // Rendering decor
    private static Sprite cursorImage = null;
    private static boolean useCursorImage = false;
    private static int cursorOffsetX, cursorOffsetY;
    /**
     * Top of each laid-out row's 30-pixel band, indexed like items; -99 for rows not laid out.
     */
    private static short[] rowYs;           // screen Y recorded per visible row (for hit test)

    // Misc state
    private boolean fromStream;

    private int[] savedMusic = new int[2];
    private boolean hasExtras = false;      // whether an item of the current level uses icon frames
    private int lastOption = 0;

    private byte paramA;
    private byte paramB;
    private int layoutMode;
    private boolean compact;                // special page compact layout

    /**
     * Private; screens come from setFrameImage or fromStream, which make sure the table is loaded
     * first.
     */
    private MenuScreen() {
        // defaults
        setData(new byte[]{2, 5});
        // Above 1, focused may lag behind selected so the list scrolls; at 1 or less, layoutItems
        // and draw pin focused to selected.
        layoutMode = 6;
        if (layoutMode <= 0) {
            layoutMode = 1;
        }
        historyStack = new int[5];
        resetIcons();
    }

    /**
     * Back action: resets scroll, restores the default offsets for menu 121 or animation 16 on the
     * button outside compact layout, steps up a level through popHistory (which may close the
     * screen at the top level), then lays the rows out again.
     */
    private final void refresh() {
        resetScroll();
        if (currentId == indexOf(121)) {
            setScroll(defaultScrollX, defaultScrollY);
        } else if (iconButton != null && !compact) {
            iconButton.setAnimation(16);
        }
        popHistory();
        layoutItems();
    }

    /**
     * Records rowYs for the siblings that fit in bounds2, starting at focused and stepping with
     * moveSelection, and stores the hit-test centre and width. Example with a title, no extras and
     * bounds2 top 66: y starts at 30+66+37=133, so the first band begins at 118 and the next at
     * 148.
     */
    private void layoutItems() {
        int lineHeight = 30;
        if (itemCount == 0) {
            return;
        }
        cursorState = 1;
        navMode = 2;
        // Reallocated for each layout so every item starts outside the hit test; -99 puts the band
        // at -99..-69, above any on-screen pointer.
        rowYs = new short[itemCount];
        for (int i = rowYs.length - 1; i >= 0; i--) {
            rowYs[i] = -99;
        }
        if (layoutMode <= 1) {
            focused = selected;
        }
        int[] rect = bounds2;
        int centerXpx = rect[0] + (rect[2] >> 1);
        int startY = 37;
        if (hasExtras) {
            startY += 10;
            lineHeight += 10;
        }
        int y = lineHeight + rect[1];
        if (hasTitle) {
            y += startY;
        }
        if (compact) {
            y += 15;
        }
        // The walk moves selected itself, so it starts from focused and is put back to focused at
        // the end.
        selected = focused;
        if (items == null || items.size() == 0) {
            return;
        }
        int[] item = (int[]) items.elementAt(selected);
        int targetRowY = item[1];
        centerX = (short) centerXpx;
        itemWidth = (short) rect[2];
        // Stops at the dialog's bottom edge, after itemCount rows, when no further sibling exists,
        // or when the walk wraps back to focused.
        for (int idx = 0; y < rect[1] + rect[3]; idx++) {
            if (idx >= itemCount) {
                break;
            }
            item = (int[]) items.elementAt(selected);
            if (item[1] < targetRowY) {
                break;
            }
            if (item[1] > targetRowY) {
                continue;
            }
            // The band starts 15 above the text line y, matching the 30-pixel band tested in draw.
            rowYs[selected] = (short) (y - 15);
            y += lineHeight;
            if (!moveSelection(1, false, 0) || selected == focused) {
                break;
            }
        }
        selected = focused;
    }

    private static void resetScroll() {
        scrollOffsetX = 0;
        scrollOffsetY = 0;
    }

    /**
     * Sizes and centres the dialog for the current level into bounds2: width 180 (144 in compact
     * layout), height one line per sibling plus one, plus scrollOffsetY and the title block.
     * Example: 4 siblings, a title, no extras, 240x320 screen gives height 30+120+37=187, left
     * (240-180)>>1=30, top (320-187)>>1=66.
     */
    private void computeBounds() {
        int lineHeight = 30;

        int startY = 37;
        if (hasExtras) {
            startY += 10;
            lineHeight += 10;
        }
        int paddingY = lineHeight;
        if (compact) {
            scrollOffsetX = 24;
        } else {
            scrollOffsetX = 60;
        }
        int menuWidth = scrollOffsetX + 120;
        int menuHeight = paddingY + lineHeight * subItemCount + scrollOffsetY;
        int left = (MainGame.getScreenWidth() - menuWidth) >> 1;
        if (title != null || titleIconIndex >= 0) {
            menuHeight += startY;
        }
        bounds2 = new int[4];
        int top = (MainGame.getScreenHeight() - menuHeight) >> 1;
        // Compact layout pins the dialog to x 30 and raises it 15 pixels.
        if (compact) {
            top -= 15;
            left = 30;
        }
        bounds2[0] = left;
        bounds2[1] = top;
        bounds2[2] = menuWidth;
        bounds2[3] = menuHeight;
    }

    private static void loadMenuTable() {
        int idx = 0;
        if (menuLoaded) {
            return;
        }
        // Entries are keyed by Integer row numbers. Column 0 is a menu id, 1 a nesting level, 2
        // the item text id, 3 flags (bits 1 and 2 skip the item, 64 closes on select), 4 to 6 the
        // action sent on select, 7 and 8 a title text id and title icon frame, 9 and 10 icon
        // frames for the selected and other states.
        Hashtable tmp = IniParser.parseFile("/menu.ini", 0, 0, "MENU", "UTF-8");
        menuTable = new int[tmp.size()][];
        // Keys are visited 0, 1, 2 and so on until every entry has been moved, so gaps close up:
        // keys 0, 1 and 3 become rows 0, 1 and 2.
        for (int id = 0; !tmp.isEmpty(); id++) {
            int[] row = (int[]) tmp.get(new Integer(id));
            if (row != null) {
                menuTable[idx] = row;
                idx++;
                tmp.remove(new Integer(id));
            }
        }
        menuLoaded = true;
    }

    /**
     * Advances the three group icons and the soft-key button by the engine's frame delta; called
     * from both update and draw.
     */
    private void updateButtonStyles() {
        int dt = GameEngine.frameDelta;
        for (int i = 0; i < 3 && animators != null; i++) {
            if (animators[i] != null) {
                animators[i].update(dt);
            }
        }
        if (iconButton != null) {
            iconButton.update(dt);
        }
    }

    /**
     * Compares currentId with the rows of ids 1, -1, 230, 270 and 280. Because indexOf gives -1
     * for an absent id, a currentId of -1 also matches whenever one of these ids is missing.
     */
    private boolean isSpecialPage() {
        return currentId == indexOf(1) || currentId == indexOf(-1) || currentId == indexOf(-1)
            || currentId == indexOf(230) || currentId == indexOf(270) || currentId == indexOf(280);
    }

    /**
     * Builds a screen for menu id index with close mode mode; the table must be loaded first
     * because load searches it.
     */
    public static MenuScreen setFrameImage(int index, int mode) {
        if (!menuLoaded) {
            loadMenuTable();
        }
        MenuScreen screen = new MenuScreen();
        screen.mode3 = mode;
        screen.load(index);
        screen.fromStream = false;
        return screen;
    }

    /**
     * Reads mode3, two parameter bytes, a 16-bit menu id, then three 4-byte icon records (image
     * id, animation, x and y as percentages of the screen), in that order.
     */
    public static MenuScreen fromStream(ByteStream byteStream) {
        if (!menuLoaded) {
            loadMenuTable();
        }
        MenuScreen screen = new MenuScreen();
        screen.fromStream = true;
        screen.mode3 = byteStream.readByte();
        screen.paramA = byteStream.readByte();
        screen.paramB = byteStream.readByte();
        int menuIndex = byteStream.readShort();
        if (menuIndex == 1 && !PayWrapper.isPayed(1)) {
            menuIndex = 230;
        }
        // compact has to be set before load, because load's computeBounds and iconButton setup
        // read it.
        if (screen.isSpecialPage()) {
            screen.compact = true;
        }
        screen.load(menuIndex);
        int screenW = MainGame.getScreenWidth();
        int screenH = MainGame.getScreenHeight();
        for (int i = 0; i < 3; i++) {
            screen.iconImageIds[i] = byteStream.readByte();
            screen.iconFrames[i] = byteStream.readByte();
            screen.iconXPercent[i] = byteStream.readByte();
            screen.iconYPercent[i] = byteStream.readByte();
            // Example: 50 percent of a 240-pixel width gives x 120.
            screen.iconX[i] = screen.iconXPercent[i] * screenW / 100;
            screen.iconY[i] = screen.iconYPercent[i] * screenH / 100;
        }
        return screen;
    }

    /**
     * Steps from focused (focusMode) or selected by delta, wrapping around items, to the next item
     * whose level equals the start item's level plus sameRowOffset. Skipped items (flag bits 1 or
     * 2) and deeper items are passed over, and reaching a shallower item ends the search without a
     * move. With sameRowOffset 1 it finds the first child, so false means a leaf. Example, levels
     * [1,2,2,1]: from 0 with offset 1 it lands on 1, from 1 with offset 0 on 2, and from 2 it
     * meets level 1 and returns false.
     */
    private boolean moveSelection(int delta, boolean focusMode, int sameRowOffset) {
        int rowY;
        int idx;
        boolean updated;
        if (focusMode) {
            idx = focused;
        } else {
            idx = selected;
        }
        Vector vec = items;
        rowY = ((int[]) vec.elementAt(idx))[1] + sameRowOffset;
        int guard = itemCount;
        int steps = 0;
        while (true) {
            updated = false;
            // At most itemCount steps, so a level with no match ends instead of looping.
            if (steps++ >= guard) {
                break;
            }
            idx += delta;
            if (idx < 0) {
                idx += guard;
            }
            if (idx >= guard) {
                idx -= guard;
            }
            int[] item = (int[]) vec.elementAt(idx);
            if ((item[3] & 3) != 0) {
                if (item[1] < rowY) {
                    break;
                }
                continue;
            }
            if (item[1] > rowY) {
                continue;
            }
            if (item[1] >= rowY) {
                updated = true;
            }
            break;
        }
        if (updated) {
            if (focusMode) {
                focused = idx;
            } else {
                selected = idx;
                // Entering a child level makes the child both selected and the first visible row.
                if (sameRowOffset != 0) {
                    focused = selected;
                }
            }
        }
        return updated;
    }

    private static void setScroll(int x, int y) {
        scrollOffsetX = x;
        scrollOffsetY = y;
    }

    /**
     * Paints a frame of sprite 6 only on levels that use icon frames; the sprite is loaded on
     * first use and released in applyViewDef.
     */
    private void drawIcon(int frame, int x, int y) {
        if (!hasExtras) {
            return;
        }
        if (overlayImage == null) {
            overlayImage = SpriteCache.loadSprite(6);
        }
        if (overlayImage != null) {
            overlayImage.paintFrameAt(frame, x, y);
        }
    }

    /**
     * Goes up one level by restoring selected and focused from the stack and recomputing title,
     * sibling count and bounds. With an empty stack and mode3 1, backing out closes the screen,
     * except for menus 90, 200 and 204.
     */
    private void popHistory() {
        focusedIndex = -1;
        if (historyDepth > 0) {
            historyDepth--;
            selected = historyStack[historyDepth] >> 16;
            focused = historyStack[historyDepth] & 0xffff;
            // Row focused + currentId is the row just before items[focused]; when focused is a
            // level's first item, that row is the parent, whose title is shown.
            setTitleFor(focused + currentId);
            countChildren(focused);
            computeBounds();
            // Back on a special page's top level, the soft keys get the same setup open gives
            // special pages.
            if (historyDepth == 0 && isSpecialPage()) {
                MainGame.setButtons(-1, -1, true);
            }
        } else if (mode3 == 1) {
            if (currentId == indexOf(20) || currentId == indexOf(-1)) {
                MainGame.setHudVisible(true);
            }
            if (currentId != indexOf(90) && currentId != indexOf(200) && currentId != indexOf(204)) {
                applyViewDef();
            }
        }
    }

    /**
     * Marks all three icon records unset (-1), so open builds no group icon unless fromStream
     * fills them; existing animators are released first.
     */
    private void resetIcons() {
        iconImageIds = new int[3];
        iconFrames = new int[3];
        iconXPercent = new int[3];
        iconYPercent = new int[3];
        iconX = new int[3];
        iconY = new int[3];
        Animator[] group = animators;
        for (int i = 0; i < 3; i++) {
            if (group != null) {
                SpriteCache.releaseSprite(group[i].getData());
                group[i].setData(null);
                Animator.recycle(group[i]);
                group[i] = null;
            }
            iconImageIds[i] = -1;
            iconFrames[i] = -1;
            iconXPercent[i] = -1;
            iconYPercent[i] = -1;
            iconX[i] = -1;
            iconY[i] = -1;
        }
    }

    /**
     * Menu ids whose selection starts on the next enabled sibling instead of the first item; open
     * and entering a level call moveSelection once for them.
     */
    private static boolean isLinkPage(int id) {
        return id == 16 || id == 2 || id == 23 || id == 92 || id == 34;
    }

    /**
     * Chooses the title from a menuTable row: an icon frame from column 8 if it is zero or more,
     * otherwise the text id in column 7 with column 2 as fallback. The row of id 101 always uses
     * text 19, and a text id of zero or less means no title.
     */
    private void setTitleFor(int index) {
        titleIconIndex = menuTable[index][8];
        if (titleIconIndex >= 0) {
            title = null;
            hasTitle = true;
            return;
        }
        int textId = menuTable[index][7];
        if (textId < 0) {
            textId = menuTable[index][2];
        }
        if (index == indexOf(101)) {
            textId = 19;
        }
        hasTitle = textId > 0;
        if (hasTitle) {
            title = TextTable.getText(textId);
        } else {
            title = null;
        }
    }

    /**
     * Counts enabled items at items[index]'s level from index onward, passing over deeper and
     * skipped items and stopping at the first shallower one. Example, levels [1,2,2,1,1] from 0:
     * items 0, 3 and 4 count, giving 3.
     */
    private void countChildren(int index) {
        int y;
        subItemCount = 0;
        if (items != null) {
            y = ((int[]) items.elementAt(index))[1];
            int guard = itemCount;
            while (index < guard) {
                int[] item = (int[]) items.elementAt(index++);
                if ((item[3] & 3) != 0) {
                    if (y > item[1]) {
                        break;
                    }
                } else if (y > item[1]) {
                    break;
                } else if (y == item[1]) {
                    subItemCount++;
                }
            }
        }
    }

    /**
     * Linear search on column 0; returns the first matching row, or -1 if none matches.
     */
    private static int indexOf(int id) {
        int n = menuTable.length;
        int i = 0;
        while (true) {
            if (i < n) {
                if (menuTable[i][0] != id) {
                    i++;
                    continue;
                }
            } else {
                i = -1;
            }
            break;
        }
        return i;
    }

    /**
     * Shows the screen: marks it open with status 16, joins event dispatch, builds animators for
     * filled icon records, and picks the button sprite and animation (sprite 6 with animation 0 in
     * compact layout, animation 17 for menus 121 and 200). It then lays out the rows and sets the
     * soft keys unless a main menu panel is open.
     */
    public final void open() {
        setStatusFlag(16, true);
        setStatusFlag(2, false);
        active = true;
        Event.register(this);
        if (animators == null) {
            animators = new Animator[3];
        }
        Animator[] anims = animators;
        int[] ids = iconImageIds;
        int[] frames = iconFrames;
        int[] iconsX = iconX;
        int[] iconsY = iconY;
        for (int i = 0; i < 3; i++) {
            // Only records with both an image id and an animation get an animator; animators
            // already built are kept when open runs again.
            if (anims[i] == null && ids[i] >= 0 && frames[i] >= 0) {
                anims[i] = Animator.obtain();
                anims[i].setData(SpriteCache.loadSprite(ids[i]));
                anims[i].setAnimation(frames[i]);
                anims[i].setAnchor(iconsX[i], iconsY[i]);
            }
        }
        if (iconButton == null) {
            iconButton = Animator.obtain();
        }
        int spriteId = 4;
        int state = 16;
        if (compact) {
            spriteId = 6;
            state = 0;
        }
        if (currentId == indexOf(121) || currentId == indexOf(200)) {
            state = 17;
        }
        iconButton.setData(SpriteCache.loadSprite(spriteId));
        iconButton.setAnimation(state);
        layoutItems();
        if (isLinkPage(menuTable[currentId][0])) {
            moveSelection(1, false, 0);
        }
        // Kept so that applyViewDef can restore the soft-key icons when the menu closes while no panel is open.
        savedMusic = MainGame.getButtonIcons();
        if (!MainMenuPanel.isOpen) {
            if (isSpecialPage() || currentId == indexOf(90) || currentId == indexOf(110)
                || currentId == indexOf(200) || currentId == indexOf(204)) {
                MainGame.setButtons(-1, -1, true);
            } else {
                MainGame.setButtons(3, 2, true);
            }
        }
    }

    /**
     * Sent as the last argument of the event dispatched for a leaf item; reset to 0 on close.
     */
    public final void setLastOption(int option) {
        lastOption = option;
    }

    /**
     * Replaces only the text title; titleIconIndex is untouched, so a title icon, if set, is still
     * drawn in its place.
     */
    public final void setTitle(String title2) {
        title = title2;
        hasTitle = title != null;
    }

    /**
     * Consumes all input while a command sequence runs outside a QTE. Type 2 events carry a key
     * mask in params[1]: bits of 258 or 1032 move up, 16388 or 4112 move down, 264224 selects and
     * 524288 goes back. Other masks are consumed with no action, and other event types are
     * returned unconsumed.
     */
    @Override
    public final boolean handleEvent(Event evt) {
        if (MainGame.commandSequence.isRunning() && !QteEvent.running) {
            return true;
        }
        boolean consumed;
        switch (evt.getType()) {
            case 2: {
                {
                    // A zero first parameter is consumed with no action.
                    if (evt.getParams()[0] == 0) {
                        consumed = true;
                        break;
                    }
                    int mask = evt.getParams()[1];
                    int flags = 258;
                    if ((mask & flags) != 0 || (mask & 1032) != 0) {
                        scrollDir = -1;
                        navMode = 2;
                        moveSelection(scrollDir, false, 0);
                        MainGame.needsRepaint = true;
                        if (MainGame.extraOption) {
                            SoundPlayer.playSound(29, 1);
                        }
                        consumed = true;
                        break;
                    }
                    flags = 16388;
                    if ((mask & flags) != 0 || (mask & 4112) != 0) {
                        scrollDir = 1;
                        navMode = 2;
                        moveSelection(scrollDir, false, 0);
                        MainGame.needsRepaint = true;
                        if (MainGame.extraOption) {
                            SoundPlayer.playSound(29, 1);
                        }
                        consumed = true;
                        break;
                    }
                    if ((mask & 264224) != 0) {
                        // An optional third parameter names the item to act on.
                        if (evt.getParams().length > 2) {
                            int sel = evt.getParams()[2];
                            if (navMode != 2 || selected != sel) {
                                navMode = 2;
                                selected = sel;
                            }
                        }
                        // The position is pushed before the child search; for a leaf, popHistory
                        // below pops that same entry, restoring this selection and recomputing the
                        // level.
                        if (historyDepth < 4) {
                            historyStack[historyDepth] = (selected << 16) + focused;
                            historyDepth++;
                        }
                        focusedIndex = -1;
                        if (!moveSelection(1, false, 1)) {
                            // Leaf item
                            popHistory();
                            int ptr = selected;
                            int[] item = (int[]) items.elementAt(ptr);
                            int callerId = lastOption;
                            // Flag 64 closes the screen before the action is handled.
                            if ((item[3] & 64) != 0) {
                                applyViewDef();
                            }
                            // Action 108 acts as back instead of being dispatched; any other
                            // action goes out as an event of type 3 carrying columns 4 to 6 and
                            // lastOption.
                            if (item[4] == 108) {
                                refresh();
                            } else {
                                Event.dispatch(Event.obtain(3, new int[]{item[4], item[5], item[6]},
                                        0, callerId));
                            }
                        } else {
                            // Enter sub-level
                            int menuIndex = selected + currentId;
                            // selected is now the first child, so row selected + currentId is the
                            // parent item, whose title heads the new level.
                            setTitleFor(menuIndex);
                            countChildren(selected);
                            if (menuIndex == indexOf(121)) {
                                setScroll(defaultScrollX, defaultScrollY);
                                if (iconButton != null) {
                                    iconButton.setAnimation(17);
                                }
                            }
                            computeBounds();
                            layoutItems();
                            if (isLinkPage(menuTable[menuIndex][0])) {
                                moveSelection(1, false, 0);
                            }
                            if (!MainMenuPanel.isOpen) {
                                MainGame.setButtons(3, 2, true);
                            }
                        }
                        MainGame.needsRepaint = true;
                        consumed = true;
                        break;
                    }
                    if ((mask & 524288) != 0) {
                        refresh();
                        MainGame.needsRepaint = true;
                    }
                    consumed = true;
                }
                break;
            }
            default:
                consumed = false;
                break;
        }
        // Runs for every event that reaches this point, consumed or not.
        if (QteEvent.running && QteEvent.finished) {
            MainGame.qteEvent.finish();
            MainGame.needsRepaint = true;
        }
        return consumed;
    }

    /**
     * Closes the screen when status 16 is set: resets position, history and scroll, recycles group
     * icon animators, leaves event dispatch, and restores the soft-key icons saved in open unless
     * a main menu panel is open. With mode3 1 it also drops the items and sets currentId to -1, so
     * the screen needs a new load before it is reopened.
     */
    public final void applyViewDef() {
        if (!hasStatus(16)) {
            return;
        }
        if (currentId == indexOf(20) || currentId == indexOf(299) || currentId == indexOf(250)
            || currentId == indexOf(200) || currentId == indexOf(204)) {
            MainGame.setHudVisible(true);
        }
        focused = 0;
        selected = 0;
        lastOption = 0;
        historyDepth = 0;
        resetScroll();
        Animator[] group = animators;
        if (group != null) {
            for (int i = 0; i < 3; i++) {
                if (group[i] != null) {
                    SpriteCache.releaseSprite(group[i].getData());
                    group[i].setData(null);
                    Animator.recycle(group[i]);
                    group[i] = null;
                }
            }
        }
        if (mode3 == 1) {
            items.removeAllElements();
            itemCount = 0;
            title = null;
            currentId = -1;
        }
        setStatusFlag(16, false);
        Event.unregister(this);
        active = false;
        focusedIndex = -1;
        // The sprite loaded by drawIcon exists only while hasExtras is set.
        if (hasExtras) {
            hasExtras = false;
            SpriteCache.releaseSprite(overlayImage);
            overlayImage = null;
        }
        for (int i = 0; i < 3; i++) {
            if (animators[i] != null && iconImageIds[i] >= 0 && iconFrames[i] >= 0) {
                SpriteCache.releaseSprite(animators[i].getData());
            }
        }
        if (!MainMenuPanel.isOpen) {
            MainGame.setButtonIcons(savedMusic);
        }
    }

    /**
     * Paints the group icons, dialog frame, title and the visible siblings from focused, and lets
     * a pointer over a recorded row band select it. It then moves focused one sibling toward the
     * selection: back when the selected row lies above bounds2, forward when its bottom passes
     * bounds2, and in scrollDir when it was not drawn. needsRepaint is left set on special pages.
     */
    @Override
    public final void draw() {
        if (!hasStatus(16) && !hasStatus(2)) {
            return;
        }
        if (MainGame.tutorialScene && !MainGame.tutorialKeyPressed) {
            return;
        }
        updateButtonStyles();
        int screenW = MainGame.getScreenWidth();
        int screenH = MainGame.getScreenHeight();
        Animator[] group = animators;
        if (group != null) {
            for (int i = 0; i < 3; i++) {
                if (group[i] != null) {
                    group[i].paint();
                }
            }
        }
        if (drawBackground && !hasExtras) {
            int[] rect = bounds2;
            int dialogX = rect[0];
            int dialogY = rect[1];
            int dialogWidth = rect[2];
            int dialogHeight = rect[3];
            useCursorImage = true;
            // the top level of a special page gets a larger frame
            if (historyDepth == 0 && isSpecialPage()) {
                // Grows the frame by one eighth of each size on every side: 180x187 becomes
                // 224x233, shifted 22 left and 23 up.
                int stepX = dialogWidth >> 3;
                int stepY = dialogHeight >> 3;
                dialogY -= stepY;
                dialogWidth += stepX << 1;
                dialogHeight += stepY << 1;
                dialogX -= stepX;
            }
            if (useCursorImage) {
                // cursorImage is static, so sprite 4 and its border sizes are loaded once for all
                // screens.
                if (cursorImage == null) {
                    cursorImage = SpriteCache.loadSprite(4);
                    cursorOffsetX = cursorImage.getFrameWidth(5);
                    cursorOffsetY = cursorImage.getFrameHeight(3);
                }
                if (useCursorImage && cursorImage != null) {
                    DrawUtil.drawTileFrame(dialogX, dialogY, dialogWidth, dialogHeight, cursorImage,
                        cursorOffsetX, cursorOffsetY, -1);
                }
            } else {
                GameEngine.drawTiledRegion(GameEngine.graphics2, dialogX, dialogY, dialogWidth, dialogHeight);
                GameEngine.setColor(0xffffff);
                Display2.drawScreenRect(dialogX, dialogY - 1, dialogX + dialogWidth, dialogY - 1);
                Display2.drawScreenRect(dialogX, dialogY + dialogHeight, dialogX + dialogWidth, dialogY + dialogHeight);
                Display2.drawScreenRect(dialogX - 1, dialogY, dialogX - 1, dialogY + dialogHeight);
                Display2.drawScreenRect(dialogX + dialogWidth, dialogY, dialogX + dialogWidth, dialogY + dialogHeight);
            }
        }
        if (hasTitle && (title != null || titleIconIndex >= 0)) {
            int titleX = bounds2[0] + (bounds2[2] >> 1);
            int titleY = bounds2[1] + 30;
            if (titleIconIndex >= 0) {
                drawIcon(titleIconIndex, titleX, titleY);
            } else {
                MainGame.textRenderer.setPageIndex(0);
                MainGame.textRenderer.drawString(GameEngine.graphics2, title, titleX, titleY, 3);
            }
        }
        int pX = MainGame.getPointerX();
        int pY = MainGame.getPointerY();
        // Pointer hover selects only when no QTE, help, about or options screen is up, and only
        // inside the column centerX ± itemWidth/2.
        if ((DirectionPad.refreshRequested || DirectionPad.touchActive) && !QteEvent.running
            && !HelpScreen.active && !AboutScreen.visible && !OptionsMenu.menuOpen) {
            short cx = centerX;
            if (pX >= cx - (itemWidth >> 1) && pX <= cx + (itemWidth >> 1)) {
                // Rows not laid out keep -99 and cannot match.
                for (int i = rowYs.length - 1; i >= 0; i--) {
                    if (pY > rowYs[i] && pY < rowYs[i] + 30) {
                        if (selected != i && MainGame.extraOption) {
                            SoundPlayer.playSound(29, 1);
                        }
                        focusedIndex = i;
                        selected = i;
                        navMode = 2;
                        break;
                    }
                }
            }
        }
        // The loop below walks selected through the siblings; sel and fok hold the real selection
        // and scroll position and are restored after it.
        int sel = selected;
        if (layoutMode <= 1) {
            focused = selected;
        }
        int fok = focused;
        int[] rect = {bounds2[0], bounds2[1], bounds2[2], bounds2[3]};
        int lineHeight = 30;
        int firstOffset = 30;
        int startY = 37;
        if (hasExtras) {
            lineHeight += 10;
            firstOffset += 10;
            startY += 10;
            rect[0] = rect[0];
            rect[1] -= 0;
        }
        int cx = rect[0] + (rect[2] >> 1);
        int y = firstOffset + rect[1];
        if (hasTitle) {
            y += startY;
        }
        selected = focused;
        Vector vec = items;
        int rowY = ((int[]) vec.elementAt(selected))[1];
        int maxCount = itemCount;
        int hitY = -1;
        int flag = -1;
        for (int idx = 0; y < rect[1] + rect[3] && idx < maxCount; idx++) {
            int[] item = (int[]) vec.elementAt(selected);
            int iconIndex = item[9];
            int btnLeft = centerX - (itemWidth >> 1);
            int btnTop = rowYs[0] - 15;
            if (layoutMode > 1) {
                btnTop = y - 15;
            }
            short btnWidth = itemWidth;
            // Selected row: text page 5 (page 0 under status 2), its column 9 icon frame, and in
            // compact layout with a positive frame the button painted beside the row; other rows
            // use page 0 and column 10.
            if (selected == sel) {
                if (hasStatus(2)) {
                    MainGame.textRenderer.setPageIndex(0);
                } else {
                    MainGame.textRenderer.setPageIndex(5);
                }
                if (hasExtras) {
                    flag = item[9];
                }
                if (!compact || flag <= 0) {
                    hitY = y;
                } else {
                    if (!hasStatus(2) && iconButton != null) {
                        int bx = bounds2[0] + 72;
                        int by = y - 2 + 15;
                        iconButton.setAnchor(bx, by);
                        iconButton.paint();
                    }
                    hitY = y;
                }
            } else {
                MainGame.textRenderer.setPageIndex(0);
                if (hasExtras) {
                    flag = item[10];
                }
            }
            if (item[1] < rowY) {
                break;
            }
            if (item[1] > rowY) {
                continue;
            }
            // A non-negative frame draws an icon; otherwise the text from column 2 is drawn, with
            // frame 158 of the button sprite painted first behind the selected row.
            if (flag >= 0) {
                if (compact && flag != iconIndex) {
                    int[] btnRect = {btnLeft + 1, btnTop + 1, btnWidth - 2, 28};
                    drawIcon(6, cx, y - 2 + 15);
                }
                drawIcon(flag, cx, y + 15);
            } else {
                if (selected == sel) {
                    if (iconButton != null) {
                        iconButton.getData().paintFrameAt(158, centerX, y - 15 + 13);
                    }
                    cursorState = -1;
                }
                MainGame.textRenderer.drawString(GameEngine.graphics2, TextTable.getText(item[2]), cx, y, 3);
            }
            y += lineHeight;
            if (!moveSelection(1, false, 0) || selected == focused) {
                break;
            }
        }
        selected = sel;
        focused = fok;
        // Example: bounds2 top 66 and height 187 give a bottom of 253; a selected row at y 240
        // ends at 270, past 253, so focused advances one sibling.
        if (hitY >= 0) {
            if (hitY < bounds2[1]) {
                moveSelection(-1, true, 0);
            } else {
                int top = bounds2[1];
                if (hitY + lineHeight > bounds2[3] + top) {
                    moveSelection(1, true, 0);
                }
            }
        } else {
            moveSelection(scrollDir, true, 0);
        }
        GameEngine.fillScreenRect(0, 0, screenW, screenH);
        if (!isSpecialPage()) {
            MainGame.needsRepaint = false;
        }
    }

    @Override
    public final void update() {
        updateButtonStyles();
    }

    /**
     * Resolves menu id index to its row; an unknown id leaves currentId -1 and loads nothing. Rows
     * are appended after any items already present.
     */
    public final void load(int index) {
        currentId = indexOf(index);
        if (currentId < 0) {
            return;
        }
        int len = menuTable.length;
        int firstY = menuTable[currentId][1];
        // Collects every row after the menu's own row, up to the first row whose level is not
        // above the menu row's level (the next menu or an end row). This is its whole subtree in
        // file order.
        for (int i = currentId + 1; i < len; i++) {
            int[] row = menuTable[i];
            if (row[1] <= firstY) {
                break;
            }
            // One row with column 8, 9 or 10 at zero or more switches the whole screen to the
            // taller icon layout, 10 pixels more per line.
            if (!hasExtras && (menuTable[i][8] >= 0 || menuTable[i][9] >= 0 || menuTable[i][10] >= 0)) {
                hasExtras = true;
            }
            int pos = itemCount;
            items.insertElementAt(row, pos);
            itemCount++;
        }
        setTitleFor(currentId);
        // Index 0 is the first child row, so this counts the menu's top level.
        countChildren(0);
        // Menus 121 and 200 start with the default scroll and, outside compact layout, a button
        // playing animation 17.
        if (currentId == indexOf(121) || currentId == indexOf(200)) {
            setScroll(defaultScrollX, defaultScrollY);
            if (!compact && iconButton == null) {
                iconButton = Animator.obtain();
                iconButton.setData(SpriteCache.loadSprite(4));
                iconButton.setAnimation(17);
            }
        }
        computeBounds();
    }

    /**
     * items[0] is the menuTable row itself, so column 5 (the second dispatched action value) keeps
     * the new value, and column 6 stays 0, for every later screen of that menu too.
     */
    public final void setFirstItemValue(int value) {
        int[] item = (int[]) items.elementAt(0);
        item[5] = value;
        item[6] = 0;
    }
}
