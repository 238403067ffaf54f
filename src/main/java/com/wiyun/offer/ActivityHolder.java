package com.wiyun.offer;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.UUID;

/**
 * The app context and key the offer SDK was started with, and the device ids it reports.
 */
public final class ActivityHolder {

    private static Context context;
    private static String appKey;

    private ActivityHolder() {
    }

    static void set(Context ctx, String key) {
        context = ctx;
        appKey = key;
    }

    public static Context s() {
        return context;
    }

    public static String getAppKey() {
        return appKey;
    }

    /** The Android id of the device. */
    public static String getDeviceId() {
        return context == null ? "" : Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** A random id made once and kept for this install. */
    public static String getDeviceUuid() {
        if (context == null) {
            return "";
        }
        SharedPreferences prefs = context.getSharedPreferences("wiyun_offer", Context.MODE_PRIVATE);
        String uuid = prefs.getString("device_uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            prefs.edit().putString("device_uuid", uuid).apply();
        }
        return uuid;
    }
}
