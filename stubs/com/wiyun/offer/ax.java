package com.wiyun.offer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the WiYun offer SDK facade (ad / offer-wall service, not rebuilt). The offer-wall
 * coin balance is kept here, starting at 0; every answer goes to the bi listener on the main
 * thread. b() opens the offer-wall screen OfferList.
 */
public final class ax {

    private static final String PREFS = "wiyun_offer_coins";
    private static final String KEY_COINS = "coins";

    private static Context context;
    private static String appKey;
    private static String secretKey;
    private static bi listener;
    private static int coins;
    private static final Handler handler = new Handler(Looper.getMainLooper());

    private ax() {
    }

    /** Init with the app's key and secret; loads the kept balance. */
    public static void a(Context ctx, String key, String secret) {
        context = ctx;
        appKey = key;
        secretKey = secret;
        coins = prefs().getInt(KEY_COINS, 0);
    }

    /** Sets the coin listener. */
    public static void a(bi coinListener) {
        listener = coinListener;
    }

    /** Asks for the balance: answers bi.b(balance). */
    public static void e() {
        final int balance = coins;
        post(new Runnable() {
            public void run() {
                listener.b(balance);
            }
        });
    }

    /** Awards coins: adds them to the balance and answers bi.c(amount). */
    public static void c(final int amount) {
        coins += amount;
        save();
        post(new Runnable() {
            public void run() {
                listener.c(amount);
            }
        });
    }

    /** Spends coins: more than the balance answers bi.c(reason), otherwise bi.d(price). */
    public static void b(final int price) {
        if (price > coins) {
            final String reason = "\u6e38\u620f\u5e01\u4e0d\u8db3\uff01";
            post(new Runnable() {
                public void run() {
                    listener.c(reason);
                }
            });
            return;
        }
        coins -= price;
        save();
        post(new Runnable() {
            public void run() {
                listener.d(price);
            }
        });
    }

    /** Shows the offer wall. */
    public static void b() {
        Intent intent = new Intent(context, OfferList.class);
        intent.putExtra("app_key", appKey);
        intent.putExtra("secret_key", secretKey);
        intent.putExtra("sandbox", false);
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    private static SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static void save() {
        if (context != null) {
            prefs().edit().putInt(KEY_COINS, coins).apply();
        }
    }

    private static void post(Runnable answer) {
        if (listener != null) {
            handler.post(answer);
        }
    }
}
