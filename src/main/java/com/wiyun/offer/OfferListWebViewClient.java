/*
 * Drives the offer list's loading indicators from web view callbacks: the progress bar shows while
 * a page loads, and the status text replaces it when loading ends.
 */
package com.wiyun.offer;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

final class OfferListWebViewClient extends WebViewClient {
    private OfferList offerList;

    OfferListWebViewClient(OfferList offerList) {
        this.offerList = offerList;
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        offerList.progressBar.setVisibility(View.INVISIBLE);
        offerList.statusText.setVisibility(View.VISIBLE);
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        offerList.progressBar.setVisibility(View.VISIBLE);
        offerList.statusText.setVisibility(View.INVISIBLE);
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Notifies the activity on each link, then returns the base result, false, so the web view
        // loads the url itself.
        offerList.onLinkClicked();
        return super.shouldOverrideUrlLoading(view, url);
    }
}
