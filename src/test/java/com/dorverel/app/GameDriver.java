package com.dorverel.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the host's part for the game under Robolectric: starts the launcher Activity as Android
 * does, shows frames (draws the window, which lets the game's own loop run), and hands on keys and
 * taps. Used by the tests and by the start command (GameStart).
 */
public final class GameDriver {
    public static final int WIDTH = 640;
    public static final int HEIGHT = 360;
    private static final long VSYNC_MS = 16;

    public final ActivityController<JYWrapper> controller;
    public final JYWrapper activity;
    private final Bitmap screen = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);

    public GameDriver() {
        controller = Robolectric.buildActivity(JYWrapper.class).setup();
        activity = controller.get();
    }

    /**
     * Shows frames for the given time, as a display refreshing the window would: the window is
     * drawn at each refresh (60 a second). The game paces itself on the real clock, so the
     * looper's clock is moved on by the real time passed.
     */
    public GameDriver run(long millis) {
        long start = System.currentTimeMillis();
        long last = start;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            View root = activity.getWindow().getDecorView();
            if (root.getWidth() != WIDTH || root.getHeight() != HEIGHT) {
                root.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
                root.layout(0, 0, WIDTH, HEIGHT);
            }
            root.draw(new Canvas(screen));
            try {
                Thread.sleep(Math.max(0, last + VSYNC_MS - System.currentTimeMillis()));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(Math.max(1, now - last)));
            last = now;
        } while (System.currentTimeMillis() - start < millis);
        return this;
    }

    /** Shows frames until the condition holds, for at most the given time. */
    public GameDriver runUntil(java.util.function.BooleanSupplier condition, long maxMillis) {
        long end = System.currentTimeMillis() + maxMillis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            run(50);
        }
        return this;
    }

    /** Presses and releases an Android key, with frames between. */
    public GameDriver press(int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        run(150);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        return run(150);
    }

    /** Taps the screen at x, y (screen pixels). */
    public GameDriver tap(int x, int y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
        activity.dispatchTouchEvent(down);
        run(100);
        MotionEvent up = MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0);
        activity.dispatchTouchEvent(up);
        return run(150);
    }

    public Bitmap screen() {
        return screen;
    }

    public void savePng(File file) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
