/*
 * Parses a binary sprite description from a byte array into parallel tables and paints its
 * modules, frames and animations onto a CanvasGraphics. load reads the tables in a fixed order
 * (modules, frame-module entries, frames, animation frames, animations), each reader returning the
 * offset where the next one starts, then optionally palettes and packed pixel data. Painting runs
 * from animation frame to frame to module, recursing for nested frames and composing flip and
 * rotate codes through lookup tables. A module is a shape, a region of an attached
 * OffscreenBuffer, or pixels decoded through the current palette. Bounds are measured by running
 * the same paint path with a null graphics while boundsMode is 1, accumulating into static fields
 * shared by every instance.
 */
package com.dorverel.engine;

import javax.microedition.canvas.CanvasGraphics;
import javax.microedition.canvas.OffscreenBuffer;

public final class Sprite
{
    /**
     * Second 10000-int buffer, created on first use, which swapScratch hands out when the caller
     * already holds scratch.
     */
    private static int[] lastE;
    /**
     * Primary 10000-int pixel buffer, created on first use. decodeModule writes into it, so each
     * decode overwrites the pixels the previous one returned.
     */
    static int[] scratch;
    /**
     * Bounding box accumulators (left, top, right, bottom) that are filled while boundsMode is 1.
     * getFrameRect and getAnimFrameBounds reset them to MAX/MIN values before measuring.
     */
    private static int sX0;
    private static int sY0;
    private static int sX1;
    private static int sY1;
    /**
     * Volatile so that a loader spinning in load sees the flag cleared when another thread's load
     * ends.
     */
    private static volatile boolean loading = false;
    private static byte[] pngSignature = { -119, 80, 78, 71, 13, 10, 26, 10 };
    private static byte[] ihdrTag = { 73, 72, 68, 82 };
    private static byte[] plteTag = { 80, 76, 84, 69 };
    private static byte[] trnsTag = { 116, 82, 78, 83 };
    private static byte[] idatTag = { 73, 68, 65, 84 };
    private static byte[] iendTag = { 73, 69, 78, 68 };
    private static byte[] ihdrRgba;
    private static byte[] ihdrIndexed;
    private static byte[] iendChunk;
    private static byte[] zlibHeader;
    private static boolean bufferFlag;
    private static boolean alphaFlag;
    private static int bufferWidth;
    private static int bufferHeight;
    private static int[] pixelBuffer;
    private static int bufferModule;
    private static int bufferPalette;
    // 1 while a bounding box is being measured instead of drawn
    private static int boundsMode;
    private static int bufferCount;
    /**
     * Maps the 3-bit transform code (1 flips horizontally, 2 flips vertically, 4 rotates) to the
     * transform value that drawRegion receives. For example, code 1 maps to 2 and code 2 maps to
     * 1.
     */
    private static int[] transformMap;
    /**
     * Gives the code that results from adding a horizontal flip to an existing code. For example,
     * 0 becomes 1, and 4 (rotated) becomes 6.
     */
    private static int[] flipXMap;
    /**
     * Gives the code that results from adding a vertical flip to an existing code. For example, 0
     * becomes 2, and 4 becomes 5.
     */
    private static int[] flipYMap;
    /**
     * Gives the code that results from adding a rotation to an existing code. For example, 0
     * becomes 4, and 4 becomes 3.
     */
    private static int[] rotateMap;
    /**
     * Shared result buffer for getFrameWidth and getFrameHeight, so each call overwrites the
     * previous one's box.
     */
    private static int[] tempRect;
    /**
     * When true, load, freeModuleData and buildModuleCache call System.gc at several steps.
     */
    private static boolean gcEnabled;
    private static boolean verbose;
    /**
     * Number of modules read from header bytes 6 and 7. When it is zero or less, load stops before
     * the pixel data section.
     */
    private int moduleCount;
    /**
     * Per-module index into images. It is only allocated when flag 4 is set; otherwise paintModule
     * falls back to defaultImage.
     */
    private byte[] moduleImageIndex;
    /**
     * Source x and y of each image module inside its image. They are only allocated and read when
     * flag 0x20 is set.
     */
    private short[] moduleX;
    private short[] moduleY;
    private short[] moduleWidth;
    private short[] moduleHeight;
    /**
     * Arc and triangle parameters of all shape modules, packed one after another. moduleShapeIndex
     * holds pairs of (module, start offset in this array).
     */
    private short[] moduleShapeParams;
    private short[] moduleShapeIndex;
    /**
     * Module-entry count per frame. The byte form is used when flag 0x800 is set and the short
     * form otherwise; only one of the two is allocated.
     */
    private byte[] frameModuleCountByte;
    private short[] frameModuleCount;
    /**
     * Index of each frame's first entry in the frame-module tables. A frame's entries are
     * contiguous from there.
     */
    private short[] frameFirstModule;
    /**
     * Collision rectangles stored as four values each (x, y, width, height), as bytes or shorts
     * depending on flag 0x400. frameRectStart[f] to frameRectStart[f + 1] is the range of
     * rectangles that belongs to frame f.
     */
    private byte[] frameRectsByte;
    private short[] frameRects;
    private short[] frameRectStart;
    /**
     * Frame-module entries: a target id (byte or short form), an offset and a flag byte. The low 3
     * bits of the flag byte are a transform code, bit 0x10 marks a nested frame, and bits 6 and 7
     * extend byte ids.
     */
    private byte[] frameModuleIdByte;
    private short[] frameModuleId;
    private byte[] frameModuleFlags;
    private short[] frameModuleX;
    private short[] frameModuleY;
    /**
     * Animation-frame count per animation, as a byte or a short depending on flag 0x80000.
     */
    private byte[] animFrameCountByte;
    private short[] animFrameCount;
    /**
     * Kind code for each module, assigned by readModules from the record's lead byte. paintModule
     * treats 0 as image pixels, 1 and 2 as rectangles, 3 and 4 as arcs, and 6 and 7 as triangles.
     */
    private byte[] moduleType;
    /**
     * 32-bit little-endian color of each shape module, also passed to g.setColor before a shape is
     * drawn.
     */
    private int[] moduleColor;
    /**
     * Index of each animation's first entry in the animation-frame tables.
     */
    private short[] animFirstFrame;
    /**
     * Animation-frame entries: a frame id (byte or short form), a duration byte, an offset and a
     * flag byte laid out like the frame-module flags.
     */
    private byte[] aframeFrameIdByte;
    private short[] aframeFrameId;
    private byte[] aframeTime;
    private short[] aframeX;
    private short[] aframeY;
    private byte[] aframeFlags;
    /**
     * Packed pixel bytes of all modules in one array. moduleDataOffset[m] is where module m
     * starts.
     */
    private byte[] moduleImageData;
    private int[] moduleDataOffset;
    /**
     * 32-bit format flags from header bytes 2 to 5. They choose field widths and optional
     * sections, for example 0x400 for 16-bit offsets, 0x800 for byte frame counts, 0x100000 for
     * 16-bit module ids and 0x1000000 for embedded pixel data.
     */
    private int flags;
    private short[][] moduleShapeCache;
    /**
     * Up to 16 palettes of colorCount ARGB entries each, converted from the stored pixel format at
     * load.
     */
    private int[][] palettes;
    private byte[] imageBuffer;
    /**
     * Entries per palette. A stored 0 is read as 256.
     */
    private int colorCount;
    /**
     * Palette index used by decodeModule and by the cache lookups in paintModule.
     */
    private int currentPalette;
    /**
     * Set when any palette entry or pixel encoding carries transparency. paintModule passes it to
     * drawTransformed.
     */
    private boolean hasAlpha;
    private boolean hasHalfAlpha;
    /**
     * Bit 1 makes buildModuleCache and paintModule use int-array caches; when it is clear, they
     * use image caches.
     */
    private int cacheFlags;
    /**
     * Source images for image modules, indexed by moduleImageIndex or by defaultImage.
     */
    private OffscreenBuffer[] images;
    /**
     * Encoding code of the module pixel data, read right after the palettes. decodeModule switches
     * on it.
     */
    private short pixelFormat;
    /**
     * For the packed-run encodings, rleMask selects the palette index bits of a byte and rleShift
     * moves the run bits down. For example, 16 colors give a mask of 15 and a shift of 4.
     */
    private int rleMask;
    private int rleShift;
    /**
     * When true, paintModule builds a trace string describing each call.
     */
    private boolean traceModules;
    /**
     * Decoded pixels indexed by [palette][module]. buildModuleCache fills palette 0 only.
     */
    private int[][][] moduleRgbCache;
    /**
     * Prebuilt module images indexed by [palette][module], filled by buildModuleCache for palette
     * 0.
     */
    private OffscreenBuffer[][] moduleImageCache;
    public int paletteCount;
    /**
     * Image slot used for every image module when no per-module image index was loaded.
     */
    private int defaultImage;
    private int cachedAnim = -1;
    private int cachedFrame = -1;
    private int cachedX = -1;
    private int cachedY = -1;
    private int cachedWidth = -1;
    private int cachedHeight = -1;
    private boolean cachedValid = false;
    private int cachedModule = -1;
    /**
     * Set only while paintAnimFrameInternal runs. Type 6 modules hand their shape data to it
     * instead of drawing.
     */
    private Animator moduleListener = null;
    /**
     * When true, frames and shapes whose box misses the clip area of g are skipped, but only if
     * GameEngine.checkClipVisible(g) returns true.
     */
    private boolean clipCulling = true;

    static {
        ihdrRgba = new byte[] { 8, 6, 0, 0, 0 };
        ihdrIndexed = new byte[] { 8, 3, 0, 0, 0 };
        iendChunk = new byte[] { 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };
        zlibHeader = new byte[] { 120, -100, 1 };
        bufferFlag = false;
        alphaFlag = false;
        bufferWidth = 0;
        bufferHeight = 0;
        pixelBuffer = null;
        bufferModule = -1;
        bufferPalette = -1;
        boundsMode = 0;
        bufferCount = 0;
        transformMap = new int[] { 0, 2, 1, 3, 5, 7, 4, 6 };
        flipXMap = new int[] { 1, 0, 3, 2, 6, 7, 4, 5 };
        flipYMap = new int[] { 2, 3, 0, 1, 5, 4, 7, 6 };
        rotateMap = new int[] { 4, 5, 6, 7, 3, 2, 1, 0 };
        tempRect = new int[4];
        gcEnabled = true;
        verbose = false;
    }

    /**
     * Reads the module table. The count comes from bytes 6 and 7 directly, so records start at
     * offset + 2; load always passes 6 as the offset. Each record starts with a lead byte that
     * sets the kind and which fields follow, in a fixed order: color (4 bytes), position (4 bytes,
     * only with flag 0x20), size (2 or 4 bytes), arc parameters (two shorts) or triangle
     * parameters (four shorts). Returns the offset just past the last record.
     */
    private int readModules(int offset, byte[] data) {
        int low = data[6] & 0xff;
        int pos = offset + 1 + 1;
        // The value is cast to short, so a stored count above 32767 becomes negative and the whole
        // table is skipped.
        moduleCount = (short) (low + ((data[7] & 0xff) << 8));
        int count = moduleCount;
        if (count > 0) {
            short[] xs;
            short[] ys;
            // Positions exist only when flag 0x20 is set. Without that flag, the position bytes
            // are neither allocated nor consumed.
            if ((flags & 0x20) != 0) {
                xs = new short[count];
                moduleX = xs;
                ys = new short[count];
                moduleY = ys;
            } else {
                xs = null;
                ys = null;
            }
            byte[] imageIndexes = new byte[count];
            moduleImageIndex = imageIndexes;
            short[] widths = new short[count];
            moduleWidth = widths;
            short[] heights = new short[count];
            moduleHeight = heights;
            byte[] types = new byte[count];
            moduleType = types;
            int[] colors = new int[count];
            moduleColor = colors;
            // With flag 4, each image record carries a one-byte image index right after its lead
            // byte.
            boolean hasImageIndex = (flags & 4) != 0;
            int paramTotal = 0;
            boolean readPosition = false;
            boolean readColor = false;
            // Holds per-module parameter arrays until the loop ends; they are then packed into
            // moduleShapeParams.
            short[][] shapeParams = null;
            boolean readSize = false;
            int shapeCount = 0;
            for (int m = 0; m < count; m++) {
                boolean readTriangle;
                boolean readArc;
                // Lead byte 0 is an image module. Lead bytes 255 down to 249 are the shape kinds
                // 1, 2, 5, 3, 4, 6 and 7.
                if ((data[pos] & 0xff) == 0) {
                    pos++;
                    types[m] = 0;
                    if (hasImageIndex) {
                        imageIndexes[m] = data[pos];
                        pos++;
                    }
                    readTriangle = false;
                    readPosition = true;
                    readSize = true;
                    readArc = false;
                    readColor = false;
                } else if ((data[pos] & 0xff) == 255) {
                    types[m] = 1;
                    pos++;
                    readTriangle = false;
                    readPosition = false;
                    readSize = true;
                    readArc = false;
                    readColor = true;
                } else if ((data[pos] & 0xff) == 254) {
                    types[m] = 2;
                    pos++;
                    readTriangle = false;
                    readPosition = false;
                    readSize = true;
                    readArc = false;
                    readColor = true;
                } else if ((data[pos] & 0xff) == 253) {
                    types[m] = 5;
                    pos++;
                    readTriangle = false;
                    readPosition = false;
                    readSize = true;
                    readArc = false;
                    readColor = false;
                } else if ((data[pos] & 0xff) == 252) {
                    types[m] = 3;
                    pos++;
                    readTriangle = false;
                    readPosition = false;
                    readSize = true;
                    readArc = true;
                    readColor = true;
                } else if ((data[pos] & 0xff) == 251) {
                    types[m] = 4;
                    pos++;
                    readTriangle = false;
                    readPosition = false;
                    readSize = true;
                    readArc = true;
                    readColor = true;
                } else if ((data[pos] & 0xff) == 250) {
                    types[m] = 6;
                    pos++;
                    readTriangle = true;
                    readPosition = false;
                    readSize = false;
                    readArc = false;
                    readColor = true;
                } else if ((data[pos] & 0xff) == 249) {
                    types[m] = 7;
                    pos++;
                    readTriangle = true;
                    readPosition = false;
                    readSize = false;
                    readArc = false;
                    readColor = true;
                } else {
                    new StringBuilder("Invalid module type : ").append(data[pos] & 0xff).append("   module &").append(m)
                            .toString();
                    readArc = false;
                    readTriangle = false;
                }
                if (readColor) {
                    // Little-endian color. For example, the bytes 00 00 FF FF give 0xFFFF0000.
                    colors[m] = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8) + ((data[pos + 2] & 0xff) << 16)
                            + ((data[pos + 3] & 0xff) << 24);
                    pos += 4;
                }
                // Two little-endian 16-bit values cast to short, so values of 0x8000 or more read
                // back negative.
                if (readPosition && (flags & 0x20) != 0) {
                    xs[m] = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                    ys[m] = (short) (((data[pos + 3] & 0xff) << 8) + (data[pos + 2] & 0xff));
                    pos += 4;
                }
                if (readSize) {
                    // With flag 0x10 clear, width and height are one unsigned byte each (at most
                    // 255); with it set, they are 16-bit each.
                    if ((flags & 0x10) == 0) {
                        widths[m] = (short) (data[pos] & 0xff);
                        heights[m] = (short) (data[pos + 1] & 0xff);
                        pos += 2;
                    } else {
                        widths[m] = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                        heights[m] = (short) (((data[pos + 3] & 0xff) << 8) + (data[pos + 2] & 0xff));
                        pos += 4;
                    }
                }
                // An arc stores a start angle and an arc angle, which paintModule passes to
                // drawArc or fillArc.
                if (readArc) {
                    if (shapeParams == null) {
                        shapeParams = new short[count][];
                    }
                    short[] params = new short[2];
                    params[0] = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                    params[1] = (short) (((data[pos + 3] & 0xff) << 8) + (data[pos + 2] & 0xff));
                    shapeParams[m] = params;
                    paramTotal += 2;
                    pos += 4;
                    shapeCount++;
                }
                // A triangle stores two vertices (x1, y1, x2, y2) as offsets from the module
                // position. The third vertex is the position itself.
                if (readTriangle) {
                    if (shapeParams == null) {
                        shapeParams = new short[count][];
                    }
                    short[] params = new short[4];
                    params[0] = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                    params[1] = (short) (((data[pos + 3] & 0xff) << 8) + (data[pos + 2] & 0xff));
                    params[2] = (short) (((data[pos + 5] & 0xff) << 8) + (data[pos + 4] & 0xff));
                    params[3] = (short) (((data[pos + 7] & 0xff) << 8) + (data[pos + 6] & 0xff));
                    shapeParams[m] = params;
                    paramTotal += 4;
                    pos += 8;
                    shapeCount++;
                }
            }
            // Packs the temporary arrays. For example, with module 0 an image, module 1 an arc and
            // module 2 a triangle, the index becomes {1, 0, 2, 2} and params holds 2 + 4 = 6
            // shorts.
            if (shapeCount > 0) {
                short[] params = new short[paramTotal];
                moduleShapeParams = params;
                short[] index = new short[shapeCount << 1];
                moduleShapeIndex = index;
                int paramPos = 0;
                int entry = 0;
                for (int m = 0; m < count; m++, m = (short) m) {
                    int paramCount;
                    // The parameter count is derived again from the kind: 2 for arcs (kinds 3 and
                    // 4), 4 for triangles (kinds 6 and 7), and none for the others.
                    if (types[m] != 3 && types[m] != 4) {
                        if (types[m] != 6 && types[m] != 7) {
                            paramCount = -1;
                        } else {
                            paramCount = 4;
                        }
                    } else {
                        paramCount = 2;
                    }
                    if (paramCount > 0) {
                        index[(entry << 1) + 0] = (short) m;
                        index[(entry << 1) + 1] = (short) paramPos;
                        for (int p = 0; p < paramCount; p++) {
                            params[paramPos] = shapeParams[m][p];
                            paramPos++;
                            paramPos = (short) paramPos;
                        }
                        // Drops the module's temporary array once it has been copied.
                        shapeParams[m] = null;
                        entry++;
                    }
                }
                return pos;
            }
            return pos;
        }
        return pos;
    }

    /**
     * Paints every entry of a frame at (x, y) under a 3-bit transform code. Each entry's offset
     * and size are flipped and rotated, its own code is composed with the transform, and the entry
     * is either painted as a module or recursed into as a nested frame. extraX and extraY pass
     * through to nested calls unchanged. With g null and boundsMode 1, modules only extend the
     * static bounding box.
     */
    private void paintFrameInternal(CanvasGraphics g, int frame, int x, int y, int transform, int extraX, int extraY) {
        int count;
        if ((flags & 0x800) == 0) {
            count = frameModuleCount[frame];
        } else {
            count = frameModuleCountByte[frame] & 0xff;
        }
        if (count > 0) {
            for (int n = 0; n < count; n++) {
                int index = frameFirstModule[frame] + n;
                // The low 3 bits are the entry's own transform, bit 4 rotates its size, bit 0x10
                // marks a nested frame, and bits 6 and 7 extend byte ids.
                int moduleFlags = frameModuleFlags[index] & 0xff;
                int id;
                if ((flags & 0x100000) != 0) {
                    id = frameModuleId[index];
                } else {
                    id = frameModuleIdByte[index] & 0xff;
                }
                if ((flags & 0x100000) == 0) {
                    // With byte ids, flag bits 6 and 7 supply id bits 8 and 9, so ids reach 1023.
                    // For example, id byte 5 with flags 0x40 gives 5 | 0x100 = 261.
                    id |= (moduleFlags & 0xc0) << 2;
                }
                int width;
                int drawW;
                // Nested frames take size 0 here, so their offset is mirrored as a point and the
                // recursive call places their own modules.
                if ((moduleFlags & 0x10) == 0) {
                    width = getModuleWidth(id);
                    drawW = getModuleHeight(id);
                } else {
                    width = 0;
                    drawW = 0;
                }
                short offX = frameModuleX[index];
                int offY = frameModuleY[index];
                int drawH;
                // drawW and drawH become the entry's on-screen size. When the entry has its own
                // rotation bit, width and height swap.
                if ((moduleFlags & 4) != 0) {
                    drawH = width;
                } else {
                    drawH = drawW;
                    drawW = width;
                }
                int posX;
                // A horizontal flip mirrors the entry about the frame origin. For example, an
                // offset of 10 and a width of 20 give -30, so the entry spans -30 to -10 instead
                // of 10 to 30.
                if ((transform & 1) != 0) {
                    moduleFlags = moduleFlags & ~7 | flipXMap[moduleFlags & 7];
                    posX = -offX - drawW;
                } else {
                    posX = offX;
                }
                if ((transform & 2) != 0) {
                    moduleFlags = moduleFlags & ~7 | flipYMap[moduleFlags & 7];
                    offY = -offY - drawH;
                }
                // Rotation maps (x, y) to (-y - drawH, x) and swaps the sizes. For example, x 5, y
                // 10 and drawH 8 become x -18 and y 5.
                if ((transform & 4) != 0) {
                    moduleFlags = moduleFlags & ~7 | rotateMap[moduleFlags & 7];
                    int rotated = -offY - drawH;
                    offY = posX;
                    posX = rotated;
                    int swapped = drawW;
                    drawW = drawH;
                    drawH = swapped;
                }
                int drawX = x + posX;
                int drawY = y + offY;
                // flag 0x10 marks a nested frame instead of a module
                if ((moduleFlags & 0x10) != 0) {
                    paintFrameInternal(g, id, drawX, drawY, moduleFlags & 0xf, extraX, extraY);
                } else if (!clipCulling || !GameEngine.checkClipVisible(g)
                        || drawX + drawW >= g.getClipX() && drawX <= g.getClipX() + g.getWidth() && drawY + drawH >= g.getClipY() && drawY <= g.getClipY() + g.getHeight()) {
                    paintModule(g, id, drawX, drawY, moduleFlags & 0xf);
                }
            }
            return;
        }
        // An empty frame in bounds mode extends the box to its own origin. Measuring it alone
        // therefore returns a zero-size box instead of the MAX/MIN start values.
        if (boundsMode == 1) {
            sX0 = Math.min(sX0, x);
            sY0 = Math.min(sY0, y);
            sX1 = Math.max(sX1, x);
            sY1 = Math.max(sY1, y);
        }
    }

    /**
     * Returns a 10000-int buffer that differs from the one passed in: scratch for any other array,
     * or lastE when the argument is scratch. It returns null only when lastE and scratch are the
     * same array. This lets transformPixels write into a buffer other than its source.
     */
    private static int[] swapScratch(int[] array) {
        int[] result;
        if (array != null && array == scratch) {
            if (array != null && array == lastE) {
                result = null;
            } else {
                if (lastE == null) {
                    lastE = new int[10000];
                }
                result = lastE;
            }
        } else {
            if (scratch == null) {
                scratch = new int[10000];
            }
            result = scratch;
        }
        return result;
    }

    /**
     * Rearranges a row-major ARGB array for a 3-bit transform code. Code 0 returns src itself. Any
     * other code writes into a shared buffer from swapScratch, so the result is overwritten by
     * later calls, and width * height must not exceed 10000. Codes 1, 2 and 3 mirror horizontally,
     * vertically and both ways. Codes 4 to 7 read the source with a stride of height, as width
     * rows of height pixels, so width and height describe the result.
     */
    static final int[] transformPixels(int[] src, int width, int height, int transform) {
        int cursor = 0;
        int[] dst;
        if ((transform & 7) == 0) {
            dst = src;
        } else {
            dst = swapScratch(src);
            switch (transform & 7) {
                case 1:
                    {
                        // Reads each source row from its left end and writes it backwards from the
                        // end of the same output row, starting with the last row.
                        int srcPos = (height - 1) * width;
                        int dstPos = width * height;
                        while (--height >= 0) {
                            int column = width;
                            while (--column >= 0) {
                                dstPos--;
                                dst[dstPos] = src[srcPos];
                                srcPos++;
                            }
                            // Goes back over the row just read and the one before it, to land on
                            // the start of the previous row.
                            srcPos -= width << 1;
                        }
                        break;
                    }
                case 2:
                    {
                        // Copies source rows top-down into output rows bottom-up.
                        int dstPos = (height - 1) * width;
                        while (--height >= 0) {
                            System.arraycopy(src, cursor, dst, dstPos, width);
                            dstPos -= width;
                            cursor += width;
                        }
                        break;
                    }
                case 3:
                    {
                        // Reverses the whole array, which mirrors both ways.
                        int srcPos = width * height - 1;
                        while (srcPos >= 0) {
                            dst[cursor] = src[srcPos];
                            srcPos--;
                            cursor++;
                        }
                        break;
                    }
                case 4:
                    {
                        // Output pixel (r, width - 1 - k) takes source pixel k * height + r. For
                        // example, with width 2 and height 3, output index 5 takes source index 2.
                        int dstPos = width * height;
                        int row = height;
                        while (--row >= 0) {
                            int column = width;
                            int srcPos = row;
                            while (--column >= 0) {
                                dstPos--;
                                dst[dstPos] = src[srcPos];
                                srcPos += height;
                            }
                        }
                        break;
                    }
                case 5:
                    {
                        int dstPos = width * height;
                        int row = height;
                        while (--row >= 0) {
                            int column = width;
                            // Same walk as code 4, but it reads source column height - 1 - r,
                            // which also mirrors vertically.
                            int srcPos = height - 1 - row;
                            while (--column >= 0) {
                                dstPos--;
                                dst[dstPos] = src[srcPos];
                                srcPos += height;
                            }
                        }
                        break;
                    }
                case 6:
                    {
                        int dstPos = width * height;
                        int srcPos = dstPos - 1;
                        int row = height;
                        while (--row >= 0) {
                            int next = srcPos - 1;
                            int column = width;
                            while (--column >= 0) {
                                dstPos--;
                                dst[dstPos] = src[srcPos];
                                srcPos -= height;
                            }
                            srcPos = next;
                        }
                        break;
                    }
                case 7:
                    {
                        int dstPos = width * height;
                        int srcPos = dstPos - height;
                        int row = height;
                        while (--row >= 0) {
                            int next = srcPos + 1;
                            int column = width;
                            while (--column >= 0) {
                                dstPos--;
                                dst[dstPos] = src[srcPos];
                                srcPos -= height;
                            }
                            srcPos = next;
                        }
                        break;
                    }
                default:
                    break;
            }
        }
        return dst;
    }

    /**
     * Reads the frame-module entries. After a little-endian count, each entry holds an id (1 byte,
     * or 2 with flag 0x100000), an offset (two signed bytes, or two 16-bit values with flag 0x400)
     * and a flag byte. Returns the offset past the last entry.
     */
    private int readFrameModules(int offset, byte[] data) {
        short[] ids = null;
        short count = (short) (((data[offset + 1] & 0xff) << 8) + (data[offset] & 0xff));
        int pos = offset + 2;
        if (count > 0) {
            byte[] idBytes;
            if ((flags & 0x100000) != 0) {
                ids = frameModuleId = new short[count];
                idBytes = null;
            } else {
                idBytes = new byte[count];
                frameModuleIdByte = idBytes;
            }
            short[] xs = new short[count];
            frameModuleX = xs;
            short[] ys = new short[count];
            frameModuleY = ys;
            byte[] entryFlags = frameModuleFlags = new byte[count];
            for (int n = 0; n < count; n++) {
                if ((flags & 0x100000) != 0) {
                    ids[n] = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                    pos += 2;
                } else {
                    idBytes[n] = data[pos];
                    pos++;
                }
                if ((flags & 0x400) == 0) {
                    // The bytes are not masked, so short offsets range from -128 to 127.
                    xs[n] = data[pos];
                    ys[n] = data[pos + 1];
                    pos += 2;
                } else {
                    xs[n] = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                    ys[n] = (short) (((data[pos + 3] & 0xff) << 8) + (data[pos + 2] & 0xff));
                    pos += 4;
                }
                entryFlags[n] = data[pos];
                pos++;
            }
            return pos;
        }
        return pos;
    }

    /**
     * For each 16- or 32-bit palette format, one specific RGB value is treated as a transparency
     * key; the alpha byte is ignored in the match. A matching entry sets hasAlpha and is replaced
     * by a fixed color. Other formats and other colors pass through unchanged.
     */
    private int mapTransparentColor(int format, int color) {
        if (format == -30584) {
            if (1709312 == (0xffffff & color)) {
                hasAlpha = true;
                color = 1712985344;
            }
        } else if (format == 17476) {
            if (1118464 == (0xffffff & color)) {
                hasAlpha = true;
                color = 1712985344;
            }
        } else if (format == 21781) {
            if (1576960 == (0xffffff & color)) {
                hasAlpha = true;
                color = 1712985344;
            }
        } else if (format == 25861 && 1577984 == (0xffffff & color)) {
            hasAlpha = true;
            color = 1712985344;
        }
        return color;
    }

    /**
     * Reads the optional collision rectangle block (flag 0x8000), then the frame table. Each frame
     * record holds a module count (16-bit, or a byte with flag 0x800), a 16-bit first-entry index
     * and, with rectangles, a one-byte rectangle count. Unless flag 0x1000 is set, the return
     * value skips a further 4 bytes per frame (8 with flag 0x400) that are not stored.
     */
    private int readFrames(int offset, byte[] data) {
        if ((flags & 0x8000) != 0) {
            short rectCount = (short) (((data[offset + 1] & 0xff) << 8) + (data[offset] & 0xff));
            offset += 2;
            if ((flags & 0x400) != 0) {
                // 16-bit rectangle values are stored in read order, four per rectangle.
                frameRects = new short[rectCount << 2];
                short[] rects = frameRects;
                int total = rectCount << 2;
                int n = 0;
                while (n < total) {
                    rects[n + 0] = (short) ((data[offset] & 0xff) + ((data[offset + 1] & 0xff) << 8));
                    n++;
                    offset += 2;
                }
            } else {
                // Byte-sized rectangles are copied as they are. Their x and y are later read as
                // signed values and their width and height as unsigned.
                frameRectsByte = new byte[rectCount << 2];
                System.arraycopy(data, offset, frameRectsByte, 0, rectCount << 2);
                offset = (rectCount << 2) + offset;
            }
        }
        short count = (short) ((data[offset] & 0xff) + ((data[offset + 1] & 0xff) << 8));
        int pos = offset + 2;
        if (count > 0) {
            short[] counts;
            byte[] countBytes;
            if ((flags & 0x800) == 0) {
                counts = frameModuleCount = new short[count];
                countBytes = null;
            } else {
                countBytes = new byte[count];
                frameModuleCountByte = countBytes;
                counts = null;
            }
            short[] firsts = frameFirstModule = new short[count];
            short[] rectStarts;
            if ((flags & 0x8000) != 0) {
                // Holds one extra slot so that rectStarts[f + 1] - rectStarts[f] is frame f's
                // count for every f. For example, counts 2, 0 and 3 give {0, 2, 2, 5}.
                rectStarts = new short[count + 1];
                frameRectStart = rectStarts;
            } else {
                rectStarts = null;
            }
            short rectTotal = 0;
            for (int n = 0; n < count; n++) {
                if ((flags & 0x800) == 0) {
                    counts[n] = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                    pos += 2;
                } else {
                    countBytes[n] = data[pos];
                    pos++;
                }
                firsts[n] = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                pos += 2;
                if ((flags & 0x8000) != 0 && (flags & 0x8000) != 0) {
                    rectStarts[n] = rectTotal;
                    // The per-frame count byte is added as a signed value.
                    rectTotal += data[pos];
                    pos++;
                }
            }
            if ((flags & 0x8000) != 0) {
                rectStarts[rectStarts.length - 1] = rectTotal;
            }
            return (flags & 0x1000) == 0 ? (flags & 0x400) == 0 ? (count << 2) + pos : (count << 3) + pos : pos;
        }
        return pos;
    }

    /**
     * Reads the animation-frame entries. Each entry holds a frame id (1 byte, or 2 with flag
     * 0x200000), a duration byte, an offset (signed bytes, or 16-bit with flag 0x40000) and a flag
     * byte. Returns the offset past the last entry.
     */
    private int readAnimFrames(int offset, byte[] data) {
        short[] ids = null;
        short count = (short) (((data[offset + 1] & 0xff) << 8) + (data[offset] & 0xff));
        int pos = offset + 2;
        if (count > 0) {
            byte[] idBytes;
            if ((flags & 0x200000) != 0) {
                ids = aframeFrameId = new short[count];
                idBytes = null;
            } else {
                idBytes = new byte[count];
                aframeFrameIdByte = idBytes;
            }
            byte[] times = aframeTime = new byte[count];
            short[] xs = new short[count];
            aframeX = xs;
            short[] ys = new short[count];
            aframeY = ys;
            byte[] entryFlags = aframeFlags = new byte[count];
            for (int n = 0; n < count; n++) {
                if ((flags & 0x200000) != 0) {
                    ids[n] = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                    pos += 2;
                } else {
                    idBytes[n] = data[pos];
                    pos++;
                }
                times[n] = data[pos];
                pos++;
                if ((flags & 0x40000) == 0) {
                    xs[n] = data[pos];
                    ys[n] = data[pos + 1];
                    pos += 2;
                } else {
                    xs[n] = (short) (((data[pos + 1] & 0xff) << 8) + (data[pos] & 0xff));
                    ys[n] = (short) (((data[pos + 3] & 0xff) << 8) + (data[pos + 2] & 0xff));
                    pos += 4;
                }
                entryFlags[n] = data[pos];
                pos++;
            }
            return pos;
        }
        return pos;
    }

    /**
     * Masks to unsigned, so stored 16-bit widths above 32767 read back positive.
     */
    private int getModuleWidth(int module) {
        return moduleWidth[module] & 0xffff;
    }

    /**
     * Reads the animation table: for each animation, a frame count (16-bit, or a byte with flag
     * 0x80000) and a 16-bit index of its first animation frame. Returns the offset past the table.
     */
    private int readAnims(int offset, byte[] data) {
        short[] counts = null;
        short count = (short) (((data[offset + 1] & 0xff) << 8) + (data[offset] & 0xff));
        int pos = offset + 2;
        if (count > 0) {
            byte[] countBytes;
            if ((flags & 0x80000) == 0) {
                counts = animFrameCount = new short[count];
                countBytes = null;
            } else {
                countBytes = new byte[count];
                animFrameCountByte = countBytes;
            }
            short[] firsts = animFirstFrame = new short[count];
            int n = 0;
            while (n < count) {
                if ((flags & 0x80000) == 0) {
                    counts[n] = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                    pos += 2;
                } else {
                    countBytes[n] = data[pos];
                    pos++;
                }
                firsts[n] = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                n++;
                pos += 2;
            }
            return pos;
        }
        return pos;
    }

    private int getModuleHeight(int module) {
        return moduleHeight[module] & 0xffff;
    }

    /**
     * Reads the palettes and the packed pixel data, only when flag 0x1000000 is set and bytes
     * remain. The header holds a 2-byte palette format, a palette count and a color count. Each
     * palette is converted to 32-bit ARGB, then a 2-byte pixel encoding and one size-prefixed data
     * block per module follow. The palettes array has 16 slots, so the palette count must not
     * exceed 16.
     */
    private int readModuleData(int offset, byte[] data) {
        if ((flags & 0x1000000) != 0 && offset < data.length) {
            short format = (short) (((data[offset + 1] & 0xff) << 8) + (data[offset] & 0xff));
            paletteCount = data[offset + 2] & 0xff;
            colorCount = data[offset + 3] & 0xff;
            int pos = offset + 4;
            if (colorCount == 0) {
                colorCount = 256;
            }
            if (palettes == null) {
                palettes = new int[16][];
            }
            int palCount = paletteCount;
            int[][] pals = palettes;
            for (int p = 0; p < palCount; p++) {
                pals[p] = new int[colorCount];
                if (format == -30584) {
                    // 8888 ARGB
                    int colors = colorCount;
                    for (int c = 0; c < colors; c++) {
                        int color = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8) + ((data[pos + 2] & 0xff) << 16)
                                + ((data[pos + 3] & 0xff) << 24);
                        pos += 4;
                        // Any alpha other than 0xFF sets hasAlpha. An alpha that is neither 0xFF
                        // nor 0 also sets hasHalfAlpha.
                        if ((~0xffffff & color) != -16777216) {
                            hasAlpha = true;
                            if ((~0xffffff & color) != 0) {
                                hasHalfAlpha = true;
                            }
                        }
                        pals[p][c] = mapTransparentColor(format, color);
                    }
                } else {
                    if (format == 17476) {
                        // 4444 ARGB
                        int colors = colorCount;
                        for (int c = 0; c < colors; c++) {
                            short value = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                            pos += 2;
                            if ((0xf000 & value) != 61440) {
                                hasAlpha = true;
                                if ((0xf000 & value) != 0) {
                                    hasHalfAlpha = true;
                                }
                            }
                            // Each 4-bit channel is widened by repeating its nibble. For example,
                            // 0xF84C becomes 0xFF8844CC.
                            int color = value & 0xf | ((0xf000 & value) << 16 | (0xf000 & value) << 12 | (value & 0xf00) << 12
                                    | (value & 0xf00) << 8 | (value & 0xf0) << 8 | (value & 0xf0) << 4 | (value & 0xf) << 4);
                            pals[p][c] = mapTransparentColor(format, color);
                        }
                        continue;
                    }
                    if (format == 21781) {
                        // 1555 ARGB
                        int colors = colorCount;
                        for (int c = 0; c < colors; c++) {
                            short value = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                            pos += 2;
                            int alpha = -16777216;
                            // When the top bit is set the entry is opaque; when it is clear, the
                            // alpha is 0.
                            if ((0x8000 & value) != 32768) {
                                alpha = 0;
                                hasAlpha = true;
                            }
                            // The 5-bit channels are shifted up by 3. For example, a red field of
                            // 0x1F becomes 0xF8.
                            int color = (value & 0x1f) << 3 | (alpha | (value & 0x7c00) << 9 | (value & 0x3e0) << 6);
                            if (color == 16253176) {
                                color = 16711935;
                            }
                            pals[p][c] = mapTransparentColor(format, color);
                        }
                        continue;
                    }
                    if (format == 25861) {
                        // 565 RGB
                        int colors = colorCount;
                        for (int c = 0; c < colors; c++) {
                            short value = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                            pos += 2;
                            int alpha = -16777216;
                            // One specific 16-bit value is the transparent key. Every other value
                            // becomes opaque.
                            if ((0xffff & value) == 63519) {
                                alpha = 0;
                                hasAlpha = true;
                            }
                            // Red and blue are widened from 5 bits and green from 6 bits. For
                            // example, 0x07E0 gives a green of 0xFC.
                            int color = (value & 0x1f) << 3 | (alpha | (0xf800 & value) << 8 | (value & 0x7e0) << 5);
                            if (color == 16253176) {
                                color = 16711935;
                            }
                            pals[p][c] = mapTransparentColor(format, color);
                        }
                        continue;
                    }
                    String error = "Sprite Pixel Format Error: Unsupported format! Format ID: 0x" + Integer.toHexString(format);
                }
            }
            // The pixel encoding follows the last palette. Its two alpha-carrying codes force
            // hasAlpha and hasHalfAlpha.
            this.pixelFormat = (short) (((data[pos + 1] & 0xff) << 8) + (data[pos] & 0xff));
            offset = pos + 2;
            short encoding = this.pixelFormat;
            if (encoding == -22976 || encoding == -23978) {
                hasAlpha = true;
                hasHalfAlpha = true;
            }
            // Finds the smallest power of two that covers colorCount - 1. For example, 256 colors
            // give a mask of 255 and a shift of 8, which leaves 0 run bits in a byte.
            if (encoding == 25840 || encoding == -22976) {
                int bits = this.colorCount - 1;
                rleMask = 1;
                rleShift = 0;
                while (bits != 0) {
                    bits >>= 1;
                    rleMask <<= 1;
                    rleShift++;
                }
                rleMask--;
            }
            int count = moduleCount;
            if (count > 0) {
                int[] offsets = moduleDataOffset = new int[count];
                int total = 0;
                int scan = offset;
                // The first pass only sums the block sizes to size one array; the second pass
                // copies the blocks. For example, sizes 10 and 6 give offsets 0 and 10 and a total
                // of 16.
                for (int m = 0; m < count; m++) {
                    int size;
                    int start;
                    // With flag 0x80, each size is 4 bytes; otherwise it is a signed 16-bit value,
                    // which is negative for blocks of 32768 bytes or more.
                    if ((flags & 0x80) != 0) {
                        size = (data[scan] & 0xff) + ((data[scan + 1] & 0xff) << 8) + ((data[scan + 2] & 0xff) << 16)
                                + ((data[scan + 3] & 0xff) << 24);
                        start = scan + 4;
                    } else {
                        size = (short) ((data[scan] & 0xff) + ((data[scan + 1] & 0xff) << 8));
                        start = scan + 2;
                        if (size < 0) {
                            String warning = "LoadingModules: module " + m
                                    + " size read as short is negative. You need to add BS_IMAGE_SIZE_INT to this sprites export flags";
                        }
                    }
                    offsets[m] = total;
                    total += size;
                    scan = size + start;
                }
                moduleImageData = new byte[total];
                for (int m = 0; m < count; m++) {
                    int size;
                    int start;
                    if ((flags & 0x80) != 0) {
                        size = (data[offset] & 0xff) + ((data[offset + 1] & 0xff) << 8) + ((data[offset + 2] & 0xff) << 16)
                                + ((data[offset + 3] & 0xff) << 24);
                        start = offset + 4;
                    } else {
                        size = (short) ((data[offset] & 0xff) + ((data[offset + 1] & 0xff) << 8));
                        start = offset + 2;
                        if (size < 0) {
                            String warning = "LoadingModules: module " + m
                                    + " size read as short is negative. You need to add BS_IMAGE_SIZE_INT to this sprites export flags";
                        }
                    }
                    System.arraycopy(data, start, moduleImageData, moduleDataOffset[m], size);
                    offset = size + start;
                }
                return offset;
            }
            return offset;
        }
        return offset;
    }

    /**
     * Linear search of the (module, offset) pairs. Returns the module's start in
     * moduleShapeParams, or -1 if it has no shape parameters.
     */
    private int findShapeOffset(int module) {
        short[] index = moduleShapeIndex;
        if (index != null) {
            for (int n = 0; n < index.length; n += 2) {
                if (index[n] == module) {
                    n++;
                    return index[n];
                }
            }
        }
        return -1;
    }

    // Decodes a module's pixels with the current palette into the scratch buffer
    private int[] decodeModule(int module) {
        // Returns null when the pixel data or the current palette is missing, for example after
        // freeModuleData. Otherwise it fills scratch with width * height ARGB pixels and returns
        // scratch itself, so callers that keep the pixels must copy them. The pixel count must fit
        // the 10000-int buffer.
        if ((moduleDataOffset == null ? 0 : this.moduleImageData == null ? 0 : 1) != 0) {
            byte[] imageData = this.moduleImageData;
            int pos = moduleDataOffset[module];
            int width = getModuleWidth(module);
            int height = getModuleHeight(module);
            int size = width * height;
            if (scratch == null) {
                scratch = new int[10000];
            }
            if (size > scratch.length) {
                String error = "ERROR: sizeX x sizeY > temp_int.length (" + width + " x " + height + " = " + size + " > "
                        + scratch.length + ") !!!";
            }
            boolean decoded;
            if (palettes == null) {
                decoded = false;
            } else {
                int[] palette = palettes[currentPalette];
                if (palette == null) {
                    decoded = false;
                } else {
                    // Each byte holds a palette index in its low bits and a run in its high bits;
                    // the run length is the run field plus 1. For example, with 16 colors, byte
                    // 0x35 gives 4 pixels of color 5.
                    if (pixelFormat == 25840) {
                        int mask = this.rleMask;
                        int shift = this.rleShift;
                        int out = 0;
                        while (out < size) {
                            int value = imageData[pos] & 0xff;
                            pos++;
                            int color = palette[value & mask];
                            for (int run = value >> shift; run >= 0; run--) {
                                scratch[out] = color;
                                out++;
                            }
                        }
                    } else if (pixelFormat == 10225) {
                        int out = 0;
                        while (out < size) {
                            int value = imageData[pos] & 0xff;
                            pos++;
                            if (value > 127) {
                                int color = palette[imageData[pos] & 0xff];
                                pos++;
                                for (value -= 128; value > 0; value--) {
                                    scratch[out] = color;
                                    out++;
                                }
                                continue;
                            }
                            scratch[out] = palette[value];
                            out++;
                        }
                    } else if (pixelFormat == 22258) {
                        int out = 0;
                        while (out < size) {
                            int next = pos + 1;
                            int value = imageData[pos] & 0xff;
                            if (value > 127) {
                                for (value -= 128; value > 0; value--) {
                                    scratch[out] = palette[imageData[next] & 0xff];
                                    out++;
                                    next++;
                                }
                                pos = next;
                                continue;
                            }
                            pos = next + 1;
                            int color = palette[imageData[next] & 0xff];
                            for (; value > 0; value--) {
                                scratch[out] = color;
                                out++;
                            }
                        }
                    } else if (pixelFormat == 5632) {
                        int out = 0;
                        int bytes = (((size & 1) == 0 ? 0 : 2) + size) >> 1;
                        while (--bytes >= 0) {
                            byte packed = imageData[pos];
                            scratch[out] = palette[packed >> 4 & 0xf];
                            scratch[out + 1] = palette[packed & 0xf];
                            out += 2;
                            pos++;
                        }
                    } else if (pixelFormat == 1024) {
                        int out = 0;
                        int bytes = (((size & 3) == 0 ? 0 : 4) + size) >> 2;
                        while (--bytes >= 0) {
                            byte packed = imageData[pos];
                            scratch[out] = palette[packed >> 6 & 3];
                            scratch[out + 1] = palette[packed >> 4 & 3];
                            scratch[out + 2] = palette[packed >> 2 & 3];
                            scratch[out + 3] = palette[packed & 3];
                            out += 4;
                            pos++;
                        }
                    } else if (pixelFormat == 512) {
                        int out = 0;
                        int bytes = (((size & 7) == 0 ? 0 : 8) + size) >> 3;
                        while (--bytes >= 0) {
                            byte packed = imageData[pos];
                            scratch[out] = palette[packed >> 7 & 1];
                            scratch[out + 1] = palette[packed >> 6 & 1];
                            scratch[out + 2] = palette[packed >> 5 & 1];
                            scratch[out + 3] = palette[packed >> 4 & 1];
                            scratch[out + 4] = palette[packed >> 3 & 1];
                            scratch[out + 5] = palette[packed >> 2 & 1];
                            scratch[out + 6] = palette[packed >> 1 & 1];
                            scratch[out + 7] = palette[packed & 1];
                            out += 8;
                            pos++;
                        }
                    } else if (pixelFormat == 22018) {
                        int out = 0;
                        while (--size >= 0) {
                            scratch[out] = palette[imageData[pos] & 0xff];
                            out++;
                            pos++;
                        }
                    } else if (pixelFormat == -22976) {
                        int mask = this.rleMask;
                        int shift = this.rleShift;
                        int out = 0;
                        while (out < size) {
                            int value = imageData[pos] & 0xff;
                            pos++;
                            int color = palette[value & mask];
                            for (int run = value >> shift; run >= 0; run--) {
                                scratch[out] = color;
                                out++;
                            }
                        }
                        // alpha channel, 254 introduces a run
                        int alphaOut = 0;
                        while (alphaOut < size) {
                            int next = pos + 1;
                            int value = imageData[pos] & 0xff;
                            // Byte 254 is followed by a run length and an alpha value. For
                            // example, 254 5 128 gives the next 5 pixels an alpha of 128. Any
                            // other byte is the alpha of a single pixel.
                            if (value == 254) {
                                int run = imageData[next] & 0xff;
                                int alpha = imageData[next + 1] & 0xff;
                                pos = next + 2;
                                for (; run > 0; run--) {
                                    scratch[alphaOut] = alpha << 24 | scratch[alphaOut] & 0xffffff;
                                    alphaOut++;
                                }
                                continue;
                            }
                            scratch[alphaOut] = value << 24 | scratch[alphaOut] & 0xffffff;
                            alphaOut++;
                            pos = next;
                        }
                    } else if (pixelFormat == -23978) {
                        int out = 0;
                        while (out < size) {
                            int next = pos + 1;
                            int value = imageData[pos] & 0xff;
                            if (value > 127) {
                                for (value -= 128; value > 0; value--) {
                                    scratch[out] = palette[imageData[next] & 0xff];
                                    out++;
                                    next++;
                                }
                                pos = next;
                                continue;
                            }
                            pos = next + 1;
                            int color = palette[imageData[next] & 0xff];
                            for (; value > 0; value--) {
                                scratch[out] = color;
                                out++;
                            }
                        }
                        // alpha channel, 254 introduces a run
                        int alphaOut = 0;
                        while (alphaOut < size) {
                            int next = pos + 1;
                            int value = imageData[pos] & 0xff;
                            if (value == 254) {
                                int run = imageData[next] & 0xff;
                                int alpha = imageData[next + 1] & 0xff;
                                pos = next + 2;
                                for (; run > 0; run--) {
                                    scratch[alphaOut] = alpha << 24 | scratch[alphaOut] & 0xffffff;
                                    alphaOut++;
                                }
                                continue;
                            }
                            scratch[alphaOut] = value << 24 | scratch[alphaOut] & 0xffffff;
                            alphaOut++;
                            pos = next;
                        }
                    }
                    decoded = true;
                }
            }
            if (decoded) {
                return scratch;
            }
        }
        return null;
    }

    public final int getAnimFrameCount(int anim) {
        // Reads the count from whichever array matches flag 0x80000, as an unsigned byte or as a
        // short.
        return (flags & 0x80000) == 0 ? (int) animFrameCount[anim] : animFrameCountByte[anim] & 0xff;
    }

    public final int getAnimFrameTime(int anim, int aframe) {
        // Durations are unsigned bytes, from 0 to 255.
        return aframeTime[animFirstFrame[anim] + aframe] & 0xff;
    }

    /**
     * Drops palettes and packed pixel data. From then on decodeModule returns null, so image
     * modules draw only from images or from caches built before this call.
     */
    public final void freeModuleData() {
        imageBuffer = null;
        moduleShapeCache = null;
        palettes = null;
        moduleImageData = null;
        moduleDataOffset = null;
        if (gcEnabled) {
            System.gc();
        }
    }

    /**
     * Paints on GameEngine.graphics2 with no transform.
     */
    public final void paintFrameAt(int frame, int x, int y) {
        paintFrameInternal(GameEngine.graphics2, frame, x, y, 0, 0, 0);
    }

    public final void paintAnimFrameAt(int anim, int aframe, int x, int y) {
        paintAnimFrameInternal(GameEngine.graphics2, anim, aframe, x, y, 0, null);
    }

    /**
     * Copies collision rectangle rectIndex of the frame shown by an animation frame into rect as
     * (x, y, width, height). Only the animation frame's flip bits are applied, by mirroring about
     * the origin: with a horizontal flip, x 4 and width 10 become x -14. A frame without that
     * rectangle yields zeros, and nothing is written when the sprite has no rectangles or rect is
     * null.
     */
    public final void getAnimFrameCollisionRect(int anim, int aframe, int rectIndex, int[] rect) {
        int index = animFirstFrame[anim] + aframe;
        int frame;
        if ((flags & 0x200000) != 0) {
            frame = aframeFrameId[index];
        } else {
            frame = aframeFrameIdByte[index] & 0xff;
        }
        if ((flags & 0x200000) == 0) {
            frame |= (aframeFlags[index] & 0xc0) << 2;
        }
        int entryFlags = aframeFlags[index] & 0xf ^ 0;
        short[] rectStarts = frameRectStart;
        short[] rects = frameRects;
        byte[] rectBytes = frameRectsByte;
        if (rectStarts != null && rect != null) {
            // frameRectStart has one more entry than there are frames, so reading [frame + 1]
            // stays in range for the last frame.
            short first = rectStarts[frame];
            frame++;
            int rectCount = rectStarts[frame] - first;
            if (rectCount > 0 && rectIndex < rectCount) {
                int base = (first + rectIndex) << 2;
                if ((flags & 0x400) != 0) {
                    if (rects != null) {
                        rect[0] = rects[base + 0];
                        rect[1] = rects[base + 1];
                        rect[2] = rects[base + 2] & 0xffff;
                        base += 3;
                        rect[3] = rects[base] & 0xffff;
                    }
                } else if (rectBytes != null) {
                    rect[0] = rectBytes[base + 0];
                    rect[1] = rectBytes[base + 1];
                    rect[2] = rectBytes[base + 2] & 0xff;
                    base += 3;
                    rect[3] = rectBytes[base] & 0xff;
                }
                if ((entryFlags & 1) != 0) {
                    rect[0] = -rect[0] - rect[2];
                }
                if ((entryFlags & 2) != 0) {
                    rect[1] = -rect[1] - rect[3];
                }
            } else {
                rect[0] = 0;
                rect[1] = 0;
                rect[2] = 0;
                rect[3] = 0;
            }
        }
    }

    public final void paintFrame(CanvasGraphics g, int frame, int x, int y, int transform) {
        paintFrameInternal(g, frame, x, y, transform, 0, 0);
    }

    public final void paintAnimFrame(CanvasGraphics g, int anim, int aframe, int x, int y, int transform) {
        paintAnimFrameInternal(g, anim, aframe, x, y, transform, null);
    }

    /**
     * Paints one animation frame. It resolves the frame id, transforms the animation frame's
     * offset and composes its flag code with transform, then paints the frame at the moved
     * position. The listener is set only for the duration of the call. Unlike module offsets, this
     * offset is a point, so flipping negates it and rotation maps (x, y) to (-y, x); for example,
     * (3, 5) becomes (-5, 3).
     */
    final void paintAnimFrameInternal(CanvasGraphics g, int anim, int aframe, int x, int y, int transform, Animator listener) {
        this.moduleListener = listener;
        int index = animFirstFrame[anim] + aframe;
        int frame;
        if ((flags & 0x200000) != 0) {
            frame = aframeFrameId[index];
        } else {
            frame = aframeFrameIdByte[index] & 0xff;
        }
        int frameId = (flags & 0x200000) == 0 ? frame | (aframeFlags[index] & 0xc0) << 2 : frame;
        short baseX = aframeX[index];
        short baseY = aframeY[index];
        int entryFlags = aframeFlags[index] & 0xf;
        int offX;
        if ((transform & 1) != 0) {
            entryFlags = entryFlags & ~7 | flipXMap[entryFlags & 7];
            offX = -baseX;
        } else {
            offX = baseX;
        }
        int offY;
        if ((transform & 2) != 0) {
            entryFlags = entryFlags & ~7 | flipYMap[entryFlags & 7];
            offY = -baseY;
        } else {
            offY = baseY;
        }
        int drawOffX;
        int drawOffY;
        if ((transform & 4) != 0) {
            entryFlags = entryFlags & ~7 | rotateMap[entryFlags & 7];
            drawOffX = -offY;
            drawOffY = offX;
        } else {
            drawOffX = offX;
            drawOffY = offY;
        }
        paintFrameInternal(g, frameId, x + drawOffX, y + drawOffY, entryFlags, 0, 0);
        this.moduleListener = null;
    }

    /**
     * Reads a width-by-height block of image at (x, y) into scratch and draws it back at the same
     * place through drawTransformed, with no alpha and no transform. swapScratch(null) always
     * returns scratch.
     */
    final void paintModuleEffect(CanvasGraphics g, int module, OffscreenBuffer image, int x, int y, int width, int height) {
        int[] pixels = swapScratch((int[]) null);
        GameEngine.readPixels(image, pixels, width, x, y, width, height);
        if (moduleRgbCache == null || moduleRgbCache[0] == null) {
            String warning = "RenderTilesetEffect: Alpha Module " + module + " does not have an int cache!!";
        } else if (moduleRgbCache[0][module] == null) {
            String warning = "RenderTilesetEffect: Alpha Module " + module + " does not have an int cache!!";
        }
        GameEngine.drawTransformed(g, pixels, width, x, y, width, height, false, 0);
    }

    /**
     * Creates three image slots on first use and puts the image into slot 0. load replaces the
     * slot array, so this has to be called after load.
     */
    public final void setImage(OffscreenBuffer image) {
        OffscreenBuffer[] images = this.images;
        if (images == null) {
            images = new OffscreenBuffer[3];
            this.images = images;
        }
        if (images.length > 0) {
            images[0] = image;
        }
    }

    /**
     * Only one load runs at a time across all instances. Bytes 0 and 1 hold a version, bytes 2 to
     * 5 hold the flags, and the tables start at byte 6. Any exception during parsing is printed
     * and the flag is still cleared, which leaves the fields read so far in place.
     */
    public final void load(byte[] data) {
        // Spins while holding the class lock, so two waiting loaders cannot both see the flag
        // cleared and claim it.
        synchronized (Sprite.class) {
            try {
                while (loading) {
                    Thread.sleep(1L);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            loading = true;
        }
        try {
            if (data == null) {
                loading = false;
                return;
            }
            if (gcEnabled) {
                System.gc();
            }
            short version = (short) ((data[0] & 0xff) + ((data[1] & 0xff) << 8));
            if (version != 1503) {
                String error = "zSprite.Load.Invalid BSprite version !  GLLib supports only (0x"
                        + Integer.toHexString(1503) + ")    this sprite version (0x" + Integer.toHexString(version) + ")";
            }
            flags = (data[2] & 0xff) + ((data[3] & 0xff) << 8) + ((data[4] & 0xff) << 16) + ((data[5] & 0xff) << 24);
            // The readers must run in this order, because each one starts where the previous one
            // stopped.
            int offset = readAnims(readAnimFrames(readFrames(readFrameModules(readModules(6, data), data), data), data), data);
            // Without modules, the pixel data is not read and images is left as it was.
            if (moduleCount <= 0) {
                if (gcEnabled) {
                    System.gc();
                }
                loading = false;
                return;
            }
            if ((flags & 0x1000000) != 0) {
                readModuleData(offset, data);
            }
            // Gives the sprite three empty image slots. Any earlier setImage call is lost.
            images = new OffscreenBuffer[3];
            images[0] = null;
            if (gcEnabled) {
                System.gc();
            }
        } catch (Exception e) {
            String error = "Asprite.Load. error while loading sprite : " + e;
            e.printStackTrace();
        }
        loading = false;
    }

    /**
     * Measures a frame by painting it with a null graphics in bounds mode. Every module, shape or
     * image, extends the box. rect receives left, top, right and bottom rather than a width and
     * height, and if nothing extends the box, the MAX/MIN start values remain.
     */
    public final void getFrameRect(int[] rect, int frame) {
        sX0 = Integer.MAX_VALUE;
        sY0 = Integer.MAX_VALUE;
        sX1 = Integer.MIN_VALUE;
        sY1 = Integer.MIN_VALUE;
        boundsMode = 1;
        paintFrame(null, frame, 0, 0, 0);
        boundsMode = 0;
        rect[0] = sX0;
        rect[1] = sY0;
        rect[2] = sX1;
        rect[3] = sY1;
    }

    /**
     * Like getFrameRect, but for an animation frame at (x, y) under transform, so the offsets,
     * flips and rotation are included in the box.
     */
    public final void getAnimFrameBounds(int[] rect, int anim, int aframe, int x, int y, int transform) {
        sX0 = Integer.MAX_VALUE;
        sY0 = Integer.MAX_VALUE;
        sX1 = Integer.MIN_VALUE;
        sY1 = Integer.MIN_VALUE;
        boundsMode = 1;
        paintAnimFrame((CanvasGraphics) null, anim, aframe, x, y, transform);
        boundsMode = 0;
        rect[0] = sX0;
        rect[1] = sY0;
        rect[2] = sX1;
        rect[3] = sY1;
    }

    /**
     * The array is used as given; paintModule indexes it by module image index, so it must be long
     * enough for every index in use.
     */
    public final void setImages(OffscreenBuffer[] images) {
        this.images = images;
    }

    final int getFrameCount() {
        // Returns 0 before a frame table has been loaded.
        return (flags & 0x800) == 0 ? frameModuleCount == null ? 0 : frameModuleCount.length
                : frameModuleCountByte == null ? 0 : frameModuleCountByte.length;
    }

    public final int getFrameWidth(int frame) {
        // Uses the shared tempRect, so it measures by painting in bounds mode.
        getFrameRect(tempRect, frame);
        return tempRect[2] - tempRect[0];
    }

    /**
     * Resolves the frame id the same way painting does, including the high bits from the flag byte
     * when ids are bytes.
     */
    final int getAnimFrameId(int anim, int aframe) {
        int index = animFirstFrame[anim] + aframe;
        int frame;
        if ((flags & 0x200000) != 0) {
            frame = aframeFrameId[index];
        } else {
            frame = aframeFrameIdByte[index] & 0xff;
        }
        return (flags & 0x200000) == 0 ? (aframeFlags[index] & 0xc0) << 2 | frame : frame;
    }

    /**
     * Draws one module at (x, y) under a 3-bit transform. Shapes (kinds other than 0) are drawn
     * with g. With g null in bounds mode, any module only extends the box. Otherwise an image
     * module is drawn as a region of its image, and when either bit of 0x1000008 is set, also from
     * caches or freshly decoded pixels.
     */
    final void paintModule(CanvasGraphics g, int module, int x, int y, int transform) {
        if (traceModules) {
            new StringBuilder("PaintModule(g_  ").append(module).append(", ").append(x).append(", ").append(y)
                    .append(", 0x").append(Integer.toHexString(transform)).append(")").toString();
        }
        int width = getModuleWidth(module);
        int height = getModuleHeight(module);
        int drawH;
        int drawW;
        // A rotation swaps the on-screen width and height.
        if ((transform & 4) != 0) {
            drawH = width;
            drawW = height;
        } else {
            drawH = height;
            drawW = width;
        }
        byte[] types = this.moduleType;
        int[] colors = this.moduleColor;
        short[] params = moduleShapeParams;
        int palette = this.currentPalette;
        if (types[module] != 0 && g != null) {
            g.setColor(colors[module]);
            if (!clipCulling || !GameEngine.checkClipVisible(g)
                    || x + drawW >= g.getClipX() && x <= g.getClipX() + g.getWidth() && y + drawH >= g.getClipY() && y <= g.getClipY() + g.getHeight()) {
                switch (types[module]) {
                    case 1:
                        // Passes drawW - 1 and drawH - 1 as the outline size.
                        g.drawRect(x, y, drawW - 1, drawH - 1);
                        break;
                    case 2:
                        // A color whose alpha is neither 0xFF nor 0 is drawn through a tile filled
                        // with that color; any other color goes to GameEngine.drawRect.
                        if ((colors[module] & ~0xffffff) != -16777216 && (colors[module] & ~0xffffff) != 0) {
                            GameEngine.fillTileImage(colors[module]);
                            GameEngine.drawTiledRegion(g, x, y, drawW, drawH);
                            break;
                        }
                        GameEngine.drawRect(g, x, y, drawW, drawH);
                        break;
                    case 3:
                    case 4:
                        {
                            // A module without shape parameters draws nothing.
                            int shape = findShapeOffset(module);
                            if (shape != -1) {
                                short startAngle = params[shape + 0];
                                shape++;
                                short arcAngle = params[shape];
                                int start;
                                // A horizontal flip mirrors the arc about the vertical axis: start
                                // 0 with arc 90 becomes start 90, so it covers 90 to 180 degrees.
                                // A vertical flip negates both angles, and rotation subtracts 90
                                // from the start.
                                if ((transform & 1) != 0) {
                                    start = 180 - startAngle - arcAngle;
                                } else {
                                    start = startAngle;
                                }
                                int arc;
                                if ((transform & 2) != 0) {
                                    arc = -arcAngle;
                                    start = -start;
                                } else {
                                    arc = arcAngle;
                                }
                                if ((transform & 4) != 0) {
                                    start -= 90;
                                }
                                if (types[module] == 3) {
                                    g.drawArc(x, y, drawW, drawH, start, arc);
                                    break;
                                }
                                g.fillArc(x, y, drawW, drawH, start, arc);
                            }
                            break;
                        }
                    case 6:
                    case 7:
                        {
                            if (types[module] == 6) {
                                // Kind 6 does not draw here. While an animation frame is painted
                                // and the listener accepts, it receives {color, x1, y1, x2, y2}.
                                if (moduleListener != null && moduleListener.hasListener()) {
                                    int color = colors[module];
                                    int shape = findShapeOffset(module);
                                    int[] shapeData = {color, params[shape + 0], params[shape + 1], params[shape + 2], params[shape + 3]};
                                    moduleListener.listenerAccepts(shapeData);
                                }
                                break;
                            }
                            int shape = findShapeOffset(module);
                            if (shape != -1) {
                                short x1 = params[shape + 0];
                                short y1 = params[shape + 1];
                                short x2 = params[shape + 2];
                                shape += 3;
                                short y2 = params[shape];
                                int flippedX1;
                                int flippedX2;
                                // Vertices are transformed like animation offsets: flips negate,
                                // and rotation maps (x, y) to (-y, x). For example, (4, 2) rotated
                                // becomes (-2, 4).
                                if ((transform & 1) != 0) {
                                    flippedX2 = -x2;
                                    flippedX1 = -x1;
                                } else {
                                    flippedX1 = x1;
                                    flippedX2 = x2;
                                }
                                int flippedY2;
                                int flippedY1;
                                if ((transform & 2) != 0) {
                                    flippedY2 = -y2;
                                    flippedY1 = -y1;
                                } else {
                                    flippedY2 = y2;
                                    flippedY1 = y1;
                                }
                                int firstX;
                                int firstY;
                                int secondX;
                                int secondY;
                                if ((transform & 4) != 0) {
                                    firstX = -flippedY1;
                                    firstY = flippedX1;
                                    secondX = -flippedY2;
                                    secondY = flippedX2;
                                } else {
                                    firstX = flippedX1;
                                    firstY = flippedY1;
                                    secondX = flippedX2;
                                    secondY = flippedY2;
                                }
                                if (types[module] == 6) {
                                    g.drawLine(x, y, x + firstX, y + firstY);
                                    g.drawLine(x + firstX, y + firstY, x + secondX, y + secondY);
                                    g.drawLine(x, y, x + secondX, y + secondY);
                                    break;
                                }
                                // The triangle's first corner is the module position itself.
                                g.fillTriangle(x, y, x + firstX, y + firstY, secondX + x, secondY + y);
                            }
                            break;
                        }
                    default:
                        break;
                }
            }
        } else if (boundsMode == 1) {
            // Extends the box by the module's on-screen rectangle from (x, y) to (x + drawW, y +
            // drawH).
            if (x < sX0) {
                sX0 = x;
            }
            if (y < sY0) {
                sY0 = y;
            }
            if (x + drawW > sX1) {
                sX1 = x + drawW;
            }
            if (y + drawH > sY1) {
                sY1 = y + drawH;
            }
        } else if (drawW > 0 && drawH > 0) {
            // Uses the per-module image index when one was loaded, and defaultImage otherwise.
            int imageIndex = this.defaultImage;
            byte[] indexes = moduleImageIndex;
            if (indexes != null) {
                imageIndex = indexes[module];
            }
            OffscreenBuffer[] images = this.images;
            OffscreenBuffer image;
            if (images != null && images[imageIndex] != null) {
                image = images[imageIndex];
            } else {
                image = null;
            }
            if (image != null) {
                short srcX = moduleX[module];
                int srcY = moduleY[module];
                int[] transforms = transformMap;
                // The source region is clipped by hand to the clip bounds of g.canvas. With x 10,
                // clip left 14 and a module 20 wide, 4 columns are skipped and 16 are drawn at x
                // 14, starting 4 px into the module. The width is also capped at the clip width.
                // This trims the module's own sides, which a flip or rotation shows elsewhere, so a
                // transformed module is drawn whole and the canvas clip trims it.
                int clipDx = g.canvas.getClipBounds().left - x;
                int clipDy = g.canvas.getClipBounds().top - y;
                int regionW;
                int destX;
                int regionX;
                if (clipDx > 0) {
                    regionW = width - clipDx;
                    if (regionW > 0) {
                        int clipW = g.canvas.getClipBounds().right - g.canvas.getClipBounds().left;
                        if (clipW <= regionW) {
                            regionW = clipW;
                        }
                        destX = clipDx + x;
                        regionX = srcX + clipDx;
                    } else {
                        destX = x;
                        regionW = width;
                        regionX = srcX;
                    }
                } else {
                    regionW = g.canvas.getClipBounds().right - (x + width) < 0 ? width - (x + width - g.canvas.getClipBounds().right)
                            : width;
                    destX = x;
                    regionX = srcX;
                }
                int destY;
                int regionH;
                if (clipDy > 0) {
                    int visibleH = height - clipDy;
                    if (visibleH > 0) {
                        int clipH = g.canvas.getClipBounds().bottom - g.canvas.getClipBounds().top;
                        srcY += clipDy;
                        destY = clipDy + y;
                        regionH = clipH <= visibleH ? clipH : visibleH;
                    } else {
                        destY = y;
                        regionH = height;
                    }
                } else {
                    regionH = g.canvas.getClipBounds().bottom - (y + height) < 0
                            ? height - (y + height - g.canvas.getClipBounds().bottom) : height;
                    destY = y;
                }
                // Transformed modules skip the hand clipping and draw their full region.
                if ((transform & 7) != 0) {
                    g.drawRegion(image, srcX, moduleY[module], width, height, transforms[transform & 7], x, y);
                } else {
                    g.drawRegion(image, regionX, srcY, regionW, regionH, transforms[transform & 7], destX, destY);
                }
            }
            // Looks up the caches at currentPalette, while buildModuleCache fills palette 0 only.
            // A cached image for the current palette replaces the source image used above.
            if ((flags & 0x1000008) != 0) {
                OffscreenBuffer[][] imageCache = this.moduleImageCache;
                if (imageCache != null && imageCache[palette] != null) {
                    image = imageCache[palette][module];
                }
                int[][][] rgbCache = this.moduleRgbCache;
                int[] rgb;
                if (rgbCache != null && rgbCache[palette] != null) {
                    rgb = rgbCache[palette][module];
                } else {
                    rgb = null;
                }
                boolean alpha = this.hasAlpha;
                // With int caching, the cached pixels, or freshly decoded ones, are drawn through
                // drawTransformed, which receives the transform code.
                if ((cacheFlags & 1) != 0) {
                    GameEngine.drawTransformed(g, rgb == null ? decodeModule(module) : rgb, width, x, y, width, height, alpha, transform);
                } else {
                    int[] transforms = transformMap;
                    if (image == null) {
                        if (rgb == null) {
                            rgb = decodeModule(module);
                        }
                        if (rgb != null) {
                            GameEngine.drawTransformed(g, rgb, width, x, y, width, height, alpha, transform);
                        }
                    } else {
                        int imageWidth = image.width;
                        int imageHeight = image.height;
                        // A plain draw is used when the mapped transform is 0; otherwise the whole
                        // cached image is drawn as a transformed region.
                        if (transforms[transform & 7] == 0) {
                            g.drawImage(image, x, y, 0);
                        } else {
                            g.drawRegion(image, 0, 0, imageWidth, imageHeight, transforms[transform & 7], x, y);
                        }
                    }
                }
            }
        }
    }

    public final int getFrameHeight(int frame) {
        getFrameRect(tempRect, frame);
        // Height is bottom minus top of the shared tempRect box.
        return tempRect[3] - tempRect[1];
    }

    /**
     * Builds caches for palette 0 by decoding every image module with a positive size, while
     * currentPalette is temporarily set to 0 and then restored. The arrays are sized by
     * paletteCount and moduleCount, so paletteCount must be at least 1. This needs palette and
     * pixel data, so it has to run before freeModuleData.
     */
    public final void buildModuleCache() {
        if ((cacheFlags & 1) != 0) {
            if (this.moduleRgbCache == null) {
                this.moduleRgbCache = new int[paletteCount][][];
            }
            if (this.moduleRgbCache[0] == null) {
                this.moduleRgbCache[0] = new int[moduleCount][];
            }
        } else {
            if (moduleImageCache == null) {
                moduleImageCache = new OffscreenBuffer[paletteCount][];
            }
            if (moduleImageCache[0] == null) {
                moduleImageCache[0] = new OffscreenBuffer[moduleCount];
            }
        }
        if (moduleCount != 0) {
            int last = moduleCount - 1;
            if ((flags & 0x1000008) != 0) {
                int savedPalette = this.currentPalette;
                this.currentPalette = 0;
                if (gcEnabled) {
                    System.gc();
                }
                byte[] types = this.moduleType;
                for (int m = 0; m <= last; m++) {
                    if (types[m] == 0) {
                        int width = getModuleWidth(m);
                        int height = getModuleHeight(m);
                        if (width > 0 && height > 0) {
                            int[] pixels = decodeModule(m);
                            if (pixels != null) {
                                int size = width * height;
                                if ((cacheFlags & 1) == 0) {
                                    // An image is created as translucent when any pixel has an
                                    // alpha other than 0xFF.
                                    boolean translucent = false;
                                    for (int p = 0; p < size; p++) {
                                        if ((pixels[p] & ~0xffffff) != -16777216) {
                                            translucent = true;
                                            break;
                                        }
                                    }
                                    moduleImageCache[0][m] = GameEngine.createBitmapImage(pixels, width, height, translucent);
                                    continue;
                                }
                                int[][][] rgbCache = this.moduleRgbCache;
                                // Copies the pixels because decodeModule returns the shared
                                // scratch buffer, which the next decode overwrites. An existing
                                // array of the right length is reused.
                                if (rgbCache[0][m] == null || rgbCache[0][m].length != size) {
                                    rgbCache[0][m] = new int[size];
                                }
                                System.arraycopy(pixels, 0, rgbCache[0][m], 0, size);
                            }
                        }
                    }
                }
                if (gcEnabled) {
                    System.gc();
                }
                this.currentPalette = savedPalette;
            }
            if (gcEnabled) {
                System.gc();
            }
        }
    }

    /**
     * Returns the id of the frame's first entry, with the byte-id high bits from its flag byte.
     * The frame must have at least one entry.
     */
    final int getFrameFirstModuleId(int frame) {
        int index = frameFirstModule[frame] + 0;
        int entryFlags = frameModuleFlags[index] & 0xff;
        int id;
        if ((flags & 0x100000) != 0) {
            id = frameModuleId[index];
        } else {
            id = frameModuleIdByte[index] & 0xff;
        }
        return (flags & 0x100000) == 0 ? id | (entryFlags & 0xc0) << 2 : id;
    }

    /**
     * Returns slot 0, or null when no image slots exist.
     */
    public final OffscreenBuffer getImage() {
        OffscreenBuffer[] images = this.images;
        return images != null && images.length > 0 ? images[0] : null;
    }
}
