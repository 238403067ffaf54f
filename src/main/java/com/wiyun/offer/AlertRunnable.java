/*
 * Shows an alert dialog over the offer list activity with a title, a message and a cancel button.
 * An optional confirm button loads the stored url in the wall. It builds and shows a dialog, so it
 * must run on the UI thread.
 */
package com.wiyun.offer;

import android.app.AlertDialog;
import android.text.TextUtils;

final class AlertRunnable implements Runnable {
    final OfferList offerList;
    private final String title;
    private final String message;
    private final String negativeText;
    private final String positiveText;
    private final String url;

    AlertRunnable(OfferList offerList,
            String title,
            String message,
            String negativeText,
            String positiveText,
            String url) {
        this.offerList = offerList;
        this.title = title;
        this.message = message;
        this.negativeText = negativeText;
        this.positiveText = positiveText;
        this.url = url;
    }

    @Override
    public final void run() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(offerList);

        builder.setTitle(title)
            .setMessage(message)
            .setNegativeButton(negativeText, null);
        // Null or empty positive text leaves the dialog with only the negative button.
        if (!TextUtils.isEmpty(positiveText)) {
            builder.setPositiveButton(positiveText, new OfferListDialogClick(this, url));
        }
        builder.show();
    }
}
