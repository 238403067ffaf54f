/*
 * Finishes a banner swap when its animation ends. The outgoing container is detached and its offer
 * released, then the incoming container becomes the banner's current one.
 */
package com.wiyun.offer;

import android.view.animation.Animation;

final class BannerAnimationEndListener implements Animation.AnimationListener {
    private OfferBanner banner;
    private final AdContainer offerView;

    BannerAnimationEndListener(OfferBanner banner,
            AdContainer offerView) {
        this.banner = banner;
        this.offerView = offerView;
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        banner.adContainer.clearAnimation();
        banner.removeView(banner.adContainer);

        // The release must come before the reassignment below, because getOffer reads
        // banner.adContainer and afterwards would reach the new container.
        if (banner.adContainer.getOffer() != null) {
            banner.adContainer.getOffer().release();
        }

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
