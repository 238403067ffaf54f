package com.dorverel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorverel.engine.BitmapFont;
import com.dorverel.engine.TextRenderer;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/**
 * The about page (title menu row 关于); the help pages from /txthelp.ini as a player reaches them: the town's
 * 向导 (256, 336) talks (task 5, cinematic 108), then op 77 opens them; paged both ways with wrap, closed.
 */
@RunWith(GameTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class HelpTest {
    @Test
    public void aboutThenTheGuidesHelpPagesWrapAndClose() throws Exception {
        GameDriver game = TitleFlow.toTitleMenu(false);
        // The title menu's last row 关于 (102): the about page from /txtabout.ini; the right soft key closes it.
        PanelsTest.keys(game, TitleFlow.DOWN, TitleFlow.DOWN, TitleFlow.DOWN, TitleFlow.DOWN, TitleFlow.DOWN, TitleFlow.OK);
        game.run(300);
        assertTrue(AboutScreen.visible);
        FieldFlow.shot(game, "about");
        assertGlyphs((String) FieldFlow.get(MainGame.infoPanel, AboutScreen.class, "aboutText"));
        game.press(TitleFlow.RIGHT_SOFT).run(300);
        assertFalse(AboutScreen.visible);
        assertTrue(MenuScreen.active);
        // Down wraps round to 新游戏; down twice more: 选项; back, up twice: 新游戏.
        game.press(TitleFlow.DOWN);
        game.press(TitleFlow.DOWN).press(TitleFlow.DOWN).press(TitleFlow.OK).runUntil(() -> OptionsMenu.menuOpen, 3000);
        assertTrue(OptionsMenu.menuOpen);
        game.press(TitleFlow.RIGHT_SOFT).press(FieldFlow.UP).press(FieldFlow.UP);
        TitleFlow.newGame(game);
        // The guide: his line, OK, and the help opens on page 1 of 3.
        FieldFlow.walkTo(game, FieldFlow.LEFT, 256, 3000);
        FieldFlow.walkTo(game, FieldFlow.DOWN, 330, 3000);
        assertTrue(FieldFlow.okOpensDialog(game));
        assertFalse(HelpScreen.active);
        game.press(FieldFlow.OK);
        assertTrue(FieldFlow.waitFor(game, () -> HelpScreen.active, 3000));
        assertFalse(MainGame.dialogActive);
        assertEquals(3, intField("pageCountValue"));
        assertEquals(0, intField("page"));
        FieldFlow.shot(game, "help");
        for (String name : new String[] {"titles", "bodies"}) {
            assertGlyphs((String[]) FieldFlow.get(MainGame.topLayer, HelpScreen.class, name));
        }
        // Right / left page and wrap; the hero doesn't walk while the help takes the keys.
        int x = MainGame.hero.getX();
        game.press(FieldFlow.RIGHT);
        assertEquals(1, intField("page"));
        game.press(FieldFlow.LEFT).press(FieldFlow.LEFT);
        assertEquals(2, intField("page"));
        game.press(FieldFlow.RIGHT);
        assertEquals(0, intField("page"));
        game.press(FieldFlow.RIGHT);
        assertEquals(x, MainGame.hero.getX());
        // The right soft key closes it back to the field (the next opening starts on page 1); the hero walks again.
        game.press(FieldFlow.RIGHT_SOFT).run(300);
        assertFalse(HelpScreen.active);
        assertEquals(0, intField("page"));
        assertFalse(MainGame.dialogActive);
        FieldFlow.walkTo(game, FieldFlow.UP, 300, 3000);
        assertTrue(MainGame.hero.getY() <= 300);
        assertEquals(12, MainGame.getButtonIcons()[1]);
        game.press(FieldFlow.RIGHT_SOFT).run(300);
        assertTrue(MenuScreen.active);
    }

    /** Every character of the texts has a glyph in the game's font (jy.png, made by MakeFont from src/main/data). */
    private static void assertGlyphs(String... texts) throws Exception {
        BitmapFont font = (BitmapFont) FieldFlow.get(MainGame.textRenderer, TextRenderer.class, "cache");
        for (String text : texts) {
            for (char c : text.trim().toCharArray()) {
                assertTrue(text + ": " + c, c == ' ' || c == '\n' || font.getAdvance(c) > 0);
            }
        }
    }

    private static int intField(String name) throws Exception {
        Field f = HelpScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(MainGame.topLayer);
    }
}
