package com.dorverel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import java.util.Hashtable;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** Vendor timeline MOREGAME (是) then EXIT: the timeline ends and the Activity finishes. */
@RunWith(GameTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class VendorExitTest {
    @Test
    @SuppressWarnings("unchecked")
    public void moreGamesYesThenExitEndsTheActivity() {
        GameDriver game = new GameDriver().run(500);
        // No shipped state names MOREGAME in N: the sound question is pointed at it here.
        ((Hashtable<String, String>) JYWrapper.config.sections.get("SOF")).put("N", "MOREGAME");
        game.runUntil(() -> "SOF".equals(GameScreen.state), 5000);
        game.press(TitleFlow.RIGHT_SOFT).runUntil(() -> "MOREGAME".equals(GameScreen.state), 3000);
        assertEquals("MOREGAME", GameScreen.state);
        game.press(KeyEvent.KEYCODE_SOFT_LEFT).runUntil(() -> "EXIT".equals(GameScreen.state), 3000);
        assertEquals("EXIT", GameScreen.state);
        assertFalse(game.activity.isFinishing());
        game.press(TitleFlow.RIGHT_SOFT).runUntil(() -> game.activity.isFinishing(), 3000);
        assertTrue(game.activity.isFinishing());
        assertEquals(0, MainGame.sceneState);
    }
}
