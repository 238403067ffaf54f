/*
 * Drops this thread to the lowest priority, then runs OfferManager.doBackgroundWork on it.
 */
package com.wiyun.offer;

final class PriorityThread extends Thread {
    @Override
    public final void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
        OfferManager.doBackgroundWork();
    }
}
