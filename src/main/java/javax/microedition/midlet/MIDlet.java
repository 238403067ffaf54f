package javax.microedition.midlet;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.dorverel.app.AssetDecrypter;
import com.dorverel.app.ResourceLoader;

import javax.microedition.canvas.Displayable;
import javax.microedition.canvas.ViewCanvas;

/**
 * The J2ME MIDlet as an Android Activity. onResume and onPause reach startApp and pauseApp through
 * onStartApp and onPauseApp, keys are turned into J2ME key codes for the current canvas, and
 * touches go to the gesture detector of the current displayable before the views get them.
 */
public abstract class MIDlet extends Activity {
    /**
     * Set while the activity is not visible; ViewCanvas skips painting then.
     */
    public static boolean paintDisabled = false;
    /**
     * Set and cleared by ViewCanvas as its window loses and regains focus.
     */
    public static boolean paused = false;
    /**
     * Set once the player changes the volume with the volume keys; VolumeControl then leaves the
     * stream volume alone.
     */
    public static boolean volumeLocked = false;
    public static GestureDetector gestureDetector;
    public static View.OnTouchListener touchForwarder;

    public Displayable currentDisplayable;

    private boolean destroyNotified = false;

    protected abstract void startApp();

    protected abstract void pauseApp();

    protected abstract void destroyApp(boolean unconditional);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Displayables, images, sounds and record stores all read the context from here.
        ResourceLoader.setContext(this);
        AssetDecrypter.setContext(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        onVisibilityChanged(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        onStartApp();
    }

    @Override
    protected void onPause() {
        super.onPause();
        onPauseApp();
    }

    @Override
    protected void onStop() {
        super.onStop();
        onVisibilityChanged(false);
    }

    /**
     * A destroy the game did not ask for still runs destroyApp. Once finishing, the process ends,
     * because destroyApp tears down statics a new launch would need.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!destroyNotified) {
            destroyApp(true);
        }
        if (isFinishing()) {
            Process.killProcess(Process.myPid());
        }
    }

    public void onStartApp() {
        startApp();
    }

    public void onPauseApp() {
        pauseApp();
    }

    public void onVisibilityChanged(boolean visible) {
        paintDisabled = !visible;
        if (visible && currentDisplayable != null) {
            currentDisplayable.invalidate();
        }
    }

    public final void notifyDestroyed() {
        destroyNotified = true;
        finish();
    }

    public void exitApp() {
        destroyApp(true);
        notifyDestroyed();
    }

    /**
     * Opens the URL in the app that handles it. Returns false: the MIDlet need not exit first.
     */
    public final boolean platformRequest(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        return false;
    }

    /**
     * Android key code to J2ME key code: digits 48-57, '*' 42, '#' 35, up -1, down -2, left -3,
     * right -4, fire -5, left soft -6, right soft -7. 0 means no J2ME key.
     */
    private static int toJ2meKey(int keyCode) {
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            return 48 + keyCode - KeyEvent.KEYCODE_0;
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_STAR:
                return 42;
            case KeyEvent.KEYCODE_POUND:
                return 35;
            case KeyEvent.KEYCODE_DPAD_UP:
                return -1;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return -2;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return -3;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return -4;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                return -5;
            case KeyEvent.KEYCODE_SOFT_LEFT:
            case KeyEvent.KEYCODE_MENU:
                return -6;
            case KeyEvent.KEYCODE_SOFT_RIGHT:
                return -7;
            default:
                return 0;
        }
    }

    /**
     * J2ME keys go to the current canvas once per press (repeats are dropped); other keys get the
     * Activity's handling. Subclasses that handle a key themselves, like the back key, do so
     * before calling this.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            volumeLocked = true;
        }
        int key = toJ2meKey(keyCode);
        if (key != 0 && currentDisplayable instanceof ViewCanvas) {
            if (event.getRepeatCount() == 0) {
                ((ViewCanvas) currentDisplayable).dispatchKeyDown(key);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        int key = toJ2meKey(keyCode);
        if (key != 0 && currentDisplayable instanceof ViewCanvas) {
            ((ViewCanvas) currentDisplayable).dispatchKeyUp(key);
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Every touch goes to the touch forwarder (the gesture detector of the current displayable)
     * and then on to the views as usual, so the view's own touch handling sees it too.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (touchForwarder != null) {
            touchForwarder.onTouch(getWindow().getDecorView(), event);
        }
        return super.dispatchTouchEvent(event);
    }
}
