package com.wiyun.offer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The offer wall's receiver of the downloader's and the SDK's broadcasts: it keeps the wall's
 * current download, reloads the page, and shows the title once the settings are got.
 */
final class OfferReceiver extends BroadcastReceiver {

    private final OfferList offerList;

    OfferReceiver(OfferList offerList) {
        this.offerList = offerList;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.wiyun.offer.ACTION_DOWNLOAD_START".equals(action)
                || "com.wiyun.offer.ACTION_DOWNLOAD_PROGRESS".equals(action)) {
            offerList.currentOffer = ApkDownloader.getCurrentOffer();
        } else if ("com.wiyun.offer.ACTION_DOWNLOAD_FAILED".equals(action)
                || "com.wiyun.offer.ACTION_DOWNLOAD_SUCCESS".equals(action)) {
            offerList.currentOffer = null;
        } else if ("com.wiyun.offer.ACTION_RELOAD".equals(action)) {
            offerList.webView.reload();
        } else if ("com.wiyun.offer.ACTION_SETTINGS_GOT".equals(action)) {
            offerList.titleText.setText(OfferManager2.getTitle());
        }
    }
}
