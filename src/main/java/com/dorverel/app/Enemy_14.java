/*
 * Fixes index constants for one enemy: sixteen frame numbers from 0 to 15, their count, a module
 * count, and twenty-five animation numbers that pair six actions with four facings.
 */
package com.dorverel.app;

/**
 * A class that implements this together with another interface declaring the same names cannot use
 * NUM_FRAMES unqualified, because Java reports the reference as ambiguous.
 */
interface Enemy_14 {
    /**
     * The FRAME constants are listed in string order (0, 1, 10, ...), yet their values still cover
     * 0 to 15 without gaps.
     */
    final int FRAME_0 = 0;
    final int FRAME_1 = 1;
    final int FRAME_10 = 10;
    final int FRAME_11 = 11;
    final int FRAME_12 = 12;
    final int FRAME_13 = 13;
    final int FRAME_14 = 14;
    final int FRAME_15 = 15;
    final int FRAME_2 = 2;
    final int FRAME_3 = 3;
    final int FRAME_4 = 4;
    final int FRAME_5 = 5;
    final int FRAME_6 = 6;
    final int FRAME_7 = 7;
    final int FRAME_8 = 8;
    final int FRAME_9 = 9;
    /**
     * Equals the number of FRAME constants, 16.
     */
    final int NUM_FRAMES = 16;
    final int NUM_MODULES = 16;
    /**
     * Zero means no animation, so the directional values start at 1 with ANIM_STAND_N.
     */
    final int ANIM_NONE = 0;
    final int ANIM_STAND_N = 1;
    final int ANIM_STAND_E = 2;
    final int ANIM_STAND_S = 3;
    final int ANIM_STAND_W = 4;
    final int ANIM_RUN_N = 5;
    final int ANIM_RUN_E = 6;
    final int ANIM_RUN_S = 7;
    final int ANIM_RUN_W = 8;
    final int ANIM_ATTACK_N = 9;
    final int ANIM_ATTACK_E = 10;
    final int ANIM_ATTACK_S = 11;
    final int ANIM_ATTACK_W = 12;
    final int ANIM_HURT_N = 13;
    final int ANIM_HURT_E = 14;
    final int ANIM_HURT_S = 15;
    final int ANIM_HURT_W = 16;
    final int ANIM_DYING_N = 17;
    final int ANIM_DYING_E = 18;
    final int ANIM_DYING_S = 19;
    final int ANIM_DYING_W = 20;
    final int ANIM_DEAD_N = 21;
    final int ANIM_DEAD_E = 22;
    final int ANIM_DEAD_S = 23;
    final int ANIM_DEAD_W = 24;
    /**
     * Twenty-five: ANIM_NONE plus the 24 directional values that end at ANIM_DEAD_W.
     */
    final int NUM_ANIMS = 25;
}
