package com.dorverel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/**
 * The town's NPCs (21-1.stage records 5) as a player meets them with OK: the shop's popup menu 80,
 * the warehouse keeper's talk, the elder's one-time talk, the villager's talk every time, the gem
 * seller's pay-point talk (type 0).
 */
@RunWith(GameTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class NpcTest {
    @Test
    public void npcTriggersAnswerOk() throws Exception {
        GameDriver game = FieldFlow.toTown();
        // 杂货商 (96, 160): popup menu 80, closed by 离开.
        FieldFlow.walkTo(game, FieldFlow.LEFT, 110, 3000);
        FieldFlow.walkTo(game, FieldFlow.UP, 196, 2000);
        game.press(FieldFlow.OK);
        assertTrue(FieldFlow.waitFor(game, () -> MenuScreen.active, 2000));
        assertEquals(80, FieldFlow.menuId(MainGame.popupMenu));
        game.press(FieldFlow.DOWN).press(FieldFlow.DOWN).press(FieldFlow.OK);
        assertTrue(FieldFlow.waitFor(game, () -> !MenuScreen.active, 2000));
        // 仓库管理员 (288, 160): a dialog.
        FieldFlow.walkTo(game, FieldFlow.RIGHT, 280, 3000);
        assertTrue(FieldFlow.okOpensDialog(game));
        FieldFlow.closeDialogs(game);
        // 村民 (96, 400): talks every time.
        FieldFlow.walkTo(game, FieldFlow.DOWN, 396, 3000);
        FieldFlow.walkTo(game, FieldFlow.LEFT, 110, 3000);
        for (int i = 0; i < 2; i++) {
            assertTrue(FieldFlow.okOpensDialog(game));
            FieldFlow.closeDialogs(game);
        }
        // 老人 (224, 400): talks once.
        FieldFlow.walkTo(game, FieldFlow.RIGHT, 220, 3000);
        assertTrue(FieldFlow.okOpensDialog(game));
        FieldFlow.closeDialogs(game);
        // 宝石商 (736, 400), type 0: its pay-point talk (dialog 21 with talker 1).
        FieldFlow.walkTo(game, FieldFlow.RIGHT, 724, 9000);
        assertTrue(FieldFlow.okOpensDialog(game));
        FieldFlow.closeDialogs(game);
        // Back at the elder: no more talk.
        FieldFlow.walkTo(game, FieldFlow.LEFT, 236, 9000);
        assertFalse(FieldFlow.okOpensDialog(game));
    }
}
