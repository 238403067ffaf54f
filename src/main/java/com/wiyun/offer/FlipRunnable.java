/*
 * Second half of a banner swap: hides the current container, shows the incoming one, and starts a
 * 700 ms decelerating Rotate3dAnimation on the banner, built with 90 and 0 and listened to through
 * this runnable.
 */
package com.wiyun.offer;

import android.view.View;
import android.view.animation.DecelerateInterpolator;

final class FlipRunnable implements Runnable {
    final OfferBanner banner;
    AdContainer offerView;
    private int direction;

    public FlipRunnable(OfferBanner banner,
            AdContainer offerView,
            int direction) {
        this.banner = banner;
        this.offerView = offerView;
        this.direction = direction;
    }

    @Override
    public final void run() {
        banner.adContainer.setVisibility(View.GONE);
        offerView.setVisibility(View.VISIBLE);

        final float w = banner.getWidth() / 2.0f;
        final float h = banner.getHeight() / 2.0f;
        // w and h are half of each side. Depth is -0.4 of the banner's height when direction is 2,
        // and of its width otherwise; a 320 by 50 banner gives -20 or -128.
        final float d = -0.4f * (direction == 2 ? banner.getHeight() : banner.getWidth());
        final Rotate3dAnimation rotateAnimation = new Rotate3dAnimation(
                90.0f, 0.0f, w, h, d, false, direction != 2);

        rotateAnimation.setDuration(700);
        // Fill-after keeps the final frame applied once the animation ends.
        rotateAnimation.setFillAfter(true);
        rotateAnimation.setInterpolator(new DecelerateInterpolator());
        rotateAnimation.setAnimationListener(new BannerAnimationListener(this));
        banner.startAnimation(rotateAnimation);
    }
}
