/*
 * Declares zero animations, frames and modules, and no individual ID constants.
 */
package com.dorverel.app;

interface Boss_6 {

    public static final int NUM_ANIMS = 0,
            NUM_FRAMES = 0;
    public static final int NUM_MODULES = 0;
}
