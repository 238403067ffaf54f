package com.dorverel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

@RunWith(GameTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class TitleTest {
    @Test
    public void startReachesTheTitleMenu() {
        GameDriver game = new GameDriver().run(2500);
        // The vendor timeline asks about sound first; its right soft key answers no.
        assertTrue(javax.microedition.canvas.Display2.getCurrent() instanceof GameScreen);
        game.press(KeyEvent.KEYCODE_SOFT_RIGHT).run(1500);
        assertEquals(1, MainGame.sceneState);
        assertTrue(MenuScreen.active);
        // The game's own sound menu: the second row keeps the music off.
        game.press(KeyEvent.KEYCODE_DPAD_DOWN).press(KeyEvent.KEYCODE_DPAD_CENTER).run(2000);
        assertEquals(4, MainGame.sceneState);
        assertFalse(MainGame.soundOn);
        game.press(KeyEvent.KEYCODE_DPAD_CENTER).run(500);
        assertNotNull(MainGame.systemMenu);
        assertTrue(MenuScreen.active);
        assertFalse(PayWrapper.isPayed(1));
    }
}
