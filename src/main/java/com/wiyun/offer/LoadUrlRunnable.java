/*
 * Loads a url into the offer list's web view; the StringBuilder is read only when run, so later
 * appends still count.
 */
package com.wiyun.offer;

final class LoadUrlRunnable implements Runnable {
    private OfferList offerList;
    private final StringBuilder url;

    LoadUrlRunnable(OfferList offerList,
            StringBuilder url) {
        this.offerList = offerList;
        this.url = url;
    }

    @Override
    public final void run() {
        offerList.webView.loadUrl(url.toString());
    }
}
