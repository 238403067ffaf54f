package com.dorverel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/**
 * The hidden shop 5. The 神秘商人 (town layer 22, NPC type 2, service 5) is hidden (status
 * 4) until the herbalist's talk (cinematic 105, op 50) shows him; OK by him opens SynthesisScreen
 * at page 5 (trans5, exchange): refused without the materials, then 2 x 2105 -> 1 x 2106.
 */
@RunWith(GameTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class HiddenShopTest {
    static int exchangeIndex() throws Exception {
        int[][] rows = (int[][]) FieldFlow.get(FieldFlow.currentPanel(), SynthesisScreen.class, "recipeRows");
        return rows[0][0] == 2106 ? 0 : 1;
    }

    @Test
    public void hiddenMerchantExchanges() throws Exception {
        GameDriver game = FieldFlow.toTown();
        PanelsTest.cheatCoins(game);
        Sprite merchant = zGlobal.getLayerObject(22);
        assertTrue(merchant.hasStatus(4));
        // 药农 (480, 400): his talk shows the merchant.
        FieldFlow.walkTo(game, FieldFlow.DOWN, 396, 3000);
        FieldFlow.walkTo(game, FieldFlow.RIGHT, 470, 2000);
        assertTrue(FieldFlow.okOpensDialog(game));
        FieldFlow.closeDialogs(game);
        assertFalse(merchant.hasStatus(4));
        assertFalse(zGlobal.getLayerObject(25).hasStatus(4)); // the last of the shops 6-8 beside him
        // To the merchant (864, 128) in the north-east, round the wall.
        FieldFlow.walkTo(game, FieldFlow.RIGHT, 864, 6000);
        FieldFlow.walkTo(game, FieldFlow.UP, 164, 6000);
        game.press(FieldFlow.OK);
        assertTrue(FieldFlow.waitFor(game, () -> MainMenuPanel.isOpen, 2000));
        assertTrue(FieldFlow.currentPanel() instanceof SynthesisScreen);
        assertEquals(5, MainMenuPanel.currentPage);
        assertTrue((Boolean) FieldFlow.get(null, SynthesisScreen.class, "hiddenShop"));
        FieldFlow.shot(game, "hidden-shop");
        int index = exchangeIndex();
        SynthesisTest.craft(game, index);
        assertEquals(0, InventoryBag.countItem(2106));
        game.press(FieldFlow.RIGHT_SOFT).run(300);
        assertFalse(MainMenuPanel.isOpen);
        // 功能 menu 商店: two 红药水 (2105, the sixth good), then back to the merchant.
        game.tap(35, 80);
        PanelsTest.keys(game, FieldFlow.DOWN, FieldFlow.DOWN, FieldFlow.OK);
        PanelsTest.keys(game, FieldFlow.RIGHT, FieldFlow.RIGHT, FieldFlow.RIGHT, FieldFlow.RIGHT, FieldFlow.RIGHT);
        PanelsTest.keys(game, FieldFlow.OK, FieldFlow.RIGHT, FieldFlow.OK);
        assertEquals(2, InventoryBag.countItem(2105));
        game.press(FieldFlow.RIGHT_SOFT).run(300);
        int coins = MainGame.hero.getCoins();
        game.press(FieldFlow.OK);
        assertTrue(FieldFlow.waitFor(game, () -> MainMenuPanel.isOpen, 2000));
        SynthesisTest.craft(game, index);
        FieldFlow.shot(game, "hidden-exchanged");
        assertEquals(0, InventoryBag.countItem(2105));
        assertEquals(1, InventoryBag.countItem(2106));
        assertEquals(coins, MainGame.hero.getCoins());
        // Shop 7 (720, 128), shown by the same talk, opens its own page, not the chief's talk.
        game.press(FieldFlow.RIGHT_SOFT).run(300);
        FieldFlow.closeDialogs(game);
        FieldFlow.walkTo(game, FieldFlow.LEFT, 720, 4000);
        FieldFlow.walkTo(game, FieldFlow.UP, 150, 1000);
        game.press(FieldFlow.OK);
        assertTrue(FieldFlow.waitFor(game, () -> MainMenuPanel.isOpen, 2000));
        assertEquals(7, MainMenuPanel.currentPage);
    }
}
