/*
 * Starts an offer's download only when ApkDownloader reports itself available. It records the
 * click, hands the offer to the downloader and stores it as the list's current offer, then toasts
 * the localized prefix plus the offer's name; otherwise nothing happens.
 */
package com.wiyun.offer;

import android.widget.Toast;

import com.wiyun.offer.data.Offer;
import com.wiyun.offer.data.ClickStats;

final class StartDownloadTask implements Runnable {
    private OfferList offerList;
    private final Offer offer;

    StartDownloadTask(OfferList offerList,
            Offer offer) {
        this.offerList = offerList;
        this.offer = offer;
    }

    @Override
    public final void run() {
        if (ApkDownloader.isAvailable()) {
            ClickStats.record(offer);
            ApkDownloader.setOffer(offer);
            offerList.currentOffer = offer;
            Toast.makeText(OfferManager2.getContext(), ResourceStrings.getLocalizedString("downloading_in_notification") + offer.getName(), Toast.LENGTH_SHORT).show();
        }
    }
}
