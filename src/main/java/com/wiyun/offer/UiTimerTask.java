/*
 * Timer callback that hops to the UI thread to advance the container; the container's context must
 * be an Activity, or the cast throws ClassCastException.
 */
package com.wiyun.offer;

import android.app.Activity;

import java.util.TimerTask;

final class UiTimerTask extends TimerTask {
    final AdContainer offerView;

    UiTimerTask(AdContainer offerView) {
        this.offerView = offerView;
    }

    @Override
    public final void run() {
        ((Activity) offerView.getContext()).runOnUiThread(new OfferViewRefresher(this));
    }
}
