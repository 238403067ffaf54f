/*
 * Named integer ids in two separate numbering spaces, with three counts at the end. The ANIM_
 * values pick animations and the FRAME_ values pick frames. Nothing here runs. Every value is a
 * compile-time constant, so Java copies it into each class that reads it. After any value changes,
 * those classes must be recompiled or they keep the old number.
 */
package com.dorverel.app;

/**
 * Fields of an interface are implicitly public, static and final, so the modifiers below add
 * nothing. A class that implements this interface can use the names without qualifying them. The
 * interface is package-private, so only classes in this package can see it.
 */
interface Panel {
    /**
     * The ANIM_ ids run from 0 to 21, and each value is used exactly once. They are listed in name
     * order, not value order, so the list must be scanned by value to find a free id.
     */
    public static final int ANIM_0     = 0;
    public static final int ANIM_1     = 1;
    /**
     * ANIM_19 sits between ANIM_1 and ANIM_2 only because the names are sorted as text.
     */
    public static final int ANIM_19    = 19;
    public static final int ANIM_2     = 2;
    public static final int ANIM_3     = 3;
    public static final int ANIM_4     = 4;
    public static final int ANIM_5     = 5;
    public static final int ANIM_8     = 8;
    /**
     * The plain direction ids are UP 6, DOWN 7, RIGHT 10 and LEFT 11. The red set keeps the same
     * up, down, right, left order as 12, 13, 14 and 15.
     */
    public static final int ANIM_DOWN  = 7;
    /**
     * Right (20) comes before left (21) in value, the reverse of the order in which the two names
     * appear here.
     */
    public static final int ANIM_HELP_ARROW_LEFT  = 21;
    public static final int ANIM_HELP_ARROW_RIGHT = 20;
    public static final int ANIM_LEFT  = 11;
    /**
     * MENU_SELECT and MENU_SELECT_EX have twins among the frames at 127 and 128. Ids from the two
     * spaces are not interchangeable: ANIM 16 and FRAME 16 name different things.
     */
    public static final int ANIM_MENU_SELECT  = 16;
    public static final int ANIM_MENU_SELECT_EX  = 17;
    public static final int ANIM_NEW   = 9;
    public static final int ANIM_PANEL_SELECTED = 18;
    public static final int ANIM_REDDOWN = 13;
    public static final int ANIM_REDLEFT = 15;
    public static final int ANIM_REDRIG = 14;
    public static final int ANIM_REDUP = 12;
    public static final int ANIM_RIGHT = 10;
    public static final int ANIM_UP    = 6;
    
    /**
     * Each numbered name equals its value, so renumbering one of these would make its name false.
     */
    public static final int FRAME_121   = 121;
    public static final int FRAME_125   = 125;
    public static final int FRAME_126   = 126;
    public static final int FRAME_140   = 140;
    public static final int FRAME_141   = 141;
    public static final int FRAME_142   = 142;
    /**
     * The values 173 through 183 form an unbroken run of eleven frames. FRAME_18 sits among them
     * only through text sorting.
     */
    public static final int FRAME_173 = 173;
    public static final int FRAME_174 = 174;
    public static final int FRAME_175 = 175;
    public static final int FRAME_176 = 176;
    public static final int FRAME_177 = 177;
    public static final int FRAME_178 = 178;
    public static final int FRAME_179 = 179;
    public static final int FRAME_18  = 18;
    public static final int FRAME_180 = 180;
    public static final int FRAME_181 = 181;
    public static final int FRAME_182 = 182;
    public static final int FRAME_183 = 183;
    /**
     * FRAME_RED_NUM0 is 20, and 21 through 29 follow with no gap. That gives ten consecutive ids,
     * 20 to 29, matching the ten digits its comment names. Blue (31 to 40), green (42 to 51),
     * white (53 to 62) and orange (64 to 73) repeat this layout, each with a LINE frame just
     * before it.
     */
    public static final int FRAME_21 = 21;
    public static final int FRAME_22 = 22;
    public static final int FRAME_23 = 23;
    public static final int FRAME_24 = 24;
    public static final int FRAME_25 = 25;
    public static final int FRAME_26 = 26;
    public static final int FRAME_27 = 27;
    public static final int FRAME_28 = 28;
    public static final int FRAME_29 = 29;
    public static final int FRAME_32   = 32;
    public static final int FRAME_33   = 33;
    public static final int FRAME_34   = 34;
    public static final int FRAME_35   = 35;
    public static final int FRAME_36   = 36;
    public static final int FRAME_37   = 37;
    public static final int FRAME_38   = 38;
    public static final int FRAME_39   = 39;
    public static final int FRAME_40   = 40;
    /**
     * 43 to 51 fill the green run that starts at FRAME_GREEN_NUM0 (42).
     */
    public static final int FRAME_43   = 43;
    public static final int FRAME_44   = 44;
    public static final int FRAME_45   = 45;
    public static final int FRAME_46 = 46;
    public static final int FRAME_47   = 47;
    public static final int FRAME_48   = 48;
    public static final int FRAME_49 = 49;
    public static final int FRAME_50   = 50;
    public static final int FRAME_51   = 51;
    public static final int FRAME_54   = 54;
    public static final int FRAME_55   = 55;
    /**
     * 75 to 83 follow FRAME_WHITE_BLACK_NUM0 (74) with no gap. The HUD skill frames begin at 84.
     */
    public static final int FRAME_56   = 56;
    public static final int FRAME_57   = 57;
    public static final int FRAME_58   = 58;
    public static final int FRAME_59   = 59;
    public static final int FRAME_60   = 60;
    public static final int FRAME_61   = 61;
    public static final int FRAME_62   = 62;
    public static final int FRAME_65   = 65;
    public static final int FRAME_66   = 66;
    public static final int FRAME_67   = 67;
    public static final int FRAME_68   = 68;
    public static final int FRAME_69   = 69;
    public static final int FRAME_70   = 70;
    public static final int FRAME_71   = 71;
    public static final int FRAME_72   = 72;
    public static final int FRAME_73   = 73;
    public static final int FRAME_75   = 75;
    public static final int FRAME_76   = 76;
    public static final int FRAME_77   = 77;
    public static final int FRAME_78   = 78;
    public static final int FRAME_79   = 79;
    public static final int FRAME_80   = 80;
    public static final int FRAME_81   = 81;
    public static final int FRAME_82   = 82;
    public static final int FRAME_83   = 83;
    /**
     * The three ANGRY frames are consecutive: empty 122, full 123, full with splash 124.
     */
    public static final int FRAME_ANGRY_EMPTY = 122;
    public static final int FRAME_ANGRY_FULL = 123;
    public static final int FRAME_ANGRY_FULL_SPLASH = 124;
    /**
     * These arrows (90, 91) are separate ids from FRAME_UP (117) and FRAME_DOWN (118).
     */
    public static final int FRAME_ARROW_DOWN = 91;
    public static final int FRAME_ARROW_UP = 90;
    /**
     * The attribute background (156) directly follows the four attribute icons: STR 152, AGI 153,
     * VIT 154, LUCK 155.
     */
    public static final int FRAME_ATTR_BG_FRAME       = 156;          //属性背景
    public static final int FRAME_BLUE_LINE       = 30;           //蓝色数字提行，包含一个空格和一个x
    public static final int FRAME_BULE_NUM0       = 31;           //蓝色0,前景色
    public static final int FRAME_BOTTOM_BAR = 99;
    /**
     * The box pieces take 0 to 10. Item frame 0, select frame 1 and floor 2 come first. The sides
     * follow as left 3, right 4, top 5, bottom 6, and the corners as left-top 7, right-top 8,
     * left-bottom 9, right-bottom 10.
     */
    public static final int FRAME_BOTTOM_LINE    = 6;            //底边
    
    /**
     * The dialog edges sit together at 149, 150 and 151.
     */
    public static final int FRAME_DLG_SIDE_BOTTOM = 150;
    public static final int FRAME_DLG_SIDE_BOTTOM_LEFT = 151;
    public static final int FRAME_DLG_SIDE_TOP = 149;
    public static final int FRAME_DOWN = 118;
    public static final int FRAME_ENEMY_SCREEN_MID_HP    = 107;
    public static final int FRAME_ENEMY_SCREEN_MID_HP_BOTTOM_BAR = 108;
    public static final int FRAME_EQUIP_ICON         = 109;  
    /**
     * The panel labels HP 93, MP 94 and EXP 95 are followed by their bars in the same order: 96,
     * 97, 98. The HUD bars at 101 to 103 repeat that order, with 100 as their shared bottom bar.
     */
    public static final int FRAME_EXP       = 95;           //面板中经验字
    public static final int FRAME_EXP_BAR = 98;
    public static final int FRAME_FLOOR      = 2;            //框内背景
    /**
     * The friend frames occupy 112 to 116, with UNKNOWN last at 116.
     */
    public static final int FRAME_FRIEND_AD       = 115;
    public static final int FRAME_FRIEND_LNN       = 112;
    public static final int FRAME_FRIEND_UNKNOWN       = 116;
    public static final int FRAME_FRIEND_WKD       = 114;
    public static final int FRAME_FRIEND_YSY       = 113;
    public static final int FRAME_GREEN_LINE       = 41;           //绿色数字提行，包含一个空格和一个x
    
    public static final int FRAME_GREEN_NUM0       = 42;           //绿色数字，包含0～9
    public static final int FRAME_HP         = 93;           //面板中HP字
    public static final int FRAME_HP_BAR = 96;
    public static final int FRAME_HUD_EXP_BAR = 103;
    public static final int FRAME_HUD_HP_BAR = 101;
    public static final int FRAME_HUD_HP_MP_EXP_BOTTOM_BAR = 100;
    public static final int FRAME_HUD_MP_BAR = 102;
    public static final int FRAME_HUD_SKILL_FRAME = 104;
    /**
     * Only the skill numbers 1, 3, 7 and 9 have frames, at 84 to 87. Star 88 and well 89 come
     * straight after them.
     */
    public static final int FRAME_HUD_SKILL_NUM1   = 84;           //技能小星星框加数字   1
    public static final int FRAME_HUD_SKILL_NUM3   = 85;           //技能小星星框加数字   3
    public static final int FRAME_HUD_SKILL_NUM7   = 86;           //技能小星星框加数字   7
    public static final int FRAME_HUD_SKILL_NUM9   = 87;           //技能小星星框加数字   9
     public static final int FRAME_HUD_SKILL_STAR = 88;
    public static final int FRAME_HUD_SKILL_SWITCH = 105;
    public static final int FRAME_HUD_SKILL_WELL = 89;
    public static final int FRAME_ICON_AGI   = 153;
    /**
     * Every icon comes as a pair: the _N id and the _S id, which is always the _N id plus one. The
     * pairs are skip 161/162, back 163/164, select 165/166, pro 167/168, menu 169/170, save
     * 171/172 and map 184/185.
     */
    public static final int FRAME_ICON_BACK_N   = 163;
    public static final int FRAME_ICON_BACK_S   = 164;
    public static final int FRAME_ICON_LUCK   = 155;        
    public static final int FRAME_ICON_MAP_N   = 184;
    public static final int FRAME_ICON_MAP_S   = 185;
    public static final int FRAME_ICON_MENU_N   = 169;
    public static final int FRAME_ICON_MENU_S   = 170;
    public static final int FRAME_ICON_PRO_N   = 167;
    public static final int FRAME_ICON_PRO_S   = 168;
    
    public static final int FRAME_ICON_SAVE_N   = 171;
    public static final int FRAME_ICON_SAVE_S   = 172;
    public static final int FRAME_ICON_SELECT_N   = 165;
    public static final int FRAME_ICON_SELECT_S   = 166;
    public static final int FRAME_ICON_SKIP_N   = 161;
    public static final int FRAME_ICON_SKIP_S   = 162;
    /**
     * The sound icons are paired differently: ON is 159 and OFF is 160, with no _N/_S suffix.
     */
    public static final int FRAME_ICON_SOUND_OFF = 160;
    public static final int FRAME_ICON_SOUND_ON = 159;
    public static final int FRAME_ICON_STR   = 152;
    public static final int FRAME_ICON_VIT   = 154;
    
    public static final int FRAME_ITEM_FRAME    = 0;            //道具框
    public static final int FRAME_LEFT_BOTTOM_CORNER = 9;
    public static final int FRAME_LEFT_LINE      = 3;            //左边
    public static final int FRAME_LEFT_TOP_CORNER = 7;
    public static final int FRAME_LEVEL      = 92;           //面板中游戏等级字
    public static final int FRAME_MENU_LEFT    = 143;
    public static final int FRAME_MENU_RIGHT    = 144;
    public static final int FRAME_MENU_SELECT = 127;
    public static final int FRAME_MENU_SELECT_EX = 128;
    public static final int FRAME_MENU_TOUCH_ITEM = 158;
    /**
     * The money bar is built from three consecutive pieces: left 15, middle 16, right 17.
     */
    public static final int FRAME_MONEY_BAR_LEFT    = 15;           //金钱条左
    public static final int FRAME_MONEY_BAR_MID    = 16;           //金钱条中
    public static final int FRAME_MONEY_BAR_RIGHT    = 17;           //金钱条右    
    public static final int FRAME_MP         = 94;           //面板中MP字
    public static final int FRAME_MP_BAR = 97;
    public static final int FRAME_NEW       = 120;          //新
    public static final int FRAME_NEW_SELECT_FRAME_1 = 147;
    public static final int FRAME_NEW_SELECT_FRAME_2 = 148;
    public static final int FRAME_ORANGE_LINE       = 63;           //橙色数字提行，包含一个空格和一个x    
    public static final int FRAME_ORANGE_NUM0       = 64;           //橙色数字，包含0～9
    /**
     * The group arrows 12 and 13 and the group title middle 14 follow the title frame 11 directly.
     */
    public static final int FRAME_PANEL_GROUP_ARROW_LEFT     = 12;           //组左箭头
    public static final int FRAME_PANEL_GROUP_ARROW_RIGHT     = 13;           //组右箭头
    public static final int FRAME_PANEL_GROUP_TITLE_MID     = 14;           //组名称中间
    public static final int  FRAME_PANEL_MC_BG= 146;
    public static final int  FRAME_PANEL_TITLE_BAR= 145;
    public static final int FRAME_RED_LINE      = 19;           //红色数字提行，包含一个空格和一个x
    public static final int FRAME_RED_NUM0      = 20;           //红色数字，包含0～9
    public static final int FRAME_RIGHT_BOTTOM_CORNER = 10;
    public static final int FRAME_RIGHT_LINE     = 4;            //右边
    public static final int FRAME_RIGHT_TOP_CORNER = 8;
    public static final int FRAME_SELECT_CHAR_TOP_BAR = 106;
    public static final int FRAME_SELECT_FRAME   = 1;            //选择外框
    public static final int FRAME_STAGENAMESIDELEFT = 110;
    public static final int FRAME_STAGENAMESIDERIGHT = 111;
    public static final int FRAME_TITLE_FRAME   = 11;           //标题框
    public static final int FRAME_TOP_LINE       = 5;            //顶边
    public static final int FRAME_UNKNOWITEM        = 119;
    public static final int FRAME_UP = 117;

    /**
     * The V_ ids fill 129 to 139, except for V_DIR_BALL at 157. The pad base is 129, and its
     * pressed directions follow as up 130, down 131, left 132, right 133. The pressed fire icon
     * 134 comes before the plain one at 135.
     */
    public static final int FRAME_V_CIRCLE_B = 139;
    public static final int FRAME_V_CIRCLE_S = 138;
    public static final int FRAME_V_DIR_BALL = 157;
    public static final int FRAME_V_HUD_SKILL_FRAME = 136;
    public static final int FRAME_V_ICON_FIRE = 135;
    public static final int FRAME_V_ICON_FIRE_P = 134;
    public static final int FRAME_V_PAD = 129;
    public static final int FRAME_V_PAD_DOWN_P = 131;
    public static final int FRAME_V_PAD_LEFT_P = 132;
    public static final int FRAME_V_PAD_RIGHT_P = 133;
    public static final int FRAME_V_PAD_UP_P = 130;
    public static final int FRAME_V_SOFTKEY = 137;
    public static final int FRAME_WHITE_BLACK_NUM0  = 74;           //黑色数字，包含0~10
    public static final int FRAME_WHITE_LINE        = 52;           //白色数字提行，包含一个空格和一个x
    public static final int FRAME_WHITE_NUM0        = 53;           //白色数字
    
    /**
     * In decimal these are 22, 186 and 169. ANIM ids 0 to 21 fill exactly 22 slots. The highest
     * FRAME id, 185, is one below 186. No constant here can be checked against NUM_MODULES.
     */
    public static final int NUM_ANIMS       = 0x16;
    public static final int NUM_FRAMES      = 0xba;
     public static final int NUM_MODULES     = 0xa9;
    
}
