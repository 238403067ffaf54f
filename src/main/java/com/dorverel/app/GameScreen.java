/*
 * Runs a screen whose behaviour is read, section by section, from JYWrapper.config. Each section
 * gives a type (T), a next section (N), a background colour, animations, text lines, sounds and
 * key mappings. run() ticks about every 100 ms; with no current state it enters BEG. For each type
 * it counts down a duration, waits for a mapped key, or starts a PayWrapper purchase, and it moves
 * on through nextState(), which calls resetAll() and then enterState(). render() paints from the
 * same static arrays, and keys reach run() through a 16-slot ring buffer. A missing section either
 * restarts through JYWrapper or ends the loop and destroys the app.
 */
package com.dorverel.app;

import com.dorverel.engine.GameEngine;
import com.dorverel.engine.Sprite;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Almost every field is static, so the constructed instance and the static helpers share one state
 * machine; run() is the Runnable body that drives it.
 */
public final class GameScreen extends javax.microedition.canvas.ViewCanvas implements Runnable
{
    /**
     * Last constructed screen; static methods reach the canvas and its flags through it.
     */
    private static GameScreen instance;
    /**
     * While set, run() only sleeps in 100 ms steps; onResume and beginPayment clear it, and
     * enterState sets it when a section is missing.
     */
    public boolean waiting;
    /**
     * Loop condition of run(); it is cleared when a missing section is met with moreGameFlag 1,
     * which ends the app.
     */
    private boolean running;
    // stateType[0] is the kind of the current state, stateType[1] its remaining time
    private static int[] stateType = new int[2];
    /**
     * Filled under every frame; taken from the BGCOLOR key of each section that nextState enters.
     */
    private int backgroundColor;
    private static String[] playerNames;
    /**
     * Name of the current config section; resetAll sets it to null, and run() then enters BEG.
     */
    public static String state;
    /**
     * opCode, itemId and pointType are read from OP, ID and PT of a type 3 section.
     */
    private static String opCode;
    private static String itemId;
    private static int pointType;
    /**
     * Slot 0 holds the value of the last matched key; enterState zeroes both slots on each entry.
     */
    private static int[] stateArgs = new int[2];
    /**
     * keyCodes[i] pairs with keyValues[i] for the first keyCount entries; lookupValue searches
     * them.
     */
    private static int[] keyCodes;
    private static int[] keyValues;
    private static int keyCount;
    /**
     * Parallel sound arrays sized from SC; players[i] is null when sound is off or loading failed.
     */
    private static String[] soundNames;
    private static javax.microedition.sound.SoundPlayer[] players;
    private static String[] soundTags;
    private static int soundCount;
    /**
     * The animation arrays are parallel and share the index i, with only the first animCount
     * entries valid; animX and animY are percentages, and animFlags is passed as the last argument
     * of paintAnimFrame.
     */
    private static int animCount;
    private static int[] animTick;
    private static Sprite[] animations;
    private static int[] animFrame;
    private static byte[] animX;
    private static byte[] animY;
    private static byte[] animFlags;
    /**
     * Text lines of the section: the string, x as a percent of width, y in pixels, the drawString
     * anchor and the colour, valid for the first spriteCount entries.
     */
    private static String[] spriteNames;
    private static short[] spriteY;
    private static byte[] spriteX;
    private static byte[] spriteAlign;
    private static int[] spriteColor;
    private static int spriteCount;
    private long lastTime;
    private long nowTime;
    /**
     * Section name "PAY" plus payId, set by beginPayment and cleared by resetAll after a type 3
     * state.
     */
    private static String paymentState;
    private static int loadStage = 10;
    private static String exitUrl;
    /**
     * Screen shown before a payment; while set, a type 3 state switches back to it instead of
     * moving to N.
     */
    private static javax.microedition.canvas.ViewCanvas previousScreen;
    /**
     * Purchase object of the current type 3 state, created on its first tick and dropped by
     * resetAll.
     */
    public static PayWrapper overlay;
    private static String[] noNames = new String[0];
    private static Hashtable cache;
    /**
     * Graphics from the first render call, reused by enterState to blank the screen outside
     * render.
     */
    private static javax.microedition.canvas.CanvasGraphics firstGraphics = null;
    private static boolean dragEnabled = false;
    /**
     * scrollOffset moves in steps of 8 from 0 downward, while it is above -scrollLimit; with a
     * limit of 20 it goes 0, -8, -16, -24, so it can pass the limit by up to 7.
     */
    private static int scrollOffset = 0;
    private static int scrollLimit = 0;
    private static int focusIndex = -1;
    private static int tintA = 2118778;
    private static int tintB = 1258098;
    private static int tintC = 16740878;
    private static int tintD = 3289650;
    private static int barColor = 10208483;
    private static javax.microedition.canvas.PaintSetup font = javax.microedition.canvas.PaintSetup.getDefault();
    private static String pending = "";
    // ring buffer of pressed keys, 0 marks an empty slot
    private static int[] eventQueue = new int[16];
    /**
     * Both indices wrap at 16 and advance only over filled slots, so a full buffer drops new keys.
     */
    private static int readIndex = 0;
    private static int writeIndex = 0;
    private static int payId;
    /**
     * Set from the MOREGAME choice; enterState reads it when a section is missing, where 0
     * restarts and 1 ends run().
     */
    private static int moreGameFlag;
    /**
     * Lets the first render call refresh the screen size once.
     */
    private boolean sizeKnown;
    
    /**
     * Registers itself as the shared instance and sets up the screen size, key maps, cache and
     * PayWrapper before any state is entered. backgroundColor comes from BEG because run() enters
     * BEG through nextState's null branch, which does not read BGCOLOR.
     */
    public GameScreen() {
        super();
        this.lastTime = 0L;
        this.nowTime = 0L;
        this.waiting = false;
        this.running = true;
        this.sizeKnown = false;
        this.backgroundColor = 0;
        GameScreen.instance = this;
        JYWrapper.screenWidth = GameEngine.getScreenWidth();
        JYWrapper.screenHeight = GameEngine.getScreenHeight();
        zGlobal.initKeyMaps();
        if (GameScreen.cache == null) {
            GameScreen.cache = new Hashtable();
        }
        GameScreen.loadStage = 0;
        PayWrapper.Init();
        this.backgroundColor = JYWrapper.config.getHex("BEG", "BGCOLOR");
    }
    
    /**
     * Draws the triangle tip, baseLeft, baseRight as a white (0xFFFFFF) outline and then fills it
     * green (0x00FF00); render uses it for scroll arrows 12 px wide and 6 px tall.
     */
    private static void drawArrow(final javax.microedition.canvas.CanvasGraphics canvasGraphics, final int tipX, final int tipY, final int baseLeftX, final int baseLeftY, final int baseRightX, final int baseRightY) {
        canvasGraphics.setColor(16777215);
        canvasGraphics.drawLine(tipX, tipY, baseLeftX, baseLeftY);
        canvasGraphics.drawLine(baseRightX, baseRightY, baseLeftX, baseLeftY);
        canvasGraphics.drawLine(tipX, tipY, baseRightX, baseRightY);
        canvasGraphics.setColor(65280);
        canvasGraphics.fillTriangle(tipX, tipY, baseLeftX, baseLeftY, baseRightX, baseRightY);
    }
    
    /**
     * Enters section PAY<payId> at once and puts this canvas on the display; for example, payId 3
     * enters PAY3, and that section's type decides what run() does next. previousScreen is set
     * only until this method returns.
     */
    public static void beginPayment(final javax.microedition.canvas.ViewCanvas previousScreen, final int payId) {
        GameScreen.previousScreen = previousScreen;
        GameScreen.payId = payId;
        GameScreen.paymentState = "PAY" + GameScreen.payId;
        GameScreen.instance.enterState(GameScreen.state = GameScreen.paymentState);
        javax.microedition.canvas.Display2.getInstance(JYWrapper.instance).setCurrent((javax.microedition.canvas.Displayable) GameScreen.instance);
        GameScreen.instance.waiting = false;
        JYWrapper.instance.callSuperPause();
        GameScreen.previousScreen = null;
    }
    
    /**
     * Linear search over the first keyCount codes; the first match wins on duplicates, and -1
     * means unmapped, which run() treats as no choice.
     */
    private static int lookupValue(final int keyCode) {
        for (int i = 0; i < GameScreen.keyCount; ++i) {
            if (GameScreen.keyCodes[i] == keyCode) {
                return GameScreen.keyValues[i];
            }
        }
        return -1;
    }
    
    /**
     * Reads SC sound names SND0 to SND(SC-1) and loads all of them through startPlayers; with SC
     * at 0 or less nothing is allocated, and loops bounded by soundCount do nothing.
     */
    private static void loadSounds(final String s) {
        if ((GameScreen.soundCount = JYWrapper.config.getInt(s, "SC")) > 0) {
            GameScreen.soundNames = new String[GameScreen.soundCount];
            GameScreen.players = new javax.microedition.sound.SoundPlayer[GameScreen.soundCount];
            GameScreen.soundTags = new String[GameScreen.soundCount];
            for (int i = 0; i < GameScreen.soundCount; ++i) {
                GameScreen.soundNames[i] = JYWrapper.config.get(s, "SND" + i);
            }
        }
        startPlayers();
    }
    
    /**
     * Reads the whole resource into memory, then prefetches and starts a player from a byte
     * stream, so each sound begins as its state is entered. It returns null when sound is off or
     * any step throws; callers keep the null, and resetAll skips it.
     */
    private static javax.microedition.sound.SoundPlayer loadPlayer(final String s) {
        if (!JYWrapper.soundEnabled) {
            return null;
        }
        try {
            final InputStream openResource = GameEngine.openResource("/" + s);
            final byte[] allBytes = GameEngine.readAllBytes(openResource);
            openResource.close();
            final String string = "" + (char)allBytes[0] + (char)allBytes[1] + (char)allBytes[2] + (char)allBytes[3];
            if (!string.equals("MThd")) {
                string.equals("RIFF");
            }
            final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(allBytes);
            final javax.microedition.sound.SoundPlayer player = javax.microedition.sound.PlayerFactory.createPlayer(byteArrayInputStream);
            final javax.microedition.sound.control.LevelControl levelControl = (javax.microedition.sound.control.LevelControl)player.getControl("VolumeControl");
            if (levelControl != null) {
                levelControl.getVolume();
            }
            player.prefetch();
            player.start();
            byteArrayInputStream.close();
            return player;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
    
    /**
     * Zeroes animCount before dropping the arrays, so loops bounded by it in render and
     * advanceAnimations stop reading them; any exception is ignored.
     */
    private static void clearAnimations() {
        try {
            final int count = GameScreen.animCount;
            GameScreen.animCount = 0;
            for (int i = 0; i < count; ++i) {
                GameScreen.animations[i] = null;
            }
            GameScreen.animCount = 0;
            GameScreen.animations = null;
            GameScreen.animX = null;
            GameScreen.animY = null;
            GameScreen.animFlags = null;
        }
        catch (Exception ex) {}
    }
    
    /**
     * Only slot 0 is written; the array is recreated if it was set to null.
     */
    static void setStateArg(final int value) {
        if (GameScreen.stateArgs == null) {
            GameScreen.stateArgs = new int[2];
        }
        GameScreen.stateArgs[0] = value;
    }
    
    /**
     * getAnimFrameTime(0, frame) gives the number of ticks a frame is held, and
     * getAnimFrameCount(0) gives the frame count at which it wraps to 0. A hold of 3 at 100 ms
     * frames shows a frame for about 300 ms; a hold of 1 or less advances every tick.
     */
    private static void advanceAnimations() {
        for (int i = 0; i < GameScreen.animCount; ++i) {
            final int pixel = GameScreen.animations[i].getAnimFrameTime(0, GameScreen.animFrame[i]);
            ++GameScreen.animTick[i];
            if (GameScreen.animTick[i] >= pixel) {
                GameScreen.animTick[i] = 0;
                // Example: with 4 frames, frame 3 gives next = 4, which reaches the count and
                // wraps to 0.
                final int next = GameScreen.animFrame[i] + 1;
                GameScreen.animFrame[i] = (next >= GameScreen.animations[i].getAnimFrameCount(0)) ? 0 : next;
            }
        }
    }
    
    /**
     * keyCount is assigned even when KC is 0 or less, so older arrays stay but lookupValue ignores
     * them; KC 2 reads K0, R0, K1 and R1.
     */
    private static void loadKeys(final String s) {
        if ((GameScreen.keyCount = JYWrapper.config.getInt(s, "KC")) > 0) {
            GameScreen.keyCodes = new int[GameScreen.keyCount];
            GameScreen.keyValues = new int[GameScreen.keyCount];
            for (int i = 0; i < GameScreen.keyCount; ++i) {
                GameScreen.keyCodes[i] = JYWrapper.config.getInt(s, "K" + i);
                GameScreen.keyValues[i] = JYWrapper.config.getInt(s, "R" + i);
            }
        }
    }
    
    /**
     * Each name loads into the same index of players, so a failed sound leaves a null slot rather
     * than shifting the others.
     */
    private static void startPlayers() {
        for (int i = 0; i < GameScreen.soundCount; ++i) {
            GameScreen.players[i] = loadPlayer(GameScreen.soundNames[i]);
        }
    }
    
    /**
     * Reads PC text lines from P, PX, PY, A and C with numbered keys; the casts truncate, so a PX
     * of 200 becomes -56 as a byte, while PY is kept as a short.
     */
    private static void loadSprites(final String s) {
        // The count is published only once the arrays are filled: the UI thread draws them meanwhile.
        final int count = JYWrapper.config.getInt(s, "PC");
        GameScreen.spriteCount = 0;
        if (count > 0) {
            GameScreen.spriteNames = new String[count];
            GameScreen.spriteX = new byte[count];
            GameScreen.spriteY = new short[count];
            GameScreen.spriteAlign = new byte[count];
            GameScreen.spriteColor = new int[count];
            for (int i = 0; i < count; ++i) {
                GameScreen.spriteNames[i] = JYWrapper.config.get(s, "P" + i);
                GameScreen.spriteX[i] = (byte)JYWrapper.config.getInt(s, "PX" + i);
                GameScreen.spriteY[i] = (short)JYWrapper.config.getInt(s, "PY" + i);
                GameScreen.spriteAlign[i] = (byte)JYWrapper.config.getInt(s, "A" + i);
                GameScreen.spriteColor[i] = JYWrapper.config.getInt(s, "C" + i);
            }
        }
        GameScreen.spriteCount = count;
    }
    
    private static void clearKeys() {
        GameScreen.keyCount = 0;
        GameScreen.keyCodes = null;
        GameScreen.keyValues = null;
    }
    
    /**
     * Type 2 sections need only their key mappings.
     */
    private static void loadKeyState(final String s) {
        loadKeys(s);
    }
    
    private static void clearSprites() {
        GameScreen.spriteCount = 0;
        GameScreen.spriteNames = null;
        GameScreen.spriteX = null;
        GameScreen.spriteY = null;
        GameScreen.spriteAlign = null;
        GameScreen.spriteColor = null;
    }
    
    /**
     * Type 3 sections read key mappings plus the OP, ID and PT purchase fields.
     */
    private static void loadPurchaseInfo(final String s) {
        loadKeys(s);
        GameScreen.opCode = JYWrapper.config.get(s, "OP");
        GameScreen.itemId = JYWrapper.config.get(s, "ID");
        GameScreen.pointType = JYWrapper.config.getInt(s, "PT");
    }
    
    /**
     * Returns the oldest queued key, or 0 when the slot is empty; the read index moves only when a
     * key was taken, so it never passes writeIndex.
     */
    private static int pollEvent() {
        final int event = GameScreen.eventQueue[GameScreen.readIndex];
        if (GameScreen.eventQueue[GameScreen.readIndex] != 0) {
            GameScreen.eventQueue[GameScreen.readIndex] = 0;
            if (++GameScreen.readIndex >= 16) {
                GameScreen.readIndex = 0;
            }
        }
        return event;
    }
    
    /**
     * N must be read before resetAll, which sets state to null; with no current state it enters
     * BEG instead and keeps the existing background colour.
     */
    private void nextState() {
        if (GameScreen.state != null) {
            final String a = JYWrapper.config.get(GameScreen.state, "N");
            resetAll();
            GameScreen.state = a;
            this.backgroundColor = JYWrapper.config.getHex(GameScreen.state, "BGCOLOR");
        }
        else {
            GameScreen.state = "BEG";
        }
        this.enterState(GameScreen.state);
    }
    
    /**
     * Releases what the current type loaded, then clears animations, text lines and sounds for
     * every type and sets state to null; it always returns 0.
     */
    private static int resetAll() {
        switch (GameScreen.stateType[0]) {
            case 2: {
                clearKeys();
                break;
            }
            case 3: {
                clearKeys();
                GameScreen.paymentState = null;
                GameScreen.overlay = null;
                break;
            }
            case 1: {
                clearSprites();
                clearAnimations();
                break;
            }
        }
        GameScreen.state = null;
        clearAnimations();
        clearSprites();
        for (int i = 0; i < GameScreen.soundCount; ++i) {
            // Each check rereads the state after the previous call, so a player steps down from
            // 400 through 300 to 200 before its slot is cleared; a player that throws is logged,
            // and the loop goes on to the rest.
            try {
                if (GameScreen.players[i] == null) {
                    continue;
                }
                if (GameScreen.players[i].getState() == 400) {
                    GameScreen.players[i].pause();
                }
                if (GameScreen.players[i].getState() == 300) {
                    GameScreen.players[i].deallocate();
                }
                if (GameScreen.players[i].getState() == 200) {
                    GameScreen.players[i].close();
                }
                GameScreen.players[i] = null;
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        GameScreen.players = null;
        GameScreen.soundCount = 0;
        GameScreen.soundNames = null;
        return 0;
    }
    
    /**
     * Loads section s into the shared arrays. stateType[0] is zeroed first, so after a missing
     * section run() takes its default branch and only ticks.
     */
    public final int enterState(final String s) {
        GameScreen.stateType[0] = 0;
        // A null or missing section ends the chain. With moreGameFlag 0 the screen is blanked
        // through firstGraphics, which needs one render first, and the app restarts through
        // callSuperStart; with 1 running is cleared and run() exits. It returns 0 either way.
        if (s == null || (Hashtable)JYWrapper.config.sections.get(s) == null) {
            switch (GameScreen.moreGameFlag) {
                case 0: {
                    GameScreen.instance.waiting = true;
                    GameScreen.firstGraphics.setColor(0);
                    GameScreen.firstGraphics.fillRect(0, 0, JYWrapper.screenWidth, JYWrapper.screenHeight);
                    // After a payment the state is reset and previousScreen dropped before
                    // resuming.
                    if (GameScreen.previousScreen != null) {
                        GameScreen.instance.waiting = true;
                        resetAll();
                        GameScreen.previousScreen = null;
                        GameScreen.state = null;
                        this.resume();
                        javax.microedition.canvas.ViewCanvas.sleepFrame();
                    }
                    JYWrapper.instance.callSuperStart();
                    GameScreen.instance.resume();
                    javax.microedition.canvas.ViewCanvas.sleepFrame();
                    break;
                }
                case 1: {
                    this.running = false;
                    break;
                }
            }
            return 0;
        }
        // Zeroed on each entry, so a key value from the last state does not carry into this one.
        if (GameScreen.stateArgs != null) {
            for (int i = 0; i < 2; ++i) {
                GameScreen.stateArgs[i] = 0;
            }
        }
        GameScreen.stateType[0] = JYWrapper.config.getInt(s, "T");
        try {
            // The count is published only once the arrays are filled: the UI thread draws them meanwhile.
            final int count = JYWrapper.config.getInt(s, "AC");
            GameScreen.animCount = 0;
            if (count > 0) {
                GameScreen.animations = new Sprite[count];
                GameScreen.animX = new byte[count];
                GameScreen.animY = new byte[count];
                GameScreen.animFlags = new byte[count];
                GameScreen.animFrame = new int[count];
                GameScreen.animTick = new int[count];
                // Each S<j> names a resource loaded into a Sprite; when CNF CACH is nonzero, the
                // module cache is built and the module data freed. Any failure aborts the loop and
                // leaves animCount at 0, while text lines and sounds still load.
                for (int j = 0; j < count; ++j) {
                    GameScreen.animations[j] = new Sprite();
                    final Sprite sprite = GameScreen.animations[j];
                    final InputStream openResource = GameEngine.openResource("/" + JYWrapper.config.get(s, "S" + j));
                    final String a = JYWrapper.config.get("CNF", "USEBOS");
                    if (a != null) {
                        a.equals("0");
                    }
                    final byte[] spriteBytes = GameEngine.readAllBytes(openResource);
                    openResource.close();
                    sprite.load(spriteBytes);
                    if (JYWrapper.config.getInt("CNF", "CACH") != 0) {
                        sprite.buildModuleCache();
                        sprite.freeModuleData();
                    }
                    // AX and AY are percentages stored as bytes, so values above 127 wrap to
                    // negative.
                    GameScreen.animX[j] = (byte)JYWrapper.config.getInt(s, "AX" + j);
                    GameScreen.animY[j] = (byte)JYWrapper.config.getInt(s, "AY" + j);
                    GameScreen.animFlags[j] = (byte)JYWrapper.config.getInt(s, "AA" + j);
                }
                GameScreen.animCount = count;
            }
        }
        catch (Exception ex2) {}
        loadSprites(s);
        loadSounds(s);
        // Type 1 reads its duration D in milliseconds, which run() counts down by delta; types 2
        // and 3 read key mappings, and other types need nothing more.
        switch (GameScreen.stateType[0]) {
            case 1: {
                GameScreen.stateType[1] = JYWrapper.config.getInt(s, "D");
                return 0;
            }
            default: {
                return 0;
            }
            case 2: {
                loadKeyState(s);
                return 0;
            }
            case 3: {
                loadPurchaseInfo(s);
                return 0;
            }
        }
    }
    
    /**
     * Taps count only in a column from a quarter of the width to nine sixteenths of it, for
     * example x from 60 to 135 on a 240 px screen. A tap within two font heights of the bottom
     * lowers the offset by 8 while it is above -scrollLimit; a tap near the top raises it by 8
     * while it is below 0.
     */
    @Override
    protected final void onPrimary(final int x, final int y) {
        if (GameScreen.dragEnabled && x >= JYWrapper.screenWidth >> 2 && x <= (JYWrapper.screenWidth >> 1) + (JYWrapper.screenWidth >> 4)) {
            if (y >= JYWrapper.screenHeight - (GameScreen.font.getHeight() << 1)) {
                if (GameScreen.scrollOffset > -GameScreen.scrollLimit) {
                    GameScreen.scrollOffset -= 8;
                }
            }
            else if (y <= GameScreen.font.getHeight() << 1 && GameScreen.scrollOffset < 0) {
                GameScreen.scrollOffset += 8;
            }
        }
    }
    
    /**
     * Paints the background, then the animations, then the text lines from the shared arrays;
     * nothing is drawn once running is false.
     */
    @Override
    protected final void render(final javax.microedition.canvas.CanvasGraphics canvasGraphics) {
        if (GameScreen.firstGraphics == null) {
            GameScreen.firstGraphics = canvasGraphics;
        }
        if (!this.sizeKnown) {
            this.sizeKnown = true;
            JYWrapper.screenWidth = GameEngine.getScreenWidth();
            JYWrapper.screenHeight = GameEngine.getScreenHeight();
        }
        if (this.running) {
            canvasGraphics.setColor(this.backgroundColor);
            canvasGraphics.setClip(0, 0, JYWrapper.screenWidth, JYWrapper.screenHeight);
            canvasGraphics.fillRect(0, 0, JYWrapper.screenWidth, JYWrapper.screenHeight);
            // With no animations loaded, the background colour is painted over in black.
            if (GameScreen.animCount <= 0) {
                canvasGraphics.setColor(0);
                canvasGraphics.setClip(0, 0, JYWrapper.screenWidth, JYWrapper.screenHeight);
                canvasGraphics.fillRect(0, 0, JYWrapper.screenWidth, JYWrapper.screenHeight);
            }
            // Wider screens place animations in a centred 240 px column: a width of 320 gives n =
            // 40, so animX 50 lands at 50*240/100 + 40 = 160; y is always a percent of the full
            // height.
            if (JYWrapper.screenWidth > 240) {
                final int n = (JYWrapper.screenWidth - 240) / 2;
                for (int i = 0; i < GameScreen.animCount; ++i) {
                    GameScreen.animations[i].paintAnimFrame(canvasGraphics, 0, GameScreen.animFrame[i], GameScreen.animX[i] * 240 / 100 + n, JYWrapper.screenHeight * GameScreen.animY[i] / 100, GameScreen.animFlags[i]);
                }
            }
            else {
                for (int j = 0; j < GameScreen.animCount; ++j) {
                    GameScreen.animations[j].paintAnimFrame(canvasGraphics, 0, GameScreen.animFrame[j], JYWrapper.screenWidth * GameScreen.animX[j] / 100, JYWrapper.screenHeight * GameScreen.animY[j] / 100, GameScreen.animFlags[j]);
                }
            }
            // Text lines cover the picture: white fills the screen, and bars font height + 1 tall
            // cover the top and bottom, for example 15 px for a 14 px font.
            final int barHeight = GameScreen.font.getHeight() + 1;
            if (GameScreen.spriteCount > 0) {
                canvasGraphics.setColor(16777215);
                canvasGraphics.fillRect(0, 0, JYWrapper.screenWidth, JYWrapper.screenHeight);
                canvasGraphics.setColor(GameScreen.barColor);
                canvasGraphics.fillRect(0, 0, JYWrapper.screenWidth, barHeight);
                canvasGraphics.fillRect(0, JYWrapper.screenHeight - barHeight, JYWrapper.screenWidth, barHeight);
                // A down arrow shows while more can scroll and an up arrow once scrolled, each
                // drawn 4 px from its screen edge.
                if (GameScreen.dragEnabled) {
                    if (GameScreen.scrollOffset > -GameScreen.scrollLimit) {
                        drawArrow(canvasGraphics, JYWrapper.screenWidth >> 1, JYWrapper.screenHeight - 4, (JYWrapper.screenWidth >> 1) - 6, JYWrapper.screenHeight - 10, (JYWrapper.screenWidth >> 1) + 6, JYWrapper.screenHeight - 10);
                    }
                    if (GameScreen.scrollOffset < 0) {
                        drawArrow(canvasGraphics, JYWrapper.screenWidth >> 1, 4, (JYWrapper.screenWidth >> 1) - 6, 10, (JYWrapper.screenWidth >> 1) + 6, 10);
                    }
                }
            }
            // While dragging, lines are clipped to the band between the two bars.
            if (GameScreen.dragEnabled) {
                canvasGraphics.setClip(0, barHeight, JYWrapper.screenWidth, JYWrapper.screenHeight - (barHeight << 1));
            }
            for (int k = 0; k < GameScreen.spriteCount; ++k) {
                canvasGraphics.setColor(GameScreen.spriteColor[k]);
                canvasGraphics.setPaintSetup(GameScreen.font);
                // Lines before focusIndex move by scrollOffset. The line at focusIndex restores
                // the full clip, so it and the lines after it stay in place and unclipped; with
                // focusIndex at -1 no line moves.
                int textY = GameScreen.spriteY[k];
                if (k >= GameScreen.focusIndex) {
                    if (GameScreen.focusIndex == k) {
                        if (GameScreen.dragEnabled) {
                            canvasGraphics.setClip(0, 0, JYWrapper.screenWidth, JYWrapper.screenHeight);
                        }
                    }
                }
                else {
                    textY += GameScreen.scrollOffset;
                }
                // x is a percent of width, y is in pixels, and the align byte is passed as the
                // drawString anchor.
                canvasGraphics.drawString(GameScreen.spriteNames[k], GameScreen.spriteX[k] * JYWrapper.screenWidth / 100, textY, GameScreen.spriteAlign[k]);
            }
        }
    }
    
    @Override
    public final void onPause() {
    }
    
    /**
     * Stores n only if the write slot is empty, so with 16 unread keys the 17th is dropped; a code
     * of 0 could never be told apart from an empty slot.
     */
    @Override
    public final void onKeyDown(final int n) {
        if (GameScreen.eventQueue[GameScreen.writeIndex] == 0) {
            GameScreen.eventQueue[GameScreen.writeIndex] = n;
            if (++GameScreen.writeIndex >= 16) {
                GameScreen.writeIndex = 0;
            }
        }
    }
    
    @Override
    public final void onResume() {
        this.waiting = false;
    }
    
    /**
     * Taps inside 50 px squares at the bottom-left and bottom-right corners are queued as key
     * codes -6 and -7, which run() maps like any key press.
     */
    @Override
    protected final void onTertiary(final int x, final int y) {
        final int screenWidth = GameEngine.getScreenWidth();
        final int screenHeight = GameEngine.getScreenHeight();
        if (x > 0 && x < 50 && y > screenHeight - 50 && y < screenHeight) {
            this.onKeyDown(-6);
        }
        else if (x > screenWidth - 50 && x < screenWidth && y > screenHeight - 50 && y < screenHeight) {
            this.onKeyDown(-7);
        }
    }
    
    /**
     * Each tick measures the time since the last one and acts on the current state's type; the
     * loop ends when running is cleared, and any exception also destroys the app.
     */
    @Override
    public final void run() {
        try {
            while (this.running) {
                if (this.waiting) {
                    Thread.sleep(100L);
                }
                else {
                    this.nowTime = System.currentTimeMillis();
                    if (this.lastTime == 0L) {
                        this.lastTime = this.nowTime;
                    }
                    // delta includes the previous tick's sleep because lastTime is set before
                    // sleeping: a 30 ms tick sleeps 70 ms, and the next tick counts about 100. The
                    // first tick counts 0, and stalls count at most 200 ms.
                    int delta = (int)(this.nowTime - this.lastTime);
                    this.lastTime = this.nowTime;
                    if (delta > 200) {
                        delta = 200;
                    }
                    else if (delta < 100) {
                        Thread.sleep(100 - delta);
                    }
                    this.resume();
                    javax.microedition.canvas.ViewCanvas.sleepFrame();
                    if (GameScreen.state == null) {
                        this.nextState();
                    }
                    else {
                        switch (GameScreen.stateType[0]) {
                            default: {
                                continue;
                            }
                            case 1: {
                                // Example: with D = 3000 and ticks of about 100 ms, the state
                                // moves on after about 30 ticks; animations advance only while
                                // time remains.
                                GameScreen.stateType[1] -= delta;
                                if (GameScreen.stateType[1] <= 0) {
                                    this.nextState();
                                    continue;
                                }
                                advanceAnimations();
                                continue;
                            }
                            case 2: {
                                // A key is mapped through zGlobal.getKeyMask and then the
                                // section's K/R table; any value of 0 or more counts as a choice
                                // and leads to N after the effects for the named states below.
                                final int pollEvent = pollEvent();
                                boolean matched = false;
                                if (pollEvent != 0) {
                                    final int lookupValue = lookupValue(zGlobal.getKeyMask(pollEvent));
                                    if (lookupValue >= 0) {
                                        matched = true;
                                        setStateArg(lookupValue);
                                        // SOF with value 1 turns on sound for players loaded
                                        // later; MOREGAME with 1 makes a missing section end the
                                        // app; EXIT with any other value clears exitUrl.
                                        if (GameScreen.state.equals("SOF")) {
                                            JYWrapper.soundEnabled = (lookupValue == 1);
                                        }
                                        else if (GameScreen.state.equals("MOREGAME")) {
                                            if (lookupValue == 1) {
                                                GameScreen.moreGameFlag = 1;
                                            }
                                            else {
                                                GameScreen.moreGameFlag = 0;
                                            }
                                        }
                                        else if (GameScreen.state.equals("EXIT") && lookupValue != 1) {
                                            GameScreen.exitUrl = null;
                                        }
                                    }
                                }
                                // advanceAnimations then runs on whatever section nextState has
                                // loaded.
                                if (matched) {
                                    this.nextState();
                                }
                                advanceAnimations();
                                continue;
                            }
                            case 3: {
                                // The overlay is created once per type 3 state, since resetAll
                                // sets it to null. The state is then left at once: either back to
                                // previousScreen with a reset, so the next tick enters BEG, or on
                                // to N.
                                if (GameScreen.overlay == null) {
                                    GameScreen.overlay = new PayWrapper(GameScreen.payId);
                                    GameScreen.overlay.Start();
                                }
                                if (GameScreen.previousScreen != null) {
                                    javax.microedition.canvas.Display2.getInstance(JYWrapper.instance).setCurrent(GameScreen.previousScreen);
                                    resetAll();
                                }
                                else {
                                    this.nextState();
                                }
                                // Keys polled here use the key table left after that transition,
                                // and only a value above 0 is stored, unlike type 2.
                                final int pollEvent2 = pollEvent();
                                if (pollEvent2 == 0) {
                                    continue;
                                }
                                final int lookupValue2 = lookupValue(zGlobal.getKeyMask(pollEvent2));
                                if (lookupValue2 > 0) {
                                    setStateArg(lookupValue2);
                                    continue;
                                }
                                continue;
                            }
                        }
                    }
                }
            }
            // After the loop, a set exitUrl is handed to platformRequest, with any failure
            // ignored, before the app is destroyed.
            if (GameScreen.exitUrl != null) {
                try {
                    JYWrapper.instance.platformRequest(GameScreen.exitUrl);
                }
                catch (Exception ex) {}
            }
            JYWrapper.instance.destroyApp(true);
            JYWrapper.instance.notifyDestroyed();
        }
        catch (Exception ex2) {
            JYWrapper.instance.destroyApp(true);
            JYWrapper.instance.notifyDestroyed();
        }
    }
}
