/*
 * Drives the game with sound on from the title menu through the character select into the first
 * field, checking the music player's state and the full panel's event codes along the way.
 */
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

/** Sound prompt (on: the music plays) and new game through the character select to the first field. */
@RunWith(GameTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class NewGameTest {
    @Test
    public void soundOnPlaysTheMusicAndNewGamePassesTheCharacterSelectToTheField() throws Exception {
        // Robolectric's MediaPlayer shadow needs media info before it will prepare a source; every
        // source here gets a 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        GameDriver game = TitleFlow.toTitleMenu(true);
        assertTrue(MainGame.soundOn);
        javax.microedition.sound.SoundPlayer music = TitleFlow.player(0);
        assertNotNull(music);
        assertEquals(400, music.getState());
        // 新游戏 opens the character select; browse, then its back key returns to the title menu.
        game.press(TitleFlow.OK).runUntil(() -> MainGame.fullPanel.getLastEvent() == 1, 10000).run(300);
        assertTrue(MainMenuPanel.isOpen);
        assertEquals(1, MainGame.fullPanel.getLastEvent());
        game.press(KeyEvent.KEYCODE_DPAD_RIGHT).run(300);
        // Event 1 is browsing; right only moves the selection, so the event stays 1.
        assertEquals(1, MainGame.fullPanel.getLastEvent());
        game.press(TitleFlow.RIGHT_SOFT).run(500);
        assertFalse(MainMenuPanel.isOpen);
        assertTrue(MenuScreen.active);
        // Again: browse, intro, back to browsing, intro, confirm.
        game.press(TitleFlow.OK).runUntil(() -> MainGame.fullPanel.getLastEvent() == 1, 10000).run(300);
        game.press(TitleFlow.OK).run(300);
        // A second OK moves to event 2, the intro.
        assertEquals(2, MainGame.fullPanel.getLastEvent());
        game.press(TitleFlow.RIGHT_SOFT).run(300);
        // The right soft key steps back one level to browsing rather than closing the panel.
        assertEquals(1, MainGame.fullPanel.getLastEvent());
        game.press(TitleFlow.OK).run(300);
        // The last OK confirms the hero; the wait ends when scene 21 loads, with the hero placed
        // at (400, 260).
        TitleFlow.waitForScene(game.press(TitleFlow.OK), 21);
        assertEquals(21, MainGame.getChapterNo());
        assertFalse(MainMenuPanel.isOpen);
        assertTrue(MainGame.hero.hasStatus(16));
        assertEquals(400, MainGame.hero.getX());
        assertEquals(260, MainGame.hero.getY());
    }

}
