package com.dorverel.app;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;

/** Keys of the field shared by its tests: from a new game to the town (21, 1), held keys. */
final class FieldFlow {
    static final int UP = KeyEvent.KEYCODE_DPAD_UP;
    static final int DOWN = KeyEvent.KEYCODE_DPAD_DOWN;
    static final int LEFT = KeyEvent.KEYCODE_DPAD_LEFT;
    static final int RIGHT = KeyEvent.KEYCODE_DPAD_RIGHT;
    static final int OK = KeyEvent.KEYCODE_DPAD_CENTER;
    static final int LEFT_SOFT = KeyEvent.KEYCODE_SOFT_LEFT;
    static final int RIGHT_SOFT = KeyEvent.KEYCODE_SOFT_RIGHT;

    /** The README's start command: sound off, 新游戏, the first hero; the town is loaded. */
    static GameDriver toTown() {
        GameDriver game = TitleFlow.toTitleMenu(false);
        TitleFlow.newGame(game);
        assertEquals(1, MainGame.getStageNo());
        return game;
    }

    /** Holds a key down for the given time (a player walking), then lets it go. */
    static GameDriver hold(GameDriver game, int keyCode, long millis) {
        game.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        game.run(millis);
        game.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        return game.run(100);
    }

    /** Walks (held key) until the hero's x (left/right) or y (up/down) passes target, at most maxMillis. */
    static GameDriver walkTo(GameDriver game, int keyCode, int target, long maxMillis) {
        game.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        // The hero moves a step a game frame, and a loaded machine draws fewer frames: past the
        // budget he walks on while he still moves (at most four budgets), and stops when blocked.
        long start = SystemClock.uptimeMillis();
        long moved = start;
        int at = MainGame.hero.getX() * 10000 + MainGame.hero.getY();
        while (!reached(keyCode, target) && SystemClock.uptimeMillis() < start + 4 * maxMillis
            && (SystemClock.uptimeMillis() < start + maxMillis || SystemClock.uptimeMillis() - moved < 500)) {
            game.run(20);
            int now = MainGame.hero.getX() * 10000 + MainGame.hero.getY();
            if (now != at) {
                at = now;
                moved = SystemClock.uptimeMillis();
            }
        }
        game.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        return game.run(100);
    }

    private static boolean reached(int keyCode, int target) {
        HeroPlayer h = MainGame.hero;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_RIGHT: return h.getX() >= target;
            case KeyEvent.KEYCODE_DPAD_LEFT: return h.getX() <= target;
            case KeyEvent.KEYCODE_DPAD_DOWN: return h.getY() >= target;
            default: return h.getY() <= target;
        }
    }

    /** A finger held on the screen at (x, y) for the given time, then lifted. */
    static GameDriver touchHold(GameDriver game, int x, int y, long millis) {
        long t = SystemClock.uptimeMillis();
        game.activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        game.run(millis);
        game.activity.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        return game.run(150);
    }

    /** Runs frames until the condition holds (at most maxMillis); returns whether it holds. */
    static boolean waitFor(GameDriver game, java.util.function.BooleanSupplier condition, long maxMillis) {
        long end = SystemClock.uptimeMillis() + maxMillis;
        while (!condition.getAsBoolean() && SystemClock.uptimeMillis() < end) {
            game.run(50);
        }
        return condition.getAsBoolean();
    }

    /** OK, then waits for a dialog to open. */
    static boolean okOpensDialog(GameDriver game) {
        game.press(OK);
        return waitFor(game, () -> MainGame.dialogActive, 3000);
    }

    /** OK until the open dialogs (and the cinematic that queued them, and any dialog they bring) are done. */
    static void closeDialogs(GameDriver game) {
        for (int round = 0; round < 3; round++) {
            for (int i = 0; i < 6 && (MainGame.dialogActive || MainGame.commandSequence.isRunning()); i++) {
                game.press(OK);
                waitFor(game, () -> !MainGame.dialogActive, 1500);
                game.run(300);
            }
            if (!waitFor(game, () -> MainGame.dialogActive, 1200)) {
                return;
            }
        }
    }

    /** The panel ScreenSwitcher shows (null when closed). */
    static MainMenuPanel currentPanel() throws Exception {
        if (!MainMenuPanel.isOpen) {
            return null;
        }
        MainMenuPanel[] screens = (MainMenuPanel[]) get(MainGame.screenSwitcher, ScreenSwitcher.class, "screens");
        return screens[(Integer) get(null, ScreenSwitcher.class, "currentIndex")];
    }

    /** The menu id (menu.ini c0 of its header row) a MenuScreen shows. */
    static int menuId(MenuScreen menu) throws Exception {
        int[][] table = (int[][]) get(null, MenuScreen.class, "menuTable");
        return table[(Integer) get(menu, MenuScreen.class, "currentId")][0];
    }

    static Object get(Object owner, Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    static void shot(GameDriver game, String name) {
        try {
            game.savePng(new File("target/field/" + name + ".png"));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
