/*
 * Animation and frame IDs with totals; 24 directional animations fill IDs 1 to 24 in blocks of
 * four, ordered N, E, S, W.
 */
package com.dorverel.app;

/**
 * Package-private, so only types in com.dorverel.app can reference these constants.
 */
interface Boss_3 {

    /**
     * ANIM_NONE takes 0, so NUM_ANIMS is 25: one past the last ID, the length an array needs to
     * index every ID directly.
     */
    public static final int ANIM_NONE = 0,
            ANIM_STAND_N = 1,
            ANIM_STAND_E = 2,
            ANIM_STAND_S = 3,
            ANIM_STAND_W = 4,
            ANIM_RUN_N = 5,
            ANIM_RUN_E = 6,
            ANIM_RUN_S = 7,
            ANIM_RUN_W = 8,
            ANIM_ATTACK_N = 9,
            ANIM_ATTACK_E = 10,
            ANIM_ATTACK_S = 11,
            ANIM_ATTACK_W = 12,
            ANIM_HURT_N = 13,
            ANIM_HURT_E = 14,
            ANIM_HURT_S = 15,
            ANIM_HURT_W = 16,
            ANIM_DYING_N = 17,
            ANIM_DYING_E = 18,
            ANIM_DYING_S = 19,
            ANIM_DYING_W = 20,
            ANIM_DEAD_N = 21,
            ANIM_DEAD_E = 22,
            ANIM_DEAD_S = 23,
            ANIM_DEAD_W = 24,
            NUM_ANIMS = 25;
    /**
     * Frames run 0 to 36; NUM_FRAMES is 37, so a frame index f is valid when 0 <= f < 37.
     */
    public static final int FRAME_0 = 0,
            FRAME_1 = 1,
            FRAME_2 = 2,
            FRAME_3 = 3,
            FRAME_4 = 4,
            FRAME_5 = 5,
            FRAME_6 = 6,
            FRAME_7 = 7,
            FRAME_8 = 8,
            FRAME_9 = 9,
            FRAME_10 = 10,
            FRAME_11 = 11,
            FRAME_12 = 12,
            FRAME_13 = 13,
            FRAME_14 = 14,
            FRAME_15 = 15,
            FRAME_16 = 16,
            FRAME_17 = 17,
            FRAME_18 = 18,
            FRAME_19 = 19,
            FRAME_20 = 20,
            FRAME_21 = 21,
            FRAME_22 = 22,
            FRAME_23 = 23,
            FRAME_24 = 24,
            FRAME_25 = 25,
            FRAME_26 = 26,
            FRAME_27 = 27,
            FRAME_28 = 28,
            FRAME_29 = 29,
            FRAME_30 = 30,
            FRAME_31 = 31,
            FRAME_32 = 32,
            FRAME_33 = 33,
            FRAME_34 = 34,
            FRAME_35 = 35,
            FRAME_36 = 36,
            NUM_FRAMES = 37;
    /**
     * A count of modules; no per-module constants are declared here, so it stands only as a total.
     */
    public static final int NUM_MODULES = 54;
}
