package com.dorverel.app;

import android.view.KeyEvent;
import com.sun.net.httpserver.HttpServer;
import com.wiyun.offer.server.OfferServer;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): launches the game as Android does and plays the keys of -Dkeys,
 * writing what the screen shows after each step as a PNG under -Dout (default target/start) with a
 * line of log. Not one of the tests: the test command does not run it.
 * Keys: UP DOWN LEFT RIGHT OK SOFT_LEFT SOFT_RIGHT BACK 0-9 STAR POUND, wait:MS, tap:X:Y,
 * dialog:ok / dialog:cancel (a button of the Android dialog shown).
 */
@RunWith(GameTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class GameStart {
    @Test
    public void start() throws Exception {
        File out = new File(System.getProperty("out", "target/start"));
        String script = System.getProperty("keys", "").trim();
        // A phone has a device id (the save's check reads it); the offer wall's server stand-in runs
        // at the address the app names; the driver answers texts and shows started Activities.
        TitleFlow.setDeviceId();
        GameDriver game = new GameDriver();
        game.phone = true;
        HttpServer offers = OfferServer.start(game.activity.getString(com.dorverel.app.TSXCTZB.R.string.wy_offer_base_url));
        try {
            play(game, out, script);
        } finally {
            offers.stop(0);
        }
    }

    private static void play(GameDriver game, File out, String script) throws Exception {
        game.run(Long.getLong("startWait", 3000));
        shot(game, out, 0, "start");
        String[] steps = script.isEmpty() ? new String[0] : script.split("[\\s,]+");
        for (int i = 0; i < steps.length; i++) {
            String step = steps[i];
            String[] parts = step.split(":");
            switch (parts[0].toUpperCase()) {
                case "WAIT": game.run(Long.parseLong(parts[1])); break;
                case "TAP": game.tap(Integer.parseInt(parts[1]), Integer.parseInt(parts[2])); break;
                case "DIALOG": // dialog:ok / dialog:cancel taps the shown Android dialog's button
                    org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(
                            parts[1].equalsIgnoreCase("ok") ? android.content.DialogInterface.BUTTON_POSITIVE
                                    : android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
                    game.run(300);
                    break;
                default: game.press(keyCode(parts[0].toUpperCase())); game.run(300); break;
            }
            shot(game, out, i + 1, step);
        }
    }

    private static String lastToast;

    private static void shot(GameDriver game, File out, int n, String step) throws Exception {
        File png = new File(out, String.format("%02d-%s.png", n, step.replace(':', '_')));
        // An Android dialog the game shows (pay SMS prompt, exit question) has its own window: draw
        // it over the game's screen, centred, as the player sees it.
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        String shown = "";
        if (dialog != null && dialog.isShowing()) {
            android.view.View v = dialog.getWindow().getDecorView();
            v.measure(android.view.View.MeasureSpec.makeMeasureSpec(GameDriver.WIDTH * 3 / 4, android.view.View.MeasureSpec.AT_MOST),
                    android.view.View.MeasureSpec.makeMeasureSpec(GameDriver.HEIGHT, android.view.View.MeasureSpec.AT_MOST));
            v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
            android.graphics.Canvas c = new android.graphics.Canvas(game.screen());
            c.translate((GameDriver.WIDTH - v.getMeasuredWidth()) / 2, (GameDriver.HEIGHT - v.getMeasuredHeight()) / 2);
            v.draw(c);
            shown = " dialog: " + (dialog instanceof android.app.AlertDialog
                    ? org.robolectric.Shadows.shadowOf((android.app.AlertDialog) dialog).getTitle() + " / "
                    + org.robolectric.Shadows.shadowOf((android.app.AlertDialog) dialog).getMessage() : dialog.getClass().getSimpleName());
        }
        // A toast (the SDK answers, coin messages) is logged once, when it appears.
        String toast = org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(lastToast)) {
            shown += " toast: " + toast;
        }
        lastToast = toast;
        game.savePng(png);
        System.out.println("step " + n + " " + step + ": " + png + " scene state " + MainGame.sceneState
                + (game.activity.isFinishing() ? " (activity finished)" : "")
                + (game.shown() != game.activity ? " in front: " + game.shown().getClass().getSimpleName() : "") + shown);
    }

    private static int keyCode(String name) {
        switch (name) {
            case "UP": return KeyEvent.KEYCODE_DPAD_UP;
            case "DOWN": return KeyEvent.KEYCODE_DPAD_DOWN;
            case "LEFT": return KeyEvent.KEYCODE_DPAD_LEFT;
            case "RIGHT": return KeyEvent.KEYCODE_DPAD_RIGHT;
            case "OK": return KeyEvent.KEYCODE_DPAD_CENTER;
            case "SOFT_LEFT": return KeyEvent.KEYCODE_SOFT_LEFT;
            case "SOFT_RIGHT": return KeyEvent.KEYCODE_SOFT_RIGHT;
            case "BACK": return KeyEvent.KEYCODE_BACK;
            case "STAR": return KeyEvent.KEYCODE_STAR;
            case "POUND": return KeyEvent.KEYCODE_POUND;
            default:
                if (name.length() == 1 && Character.isDigit(name.charAt(0))) {
                    return KeyEvent.KEYCODE_0 + name.charAt(0) - '0';
                }
                throw new IllegalArgumentException("unknown key " + name);
        }
    }
}
