package com.dorverel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** The town's trade NPCs of (21, 1): buy a sword at 杂货商, sell it at 收购商. */
@RunWith(GameTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class SellTest {
    @Test
    public void buyAtGrocerThenSellAtBuyer() throws Exception {
        GameDriver game = FieldFlow.toTown();
        PanelsTest.cheatCoins(game);
        int coins = MainGame.hero.getCoins();
        // 杂货商 (96, 160): menu 80, 购买 (101) opens shop 1; OK OK buys its first good, the sword.
        FieldFlow.walkTo(game, FieldFlow.LEFT, 110, 3000);
        FieldFlow.walkTo(game, FieldFlow.UP, 196, 2000);
        game.press(FieldFlow.OK);
        assertTrue(FieldFlow.waitFor(game, () -> MenuScreen.active, 2000));
        game.press(FieldFlow.OK);
        assertTrue(FieldFlow.waitFor(game, () -> MainMenuPanel.isOpen, 2000));
        game.press(FieldFlow.OK).press(FieldFlow.OK);
        assertEquals(1, InventoryBag.countItem(2100));
        assertEquals(coins - 20, MainGame.hero.getCoins());
        game.press(FieldFlow.RIGHT_SOFT).run(300);
        // 收购商 (192, 160): menu 80, 出售 (102) opens the bag's sell panel; the sword sells for 5.
        FieldFlow.walkTo(game, FieldFlow.RIGHT, 196, 3000);
        // His 购买 (101) opens shop page 2, which vnd.ini gives no goods: an empty shop, the game runs on.
        game.press(FieldFlow.OK);
        assertTrue(FieldFlow.waitFor(game, () -> MenuScreen.active, 2000));
        game.press(FieldFlow.OK);
        assertTrue(FieldFlow.waitFor(game, () -> MainMenuPanel.isOpen, 2000));
        assertTrue(FieldFlow.currentPanel() instanceof ShopScreen);
        assertEquals(2, MainMenuPanel.currentPage);
        game.press(FieldFlow.RIGHT_SOFT).run(300);
        game.press(FieldFlow.OK);
        assertTrue(FieldFlow.waitFor(game, () -> MenuScreen.active, 2000));
        game.press(FieldFlow.DOWN).press(FieldFlow.OK);
        assertTrue(FieldFlow.waitFor(game, () -> MainMenuPanel.isOpen, 2000));
        assertTrue(FieldFlow.currentPanel() instanceof InventoryPanel);
        game.press(FieldFlow.OK).press(FieldFlow.OK).run(300);
        FieldFlow.shot(game, "sell-prompt");
        game.press(FieldFlow.OK).run(300);
        FieldFlow.shot(game, "sold");
        assertEquals(0, InventoryBag.countItem(2100));
        assertEquals(coins - 20 + 5, MainGame.hero.getCoins());
    }
}
