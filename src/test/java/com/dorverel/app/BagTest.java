package com.dorverel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/**
 * The bag (tab 背包): goods bought at shop 1 (a full bag refused), a red potion used and dropped
 * by a chosen amount, its info, bound to key 1 and used from the field; the sword equipped and
 * taken off, the level-30 axe refused.
 */
@RunWith(GameTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class BagTest {
    static final int OK = TitleFlow.OK, DOWN = KeyEvent.KEYCODE_DPAD_DOWN, BACK = TitleFlow.RIGHT_SOFT;
    static final int LEFT = KeyEvent.KEYCODE_DPAD_LEFT, RIGHT = KeyEvent.KEYCODE_DPAD_RIGHT;

    static void hurt(int hp) {
        MainGame.hero.lifeCount = -(MainGame.hero.getHp() - hp + 7);
    }

    @Test
    public void buyUseDropInfoHotkeyEquip() throws Exception {
        GameDriver game = FieldFlow.toTown();
        PanelsTest.cheatCoins(game);
        int coins = MainGame.hero.getCoins();
        game.tap(35, 80);
        PanelsTest.keys(game, DOWN, DOWN, OK);
        // Shop 1: a sword (20), the axe (200), four red potions (4 x 10); 99 swords don't fit.
        PanelsTest.keys(game, OK, OK, RIGHT, OK, OK, RIGHT, RIGHT, RIGHT, RIGHT, OK, RIGHT, RIGHT, RIGHT, OK);
        assertEquals(4, InventoryBag.countItem(2105));
        PanelsTest.keys(game, LEFT, LEFT, LEFT, LEFT, LEFT, OK, LEFT, OK);
        assertEquals(1, InventoryBag.countItem(2100));
        assertEquals(1, InventoryBag.countItem(2101));
        assertEquals(coins - 20 - 200 - 40, MainGame.hero.getCoins());
        game.press(BACK).run(300);

        // 背包, tab 药品 (2): 使用 heals 50.
        hurt(100);
        int hp = MainGame.hero.getHp();
        game.press(PanelsTest.LEFT_SOFT).run(300);
        PanelsTest.keys(game, RIGHT, OK, RIGHT, RIGHT, OK, OK);
        assertEquals(30, FieldFlow.menuId(MainGame.popupMenu));
        game.press(OK);
        assertEquals(hp + 50, MainGame.hero.getHp());
        assertEquals(3, InventoryBag.countItem(2105));
        // 丢弃: the amount box, one step right = 2.
        PanelsTest.keys(game, OK, DOWN, DOWN, DOWN, OK, RIGHT, OK);
        assertEquals(1, InventoryBag.countItem(2105));
        // 查看: the info panel; only the back key closes it.
        PanelsTest.keys(game, OK, DOWN, DOWN, OK);
        assertTrue(MainGame.effectLayer.hasStatus(16));
        game.press(OK).run(300);
        assertTrue(MainGame.effectLayer.hasStatus(16));
        game.press(BACK).run(300);
        assertFalse(MainGame.effectLayer.hasStatus(16));
        // 热键: bound to key 1; used from the field.
        PanelsTest.keys(game, OK, DOWN, OK, OK);
        assertEquals(1, MainGame.hotkeys.getSlot(0)[0]);
        assertEquals(2105, MainGame.hotkeys.getSlot(0)[1]);
        game.press(BACK).press(BACK).press(BACK).run(300);
        assertFalse(MainMenuPanel.isOpen);
        hurt(100);
        hp = MainGame.hero.getHp();
        // Within the 10 s potion cooldown the key is refused; after it (and the soul-gem
        // achievement dialog the purchases brought), it heals.
        game.press(KeyEvent.KEYCODE_1).run(300);
        assertEquals(hp, MainGame.hero.getHp());
        assertEquals(1, InventoryBag.countItem(2105));
        assertTrue(FieldFlow.waitFor(game, () -> HeroPlayer.cooldownTicks <= 0, 12000));
        FieldFlow.closeDialogs(game);
        game.press(KeyEvent.KEYCODE_1).run(300);
        assertEquals(hp + 50, MainGame.hero.getHp());
        assertEquals(0, InventoryBag.countItem(2105));

        // Tab 装备 (0): the sword on and off; the axe (level 30) refused.
        game.press(PanelsTest.LEFT_SOFT).run(300);
        PanelsTest.keys(game, RIGHT, OK, OK, OK, OK);
        assertEquals(0, MainGame.hero.getStats().equipIds[4]);
        PanelsTest.keys(game, OK, OK);
        assertEquals(-1, MainGame.hero.getStats().equipIds[4]);
        PanelsTest.keys(game, RIGHT, OK, OK);
        assertEquals(-1, MainGame.hero.getStats().equipIds[4]);
        assertEquals(0, InventoryBag.getSlot(0, 1).getInt(3));
    }
}
