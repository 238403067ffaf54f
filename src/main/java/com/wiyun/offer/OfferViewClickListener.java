/*
 * Each click calls showNext on the stored container, whatever view was clicked.
 */
package com.wiyun.offer;

import android.view.View;

final class OfferViewClickListener implements View.OnClickListener {
    private AdContainer offerView;

    OfferViewClickListener(AdContainer offerView) {
        this.offerView = offerView;
    }

    @Override
    public final void onClick(View v) {
        offerView.showNext();
    }
}
