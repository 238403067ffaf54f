/*
 * Shows a scrollable map of named areas loaded from a "/damap_<id>.bin" resource. A key toggles
 * between the player's map (playerType) and a world map (map 0), with the shared static
 * worldMapOpen tracking which one is shown. Unlocked (map, zone) byte pairs are kept in a flat
 * array and persisted in the "stageset" record store; the constructor seeds and reads that store,
 * and setFrameImage and resetUnlocks write it. open must run before drawing, because it sets
 * status flag 16 and builds the arrow animators that draw uses. handleEvent records keys for
 * scrollMap, toggles maps, and closes through applyViewDef, which restores the state open saved.
 */
package com.dorverel.app;

import com.dorverel.engine.Animator;
import com.dorverel.engine.Display2;
import com.dorverel.engine.GameEngine;
import com.dorverel.engine.Sprite;
import com.dorverel.engine.TextRenderer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class WorldMapScreen extends com.dorverel.app.Sprite {

    /**
     * True from open until applyViewDef closes the screen.
     */
    public static boolean running = false;

    // Static state shared across all instances
    private static Animator upArrow = null;
    /**
     * The four arrow animators and their sprite are static and built once by open, then shared by
     * all instances.
     */
    private static Animator downArrow = null;
    private static Animator leftArrow = null;
    private static Animator rightArrow = null;
    private static Sprite arrowImage = null;
    /**
     * Holds the DirectionPad enabled state from before open forced it on; the close path restores
     * it.
     */
    private static boolean savedSoundState = false;
    /**
     * Set true by keys that are stored for scrolling, and false by the toggle and close keys or by
     * any other type-2 event.
     */
    public static boolean active = false;
    /**
     * Last key mask stored by handleEvent. scrollMap reads it to choose a direction.
     */
    private static int keyState = 0;
    private static boolean worldMapOpen = false;

    /**
     * Parallel per-area arrays, each areaCount long and filled by loadMap. areaTypes and areaFlags
     * form the map and zone pair checked against unlockedPairs.
     */
    private String[] areaNames = null;
    private short[] areaX = null;
    private short[] areaY = null;
    private short[] areaWidth = null;
    private short[] areaHeight = null;
    private byte[] areaTypes = null;
    private byte[] areaFlags = null;
    public byte selectedArea = 0;
    private byte areaCount = 0;
    private byte blockCount = 0;
    /**
     * Each row holds x1, y1, x2, y2, which draw passes to drawScreenRect.
     */
    private short[][] blockRects = null;
    /**
     * Scroll offsets added to every area and block position; scrollMap moves them in 8-pixel
     * steps, and centerOnArea sets them directly.
     */
    private short offsetX = 0;
    private short offsetY = 0;
    /**
     * Button icons captured by open and given back by applyViewDef.
     */
    private int[] savedState = new int[2];
    public byte playerType = 1;
    private short titleId = 0;
    private short hintId = 0;
    /**
     * When targetFlag is set, targetArea is the area that blinks and centerOnArea resets the
     * offsets to 0; otherwise selectedArea blinks and is centred.
     */
    private byte targetArea = 0;
    private boolean targetFlag = false;
    /**
     * Must hold an even count. The default holds the single pair (1, 1).
     */
    private byte[] unlockedPairs = {1, 1};  // [mapId, zoneId] pairs flattened
    /**
     * Drives the highlight colour in drawBlinkArea, cycling through 0 to 4.
     */
    private byte blinkTick = 0;
    /**
     * Marquee shift of the hint text, in pixels.
     */
    private short scrollOffset = 0;
    /**
     * Loads map 1 (the initial playerType) and then seeds the store with the default pairs only if
     * it is empty. After that, when the store holds exactly one record, it replaces unlockedPairs
     * with that record. Any failure is printed and the defaults remain.
     */
    public WorldMapScreen() {
        this.setStatusFlag(32, true);
        this.setData(new byte[]{2});
        this.loadMap(this.playerType);
        this.saveUnlocks(true);
        javax.microedition.rms.RecordStore store = null;
        try {
            store = javax.microedition.rms.RecordStore.openRecordStore("stageset", true);
            if (store.getNumRecords() == 1) {
                byte[] record = store.getRecord(1);
                ByteArrayInputStream bais = new ByteArrayInputStream(record);
                DataInputStream dis = new DataInputStream(bais);
                // Record layout is one length byte followed by that many pair bytes.
                byte size = dis.readByte();
                this.unlockedPairs = new byte[size];
                for (int i = 0; i < size; i++) {
                    this.unlockedPairs[i] = dis.readByte();
                }
                bais.close();
                dis.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            closeStore(store);
        }
    }

    // With flag set, only writes when the store is still empty
    private void saveUnlocks(boolean flag) {
        // With flag false it always writes, adding record 1 when the store is empty and
        // overwriting it otherwise.
        javax.microedition.rms.RecordStore store = null;
        try {
            store = javax.microedition.rms.RecordStore.openRecordStore("stageset", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            if (!flag) {
                // The length goes out as a single byte, so the list reads back correctly only
                // while it holds at most 127 bytes.
                dos.writeByte(this.unlockedPairs.length);
                for (int i = 0; i < this.unlockedPairs.length; i++) {
                    dos.writeByte(this.unlockedPairs[i]);
                }
                byte[] data = baos.toByteArray();
                if (store.getNumRecords() <= 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
            } else if (store.getNumRecords() == 0) {
                dos.writeByte(this.unlockedPairs.length);
                for (int i = 0; i < this.unlockedPairs.length; i++) {
                    dos.writeByte(this.unlockedPairs[i]);
                }
                byte[] data = baos.toByteArray();
                store.addRecord(data, 0, data.length);
            }
            dos.close();
            baos.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            closeStore(store);
        }
    }

    /**
     * Closing errors are printed and swallowed, so the finally blocks that call this cannot throw.
     */
    private static void closeStore(javax.microedition.rms.RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Scans the flattened list two bytes at a time: [1, 1, 2, 3] holds the pairs (1,1) and (2,3).
     */
    private boolean isUnlocked(int mapId, int zoneId) {
        int len = this.unlockedPairs.length;
        for (int i = 0; i < len; i += 2) {
            if (this.unlockedPairs[i] == mapId && this.unlockedPairs[i + 1] == zoneId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Map content is drawn shifted by 225 pixels across and 25 pixels down, plus the scroll
     * offsets; names sit 3 pixels inside the box.
     */
    private void drawBlinkArea(int i) {
        MainGame.textRenderer.setPageIndex(3);
        MainGame.textRenderer.drawString(GameEngine.graphics2, this.areaNames[i], this.areaX[i] + this.offsetX + 3 + 225, this.areaY[i] + this.offsetY + 3 + 25, 20);
        // The colour is chosen from the tick before it advances. Ticks 0 to 2 use -1 and ticks 3
        // and 4 use 10494192, so in each 5-draw cycle the outline shows one colour for three draws
        // and the other for two.
        if (this.blinkTick > 2) {
            Display2.setColor(10494192);
        } else {
            Display2.setColor(-1);
        }
        this.blinkTick = (byte)((this.blinkTick + 1) % 256);
        if (this.blinkTick > 4) {
            this.blinkTick = 0;
        }
        Display2.drawRectOutline(this.areaX[i] + this.offsetX + 225, this.areaY[i] + this.offsetY + 25, this.areaWidth[i], this.areaHeight[i]);
    }

    /**
     * Steps the view 8 pixels toward the direction of the stored key, but only if some area lies
     * past that edge.
     */
    public final void scrollMap() {
        boolean atRight = false;
        int clipRight = Display2.getScreenWidth() - 225;
        boolean atLeft = false;
        boolean atBottom = false;
        boolean atTop = false;
        // Each area sets at most one flag, tested in the order bottom, top, right, left. An area
        // past both the bottom and the right edges therefore counts only as bottom.
        for (int i = 0; i < this.areaCount; i++) {
            if (this.areaY[i] + this.areaHeight[i] + this.offsetY > Display2.getScreenHeight() - 40) {
                atBottom = true;
            } else if (this.areaY[i] + this.offsetY < 50) {
                atTop = true;
            } else if (this.areaX[i] + this.areaWidth[i] + this.offsetX > clipRight) {
                atRight = true;
            } else if (this.areaX[i] + this.offsetX < 10) {
                atLeft = true;
            }
        }
        // Only one direction moves per call, taken from the first mask set in keyState. Adding to
        // offsetY moves content down, which reveals areas beyond the top edge.
        if ((keyState & 0x102) != 0) {
            if (atTop) {
                this.offsetY += 8;
            }
        } else if ((keyState & 0x4004) != 0) {
            if (atBottom) {
                this.offsetY -= 8;
            }
        } else if ((keyState & 0x408) != 0) {
            if (atLeft) {
                this.offsetX += 8;
            }
        } else if ((keyState & 0x1010) != 0 && atRight) {
            this.offsetX -= 8;
        }
    }

    /**
     * Puts the unlock list back to the single pair (1, 1) in memory and overwrites the stored
     * record to match.
     */
    public final void resetUnlocks() {
        javax.microedition.rms.RecordStore store = null;
        try {
            store = javax.microedition.rms.RecordStore.openRecordStore("stageset", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            this.unlockedPairs = new byte[2];
            dos.writeByte(this.unlockedPairs.length);
            for (int i = 0; i < this.unlockedPairs.length; i++) {
                this.unlockedPairs[i] = 1;
                dos.writeByte(this.unlockedPairs[i]);
            }
            byte[] data = baos.toByteArray();
            if (store.getNumRecords() <= 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            dos.close();
            baos.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            closeStore(store);
        }
    }

    /**
     * Saves the DirectionPad state and the button icons for applyViewDef to restore, and picks
     * button set 8 for the world map or 7 for the player's map. The arrows, all sharing sprite 4,
     * are built once at fixed positions.
     */
    public final void open() {
        this.setStatusFlag(16, true);
        Event.register(this);
        savedSoundState = DirectionPad.isEnabled();
        DirectionPad.setEnabled(true);
        DirectionPad.setShowCenterHint(false);
        this.savedState = MainGame.getButtonIcons();
        if (worldMapOpen) {
            MainGame.setButtons(8, 2, true);
        } else {
            MainGame.setButtons(7, 2, true);
        }
        running = true;
        active = true;
        keyState = 0;
        this.scrollOffset = 0;
        if (arrowImage == null) {
            arrowImage = SpriteCache.loadSprite(4);
            upArrow = new Animator(arrowImage, 40, 60);
            upArrow.setAnimation(6);
            upArrow.setFrame(0);
            downArrow = new Animator(arrowImage, 40, 110);
            downArrow.setAnimation(7);
            downArrow.setFrame(0);
            leftArrow = new Animator(arrowImage, 20, 85);
            leftArrow.setAnimation(11);
            leftArrow.setFrame(0);
            rightArrow = new Animator(arrowImage, 60, 85);
            rightArrow.setAnimation(10);
            rightArrow.setFrame(0);
        }
    }

    /**
     * Reads an area count byte and then per area: a UTF name, four shorts and two bytes. A block
     * count and four shorts per block follow, then the target flag, target area, title id and hint
     * id. An IOException is swallowed, which keeps the arrays and fields read up to that point.
     */
    public final void loadMap(int mapId) {
        InputStream is = GameEngine.openResource("/damap_" + mapId + ".bin");
        DataInputStream dis = new DataInputStream(is);
        try {
            this.areaCount = dis.readByte();
            this.areaNames = new String[this.areaCount];
            this.areaX = new short[this.areaCount];
            this.areaY = new short[this.areaCount];
            this.areaWidth = new short[this.areaCount];
            this.areaHeight = new short[this.areaCount];
            this.areaTypes = new byte[this.areaCount];
            this.areaFlags = new byte[this.areaCount];
            for (int i = 0; i < this.areaCount; i++) {
                this.areaNames[i] = dis.readUTF();
                // Boxes are widened from the file values: stored x 100 and width 50 become x 92
                // and width 67.
                this.areaX[i] = (short)(dis.readShort() - 8);
                this.areaY[i] = dis.readShort();
                this.areaWidth[i] = (short)(dis.readShort() + 17);
                this.areaHeight[i] = dis.readShort();
                this.areaTypes[i] = dis.readByte();
                this.areaFlags[i] = dis.readByte();
            }
            this.blockCount = dis.readByte();
            this.blockRects = new short[this.blockCount][4];
            for (int i = 0; i < this.blockCount; i++) {
                for (int j = 0; j < 4; j++) {
                    this.blockRects[i][j] = dis.readShort();
                }
                // Rows whose x1 differs from x2 are shortened by 8 pixels at each horizontal end;
                // rows with equal x values keep their coordinates.
                if (this.blockRects[i][0] != this.blockRects[i][2]) {
                    short[] row = this.blockRects[i];
                    row[0] = (short)(row[0] + 8);
                    row = this.blockRects[i];
                    row[2] = (short)(row[2] - 8);
                }
            }
            this.targetFlag = dis.readBoolean();
            this.targetArea = dis.readByte();
            this.titleId = dis.readShort();
            this.hintId = dis.readShort();
            dis.close();
        } catch (IOException ex) {
        }
    }

    /**
     * Adds the (mapId, zoneId) pair if it is absent and saves the list at once; a pair already
     * present changes nothing. Ids are stored as bytes, so only their low 8 bits are kept.
     */
    public final void setFrameImage(int mapId, int zoneId) {
        boolean found = false;
        int len = this.unlockedPairs.length;
        for (int i = 0; i < len; i += 2) {
            if (this.unlockedPairs[i] == mapId && this.unlockedPairs[i + 1] == zoneId) {
                found = true;
                break;
            }
        }
        if (!found) {
            byte[] newPairs = new byte[len + 2];
            for (int i = 0; i < len; i++) {
                newPairs[i] = this.unlockedPairs[i];
            }
            newPairs[len++] = (byte)mapId;
            newPairs[len] = (byte)zoneId;
            this.unlockedPairs = newPairs;
            this.saveUnlocks(false);
        }
    }

    @Override
    public final boolean handleEvent(Event event) {
        // Always returns true, so every event counts as handled.
        int[] params = event.getParams();
        switch (event.getType()) {

            case 2:
                MainGame.needsRepaint = true;
                int keys = params[1];
                if (params[0] == 1) {
                    // While the world map shows, this key returns to the player's map. Otherwise
                    // it closes the screen and restores the DirectionPad state and the centre
                    // hint.
                    if ((keys & 0x80000) != 0) {
                        if (worldMapOpen) {
                            worldMapOpen = false;
                            MainGame.setButtons(7, 2, true);
                            this.loadMap(this.playerType);
                            this.centerOnArea();
                        } else {
                            DirectionPad.setEnabled(savedSoundState);
                            DirectionPad.setShowCenterHint(true);
                            this.applyViewDef();
                        }
                        active = false;
                    } else if ((keys & 0x40000) != 0) {
                        if (worldMapOpen) {
                            MainGame.setButtons(7, 2, true);
                            worldMapOpen = false;
                            this.loadMap(this.playerType);
                            this.centerOnArea();
                        } else {
                            MainGame.setButtons(8, 2, true);
                            this.loadMap(0);
                            worldMapOpen = true;
                            this.centerOnArea();
                        }
                        active = false;
                    } else {
                        // Any other pressed key is stored for scrollMap.
                        keyState = keys;
                        active = true;
                    }
                } else {
                    active = false;
                }
            default:
                break;
        }
        return true;
    }

    public final void applyViewDef() {
        // Acts only while open, so repeated calls do nothing.
        if (this.hasStatus(16)) {
            active = false;
            keyState = 0;
            this.blinkTick = 0;
            this.scrollOffset = 0;
            running = false;
            this.setStatusFlag(16, false);
            Event.unregister(this);
            MainGame.setButtonIcons(this.savedState);
        }
    }

    @Override
    protected final void draw() {
        // Painted only while status flag 16 is set, which only open sets.
        if (!this.hasStatus(16)) return;
        int sw = Display2.getScreenWidth();
        int sh = Display2.getScreenHeight();
        Display2.fillTileImage(-1358954496);
        Display2.drawTiledRegion(GameEngine.graphics2, 0, 0, sw, sh);
        if (worldMapOpen) {
            int cx = sw >> 1;
            MainGame.textRenderer.setPageIndex(3);
            MainGame.textRenderer.drawString(GameEngine.graphics2, "\u6e38\u620f\u4e16\u754c\u5730\u56fe", cx, 6, 17);
            MainGame.textRenderer.setPageIndex(3);
            MainGame.textRenderer.drawString(GameEngine.graphics2, "\u70b9\u51fb\u5de6\u4e0a\u89d2\u5173\u95ed\u4e16\u754c\u5730\u56fe", cx, sh - 2, 33);
        } else {
            int cx = sw >> 1;
            MainGame.textRenderer.drawString(GameEngine.graphics2, TextTable.getText(this.titleId), cx, 6, 17);
            // The hint scrolls 2 pixels left each draw. It restarts at x = sw - 10 once the shift
            // exceeds the text width plus the screen width.
            MainGame.textRenderer.drawString(GameEngine.graphics2, TextTable.getText(this.hintId), sw - 10 - this.scrollOffset, sh - TextRenderer.getTextHeight() - 8, 36);
            if (this.scrollOffset > TextRenderer.getTextWidth() + sw) {
                this.scrollOffset = 0;
            } else {
                this.scrollOffset += 2;
            }
            MainGame.textRenderer.setPageIndex(3);
            MainGame.textRenderer.drawString(GameEngine.graphics2, "\u70b9\u51fb\u5de6\u4e0a\u89d2\u6253\u5f00\u4e16\u754c\u5730\u56fe", cx, sh - 2, 33);
        }
        Display2.setColor(-1);
        int lineY = TextRenderer.getTextHeight() + 12;
        int bottomY = sh - TextRenderer.getTextHeight() - 8;
        Display2.drawScreenRect(0, lineY + 25, sw, lineY + 25);
        Display2.drawScreenRect(0, bottomY, sw, bottomY);
        int areaHeight = sh - TextRenderer.getTextHeight() - 8;
        Display2.fillScreenRect(225, TextRenderer.getTextHeight() + 15 + 25, sw - 225, areaHeight - (TextRenderer.getTextHeight() + 15 + 25));
        for (int i = 0; i < this.blockCount; i++) {
            Display2.setColor(-1);
            int x1 = this.blockRects[i][0] + this.offsetX + 225;
            int y1 = this.blockRects[i][1] + this.offsetY + 25;
            int x2 = this.blockRects[i][2] + this.offsetX + 225;
            int y2 = this.blockRects[i][3] + this.offsetY + 25;
            Display2.drawScreenRect(x1, y1, x2, y2);
        }
        for (int i = 0; i < this.areaCount; i++) {
            // On the world map, areas of the player's map type blink and the rest are coloured by
            // unlock state (page 2 unlocked, page 14 locked). On the player's map, the target or
            // selected area blinks instead.
            if (this.areaTypes[i] == this.playerType && worldMapOpen) {
                this.drawBlinkArea(i);
            } else if (worldMapOpen) {
                if (this.isUnlocked(this.areaTypes[i], this.areaFlags[i])) {
                    MainGame.textRenderer.setPageIndex(2);
                } else {
                    MainGame.textRenderer.setPageIndex(14);
                }
                MainGame.textRenderer.drawString(GameEngine.graphics2, this.areaNames[i], this.areaX[i] + this.offsetX + 3 + 225, this.areaY[i] + this.offsetY + 3 + 25, 20);
                Display2.setColor(-1);
                Display2.drawRectOutline(this.areaX[i] + this.offsetX + 225, this.areaY[i] + this.offsetY + 25, this.areaWidth[i], this.areaHeight[i]);
            } else if (i == this.targetArea && this.targetFlag) {
                this.drawBlinkArea(i);
            } else if (i == this.selectedArea && !this.targetFlag) {
                this.drawBlinkArea(i);
            } else {
                if (MainGame.isSpecialStage(this.playerType, i)) {
                    // When heroReachedLevel10 is true, no page is set, so the name uses whatever
                    // page index was last set.
                    if (!MainGame.heroReachedLevel10()) {
                        MainGame.textRenderer.setPageIndex(1);
                    }
                } else if (this.isUnlocked(this.areaTypes[i], this.areaFlags[i])) {
                    MainGame.textRenderer.setPageIndex(2);
                } else {
                    MainGame.textRenderer.setPageIndex(14);
                }
                MainGame.textRenderer.drawString(GameEngine.graphics2, this.areaNames[i], this.areaX[i] + this.offsetX + 3 + 225, this.areaY[i] + this.offsetY + 3 + 25, 20);
                Display2.setColor(-1);
                Display2.drawRectOutline(this.areaX[i] + this.offsetX + 225, this.areaY[i] + this.offsetY + 25, this.areaWidth[i], this.areaHeight[i]);
            }
        }
        Display2.fillScreenRect(0, 0, MainGame.getScreenWidth(), MainGame.getScreenHeight());
        int canvasW2 = Display2.getScreenWidth() - 225;
        boolean atRight = false;
        boolean atLeft = false;
        boolean atBottom = false;
        boolean atTop = false;
        // Repeats the edge test from scrollMap, so an arrow appears exactly for each direction
        // scrollMap could move.
        for (int i = 0; i < this.areaCount; i++) {
            if (this.areaY[i] + this.areaHeight[i] + this.offsetY > Display2.getScreenHeight() - 40) {
                atBottom = true;
            } else if (this.areaY[i] + this.offsetY < 50) {
                atTop = true;
            } else if (this.areaX[i] + this.areaWidth[i] + this.offsetX > canvasW2) {
                atRight = true;
            } else if (this.areaX[i] + this.offsetX < 10) {
                atLeft = true;
            }
        }
        if (atTop) {
            upArrow.paint();
            upArrow.tick();
        }
        if (atBottom) {
            downArrow.paint();
            downArrow.tick();
        }
        if (atLeft) {
            leftArrow.paint();
            leftArrow.tick();
        }
        if (atRight) {
            rightArrow.paint();
            rightArrow.tick();
        }
        // The repaint request is cleared after each full paint.
        MainGame.needsRepaint = false;
    }

    public final String getSelectedName() {
        // Returns null before any area is loaded or when selectedArea is past the end.
        if (this.areaNames == null || this.selectedArea >= this.areaNames.length) {
            return null;
        }
        return this.areaNames[this.selectedArea];
    }

    /**
     * Sets the offsets so the chosen area's top-left corner lands at (sw/2 - 35, sh/2 - 10). On a
     * 240-pixel-wide screen, an area at x 100 gives offsetX = 120 - 35 - 100 = -15.
     */
    public final void centerOnArea() {
        int centerFx;
        int centerFy;
        int scrollW;
        int scrollH;
        if (worldMapOpen) {
            scrollW = (Display2.getScreenWidth() >> 1) - 35;
            scrollH = (Display2.getScreenHeight() >> 1) - 10;
            byte targetType = this.playerType;
            // Picks the first area whose type equals playerType. At least one such area must
            // exist; otherwise idx reaches the array length and indexing throws.
            int idx = 0;
            int len = this.areaTypes.length;
            while (idx < len) {
                if (this.areaTypes[idx] == targetType) break;
                idx++;
            }
            centerFx = scrollW - this.areaX[idx];
            centerFy = scrollH - this.areaY[idx];
            this.offsetX = (short)centerFx;
            this.offsetY = (short)centerFy;
        } else if (!this.targetFlag) {
            scrollW = (Display2.getScreenWidth() >> 1) - 35;
            scrollH = (Display2.getScreenHeight() >> 1) - 10;
            centerFx = scrollW - this.areaX[this.selectedArea];
            centerFy = scrollH - this.areaY[this.selectedArea];
            this.offsetX = (short)centerFx;
            this.offsetY = (short)centerFy;
        } else {
            this.offsetX = 0;
            this.offsetY = 0;
        }
    }
}
