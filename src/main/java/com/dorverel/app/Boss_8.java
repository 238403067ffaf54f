/*
 * Zero animations, frames and modules; no individual ID constants are declared.
 */
package com.dorverel.app;

interface Boss_8 {

    public static final int NUM_ANIMS = 0,
            NUM_FRAMES = 0;
    public static final int NUM_MODULES = 0;
}
