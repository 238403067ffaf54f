package com.dorverel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** Walking the town (21, 1): direction keys, the wall blocks, the camera follows, the touch pad, the HUD. */
@RunWith(GameTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class FieldWalkTest {
    @Test
    public void keysAndPadWalkTheHeroAndTheWallStopsHim() throws Exception {
        GameDriver game = FieldFlow.toTown();
        assertEquals(400, MainGame.hero.getX());
        assertEquals(960, MainGame.getMapWidth());
        // HUD: shown, level 1, HP and MP.
        assertTrue(MainGame.gameHud.hasStatus(16));
        assertEquals(1, MainGame.hero.getLevel());
        assertTrue(MainGame.hero.getDefense() > 0 && MainGame.hero.getSpeed() > 0);
        int camera = MainGame.shakeCamera.getX();
        // Right along the path: the wall at tiles x 17 (pixels 544-575) stops the hero.
        FieldFlow.hold(game, FieldFlow.RIGHT, 2500);
        int x = MainGame.hero.getX();
        assertTrue("hero at " + x, x > 480 && x <= 528);
        assertEquals(260, MainGame.hero.getY());
        assertTrue(MainGame.shakeCamera.getX() > camera);
        // Round the wall's foot: down, then right past it.
        FieldFlow.walkTo(game, FieldFlow.DOWN, 380, 3000);
        FieldFlow.walkTo(game, FieldFlow.RIGHT, 620, 3000);
        assertTrue(MainGame.hero.getX() >= 620);
        FieldFlow.shot(game, "walk");
        // The touch pad: a finger on its left arm walks left.
        int padX = (Integer) FieldFlow.get(null, DirectionPad.class, "originX");
        int padY = (Integer) FieldFlow.get(null, DirectionPad.class, "originY");
        x = MainGame.hero.getX();
        FieldFlow.touchHold(game, padX - 40, padY, 800);
        assertTrue(MainGame.hero.getX() < x - 20);
    }
}
