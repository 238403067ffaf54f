/*
 * Bound to the given Looper, it forwards every message to OfferManager2's accessor on that
 * Looper's thread.
 */
package com.wiyun.offer;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class MessageHandler extends Handler {
    MessageHandler(Looper looper) {
        super(looper);
    }

    public final void handleMessage(Message msg) {
        OfferManager2.access$000(msg);
    }
}
