package com.dorverel.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** Community SDK: init at start, the dashboard (title 游戏社区, 104), score and save upload on 存档 (96). */
@RunWith(GameTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class CommunityTest {
    @Test
    public void initDashboardAndUploadOnSave() throws Exception {
        GameDriver game = TitleFlow.toTitleMenu(false);
        assertEquals(game.activity, PayFlow.get(null, com.wiyun.game.i.class, "context"));
        assertEquals("YOUR_WIYUN_APP_KEY", PayFlow.get(null, com.wiyun.game.i.class, "appKey"));
        // 游戏社区: the stand-in's dashboard answers that the service is not there.
        PayFlow.pick(game, 4).run(300);
        assertEquals("社区服务不可用", PayFlow.toast());
        for (int i = 0; i < 4; i++) {
            game.press(KeyUp());
        }
        TitleFlow.newGame(game);
        // 存档 from the in-game menu uploads the kill count as the score and the hero's save.
        game.press(TitleFlow.RIGHT_SOFT).run(300).press(TitleFlow.OK).run(500);
        Map<String, List<Integer>> scores = (Map<String, List<Integer>>) PayFlow.get(null, com.wiyun.game.i.class, "scores");
        assertEquals(Arrays.asList(0), scores.get("<LEADERBOARD_ID>"));
        Map<String, byte[]> saves = (Map<String, byte[]>) PayFlow.get(null, com.wiyun.game.i.class, "saves");
        assertTrue(MainGame.hero.getSaveData().length > 0);
        assertArrayEquals(MainGame.hero.getSaveData(), saves.get("<SAVE_DATA_ID>"));
    }

    private static int KeyUp() {
        return android.view.KeyEvent.KEYCODE_DPAD_UP;
    }
}
