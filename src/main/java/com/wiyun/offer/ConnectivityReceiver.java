/*
 * Forwards every broadcast it receives to OfferManager2.handleBroadcast without reading the
 * context or intent.
 */
package com.wiyun.offer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class ConnectivityReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        OfferManager2.handleBroadcast();
    }
}
