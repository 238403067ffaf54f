/*
 * Handles a click on an ad view. For offers whose c() yields "apk" through BitmapDecoder.e, it
 * applies a click limit and copies the offer into a new Offer. It then either opens a market URI
 * directly or queues the copy with ApkDownloader. Unless an early return fires, every click ends
 * with two AdContainer accessor calls.
 */
package com.wiyun.offer;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.wiyun.offer.data.ClickStats;
import com.wiyun.offer.data.Offer;

final class OfferClickListener implements View.OnClickListener {
    private AdContainer holder;

    OfferClickListener(AdContainer holder) {
        this.holder = holder;
    }

    public final void onClick(View v) {
        // Offers that are not "apk" skip straight to the accessor calls.
        if ("apk".equalsIgnoreCase(BitmapDecoder.e(this.holder.offer.c()))) {
            // An offer with a null a() is ignored completely, including the accessor calls.
            if (this.holder.offer.a() == null) {
                return;
            }

            // A limit of 0 or less turns the check off. Otherwise, once ClickStats.b() reaches the
            // limit, a toast is shown and the click stops; for example, a limit of 3 with b() at 3
            // is blocked.
            int limit = OfferManager2.d();
            if (limit > 0) {
                if (ClickStats.b() >= limit) {
                    Toast.makeText(OfferManager2.g(),
                            ResourceStrings.getLocalizedString("exceed_limit"),
                            Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            // Seven values are copied into a new Offer, and that copy is what gets recorded or
            // queued.
            Offer offer = new Offer();
            offer.a(this.holder.offer.a());
            offer.b(this.holder.offer.b());
            offer.d(this.holder.offer.g());
            offer.c(this.holder.offer.c());
            offer.a(this.holder.offer.d());
            offer.b(this.holder.offer.e());
            offer.c(this.holder.offer.f());

            if (this.holder.offer.c().startsWith("market")) {
                // A market URI is opened only when e() is positive; otherwise only the accessor
                // calls run.
                if (this.holder.offer.e() > 0) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(this.holder.offer.c()));
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    OfferManager2.g().startActivity(i);
                    OfferManager2.a(offer);
                    ClickStats.a(this.holder.offer.a(), 1);
                    OfferConfig.a(this.holder.offer.a(), "download");
                }
            } else {
                // Only one download is allowed at a time, so a click during a download shows a
                // toast and stops.
                if (ApkDownloader.getCurrentOffer() != null) {
                    Toast.makeText(OfferManager2.g(),
                            ResourceStrings.getLocalizedString("already_downloading_one"),
                            Toast.LENGTH_SHORT).show();
                    return;
                }

                // isAvailable is also false when the downloader thread was never started. In that
                // case nothing is queued and no toast is shown.
                if (ApkDownloader.isAvailable()) {
                    ClickStats.a(offer);
                    ApkDownloader.setOffer(offer);
                    Toast.makeText(OfferManager2.g(),
                            ResourceStrings.getLocalizedString("downloading_in_notification") +
                                    offer.b(),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }

        AdContainer.access$100(this.holder);

        AdContainer.access$200(this.holder);
    }
}
