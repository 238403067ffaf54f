import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The field's binary files: the town (chapter 21, stage 1) and the field (21, 2), their
 * layer files, stage scripts and cinematics, the NPC, tile and hint sprites and the area/world
 * maps. Called from MakeData.main. Tables that go with them: 21-1.ini, 21-2.ini, txt21.ini,
 * talker.ini, cmd.ini, task.ini, menu.ini rows 80 and 299, sprite.ini 250-251 (task marks: TitleData's hint sprite 117), obj.ini 2
 * and 5, suffix.ini 0-2.
 *
 * Layers (21-N.ini: non-tiled mode, LC0 drawn with tile sprite 250, LC1 the active layer that only
 * fills MainGame's collision map): "/21-Ng" + suffix 0 holds u16 width, u16 height in 32-pixel
 * tiles; "/21-Ng" + suffix 1 one tile byte per cell (the frame of sprite 250: 0 grass, 1 wall,
 * 2 path, 3 plaza, 4 portal pad, 5 roof); "/21-Nc" + suffix 1 the collision cells (255 blocks,
 * 0 walkable; MainGame.fillCollisionMap turns 255 into a solid cell).
 *
 * Town layout (30 x 15 tiles, 960 x 480): walls round the edge; a shop front (roof rows 2-3,
 * x 2-16) with the shop, sell, warehouse and synthesis NPCs and the chief before it (y 160); the
 * path across rows 7-8 with the hero's start (400, 260); a wall at x tile 17, rows 4-9 (pixels
 * 544-575, y 128-319) that blocks the path, so one goes round it through rows 10-13; villager,
 * elder, blacksmith, herbalist, guard and the gem seller along y 400, the guide (help) at (256, 336); the portal to (21, 2) at the
 * east end (912, 256); north of it the hidden 神秘商人 (864, 128; shops 6-8 west of him at x 800/720/640), shown by the herbalist's talk.
 * Field layout (40 x 15 tiles, 1280 x 480): walls round the edge and three rock blocks; the
 * return portal at the west end (48, 240); the hero arrives at (120, 240).
 */
public class FieldData {
    static final int GRASS = 0xFF2E5A2E, WALL = 0xFF5A5A64, WALL_TOP = 0xFF8C8C96, PATH = 0xFF7A6A48;
    static final int PLAZA = 0xFF8A8070, PORTAL = 0xFF9040D0, ROOF = 0xFF8A3A2A, FIELD = 0xFF3E6A30;
    static final int NPC_HEAD = 0xFFF0D0A0;

    // NPC sprite (id 251) animations: one body colour per kind of NPC.
    static final int A_SHOP = 0, A_SELL = 1, A_STORE = 2, A_SYNTH = 3, A_TALK = 4, A_TASK = 5,
        A_PORTAL = 6, A_ONCE = 7, A_PAY = 8, A_HIDDEN = 9;
    static final int[] NPC_COLOURS = {0xFFF08020, 0xFFC89030, 0xFF8A5A30, 0xFFB050E0, 0xFF40C0F0,
        0xFFF0F0F0, 0, 0xFFF080B0, 0xFF30D0A0, 0xFFE8D020};

    public static void write() throws IOException {
        MakeData.write("fieldtiles.sprite", tileSprite());
        MakeData.write("npc.sprite", npcSprite());
        MakeData.write("damap_0.bin", worldMap());
        MakeData.write("damap_1.bin", areaMap());

        int[][] town = townTiles();
        layerFiles("21-1", town);
        MakeData.write("21-1.stage", townStage());
        MakeData.write("21-1h.stage", heroRecord(400, 260));
        MakeData.write("21-1.cine", townCinematics());

        int[][] field = fieldTiles();
        layerFiles("21-2", field);
        MakeData.write("21-2.stage", fieldStage());
        MakeData.write("21-2.cine", fieldCinematics());
    }

    // ---------------------------------------------------------------- sprites

    /** Sprite 250: frames 0-5 are 32x32 tiles (0 grass, 1 wall, 2 path, 3 plaza, 4 portal, 5 roof). */
    static byte[] tileSprite() {
        MakeData.SpriteDef s = new MakeData.SpriteDef();
        s.frame(s.module(GRASS, 32, 32), 0, 0);
        s.frame(s.module(WALL, 32, 32), 0, 0, s.module(WALL_TOP, 32, 4), 0, 0);
        s.frame(s.module(PATH, 32, 32), 0, 0);
        s.frame(s.module(PLAZA, 32, 32), 0, 0);
        s.frame(s.module(PORTAL, 32, 32), 0, 0);
        s.frame(s.module(ROOF, 32, 32), 0, 0);
        s.frame(s.module(FIELD, 32, 32), 0, 0);
        s.anim(0, 10);
        return s.bytes();
    }

    /**
     * Sprite 251: NPCs anchored at the feet like the hero; animation = the record's direction byte,
     * one body colour per kind (orange shop, ochre sell, brown warehouse, violet synthesis, cyan
     * talk, white task, pink one-time talk, teal pay point). Animation 6 is the portal: a flat
     * violet ring.
     */
    static byte[] npcSprite() {
        MakeData.SpriteDef s = new MakeData.SpriteDef();
        int head = s.module(NPC_HEAD, 16, 14);
        for (int a = 0; a < NPC_COLOURS.length; a++) {
            if (a == A_PORTAL) {
                int ring = s.module(PORTAL, 56, 8), side = s.module(PORTAL, 8, 40), glow = s.module(0xFFE0C0FF, 40, 32);
                s.anim(s.frame(glow, -20, -36, ring, -28, -44, ring, -28, -4, side, -28, -44, side, 20, -44), 10);
            } else {
                int body = s.module(NPC_COLOURS[a], 24, 34);
                s.anim(s.frame(body, -12, -34, head, -8, -48), 10);
            }
        }
        return s.bytes();
    }

    // ---------------------------------------------------------------- maps

    static int[][] townTiles() {
        int w = 30, h = 15;
        int[][] t = new int[h][w];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int v = 0;
                if (y == 7 || y == 8) v = 2;
                if (y >= 4 && y <= 5 && x >= 2 && x <= 16) v = 3;
                if ((y == 2 || y == 3) && x >= 2 && x <= 16) v = 5;
                if (x == 17 && y >= 4 && y <= 9) v = 1;
                if ((x == 27 || x == 28) && (y == 7 || y == 8)) v = 4;
                if (x == 0 || y == 0 || x == w - 1 || y == h - 1) v = 1;
                t[y][x] = v;
            }
        }
        return t;
    }

    static int[][] fieldTiles() {
        int w = 40, h = 15;
        int[][] t = new int[h][w];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int v = 6;
                if ((x == 1 || x == 2) && (y == 7 || y == 8)) v = 4;
                if (x >= 10 && x <= 12 && y >= 3 && y <= 5) v = 1;
                if (x >= 20 && x <= 21 && y >= 9 && y <= 12) v = 1;
                if (x >= 30 && x <= 33 && y >= 4 && y <= 5) v = 1;
                if (x == 0 || y == 0 || x == w - 1 || y == h - 1) v = 1;
                t[y][x] = v;
            }
        }
        return t;
    }

    /** Header (suffix 0), drawn tiles (g + suffix 1), collision cells (c + suffix 1). */
    static void layerFiles(String base, int[][] tiles) throws IOException {
        int h = tiles.length, w = tiles[0].length;
        MakeData.LE head = new MakeData.LE();
        head.u16(w);
        head.u16(h);
        MakeData.write(base + "g.layer", head.bytes());
        byte[] drawn = new byte[w * h], solid = new byte[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                drawn[y * w + x] = (byte) tiles[y][x];
                solid[y * w + x] = (byte) (tiles[y][x] == 1 || tiles[y][x] == 5 ? 255 : 0);
            }
        }
        MakeData.write(base + "g.tiles", drawn);
        MakeData.write(base + "c.tiles", solid);
    }

    // ---------------------------------------------------------------- stage scripts

    /** Record 3 (obj.ini size 9): layer id u16, x s16, y s16, one unused byte, action u8. */
    static byte[] heroRecord(int x, int y) {
        MakeData.LE out = new MakeData.LE();
        heroRecord(out, x, y);
        return out.bytes();
    }

    static void heroRecord(MakeData.LE out, int x, int y) {
        out.u8(3);
        out.u16(1);
        out.u16(x);
        out.u16(y);
        out.u8(0);
        out.u8(0);
    }

    /**
     * Record 5, an NPC (obj.ini size 45; NpcSprite.fromStream): layer id, x, y, view -1, sprite
     * 251, action (the kind's colour), trigger box (dx, dy, w, h), trigger mode (0 the OK key in
     * the box, 1 contact), type (0 pay point, 1 popup menu 80, 2 synthesis, 3 portal, 5 nothing,
     * 6 one-time talk), service id (shop/recipe id), target chapter, stage, x, y, direction,
     * dialog text, NPC id (tasks), linked task, its state, status flag, two pay-point text ids,
     * name text, talker.
     */
    static void npc(MakeData.LE out, int layer, int x, int y, int action, int contact, int type, int service,
            int chapter, int stage, int tx, int ty, int text, int npcId, int payA, int payB, int name, int talker) {
        npc(out, layer, x, y, action, contact, type, service, chapter, stage, tx, ty, text, npcId, payA, payB, name, talker, 0);
    }

    /** As above with a status flag (bs[16], set on the sprite as it is read: 4 = hidden until cinematic op 50). */
    static void npc(MakeData.LE out, int layer, int x, int y, int action, int contact, int type, int service,
            int chapter, int stage, int tx, int ty, int text, int npcId, int payA, int payB, int name, int talker,
            int status) {
        boolean portal = type == 3;
        out.u8(5);
        out.u16(layer);
        out.u16(x);
        out.u16(y);
        out.u16(-1);
        out.u16(251);
        out.u8(action);
        out.u16(portal ? -24 : -32);
        out.u16(portal ? -40 : -24);
        out.u16(portal ? 48 : 64);
        out.u16(portal ? 56 : 64);
        out.u8(contact);
        out.u8(type);
        out.u8(service);
        out.u8(chapter);
        out.u8(stage);
        out.u16(tx);
        out.u16(ty);
        out.u8(0);
        out.u16(text);
        out.u16(npcId);
        out.u16(-1);
        out.u8(0);
        out.u8(status);
        out.u16(payA);
        out.u16(payB);
        out.u16(name);
        out.u8(talker);
    }

    static byte[] townStage() {
        MakeData.LE out = new MakeData.LE();
        heroRecord(out, 400, 260);
        //        layer x    y    action   mode type svc ch st  tx   ty  text npc payA payB name talker
        npc(out, 10, 96, 160, A_SHOP, 0, 1, 1, 0, 0, 0, 0, 0, 20, -1, -1, 200, 0);   // 杂货商: menu 80, VND1
        npc(out, 11, 192, 160, A_SELL, 0, 1, 2, 0, 0, 0, 0, 0, 21, -1, -1, 201, 0);  // 收购商: menu 80, VND2
        npc(out, 12, 288, 160, A_STORE, 0, 5, 0, 0, 0, 0, 0, 210, 22, -1, -1, 202, 0); // 仓库管理员: talk (warehouse is cmd 155, menu 299)
        npc(out, 13, 384, 160, A_SYNTH, 0, 2, 1, 0, 0, 0, 0, 0, 23, -1, -1, 203, 0); // 合成师: SynthesisScreen, trans1
        npc(out, 14, 480, 160, A_TASK, 0, 5, 0, 0, 0, 0, 0, 0, 30, -1, -1, 206, 0);  // 村长: task 1
        npc(out, 15, 96, 400, A_TALK, 0, 5, 0, 0, 0, 0, 0, 220, 24, -1, -1, 204, 0); // 村民: talk every time
        npc(out, 16, 224, 400, A_ONCE, 0, 6, 0, 0, 0, 0, 0, 221, 25, -1, -1, 205, 0); // 老人: one-time talk
        npc(out, 17, 352, 400, A_TASK, 0, 5, 0, 0, 0, 0, 0, 0, 31, -1, -1, 207, 0);  // 铁匠: tasks 1 (hand in), 2
        npc(out, 18, 480, 400, A_TASK, 0, 5, 0, 0, 0, 0, 0, 0, 32, -1, -1, 208, 0);  // 药农: task 3
        npc(out, 19, 608, 400, A_TASK, 0, 5, 0, 0, 0, 0, 0, 0, 33, -1, -1, 209, 0);  // 守卫: task 4 (kill)
        npc(out, 20, 736, 400, A_PAY, 0, 0, 0, 0, 0, 0, 0, 0, 26, 230, 231, 212, 1); // 宝石商: pay point NPC (type 0)
        npc(out, 21, 912, 256, A_PORTAL, 1, 3, 0, 21, 2, 120, 240, 0, 27, -1, -1, 211, 0); // portal -> (21,2)
        npc(out, 22, 864, 128, A_HIDDEN, 0, 2, 5, 0, 0, 0, 0, 0, 28, -1, -1, 1200, 0, 4); // 神秘商人: hidden (status 4) until cinematic 105 shows it; SynthesisScreen page 5 = trans5 (exchange)
        npc(out, 23, 800, 128, A_HIDDEN, 0, 2, 6, 0, 0, 0, 0, 0, 29, -1, -1, 1200, 0, 4); // hidden shops 6-8 (trans6..8), shown with him
        npc(out, 24, 720, 128, A_HIDDEN, 0, 2, 7, 0, 0, 0, 0, 0, 36, -1, -1, 1200, 0, 4);
        npc(out, 25, 640, 128, A_HIDDEN, 0, 2, 8, 0, 0, 0, 0, 0, 34, -1, -1, 1200, 0, 4);
        npc(out, 26, 256, 336, A_TALK, 0, 5, 0, 0, 0, 0, 0, 0, 35, -1, -1, 1400, 0); // 向导: task 5 (cinematic 108: the help pages)
        return out.bytes();
    }

    /**
     * Record 2 (obj.ini size 8): scene-start cinematic 2 (MainGame plays portalInfo[0] when the
     * scene is loaded), kill goal: enemy type 3 (the boss), count 1, portal layer 41 (hidden until
     * the goal is met).
     */
    static byte[] fieldStage() {
        MakeData.LE out = new MakeData.LE();
        out.u8(2);
        out.u16(2);
        out.u16(3); // kill goal (battle): the boss, enemy 3, once; then portal layer 41 is shown
        out.u8(1);
        out.u16(41);
        heroRecord(out, 120, 240);
        BattleData.fieldEnemies(out); // battle helper: enemy records
        npc(out, 40, 48, 240, A_PORTAL, 1, 3, 0, 21, 1, 840, 256, 0, 40, -1, -1, 213, 0); // portal -> (21,1)
        npc(out, 41, 1216, 240, A_PORTAL, 1, 3, 0, 21, 1, 840, 256, 0, 41, -1, -1, 213, 0, 4); // hidden portal -> (21,1), shown by the boss kill (MainGame.onEnemyKilled)
        return out.bytes();
    }

    // ---------------------------------------------------------------- cinematics

    /** CommandSequence data: sequences of type-0 entries (command tracks), one key list each. */
    static final class Cine {
        final MakeData.LE head = new MakeData.LE();
        final MakeData.LE body = new MakeData.LE();
        int count;

        /** One sequence with one entry: keys = {time (x100 ms), commands...} as byte arrays. */
        void sequence(int id, byte[]... keys) {
            count++;
            head.u16(id);
            head.u8(1);
            body.u8(0);        // entry type 0: a command track
            body.u8(0);        // flags
            body.u16(keys.length);
            for (byte[] k : keys) {
                for (byte b : k) {
                    body.u8(b);
                }
            }
        }

        byte[] bytes() {
            MakeData.LE out = new MakeData.LE();
            out.u8(count);
            for (byte b : head.bytes()) out.u8(b);
            for (byte b : body.bytes()) out.u8(b);
            return out.bytes();
        }
    }

    /** A key frame: time (x100 ms), then its commands (each u8 id + arguments). */
    static byte[] key(int time, byte[]... commands) {
        MakeData.LE out = new MakeData.LE();
        out.u16(time);
        out.u8(commands.length);
        for (byte[] c : commands) {
            for (byte b : c) {
                out.u8(b);
            }
        }
        return out.bytes();
    }

    /** 53: queue a dialog {type, text, talker, name text} (event 130 mode 2); waits until closed. */
    static byte[] say(int type, int text, int talker, int name) {
        MakeData.LE o = new MakeData.LE();
        o.u8(53);
        o.u16(type);
        o.u16(text);
        o.u8(talker);
        o.u16(name);
        return o.bytes();
    }

    /** 59: task event {1, task, state, npc} to the hero (QuestManager.processCommand). */
    static byte[] task(int id, int state, int npc) {
        MakeData.LE o = new MakeData.LE();
        o.u8(59);
        o.u16(id);
        o.u8(state);
        o.u16(npc);
        return o.bytes();
    }

    /** 61: give items {2, item, count} to the hero (bag + task progress). */
    static byte[] give(int item, int count) {
        MakeData.LE o = new MakeData.LE();
        o.u8(61);
        o.u16(item);
        o.u8(count);
        return o.bytes();
    }

    /** 50: show the actor of this layer id (clears its status 4, hidden). */
    static byte[] show(int layer) {
        MakeData.LE o = new MakeData.LE();
        o.u8(50);
        o.u16(layer);
        return o.bytes();
    }

    /** 76: the soft-key icons (MainGame.setButtons, shown). */
    static byte[] buttons(int left, int right) {
        MakeData.LE o = new MakeData.LE();
        o.u8(76);
        o.u16(left);
        o.u16(right);
        return o.bytes();
    }

    /** 12: centre the camera on (x, y). */
    static byte[] camera(int x, int y) {
        MakeData.LE o = new MakeData.LE();
        o.u8(12);
        o.u16(x);
        o.u16(y);
        return o.bytes();
    }

    /** 13: camera follows the actor of entry 0 of this sequence (here unused: targets stay 0). */
    /** 73: queue a QTE: three key masks (int), text id, sprite id, animation (byte). */
    static byte[] qte(int k1, int k2, int k3, int text, int sprite, int anim) {
        MakeData.LE o = new MakeData.LE();
        o.u8(73);
        o.s32(k1);
        o.s32(k2);
        o.s32(k3);
        o.u16(text);
        o.u16(sprite);
        o.u8(anim);
        return o.bytes();
    }

    /**
     * Town (21-1.cine). Task scripts (task.ini c4 = on "can take", c11 = on "can hand in"):
     * 101 村长 gives task 1 (talk to the blacksmith: the task goes to NPC 31);
     * 102 铁匠 hands in task 1 and offers task 2; 103 铁匠 gives task 2 (collect 2 of item 2001);
     * 104 铁匠 hands in task 2; 105 药农 gives task 3 and 2 x item 2001, task 3 done at once, and
     * shows the hidden 神秘商人 (layer 22, hidden shop 5; layers 23-25 shops 6-8; hidden again when the town is loaded anew,
     * and task 3, a branch task, goes back to "can take" when done, so the herbalist shows him again);
     * 106 守卫 gives task 4 (kill in the field); 107 守卫 hands in task 4; 108 向导 (task 5, kept at
     * "can take") says his line, then op 77 opens the help pages (once a town load: TaskManager.getNpcTaskStatus
     * takes the task off him when it runs the cinematic).
     */
    static byte[] townCinematics() {
        Cine c = new Cine();
        c.sequence(101, key(0, say(41, 250, 0, 206), task(1, 2, 31), PanelData.teammate(0, 1)));
        c.sequence(102, key(0, say(41, 251, 0, 207), task(1, 4, -1), task(2, 1, 31), PanelData.teammate(1, 1)));
        c.sequence(103, key(0, say(41, 252, 0, 207), task(2, 2, 31)));
        c.sequence(104, key(0, say(41, 253, 0, 207), task(2, 4, -1)));
        c.sequence(105, key(0, say(41, 254, 0, 208), give(2001, 2), task(3, 4, -1), show(22), show(23), show(24), show(25)));
        c.sequence(106, key(0, say(41, 255, 0, 209), task(4, 2, 33)));
        c.sequence(107, key(0, say(41, 256, 0, 209), task(4, 4, -1)));
        // 向导: his line; half a second after it closes, op 76 puts back the field's soft-key icons (the help keeps
        // them and restores them on closing; the cinematic had hidden them) and op 77 opens HelpScreen.
        c.sequence(108, key(0, say(41, 1401, 0, 1400)), key(5, buttons(11, 12), new byte[]{77}));
        return c.bytes();
    }

    /**
     * Field (21-2.cine). 2: the scene-start cutscene (record 2): start freezes the hero and HUD
     * (command 137), the camera looks east, the guard speaks (dialog 21 with talker 2), a QTE asks
     * for OK then RIGHT (masks 0x820, 0x1010, 0 = two steps), the camera comes back, the end
     * unfreezes (138).
     */
    static byte[] fieldCinematics() {
        Cine c = new Cine();
        c.sequence(2,
            key(0, camera(640, 240)),
            key(5, say(21, 260, 2, 209)),
            key(10, qte(0x820, 0x1010, 0, 261, 126, 1)),
            key(15, camera(120, 240)),
            key(20));
        return c.bytes();
    }

    // ---------------------------------------------------------------- area and world maps

    /** An area: UTF name, x, y, w, h (s16), type = map/chapter, flags = zone/stage. */
    static void area(DataOutputStream out, String name, int x, int y, int w, int h, int map, int zone) throws IOException {
        out.writeUTF(name);
        out.writeShort(x);
        out.writeShort(y);
        out.writeShort(w);
        out.writeShort(h);
        out.writeByte(map);
        out.writeByte(zone);
    }

    static void tail(DataOutputStream out, int title, int hint) throws IOException {
        out.writeBoolean(false);    // target flag
        out.writeByte(0);           // target area
        out.writeShort(title);
        out.writeShort(hint);
    }

    /**
     * damap_1.bin (read by MainGame's static init and whenever the player's area map is shown:
     * WorldMapScreen.playerType starts at 1, and only chapters 1-20 change it): the home area,
     * the town (1, 1 unlocked by default) and the field, joined by a line.
     */
    static byte[] areaMap() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(2);
        area(out, "新手村", 60, 100, 60, 20, 1, 1);
        area(out, "野外", 200, 160, 40, 20, 1, 2);
        out.writeByte(1);
        out.writeShort(120);
        out.writeShort(110);
        out.writeShort(200);
        out.writeShort(170);
        tail(out, 280, 281);
        return bytes.toByteArray();
    }

    /** damap_0.bin (the world map, left soft key on the area map): three regions, map 1 is home. */
    static byte[] worldMap() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(3);
        area(out, "新手村一带", 40, 120, 90, 20, 1, 1);
        area(out, "东部荒野", 200, 90, 70, 20, 2, 1);
        area(out, "北方雪山", 120, 40, 70, 20, 3, 1);
        out.writeByte(0);
        tail(out, 282, 283);
        return bytes.toByteArray();
    }
}
