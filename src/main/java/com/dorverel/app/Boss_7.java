/*
 * Holds only totals, each zero, with no animation or frame IDs.
 */
package com.dorverel.app;

interface Boss_7 {

    public static final int NUM_ANIMS = 0,
            NUM_FRAMES = 0;
    public static final int NUM_MODULES = 0;
}
