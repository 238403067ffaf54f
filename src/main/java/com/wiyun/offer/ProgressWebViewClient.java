/*
 * Shows a progress bar while the web view loads a page and hides it when loading finishes; because
 * INVISIBLE is used rather than GONE, the bar keeps its space.
 */
package com.wiyun.offer;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

final class ProgressWebViewClient extends WebViewClient {
    private final ProgressBar progressBar;
    private final WebView webView;

    ProgressWebViewClient(ProgressBar progressBar,
            WebView webView) {
        this.progressBar = progressBar;
        this.webView = webView;
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        progressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Stops the current load before the default false result lets the web view load the new
        // url.
        webView.stopLoading();
        return super.shouldOverrideUrlLoading(view, url);
    }
}
