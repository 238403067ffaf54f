/*
 * Hands a received Intent to OfferManager's accessor on a separate thread. Any exception is
 * swallowed, so the thread simply ends.
 */
package com.wiyun.offer;

import android.content.Intent;

final class IntentHandlerThread extends Thread {
    private final Intent intent;
    private IntentReceiverHolder receiver;

    IntentHandlerThread(IntentReceiverHolder receiver, Intent intent) {
        this.receiver = receiver;
        this.intent = intent;
    }

    public final void run() {
        try {
            OfferManager.access$000(this.intent);
        } catch (Exception ignored) {
        }
    }
}
