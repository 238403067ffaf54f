/*
 * Ends a banner swap once the animation stops. It clears and removes the current container and
 * frees its offer when one is set, then installs the new container and reports the swap finished.
 */
package com.wiyun.offer;

import android.view.animation.Animation;

final class BannerAnimationEndListenerAlt implements Animation.AnimationListener {
    private OfferBanner banner;
    private final AdContainer offerView;

    BannerAnimationEndListenerAlt(OfferBanner banner,
            AdContainer offerView) {
        this.banner = banner;
        this.offerView = offerView;
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        banner.adContainer.clearAnimation();
        banner.removeView(banner.adContainer);

        if (banner.adContainer.getOffer() != null) {
            banner.adContainer.getOffer().release();
        }

        // This must follow the release above; swapping first would free the incoming container's
        // offer.
        banner.adContainer = offerView;
        banner.onSwapFinished();
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
        // ignore
    }

    @Override
    public final void onAnimationStart(Animation animation) {
        // ignore
    }
}
