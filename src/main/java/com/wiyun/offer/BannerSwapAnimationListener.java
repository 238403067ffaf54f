/*
 * Links the outgoing half of a banner swap to the incoming flip: when the first animation ends, a
 * FlipRunnable for the new container is queued on the banner.
 */
package com.wiyun.offer;

import android.view.animation.Animation;

final class BannerSwapAnimationListener implements Animation.AnimationListener {
    private OfferBanner banner;
    private final AdContainer offerView;
    private final int position;

    BannerSwapAnimationListener(OfferBanner banner,
            AdContainer offerView,
            int position) {
        this.banner = banner;
        this.offerView = offerView;
        this.position = position;
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        // position becomes the flip's direction; posting lets this callback return before the next
        // animation starts.
        banner.post(new FlipRunnable(banner, offerView, position));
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
