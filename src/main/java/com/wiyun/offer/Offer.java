/*
 * Logic-free holder for one offer's texts, urls, coin and point values, install and launch flags,
 * extra JSON and icon bitmap.
 */
package com.wiyun.offer;

import android.graphics.Bitmap;

import org.json.JSONObject;

public final class Offer {
    String packageName;
    String name;
    String iconUrl;
    String description;
    String footer;
    String actionText;
    String category;
    String trackingUrl;
    String clickUrl;
    int coins;
    int points;
    boolean installed;
    boolean launched;
    JSONObject extra;

    String bannerUrl;
    String summary;
    Bitmap icon;
}
