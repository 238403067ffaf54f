/*
 * Lookups go through three tables set up by init: spriteIndex holds the per-id config rows,
 * spriteCache maps ids to loaded sprites, and refCounts maps each sprite to a {count, id} pair.
 * loadSprite builds a sprite on first request and raises its count; releaseSprite only lowers the
 * count, and eviction happens later in clearUnused or at once in disposeSprite.
 */
package com.dorverel.app;

import com.dorverel.engine.DrawUtil;
import com.dorverel.engine.IniParser;
import com.dorverel.engine.PooledArrays;
import com.dorverel.engine.Sprite;
import java.util.Enumeration;
import java.util.Hashtable;

/*
 * SpriteCache: loads sprites by id as described in /sprite.ini, optionally attaches their image through
 * ImageCache, and reference-counts them so a sprite is shared and dropped from the cache once unused.
 * Locked ids are never released by releaseSprite.
 */
public final class SpriteCache
{
	private static Hashtable spriteIndex;
	private static Hashtable spriteCache;
	private static Hashtable refCounts;
	private static final Sprite emptySprite = new Sprite();

	private static boolean initialized = false;

	/**
	 * Column 0 of the config row decides both module-cache building and module-data freeing, and
	 * column 3 decides image loading; an id with no row, or whose build fails, returns null and is
	 * not cached, so the next call retries it.
	 */
	public static Sprite loadSprite(int id)
	{
		if (!initialized) {
			init();
		}

		Integer key = new Integer(id);

		Sprite sprite = (Sprite)spriteCache.get(key);

		if (sprite == null)
		{
			PooledArrays info = (PooledArrays)spriteIndex.get(key);
			if (info != null)
			{
				boolean isFrame = info.getInt(0) != 0;

				boolean isImg = info.getInt(3) != 0;

				sprite = createSprite(id, isFrame, isFrame, isImg);
			}

			if (sprite != null)
			{
				spriteCache.put(key, sprite);

				refCounts.put(sprite, new short[] { 0, (short)id });
			}
		}

		if (sprite != null)
		{
			short[] rc = (short[])refCounts.get(sprite);
			// The count saturates at Short.MAX_VALUE instead of wrapping negative, where
			// clearUnused would evict a sprite still in use.
			if (rc[0] < Short.MAX_VALUE) {
				rc[0]++;
			}
		}

		return sprite;
	}

	/**
	 * Files under 26 bytes are rejected. An OutOfMemoryError while attaching the image falls
	 * through to clearAll and the sprite returns without an image; one during parsing also runs
	 * clearAll but returns null.
	 */
	private static Sprite createSprite(int spriteId, boolean isFrame, boolean buildALayer, boolean useTexture)
	{
		String filename = "/" + getSpriteName(spriteId) + MainGame.getSuffix(5);
		Sprite sprite;
		try
		{
			byte[] data = DrawUtil.loadBytes(filename);
			if (data == null) {
				String str1 = "the sprite:" + filename + " id:" + spriteId + " is miss!!";
				sprite = null;

				return sprite;
			}

			if (data.length < 26) {
				sprite = null;

				return sprite;
			}

			sprite = parseSprite(data, isFrame, buildALayer);
			if (!useTexture) {
				return sprite;
			}

			try
			{
				filename = "/" + getSpriteName(spriteId);
				javax.microedition.canvas.OffscreenBuffer image = ImageCache.loadByName(filename);
				if (image == null) {
					throw new Exception("Load Image Error! " + filename);
				}

				sprite.setImage(image);
				return sprite;
			}
			catch (OutOfMemoryError err) {
				// out of memory: free caches below and return the sprite without its image
			}
			catch (Exception localException1)
			{
				return sprite;
			}
		}
		catch (OutOfMemoryError err)
		{
			sprite = null;
		}
		catch (Exception localException3)
		{
			return null;
		}

		clearAll();
		return sprite;
	}

	private static Sprite parseSprite(byte[] data, boolean loadGfx, boolean freeBuffer)
	{
		Sprite ret = new Sprite();

		ret.load(data);
		int k;
		if (loadGfx) {
			// The loop body runs at most once, and module caches are built only when the sprite
			// has at least one palette.
			for (k = 0; k < 1; k++) {
				if (ret.paletteCount <= 0) {
					break;
				}
				ret.buildModuleCache();
			}

		}

		if ((loadGfx) && (freeBuffer)) {
			ret.freeModuleData();
		}

		return ret;
	}

	public static void init()
	{
		if (!initialized)
		{
			String sprFilenameString = "/sprite.ini";

			// getSpriteName, releaseSprite and disposeSprite read spriteIndex without calling
			// init, so they need init to have run, which the first loadSprite does.
			spriteIndex = IniParser.parseFile(sprFilenameString, 0, 4, "SPR", "UTF-8");
			System.out.println("s_SpritesCfg:" + spriteIndex);

			spriteCache = new Hashtable();

			refCounts = new Hashtable();

			initialized = true;
		}
	}

	public static void releaseSprite(Sprite sprite)
	{
		if ((sprite == null) || (sprite == emptySprite)) {
			return;
		}

		short[] rc = (short[])refCounts.get(sprite);
		if (rc == null) {
			return;
		}

		short id = rc[1];

		if (MainGame.isPreloadedSprite(id)) {
			return;
		}

		// Images are unreferenced only for sprites whose entry attaches one, at the last release.
		if (rc[0] == 1 && sprite.getImage() != null)
		{
			PooledArrays info = (PooledArrays)spriteIndex.get(new Integer(id));

			if ((info != null) && (info.getInt(3) != 0)) {
				ImageCache.unref(sprite.getImage());
			}

		}

		// The count never drops below zero; a sprite reaching zero stays cached until clearUnused
		// runs.
		if (rc[0] > 0) {
			rc[0] = ((short)(rc[0] - 1));
		}
	}

	public static String getSpriteName(int spriteId)
	{
		String name = null;

		PooledArrays info = (PooledArrays)spriteIndex.get(new Integer(spriteId));

		if (info != null)
		{
			name = info.getString(2);
		}

		return name;
	}

	public static final void clearUnused()
	{
		if (initialized)
		{
			Enumeration enu = spriteCache.keys();

			while (enu.hasMoreElements())
			{
				Integer id = (Integer)enu.nextElement();

				Object spr = spriteCache.get(id);
				short[] refs = (short[])refCounts.get(spr);

				if (refs[0] <= 0)
				{
					spriteCache.remove(id);

					refCounts.remove(spr);
				}
			}
		}
	}

	/**
	 * Evicts at once whatever the count, and uses ImageCache.release rather than the unref that
	 * releaseSprite uses.
	 */
	public static void disposeSprite(Sprite sprite)
	{
		if ((sprite == null) || (sprite == emptySprite)) {
			return;
		}

		short[] rc = (short[])refCounts.get(sprite);
		if (rc == null) {
			return;
		}

		short id = rc[1];

		if (sprite.getImage() != null)
		{
			PooledArrays info = (PooledArrays)spriteIndex.get(new Integer(id));

			if ((info != null) && (info.getInt(3) != 0)) {
				ImageCache.release(sprite.getImage());
			}

		}

		spriteCache.remove(new Integer(id));
		refCounts.remove(sprite);
	}

	/**
	 * After evicting unreferenced sprites it asks ImageCache to drop unreferenced images;
	 * createSprite calls this after running out of memory.
	 */
	public static void clearAll()
	{
		clearUnused();

		ImageCache.releaseUnused();

		DrawUtil.pause();
	}
}
