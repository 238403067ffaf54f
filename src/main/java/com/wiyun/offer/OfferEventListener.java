/*
 * Reacts to offer SDK events on a banner: type 1 delivers a fresh offer list, type 6 reports
 * initialisation, and any other type is ignored. A successful list is filtered and saved as JSON
 * through BitmapDecoder.save, and then the banner reloads its offers via initOffers. A successful
 * init reloads directly. Failures only log the localized failed_get_offers message.
 */
package com.wiyun.offer;

import android.util.Log;

import com.wiyun.offer.data.AppOffer;
import com.wiyun.offer.data.ClickStats;
import com.wiyun.offer.event.WYEvent;
import com.wiyun.offer.event.WYEventListener;

import java.util.List;

final class OfferEventListener implements WYEventListener {
    private OfferBanner banner;

    OfferEventListener(OfferBanner banner) {
        this.banner = banner;
    }

    @Override
    public final void onWYEvent(WYEvent event) {
        switch (event.type) {
            case 1:
                onGetOffersCallback(event);
                break;
            case 6:
                onInitCallback(event);
                break;
            default:
                return;
        }
    }

    private void onGetOffersCallback(WYEvent event) {
        if (!event.failed) {
            try {
                String currentAppPkg = banner.getContext().getPackageName();
                // The event's own list is edited in place, so other references see the removals.
                // The loop walks from the end so removal by index never shifts unvisited items: in
                // a, b, c, removing index 2 then 0 leaves b.
                final List<AppOffer> offers = (List<AppOffer>) event.data;
                // drop this app itself, recorded offers and installed low-type offers
                for (int i = offers.size() - 1; i >= 0; --i) {
                    AppOffer offer = offers.get(i);
                    if (currentAppPkg.equals(offer.getPackageName())) {
                        offers.remove(i);
                    } else if (ClickStats.isRecorded(offer.getId())) {
                        offers.remove(i);
                    } else if (offer.getType() <= 2 && OfferManager2.isInstalled(offer.getPackageName())) {
                        offers.remove(i);
                    }
                }
                String json = AppOffer.toJson(offers);

                // Saving and reloading are skipped when toJson yields null or an empty string.
                if (json != null && !"".equals(json)) {
                    BitmapDecoder.save(OfferManager2.context, json);
                    banner.initOffers();
                }
            } catch (Exception e) {
                Log.e("OfferSdk", ResourceStrings.getLocalizedString("failed_get_offers"));
            }
        }
    }

    private void onInitCallback(WYEvent event) {
        if (event.failed) {
            Log.e("OfferSdk", ResourceStrings.getLocalizedString("failed_get_offers"));
        } else {
            banner.initOffers();
        }
    }
}
