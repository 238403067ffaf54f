package com.dorverel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** Help pages from /txthelp.ini: opened as cinematic op 77 opens them, paged both ways with wrap, closed; the about page. */
@RunWith(GameTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class HelpTest {
    @Test
    public void helpPagesWrapAndClose() throws Exception {
        GameDriver game = TitleFlow.toTitleMenu(false);
        // No menu command opens the help: CommandSequence op 77 is the code's only opener.
        MainGame.topLayer.updatePackedPosition();
        game.run(500);
        assertTrue(HelpScreen.active);
        assertEquals(3, intField("pageCountValue"));
        assertEquals(0, intField("page"));
        game.press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(1, intField("page"));
        game.press(KeyEvent.KEYCODE_DPAD_LEFT).press(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(2, intField("page"));
        game.press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(0, intField("page"));
        game.press(KeyEvent.KEYCODE_DPAD_RIGHT);
        // The right soft key closes it and the title menu takes keys again; the next opening starts on page 1.
        game.press(TitleFlow.RIGHT_SOFT).run(300);
        assertFalse(HelpScreen.active);
        assertEquals(0, intField("page"));
        assertTrue(MenuScreen.active);
        // The title menu's last row 关于 (102): the about page from /txtabout.ini; the right soft key closes it.
        PanelsTest.keys(game, TitleFlow.DOWN, TitleFlow.DOWN, TitleFlow.DOWN, TitleFlow.DOWN, TitleFlow.DOWN, TitleFlow.OK);
        game.run(300);
        assertTrue(AboutScreen.visible);
        FieldFlow.shot(game, "about");
        game.press(TitleFlow.RIGHT_SOFT).run(300);
        assertFalse(AboutScreen.visible);
        assertTrue(MenuScreen.active);
        // Down wraps round to 新游戏; down twice more: 选项.
        game.press(TitleFlow.DOWN);
        game.press(TitleFlow.DOWN).press(TitleFlow.DOWN).press(TitleFlow.OK).runUntil(() -> OptionsMenu.menuOpen, 3000);
        assertTrue(OptionsMenu.menuOpen);
        // After a scene change (new game, first field) the help still takes keys and closes.
        game.press(TitleFlow.RIGHT_SOFT).press(KeyEvent.KEYCODE_DPAD_UP).press(KeyEvent.KEYCODE_DPAD_UP);
        TitleFlow.newGame(game);
        MainGame.topLayer.updatePackedPosition();
        game.press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(1, intField("page"));
        game.press(TitleFlow.RIGHT_SOFT).run(300);
        assertFalse(HelpScreen.active);
    }

    private static int intField(String name) throws Exception {
        Field f = HelpScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(MainGame.topLayer);
    }
}
