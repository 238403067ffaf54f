/*
 * Displays the event's e field as a short toast and must run on a thread with a Looper. A
 * non-String e makes the cast throw ClassCastException.
 */
package com.wiyun.offer;

import android.content.Context;
import android.widget.Toast;

import com.wiyun.offer.event.WYEvent;

final class MessageToastRunnable implements Runnable {
    private final Context context;
    private final WYEvent message;
    private OfferBannerHolder owner;

    MessageToastRunnable(OfferBannerHolder owner, Context context, WYEvent message) {
        this.owner = owner;
        this.context = context;
        this.message = message;
    }

    public final void run() {
        Toast.makeText(this.context, (String) this.message.e, Toast.LENGTH_SHORT).show();
    }
}
