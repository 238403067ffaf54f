/*
 * Turns pointer and multi-touch input into key presses and releases on zGlobal.game for an
 * on-screen direction pad, a centre button and several corner and hot-rectangle buttons, and draws
 * them. All state is static: layoutPads and setTouchPos place the pad and the centre area.
 * onTouchMove feeds handleTouch as a press, onTap feeds it as a release when none of its own
 * button tests takes the tap, and update polls the pointer each frame. activeDir, pressed,
 * centerDown and phase record what is held and which control was touched first, while accepting
 * blocks new direction presses after a centre touch until the centre key goes up. draw and
 * drawSideButton paint from the sprites given to setSprites, so that call must come first.
 */
package com.dorverel.app;

import com.dorverel.engine.GameEngine;
import com.dorverel.engine.Sprite;
import javax.microedition.canvas.ViewCanvas;

public final class DirectionPad {
    /**
     * Frame source for the pad, the buttons and the options menu; draw and drawSideButton use it
     * without a null check.
     */
    public static Sprite sprites;
    private static short[] scratchShorts = new short[8];
    /**
     * Top-left corner of the centre button area; a point counts as the centre when both its
     * coordinates are at or beyond these values, and draw puts the hint 50 pixels in from here.
     */
    private static short[] touchPos = new short[2];
    /**
     * While false, handleTouch returns at once and draw skips the pad; QteEvent.start turns it on.
     */
    private static boolean enabled = false;
    private static boolean pressed = false;
    /**
     * Held direction index 0 to 3, or -1; pressed is set and cleared with it on most paths, but a
     * multi-touch centre press releases the key while leaving both set.
     */
    private static int activeDir = -1;
    /**
     * True from the centre key's press (code 53) until its release.
     */
    private static boolean centerDown = false;
    private static int spareIndex = -1;
    /**
     * Cleared when the centre is touched with a direction in play and set again when the centre
     * key goes up; while false, no new direction key goes down.
     */
    public static boolean accepting = true;
    /**
     * While false, a centre touch returns from handleTouch before any key handling.
     */
    public static boolean centerEnabled = true;
    /**
     * -1 when nothing is held, otherwise primarySlot if the direction was touched first or
     * secondarySlot if the centre was; the release code reads it to decide which control still
     * leads.
     */
    private static int phase = -1;
    /**
     * Fixed phase values: 0 for the direction, 1 for the centre.
     */
    private static int primarySlot = 0;
    private static int secondarySlot = 1;
    /**
     * Set when a tap hits the top-centre button; only reset() clears it in the code shown.
     */
    public static boolean tapLatched = false;
    private static boolean showCenterHint = true;
    /**
     * Pad centre set by layoutPads; directionOf measures offsets from it and draw snaps the knob
     * back to it.
     */
    private static int originX = 0;
    private static int originY = 0;
    /**
     * Both arrays are [x, y, width, height], centred on the origin: the outer pad area and the
     * dead zone inside it.
     */
    private static int[] outerBounds = new int[4];
    private static int[] innerBounds = new int[4];
    private static boolean debugOverlay = false;
    /**
     * drawUseButton draws only when this equals 1.
     */
    public static int layout = -99;
    /**
     * Counted down by GameEngine.frameDelta in update; while above zero, update presses no new
     * direction.
     */
    private static int repeatDelay = 0;
    /**
     * Gates update's polling and the pointer-over highlight of the buttons.
     */
    public static boolean touchLayoutOn = false;
    public static boolean refreshRequested = false;
    public static boolean touchActive = false;
    /**
     * Hit rectangles as [x, y, width, height]: 0 and 1 are the left and right corner buttons, 2
     * the area from setActionRect, 3 the button from drawUseButton; each is created once and then
     * left unchanged.
     */
    public static int[][] hotRects = new int[4][];

    /**
     * Centres a 170 by 140 pad and a 5 by 5 dead zone on x 95 and the given y. With height 300 the
     * outer rectangle is (10, 230, 170, 140) and the dead zone (93, 298, 5, 5).
     */
    public static void layoutPads(int height) {
        originX = 95;
        originY = height;
        outerBounds[2] = 170;
        outerBounds[3] = 140;
        outerBounds[0] = 95 - (outerBounds[2] >> 1);
        outerBounds[1] = height - (outerBounds[3] >> 1);
        innerBounds[2] = 5;
        innerBounds[3] = 5;
        innerBounds[0] = 95 - (innerBounds[2] >> 1);
        innerBounds[1] = height - (innerBounds[3] >> 1);
    }

    /**
     * The loop body runs once; the cast to short wraps coordinates outside the short range.
     */
    public static void setTouchPos(int x, int y) {
        for (int pass = 0; pass >= 0; --pass) {
            touchPos[0] = (short) x;
            touchPos[1] = (short) y;
        }
    }

    /**
     * Only the first call takes effect; later calls leave the stored rectangle as it is.
     */
    public static void setActionRect(int x, int y, int width, int h) {
        if (hotRects[2] == null) {
            hotRects[2] = new int[4];
            hotRects[2][0] = x;
            hotRects[2][1] = y;
            hotRects[2][2] = width;
            hotRects[2][3] = h;
        }
    }

    public static void setSprites(Sprite s) {
        sprites = s;
    }

    public static void setEnabled(boolean value) {
        enabled = value;
    }

    // Translates a touch on the pad or the center button into key presses and releases
    private static void handleTouch(boolean touchDown, int x, int y) {
        if (!enabled) return;

        short[] pos = touchPos;
        // directionOf falls back to activeDir outside the ring, so dir is not -1 whenever a
        // direction is already held, even for a touch far from the pad.
        int dir = directionOf(x, y);
        boolean centerTouched = false;
        // The centre area has no far edge: any point at or right of and below touchPos counts.
        if (x >= pos[0] && y >= pos[1]) {
            centerTouched = true;
        } else {
            centerTouched = false;
        }

        // Phase state machine: validate input based on current touch state
        if (ViewCanvas.multiTouch) {
            // Multi-touch enabled path
            if (dir != -1) {
                // A directional touch while accepting is false returns here, before the centre
                // checks and before any release handling below.
                if (!accepting) return;
                if (phase < 0) {
                    phase = primarySlot;
                } else if (phase == secondarySlot) {
                    if (centerDown) {
                        centerDown = false;
                        zGlobal.game.onKeyUp(53);
                    }
                    repeatDelay = 0;
                }
            }
            if (centerTouched) {
                if (!centerEnabled) return;
                if (phase < 0) {
                    phase = secondarySlot;
                } else if (phase == primarySlot) {
                    accepting = false;
                    pressed = false;
                    activeDir = -1;
                    spareIndex = -1;
                    releaseAllKeys();
                    phase = secondarySlot;
                }
            }
        } else {
            // Single-touch path
            if (dir != -1) {
                if (!accepting) return;
                if (phase < 0) {
                    phase = primarySlot;
                } else if (phase == secondarySlot) {
                    if (centerDown) {
                        centerDown = false;
                        zGlobal.game.onKeyUp(53);
                    }
                    phase = primarySlot;
                    repeatDelay = 0;
                }
            }
            if (centerTouched) {
                if (!centerEnabled) return;
                if (phase < 0) {
                    phase = secondarySlot;
                } else {
                    accepting = false;
                    pressed = false;
                    spareIndex = -1;
                    releaseAllKeys();
                }
            }
        }

        // Process touch event by type
        if (!touchDown) {
            // Touch release handling
            if (ViewCanvas.multiTouch) {
                // Reached on release of the direction, or on any release while a direction is held
                // because dir then equals activeDir; the key goes up and the centre takes over the
                // phase if it is still held.
                if (dir != -1) {
                    if (pressed) {
                        zGlobal.game.onKeyUp(keyForDirection(activeDir));
                        pressed = false;
                        activeDir = -1;
                    }
                    if (phase == primarySlot) {
                        if (centerDown) {
                            phase = secondarySlot;
                        } else {
                            phase = -1;
                        }
                    }
                } else if (x >= pos[0] && y >= pos[1]) {
                    // Release on the centre area: its key goes up and directions are accepted
                    // again; phase moves back to the direction only if that is still pressed.
                    if (centerDown) {
                        centerDown = false;
                        zGlobal.game.onKeyUp(53);
                        accepting = true;
                    }
                    if (phase == secondarySlot) {
                        if (pressed) {
                            phase = primarySlot;
                        } else {
                            phase = -1;
                        }
                    }
                } else {
                    // The release point hit neither control. Each key is released only when no
                    // remaining entry in ViewCanvas.touchXs/touchYs still lies on its control.
                    int touchCount = ViewCanvas.touchXs.length;
                    if (pressed) {
                        int idx;
                        for (idx = 0; idx < touchCount; idx++) {
                            int tx = ViewCanvas.touchXs[idx];
                            int ty = ViewCanvas.touchYs[idx];
                            if (directionOf(tx, ty) != -1) {
                                break;
                            }
                        }
                        // A scan that finds no match leaves idx equal to touchCount, which becomes
                        // -1 to mean no remaining touch is on the control; the centre scan below
                        // does the same.
                        if (idx >= touchCount) {
                            idx = -1;
                        }
                        if (idx < 0) {
                            zGlobal.game.onKeyUp(keyForDirection(activeDir));
                            pressed = false;
                            activeDir = -1;
                        }
                    }
                    if (centerDown) {
                        int idx;
                        for (idx = 0; idx < touchCount; idx++) {
                            int tx = ViewCanvas.touchXs[idx];
                            int ty = ViewCanvas.touchYs[idx];
                            if (tx >= pos[0] && ty >= pos[1]) {
                                break;
                            }
                        }
                        if (idx >= touchCount) {
                            idx = -1;
                        }
                        if (idx < 0) {
                            centerDown = false;
                            zGlobal.game.onKeyUp(53);
                            accepting = true;
                            if (phase == secondarySlot) {
                                if (pressed) {
                                    phase = primarySlot;
                                } else {
                                    phase = -1;
                                }
                            }
                        }
                    }
                }
            } else {
                // Single touch releases both controls, the direction first. With phase primarySlot
                // and both held, the first block moves phase to secondarySlot and the second, now
                // seeing pressed false, sets it to -1.
                if (pressed) {
                    zGlobal.game.onKeyUp(keyForDirection(activeDir));
                    pressed = false;
                    activeDir = -1;
                    if (phase == primarySlot) {
                        if (centerDown) {
                            phase = secondarySlot;
                        } else {
                            phase = -1;
                        }
                    }
                }
                if (centerDown) {
                    centerDown = false;
                    zGlobal.game.onKeyUp(53);
                    accepting = true;
                    if (phase == secondarySlot) {
                        if (pressed) {
                            phase = primarySlot;
                        } else {
                            phase = -1;
                        }
                    }
                }
            }
        } else {
            // Touch down handling
            if (dir != -1) {
                // Presses only on a change of direction; the previous key goes up first, and when
                // activeDir is -1 that release uses -9999 from keyForDirection.
                if (dir != activeDir || activeDir == -1) {
                    if (accepting) {
                        zGlobal.game.onKeyUp(keyForDirection(activeDir));
                        pressed = true;
                        activeDir = dir;
                        zGlobal.game.onKeyDown(keyForDirection(activeDir));
                    }
                }
            }
            if (centerTouched) {
                if (centerEnabled) {
                    // The centre key goes down on every press event over the centre area, with no
                    // check of centerDown.
                    centerDown = true;
                    repeatDelay = 0;
                    // When ViewCanvas.multiTouch is set, the held direction goes up. repeatDelay of
                    // 500 then keeps update() from pressing a direction again until frameDelta has
                    // counted it down.
                    if (ViewCanvas.multiTouch) {
                        zGlobal.game.onKeyUp(keyForDirection(activeDir));
                        repeatDelay = 500;
                    }
                    zGlobal.game.onKeyDown(53);
                }
            }
        }
    }

    public static boolean isEnabled() {
        return enabled;
    }

    // Maps direction index to game key code
    private static int keyForDirection(int dir) {
        int key = -9999;
        switch (dir) {
            case 0:
                key = 50;
                break;
            case 1:
                key = 56;
                break;
            case 2:
                key = 52;
                break;
            case 3:
                key = 54;
                break;
            default:
                break;
        }
        return key;
    }

    /**
     * Clears the held flags without sending any key release; phase and repeatDelay keep their
     * values.
     */
    public static void reset() {
        pressed = false;
        activeDir = -1;
        centerDown = false;
        touchLayoutOn = false;
        accepting = true;
        centerEnabled = true;
        tapLatched = false;
    }

    public static void onTouchMove(int x, int y) {
        // Every move is treated as a press at the new point, so sliding across the ring switches
        // direction.
        handleTouch(true, x, y);
        touchActive = true;
    }

    public static void setShowCenterHint(boolean value) {
        showCenterHint = value;
    }

    // Renders direction pad overlay sprites
    public static void draw() {
        // Outlines the top-centre button, the hotkey slots, the pad rectangles and the centre box.
        if (debugOverlay) {
            // Debug rendering: draw hitbox overlays
            if (MainGame.hotkeys.hasStatus(16)) {
                MainGame.setColor(16711680);
                MainGame.drawRectOutline((MainGame.getScreenWidth() >> 1) - 30, 20, 60, 60);
                int[] points = HotkeyScreen.getKeyBindings();
                if (points != null) {
                    int count = points.length >> 1;
                    for (int idx = 0; idx < count; idx++) {
                        int bx = points[idx << 1];
                        int by = points[(idx << 1) + 1];
                        MainGame.drawRectOutline(bx, by, 40, 40);
                    }
                }
            }
            if (enabled) {
                for (int k = 3; k >= 0; --k) {
                    MainGame.setColor(16711680);
                    MainGame.drawRectOutline(outerBounds[0], outerBounds[1], outerBounds[2], outerBounds[3]);
                    MainGame.setColor(16776960);
                    MainGame.drawRectOutline(innerBounds[0], innerBounds[1], innerBounds[2], innerBounds[3]);
                    MainGame.setColor(16777215);
                }
                for (int k = 0; k >= 0; --k) {
                    MainGame.setColor(16711680);
                    boolean useClipped = centerDown;
                    if (useClipped) {
                        MainGame.drawClippedRect(touchPos[0], touchPos[1], 100, 100);
                    } else {
                        MainGame.drawRectOutline(touchPos[0], touchPos[1], 100, 100);
                    }
                }
            }
        }
        if (enabled) {
            int ox = originX;
            int oy = originY;
            // Frame 129 is the idle pad; while a direction is held, frame 130 plus its index is
            // drawn instead.
            if (!pressed) {
                sprites.paintFrameAt(129, ox, oy);
            }
            for (int k = 0; k < 4; k++) {
                if (pressed && activeDir == k) {
                    sprites.paintFrameAt(k + 130, ox, oy);
                }
            }
            if (pressed) {
                int px = GameEngine.getPointerX();
                int py = GameEngine.getPointerY();
                boolean hit = false;
                if (ViewCanvas.multiTouch) {
                    // Reads indices 0 and 1 without a length check, so touchXs and touchYs need at
                    // least two entries when multiTouch is set.
                    for (int idx = 0; idx < 2; idx++) {
                        int tx = ViewCanvas.touchXs[idx];
                        int ty = ViewCanvas.touchYs[idx];
                        if (inStickRing(tx, ty)) {
                            hit = true;
                            break;
                        }
                    }
                }
                // The knob follows the pointer, but returns to the pad centre when neither the
                // pointer nor, with multi-touch, either of the first two touches lies in the ring.
                boolean inRing = hit;
                if (!inRing && !inStickRing(px, py)) {
                    px = originX;
                    py = originY;
                }
                sprites.paintFrameAt(157, px, py);
            }
            if (showCenterHint) {
                // Centred in the 100 by 100 box the debug overlay outlines at touchPos.
                int frame = centerDown ? 134 : 135;
                sprites.paintFrameAt(frame, touchPos[0] + 50, touchPos[1] + 50);
            }
        }
    }

    // Handles a tap: soft keys, screen buttons, option toggles, hotkeys, then the pad
    public static void onTap(int x, int y) {
        boolean touching = false;
        // Clears the flag that onTouchMove sets.
        touchActive = touching;
        int width = MainGame.getScreenWidth();
        // The first five tests only apply in sceneState 4 and exclude one another; a tap taken by
        // any of them never reaches handleTouch, so pad keys are not released by it. This one is
        // the 70 by 40 top-left corner.
        if ((MainMenuPanel.isOpen || MainGame.leftButtonIcon != -1) && x < 70 && y < 40 && MainGame.sceneState == 4) {
            zGlobal.game.onKeyDown(-6);
        } else if ((MainMenuPanel.isOpen || MainGame.rightButtonIcon != -1) && x > MainGame.getScreenWidth() - 70 && y < 40 && MainGame.sceneState == 4) {
            zGlobal.game.onKeyDown(-7);
        } else if (x > (width >> 1) - 30 && x < (width >> 1) + 30 && y > 20 && y < 60 && MainGame.sceneState == 4) {
            zGlobal.game.onKeyDown(48);
            tapLatched = true;
        } else if (hotRects[2] != null && MainGame.pointInRect(x, y, hotRects[2]) && MainGame.sceneState == 4) {
            // The two hot rectangles act only when no menu panel, dialog, command sequence, QTE,
            // world map or menu screen is active.
            if (!MainMenuPanel.isOpen && !MainGame.dialogActive && !MainGame.commandSequence.isRunning() && !QteEvent.running && !WorldMapScreen.running && !MenuScreen.active) {
                MainGame.postSpecialEvent();
            }
        } else if (hotRects[3] != null && MainGame.pointInRect(x, y, hotRects[3]) && MainGame.sceneState == 4) {
            if (!MainMenuPanel.isOpen && !MainGame.dialogActive && !MainGame.commandSequence.isRunning() && !QteEvent.running && !WorldMapScreen.running && !MenuScreen.active) {
                MainGame.setHudVisible(false);
                MainGame.openPopupMenu(299, MainGame.resources.getPriority());
            }
        } else {
            // Rows come from getMenuBounds: x from menuX to menuX + 80, the first row y from menuY
            // to menuY + 40, the second from menuY + 60 to menuY + 100 since index 5 (20) is the
            // gap; all edges are excluded.
            if (OptionsMenu.menuOpen) {
                int[] bounds = OptionsMenu.getMenuBounds();
                int bx = bounds[0];
                int by = bounds[1];
                int bw = bounds[2];
                int bh = bounds[3];
                int gap = bounds[5];
                if (x > bx && x < bx + bw && y > by && y < by + bh) {
                    if (!MainGame.soundOn) {
                        MainGame.soundOn = true;
                        SoundPlayer.stopAll();
                        SoundPlayer.playSound(0, -1);
                    } else {
                        MainGame.soundOn = false;
                        SoundPlayer.stopAll();
                    }
                } else if (x > bx && x < bx + bw && y > by + bh + gap && y < gap + (bh * 2 + by)) {
                    if (!MainGame.extraOption) {
                        MainGame.extraOption = true;
                        SoundPlayer.playSound(8, 1);
                    } else {
                        MainGame.extraOption = false;
                    }
                }
            } else if (MenuScreen.active) {
                // Posts an event carrying the focused index, only when an item is focused and no
                // QTE runs.
                if (!QteEvent.running && MenuScreen.focusedIndex >= 0) {
                    Event.post(Event.obtain(2, new int[]{1, 32, MenuScreen.focusedIndex}, -1, -1));
                }
            } else if (MainGame.hotkeys.hasStatus(16)) {
                // Hotkey bar: test each function key slot hit
                int[] slotPoints = HotkeyScreen.getKeyBindings();
                if (slotPoints != null) {
                    int count = slotPoints.length >> 1;
                    for (int slot = 0; slot < count; slot++) {
                        int kx = slotPoints[slot << 1];
                        int ky = slotPoints[(slot << 1) + 1];
                        // Each slot is a 40 by 40 square from its point, edges included; the first
                        // slot hit wins.
                        if (x >= kx && x <= kx + 40 && y >= ky && y <= ky + 40) {
                            zGlobal.game.onKeyDown(HotkeyScreen.toKeyCode(slot));
                            break;
                        }
                    }
                }
            }
            // Every tap not taken by the first five tests ends here as a release, after any
            // options, menu or hotkey action above.
            handleTouch(false, x, y);
        }
    }

    // Draws the button in hot rectangle 3, highlighted while the pointer is over it
    public static void drawUseButton() {
        // The first call fixes hotRects[3] at (0, 60), 70 by 40, and the frame is drawn at its
        // centre (35, 80).
        if (layout == 1) {
            if (hotRects[3] == null) {
                hotRects[3] = new int[4];
                hotRects[3][2] = 70;
                hotRects[3][3] = 40;
                hotRects[3][0] = 0;
                hotRects[3][1] = 60;
            }
            int frame = 186;
            if (sprites != null) {
                // Frame 187 shows the button as pressed while touch layout is on and the pointer
                // is inside it.
                if (touchLayoutOn && MainGame.pointInRect(MainGame.getPointerX(), MainGame.getPointerY(), hotRects[3])) {
                    frame = 186 + 1;
                }
                sprites.paintFrameAt(frame, 35, 80);
            }
        }
    }

    // Draws a soft key button in the left (0) or right (1) top corner
    public static void drawSideButton(int side, int index) {
        int frameBase = -1;
        TextTable.getText(index);
        // Indices not listed leave frameBase at -1 so nothing is drawn; several indices share a
        // frame, such as 1 and 3.
        switch (index) {
            case 1:
                frameBase = 165;
                break;
            case 2:
                frameBase = 163;
                break;
            case 3:
                frameBase = 165;
                break;
            case 4:
                frameBase = 163;
                break;
            case 7:
                frameBase = 184;
                break;
            case 8:
                frameBase = 184;
                break;
            case 11:
                frameBase = 167;
                break;
            case 12:
                frameBase = 169;
                break;
            case 13:
                frameBase = 161;
                break;
            default:
                break;
        }

        // Lazy-init hotRects[0] and [1] for side button hit detection
        if (hotRects[0] == null) {
            hotRects[0] = new int[4];
            hotRects[0][0] = 1;
            hotRects[0][1] = 1;
            hotRects[0][2] = 70;
            hotRects[0][3] = 40;
        }
        // Its x comes from the screen width at the first call and is not recomputed.
        if (hotRects[1] == null) {
            hotRects[1] = new int[4];
            hotRects[1][0] = MainGame.getScreenWidth() - 70;
            hotRects[1][1] = 0;
            hotRects[1][2] = 70;
            hotRects[1][3] = 40;
        }
        // Draw using frame base from switch table
        int px = MainGame.getPointerX();
        int py = MainGame.getPointerY();
        int frame;
        // Each button is drawn near the middle of its 70 by 40 rectangle, at x 35 or width minus
        // 35 and y 20, with frameBase + 1 while touch layout is on and the pointer is inside;
        // other side values draw nothing.
        switch (side) {
            case 0:
                if (frameBase >= 0) {
                    frame = frameBase;
                    if (touchLayoutOn && MainGame.pointInRect(px, py, hotRects[0])) {
                        frame = frameBase + 1;
                    }
                    sprites.paintFrameAt(frame, 35, 20);
                }
                break;
            case 1:
                if (frameBase >= 0) {
                    frame = frameBase;
                    if (touchLayoutOn && MainGame.pointInRect(px, py, hotRects[1])) {
                        frame = frameBase + 1;
                    }
                    sprites.paintFrameAt(frame, MainGame.getScreenWidth() - 35, 20);
                }
                break;
        }
    }

    // Per-frame update: convert touch to directional key events
    public static void update() {
        int px = MainGame.getPointerX();
        int py = MainGame.getPointerY();
        // The count may go below zero; any value at or below zero allows presses.
        if (repeatDelay > 0) {
            repeatDelay -= GameEngine.frameDelta;
        }
        if (touchLayoutOn) {
            int dir;
            // Takes the first touch that resolves to a direction; with no touches dir stays -1.
            if (ViewCanvas.multiTouch) {
                int touchCount = ViewCanvas.touchXs.length;
                dir = -1;
                int idx = 0;
                while (idx < touchCount) {
                    int tx = ViewCanvas.touchXs[idx];
                    int ty = ViewCanvas.touchYs[idx];
                    dir = directionOf(tx, ty);
                    if (dir != -1) {
                        break;
                    }
                    idx++;
                }
            } else {
                dir = directionOf(px, py);
            }
            // Since directionOf keeps activeDir outside the ring, moving off the pad does not
            // release a held direction here; dir is -1 only when activeDir is -1 or, with
            // multi-touch, no touches remain.
            if (dir != -1) {
                if (accepting && repeatDelay <= 0) {
                    if (dir != activeDir || activeDir == -1) {
                        zGlobal.game.onKeyUp(keyForDirection(activeDir));
                        pressed = true;
                        activeDir = dir;
                        zGlobal.game.onKeyDown(keyForDirection(activeDir));
                    }
                }
            } else if (pressed || activeDir != -1) {
                pressed = false;
                activeDir = -1;
                releaseAllKeys();
            }
        }
    }

    // True inside the outer pad area but outside the central dead zone
    private static boolean inStickRing(int x, int y) {
        // The dead zone from layoutPads keeps a touch at the very centre from resolving to a
        // direction.
        boolean outer = MainGame.pointInRect(x, y, outerBounds);
        boolean inside = false;
        if (outer) {
            inside = MainGame.pointInRect(x, y, innerBounds);
        }
        return outer && !inside;
    }

    // Maps an offset from the pad center to a direction index, or keeps the current one outside the ring
    private static int directionOf(int x, int y) {
        // The larger axis wins: with origin (95, 300), the point (125, 290) gives dx 30 and dy
        // -10, so dx exceeds |dy| and the result is 3.
        int result = activeDir;
        if (inStickRing(x, y)) {
            result = -1;
            int dx = x - originX;
            int dy = y - originY;
            int ax = MainGame.absValue(dx);
            int ay = MainGame.absValue(dy);
            if (dy > 0 && dy > ax) {
                result = 1;
            } else if (dy < 0 && ax < ay) {
                result = 0;
            } else if (dx < 0 && ax > ay) {
                result = 2;
            } else if (dx > 0 && dx > ay) {
                result = 3;
            }
            // Exact diagonals fail every strict test above: dx 20, dy -20 becomes 0 here. Inside
            // the ring the result never stays -1, since the dead zone excludes dx and dy both 0.
            if (result < 0 && ax == ay) {
                if (dx > 0 && dy > 0) {
                    result = 3;
                } else if (dx > 0 && dy < 0) {
                    result = 0;
                } else if (dx < 0 && dy < 0) {
                    result = 2;
                } else if (dx < 0 && dy > 0) {
                    result = 1;
                }
            }
        }
        return result;
    }

    public static void requestRefresh() {
        refreshRequested = true;
    }

    // Release all direction keys
    private static void releaseAllKeys() {
        // Sends a release for all four direction codes whether or not each is down.
        for (int k = 0; k < 4; k++) {
            zGlobal.game.onKeyUp(keyForDirection(k));
        }
    }
}
