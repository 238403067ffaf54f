/*
 * Runs when the flip animation ends. It clears the animation and removes the old ad view, calls
 * n() on that view's offer if it has one, makes the incoming view the current one, and passes the
 * banner to OfferBanner's accessor.
 */
package com.wiyun.offer;

import android.view.animation.Animation;

final class BannerAnimationListener implements Animation.AnimationListener {
    private FlipRunnable host;

    BannerAnimationListener(FlipRunnable host) {
        this.host = host;
    }

    public void onAnimationEnd(Animation animation) {
        this.host.banner.adContainer.clearAnimation();
        this.host.banner.removeView(this.host.banner.adContainer);
        if (this.host.banner.adContainer.getOffer() != null) {
            this.host.banner.adContainer.getOffer().n();
        }
        this.host.banner.adContainer = this.host.offerView;
        OfferBanner.access$300(this.host.banner);
    }

    public void onAnimationRepeat(Animation animation) {
    }

    public void onAnimationStart(Animation animation) {
    }
}
