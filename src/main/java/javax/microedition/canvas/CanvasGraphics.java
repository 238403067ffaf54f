/*
 * Turns integer drawing calls with anchor bits, 24-bit colors and counter-clockwise arc angles
 * into Android Canvas calls. Every draw shares one Paint: preparePaint resets its anti-aliasing
 * and style before each draw, while color, text alignment and the applied PaintSetup carry over
 * between calls. Stroked shapes are shifted half a pixel so 1-pixel lines fall on pixel centers,
 * and fills are not shifted. The clip is mirrored in fields and kept on the canvas save stack:
 * setClip replaces the previous clip and clipRect narrows it.
 */
package javax.microedition.canvas;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

public final class CanvasGraphics {
    /**
     * Static, so it is shared by every instance; when true, drawRegion uses canvas transforms and
     * clipping, otherwise it builds mirrored pixel copies and source and destination rects.
     */
    private static boolean useCanvasOps = true;
    /**
     * -1 means setClip has taken no save yet. Each instance keeps its own, as each draws on its
     * own canvas (the screen, an offscreen buffer).
     */
    private int clipSaveCount = -1;
    /**
     * Target of every draw; the no-argument constructor leaves it null, so it must be assigned
     * before drawing.
     */
    public Canvas canvas;
    /**
     * Scratch objects reused by fillTriangle, the round rect methods and drawChar so those calls
     * allocate nothing.
     */
    private Path path;
    private RectF rectBuffer;
    private char[] charBuffer;
    private Paint paint;
    private PaintSetup paintSetup;
    private int color;
    /**
     * Clip last set by setClip or read back by clipRect; getWidth and getHeight report clipWidth
     * and clipHeight, not the canvas size.
     */
    private int clipX, clipY, clipWidth, clipHeight;
    /**
     * Bounds that setClip clamps to; set only by the Canvas constructor, so they stay 0 after the
     * no-argument one.
     */
    private int canvasWidth, canvasHeight;
    private int originX = 0, originY = 0;

    public CanvasGraphics() {
        initialize();
    }

    public CanvasGraphics(Canvas canvas) {
        this.canvas = canvas;
        clipWidth = canvas.getWidth();
        clipHeight = canvas.getHeight();
        canvasWidth = canvas.getWidth();
        canvasHeight = canvas.getHeight();
        initialize();
    }

    // mode 0: filled, anti-aliased; 1: stroked, anti-aliased; 2: filled, aliased
    private Paint preparePaint(int mode) {
        paint.setAntiAlias(mode != 2);
        paint.setStyle((mode != 1) ? Paint.Style.FILL : Paint.Style.STROKE);
        return paint;
    }

    /**
     * The Paint is created and given dither, stroke width and cap before the default setup is
     * applied to it.
     */
    private void initialize() {
        paint = new Paint();
        paint.setDither(false);
        paint.setStrokeWidth(1);
        paint.setStrokeCap(Paint.Cap.SQUARE);
        paintSetup = PaintSetup.getDefault();
        paintSetup.apply(paint);
        charBuffer = new char[1];
        rectBuffer = new RectF();
        path = new Path();
    }

    public final int getColor() {
        return color;
    }

    public final void drawChar(char ch, int x, int y) {
        charBuffer[0] = ch;
        canvas.drawText(charBuffer, 0, charBuffer.length, (float) x, (float) y, preparePaint(1));
    }

    public final void setColor(int color) {
        // Alpha is dropped and the paint forced opaque: 0x80FF0000 stores 0xFF0000 and paints with
        // 0xFFFF0000.
        this.color = 0xffffff & color;
        paint.setColor(0xff000000 | this.color);
    }

    public final void drawLine(int x1, int y1, int x2, int y2) {
        // A zero-length line becomes a 1×1 fill, so a point still covers one pixel.
        if (x1 == x2 && y1 == y2) {
            fillRect(x1, y1, 1, 1);
            return;
        }

        Paint p = preparePaint(1);
        int top, left;
        // Endpoints are ordered so the line starts at the smaller y; with equal y the first point
        // is kept.
        if (y1 <= y2) {
            top = y1;
            left = x1;
        } else {
            top = y2;
            left = x2;
            y2 = y1;
            x2 = x1;
        }

        // The half-pixel offset puts the 1-pixel stroke on pixel centers, so it covers whole
        // pixels instead of straddling two.
        canvas.drawLine(left + 0.5f, top + 0.5f, x2 + 0.5f, y2 + 0.5f, p);
    }

    public final void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        Paint p = preparePaint(1);
        RectF r = new RectF(x, y, x + width, y + height);
        // Android measures angles clockwise with y down, so the start is mirrored and the sweep
        // negated: start 90, arc 90 becomes start 270 (top) sweeping -90 to 180 (left).
        canvas.drawArc(r, 360 - startAngle, -arcAngle, false, p);
    }

    public final void drawString(String str, int x, int y, int anchor) {
        int length = str.length();

        // With none of 0x10, 0x20, 0x2 or 0x40 set, 0x10 is assumed; 0x4 is the horizontal default.
        if ((anchor & 0x10) == 0 && (anchor & 0x20) == 0 && (anchor & 0x2) == 0 && (anchor & 0x40) == 0) {
            anchor |= 0x10;
        }

        if ((anchor & 0x4) == 0 && (anchor & 0x1) == 0 && (anchor & 0x8) == 0) {
            anchor |= 0x4;
        }

        // The alignment stays on the shared paint, so later drawChar calls use it too.
        if ((anchor & 0x4) != 0) {
            paint.setTextAlign(Paint.Align.LEFT);
        } else if ((anchor & 0x8) != 0) {
            paint.setTextAlign(Paint.Align.RIGHT);
        } else if ((anchor & 0x1) != 0) {
            paint.setTextAlign(Paint.Align.CENTER);
        }

        int actualY = y;
        // Paint.ascent() is negative, so 0x10 moves the baseline down by the ascent and the text's
        // top lands near y; 0x2 moves it half as far; otherwise y is the baseline.
        if ((anchor & 0x10) != 0) {
            actualY = (int) (y - paint.ascent());
        } else if ((anchor & 0x2) != 0) {
            actualY = (int) (y - paint.ascent() / 2);
        }

        canvas.drawText(str, 0, length, x, actualY, preparePaint(1));
    }

    public final void setPaintSetup(PaintSetup ps) {
        if (ps == null) {
            ps = PaintSetup.getDefault();
        }
        this.paintSetup = ps;
        ps.apply(paint);
    }

    public final void drawImage(OffscreenBuffer buffer, int x, int y, int anchor) {
        Paint p = preparePaint(0);
        int w = buffer.width;
        int h = buffer.height;
        // Bits 8 and 32 subtract the full width or height, and bits 1 and 2 subtract half of it: w
        // = 10 with bit 1 gives x - 5.
        if ((anchor & 8) != 0) {
            x -= w;
        }
        if ((anchor & 32) != 0) {
            y -= h;
        }
        if ((anchor & 2) != 0) {
            y -= h >> 1;
        }
        if ((anchor & 1) != 0) {
            x -= w >> 1;
        }
        canvas.drawBitmap(buffer.bitmap, x, y, p);
    }

    public final void drawRegion(OffscreenBuffer buffer, int x_src, int y_src, int width, int height, int transformation, int x_dest, int y_dest) {
        if (width <= 0 || height <= 0) {
            return;
        }
        if (useCanvasOps) {
            // Only transformed draws save here; the restore at the end balances it, and
            // untransformed draws return before reaching it.
            if (transformation != 0x0) {
                canvas.save();
            }

            // Each case sets a transform and moves the draw point so the result fills the box at
            // the original x_dest, y_dest. For the mirror case, x_dest = 10 and width = 4 scale
            // about x = 14, so a bitmap drawn from 14 to 18 lands flipped on 10 to 14.
            switch (transformation) {
                case 1: // Sprite.TRANS_MIRROR_ROT180
                    canvas.scale(1, -1, (float) x_dest, (float) (y_dest + height));
                    y_dest += height;
                    break;
                case 2: // Sprite.TRANS_MIRROR
                    canvas.scale(-1, 1, (float) (x_dest + width), (float) y_dest);
                    x_dest += width;
                    break;
                case 3: // Sprite.TRANS_ROT180
                    canvas.rotate(180, x_dest + width, y_dest + height);
                    y_dest += height;
                    x_dest += width;
                    break;
                case 4: // Sprite.TRANS_MIRROR_ROT270
                    canvas.rotate(-90, x_dest, y_dest);
                    canvas.scale(-1, 1, x_dest, y_dest);
                    break;
                case 5: // Sprite.TRANS_ROT90
                    // A clockwise 90 turn about (x_dest + height, y_dest) puts a width×height
                    // image drawn there into a height-wide, width-tall box at the original x_dest,
                    // y_dest.
                    canvas.rotate(90, x_dest + height, y_dest);
                    x_dest += height;
                    break;
                case 6: // Sprite.TRANS_ROT270
                    canvas.rotate(-90, x_dest, y_dest + width);
                    y_dest += width;
                    break;
                case 7: // Sprite.TRANS_MIRROR_ROT90
                    canvas.rotate(90, x_dest + height, y_dest + width);
                    canvas.scale(-1, 1, x_dest + height, y_dest + width);
                    y_dest += width;
                    x_dest += height;
                    break;
            }

            // A region the size of the whole bitmap is drawn directly, and x_src and y_src are not
            // applied.
            if (width == buffer.width && height == buffer.height) {
                canvas.drawBitmap(buffer.bitmap, x_dest, y_dest, null);
            } else {
                // Otherwise the clip is cut to the destination box and the bitmap shifted by the
                // source offset: x_src = 8, x_dest = 20 draws it at 12, so column 8 lands on 20.
                // The nested save stops this clip from outliving the draw.
                canvas.save(Canvas.CLIP_SAVE_FLAG);
                canvas.clipRect(x_dest, y_dest, x_dest + width, y_dest + height);
                canvas.drawBitmap(buffer.bitmap, x_dest - x_src, y_dest - y_src, null);
                canvas.restore();
            }

            if (transformation == 0x0) {
                return;
            }
        } else {
            if (transformation != 0x0) {
                canvas.save();
            }

            Paint p = preparePaint(0);
            canvas.save();
            int[] pixels = null;
            boolean mirror = false;
            // For mirrored transforms, the top-left width×height pixels are read and written back
            // with each row reversed; after the draw, the saved pixels are written back again.
            if (transformation == 0x2
                    || transformation == 0x1
                    || transformation == 0x4
                    || transformation == 0x7) {
                pixels = new int[width * height];
                buffer.bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
                if (!buffer.bitmap.isMutable()) {
                    buffer.bitmap = Bitmap.createBitmap(width,
                            height,
                            buffer.bitmap.getConfig());
                }
                int[] mirroredPixels = new int[pixels.length];
                for (int y = 0; y < height; ++y) {
                    for (int x = 0; x < width; ++x) {
                        mirroredPixels[y * width + x] = pixels[y * width + width - x - 1];
                    }
                }
                buffer.bitmap.setPixels(mirroredPixels, 0, width, 0, 0, width, height);
                mirror = true;
            }

            Rect dst;
            Rect src;
            switch (transformation) {
                case 0x0: // Sprite.TRANS_NONE:
                    src = new Rect(x_src, y_src, x_src + width, y_src + height);
                    dst = new Rect(x_dest, y_dest, x_dest + width, y_dest + height);
                    break;
                case 0x1: // Sprite.TRANS_MIRROR_ROT180: {
                    src = new Rect(0 - x_src, y_src, 0 - x_src + width, y_src + height);
                    dst = new Rect(x_dest - width, y_dest + height, x_dest + width - width, y_dest + height + height);
                    canvas.rotate(180, x_dest, y_dest + height);
                    break;
                case 0x2: // Sprite.TRANS_MIRROR: {
                    src = new Rect(0 - x_src, y_src, 0 - x_src + width, y_src + height);
                    dst = new Rect(x_dest, y_dest, x_dest + width, y_dest + height);
                    break;
                case 0x3: // Sprite.TRANS_ROT180: {
                    src = new Rect(x_src, y_src, x_src + width, y_src + height);
                    dst = new Rect(x_dest - width, y_dest + height, x_dest, y_dest + height + height);
                    canvas.rotate(180, x_dest, y_dest + height);
                    break;
                case 0x4: // Sprite.TRANS_MIRROR_ROT270:
                    src = new Rect(0 - x_src, y_src, 0 - x_src + width, y_src + height);
                    dst = new Rect(x_dest - width, y_dest, x_dest + width - width, y_dest + height);
                    canvas.rotate(-90, x_dest, y_dest);
                    break;
                case 0x5: // Sprite.TRANS_ROT90:
                    src = new Rect(x_src, y_src, x_src + width, y_src + height);
                    dst = new Rect(x_dest - height, y_dest, x_dest + width - height, y_dest + height);
                    canvas.rotate(90, x_dest, y_dest + height);
                    break;
                case 0x6: // Sprite.TRANS_ROT270:
                    src = new Rect(x_src, y_src, x_src + width, y_src + height);
                    dst = new Rect(x_dest - width, y_dest, x_dest + width - width, y_dest + height);
                    canvas.rotate(-90, x_dest, y_dest);
                    break;
                case 0x7: // Sprite.TRANS_MIRROR_ROT90:
                    src = new Rect(0 - x_src, y_src, 0 - x_src + width, y_src + height);
                    dst = new Rect(x_dest - height, y_dest, x_dest + width - height, y_dest + height);
                    canvas.rotate(90, x_dest, y_dest + height);
                    break;
                default:
                    src = new Rect(x_src, y_src, x_src + width, y_src + height);
                    dst = new Rect(x_dest, y_dest, x_dest + width, y_dest + height);
                    break;
            }

            canvas.drawBitmap(buffer.bitmap, src, dst, p);
            if (mirror) {
                buffer.bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            }
        }
        // Undoes the rotation or scaling saved for a transformed draw.
        canvas.restore();
    }

    public final void drawRGB(int[] data, int offset, int x, int y, int width, int height, boolean processAlpha) {
        Paint p = preparePaint(0);
        // The value named offset is passed as the row stride, with reading starting at index 0;
        // Android rejects a stride whose magnitude is below width, so such calls are only logged.
        if (Math.abs(offset) < width) {
            System.err.println("DRAWRGB ERROR: " + 0 + " " + offset + " " + x + " " + y + " " + width + " " + height + " " + processAlpha);
        } else {
            canvas.drawBitmap(data, 0, offset, x, y, width, height, processAlpha, p);
        }
    }

    public final int getHeight() {
        return clipHeight;
    }

    public final void drawRect(int x, int y, int width, int height) {
        // OR-ing the sizes gives a negative result when either one is negative.
        if ((width | height) < 0) {
            return;
        }

        // Both sizes zero paints one pixel; a single zero size falls back to a line.
        if ((width | height) == 0) {
            fillRect(x, y, 1, 1);
        } else if (width == 0) {
            drawLine(x, y, x, y + height);
        } else if (height == 0) {
            drawLine(x, y, x + width, y);
        } else {
            canvas.drawRect(x + 0.5f, y + 0.5f, x + width + 0.5f, y + height + 0.5f, preparePaint(1));
        }
    }

    public final void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        Paint p = preparePaint(0);
        RectF rF = new RectF(x, y, x + width, y + height);
        canvas.drawArc(rF, 360 - startAngle, -arcAngle, true, p);
    }

    public final int getWidth() {
        return clipWidth;
    }

    public final void fillRect(int x, int y, int width, int height) {
        // Fills skip the half-pixel offset, so exactly width×height pixels from x, y are covered.
        canvas.drawRect(x, y, x + width, y + height, preparePaint(0));
    }

    public final void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        Path p = path;
        // The shared path is reset before reuse; filling closes the third edge, and mode 2 draws
        // it without anti-aliasing.
        p.reset();
        p.moveTo(x1, y1);
        p.lineTo(x2, y2);
        p.lineTo(x3, y3);
        canvas.drawPath(p, preparePaint(2));
    }

    public final int getClipX() {
        return clipX;
    }

    public final void drawRoundRect(int x, int y, int width, int height) {
        RectF r = rectBuffer;
        // The corner radius is fixed at 2.5 on both axes.
        r.set(x + 0.5f, y + 0.5f, x + width + 0.5f, y + height + 0.5f);
        canvas.drawRoundRect(r, 2.5f, 2.5f, preparePaint(1));
    }

    public final int getClipY() {
        return clipY;
    }

    public final void fillRoundRect(int x, int y, int width, int height) {
        RectF r = rectBuffer;
        r.set(x + 0.5f, y + 0.5f, x + width + 0.5f, y + height + 0.5f);
        canvas.drawRoundRect(r, 2.5f, 2.5f, preparePaint(0));
    }

    public final void setClip(int x, int y, int width, int height) {
        try {
            // A negative origin is pulled to 0 and the size shrunk: x = -5, width = 20 gives x =
            // 0, width = 15.
            if (x < 0) {
                width += x;
                x = 0;
            }
            if (y < 0) {
                height += y;
                y = 0;
            }
            clipX = x;
            clipY = y;
            // A clip past the canvas edge is cut to it: x = 100, width = 50 on a 120-wide canvas
            // gives width 20.
            clipWidth = x + width >= canvasWidth ? canvasWidth - x : width;
            clipHeight = y + height >= canvasHeight ? canvasHeight - y : height;

            try {
                // clipRect only narrows, so the previous setClip save is restored first to let the
                // new clip grow; this also drops any later saves still open. The -1 start skips
                // this step on the first call.
                if (clipSaveCount > 0)
                    canvas.restoreToCount(clipSaveCount);
            } catch (Exception e) {
                Log.e("SetClip ERROR", "SetClip() canvas.restore Exception!!!");
            }
            clipSaveCount = canvas.save();

            canvas.clipRect(clipX, clipY, clipX + clipWidth, clipY + clipHeight);

        } catch (Exception e) {
            Log.e("SetClip ERROR", e.getMessage());
        }
    }

    public final void clipRect(int x, int y, int width, int height) {
        // A negative size becomes an empty clip.
        if ((width | height) < 0) {
            width = 0;
            height = 0;
        }
        canvas.clipRect(x, y, x + width, y + height);

        // The result is read back after the intersection, so the fields match the canvas clip.
        clipX = canvas.getClipBounds().left;
        clipY = canvas.getClipBounds().top;
        clipWidth = canvas.getClipBounds().right - clipX;
        clipHeight = canvas.getClipBounds().bottom - clipY;

    }

}
