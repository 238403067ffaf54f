import java.io.IOException;

/**
 * The title flow's binary files: the heroes, the character select, hint marks, items
 * and the 31 sounds. Called from MakeData.main.
 *
 * - hero.sprite, hero2.sprite (sprite.ini ids 200/201; char_view.ini views 1/2 and mc_data c10): the hero, a green body
 *   with a pale head, anchored at the feet. Animations 0-63 all show it (the code picks actions by
 *   number: mc_data c9/c11, walking and fighting actions), so any action id below 64 is valid.
 * - items.sprite (sprite.ini id 202; item.ini c1): a shape per item kind.
 * - hint.sprite (sprite.ini id 117): marks; animation 25 TalkBox's blinking "more" mark.
 * - charsel.sprite (sprite.ini id 20): CharSelectScreen's panel. Frame 0 the banner above the
 *   heroes, frame 1 the description box beside the selected hero, frame 2 the pedestal under a hero
 *   in the intro.
 * - The first field's stage files (21-1.stage, layers, cinematics) moved to FieldData.java.
 * - 00_menu.ogg ... 30_TaskComplete.ogg (SoundFileNames): plain 8-bit mono PCM WAV tones (Android's
 *   MediaPlayer recognises the content, whatever the name's extension); 00 the title music (1 s,
 *   looped by the game), the others 0.15 s clicks at distinct pitches.
 */
public class TitleData {
    static final int HERO = 0xFF30B050;      // hero body: green
    static final int HERO2 = 0xFF2090E0;     // second hero's body: blue
    static final int ITEM = 0xFFF0D020;      // items: yellow
    static final int HERO_HEAD = 0xFFF0D0A0; // hero head: pale

    static final String[] SOUNDS = {"00_menu", "01_mc_dead", "02_enemy_dead", "03_mc_hurt",
        "04_enemy_hurt_normal", "05_enemy_hurt_skill", "06_cast", "07_cri", "08_getItem", "09_levelup",
        "10_rush", "11_normalAtk1", "12_normalAtk2", "13_normalAtk5", "14_skill_chongji",
        "15_skill_liedi", "16_skill_shunyu", "17_skill_xuanfeng", "18_skill_bingqiu", "19_skill_huoqiu",
        "20_skill_leidian", "21_skill_bingyu", "22_skill_allfire", "23_skill_fenshen", "24_skill_yishan",
        "25_skill_duiyou1", "26_skill_duiyou2", "27_skill_duiyou3", "28_skill_duiyou4", "29_Itemselect",
        "30_TaskComplete"};

    public static void write() throws IOException {
        MakeData.write("hero.sprite", heroSprite(HERO));
        MakeData.write("hero2.sprite", heroSprite(HERO2));
        MakeData.write("items.sprite", itemSprite());
        MakeData.write("charsel.sprite", charSelectSprite());
        MakeData.write("hint.sprite", hintSprite());
        for (int i = 0; i < SOUNDS.length; i++) {
            MakeData.write(SOUNDS[i] + ".ogg", tone(i == 0 ? 1000 : 150, 330 + 40 * i));
        }
    }

    static byte[] heroSprite(int colour) {
        MakeData.SpriteDef s = new MakeData.SpriteDef();
        int body = s.module(colour, 24, 36), head = s.module(HERO_HEAD, 16, 14);
        int f = s.frame(body, -12, -36, head, -8, -50);
        // HeroPlayer.onFrameChange plays action ids up to 69 past a facing offset of up to 3.
        for (int a = 0; a < 100; a++) {
            s.anim(f, 10);
        }
        return s.bytes();
    }

    /** Items (id 202): animations 0-2 a red potion, a blue potion, a yellow scroll. */
    static byte[] itemSprite() {
        MakeData.SpriteDef s = new MakeData.SpriteDef();
        s.anim(s.frame(s.module(0xFFE04040, 12, 14), -6, -14), 10);
        s.anim(s.frame(s.module(0xFF4060E0, 12, 14), -6, -14), 10);
        s.anim(s.frame(s.module(ITEM, 16, 10), -8, -10), 10);
        return s.bytes();
    }

    /**
     * Hints (id 117): TalkBox's "more text" mark is animation 25, a blinking white block; the
     * others show a small yellow block. Task marks (FieldData's NPCs): frames 18 grey
     * (task running), 19 green (can hand in), 20 yellow (can take) are the HUD map's dots
     * (GameHud); animations 19 yellow "!" (can take), 20 green "!" (hand in), 21 grey "!" (running)
     * stand over an NPC's head (NpcSprite).
     */
    static byte[] hintSprite() {
        MakeData.SpriteDef s = new MakeData.SpriteDef();
        int mark = s.frame(s.module(ITEM, 8, 8), -4, -8);
        int white = s.frame(s.module(MakeData.WHITE, 8, 6), -4, -6), none = s.frame();
        while (s.frames.size() < 18) {
            s.frame();
        }
        int[] colours = {0xFFA0A0A0, 0xFF40E040, 0xFFF0E020};  // frames 18, 19, 20
        int[] marks = new int[3];
        for (int i = 0; i < 3; i++) {
            s.frame(s.module(colours[i], 5, 5), -2, -2);
        }
        for (int i = 0; i < 3; i++) {
            marks[i] = s.frame(s.module(colours[i], 6, 16), -3, -24, s.module(colours[i], 6, 5), -3, -5);
        }
        for (int a = 0; a < 32; a++) {
            if (a == 25) {
                s.anim(white, 4, none, 4);
            } else if (a >= 19 && a <= 21) {
                s.anim(marks[a == 19 ? 2 : a == 20 ? 1 : 0], 10);
            } else {
                s.anim(mark, 10);
            }
        }
        return s.bytes();
    }

    static byte[] charSelectSprite() {
        MakeData.SpriteDef s = new MakeData.SpriteDef();
        int banner = s.module(MakeData.PANEL, 240, 24), trim = s.module(MakeData.CORNER, 240, 3);
        int box = s.module(MakeData.PANEL, 100, 130), edge = s.module(MakeData.BORDER, 100, 3);
        int stand = s.module(MakeData.SLOT, 60, 10);
        s.frame(banner, -120, -12, trim, -120, 9);               // 0 banner
        s.frame(box, -50, -65, edge, -50, -65, edge, -50, 62);    // 1 description box
        s.frame(stand, -30, 0);                                  // 2 pedestal
        s.anim(0, 10);
        return s.bytes();
    }

    /** 8 kHz, 8-bit unsigned, mono PCM WAV: a square wave of the given pitch. */
    static byte[] tone(int millis, int hz) {
        int rate = 8000, n = rate * millis / 1000;
        MakeData.LE out = new MakeData.LE();
        for (char c : "RIFF".toCharArray()) out.u8(c);
        out.s32(36 + n);
        for (char c : "WAVEfmt ".toCharArray()) out.u8(c);
        out.s32(16);
        out.u16(1);
        out.u16(1);
        out.s32(rate);
        out.s32(rate);
        out.u16(1);
        out.u16(8);
        for (char c : "data".toCharArray()) out.u8(c);
        out.s32(n);
        for (int i = 0; i < n; i++) {
            out.u8((i * hz * 2 / rate) % 2 == 0 ? 160 : 96);
        }
        return out.bytes();
    }
}
