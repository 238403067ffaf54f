import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

/**
 * The main panels (人物, 背包, 技能, 队友, 任务), the handbook and the job change.
 * - ui.sprite (id 4) frames the panels draw (MakeData.uiSprite calls uiFrames): 0 bag/skill cell,
 *   1 hotkey cursor, 11 handbook title mark, 12-17 label and top-bar metrics, 19 locked cell,
 *   digits of styles 0-5 (MainMenuPanel.drawNumber: first digit frames 20, 31, 42, 53, 64, 74;
 *   52 the "/" of drawLabeledValue), 90/91 stat up/down, 92 level mark, 93-95 HP/MP/EXP marks,
 *   96-98 gauge fills over 99, 104 hotkey slot, 109 equipped mark, 112-116 teammate marks,
 *   119/120 handbook marks, 145 title plate, 146 portrait back, 147/148 cursor, 152-155 stat
 *   marks, 156 value back; animations 6, 7, 10, 11 the blinking tab icons (two frames each).
 * - pitems.sprite (sprite.ini 350): item icons, animation = kind (0 weapon, 1 armour, 2 material,
 *   3 red potion, 4 blue potion, 5 quest, 6 other), top-left anchored 14x14.
 * - pskills.sprite (sprite.ini 351): skill icons, animations 0-3 (panels), 24-27 (HUD hotkeys).
 * - 352.png (item.ini c3 of the armour, a char-view image slot): the armour's look.
 * - panelBG.png: the panels' backdrop (MainMenuPanel), one dark colour.
 */
public class PanelData {
    static final int EQUIP = 0xFFC0C0C8, ARMOUR = 0xFF8090A0, MATERIAL = 0xFF9A6A3A;
    static final int POTION_HP = 0xFFE04040, POTION_MP = 0xFF4060E0, QUEST = 0xFFE0A020;
    static final int OTHER = 0xFF60C060, SKILL = 0xFFB050E0, SKILL2 = 0xFF40C0C0;
    static final int CELL = 0xFF34405A, LOCKED = 0xFF202020, UP = 0xFF40D040, DOWN = 0xFFD04040;
    static final int[] DIGIT = {0xFFFF8080, 0xFF80A0FF, 0xFF80FF80, 0xFFFFFFFF, 0xFFFFE080, 0xFFFFFFFF};

    public static void write() throws IOException {
        MakeData.write("pitems.sprite", iconSprite(EQUIP, ARMOUR, MATERIAL, POTION_HP, POTION_MP, QUEST, OTHER));
        MakeData.write("pskills.sprite", skillSprite(SKILL, SKILL2, 0xFFE08020, 0xFF40B040));
        BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < 64; i++) {
            img.setRGB(i % 8, i / 8, ARMOUR);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        MakeData.write("352.png", out.toByteArray());
        // panelBG.png: the backdrop MainMenuPanel opens with every panel, one dark solid colour.
        BufferedImage bg = new BufferedImage(640, 360, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = bg.createGraphics();
        g.setColor(new java.awt.Color(0x1C2230));
        g.fillRect(0, 0, 640, 360);
        g.dispose();
        out = new ByteArrayOutputStream();
        ImageIO.write(bg, "png", out);
        MakeData.write("panelBG.png", out.toByteArray());
    }

    /**
     * Cinematic command 81 (CommandSequence): teammate slot (0-3) to a state (1 = joined), for
     * FriendScreen. FieldData's town cinematics use it: 村长 (101) and 铁匠 (102) each bring one.
     */
    static byte[] teammate(int slot, int state) {
        return new byte[] {81, (byte) slot, (byte) state};
    }

    /** One 14x14 square a colour, each its own animation, drawn from the anchor down-right. */
    static byte[] iconSprite(int... colours) {
        MakeData.SpriteDef s = new MakeData.SpriteDef();
        for (int c : colours) {
            s.anim(s.frame(s.module(c, 14, 14), 0, 0), 10);
        }
        return s.bytes();
    }

    /**
     * Skill icons: animations 0-3 the 14x14 panel icons; the HUD's hotkey slots draw a skill
     * with animation + 24 (GameHud), so 24-27 are the same colours 16x16 (4-23 empty).
     */
    static byte[] skillSprite(int... colours) {
        MakeData.SpriteDef s = new MakeData.SpriteDef();
        for (int c : colours) {
            s.anim(s.frame(s.module(c, 14, 14), 0, 0), 10);
        }
        int none = s.frame();
        for (int a = colours.length; a < 24; a++) {
            s.anim(none, 10);
        }
        for (int c : colours) {
            s.anim(s.frame(s.module(c, 16, 16), 0, 0), 10);
        }
        return s.bytes();
    }

    static void uiFrames(MakeData.SpriteDef s) {
        s.set(0, s.module(CELL, 18, 18), 0, 0);
        s.set(1, s.module(MakeData.PRESSED, 16, 3), 0, 0);
        s.set(11, s.module(MakeData.CORNER, 12, 12), -6, -6);
        int label = s.module(MakeData.BORDER, 30, 14);
        s.set(12, label, 0, 0);
        s.set(13, label, 0, 0);
        s.set(14, label, 0, 0);
        int bar = s.module(MakeData.CURSOR, 8, 14);
        s.set(15, bar, 0, 0);
        s.set(16, bar, 0, 0);
        s.set(17, bar, 0, 0);
        s.set(19, s.module(LOCKED, 10, 14), 0, 0);
        // Seven-segment digits of solid bars: a horizontal bar 6x1 (rows 0, 4, 8), vertical 1x5.
        int[] first = {20, 31, 42, 53, 64, 74};
        String[] segs = {"abcdef", "bc", "abged", "abgcd", "fgbc", "afgcd", "afgedc", "abc", "abcdefg", "abcdfg"};
        for (int style = 0; style < 6; style++) {
            int h = s.module(DIGIT[style], 6, 1), v = s.module(DIGIT[style], 1, 5);
            for (int d = 0; d < 10; d++) {
                int[] parts = new int[segs[d].length() * 3];
                for (int k = 0; k < segs[d].length(); k++) {
                    int[] p = segment(segs[d].charAt(k), h, v);
                    System.arraycopy(p, 0, parts, 3 * k, 3);
                }
                s.set(first[style] + d, parts);
            }
        }
        s.set(52, s.module(MakeData.WHITE, 1, 9), 2, 0);
        s.set(90, s.module(UP, 6, 6), 0, 0);
        s.set(91, s.module(DOWN, 6, 6), 0, 0);
        s.set(92, s.module(MakeData.CORNER, 14, 9), 0, 0);
        s.set(93, s.module(MakeData.HP, 12, 6), 0, 0);
        s.set(94, s.module(MakeData.MP, 12, 6), 0, 0);
        s.set(95, s.module(MakeData.EXP, 12, 6), 0, 0);
        s.set(96, s.module(MakeData.HP, 100, 6), 0, 0);
        s.set(97, s.module(MakeData.MP, 100, 6), 0, 0);
        s.set(98, s.module(MakeData.EXP, 100, 6), 0, 0);
        s.set(99, s.module(LOCKED, 100, 6), 0, 0);
        s.set(104, s.module(MakeData.SLOT, 18, 18), 0, 0);
        s.set(109, s.module(UP, 5, 5), 13, 0);
        for (int i = 0; i < 5; i++) {
            s.set(112 + i, s.module(i == 4 ? LOCKED : MakeData.BUTTON, 18, 18), -9, -9);
        }
        s.set(119, s.module(MakeData.CORNER, 14, 14), 0, 0);
        s.set(120, s.module(UP, 6, 6), 0, 0);
        s.set(145, s.module(MakeData.TITLE, 80, 18), -40, -9);
        s.set(146, s.module(CELL, 60, 60), 0, 0);
        int top = s.module(MakeData.PRESSED, 18, 2), side = s.module(MakeData.PRESSED, 2, 18);
        s.set(147, top, 0, 0, top, 0, 16, side, 0, 0, side, 16, 0);
        s.set(148, top, 0, 0, top, 0, 16, side, 0, 0, side, 16, 0);
        for (int i = 0; i < 4; i++) {
            s.set(152 + i, s.module(DIGIT[i], 10, 10), 0, 0);
        }
        s.set(156, s.module(CELL, 40, 9), 0, 0);
        // Animations 0-15 showed frame 0 while it was empty: keep them empty; the tab icons of
        // the handbook blink between a lit and a dark square.
        int none = s.frame();
        int lit = s.frame(s.module(MakeData.PRESSED, 10, 10), -5, -5);
        int dark = s.frame(s.module(MakeData.SLOT, 10, 10), -5, -5);
        for (int a = 0; a < 16; a++) {
            boolean tab = a == 6 || a == 7 || a == 10 || a == 11;
            s.anims.set(a, tab ? new int[] {lit, 3, dark, 3} : new int[] {none, 10});
        }
    }

    /** Segment a-g of a 6x9 digit as (module, x, y). */
    static int[] segment(char c, int h, int v) {
        switch (c) {
            case 'a': return new int[] {h, 0, 0};
            case 'g': return new int[] {h, 0, 4};
            case 'd': return new int[] {h, 0, 8};
            case 'f': return new int[] {v, 0, 0};
            case 'b': return new int[] {v, 5, 0};
            case 'e': return new int[] {v, 0, 4};
            default: return new int[] {v, 5, 4};
        }
    }
}
