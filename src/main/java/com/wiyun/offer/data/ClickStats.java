package com.wiyun.offer.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Offer clicks of this run: the state last reported per offer id (1 clicked/downloaded,
 * 3 launched), the offers handed to the downloader, and the click times for the daily limit.
 */
public final class ClickStats {

    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    private static final Map<String, Integer> states = new HashMap<String, Integer>();
    private static final Map<String, Offer> offers = new HashMap<String, Offer>();
    private static final List<Long> clickTimes = new ArrayList<Long>();

    private ClickStats() {
    }

    /** Clicks in the last 24 hours. */
    public static synchronized int getClickCount() {
        long now = System.currentTimeMillis();
        for (Iterator<Long> it = clickTimes.iterator(); it.hasNext();) {
            if (now - it.next() > DAY_MS) {
                it.remove();
            }
        }
        return clickTimes.size();
    }

    /** Records the state of an offer; state 1 counts as a click. */
    public static synchronized void addClick(String offerId, int state) {
        states.put(offerId, state);
        if (state == 1) {
            clickTimes.add(System.currentTimeMillis());
        }
    }

    /** Keeps an offer handed to the downloader; its click counts once it is downloaded. */
    public static synchronized void record(Offer offer) {
        offers.put(offer.getId(), offer);
    }
}
