/*
 * Declares zero frames, zero modules and zero animations, and names no index constants.
 */
package com.dorverel.app;

interface Enemy_16 {
    final int NUM_FRAMES = 0;
    final int NUM_MODULES = 0;
    final int NUM_ANIMS = 0;
}
