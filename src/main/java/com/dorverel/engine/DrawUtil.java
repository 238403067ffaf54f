package com.dorverel.engine;

public final class DrawUtil {
	private static boolean enabled;

	static {
		enabled = true;
	}

	public static final String appendInt(String text, int value) {
		return new StringBuffer(text).append(value).toString();
	}

	/**
	 * Sleeps about one millisecond. An interruption is printed and swallowed, so the caller never
	 * sees it.
	 */
	public static final void pause() {
		try {
			Thread.sleep(1);
		} catch(InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fills the area, covers it with 16px cells, then draws edges and finally corners on top.
	 * edgeWidth and edgeHeight must be non-zero. With a null sprite only the first fill happens.
	 */
	public static void drawTileFrame(int x, int y, int width, int height, Sprite sprite, int edgeWidth, int edgeHeight, int fillTile) {
		Display2.fillScreenRect(x, y, width, height);
		if(sprite != null) {
			// number of 16px tiles needed to cover the area, rounded up
			int rows = height / 16 + (height % 16 > 0 ? 1 : 0);
			int columns = width / 16 + (width % 16 > 0 ? 1 : 0);
			if(fillTile != -1) {
				Display2.fillTileImage(fillTile);
				Display2.drawTiledRegion(GameEngine.graphics2, x, y, width, height);
			}
			else {
				int row = 0;
				while(row < rows) {
					int column = 0;
					while(column < columns) {
						sprite.paintFrame(2, column * 16 + x, row * 16 + y);
						++column;
					}

					++row;
				}
			}

			int horizontalCount = width / edgeWidth;
			int verticalCount = height / edgeHeight;
			int index = 0;
			while(index < horizontalCount) {
				sprite.paintFrame(5, index * edgeWidth + x, y);
				sprite.paintFrame(6, index * edgeWidth + x, y + height);
				++index;
			}

			// A leftover part gets one more edge frame aligned to the far end, overlapping the
			// last one. Width 50 with edgeWidth 16 gives frames at 0, 16, 32 and 34.
			if(width % edgeWidth > 0) {
				sprite.paintFrame(5, x + width - edgeWidth, y);
				sprite.paintFrame(6, x + width - edgeWidth, y + height);
			}

			index = 0;
			while(index < verticalCount) {
				sprite.paintFrame(3, x, index * edgeHeight + y);
				sprite.paintFrame(4, x + width, index * edgeHeight + y);
				++index;
			}

			if(height % edgeHeight > 0) {
				sprite.paintFrame(3, x, y + height - edgeHeight);
				sprite.paintFrame(4, x + width, y + height - edgeHeight);
			}

			Display2.fillScreenRect(0, 0, Display2.getScreenWidth(), Display2.getScreenHeight());
			sprite.paintFrame(7, x, y);
			sprite.paintFrame(8, x + width, y);
			sprite.paintFrame(9, x, y + height);
			sprite.paintFrame(10, x + width, y + height);
		}
	}

	/**
	 * Middle segments fill the gap between the end caps. With width 90, caps of 10 and
	 * segmentWidth 16, four fit and one more goes at x+64. segmentWidth must be non-zero.
	 */
	public static void drawTopBar(int x, int y, int width, Sprite sprite, int leftWidth, int segmentWidth, int rightWidth) {
		if(sprite != null) {
			int count = (width - leftWidth - rightWidth) / segmentWidth;
			int index = 0;
			while(index < count) {
				sprite.paintFrame(16, x + leftWidth + index * segmentWidth, y);
				++index;
			}

			if((width - leftWidth - rightWidth) % segmentWidth > 0) {
				sprite.paintFrame(16, x + width - rightWidth - segmentWidth, y);
			}

			sprite.paintFrame(15, x, y);
			sprite.paintFrame(17, x + width - rightWidth, y);
		}
	}

	static boolean isNotNull(javax.microedition.a.b graphics) {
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
