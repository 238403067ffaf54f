package com.dorverel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import com.wiyun.offer.OfferList;
import com.wiyun.offer.bi;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Offer-wall coins: the balance at start, 功能 > 游戏币 spending (commands 300-303) and the offer wall (304). */
@RunWith(GameTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class OfferCoinTest {
    @Test
    public void coinsAreRefusedWhileShortSpentWhenEarnedAndTheWallOpens() throws Exception {
        GameDriver game = PayFlow.toFunctionMenu();
        // The balance asked for at start came back: none.
        assertEquals(0, zGlobal.coins);
        int gold = MainGame.hero.getCoins();
        // 游戏币 > 1万金币 with no coins: the code's own refusal, no gold.
        PayFlow.pick(game, 6);
        PayFlow.pick(game, 0);
        assertEquals("游戏币不足！10个游戏币换1万金币！", PayFlow.toast());
        assertEquals(gold, MainGame.hero.getCoins());
        // Granted path, test-only: the offer wall reports 50 coins earned to the game's listener.
        ((bi) PayFlow.get(null, com.wiyun.offer.ax.class, "listener")).a(50);
        game.run(300);
        assertEquals(50, zGlobal.coins);
        assertEquals("成功获取游戏币 ：50", PayFlow.toast());
        PayFlow.pick(game, 0);
        assertEquals("成功购买1万金币！", PayFlow.toast());
        assertEquals(40, zGlobal.coins);
        assertEquals(gold + 10000, MainGame.hero.getCoins());
        // 回城卷轴 (2 coins) is short no longer, 50万金币 (420) still is.
        PayFlow.pick(game, 2);
        assertEquals("游戏币不足！420个游戏币换50万金币！", PayFlow.toast());
        // 获取游戏币 opens the offer wall; with no offer server it fails its init and closes.
        PayFlow.pick(game, 2);
        Intent wall = shadowOf(game.activity).getNextStartedActivity();
        assertEquals(OfferList.class.getName(), wall.getComponent().getClassName());
        assertEquals("YOUR_WIYUN_APP_KEY", wall.getStringExtra("app_key"));
        ActivityController<OfferList> offers = Robolectric.buildActivity(OfferList.class, wall).setup();
        for (int i = 0; i < 100 && !offers.get().isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(offers.get().isFinishing());
    }
}
