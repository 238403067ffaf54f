/*
 * Loads a bitmap font resource and draws its glyphs onto CanvasGraphics. load reads the character
 * codes, advances and packed pixel rows, keeping all rows in pixelData with rowOffsets marking
 * where each glyph starts. renderGlyph unpacks one glyph into ARGB ints in glyphBuf, applying
 * colour, shading, outline and tint. drawCharAdvance draws that buffer directly or, when cacheSize
 * is above zero and colorTag is not negative, goes through drawChar, which keeps glyph images in
 * the static cache shared by every font. No code here allocates glyphCache, cacheStamps or
 * cacheKeys, so they must hold cacheSize entries before that path runs.
 */
package com.dorverel.engine;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public final class BitmapFont {
   public int spaceWidth;
   private int height;
   private int fontColor;
   /**
    * With bitDepth 1 a byte holds 8 one-bit pixels (rowShift 3, colMask 7, pixelShift 0, pixelMask
    * 1); otherwise colMask 3, pixelMask 3, pixelShift 1 and rowShift 4 - bitDepth, so bitDepth 2
    * packs 4 two-bit pixels per byte. Pixel i sits in byte i >> rowShift at bit (i & colMask) <<
    * pixelShift.
    */
   private int bitDepth;
   private int colMask;
   private int pixelShift;
   private int rowShift;
   private int pixelMask;
   /**
    * Scratch for one glyph, sized height*height*2 in load, so a glyph may be at most twice as wide
    * as it is tall.
    */
   private int[] glyphBuf;
   private boolean loaded;
   private int charCount;
   private char[] chars;
   private byte[] advances;
   /**
    * Byte start of each glyph in pixelData, with one extra entry marking the end of the last
    * glyph.
    */
   private int[] rowOffsets;
   private byte[] pixelData;
   /**
    * Holds the characters in file order, so indexOf yields the index used for advances and
    * rowOffsets.
    */
   private String charString;
   private boolean hasShade;
   private boolean hasOutline;
   private int outlineColor;
   /**
    * A negative value makes drawCharAdvance skip the cache; the tag also goes into every cache
    * stamp.
    */
   private int colorTag;
   /**
    * Applied only when its top byte is not 0xFF; the value set here has that byte at 0xFF, so no
    * tint.
    */
   private int tintMask;
   /**
    * Numbers fonts from 1 upward so their cache stamps differ.
    */
   private int instanceId;
   private static int instanceCount;
   /**
    * Cache slots: cacheKeys holds each slot's character, cacheStamps its stamp, glyphCache its
    * image, cacheCursor the slot written last and cacheUsed how many slots were filled.
    */
   public static int cacheSize;
   public static int cacheUsed;
   public static javax.microedition.canvas.OffscreenBuffer[] glyphCache;
   public static String cacheKeys;
   public static int[] cacheStamps;
   public static int cacheCursor;

   public BitmapFont() {
      this.loaded = false;
      this.tintMask = -16777216;
      this.hasShade = false;
      ++instanceCount;
      this.instanceId = instanceCount;
   }

   public BitmapFont(String resource) {
      this.loaded = false;
      this.tintMask = -16777216;
      this.hasShade = false;
      ++instanceCount;
      this.instanceId = instanceCount;
      this.load(resource);
   }

   // Unpacks the packed pixels of one glyph into colour values
   private void renderGlyph(int charIndex, int[] dest) {
      int height = this.height;
      byte[] advances = this.advances;
      // The glyph is advance pixels wide and height rows tall, walked from its last pixel back to
      // the first.
      int len = advances[charIndex] * height;
      if (dest == null) {
         dest = new int[len];
      }

      int rowShift = this.rowShift;
      int colMask = this.colMask;
      int pixelShift = this.pixelShift;
      byte[] pixelData = this.pixelData;
      int[] rowOffsets = this.rowOffsets;
      int fontColor = this.fontColor;
      boolean hasShade = this.hasShade;
      boolean hasOutline = this.hasOutline;
      int outlineColor = this.outlineColor;
      int tintMask = this.tintMask;

      while(--len >= 0) {
         // Stored value minus one: 1 becomes level 0 (body colour), 2 or more an outline pixel
         // when outlines are on, and 0 gives -1, transparent. One-bit fonts only produce body and
         // transparent pixels.
         int currentLevel = (pixelData[(len >> rowShift) + rowOffsets[charIndex]] >> ((len & colMask) << pixelShift) & this.pixelMask) - 1;
         if (currentLevel == 0) {
            int colorValue;
            if (hasShade) {
               // Fade the colour towards the bottom rows of the glyph
               int shade = height - len / advances[charIndex];
               if (shade >= height) {
                  colorValue = fontColor;
               } else {
                  int red = (fontColor >> 16 & 255) * shade / height;
                  int green = (fontColor >> 8 & 255) * shade / height;
                  colorValue = shade * (fontColor & 255) / height | ((fontColor >> 24 & 255) << 24 | red << 16 | green << 8);
               }
            } else {
               colorValue = fontColor;
            }

            dest[len] = colorValue | 0xF000000;
         } else if (hasOutline && currentLevel > 0) {
            dest[len] = 0xF000000 | outlineColor;
         } else {
            dest[len] = 0;
         }

         // Transparent pixels stay 0; every other pixel gets its top byte replaced by tintMask's
         // bits.
         if (dest[len] != 0 && (tintMask & -16777216) != -16777216) {
            dest[len] &= 16777215;
            dest[len] |= tintMask;
         }
      }

   }

   /**
    * Defaults are set before reading, so a font that fails to load still has black text, outline
    * on and a 6-pixel space.
    */
   private boolean load(String fileName) {
      this.fontColor = -16777216;
      this.outlineColor = -16777216;
      this.hasOutline = true;
      this.bitDepth = 1;
      this.spaceWidth = 6;
      if (fileName.charAt(0) != '/') {
         fileName = "/" + fileName;
      }

      try {
         InputStream stream = GameEngine.openResource(fileName);
         if (stream == null) {
            String message = "!!!Error!!! Can't load bitmap font data: " + fileName;
            return false;
         }

         // Header: little-endian 16-bit character count, then one byte of height and one of bit
         // depth; an early end of stream makes load return false.
         this.charCount = stream.read();
         int next;
         if (this.charCount != -1) {
            next = stream.read();
            if (next == -1) {
               return false;
            }

            this.charCount = this.charCount | next << 8;
            this.chars = new char[this.charCount];
            this.advances = new byte[this.charCount];
            next = stream.read();
            this.height = next;
            if (next == -1) {
               return false;
            }

            next = this.height * this.height * 2;
            this.glyphBuf = new int[next];
            this.bitDepth = stream.read();
            this.rowShift = 4 - this.bitDepth;
            if (this.bitDepth == 1) {
               this.colMask = 7;
               this.pixelMask = 1;
               this.pixelShift = 0;
            } else {
               this.colMask = 3;
               this.pixelMask = 3;
               this.pixelShift = 1;
            }

            this.rowOffsets = new int[this.charCount + 1];
            this.rowOffsets[0] = 0;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] twoByteBuffer = new byte[2];
            byte[] rowBuffer = new byte[1000];
            int bytesRead = 0;
            int rowShift = this.rowShift;
            int c = 0;

            while(true) {
               if (c < this.charCount) {
                  int totalRead;
                  // Repeats read until both bytes of the little-endian character code have
                  // arrived.
                  for(totalRead = 0; 2 - bytesRead > 0; totalRead += bytesRead) {
                     bytesRead += stream.read(twoByteBuffer,bytesRead,2 - bytesRead);
                  }

                  int rowRead = 0;
                  if (totalRead == -1) {
                     return false;
                  }

                  this.chars[c] = (char)(twoByteBuffer[0] & 255);
                  this.chars[c] = (char)(this.chars[c] | (twoByteBuffer[1] & 255) << 8);
                  next = stream.read();
                  if (next == -1) {
                     return false;
                  }

                  this.advances[c] = (byte)next;
                  // Byte count of this glyph: its pixel count over pixels per byte, plus one;
                  // bitDepth 1, advance 5, height 8 gives (40 >> 3) + 1 = 6. rowBuffer holds 1000
                  // bytes, so each glyph must fit in it.
                  int advH = (this.advances[c] * this.height >> rowShift) + 1;

                  while(advH - rowRead > 0) {
                     rowRead += stream.read(rowBuffer,rowRead,advH - rowRead);
                  }

                  bytesRead = 0;
                  this.rowOffsets[c + 1] = this.rowOffsets[c] + advH;
                  ++c;
                  bos.write(rowBuffer,0,advH);
                  if (next != -1) {
                     continue;
                  }

                  return false;
               }

               stream.close();
               this.pixelData = bos.toByteArray();
               bos.close();
               this.charString = new String(this.chars);
               this.loaded = true;
               return true;
            }
         }

         return false;
      } catch (Exception e) {
         e.printStackTrace();
         return false;
      }
   }

   private int indexOfChar(char ch) {
      return this.charString.indexOf(ch);
   }

   private int drawChar(javax.microedition.canvas.CanvasGraphics g, char ch, int x, int y) {
      if (!this.loaded) {
         return 0;
      } else {
         int charIndex = this.indexOfChar(ch);
         if (charIndex == -1) {
            return 0;
         } else {
            int advance = this.advances[charIndex];
            if (GameEngine.checkClipVisible(g)) {
               // When clipping is checked, a glyph wholly outside the clip is not drawn, but its
               // advance is still returned so the caller keeps moving along the line.
               if (x + advance <= g.getClipX() || x > g.getClipX() + g.getWidth()) {
                  return advance;
               }

               if (this.height + y <= g.getClipY() || y > g.getClipY() + g.getHeight()) {
                  return advance;
               }
            }

            // Look for a cached image of this glyph made by this font with the same colour tag
            String keys = cacheKeys;
            int idx = keys.indexOf(ch);
            // Stamp: colour tag in the low 8 bits, font id above; tag 3 on font 2 gives 3 | 512 =
            // 515.
            int val = this.colorTag | this.instanceId << 8;
            // If the first slot holding this character has another stamp, later occurrences are
            // scanned; leaving the cache range or running out of matches sets idx to -1.
            if (idx >= 0 && cacheStamps[idx] != val) {
               boolean miss = false;

               do {
                  if (idx < 0 || idx >= cacheSize || (idx = keys.indexOf(ch,idx)) < 0) {
                     miss = true;
                     break;
                  }

                  if (cacheStamps[idx] == val) {
                     miss = false;
                     break;
                  }

                  ++idx;
               } while(true);

               if (miss) {
                  idx = -1;
               }
            }

            if (idx < 0) {
               this.renderGlyph(charIndex,this.glyphBuf);
               int[] buf = this.glyphBuf;
               // A miss with free slots advances cacheCursor cyclically (from 0 the first slot
               // filled is 1), records key and stamp and draws from the new image. cacheUsed only
               // grows here, so once every slot is used each later miss builds a fresh image on
               // every draw.
               if (cacheUsed < cacheSize) {
                  cacheCursor = (cacheCursor + 1) % cacheSize;
                  StringBuffer sb = new StringBuffer(keys);
                  sb.setCharAt(cacheCursor,ch);
                  cacheKeys = sb.toString();
                  cacheStamps[cacheCursor] = val;

                  // A failure to create the image is ignored, leaving whatever the slot held
                  // before.
                  try {
                     glyphCache[cacheCursor] = GameEngine.createBitmapImage(buf,advance,this.height,true);
                  } catch (Exception e) {
                  }

                  ++cacheUsed;
                  g.drawImage(glyphCache[cacheCursor],x,y,0);
               } else {
                  try {
                     g.drawImage(GameEngine.createBitmapImage(buf,advance,this.height,true),x,y,0);
                  } catch (Exception e) {
                  }
               }
            } else {
               g.drawImage(glyphCache[idx],x,y,0);
            }

            return advance;
         }
      }
   }

   public final int getHeight() {
      return this.height;
   }

   /**
    * Space uses spaceWidth, '|' has zero width, and a character missing from the font, or any
    * character of an unloaded font, gives 0.
    */
   public final int getAdvance(char ch) {
      if (ch == ' ') {
         return this.spaceWidth;
      } else if (ch == '|') {
         return 0;
      } else {
         int idx = this.loaded ? this.indexOfChar(ch) : -1;
         return idx == -1 ? 0 : this.advances[idx];
      }
   }

   /**
    * Returns the pixel advance so the caller can move x, including when drawing is skipped by the
    * clip test.
    */
   public final int drawCharAdvance(javax.microedition.canvas.CanvasGraphics g, char ch, int x, int y) {
      if (ch == ' ') {
         return this.spaceWidth;
      } else if (ch == '|') {
         return 0;
      } else if (cacheSize > 0 && this.colorTag >= 0) {
         return this.drawChar(g,ch,x,y);
      } else if (!this.loaded) {
         return 0;
      } else {
         int idx = this.indexOfChar(ch);
         if (idx == -1) {
            return 0;
         } else {
            byte advance = this.advances[idx];
            if (GameEngine.checkClipVisible(g)) {
               if (x + advance <= g.getClipX() || x > g.getClipX() + g.getWidth()) {
                  return advance;
               }

               if (this.height + y <= g.getClipY() || y > g.getClipY() + g.getHeight()) {
                  return advance;
               }
            }

            this.renderGlyph(idx,this.glyphBuf);
            GameEngine.drawIntArray(g,this.glyphBuf,advance,x,y,advance,this.height);
            return advance;
         }
      }
   }

   /**
    * -16777216 is 0xFF000000, so the colour always gets a full alpha byte.
    */
   public final void setColor(int color) {
      this.fontColor = -16777216 | color;
   }

   public final void setOutlineColor(int color) {
      // Passing -1 turns outlines off and keeps the old outline colour.
      if (color == -1) {
         this.hasOutline = false;
      } else {
         this.hasOutline = true;
         this.outlineColor = -16777216 | color;
      }
   }

   /**
    * Cached images keep the colour they were rendered in and the stamp holds only the tag and font
    * id, so after setColor or setOutlineColor a different tag is needed to avoid reusing old glyph
    * images.
    */
   public final void setColorTag(int tag) {
      this.colorTag = tag;
   }

   static {
      instanceCount = 0;
      cacheSize = 0;
      cacheUsed = 0;
   }
}
