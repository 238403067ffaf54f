/*
 * Waits on its own thread until the banner returns a Handler, checking every 100 ms, then posts an
 * ad request to that Handler's thread. Any exception, including an interrupt during sleep, is
 * logged and ends the thread.
 */
package com.wiyun.offer;

import android.os.Handler;
import android.util.Log;

final class AdRefreshThread extends Thread {
    final OfferBanner banner;

    AdRefreshThread(OfferBanner banner) {
        this.banner = banner;
    }

    public final void run() {
        try {
            Handler handler = this.banner.getHandler();
            while (handler == null) {
                Thread.sleep(100L);
                handler = this.banner.getHandler();
            }
            handler.post(new AdRequestRunnable(this));
        } catch (Exception e) {
            Log.e("WiYun", "Unhandled exception requesting a fresh ad.", e);
        }
    }
}
