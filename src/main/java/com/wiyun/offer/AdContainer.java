/*
 * Draws one offer as a banner strip: a gradient background, an optional icon, the offer name and
 * points in the top half, and a description in the lower area that cross-fades through
 * word-wrapped lines. Touch and key input drive the pressed state. A release while pressed adds a
 * full-size overlay with an action button to the hosting Activity, pauses the parent banner's
 * refresh timer, and schedules a hide after 5 s. hideOverlay removes the overlay and resumes the
 * timer. For type 2 offers, startIconAnimation begins a grow/shrink phase and then a spinner
 * phase, which onDraw advances by invalidating itself. onMeasure sets the shared static iconSize
 * and the paint's text size, which onDraw then uses for layout.
 */
package com.wiyun.offer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.FrameLayout;

import com.wiyun.offer.model.Offer;

import java.io.ByteArrayInputStream;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

final class AdContainer extends View {

    /**
     * Specifies how many pixels large to draw the icon. Note that this value is recomputed from
     * the height of the view in onMeasure.
     */
    static int iconSize = 40;

    // Icon animation state.
    boolean animating;
    /**
     * SystemClock uptime when the icon animation started; onDraw ends the animation once 4200 ms
     * have passed, whatever phase it is in.
     */
    long animStartTime;
    /**
     * Animation for the current phase, swapped by onDraw when a phase finishes.
     */
    Animation animation;
    /**
     * 0 while the offer icon grows and shrinks, 1 while the spinner bitmap rotates.
     */
    int animStep;

    /**
     * One Typeface shared by every instance and set on each paint in the constructor.
     */
    private static final Typeface typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
    final Offer offer;
    /**
     * Non-null only between showOverlay and hideOverlay; hideOverlay uses it to find the parent
     * the overlay must be removed from.
     */
    OverlayView overlay;
    /**
     * Must be set through setBanner before any overlay is shown or hidden, since both paths call
     * banner.updateRefreshTimer.
     */
    OfferBanner banner;

    // The background color
    private int backgroundColor = 0xFF000000;

    // The color of the text
    private int pointsColor = 0xFFFFFFFF;
    /**
     * Reused on every animated frame to receive the animation's current matrix.
     */
    private Transformation transformation = new Transformation();
    /**
     * Runs the overlay hide task on the Timer's own thread, not the UI thread.
     */
    Timer timer = new Timer();
    /**
     * Keeps a second tap from stacking another overlay on top of the first.
     */
    boolean overlayShown;
    private TimerTask hideTask;
    /**
     * Wall-clock time at which the current description line began its hold period.
     */
    private long lineStartTime;
    /**
     * Index into lines of the line shown at rest; it wraps back to 0 after the last line.
     */
    private int lineIndex;
    /**
     * Built on the first draw that has a description and reused afterwards, so the wrap width is
     * that of the first draw.
     */
    private String[] lines;
    /**
     * Decoded lazily when the spin phase first starts, and recycled on detach.
     */
    private Bitmap spinnerBitmap;
    /**
     * True only during the 1-second cross-fade between two description lines.
     */
    private boolean lineScrolling;
    private long scrollStartTime;
    /**
     * Shared by the name, points and description text; onMeasure may replace the text size set in
     * the constructor.
     */
    private Paint paint;

    /**
     * A null offer leaves the view unfocusable and unclickable; onDraw then draws nothing and
     * showOverlay returns at once.
     */
    public AdContainer(Context context, final Offer offer) {
        super(context);
        this.offer = offer;

        if (offer != null) {
            setFocusable(true);
            setClickable(true);
        }

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTypeface(typeface);
        paint.setTextSize(14);
        paint.setFakeBoldText(true);
    }

    /**
     * With fromStart true, only trailing characters <= ' ' are cut, so leading indentation after a
     * hard line break is kept. If the scan stops at index 0 or below, s is returned unchanged.
     * Example: "ab  " scans down to index 1 and gives "ab". With fromStart false, both ends are
     * trimmed, which suits lines that begin after a soft wrap.
     */
    private static String trimText(String s, boolean fromStart) {
        String line;
        int ix;
        if (fromStart) {
            ix = s.length() - 1;
            while (ix >= 0 && s.charAt(ix) <= ' ') {
                ix--;
            }
            if (ix <= 0) {
                line = s;
            } else {
                line = s.substring(0, ix + 1);
            }
        } else {
            line = s.trim();
        }
        return line;
    }

    /**
     * Fills the rect with the solid colour, then paints a second pass whose gradient fades from
     * translucent white at the top to transparent. The gradient's end y is container.height() and
     * not container.bottom, so the two match only for a rect that starts at 0.
     */
    private static void drawBackground(Canvas canvas, Rect container, int color) {
        Paint paint = new Paint();
        paint.setColor(color);
        paint.setAntiAlias(true);
        canvas.drawRect(container, paint);

        Shader shader = new LinearGradient(container.left, container.top, container.left,
                        container.height(), 0x66FFFFFF, 0x0, Shader.TileMode.MIRROR);
        paint.setShader(shader);
        canvas.drawRect(container, paint);
        paint.setShader(null);
    }

    /**
     * Scales the whole bitmap into the target rect, with filtering to smooth the resize.
     */
    private static void drawIcon(Canvas canvas, Rect container, Bitmap iconBitmap) {
        Paint p = new Paint();
        p.setFilterBitmap(true);

        Rect src = new Rect(0, 0, iconBitmap.getWidth(), iconBitmap.getHeight());
        canvas.drawBitmap(iconBitmap, src, container, p);
    }

    protected final Offer getOffer() {
        return offer;
    }

    /**
     * Converts density-independent units to pixels with the display metrics; for example, 120 dp
     * becomes 240 px at density 2.
     */
    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * Shows the overlay only once per show/hide cycle. A call made while the overlay is already up
     * only cancels the pending hide task, because the block that schedules a new one is skipped.
     */
    private void showOverlay() {
        if (offer == null) {
            return;
        }

        if (isPressed()) {
            // Remove press state as soon as we start our banner overlay.
            setPressed(false);
        }

        if (hideTask != null) {
            hideTask.cancel();
            // purge drops cancelled tasks from the Timer queue so they do not pile up across
            // repeated taps.
            timer.purge();
        }

        if (!overlayShown) {
            overlayShown = true;

            // Passes false here; hideOverlay passes true when the overlay goes away.
            banner.updateRefreshTimer(false);

            // The view's context must be an Activity, or this cast throws and no overlay is added.
            Activity activity = (Activity) getContext();
            overlay = new OverlayView(activity);

            final int width = getWidth();
            final int height = getHeight();

            FrameLayout layout = new FrameLayout(activity);
            layout.setBackgroundDrawable(ResourceStrings.getDialogBackground());

            // The inner frame takes this view's current pixel size, so the overlay matches the
            // banner's footprint.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
            params.gravity = Gravity.FILL;
            overlay.addView(layout, params);

            Button button = new Button(activity);
            // The button background is decoded again from embedded bytes on every show.
            button.setBackgroundDrawable(Drawable.createFromStream(new ByteArrayInputStream(Resources2.buttonBackground), null));
            button.setText(ResourceStrings.getLocalizedString("earn_immediately"));

            params = new FrameLayout.LayoutParams(dpToPx(120), dpToPx(35));
            params.gravity = Gravity.RIGHT;
            params.setMargins(10, 12, 12, 10);
            layout.addView(button, params);
            button.setOnClickListener(new OfferClickListener(this));

            overlay.setFocusable(true);
            overlay.setFocusableInTouchMode(true);
            overlay.setOnClickListener(new OfferViewClickListener(this));
            // Focus moves to the overlay so that D-pad and Enter keys reach its click listener.
            overlay.requestFocus();

            params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.FILL_VERTICAL;
            // addContentView places the overlay above the activity's existing content.
            activity.addContentView(overlay, params);

            // UiTimerTask fires after 5000 ms, giving the overlay a five-second lifetime unless it
            // is dismissed earlier.
            hideTask = new UiTimerTask(this);
            timer.schedule(hideTask, 5000);
        }
    }

    /**
     * Starts only for type 2 offers that have an icon; container.offer must be non-null. Clicks
     * are disabled until onDraw ends the animation. The set scales from 1.0 to 1.2 over 200 ms,
     * decelerating, then from 1.2 to 0 over 400 ms starting at 200 ms, accelerating. The pivot is
     * iconSize/2 in both axes. START_ON_FIRST_FRAME defers the clock until onDraw first asks for a
     * transformation.
     */
    static void startIconAnimation(AdContainer container) {
        if (container.offer.type == 2 && container.offer.icon != null) {
            container.animating = true;
            container.setClickable(false);
            container.animStep = 0;

            // Grow the icon a little, then shrink it away.
            AnimationSet set = new AnimationSet(container.getContext(), null);
            ScaleAnimation grow = new ScaleAnimation(1.0f, 1.2f, 1.0f, 1.2f, iconSize / 2, iconSize / 2);
            grow.setDuration(200L);
            grow.setInterpolator(new DecelerateInterpolator());
            set.addAnimation(grow);
            ScaleAnimation shrink = new ScaleAnimation(1.2f, 0.0f, 1.2f, 0.0f, iconSize / 2, iconSize / 2);
            shrink.setDuration(400L);
            shrink.setInterpolator(new AccelerateInterpolator());
            shrink.setStartOffset(200L);
            set.addAnimation(shrink);
            set.setStartTime(Animation.START_ON_FIRST_FRAME);

            container.animation = set;
            container.animStartTime = SystemClock.uptimeMillis();
            container.invalidate();
        }
    }

    /**
     * Static, so the timer task can call it with the container. It resets overlay state so
     * showOverlay can run again, and it resumes the banner's refresh timer even when no overlay
     * was present.
     */
    static void hideOverlay(AdContainer container) {
        if (container.overlay != null) {
            ((ViewGroup) container.overlay.getParent()).removeView(container.overlay);
            container.overlay = null;
            container.overlayShown = false;
        }

        container.timer.purge();
        container.banner.updateRefreshTimer(true);
    }

    private static String[] buildLineArray(Paint paint, String text, float width) {
        // The width of this single glyph is reserved from every line's budget.
        final String ellipsis = "0";
        String[] output;
        if (text != null) {
            char[] chars = text.toCharArray();
            LinkedList<String> splitLines = new LinkedList<String>();
            // Later measurements are compared against this reduced width.
            width -= paint.measureText(ellipsis);
            int line = 0;
            int hyphen = 0;
            int last = 0;
            boolean fromStart = true;
            for (int i = 0; i < chars.length; i++) {
                // A '-' or '/' allows a break just after it.
                boolean hyphenated = (chars[i] == '-' || chars[i] == '/');
                boolean newline = (chars[i] == ' ');
                boolean unixBreak = (chars[i] == '\n');
                boolean windowsBreak = (chars[i] == '\r');
                boolean break_ = (unixBreak || windowsBreak);
                // Measures from the current line start up to, but not including, character i.
                float measured = paint.measureText(chars, line, i - line);
                if (break_ || measured > width) {
                    // The break point is the hard break itself, else the last recorded soft-break
                    // position if it lies after the line start, else the character before i.
                    // Example: "ab cd" with room for 3 characters overflows at i=4 with hyphen=2,
                    // so "ab" is emitted and the next line starts at 2.
                    int j = break_ ? i : (hyphen > line) ? hyphen : i - 1;
                    splitLines.add(trimText(text.substring(line, j), fromStart));
                    if (break_) {
                        line = j + 1;
                        // A '\n' adds an extra empty entry, so "a\nb" yields ["a", "", "b"]; a
                        // '\r' does not.
                        if (unixBreak) {
                            splitLines.add("");
                        }
                        // A line after a hard break keeps its leading spaces, because only
                        // trailing whitespace is trimmed.
                        fromStart = true;
                    } else {
                        // After a soft wrap the next line starts at the break point, so it begins
                        // with the separating space, which the full trim then removes.
                        line = j;
                        fromStart = false;
                    }
                }
                if (hyphenated) {
                    // Points one past the hyphen or slash, so the hyphen stays at the end of the
                    // earlier line.
                    hyphen = i + 1;
                }
                if (newline) {
                    // For a space, last still holds the index of the previous non-space character,
                    // so the soft break falls just after the preceding word.
                    hyphen = last + 1;
                }
                if (!newline) {
                    last = i;
                }
            }
            // Whatever remains after the final break becomes the last line; a null text yields a
            // null array.
            splitLines.add(trimText(text.substring(line), fromStart));
            output = new String[splitLines.size()];
            splitLines.toArray(output);
        } else {
            output = null;
        }
        return output;
    }

    /**
     * Draws a single line statically. For several lines it holds one line for at least 5 s
     * (checked on redraws posted every 3 s, so usually about 6 s), then cross-fades to the next
     * over 1 s, wrapping to the first line after the last. Returns without drawing when the offer
     * has no description.
     */
    private void drawScrollingText(Canvas canvas, Rect container, int color) {
        final String t = offer.getDescription();
        if (t == null) {
            return;
        }

        paint.setColor(color);

        // Build the list of lines we will allow scrolling through.
        if (lines == null) {
            // Wraps the text to this container's width the first time the text is drawn.
            lines = buildLineArray(paint, t, container.width());
            lineIndex = 0;
            lineStartTime = System.currentTimeMillis();
        }

        Paint.FontMetrics fm = paint.getFontMetrics();
        final float lineHeight = (fm.descent - fm.ascent);
        if (lines.length < 2) {
            // The baseline is derived from container.height(), not container.top. For the
            // lower-half rect onDraw builds, these are equal or differ by one pixel, so the text
            // hangs just under that rect's top.
            float y = container.height() - (int) paint.ascent();
            for (String s : lines) {
                canvas.drawText(s, container.left, y, paint);
                y += lineHeight;
            }
        } else {
            final long time = System.currentTimeMillis();
            // Enters the fade once the hold has lasted more than 5 s; scrollStartTime anchors the
            // fade's 1 s clock.
            if (!lineScrolling && time > (lineStartTime + 5 * 1000)) {
                lineStartTime = time;
                lineScrolling = true;
                scrollStartTime = time;
            }

            if (!lineScrolling) {
                // Draw the first line at max opacity and prepare for our next invalidate.
                paint.setAlpha(255);
                // min(1, ...) limits the output to one line, since lineIndex is always below
                // lines.length.
                final int drawCount = Math.min(1, lines.length - lineIndex);
                float y = container.height() - (int) paint.ascent();
                for (int i = 0; i < drawCount; i++) {
                    canvas.drawText(lines[lineIndex + i], container.left, y, paint);
                    y += lineHeight;
                }

                // Wakes up again in 3 s to re-check whether the hold period is over.
                postInvalidateDelayed(3000L);
            } else {
                // Determine the percentage of our scroll.
                final long scrollTime = 1 * 1000;
                final long timeSpent = time - scrollStartTime;
                // Falls from 1 to 0 over 1000 ms and is clamped at 0; for example, 250 ms into the
                // fade gives 0.75, so alpha is 191.
                float scrollPercentage = Math.max(0.0f, 1.0f - timeSpent / (float) scrollTime);

                // First draw the disappearing line(s).
                paint.setAlpha((int) (255 * scrollPercentage));
                final int drawCount = Math.min(1, lines.length - lineIndex);
                // With drawCount 1, the outgoing line lands on the same baseline it had at rest,
                // and only its alpha changes.
                float y = container.height() + lineHeight * drawCount;
                canvas.drawText(lines[lineIndex], container.left,
                                y - (drawCount * lineHeight) - fm.ascent, paint);
                if (drawCount > 1) {
                    canvas.drawText(lines[lineIndex + 1], container.left, y - fm.descent, paint);
                }

                // Next draw the appearing line(s).
                final int nextLineIndex = (lines.length - lineIndex) > 0 ?
                        (lineIndex + 1) % lines.length : 0;
                // The incoming index is (lineIndex + 1) % length; with 3 lines, index 2 is
                // followed by 0.
                final int nextLinesCount = Math.min(1, lines.length - nextLineIndex);
                y = container.height();
                // The incoming line takes the complementary alpha (64 when the outgoing line is
                // 191), so the two always sum to 255.
                paint.setAlpha(255 - paint.getAlpha());
                canvas.drawText(lines[nextLineIndex], container.left,
                                y - (container.height() - y) - fm.ascent, paint);
                if (nextLinesCount > 1) {
                    canvas.drawText(lines[nextLineIndex + 1], container.left,
                                    y + lineHeight - (container.height() - y) - fm.ascent, paint);
                }

                // At zero the fade is done: the next line becomes current and a new hold period
                // starts from now.
                if (scrollPercentage == 0.0f) {
                    lineScrolling = false;
                    postInvalidateDelayed(3000L);
                    lineIndex = nextLineIndex;
                    lineStartTime = time;
                } else {
                    // Redraws every 50 ms during the fade, about 20 frames per second.
                    postInvalidateDelayed(50L);
                }
            }
        }
    }

    /**
     * Despite its name, this colour is used for the description and name when the banner is not
     * pressed; the points are always drawn in yellow.
     */
    public final void setPointsColor(int pointsColor) {
        this.pointsColor = pointsColor;
        postInvalidate();
    }

    public final void setBanner(OfferBanner banner) {
        this.banner = banner;
    }

    /**
     * Consumes down, move and up events itself and passes any other action to the superclass.
     * While the pointer moves, pressed tracks whether it lies within the bounds from getLeft to
     * getBottom. On up, the overlay opens only if the view is still pressed.
     */
    @Override
    public final boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // We eat all events.
                setPressed(true);
                return true;

            case MotionEvent.ACTION_MOVE:
                float x = event.getX();
                float y = event.getY();
                float left = getLeft();
                float top = getTop();
                float right = getRight();
                float bottom = getBottom();

                if (x < left || x > right || y < top || y > bottom) {
                    setPressed(false);
                } else {
                    setPressed(true);
                }

                return true;

            case MotionEvent.ACTION_UP:
                if (isPressed()) {
                    showOverlay();
                }

                setPressed(false);
                return true;
        }

        return super.dispatchTouchEvent(event);
    }

    /**
     * Stops the animation and frees the spinner bitmap; onDraw decodes it again if a later
     * animation reaches the spin phase.
     */
    @Override
    protected final void onDetachedFromWindow() {
        animating = false;

        if (spinnerBitmap != null && !spinnerBitmap.isRecycled()) {
            spinnerBitmap.recycle();
        }

        spinnerBitmap = null;

        super.onDetachedFromWindow();
    }

    /**
     * Computes the layout rects on every draw: the icon area, the description rect (tmpRect3), the
     * name rect (tmpRect4) and the right-aligned points rect. It then paints background, text,
     * focus ring and icon, in that order. Any Exception is logged rather than thrown, which ends
     * that frame's drawing.
     */
    @Override
    protected final void onDraw(Canvas canvas) {
    	try {
    		super.onDraw(canvas);

            if (offer != null) {
                Rect tmpRect1 = new Rect(0, 0, this.getWidth(), this.getHeight());

                Bitmap bitmap = offer.icon;
                final int containerHeight = tmpRect1.height();
                // A view with no height has nowhere to draw, and the percentage test below would
                // divide by zero.
                if (containerHeight <= 0) {
                    return;
                }
                
                Rect tmpRect2 = null;
                Rect tmpRect3 = null;
                Rect tmpRect4 = null;
                Rect pointsRect = null;

                if (bitmap != null) {
                	int pad = 0;
                	
                    final int bWidth = bitmap.getWidth();
                    final int bHeight = bitmap.getHeight();
                    
                    // For a square bitmap, the native size is used only if it is no larger than
                    // the static iconSize and at least 67% of the view height; otherwise iconSize
                    // is used. Example: height 50 with iconSize 40 keeps a 36 px bitmap (72%), but
                    // scales a 30 px bitmap (60%) up to 40.
                    if (bWidth == bHeight) {
                        int iconSize = bWidth > AdContainer.iconSize || (bWidth * 100 / containerHeight) < 67 ?
                                AdContainer.iconSize : bWidth;

                        // The same pad centres the icon vertically and sets its left margin; for
                        // height 50 and icon 40, pad is 5 and the icon occupies (5,5)-(45,45).
                        pad = (containerHeight - iconSize) / 2;
                        tmpRect2 = new Rect(tmpRect1.left + pad,
                        				tmpRect1.top + pad,
                        				tmpRect1.left + pad + iconSize,
                        				tmpRect1.top + pad + iconSize);
                        
                        // The description uses the lower half, to the right of the icon.
                        tmpRect3 = new Rect(tmpRect2.right + pad,
										tmpRect1.bottom / 2,
										tmpRect1.right,
										tmpRect1.bottom);
                        
                        // The name uses the top half. Its right edge is measured from the static
                        // iconSize plus the name's width plus 16, not from its left edge.
                        tmpRect4 = new Rect(tmpRect2.right + pad,
										tmpRect1.top,
										AdContainer.iconSize + (int)paint.measureText(offer.getName()) + 16,
										tmpRect1.bottom / 2);
                        
                        // Right aligned
                        pad = (int) paint.measureText(offer.points) + 8;
                        // The points rect is the points text width plus 8, flush with the right
                        // edge in the top half.
                        pointsRect = new Rect(tmpRect1.right - pad,
										tmpRect1.top,
										tmpRect1.right,
										tmpRect1.bottom / 2);
                        
                    } else {
                        // For a non-square bitmap, the longer side is checked against the same
                        // rules, and the other side is scaled to keep the aspect ratio. Example:
                        // an 80x40 bitmap at height 50 and iconSize 40 becomes 40x20, offset 5
                        // from the left and 15 from the top.
                        boolean byWidth = bWidth > bHeight;
                        int iconSize = (byWidth ? bWidth : bHeight) > AdContainer.iconSize ||
                                          ((byWidth ? bWidth : bHeight) * 100 / containerHeight) < 67 ?
                                AdContainer.iconSize : byWidth ? bWidth : bHeight;

                        int w = byWidth ? iconSize : (iconSize * bWidth / bHeight);
                        int h = !byWidth ? iconSize : (iconSize * bHeight / bWidth);
                        int left = (containerHeight - w) / 2;
                        int top = (containerHeight - h) / 2;
                        tmpRect2 = new Rect(tmpRect1.left + left,
                        				tmpRect1.top + top,
                        				tmpRect1.left + left + w,
                        				tmpRect1.top + top + h);

                        tmpRect3 = new Rect(tmpRect2.right + left,
                        				tmpRect1.bottom / 2,
                        				tmpRect1.right,
                        				tmpRect1.bottom);
                        tmpRect4 = new Rect(tmpRect2.right + left,
										tmpRect1.top,
										AdContainer.iconSize + (int)paint.measureText(offer.getName()) + 16,
										tmpRect1.bottom / 2);
                        
                        // Right aligned
                        int right = 32;
                        // Non-square icons leave an extra 32 px to the right of the points.
                        pad = (int) paint.measureText(offer.points) + 8 + right;
                        pointsRect = new Rect(tmpRect1.right - pad,
										tmpRect1.top,
										tmpRect1.right,
										tmpRect1.bottom / 2);
                    }

                } else {
                    // Without an icon, the description takes the full height with an 8 px inset on
                    // each side.
                    tmpRect3 = new Rect(tmpRect1.left + 8,
                    				tmpRect1.top,
                    				tmpRect1.right - 8,
                    				tmpRect1.bottom);
                }
                
                // While pressed, the banner shows an orange background with black description text
                // and skips the name, points and focus ring.
                if (isPressed()) {
                    drawBackground(canvas, tmpRect1, 0xFFFFB400);
                    drawScrollingText(canvas, tmpRect3, 0xFF000000);
                } else {
                    drawBackground(canvas, tmpRect1, backgroundColor);
                    drawScrollingText(canvas, tmpRect3, pointsColor);

                    // Draw the offer name at the top left.
                    final int color = pointsColor;
                    Paint.FontMetrics fm = paint.getFontMetrics();
                    if (tmpRect4 != null) {
                        // Centres the text height in the name rect, and adds -ascent to turn the
                        // top of the text into a baseline. Example: rect height 25, text height 17
                        // and ascent -13 give a baseline of 17. This works as an absolute y only
                        // because the rect starts at 0.
                        int pad = (tmpRect4.height() - (int) Math.ceil(fm.descent - fm.ascent)) / 2 - (int) fm.ascent;

                        paint.setColor(color);
                        canvas.drawText(offer.getName(), tmpRect4.left, pad, paint);
                    }

                    // Hide points by request.
                    if (pointsRect != null && !((OfferBanner) this.getParent()).isHidePoints()) {
                        // The parent must be an OfferBanner. Any other parent makes the cast
                        // throw, and the catch below then ends the frame.
                        fm = paint.getFontMetrics();
                        float lineHeight = fm.descent - fm.ascent;

                        paint.setColor(0xFFFFFF00);
                        canvas.drawText(offer.points, pointsRect.left, lineHeight, paint);
                    }

                    // Draw the focus ring if we have focus.
                    if (hasFocus()) {
                        tmpRect1.top++;

                        Paint p = new Paint();
                        p.setAntiAlias(true);
                        p.setColor(0xFFEE7F27);
                        p.setStyle(Paint.Style.STROKE);
                        p.setStrokeWidth(2.0f);
                        p.setPathEffect(new CornerPathEffect(3.0f));

                        Path path = new Path();
                        RectF rect = new RectF(tmpRect1);
                        path.addRoundRect(rect, 3.0f, 3.0f, Path.Direction.CW);
                        canvas.drawPath(path, p);

                        tmpRect1.top--;
                    }
                }

                boolean hasMore = false;
                if (bitmap != null) {
                    // 4200 ms covers the 600 ms grow/shrink plus the 3600 ms spin, so the
                    // animation cannot run past its planned length.
                    if (animating && SystemClock.uptimeMillis() - animStartTime > 4200L) {
                        animation = null;
                        animating = false;

                        setClickable(true);
                    }

                    if (animating) {
                        if (!animation.isInitialized()) {
                            // Initialized once per Animation, with the icon size as the object
                            // size and iconSize by the view height as the parent size.
                            animation.initialize(iconSize, iconSize, iconSize, containerHeight);
                        }

                        final long time = SystemClock.uptimeMillis();
                        // Returns false once the current phase has finished; on that frame the
                        // icon is not drawn.
                        hasMore = animation.getTransformation(time, transformation);
                        if (hasMore) {
                            // Multiplies the animation matrix onto the canvas's current matrix, so
                            // the scaling or rotation happens in view coordinates; restore undoes
                            // it for later draws.
                            Matrix matrix = canvas.getMatrix();
                            canvas.save();
                            matrix.preConcat(transformation.getMatrix());
                            canvas.setMatrix(matrix);

                            // Phase 0 draws the offer icon and phase 1 draws the spinner, in the
                            // same rect.
                            drawIcon(canvas, tmpRect2, animStep == 0 ? bitmap : spinnerBitmap);

                            canvas.restore();
                        }
                    } else {
                        drawIcon(canvas, tmpRect2, bitmap);
                    }
                }

                // Runs when a phase has just ended. Phase 0 moves to the spinner when it can be
                // decoded, and otherwise finishes. Phase 1 finishes and re-enables clicks.
                if (bitmap != null && animating) {
                    if (!hasMore) {
                        switch (animStep) {
                            case 0:
                                if (spinnerBitmap == null) {
									try {
										spinnerBitmap = BitmapDecoder.decode(Resources2.spinnerImage, Resources2.spinnerImage.length);
									} catch (OutOfMemoryError oom) {
										// Without the spinner image the animation just ends below.
									}
								}

                                if (spinnerBitmap != null) {
                                    // Three full turns over 3600 ms, pivoting at half the view
                                    // height on both axes, which is the centre of the square area
                                    // holding the icon.
                                    RotateAnimation r = new RotateAnimation(0.0f, 360.0f * 3.0f, AdContainer.this.getHeight() / 2, AdContainer.this.getHeight() / 2);
                                    r.setDuration(3600L);
                                    r.setInterpolator(new StepInterpolator());
                                    r.setRepeatMode(Animation.INFINITE);
                                    r.setStartTime(Animation.START_ON_FIRST_FRAME);

                                    animation = r;
                                    ++animStep;
                                } else {
                                    animation = null;
                                    animating = false;

                                    setClickable(true);
                                }
                                break;

                            case 1:
                                animation = null;
                                animating = false;

                                setClickable(true);
                                break;
                        }
                    }

                    // Keeps requesting frames for as long as an animation runs.
                    invalidate();
                }
                
            }

        } catch (Exception e) {
            Log.e("WiYun", "Exception raised during onDraw.", e);
        }
    }

    /**
     * Enter and D-pad centre show the pressed look while held; the overlay itself opens on key up.
     */
    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            setPressed(true);
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final boolean onKeyUp(int keyCode, KeyEvent event) {
        // The pressed state is cleared for every key before the overlay is considered.
        setPressed(false);

        if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            showOverlay();
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * Type 2 offers always get a 50 dp height, as do the AT_MOST and UNSPECIFIED modes; only an
     * EXACTLY height for other offers is kept. Width is taken as given, or 0 when the height is 0.
     */
    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int mode = MeasureSpec.getMode(heightMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        switch (mode) {
            case MeasureSpec.AT_MOST:
                // If the layout was done in 'wrap_content' mode, we need to pick some suggested
                // default height, which is what we'll do here.
                height = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        50,
                        getContext().getResources().getDisplayMetrics());
                break;

            case MeasureSpec.EXACTLY:
                // Type 2 offers intentionally fall through to the default case, so they also get
                // the 50 dp height.
                if (offer == null || offer.type != 2) {
                    break;
                }

            default:
                // Otherwise use the default height.
                height = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        50,
                        getContext().getResources().getDisplayMetrics());
                break;
        }

        if (offer != null && offer.type == 2) {
            // Sets the static iconSize, shared by every instance, to 80% of the height; for
            // example, 100 px gives 80.
            iconSize = (int) (height - (10.0f * height / 50.0f));

            // Half the height left after 8 px margins top and bottom is the cap for one text line;
            // 100 px gives 42.
            final int maxHeight = (int) (height - (8 * 2.0f)) / 2;
            float textSize = maxHeight;
            paint.setTextSize(textSize);
            Paint.FontMetrics fm = paint.getFontMetrics();
            while (fm.descent - fm.ascent > maxHeight) {
                // Each pass subtracts 2 and divides by the scaled density (but never by less than
                // 1); at density 2, 42 becomes 20 and then 9 until the font height fits.
                textSize = (textSize - 2) / Math.max(1.0f, getResources().getDisplayMetrics().scaledDensity);
                paint.setTextSize(textSize);
                fm = paint.getFontMetrics();
            }
        }

        int width = height != 0 ? MeasureSpec.getSize(widthMeasureSpec) : 0;
        setMeasuredDimension(width, height);

        if (Log.isLoggable("WiYun", Log.DEBUG)) {
            Log.d("WiYun", "AdContainer.onMeasure() determined the ad to be " + width + "x" + height + " pixels.");
        }
    }

    /**
     * Stores the colour for drawBackground instead of letting View set a background; the redraw is
     * posted, so it can be called from any thread.
     */
    @Override
    public final void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        postInvalidate();
    }

    /**
     * Only invalidates when the state actually changes, so repeated move events do not cause extra
     * redraws.
     */
    @Override
    public final void setPressed(boolean pressed) {
        if (isPressed() != pressed) {
            super.setPressed(pressed);
            invalidate();
        }
    }
}
