package com.wiyun.offer;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.wiyun.offer.data.Offer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The offer SDK's manager: init with the app key, the settings the server answered (title, coin
 * name, click limit), the APK downloader, and the installed-app checks.
 */
public final class OfferManager2 {

    static Context context;
    static JSONObject settings;
    private static boolean started;
    private static final List<Offer> pendingOffers = new ArrayList<Offer>();
    private static final Handler handler = new Handler(Looper.getMainLooper());

    private OfferManager2() {
    }

    /** Keeps context and key, reads the server setting and asks the server for the settings. */
    public static void init(Context ctx, String appKey, String secretKey) {
        context = ctx;
        ActivityHolder.set(ctx, appKey);
        GameScreen.baseUrl = ctx.getString(ResourceIds.getStringId("wy_offer_base_url"));
        GameScreen.request("settings");
    }

    public static void setSandbox(boolean sandbox) {
        GameScreen.setSandbox(sandbox);
    }

    public static JSONObject getSettings() {
        return settings;
    }

    public static boolean isStarted() {
        return started;
    }

    /** Starts the APK downloader. */
    public static void start() {
        ApkDownloader.startDownloader();
        started = true;
    }

    public static Context getContext() {
        return context;
    }

    public static String getTitle() {
        return settings == null ? "" : settings.optString("title");
    }

    public static String getCoinName() {
        return settings == null ? "" : settings.optString("coin_name");
    }

    /** Clicks allowed a day; 0 means no limit. */
    public static int getClickLimit() {
        return settings == null ? 0 : settings.optInt("click_limit");
    }

    public static boolean isAppInstalled(String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Launches an installed app. */
    public static void startApp(String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            throw new ActivityNotFoundException(packageName);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** Keeps an offer whose app was handed to the user and is still to be installed or run. */
    public static void addPendingOffer(Offer offer) {
        synchronized (pendingOffers) {
            pendingOffers.add(offer);
        }
    }

    /** Shows a message from any thread. */
    public static void a(final String message) {
        handler.post(new Runnable() {
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /** An offer was completed on the page: ask the server for the new coin balance. */
    public static void handleResult(int version) {
        GameScreen.request("coins");
    }
}
