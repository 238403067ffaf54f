/*
 * Integer IDs for animations and frames, with directional animations in blocks of four ordered N,
 * E, S, W, plus totals.
 */
package com.dorverel.app;

interface Boss_1 {

    /**
     * An ID is its block's first value plus the direction offset: run starts at 5, so ANIM_RUN_S
     * is 5 + 2 = 7; IDs 25 to 36 have only numeric names.
     */
    public static final int ANIM_NONE = 0, ANIM_STAND_N = 1, ANIM_STAND_E = 2, ANIM_STAND_S = 3, ANIM_STAND_W = 4, ANIM_RUN_N = 5, ANIM_RUN_E = 6, ANIM_RUN_S = 7, ANIM_RUN_W = 8, ANIM_ATTACK_N = 9, ANIM_ATTACK_E = 10, ANIM_ATTACK_S = 11, ANIM_ATTACK_W = 12, ANIM_HURT_N = 13, ANIM_HURT_E = 14, ANIM_HURT_S = 15, ANIM_HURT_W = 16, ANIM_DYING_N = 17, ANIM_DYING_E = 18, ANIM_DYING_S = 19, ANIM_DYING_W = 20, ANIM_DEAD_N = 21, ANIM_DEAD_E = 22, ANIM_DEAD_S = 23, ANIM_DEAD_W = 24, ANIM_25 = 25, ANIM_26 = 26, ANIM_27 = 27, ANIM_28 = 28, ANIM_29 = 29, ANIM_30 = 30, ANIM_31 = 31, ANIM_32 = 32, ANIM_33 = 33, ANIM_34 = 34, ANIM_35 = 35, ANIM_36 = 36, NUM_ANIMS = 37;
    public static final int FRAME_0 = 0, FRAME_1 = 1, FRAME_2 = 2, FRAME_3 = 3, FRAME_4 = 4, FRAME_5 = 5, FRAME_6 = 6, FRAME_7 = 7, FRAME_8 = 8, FRAME_9 = 9, FRAME_10 = 10, FRAME_11 = 11, FRAME_12 = 12, FRAME_13 = 13, FRAME_14 = 14, FRAME_15 = 15, NUM_FRAMES = 16;
    public static final int NUM_MODULES = 38;
}
