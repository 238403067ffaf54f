/*
 * Runs the game on the Display2 canvas: onUpdate advances a scene state machine each frame and
 * onRender paints the screen for that state. enterScene stores the target chapter, stage and spawn
 * and switches to state 3. The running branch of onUpdate then tears down the old scene, later
 * frames step loadStep from 0 to 25 while sprites and scene scripts load, and the finished load
 * places the hero and enters state 4. In state 4, key input becomes events, and queued dialogs,
 * effects, fades, zoom and banners advance through static fields. Progress, stage states and
 * purchase flags persist as small byte records.
 */
package com.dorverel.app;

import com.dorverel.engine.Animator;
import com.dorverel.engine.ByteStream;
import com.dorverel.engine.DebugOverlay;
import com.dorverel.engine.Display2;
import com.dorverel.engine.DrawUtil;
import com.dorverel.engine.GameEngine;
import com.dorverel.engine.IniParser;
import com.dorverel.engine.Placeholder;
import com.dorverel.engine.RmsStorage;
import com.dorverel.engine.TextRenderer;
import com.dorverel.engine.Tileset;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Hashtable;
import java.util.Vector;

public final class MainGame
extends Display2
implements ValueListener, Runnable {
  public static Hashtable cache;
  public static boolean tutorialKeyPressed;
  /**
   * Chapter, stage, x, y and direction of the last non-tutorial scene entered. saveChapter writes
   * them as five 16-bit values, and the restart path in onValue re-enters the scene they describe.
   */
  public static int chapterSave0;
  public static int chapterSave1;
  public static int chapterSave2;
  public static int chapterSave3;
  public static int chapterSave4;
  /**
   * Mirrors byte 0 of the GZ2-HEROSAVED record: read in state 0 of onUpdate, set by saveHeroFlag
   * and cleared by flush.
   */
  public static boolean hasSavedHero;
  public static boolean mapLocked;
  /**
   * trebleExp, finalJobUnlocked and levelLimitBroken are set by onPurchase and restored from
   * WYPAY_RMS at start-up. In this class mapLocked is only ever cleared, by feature 1.
   */
  public static boolean trebleExp;
  public static boolean finalJobUnlocked;
  public static boolean levelLimitBroken;
  /**
   * True from startFade until clearFade. While it is set, the HUD is not drawn and onRender paints
   * the fade after the world.
   */
  public static boolean fadeActive;
  /**
   * Set by onValue when a successful result 1 starts command sequence 20.
   */
  public static boolean cinematicStarted;
  public static boolean teammatesBought;
  public static boolean spareFlag;
  // Dialog boxes skip their translucent backing while set; nothing sets it
  static boolean simpleRender;
  public static boolean purchasing;
  /**
   * Scene state: 0 start-up, 1 sound prompt, 3 loading, 4 running. Input handling and the resume
   * menu treat 2 like the loading states.
   */
  public static int sceneState;
  /**
   * Painted in index order by onRender, so higher indexes cover lower ones.
   */
  private static Tileset[] tileLayers;
  /**
   * Pixel side of one collision cell, taken from the tileset's tile width; isBlocked also uses it
   * as the mover's size.
   */
  private static int tileSize;
  private static int chapterNo;
  private static int stageNo;
  private static int[] chapterNameIds;
  private static int[] chapterTypes;
  // Stage states: 0 locked, 1 visited, 2 unlocked and not yet visited
  private static byte[] stageStates;
  private static short[] stageOffsets;
  private static int spawnX;
  private static int spawnY;
  private static int spawnDirection;
  private static Animator animFront;
  private static Placeholder loadingResource;
  private static QuantitySelector quantitySelector;
  private static MenuScreen soundMenu;
  private static int solidCount;
  private static int enemyCount;
  private static byte[][] collisionMap;
  private static int mapWidth;
  private static int mapHeight;
  private static Hashtable suffixTable;
  /**
   * Current main city, taken from cityTable when such a scene is entered or from MAINCITY_RMS;
   * returnToCity goes back there.
   */
  private static int cityChapter;
  private static int cityStage;
  private static int cityX;
  private static int cityY;
  private static int cityDirection;
  static boolean mapUnlocked;
  static boolean allTeammates;
  /**
   * Hint rotation driven from onRender: hintIds are shown in order, and hintTimer counts each one
   * down from hintDuration.
   */
  private static int hintIndex;
  private static boolean hintShown;
  private static boolean hintsActive;
  private static int[] hintIds;
  private static int hintTimer;
  private static int hintDuration;
  /**
   * Gates the tutorial key; onRender moves it from 0 to 2 on the first tutorial frame.
   */
  private static int tutorialStep;
  private static String loadingTip;
  private static boolean flashing;
  private static boolean bannerVisible;
  /**
   * bannerTime runs from 0 to 500 ms while the banner opens and back down while it closes;
   * bannerDelay is both the wait before opening and the hold before closing.
   */
  private static long bannerTime;
  private static int bannerWidth;
  private static boolean bannerClosing;
  private static long bannerDelay;
  private static int bannerChapter;
  private static com.dorverel.engine.Sprite bannerSprite;
  private static boolean commonSpritesLoaded;
  /**
   * fadeTime counts up in onRender against fadeDuration; fadeMode picks the direction and
   * fadeColor the RGB of the tint.
   */
  private static int fadeTime;
  private static int fadeDuration;
  private static int fadeMode;
  private static int fadeColor;
  /**
   * Milliseconds until onUpdate drops the top chat line.
   */
  private static long chatTimer;
  /**
   * An ARGB colour. Colours with a non-zero alpha byte are drawn through the tiled image;
   * overlayTime is the remaining milliseconds; overlayOnTop places the overlay after the UI layers
   * instead of under the sprites.
   */
  private static int overlayColor;
  private static int overlayTime;
  private static boolean overlayOnTop;
  /**
   * Result of the last PayWrapper check, refreshed only for positive onValue results.
   */
  private static boolean paymentOk;
  /**
   * The first unpaid result 1 starts command sequence 35 and sets this; the next unpaid result 1
   * restarts from the saved position.
   */
  private static boolean restartConfirmed;
  private static boolean finalJobBought;
  private static boolean trebleExpBought;
  private static boolean levelLimitBought;
  public static LevelScriptHandler resources;
  public static TextRenderer textRenderer;
  public static HeroPlayer hero;
  public static MenuScreen popupMenu;
  public static MenuScreen systemMenu;
  public static int[] walkBounds;
  public static String saveFileName;
  private static int[] palette;
  public static boolean soundOn;
  public static boolean extraOption;
  public static ScreenSwitcher screenSwitcher;
  public static HotkeyScreen hotkeys;
  public static QteEvent qteEvent;
  public static ShakeCamera shakeCamera;
  public static CommandSequence commandSequence;
  public static GameHud gameHud;
  public static RoleInfoPanel effectLayer;
  public static OptionsMenu optionPanel;
  public static AboutScreen infoPanel;
  public static WorldMapScreen worldMap;
  public static HelpScreen topLayer;
  public static InventoryBag sidePanel;
  public static CharSelectScreen fullPanel;
  private static int drawCount;
  /**
   * Sort keys parallel to drawList; only the first drawCount entries are meaningful.
   */
  private static int[] drawDepths;
  /**
   * Filled through addSolidEntity and addEnemyEntity; clearScene replaces both with fresh arrays.
   */
  public static Sprite[] solidEntities;
  public static Sprite[] enemyEntities;
  private static int spareCounter;
  public static String mapName;
  private static Sprite[] drawList;
  public static boolean dialogActive;
  public static Animator loadingAnim;
  private static Vector spareList;
  private static boolean landscape;
  /**
   * 1.0 when unzoomed and up to 1.5 at the peak of a zoom; reset to 1.0 whenever the scene state
   * goes to 0 or 3.
   */
  public static float zoomScale;
  private static boolean zoomHolding;
  public static boolean zoomActive;
  private static int zoomHoldTime;
  private static int zoomDelay;
  private static int zoomCooldown;
  private static int zoomSteps;
  private static int zoomAfterTime;
  private static Effect zoomEffect;
  /**
   * Loading progress from 0 to 25, also the basis of the percentage paintLoading prints;
   * releaseLoading returns it to 0.
   */
  public static int loadStep;
  private static Animator[] tutorialAnims;
  private static int[] tutorialX;
  private static int[] tutorialY;
  private static int barStep;
  private static int barWidth;
  private static boolean hudVisible;
  private static int flashCount;
  private static int flashIndex;
  private static int spareValue;
  private static boolean sceneChanged;
  private static boolean sceneReady;
  private static String spareText;
  static boolean spareToggle;
  public static boolean tutorialScene;
  private static String[][] textRows;
  private static int textRowCount;
  private static boolean textEnabled;
  /**
   * Icon ids of the two side buttons; -1 draws no button.
   */
  public static int leftButtonIcon;
  public static int rightButtonIcon;
  private static boolean leftKeyHeld;
  private static boolean rightKeyHeld;
  private static boolean buttonsVisible;
  private static int[][] cityTable;
  /**
   * Kill total kept as -1 minus the count; see saveKillCountRms.
   */
  public static int killCount;
  /**
   * One flag per feature 1 to 11, at index feature - 1.
   */
  private static boolean[] purchased;
  public static String packToken;
  /**
   * Number of frames still to be painted black after a scene starts. While it is above 0, key
   * input is ignored and addToDrawList also accepts off-screen entities.
   */
  private static int blankFrames;
  /**
   * Portal and entry data: {cinematic id, counted enemy type, kills needed, kills so far, portal
   * object id, opened flag}. clearScene resets all six entries to 0.
   */
  public static int[] portalInfo;
  /**
   * Six reusable boxes, one slot per dialog type. Slot 3 is the hint and message box shared by
   * showHint, showMessage and the layout helpers.
   */
  private static TalkBox[] dialogBoxes;
  /**
   * Pending int[] requests, taken oldest first by updateDialogs.
   */
  private static Vector dialogQueue;
  private static boolean dialogQueueDone;
  private static int activeDialog;
  private static Animator fadeAnim;
  private static int spareLimit;
  private static int spareIndex;
  /**
   * Up to three chat lines, oldest in slot 0, shown at the left of the running screen.
   */
  private static String[] chatLines;
  private static boolean filterStarted;
  /**
   * Purchase counters that raise the reward of each repeat gold, gem and skill point purchase.
   */
  private static int goldPurchases;
  private static int gemPurchases;
  private static int skillPurchases;
  public static int skillCapBonus;
  /**
   * Completion flags and countdown cursors of the four sprite groups loaded during scene loading.
   * Nothing in this class resets them, so each group is scanned once per run.
   */
  private static boolean group1Done;
  private static boolean group2Done;
  private static boolean group4Done;
  private static boolean group3Done;
  private static int group2Cursor;
  private static int group1Cursor;
  private static int group3Cursor;
  private static int group4Cursor;
  /**
   * Three effect slots, each holding the effect object, the id it plays and whether it blocks
   * world updates. effectQueue holds slot numbers waiting to play, and currentEffect holds the
   * playing slot or -1.
   */
  private static Effect[] queuedEffects;
  private static int[] queuedEffectIds;
  private static boolean[] queuedEffectBlocks;
  private static boolean effectBlocking;
  private static int currentEffect;
  private static Vector effectQueue;
  /**
   * While true, checkDevice passes on any device.
   */
  private static boolean allowEmulator;
  public static boolean needsRepaint;

  static {
    // Font colours for the text renderer
    palette = new int[] { 16777215, 0, 16711680, 0, 65280, 0, 65535, 0, 16776960, 0,
      15728782, 16777215, 15885601, 0, 15466636, -1, 16711680, -1, 65280, -1,
      255, -1, 16776960, -1, 8388736, -1, 15885601, -1, 8355711, 0,
      0, 16777215, 15466636, 16777215, 16225308, 0, 16225308, -1 };
    soundOn = false;
    extraOption = false;
    screenSwitcher = new ScreenSwitcher();
    hotkeys = new HotkeyScreen();
    qteEvent = new QteEvent();
    shakeCamera = new ShakeCamera();
    commandSequence = new CommandSequence();
    gameHud = new GameHud();
    effectLayer = new RoleInfoPanel();
    optionPanel = new OptionsMenu();
    infoPanel = new AboutScreen();
    worldMap = new WorldMapScreen();
    topLayer = new HelpScreen();
    sidePanel = new InventoryBag();
    fullPanel = new CharSelectScreen();
    drawCount = 0;
    drawDepths = new int[200];
    solidEntities = new Sprite[30];
    enemyEntities = new Sprite[30];
    spareCounter = 0;
    mapName = null;
    drawList = new Sprite[200];
    dialogActive = false;
    loadingAnim = null;
    spareList = new Vector<>();
    landscape = true;
    zoomScale = 1.0F;
    zoomHolding = false;
    zoomActive = false;
    zoomHoldTime = 0;
    zoomDelay = 0;
    zoomCooldown = 0;
    zoomSteps = 0;
    zoomAfterTime = 0;
    zoomEffect = null;
    loadStep = 0;
    tutorialAnims = null;
    tutorialX = null;
    tutorialY = null;
    barStep = intToFixed(255) / 500;
    // Half the screen width at class load; the loading bar keeps this width because nothing in
    // this class changes it.
    barWidth = getScreenWidth() >> 1;
    hudVisible = true;
    flashCount = 0;
    flashIndex = 0;
    spareValue = 0;
    sceneChanged = false;
    sceneReady = false;
    spareText = "";
    spareToggle = false;
    tutorialScene = false;
    textRows = new String[5][];
    textRowCount = 0;
    textEnabled = true;
    leftButtonIcon = -1;
    rightButtonIcon = -1;
    leftKeyHeld = false;
    rightKeyHeld = false;
    buttonsVisible = true;
    // The four main cities (chapter, stage, x, y, direction); x and y -1 keep the stage script's
    // hero position. Row 0 is the default (no saved main city): the new game's town (21, 1).
    cityTable = new int[][] { { 21, 1, -1, -1, 0 }, { 5, 1, -1, -1, 0 }, { 9, 1, -1, -1, 0 }, { 14, 1, -1, -1, 0 } };
    killCount = -1;
    purchased = new boolean[11];
    packToken = null;
    blankFrames = 0;
    portalInfo = new int[6];
    dialogBoxes = new TalkBox[6];
    dialogQueue = new Vector<>(5, 1);
    dialogQueueDone = false;
    activeDialog = -1;
    fadeAnim = null;
    spareLimit = 5;
    spareIndex = 0;
    chatLines = new String[3];
    filterStarted = false;
    goldPurchases = 0;
    gemPurchases = 0;
    skillPurchases = 0;
    skillCapBonus = 0;
    group1Done = false;
    group2Done = false;
    group4Done = false;
    group3Done = false;
    // Each loader cursor starts at the top sprite id of its group and counts down: group 1 covers
    // 109 to 90, group 2 covers 129 to 110, group 3 covers 279 to 270 and group 4 covers 269 to
    // 255.
    group2Cursor = 129;
    group1Cursor = 109;
    group3Cursor = 279;
    group4Cursor = 269;
    queuedEffects = new Effect[3];
    queuedEffectIds = new int[3];
    queuedEffectBlocks = new boolean[3];
    effectBlocking = false;
    currentEffect = -1;
    effectQueue = new Vector<>(3, 1);
    allowEmulator = true;
    needsRepaint = true;
  }

  public MainGame(Object paramObject1, Object paramObject2)
  {
    super(paramObject1, paramObject2);
  }

  public static void deleteChapterRms()
  {
    RmsStorage.deleteRecord("CHAPTER_RMS");
  }

  public static void saveHeroFlag()
  {
    // Byte 0 is the saved flag, so hero must already exist for the second byte to be filled; the
    // character id is narrowed to one byte.
    byte[] flags = new byte[2];
    hasSavedHero = true;
    flags[0] = (byte)(hasSavedHero ? 1 : 0);
    // Which hero is saved: a continue after a restart rebuilds that one.
    flags[1] = (byte)hero.getCurrentCharId();
    RmsStorage.writeRecord("GZ2-HEROSAVED", flags);
  }

  public static void flush()
  {
    RmsStorage.deleteRecord("GZ2-HEROSAVED");
    hasSavedHero = false;
  }

  public static void saveKillCountRms()
  {
    // killCount holds -1 minus the kills, so 0 kills is -1 and 5 kills is -6. This recovers 5 and
    // caps the value at 999999.
    int count = -1 - killCount;
    if (count > 999999) {
      count = 999999;
    }
    // Written low byte first as four bytes; state 0 of onUpdate reads it back through
    // ByteStream.readInt and applies the same -1 minus rule.
    RmsStorage.writeRecord("KILL_ENEMY_COUNT_RMS", new byte[] { (byte)count, (byte)(count >> 8), (byte)(count >> 16), (byte)(count >> 24) });
  }

  private static void setSceneState(int state)
  {
    // Only states 0, 3 and 4 have side effects. States 0 and 3 both silence sound, hide the side
    // buttons, pick a fresh loading tip, lock the direction pad and reset every zoom field to the
    // unzoomed scale. State 4 restarts track 0 when sound is on.
    sceneState = state;
    switch (state)
    {
    case 0:
    case 3:
      if (soundOn) {
        SoundPlayer.stopAll();
      }
      setButtons(-1, -1, false);
      // enterScene has already set tutorialScene before calling this, so the tutorial animations
      // survive a switch into the tutorial scene and are released when any other scene loads.
      if ((state == 3) && (!tutorialScene) && (tutorialAnims != null))
      {
        for (int i = tutorialAnims.length - 1; i >= 0; i--)
        {
          if (tutorialAnims[i] != null) {
            SpriteCache.releaseSprite(tutorialAnims[i].getData());
          }
          tutorialAnims[i] = null;
        }
        tutorialAnims = null;
        System.gc();
        sleepBriefly();
      }
      // The tip is a random text id from the 801 to 859 range, wrapped and drawn centred by
      // paintLoading.
      loadingTip = TextTable.getText(randomRange(801, 859));
      DirectionPad.setEnabled(false);
      zoomActive = false;
      zoomHolding = false;
      zoomCooldown = 0;
      zoomScale = 1.0F;
      zoomHoldTime = 0;
      zoomSteps = 0;
      break;
    case 4:
      if (soundOn)
      {
        SoundPlayer.stopAll();
        SoundPlayer.playSound(0, -1);
      }
      break;
    default:
      break;
    }
  }

  // Reduces a key mask to the key groups the game reacts to; 1 means none
  private static int filterKeys(int keys)
  {
    // Groups are tested in priority order, but the chosen group only decides whether the mask
    // passes. Any recognised bit returns the whole mask unchanged, and a mask with none of them
    // returns 1: 0x40 returns 0x40, while 0x1 returns 1.
    int group = 1;
    if ((keys & 0x40000) != 0) {
      group = 262144;
    } else if ((keys & 0x80000) != 0) {
      group = 524288;
    } else if ((keys & 0x820) != 0) {
      group = 2080;
    } else if ((keys & 0x3A280) != 0)
    {
      if ((keys & 0x80) != 0) {
        group = 128;
      } else if ((keys & 0x200) != 0) {
        group = 512;
      } else if ((keys & 0x2000) != 0) {
        group = 8192;
      } else if ((keys & 0x8000) != 0) {
        group = 32768;
      } else if ((keys & 0x10000) != 0) {
        group = 65536;
      } else if ((keys & 0x20000) != 0) {
        group = 131072;
      }
    }
    else if ((keys & 0x551E) != 0) {
      if ((keys & 0x102) != 0) {
        group = 258;
      } else if ((keys & 0x4004) != 0) {
        group = 16388;
      } else if ((keys & 0x408) != 0) {
        group = 1032;
      } else if ((keys & 0x1010) != 0) {
        group = 4112;
      }
    } else if ((keys & 0x40) != 0) {
      group = 64;
    }
    if (group == 1) {
      return 1;
    }
    return keys;
  }

  public static void saveKillCountRmsClear()
  {
    RmsStorage.deleteRecord("KILL_ENEMY_COUNT_RMS");
    // -1 is the stored form of zero kills.
    killCount = -1;
  }

  public static void autoSave()
  {
    // Acts only once a hero exists; after saving the hero's state it adds a fixed confirmation
    // line to the chat area.
    if (hero != null)
    {
      hero.saveState();
      addChatLine("\u81ea\u52a8\u5b58\u6863\u6210\u529f\uff01", 0);
    }
  }

  public static boolean isPackTokenSaved()
  {
    // True only when a token is set and equals the one stored in GZ-RMSPACK2; a missing or
    // unreadable record counts as not saved.
    if (packToken != null)
    {
      String saved = loadPackToken();
      if ((saved != null) && (packToken.equals(saved))) {
        return true;
      }
    }
    return false;
  }

  public static void savePackToken()
  {
    if (packToken != null)
    {
      // writeUTF stores a two-byte length followed by modified UTF-8 bytes, the form loadPackToken
      // reads back with readUTF. A write failure is only logged.
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bos);
      try
      {
        out.writeUTF(packToken);
        byte[] buffer = bos.toByteArray();
        bos.reset();
        RmsStorage.writeRecord("GZ-RMSPACK2", buffer);
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
  }

  public static boolean heroReachedLevel10()
  {
    return hero.getLevel() >= 10;
  }

  public static String getChapterOption()
  {
    // Rows of chapterOption.ini are keyed by the chapter number as a string. The current chapter's
    // first column is returned, or null when the file or the row is missing.
    Hashtable ht = IniParser.parseFile("/chapterOption.ini", 3, 3, "chapterOption", "UTF-8");
    String option;
    if (ht == null)
    {
      option = null;
    }
    else
    {
      String[] values = (String[])ht.get("" + chapterNo);
      option = values == null ? null : values[0];
    }
    return option;
  }

  public static void hideHint()
  {
    if (dialogBoxes[3] != null) {
      dialogBoxes[3].close();
    }
  }

  public static void updateDialogs()
  {
    // Called once per running frame. While no dialog is active, it ticks the hint box and opens
    // the oldest queued request, so requests play strictly in queue order, one per closed dialog.
    // Taking the last request sets dialogQueueDone. The next frame with dialogActive false and an
    // empty queue then closes every box and gives the direction pad back, unless a command
    // sequence is still running.
    if (!dialogActive)
    {
      TalkBox hintBox = dialogBoxes[3];
      if (hintBox != null) {
        hintBox.update();
      }
      if (dialogQueue.size() > 0)
      {
        if ((hintBox != null) && (hintBox.hasStatus(16))) {
          hintBox.close();
        }
        int[] request = (int[])dialogQueue.elementAt(0);
        dialogQueue.removeElementAt(0);
        if (request[0] == 41)
        {
          TalkBox box1 = dialogBoxes[1];
          if (box1 != null) {
            box1.close();
          }
          TalkBox box0 = dialogBoxes[0];
          if (box0 != null) {
            box0.close();
          }
        }
        showDialogText(request[0], request[1], request[2], request[3], request[4]);
        dialogActive = true;
        // Clears the hero's current target while the dialog is up.
        hero.resetTarget();
        if (dialogQueue.size() == 0) {
          dialogQueueDone = true;
        }
        DirectionPad.setEnabled(false);
      }
      else if (dialogQueueDone)
      {
        dialogQueueDone = false;
        clearDialogs();
        if (!commandSequence.isRunning()) {
          DirectionPad.setEnabled(true);
        }
      }
    }
  }

  public static void clearDialogs()
  {
    // Forgets the active slot, drops pending requests and closes all six boxes; the boxes stay
    // allocated for reuse by the show methods.
    activeDialog = -1;
    if (dialogQueue.size() > 0) {
      dialogQueue.removeAllElements();
    }
    for (int i = dialogBoxes.length - 1; i >= 0; i--)
    {
      TalkBox box = dialogBoxes[i];
      if (box != null) {
        box.close();
      }
    }
  }

  public static void clearFade()
  {
    // Returns the fade sprite to SpriteCache and zeroes the timing, so the next startFade obtains
    // a fresh animator.
    if (fadeAnim != null)
    {
      SpriteCache.releaseSprite(fadeAnim.getData());
      fadeAnim = null;
    }
    fadeTime = 0;
    fadeDuration = 0;
    fadeActive = false;
  }

  public static void clearOverlay()
  {
    // A -1 colour with zero time means no overlay: paintOverlay draws nothing while overlayTime is
    // 0.
    overlayColor = -1;
    overlayTime = 0;
    overlayOnTop = false;
  }

  public static boolean usesShortMenu()
  {
    // The same paid-feature-1 test that resumeGame uses to choose popup menu 20 over 250.
    return PayWrapper.isPayed(1);
  }

  public static void postSpecialEvent()
  {
    Event.dispatch(Event.obtain(3, new int[] { 172 }, -1, -1));
  }

  public static void toggleEmulatorCheck()
  {
    // Flips the override that lets checkDevice pass on any device.
    allowEmulator = !allowEmulator;
  }

  public static boolean checkDevice()
  {
    // 8 MB or more of heap is taken, with the emulator classes, as a sign of a desktop emulator
    int largeMemory = Runtime.getRuntime().totalMemory() >= 8000000L ? 1 : 0;
    // Set to 1 only when all three classes load: the first missing class throws and skips the
    // rest.
    int emulator = 0;
    try
    {
      Class.forName("emulator.Emulator");
      Class.forName("emulator.GLEmulator");
      Class.forName("com.sprintpcs.util.System");
      emulator = 1;
    }
    catch (Exception e)
    {
      // classes missing: not running in an emulator
    }
    // Passes on a device with under 8 MB of total heap and no emulator classes, or on any device
    // while allowEmulator is true, which is its initial value. On failure the system menu opens
    // and a fixed message shows for 3000 ms.
    boolean allowed = ((largeMemory == 0) && (emulator == 0)) | allowEmulator;
    if (!allowed)
    {
      systemMenu.open();
      showMessage("\u8bf7\u5728\u624b\u673a\u4e0a\u8fd0\u884c\u6b64\u6e38\u620f\uff01", 3000);
    }
    return allowed;
  }

  private static TalkBox showDialog(int type, String text, int duration)
  {
    // Maps a dialog type to one of the six box slots: 41 to 2, 42 to 3, 69 to 1, 129 to 4, 257 to
    // 5, and any other type to 0. Unlike showDialogText, type 41 goes to slot 2 here, so text
    // dialogs from openDialog and id dialogs from the queue use different boxes.
    int index = 0;
    switch (type)
    {
    case 41:
      index = 2;
      break;
    case 42:
      index = 3;
      break;
    case 69:
      index = 1;
      break;
    case 129:
      index = 4;
      break;
    case 257:
      index = 5;
      break;
    default:
      break;
    }
    if (dialogBoxes[index] == null) {
      dialogBoxes[index] = new TalkBox();
    }
    // Type 42 messages leave activeDialog pointing at whatever dialog was already active.
    if (type != 42) {
      activeDialog = index;
    }
    dialogBoxes[index].openText(type, text, duration);
    return dialogBoxes[index];
  }

  protected static void paintLoading(int total)
  {
    GameEngine.setColor(0);
    GameEngine.drawClippedRect(0, 0, getScreenWidth(), getScreenHeight());
    if (animFront != null)
    {
      animFront.tick();
      animFront.paint();
    }
    if (textRenderer != null)
    {
      textRenderer.setPageIndex(0);
      // Progress is loadStep as a percentage of total. With total 25, a loadStep of 10 prints 40%
      // and fills 10 × barWidth / 25 pixels of the bar, 64 pixels for a 160-pixel bar.
      textRenderer.drawString(graphics2, "" + loadStep * 100 / total + "%", getScreenWidth() >> 1, getScreenHeight() - 25 - 5, 33);
      int barX = getScreenWidth() - barWidth >> 1;
      int barY = getScreenHeight() - 25;
      setColor(0);
      drawClippedRect(barX, barY, barWidth, 5);
      setColor(7500402);
      drawRectOutline(barX, barY, barWidth, 5);
      setColor(16777215);
      fillScreenRect(barX, barY, loadStep * barWidth / total, 5);
      drawClippedRect(barX + 2, barY + 2, barWidth - 4, 2);
      fillScreenRect(0, 0, getScreenWidth(), getScreenHeight());
    }
    textRenderer.setPageIndex(0);
    // The tip is wrapped to the screen width less 40 pixels and drawn at the screen centre.
    short[] lines = textRenderer.paginate(loadingTip, getScreenWidth() - 40);
    textRenderer.drawPages(GameEngine.graphics2, loadingTip, lines, getScreenWidth() >> 1, getScreenHeight() >> 1, 0, -1, 33);
  }

  public static void setOverlay(int color, int time, int onTop)
  {
    overlayColor = color;
    overlayTime = time;
    // Only 1 puts the overlay on top: onRender then paints it after the UI layers instead of
    // between the tile layers and the sprites.
    overlayOnTop = (onTop == 1);
  }

  public static void layoutHint(int x, int y, int width, int anchor)
  {
    // Slot 3 must already exist, which showHint or showMessage ensure.
    dialogBoxes[3].placeBox(width, -1, x, y, 0, 0, anchor, 3, -1, true);
  }

  public static void enterScene(int chapter, int stage, int x, int y, int direction)
  {
    // Chapters 1 to 20 are world-map chapters: the map is reloaded only when the chapter differs
    // from the one it shows, and the selected area then follows the stage.
    if ((chapter > 0) && (chapter <= 20))
    {
      if (chapter != worldMap.playerType)
      {
        worldMap.playerType = ((byte)chapter);
        worldMap.loadMap(worldMap.playerType);
      }
      worldMap.selectedArea = ((byte)stage);
      worldMap.setFrameImage(chapter, stage);
    }
    setChapterStage(chapter, stage);
    // Spawn x and y of -1 keep the position the scene sets; the loader applies them only when both
    // differ from -1.
    spawnX = x;
    spawnY = y;
    spawnDirection = direction;
    Enemy.enemyCount = 0;
    if (chatLines != null)
    {
      for (int i = chatLines.length - 1; i >= 0; i--) {
        if (chatLines[i] != null) {
          chatLines[i] = null;
        }
      }
    }
    sceneReady = false;
    sceneChanged = true;
    // A banner runs only when the chapter changes, after a 400 ms wait. resetBanner sets
    // bannerChapter to -1, so re-entering the same chapter then shows it again.
    if ((chapter > 0) && (chapter != bannerChapter))
    {
      bannerVisible = true;
      bannerDelay = 400L;
      bannerChapter = chapter;
      bannerClosing = false;
      bannerTime = 0L;
      bannerWidth = 0;
    }
    mapName = null;
    if (worldMap != null) {
      mapName = worldMap.getSelectedName();
    }
    tutorialScene = ((chapter == 0) && (2 == stage));
    currentEffect = -1;
    // When the target is one of the four cityTable rows, that row becomes the main city for
    // returnToCity and saveMainCity, using the table's position rather than the x and y passed in.
    int i = 0;
    while (i < 4)
    {
      if ((chapter != cityTable[i][0]) || (stage != cityTable[i][1]))
      {
        i++;
        continue;
      }
      cityChapter = cityTable[i][0];
      cityStage = cityTable[i][1];
      cityX = cityTable[i][2];
      cityY = cityTable[i][3];
      cityDirection = cityTable[i][4];
      break;
    }
    // The tutorial is never recorded, so saveChapter and the restart path always point at the last
    // real scene.
    if (!tutorialScene)
    {
      chapterSave0 = chapter;
      chapterSave1 = stage;
      chapterSave2 = x;
      chapterSave3 = y;
      chapterSave4 = direction;
    }
    // State 3 is only a request here. The running branch of onUpdate sees it at the end of the
    // frame and clears the old scene, and the following frames load the new one.
    setSceneState(3);
  }

  public static void startFade(int spriteId, int animation, int x, int y, int duration, int mode, int color)
  {
    // A missing sprite still starts the fade, which then only tints the screen with fadeColor.
    com.dorverel.engine.Sprite sprite = SpriteCache.loadSprite(spriteId);
    if (sprite != null)
    {
      // An existing animator is kept, and only its sprite data is swapped after the old data goes
      // back to the cache.
      if (fadeAnim != null) {
        SpriteCache.releaseSprite(fadeAnim.getData());
      }
      if (fadeAnim == null) {
        fadeAnim = Animator.obtain();
      }
      fadeAnim.setData(sprite);
      fadeAnim.setAnimation(animation);
      fadeAnim.setAnchor(x, y);
    }
    // Mode 0 fades the tint from opaque to clear over duration ms, and mode 1 from clear to
    // opaque; onRender advances fadeTime and ends the fade.
    fadeTime = 0;
    fadeDuration = duration;
    fadeActive = true;
    fadeMode = mode;
    fadeColor = color;
  }

  public static void setButtons(int left, int right, boolean visible)
  {
    buttonsVisible = visible;
    storeButtonIcons(left, right);
  }

  static void setTileLayer(int index, Tileset layers)
  {
    // createTileLayers must run first to size the array.
    tileLayers[index] = layers;
  }

  static void initCollisionMap(Tileset layers)
  {
    // Array.newInstance with these dimensions yields a zeroed byte[width][height]: the first index
    // is the horizontal tile, and every cell starts open.
    int[] dimensions = { layers.getTileCountWidth(), layers.getTileCountHeight() };
    collisionMap = null;
    collisionMap = ((byte[][])Array.newInstance(byte.class, dimensions));
    // Collision cells are square with the tileset's tile width; tile height is not consulted.
    tileSize = layers.getTileWidth();
  }

  public static final void addToDrawList(Sprite entity)
  {
    // inDrawList stops an entity from being added twice before clearDrawList resets the list, and
    // at most 200 entries fit. Off-screen entities are skipped except during blank frames, when
    // every entity is queued.
    if ((!entity.inDrawList) && (drawCount < 200) && ((blankFrames > 0) || (entity.isVisibleOnScreen())))
    {
      entity.inDrawList = true;
      drawList[drawCount] = entity;
      // getPackedPosition supplies the sort key; onRender sorts drawDepths each frame to choose
      // the drawing order.
      drawDepths[drawCount] = entity.getPackedPosition();
      drawCount += 1;
    }
  }

  public static void onPurchase(String product)
  {
    // Maps a product name back to its feature number (1 to 9), marks purchased[feature - 1] and
    // applies the effect at once. An unrecognised name leaves feature 0 and changes nothing.
    int feature = 0;
    boolean persist = false;
    if (product.equals("PayUnlockMap"))
    {
      feature = 1;
      persist = true;
    }
    else if (product.equals("PayTrebleExp"))
    {
      feature = 3;
      persist = true;
    }
    else if (product.equals("PayAllTemmate"))
    {
      feature = 6;
      persist = true;
    }
    else if (product.equals("PayFinalJob"))
    {
      feature = 8;
      persist = true;
    }
    else if (product.equals("PayBreakLevelLimit"))
    {
      feature = 9;
      persist = true;
    }
    else if (product.equals("PayReborn"))
    {
      feature = 2;
      persist = false;
    }
    else if (product.equals("PayJewel"))
    {
      feature = 7;
      persist = false;
    }
    else if (product.equals("PayResetSkillPoint"))
    {
      feature = 4;
      persist = false;
    }
    else if (product.equals("PaySkillPoint"))
    {
      feature = 5;
      persist = false;
    }
    if (feature > 0)
    {
      purchased[(feature - 1)] = true;
      switch (feature)
      {
      case 1:
        mapUnlocked = true;
        mapLocked = false;
        break;
      case 2:
        hero.resetGame();
        if (popupMenu != null) {
          popupMenu.applyViewDef();
        }
        break;
      case 3:
        trebleExp = true;
        break;
      case 4:
        hero.clearSkillProgress();
        break;
      case 5:
        hero.setSkillPoints(5);
        break;
      case 6:
        allTeammates = true;
        FriendScreen.maxFriends = 4;
        hero.setSkillProgressDefaults();
        break;
      case 7:
        HeroPlayer.triggerEvent(5);
        break;
      case 8:
        finalJobUnlocked = true;
        break;
      case 9:
        levelLimitBroken = true;
        break;
      default:
        break;
      }
    }
    if (persist)
    {
      // Only the five persistent features are written, in the order 1, 3, 6, 8, 9, matching how
      // state 0 of onUpdate reads WYPAY_RMS back; consumable purchases are not stored.
      RmsStorage.writeRecord("WYPAY_RMS", new byte[] { (byte)(purchased[0] ? 1 : 0), (byte)(purchased[2] ? 1 : 0), (byte)(purchased[5] ? 1 : 0), (byte)(purchased[7] ? 1 : 0), (byte)(purchased[8] ? 1 : 0) });
    }
  }

  public static void showMessage(String text, int duration)
  {
    // Messages use type 42 in slot 3 and do not claim activeDialog.
    showDialog(42, text, duration);
  }

  public static void openQuantitySelector(String title, String text, int min, int max, int id, int value)
  {
    // One selector is created and then reused; setItem refreshes its text and range. Status flag
    // 32 is set after showing it, as on the other panels this class keeps between scenes.
    if (quantitySelector == null) {
      quantitySelector = QuantitySelector.create(title, text, min, max);
    } else {
      quantitySelector.setItem(title, text, min, max);
    }
    quantitySelector.setSourceId(value);
    quantitySelector.setItemId(id);
    quantitySelector.show();
    quantitySelector.setStatusFlag(32, true);
  }

  public static void setHudVisible(boolean visible)
  {
    // Hiding the HUD also locks the direction pad, and showing the HUD unlocks it again.
    hudVisible = visible;
    DirectionPad.setEnabled(visible);
  }

  public static void setButtonIcons(int[] icons)
  {
    // Takes {left, right} icon ids in the form getButtonIcons returns, and also makes the buttons
    // visible.
    buttonsVisible = true;
    storeButtonIcons(icons[0], icons[1]);
  }

  private static boolean handleTutorialEvent(Event event)
  {
    // While the tutorial waits for its key, onUpdate and onTertiary send key events here instead
    // of posting them, so the game sees none of them. A press in the 0x820 group counts only from
    // tutorialStep 2, which onRender reaches on the first tutorial frame. That press sets
    // tutorialKeyPressed, and afterwards input flows normally.
    boolean handled = false;
    int[] values = event.getParams();
    switch (event.getType())
    {
    case 2:
      if (((values[1] & 0x820) != 0) && (tutorialStep >= 2))
      {
        tutorialKeyPressed = true;
        handled = true;
      }
      break;
    default:
      break;
    }
    return handled;
  }

  private static void clearScene()
  {
    // Tears down everything scene-specific before the next load: tile layers, walk bounds, entity
    // lists (the enemy list comes back with 15 slots), overlay, shake, portal data, running
    // sequences and open panels. systemMenu is dropped outright. Objects in zGlobal lose their
    // event registration and are reset unless they carry status flag 32, which this class sets on
    // the panels it keeps between scenes.
    if (tileLayers != null) {
      for (int i = tileLayers.length - 1; i >= 0; i--) {
        if (tileLayers[i] != null) {
          tileLayers[i].releaseAllLayers();
        }
      }
    }
    walkBounds = null;
    solidCount = 0;
    solidEntities = new Sprite[30];
    enemyCount = 0;
    enemyEntities = new Sprite[15];
    clearOverlay();
    ShakeCamera.stopShake();
    portalInfo = new int[6];
    if (commandSequence != null)
    {
      if (commandSequence.isRunning()) {
        commandSequence.applyViewDef();
      }
      commandSequence.release();
    }
    if (fullPanel != null) {
      fullPanel.applyViewDef();
    }
    if (sidePanel != null) {
      sidePanel.reset();
    }
    if (gameHud != null) {
      gameHud.reset();
    }
    if (qteEvent != null) {
      qteEvent.finish();
    }
    if (systemMenu != null) {
      systemMenu.applyViewDef();
    }
    systemMenu = null;
    if (hero != null) {
      hero.resetAll();
    }
    if (screenSwitcher != null) {
      screenSwitcher.close();
    }
    if (popupMenu != null) {
      popupMenu.applyViewDef();
    }
    if (effectLayer != null) {
      effectLayer.applyViewDef();
    }
    if (optionPanel != null) {
      optionPanel.reset();
    }
    if (worldMap != null) {
      worldMap.applyViewDef();
    }
    if (topLayer != null) {
      topLayer.applyViewDef();
    }
    clearDrawList();
    zGlobal.clearLayerObjects();
    int[] ids = zGlobal.getObjectMap().keys();
    for (int i = ids.length - 1; i >= 0; i--)
    {
      Sprite entity = zGlobal.getObject(ids[i]);
      if (!entity.hasStatus(32))
      {
        Event.unregister(entity);
        entity.reset();
      }
    }
    if (textRenderer != null) {
      textRenderer.clearCache();
    }
    clearFade();
    GameHud.showSlotTip("", 0, 0);
    System.gc();
    sleepBriefly();
  }

  private static void clearDrawList()
  {
    // Each entry's inDrawList flag is cleared so that addToDrawList accepts the entity again.
    for (int i = drawCount - 1; i >= 0; i--)
    {
      drawList[i].inDrawList = false;
      drawList[i] = null;
    }
    drawCount = 0;
  }

  private static String loadPackToken()
  {
    // Returns null when the record is absent; a read error is logged and also yields null.
    String token = null;
    byte[] buffer = RmsStorage.readRecord("GZ-RMSPACK2");
    if (buffer != null)
    {
      ByteArrayInputStream bis = new ByteArrayInputStream(buffer);
      DataInputStream in = new DataInputStream(bis);
      try
      {
        token = in.readUTF();
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
      bis.reset();
    }
    return token;
  }

  private static boolean paintOverlay()
  {
    // The running update counts overlayTime down only while it is positive, so a negative time set
    // through setOverlay keeps the overlay painted until clearOverlay.
    if (overlayTime == 0) {
      return false;
    }
    int width = getScreenWidth();
    int height = getScreenHeight();
    // A colour with a non-zero alpha byte goes through the tiled image path that the fade also
    // uses; a colour with zero alpha, such as 0x000000FF, is painted as a solid fill.
    if ((overlayColor & 0xFF000000) != 0)
    {
      Display2.fillTileImage(overlayColor);
      Display2.drawTiledRegion(Display2.graphics2, 0, 0, width, height);
    }
    else
    {
      Display2.setColor(overlayColor);
      Display2.drawClippedRect(0, 0, width, height);
    }
    return true;
  }

  private static void loadSpriteGroup1()
  {
    // Loads at most one sprite per call, scanning down from group1Cursor and skipping ids whose
    // load returns null. It runs only while loadStep is 0 to 4, adds one per sprite but holds at 4
    // until the cursor passes 90, then jumps to 5 so group 2 can start. The first call, with
    // loadStep 1, loads id 109 and leaves loadStep at 2 and the cursor at 108.
    if ((group1Done) || (loadStep < 0) || (loadStep >= 5)) {
      return;
    }
    for (int id = group1Cursor; id >= 90; id--)
    {
      group1Cursor -= 1;
      if (SpriteCache.loadSprite(id) != null)
      {
        loadStep += 1;
        break;
      }
    }
    if (loadStep >= 5) {
      loadStep = 4;
    }
    if (group1Cursor < 90)
    {
      group1Done = true;
      loadStep = 5;
    }
  }

  private static void loadSpriteGroup2()
  {
    // Same scheme as group 1 for ids 129 down to 110, active while loadStep is 5 to 9 and
    // finishing at 10.
    if ((group2Done) || (loadStep < 5) || (loadStep >= 10)) {
      return;
    }
    for (int id = group2Cursor; id >= 110; id--)
    {
      group2Cursor -= 1;
      if (SpriteCache.loadSprite(id) != null)
      {
        loadStep += 1;
        break;
      }
    }
    if (loadStep >= 10) {
      loadStep = 9;
    }
    if (group2Cursor < 110)
    {
      group2Done = true;
      loadStep = 10;
    }
  }

  private static void loadSpriteGroup3()
  {
    // Same scheme for ids 279 down to 270, active while loadStep is 10 to 14 and finishing at 15.
    if ((group3Done) || (loadStep < 10) || (loadStep >= 15)) {
      return;
    }
    for (int id = group3Cursor; id >= 270; id--)
    {
      group3Cursor -= 1;
      if (SpriteCache.loadSprite(id) != null)
      {
        loadStep += 1;
        break;
      }
    }
    if (loadStep >= 15) {
      loadStep = 14;
    }
    if (group3Cursor < 270)
    {
      group3Done = true;
      loadStep = 15;
    }
  }

  private static void loadSpriteGroup4()
  {
    // Ids 269 down to 255, with room for only two steps, 15 and 16. Finishing sets 17, where
    // onUpdate moves on to the scene-script phase.
    if ((group4Done) || (loadStep < 15) || (loadStep >= 17)) {
      return;
    }
    for (int id = group4Cursor; id >= 255; id--)
    {
      group4Cursor -= 1;
      if (SpriteCache.loadSprite(id) != null)
      {
        loadStep += 1;
        break;
      }
    }
    if (loadStep >= 17) {
      loadStep = 16;
    }
    if (group4Cursor < 255)
    {
      group4Done = true;
      loadStep = 17;
    }
  }

  static TalkBox showDialogText(int type, int textId, int x, int y, int duration)
  {
    // Id-based counterpart of showDialog: types 41 and 129 share slot 4, 42 uses slot 3, 69 uses
    // slot 1, 257 uses slot 5, and any other type falls to slot 0. Type 42 leaves activeDialog
    // untouched here too.
    int index = 0;
    switch (type)
    {
    case 41:
    case 129:
      index = 4;
      break;
    case 42:
      index = 3;
      break;
    case 69:
      index = 1;
      break;
    case 257:
      index = 5;
      break;
    }
    if (dialogBoxes[index] == null) {
      dialogBoxes[index] = new TalkBox();
    }
    if (type != 42) {
      activeDialog = index;
    }
    dialogBoxes[index].open(type, textId, x, y, duration);
    return dialogBoxes[index];
  }

  public static TalkBox openDialog(String text)
  {
    // Sets dialogActive before opening, so the running update skips world ticks and updateDialogs
    // holds back the queue.
    dialogActive = true;
    DirectionPad.setEnabled(false);
    return showDialog(41, text, 1);
  }

  public static void startFlash(int count)
  {
    // onRender fills the screen black on even flash frames and white on odd ones, stopping after
    // count + 1 frames: count 3 gives black, white, black, white.
    flashCount = count;
    flashing = true;
  }

  public static void prepareEffect(int id, int slot, boolean blocking)
  {
    // Non-positive ids are ignored. A slot is respawned only when it is empty or holds a different
    // effect id, so preparing the same id again keeps the existing effect and its original
    // blocking flag.
    if (id <= 0) {
      return;
    }
    if ((queuedEffects == null) || (queuedEffects[slot] == null) || (queuedEffects[slot].getEffectId() != id))
    {
      queuedEffects[slot] = Effect.spawn(id, null, false);
      queuedEffectIds[slot] = id;
      queuedEffectBlocks[slot] = blocking;
    }
  }

  static void fillCollisionMap(Tileset layers)
  {
    // Tile values map to collision bits: 1 gives 0, 2 gives 8, 3 gives 2, 255 gives 1, and
    // anything else gives 0. isSolidCell tests bits 0x5, so of these only tiles of value 255 block
    // movement.
    for (int row = collisionMap.length - 1; row >= 0; row--) {
      for (int col = collisionMap[row].length - 1; col >= 0; col--)
      {
        int cell = 0;
        switch (layers.getTile(row, col) & 0xFF)
        {
        case 1:
          cell = 0;
          break;
        case 2:
          cell = 8;
          break;
        case 3:
          cell = 2;
          break;
        case 255:
          cell = 1;
        }
        collisionMap[row][col] = ((byte)cell);
      }
    }
  }

  public static void addSolidEntity(Sprite entity)
  {
    // At most 29 of the 30 slots are filled; further entities are dropped.
    if (solidCount < 29) {
      solidEntities[(solidCount++)] = entity;
    }
  }

  public static void addChatLine(String text, int kind)
  {
    // A line is prefixed by kind, and only kind 10 has a non-empty prefix. Adding to an empty list
    // starts the 3000 ms timer after which onUpdate drops the top line; otherwise the text fills
    // the first free slot.
    String prefix;
    switch (kind) {
      case 0:
        prefix = "";
        break;
      case 1:
        prefix = "";
        break;
      case 2:
        prefix = "";
        break;
      case 3:
        prefix = "";
        break;
      case 4:
        prefix = "";
        break;
      case 5:
        prefix = "";
        break;
      case 6:
        prefix = "";
        break;
      case 7:
        prefix = "";
        break;
      case 8:
        prefix = "";
        break;
      case 9:
        prefix = "";
        break;
      case 10:
        prefix = "\u4f60\u5df2\u7ecf\u6ee1\u7ea7\uff01";
        break;
      default:
        prefix = "";
        break;
    }

    if (chatLines[0] == null) {
      chatTimer = 3000L;
    }
    if (chatLines[2] == null) {
      for (int i = 0; i < 3; i++) {
        if (chatLines[i] == null) {
          chatLines[i] = (prefix + text);
          return;
        }
      }
    } else {
      // All lines used: scroll up and append at the bottom
      for (int i = 0; i < 3; i++) {
        if (i == 2)
          chatLines[i] = (prefix + text);
        else
          chatLines[i] = chatLines[(i + 1)];
      }
    }
  }

  static void setWalkBounds(int[] bounds)
  {
    // A non-null rectangle {x, y, width, height} makes isBlocked ignore the collision map;
    // clearScene resets it to null.
    walkBounds = bounds;
  }

  public static final int getChapterNo()
  {
    return chapterNo;
  }

  static final void setTileSize(int size)
  {
    tileSize = size;
  }

  public static void queueEffect(int id, int slot, boolean blocking)
  {
    // Prepares the slot, then queues the slot number for the running update to play in order.
    // effectBlocking is set at once, so world updates pause even while an earlier effect is still
    // playing. A later prepare with another id into the same slot changes what a queued entry
    // plays.
    if (id <= 0) {
      return;
    }
    prepareEffect(id, slot, blocking);
    effectQueue.addElement(new Integer(slot));
    effectBlocking = queuedEffectBlocks[slot];
  }

  public static void addEnemyEntity(Sprite entity)
  {
    // Capped at 14 entries, so the 15-slot list allocated by clearScene and the 15-entry label
    // loop in onRender stay in range.
    if (enemyCount < 14) {
      enemyEntities[(enemyCount++)] = entity;
    }
  }

  public static void queueDialog(int[] request)
  {
    // Each request is {type, textId, x, y, duration}; updateDialogs opens them one at a time,
    // oldest first.
    dialogQueue.addElement(request);
  }

  public static final int getStageNo()
  {
    return stageNo;
  }

  static void createTileLayers(int count)
  {
    tileLayers = new Tileset[count];
  }

  public static void setChapterStage(int chapter, int stage)
  {
    chapterNo = chapter;
    stageNo = stage;
    // For chapter 3 stage 2 the file name becomes /3-2.ini.
    saveFileName = new StringBuffer().append("/").append(chapter).append("-").append(stage).append(".ini").toString();
  }

  public static void startHints(int[] ids)
  {
    // Each hint id stays up for 5000 ms in turn; onRender counts the timer down and clears all
    // hint state after the last hint.
    hintIds = ids;
    hintIndex = 0;
    hintTimer = 5000;
    hintDuration = 5000;
    hintsActive = true;
  }

  static void releaseTileLayer(int index)
  {
    if ((tileLayers != null) && (tileLayers[index] != null)) {
      tileLayers[index].releaseAllLayers();
    }
  }

  public static void openPopupMenu(int menuId, int value)
  {
    // The popup menu object is created once and then reused: applyViewDef resets it and load
    // switches it to the new menu id.
    if (popupMenu == null) {
      popupMenu = MenuScreen.setFrameImage(menuId, 1);
    } else {
      popupMenu.applyViewDef();
      popupMenu.load(menuId);
    }
    popupMenu.setLastOption(value);
    popupMenu.open();
    popupMenu.setStatusFlag(32, true);
  }

  public static final String getSuffix(int id)
  {
    // The suffix table is parsed on first use and kept; lookups use the Integer id and return the
    // first column.
    if ((suffixTable == null) && (suffixTable == null)) {
      suffixTable = IniParser.parseFile("/suffix.ini", 2, 3, "suffix", "UTF-8");
    }
    return ((String[])suffixTable.get(new Integer(id)))[0];
  }

  public static void enterTutorial()
  {
    enterScene(0, 2, 0, 0, 0);
  }

  static final boolean isBlocked(int x, int y)
  {
    // Treats the mover as a square of side tileSize centred on x, y. With walkBounds set, the
    // square must stay inside the rectangle: with tileSize 16 and bounds {0, 0, 320, 240}, x = 7
    // is blocked because 7 - 8 < 0. Otherwise the centre cell and four corner cells are tested,
    // with the right and bottom edges taking -1 so a tile-aligned square stays in its tile: x = 40
    // tests column 2 only, while x = 44 tests columns 2 and 3.
    if (walkBounds != null) {
      return (x - (tileSize >> 1) < walkBounds[0]) || (x + (tileSize >> 1) > walkBounds[0] + walkBounds[2]) || (y - (tileSize >> 1) < walkBounds[1]) || (y + (tileSize >> 1) > walkBounds[1] + walkBounds[3]);
    }
    return (isSolidCell(x / tileSize, y / tileSize)) || (isSolidCell((x - (tileSize >> 1)) / tileSize, (y + (tileSize >> 1) - 1) / tileSize)) || (isSolidCell((x + (tileSize >> 1) - 1) / tileSize, (y + (tileSize >> 1) - 1) / tileSize)) || (isSolidCell((x - (tileSize >> 1)) / tileSize, (y - (tileSize >> 1)) / tileSize)) || (isSolidCell((x + (tileSize >> 1) - 1) / tileSize, (y - (tileSize >> 1)) / tileSize));
  }

  public static void startZoom()
  {
    // About half of all calls do nothing, as do calls during a zoom or within 10000 ms of the last
    // one; the scale animation itself runs in onUpdate after a 200 ms delay.
    if ((GameEngine.randomRange(0, 100) > 50) || (zoomActive)) {
      return;
    }
    if (zoomCooldown > 0) {
      return;
    }
    zoomHoldTime = 0;
    zoomDelay = 200;
    zoomCooldown = 10000;
    zoomScale = 1.0F;
    zoomActive = true;
    zoomHolding = false;
    // Effect 120 is placed at the centre of the camera view and reused by later zooms.
    int centerX = shakeCamera.getX() + (shakeCamera.getViewWidth() >> 1);
    int centerY = shakeCamera.getY() + (shakeCamera.getViewHeight() >> 1);
    if (zoomEffect == null) {
      zoomEffect = Effect.spawnAt(120, false, centerX, centerY);
    } else {
      zoomEffect.replay(120, centerX, centerY);
    }
    DirectionPad.reset();
    zoomSteps = 0;
  }

  public static final void loadChapterDefine(int slot)
  {
    // Each chapterDefine.ini row i holds {stage count, name text id, chapter type}. stageOffsets
    // becomes a running sum, so stage s of chapter c lives at stageOffsets[c] + s - 1 in
    // stageStates: stage counts 3 and 4 give offsets 0, 3, 7, and chapter 1 stage 2 is index 4.
    // Each stage count is narrowed to a byte.
    Hashtable ht = IniParser.parseFile("/chapterDefine.ini", 0, 0, "chapterDefine", "UTF-8");
    int count = ht.size();
    stageOffsets = new short[count + 1];
    chapterNameIds = new int[count];
    chapterTypes = new int[count];
    short total = 0;
    for (int i = 0; i < count; i++)
    {
      stageOffsets[i] = total;
      int[] row = (int[])ht.get(new Integer(i));
      total += (byte)row[0];
      chapterNameIds[i] = row[1];
      chapterTypes[i] = row[2];
    }
    stageOffsets[count] = total;
    // A stored record for the slot is used as it stands; otherwise every stage starts at 2,
    // unlocked and not yet visited.
    byte[] buffer = RmsStorage.readRecord(DrawUtil.appendInt("GZ2-STAGE", slot));
    if (buffer != null)
    {
      stageStates = buffer;
    }
    else
    {
      stageStates = new byte[total];
      for (int i = 0; i < total; i++) {
        stageStates[i] = 2;
      }
    }
  }

  static final void setMapSize(int width, int height)
  {
    mapWidth = width;
    mapHeight = height;
  }

  protected static void releaseLoading()
  {
    // Drops loading-only state; loadStep returns to 0, so the next scene load begins at its
    // cleanup step.
    cache = null;
    loadingResource = null;
    loadStep = 0;
    if (animFront != null)
    {
      SpriteCache.releaseSprite(animFront.getData());
      Animator.recycle(animFront);
    }
    animFront = null;
  }

  public static final void saveStageStates(int slot)
  {
    RmsStorage.writeRecord(DrawUtil.appendInt("GZ2-STAGE", slot), stageStates);
  }

  public static void lockStage(int chapter, int stage)
  {
    // Same index rule as loadChapterDefine; stage numbers start at 1.
    stageStates[stageOffsets[chapter] + (stage - 1)] = 0;
  }

  public static void sleepBriefly()
  {
    try
    {
      Thread.sleep(100L);
    }
    catch (InterruptedException e)
    {
      e.printStackTrace();
    }
  }

  public static final void deleteStageStates(int slot)
  {
    RmsStorage.deleteRecord(DrawUtil.appendInt("GZ2-STAGE", slot));
  }

  public static boolean isSpecialStage(int chapter, int stage)
  {
    return (2 == chapter) && (5 == stage);
  }

  public static void updateCameraBounds()
  {
    // When the map is narrower or shorter than the screen, the negative excess is halved and
    // passed as both values for that axis: a 240-pixel map on a 320-pixel screen gives -40 and
    // -40. A larger map gives 0 and the full excess.
    int top = 0;
    int extraWidth = mapWidth - getScreenWidth();
    int extraHeight = mapHeight - getScreenHeight();
    int left;
    if (extraWidth < 0) {
      extraWidth += 0;
      extraWidth >>= 1;
      left = extraWidth;
    } else {
      left = 0;
    }
    if (extraHeight < 0) {
      extraHeight += 0;
      extraHeight >>= 1;
      top = extraHeight;
    }
    shakeCamera.setBounds(left, extraWidth, top, extraHeight);
  }

  public static void requestPurchase(int feature) {
    // One-time features report when already bought; consumables can always be bought
    if ((purchased[(feature - 1)]) && (feature != 2) && (feature != 4) && (feature != 5) && (feature != 7) && (feature != 10) && (feature != 11)) {
      showMessage("\u6b64\u529f\u80fd\u5df2\u7ecf\u6fc0\u6d3b\uff01", 1000);
      showCenterHint(getScreenWidth() >> 1, getScreenHeight() >> 1);
    } else {
      // Feature numbers index purchased[feature - 1], so only 1 to 11 are valid; each one maps to
      // a product name that is passed to the call below.
      String content = null;
      switch (feature) {
      case 1:
        content = "PayUnlockMap";
        break;
      case 2:
        content = "PayReborn";
        break;
      case 3:
        content = "PayTrebleExp";
        break;
      case 4:
        content = "PayResetSkillPoint";
        break;
      case 5:
        content = "PaySkillPoint";
        break;
      case 6:
        content = "PayAllTemmate";
        break;
      case 7:
        content = "PayJewel";
        break;
      case 8:
        content = "PayFinalJob";
        break;
      case 9:
        content = "PayBreakLevelLimit";
        break;
      case 10:
        content = "PaySkillPoint20";
        break;
      case 11:
        content = "PayJewel20";
        break;
      default:
        break;
      }

      if (content != null)
        com.wiyun.game.i.c(content);
    }
  }

  public static void unlockStage(int chapter, int stage)
  {
    // Stage -1 unlocks every stage of the chapter, counted from the next chapter's offset.
    // Afterwards achievement 4 receives the percentage of stages that are not locked: 30 open out
    // of 40 reports 75.
    if (stage == -1) {
      for (int i = stageOffsets[(chapter + 1)] - stageOffsets[chapter] - 1; i >= 0; i--)
        stageStates[(stageOffsets[chapter] + i)] = 2;
    }
    else {
      stageStates[stageOffsets[chapter] + (stage - 1)] = 2;
    }
    int length = stageStates.length;
    int open = 0;
    for (int i = 0; i < length; i++) {
      if (stageStates[i] != 0) {
        open++;
      }
    }
    HeroPlayer.updateAchievement(4, open * 100 / length);
  }

  public static int getChapterNameId(int chapter)
  {
    if ((chapter < 0) || (chapterNameIds == null) || (chapter >= chapterNameIds.length)) {
      return -1;
    }
    return chapterNameIds[chapter];
  }

  public static boolean isStageOpen(int chapter, int stage)
  {
    // The debug cheat toggle opens every stage. Otherwise a stage counts as open when its state is
    // above 0, that is visited or unlocked.
    if (DebugOverlay.cheatToggle) {
      return true;
    }
    if (chapter >= stageOffsets.length) {
      String message = "\u7ed9\u7684\u573a\u666f\u592a\u957f\uff0cchapter:" + chapter;
    } else if (stage > stageOffsets[(chapter + 1)] - stageOffsets[chapter]) {
      String message = "\u573a\u666f\u5c0f\u8282\u592a\u957f\uff0cchapter:" + chapter + " stage:" + stage;
    }
    if ((chapter < 0) || (stageOffsets[chapter] + (stage - 1) < 0)) return false;
    return stageStates[(stageOffsets[chapter] + (stage - 1))] > 0;
  }

  public static int getChapterType(int chapter)
  {
    if ((chapter < 0) || (chapter >= chapterTypes.length)) {
      return -1;
    }
    return chapterTypes[chapter];
  }

  public static void stopFlash()
  {
    flashIndex = 0;
    flashCount = 0;
    flashing = false;
  }

  public static boolean isStageNew(int chapter, int stage)
  {
    // State 2 marks an unlocked stage that has not been entered yet; the loader sets it to 1 on
    // entry.
    return stageStates[(stageOffsets[chapter] + (stage - 1))] == 2;
  }

  public static void resetBanner()
  {
    // bannerChapter -1 matches no chapter, so the next enterScene with a chapter above 0 shows the
    // banner.
    bannerChapter = -1;
    bannerVisible = false;
    bannerClosing = false;
    bannerTime = 0L;
    bannerDelay = 0L;
    bannerWidth = 0;
  }

  public static void onEnemyKilled(int enemyType)
  {
    // Kills count only until the portal opens, and only for the configured type, with 9999 meaning
    // any type. Reaching the target clears status flag 4 on the portal layer object and shows a
    // fixed message.
    if ((portalInfo[5] == 1) || ((portalInfo[1] != 9999) && (portalInfo[1] != enemyType))) {
      return;
    }
    portalInfo[3] += 1;
    if (portalInfo[3] >= portalInfo[2])
    {
      zGlobal.getLayerObject(portalInfo[4]).setStatusFlag(4, false);
      portalInfo[5] = 1;
      showMessage("\u4f20\u9001\u95e8\u5df2\u7ecf\u5f00\u542f", 1500);
    }
  }

  public static void showHint(int textId, int duration)
  {
    // Id-based hint in slot 3 with no position, shown for duration ms.
    showDialogText(42, textId, -1, -1, duration);
  }

  public static void returnToCity()
  {
    // Re-enters the saved main city, whose x and y may be -1 so the scene keeps its own spawn.
    int chapter = cityChapter;
    int stage = cityStage;
    int x = cityX;
    int y = cityY;
    int direction = cityDirection;
    if ((chapter > 0) && (chapter <= 20))
    {
      if (chapter != worldMap.playerType)
      {
        worldMap.playerType = ((byte)chapter);
        worldMap.loadMap(worldMap.playerType);
      }
      worldMap.selectedArea = ((byte)stage);
      worldMap.setFrameImage(chapter, stage);
    }
    enterScene(chapter, stage, x, y, direction);
  }

  public static void startFilter(int mode)
  {
    filterStarted = true;
    SaveData.scheduleSave(mode);
  }

  public static void showCenterHint(int x, int y)
  {
    int width = getScreenWidth();
    // Half the screen wide but never under 160 pixels: a 240-pixel screen gets 160 and a 480-pixel
    // screen gets 240.
    int boxWidth = width < 320 ? 160 : width >> 1;
    dialogBoxes[3].placeBox(boxWidth, -1, x, y, 0, 0, 33, 3, -1, true);
  }

  public static void hideButtons()
  {
    buttonsVisible = false;
    storeButtonIcons(-1, -1);
  }

  public static void showTopHint(int x, int y)
  {
    int width = getScreenWidth();
    int boxWidth = width < 320 ? 160 : width >> 1;
    // Same width rule as showCenterHint, placed with anchor 17 and a final false instead of 33 and
    // true.
    dialogBoxes[3].placeBox(boxWidth, -1, x, y, 0, 0, 17, 3, -1, false);
  }

  public static boolean isPreloadedSprite(int id)
  {
    // These ranges are exactly the four loader groups, plus ids 240 and 241, and 5 and 7, which
    // the loading step loads directly.
    return id >= 90 && id <= 109
      ? true
      : (id >= 110) && (id <= 129)
      ? true
      : (id >= 255) && (id <= 269)
      ? true
      : (id >= 270) && (id <= 279)
      ? true
      : (id >= 240) && (id <= 241)
      ? true
      : (id == 7) || (id == 5);
  }

  public static int[] getButtonIcons()
  {
    return new int[] { leftButtonIcon, rightButtonIcon };
  }

  static final int getMapWidth()
  {
    return mapWidth;
  }

  public static boolean isTutorialStage()
  {
    return (chapterNo == 0) && (stageNo == 2);
  }

  static final boolean isIntroStage()
  {
    return (chapterNo == 0) && (stageNo == 1);
  }

  static final int getMapHeight()
  {
    return mapHeight;
  }

  static final int getTileSize()
  {
    return tileSize;
  }

  private static void storeButtonIcons(int left, int right)
  {
    leftButtonIcon = left;
    rightButtonIcon = right;
  }

  public static void saveMainCity()
  {
    // Five values stored as 16-bit pairs, low byte first; loadMainCity reads them back.
    RmsStorage.writeRecord("MAINCITY_RMS", new byte[] { (byte)cityChapter, (byte)(cityChapter >> 8), (byte)cityStage, (byte)(cityStage >> 8), (byte)cityX, (byte)(cityX >> 8), (byte)cityY, (byte)(cityY >> 8), (byte)cityDirection, (byte)(cityDirection >> 8) });
  }

  private static boolean isSolidCell(int row, int col)
  {
    // Cells outside the map count as open, and only bits 0x5 block; with fillCollisionMap that
    // means cells built from tile 255.
    return (collisionMap != null) && (row < collisionMap.length) && (row >= 0) && (col < collisionMap[row].length) && (col >= 0) && ((collisionMap[row][col] & 0x5) != 0);
  }

  public static void loadMainCity()
  {
    byte[] buffer = RmsStorage.readRecord("MAINCITY_RMS");
    if (buffer != null)
    {
      // x and y pass through short, so a saved -1 (bytes 0xFF, 0xFF) returns as -1; chapter, stage
      // and direction come back unsigned, from 0 to 65535. Without a record, row 0 of cityTable is
      // used.
      cityChapter = ((buffer[0] & 0xFF) + ((buffer[1] & 0xFF) << 8));
      cityStage = ((buffer[2] & 0xFF) + ((buffer[3] & 0xFF) << 8));
      cityX = (short)((buffer[4] & 0xFF) + ((buffer[5] & 0xFF) << 8));
      cityY = (short)((buffer[6] & 0xFF) + ((buffer[7] & 0xFF) << 8));
      cityDirection = (((buffer[9] & 0xFF) << 8) + (buffer[8] & 0xFF));
    }
    else
    {
      cityChapter = cityTable[0][0];
      cityStage = cityTable[0][1];
      cityX = cityTable[0][2];
      cityY = cityTable[0][3];
      cityDirection = cityTable[0][4];
    }
  }

  public static void deleteMainCity()
  {
    RmsStorage.deleteRecord("MAINCITY_RMS");
  }

  public static void saveChapter()
  {
    // Same ten-byte layout as MAINCITY_RMS, here holding the continue position.
    RmsStorage.writeRecord("CHAPTER_RMS", new byte[] { (byte)chapterSave0, (byte)(chapterSave0 >> 8), (byte)chapterSave1, (byte)(chapterSave1 >> 8), (byte)chapterSave2, (byte)(chapterSave2 >> 8), (byte)chapterSave3, (byte)(chapterSave3 >> 8), (byte)chapterSave4, (byte)(chapterSave4 >> 8) });
  }

  public static void loadChapter()
  {
    // Falls back to the new game's town from cityTable row 0 when no chapter has been saved.
    byte[] buffer = RmsStorage.readRecord("CHAPTER_RMS");
    if (buffer != null)
    {
      chapterSave0 = ((buffer[0] & 0xFF) + ((buffer[1] & 0xFF) << 8));
      chapterSave1 = ((buffer[2] & 0xFF) + ((buffer[3] & 0xFF) << 8));
      chapterSave2 = (short)((buffer[4] & 0xFF) + ((buffer[5] & 0xFF) << 8));
      chapterSave3 = (short)((buffer[6] & 0xFF) + ((buffer[7] & 0xFF) << 8));
      chapterSave4 = (((buffer[9] & 0xFF) << 8) + (buffer[8] & 0xFF));
    }
    else
    {
      chapterSave0 = cityTable[0][0];
      chapterSave1 = cityTable[0][1];
      chapterSave2 = cityTable[0][2];
      chapterSave3 = cityTable[0][3];
      chapterSave4 = cityTable[0][4];
    }
  }

  @Override
  public final void pauseGame()
  {
    super.pauseGame();
    SoundPlayer.stopAll();
    if (hero != null) {
      hero.resetTarget();
    }
  }

  @Override
  protected final void onPrimary(int x, int y)
  {
    // Touches are ignored while clearScreen is set, and during a zoom only the base handling runs.
    // With a dialog up, a touch is posted as a press of key 32. On the help screen, touches below
    // y 40 map to key codes 52 (left of centre - 60), 54 (right of centre + 60) or 53 (in the
    // middle and above y 60). Otherwise the pad follows the touch.
    if (!clearScreen)
    {
      super.onPrimary(x, y);
      if (!zoomActive)
      {
        DirectionPad.accepting = true;
        if (dialogActive)
        {
          Event.post(Event.obtain(2, new int[] { 1, 32 }, -1, -1));
        }
        else if (HelpScreen.active)
        {
          // Touches on the left, right and top map to key presses
          if (y > 40)
          {
            int edge = getScreenWidth() >> 1;
            if (x < edge - 60)
            {
              onKeyDown(52);
            }
            else
            {
              edge += 60;
              if (x > edge) {
                onKeyDown(54);
              } else if (y < 60) {
                onKeyDown(53);
              }
            }
          }
        }
        else
          DirectionPad.onTouchMove(x, y);
      }
    }
  }

  @Override
  public final void resumeGame()
  {
    // needsRepaint is raised on every resume. Only when the game was paused in plain play, with no
    // dialog, menu, QTE, command sequence, loading state or intro stage and with SaveData.dirty
    // false, is the HUD hidden and the pause popup opened: menu 20 if feature 1 is paid, 250
    // otherwise. Records are then saved and music restarts if sound is on.
    needsRepaint = true;
    if (paused)
    {
      if ((!dialogActive) && (!MainMenuPanel.isOpen) && (!MenuScreen.active) && (!QteEvent.running) && (!commandSequence.isRunning()) && (sceneState != 2) && (sceneState != 3) && (!isIntroStage()) && (resources != null) && (!SaveData.dirty))
      {
        int menuId = PayWrapper.isPayed(1) ? 20 : 250;
        setHudVisible(false);
        openPopupMenu(menuId, resources.getPriority());
      }
      SaveData.saveRecords();
      if (soundOn) {
        SoundPlayer.playSound(0, -1);
      }
    }
    super.resumeGame();
  }

  @Override
  protected final void onSecondary(int x, int y)
  {
    // Outside a zoom, this touch re-enables the pad and steers it, even while a dialog is up.
    super.onPrimary(x, y);
    if (!zoomActive)
    {
      DirectionPad.accepting = true;
      DirectionPad.onTouchMove(x, y);
    }
  }

  @Override
  protected final void onTertiary(int x, int y)
  {
    super.onPrimary(x, y);
    // Without multi-touch, this event releases the pad. While the tutorial waits for its key, the
    // tap is fed to handleTutorialEvent as a press of key 32, which lies in the 0x820 group that
    // method accepts.
    if ((!zoomActive) && (!clearScreen))
    {
      if (!javax.microedition.canvas.ViewCanvas.multiTouch) {
        DirectionPad.accepting = false;
        DirectionPad.refreshRequested = false;
      }
      if ((tutorialScene) && (!tutorialKeyPressed))
      {
        handleTutorialEvent(Event.obtain(2, new int[] { 1, 32 }, -1, -1));
      } else {
        DirectionPad.onTap(x, y);
      }
    }
  }

  @Override
  public final void onUpdate() {
    // Portrait screens stop all game logic, and onRender shows only a warning until the screen is
    // landscape again.
    if (getScreenWidth() < getScreenHeight()) {
      landscape = false;
      return;
    }
    landscape = true;
    DebugOverlay.startTimer("run");
    // Input becomes events only outside the start-up and loading states and not during blank
    // frames. keysPressed and keysReleased of 1 mean no key, the same convention filterKeys
    // returns; a press posts {1, mask} and a release posts {0, mask} as event type 2.
    if ((!clearScreen) && (blankFrames <= 0) && (sceneState != 0) && (sceneState != 2) && (sceneState != 3))
    {
      if (keysPressed != 1)
      {
        int key = filterKeys(keysPressed);
        if (key != 1)
        {
          Event event = Event.obtain(2, new int[] { 1, key }, -1, -1);
          DebugOverlay.feedCheatKey(key);
          if ((tutorialScene) && (!tutorialKeyPressed))
          {
            handleTutorialEvent(event);
          }
          else {
            Event.post(event);
          }
        }
      }
      if (keysReleased != 1)
      {
        int key = filterKeys(keysReleased);
        if (key != 1)
        {
          Event.post(Event.obtain(2, new int[] { 0, key }, -1, -1));
        }
      }
    }
    switch (sceneState)
    {
    case 0:
      // One-time start-up: creates the script handler, caches, text and HUD layout, registers the
      // camera for events and then moves to the sound prompt of state 1.
      resources = new LevelScriptHandler();
      SpriteCache.init();
      TextTable.init();
      TextTable.loadTextFile(0);
      if (textRenderer == null) {
        textRenderer = new TextRenderer("/jy.png", palette);
      }
      if (gameHud != null) {
        gameHud.initLayout();
      }
      GameEngine.fillTileImage(-1358954496);
      Event.register(shakeCamera);
      loadIntTable("/SQRT.ARRAY");
      setSceneState(1);
      byte[] pays = RmsStorage.readRecord("WYPAY_RMS");
      // Only a five-byte record is read; its bytes restore features 1, 3, 6, 8 and 9 in the order
      // onPurchase writes them.
      if ((pays != null) && (pays.length == 5))
      {
        mapUnlocked = (purchased[0] = pays[0] == 1);
        trebleExp = (purchased[2] = pays[1] == 1);
        allTeammates = (purchased[5] = pays[2] == 1);
        finalJobUnlocked = (purchased[7] = pays[3] == 1);
        levelLimitBroken = (purchased[8] = pays[4] == 1);
      }
      byte[] heroFlag = RmsStorage.readRecord("GZ2-HEROSAVED");
      if (heroFlag != null)
        hasSavedHero = (heroFlag[0] != 0);
      else {
        hasSavedHero = false;
      }
      byte[] kills = RmsStorage.readRecord("KILL_ENEMY_COUNT_RMS");
      if ((kills != null) && (kills.length >= 4)) {
        // A stored kill count n is held internally as -1 - n.
        killCount = -1 - new ByteStream(kills).readInt();
      }
      else {
        killCount = -1;
      }
      // Pad positions come from the screen size: the pad row sits 90 pixels above the bottom, and
      // the touch point sits 110 pixels in from the right and 115 up from the bottom.
      DirectionPad.layoutPads(getScreenHeight() - 100 + 10);
      DirectionPad.setTouchPos(getScreenWidth() - 140 + 30, getScreenHeight() - 140 + 25);
      DirectionPad.setSprites(SpriteCache.loadSprite(4));
      break;
    case 1:
      // The sound prompt menu is built once and reopened on any frame where no menu is active.
      if (soundMenu == null) {
        soundMenu = MenuScreen.setFrameImage(110, 0);
      }
      if (!MenuScreen.active) {
        soundMenu.open();
      }
      Event.flushQueue();
      break;
    case 3:
      // Loading runs across frames on loadStep. Step 0 frees unused sprites and images. Steps 1 to
      // 16 load the four sprite groups one sprite per frame, and chapter 0 jumps straight to 17.
      // Steps 17 to 24 prepare effect 100 in slot 2 and run scene script step loadStep. Step 25
      // finishes the load here, and paintLoading shows loadStep out of 25.
      if (loadStep >= 25)
      {
        releaseLoading();
        DirectionPad.reset();
        needsRepaint = true;
        // A hero is created on the first chapter above 0, with stats profile 0; chapter 0 scenes
        // without a hero keep the pad disabled.
        if ((chapterNo > 0) && (hero == null))
        {
          hero = new HeroPlayer();
          BattleUnit.loadStats(0);
          hero.setFrameImage(0, 0);
          hero.enterBattle();
        }
        if (hero != null)
        {
          if ((spawnX != -1) && (spawnY != -1))
          {
            hero.setScreenX(spawnX);
            hero.setScreenY(spawnY);
          }
          hero.setAttributes(spawnDirection);
          DirectionPad.setEnabled(true);
          // The tutorial keeps the pad locked until its key is pressed; the intro stage shows no
          // side-button icons, and other scenes show icons 11 and 12.
          if (isTutorialStage())
          {
            DirectionPad.setEnabled(false);
          }
          else if (isIntroStage())
          {
            hero.setStatusFlag(16, true);
            setButtons(-1, -1, true);
          }
          else
          {
            hero.setStatusFlag(16, true);
            setButtons(11, 12, true);
          }
          shakeCamera.setTarget((Sprite) hero);
          // A vertical camera offset of 11.8% of the screen height: a 480-pixel screen gives 56
          // after integer division.
          shakeCamera.setVerticalOffset(getScreenHeight() * 118 / 1000);
        }
        else {
          DirectionPad.setEnabled(false);
        }
        updateCameraBounds();
        shakeCamera.update();
        needsRepaint = true;
        if (screenSwitcher == null) {
          screenSwitcher = new ScreenSwitcher();
        }
        screenSwitcher.setStatusFlag(32, true);
        if (hotkeys == null) {
          hotkeys = new HotkeyScreen();
        }
        hotkeys.setStatusFlag(32, true);
        fullPanel.setStatusFlag(32, true);
        if (chapterNo > 0)
        {
          gameHud.setStatusFlag(32, true);
          gameHud.show();
          int chapter = chapterNo;
          int stage = stageNo;
          // Mark the stage as visited unless it is locked
          if (stageStates[(stageOffsets[chapter] + (stage - 1))] != 0) {
            stageStates[(stageOffsets[chapter] + (stage - 1))] = 1;
          }
        }
        // The entry cinematic id comes from portalInfo[0], which clearScene resets to 0.
        int cinematic = portalInfo[0];
        if (cinematic > 0) {
          String message = "s_SceneCinematic:" + cinematic;
        }
        commandSequence.start(cinematic);
        clearDrawList();
        // Two black frames hide the first frames of the new scene; while they last, addToDrawList
        // also accepts off-screen entities and key input is ignored.
        blankFrames = 2;
        setSceneState(4);
        System.gc();
        sleepBriefly();
      }
      else if (loadStep >= 17)
      {
        prepareEffect(100, 2, false);
        LevelScriptHandler.handleSceneEvent(loadStep);
        if (++loadStep > 25) loadStep = 25;
        sleepBriefly();
      }
      else if (loadStep == 0)
      {
        SpriteCache.clearUnused();
        ImageCache.releaseUnused();
        System.gc();
        sleepBriefly();
        loadStep += 1;
      }
      else
      {
        if (textRenderer == null)
        {
          textRenderer = new TextRenderer("/jy.png", palette);
        }
        if (loadingAnim == null) {
          loadingAnim = new Animator(SpriteCache.loadSprite(126), 0, 0);
        }
        if (loadingAnim != null) {
          loadingAnim.setAnimation(1);
        }
        if (chapterNo > 0)
        {
          Item.initPool();
          SpriteCache.loadSprite(7);
          // Sprite 5 is loaded once per run and skipped for chapter 21, the starting town in
          // cityTable.
          if ((!commonSpritesLoaded) && (chapterNo != 0) && (chapterNo != 21))
          {
            SpriteCache.loadSprite(5);
            commonSpritesLoaded = true;
          }
          loadSpriteGroup1();
          loadSpriteGroup2();
          loadSpriteGroup3();
          loadSpriteGroup4();
          // Once all four groups report done, the step still advances, capped at 17, where the
          // script phase takes over.
          if ((group1Done) && (group2Done) && (group3Done) && (group4Done))
            loadStep += 1;
          if (loadStep > 17) loadStep = 17;
          sleepBriefly();
        } else {
          loadStep = 17;
        }
      }
      break;
    case 4:
      // A running frame, in order: dialog queue, QTE, chat scrolling, overlay timer, effect queue,
      // rage effect, zoom animation, then the world update unless an effect blocks it, and last
      // the scene-change check.
      updateDialogs();
      QteEvent.start(qteEvent);
      if ((chatLines != null) && (chatLines[0] != null))
        if (chatTimer <= 0L) {
          for (int i = 0; (i < 3) && (chatLines[i] != null); i++)
          {
            if (i == 2)
            {
              chatLines[2] = null;
            }
            else {
              chatLines[i] = chatLines[(i + 1)];
            }
          }
          if (chatLines[0] != null) {
            chatTimer = 3000L;
          }
        }
        else
        {
          chatTimer -= GameEngine.frameTime;
        }
      int elapsed = Display2.frameTime;
      // The overlay timer stops at 0 rather than going below it, which ends the overlay; negative
      // values set directly are never decremented.
      if ((overlayTime > 0) && ((overlayTime -= elapsed) < 0)) {
        overlayTime = 0;
      }
      // The playing effect is ticked until it expires; only then is the next queued slot switched
      // to its stored id and its blocking flag applied.
      if (currentEffect >= 0)
      {
        queuedEffects[currentEffect].update();
        if (queuedEffects[currentEffect].isExpired())
        {
          effectBlocking = false;
          currentEffect = -1;
        }
      }
      if ((currentEffect < 0) && (!effectQueue.isEmpty()))
      {
        currentEffect = ((Integer)effectQueue.elementAt(0)).intValue();
        effectQueue.removeElementAt(0);
        queuedEffects[currentEffect].switchTo(queuedEffectIds[currentEffect], null);
        effectBlocking = queuedEffectBlocks[currentEffect];
      }
      HeroPlayer.updateRageEffect();
      // After a 200 ms delay the scale climbs by 0.1 more each step: 1.1, 1.3, then 1.6 clamped to
      // 1.5. It holds for 50 ms, then falls to 1.4, 1.2, then 0.9 clamped to 1.0, where the zoom
      // ends and its effect keeps playing for another 500 ms. The cooldown counts down only while
      // no zoom is active.
      if (zoomActive)
      {
        if (zoomDelay > 0) {
          zoomDelay -= GameEngine.frameTime;
        } else {
          if (zoomEffect != null) {
            zoomEffect.update();
          }
          zoomDelay = 0;
          if (!zoomHolding)
          {
            if (zoomScale < 1.5F)
            {
              zoomScale += 0.1F + zoomSteps * 0.1F;
              zoomSteps += 1;
              if (zoomScale > 1.5F)
              {
                zoomScale = 1.5F;
                zoomHoldTime = 50;
                zoomHolding = true;
                zoomSteps = 0;
              }
            }
            else {
              zoomScale = 1.5F;
              zoomHoldTime = 50;
              zoomHolding = true;
              zoomSteps = 0;
            }
          } else if (zoomHoldTime > 0) {
            zoomHoldTime -= GameEngine.frameTime;
          } else if (zoomScale > 1.0F) {
            zoomScale -= 0.1F + zoomSteps * 0.1F;
            zoomSteps += 1;
            if (zoomScale < 1.0F)
            {
              zoomScale = 1.0F;
              zoomHoldTime = 0;
              zoomActive = false;
              zoomHolding = false;
              zoomSteps = 0;
              zoomAfterTime = 500;
            }
          } else {
            zoomScale = 1.0F;
            zoomHoldTime = 0;
            zoomActive = false;
            zoomHolding = false;
            zoomSteps = 0;
          }
        }
      } else {
        if (zoomCooldown > 0) {
          zoomCooldown -= GameEngine.frameTime;
        }
        if ((zoomEffect != null) && (zoomAfterTime > 0)) {
          zoomAfterTime -= GameEngine.frameTime;
          zoomEffect.update();
        }
      }
      if (!effectBlocking)
      {
        // World logic (pad, command sequence, scheduler, event queue, entity ticks, camera) runs
        // only with no dialog, QTE, world map or zoom hold, and with menus allowed only while a
        // command sequence runs. Otherwise events are still flushed, the world map scrolls, and
        // the pad keeps working for the main menu panel and the map.
        if ((!dialogActive) && ((!MainMenuPanel.isOpen) || (commandSequence.isRunning())) && ((!MenuScreen.active) || (commandSequence.isRunning())) && (!QteEvent.running) && (!WorldMapScreen.running) && (zoomHoldTime <= 0))
        {
          DirectionPad.update();
          commandSequence.update();
          clearDrawList();
          EventScheduler.advance(Display2.frameTime);
          DebugOverlay.startTimer("");
          Event.flushQueue();
          DebugOverlay.stopTimer("", 1);
          DebugOverlay.startTimer("update");
          Event.tickAll();
          DebugOverlay.stopTimer("update", 1);
          shakeCamera.update();
        }
        else {
          if ((WorldMapScreen.running) && (WorldMapScreen.running)) {
            worldMap.scrollMap();
          }
          if ((MainMenuPanel.isOpen) || (WorldMapScreen.running))
            DirectionPad.update();
          Event.flushQueue();
        }
      }
      if (commandSequence.isRunning()) {
        needsRepaint = true;
      }
      // enterScene moved the state to 3 during this frame: the old scene is torn down now, event
      // 131 is dispatched, and the next frame starts loading.
      if (sceneState == 3)
      {
        clearScene();
        Event.dispatch(Event.obtain(3, new int[] { 131 }, -1, -1));
      }
      break;
    default:
      break;
    }
    DebugOverlay.stopTimer("run", 0);
  }

  @Override
  public final void onRender()
  {
    DebugOverlay.startTimer("paint");
    Display2.setColor(0);
    Display2.drawClippedRect(0, 0, getScreenWidth(), getScreenHeight());
    if (!landscape)
    {
      setColor(16711680);
      drawString("\u672c\u6e38\u620f\u4e0d\u652f\u6301\u7ad6\u5c4f\uff01", getScreenWidth() >> 1, getScreenHeight() - 20, 33);
      return;
    }
    if (resources != null)
    {
      switch (sceneState)
      {
      case 1:
        if (soundMenu != null)
        {
          soundMenu.draw();
          textRenderer.setPageIndex(6);
          textRenderer.drawString(GameEngine.graphics2, "\u5f00\u542f\u58f0\u97f3\u53ef\u4ee5\u83b7\u5f97\u66f4\u4f73\u7684\u6e38\u620f\u4f53\u9a8c\uff01", getScreenWidth() >> 1, 40, 17);
        }
        break;
      case 3:
        // The progress bar is measured against 25, the step at which loading completes.
        paintLoading(25);
        break;
      case 4:
        // The two tutorial animations are built on the first tutorial frame, and tutorialStep goes
        // from 0 to 2 within that same frame; after that handleTutorialEvent accepts the key, and
        // the second animation shows until the key is pressed.
        if (tutorialScene)
        {
          int centerX = getScreenWidth() >> 1;
          if (tutorialAnims == null)
          {
            tutorialX = new int[2];
            tutorialY = new int[2];
            tutorialAnims = new Animator[2];
            tutorialX[0] = 0;
            tutorialY[0] = 0;
            tutorialAnims[0] = Animator.obtain();
            tutorialAnims[0].setData(SpriteCache.loadSprite(1));
            tutorialAnims[0].setAnchor(tutorialX[0], tutorialY[0]);
            tutorialAnims[0].setAnimation(2);
            tutorialX[1] = centerX;
            tutorialY[1] = (getScreenHeight() - 10);
            tutorialAnims[1] = Animator.obtain();
            tutorialAnims[1].setData(SpriteCache.loadSprite(1));
            tutorialAnims[1].setAnchor(tutorialX[1], tutorialY[1]);
            tutorialAnims[1].setAnimation(1);
            if (!tutorialKeyPressed) {
              setButtons(-1, -1, true);
            }
          }
          if (tutorialStep >= 0)
          {
            if (tutorialAnims[0] != null)
            {
              tutorialAnims[0].update(frameTime);
              tutorialAnims[0].paint();
            }
            if (tutorialStep == 0) {
              tutorialStep += 1;
            }
          }
          if (tutorialStep > 0)
          {
            if ((!tutorialKeyPressed) && (tutorialAnims[1] != null))
            {
              tutorialAnims[1].update(frameTime);
              tutorialAnims[1].paint();
            }
            if (tutorialStep == 1) {
              tutorialStep += 1;
            }
          }
        }
        DebugOverlay.startTimer("Paint_Running");
        // The world is painted only while fullPanel lacks status flag 16.
        if (!fullPanel.hasStatus(16))
        {
          int width = getScreenWidth();
          int height = getScreenHeight();
          int clipWidth = mapWidth;
          int clipHeight = mapHeight;
          int clipX;
          int clipped;
          // A map smaller than the screen is centred and clipped: a 240-pixel map on a 320-pixel
          // screen gets clipX 40, and the clip is widened back to the full screen after the
          // sprites.
          if ((clipWidth > 0) && (clipWidth < width))
          {
            clipX = width - clipWidth >> 1;
            clipped = 1;
          }
          else
          {
            clipWidth = width;
            clipX = 0;
            clipped = 0;
          }
          int clipY;
          if ((clipHeight > 0) && (clipHeight < height))
          {
            clipY = height - clipHeight >> 1;
            clipped = 1;
          }
          else {
            clipHeight = height;
            clipY = 0;
          }
          Display2.fillScreenRect(clipX, clipY, clipWidth, clipHeight);
          javax.microedition.canvas.CanvasGraphics graphics = Display2.graphics2;
          if (tileLayers != null)
          {
            int count = tileLayers.length;
            for (int i = 0; i < count; i++)
            {
              Tileset layers = tileLayers[i];
              if (layers != null)
              {
                layers.setCamera(shakeCamera.getX(), shakeCamera.getY());
                layers.updateAllLayers();
                layers.paint(graphics);
              }
            }
          }
          // An overlay that is not on top sits between the tile layers and the sprites.
          if (!overlayOnTop) {
            paintOverlay();
          }
          DebugOverlay.startTimer("");
          if (drawCount > 0)
          {
            // Sprites are drawn in the order sortIndices gives for the packed positions collected
            // by addToDrawList.
            int[] order = GameEngine.sortIndices(drawDepths, drawCount);
            for (int i = 0; i < drawCount; i++)
            {
              int index = order[i];
              if (drawList[index] != null) {
                drawList[index].draw();
              }
            }
            // Labels for marked, visible enemies are drawn over all sprites, but only while no
            // command sequence runs.
            if (!commandSequence.isRunning())
            {
              for (int i = 0; i < 15; i++) {
                if ((enemyEntities[i] != null) && (((Enemy)enemyEntities[i]).isMarked()) && (enemyEntities[i].isVisibleOnScreen()))
                {
                  ((Enemy)enemyEntities[i]).drawLabel();
                }
              }
            }
          }
          DebugOverlay.stopTimer("", 0);
          if (clipped != 0) {
            Display2.fillScreenRect(0, 0, width, height);
          }
        }
        if ((!commandSequence.isRunning()) && (!zoomActive)) {
          HeroPlayer.renderDamageBonus();
        }
        int colorSet = 0;
        int lineCount = 0;
        for (int i = 2; i >= 0; i--)
        {
          textRenderer.setPageIndex(14);
          if (chatLines[i] != null)
          {
            if (colorSet == 0)
            {
              textRenderer.setPageIndex(0);
              colorSet = 1;
            }
            textRenderer.drawString(GameEngine.graphics2, chatLines[i], 5, 150 - lineCount * 15, 36);
            lineCount++;
          }
        }
        // Hints advance here rather than in onUpdate: each id stays up for hintDuration ms before
        // the next replaces it, and after the last one all hint state is cleared. Hints pause
        // while a command sequence runs.
        if ((hintsActive) && (hintsActive) && (hintIds != null) && (hintDuration > 0) && (!commandSequence.isRunning()))
        {
          int length = hintIds.length;
          if (hintIndex < length)
          {
            if (hintTimer > 0)
            {
              hintTimer -= GameEngine.frameTime;
              if (!hintShown)
              {
                showHint(hintIds[hintIndex], hintDuration);
                layoutHint(0, getScreenHeight() / 3, getScreenWidth(), 20);
                hintShown = true;
              }
            }
            else
            {
              hintIndex += 1;
              hintShown = false;
              if (hintIndex < length) {
                hintTimer = hintDuration;
                hideHint();
              }
              else {
                hintsActive = false;
                hintIndex = 0;
                hintIds = null;
                hintDuration = 0;
                hintTimer = 0;
              }
            }
          }
        }
        if (fadeActive)
        {
          if (fadeAnim != null) {
            fadeAnim.update(GameEngine.frameTime);
            fadeAnim.paint();
          }
          // For mode 0 the alpha falls from 255 to 0: with duration 500 and fadeTime 100 it is
          // 204, while mode 1 rises and gives 51 at the same point. A mode 0 fade with an
          // animation keeps drawing the animation after the tint ends; other fades clear
          // themselves.
          if (fadeTime <= fadeDuration)
          {
            int alpha;
            switch (fadeMode)
            {
            case 0:
              alpha = (fadeDuration - fadeTime) * 255 / fadeDuration;
              if (alpha > 255) {
                alpha = 255;
              }
              break;
            case 1:
              alpha = fadeTime * 255 / fadeDuration;
              break;
            default:
              alpha = 0;
              break;
            }
            fillTileImage(alpha << 24 | fadeColor & 0xFFFFFF);
            drawTiledRegion(GameEngine.graphics2, 0, 0, getScreenWidth(), getScreenHeight());
            fadeTime += GameEngine.frameTime;
          }
          if ((fadeTime > fadeDuration) && ((fadeMode == 1) || (fadeAnim == null)))
          {
            clearFade();
          }
        }
        DebugOverlay.startTimer("");
        if (fullPanel != null) {
          fullPanel.draw();
        }
        if (systemMenu != null) {
          systemMenu.draw();
        }
        if (screenSwitcher != null) {
          screenSwitcher.draw();
        }
        if (popupMenu != null) {
          popupMenu.draw();
        }
        if (hotkeys != null) {
          hotkeys.draw();
        }
        if (quantitySelector != null) {
          quantitySelector.draw();
        }
        if (qteEvent != null) {
          qteEvent.draw();
        }
        if (effectLayer != null) {
          effectLayer.draw();
        }
        if (optionPanel != null) {
          optionPanel.draw();
        }
        if (worldMap != null) {
          worldMap.draw();
        }
        if (infoPanel != null) {
          infoPanel.draw();
        }
        DebugOverlay.stopTimer("", 1);
        HeroPlayer.drawRageEffect();
        if ((currentEffect >= 0) && (queuedEffects[currentEffect] != null)) {
          queuedEffects[currentEffect].draw();
        }
        if (overlayOnTop) {
          paintOverlay();
        }
        if (((zoomActive) && (zoomEffect != null) && (zoomDelay <= 0)) || (zoomAfterTime > 0)) {
          zoomEffect.draw();
        }
        // Chapter name banner: opens, stays, then closes again
        banner: {
          // The banner waits out bannerDelay (400 ms after entry), opens over 500 ms, holds for
          // 1000 ms, closes over 500 ms and then hides. It progresses only while no dialog, menu,
          // command sequence, QTE or world map is showing. Its width is centre × time / 500, so on
          // a 320-pixel screen 250 ms gives 80 pixels.
          if ((!dialogActive) && (!MainMenuPanel.isOpen) && (!MenuScreen.active) && (!commandSequence.isRunning()) && (!QteEvent.running) && (!WorldMapScreen.running) && (bannerVisible)) {
            if (bannerSprite == null) {
              bannerSprite = SpriteCache.loadSprite(4);
            }
            int center = getScreenWidth() >> 1;
            if (bannerDelay <= 0L)
            {
              if ((bannerTime >= 0L) && (bannerTime <= 500L))
              {
                if (bannerClosing) {
                  bannerTime -= GameEngine.frameTime;
                } else {
                  bannerTime += GameEngine.frameTime;
                }
                if ((bannerWidth = (int)(center * bannerTime / 500L)) > center) {
                  bannerWidth = center;
                } else if (bannerWidth < 0) {
                  bannerWidth = 0;
                }
              }
              else {
                if (bannerClosing)
                {
                  bannerVisible = false;
                  bannerClosing = false;
                  bannerTime = 0L;
                  bannerDelay = 0L;
                  bannerWidth = 0;
                  break banner;
                }
                bannerClosing = true;
                bannerTime = 500L;
                bannerDelay = 1000L;
              }
            }
            else {
              bannerDelay -= GameEngine.frameTime;
            }
            if (bannerVisible)
            {
              int quarter = center >> 1;
              int top = (getScreenHeight() >> 2) - 8;
              int left = getScreenWidth() - bannerWidth >> 1;
              int right = getScreenWidth() + bannerWidth >> 1;
              if (getScreenWidth() - bannerWidth >> 1 > center - 10) {
                left = center;
              } else {
                left += 10;
              }
              int rightEdge;
              if (getScreenWidth() + bannerWidth >> 1 < center + 10) {
                rightEdge = center;
              } else {
                rightEdge = right - 10;
              }
              int minLeft = quarter + 10;
              int leftX = left < minLeft ? minLeft : left;
              int maxRight = center + quarter - 10;
              int rightX = rightEdge > maxRight ? maxRight : rightEdge;
              Display2.fillScreenRect(getScreenWidth() - bannerWidth >> 1, top, bannerWidth, 16);
              // The chapter title appears only once the bar reaches at least 10 pixels on either
              // side of the centre.
              if ((getScreenWidth() - bannerWidth >> 1 <= center - 10) && (getScreenWidth() + bannerWidth >> 1 >= center + 10))
              {
                GameEngine.drawTiledRegion(GameEngine.graphics2, quarter, top, center, 16);
                String title = TextTable.getText(getChapterNameId(chapterNo));
                textRenderer.setPageIndex(0);
                textRenderer.drawString(GameEngine.graphics2, title, center, (getScreenHeight() >> 2) + 0, 3);
              }
              Display2.fillScreenRect(0, 0, getScreenWidth(), getScreenHeight());
              int iconY = top + 8;
              bannerSprite.paintFrame(GameEngine.graphics2, 110, leftX, iconY, 0);
              bannerSprite.paintFrame(GameEngine.graphics2, 111, rightX, iconY, 0);
            }
          }
        }
        if (GameHud.debugBorder) {
          graphics2.setColor(16711680);
        }
        DebugOverlay.stopTimer("Paint_Running", 1);
        // The HUD is hidden while any menu, help screen, QTE, busy talk box, fade, world map or
        // zoom is showing, or after setHudVisible(false).
        if ((!MainMenuPanel.isOpen) && (hudVisible) && (!HelpScreen.active) && (!QteEvent.running) && (!TalkBox.busy) && (!fadeActive) && (!WorldMapScreen.running) && (!zoomActive))
        {
          DebugOverlay.startTimer("");
          gameHud.draw();
          DebugOverlay.stopTimer("", 1);
        }
        if ((GameHud.hintVisible) && (hero != null)) {
          GameHud.setFrameImage(GameHud.offsetX, GameHud.offsetY);
        }
        if (topLayer != null) {
          topLayer.draw();
        }
        // Dialog boxes are drawn from slot 5 down to slot 0, so slot 0 ends up on top.
        for (int i = dialogBoxes.length - 1; i >= 0; i--)
        {
          TalkBox box = dialogBoxes[i];
          if (box != null) {
            box.draw();
          }
        }
        // Side buttons show unless a busy talk box has the default icons 11 and 12, and never
        // during a zoom. Holding key mask 262144 or 524288, the masks filterKeys checks first,
        // draws the matching button with text page 1.
        if (((!TalkBox.busy) || (leftButtonIcon != 11) || (rightButtonIcon != 12)) && (!zoomActive) && (buttonsVisible))
        {
          if (GameEngine.isKeyPressed(262144)) {
            leftKeyHeld = true;
          } else {
            leftKeyHeld = false;
          }
          if (GameEngine.isKeyPressed(524288)) {
            rightKeyHeld = true;
          } else {
            rightKeyHeld = false;
          }
          textRenderer.setPageIndex(0);
          if (leftKeyHeld) {
            textRenderer.setPageIndex(1);
          }
          if (leftButtonIcon != -1) {
            DirectionPad.drawSideButton(0, leftButtonIcon);
          }
          textRenderer.setPageIndex(0);
          if (rightKeyHeld) {
            textRenderer.setPageIndex(1);
          }
          if (rightButtonIcon != -1) {
            DirectionPad.drawSideButton(1, rightButtonIcon);
          }
        }
        if (!zoomActive) {
          DirectionPad.draw();
        }
        // The black frames cover everything painted this frame and count down once per paint.
        if (blankFrames > 0)
        {
          blankFrames -= 1;
          setColor(0);
          drawClippedRect(0, 0, getScreenWidth(), getScreenHeight());
        }
        if (flashing)
        {
          int flashColor = flashIndex % 2 == 0 ? 0 : 16777215;
          graphics2.setColor(flashColor);
          graphics2.fillRect(0, 0, getScreenWidth(), getScreenHeight());
          if (++flashIndex > flashCount) {
            stopFlash();
          }
        }
        // Layer 14 sprites are painted again over the flash so they stay visible through it.
        if (flashing)
        {
          for (int i = 0; i < drawCount; i++) {
            if (14 == drawList[i].getLayer()) {
              drawList[i].draw();
            }
          }
        }
        break;
      default:
        break;
      }
    }
    DebugOverlay.stopTimer("paint", 0);
    DebugOverlay.drawOverlay(Display2.graphics2, getScreenWidth());
  }

  @Override
  public final void onValue(int result)
  {
    // paymentOk is refreshed only for positive results; any other result keeps the previous value,
    // which still decides the autosave at the end.
    if (result > 0) {
      paymentOk = PayWrapper.isPaySuccess();
    }
    String message = null;
    switch (result)
    {
    // A successful payment starts command sequence 20 instead. Without one, the first call starts
    // sequence 35 and sets restartConfirmed. The next call resets the scene, rebuilds the hero
    // from its current character, reloads stats and every saved record, and re-enters the saved
    // chapter position.
    case 1:
      if (commandSequence.isRunning()) {
        commandSequence.applyViewDef();
      }
      if (paymentOk)
      {
        commandSequence.start(20);
        cinematicStarted = true;
        break;
      }
      clearDialogs();
      if (commandSequence != null)
      {
        if (restartConfirmed)
        {
          clearScene();
          Event.dispatch(Event.obtain(3, new int[] { 131 }, -1, -1));
          HeroPlayer.pendingRefresh = true;
          int profileId;
          if (hero != null)
          {
            hero.resetState();
            hero.setFrameImage(hero.getCurrentCharId(), 0);
            hero.enterBattle();
            profileId = hero.getCurrentCharId();
          }
          else
          {
            profileId = 0;
          }
          BattleUnit.loadStats(profileId);
          loadMainCity();
          loadChapter();
          FriendScreen.loadFriendData();
          EnemyData.loadSkillBonusTable();
          HeroPlayer.loadAchievements();
          Item.loadHandbook();
          if ((chapterSave0 > 0) && (chapterSave0 <= 20))
          {
            if (chapterSave0 != worldMap.playerType)
            {
              worldMap.playerType = ((byte)chapterSave0);
              worldMap.loadMap(worldMap.playerType);
            }
            worldMap.selectedArea = ((byte)chapterSave1);
            worldMap.setFrameImage(chapterSave0, chapterSave1);
          }
          enterScene(chapterSave0, chapterSave1, chapterSave2, chapterSave3, chapterSave4);
          break;
        }
        restartConfirmed = true;
        commandSequence.start(35);
      }
      break;
    case 2:
      if (paymentOk)
      {
        // Each gold purchase gives 20000 more than the last: 50000, then 70000, then 90000.
        int gold = 50000 + goldPurchases * 20000;
        hero.addCoins(gold);
        goldPurchases++;
        message = "\u8d2d\u4e70\u91d1\u5e01\u6210\u529f\uff01\u83b7\u5f97\\2" + gold + "";
      }
      break;
    case 3:
      if (paymentOk)
      {
        hero.resetGame();
        HeroPlayer.triggerEvent(1);
        hero.setSkillPoints(1);
        message = "\u539f\u5730\u590d\u6d3b\uff01\u6280\u80fdCD\u5237\u65b0\uff01\u5e76\u83b7\u5f97\u7075\u9b42\u5b9d\u77f3\\11\\0\u9897\uff0c\u6280\u80fd\u70b9\\11\\0\u70b9\uff0130\u79d2\u5185\uff0c\u65e0\u654c\u548c\u653b\u51fb\u529b\u589e\u52a02\u500d\uff01";
        break;
      }
      // An unpaid result 3 reopens menu 90 at the script handler's priority.
      openPopupMenu(90, resources.getPriority());
      break;
    case 4:
      if (paymentOk)
      {
        // Gem rewards grow by one per purchase: 5, 6, 7.
        int gems = gemPurchases * 1 + 5;
        HeroPlayer.triggerEvent(gems);
        gemPurchases++;
        message = "\u8d2d\u4e70\u7075\u9b42\u5b9d\u77f3\u6210\u529f\uff01\u83b7\u5f97\u7075\u9b42\u5b9d\u77f3\\2" + gems + "";
      }
      break;
    case 5:
      if (paymentOk)
      {
        finalJobBought = true;
        hero.setSkillPoints(2);
        message = "\u6210\u529f\u6fc0\u6d3b\u7ec8\u6781\u804c\u4e1a\uff01\u53ef\u4ee5\u53bb\u6559\u5802\u8f6c\u804c\u7ec8\u6781\u804c\u4e1a\u4e86\uff01\u5e76\u83b7\u5f97\u6280\u80fd\u70b9\\22\\0\u70b9\uff01";
      }
      break;
    case 6:
      if (paymentOk)
      {
        // Skill point packs give 5, then 6, then 7.
        int points = skillPurchases + 5;
        hero.setSkillPoints(points);
        skillPurchases++;
        message = "\u6210\u529f\u8d2d\u4e70\u6280\u80fd\u70b9\uff1a\\2" + points + "";
      }
      break;
    case 7:
      if (paymentOk)
      {
        Translation.applyViewDef();
        HeroPlayer.triggerEvent(2);
        message = "\u6210\u529f\u5408\u6210\u6b64\u88c5\u5907\uff01\u5e76\u83b7\u5f97\u7075\u9b42\u5b9d\u77f3\\12\\0\u9897\u3002";
      }
      break;
    case 8:
      if (paymentOk)
      {
        hero.clearSkillProgress();
        // The skill cap bonus rises by one per purchase up to 5; past that the message is empty
        // but is still shown.
        if (skillCapBonus < 5)
        {
          skillCapBonus++;
          message = "\u6d17\u70b9\u6210\u529f\uff01\u5e76\u589e\u52a0\u6280\u80fd\u6700\u5927\u7b49\u7ea7\u4e0a\u9650\\21\\0\u7ea7\uff01";
          break;
        }
        message = "";
      }
      break;
    case 9:
      if (paymentOk)
      {
        trebleExpBought = true;
        HeroPlayer.triggerEvent(1);
        message = "\u6210\u529f\u6fc0\u6d3b\u4e09\u500d\u6253\u602a\u7ecf\u9a8c\uff01\u5e76\u83b7\u5f97\u7075\u9b42\u5b9d\u77f3\\21\\0\u9897\u3002";
      }
      break;
    case 10:
      if (paymentOk)
      {
        levelLimitBought = true;
        hero.setSkillPoints(2);
        HeroPlayer.triggerEvent(1);
        message = "\u6210\u529f\u7a81\u7834\u7b49\u7ea7\u4e0a\u9650\uff01\u53ef\u8f7b\u677e\u5347\u7ea7\u5230\u6700\u9ad8\u7b49\u7ea7\uff01\u5e76\u83b7\u5f97\u7075\u9b42\u5b9d\u77f3\\21\\0\u9897\uff0c\u6280\u80fd\u70b9\\22\\0\u70b9\uff01";
      }
      break;
    case 11:
      if (paymentOk)
      {
        teammatesBought = true;
        FriendScreen.maxFriends = 4;
        hero.setSkillProgressDefaults();
        hero.setSkillPoints(2);
        HeroPlayer.triggerEvent(1);
        message = "\u6210\u529f\u5f00\u542f\u591a\u4e2a\u961f\u53cb\uff01\u5e76\u83b7\u5f97\u7075\u9b42\u5b9d\u77f3\\21\\0\u9897\uff0c\u6280\u80fd\u70b9\\22\\0\u70b9\uff01";
      }
      break;
    default:
      break;
    }
    // Any successful payment triggers autoSave.
    if (paymentOk) {
      autoSave();
    }
    // Reward messages show for 2000 ms in the centred hint box.
    if (message != null)
    {
      showMessage(message, 2000);
      showCenterHint(getScreenWidth() >> 1, getScreenHeight() >> 1);
    }
  }
}
