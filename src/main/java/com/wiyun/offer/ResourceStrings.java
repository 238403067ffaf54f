/*
 * Supplies localized strings from the com.wiyun.offer.sdk bundle and decodes the dialog background
 * from an embedded byte array. The bundle is loaded on first use and reloaded whenever the default
 * locale's country changes.
 */
package com.wiyun.offer;

import android.graphics.drawable.Drawable;

import java.io.ByteArrayInputStream;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * 本地化字符串以及对话框背景图片
 */
public final class ResourceStrings {
    private static ResourceBundle bundle;
    /**
     * Captured at class load and compared on each string lookup to detect a country change.
     */
    private static String country = Locale.getDefault().getCountry();

    /**
     * Returns null if decoding throws; createFromStream can also return null on its own.
     */
    public static Drawable getDialogBackground() {
        Drawable drawable = null;
        try {
            drawable = Drawable.createFromStream(
                    new ByteArrayInputStream(Resources2.b), "wy_dialog_bg");
        } catch (Exception ignored) {

        }
        return drawable;
    }

    /**
     * If the country changes between calls, for example from CN to US, the bundle is fetched
     * again; otherwise the cached one is reused. A missing key makes getString throw
     * MissingResourceException.
     */
    public static String getLocalizedString(String key) {
        if (bundle != null) {
            String newCountry = Locale.getDefault().getCountry();
            boolean changed = false;
            if (!country.equals(newCountry)) {
                country = newCountry;
                changed = true;
            }

            if (changed) {
                bundle = ResourceBundle.getBundle("com.wiyun.offer.sdk");
            }
        } else {
            bundle = ResourceBundle.getBundle("com.wiyun.offer.sdk");
        }

        return bundle.getString(key);
    }
}
