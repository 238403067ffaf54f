/*
 * Lists the sound effects: each int constant is an index into SOUND_CFG, whose entry at that index
 * names the matching .ogg file, e.g. s_09_levelup = 9 picks "09_levelup.ogg".
 */
package com.dorverel.app;

/**
 * 音效 列表
 */
interface ISoundList{
		//Sound
		int s_00_menu = 0;	
		/**
		 * Each id must equal the position of its file in SOUND_CFG; the two-digit file prefix
		 * repeats that number.
		 */
		int s_01_mc_dead = 1;
		int s_02_enemy_dead = 2;
		int s_03_mc_hurt = 3;
		int s_04_enemy_hurt_normal = 4;
		int s_05_enemy_hurt_skill = 5;
		int s_06_cast = 6;
		int s_07_cri= 7;
		int s_08_getItem= 8;
		int s_09_levelup = 9;
		
		int s_10_rush = 10;		
		int s_11_normalAtk1 = 11;
		int s_12_normalAtk2 = 12;
		int s_13_normalAtk5 = 13;
		int s_14_skill_chongji = 14;
		int s_15_skill_liedi = 15;
		int s_16_skill_shunyu = 16;
		int s_17_skill_xuanfeng = 17;
		int s_18_skill_bingqiu = 18;
		int s_19_skill_huoqiu = 19;
		int s_20_skill_leidian = 20;
		int s_21_skill_bingyu = 21;
		int s_22_skill_allfire = 22;
		int s_23_skill_fenshen = 23;	
		int s_24_skill_yishan = 24;	
 		int s_25_skill_duiyou1 = 25;
 		int s_26_skill_duiyou2 = 26;
 		int s_27_skill_duiyou3 = 27;
 		int s_28_skill_duiyou4 = 28;
 		
 		int s_29_Itemselect = 29;
		int s_30_TaskComplete = 30;	

		//cfg 
		String [] SOUND_CFG = {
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
		/**
		 * Equals the number of ids 0 to 30 and the length of SOUND_CFG; adding a sound needs a new
		 * id, a file name at the same index and a higher COUNT.
		 */
		int COUNT = 31;
		
		/**
		 * Negative values lie outside every SOUND_CFG index, so they cannot be mistaken for a real
		 * sound.
		 */
		int s_stopSound = -99;
		int s_invalidSound = -1;
}
