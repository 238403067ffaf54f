/*
 * Draws and measures text with a BitmapFont glyph cache or a canvas PaintSetup, reading backslash
 * markup: \_ and \^ toggle underline and bold, \n starts a line, \@ plus a digit draws an icon,
 * and any other escaped character picks a colour pair through setPageIndex. measureText writes the
 * static textWidth and textHeight that drawMarkup reads for anchoring. paginate fills a static
 * break table, and drawPages walks it by setting lineStart and lineEnd before each drawMarkup
 * call. These statics are shared by every instance.
 */
package com.dorverel.engine;

import com.dorverel.app.SpriteCache;

public final class TextRenderer {
    private BitmapFont cache;
    private int spaceWidth;
    private int lineHeight;
    private int lineSpacing;
    private int letterSpacing;
    /**
     * Vertical bounds compared with each glyph's y; glyphs outside them are not drawn but still
     * advance the cursor.
     */
    private int clipLeft;
    private int clipRight;
    /**
     * Colour pairs per index, [2k] fill and [2k+1] outline, applied by setPageIndex; itemCount is
     * the number of pairs.
     */
    private int[] itemOffsets;
    private int itemCount;
    private javax.microedition.canvas.PaintSetup font;
    /**
     * Result of the latest measureText by any instance, read by drawMarkup and the getters.
     */
    private static int textWidth;
    private static int textHeight;
    /**
     * Shared break table filled by paginate and overwritten by its next call on any instance.
     */
    private static short[] lineBreaks;
    /**
     * Character range that drawMarkup draws and measureText measures; -1 means the start or end of
     * the string. drawPages sets them and puts them back to -1 when done.
     */
    private static int lineStart = -1;
    private static int lineEnd = -1;
    /**
     * When non-negative, caps the end of the drawn range.
     */
    private static int clipLength = -1;
    private static boolean markupDisabled = false;
    private int pageIndex;
    private int offsetX;
    private Sprite icons = null;
    /**
     * Colour index saved before drawing so markup colour changes can be undone afterwards.
     */
    private static int savedIndex;
    /**
     * Colour pairs used by drawChar: [2k] main colour and [2k+1] shadow colour, where a negative
     * shadow means none.
     */
    private int[] indexTable = null;
    private boolean useCache = false;
    private boolean underlined = false;
    private boolean bold = false;

    /**
     * Loads the bitmap font, sets a 6-pixel space and makes line spacing a quarter of the font
     * height, e.g. 16 gives 4. colors is kept by reference, so later changes to it alter the
     * palette; 6 ints give 3 colour indices. resetStatics then replaces the glyph cache that every
     * instance shares.
     */
    public TextRenderer(String fontPath, int[] colors) {
        this.useCache = true;
        this.cache = new BitmapFont(fontPath);
        if (this.useCache) {
            this.spaceWidth = 6;
            this.cache.spaceWidth = this.spaceWidth;
        } else {
            this.spaceWidth = 6;
        }
        if (this.useCache) {
            this.lineHeight = this.cache.getHeight();
        } else {
            this.lineHeight = 19;
        }
        this.lineSpacing = this.lineHeight >> 2;
        this.letterSpacing = 1;
        this.clipLeft = 0;
        this.clipRight = GameEngine.getScreenHeight();
        if (this.useCache) {
            this.itemOffsets = colors;
            this.itemCount = this.itemOffsets.length >> 1;
        }
        resetStatics();
        if (this.icons == null) {
            this.icons = SpriteCache.loadSprite(4);
        }
    }

    /**
     * Draws the shadow at (x, y-1) when its colour is non-negative, then the main glyph at (x-1,
     * y-2), so the shadow shows one pixel right of and below the glyph.
     */
    private void drawChar(javax.microedition.canvas.CanvasGraphics cg, char ch, int x, int y) {
        cg.setPaintSetup(this.font);
        int shadow = this.indexTable[1 + (this.pageIndex << 1)];
        if (shadow >= 0) {
            cg.setColor(shadow);
            cg.drawChar(ch, x, y - 1);
        }
        cg.setColor(this.indexTable[this.pageIndex << 1]);
        cg.drawChar(ch, x - 1, y - 2);
    }

    /**
     * Measures the text first so the anchor can move the origin, then draws it glyph by glyph.
     * Underline and bold toggles are written back to the fields, so they carry into the next call.
     * With saveState the colour index is put back at the end.
     */
    private void drawMarkup(javax.microedition.canvas.CanvasGraphics cg, String text, int x, int y, int anchor, boolean saveState) {
        GameEngine.beginProfileEvent("DrawString");
        if (text != null) {
            int drawX = x;
            int drawY = y + this.offsetX;
            boolean isString = text != null;
            measureText(text);
            // 43 is 1|2|8|32: bit 8 shifts left by the full width and bit 1 by half; bit 32 shifts
            // up by the full height and bit 2 by half. E.g. a width of 40 with bit 1 moves x left
            // by 20.
            if ((anchor & 43) != 0) {
                if ((anchor & 8) != 0) {
                    drawX -= textWidth;
                } else if ((anchor & 1) != 0) {
                    drawX -= textWidth >> 1;
                }
                if ((anchor & 32) != 0) {
                    drawY -= textHeight;
                } else if ((anchor & 2) != 0) {
                    drawY -= textHeight >> 1;
                }
            }
            if (saveState) {
                savedIndex = this.pageIndex;
            }
            // -1 in lineStart or lineEnd selects the whole string.
            int start = lineStart >= 0 ? lineStart : 0;
            int end = isString ? (lineEnd >= 0 ? lineEnd : text.length()) : (lineEnd >= 0 ? lineEnd : ((char[]) null).length);
            if (clipLength >= 0 && end > clipLength) {
                end = clipLength;
            }
            int cursorX = drawX;
            boolean runtimeUseCache = useCache;
            BitmapFont runtimeCache = cache;
            int spaceW = spaceWidth;
            int clipL = clipLeft;
            int clipR = clipRight;
            int lineH = lineHeight;
            int lineSpc = lineSpacing;
            int letterSpc = letterSpacing;
            boolean currentUnderline = underlined;
            boolean currentBold = bold;
            for (int i = start; i < end; i++) {
                char c;
                if (isString) {
                    c = text.charAt(i);
                } else {
                    c = ((char[]) null)[i];
                }
                // A backslash always uses up the next character; with markup disabled both are
                // skipped without drawing. A backslash must not be the last character, since the
                // next charAt would then be out of range.
                if (c == '\\') {
                    i++;
                    if (!markupDisabled) {
                        if (isString) {
                            c = text.charAt(i);
                        } else {
                            c = ((char[]) null)[i];
                        }
                        if (c == '_') {
                            currentUnderline = currentUnderline ? false : true;
                            underlined = currentUnderline;
                        } else {
                            if (c == '^') {
                                currentBold = currentBold ? false : true;
                                bold = currentBold;
                            } else {
                                if (c == 'n') {
                                    drawY += lineSpc + lineH;
                                    cursorX = drawX;
                                } else {
                                    int iconFrame;
                                    if (c == '@') {
                                        i++;
                                        char nextChar = text.charAt(i);
                                        // Digits 0 to 6 select icon frames 173 to 179. The icon is
                                        // centred in the next frame-width span at drawY + 8 and
                                        // the cursor moves past it; any other character after @
                                        // draws nothing.
                                        switch (nextChar) {
                                            case '0':
                                                iconFrame = 173;
                                                break;
                                            case '1':
                                                iconFrame = 174;
                                                break;
                                            case '2':
                                                iconFrame = 175;
                                                break;
                                            case '3':
                                                iconFrame = 176;
                                                break;
                                            case '4':
                                                iconFrame = 177;
                                                break;
                                            case '5':
                                                iconFrame = 178;
                                                break;
                                            case '6':
                                                iconFrame = 179;
                                                break;
                                            default:
                                                iconFrame = -1;
                                                break;
                                        }
                                        if (iconFrame > 0) {
                                            int frameW = icons.getFrameWidth(iconFrame);
                                            icons.paintFrame(cg, iconFrame, cursorX + (frameW >> 1), drawY + 8, 0);
                                            cursorX += frameW;
                                        }
                                    } else {
                                        // Any other escaped character becomes an index, '3' giving
                                        // 3; a value outside 0 to itemCount-1 makes setPageIndex
                                        // choose 0.
                                        setPageIndex((c & 255) - 48);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Characters up to space are layout only. A space advances by spaceWidth, with
                    // an underscore centred in it while underlining, and a newline moves to the
                    // next line at the starting x.
                    if (c <= ' ') {
                        if (runtimeUseCache && c == '|') {
                            continue;
                        }
                        if (c == ' ') {
                            if (currentUnderline) {
                                if (runtimeUseCache) {
                                    // Centres the underscore in the space; e.g. spaceW 6 and an
                                    // underscore 4 wide give an offset of 1.
                                    int underCX = cursorX + ((spaceW - charWidth(95)) >> 1);
                                    if (drawY >= clipL && drawY <= clipR) {
                                        runtimeCache.drawCharAdvance(cg, '_', underCX, drawY);
                                    }
                                } else {
                                    int underCX = cursorX + ((spaceW - charWidth(95)) >> 1);
                                    if (drawY >= clipL && drawY <= clipR) {
                                        drawChar(cg, '_', underCX, drawY);
                                    }
                                }
                            }
                            cursorX += spaceW;
                            continue;
                        }
                        if (c == '\n') {
                            drawY += lineSpc + lineH;
                            cursorX = drawX;
                        }
                        // other control characters are not drawn
                        continue;
                    }
                    if (runtimeUseCache) {
                        // Skips drawing outside clipLeft to clipRight, but the cursor below still
                        // advances, so later glyphs keep their positions.
                        if (drawY >= clipL && drawY <= clipR) {
                            if (isString) {
                                c = text.charAt(i);
                            } else {
                                c = ((char[]) null)[i];
                            }
                            runtimeCache.drawCharAdvance(cg, c, cursorX, drawY);
                        }
                    } else if (drawY >= clipL && drawY <= clipR) {
                        if (isString) {
                            c = text.charAt(i);
                        } else {
                            c = ((char[]) null)[i];
                        }
                        drawChar(cg, c, cursorX, drawY);
                    }
                    // Centres the underscore under this glyph's width, the same way as for spaces.
                    if (currentUnderline) {
                        int charW;
                        int underCX;
                        if (runtimeUseCache) {
                            if (isString) {
                                charW = charWidth(text.charAt(i));
                            } else {
                                charW = charWidth(((char[]) null)[i]);
                            }
                            underCX = cursorX + ((charW - charWidth(95)) >> 1);
                            if (drawY >= clipL && drawY <= clipR) {
                                runtimeCache.drawCharAdvance(cg, '_', underCX, drawY);
                            }
                        } else {
                            if (isString) {
                                charW = charWidth(text.charAt(i));
                            } else {
                                charW = charWidth(((char[]) null)[i]);
                            }
                            underCX = cursorX + ((charW - charWidth(95)) >> 1);
                            if (drawY >= clipL && drawY <= clipR) {
                                drawChar(cg, '_', underCX, drawY);
                            }
                        }
                    }
                    // Bold draws the glyph again one pixel to the right and keeps that pixel in
                    // the advance, matching the extra pixel measureText adds.
                    if (currentBold) {
                        cursorX++;
                        if (runtimeUseCache) {
                            if (drawY >= clipL && drawY <= clipR) {
                                if (isString) {
                                    c = text.charAt(i);
                                } else {
                                    c = ((char[]) null)[i];
                                }
                                runtimeCache.drawCharAdvance(cg, c, cursorX, drawY);
                            }
                        } else if (drawY >= clipL && drawY <= clipR) {
                            if (isString) {
                                c = text.charAt(i);
                            } else {
                                c = ((char[]) null)[i];
                            }
                            drawChar(cg, c, cursorX, drawY);
                        }
                    }
                    int advance;
                    if (isString) {
                        advance = charWidth(text.charAt(i));
                    } else {
                        advance = charWidth(((char[]) null)[i]);
                    }
                    // Advance is the glyph width plus letterSpacing, e.g. 5 + 1 = 6.
                    cursorX += advance + letterSpc;
                }
            }
            // Restores the colour index held before the call, so colour escapes do not carry into
            // later draws.
            if (saveState) {
                setPageIndex(savedIndex);
            }
            GameEngine.endProfileEvent();
        }
    }

    /**
     * When disabled, drawMarkup skips each backslash and the character after it, while measureText
     * still honours \n and \@ and ignores only \^.
     */
    public static void setMarkupEnabled(boolean enable) {
        markupDisabled = !enable;
    }

    public static final int getTextWidth() {
        return textWidth;
    }

    public static final int getTextHeight() {
        return textHeight;
    }

    /**
     * Width from the glyph cache when it is in use, otherwise from the PaintSetup font.
     */
    private final int charWidth(int ch) {
        if (this.useCache) {
            return this.cache.getAdvance((char) ch);
        }
        return this.font.charWidth((char) ch);
    }

    /**
     * Allocates a fresh 250-slot glyph cache in BitmapFont's static fields, pads cacheKeys to one
     * space per slot and sets the cursor and usage to 0. It runs on each construction, dropping
     * the glyphs cached for every instance.
     */
    private static void resetStatics() {
        BitmapFont.cacheSize = 250;
        BitmapFont.glyphCache = new javax.microedition.canvas.OffscreenBuffer[250];
        BitmapFont.cacheStamps = new int[250];
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < 250; i++) {
            sb.append(" ");
        }
        BitmapFont.cacheKeys = sb.toString();
        BitmapFont.cacheCursor = 0;
        BitmapFont.cacheUsed = 0;
    }

    /**
     * Empties the existing slots in place instead of allocating new arrays, and leaves cacheCursor
     * and cacheUsed as they are.
     */
    public final void clearCache() {
        if (!this.useCache || this.cache == null) {
            return;
        }
        BitmapFont.cacheSize = 250;
        if (BitmapFont.glyphCache != null) {
            for (int i = BitmapFont.glyphCache.length - 1; i >= 0; i--) {
                BitmapFont.glyphCache[i] = null;
            }
        }
        if (BitmapFont.cacheStamps != null) {
            for (int i = BitmapFont.cacheStamps.length - 1; i >= 0; i--) {
                BitmapFont.cacheStamps[i] = 0;
            }
        }
        BitmapFont.cacheKeys = null;
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < 250; i++) {
            sb.append(" ");
        }
        BitmapFont.cacheKeys = sb.toString();
    }

    public final void setLineSpacing(int spacing) {
        this.lineSpacing = spacing;
    }

    /**
     * Only updates the static textWidth and textHeight, read back through the getters.
     */
    public final void measure(String text) {
        measureText(text);
    }

    /**
     * Draws one anchored string and puts the colour index back afterwards.
     */
    public final void drawString(javax.microedition.canvas.CanvasGraphics cg, String text, int x, int y, int anchor) {
        drawMarkup(cg, text, x, y, anchor, true);
    }

    /**
     * Draws numPages lines of a paginate table from startPage, stepping lineSpacing + lineHeight
     * per line. -1 means every remaining line, and the count is clipped to the table. The vertical
     * anchor applies to the whole block and the horizontal anchor to each line by its recorded
     * width. Lines are drawn with anchor 0 and no save, so colour markup carries from line to line
     * and is undone once at the end.
     */
    public final void drawPages(javax.microedition.canvas.CanvasGraphics cg, String text, short[] pageBreaks, int x, int y, int startPage, int numPages, int anchor) {
        int textLen = text.length();
        int totalPages = pageBreaks[0];
        int lineH = this.lineHeight;
        if (numPages == -1) {
            numPages = totalPages;
        }
        if (startPage + numPages > totalPages) {
            numPages = totalPages - startPage;
        }
        int pageHeight = this.lineSpacing + lineH;
        int startY = y;
        if ((anchor & 32) != 0) {
            // Bit 32 lifts the block so its last line sits at y, and bit 2 lifts it by half that;
            // with 3 lines and a step of 20, startY is y - 40 or y - 20.
            startY = y - ((numPages - 1) * pageHeight);
        } else if ((anchor & 2) != 0) {
            startY = y - (((numPages - 1) * pageHeight) >> 1);
        }
        savedIndex = this.pageIndex;
        int drawCount = 0;
        int i = startPage;
        while (i < totalPages && drawCount <= numPages - 1) {
            lineStart = i > 0 ? pageBreaks[(i << 1) - 1] : 0;
            lineEnd = pageBreaks[(i << 1) + 1];
            if (lineStart < textLen) {
                char firstChar = text.charAt(lineStart);
                if (firstChar == '\n') {
                    lineStart++;
                }
            }
            int drawY = (drawCount * pageHeight) + startY;
            int drawX = x;
            if ((anchor & 43) != 0) {
                if ((anchor & 8) != 0) {
                    drawX -= pageBreaks[1 + i << 1];
                } else if ((anchor & 1) != 0) {
                    drawX -= pageBreaks[1 + i << 1] >> 1;
                }
                if ((anchor & 32) != 0) {
                    if (this.useCache) {
                        drawY -= this.lineHeight;
                    } else {
                        drawY -= this.lineHeight;
                    }
                } else if ((anchor & 2) != 0) {
                    drawY -= this.lineHeight >> 1;
                }
            }
            drawMarkup(cg, text, drawX, drawY, 0, false);
            drawCount++;
            i++;
        }
        // Restores whole-string drawing for later calls on any instance.
        lineStart = -1;
        lineEnd = -1;
        clipLength = -1;
        setPageIndex(savedIndex);
    }

    /**
     * Splits text into lines no wider than maxWidth and returns the shared table: [0] is the line
     * count, and line k keeps its end offset at 2k+1 and its pixel width at 2k+2. Breaks fall at a
     * newline character, after a \n escape, or before the first character that would overflow, not
     * at word boundaries. The next call on any instance overwrites the table, and its 300 slots
     * hold at most 149 lines.
     */
    public final short[] paginate(String text, int maxWidth) {
        if (lineBreaks == null) {
            lineBreaks = new short[300];
        }
        short pageCount = 1;
        int textLen = text.length();
        int lineWidth = 0;
        for (int i = 0; i < textLen; i++) {
            char c = text.charAt(i);
            if (c == '\n') {
                lineBreaks[pageCount++] = (short) i;
                lineBreaks[pageCount++] = (short) lineWidth;
                lineWidth = 0;
            } else {
                if (c == '\\') {
                    i++;
                    char nextChar = text.charAt(i);
                    if (nextChar == 'n') {
                        // Records the break just past the 'n', so the next line starts after the
                        // escape.
                        lineBreaks[pageCount++] = (short) (i + 1);
                        lineBreaks[pageCount++] = (short) lineWidth;
                        lineWidth = 0;
                    } else {
                        if (nextChar == '@') {
                            i++;
                            // An icon escape counts as 40 pixels, as in measureText, and its digit
                            // is skipped.
                            lineWidth += 40;
                            lineWidth = (short) lineWidth;
                        }
                    }
                } else {
                    lineWidth = (short) (lineWidth + (charWidth(c) + this.letterSpacing));
                    // On overflow the break goes before this character, the recorded width drops
                    // its advance, and i-- measures it again on the new line. E.g. with advances
                    // of 6 and maxWidth 20, the fourth character makes 24, so the break is at
                    // index 3 with width 18.
                    if (lineWidth > maxWidth) {
                        lineBreaks[pageCount++] = (short) i;
                        lineBreaks[pageCount++] = (short) ((lineWidth - charWidth(c)) - this.letterSpacing);
                        i--;
                        lineWidth = 0;
                    }
                }
            }
        }
        lineBreaks[pageCount++] = (short) textLen;
        lineBreaks[pageCount++] = (short) lineWidth;
        // Pairs written so far; e.g. a pageCount of 5 gives 5 >> 1 = 2 lines.
        lineBreaks[0] = (short) (pageCount >> 1);
        return lineBreaks;
    }

    /**
     * n lines plus the n-1 gaps between them; e.g. 3 lines of height 16 with spacing 4 give 56.
     */
    public final int getBlockHeight(int numLines) {
        return (this.lineHeight * numLines) + ((numLines - 1) * this.lineSpacing);
    }

    /**
     * Sets textWidth to the widest line and textHeight to lineHeight plus lineSpacing + lineHeight
     * for each break, over the same range drawMarkup draws. Bold starts from the field's current
     * state. The trailing letterSpacing is removed at the end, e.g. two glyphs of 5 with spacing 1
     * give 12 - 1 = 11.
     */
    public final void measureText(String text) {
        if (text != null) {
            int width = 0;
            textWidth = 0;
            textHeight = this.lineHeight;
            boolean isString = text != null;
            int start = lineStart >= 0 ? lineStart : 0;
            int end = isString ? (lineEnd >= 0 ? lineEnd : text.length()) : (lineEnd >= 0 ? lineEnd : ((char[]) null).length);
            boolean currentBold = this.bold;
            for (int i = start; i < end; i++) {
                char c;
                if (isString) {
                    c = text.charAt(i);
                } else {
                    c = ((char[]) null)[i];
                }
                if (c == ' ') {
                    width += this.spaceWidth;
                } else if (c == '\n') {
                    if (width > textWidth) {
                        textWidth = width;
                    }
                    textHeight += this.lineSpacing + this.lineHeight;
                    width = 0;
                } else if (c == '\\') {
                    i++;
                    char nextChar = text.charAt(i);
                    if (!markupDisabled && nextChar == '^') {
                        currentBold = currentBold ? false : true;
                    }
                    if (nextChar == 'n') {
                        if (width > textWidth) {
                            textWidth = width;
                        }
                        textHeight += this.lineSpacing + this.lineHeight;
                        width = 0;
                    }
                    if (text.charAt(i) == '@') {
                        i++;
                        width += 40;
                    }
                } else if (c == 1) {
                    i++;
                } else if (c > ' ' || c == 2) {
                    if (c == 2) {
                        // the character after the marker is measured
                        i++;
                    }
                    int advance;
                    if (isString) {
                        advance = charWidth(text.charAt(i));
                    } else {
                        advance = charWidth(((char[]) null)[i]);
                    }
                    width += advance + this.letterSpacing;
                    if (currentBold) {
                        width++;
                    }
                }
            }
            if (width > textWidth) {
                textWidth = width;
            }
            if (textWidth > 0) {
                textWidth -= this.letterSpacing;
            }
        }
    }

    /**
     * Counts whole lines that fit, rounding down; e.g. 100 / (16 + 4) = 5.
     */
    public final int linesForHeight(int height) {
        return height / (this.lineHeight + this.lineSpacing);
    }

    public final int getLineSpacing() {
        return this.lineSpacing;
    }

    /**
     * Indices that are negative or not below itemCount select 0. Only an in-range index pushes its
     * fill and outline pair to the bitmap font, and only when itemOffsets holds that pair.
     */
    public final void setPageIndex(int index) {
        BitmapFont fnt;

        if (index >= this.itemCount || index < 0) {
            this.pageIndex = 0;
        } else {
            this.pageIndex = index;
            index = this.pageIndex;
            fnt = this.cache;
            int[] offs = this.itemOffsets;
            if (this.useCache && fnt != null && offs != null && (1 + (index << 1)) < offs.length) {
                fnt.setColorTag(index);
                fnt.setColor(offs[index << 1]);
                fnt.setOutlineColor(offs[1 + (index << 1)]);
            }
        }
    }

    public final int getFontHeight() {
        return this.lineHeight;
    }

    public final int getCharHeight() {
        return this.lineHeight;
    }
}
