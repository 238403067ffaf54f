package javax.microedition.canvas;

import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * The font of the canvas layer: a typeface and a text size, measured on a paint of its own and
 * copied onto CanvasGraphics' paint by setPaintSetup.
 */
public final class PaintSetup {
    private static PaintSetup defaultSetup = null;

    private final Typeface typeface;
    private final float textSize;
    private final Paint measurePaint;

    private PaintSetup(Typeface typeface, float textSize) {
        this.typeface = typeface;
        this.textSize = textSize;
        measurePaint = new Paint();
        apply(measurePaint);
    }

    /**
     * The system face at medium size (16 px), made once and shared.
     */
    public static PaintSetup getDefault() {
        if (defaultSetup == null) {
            defaultSetup = new PaintSetup(Typeface.DEFAULT, 16);
        }
        return defaultSetup;
    }

    public final void apply(Paint paint) {
        paint.setTypeface(typeface);
        paint.setTextSize(textSize);
    }

    /**
     * Line height: the distance from ascent to descent.
     */
    public final int getHeight() {
        Paint.FontMetricsInt metrics = measurePaint.getFontMetricsInt();
        return metrics.descent - metrics.ascent;
    }

    public final int charWidth(char ch) {
        return (int) Math.ceil(measurePaint.measureText(String.valueOf(ch)));
    }
}
