package com.dorverel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import com.dorverel.engine.PooledArrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** The warehouse (功能 menu 仓库, command 155): deposit a sword, keep it across a save, then take it out again. */
@RunWith(GameTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class WarehouseTest {
    static int stored(int itemId) {
        int n = 0;
        for (PooledArrays slot : InventoryBag.slots) {
            if (slot != null && slot.getInt(1) == itemId) {
                n += slot.getInt(2);
            }
        }
        return n;
    }

    @Test
    public void depositThenWithdraw() throws Exception {
        TitleFlow.setDeviceId();
        GameDriver game = FieldFlow.toTown();
        PanelsTest.cheatCoins(game);
        // 功能 menu (HUD use button) 商店: buy the sword.
        game.tap(35, 80);
        assertTrue(MenuScreen.active);
        PanelsTest.keys(game, FieldFlow.DOWN, FieldFlow.DOWN, FieldFlow.OK);
        assertTrue(MainMenuPanel.isOpen);
        PanelsTest.keys(game, FieldFlow.OK, FieldFlow.OK);
        assertEquals(1, InventoryBag.countItem(2100));
        game.press(FieldFlow.RIGHT_SOFT).run(300);
        // 功能 menu 仓库 (155): the deposit screen; enter, its grid, cell 0's quantity 1, confirm.
        game.tap(35, 80);
        assertTrue(MenuScreen.active);
        PanelsTest.keys(game, FieldFlow.DOWN, FieldFlow.DOWN, FieldFlow.DOWN, FieldFlow.DOWN, FieldFlow.OK);
        assertTrue(FieldFlow.waitFor(game, () -> MainMenuPanel.isOpen, 2000));
        assertTrue(FieldFlow.currentPanel() instanceof WarehouseDepositScreen);
        for (int i = 0; i < 6 && stored(2100) == 0; i++) {
            game.press(FieldFlow.OK).run(200);
        }
        FieldFlow.shot(game, "deposited");
        assertEquals(0, InventoryBag.countItem(2100));
        assertEquals(1, stored(2100));
        // Close the panels; 存档, 返回标题, 继续游戏: the warehouse is loaded back from the save.
        game.run(1500).press(FieldFlow.RIGHT_SOFT).run(300).press(FieldFlow.RIGHT_SOFT).run(300)
                .press(FieldFlow.RIGHT_SOFT).run(300);
        assertTrue(FieldFlow.waitFor(game, () -> !MainMenuPanel.isOpen, 2000));
        game.press(TitleFlow.RIGHT_SOFT).run(300).press(TitleFlow.OK).run(500);
        TitleFlow.backToTitle(game);
        TitleFlow.waitForScene(game.press(TitleFlow.DOWN).press(TitleFlow.OK), 21);
        assertEquals(1, stored(2100));
        game.tap(35, 80);
        PanelsTest.keys(game, FieldFlow.DOWN, FieldFlow.DOWN, FieldFlow.DOWN, FieldFlow.DOWN, FieldFlow.OK);
        assertTrue(FieldFlow.waitFor(game, () -> MainMenuPanel.isOpen, 2000));
        // Back (bag tabs) to the switcher's tabs; right: the storage screen (BagScreen).
        game.press(FieldFlow.RIGHT_SOFT).run(300);
        game.press(FieldFlow.RIGHT).run(300);
        assertTrue(FieldFlow.currentPanel() instanceof BagScreen);
        for (int i = 0; i < 6 && stored(2100) != 0; i++) {
            game.press(FieldFlow.OK).run(200);
        }
        FieldFlow.shot(game, "withdrawn");
        assertEquals(1, InventoryBag.countItem(2100));
        assertEquals(0, stored(2100));
    }
}
