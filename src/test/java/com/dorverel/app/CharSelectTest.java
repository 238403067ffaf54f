package com.dorverel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import com.dorverel.engine.RmsStorage;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** The character select: back to the title menu, back from the intro; hands the chosen hero on: new game as hero 2, save, title, the select continues it. */
@RunWith(GameTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class CharSelectTest {
    @Test
    public void theSecondHeroStartsTheGameAndTheSelectContinuesItsSave() {
        TitleFlow.setDeviceId();
        GameDriver game = TitleFlow.toTitleMenu(false);
        // 新游戏; the right soft key leaves the select back to the title menu; 新游戏 again.
        game.press(TitleFlow.OK).runUntil(() -> MainGame.fullPanel.getLastEvent() == 1, 10000).run(300);
        game.press(TitleFlow.RIGHT_SOFT).run(300);
        assertEquals(-1, MainGame.fullPanel.getLastEvent());
        assertTrue(MenuScreen.active);
        game.press(TitleFlow.OK).runUntil(() -> MainGame.fullPanel.getLastEvent() == 1, 10000).run(300);
        // RIGHT to the second hero (the slide returns to browsing), OK: its intro; the right soft key back to
        // browsing, OK: the intro again, OK: the field.
        game.press(KeyEvent.KEYCODE_DPAD_RIGHT).run(500);
        assertEquals(1, MainGame.fullPanel.getLastEvent());
        game.press(TitleFlow.OK).run(300);
        assertEquals(2, MainGame.fullPanel.getLastEvent());
        game.press(TitleFlow.RIGHT_SOFT).run(300);
        assertEquals(1, MainGame.fullPanel.getLastEvent());
        assertFalse(MenuScreen.active);
        game.press(TitleFlow.OK).run(300);
        assertEquals(2, MainGame.fullPanel.getLastEvent());
        assertEquals(2, MainGame.hero.getCurrentCharId());
        TitleFlow.waitForScene(game.press(TitleFlow.OK), 21);
        assertFalse(MainMenuPanel.isOpen);
        assertEquals(2, MainGame.hero.getCurrentCharId());
        assertEquals(2, MainGame.hero.getViewDefId());
        assertEquals(2, MainGame.hero.getStats().getBaseStats()[20]);
        assertTrue(MainGame.hero.hasStatus(16));
        // 存档 keys the save by hero 2; 返回标题 (in-game menu row 4).
        game.press(TitleFlow.RIGHT_SOFT).run(300).press(TitleFlow.OK).run(500);
        assertNotNull(RmsStorage.readRecord("GZ2-MCVIEW2"));
        TitleFlow.backToTitle(game);
        assertTrue(MenuScreen.active);
        // 新游戏 again after a scene change: the select takes keys and starts on the saved hero; OK continues it.
        game.press(TitleFlow.OK).runUntil(() -> MainGame.fullPanel.getLastEvent() == 1, 10000).run(300);
        assertEquals(1, MainGame.fullPanel.getLastEvent());
        TitleFlow.waitForScene(game.press(TitleFlow.OK), 21);
        assertFalse(MainMenuPanel.isOpen);
        assertEquals(2, MainGame.hero.getCurrentCharId());
        assertEquals(400, MainGame.hero.getX());
        assertEquals(260, MainGame.hero.getY());
        assertTrue(MainGame.hero.hasStatus(16));
        // 返回标题; after a restart no hero is built yet (a new process): 继续游戏 rebuilds the saved hero 2.
        TitleFlow.backToTitle(game);
        MainGame.hero = null;
        TitleFlow.waitForScene(game.press(TitleFlow.DOWN).press(TitleFlow.OK), 21);
        assertEquals(2, MainGame.hero.getCurrentCharId());
    }
}
