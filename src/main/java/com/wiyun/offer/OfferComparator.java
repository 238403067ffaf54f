/*
 * Sorts offers by the boolean j(), putting false before true, so [true, false] becomes [false,
 * true]. Offers with equal j() compare as 0.
 */
package com.wiyun.offer;

import com.wiyun.offer.data.Offer;

import java.util.Comparator;

final class OfferComparator implements Comparator {
    private OfferBannerHolder owner;

    OfferComparator(OfferBannerHolder owner) {
        this.owner = owner;
    }

    public final int compare(Object obj1, Object obj2) {
        Offer offer1 = (Offer) obj1;
        Offer offer2 = (Offer) obj2;
        return offer1.j() == offer2.j() ? 0 : (offer1.j() ? 1 : -1);
    }
}
