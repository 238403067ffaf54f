/*
 * Manages six quick-use slots, each holding an item (type 1) or a skill, and persists them per
 * hero. setFrameImage opens a small picker for a pending item or skill and registers for events.
 * handleEvent then moves the cursor, binds the choice through bindSlot and closes the picker
 * through finishBinding. draw paints the picker only while status flag 16 is set. Each slot row is
 * an int[7] that bindSlot fills from item or skill data; only type and id are saved, so loadKeys
 * rebuilds the other fields by calling bindSlot again. A separate static table, keyBindings, keeps
 * a skill id and target pair for the same six keys.
 */
package com.dorverel.app;

import com.dorverel.engine.Animator;
import com.dorverel.engine.ByteStream;
import com.dorverel.engine.GameEngine;
import com.dorverel.engine.RmsStorage;
import com.dorverel.engine.Sprite;

public final class HotkeyScreen extends com.dorverel.app.Sprite {

    /**
     * Raised by setFrameImage and lowered by finishBinding; being static, it is shared by every
     * instance.
     */
    private static boolean settingMode = false;

    /**
     * Highlighted slot index; handleEvent steps it modulo 6, so it stays within 0 to 5.
     */
    private int cursor;
    /**
     * Id waiting to be bound. It is paired with pendingType, where 1 means an item and any other
     * positive value means a skill in bindSlot; finishBinding resets both to 0.
     */
    private int pendingId;
    private int pendingType;

    // Two values per key slot
    private static int[] keyBindings = null;

    private int panelX;
    private int panelY;

    /**
     * Row layout per slot: [0] type, [1] id, [2] countdown for type 2, [3] skill value from skill
     * data index 11, [4] icon sprite id, [5] icon animation, [6] item count. handleEvent writes -1
     * to mark a cleared slot; a fresh array holds zeros.
     */
    private int[][] slots = new int[6][7];
    /**
     * Created lazily by bindSlot. When a slot is emptied the animator is kept and only its sprite
     * is cleared, so a later bind reuses it.
     */
    Animator[] slotIcons = new Animator[6];
    /**
     * Sprite 4, loaded on the first setFrameImage; draw skips all frame painting while it is null.
     */
    private Sprite frameImage = null;

    /**
     * Labels in slot order; toKeyCode returns the character code of the same label for each slot.
     */
    private static String[] keyLabels = {"1", "3", "7", "9", "*", "#"};

    public HotkeyScreen() {
        this.setData(new byte[]{2, 7});
        zGlobal.registerObject(this);
    }

    /**
     * Closes the picker by undoing setFrameImage: it stops event delivery, resets cursor and
     * pending values, and clears flag 16 so draw stops painting.
     */
    private void finishBinding() {
        Event.unregister(this);
        this.cursor = 0;
        this.pendingId = 0;
        this.pendingType = 0;
        if (this.hasStatus(16)) {
            this.setStatusFlag(16, false);
            settingMode = false;
        }
    }

    /**
     * Each slot owns two ints: index keySlot*2 holds the skill id and the next index holds the
     * target. For example, slot 2 uses indices 4 and 5. The 12-int array is created on first use,
     * and a keySlot above 5 runs past its end.
     */
    public static final void setKeyBinding(int keySlot, int skillId, int targetPos) {
        if (keyBindings == null) {
            keyBindings = new int[12];
        }
        keyBindings[keySlot << 1] = skillId;
        keyBindings[(keySlot << 1) + 1] = targetPos;
    }

    /**
     * Returns the shared array itself, or null until setKeyBinding has run once.
     */
    public static int[] getKeyBindings() {
        if (keyBindings != null) return keyBindings;
        return null;
    }

    /**
     * Maps slots 0 to 5 to the character codes of "1", "3", "7", "9", "*" and "#", matching
     * keyLabels; any other slot gives -1.
     */
    public static int toKeyCode(int slot) {
        switch (slot) {
            case 0: return 49;
            case 1: return 51;
            case 2: return 55;
            case 3: return 57;
            case 4: return 42;
            case 5: return 35;
            default: return -1;
        }
    }

    /**
     * Uses the same per-hero record name as loadKeys and saveKeys.
     */
    public static void deleteSavedKeys(int heroIdx) {
        RmsStorage.deleteRecord("GZ-RMSHK" + heroIdx);
    }

    /**
     * Counts down field [2] by the engine's frame delta, only for type-2 slots whose countdown is
     * still positive. It can end below zero, and the later checks treat that as expired.
     */
    public final void updateCooldowns() {
        int i = 0;
        while (i < 6) {
            int[] slot = this.slots[i];
            if (slot[0] == 2 && slot[2] > 0) {
                slot[2] -= GameEngine.frameDelta;
            }
            i++;
        }
    }

    /**
     * Opens the picker for the given id and type. Flag 16 makes draw paint the panel, the frame
     * sprite is loaded only once, and registering routes key events to handleEvent until
     * finishBinding runs.
     */
    public final void setFrameImage(int id, int type) {
        new StringBuilder("\u8fdb\u5165\u70ed\u952e\u8bbe\u7f6e:id").append(id).append(" \u5185\u578b\uff1a").append(type == 1 ? "\u836f\u6c34" : "\u6280\u80fd").toString();
        this.setStatusFlag(16, true);
        this.pendingId = id;
        this.pendingType = type;
        if (this.frameImage == null) {
            this.frameImage = SpriteCache.loadSprite(4);
        }
        settingMode = true;
        Event.register(this);
    }

    @Override
    public final boolean handleEvent(Event event) {
        // While a command sequence plays, and no QTE is running, every event is swallowed without
        // effect.
        if (MainGame.commandSequence.isRunning() && !QteEvent.running) return true;
        int[] params = event.getParams();
        switch (event.getType()) {

            case 2:
                MainGame.needsRepaint = true;
                int keys = params[1];
                // Only events whose first param is 1 act; params[1] carries the key bit mask. The
                // masks are tested in order, so the first match wins.
                if (params[0] == 1) {
                    if ((keys & 0x408) != 0) {
                        // Adding 5 before the modulo wraps left without going negative: cursor 0
                        // becomes 5.
                        this.cursor = (this.cursor + 6 - 1) % 6;
                    } else if ((keys & 0x1010) != 0) {
                        // Stepping right wraps the same way: cursor 5 becomes (5+6+1)%6 = 0.
                        this.cursor = (this.cursor + 6 + 1) % 6;
                    } else if ((keys & 0x40820) != 0) {
                        int slotIdx = this.cursor;
                        int[] slot = this.slots[slotIdx];
                        int existingType = slot[0];
                        int existingId = slot[1];
                        // Rebinding is skipped when the chosen slot already holds this exact type
                        // and id. The picker still closes with the success message.
                        if (existingType != this.pendingType || existingId != this.pendingId) {
                            int vkey = slotIdx;
                            this.bindSlot(vkey, this.pendingType, this.pendingId);
                            int k = 0;
                            // Clears every other slot holding the same type and id, so one item or
                            // skill occupies at most one slot. Field [2] is left as it was.
                            while (k < 6) {
                                if (k != vkey) {
                                    int[] otherSlot = this.slots[k];
                                    if (otherSlot[0] == this.pendingType && otherSlot[1] == this.pendingId) {
                                        this.slots[k][0] = -1;
                                        this.slots[k][1] = -1;
                                        this.slots[k][3] = -1;
                                        this.slots[k][5] = -1;
                                        this.slots[k][4] = -1;
                                        this.slots[k][6] = -1;
                                        this.slotIcons[k].setData((Sprite)null);
                                    }
                                }
                                k++;
                            }
                        }
                        // Closing first unregisters the screen before the message and the hint at
                        // screen centre are shown.
                        this.finishBinding();
                        MainGame.showMessage("热键设置成功！", 1000);
                        MainGame.showCenterHint(MainGame.getScreenWidth() >> 1, MainGame.getScreenHeight() >> 1);
                    } else if ((keys & 0x80000) != 0) {
                        this.finishBinding();
                    }
                }
                break;

            case 3:
                MainGame.needsRepaint = true;
                // Param 200 carries an item id. Every item slot with that id gets its count
                // refreshed from the inventory.
                if (params[0] == 200) {
                    int itemId = params[1];
                    int i = 5;
                    while (i >= 0) {
                        if (this.slots[i][0] == 1 && itemId == this.slots[i][1]) {
                            this.slots[i][6] = InventoryBag.countItem(itemId);
                        }
                        i--;
                    }
                }
            default:
                break;
        }
        // Runs after any event that got past the guard. It ends a QTE that has finished, and the
        // method always reports the event as consumed.
        if (QteEvent.running && QteEvent.finished) {
            MainGame.qteEvent.finish();
            MainGame.needsRepaint = true;
        }
        return true;
    }

    /**
     * Checks the key bits in a fixed order and maps the first set bit to slot 0 to 5. It returns
     * the live row, so callers' edits change the slot, or null when no listed bit is set.
     */
    public final int[] findSlot(int keyConst) {
        int idx = -1;
        if ((keyConst & 0x80) != 0) idx = 0;
        else if ((keyConst & 0x200) != 0) idx = 1;
        else if ((keyConst & 0x2000) != 0) idx = 2;
        else if ((keyConst & 0x8000) != 0) idx = 3;
        else if ((keyConst & 0x10000) != 0) idx = 4;
        else if ((keyConst & 0x20000) != 0) idx = 5;
        return idx < 0 ? null : this.slots[idx];
    }

    /**
     * Zeroes every positive type-2 countdown and resets the hero's slot and cooldown counters,
     * making all skills ready at once.
     */
    public final void applyViewDef() {
        for (int i = 0; i < 6; i++) {
            int[] slot = this.slots[i];
            if (slot[0] == 2 && slot[2] > 0) {
                slot[2] = 0;
            }
        }
        HeroPlayer.slotIndex = 0;
        HeroPlayer.slotCounter = 0;
        HeroPlayer.cooldownTicks = 0;
    }

    /**
     * Type and id are always written. Icon and data fields are filled only when both are positive,
     * so binding 0 or -1 leaves the old [3] to [6] values and the icon sprite in place. draw still
     * hides them because it requires id > 0.
     */
    public final void bindSlot(int slotIndex, int type, int id) {
        int[] slot = this.slots[slotIndex];
        slot[0] = type;
        slot[1] = id;
        if (id > 0 && type > 0) {
            // Items take sprite and animation from item data indices 1 and 2, plus a live
            // inventory count. Skills take indices 5 and 6, plus index 11 into field [3].
            if (type == 1) {
                int[] itemData = Item.getItemData(id);
                slot[4] = itemData[1];
                slot[5] = itemData[2];
                slot[6] = InventoryBag.countItem(id);
            } else {
                short[] skillData = SkillStats.getSkillData(id);
                slot[4] = skillData[5];
                slot[5] = skillData[6];
                slot[3] = skillData[11];
            }
            if (this.slotIcons[slotIndex] == null) {
                this.slotIcons[slotIndex] = Animator.obtain();
            }
            this.slotIcons[slotIndex].setData(SpriteCache.loadSprite(slot[4]));
            // The -1 is passed as play's second argument for every icon.
            this.slotIcons[slotIndex].play(slot[5], -1);
        }
    }

    @Override
    public final void draw() {
        // Painted only while a binding is in progress.
        if (!this.hasStatus(16)) return;
        // The 140x40 panel is centred; a 240-pixel screen gives px = (240-140)/2 = 50. The
        // background and outline extend 2 pixels beyond it on every side (144x44).
        int px = (MainGame.getScreenWidth() - 140) >> 1;
        this.panelX = px;
        int py = (MainGame.getScreenHeight() - 40) >> 1;
        this.panelY = py;
        GameEngine.fillTileImage(-1358954496);
        GameEngine.drawTiledRegion(GameEngine.graphics2, px - 2, py - 2, 144, 44);
        int cx = MainGame.getScreenWidth() >> 1;
        MainGame.textRenderer.setPageIndex(0);
        MainGame.textRenderer.drawString(GameEngine.graphics2, "请选择一个快捷键", cx, py, 17);
        GameEngine.setColor(16777215);
        GameEngine.drawRectOutline(px - 2, py - 2, 144, 44);
        int i = 0;
        while (i < 6) {
            // Slot frames sit 20 pixels apart starting 10 pixels in, so slot 5 is at px+110. Icons
            // are anchored 2 pixels inside the frame.
            int canvasX = px + 10 + i * 20;
            int canvasY = py + 18;
            if (this.frameImage != null) {
                this.frameImage.paintFrame(GameEngine.graphics2, 104, canvasX, canvasY, 0);
            }
            if (this.slots[i][1] > 0 && this.slotIcons[i] != null) {
                this.slotIcons[i].setAnchor(canvasX + 2, canvasY + 2);
                this.slotIcons[i].tick();
                this.slotIcons[i].paint();
            }
            i++;
        }
        if (this.frameImage != null) {
            // Frame 1 is drawn over the cursor's slot, using the same x spacing as the slot
            // frames.
            this.frameImage.paintFrame(GameEngine.graphics2, 1, px + 10 + this.cursor * 20, py + 18, 0);
        }
    }

    /**
     * Replaces all rows with zeros, which makes each type and id 0. Icon animators stay allocated
     * with their sprites cleared, ready for bindSlot.
     */
    public final void clearSlots() {
        this.slots = new int[6][7];
        if (this.slotIcons != null) {
            int i = 5;
            while (i >= 0) {
                if (this.slotIcons[i] != null) {
                    this.slotIcons[i].setData((Sprite)null);
                }
                i--;
            }
        }
    }

    /**
     * Returns the live row, not a copy.
     */
    public final int[] getSlot(int slotIndex) {
        return this.slots[slotIndex];
    }

    /**
     * Reads six entries of one type byte and one id short and rebinds each through bindSlot, which
     * recomputes icons and counts. When no record exists, the current slots are left untouched.
     */
    public final void loadKeys(int heroIdx) {
        byte[] record = RmsStorage.readRecord("GZ-RMSHK" + heroIdx);
        if (record != null) {
            ByteStream stream = new ByteStream(record);
            for (int i = 0; i < 6; i++) {
                int type = stream.readByte();
                int id = stream.readShort();
                this.bindSlot(i, type, id);
            }
        }
    }

    /**
     * 18 bytes hold six entries of 3 bytes each (type byte plus id short), the layout loadKeys
     * reads back. Cleared slots save -1, which bindSlot later treats as empty.
     */
    public final void saveKeys(int heroIdx) {
        byte[] buf = new byte[18];
        ByteStream stream = new ByteStream(buf);
        int[][] current = this.slots;
        for (int i = 0; i < 6; i++) {
            stream.writeByte(current[i][0]);
            stream.writeShort(current[i][1]);
        }
        RmsStorage.writeRecord("GZ-RMSHK" + heroIdx, buf);
    }
}
