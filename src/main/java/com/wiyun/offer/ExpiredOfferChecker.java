/*
 * On its own thread, walks the action list returned by ClickStats.a() and looks up each action as
 * an offer. For every offer found it calls ClickStats.c(action). When that offer's h() is not 5,
 * it also calls ClickStats.b(action, 5) and ClickStats.c(), then sends message 1006 carrying the
 * offer to OfferManager2.k.
 */
package com.wiyun.offer;

import android.os.Message;

import com.wiyun.offer.data.ClickStats;
import com.wiyun.offer.data.Offer;

import java.util.List;

final class ExpiredOfferChecker extends Thread {
    public void run() {
        List<String> actions = ClickStats.a();
        for (String action : actions) {
            Offer offer = ClickStats.d(action);
            if (offer != null) {
                ClickStats.c(action);
                if (offer.h() != 5) {
                    ClickStats.b(action, 5);
                    ClickStats.c();

                    Message msg = Message.obtain(OfferManager2.k,
                            1006, offer);
                    OfferManager2.k.sendMessage(msg);
                }
            }
        }
    }
}
