/*
 * Shows the short localized already_downloading_one toast, using the offer list activity as the
 * context.
 */
package com.wiyun.offer;

import android.widget.Toast;

final class DownloadingToast implements Runnable {
    private OfferList offerList;

    DownloadingToast(OfferList offerList) {
        this.offerList = offerList;
    }

    @Override
    public final void run() {
        Toast.makeText(offerList, ResourceStrings.getLocalizedString("already_downloading_one"), Toast.LENGTH_SHORT).show();
    }
}
