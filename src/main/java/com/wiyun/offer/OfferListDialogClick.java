package com.wiyun.offer;

import android.content.DialogInterface;

final class OfferListDialogClick implements DialogInterface.OnClickListener {
    private AlertRunnable task;
    private final String url;

    OfferListDialogClick(AlertRunnable task,
            String url) {
        this.task = task;
        this.url = url;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Loads the url captured when the dialog was built in the wall's page.
        task.offerList.loadUrl(url);
    }
}
