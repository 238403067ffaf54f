/*
 * Calls initOffers on the banner held by its BannerTimerTask, on whatever thread the runnable is
 * posted to.
 */
package com.wiyun.offer;

final class OfferInitRunnable implements Runnable {
    private BannerTimerTask target;

    OfferInitRunnable(BannerTimerTask target) {
        this.target = target;
    }

    public final void run() {
        this.target.banner.initOffers();
    }
}
