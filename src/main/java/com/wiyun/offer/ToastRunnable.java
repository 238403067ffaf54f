/*
 * Shows the stored message as a short toast, using the offer list activity as the context.
 */
package com.wiyun.offer;

import android.widget.Toast;

final class ToastRunnable implements Runnable {
    private OfferList offerList;
    private final String message;

    ToastRunnable(OfferList offerList,
            String message) {
        this.offerList = offerList;
        this.message = message;
    }

    @Override
    public final void run() {
        Toast.makeText(offerList, message, Toast.LENGTH_SHORT).show();
    }
}
