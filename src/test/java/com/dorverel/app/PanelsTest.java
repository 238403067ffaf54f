package com.dorverel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** The main panels, opened from the first field with the left soft key. */
@RunWith(GameTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class PanelsTest {
    static final int LEFT_SOFT = KeyEvent.KEYCODE_SOFT_LEFT;
    static final int RIGHT = KeyEvent.KEYCODE_DPAD_RIGHT;
    static final int DOWN = KeyEvent.KEYCODE_DPAD_DOWN;

    static void keys(GameDriver game, int... codes) {
        for (int code : codes) {
            game.press(code);
        }
    }

    /** The code's cheat 13 on the number keys (4 4 6 6 2 2 2): +10000 coins. */
    static void cheatCoins(GameDriver game) {
        keys(game, KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_6,
                KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_2);
        game.run(500);
    }

    /**
     * Coins by the code's cheat 13 (4 4 6 6 2 2 2), a sword from shop 1 (HUD use button, 功能 menu
     * 商店), then the left soft key: the status tab shows the hero; 背包 equips the sword.
     */
    @Test
    public void shopThenStatusThenBagEquips() {
        GameDriver game = TitleFlow.toTitleMenu(false);
        TitleFlow.newGame(game);
        int coins = MainGame.hero.getCoins();
        cheatCoins(game);
        assertEquals(coins + 10000, MainGame.hero.getCoins());
        game.tap(35, 80);
        assertTrue(MenuScreen.active);
        keys(game, DOWN, DOWN, TitleFlow.OK);
        assertTrue(MainMenuPanel.isOpen);
        keys(game, TitleFlow.OK, TitleFlow.OK);
        assertEquals(1, InventoryBag.countItem(2100));
        assertEquals(coins + 10000 - 20, MainGame.hero.getCoins());
        game.press(TitleFlow.RIGHT_SOFT).run(300);
        assertFalse(MainMenuPanel.isOpen);

        game.press(LEFT_SOFT).run(500);
        assertTrue(MainMenuPanel.isOpen);
        int[] stats = MainGame.hero.getStats().getFinalStats();
        assertEquals(1, stats[20]); // the character select's first hero (job 1)
        assertEquals(10, -(stats[0] + 7));
        assertTrue(MainGame.hero.getStats().equipIds[4] < 0);
        // 背包: enter the panel, the grid, the sword's menu 40, 装备 (111).
        keys(game, RIGHT, TitleFlow.OK, TitleFlow.OK, TitleFlow.OK);
        assertTrue(MenuScreen.active);
        game.press(TitleFlow.OK);
        assertEquals(0, MainGame.hero.getStats().equipIds[4]);
        assertEquals(1, InventoryBag.getSlot(0, 0).getInt(3));
    }
}
