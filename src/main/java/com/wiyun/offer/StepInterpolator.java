/*
 * Snaps progress down to a multiple of 1/36 by truncation. For example, 0.51 becomes 18/36 = 0.5,
 * so the animation advances in jumps.
 */
package com.wiyun.offer;

import android.view.animation.Interpolator;

/**
 * 将输入按1/36的步长取整
 */
final class StepInterpolator implements Interpolator {
    private float step = 1f/36f;

    public StepInterpolator() {
    }

    public final float getInterpolation(float input) {
        return (int) (input / step) * step;
    }
}
