package com.dorverel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/**
 * Teammates (tab 队友, FriendScreen): the chief's and the blacksmith's task scenes each bring one
 * (cinematic command 81); unpaid, only one may be on: switching on a second is refused, switching
 * the first off frees the slot for the second.
 */
@RunWith(GameTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class FriendTest {
    @Test
    public void oneTeammateOnWhileUnpaid() throws Exception {
        GameDriver game = FieldFlow.toTown();
        // 村长 (480, 160), then 铁匠 (352, 400), as TaskTest walks.
        FieldFlow.walkTo(game, FieldFlow.RIGHT, 480, 2000);
        FieldFlow.walkTo(game, FieldFlow.UP, 196, 2000);
        assertTrue(FieldFlow.okOpensDialog(game));
        FieldFlow.closeDialogs(game);
        assertEquals(1, FriendScreen.friendStates[0]);
        assertTrue(FriendScreen.friendMarked[0]);
        FieldFlow.walkTo(game, FieldFlow.DOWN, 396, 3000);
        FieldFlow.walkTo(game, FieldFlow.LEFT, 364, 2000);
        assertTrue(FieldFlow.okOpensDialog(game));
        FieldFlow.closeDialogs(game);
        assertEquals(1, FriendScreen.friendStates[1]);
        assertFalse(FriendScreen.friendMarked[1]);
        // Left unmarked, the second is not switched on either: the hero keeps the chief's teammate.
        assertEquals(SkillStats.pairIds[0][0], FieldFlow.get(MainGame.hero, HeroPlayer.class, "targetSkillId"));

        game.press(FieldFlow.LEFT_SOFT).run(300);
        // OK enters the list with the cursor on the first teammate.
        PanelsTest.keys(game, FieldFlow.RIGHT, FieldFlow.RIGHT, FieldFlow.RIGHT, FieldFlow.OK);
        assertTrue(FieldFlow.currentPanel() instanceof FriendScreen);
        // The second one: refused (目前只能开启1个队友), the purchase (pay point 11) is not made.
        PanelsTest.keys(game, FieldFlow.DOWN, FieldFlow.OK);
        assertFalse(FriendScreen.friendMarked[1]);
        assertEquals(1, FriendScreen.maxFriends);
        assertFalse(MainGame.allTeammates);
        // The first off, then the second on.
        PanelsTest.keys(game, FieldFlow.UP, FieldFlow.OK, FieldFlow.DOWN, FieldFlow.OK);
        assertFalse(FriendScreen.friendMarked[0]);
        assertTrue(FriendScreen.friendMarked[1]);
    }
}
