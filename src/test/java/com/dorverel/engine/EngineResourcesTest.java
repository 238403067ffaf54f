package com.dorverel.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorverel.app.GameTestRunner;
import com.dorverel.app.zGlobal;
import java.lang.reflect.Field;
import java.util.Random;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The engine's class-path formats (BSprite, bitmap font, square-root table) and its int helpers. */
@RunWith(GameTestRunner.class)
public class EngineResourcesTest {
    @Before
    public void resourceOwner() {
        // GameEngine.openResource reads the class path through the Activity, as the game does.
        if (zGlobal.instance == null) {
            new zGlobal();
        }
    }

    private static int[] rect(Sprite sprite, int frame) {
        int[] r = new int[4];
        sprite.getFrameRect(r, frame);
        return r;
    }

    @Test
    public void spritesLoadFromTheBSpriteFormat() {
        Sprite ui = new Sprite();
        ui.load(DrawUtil.loadBytes("/ui.sprite"));
        assertArrayEquals(new int[] {-80, -13, 80, 13}, rect(ui, 158)); // menu cursor
        assertArrayEquals(new int[] {-45, -45, 45, 45}, rect(ui, 129)); // pad: two modules
        assertEquals(16, ui.getFrameWidth(2));
        assertEquals(1, ui.getAnimFrameCount(17));
        assertEquals(158, ui.getAnimFrameId(17, 0));
        assertEquals(10, ui.getAnimFrameTime(17, 0));
        Sprite loading = new Sprite();
        loading.load(DrawUtil.loadBytes("/loading.sprite"));
        assertEquals(3, loading.getAnimFrameCount(1));
        for (int i = 0; i < 3; i++) {
            assertEquals(i, loading.getAnimFrameId(1, i));
            assertEquals(2, loading.getAnimFrameTime(1, i));
        }
        assertArrayEquals(new int[] {6, -6, 18, 6}, rect(loading, 2));
    }

    @Test
    public void fontFindsGlyphsByCharacter() {
        BitmapFont font = new BitmapFont("jy.png");
        assertEquals(16, font.getHeight());
        int wide = font.getAdvance('W');
        int narrow = font.getAdvance('i');
        assertTrue(wide > narrow && narrow > 0 && wide <= 32);
        assertEquals(6, font.getAdvance(' '));
        assertEquals(0, font.getAdvance('|'));
        assertEquals(0, font.getAdvance('\u0001'));
        // Glyphs after every ASCII one in the file (zGlobal's exit dialog).
        for (char c : "退出游戏？".toCharArray()) {
            int advance = font.getAdvance(c);
            assertTrue(c + " " + advance, advance >= 12 && advance <= 32);
        }
    }

    @Test
    public void fixedPointRandomAndRectHelpers() throws Exception {
        // The GameEngine constructor seeds the shared Random; a fixed seed keeps this repeatable.
        Field random = GameEngine.class.getDeclaredField("random");
        random.setAccessible(true);
        random.set(null, new Random(1));
        assertEquals(768, GameEngine.intToFixed(3));
        assertEquals(-7, GameEngine.fixedRound(GameEngine.intToFixed(-7)));
        assertEquals(2, GameEngine.fixedRound(384));
        assertEquals(1, GameEngine.fixedRound(383));
        assertEquals(-1, GameEngine.fixedRound(-384));
        assertEquals(5, GameEngine.absValue(-5));
        boolean low = false;
        boolean high = false;
        for (int i = 0; i < 2000; i++) {
            int r = GameEngine.randomRange(3, 7);
            assertTrue(String.valueOf(r), r >= 3 && r < 7);
            low |= r == 3;
            high |= r == 6;
            int n = GameEngine.randomRange(-10, -2);
            assertTrue(String.valueOf(n), n >= -10 && n < -2);
        }
        assertTrue(low && high);
        assertEquals(-4, GameEngine.randomRange(-4, -4));
        // Edges count: rectangles that touch intersect, one pixel apart they don't.
        assertTrue(GameEngine.rectsIntersect(0, 0, 10, 10, 10, 10, 5, 5));
        assertTrue(GameEngine.rectsIntersect(0, 0, 10, 10, -5, -5, 5, 5));
        assertTrue(GameEngine.rectsIntersect(0, 0, 10, 10, 2, 2, 3, 3));
        assertFalse(GameEngine.rectsIntersect(0, 0, 10, 10, 11, 0, 5, 5));
        assertFalse(GameEngine.rectsIntersect(0, 0, 10, 10, 0, 11, 5, 5));
        assertFalse(GameEngine.rectsIntersect(0, 0, 10, 10, -6, 0, 5, 5));
        assertFalse(GameEngine.rectsIntersect(0, 0, 10, 10, 0, -6, 5, 5));
    }

    @Test
    public void squareRootsFromTheTable() {
        GameEngine.loadIntTable("/SQRT.ARRAY");
        for (int v = 0; v < 256; v++) {
            assertEquals(String.valueOf(v), (int) Math.sqrt(v), GameEngine.lookupScale(v));
        }
        // Larger values shift into the table: never above the root, at most 2% (+1) below.
        for (long v = 256; v <= Integer.MAX_VALUE; v = v * 9 / 8 + 7) {
            double root = Math.sqrt(v);
            int r = GameEngine.lookupScale((int) v);
            assertTrue(v + " -> " + r, r <= root && r >= root * 0.98 - 1);
        }
        assertEquals(0, GameEngine.lookupScale(-9));
    }
}
