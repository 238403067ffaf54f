/*
 * Static helpers for drawing and loading. drawTileFrame and drawTopBar build a window frame and a
 * horizontal bar from numbered Sprite frames, painting the repeated middle pieces first and the
 * caps or corners last so these cover the seams. The other methods wrap string building, a
 * one-millisecond sleep and two GameEngine calls.
 */
package com.dorverel.engine;

public final class DrawUtil {
	private static boolean enabled;

	static {
		enabled = true;
	}

	public static final String appendInt(String text, int value) {
		return new StringBuffer(text).append(value).toString();
	}

	public static final void pause() {
		try {
			// An interrupt only prints the stack trace, and then the method returns.
			Thread.sleep(1);
		} catch(InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clips to the area (fillScreenRect sets the clip), covers it with 16px cells, draws the
	 * edges, then lifts the clip to the full screen for the corners. edgeWidth and edgeHeight
	 * must be non-zero. With a null sprite only the clip is set.
	 */
	public static void drawTileFrame(int x, int y, int width, int height, Sprite sprite, int edgeWidth, int edgeHeight, int fillTile) {
		Display2.fillScreenRect(x, y, width, height);
		if(sprite != null) {
			// number of 16px tiles needed to cover the area, rounded up
			int rows = height / 16 + (height % 16 > 0 ? 1 : 0);
			// Example: width 40 gives 2 + 1 = 3 columns, covering 48 pixels.
			int columns = width / 16 + (width % 16 > 0 ? 1 : 0);
			// A fillTile of -1 paints sprite frame 2 in every cell; any other value goes through
			// Display2.fillTileImage and drawTiledRegion on GameEngine.graphics2 instead.
			if(fillTile != -1) {
				Display2.fillTileImage(fillTile);
				Display2.drawTiledRegion(GameEngine.graphics2, x, y, width, height);
			}
			else {
				int row = 0;
				while(row < rows) {
					int column = 0;
					while(column < columns) {
						sprite.paintFrameAt(2, column * 16 + x, row * 16 + y);
						++column;
					}

					++row;
				}
			}

			// With width 40 and edgeWidth 16 there are 2 edge pieces, at x and x + 16; the
			// remainder of 8 adds one more at x + 24, overlapping the second, so the edge ends at
			// x + width.
			int horizontalCount = width / edgeWidth;
			int verticalCount = height / edgeHeight;
			int index = 0;
			while(index < horizontalCount) {
				sprite.paintFrameAt(5, index * edgeWidth + x, y);
				// Bottom and right edges are anchored at y + height and x + width, not one
				// piece-size inside them.
				sprite.paintFrameAt(6, index * edgeWidth + x, y + height);
				++index;
			}

			if(width % edgeWidth > 0) {
				sprite.paintFrameAt(5, x + width - edgeWidth, y);
				sprite.paintFrameAt(6, x + width - edgeWidth, y + height);
			}

			index = 0;
			while(index < verticalCount) {
				sprite.paintFrameAt(3, x, index * edgeHeight + y);
				sprite.paintFrameAt(4, x + width, index * edgeHeight + y);
				++index;
			}

			if(height % edgeHeight > 0) {
				sprite.paintFrameAt(3, x, y + height - edgeHeight);
				sprite.paintFrameAt(4, x + width, y + height - edgeHeight);
			}

			Display2.fillScreenRect(0, 0, Display2.getScreenWidth(), Display2.getScreenHeight());
			sprite.paintFrameAt(7, x, y);
			sprite.paintFrameAt(8, x + width, y);
			sprite.paintFrameAt(9, x, y + height);
			sprite.paintFrameAt(10, x + width, y + height);
		}
	}

	public static void drawTopBar(int x, int y, int width, Sprite sprite, int leftWidth, int segmentWidth, int rightWidth) {
		if(sprite != null) {
			// segmentWidth must be non-zero. Example: width 90, caps 10 and 10, segmentWidth 16
			// gives 70 / 16 = 4 pieces; the 6 pixels left over add a fifth piece at x + 64, flush
			// against the right cap.
			int count = (width - leftWidth - rightWidth) / segmentWidth;
			int index = 0;
			while(index < count) {
				sprite.paintFrameAt(16, x + leftWidth + index * segmentWidth, y);
				++index;
			}

			if((width - leftWidth - rightWidth) % segmentWidth > 0) {
				sprite.paintFrameAt(16, x + width - rightWidth - segmentWidth, y);
			}

			// Caps are painted after the middle pieces so they sit on top where the two overlap.
			sprite.paintFrameAt(15, x, y);
			sprite.paintFrameAt(17, x + width - rightWidth, y);
		}
	}

	static boolean isNotNull(javax.microedition.canvas.CanvasGraphics graphics) {
		boolean result = graphics != null ? true : false;
		return result;
	}

	public static byte[] loadBytes(String path) {
		return GameEngine.readAllBytes(GameEngine.openResource(path));
	}

	public static int[] resizeArray(int[] values, int size) {
		return GameEngine.sortIndices(values, size);
	}
}
