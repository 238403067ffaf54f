package com.dorverel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/**
 * The 合成师 of the town (384, 160) opens recipe table trans1 (sword -> 2101 at 100 %,
 * sword -> 2102 at 0 %, 10 gold each): refused without the sword; then the sure recipe gives its
 * result, the failing one takes sword and gold and gives nothing.
 */
@RunWith(GameTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class SynthesisTest {
    /** From the recipe grid: the recipe at index, OK (ingredients), OK (popup 95), OK (确定 118), back. */
    static void craft(GameDriver game, int index) {
        game.press(FieldFlow.LEFT);
        for (int i = 0; i < index; i++) {
            game.press(FieldFlow.RIGHT);
        }
        PanelsTest.keys(game, FieldFlow.OK, FieldFlow.OK);
        assertTrue(MenuScreen.active);
        game.press(FieldFlow.OK).run(1500);
        game.press(FieldFlow.RIGHT_SOFT).run(300);
    }

    static void talk(GameDriver game) throws Exception {
        game.press(FieldFlow.OK);
        FieldFlow.waitFor(game, () -> MainMenuPanel.isOpen, 2000);
        FieldFlow.shot(game, "talk-" + MainGame.hero.getX() + "-" + MainGame.hero.getY());
        assertTrue(MainMenuPanel.isOpen);
        assertTrue(FieldFlow.currentPanel() instanceof SynthesisScreen);
    }

    @Test
    public void craftRefusedThenByChance() throws Exception {
        GameDriver game = FieldFlow.toTown();
        PanelsTest.cheatCoins(game);
        int coins = MainGame.hero.getCoins();
        FieldFlow.walkTo(game, FieldFlow.DOWN, 230, 2000);
        FieldFlow.walkTo(game, FieldFlow.RIGHT, 380, 3000);
        FieldFlow.walkTo(game, FieldFlow.LEFT, 400, 3000);
        FieldFlow.walkTo(game, FieldFlow.UP, 196, 2000);
        talk(game);
        int[][] rows = (int[][]) FieldFlow.get(FieldFlow.currentPanel(), SynthesisScreen.class, "recipeRows");
        int sure = rows[0][2] == 100 ? 0 : 1;
        craft(game, sure);
        assertEquals(0, InventoryBag.countItem(2101));
        assertEquals(coins, MainGame.hero.getCoins());
        game.press(FieldFlow.RIGHT_SOFT).run(300);
        assertFalse(MainMenuPanel.isOpen);
        // 功能 menu 商店: two swords (quantity up to 2).
        game.tap(35, 80);
        PanelsTest.keys(game, FieldFlow.DOWN, FieldFlow.DOWN, FieldFlow.OK, FieldFlow.OK, FieldFlow.RIGHT, FieldFlow.OK);
        assertEquals(2, InventoryBag.countItem(2100));
        game.press(FieldFlow.RIGHT_SOFT).run(300);
        talk(game);
        craft(game, sure);
        FieldFlow.shot(game, "crafted");
        assertEquals(1, InventoryBag.countItem(2101));
        assertEquals(1, InventoryBag.countItem(2100));
        assertEquals(coins - 40 - 10, MainGame.hero.getCoins());
        craft(game, 1 - sure);
        assertEquals(0, InventoryBag.countItem(2102));
        assertEquals(0, InventoryBag.countItem(2100));
        assertEquals(coins - 40 - 20, MainGame.hero.getCoins());
    }
}
