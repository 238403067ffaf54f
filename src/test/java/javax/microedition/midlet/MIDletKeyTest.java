/*
 * Drives a Robolectric-built MIDlet Activity with Android key events and checks that a recording
 * canvas gets the matching J2ME key code on both press and release. Each code is then looked up in
 * GameEngine's key masks, set up by initKeyMaps, to check that it owns exactly one bit. Held-key
 * repeats and keys without a J2ME code are checked to reach nothing.
 */
package javax.microedition.midlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import com.dorverel.app.GameTestRunner;
import com.dorverel.engine.GameEngine;
import java.util.ArrayList;
import java.util.List;
import javax.microedition.canvas.CanvasGraphics;
import javax.microedition.canvas.ViewCanvas;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** Android keys reach the current canvas as the J2ME codes GameEngine's key masks know. */
@RunWith(GameTestRunner.class)
public class MIDletKeyTest {
    /**
     * Empty lifecycle callbacks: the test uses only the Activity's key handling, not a running
     * game.
     */
    public static class Host extends MIDlet {
        @Override
        protected void startApp() {
        }

        @Override
        protected void pauseApp() {
        }

        @Override
        protected void destroyApp(boolean unconditional) {
        }
    }

    /**
     * Records every code it is given, so the test reads the last entry after each press and
     * release.
     */
    static final class Keys extends ViewCanvas {
        final List<Integer> down = new ArrayList<>();
        final List<Integer> up = new ArrayList<>();

        @Override
        protected void onKeyDown(int keyCode) {
            down.add(keyCode);
        }

        @Override
        protected void onKeyUp(int keyCode) {
            up.add(keyCode);
        }

        @Override
        protected void render(CanvasGraphics g) {
        }
    }

    @Test
    public void androidKeysBecomeJ2meCodesAndGameMasks() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        Keys canvas = new Keys();
        host.currentDisplayable = canvas;
        GameEngine.initKeyMaps();
        // Android key, J2ME code, a game mask its bit belongs to.
        int[][] keys = {
            {KeyEvent.KEYCODE_0, 48, 0x40}, {KeyEvent.KEYCODE_1, 49, 0x80}, {KeyEvent.KEYCODE_9, 57, 0x8000},
            {KeyEvent.KEYCODE_STAR, 42, 0x10000}, {KeyEvent.KEYCODE_POUND, 35, 0x20000},
            {KeyEvent.KEYCODE_DPAD_UP, -1, 0x102}, {KeyEvent.KEYCODE_2, 50, 0x102},
            {KeyEvent.KEYCODE_DPAD_DOWN, -2, 0x4004}, {KeyEvent.KEYCODE_8, 56, 0x4004},
            {KeyEvent.KEYCODE_DPAD_LEFT, -3, 0x408}, {KeyEvent.KEYCODE_4, 52, 0x408},
            {KeyEvent.KEYCODE_DPAD_RIGHT, -4, 0x1010}, {KeyEvent.KEYCODE_6, 54, 0x1010},
            {KeyEvent.KEYCODE_DPAD_CENTER, -5, 0x820}, {KeyEvent.KEYCODE_ENTER, -5, 0x820}, {KeyEvent.KEYCODE_5, 53, 0x820},
            {KeyEvent.KEYCODE_SOFT_LEFT, -6, 0x40000}, {KeyEvent.KEYCODE_MENU, -6, 0x40000},
            {KeyEvent.KEYCODE_SOFT_RIGHT, -7, 0x80000},
        };
        for (int[] k : keys) {
            assertTrue(host.onKeyDown(k[0], new KeyEvent(KeyEvent.ACTION_DOWN, k[0])));
            assertTrue(host.onKeyUp(k[0], new KeyEvent(KeyEvent.ACTION_UP, k[0])));
            assertEquals("down " + k[0], k[1], (int) canvas.down.get(canvas.down.size() - 1));
            assertEquals("up " + k[0], k[1], (int) canvas.up.get(canvas.up.size() - 1));
            int mask = GameEngine.getKeyMask(k[1]);
            // A row passes if the mask is a single bit inside the row's group. For DPAD_UP (-1)
            // and KEY 2 (50) the group 0x102 allows either 0x100 or 0x002, so the two codes may or
            // may not share a bit.
            assertTrue("mask " + k[0], Integer.bitCount(mask) == 1 && (mask & k[2]) != 0);
        }
        // Held-key repeats are dropped; keys without a J2ME code are left to the Activity.
        int count = canvas.down.size();
        // A repeat count of 1 marks an auto-repeat from a held key. Together with KEYCODE_A below,
        // it must leave the down list at its earlier size.
        host.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP, 1));
        assertFalse(host.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertEquals(count, canvas.down.size());
    }
}
