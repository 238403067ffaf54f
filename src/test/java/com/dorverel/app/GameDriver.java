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
    private static final long FRAME_MS = 20;

    public final ActivityController<JYWrapper> controller;
    public final JYWrapper activity;
    private final Bitmap screen = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);

    public GameDriver() {
        controller = Robolectric.buildActivity(JYWrapper.class).setup();
        activity = controller.get();
    }

    /** Shows frames for the given time, as a display refreshing the window would. */
    public GameDriver run(long millis) {
        long end = SystemClock.uptimeMillis() + millis;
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
                Thread.sleep(FRAME_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(FRAME_MS));
        } while (SystemClock.uptimeMillis() < end);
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
