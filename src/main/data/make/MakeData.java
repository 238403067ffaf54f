import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the game's binary data files into src/main/resources/ (Java class-path resources) from
 * the readable definitions below and in the other files of this folder (one a part of the game,
 * each with a static write() that main calls). Run by hand from the project root, then commit the
 * outputs:
 *
 *     javac -encoding UTF-8 -d target/make src/main/data/make/*.java
 *     java -Dfile.encoding=UTF-8 -cp target/make MakeData
 *
 * Files (the reader of each in brackets):
 * - SQRT.ARRAY (GameEngine.loadIntTable/readArray): header 0x2A = int elements of four bytes with
 *   a 16-bit length, then 256 little-endian ints t[i] = floor(16 * sqrt(i)).
 * - damap_0.bin, damap_1.bin (WorldMapScreen.loadMap): made by FieldData.
 * - logo.sprite (GameScreen state BEG of Config.ini), title.sprite, ui.sprite, loading.sprite
 *   (sprite.ini ids 1, 4, 126; file = "/" + name + suffix 5): engine Sprite.load's BSprite format,
 *   solid-colour rectangle modules only (tag 254), one colour family per kind.
 * - 0-2.stage (LevelScriptHandler.runStageScript; LAYOUT of 0-2.ini + suffix 3): the title
 *   scene's stage script, one record 20 that opens the title menu.
 */
public class MakeData {
    static final Path OUT = Path.of("src/main/resources");

    // Colours (ARGB, opaque) by kind, so each kind of thing reads apart at a glance.
    static final int PANEL = 0xFF1C2841;      // menu and HUD panels: dark navy under white text
    static final int BORDER = 0xFF8FA8C8;     // panel edges: light steel
    static final int CORNER = 0xFFD4A437;     // panel corners: gold
    static final int CURSOR = 0xFF3E5F8A;     // menu cursor bar behind the selected row
    static final int BUTTON = 0xFF4A6FA5;     // control, normal state: blue
    static final int PRESSED = 0xFFF0C040;    // control, pressed state: yellow
    static final int PAD = 0xFF707880;        // touch pad idle: grey
    static final int PAD_LIT = 0xFF40C0F0;    // touch pad direction held: cyan
    static final int KNOB = 0xFFD0D8E0;       // touch pad knob: pale grey
    static final int HP = 0xFFD03030, MP = 0xFF3060D0, EXP = 0xFF40B040, GAUGE = 0xFFE08020;
    static final int SLOT = 0xFF5A6470;       // hotkey slot frame
    static final int TITLE = 0xFFA0282C;      // title plate: deep red
    static final int TITLE_TRIM = 0xFFE8B84A; // title plate trim: gold
    static final int PROMPT = 0xFFE0E0E0;     // "press a key" bar: light grey
    static final int EFFECT = 0xFFB050E0;     // effects: violet
    static final int VENDOR = 0xFFF08020;     // vendor logo: orange
    static final int WHITE = 0xFFFFFFFF;

    public static void main(String[] args) throws IOException {
        write("SQRT.ARRAY", sqrtTable());
        write("logo.sprite", logoSprite());
        write("title.sprite", titleSprite());
        write("ui.sprite", uiSprite());
        write("loading.sprite", loadingSprite());
        write("0-2.stage", titleStage());
        TitleData.write();
        FieldData.write();
        PanelData.write();
        BattleData.write();
        HelpData.write();
    }

    static byte[] sqrtTable() {
        LE out = new LE();
        out.u8(0x2A);
        out.u16(256);
        for (int i = 0; i < 256; i++) {
            out.s32((int) Math.floor(16 * Math.sqrt(i)));
        }
        return out.bytes();
    }

    /** Vendor logo for Config.ini's BEG state: animation 0, one frame, centred on its anchor. */
    static byte[] logoSprite() {
        SpriteDef s = new SpriteDef();
        int mark = s.module(VENDOR, 100, 100), bar = s.module(WHITE, 60, 16);
        int f = s.frame(mark, -50, -50, bar, -30, -8);
        s.anim(f, 20);
        return s.bytes();
    }

    /**
     * Title scene (MainGame.onRender, tutorial stage 0-2): animation 2 is the title plate, drawn
     * at (0, 0) so its modules stand at screen positions above the title menu; animation 1 is the
     * "press a key" bar at the bottom centre, blinking until a key is pressed.
     */
    static byte[] titleSprite() {
        SpriteDef s = new SpriteDef();
        int empty = s.frame();
        int prompt = s.frame(s.module(PROMPT, 160, 10), -80, -22);
        int plate = s.module(TITLE, 400, 64), trim = s.module(TITLE_TRIM, 400, 5);
        int title = s.frame(plate, 120, 24, trim, 120, 24, trim, 120, 83);
        s.anim(empty, 10);                    // 0
        s.anim(prompt, 5, empty, 5);          // 1
        s.anim(title, 10);                    // 2
        return s.bytes();
    }

    /**
     * Interface sprite (id 4): menu frame, menu cursor, touch pad, soft-key buttons, HUD metrics.
     * Frame ids are fixed by the code; ids no code draws yet stay empty.
     */
    static byte[] uiSprite() {
        SpriteDef s = new SpriteDef();
        int[] frames = new int[188];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = s.frame();
        }
        // DrawUtil.drawTileFrame: 2 fill tile, 3/4 left/right edge, 5/6 top/bottom edge (the
        // right and bottom ones are drawn at x + width / y + height, so they reach back inside),
        // 7-10 corners (top-left, top-right, bottom-left, bottom-right).
        s.set(2, s.module(PANEL, 16, 16), 0, 0);
        int vEdge = s.module(BORDER, 3, 16), hEdge = s.module(BORDER, 16, 3), corner = s.module(CORNER, 6, 6);
        s.set(3, vEdge, 0, 0);
        s.set(4, vEdge, -3, 0);
        s.set(5, hEdge, 0, 0);
        s.set(6, hEdge, 0, -3);
        s.set(7, corner, 0, 0);
        s.set(8, corner, -6, 0);
        s.set(9, corner, 0, -6);
        s.set(10, corner, -6, -6);
        // GameHud.initLayout measures these: 100 panel, 101-103 HP/MP/EXP bars, 105
        // gauge, 136 hotkey slot.
        s.set(100, s.module(PANEL, 320, 36), 0, 0);
        s.set(101, s.module(HP, 90, 8), 0, 0);
        s.set(102, s.module(MP, 90, 8), 0, 0);
        s.set(103, s.module(EXP, 90, 8), 0, 0);
        s.set(105, s.module(GAUGE, 100, 6), 0, 0);
        s.set(136, s.module(SLOT, 36, 36), 0, 0);
        // DirectionPad.draw, centred on the pad origin: 129 idle cross, 130-133 the cross with the
        // up/down/left/right arm lit, 134/135 centre key pressed/idle, 157 knob.
        int across = s.module(PAD, 90, 30), down = s.module(PAD, 30, 90);
        int armV = s.module(PAD_LIT, 30, 30), armH = armV;
        s.set(129, across, -45, -15, down, -15, -45);
        s.set(130, across, -45, -15, down, -15, -45, armV, -15, -45);
        s.set(131, across, -45, -15, down, -15, -45, armV, -15, 15);
        s.set(132, across, -45, -15, down, -15, -45, armH, -45, -15);
        s.set(133, across, -45, -15, down, -15, -45, armH, 15, -15);
        s.set(134, s.module(PRESSED, 24, 24), -12, -12);
        s.set(135, s.module(BUTTON, 24, 24), -12, -12);
        s.set(157, s.module(KNOB, 30, 30), -15, -15);
        // MenuScreen.draw: the bar behind the selected row, centred on the row.
        s.set(158, s.module(CURSOR, 160, 26), -80, -13);
        // DirectionPad.drawSideButton / drawUseButton, centred: pairs of normal and pressed state
        // (161/162, 163/164, 165/166, 167/168, 169/170, 184/185, 186/187); the inner mark's
        // colour tells the buttons apart.
        int normal = s.module(BUTTON, 60, 30), pressed = s.module(PRESSED, 60, 30);
        int[][] marks = {{161, 0xFFF08020}, {163, 0xFFD03030}, {165, 0xFF40B040}, {167, WHITE},
            {169, 0xFF40C0F0}, {184, 0xFFB050E0}, {186, 0xFF202020}};
        for (int[] mark : marks) {
            int inner = s.module(mark[1], 20, 10);
            s.set(mark[0], normal, -30, -15, inner, -10, -5);
            s.set(mark[0] + 1, pressed, -30, -15, inner, -10, -5);
        }
        // Animations 0-17: 16 and 17 are the menu button states (MenuScreen iconButton); the
        // others show nothing yet.
        for (int a = 0; a < 18; a++) {
            s.anim(a >= 16 ? 158 : 0, 10);
        }
        PanelData.uiFrames(s);
        HelpData.uiFrames(s);
        return s.bytes();
    }

    /** Loading/effect sprite (id 126): animation 0 still, animation 1 a stepping square. */
    static byte[] loadingSprite() {
        SpriteDef s = new SpriteDef();
        int dot = s.module(EFFECT, 12, 12);
        int f0 = s.frame(dot, -18, -6), f1 = s.frame(dot, -6, -6), f2 = s.frame(dot, 6, -6);
        s.anim(f1, 10);
        s.anim(f0, 2, f1, 2, f2, 2);
        return s.bytes();
    }

    /**
     * Record 20 (obj.ini size 18): mode 0 (stays open at its top level), two unused bytes, menu id
     * 1 (MenuScreen swaps in 230 while the full version is unpaid), three unused icon slots
     * (sprite -1, animation -1, x %, y %).
     */
    static byte[] titleStage() {
        LE out = new LE();
        out.u8(20);
        out.u8(0);
        out.u8(0);
        out.u8(0);
        out.u16(1);
        for (int i = 0; i < 3; i++) {
            out.u8(-1);
            out.u8(-1);
            out.u8(0);
            out.u8(0);
        }
        return out.bytes();
    }

    static void write(String name, byte[] data) throws IOException {
        Files.createDirectories(OUT);
        Files.write(OUT.resolve(name), data);
        System.out.println(name + ": " + data.length + " bytes");
    }

    /** Little-endian writer. */
    static final class LE {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        void u8(int v) {
            out.write(v & 0xff);
        }

        void u16(int v) {
            u8(v);
            u8(v >> 8);
        }

        void s32(int v) {
            u16(v);
            u16(v >> 16);
        }

        byte[] bytes() {
            return out.toByteArray();
        }
    }

    /**
     * A BSprite of solid rectangles. Flags 0x10 (16-bit module sizes), 0x400 (16-bit frame module
     * offsets), 0x1000 (no per-frame block), 0x40000 (16-bit animation frame offsets), 0x100000
     * and 0x200000 (16-bit frame module and animation frame ids). Layout after the version (1503)
     * and flags: modules (tag 254, colour, w, h), frame modules (id, x, y, flags), frames (module
     * count, first frame module), animation frames (frame, time in 100 ms, x, y, flags),
     * animations (frame count, first animation frame).
     */
    static final class SpriteDef {
        static final int FLAGS = 0x10 | 0x400 | 0x1000 | 0x40000 | 0x100000 | 0x200000;
        final List<int[]> modules = new ArrayList<>();
        final List<int[][]> frames = new ArrayList<>();
        final List<int[]> anims = new ArrayList<>();

        int module(int argb, int w, int h) {
            modules.add(new int[] {argb, w, h});
            return modules.size() - 1;
        }

        /** Parts as (module, x, y) triples. */
        int frame(int... parts) {
            frames.add(triples(parts));
            return frames.size() - 1;
        }

        void set(int frame, int... parts) {
            frames.set(frame, triples(parts));
        }

        /** Frames as (frame, time) pairs. */
        void anim(int... frameTimes) {
            anims.add(frameTimes);
        }

        static int[][] triples(int[] parts) {
            int[][] t = new int[parts.length / 3][];
            for (int i = 0; i < t.length; i++) {
                t[i] = new int[] {parts[3 * i], parts[3 * i + 1], parts[3 * i + 2]};
            }
            return t;
        }

        byte[] bytes() {
            LE out = new LE();
            out.u16(1503);
            out.s32(FLAGS);
            out.u16(modules.size());
            for (int[] m : modules) {
                out.u8(254);
                out.s32(m[0]);
                out.u16(m[1]);
                out.u16(m[2]);
            }
            int parts = 0;
            for (int[][] f : frames) {
                parts += f.length;
            }
            out.u16(parts);
            for (int[][] f : frames) {
                for (int[] p : f) {
                    out.u16(p[0]);
                    out.u16(p[1]);
                    out.u16(p[2]);
                    out.u8(0);
                }
            }
            out.u16(frames.size());
            int first = 0;
            for (int[][] f : frames) {
                out.u16(f.length);
                out.u16(first);
                first += f.length;
            }
            int aframes = 0;
            for (int[] a : anims) {
                aframes += a.length / 2;
            }
            out.u16(aframes);
            for (int[] a : anims) {
                for (int i = 0; i < a.length; i += 2) {
                    out.u16(a[i]);
                    out.u8(a[i + 1]);
                    out.u16(0);
                    out.u16(0);
                    out.u8(0);
                }
            }
            out.u16(anims.size());
            first = 0;
            for (int[] a : anims) {
                out.u16(a.length / 2);
                out.u16(first);
                first += a.length / 2;
            }
            return out.bytes();
        }
    }
}
