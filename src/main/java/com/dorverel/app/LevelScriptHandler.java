/*
 * Loads a stage and routes the game's global events and commands. handleSceneEvent runs the
 * loading steps. Code 21 parses the settings file into MainGame.cache and unpacks the INT record
 * into camera, map and tile layers. Code 22 loads the cinematic data and runs the binary stage
 * script that places the hero, enemies, NPCs and objects, and code 19 completes a pending new
 * game. The constructed instance registers itself with Event and DebugOverlay, so key events map
 * soft keys to menu actions and command events pass through handleMenuCommand's id switch, all
 * sharing the static screen sets built in the static initializer.
 */
package com.dorverel.app;

import android.widget.Toast;

import com.dorverel.engine.ByteStream;
import com.dorverel.engine.DebugOverlay;
import com.dorverel.engine.DrawUtil;
import com.dorverel.engine.Filter;
import com.dorverel.engine.IniParser;
import com.dorverel.engine.PooledArrays;
import com.dorverel.engine.Tileset;

import java.util.Hashtable;

/**
 * Almost all state here is static, so the screen sets, map values and pendingNewGame are shared by
 * every instance. The Filter side is accept, which takes the cheat ids handed over by
 * DebugOverlay.
 */
public final class LevelScriptHandler extends Sprite
   implements Filter {
    private static MainMenuPanel titleScene;
    private static MainMenuPanel menuScene;
    private static MainMenuPanel loadingScene;
    private static MainMenuPanel shopScene;
    private static MainMenuPanel dialogScene;
    /**
     * Five-tab set opened by command 139 mode 1 and by soft-key action 11; its index order is the
     * tab order.
     */
    private static MainMenuPanel[] mainSceneSet;
    /**
     * One-screen set opened by command 139 mode 3.
     */
    private static MainMenuPanel[] dialogSceneSet;
    private static MainMenuPanel skillScene;
    /**
     * Opened by command 139 mode 5 at the slot taken from the event's third parameter.
     */
    public static MainMenuPanel[] bossScenes;
    private static MainMenuPanel battleScene;
    /**
     * Opened by command 139 mode 7.
     */
    public static MainMenuPanel[] monsterScenes;
    private static MainMenuPanel itemMenuScene;
    /**
     * Opened at the event's slot by command 139 mode 9, and at slot 0 by command 154.
     */
    public static MainMenuPanel[] itemScenes;
    private static MainMenuPanel equipScene;
    /**
     * Opened by command 155; index 0 is the deposit screen and index 1 the BagScreen.
     */
    private static MainMenuPanel[] warehouseSceneSet;
    static MainMenuPanel craftScene;
    /**
     * Opened by command 156.
     */
    private static MainMenuPanel[] craftSceneSet;
    private static MainMenuPanel guideScene;
    /**
     * Opened by command 171, and at slot 0 by command 103 after the item handbook is reloaded.
     */
    private static MainMenuPanel[] guideSceneSet;
    /** Set when a new game is started; consumed once the stage has finished loading. */
    private static boolean pendingNewGame;
    /**
     * Map offsets taken from INT slots 3 and 4. Being private, they are written only by
     * loadLevelInfo.
     */
    private static int mapOffsetX;
    private static int mapOffsetY;
    /**
     * Both stay 0 until loadLevelInfo reads the INT entry.
     */
    private static int mapScale = 0;
    private static int levelIndex = 0;

    static {
        // The five tabs of the in-game menu, in MainMenuPanel.tabNames order.
        MainMenuPanel[] screens = new MainMenuPanel[5];
        titleScene = new CharacterStatusScreen();
        screens[0] = titleScene;
        menuScene = new InventoryScreen();
        screens[1] = menuScene;
        loadingScene = new SkillTreeScreen();
        screens[2] = loadingScene;
        shopScene = new FriendScreen();
        screens[3] = shopScene;
        screens[4] = dialogScene = new TaskScreen();
        mainSceneSet = screens;
        // mainSceneSet[4] keeps the first TaskScreen. dialogScene and dialogSceneSet refer to a
        // second instance created here.
        dialogSceneSet = new MainMenuPanel[]{dialogScene = new TaskScreen()};
        // NPC popup choice 101 buys and 102 sells, both with the vendor id from the NPC.
        skillScene = new ShopScreen();
        bossScenes = new MainMenuPanel[]{skillScene};
        battleScene = new InventoryPanel();
        monsterScenes = new MainMenuPanel[]{battleScene};
        itemMenuScene = new SynthesisScreen();
        itemScenes = new MainMenuPanel[]{itemMenuScene};
        // Warehouse: deposit and withdraw tabs.
        equipScene = new WarehouseDepositScreen();
        warehouseSceneSet = new MainMenuPanel[]{equipScene, new BagScreen()};
        craftScene = new JobChangeScreen();
        craftSceneSet = new MainMenuPanel[]{craftScene};
        guideScene = new ItemListScreen();
        guideSceneSet = new MainMenuPanel[]{guideScene};
    }

    public LevelScriptHandler() {
        // Registering with Event and DebugOverlay is how handleEvent and accept come to be called,
        // so the instance must exist before events are dispatched.
        this.setData(new byte[]{1, 3});
        Event.setDispatcher(this);
        DebugOverlay.setCheatHandler(this);
    }

    // Unpack runtime level parameters from the INT integer array.
    private static void loadLevelInfo() {
        // Slot layout of INT: 0 level index, 1 and 2 map size, 3 and 4 offsets, 5 scale, 6 tiled
        // flag, 7 and 8 camera view size, 9 layer count, 10 active layer. Event 21 must have put
        // INT into the cache first, otherwise the cast yields null and the first getInt fails.
        PooledArrays packed_info = (PooledArrays)MainGame.cache.get("INT");
        levelIndex = packed_info.getInt(0);
        int view_w = packed_info.getInt(1);
        int view_h = packed_info.getInt(2);
        mapOffsetX = packed_info.getInt(3);
        mapOffsetY = packed_info.getInt(4);
        mapScale = packed_info.getInt(5);
        boolean tiled_mode = packed_info.getInt(6) != 0;
        int cam_x = packed_info.getInt(7);
        int cam_y = packed_info.getInt(8);
        // A negative camera size means the full screen. For example, a stored -1 x 240 on a
        // 480-wide screen gives a 480 x 240 view.
        if (cam_x < 0) {
            cam_x = MainGame.getScreenWidth();
        }
        if (cam_y < 0) {
            cam_y = MainGame.getScreenHeight();
        }
        // The view size must be set here, before any layer is built, because the Tileset setup
        // below reads its width and height back from the camera.
        MainGame.shakeCamera.setViewSize(cam_x, cam_y);
        int layer_count = packed_info.getInt(9);
        int active_layer = packed_info.getInt(10);
        // With layers present, the tiled flag picks between the IC/I key set and the LC/L key set.
        // Without layers, only the map size is applied, and only when both values are positive.
        if (layer_count > 0) {
            if (tiled_mode) {
                MainGame.setMapSize(view_w, view_h);
                MainGame.createTileLayers(layer_count);
                for (int i = 0; i < layer_count; ++i) {
                    // Each layer's header sits under "IC" plus its index (IC0, IC1, ...). A
                    // missing header skips that layer and leaves the slot as createTileLayers made
                    // it.
                    PooledArrays layer_info = (PooledArrays)MainGame.cache.get("IC" + i);
                    if (layer_info != null) {
                        int total_tiles = layer_info.getInt(0);
                        int tile_size = layer_info.getInt(1);
                        int scroll_x = layer_info.getInt(2);
                        int scroll_y = layer_info.getInt(3);
                        int layer_w = layer_info.getInt(4);
                        int layer_h = layer_info.getInt(5);
                        // A negative layer size falls back to the map size set just above at
                        // setMapSize.
                        if (layer_w < 0) {
                            layer_w = MainGame.getMapWidth();
                        }
                        if (layer_h < 0) {
                            layer_h = MainGame.getMapHeight();
                        }
                        if (active_layer == i) {
                            MainGame.setTileSize(tile_size);
                            // Each bound is rounded down to a whole number of tiles. For example,
                            // with scroll_x 70 and tile_size 32, 70 / 32 * 32 gives 64. tile_size
                            // must be non-zero or the division throws.
                            MainGame.setWalkBounds(new int[]{scroll_x / tile_size * tile_size, scroll_y / tile_size * tile_size, layer_w / tile_size * tile_size, layer_h / tile_size * tile_size});
                            // In tiled mode the active layer gets no Tileset of its own; only
                            // its tile size and region are applied.
                            continue;
                        }
                        // A non-active layer with no tiles gets no Tileset at all.
                        if (total_tiles <= 0) continue;
                        Tileset loaded_layer = new Tileset();
                        loaded_layer.initLayers(total_tiles, layer_w, layer_h, MainGame.shakeCamera.getViewWidth(), MainGame.shakeCamera.getViewHeight());
                        loaded_layer.setScrollOffset(scroll_x, scroll_y);
                        int j = 0;
                        while (j < total_tiles) {
                            // Tile keys are plain concatenations, so layer 1 tile 2 reads "I12".
                            // Every tile entry counted in total_tiles must exist, because
                            // tile_info is used without a null check.
                            PooledArrays tile_info = (PooledArrays)MainGame.cache.get("I" + i + j);
                            int image_id = tile_info.getInt(0);
                            int sprite_id = tile_info.getInt(1);
                            int flags = tile_info.getInt(2);
                            loaded_layer.setLayerImage(j, ImageCache.loadById(image_id), sprite_id, flags);
                            ++j;
                        }
                        MainGame.setTileLayer(i, loaded_layer);
                    }
                }
            } else {
                // Cell mode builds layers from image, palette and index files instead of cached
                // image ids.
                LevelScriptHandler.loadLayerCells(view_w, view_h, layer_count, active_layer);
            }
        } else if (view_w > 0 && view_h > 0) {
            MainGame.setMapSize(view_w, view_h);
        }
    }

    /**
     * Reads each layer header from "LC"+i and each tile from "L"+i+j, then loads the tile's files
     * by its base name (string slot 5). The active layer becomes the collision map, and its
     * Tileset is not kept.
     */
    private static void loadLayerCells(int view_w, int view_h, int layer_count, int active_layer) {
        MainGame.createTileLayers(layer_count);
        // Suffix slots 0, 1 and 2 give the extensions of the shared image file, the per-tile
        // palette file and the per-tile index file.
        String png_ext = MainGame.getSuffix(0);
        String pal_ext = MainGame.getSuffix(1);
        String idx_ext = MainGame.getSuffix(2);
        byte[] png_data = null;
        int i = 0;
        while (i < layer_count) {
            PooledArrays layer_info = (PooledArrays)MainGame.cache.get("LC" + i);
            if (layer_info != null) {
                int total_tiles = layer_info.getInt(0);
                int tile_size = layer_info.getInt(1);
                int scroll_x = layer_info.getInt(2);
                int scroll_y = layer_info.getInt(3);
                if (total_tiles > 0) {
                    Tileset loaded_layer = new Tileset();
                    loaded_layer.initTileset(total_tiles, MainGame.shakeCamera.getViewWidth(), MainGame.shakeCamera.getViewHeight(), tile_size, tile_size);
                    loaded_layer.setScrollOffset(scroll_x, scroll_y);
                    int j = 0;
                    while (j < total_tiles) {
                        PooledArrays tile_info = (PooledArrays)MainGame.cache.get("L" + i + j);
                        com.dorverel.engine.Sprite sprite = SpriteCache.loadSprite(tile_info.getInt(0));
                        int width = tile_info.getInt(1);
                        int height = tile_info.getInt(2);
                        int sprite_index = tile_info.getInt(3);
                        String base_name = tile_info.getString(5);
                        // The image data is loaded once, from the first tile's base name. It is
                        // then reused for every later tile of every layer, whatever their base
                        // names.
                        if (png_data == null) {
                            png_data = DrawUtil.loadBytes(String.valueOf(base_name) + png_ext);
                        }
                        byte[] pal_data = DrawUtil.loadBytes(String.valueOf(base_name) + pal_ext);
                        // The active layer loads no index data; its tiles get only image and
                        // palette.
                        byte[] idx_data = i == active_layer ? null : DrawUtil.loadBytes(String.valueOf(base_name) + idx_ext);
                        loaded_layer.loadLayer(j, png_data, pal_data, idx_data, sprite, sprite_index);
                        loaded_layer.setScrollRate(j, width, height);
                        ++j;
                    }
                    // The active layer fills the collision map, then its layers are released and
                    // null is stored in its slot, so it is never drawn as a Tileset.
                    if (i == active_layer) {
                        MainGame.initCollisionMap(loaded_layer);
                        MainGame.fillCollisionMap(loaded_layer);
                        // A negative map size comes from the active layer. For example, -1 x 600
                        // with a 960-wide layer sets the map to 960 x 600. When both sizes are
                        // non-negative the map size is not set here.
                        if (view_w < 0 || view_h < 0) {
                            if (view_w < 0) {
                                view_w = loaded_layer.getLayerWidth();
                            }
                            if (view_h < 0) {
                                view_h = loaded_layer.getLayerHeight();
                            }
                            MainGame.setMapSize(view_w, view_h);
                        }
                        loaded_layer.releaseAllLayers();
                        loaded_layer = null;
                    }
                    MainGame.setTileLayer(i, loaded_layer);
                }
            }
            ++i;
        }
    }

    /**
     * Replaces tile layer slot nScene with a one-image Tileset drawn from image spriteId at posX,
     * posY. Negative width or height means the screen size.
     */
    public static void addAnimatedSprite(int nScene, int spriteId, int posX, int posY, int nImage, int lineNumLen, int width, int height) {
        MainGame.releaseTileLayer(nScene);
        Tileset animLayer = new Tileset();
        width = width < 0 ? MainGame.getScreenWidth() : width;
        height = height < 0 ? MainGame.getScreenHeight() : height;
        // Compared with the tiled-mode call in loadLevelInfo, nImage and lineNumLen sit in the
        // layer-size positions and width and height in the view-size positions.
        animLayer.initLayers(1, nImage, lineNumLen, width, height);
        animLayer.setScrollOffset(posX, posY);
        animLayer.setLayerImage(0, ImageCache.loadById(spriteId), 0, 0);
        MainGame.setTileLayer(nScene, animLayer);
    }

    private static void runStageScript(String scriptName) {
        String msg = "加载的关卡：" + scriptName;
        byte[] scriptData = DrawUtil.loadBytes(scriptName);
        // A missing script leaves the stage with nothing placed and returns before obj.ini is
        // parsed.
        if (scriptData == null) {
            return;
        }
        // obj.ini maps each record type to an int array whose slot 0 is the record length in
        // bytes. The length includes the type byte, since offset is taken before the type is read.
        Hashtable<Integer, int[]> typeTable = IniParser.parseFile("/obj.ini", 0, 0, "obj", "UTF-8");
        ByteStream stream = new ByteStream(scriptData);
        while (!stream.isEof()) {
            Sprite obj = null;
            int offset = stream.getPosition();
            byte objType = stream.readByte();
            // Every type byte in the script must have an obj.ini entry; otherwise get returns null
            // and the indexing fails.
            int objSize = typeTable.get(Integer.valueOf(objType))[0];
            switch (objType) {
                case 1: {
                    byte sceneIndex = stream.readByte();
                    // Type 1 unlocks the stage given by one byte in the current chapter.
                    MainGame.unlockStage(MainGame.getChapterNo(), sceneIndex);
                    break;
                }
                case 2: {
                    // portalInfo slots 0, 1, 2 and 4 are filled from the record, and slot 3 keeps
                    // its earlier value.
                    int[] goal = MainGame.portalInfo;
                    goal[0] = stream.readShort();
                    goal[1] = stream.readShort();
                    goal[2] = stream.readByte();
                    goal[4] = stream.readShort();
                    String goalMsg = "需要杀敌：" + goal[1] + " 数量：" + goal[2];
                    break;
                }
                case 3: {
                    // The first hero record builds the hero from the stream. Later ones only move
                    // the existing hero, reset it and set its layer, so hero state survives across
                    // stages.
                    if (MainGame.hero == null) {
                        MainGame.hero = HeroPlayer.readFrom(stream);
                    } else {
                        int stageVal = stream.readUnsignedShort();
                        short tx = stream.readShort();
                        short ty = stream.readShort();
                        MainGame.hero.setScreenPos(tx, ty);
                        MainGame.hero.resetState();
                        MainGame.hero.setLayer(stageVal);
                    }
                    obj = MainGame.hero;
                    break;
                }
                case 4: {
                    obj = Enemy.createFromPacket(stream);
                    // A null enemy is not added, but the record is still skipped by its size
                    // below.
                    if (obj == null) break;
                    MainGame.addEnemyEntity(obj);
                    break;
                }
                case 5: {
                    obj = NpcSprite.fromStream(stream);
                    // NPCs become solid entities only outside the intro stage. A null NPC is never
                    // added.
                    if (!(MainGame.isIntroStage() || obj == null)) {
                        MainGame.addSolidEntity(obj);
                    }
                    break;
                }
                case 9: {
                    break;
                }
                case 6: {
                    obj = FieldObject.readFrom(stream);
                    break;
                }
                case 7: {
                    break;
                }
                case 20: {
                    // Type 20 replaces the system menu with the one read here and opens it at
                    // once.
                    MainGame.systemMenu = MenuScreen.fromStream(stream);
                    MainGame.systemMenu.open();
                    break;
                }
                case 21: {
                    break;
                }
                case 12: {
                    obj = MovingEffect.fromStream(stream);
                    break;
                }
                default: {
                    String invalidTypeText = "invalid type: " + objType + "!";
                }
            }
            // obj is still null for types that place nothing (1, 2, 7, 9, 20, 21 and unknown ones)
            // and is passed on as such.
            zGlobal.putLayerObject(obj);
            // Jumping to offset plus objSize keeps the stream aligned however many bytes the case
            // read. For example, a record at offset 10 with size 7 continues at 17, and a case
            // that read nothing skips the whole record.
            stream.seek(offset + objSize, 0);
        }
        typeTable.clear();
    }

    // Runs the command whose id is the first event parameter; the rest are its arguments.
    private static boolean handleMenuCommand(Event ev) {
        // The returned flag becomes handleEvent's result for command events. Null params and any
        // id not listed return false.
        int[] ev_p = ev.getParams();
        boolean capture = false;
        if (ev_p == null) {
            return capture;
        }
        switch (ev_p[0]) {
            case 1: {
                capture = false;
                break;
            }
            case 96: {
                // Command 96 saves unless the hero reports isPaused2. A failure in the two upload
                // calls is only printed, and the success message still shows.
                if (MainGame.hero.isPaused2()) {
                    MainGame.showMessage("此时无法存档！", 2000);
                } else {
                    MainGame.hero.saveState();
                    try {
                        com.wiyun.game.i.a("<LEADERBOARD_ID>", -(MainGame.killCount + 1));
                        com.wiyun.game.i.a("<SAVE_DATA_ID>", MainGame.hero.getSaveData());
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    MainGame.showMessage("存档成功！", 2000);
                    MainGame.layoutHint(MainGame.getScreenWidth() >> 1, MainGame.getScreenHeight() >> 1, 80, 33);
                }
                capture = true;
                break;
            }
            case 97: {
                MainGame.systemMenu.open();
                capture = false;
                break;
            }
            case 101: {
                // Command 101 continues a save. A failed device check returns false with nothing
                // done, and a damaged pack token turns the request into a new game exactly as
                // command 100 does.
                if (!MainGame.checkDevice()) {
                    break;
                }
                if (!MainGame.isPackTokenSaved()) {
                    MainGame.showMessage("存档已经损坏！请开始新游戏！", 1500);
                    MainGame.showCenterHint(MainGame.getScreenWidth() >> 1, MainGame.getScreenHeight() >> 1);
                    MainGame.enterScene(21, 1, -1, -1, 0);
                    pendingNewGame = true;
                    capture = true;
                    HeroPlayer.pendingRefresh = true;
                    break;
                }
                // Without a saved hero, the system menu is reopened instead.
                if (!MainGame.hasSavedHero) {
                    MainGame.showMessage("没有存档！请开始新游戏！", 1000);
                    MainGame.showCenterHint(MainGame.getScreenWidth() >> 1, MainGame.getScreenHeight() >> 1);
                    MainGame.systemMenu.open();
                    break;
                }
                HeroPlayer.pendingRefresh = true;
                // Stats are reset before the hero is refreshed and the city, chapter, friend,
                // skill-bonus, achievement and handbook data are loaded, all before the saved
                // scene is entered.
                BattleUnit.loadStats(0);
                if (MainGame.hero != null) {
                    MainGame.hero.markNeedsRefresh();
                    // The hero keeps its character (the one the character select handed on).
                    MainGame.hero.setFrameImage(MainGame.hero.getCurrentCharId(), 0);
                    MainGame.hero.resetState();
                }
                MainGame.loadMainCity();
                MainGame.loadChapter();
                FriendScreen.loadFriendData();
                EnemyData.loadSkillBonusTable();
                HeroPlayer.loadAchievements();
                Item.loadHandbook();
                // chapterSave0 in 1..20 syncs the world map. The map is reloaded only when the
                // type differs: a save of 3 while playerType is 5 sets 3 and reloads, while a save
                // of 3 with playerType 3 only sets the area and frame.
                if (MainGame.chapterSave0 > 0 && MainGame.chapterSave0 <= 20) {
                    if (MainGame.chapterSave0 != MainGame.worldMap.playerType) {
                        MainGame.worldMap.playerType = (byte)MainGame.chapterSave0;
                        MainGame.worldMap.loadMap(MainGame.worldMap.playerType);
                    }
                    MainGame.worldMap.selectedArea = (byte)MainGame.chapterSave1;
                    MainGame.worldMap.setFrameImage(MainGame.chapterSave0, MainGame.chapterSave1);
                }
                MainGame.clearOverlay();
                // The saved scene is entered with all five stored values.
                MainGame.enterScene(MainGame.chapterSave0, MainGame.chapterSave1, MainGame.chapterSave2, MainGame.chapterSave3, MainGame.chapterSave4);
                capture = true;
                break;
            }
            // Case 59 has no break, so after closing the full panel it runs command 100's new-game
            // path.
            case 59: {
                // CharSelectScreen's confirm: close it; the chosen hero starts the new game below.
                MainGame.fullPanel.applyViewDef();
            }
            case 100: {
                if (!MainGame.checkDevice()) {
                    break;
                }
                // Scene 21 starts the load sequence, and pendingNewGame makes event 19 reset the
                // hero when loading reaches it.
                MainGame.enterScene(21, 1, -1, -1, 0);
                pendingNewGame = true;
                capture = true;
                HeroPlayer.pendingRefresh = true;
                break;
            }
            case 99: {
                if (!MainGame.checkDevice()) break;
                MainGame.saveHeroFlag();
                // CharSelectScreen's confirm on a hero with a save: close it; that hero continues (101).
                MainGame.fullPanel.applyViewDef();
                // Instead of calling the continue path directly, this dispatches a type-3 event
                // carrying command 101, which handleEvent routes back into this method.
                Event.dispatch(Event.obtain(3, new int[]{101}, -1, -1));
                capture = true;
                break;
            }
            case 105: {
                // An auto save runs only when hasSavedHero is false and chapterSave0 is in 1..20. The HUD is
                // shown again in every case.
                if (!(MainGame.hasSavedHero || MainGame.chapterSave0 <= 0 || MainGame.chapterSave0 > 20)) {
                    MainGame.autoSave();
                }
                MainGame.setHudVisible(true);
                capture = true;
                break;
            }
            case 107: {
                // Command 107 closes the open screen set and enters scene 0 with area 2. Command
                // 106 below only closes it.
                MainGame.screenSwitcher.close();
                MainGame.enterScene(0, 2, 0, 0, 0);
                capture = true;
                break;
            }
            case 106: {
                MainGame.screenSwitcher.close();
                capture = true;
                break;
            }
            case 104: {
                com.wiyun.game.i.g();
                capture = true;
                break;
            }
            case 103: {
                Item.loadHandbook();
                MainGame.screenSwitcher.openAt(guideSceneSet, 0);
                capture = true;
                break;
            }
            case 102: {
                MainGame.infoPanel.open();
                capture = true;
                break;
            }
            case 98: {
                // Command 98 clears the save and flushes at once, so the deletion is stored right
                // away.
                MainGame.hero.clearSave();
                MainGame.showMessage("删除存档成功！", 1000);
                MainGame.layoutHint(MainGame.getScreenWidth() >> 1, MainGame.getScreenHeight() >> 1, 120, 33);
                MainGame.flush();
                capture = true;
                break;
            }
            case 180: {
                // Command 180 only runs when pay flag 1 is enabled and the map is still locked. It
                // marks the running sequence skippable and starts filter 1.
                if (!PayGate.isPayEnabled(1) || MainGame.mapUnlocked) break;
                MainGame.commandSequence.markSkippable();
                MainGame.startFilter(1);
                capture = false;
                break;
            }
            case 181: {
                if (MainGame.commandSequence.isRunning()) {
                    MainGame.commandSequence.applyViewDef();
                }
                // Flag 1 without forceMenu picks the first cinematic id; otherwise the second. Any
                // running cinematic is stopped first.
                int choice = PayGate.isPayEnabled(1) && !MainGame.mapUnlocked ? 9 : 41;
                MainGame.commandSequence.start(choice);
                capture = false;
                break;
            }
            case 182: {
                if (MainGame.commandSequence.isRunning()) {
                    MainGame.commandSequence.applyViewDef();
                }
                // Same choice as command 181: 18 when pay flag 1 is on and the map is locked,
                // otherwise 44.
                int choice = PayGate.isPayEnabled(1) && !MainGame.mapUnlocked ? 18 : 44;
                MainGame.commandSequence.start(choice);
                capture = false;
                break;
            }
            case 183: {
                if (MainGame.commandSequence.isRunning()) {
                    MainGame.commandSequence.applyViewDef();
                }
                // Command 183 always starts sequence 20, after stopping any running one.
                MainGame.commandSequence.start(20);
                capture = false;
                break;
            }
            // Commands 120/121, 152/153 and 122/123 set and clear extraOption and soundOn in
            // pairs (effects and music switches).
            case 120: {
                MainGame.extraOption = true;
                MainGame.soundOn = true;
                // Turning effects on stops every sound and restarts sound 0 with -1 as its second
                // argument.
                SoundPlayer.stopAll();
                SoundPlayer.playSound(0, -1);
                capture = true;
                break;
            }
            case 121: {
                MainGame.soundOn = false;
                MainGame.extraOption = false;
                capture = true;
                break;
            }
            case 159: {
                // Commands 150, 159, 161, 163 and 165 to 169 each map to one fixed purchase id.
                // Command 160 does nothing and returns false.
                MainGame.requestPurchase(11);
                capture = false;
                break;
            }
            case 160: {
                capture = false;
                break;
            }
            case 161: {
                MainGame.requestPurchase(7);
                capture = false;
                break;
            }
            case 163: {
                MainGame.requestPurchase(3);
                capture = false;
                break;
            }
            case 165: {
                MainGame.requestPurchase(5);
                capture = false;
                break;
            }
            case 166: {
                MainGame.requestPurchase(4);
                capture = false;
                break;
            }
            case 167: {
                MainGame.requestPurchase(6);
                capture = false;
                break;
            }
            case 168: {
                MainGame.requestPurchase(9);
                capture = false;
                break;
            }
            case 169: {
                MainGame.requestPurchase(10);
                capture = false;
                break;
            }
            case 162: {
                // The level gate negates stat 21 plus 7. For example, stat 21 of -50 gives def
                // -43; -def is 43, not below 40, so purchase 8 is requested. Stat 21 of -40 gives
                // 33 and shows the message instead.
                int def = MainGame.hero.getStats().getBaseStats()[21] + 7;
                if (-def < 40) {
                    MainGame.showMessage("请先达到40级！", 3000);
                    MainGame.showCenterHint(MainGame.getScreenWidth() >> 1, MainGame.getScreenHeight() >> 1);
                } else {
                    MainGame.requestPurchase(8);
                }
                capture = false;
                break;
            }
            case 170: {
                MainGame.optionPanel.applyViewDef();
                capture = true;
                break;
            }
            case 171: {
                if (MainGame.hero.isPaused2()) {
                    MainGame.showMessage("此时无法查看物品图鉴！", 1000);
                } else {
                    MainGame.screenSwitcher.open(guideSceneSet);
                }
                capture = false;
                break;
            }
            case 172: {
                if (MainGame.hero.isPaused2()) {
                    MainGame.showMessage("此时无法进入大地图！", 1000);
                } else {
                    MainGame.worldMap.centerOnArea();
                    MainGame.worldMap.open();
                }
                capture = true;
                break;
            }
            case 300: {
                // Commands 300 to 303 each check zGlobal.coins against a fixed cost of 10, 100,
                // 420 or 2. Below the cost a short Toast (duration 0 is Toast.LENGTH_SHORT) is
                // shown, and all four return false.
                if (zGlobal.coins >= 10) {
                    com.wiyun.offer.ax.b(10);
                    capture = false;
                    break;
                }
                Toast.makeText(zGlobal.instance, "\u6e38\u620f\u5e01\u4e0d\u8db3\uff0110\u4e2a\u6e38\u620f\u5e01\u63621\u4e07\u91d1\u5e01\uff01", 0).show();
                capture = false;
                break;
            }
            case 301: {
                if (zGlobal.coins >= 100) {
                    com.wiyun.offer.ax.b(100);
                    capture = false;
                    break;
                }
                Toast.makeText(zGlobal.instance, "\u6e38\u620f\u5e01\u4e0d\u8db3\uff01100\u4e2a\u6e38\u620f\u5e01\u636210\u4e07\u91d1\u5e01\uff01", 0).show();
                capture = false;
                break;
            }
            case 302: {
                if (zGlobal.coins >= 420) {
                    com.wiyun.offer.ax.b(420);
                    capture = false;
                    break;
                }
                Toast.makeText(zGlobal.instance, "\u6e38\u620f\u5e01\u4e0d\u8db3\uff01420\u4e2a\u6e38\u620f\u5e01\u636250\u4e07\u91d1\u5e01\uff01", 0).show();
                capture = false;
                break;
            }
            case 303: {
                if (zGlobal.coins >= 2) {
                    com.wiyun.offer.ax.b(2);
                    capture = false;
                    break;
                }
                Toast.makeText(zGlobal.instance, "\u6e38\u620f\u5e01\u4e0d\u8db3\uff012\u4e2a\u6e38\u620f\u5e01\u63621\u4e2a\u56de\u57ce\u5377\u8f74\uff01", 0).show();
                capture = false;
                break;
            }
            case 304: {
                com.wiyun.offer.ax.b();
                capture = false;
                break;
            }
            case 150: {
                MainGame.requestPurchase(2);
                capture = true;
                break;
            }
            case 151: {
                // Command 151 sends the hero back to the city, runs its defeat handling and resets
                // its positions before marking it alive.
                MainGame.returnToCity();
                MainGame.hero.onDefeated();
                MainGame.hero.resetPositions();
                // Alive again (as the paid revive's resetGame does): event 11 would keep him dead.
                MainGame.hero.setLastEvent(1);
                capture = true;
                break;
            }
            case 154: {
                if (MainGame.hero.isPaused2()) {
                    MainGame.showMessage("此时无法对合成物品查询！", 1000);
                } else {
                    // The synthesis exit flag is set before the screen opens at slot 0.
                    SynthesisScreen.markExit();
                    MainGame.screenSwitcher.openAt(itemScenes, 0);
                }
                capture = false;
                break;
            }
            case 155: {
                MainGame.screenSwitcher.open(warehouseSceneSet);
                capture = false;
                break;
            }
            case 156: {
                MainGame.screenSwitcher.open(craftSceneSet);
                break;
            }
            case 157: {
                // Job change confirmed (JobChangeScreen's popup 68 carries the job id).
                MainGame.hero.tryLearnSkill(ev_p[1]);
                break;
            }
            case 152: {
                MainGame.soundOn = true;
                MainGame.extraOption = true;
                // Commands 152 and 153 set sound and effects together, on or off, before entering
                // the tutorial.
                MainGame.enterTutorial();
                capture = true;
                break;
            }
            case 153: {
                MainGame.soundOn = false;
                MainGame.extraOption = false;
                MainGame.enterTutorial();
                capture = true;
                break;
            }
            case 200: {
                // Command 200 hands the whole event to the hotkey handler.
                MainGame.hotkeys.handleEvent(ev);
                capture = false;
                break;
            }
            case 140: {
                // Command 140 stores the second parameter as the hero's last event, and command
                // 145 turns battle mode on only when it equals 1.
                MainGame.hero.setLastEvent(ev_p[1]);
                capture = false;
                break;
            }
            case 144: {
                capture = false;
                break;
            }
            case 145: {
                MainGame.hero.setBattleMode(ev_p[1] == 1);
                capture = false;
                break;
            }
            case 122: {
                MainGame.extraOption = true;
                SoundPlayer.playSound(8, 1);
                capture = true;
                break;
            }
            case 123: {
                MainGame.extraOption = false;
                capture = true;
                break;
            }
            case 124: {
                capture = true;
                break;
            }
            case 125: {
                capture = true;
                break;
            }
            case 131: {
                TextTable.clearLocalCache();
                // Command 131 clears the local text cache and then flushes pending sequence
                // commands.
                MainGame.commandSequence.flushPending();
                capture = false;
                break;
            }
            case 130: {
                MainGame.dialogActive = false;
                // Sub-mode 1 clears all dialogs. Sub-mode 2 queues parameters 2 to 5 plus a
                // trailing 1, so it needs six parameters. Any other value only marks the dialog as
                // inactive.
                int v = ev_p[1];
                if (v == 1) {
                    MainGame.clearDialogs();
                } else if (v == 2) {
                    MainGame.queueDialog(new int[]{ev_p[2], ev_p[3], ev_p[4], ev_p[5], 1});
                }
                // The direction pad is re-enabled only while a menu panel is open and no sequence
                // is running.
                if (MainMenuPanel.isOpen && !MainGame.commandSequence.isRunning()) {
                    DirectionPad.setEnabled(true);
                }
                capture = false;
                break;
            }
            case 139: {
                capture = false;
                // Modes 1, 3, 5, 7 and 9 open their screen sets, and mode 13 exits the full panel.
                // Any other mode does nothing, and all of them return false.
                int mode = ev_p[1];
                int slot = ev_p[2];
                switch (mode) {
                    case 1: {
                        MainGame.screenSwitcher.open(mainSceneSet);
                        break;
                    }
                    case 3: {
                        MainGame.screenSwitcher.open(dialogSceneSet);
                        break;
                    }
                    case 5: {
                        MainGame.screenSwitcher.openAt(bossScenes, slot);
                        break;
                    }
                    case 7: {
                        MainGame.screenSwitcher.open(monsterScenes);
                        break;
                    }
                    case 9: {
                        MainGame.screenSwitcher.openAt(itemScenes, slot);
                        break;
                    }
                    case 13: {
                        MainGame.fullPanel.exit();
                        capture = false;
                        break;
                    }
                }
                break;
            }
            case 136: {
                // Command 136 needs nine parameters; slots 1 to 8 are passed on in order.
                TaskManager.setActorState(ev_p[1], ev_p[2], ev_p[3], ev_p[4], ev_p[5], ev_p[6], ev_p[7], ev_p[8]);
                capture = false;
                break;
            }
            case 137: {
                // Commands 137 and 138 are a pair. 137 sets the hero and camera flag 64, clears
                // HUD flag 16 and turns off buttons, talk input, overlay, shake and direction pad;
                // 138 reverses the flags and restores input. Each object is null-checked, since
                // either may run before the hero, HUD or camera exist.
                if (MainGame.hero != null) {
                    MainGame.hero.resetState();
                    MainGame.hero.setStatusFlag(64, true);
                }
                if (MainGame.gameHud != null) {
                    MainGame.gameHud.setStatusFlag(16, false);
                }
                if (MainGame.shakeCamera != null) {
                    MainGame.shakeCamera.setStatusFlag(64, true);
                }
                MainGame.hideButtons();
                TalkBox.disableInput();
                MainGame.clearOverlay();
                ShakeCamera.stopShake();
                DirectionPad.setEnabled(false);
                capture = false;
                break;
            }
            case 138: {
                if (MainGame.hero != null) {
                    MainGame.hero.setStatusFlag(64, false);
                    MainGame.hero.resetState();
                }
                if (MainGame.gameHud != null) {
                    MainGame.gameHud.setStatusFlag(16, true);
                }
                if (MainGame.shakeCamera != null) {
                    MainGame.shakeCamera.setStatusFlag(64, false);
                }
                // The buttons come back only when neither a menu panel nor the system menu is
                // active.
                if (!MainMenuPanel.isOpen && !MenuScreen.active) {
                    MainGame.setButtons(11, 12, true);
                }
                TalkBox.applyViewDef();
                // The direction pad stays off while a dialog is active; command 130 clears that
                // flag and re-enables it.
                if (!MainGame.dialogActive) {
                    DirectionPad.setEnabled(true);
                }
                capture = false;
                break;
            }
            case 134: {
                // Command 134 shows an overlay from parameters 1 to 3, and 135 clears it.
                MainGame.setOverlay(ev_p[1], ev_p[2], ev_p[3]);
                capture = false;
                break;
            }
            case 135: {
                MainGame.clearOverlay();
                capture = false;
                break;
            }
            case 141: {
                // Command 141 needs five parameters; slots 1 to 4 bind an NPC in the task manager.
                TaskManager.bindNpc(ev_p[1], ev_p[2], ev_p[3], ev_p[4]);
                capture = false;
                break;
            }
        }
        return capture;
    }

    /**
     * Runs one loading step per event code. 21 loads settings and level layout, 20 loads chapter
     * text, 22 loads the cinematic and stage script, and 19 indexes tasks and completes a pending
     * new game; 17 does nothing and 18 unpauses. Any other code sets MainGame.loadStep to 25.
     */
    protected static void handleSceneEvent(int event_code) {
        switch (event_code) {
            case 17: {
                break;
            }
            case 18: {
                MainGame.paused = false;
                break;
            }
            case 21: {
                // Event 21 must run before 22 and 19, since both read entries from the settings it
                // fills. loadLevelInfo also needs the INT entry from this file.
                MainGame.cache = IniParser.parseFile(MainGame.saveFileName, 3, 4, "S", "UTF-8");
                LevelScriptHandler.loadLevelInfo();
                break;
            }
            case 20: {
                int cityId = MainGame.getChapterNo();
                // A chapter number of 0 or less skips the text load.
                if (cityId <= 0) break;
                TextTable.loadTextFile(cityId);
                break;
            }
            case 22: {
                // Slot 1 of LAYOUT is the cinematic data name and slot 0 the stage script name.
                // String slots 4 and 3 are their suffixes.
                PooledArrays level_info = (PooledArrays)MainGame.cache.get("LAYOUT");
                // String.valueOf turns a missing name into the text "null", so an absent slot
                // yields a file name starting with "null" rather than an exception.
                String file_name = String.valueOf(level_info.getString(1)) + MainGame.getSuffix(4);
                byte[] data = DrawUtil.loadBytes(file_name);
                // Missing cinematic data is tolerated: the sequence is neither loaded nor
                // registered, and the stage script below still runs.
                if (data != null) {
                    MainGame.commandSequence.load(data);
                    Event.register(MainGame.commandSequence);
                }
                file_name = String.valueOf(level_info.getString(0)) + MainGame.getSuffix(3);
                LevelScriptHandler.runStageScript(file_name);
                break;
            }
            case 19: {
                TaskManager.indexTasks();
                String scenePath = MainGame.getChapterOption();
                // The flag is cleared first, so a second event 19 in the same load does not reset
                // the hero again.
                if (LevelScriptHandler.pendingNewGame) {
                    LevelScriptHandler.pendingNewGame = false;
                    if (MainGame.hero == null) {
                        MainGame.hero = new HeroPlayer();
                    }
                    MainGame.hero.clearSave();
                    // The character the character select chose (MainGame.hero), whose save clearSave just cleared.
                    MainGame.hero.setFrameImage(MainGame.hero.getCurrentCharId(), 0);
                    MainGame.worldMap.resetUnlocks();
                    BattleUnit.loadStats(0);
                    Item.loadHandbook();
                    // The hero enters battle before the chapter's scene script runs, so that
                    // script's hero record only repositions it.
                    MainGame.hero.enterBattle();
                    if (scenePath != null) {
                        // The chapter option gets suffix slot 3, the same suffix used for stage
                        // scripts in event 22.
                        scenePath = String.valueOf(scenePath) + MainGame.getSuffix(3);
                        LevelScriptHandler.runStageScript(scenePath);
                    }
                    // Indexed again after the new-game reset: clearSave emptied the NPC task index.
                    TaskManager.indexTasks();
                }
                break;
            }
            default: {
                // Any code not listed, including none of 17..22, sets loadStep to 25.
                MainGame.loadStep = 25;
            }
        }
    }

    /**
     * Debug cheats: 10 toggles hero invulnerability, 11 toggles infinite MP, 12 adds 5 rage and 13
     * adds 10000 coins. Ids 10, 12 and 13 need an existing hero. Unknown ids return false.
     */
    @Override
    public final boolean accept(int msgID) {
        boolean capture = false;
        switch (msgID) {
            case 10: {
                MainGame.hero.invulnerable = !MainGame.hero.invulnerable;
                capture = true;
                break;
            }
            case 11: {
                HeroPlayer.infiniteMp = !HeroPlayer.infiniteMp;
                capture = true;
                break;
            }
            case 12: {
                MainGame.hero.addRage(5);
                capture = true;
                break;
            }
            case 13: {
                MainGame.hero.addCoins(10000);
                capture = true;
                break;
            }
        }
        return capture;
    }

    /**
     * Routes events by type. Type 2 is key input mapped through the soft-key icons, type 3 is a
     * command passed to handleMenuCommand, and type 4 is always consumed. Other types return
     * false.
     */
    @Override
    public final boolean handleEvent(Event ev) {
        boolean capture = false;
        switch (ev.getType()) {
            case 2: {
                // While a cinematic that cannot be skipped runs and no QTE runs, key events are
                // swallowed before they reach the key logic.
                if (MainGame.commandSequence.isRunning() && !QteEvent.running && !MainGame.commandSequence.isSuspended()) {
                    capture = true;
                    break;
                }
                // Key events without parameters skip the soft-key mapping but still reach the QTE
                // check below.
                if (ev.getParams() == null) break;
                switch (ev.getType()) {
                    case 2: {
                        // Mapping needs a non-zero first parameter and a second parameter carrying
                        // the key bit. Only the two soft-key bits map to an action; any other bit
                        // leaves e at -1 and nothing runs.
                        if (ev.getParams()[0] == 0 || ev.getParams().length <= 1) break;
                        int e = -1;
                        switch (ev.getParams()[1]) {
                            case 262144: {
                                if (MainGame.hero != null) {
                                    MainGame.hero.resetTarget();
                                }
                                // The raw key bit maps to the configurable action codes
                                // soft-key icons leftButtonIcon/rightButtonIcon. The target is reset before the action.
                                e = MainGame.leftButtonIcon;
                                break;
                            }
                            case 524288: {
                                if (MainGame.hero != null) {
                                    MainGame.hero.resetTarget();
                                }
                                e = MainGame.rightButtonIcon;
                            }
                        }
                        switch (e) {
                            case 11: {
                                MainGame.screenSwitcher.open(mainSceneSet);
                                break;
                            }
                            case 12: {
                                if (MainGame.hero.getLastEvent() == 5) break;
                                // The popup is opened with duration 20 when the short menu is in
                                // use and 250 otherwise, and the HUD is hidden first. A hero whose
                                // last event is 5 gets no popup.
                                int duration = MainGame.usesShortMenu() ? 20 : 250;
                                MainGame.setHudVisible(false);
                                MainGame.openPopupMenu(duration, getPriority());
                                break;
                            }
                            case 13: {
                                // Action 13 resets key state only when flushPending reports true.
                                if (!MainGame.commandSequence.flushPending()) break;
                                MainGame.resetKeyState();
                            }
                        }
                    }
                }
                // After key handling, a QTE that is running and has finished is closed. This
                // happens even when the key mapping above did nothing.
                if (QteEvent.running) {
                    if (QteEvent.finished) {
                        MainGame.qteEvent.finish();
                    }
                }
                capture = false;
                break;
            }
            case 3: {
                capture = LevelScriptHandler.handleMenuCommand(ev);
                break;
            }
            case 4: {
                // Type 4 events are always reported as captured, with no other effect.
                capture = true;
                break;
            }
        }
        return capture;
    }
}
