package com.dorverel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/**
 * Tasks (task.ini, 21-1.cine): take the talk task from the chief, hand it in to the blacksmith,
 * take his collect task, get the herbs from the herbalist, hand it in; take the guard's kill task;
 * the task panel (tab 任务 of the left soft key's screens) shows them.
 */
@RunWith(GameTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class TaskTest {
    static int state(int task) {
        return TaskManager.getTask(task)[14];
    }

    /** The state a task panel list (rows {id, kind, state, ...}) shows for the task, -1 if absent. */
    static int listed(String list, int task) throws Exception {
        for (int[] row : (int[][]) FieldFlow.get(FieldFlow.currentPanel(), TaskScreen.class, list)) {
            if (row[0] == task) {
                return row[2];
            }
        }
        return -1;
    }

    @Test
    public void takeProgressAndHandInTasks() throws Exception {
        GameDriver game = FieldFlow.toTown();
        assertEquals(1, state(1));
        // Indexed at each scene load, every task still counts once: tasks 1 and 2 are main (kind 1).
        assertEquals(2, TaskManager.getTaskCountByType(1));
        int coins = MainGame.hero.getCoins();
        // 村长 (480, 160) gives task 1; a talk task with no goal can be handed in at once, to NPC 31.
        FieldFlow.walkTo(game, FieldFlow.RIGHT, 480, 2000);
        FieldFlow.walkTo(game, FieldFlow.UP, 196, 2000);
        assertTrue(FieldFlow.okOpensDialog(game));
        FieldFlow.closeDialogs(game);
        assertEquals(3, state(1));
        assertEquals(31, TaskManager.getTask(1)[15]);
        // 铁匠 (352, 400): hands in task 1 (100 coins) and opens task 2, then gives it.
        FieldFlow.walkTo(game, FieldFlow.DOWN, 396, 3000);
        FieldFlow.walkTo(game, FieldFlow.LEFT, 364, 2000);
        assertTrue(FieldFlow.okOpensDialog(game));
        FieldFlow.closeDialogs(game);
        assertEquals(4, state(1));
        assertEquals(coins + 100, MainGame.hero.getCoins());
        assertEquals(1, state(2));
        assertTrue(FieldFlow.okOpensDialog(game));
        FieldFlow.closeDialogs(game);
        assertEquals(2, state(2));
        // 药农 (480, 400): two of item 2001 - task 2's goal is met.
        FieldFlow.walkTo(game, FieldFlow.RIGHT, 470, 2000);
        assertTrue(FieldFlow.okOpensDialog(game));
        FieldFlow.closeDialogs(game);
        assertTrue(InventoryBag.countItem(2001) >= 2);
        assertEquals(3, state(2));
        assertEquals(2, TaskManager.getTask(2)[16]);
        // 守卫 (608, 400): the kill task runs until the field's enemies fall.
        FieldFlow.walkTo(game, FieldFlow.RIGHT, 600, 2000);
        assertTrue(FieldFlow.okOpensDialog(game));
        FieldFlow.closeDialogs(game);
        assertEquals(2, state(4));
        // Back to the blacksmith: task 2 handed in, the herbs taken, 200 coins.
        FieldFlow.walkTo(game, FieldFlow.LEFT, 364, 3000);
        int items = InventoryBag.countItem(2001);
        assertTrue(FieldFlow.okOpensDialog(game));
        FieldFlow.closeDialogs(game);
        assertEquals(4, state(2));
        assertEquals(items - 2, InventoryBag.countItem(2001));
        assertEquals(coins + 300, MainGame.hero.getCoins());
        // The task panel: left soft key, then left from the first tab round to the last (任务).
        game.press(FieldFlow.LEFT_SOFT);
        assertTrue(FieldFlow.waitFor(game, () -> MainMenuPanel.isOpen, 3000));
        // Tabs switch while the panel is at its tab bar (state 1); the right soft key goes back to it.
        for (int i = 0; i < 10 && !(FieldFlow.currentPanel() instanceof TaskScreen); i++) {
            game.press(FieldFlow.currentPanel().getLastEvent() == 1 ? FieldFlow.LEFT : FieldFlow.RIGHT_SOFT).run(300);
        }
        assertTrue(FieldFlow.currentPanel() instanceof TaskScreen);
        // Main tasks 1 and 2 done; branch tasks repeat: the errand 3 open again, the kill task 4 running.
        assertEquals(4, listed("mainItems", 1));
        assertEquals(4, listed("mainItems", 2));
        assertEquals(1, listed("subItems", 3));
        assertEquals(2, listed("subItems", 4));
        FieldFlow.shot(game, "task-panel");
    }
}
