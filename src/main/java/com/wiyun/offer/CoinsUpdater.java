/*
 * Writes the coin balance into the offer list's status text, filling the localized my_coins
 * pattern with the coin name and the event's coins; it touches a view, so it runs on the UI
 * thread.
 */
package com.wiyun.offer;

import com.wiyun.offer.event.WYEvent;

final class CoinsUpdater implements Runnable {
    private OfferList offerList;
    private final WYEvent item;

    CoinsUpdater(OfferList offerList,
            WYEvent item) {
        this.offerList = offerList;
        this.item = item;
    }

    @Override
    public final void run() {
        offerList.statusText.setText(String.format(ResourceStrings.getLocalizedString("my_coins"), OfferManager2.getCoinName(), item.coins));
    }
}
