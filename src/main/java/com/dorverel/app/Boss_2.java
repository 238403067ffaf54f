/*
 * Animation and frame IDs with totals, laid out as in Boss_1 but with a CAST block of four at 13
 * to 16.
 */
package com.dorverel.app;

interface Boss_2 {

    /**
     * Inserting CAST moves HURT, DYING and DEAD up by four against Boss_1, so ANIM_HURT_N is 17
     * here but 13 there; IDs from one interface do not fit another.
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
            ANIM_CAST_N = 13,
            ANIM_CAST_E = 14,
            ANIM_CAST_S = 15,
            ANIM_CAST_W = 16,
            ANIM_HURT_N = 17,
            ANIM_HURT_E = 18,
            ANIM_HURT_S = 19,
            ANIM_HURT_W = 20,
            ANIM_DYING_N = 21,
            ANIM_DYING_E = 22,
            ANIM_DYING_S = 23,
            ANIM_DYING_W = 24,
            ANIM_DEAD_N = 25,
            ANIM_DEAD_E = 26,
            ANIM_DEAD_S = 27,
            ANIM_DEAD_W = 28,
            ANIM_29 = 29,
            NUM_ANIMS = 30;
    /**
     * Valid frame indices run 0 to 9, one below NUM_FRAMES.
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
            NUM_FRAMES = 10;
    public static final int NUM_MODULES = 33;
}
