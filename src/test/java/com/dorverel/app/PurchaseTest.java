package com.dorverel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wiyun.game.aq;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** Community in-app purchases (MainGame.requestPurchase): 功能 > 商城, the level cap, the death popup's revive. */
@RunWith(GameTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class PurchaseTest {
    @Test
    public void purchasesAnswerUnpaidAndKeepTheirGatesLocked() throws Exception {
        GameDriver game = PayFlow.toFunctionMenu();
        // Test-only: note each product the SDK is asked for, then answer as the game's own listener.
        final aq gameListener = (aq) PayFlow.get(null, com.wiyun.game.i.class, "listener");
        final List<String> asked = new ArrayList<String>();
        com.wiyun.game.i.a(new aq() {
            public void a(String p) { asked.add(p); gameListener.a(p); }
            public void b(String p) { asked.add(p); gameListener.b(p); }
        });
        int points = PayFlow.skillPoints();
        // 商城: 技能点, 全部队友, 突破等级上限 each answer 购买失败; 终极职业 first asks for level 40.
        PayFlow.pick(game, 5);
        PayFlow.pick(game, 0);
        assertEquals("购买失败！", PayFlow.toast());
        PayFlow.pick(game, 1);
        PayFlow.pick(game, 1);
        PayFlow.pick(game, 1);
        assertEquals("请先达到40级！", PayFlow.hint());
        assertEquals(Arrays.asList("PaySkillPoint", "PayAllTemmate", "PayBreakLevelLimit"), asked);
        assertEquals(points, PayFlow.skillPoints());
        assertFalse(MainGame.allTeammates);
        assertFalse(MainGame.levelLimitBroken);
        assertFalse(MainGame.purchasing);
        // The level cap: experience past level 99 asks to break the limit; unpaid, the level stays 99.
        game.press(TitleFlow.RIGHT_SOFT).press(TitleFlow.RIGHT_SOFT).run(300);
        assertFalse(MenuScreen.active);
        int[] base = MainGame.hero.getStats().getBaseStats();
        base[21] = -(98 + 7);
        MainGame.hero.addExp(HeroPlayer.expForLevel(98) + HeroPlayer.expForLevel(99) + 10);
        game.run(300);
        assertEquals("PayBreakLevelLimit", asked.get(3));
        assertEquals(99, -(base[21] + 7));
        // Granted path, test-only: the SDK reports 技能点 bought; the game adds 5 points.
        gameListener.a("PaySkillPoint");
        assertEquals(points + 5, PayFlow.skillPoints());
        // Death: popup 90; 原地复活 answers unpaid, the hero stays dead and the popup stays up.
        MainGame.hero.takeDamage(1000000, false);
        game.run(3000);
        assertEquals(90, PayFlow.popupMenuId());
        PayFlow.pick(game, 0);
        assertEquals("PayReborn", asked.get(4));
        assertTrue(MenuScreen.active);
        assertEquals(90, PayFlow.popupMenuId());
        assertTrue(MainGame.hero.isDead());
    }
}
