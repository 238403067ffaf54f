/*
 * On load failure, shows the localized failed_get_offers message as a short toast and finishes the
 * offer list activity afterwards.
 */
package com.wiyun.offer;

import android.widget.Toast;

final class LoadFailedFinishAlt implements Runnable {
    private OfferList offerList;

    LoadFailedFinishAlt(OfferList offerList) {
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
