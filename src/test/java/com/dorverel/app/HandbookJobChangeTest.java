package com.dorverel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/**
 * The item handbook (ItemListScreen): from the title menu (物品图鉴, command 103) every entry is
 * still locked; in the field (功能 menu 物品图鉴, command 171) a bought sword's entry shows its info.
 * Then the job change (功能 menu 转职, command 156, JobChangeScreen; confirm 157): job 1's one
 * candidate, job 5, refused below level 10 (mc_data c14), then applied to stats and skills.
 */
@RunWith(GameTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class HandbookJobChangeTest {
    static int[] entry(int index) throws Exception {
        return ((int[][]) FieldFlow.get(FieldFlow.currentPanel(), ItemListScreen.class, "items"))[index];
    }

    @Test
    public void handbookThenJobChange() throws Exception {
        GameDriver game = TitleFlow.toTitleMenu(false);
        PanelsTest.keys(game, FieldFlow.DOWN, FieldFlow.DOWN, FieldFlow.DOWN, FieldFlow.OK);
        assertTrue(FieldFlow.currentPanel() instanceof ItemListScreen);
        game.press(FieldFlow.OK);
        assertFalse(MainGame.effectLayer.hasStatus(16));
        game.press(FieldFlow.RIGHT_SOFT).run(300);
        assertFalse(MainMenuPanel.isOpen);
        assertTrue(MenuScreen.active);

        // The title menu kept its cursor on 物品图鉴: down three times (游戏社区, 关于) wraps round to 新游戏.
        PanelsTest.keys(game, FieldFlow.DOWN, FieldFlow.DOWN, FieldFlow.DOWN);
        TitleFlow.newGame(game);
        PanelsTest.cheatCoins(game);
        game.tap(35, 80);
        PanelsTest.keys(game, FieldFlow.DOWN, FieldFlow.DOWN, FieldFlow.OK, FieldFlow.OK, FieldFlow.OK);
        assertEquals(1, InventoryBag.countItem(2100));
        game.press(FieldFlow.RIGHT_SOFT).run(300);
        FieldFlow.closeDialogs(game);
        game.tap(35, 80);
        game.press(FieldFlow.OK);
        assertTrue(FieldFlow.currentPanel() instanceof ItemListScreen);
        // The sword (handbook index 3, item.ini c17) is found (1) and preselected; OK shows it (2).
        assertEquals(2100, entry(3)[0]);
        assertEquals(1, entry(3)[1]);
        game.press(FieldFlow.OK);
        assertTrue(MainGame.effectLayer.hasStatus(16));
        assertEquals(2, entry(3)[1]);
        game.press(FieldFlow.RIGHT_SOFT).run(300);
        assertFalse(MainGame.effectLayer.hasStatus(16));
        // The axe below it was never found: refused.
        PanelsTest.keys(game, FieldFlow.DOWN, FieldFlow.OK);
        assertEquals(0, entry(4)[1]);
        assertFalse(MainGame.effectLayer.hasStatus(16));
        game.press(FieldFlow.RIGHT_SOFT).run(300);
        assertFalse(MainMenuPanel.isOpen);

        QuestManager stats = (QuestManager) MainGame.hero.getPlayerData();
        assertEquals(1, stats.getFinalStats()[20]);
        assertFalse(stats.canAccept(24));
        game.tap(35, 80);
        PanelsTest.keys(game, FieldFlow.DOWN, FieldFlow.OK);
        assertTrue(FieldFlow.currentPanel() instanceof JobChangeScreen);
        PanelsTest.keys(game, FieldFlow.OK);
        assertEquals(68, FieldFlow.menuId(MainGame.popupMenu));
        PanelsTest.keys(game, FieldFlow.OK);
        assertEquals(1, stats.getFinalStats()[20]);
        // At level 10 (set here: the levels are not what this test plays) the change is made.
        stats.getBaseStats()[21] = -(10 + 7);
        PanelsTest.keys(game, FieldFlow.OK, FieldFlow.OK);
        assertEquals(5, stats.getFinalStats()[20]);
        assertEquals(10 + 9 * 2, -(stats.getFinalStats()[0] + 7));
        assertTrue(stats.canAccept(24));
    }
}
