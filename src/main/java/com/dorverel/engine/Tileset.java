/*
 * Draws a multi-layer tile map, keeping each layer's state in an int array and painting either
 * straight from tile data or through an offscreen circular buffer. With a circular buffer, only
 * the rows and columns the camera newly reaches are redrawn. Setup runs through initTileset
 * (power-of-two tile sizes, then loadLayer per layer) or through initLayers (one prebuilt image
 * per layer via setLayerImage). setCamera scales one world position by each layer's scroll rate
 * into that layer's camera slots. paint and updateAllLayers pass each layer to drawCachedView,
 * which uses drawTiles to refresh buffer strips and blitRegion to copy the wrapped buffer to the
 * screen.
 */
package com.dorverel.engine;

import com.dorverel.app.SpriteCache;
import com.dorverel.app.ImageCache;

public final class Tileset {
   /**
    * Sizes every per-layer array; set by initLayers or initTileset.
    */
   private int layerCount;
   // per layer: [0],[1] loaded markers, [2],[3] size in tiles, [4],[5] size in pixels,
   // [6] circular buffer layer, [7],[8] circular buffer size, [9]-[12] cached tile range,
   // [13],[14] camera position, [15] flags
   private int[][] layerState;
   /**
    * Per layer, [0] holds tile ids and [1] holds an optional extra byte per tile, both row-major
    * with index x + y * width-in-tiles.
    */
   private byte[][][] layerTiles;
   /**
    * One buffer per layer: the layer image in initLayers mode, or a circular buffer that several
    * layers may share.
    */
   private javax.microedition.canvas.OffscreenBuffer[][] layerBuffers;
   /**
    * Graphics of each layer's circular buffer; layers sharing a buffer also share this object.
    */
   private javax.microedition.canvas.CanvasGraphics[][] layerGraphics;
   /**
    * Sprite that paints a layer's tiles, with each tile id used as a module or frame index.
    */
   private Sprite[] layerRenderers;
   /**
    * Percent added to 100 in setCamera: 0 moves the layer with the camera, -50 at half speed.
    */
   private int[] scrollRateX;
   private int[] scrollRateY;
   // [0],[1] view size, [2]-[4] tile width, shift and mask, [5]-[7] tile height, shift and mask,
   // [8],[9] scroll offset
   private int[] dims;
   /**
    * Set by either init method; while false, most methods do nothing or return -1.
    */
   private boolean ready = false;
   /**
    * Set by initLayers; setLayerImage copies originX and originY into a layer's pixel-size slots,
    * and drawCachedView adds the scroll offset to them to get the far edge.
    */
   private int originX;
   private int originY;
   /**
    * True only after initLayers, which selects the image-copy path of drawCachedView; initTileset
    * leaves it false, so the tile path is used.
    */
   private boolean buffered;
   /**
    * When overlayIndex > 0, drawTiles paints the tiles of layer overlayIndex over each tile of
    * overlayLayer.
    */
   private int overlayLayer = -1;
   private int overlayIndex = -1;
   /**
    * Overlay painting: 1 paints the module, 2 or 3 paints it with an effect against the layer
    * buffer, and any other value paints nothing.
    */
   private int blendMode = 0;
   /**
    * Slot 15 bits: 1 repeat columns, 2 repeat rows, 4 circular buffer, 8 Y measured from the
    * bottom, 16 clamp camera X, 32 clamp camera Y, 128 clear each cell before painting.
    */
   private final void setLayerFlag(int layer, int flag, boolean enable) {
      if (enable) {
         this.layerState[layer][15] |= flag;
      } else {
         this.layerState[layer][15] &= ~flag;
      }
   }

   /**
    * A zeroed state fails the loaded checks on slots 0 and 1. loadLayer passes keepBuffers false,
    * so an existing circular buffer survives and can be reused if its size still matches.
    */
   private void releaseLayer(int layer, boolean keepBuffers) {
      if (this.ready) {
         this.layerState[layer] = new int[16];
         if (keepBuffers) {
            for(int rc = 0; rc >= 0; --rc) {
               ImageCache.release(this.layerBuffers[layer][0]);
            }

            this.layerBuffers[layer] = new javax.microedition.canvas.OffscreenBuffer[1];
            this.layerGraphics[layer] = new javax.microedition.canvas.CanvasGraphics[1];
         }

         // Drops the tile map references and disposes of the layer's sprite.
         this.layerTiles[layer] = new byte[2][];
         SpriteCache.disposeSprite(this.layerRenderers[layer]);
         this.layerRenderers[layer] = null;
      }

   }

   /**
    * In buffered mode, the layer image is repeated across the view. Otherwise, layer -1 draws
    * every layer, and a layer with flag 4 is drawn through its circular buffer.
    */
   private void drawCachedView(javax.microedition.canvas.CanvasGraphics cg, int x, int y, int layer) {
      if (this.buffered) {
         if (this.ready) {
            javax.microedition.canvas.OffscreenBuffer cbuffer = this.layerBuffers[layer][0];
            if (cbuffer == null || cg == null) {
               return;
            }

            // These four values are passed back to cg.setClip after the column loop, so callers see them
            // unchanged.
            int clipX = cg.getClipX();
            int clipY = cg.getClipY();
            int clipW = cg.getWidth();
            int clipH = cg.getHeight();
            // The scroll offset is the top-left corner of the scrolled area; origin plus offset
            // gives its bottom-right limit.
            int boundsX = this.dims[8];
            int boundsY = this.dims[9];
            int maxX = this.originX + boundsX;
            int maxY = this.originY + boundsY;
            int[] params = this.layerState[layer];
            // The camera comes from slots 13 and 14, and only when the layer is marked loaded.
            int[] camera;
            if (!this.ready) {
               camera = null;
            } else if (layer >= 0 && layer < this.layerCount) {
               if (params[0] == 1 && params[1] == 1) {
                  camera = new int[]{params[13], params[14]};
               } else {
                  camera = null;
               }
            } else {
               camera = null;
               StringBuilder sbase = new StringBuilder("Tileset_GetCamera: nLayer invalid : ");
               sbase.append(layer).toString();
            }

            int camX = camera[0];
            int camY = camera[1];
            int displayW = this.dims[0];
            int displayH = this.dims[1];
            int visibleX = 0;
            int visibleY = 0;
            int visibleW;
            // Clips the view to the scrolled area. Example: boundsX 10, camX 4, displayW 176 gives
            // visibleX 6, visibleW 170, camX 10; on the right side the width shrinks to maxX -
            // camX.
            if (camX < boundsX) {
               visibleX = boundsX - camX;
               visibleW = displayW - (boundsX - camX);
               camX = boundsX;
            } else {
               visibleW = camX + displayW > maxX ? maxX - camX : displayW;
            }

            int visibleH;
            if (camY < boundsY) {
               visibleH = displayH - (boundsY - camY);
               visibleY = boundsY - camY;
               camY = boundsY;
            } else {
               visibleH = displayH;
               if (camY + displayH > maxY) {
                  visibleH = maxY - camY;
               }
            }

            // The camera lies entirely outside the scrolled area, so there is nothing to draw.
            if (visibleW <= 0 || visibleH <= 0) {
               return;
            }

            int bufW = cbuffer.width;
            int bufH = cbuffer.height;
            // Example with camX - boundsX = 250, visibleW = 176 and width = 100: tileX = 2, cols =
            // (176 + 250 - 1) / 100 - 2 + 1 = 3 copies.
            int tileX = (camX - boundsX) / bufW;
            int cols = (visibleW + (camX - boundsX) - 1) / bufW - tileX + 1;
            // drawX carries the vertical position and drawY the horizontal one. Each starts left
            // of or above the view by the remainder; for example, camX - boundsX = 250 with width
            // 100 and visibleX 0 gives drawY = -50.
            int drawX = visibleY - (camY - boundsY) % bufH;
            int drawY = visibleX - (camX - boundsX) % bufW;

            // Each copy is clipped to one buffer size and the next steps right by the buffer
            // width. Only one row of copies is drawn at the fixed vertical offset.
            for(int i = 0; i < cols; ++i) {
               cg.setClip(drawY, drawX, bufW, bufH);
               cg.drawImage(cbuffer, drawY, drawX, 20);
               drawY += bufW;
            }

            cg.setClip(clipX, clipY, clipW, clipH);
            return;
         }
      } else if (this.ready) {
         // Here scrollX holds the layer count and scrollY the overlay index. The overlay layer is
         // skipped because drawTiles paints it together with overlayLayer.
         int scrollX = this.layerCount;
         int scrollY = this.overlayIndex;
         if (layer == -1) {
            for(int l = 0; l < scrollX; ++l) {
               if (l != scrollY) {
                  this.drawCachedView(cg, x, y, l);
               }
            }

            return;
         }

         int[] params = this.layerState[layer];
         // Layers not marked loaded in slots 0 and 1 are skipped.
         if (params[0] != 1 || params[1] != 1) {
            return;
         }

         Display2.beginProfileEvent("Tileset_Draw");
         int r1p1 = params[13];
         int r1p2 = params[14];
         // Without a circular buffer, tiles go straight to cg. The count is view width >> shift,
         // plus one when that undercounts. With view 176 and shift 4 this gives 11, and the
         // inclusive drawTiles covers 12 columns for partial tiles. The offset for camX 37 is 32 -
         // 37 = -5.
         if (!this.hasFlag(layer, 4)) {
            if (cg != null) {
               int startTileX = r1p1 >> this.dims[3];
               int startTileY = r1p2 >> this.dims[6];
               this.drawTiles(cg, layer, startTileX, startTileY, (this.dims[0] >> this.dims[3]) + ((this.dims[0] >> this.dims[3]) << this.dims[3] < this.dims[0] ? 1 : 0), (this.dims[1] >> this.dims[6]) + ((this.dims[1] >> this.dims[6]) << this.dims[6] < this.dims[1] ? 1 : 0), (startTileX << this.dims[3]) - r1p1 + x, (startTileY << this.dims[6]) - r1p2 + y);
            }

            // With a null cg nothing is drawn, but the profile event is still closed.
            Display2.endProfileEvent();
            return;
         }

         int clipX = 0;
         int clipY = 0;
         int clipW = 0;
         int clipH = 0;
         // The clip stays all zeros when checkClipVisible fails. These values are passed to
         // GameEngine.fillRect around each blit.
         if (Display2.checkClipVisible(cg)) {
            clipX = Display2.getClipX(cg);
            clipY = Display2.getClipY(cg);
            clipW = Display2.getClipWidth(cg);
            clipH = Display2.getClipHeight(cg);
         }

         // Visible tile range from the camera. For camX 37, view 176 and shift 4: tiles 2 through
         // (37 + 176) >> 4 = 13.
         int tileX0 = r1p1 >> this.dims[3];
         int tileY0 = r1p2 >> this.dims[6];
         int tileX1 = (r1p1 + this.dims[0]) >> this.dims[3];
         int tileY1 = (r1p2 + this.dims[1]) >> this.dims[6];
         // rows of the circular buffer that have to be redrawn
         int rectY1 = 0;
         int rectY2 = 0;
         // Slots 10 and 12 cache the buffered top and bottom rows; rectY2 is the first row to
         // redraw and rectY1 the last. Example: cached 2..13 with new 3..14 takes the last branch,
         // so only row 14 is redrawn. The initial -1 cache sends a first draw at row 0 to the full
         // range.
         if (params[10] == tileY0 && params[12] == tileY1) {
            rectY1 = 0;
            rectY2 = 0;
         } else if (params[10] >= tileY0 && params[12] >= tileY1) {
            if (params[10] <= tileY1) {
               rectY1 = params[10] - 1;
               rectY2 = tileY0;
            } else {
               rectY1 = tileY1;
               rectY2 = tileY0;
            }
         } else if (params[12] < tileY0) {
            rectY1 = tileY1;
            rectY2 = tileY0;
         } else {
            rectY1 = tileY1;
            rectY2 = params[12] + 1;
         }

         // columns of the circular buffer that have to be redrawn
         if (params[9] != tileX0 || params[11] != tileX1) {
            int startCol;
            int modX;
            int modY;
            int startX;
            if (params[9] >= tileX0 && params[11] >= tileX1) {
               if (params[9] <= tileX1) {
                  modX = params[9] - 1;
                  startCol = tileX0;
               } else {
                  modX = tileX1;
                  startCol = tileX0;
               }
            } else if (params[11] < tileX0) {
               modX = tileX1;
               startCol = tileX0;
            } else {
               modX = tileX1;
               startCol = params[11] + 1;
            }

            modY = tileY1 - tileY0;
            if (params[10] == tileY0 && params[12] == tileY1) {
               startX = tileY0;
            } else if (params[10] >= tileY0 && params[12] >= tileY1) {
               startX = tileY0 + (rectY1 - rectY2 + 1);
               modY = tileY1 - tileY0 - (rectY1 - rectY2 + 1);
            } else {
               startX = tileY0;
               modY = tileY1 - tileY0 - (rectY1 - rectY2 + 1);
            }

            // modY is negative when the row strip already covers the whole height.
            if (modY >= 0) {
               this.drawTiles(this.layerGraphics[layer][0], layer, startCol, startX, modX - startCol, modY, 0, 0);
            }

            // Updating the cache makes the next frame compare against this range.
            params[9] = tileX0;
            params[11] = tileX1;
         }

         // The row strip spans the full column range; drawTiles maps its position into the buffer
         // by wrapping.
         if (params[10] != tileY0 || params[12] != tileY1) {
            this.drawTiles(this.layerGraphics[layer][0], layer, tileX0, rectY2, tileX1 - tileX0, rectY1 - rectY2, 0, 0);
            params[10] = tileY0;
            params[12] = tileY1;
         }

         // Converts the camera to a buffer start. If repeat or clamp X is set (bits 1 or 16), a
         // negative camX is wrapped up by the buffer width. Otherwise a camera outside the layer
         // shifts the destination and clamps the start; for example, camX -20 gives startX 0 and x
         // += 20. useClip then enables the screen-bounds test in blitRegion.
         if (cg != null) {
            boolean useClip = false;
            int startX;
            if (this.hasFlag(layer, 17)) {
               for(startX = r1p1; startX < 0; startX += params[7]) {
                  ;
               }
            } else if (r1p1 < 0) {
               startX = 0;
               x -= r1p1;
               useClip = true;
            } else if (r1p1 > params[4] - this.dims[0]) {
               x -= r1p1 - (params[4] - this.dims[0]);
               startX = params[4] - this.dims[0];
               useClip = true;
            } else {
               startX = r1p1;
            }

            int startY;
            if (this.hasFlag(layer, 34)) {
               for(startY = r1p2; startY < 0; startY += params[8]) {
                  ;
               }
            } else if (r1p2 < 0) {
               startY = 0;
               y -= r1p2;
               useClip = true;
            } else {
               startY = r1p2;
               if (r1p2 > params[5] - this.dims[1]) {
                  y -= r1p2 - (params[5] - this.dims[1]);
                  startY = params[5] - this.dims[1];
                  useClip = true;
               }
            }

            // the circular buffer may wrap, so it is drawn in up to four parts
            int modX = startX % params[7];
            int modY = startY % params[8];
            int endModX = (startX + this.dims[0]) % params[7];
            int endModY = (startY + this.dims[1]) % params[8];
            int destX = x + 0;
            int destY = y + 0;
            GameEngine.fillRect(cg, clipX, clipY, clipW, clipH);
            // When the end remainder is not past the start, the view wraps. With buffer width 192,
            // view 176 and startX 100, endModX is 84: the first part copies 92 px from x 100, and
            // the second copies 84 px from x 0 to destX + 92.
            if (endModX > modX) {
               if (endModY > modY) {
                  this.blitRegion(cg, layer, modX, modY, this.dims[0], this.dims[1], destX, destY, useClip);
               } else {
                  this.blitRegion(cg, layer, modX, modY, this.dims[0], this.dims[1] - endModY, destX, destY, useClip);
                  GameEngine.fillRect(cg, clipX, clipY, clipW, clipH);
                  this.blitRegion(cg, layer, modX, 0, this.dims[0], endModY, destX, this.dims[1] - endModY + destY, useClip);
               }
            } else if (endModY > modY) {
               this.blitRegion(cg, layer, modX, modY, this.dims[0] - endModX, this.dims[1], destX, destY, useClip);
               GameEngine.fillRect(cg, clipX, clipY, clipW, clipH);
               this.blitRegion(cg, layer, 0, modY, endModX, this.dims[1], this.dims[0] - endModX + destX, destY, useClip);
            } else {
               this.blitRegion(cg, layer, modX, modY, this.dims[0] - endModX, this.dims[1] - endModY, destX, destY, useClip);
               GameEngine.fillRect(cg, clipX, clipY, clipW, clipH);
               this.blitRegion(cg, layer, modX, 0, this.dims[0] - endModX, endModY, destX, this.dims[1] - endModY + destY, useClip);
               GameEngine.fillRect(cg, clipX, clipY, clipW, clipH);
               this.blitRegion(cg, layer, 0, modY, endModX, this.dims[1] - endModY, this.dims[0] - endModX + destX, destY, useClip);
               GameEngine.fillRect(cg, clipX, clipY, clipW, clipH);
               this.blitRegion(cg, layer, 0, 0, endModX, endModY, this.dims[0] - endModX + destX, this.dims[1] - endModY + destY, useClip);
            }

            // One more call with the saved clip after all parts are drawn.
            GameEngine.fillRect(cg, clipX, clipY, clipW, clipH);
         }

         Display2.endProfileEvent();
      }

   }

   /**
    * Draws (cols + 1) x (rows + 1) tiles starting at tileX, tileY. With flag 4 set, x and y become
    * positions inside the circular buffer and go back to 0 when they pass its edge.
    */
   private void drawTiles(javax.microedition.canvas.CanvasGraphics cg, int layer, int tileX, int tileY, int cols, int rows, int x, int y) {
      boolean wrapEdges = this.hasFlag(layer, 4);
      int[] params = this.layerState[layer];
      byte[][] tiles = this.layerTiles[layer];
      int[] dims = this.dims;
      boolean isRowRepeatable = this.hasFlag(layer, 1);
      boolean isRowPatternRepeatable = this.hasFlag(layer, 2);
      int nbTilesPerRow = params[2];
      int nbTileRows = params[3];
      byte[] tileIds = tiles[0];
      byte[] extraTileData = tiles[1];
      int tileW = dims[2];
      int tileH = dims[5];
      int clipX = Display2.getClipX(cg);
      int clipY = Display2.getClipY(cg);
      int clipW = Display2.getClipWidth(cg);
      int clipH = Display2.getClipHeight(cg);
      if (wrapEdges) {
         // Example: tileX 13, shift 4, buffer 192 gives 208 % 192 = 16. A negative tile gives a
         // negative remainder, which is fixed by adding the buffer size.
         x += (tileX << dims[3]) % params[7];
         y += (tileY << dims[6]) % params[8];
         if (x < 0) {
            x += params[7];
         }

         if (y < 0) {
            y += params[8];
         }
      }

      // With repeating columns, tileX is brought into 0 .. nbTilesPerRow - 1 by repeated steps.
      if (isRowRepeatable) {
         for(; tileX < 0; tileX += nbTilesPerRow) {
            ;
         }

         for(; tileX >= nbTilesPerRow; tileX -= nbTilesPerRow) {
            ;
         }
      } else if (!this.hasFlag(layer, 16)) {
         if (tileX < 0) {
            x -= tileX * tileW;
            cols += tileX;
            tileX = 0;
            if (wrapEdges && x >= params[7]) {
               x = 0;
            }
         }

         if (tileX + cols >= nbTilesPerRow) {
            cols = nbTilesPerRow - tileX - 1;
         }

         if (cols < 0) {
            return;
         }
      }

      // Same normalizing and cutting for rows, using bit 2 for repeat and bit 32 for clamp.
      if (isRowPatternRepeatable) {
         for(; tileY < 0; tileY += nbTileRows) {
            ;
         }

         for(; tileY >= nbTileRows; tileY -= nbTileRows) {
            ;
         }
      } else if (!this.hasFlag(layer, 32)) {
         if (tileY < 0) {
            y -= tileY * tileH;
            rows += tileY;
            tileY = 0;
            if (wrapEdges && y >= params[8]) {
               y = 0;
            }
         }

         if (tileY + rows >= nbTileRows) {
            rows = nbTileRows - tileY - 1;
         }

         if (rows < 0) {
            return;
         }
      }

      // Overlay tiles are read at the same index as this layer's tiles, so the overlay map needs
      // at least as many entries.
      byte[] overlayFlags = null;
      byte[] overlayTiles = null;
      if (layer == this.overlayLayer && this.overlayIndex > 0) {
         byte[][] overlay = this.layerTiles[this.overlayIndex];
         overlayTiles = overlay[0];
         overlayFlags = overlay[1];
      }

      Sprite jc = this.layerRenderers[layer];
      javax.microedition.canvas.OffscreenBuffer[] ca = this.layerBuffers[layer];

      // rows and cols are inclusive: each loop runs one time more than its count
      while(rows-- >= 0) {
         int tileCol = tileX;
         int colsLeft = cols;
         int drawX = x;

         while(colsLeft-- >= 0) {
            // Indexes past the end of the tile array are skipped, but their cell still advances.
            int i = tileCol + tileY * nbTilesPerRow;
            if (i < tileIds.length) {
               int idx0 = tileIds[i] & 255;
               // Id 255 marks an empty cell, which is not painted; flag 128 still clears it.
               boolean hasTile0 = idx0 == 255;
               if (this.hasFlag(layer, 128)) {
                  int c = cg.getColor();
                  cg.setColor(0);
                  cg.fillRect(drawX, y, tileW, tileH);
                  cg.setColor(c);
               }

               if (!hasTile0) {
                  // Bits 1 and 2 of the extra byte move the frame anchor to the right or bottom
                  // edge of the cell; the whole byte is also passed to the sprite.
                  int extraData = extraTileData != null ? extraTileData[i] & 255 : 0;
                  Display2.setClipRect(cg, drawX, y, tileW, tileH);
                  // A sprite with no frames paints the id as a module; otherwise the id is painted
                  // as a frame.
                  if (jc.getFrameCount() == 0) {
                     jc.paintModule(cg, idx0, drawX, y, extraData);
                  } else {
                     jc.paintFrame(cg, idx0, (extraData & 1) != 0 ? drawX + tileW : drawX, (extraData & 2) != 0 ? y + tileH : y, extraData);
                  }

                  if (layer == this.overlayLayer && this.overlayIndex > 0) {
                     int idx1 = overlayTiles[i] & 255;
                     boolean hasTile1 = idx1 == 255;
                     if (!hasTile1) {
                        Sprite jc1 = this.layerRenderers[this.overlayIndex];
                        int extraData1 = overlayFlags != null ? overlayFlags[i] & 255 : 0;
                        if (jc1.getFrameCount() != 0) {
                           // For a framed overlay sprite, the frame's first module is painted.
                           idx1 = jc1.getFrameFirstModuleId(idx1);
                        }

                        if (this.blendMode == 2 || this.blendMode == 3) {
                           jc1.paintModuleEffect(cg, idx1, ca[0], drawX, y, tileW, tileH);
                        } else if (this.blendMode == 1) {
                           jc1.paintModule(cg, idx1, drawX, y, extraData1);
                        }
                     }
                  }

                  GameEngine.fillRect(cg, clipX, clipY, clipW, clipH);
               }
            }

            drawX += tileW;
            ++tileCol;
            // Past the last column the row ends, unless columns repeat, in which case it wraps to
            // column 0.
            if (tileCol >= nbTilesPerRow) {
               if (!isRowRepeatable) {
                  break;
               }

               tileCol = 0;
            }

            if (wrapEdges && drawX >= params[7]) {
               drawX = 0;
            }
         }

         y += tileH;
         ++tileY;
         // Past the last row the method returns, unless rows repeat.
         if (tileY >= nbTileRows) {
            if (!isRowPatternRepeatable) {
               return;
            }

            tileY = 0;
         }

         if (wrapEdges && y >= params[8]) {
            y = 0;
         }
      }

   }

   /**
    * Copies the region at srcX, srcY of the layer buffer to destX, destY by clipping to the
    * destination and drawing the whole buffer offset by -src. With boundaryCheck, regions lying
    * fully off screen are skipped.
    */
   private void blitRegion(javax.microedition.canvas.CanvasGraphics cg, int layer, int srcX, int srcY, int width, int height, int destX, int destY, boolean boundaryCheck) {
      if (boundaryCheck) {
         if (destX > Display2.getScreenWidth() || destY > Display2.getScreenHeight() || destX + width < 0 || destY + height < 0) {
            return;
         }

         Display2.setClipRect(cg, destX, destY, width, height);
         Display2.setClipRect(cg, 0, 0, Display2.getScreenWidth(), Display2.getScreenHeight());
         cg.drawImage(this.layerBuffers[layer][0], destX - srcX, destY - srcY, 0);
      } else {
         Display2.setClipRect(cg, destX, destY, width, height);
         cg.drawImage(this.layerBuffers[layer][0], destX - srcX, destY - srcY, 0);
      }

   }

   /**
    * True if any bit of flag is set, so 17 tests bit 1 or bit 16.
    */
   private final boolean hasFlag(int layer, int flag) {
      return (this.layerState[layer][15] & flag) != 0;
   }

   public final int getTileWidth() {
      return this.dims[2];
   }

   /**
    * Stored in dims[8] and dims[9], where drawCachedView reads them as the edge of the scrolled
    * area.
    */
   public final void setScrollOffset(int x, int y) {
      this.dims[8] = x;
      this.dims[9] = y;
   }

   public final void setScrollRate(int layer, int rateX, int rateY) {
      this.scrollRateX[layer] = rateX;
      this.scrollRateY[layer] = rateY;
   }

   /**
    * Image mode: layerState rows stay null until setLayerImage, so each layer needs that call
    * before setCamera or paint. The tile geometry in dims stays zero.
    */
   public final void initLayers(int nLayers, int viewX, int viewY, int viewWidth, int viewHeight) {
      this.buffered = true;
      this.layerCount = nLayers;
      this.layerBuffers = new javax.microedition.canvas.OffscreenBuffer[this.layerCount][1];
      this.layerGraphics = new javax.microedition.canvas.CanvasGraphics[this.layerCount][1];
      this.layerTiles = new byte[this.layerCount][2][];
      this.layerRenderers = new Sprite[this.layerCount];
      this.scrollRateX = new int[this.layerCount];
      this.scrollRateY = new int[this.layerCount];
      this.layerState = new int[this.layerCount][];
      this.dims = new int[10];
      this.originX = viewX;
      this.originY = viewY;
      this.dims[0] = viewWidth;
      this.dims[1] = viewHeight;
      this.ready = true;
   }

   /**
    * Marks the layer loaded with its camera at 0,0 and its pixel size taken from the origin
    * values.
    */
   public final void setLayerImage(int nLayer, javax.microedition.canvas.OffscreenBuffer bImage, int nRateX, int nRateY) {
      if (this.ready) {
         this.layerBuffers[nLayer][0] = bImage;
         this.setScrollRate(nLayer, nRateX, nRateY);
         this.layerState[nLayer] = new int[16];
         int[] nParam = this.layerState[nLayer];
         nParam[4] = this.originX;
         nParam[5] = this.originY;
         nParam[13] = 0;
         nParam[14] = 0;
         nParam[0] = 1;
         nParam[1] = 1;
      }

   }

   /**
    * pIn starts with two shorts giving the width and height in tiles, and pixel sizes come from
    * the tile size set by initTileset. Circular buffer size is the view rounded down to whole
    * tiles plus one tile, and one more tile if the margin is under a tile. View 176 with tile 16
    * gives 192; view 170 gives 176, then 192.
    */
   public final void loadLayer(int nLayer, byte[] pIn, byte[] pTileMap, byte[] pTileFlags, Sprite jc, int nCircularBuffer) {
      if (this.ready) {
         this.releaseLayer(nLayer, false);
         this.layerTiles[nLayer][0] = pTileMap;
         this.layerTiles[nLayer][1] = pTileFlags;
         int[] nParam = this.layerState[nLayer];
         int[] dims = this.dims;
         nParam[2] = Display2.readShort(pIn, 0);
         nParam[3] = Display2.readShort(pIn, 2);
         nParam[4] = nParam[2] * dims[2];
         nParam[5] = nParam[3] * dims[5];
         this.layerRenderers[nLayer] = jc;
         if (nCircularBuffer >= 0) {
            try {
               nParam[6] = nCircularBuffer;
               nParam[7] = (dims[0] & ~dims[4]) + dims[2] * 1;
               nParam[8] = (dims[1] & ~dims[7]) + dims[5] * 1;
               if (nParam[7] - dims[0] < dims[2]) {
                  nParam[7] += dims[2];
               }

               if (nParam[8] - dims[1] < dims[5]) {
                  nParam[8] += dims[5];
               }

               javax.microedition.canvas.OffscreenBuffer[] e = this.layerBuffers[nLayer];
               // A layer naming itself owns the buffer and reuses an existing one of the same
               // size. Otherwise creation is retried every 10 ms while it throws, and the new
               // buffer is filled with color 0. Other layers share the owner's buffer and
               // graphics, so the owner has to be loaded first.
               if (nCircularBuffer == nLayer) {
                  if (e[0] == null || e[0].width != nParam[7] || e[0].height != nParam[8]) {
                     Exception E = null;

                     // retry until the buffer could be created
                     do {
                        try {
                           if (E != null) {
                              Thread.sleep(10L);
                              E = null;
                           }

                           e[0] = javax.microedition.canvas.OffscreenBuffer.createBuffer(nParam[7], nParam[8]);
                        } catch (Exception ex) {
                           E = ex;
                        }
                     } while(E != null);

                     this.layerGraphics[nLayer][0] = e[0].getGraphics();
                     this.layerGraphics[nLayer][0].setColor(0);
                     this.layerGraphics[nLayer][0].fillRect(0, 0, e[0].width, e[0].height);
                  }
               } else {
                  if (this.layerBuffers[nCircularBuffer][0] == null) {
                     String message = "zJYLibPlayer.Tileset_LoadLayer. layer " + nCircularBuffer + " has no circular buffer allocated";
                  }

                  e[0] = this.layerBuffers[nCircularBuffer][0];
                  this.layerGraphics[nLayer][0] = this.layerGraphics[nCircularBuffer][0];
               }

               // Flag 4 sends drawCachedView to the circular-buffer path.
               this.setLayerFlag(nLayer, 4, true);
            } catch (Exception ex) {
               String message = "zJYLibPlayer.Tileset_LoadLayer.pb while ceating circular buffer : " + ex.toString();
            }
         }

         // A cached range of -1 forces a full redraw on the next draw. The repeat, clamp and flip
         // flags are cleared, while flag 4 is kept.
         nParam[9] = -1;
         nParam[10] = -1;
         nParam[11] = -1;
         nParam[12] = -1;
         nParam[0] = 1;
         nParam[1] = 1;
         nParam[13] = 0;
         nParam[14] = 0;
         this.setLayerFlag(nLayer, 1, false);
         this.setLayerFlag(nLayer, 16, false);
         this.setLayerFlag(nLayer, 2, false);
         this.setLayerFlag(nLayer, 32, false);
         this.setLayerFlag(nLayer, 8, false);
      }

   }

   /**
    * Slot 6 is 0 unless loadLayer set a buffer index, so layer 0 always qualifies. A layer such as
    * 2 whose slot 6 is 1 is not drawn here.
    */
   public final void paint(javax.microedition.canvas.CanvasGraphics cg) {
      int[][] states = this.layerState;

      for(int l = 0; l < this.layerCount; ++l) {
         if (states[l][6] >= l) {
            this.drawCachedView(cg, 0, 0, l);
         }
      }

   }

   /**
    * Passes keepBuffers true, so layer 0's buffer is released as well.
    */
   public final void releaseFirstLayer() {
      this.releaseLayer(0, true);
   }

   /**
    * Example: rate -50 with rectX2 200 gives 50 * 200 / 100 = 100. With flag 8, Y counts from the
    * bottom: height 480, view 208 and scrolledY 100 give 172. Flags 16 and 32 keep the view inside
    * the layer.
    */
   public final void setCamera(int rectX2, int rectY2) {
      for(int l = 0; l < this.layerCount; ++l) {
         int[] params = this.layerState[l];
         int[] dims = this.dims;
         if (this.ready) {
            if (l >= 0 && l < this.layerCount) {
               if (params[0] != 1 || params[1] != 1) {
                  continue;
               }

               int scrolledX = (this.scrollRateX[l] + 100) * rectX2 / 100;
               int scrolledY = (this.scrollRateY[l] + 100) * rectY2 / 100;
               params[13] = scrolledX;
               params[14] = (params[15] & 8) != 0 ? this.layerState[l][5] - this.dims[1] - scrolledY : scrolledY;
               if ((params[15] & 16) != 0) {
                  if (params[13] < 0) {
                     params[13] = 0;
                  } else if (params[13] + dims[0] > params[4]) {
                     params[13] = params[4] - dims[0];
                  }
               }

               if ((params[15] & 32) != 0) {
                  if (params[14] < 0) {
                     params[14] = 0;
                  } else if (params[14] + dims[1] > params[5]) {
                     params[14] = params[5] - dims[1];
                  }
               }
            } else {
               String message = "Tileset_SetCamera: nLayer invalid : " + l;
            }
         }
      }

   }

   /**
    * Tile sizes are stored as 1 << shift, with their shifts and masks; loadLayer uses the masks to
    * size circular buffers.
    */
   public final void initTileset(int nLayers, int viewWidth, int viewHeight, int tileWidth, int tileHeight) {
      this.layerCount = nLayers;
      this.dims = new int[10];
      this.layerState = new int[this.layerCount][16];
      this.layerTiles = new byte[this.layerCount][2][];
      this.layerBuffers = new javax.microedition.canvas.OffscreenBuffer[this.layerCount][1];
      this.layerGraphics = new javax.microedition.canvas.CanvasGraphics[this.layerCount][1];
      this.layerRenderers = new Sprite[this.layerCount];
      this.scrollRateX = new int[this.layerCount];
      this.scrollRateY = new int[this.layerCount];
      this.dims[0] = viewWidth;
      this.dims[1] = viewHeight;
      int xShift = Display2.log2(tileWidth);
      int yShift = Display2.log2(tileHeight);
      if (1 << xShift != tileWidth) {
         StringBuilder sTileset_Init_usi = new StringBuilder("Tileset_Init. using zJYLibConfig.tileset_UseTileShift with non power of 2 tile width");
         sTileset_Init_usi.append(xShift).toString();
      }

      if (1 << yShift != tileHeight) {
         StringBuilder sTileset_Init_usi = new StringBuilder("Tileset_Init. using zJYLibConfig.tileset_UseTileShift with non power of 2 tile height");
         sTileset_Init_usi.append(yShift).toString();
      }

      this.dims[3] = xShift;
      this.dims[2] = 1 << xShift;
      this.dims[4] = this.dims[2] - 1;
      this.dims[6] = yShift;
      this.dims[5] = 1 << yShift;
      this.dims[7] = this.dims[5] - 1;
      this.ready = true;
   }

   /**
    * Reads layer 0 only; layerState is used before the ready check, so an init method must have
    * run. Flag 8 mirrors tileY as setCamera does. Returns an id 0..255, or -1 when not ready, not
    * loaded or out of range.
    */
   public final int getTile(int tileX, int tileY) {
      int layer = 0;
      int[] pLayerOpt = this.layerState[layer];
      if ((pLayerOpt[15] & 8) != 0) {
         tileY = pLayerOpt[5] - this.dims[1] - tileY;
      }

      if (!this.ready) {
         return -1;
      } else if (this.layerCount <= layer) {
         StringBuilder sGetTile = new StringBuilder("Tileset_GetTile: nLayer invalid : ");
         sGetTile.append(layer).toString();
         return -1;
      } else if (pLayerOpt[0] == 1 && pLayerOpt[1] == 1) {
         if (tileX >= 0 && tileX < pLayerOpt[2]) {
            if (tileY >= 0 && tileY < pLayerOpt[3]) {
               return this.layerTiles[0][0][pLayerOpt[2] * tileY + tileX] & 255;
            } else {
               String sGetTile = "Tileset_GetTile: y value out of bound [" + tileY + "]  0 <= y < " + pLayerOpt[3];
               return -1;
            }
         } else {
            String message = "Tileset_GetTile: x value out of bound [" + tileX + "]  0 <= x < " + pLayerOpt[2];
            return -1;
         }
      } else {
         return -1;
      }
   }

   /**
    * Releases from the last layer to the first, buffers included.
    */
   public final void releaseAllLayers() {
      for(int l = this.layerCount - 1; l >= 0; --l) {
         this.releaseLayer(l, true);
      }

   }

   /**
    * A null cg lets the tile path refresh circular-buffer strips without drawing to the screen;
    * the buffered path returns at its null check.
    */
   public final void updateAllLayers() {
      for(int l = 0; l < this.layerCount; ++l) {
         this.drawCachedView((javax.microedition.canvas.CanvasGraphics)null, 0, 0, l);
      }

   }

   /**
    * Pixel width of layer 0, or -1 when not ready or not loaded.
    */
   public final int getLayerWidth() {
      int nLayer = 0;
      int[] mLayer = this.layerState[nLayer];
      if (!this.ready) {
         return -1;
      } else if (this.layerCount <= nLayer) {
         StringBuilder sGetLayerWidth = new StringBuilder("Tileset_GetLayerWidth: nLayer invalid : ");
         sGetLayerWidth.append(nLayer).toString();
         return -1;
      } else if (mLayer[0] == 1 && mLayer[1] == 1) {
         return mLayer[4];
      } else {
         return -1;
      }
   }

   /**
    * Pixel height of layer 0, or -1 when not ready or not loaded.
    */
   public final int getLayerHeight() {
      int nLayer = 0;
      int[] mLayer = this.layerState[nLayer];
      if (!this.ready) {
         return -1;
      } else if (this.layerCount <= nLayer) {
         StringBuilder sGetLayerHeight = new StringBuilder("Tileset_GetLayerHeight: nLayer invalid : ");
         sGetLayerHeight.append(nLayer).toString();
         return -1;
      } else if (mLayer[0] == 1 && mLayer[1] == 1) {
         return mLayer[5];
      } else {
         return -1;
      }
   }

   /**
    * Width of layer 0 in tiles, or -1 when not ready or not loaded.
    */
   public final int getTileCountWidth() {
      int nLayer = 0;
      int[] params = this.layerState[nLayer];
      if (!this.ready) {
         return -1;
      } else if (this.layerCount <= nLayer) {
         StringBuilder sGetLayerTileCountWidth = new StringBuilder("Tileset_GetLayerTileCountWidth: nLayer invalid : ");
         sGetLayerTileCountWidth.append(nLayer).toString();
         return -1;
      } else if (params[0] == 1 && params[1] == 1) {
         return params[2];
      } else {
         return -1;
      }
   }

   /**
    * Height of layer 0 in tiles, or -1 when not ready or not loaded.
    */
   public final int getTileCountHeight() {
      int nLayer = 0;
      int[] params = this.layerState[nLayer];
      if (!this.ready) {
         return -1;
      } else if (this.layerCount <= nLayer) {
         StringBuilder sGetLayerTileCountHeight = new StringBuilder("Tileset_GetLayerTileCountHeight: nLayer invalid : ");
         sGetLayerTileCountHeight.append(nLayer).toString();
         return -1;
      } else if (params[0] == 1 && params[1] == 1) {
         return params[3];
      } else {
         return -1;
      }
   }
}
