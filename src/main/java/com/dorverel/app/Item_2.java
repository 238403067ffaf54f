/*
 * Declares compile-time integer constants: consecutive indices for the ANIM and FRAME groups, plus
 * a count for each group and for modules. Each group count is one past its highest index, so every
 * index lies between zero and that count minus one.
 */
package com.dorverel.app;

/**
 * Interface fields are implicitly public static final, and their values are inlined into callers
 * when compiled.
 */
interface Item_2 {
   /**
    * Index 0 is ANIM_NONE, so the named entries start at 1.
    */
   int ANIM_NONE = 0;
   int ANIM_6001 = 1;
   int ANIM_6003 = 2;
   int ANIM_6005 = 3;
   int ANIM_6007 = 4;
   int ANIM_6009 = 5;
   int ANIM_6011 = 6;
   int ANIM_6013 = 7;
   int ANIM_6015 = 8;
   int ANIM_6017 = 9;
   int ANIM_6019 = 10;
   int ANIM_6021 = 11;
   int ANIM_6023 = 12;
   int ANIM_6025 = 13;
   int ANIM_6027 = 14;
   int ANIM_6029 = 15;
   int ANIM_6031 = 16;
   int ANIM_6033 = 17;
   int ANIM_6035 = 18;
   int ANIM_6037 = 19;
   int ANIM_6039 = 20;
   int ANIM_6041 = 21;
   int ANIM_6043 = 22;
   int ANIM_6045 = 23;
   int ANIM_6047 = 24;
   int ANIM_25 = 25;
   int ANIM_26 = 26;
   int ANIM_27 = 27;
   int ANIM_28 = 28;
   int ANIM_29 = 29;
   int ANIM_30 = 30;
   int ANIM_31 = 31;
   int ANIM_32 = 32;
   int ANIM_33 = 33;
   int ANIM_34 = 34;
   int ANIM_35 = 35;
   int ANIM_36 = 36;
   int ANIM_37 = 37;
   int ANIM_38 = 38;
   int ANIM_39 = 39;
   int ANIM_40 = 40;
   int ANIM_41 = 41;
   int ANIM_42 = 42;
   int ANIM_43 = 43;
   int ANIM_44 = 44;
   int ANIM_45 = 45;
   int ANIM_46 = 46;
   int ANIM_47 = 47;
   int ANIM_48 = 48;
   /**
    * Matches the 49 ANIM constants, 0 through 48, and must grow with them.
    */
   int NUM_ANIMS = 49;
   /**
    * No module indices are declared here.
    */
   int NUM_MODULES = 39;
   int FRAME_0 = 0;
   int FRAME_Y16X00 = 1;
   int FRAME_Y16X01 = 2;
   int FRAME_Y16X02 = 3;
   int FRAME_Y16X03 = 4;
   int FRAME_Y16X04 = 5;
   int FRAME_Y16X05 = 6;
   int FRAME_Y16X06 = 7;
   int FRAME_Y16X07 = 8;
   int FRAME_Y16X08 = 9;
   int FRAME_Y16X09 = 10;
   int FRAME_Y16X10 = 11;
   int FRAME_Y16X11 = 12;
   int FRAME_Y16X12 = 13;
   int FRAME_Y16X13 = 14;
   int FRAME_Y17X01 = 15;
   int FRAME_Y17X02 = 16;
   int FRAME_Y17X03 = 17;
   int FRAME_Y17X04 = 18;
   int FRAME_Y17X05 = 19;
   int FRAME_Y17X06 = 20;
   int FRAME_Y17X07 = 21;
   int FRAME_Y17X10 = 22;
   int FRAME_Y17X11 = 23;
   int FRAME_Y17X12 = 24;
   int FRAME_25 = 25;
   int FRAME_26 = 26;
   int FRAME_27 = 27;
   int FRAME_28 = 28;
   int FRAME_29 = 29;
   int FRAME_30 = 30;
   int FRAME_31 = 31;
   int FRAME_32 = 32;
   int FRAME_33 = 33;
   int FRAME_34 = 34;
   int FRAME_35 = 35;
   int FRAME_36 = 36;
   int FRAME_37 = 37;
   int FRAME_38 = 38;
   int FRAME_39 = 39;
   /**
    * FRAME_0 through FRAME_39 give 40 indices, which this count tracks.
    */
   int NUM_FRAMES = 40;
}
