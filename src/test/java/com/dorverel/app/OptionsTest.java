package com.dorverel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** 选项 (command 170) from the title menu and the in-game menu: taps switch music and effects, the right soft key closes. */
@RunWith(GameTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class OptionsTest {
    @Test
    public void optionsSwitchMusicAndEffectsAndClose() {
        GameDriver game = TitleFlow.toTitleMenu(true);
        assertTrue(MainGame.soundOn);
        assertTrue(MainGame.extraOption);
        game.press(TitleFlow.DOWN).press(TitleFlow.DOWN).press(TitleFlow.OK)
                .runUntil(() -> OptionsMenu.menuOpen, 3000);
        assertTrue(OptionsMenu.menuOpen);
        int[] b = OptionsMenu.getMenuBounds();
        // Music row (menuY .. menuY + 40), effects row (menuY + 60 .. menuY + 100).
        game.tap(b[0] + 40, b[1] + 20).runUntil(() -> !MainGame.soundOn, 2000);
        assertFalse(MainGame.soundOn);
        assertTrue(MainGame.extraOption);
        game.tap(b[0] + 40, b[1] + 80).runUntil(() -> !MainGame.extraOption, 2000);
        assertFalse(MainGame.extraOption);
        game.tap(b[0] + 40, b[1] + 20).runUntil(() -> MainGame.soundOn, 2000);
        assertTrue(MainGame.soundOn);
        // Keys other than the close key leave the page open; the right soft key closes it, the title menu is back.
        game.press(TitleFlow.OK);
        assertTrue(OptionsMenu.menuOpen);
        game.press(TitleFlow.RIGHT_SOFT).runUntil(() -> !OptionsMenu.menuOpen, 2000);
        assertFalse(OptionsMenu.menuOpen);
        assertTrue(MenuScreen.active);
        assertTrue(MainGame.soundOn);
        assertFalse(MainGame.extraOption);
        // In the field (after a scene change) the in-game menu's 选项 row (row 3) opens the same page; it still closes.
        game.press(KeyEvent.KEYCODE_DPAD_UP).press(KeyEvent.KEYCODE_DPAD_UP);
        TitleFlow.newGame(game);
        game.press(TitleFlow.RIGHT_SOFT).run(300).press(TitleFlow.DOWN).press(TitleFlow.DOWN).press(TitleFlow.OK)
                .runUntil(() -> OptionsMenu.menuOpen, 3000);
        assertTrue(OptionsMenu.menuOpen);
        game.tap(b[0] + 40, b[1] + 20).runUntil(() -> !MainGame.soundOn, 2000);
        assertFalse(MainGame.soundOn);
        game.press(TitleFlow.RIGHT_SOFT).runUntil(() -> !OptionsMenu.menuOpen, 2000);
        assertFalse(OptionsMenu.menuOpen);
    }
}
