/*
 * Holds the largest frame set among these enemy interfaces: forty-three frame indices from 0 to
 * 42, plus a module count of 36 and twenty-five animation numbers that pair six actions with four
 * facings.
 */
package com.dorverel.app;

/**
 * Its fields are implicitly public, static and final, and they are inlined into any code that
 * reads them, so a changed value needs that code recompiled.
 */
interface Enemy_8 {
    /**
     * The names are sorted as strings, so each block such as FRAME_20 to FRAME_29 follows FRAME_2;
     * every value from 0 to 42 still appears exactly once.
     */
    final int FRAME_0 = 0;
    final int FRAME_1 = 1;
    final int FRAME_10 = 10;
    final int FRAME_11 = 11;
    final int FRAME_12 = 12;
    final int FRAME_13 = 13;
    final int FRAME_14 = 14;
    final int FRAME_15 = 15;
    final int FRAME_16 = 16;
    final int FRAME_17 = 17;
    final int FRAME_18 = 18;
    final int FRAME_19 = 19;
    final int FRAME_2 = 2;
    final int FRAME_20 = 20;
    final int FRAME_21 = 21;
    final int FRAME_22 = 22;
    final int FRAME_23 = 23;
    final int FRAME_24 = 24;
    final int FRAME_25 = 25;
    final int FRAME_26 = 26;
    final int FRAME_27 = 27;
    final int FRAME_28 = 28;
    final int FRAME_29 = 29;
    final int FRAME_3 = 3;
    final int FRAME_30 = 30;
    final int FRAME_31 = 31;
    final int FRAME_32 = 32;
    final int FRAME_33 = 33;
    final int FRAME_34 = 34;
    final int FRAME_35 = 35;
    final int FRAME_36 = 36;
    final int FRAME_37 = 37;
    final int FRAME_38 = 38;
    final int FRAME_39 = 39;
    final int FRAME_4 = 4;
    final int FRAME_40 = 40;
    final int FRAME_41 = 41;
    final int FRAME_42 = 42;
    final int FRAME_5 = 5;
    final int FRAME_6 = 6;
    final int FRAME_7 = 7;
    final int FRAME_8 = 8;
    final int FRAME_9 = 9;
    /**
     * Forty-three, one past FRAME_42, which exceeds the module count of 36.
     */
    final int NUM_FRAMES = 43;
    /**
     * Thirty-six modules; no module indices are named.
     */
    final int NUM_MODULES = 36;
    /**
     * Zero means no animation, and the directional values follow from 1.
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
     * Twenty-five: ANIM_NONE plus 24 values, four facings for each of stand, run, attack, hurt,
     * dying and dead.
     */
    final int NUM_ANIMS = 25;
}
