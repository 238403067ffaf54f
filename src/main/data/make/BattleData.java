import java.io.IOException;

/**
 * The battle's binary files. Called from MakeData.main.
 *
 * - enemy1.sprite, enemy2.sprite, boss.sprite (sprite.ini ids 300-302; char_view.ini views 300-302;
 *   enemy.ini c1): a red, an orange and a big dark-red body with a black eye bar, anchored at the
 *   feet. Animations 0-99 all show it (Enemy plays action ids by number).
 * - enemyfx.sprite (sprite.ini 303; skill.ini 201 c1): the enemies' attack, a pink bar, 100 animations
 *   (attackSprite: its bounds are the hit box).
 * - digits.sprite (sprite.ini 305; effect.ini 27 digit mode): frames 0-9 the damage digits.
 * - herofx.sprite (sprite.ini 304; skill.ini c1 of the hero's skills): a cyan bar, 100 animations
 *   (SkillObject plays action c2.. + facing; the loading sprite 126 had two).
 * - dropfx.sprite (sprite.ini 120, fixed by Item.create): the ring shown under a dropped item,
 *   animation 0.
 * - The enemies of the field (21,2): fieldEnemies() writes their stage records (type 4), called
 *   from FieldData.fieldStage.
 */
public class BattleData {
    static final int ENEMY1 = 0xFFE03030;   // enemy 1: red
    static final int ENEMY2 = 0xFFF08030;   // enemy 2: orange
    static final int BOSS = 0xFF901020;     // boss: dark red
    static final int EYES = 0xFF101010;
    static final int FX = 0xFFFF60C0;       // enemy attack (skill 201): pink
    static final int HERO_FX = 0xFF60F0FF;  // hero skills (skill.ini 1-21, 102-110): cyan

    public static void write() throws IOException {
        MakeData.write("enemy1.sprite", enemySprite(ENEMY1, 28, 28));
        MakeData.write("enemy2.sprite", enemySprite(ENEMY2, 24, 40));
        MakeData.write("boss.sprite", enemySprite(BOSS, 56, 64));
        MakeData.write("enemyfx.sprite", attackSprite(FX));
        MakeData.write("herofx.sprite", attackSprite(HERO_FX));
        MakeData.write("digits.sprite", digitSprite());
        MakeData.write("dropfx.sprite", dropSprite());
    }

    static byte[] enemySprite(int colour, int w, int h) {
        MakeData.SpriteDef s = new MakeData.SpriteDef();
        int body = s.module(colour, w, h), eyes = s.module(EYES, w - 8, 4);
        int f = s.frame(body, -w / 2, -h, eyes, -w / 2 + 4, -h + 6);
        for (int a = 0; a < 100; a++) {
            s.anim(f, 10);
        }
        return s.bytes();
    }

    /**
     * An attack: a bar in front of the caster plus two 1-pixel corner dots. SkillObject's hit box is
     * the frame's bounds read as (x0, y0, x1, y1) but used as (x, y, w, h) (BattleUnit.handleAction),
     * so dots at (-40,-80) and (79,119) make the box caster x +-40, y -80..+40 px. A body is read the same
     * way: the line at its top (feet y - height), so the box reaches 80 px up for the 64 px boss.
     */
    static byte[] attackSprite(int colour) {
        MakeData.SpriteDef s = new MakeData.SpriteDef();
        int bar = s.module(colour, 40, 10), dot = s.module(colour, 1, 1);
        int f = s.frame(bar, -20, -30, dot, -40, -80, dot, 79, 119);
        for (int a = 0; a < 100; a++) {
            s.anim(f, 10);
        }
        return s.bytes();
    }

    /** Damage digits (effect.ini 27, digit mode): frame d = a white cell with a dark bar d+1 px high; anim 0 = frame 0. */
    static byte[] digitSprite() {
        MakeData.SpriteDef s = new MakeData.SpriteDef();
        int cell = s.module(0xFFFFFFFF, 12, 16);
        for (int d = 0; d < 10; d++) {
            s.frame(cell, 0, -16, s.module(0xFF202020, 4, d + 1), 4, -15 + 14 - d);
        }
        s.anim(0, 10);
        return s.bytes();
    }

    /** The drop mark under an item on the ground (Item.create plays animation 0): a yellow bar. */
    static byte[] dropSprite() {
        MakeData.SpriteDef s = new MakeData.SpriteDef();
        s.anim(s.frame(s.module(0xFFFFE040, 20, 4), -10, 2), 10);
        return s.bytes();
    }

    /** Record 4 (obj.ini size 9): layer id u16, x s16, y s16, enemy id u16 (enemy.ini). */
    static void enemy(MakeData.LE out, int layer, int x, int y, int id) {
        out.u8(4);
        out.u16(layer);
        out.u16(x);
        out.u16(y);
        out.u16(id);
    }

    /** The enemies of the field (21,2): three of enemy 1 (task 4 kills three), two of enemy 2 and the boss (enemy 3). */
    static void fieldEnemies(MakeData.LE out) {
        enemy(out, 60, 300, 240, 1);
        enemy(out, 61, 520, 160, 1);
        enemy(out, 65, 260, 330, 1);
        enemy(out, 62, 560, 320, 2);
        enemy(out, 63, 760, 240, 2);
        enemy(out, 64, 1100, 240, 3);
    }
}
