package com.dorverel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** Issue 13: the fight in the field (21, 2): its enemies, OK-key attacks. */
@RunWith(GameTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class BattleTest {
    /** From a new game through the town's portal and the field's opening cutscene (dialog, QTE). */
    static GameDriver toField() throws Exception {
        GameDriver game = FieldFlow.toTown();
        FieldFlow.walkTo(game, FieldFlow.DOWN, 396, 3000);
        FieldFlow.walkTo(game, FieldFlow.RIGHT, 905, 5000);
        FieldFlow.walkTo(game, FieldFlow.UP, 262, 3000);
        assertTrue(FieldFlow.waitFor(game, () -> MainGame.getStageNo() == 2 && MainGame.sceneState == 4, 8000));
        for (int i = 0; i < 8 && MainGame.commandSequence.updatePackedPosition(); i++) {
            FieldFlow.waitFor(game, () -> MainGame.dialogActive || QteEvent.running, 3000);
            if (QteEvent.running) {
                game.press(FieldFlow.OK).press(FieldFlow.RIGHT).press(FieldFlow.OK);
            } else if (MainGame.dialogActive) {
                game.press(FieldFlow.OK);
            }
            game.run(300);
        }
        assertTrue(FieldFlow.waitFor(game, () -> !MainGame.commandSequence.updatePackedPosition(), 5000));
        return game;
    }

    static List<Enemy> enemies() throws Exception {
        List<Enemy> found = new ArrayList<>();
        for (Vector v : (Vector[]) FieldFlow.get(null, Event.class, "listeners")) {
            if (v != null) {
                for (Object o : v) {
                    if (o instanceof Enemy && !found.contains(o)) {
                        found.add((Enemy) o);
                    }
                }
            }
        }
        return found;
    }

    /** Walks next to the enemy (held keys), facing it. */
    static void approach(GameDriver game, Enemy e) {
        HeroPlayer h = MainGame.hero;
        if (Math.abs(h.getY() - e.getY()) > 8) {
            FieldFlow.walkTo(game, h.getY() < e.getY() ? FieldFlow.DOWN : FieldFlow.UP, e.getY(), 1500);
        }
        int side = h.getX() < e.getX() ? -30 : 30;
        FieldFlow.walkTo(game, side < 0 ? FieldFlow.RIGHT : FieldFlow.LEFT, e.getX() + side, 2000);
    }

    static int hp(BattleUnit u) throws Exception {
        return u.getHp();
    }

    @Test
    public void okAttacksHurtAnEnemy() throws Exception {
        GameDriver game = toField();
        List<Enemy> list = enemies();
        assertEquals(5, list.size());
        Enemy target = list.get(0);
        int enemyHp = hp(target);
        // OK attacks (the basic attack skill, a combo of presses) next to the first enemy hurt it.
        for (int round = 0; round < 12 && hp(target) == enemyHp; round++) {
            approach(game, target);
            for (int i = 0; i < 4; i++) {
                game.press(FieldFlow.OK).run(200);
            }
        }
        FieldFlow.shot(game, "battle-hit");
        assertTrue("enemy hp " + hp(target) + " of " + enemyHp, hp(target) < enemyHp);
        // The game goes on after the hit (a fault in the hit path stops the game loop): he walks.
        int x = MainGame.hero.getX();
        FieldFlow.hold(game, MainGame.hero.getX() > 640 ? FieldFlow.LEFT : FieldFlow.RIGHT, 600);
        assertTrue(Math.abs(MainGame.hero.getX() - x) > 20);
    }
}
