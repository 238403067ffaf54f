package com.dorverel.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/**
 * The skill tree (tab 技能 of the left soft key's panels, skill_tree.ini/panelst.ini) and a hotkey:
 * a point added, refused without points, the info, the reset, the skill bound to key 1 and cast
 * from the field.
 */
@RunWith(GameTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class SkillTreeTest {
    static final int OK = TitleFlow.OK;
    static final int DOWN = KeyEvent.KEYCODE_DPAD_DOWN;

    static int points() {
        return -(MainGame.hero.getStats().getBaseStats()[22] + 7);
    }

    static int level(int skill) {
        return ((QuestManager) MainGame.hero.getPlayerData()).getSkillState(skill)[0];
    }

    /** OK on the selected cell opens popup 51 (加点 114, 热键 113, 查看 115, 重置 166); picks row n. */
    static void skillMenu(GameDriver game, int row) throws Exception {
        game.press(OK);
        assertTrue(MenuScreen.active);
        assertEquals(51, FieldFlow.menuId(MainGame.popupMenu));
        for (int i = 0; i < row; i++) {
            game.press(DOWN);
        }
        game.press(OK).run(300);
    }

    @Test
    public void addPointInfoResetHotkeyCast() throws Exception {
        GameDriver game = FieldFlow.toTown();
        game.press(PanelsTest.LEFT_SOFT).run(300);
        PanelsTest.keys(game, PanelsTest.RIGHT, PanelsTest.RIGHT, OK);
        assertTrue(FieldFlow.currentPanel() instanceof SkillTreeScreen);
        assertEquals(2, FieldFlow.currentPanel().getLastEvent());
        assertEquals(1, points());
        // 加点 on 重斩 (21): level 1, no point left; a second 加点 is refused.
        skillMenu(game, 0);
        assertEquals(1, level(21));
        assertEquals(0, points());
        game.run(1200);
        skillMenu(game, 0);
        assertEquals(1, level(21));
        assertEquals(0, points());
        game.run(1200);
        // 查看: the info dialog; 重置: the point comes back.
        skillMenu(game, 2);
        assertTrue(MainGame.dialogActive);
        game.press(OK).run(300);
        assertFalse(MainGame.dialogActive);
        skillMenu(game, 3);
        assertEquals(0, level(21));
        assertEquals(1, points());
        // Learned again, 热键 opens the picker: OK binds key 1.
        skillMenu(game, 0);
        game.run(1200);
        skillMenu(game, 1);
        game.press(OK).run(300);
        assertArrayEquals(new int[] {2, 21}, java.util.Arrays.copyOf(MainGame.hotkeys.getSlot(0), 2));
        game.run(1200);
        // Back to the field: key 1 casts 重斩, MP down by 20 a level + 5.
        game.press(TitleFlow.RIGHT_SOFT).press(TitleFlow.RIGHT_SOFT).run(500);
        assertFalse(MainMenuPanel.isOpen);
        int mp = MainGame.hero.getMp();
        game.press(KeyEvent.KEYCODE_1).run(500);
        assertEquals(mp - 25, MainGame.hero.getMp());
    }
}
