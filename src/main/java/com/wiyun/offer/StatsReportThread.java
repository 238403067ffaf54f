/*
 * Sends one stats report by passing the offer id, url, event type and extras to OfferConfig.a on
 * this thread, so the caller continues as soon as start returns.
 */
package com.wiyun.offer;

/**
 * 报点线程
 */
final class StatsReportThread extends Thread {
    private final String offerId;
    private final String url;
    private final int eventType;
    private final String[] extras;

    StatsReportThread(String offerId, String url, int eventType, String[] extras) {
        this.offerId = offerId;
        this.url = url;
        this.eventType = eventType;
        this.extras = extras;
    }

    public final void run() {
        OfferConfig.a(this.offerId, this.url, this.eventType, this.extras);
    }
}
