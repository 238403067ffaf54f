/*
 * UI-thread step of UiTimerTask that calls showNext on that task's container.
 */
package com.wiyun.offer;

final class OfferViewRefresher implements Runnable {
    private UiTimerTask task;

    OfferViewRefresher(UiTimerTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        task.offerView.showNext();
    }
}
