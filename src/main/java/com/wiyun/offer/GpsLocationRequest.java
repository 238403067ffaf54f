/*
 * Registers OfferManager2.q for GPS updates with a minimum interval of 10 minutes and a minimum
 * distance of 1000 metres. Any exception, such as a missing permission or provider, is ignored.
 */
package com.wiyun.offer;

import android.content.Context;
import android.location.LocationManager;

final class GpsLocationRequest implements Runnable {
    public final void run() {
        try {
            ((LocationManager) OfferManager2.b.getSystemService(
                    Context.LOCATION_SERVICE)).requestLocationUpdates("gps", 10 * 60 * 1000L, 1000.0F, OfferManager2.q);
        } catch (Exception ignored) {

        }
    }
}
