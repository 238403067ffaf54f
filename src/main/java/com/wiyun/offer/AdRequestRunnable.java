/*
 * Runs on the banner's Handler thread and passes the banner held by the refresh thread to
 * OfferBanner's accessor.
 */
package com.wiyun.offer;

final class AdRequestRunnable implements Runnable {
    private AdRefreshThread banner;

    AdRequestRunnable(AdRefreshThread banner) {
        this.banner = banner;
    }

    public final void run() {
        OfferBanner.access$400(this.banner.banner);
    }
}
