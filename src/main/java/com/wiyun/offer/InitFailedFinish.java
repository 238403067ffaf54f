/*
 * Reports initialisation failure with the localized failed_init short toast, then finishes the
 * offer list activity; the toast is queued before finish is called.
 */
package com.wiyun.offer;

import android.widget.Toast;

final class InitFailedFinish implements Runnable {
    private OfferList offerList;

    InitFailedFinish(OfferList offerList) {
        this.offerList = offerList;
    }

    @Override
    public final void run() {
        Toast.makeText(offerList, ResourceStrings.getLocalizedString("failed_init"), Toast.LENGTH_SHORT).show();
        offerList.finish();
    }
}
