package com.dorverel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import com.dorverel.engine.RmsStorage;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Save, back to the title, continue, delete; then the back key's exit dialog. */
@RunWith(GameTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class SaveContinueTest {
    @Test
    public void saveContinueDeleteAndExit() throws Exception {
        TitleFlow.setDeviceId();
        // 5 kills as an earlier run saved them (4 bytes, low first); killCount holds -1 minus the kills.
        ResourceLoader.setContext(RuntimeEnvironment.getApplication());
        RmsStorage.writeRecord("KILL_ENEMY_COUNT_RMS", new byte[] {5, 0, 0, 0});
        GameDriver game = TitleFlow.toTitleMenu(false);
        assertEquals(-6, MainGame.killCount);
        // 继续游戏 with no save fails the save check: the code's path is a new game in the first field.
        TitleFlow.waitForScene(game.press(TitleFlow.DOWN).press(TitleFlow.OK), 21);
        assertEquals(21, MainGame.getChapterNo());
        assertFalse(MainGame.hasSavedHero);
        // Save from the in-game menu (right soft key, 存档).
        int savedX = MainGame.hero.getX(), savedY = MainGame.hero.getY(), coins = MainGame.hero.getCoins();
        game.press(TitleFlow.RIGHT_SOFT).run(300).press(TitleFlow.OK).run(500);
        assertTrue(MainGame.hasSavedHero);
        assertNotNull(RmsStorage.readRecord("GZ2-MCVIEW0"));
        // 返回标题 (in-game menu row 4), then 继续游戏 enters the saved scene with the hero where it was saved.
        TitleFlow.backToTitle(game);
        assertEquals(0, MainGame.getChapterNo());
        assertTrue(MenuScreen.active);
        TitleFlow.waitForScene(game.press(TitleFlow.DOWN).press(TitleFlow.OK), 21);
        assertEquals(21, MainGame.getChapterNo());
        assertEquals(savedX, MainGame.hero.getX());
        assertEquals(savedY, MainGame.hero.getY());
        assertEquals(coins, MainGame.hero.getCoins());
        assertTrue(MainGame.hero.hasStatus(16));
        // 删除存档 from the in-game menu.
        game.press(TitleFlow.RIGHT_SOFT).run(300).press(TitleFlow.DOWN).press(TitleFlow.OK).run(500);
        assertFalse(MainGame.hasSavedHero);
        assertEquals(null, RmsStorage.readRecord("GZ2-MCVIEW0"));
        // 返回标题, 继续游戏 with the save deleted (the device's save check passes): "没有存档", the title menu stays.
        TitleFlow.backToTitle(game);
        game.press(TitleFlow.DOWN).press(TitleFlow.OK).run(2000);
        assertEquals(0, MainGame.getChapterNo());
        assertEquals(4, MainGame.sceneState);
        assertTrue(MenuScreen.active);
        // The back key's dialog: cancel stays, confirm ends the Activity.
        game.press(KeyEvent.KEYCODE_BACK);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        game.run(500);
        assertFalse(game.activity.isFinishing());
        game.press(KeyEvent.KEYCODE_BACK);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        game.run(1000);
        assertTrue(game.activity.isFinishing());
    }

}
