package com.dorverel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorverel.engine.ByteStream;
import com.dorverel.engine.GameEngine;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** The battle rules the fights rest on, called directly or driven with hand-set stats and pinned rolls. */
@RunWith(GameTestRunner.class)
public class BattleRulesTest {
    /** Level-up thresholds: level l needs 30 l^2 + 10 l experience (40, 140, 300); none below 0. */
    @Test
    public void levelThresholds() {
        assertEquals(0, HeroPlayer.expForLevel(-1));
        assertEquals(0, HeroPlayer.expForLevel(0));
        assertEquals(40, HeroPlayer.expForLevel(1));
        assertEquals(140, HeroPlayer.expForLevel(2));
        assertEquals(300, HeroPlayer.expForLevel(3));
    }

    /** The hit test: boxes (x, y, w, h) touching at an edge intersect; one pixel apart they do not. */
    @Test
    public void hitBoxes() {
        assertTrue(GameEngine.rectsIntersect(0, 0, 10, 10, 10, 10, 5, 5));
        assertTrue(GameEngine.rectsIntersect(0, 0, 10, 10, 5, 5, 0, 0));
        assertFalse(GameEngine.rectsIntersect(0, 0, 10, 10, 11, 0, 5, 5));
        assertFalse(GameEngine.rectsIntersect(0, 0, 10, 10, 0, 11, 5, 5));
        assertFalse(GameEngine.rectsIntersect(20, 0, 10, 10, 0, 0, 5, 5));
    }

    /**
     * BattleUnit.handleAction and Enemy's death roll, in the town of a new game: the hero's skill 1
     * hits an enemy 1 made from its stage packet (and its skill 201 hits him back), with hand-set
     * stats and the game's random (GameEngine.random) pinned to queued rolls.
     */
    @Test
    @Config(qualifiers = "w640dp-h360dp-land-mdpi")
    public void damageGuardsAndDropChance() throws Exception {
        FieldFlow.toTown();
        HeroPlayer hero = MainGame.hero;
        Rolls rolls = pinRolls();
        // Layer 0, x 300, y 300, enemy 1 (little-endian shorts).
        Enemy enemy = Enemy.createFromPacket(new ByteStream(new byte[] {0, 0, 44, 1, 44, 1, 1, 0}));
        enemy.setHp(100000);
        // calcDamage: attack minus defence, never below 0; an attack above 50000 counts as 10.
        SkillObject skill = hero.getSkill(1);
        stat(hero, 4, 300);
        assertEquals(200, skill.calcDamage(100));
        assertEquals(0, skill.calcDamage(400));
        stat(hero, 4, 60000);
        assertEquals(6, skill.calcDamage(4));
        // 300 attack on 100 defence; hit 60 against evade 40: chance 60, a roll above it misses.
        // Crit chance is half of stat 8 (50: 25); a crit doubles. Rolls: hit, crit, jitter + 5.
        stat(hero, 4, 300); stat(enemy, 5, 100); stat(hero, 7, 60); stat(enemy, 6, 40); stat(hero, 8, 50);
        assertEquals(200, hit(enemy, hero, 1, rolls, 60, 25, 5));
        assertEquals(0, hit(enemy, hero, 1, rolls, 61));
        assertEquals(400, hit(enemy, hero, 1, rolls, 0, 24, 5));
        // Jitter: -5 and +5 percent.
        assertEquals(190, hit(enemy, hero, 1, rolls, 0, 99, 0));
        assertEquals(210, hit(enemy, hero, 1, rolls, 0, 99, 10));
        // Crit chance capped at 80 (stat 200 would give 100).
        stat(hero, 8, 200);
        assertEquals(200, hit(enemy, hero, 1, rolls, 0, 80, 5));
        assertEquals(400, hit(enemy, hero, 1, rolls, 0, 79, 5));
        // A hit chance of 100 never misses: no hit roll is drawn, the first roll is the crit's.
        stat(hero, 7, 100); stat(enemy, 6, 0);
        assertEquals(200, hit(enemy, hero, 1, rolls, 99, 5));
        // Bonuses in order: percent (20), then +3000 (rage), then x2 (timer).
        HeroPlayer.damageBonus = 20;
        assertEquals(240, hit(enemy, hero, 1, rolls, 99, 5));
        HeroPlayer.rageActive = true;
        HeroPlayer.timerMs = 5000;
        assertEquals(6480, hit(enemy, hero, 1, rolls, 99, 5));
        HeroPlayer.timerMs = 0;
        HeroPlayer.rageActive = false;
        HeroPlayer.damageBonus = 0;
        // Defence above attack: 0 damage is raised to 1.
        stat(enemy, 5, 1000);
        assertEquals(1, hit(enemy, hero, 1, rolls, 99, 5));
        // An enemy's hit (hit 100, crit stat 200) gets neither crit nor the hero's bonuses: one roll, the jitter.
        SkillObject claw = SkillObject.create(201, enemy, hero, 2);
        ((SkillObject[]) FieldFlow.get(enemy, Enemy.class, "modules"))[0] = claw;
        stat(enemy, 4, 300); stat(hero, 5, 100); stat(enemy, 7, 100); stat(hero, 6, 0); stat(enemy, 8, 200);
        HeroPlayer.damageBonus = 20;
        HeroPlayer.rageActive = true;
        hero.setHp(100000);
        assertEquals(200, hit(hero, enemy, 201, rolls, 5));
        HeroPlayer.rageActive = false;
        HeroPlayer.damageBonus = 0;

        // Guards (a landing hit does 200 here): slot 11 reports the hit (true) but does nothing; slot 4
        // ignores the hit test (false); slot 6 stops skills whose c12 is 0 (all of skill.ini's), not
        // others; in event 6 (casting) state 3 absorbs the hit.
        stat(enemy, 5, 100); stat(hero, 8, 0);
        int[][] slots = enemy.getStats().skillSlots;
        slots[11][0] = 1;
        assertEquals(0, hit(enemy, hero, 1, rolls, 99, 5));
        slots[11][0] = 0;
        slots[4][0] = 1;
        assertEquals(-1, hit(enemy, hero, 1, rolls, 99, 5));
        slots[4][0] = 0;
        slots[6][0] = 1;
        assertEquals(0, hit(enemy, hero, 1, rolls, 99, 5));
        SkillStats.getSkillData(1)[12] = 1;
        assertEquals(200, hit(enemy, hero, 1, rolls, 99, 5));
        SkillStats.getSkillData(1)[12] = 0;
        slots[6][0] = 0;
        enemy.pendingSkill = claw;
        enemy.setLastEvent(6);
        enemy.state = 3;
        assertEquals(0, hit(enemy, hero, 1, rolls, 99, 5));
        enemy.state = 0;
        assertEquals(200, hit(enemy, hero, 1, rolls, 99, 5));
        enemy.setLastEvent(1);
        // A hit's side effect sets its effect's life from the skill entry; other effects of that id
        // keep effect.ini's lifetime (effect 30: 1000 ms).
        Effect.spawn(30, enemy, false).setLife(5000);
        assertEquals(1000L, FieldFlow.get(Effect.spawn(30, enemy, false), Effect.class, "lifeTime"));

        // The killing blow rolls each drop slot per mille: a drop when roll < rate + the hero's drop
        // bonus (stat 12, here 50); rate 0 never drops; a negative item id drops nothing.
        System.arraycopy(new int[] {2100, 2101, 2102, 2103, -1, 2104}, 0, FieldFlow.get(enemy, Enemy.class, "moduleIds"), 0, 6);
        System.arraycopy(new int[] {0, 1000, 300, 300, 300, 0}, 0, FieldFlow.get(enemy, Enemy.class, "moduleRates"), 0, 6);
        stat(hero, 12, 50);
        List<Integer> before = itemsLying();
        enemy.setHp(1);
        hit(enemy, hero, 1, rolls, 99, 5, 0, 999, 349, 350, 0, 0);
        assertTrue(enemy.isDead());
        List<Integer> dropped = itemsLying();
        before.forEach(dropped::remove);
        assertEquals(Arrays.asList(2101, 2102), dropped);
    }

    /** GameEngine.random stand-in (tests only): nextInt() hands out the queued numbers, then 7; randomRange(min, max) = min + n % (max - min). */
    static final class Rolls extends Random {
        final ArrayDeque<Integer> queue = new ArrayDeque<>();

        @Override
        public int nextInt() {
            Integer n = queue.poll();
            return n == null ? 7 : n;
        }
    }

    /** Puts a new Rolls in GameEngine.random, the game's one source of rolls. */
    static Rolls pinRolls() throws Exception {
        Rolls rolls = new Rolls();
        PayFlow.set(null, GameEngine.class, "random", rolls);
        return rolls;
    }

    static void stat(BattleUnit unit, int index, int value) {
        unit.getStats().getFinalStats()[index] = -(value + 7);
    }

    /** The attacker's skill hits the target (attack box over the whole map) with the queued rolls: the HP lost, or -1 when not hit. */
    static int hit(BattleUnit target, BattleUnit attacker, int skill, Rolls rolls, int... queued) {
        rolls.queue.clear();
        for (int n : queued) {
            rolls.queue.add(n);
        }
        int hp = target.getHp();
        boolean hit = target.handleAction(new int[] {1, 1, 0, -5000, -5000, 10000, 10000, attacker.getPriority(), skill});
        return hit ? hp - target.getHp() : -1;
    }

    /** The item ids of the items registered for events (lying on the map). */
    static List<Integer> itemsLying() throws Exception {
        List<Integer> ids = new ArrayList<>();
        for (Item it : BattleTest.listening(Item.class)) {
            ids.add((Integer) FieldFlow.get(it, Item.class, "itemId"));
        }
        Collections.sort(ids);
        return ids;
    }
}
