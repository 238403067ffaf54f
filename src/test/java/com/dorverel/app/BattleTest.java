package com.dorverel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** The fight in the field (21, 2): enemies hit back, die to a hotkey skill, drop, count for the kill task; death and 回城; cheats. */
@RunWith(GameTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class BattleTest {
    /** From a new game (taking 守卫's kill task 4 on the way when asked) through the portal and the field's cutscene. */
    static GameDriver toField(boolean takeKillTask) throws Exception {
        GameDriver game = FieldFlow.toTown();
        FieldFlow.walkTo(game, FieldFlow.DOWN, 396, 8000);
        if (takeKillTask) {
            FieldFlow.walkTo(game, FieldFlow.RIGHT, 600, 6000);
            assertTrue(FieldFlow.okOpensDialog(game));
            FieldFlow.closeDialogs(game);
            assertEquals(2, TaskManager.getTask(4)[14]);
        }
        FieldFlow.walkTo(game, FieldFlow.RIGHT, 905, 12000);
        FieldFlow.walkTo(game, FieldFlow.UP, 262, 8000);
        assertTrue(FieldFlow.waitFor(game, () -> MainGame.getStageNo() == 2 && MainGame.sceneState == 4, 15000));
        for (int i = 0; i < 8 && MainGame.commandSequence.isRunning(); i++) {
            FieldFlow.waitFor(game, () -> MainGame.dialogActive || QteEvent.running, 3000);
            if (QteEvent.running) {
                game.press(FieldFlow.OK).press(FieldFlow.RIGHT).press(FieldFlow.OK);
            } else if (MainGame.dialogActive) {
                game.press(FieldFlow.OK);
            }
            game.run(300);
        }
        assertTrue(FieldFlow.waitFor(game, () -> !MainGame.commandSequence.isRunning(), 5000));
        return game;
    }

    /** The objects of a type registered for events (those on the map), each once, in record order. */
    static <T> List<T> listening(Class<T> type) throws Exception {
        List<T> found = new ArrayList<>();
        for (Vector v : (Vector[]) FieldFlow.get(null, Event.class, "listeners")) {
            for (Object o : v == null ? new Vector() : new Vector(v)) {
                if (type.isInstance(o) && !found.contains(o)) {
                    found.add(type.cast(o));
                }
            }
        }
        return found;
    }

    /** The living enemies of the stage, in record order. */
    static List<Enemy> enemies() throws Exception {
        List<Enemy> found = listening(Enemy.class);
        found.removeIf(Enemy::isDead);
        return found;
    }

    /** Walks next to the enemy (held keys), facing it. */
    static void approach(GameDriver game, Enemy e) {
        HeroPlayer h = MainGame.hero;
        if (e.getX() < 120) {
            // By the west portal (48, 240): draw it east first (enemies walk up to the hero).
            FieldFlow.walkTo(game, FieldFlow.RIGHT, 260, 3000);
            FieldFlow.waitFor(game, () -> e.getX() >= 120, 3000);
        }
        if (Math.abs(h.getY() - e.getY()) > 8) {
            if (Math.abs(h.getX() - e.getX()) < 40) {
                // Step aside first: the enemy's body blocks a walk straight up or down to it.
                FieldFlow.walkTo(game, h.getX() < e.getX() ? FieldFlow.LEFT : FieldFlow.RIGHT, h.getX() < e.getX() ? e.getX() - 45 : e.getX() + 45, 1000);
            }
            FieldFlow.walkTo(game, h.getY() < e.getY() ? FieldFlow.DOWN : FieldFlow.UP, e.getY(), 1500);
        }
        int side = h.getX() < e.getX() ? -30 : 30;
        FieldFlow.walkTo(game, side < 0 ? FieldFlow.RIGHT : FieldFlow.LEFT, e.getX() + side, 2000);
    }

    /** Walks onto every item lying on the ground (the enemies' drops); true if one lay there. */
    static boolean pickUpDrops(GameDriver game) throws Exception {
        game.run(1200);
        HeroPlayer h = MainGame.hero;
        int start = InventoryBag.countItem(2105);
        boolean lying = false;
        for (int pass = 0; pass < 3 && InventoryBag.countItem(2105) == start; pass++)
        for (Item it : listening(Item.class)) {
            if (it.getLastEvent() == 2) {
                lying = true;
                FieldFlow.walkTo(game, h.getY() < it.getY() + 10 ? FieldFlow.DOWN : FieldFlow.UP, it.getY() + 10, 1000);
                FieldFlow.walkTo(game, h.getX() < it.getX() + 10 ? FieldFlow.RIGHT : FieldFlow.LEFT, it.getX() + 10, 1000);
                game.run(200);
            }
        }
        game.run(500);
        return lying;
    }

    @Test
    public void enemiesHitBackDieDropAndCountForTheKillTask() throws Exception {
        GameDriver game = toField(true);
        HeroPlayer hero = MainGame.hero;
        // Away from the west portal: the enemies walk up to the hero.
        FieldFlow.walkTo(game, FieldFlow.RIGHT, 400, 4000);
        List<Enemy> list = enemies();
        int heroHp = hero.getHp(), coins = hero.getCoins(), potions = InventoryBag.countItem(2105);
        // Standing by an enemy: its attacks (skill 201) land and lower the hero's HP.
        Enemy first = list.get(0);
        for (int i = 0; i < 10 && hero.getHp() == heroHp; i++) {
            approach(game, first);
            FieldFlow.waitFor(game, () -> hero.getHp() < heroHp || MainGame.dialogActive, 1500);
            if (hero.getHp() == heroHp) {
                // A dialog (a kill count) stops the field until it is closed.
                FieldFlow.closeDialogs(game);
            }
        }
        FieldFlow.shot(game, "battle-hurt");
        assertTrue("hero hp " + hero.getHp(), hero.getHp() < heroHp);
        // The hit's damage number (BattleUnit.takeDamage): a live digit effect (27) showing the HP the last
        // hit took (several enemies may have hit by now: at most the HP lost).
        Effect shown = null;
        for (Effect e : (Effect[]) FieldFlow.get(hero, BattleUnit.class, "hitEffects")) {
            int n = (Integer) FieldFlow.get(e, Effect.class, "number");
            shown = e.getLastEvent() == 3 && n > 0 && n <= heroHp - hero.getHp() ? e : shown;
        }
        assertEquals(27, shown.getEffectId());
        // God mode (cheat 10, keys 2 2 8 8 4 4 6): the pack (boss included) no longer wears him down.
        keys(game, 2, 2, 8, 8, 4, 4, 6);
        assertTrue(hero.invulnerable);
        // 100 kills so far (test shortcut): the next kill reports ACHIEVEMENT_ID_1 to the community SDK.
        MainGame.killCount = -101;
        // A skill from a hotkey in battle: key 1 bound to skill 21 (重斩) as HotkeyScreen binds it; its cast
        // costs MP (level 0: c10 = 5); its hit hurts the enemy (enemy 1 has 14 HP).
        MainGame.hotkeys.bindSlot(0, 2, 21);
        int mp = hero.getMp();
        for (int i = 0; i < 4 && hero.getMp() == mp; i++) {
            approach(game, first);
            game.press(android.view.KeyEvent.KEYCODE_1);
            FieldFlow.waitFor(game, () -> hero.getMp() != mp, 1000);
        }
        FieldFlow.shot(game, "battle-skill");
        assertEquals(mp - 5, hero.getMp());
        kill(game, first, 10);
        FieldFlow.closeDialogs(game);
        // The kill: its drop (picked up into the bag, or still lying where the hero could not reach), its
        // gold, the kill task's progress.
        boolean dropped = pickUpDrops(game);
        FieldFlow.shot(game, "battle-killed");
        assertTrue(TaskManager.getTask(4)[16] >= 1);
        assertTrue(dropped || InventoryBag.countItem(2105) > potions);
        assertTrue(hero.getCoins() >= coins + 10);
        assertTrue(-1 - MainGame.killCount >= 101);
        assertTrue(((Set<?>) FieldFlow.get(null, com.wiyun.game.i.class, "achievements")).contains("ACHIEVEMENT_ID_1"));
    }

    /**
     * The kill task handed in: taken from 守卫 (608, 400), three kills of enemy 1 (test shortcut: made
     * from a stage packet in the town, each felled by strikeDown), then OK by him again: cinematic 107
     * adds 300 coins and 300 experience (level 1 -> 3: 40 + 140 needed, 120 over), the level-up effect
     * (55), and the task opens again with its count reset.
     */
    @Test
    public void theKillTaskHandedInLevelsUp() throws Exception {
        GameDriver game = FieldFlow.toTown();
        HeroPlayer hero = MainGame.hero;
        FieldFlow.walkTo(game, FieldFlow.DOWN, 396, 8000);
        FieldFlow.walkTo(game, FieldFlow.RIGHT, 600, 6000);
        assertTrue(FieldFlow.okOpensDialog(game));
        FieldFlow.closeDialogs(game);
        assertEquals(2, TaskManager.getTask(4)[14]);
        for (int i = 0; i < 3; i++) {
            // Beside him (x - 60, same y; little-endian shorts: layer 0, x, y, enemy 1).
            int x = hero.getX() - 60, y = hero.getY();
            Enemy e = Enemy.createFromPacket(new com.dorverel.engine.ByteStream(new byte[] {0, 0, (byte) x, (byte) (x >> 8), (byte) y, (byte) (y >> 8), 1, 0}));
            MainGame.addEnemyEntity(e);
            strikeDown(e);
            // Counted when its dying begins (an unmarked enemy; the game stands still while a dialog is
            // open); the count shows in a dialog.
            int kills = i + 1;
            for (int t = 0; t < 5 && TaskManager.getTask(4)[16] != kills; t++) {
                FieldFlow.closeDialogs(game);
                FieldFlow.waitFor(game, () -> TaskManager.getTask(4)[16] == kills, 2000);
            }
            assertEquals(kills, TaskManager.getTask(4)[16]);
            FieldFlow.closeDialogs(game);
        }
        assertEquals(3, TaskManager.getTask(4)[14]);
        int level = hero.getLevel(), gold = hero.getCoins();
        assertTrue("hero at " + hero.getX() + "," + hero.getY(), FieldFlow.okOpensDialog(game));
        FieldFlow.closeDialogs(game);
        FieldFlow.shot(game, "battle-levelup");
        assertEquals(level + 2, hero.getLevel());
        assertEquals(120, -(hero.stats.getBaseStats()[18] + 7));
        assertEquals(gold + 300, hero.getCoins());
        assertEquals(55, ((Effect) FieldFlow.get(null, HeroPlayer.class, "effectOverlay")).getEffectId());
        assertEquals(1, TaskManager.getTask(4)[14]);
        assertEquals(0, TaskManager.getTask(4)[16]);
    }

    /**
     * The boss (enemy 3, c59 named) at the field's east end; its kill (test shortcut: 1 HP, struck once
     * with pinned rolls) meets the stage's kill goal (record 2: the boss once) when its dying animation
     * ends, which shows the hidden east portal (layer 41, MainGame.onEnemyKilled); that portal takes
     * the hero to the town.
     */
    @Test
    public void theBossFallsAndOpensThePortal() throws Exception {
        GameDriver game = toField(false);
        keys(game, 2, 2, 8, 8, 4, 4, 6);
        Enemy boss = null;
        for (Enemy e : enemies()) {
            boss = (Integer) FieldFlow.get(e, Enemy.class, "enemyId") == 3 ? e : boss;
        }
        assertTrue(boss.isMarked());
        assertEquals(1, Enemy.enemyCount);
        Sprite portal = zGlobal.getLayerObject(41);
        assertTrue(portal.hasStatus(4));
        strikeDown(boss);
        Enemy b = boss;
        assertTrue(FieldFlow.waitFor(game, () -> b.hasStatus(8), 5000));
        assertEquals(1, MainGame.portalInfo[3]);
        assertEquals(1, MainGame.portalInfo[5]);
        assertEquals(0, Enemy.enemyCount);
        assertFalse(portal.hasStatus(4));
        // Test shortcut: the hero set down west of the portal, on its row; he walks into it.
        MainGame.hero.setScreenX(1150);
        MainGame.hero.setScreenY(240);
        FieldFlow.shot(game, "battle-portal");
        FieldFlow.walkTo(game, FieldFlow.RIGHT, 1210, 8000);
        assertTrue(FieldFlow.waitFor(game, () -> MainGame.getStageNo() == 1 && MainGame.sceneState == 4, 15000));
        assertEquals(840, MainGame.hero.getX());
    }

    /** Test shortcut: the enemy at 1 HP, struck once by the hero's skill 1 with pinned rolls (a hit, no crit, no drop). */
    static void strikeDown(Enemy e) throws Exception {
        BattleRulesTest.Rolls rolls = BattleRulesTest.pinRolls();
        e.setHp(1);
        BattleRulesTest.hit(e, MainGame.hero, 1, rolls, 0, 99, 5, 999, 999, 999, 999, 999, 999);
        assertTrue(e.isDead());
    }

    /** Attacks (OK, and key 1's hotkey skill in turn) next to the enemy, facing it, until it dies. */
    static void kill(GameDriver game, Enemy e, int tries) throws Exception {
        HeroPlayer hero = MainGame.hero;
        for (int i = 0; i < tries && !e.isDead(); i++) {
            approach(game, e);
            game.press(hero.getX() < e.getX() ? FieldFlow.RIGHT : FieldFlow.LEFT).press(i % 2 == 0 ? FieldFlow.OK : android.view.KeyEvent.KEYCODE_1);
            FieldFlow.waitFor(game, e::isDead, 1000);
        }
        assertTrue(e.isDead());
    }

    /** The hero falls to an enemy: popup 90; 回城 (151) takes him, alive, to the town (21, 1): the main city. */
    @Test
    public void theHeroFallsAndReturnsToTown() throws Exception {
        GameDriver game = toField(false);
        HeroPlayer hero = MainGame.hero;
        // A hurt hero (test shortcut: 1 HP) stands by an enemy until its attack kills him.
        hero.setHp(1);
        Enemy e = enemies().get(0);
        for (int i = 0; i < 12 && !hero.isDead(); i++) {
            approach(game, e);
            FieldFlow.waitFor(game, hero::isDead, 1500);
        }
        assertTrue(hero.isDead());
        assertTrue(FieldFlow.waitFor(game, () -> MenuScreen.active, 4000));
        FieldFlow.shot(game, "battle-dead");
        assertEquals(90, PayFlow.popupMenuId());
        // 回城 (second row).
        PayFlow.pick(game, 1);
        assertTrue(FieldFlow.waitFor(game, () -> MainGame.getStageNo() == 1 && MainGame.sceneState == 4, 15000));
        assertEquals(21, MainGame.getChapterNo());
        game.run(1000);
        FieldFlow.shot(game, "battle-town");
        assertTrue(MainGame.hero.getHp() > 0);
        assertFalse(hero.isDead());
        int x = hero.getX();
        FieldFlow.hold(game, FieldFlow.RIGHT, 600);
        assertTrue(hero.getX() > x + 20);
        // Debug cheat keys (DebugOverlay number sequences -> LevelScriptHandler 10-13).
        int coins = MainGame.hero.getCoins();
        PayFlow.set(MainGame.hero, HeroPlayer.class, "rage", 0);
        int rage = MainGame.hero.getRage();
        boolean god = MainGame.hero.invulnerable, mp = HeroPlayer.infiniteMp;
        keys(game, 2, 2, 8, 8, 4, 4, 6);
        assertEquals(!god, MainGame.hero.invulnerable);
        keys(game, 2, 2, 8, 8, 4, 4, 4);
        assertEquals(!mp, HeroPlayer.infiniteMp);
        keys(game, 4, 4, 6, 6, 2, 2, 8);
        assertEquals(rage + 5, MainGame.hero.getRage());
        keys(game, 4, 4, 6, 6, 2, 2, 2);
        assertEquals(coins + 10000, MainGame.hero.getCoins());
    }

    static void keys(GameDriver game, int... digits) {
        for (int d : digits) {
            game.press(android.view.KeyEvent.KEYCODE_0 + d).run(60);
        }
        game.run(200);
    }
}
