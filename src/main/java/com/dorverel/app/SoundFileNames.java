/*
 * Table of the game's 31 sound file names, in which each name's two-digit prefix equals its array
 * index, so a sound number can be used directly to look up its name.
 */
package com.dorverel.app;

interface SoundFileNames {
    /**
     * The field is implicitly public, static and final, but only the array reference is fixed; its
     * elements can still be reassigned.
     */
    public static final String[] soundFiles = new String[]{
        "00_menu.ogg",
        "01_mc_dead.ogg",
        "02_enemy_dead.ogg",
        "03_mc_hurt.ogg",
        "04_enemy_hurt_normal.ogg",
        "05_enemy_hurt_skill.ogg",
        "06_cast.ogg",
        "07_cri.ogg",
        "08_getItem.ogg",
        "09_levelup.ogg",
        "10_rush.ogg",
        "11_normalAtk1.ogg",
        "12_normalAtk2.ogg",
        "13_normalAtk5.ogg",
        "14_skill_chongji.ogg",
        "15_skill_liedi.ogg",
        "16_skill_shunyu.ogg",
        "17_skill_xuanfeng.ogg",
        "18_skill_bingqiu.ogg",
        "19_skill_huoqiu.ogg",
        "20_skill_leidian.ogg",
        "21_skill_bingyu.ogg",
        "22_skill_allfire.ogg",
        "23_skill_fenshen.ogg",
        "24_skill_yishan.ogg",
        "25_skill_duiyou1.ogg",
        "26_skill_duiyou2.ogg",
        "27_skill_duiyou3.ogg",
        "28_skill_duiyou4.ogg",
        "29_Itemselect.ogg",
        "30_TaskComplete.ogg",
    };
}
