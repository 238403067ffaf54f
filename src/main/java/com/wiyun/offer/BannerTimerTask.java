/*
 * Runs on the Timer thread and posts OfferInitRunnable to the banner's UI thread, handing it this
 * task.
 */
package com.wiyun.offer;

import java.util.TimerTask;

final class BannerTimerTask extends TimerTask {
    final OfferBanner banner;

    BannerTimerTask(OfferBanner offerBanner) {
        this.banner = offerBanner;
    }

    @Override
    public final void run() {
        banner.post(new OfferInitRunnable(this));
    }
}
