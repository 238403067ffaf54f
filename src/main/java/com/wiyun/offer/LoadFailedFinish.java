/*
 * Tells the user the offer list could not be loaded, via a short failed_get_offers toast, and then
 * closes the offer list activity.
 */
package com.wiyun.offer;

import android.widget.Toast;

final class LoadFailedFinish implements Runnable {
    private OfferList offerList;

    LoadFailedFinish(OfferList offerList) {
        this.offerList = offerList;
    }

    @Override
    public final void run() {
        Toast.makeText(offerList,
                ResourceStrings.getLocalizedString("failed_get_offers"),
                Toast.LENGTH_SHORT).show();
        offerList.finish();
    }
}
