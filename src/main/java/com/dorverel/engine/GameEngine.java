/*
 * Runs a game loop on the display's serial queue and supplies static helpers that game code calls
 * while the loop runs. The constructor resets the shared state and queues run(). Each run() calls
 * the subclass's onUpdate, sleeps to keep a minimum cycle length, and queues itself again.
 * render() latches the key bits that the key callbacks buffered, measures the frame time, points
 * graphics2 at the frame's graphics and calls onRender. The painting flag lets render do this
 * frame work at most once per run() cycle. When gameState drops below zero or either loop body
 * throws, run() stops requeuing and destroys the MIDlet.
 */
package com.dorverel.engine;

import android.graphics.Bitmap;

import com.dorverel.app.zGlobal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.canvas.CanvasGraphics;
import javax.microedition.canvas.Display2;
import javax.microedition.canvas.Displayable;
import javax.microedition.canvas.OffscreenBuffer;
import javax.microedition.canvas.ViewCanvas;
import javax.microedition.midlet.MIDlet;

/**
 * Subclasses supply onUpdate and onRender. All state is static, so a second instance shares this
 * state and its constructor resets it.
 */
abstract public class GameEngine extends ViewCanvas implements Runnable {

    /**
     * Fallback key-code-to-bit map, consulted only when keyMaskTable has no entry for a code.
     */
    private static Hashtable extraKeyMaskTable;
    private static Random random;
    /**
     * When true, run() sleeps so that each cycle lasts at least targetFrameMs.
     */
    public static boolean limitFrameRate = true;
    private static int sortStateA;
    private static int sortStateB;
    /**
     * Result array of sortIndices, reused when the length matches, so a caller must copy it before
     * sorting again.
     */
    private static int[] sortIndex;
    private static int[] sortKeys;
    /**
     * Read by lookupScale. It is filled by loadIntTable and is null until then.
     */
    private static int[] log2Table;
    private static byte[][] cachedData = (byte[][]) null;
    /**
     * Target of the static draw helpers. It is set to the render graphics just before onRender and
     * is null before the first frame.
     */
    public static CanvasGraphics graphics2 = null;
    private static CanvasGraphics currentGraphics = null;
    private static CanvasGraphics paintGraphics = null;
    /**
     * Set by pauseGame. It makes render paint the screen black after onRender, and makes the next
     * run() skip one onUpdate and clear the flag.
     */
    public static boolean clearScreen = false;
    /**
     * Per-event profile records, indexed by event number; profileStack holds the indices of open
     * events, profileDepth entries deep.
     */
    private static long[] profileEndTimes;
    private static short[] profileParents;
    private static short[] profileStack;
    private static int profileCount;
    private static int profileDepth;
    private static boolean profilingEnabled;
    private static int screenWidth2 = 640;
    private static int screenHeight2 = 360;
    private static int targetFrameMs = 62;
    /**
     * Milliseconds from the previous cycle's pre-sleep timestamp to the end of this cycle's sleep.
     */
    public static long deltaTime = 1;
    private static int cachedColor;
    private static int[] tileBuffer;
    private static OffscreenBuffer tileImage;
    public static boolean paused;
    /**
     * Milliseconds between the last two renders, clamped to 0..1000. frameTime holds the same
     * value.
     */
    public static int frameDelta;
    public static int frameTime;
    public static int frameCount;
    /**
     * Key bits whose press arrived since the previous render. They are valid for one frame;
     * keysReleased works the same way for releases.
     */
    public static int keysPressed;
    public static int keysReleased;
    private static int unusedIndex = -1;
    private static String[] profileNames;
    private static OffscreenBuffer scratchImage = null;
    private static CanvasGraphics scratchGraphics = null;
    private static boolean running = true;
    private static long[] profileStartTimes;
    private static int gameState;
    /**
     * Clock sampled at the start of each render's frame work and on resume. getCurrentTime returns
     * this value instead of reading the clock.
     */
    private static long now;
    private static boolean justResumed;
    private static Display2 display;
    /**
     * Handshake with run(): run() clears it, and render does frame work only while it is clear,
     * then sets it.
     */
    private static boolean painting;
    private static MIDlet midlet;
    private static long lastRunTime;
    private static long lastPaintTime;
    private static int totalFrameTime;
    private static int fpsValue;
    /**
     * Bits pressed and not yet released, as seen at frame boundaries. keysDown instead follows the
     * key callbacks at once.
     */
    private static int keysHeld;
    private static int keysDown;
    /**
     * Bits buffered by onKeyDown and onKeyUp between renders. render moves them into keysPressed
     * and keysReleased.
     */
    private static int keysPressedPending;
    private static int keysReleasedPending;
    /**
     * While positive, every render clears all key state. The value Integer.MAX_VALUE is never
     * counted down.
     */
    private static int delayRemaining;
    private static Hashtable keyMaskTable;
    private static int noValue = -9999;
    private static int pointerX = -1;
    private static int pointerY = -1;
    /**
     * Angles on a 256-step circle: 64, 128, 192 and 256.
     */
    private static int angle90 = scaleAngle(90);
    private static int angle180 = scaleAngle(180);
    private static int angle270 = scaleAngle(270);
    private static int angle360 = scaleAngle(360);
    /**
     * 46080 / 804 in 8-bit fixed point, rounded: 14672; fixedRatioB below is 182.
     */
    private static final int fixedRatioA = computeFixedRatio(46080, 804);
    private static final int fixedRatioB = computeFixedRatio(256, 360);
    private static int[][] pairTable = new int[2][2];
    /**
     * Count of bytes actually read by readByte; it is only ever incremented.
     */
    private static int readCount = 0;
    private static String charset = "UTF-8";
    private static String langEnglish = "EN";
    private static String langGerman = "DE";
    private static String langFrench = "FR";
    private static String langItalian = "IT";
    private static String langSpanish = "ES";
    private static String langPortugueseBR = "BR";
    private static String langPortugal = "PT";
    private static String langJapanese = "JP";
    private static String langChinese = "CN";
    private static String langKorean = "KR";
    private static String langRussian = "RU";
    private static String langTurkish = "TR";
    private static String langPolish = "PL";
    private static String langCzech = "CZ";
    private static String langDutch = "NL";
    private static boolean namedEventsEnabled = System.getProperty("EMU://EndNamedEvent") != null;
    private static boolean unusedFlagK = false;
    private static int unusedCountL = 0;
    private static int[][] cachedMatrix = (int[][]) null;
    private static OffscreenBuffer cachedImage = null;
    private static CanvasGraphics cachedGraphics = null;
    private static int spareCounterA = 0;
    private static int spareCounterB = 0;
    private static boolean unusedFlagR = false;

    public GameEngine(Object midletObject, Object displayObject) {
        gameState = -1;
        // Starts true so no render does frame work before the first run() clears it.
        painting = true;
        midlet = (MIDlet) midletObject;
        display = (Display2) displayObject;
        waitForDisplay();
        initKeyMaps();
        // Both timestamps start now, so the first frameDelta and deltaTime are small rather than
        // measured from zero.
        lastRunTime = lastPaintTime = System.currentTimeMillis();
        // gameState was just set to -1, so this block always runs in the constructor.
        if (gameState < 0) {
            screenWidth2 = 640;
            screenHeight2 = 360;
            long time = System.currentTimeMillis();
            // One Random is kept across instances and reseeded from the clock each time.
            if (random == null) {
                random = new Random(time);
            } else {
                random.setSeed(time);
            }
            gameState = 0;
            if (display != null) {
                // The first run() is queued here; without a display the loop never starts.
                Display2.callSerially((Runnable) this);
            }
        }
    }

    /**
     * Rebuilds both maps on each call. Codes 48 to 57 get the bits 64 to 32768 in order, 42 and 35
     * get 65536 and 131072, and -6 and -7 get 262144 and 524288. Code 0 gets 1, the same bit that
     * getKeyMask returns for unknown codes. Hashtable compares keys with equals, so autoboxed keys
     * and new Integer keys match.
     */
    public static void initKeyMaps() {
        extraKeyMaskTable = new Hashtable();
        keyMaskTable = new Hashtable();
        keyMaskTable.put(new Integer(0), new Integer(1));
        keyMaskTable.put(48, new Integer(64));
        keyMaskTable.put(49, new Integer(128));
        keyMaskTable.put(50, new Integer(256));
        keyMaskTable.put(51, new Integer(512));
        keyMaskTable.put(52, new Integer(1024));
        keyMaskTable.put(53, new Integer(2048));
        keyMaskTable.put(54, new Integer(4096));
        keyMaskTable.put(55, new Integer(8192));
        keyMaskTable.put(56, new Integer(16384));
        keyMaskTable.put(57, new Integer(32768));
        keyMaskTable.put(35, new Integer(131072));
        keyMaskTable.put(42, new Integer(65536));
        keyMaskTable.put(Integer.valueOf(-6), new Integer(262144));
        keyMaskTable.put(Integer.valueOf(-7), new Integer(524288));
        extraKeyMaskTable.put(Integer.valueOf(-5), new Integer(32));
        extraKeyMaskTable.put(Integer.valueOf(-1), new Integer(2));
        extraKeyMaskTable.put(Integer.valueOf(-2), new Integer(4));
        extraKeyMaskTable.put(Integer.valueOf(-3), new Integer(8));
        extraKeyMaskTable.put(Integer.valueOf(-4), new Integer(16));
    }

    /**
     * The next run() then sees gameState below zero, drops cachedData and calls notifyDestroyed.
     */
    public static final void markStopped() {
        gameState = -1;
    }

    public static int getPointerX() {
        return pointerX;
    }

    public static int getPointerY() {
        return pointerY;
    }

    /**
     * -1 in both coordinates means no pointer position.
     */
    public static void clearPointer() {
        pointerX = -1;
        pointerY = -1;
    }

    /**
     * Requires the constructor to have created random first.
     */
    public static final int nextRandom() {
        return random.nextInt();
    }

    public static final long getCurrentTime() {
        return now;
    }

    /**
     * Uses RGB_565 without alpha and ARGB_4444 with alpha; pixels must hold at least width *
     * height ARGB values.
     */
    static final OffscreenBuffer createBitmapImage(int[] pixels, int width, int height, boolean hasAlpha) {
        Bitmap.Config format = Bitmap.Config.RGB_565;
        if (hasAlpha) {
            format = Bitmap.Config.ARGB_4444;
        }
        return new OffscreenBuffer(Bitmap.createBitmap(pixels, width, height, format));
    }

    /**
     * Little-endian signed 16-bit: bytes 0x34, 0x12 give 0x1234, and bytes 0xFF, 0xFF give -1.
     */
    static short readShort(byte[] data, int offset) {
        return (short) ((data[offset] & 255) | ((data[offset + 1] & 255) << 8));
    }

    /**
     * If the anchor has bit 2 set, that bit is cleared and bit 64 is set instead, so anchor 3
     * becomes 65. Any exception from drawing is dropped.
     */
    public static final void drawString(String text, int x, int y, int anchor) {
        int adjusted = anchor;
        if ((adjusted & 2) != 0) {
            adjusted = (adjusted & -3) | 64;
        }
        try {
            graphics2.drawString(text, x, y, adjusted);
        } catch (Exception ex) {
        }
    }

    static final void setClipRect(CanvasGraphics graphics, int x, int y, int width, int height) {
        graphics.clipRect(x, y, width, height);
    }

    static final void drawIntArray(CanvasGraphics graphics, int[] pixels, int scanLength, int x, int y, int width, int height) {
        drawTransformed(graphics, pixels, scanLength, x, y, width, height, true, 0);
    }

    /**
     * Transform 0 passes pixels straight through with scanLength. Otherwise the buffer from
     * Sprite.transformPixels is drawn. With bit 4 set, width and height trade places and the scan
     * equals the new width. For example, a 16 wide, 32 tall image is drawn 32 wide and 16 tall.
     */
    static final void drawTransformed(CanvasGraphics graphics, int[] pixels, int scanLength, int x, int y, int width, int height, boolean processAlpha, int transform) {
        int drawHeight;
        int scan;
        int[] source;
        if (transform != 0) {
            if ((transform & 4) != 0) {
                // Width and height swap for rotated transforms
                drawHeight = width;
                width = height;
                scan = height;
            } else {
                drawHeight = height;
                scan = scanLength;
            }
            source = Sprite.transformPixels(pixels, width, drawHeight, transform);
        } else {
            drawHeight = height;
            scan = scanLength;
            source = pixels;
        }
        graphics.drawRGB(source, scan, x, y, width, drawHeight, processAlpha);
    }

    /**
     * Copies the width by height block at x, y into pixels from index 0 with the given stride.
     * Android throws if the block leaves the bitmap or the array is too small.
     */
    public static final void readPixels(OffscreenBuffer image, int[] pixels, int stride, int x, int y, int width, int height) {
        Bitmap bmp = image.bitmap;
        bmp.getPixels(pixels, 0, stride, x, y, width, height);
    }

    /**
     * Corners are inclusive, so boxes sharing only an edge or a corner still count as overlapping.
     */
    public static boolean rectsOverlap(int ax1, int ay1, int ax2, int ay2, int bx1, int by1, int bx2, int by2) {
        return ax2 >= bx1 && ax1 <= bx2 && ay2 >= by1 && ay1 <= by2;
    }

    /**
     * rect holds x, y, width and height. The point is tested as a 1 by 1 box with inclusive edges,
     * so for rect {10, 10, 5, 5} any x from 9 to 15 passes the x test.
     */
    public static boolean pointInRect(int px, int py, int[] rect) {
        return rectsIntersect(px, py, 1, 1, rect[0], rect[1], rect[2], rect[3]);
    }

    /**
     * A null stream returns null. An IOException also returns null and discards whatever was
     * already read. The stream is closed either way.
     */
    public static byte[] readAllBytes(InputStream in) {
        byte[] result;
        if (in == null) {
            result = (byte[]) null;
        } else {
            try {
                // Reads in 1000-byte chunks until read returns -1.
                byte[] buffer = new byte[1000];
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                while (true) {
                    int bytesRead = in.read(buffer);
                    if (bytesRead == -1) {
                        break;
                    }
                    out.write(buffer, 0, bytesRead);
                }
                // The finally block still closes the stream after this return.
                return out.toByteArray();
            } catch (IOException e) {
                e.printStackTrace();
                result = (byte[]) null;
            } finally {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        return result;
    }

    /**
     * Returns sortIndex with positions 0..count-1 ordered so that keys[result[i]] ascends; equal
     * keys may land in any order. count must be at least 1 and at most keys.length, because
     * quickSort reads sortIndex[lo] before any range check.
     */
    public static int[] sortIndices(int[] keys, int count) {
        sortStateA = 1;
        sortStateB = 0;
        sortKeys = keys;
        int size = count - 0;
        if (sortIndex != null && sortIndex.length != size) {
            sortIndex = (int[]) null;
        }
        if (sortIndex == null) {
            sortIndex = new int[size];
        }
        // Starts from the identity order.
        for (int i = size - 1; i >= 0; --i) {
            sortIndex[i] = i;
        }
        quickSort(0, count - 1);
        return sortIndex;
    }

    public static final int getScreenWidth() {
        return screenWidth2;
    }

    public static final int getScreenHeight() {
        return screenHeight2;
    }

    /**
     * Closes the most recent open beginProfileEvent: the depth drops by one and that event's end
     * time is stamped. The getProperty call is made only for its effect; its result is dropped.
     */
    static void endProfileEvent() {
        if (namedEventsEnabled) {
            System.getProperty("EMU://EndNamedEvent");
        }
        if (profilingEnabled) {
            --profileDepth;
            profileEndTimes[profileStack[profileDepth]] = (System.currentTimeMillis());
        }
    }

    /**
     * Truncates: 90 gives 64, 45 gives 32, and 1 gives 0.
     */
    private static int scaleAngle(int angle) {
        return angle * 256 / 360;
    }

    static final int getClipX(CanvasGraphics graphics) {
        return graphics.getClipX();
    }

    // Header byte: low 3 bits give the element type, bit 3 selects a 16-bit length,
    // the high nibble gives the stored element size or the nesting depth.
    private static Object readArray(InputStream in) {
        int headerByte;
        int headerOuter;
        int headerInner;
        int arrayLength;
        Object result;

        try {
            headerByte = readByte(in);
            headerOuter = headerByte >> 4;
            headerInner = headerByte & 7;
            if ((headerByte & 8) != 0) {
                // With bit 3 set, the length is a little-endian 16-bit value from 0 to 65535;
                // otherwise it is a single byte from 0 to 255.
                arrayLength = readUnsignedShort(in);
            } else {
                arrayLength = readByte(in);
            }
            // Example: header 0x2A has high nibble 2, bit 3 set and type 2, so it yields an int[]
            // with a 16-bit length and 4-byte elements. Header 0x24 goes to the nested branch as a
            // byte[][] with an 8-bit length.
            switch (headerInner) {
                case 0:
                    result = new byte[arrayLength];
                    for (int i = 0; i < arrayLength; ++i) {
                        ((byte[]) result)[i] = (byte) readByte(in);
                    }
                    break;
                case 1:
                    result = new short[arrayLength];
                    // High nibble 0 means one stored byte per element, sign-extended, so 0xFF
                    // becomes -1.
                    if (headerOuter == 0) {
                        for (int i = 0; i < arrayLength; ++i) {
                            ((short[]) result)[i] = (byte) readByte(in);
                        }
                    } else {
                        for (int i = 0; i < arrayLength; ++i) {
                            ((short[]) result)[i] = (short) readUnsignedShort(in);
                        }
                    }
                    break;
                case 2:
                    result = new int[arrayLength];
                    // High nibble 0 reads sign-extended bytes, 1 reads sign-extended 16-bit
                    // values, and any other value reads 4 bytes little-endian.
                    if (headerOuter == 0) {
                        for (int i = 0; i < arrayLength; ++i) {
                            ((int[]) result)[i] = (byte) readByte(in);
                        }
                    } else if (headerOuter == 1) {
                        for (int i = 0; i < arrayLength; ++i) {
                            ((int[]) result)[i] = (short) readUnsignedShort(in);
                        }
                    } else {
                        for (int i = 0; i < arrayLength; ++i) {
                            ((int[]) result)[i] = (readByte(in) & 255)
                                    | ((readByte(in) & 255) << 8)
                                    | ((readByte(in) & 255) << 16)
                                    | ((readByte(in) & 255) << 24);
                        }
                    }
                    break;
                default:
                    // Types 3 to 7 nest: the low two bits choose the element type (0 byte, 1
                    // short, 2 or 3 int). High nibble 2 builds two levels and any other value
                    // builds three. Each sub-array is read recursively with its own header.
                    switch (headerInner & 3) {
                        case 0:
                            if (headerOuter == 2) {
                                result = new byte[arrayLength][];
                                for (int i = 0; i < arrayLength; ++i) {
                                    ((byte[][]) result)[i] = (byte[]) readArray(in);
                                }
                            } else {
                                result = new byte[arrayLength][][];
                                for (int i = 0; i < arrayLength; ++i) {
                                    ((byte[][][]) result)[i] = (byte[][]) readArray(in);
                                }
                            }
                            break;
                        case 1:
                            if (headerOuter == 2) {
                                result = new short[arrayLength][];
                                for (int i = 0; i < arrayLength; ++i) {
                                    ((short[][]) result)[i] = (short[]) readArray(in);
                                }
                            } else {
                                result = new short[arrayLength][][];
                                for (int i = 0; i < arrayLength; ++i) {
                                    ((short[][][]) result)[i] = (short[][]) readArray(in);
                                }
                            }
                            break;
                        default:
                            if (headerOuter == 2) {
                                result = new int[arrayLength][];
                                for (int i = 0; i < arrayLength; ++i) {
                                    ((int[][]) result)[i] = (int[]) readArray(in);
                                }
                            } else {
                                result = new int[arrayLength][][];
                                for (int i = 0; i < arrayLength; ++i) {
                                    ((int[][][]) result)[i] = (int[][]) readArray(in);
                                }
                            }
                    }
            }
        } catch (Exception e) {
            // Any exception gives null. A null stream throws on the first read, and an 8-bit
            // length read at end of stream is -1, so the allocation throws. A failed nested read
            // puts null in that one slot while the parent still returns.
            result = (Object) null;
        }
        return result;
    }

    /**
     * Only sets graphics2's clip to the rectangle; nothing is painted.
     */
    public static final void fillScreenRect(int x, int y, int width, int height) {
        fillRect(graphics2, x, y, width, height);
    }

    /**
     * Replaces the clip with this rectangle via setClip; it draws nothing.
     */
    static final void fillRect(CanvasGraphics graphics, int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    /**
     * Boxes are given as origin and size, with every edge inclusive, so boxes that only touch
     * still intersect.
     */
    public static boolean rectsIntersect(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
        return ax + aw < bx ? false
                : ax > bx + bw ? false
                : ay + ah < by ? false
                : ay <= by + bh;
    }

    /**
     * Returns -1 at end of stream without throwing; readCount counts only real bytes.
     */
    private static int readByte(InputStream in) throws IOException {
        int value = in.read();
        if (value >= 0) {
            ++readCount;
        }
        return value;
    }

    static final int getClipY(CanvasGraphics graphics) {
        return graphics.getClipY();
    }

    /**
     * Makes this canvas current if it is not already, then sleeps 10 ms; an interrupt is printed
     * and otherwise ignored.
     */
    private void waitForDisplay() {
        if (display != null && Display2.getCurrent() != this) {
            display.setCurrent((Displayable) this);
        }
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public static final void drawScreenRect(int x1, int y1, int x2, int y2) {
        graphics2.drawLine(x1, y1, x2, y2);
    }

    /**
     * A leading slash is added when missing, so the lookup starts from the resource root. A
     * missing resource gives a null stream, readArray returns null, and log2Table becomes null.
     */
    public static void loadIntTable(String path) {
        InputStream in = openResource((path.startsWith("/") ? "" : "/") + path);
        log2Table = (int[]) readArray(in);
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    static final void drawRect(CanvasGraphics graphics, int x, int y, int w, int h) {
        graphics.fillRect(x, y, w, h);
    }

    /**
     * The first byte is the low one. At end of stream both bytes read as -1 and the result is
     * 65535.
     */
    private static int readUnsignedShort(InputStream in) throws IOException {
        return (readByte(in) & 255) | ((readByte(in) & 255) << 8);
    }

    /**
     * Returns the graphics width, not a clip width.
     */
    static final int getClipWidth(CanvasGraphics graphics) {
        return graphics.getWidth();
    }

    /**
     * Looked up through the class of zGlobal.instance; the result is null when the resource is
     * absent.
     */
    public static InputStream openResource(String path) {
        return zGlobal.instance.getClass().getResourceAsStream(path);
    }

    /**
     * Clears the pending bits too, so presses buffered since the last render are discarded.
     */
    public static void resetKeyState() {
        keysPressed = 0;
        keysReleased = 0;
        keysHeld = 0;
        keysDown = 0;
        keysPressedPending = 0;
        keysReleasedPending = 0;
    }

    // Sorts sortIndex[lo..hi] by the keys in sortKeys, recursing on the left part and looping on the right.
    private static void quickSort(int lo, int hi) {
        // Example: keys {3, 1, 2}. Pivot key 3 leaves index 2 in slot 0, and the hole ends at slot
        // 2 and takes the pivot, giving {2, 1, 0}. The left part then becomes {1, 2}, so the
        // result is {1, 2, 0}.
        while (true) {
            // The first entry of the range is the pivot, and its slot becomes the hole that
            // entries are moved into.
            int pivotIndex = sortIndex[lo];
            int pivotKey = sortKeys[pivotIndex];
            int right = hi;
            int left = lo;
            while (left < right) {
                // Walks right leftwards past keys not below the pivot.
                for (; sortKeys[sortIndex[right]] >= pivotKey && left < right; right--) {
                }
                boolean checkLeft;
                // Moves the smaller key into the hole at left, so the hole moves to right.
                // checkLeft false skips testing the slot just filled, whose key is below the
                // pivot.
                if (left != right) {
                    sortIndex[left] = sortIndex[right];
                    checkLeft = false;
                } else {
                    checkLeft = true;
                }
                while (true) {
                    if (checkLeft) {
                        // Walks left rightwards past keys not above the pivot.
                        if (sortKeys[sortIndex[left]] <= pivotKey && left < right) {
                            checkLeft = false;
                            continue;
                        }
                        if (left != right) {
                            // Moves the larger key into the hole at right and steps right down.
                            sortIndex[right] = sortIndex[left];
                            right--;
                        }
                        break;
                    }
                    left++;
                    checkLeft = true;
                }
            }
            // The pivot goes into the final hole. Keys before it are at most the pivot key, and
            // keys after it are at least that key.
            sortIndex[left] = pivotIndex;
            if (lo < left) {
                quickSort(lo, left - 1);
            }
            // An empty right part ends the sort; otherwise the loop continues on it instead of
            // recursing.
            if (hi <= left) {
                return;
            }
            lo = left + 1;
        }
    }

    /**
     * Fills the rectangle on graphics2 with the current color.
     */
    public static final void drawClippedRect(int x, int y, int width, int height) {
        drawRect(graphics2, x, y, width, height);
    }

    /**
     * Covers the box with copies of tileImage, limited to the current clip, then restores the
     * clip.
     */
    public static void drawTiledRegion(CanvasGraphics graphics, int x, int y, int width, int height) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getWidth();
        int clipHeight = graphics.getHeight();
        // Intersects the box with the clip: x -10 and width 100 against clip x 0 and width 640
        // give left 0 and visibleWidth 90.
        int left = x > clipX ? x : clipX;
        int top = y > clipY ? y : clipY;
        int visibleWidth = (x + width < clipX + clipWidth ? x + width : clipX + clipWidth) - left;
        int visibleHeight = (y + height < clipY + clipHeight ? y + height : clipY + clipHeight) - top;
        // Skipped entirely when the box misses the clip.
        if (!(visibleWidth <= 0) && !(visibleHeight <= 0)) {
            // Narrows the clip so the whole 64-pixel tiles drawn below cannot spill past the box.
            fillRect(graphics, left, top, visibleWidth, visibleHeight);
            int right = left + visibleWidth;
            int bottom = top + visibleHeight;
            // Steps in 64-pixel columns and rows to match the 64 by 64 tile from fillTileImage;
            // with visibleWidth 90, columns start at left and left + 64.
            while (left < right) {
                for (int tileY = top; tileY < bottom; tileY += 64) {
                    try {
                        graphics.drawImage(tileImage, left, tileY, 20);
                    } catch (Exception exception) {
                    }
                }
                left += 64;
            }
            // Restores the clip from the saved origin and the graphics width and height.
            fillRect(graphics, clipX, clipY, clipWidth, clipHeight);
        }
    }

    /**
     * Computes numerator * 256 / denominator rounded to nearest by dividing with one extra bit,
     * adding 1 and halving. For 256 and 360: 131072 / 360 is 364, and (364 + 1) >> 1 is 182.
     */
    private static int computeFixedRatio(int numerator, int denominator) {
        long v = (long) numerator;
        v <<= 8;
        v <<= 1;
        v /= (long) denominator;
        return (int) (v + 1L) >> 1;
    }

    static final int getClipHeight(CanvasGraphics graphics) {
        return graphics.getHeight();
    }

    public static final void drawRectOutline(int x, int y, int width, int height) {
        graphics2.drawRect(x, y, width, height);
    }

    /**
     * Opens a nested event, which the next endProfileEvent closes.
     */
    static void beginProfileEvent(String name) {
        if (namedEventsEnabled) {
            System.getProperty("EMU://BeginNamedEvent:" + name);
        }
        if (profilingEnabled) {
            if (profileCount >= 200) {
                String s = "Profiler: Too many events " + profileCount;
            }
            // Records the name, start time and entry depth, then pushes the event index for
            // endProfileEvent. The arrays need room for profileCount + 1 events and profileDepth +
            // 1 open ones.
            profileNames[profileCount] = name;
            profileStartTimes[profileCount] = System.currentTimeMillis();
            profileParents[profileCount] = (short) profileDepth;
            profileStack[profileDepth] = (short) profileCount;
            ++profileCount;
            ++profileDepth;
        }
    }

    static final boolean checkClipVisible(CanvasGraphics graphics) {
        return DrawUtil.isNotNull(graphics);
    }

    /**
     * For maxVal above minVal the result runs from minVal to maxVal - 1; equal bounds return
     * minVal. Example: minVal 5, maxVal 10 and nextInt -17 give 17 % 5 = 2, so the result is 7.
     */
    public static int randomRange(int minVal, int maxVal) {
        int result = minVal;
        if (maxVal != minVal) {
            int v = random.nextInt();
            if (v < 0) {
                v *= -1;
            }
            result = minVal + (v % (maxVal - minVal));
        }
        return result;
    }

    /**
     * Checks keyMaskTable, then extraKeyMaskTable. Unknown codes give 1, and a call before
     * initKeyMaps gives 0.
     */
    public static int getKeyMask(int keyCode) {
        Integer key = new Integer(keyCode);
        int result;
        if (keyMaskTable == null) {
            result = 0;
        } else {
            Integer val = (Integer) keyMaskTable.get(key);
            if (val != null) {
                result = val;
            } else {
                Integer extra = (Integer) extraKeyMaskTable.get(key);
                if (extra != null) {
                    result = extra;
                } else {
                    result = 1;
                }
            }
        }
        return result;
    }

    /**
     * Tests only the bits latched at the latest render.
     */
    public static boolean isKeyPressed(int mask) {
        return (keysPressed & mask) != 0;
    }

    /**
     * Floor of log base 2 for positive values: 10 gives 3 because 10 >> 3 is 1. Zero, one and
     * negatives give 0.
     */
    static final int log2(int value) {
        int result = 0;
        while (value >> result > 1) {
            ++result;
        }
        return result;
    }

    /**
     * Picks an even shift 2k that brings the value into 64..255 (values below 256 index directly,
     * 0..255) and scales the entry by 2 to the power k - 4. Example: 1000 uses shift 2, index 250,
     * then shifts the entry right by 3. Negatives give 0. log2Table must be loaded with at least
     * 256 entries.
     */
    public static int lookupScale(int value) {
        return value >= 65536
                ? (value >= 16777216
                ? (value >= 268435456
                ? (value >= 1073741824 ? log2Table[value >> 24] << 8 : log2Table[value >> 22] << 7)
                : (value >= 67108864 ? log2Table[value >> 20] << 6 : log2Table[value >> 18] << 5))
                : (value >= 1048576
                ? (value >= 4194304 ? log2Table[value >> 16] << 4 : log2Table[value >> 14] << 3)
                : (value >= 262144 ? log2Table[value >> 12] << 2 : log2Table[value >> 10] << 1)))
                : (value >= 256
                ? (value >= 4096
                ? (value >= 16384 ? log2Table[value >> 8] : log2Table[value >> 6] >> 1)
                : (value >= 1024 ? log2Table[value >> 4] >> 2 : log2Table[value >> 2] >> 3))
                : (value >= 0 ? log2Table[value] >> 4 : 0));
    }

    public static final int absValue(int value) {
        return Math.abs(value);
    }

    public static final void setColor(int color) {
        graphics2.setColor(color);
    }

    /**
     * Rebuilds the 64 by 64 tile only when the color changes or no tile exists. When
     * Sprite.scratch is set, it is used as the fill buffer and its first 4096 entries are
     * overwritten, so it must then hold at least 4096. tileBuffer is cleared afterwards so the
     * field does not keep the buffer.
     */
    public static void fillTileImage(int color) {
        if (color != cachedColor || tileImage == null) {
            cachedColor = color;
            tileBuffer = Sprite.scratch;
            if (tileBuffer == null) {
                tileBuffer = new int[4096];
            }
            for (int i = 4096; i > 0; ) {
                --i;
                tileBuffer[i] = color;
            }
            tileImage = createBitmapImage(tileBuffer, 64, 64, true);
            tileBuffer = null;
        }
    }

    /**
     * Rounds 8-bit fixed point to an integer, with halves going up: 384 gives 2 and -384 gives -1.
     */
    public static final int fixedRound(int value) {
        return value + 128 >> 8;
    }

    public static final int intToFixed(int value) {
        return value << 8;
    }

    public void pauseGame() {
        if (!paused) {
            paused = true;
        }
        // The next render blanks the screen, and the next run() skips one onUpdate.
        clearScreen = true;
        pointerX = -1;
        pointerY = -1;
    }

    @Override
    protected void onPrimary(int x, int y) {
        pointerX = x;
        pointerY = y;
    }

    /**
     * Does the frame work only when not paused and when run() has cleared painting since the last
     * frame. It latches keys, updates timing, then calls onRender.
     */
    @Override
    public final void render(CanvasGraphics graphics) {
        paintGraphics = graphics;
        if (!paused) {
            if (!painting) {
                painting = true;
                keysPressed = keysPressedPending;
                // A key both pressed and released since the last render has its release held back
                // one frame. For example, bit 32 going down and up between renders gives
                // keysPressed 32 and keysReleased 0 now, then keysReleased 32 at the next render.
                int v = keysPressedPending & keysReleasedPending;
                if (v != 0) {
                    keysReleased = keysReleasedPending & ~v;
                    keysReleasedPending = v;
                } else {
                    keysReleased = keysReleasedPending;
                    keysReleasedPending = 0;
                }
                keysHeld &= ~keysReleased;
                keysHeld |= keysPressed;
                keysPressedPending = 0;
                commitEvent();
                // While a delay runs, this frame's input is discarded. The countdown uses the
                // previous render's frameDelta, because this frame's value is measured below.
                if (delayRemaining > 0) {
                    if (delayRemaining != Integer.MAX_VALUE) {
                        delayRemaining -= frameDelta;
                    }
                    resetKeyState();
                }
                GameEngine.now = (System.currentTimeMillis());
                frameDelta = (int) (GameEngine.now - lastPaintTime);
                // Clamped so that clock jumps cannot produce negative or very large steps.
                if (frameDelta < 0) {
                    frameDelta = 0;
                }
                if (frameDelta > 1000) {
                    frameDelta = 1000;
                }
                frameTime = frameDelta;
                lastPaintTime = GameEngine.now;
                totalFrameTime += frameDelta;
                // Frames per second times 100, over the frames before this one: 10 frames in a 999
                // ms total give 100000 * 10 / 1000 = 1000.
                fpsValue = 100000 * frameCount / (totalFrameTime + 1);
                ++frameCount;
                BitmapFont.cacheUsed = 0;
                try {
                    // The static draw helpers now point at this frame's graphics.
                    currentGraphics = graphics;
                    graphics2 = graphics;
                    onRender();
                } catch (Exception ex) {
                    String msg = "!!FATAL ERROR!! in Game_paint()." + ex;
                    ex.printStackTrace();
                    // A failing onRender makes the next run() shut the game down.
                    gameState = -1;
                }
                paintGraphics = null;
                // Paints over whatever onRender drew.
                if (clearScreen) {
                    int width = screenWidth2;
                    int height = screenHeight2;
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, width, height);
                    graphics.setColor(16711680);
                }
            }
        }
    }

    @Override
    public final void onPause() {
        pauseGame();
    }

    /**
     * Buffers the bit until the next render; keysDown changes at once.
     */
    @Override
    public final void onKeyDown(int keyCode) {
        int v = getKeyMask(keyCode);
        keysPressedPending |= v;
        keysDown |= v;
    }

    /**
     * Does nothing unless paused.
     */
    public void resumeGame() {
        if (!paused) {
            return;
        }
        // Resets the timestamps so the pause length does not appear as frameDelta or deltaTime on
        // the next frame.
        GameEngine.now = (System.currentTimeMillis());
        lastPaintTime = GameEngine.now;
        lastRunTime = GameEngine.now;
        paused = false;
        waitForDisplay();
        justResumed = true;
        // resume() is called only while painting is clear, the same state in which run() calls it.
        if (!painting) {
            resume();
        }
        // Discards any keys pressed during the pause.
        resetKeyState();
    }

    @Override
    protected void onSecondary(int x, int y) {
        pointerX = x;
        pointerY = y;
    }

    @Override
    public final void onResume() {
        resumeGame();
    }

    /**
     * Taps within 30 pixels of the left or right edge and 20 of the bottom act as key -6 or -7
     * presses. Only a press is generated.
     */
    @Override
    protected void onTertiary(int x, int y) {
        if (x < 30 && y > screenHeight2 - 20) {
            onKeyDown(-6);
        } else if (x > screenWidth2 - 30 && y > screenHeight2 - 20) {
            onKeyDown(-7);
        }
    }

    /**
     * Called by run() once per cycle, except in a cycle that consumes clearScreen.
     */
    public void onUpdate() {
    }

    /**
     * Called from render after graphics2 is set to the frame's graphics.
     */
    public void onRender() {
    }

    /**
     * Buffers the release until the next render; keysDown drops the bit at once.
     */
    @Override
    public final void onKeyUp(int keyCode) {
        int v = getKeyMask(keyCode);
        keysReleasedPending |= v;
        keysDown &= ~v;
    }

    /**
     * One loop cycle: it updates the game, sleeps, and queues itself again while gameState is zero
     * or above; otherwise it shuts down.
     */
    @Override
    public void run() {
        try {
            // Clearing painting lets the next render do frame work.
            painting = false;
            if (gameState >= 0) {
                if (!paused) {
                    resume();
                    sleepFrame();
                    DebugOverlay.resetTimers(false);
                    // A pending clearScreen costs one update and is consumed here.
                    if (clearScreen) {
                        clearScreen = false;
                    } else {
                        onUpdate();
                    }
                    justResumed = false;
                    // Taken before the sleep and stored as lastRunTime, so the next cycle's
                    // elapsed time includes this cycle's sleep.
                    long savedTime = (System.currentTimeMillis());
                    // Guards against a clock that moved backward.
                    if (lastRunTime > savedTime) {
                        lastRunTime = savedTime;
                    }
                    if (limitFrameRate) {
                        // Example: targetFrameMs 62, lastRunTime 1000 and savedTime 1040 sleep 22
                        // ms; deltaTime is about 62 and lastRunTime becomes 1040.
                        Thread.sleep(Math.max(0L, targetFrameMs - (savedTime - lastRunTime)));
                    }
                    deltaTime = (System.currentTimeMillis() - lastRunTime);
                    lastRunTime = savedTime;
                } else {
                    // While paused, polls every 1 ms without calling onUpdate.
                    lastRunTime = Math.min(lastRunTime, (System.currentTimeMillis()));
                    Thread.sleep(1);
                }
                // Queues the next cycle; the return skips the shutdown below.
                Display2.callSerially((Runnable) this);
                return;
            }
        } catch (Exception ex) {
            String errMsg = "!!FATAL ERROR!! in cGame.run()." + ex;
            ex.printStackTrace();
            gameState = -1;
        }
        // Reached when gameState is below zero or a cycle threw: drops cachedData and ends the
        // MIDlet.
        cachedData = (byte[][]) null;
        midlet.notifyDestroyed();
    }
}
