/*
 * Shows a full-screen options page with two toggle rows, while DirectionPad.onTap does the hit
 * tests against getMenuBounds and flips MainGame.soundOn and MainGame.extraOption. applyViewDef
 * opens the page: it saves MainGame's button icons, registers for events and sets menuOpen. A key
 * event with bit 0x80000 closes it and puts the icons back.
 */
package com.dorverel.app;

import com.dorverel.engine.Display2;
import com.dorverel.engine.GameEngine;

public final class OptionsMenu extends Sprite {
    /**
     * Computed once at class load: (W - 150 >> 1) + 20, so a 240 wide screen gives 65; menuY is (H
     * - 60) >> 1, giving 130 for a 320 high screen.
     */
    private static int menuX = (MainGame.getScreenWidth() - 160 + 10 >> 1) + 20;
    private static int menuY = MainGame.getScreenHeight() - 80 + 20 >> 1;
    public static boolean menuOpen = false;
    private int[] savedSelection = new int[2];
    private int[] spareBoundsA = new int[4];
    private int[] spareBoundsB = new int[4];

    public OptionsMenu() {
        this.setStatusFlag(32, true);
        this.setData(new byte[]{2});
    }

    // Returns packed [menuX, menuY, 80, 40, 10, 20] bounds array
    public static int[] getMenuBounds() {
        // A new array on each call; onTap reads index 5 as the row gap, so the rows span menuY to
        // +40 and +60 to +100, and draw's labels at +20 and +80 sit in their middles.
        return new int[]{menuX, menuY, 80, 40, 10, 20};
    }

    // Event dispatch for options menu
    @Override
    public final boolean handleEvent(Event event) {
        int[] params = event.getParams();
        switch (event.getType()) {
            case 2: {
                int i2 = params[1];
                // Closes only when the menu is open, then restores the icons that applyViewDef
                // saved.
                if (params[0] == 1 && (0x80000 & i2) != 0 && this.hasStatus(16)) {
                    menuOpen = false;
                    this.setStatusFlag(16, false);
                    Event.unregister(this);
                    MainGame.setButtonIcons(savedSelection);
                }
                break;
            }
            default:
                break;
        }
        return true;
    }

    // Save current selection and open options menu
    public final void applyViewDef() {
        this.setStatusFlag(16, true);
        this.setData(new byte[]{2});
        Event.register(this);
        // The icons must be saved before setButtons replaces them, or handleEvent would restore
        // the wrong ones.
        savedSelection = MainGame.getButtonIcons();
        MainGame.setButtons(-1, 2, true);
        menuOpen = true;
    }

    // Draw options menu with sound/music toggle sprites
    @Override
    public final void draw() {
        int i = 159;
        if (hasStatus(16)) {
            Display2.setColor(0);
            Display2.drawClippedRect(0, 0, Display2.getScreenWidth(), Display2.getScreenHeight());
            MainGame.textRenderer.setPageIndex(0);
            MainGame.textRenderer.drawString(GameEngine.graphics2, "选项", Display2.getScreenWidth() >> 1, 15, 3);
            MainGame.setColor(7500402);
            // Frame 159 marks an enabled option and 160 a disabled one; the first row follows
            // soundOn, the second extraOption.
            int soundFrame = MainGame.soundOn ? 159 : 160;
            if (!MainGame.extraOption) {
                i = 160;
            } else {
                i = 159;
            }
            int labelX = menuX - 20;
            int labelY = menuY + 20;
            MainGame.textRenderer.drawString(GameEngine.graphics2, "音乐：", labelX, labelY, 3);
            DirectionPad.sprites.paintFrameAt(soundFrame, menuX + 40, labelY);
            int rowY = labelY + 60;
            MainGame.textRenderer.drawString(GameEngine.graphics2, "音效：", labelX, rowY, 3);
            DirectionPad.sprites.paintFrameAt(i, menuX + 40, rowY);
        }
    }
}
