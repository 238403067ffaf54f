package com.dorverel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorverel.engine.GameEngine;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Issue 13: the battle rules the fights rest on, called directly (no game started). */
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
}
