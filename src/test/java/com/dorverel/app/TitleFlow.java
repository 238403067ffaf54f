package com.dorverel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.telephony.TelephonyManager;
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

/** Keys of the title flow shared by its tests: one test class a job, one game start a class. */
final class TitleFlow {
    static final int OK = KeyEvent.KEYCODE_DPAD_CENTER;
    static final int DOWN = KeyEvent.KEYCODE_DPAD_DOWN;
    static final int RIGHT_SOFT = KeyEvent.KEYCODE_SOFT_RIGHT;

    /** Vendor sound question (no), the game's sound menu (row 0 on, row 1 off), then the title menu. */
    static GameDriver toTitleMenu(boolean soundOn) {
        GameDriver game = new GameDriver().run(2500);
        game.press(RIGHT_SOFT).runUntil(() -> MainGame.sceneState == 1 && MenuScreen.active, 5000);
        assertEquals(1, MainGame.sceneState);
        if (!soundOn) {
            game.press(DOWN);
        }
        game.press(OK).runUntil(() -> MainGame.sceneState == 4, 8000).run(500);
        assertEquals(4, MainGame.sceneState);
        game.press(OK).run(500);
        assertTrue(MenuScreen.active);
        return game;
    }

    /** 新游戏, then the character select's first hero: intro, confirm; the field scene loads. */
    static void newGame(GameDriver game) {
        game.press(OK).runUntil(() -> MainGame.fullPanel.getLastEvent() == 1, 10000).run(300);
        game.press(OK).runUntil(() -> MainGame.fullPanel.getLastEvent() == 2, 5000).run(300);
        game.press(OK).runUntil(() -> MainGame.sceneState == 4 && MainGame.getChapterNo() == 21, 20000).run(1500);
        assertEquals(4, MainGame.sceneState);
        assertEquals(21, MainGame.getChapterNo());
        assertEquals(1, MainGame.getStageNo());
    }

    /** Shows frames until the scene of the given chapter has loaded, then a little more. */
    /** A device id, so the save's device check passes on continue (as on a phone). */
    static void setDeviceId() {
        TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setDeviceId("490154203237518");
    }

    /** 返回标题: the in-game menu (right soft key), its row 4, then the title scene. */
    static GameDriver backToTitle(GameDriver game) {
        game.press(RIGHT_SOFT).run(300);
        for (int i = 0; i < 3; i++) {
            game.press(DOWN);
        }
        return waitForScene(game.press(OK), 0);
    }

    static GameDriver waitForScene(GameDriver game, int chapter) {
        return game.runUntil(() -> MainGame.sceneState == 4 && MainGame.getChapterNo() == chapter, 20000).run(1000);
    }

    static javax.microedition.sound.SoundPlayer player(int id) throws Exception {
        Field f = SoundPlayer.class.getDeclaredField("players");
        f.setAccessible(true);
        javax.microedition.sound.SoundPlayer[] players = (javax.microedition.sound.SoundPlayer[]) f.get(null);
        return players == null ? null : players[id];
    }
}
