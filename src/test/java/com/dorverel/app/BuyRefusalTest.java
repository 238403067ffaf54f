package com.dorverel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/**
 * Shop 1 (功能 menu 商店) refuses 99 swords (1980 gold) with too little gold, no pay prompt
 * taking its place; with the gold, 99 unstackable swords do not fit the bag: refused, gold kept.
 */
@RunWith(GameTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class BuyRefusalTest {
    /** The sword's quantity prompt, stepped down from 1 to the cap 99, confirmed. */
    static void buy99(GameDriver game) {
        PanelsTest.keys(game, FieldFlow.OK, FieldFlow.LEFT, FieldFlow.OK);
        game.run(300);
    }

    @Test
    public void shortGoldAndFullBagRefused() throws Exception {
        GameDriver game = FieldFlow.toTown();
        int coins = MainGame.hero.getCoins();
        assertTrue(coins < 99 * 20);
        game.tap(35, 80);
        PanelsTest.keys(game, FieldFlow.DOWN, FieldFlow.DOWN, FieldFlow.OK);
        assertTrue(MainMenuPanel.isOpen);
        buy99(game);
        FieldFlow.shot(game, "short-gold");
        assertEquals(0, InventoryBag.countItem(2100));
        assertEquals(coins, MainGame.hero.getCoins());
        assertTrue(MainMenuPanel.isOpen);
        assertTrue(FieldFlow.currentPanel() instanceof ShopScreen);

        game.press(FieldFlow.RIGHT_SOFT).run(300);
        PanelsTest.cheatCoins(game);
        coins = MainGame.hero.getCoins();
        game.tap(35, 80);
        PanelsTest.keys(game, FieldFlow.DOWN, FieldFlow.DOWN, FieldFlow.OK);
        buy99(game);
        FieldFlow.shot(game, "bag-full");
        assertEquals(0, InventoryBag.countItem(2100));
        assertEquals(coins, MainGame.hero.getCoins());
    }
}
