package com.dorverel.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSmsManager;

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
    /** Set by the start command: the driver plays the phone's radio and shows started Activities. */
    public boolean phone;
    private ShadowSmsManager.TextSmsParams answeredText;
    private ActivityController<? extends Activity> front;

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
            if (phone) {
                answerTexts();
                showStarted();
            }
            View root = shown().getWindow().getDecorView();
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
        Activity target = shown();
        target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        run(150);
        target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        return run(150);
    }

    /** Taps the screen at x, y (screen pixels). */
    public GameDriver tap(int x, int y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
        Activity target = shown();
        target.dispatchTouchEvent(down);
        run(100);
        MotionEvent up = MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0);
        target.dispatchTouchEvent(up);
        return run(150);
    }

    /** The Activity in front: one the game started (start command only), else the game's. */
    public Activity shown() {
        return front != null ? front.get() : activity;
    }

    /** A phone with no service: its radio answers each text sent with RESULT_ERROR_NO_SERVICE. */
    private void answerTexts() {
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        if (sms != null && sms != answeredText && sms.getSentIntent() != null) {
            answeredText = sms;
            activity.sendOrderedBroadcast(shadowOf(sms.getSentIntent()).getSavedIntent(), null, null, null,
                    SmsManager.RESULT_ERROR_NO_SERVICE, null, null);
        }
    }

    /**
     * As a phone shows it: an Activity of the app that the game starts comes in front of the game
     * (paused, then stopped) and takes keys and taps; when it finishes, the game is back in front.
     */
    private void showStarted() {
        if (front == null) {
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                try {
                    Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                    controller.pause();
                    front = Robolectric.buildActivity(type, next).setup();
                    controller.stop();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
        } else if (front.get().isFinishing()) {
            front.pause();
            controller.restart().resume();
            front.stop().destroy();
            front = null;
        }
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
