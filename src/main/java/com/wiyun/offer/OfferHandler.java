/*
 * Handler on the given looper that dispatches message 111 to OfferManager.handleOffer, swallowing
 * its exceptions, and message 112 to OfferManager.handleIntent without a guard; other codes do
 * nothing.
 */
package com.wiyun.offer;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class OfferHandler extends Handler {
    OfferHandler(Looper looper) {
        super(looper);
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
            case 111:
                try {
                    OfferManager.handleOffer((Offer) msg.obj);
                } catch (Exception e) {
                    // ignore
                }
                break;
            case 112:
                OfferManager.handleIntent((Intent) msg.obj);
                break;
        }
    }
}
