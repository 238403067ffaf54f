/*
 * Reference-counted cache of PNG buffers, keyed by an Integer id (loaded from "/<id>.png") or by a
 * name (loaded from "<name>.png"). In refCounts, each buffer maps to a two-short array holding its
 * use count and a tag id. Loads add one use and unref removes one. releaseUnused evicts buffers
 * whose count is zero or below, while release evicts one buffer at once whatever its count. All
 * state is static and is created by the first load, so release and unref need a load to have
 * happened first.
 */
package com.dorverel.app;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import javax.microedition.canvas.OffscreenBuffer;

public final class ImageCache {

  private static Hashtable imageMap;
  private static Hashtable refCounts;
  /**
   * Maps a tag id of 10000 or more back to the name that keys that buffer in imageMap.
   */
  private static Hashtable nameMap;
  /**
   * Added to 10000 to make each name-loaded buffer's tag, so the first name gets 10000 and the
   * second 10001.
   */
  private static short nextNameId;
  private static OffscreenBuffer blankImage;

  public static final OffscreenBuffer loadById(int id) {
    if (imageMap == null) {
      initCache();
    }
    Integer key = new Integer(id);
    OffscreenBuffer buffer = (OffscreenBuffer) imageMap.get(key);
    if (buffer == null) {
      try {
        buffer = OffscreenBuffer.loadBuffer("/" + String.valueOf(id) + ".png");
        imageMap.put(key, buffer);
        short[] refData = new short[2];
        refData[1] = (short) id;
        refCounts.put(buffer, refData);
      } catch (IOException e) {
        String message = "Can't load /" + String.valueOf(id) + ".png";
        // A failed load returns the shared 1x1 blank buffer. Its refCounts entry already exists,
        // so the count step below still finds an array.
        buffer = blankImage;
      } catch (OutOfMemoryError e2) {
        SpriteCache.clearAll();
        buffer = blankImage;
      }
    }
    short[] refData = (short[]) refCounts.get(buffer);
    refData[0]++;
    return buffer;
  }

  public static final OffscreenBuffer loadByName(String name) {
    if (imageMap == null) {
      initCache();
    }
    OffscreenBuffer buffer = (OffscreenBuffer) imageMap.get(name);
    if (buffer == null) {
      try {
        buffer = OffscreenBuffer.loadBuffer(new StringBuilder(String.valueOf(name)).append(".png").toString());
        imageMap.put(name, buffer);
        // ids from 10000 up mark images loaded by name
        short id = (short) (nextNameId + 10000);
        nextNameId++;
        short[] refData = new short[2];
        refData[1] = id;
        // Lets release and releaseUnused find the name key again from the tag alone.
        nameMap.put(new Integer(id), name);
        refCounts.put(buffer, refData);
      } catch (Exception e) {
        String message = "Can't load /" + name + ".png";
        // Unlike loadById, a failed name load returns null and counts nothing.
        buffer = null;
      } catch (OutOfMemoryError e2) {
        SpriteCache.clearAll();
      }
    }
    if (buffer != null) {
      short[] refData = (short[]) refCounts.get(buffer);
      refData[0]++;
    }
    return buffer;
  }

  public static final void releaseUnused() {
    if (imageMap != null) {
      Enumeration enumeration = imageMap.keys();
      while (enumeration.hasMoreElements()) {
        Object key = enumeration.nextElement();
        OffscreenBuffer buffer = (OffscreenBuffer) imageMap.get(key);
        short[] refData = (short[]) refCounts.get(buffer);
        // The blank buffer starts with a count of 1, so it stays cached unless unref takes it to
        // 0.
        if (refData[0] <= 0) {
          imageMap.remove(key);
          refCounts.remove(buffer);
          nameMap.remove(new Integer(refData[1]));
        }
      }
    }
  }

  public static final void release(OffscreenBuffer buffer) {
    if (buffer != null) {
      short[] refData = (short[]) refCounts.get(buffer);
      // Tag 0 (the blank buffer) and ids of 0 or below are never evicted here.
      if (refData != null && refData[1] > 0) {
        Object key;
        if (refData[1] >= 10000) {
          key = nameMap.get(new Integer(refData[1]));
          nameMap.remove(new Integer(refData[1]));
        } else {
          key = new Integer(refData[1]);
        }
        refCounts.remove(buffer);
        imageMap.remove(key);
      }
    }
  }

  private static void initCache() {
    imageMap = new Hashtable();
    refCounts = new Hashtable();
    blankImage = OffscreenBuffer.createBuffer(1, 1);
    Integer key = new Integer(-1);
    imageMap.put(key, blankImage);
    short[] refData = new short[2];
    // A count of 1 that no load puts there keeps the blank buffer through releaseUnused.
    refData[0] = 1;
    refCounts.put(blankImage, refData);
    nameMap = new Hashtable();
  }

  public static final void unref(OffscreenBuffer buffer) {
    if (buffer != null) {
      short[] refData = (short[]) refCounts.get(buffer);
      if (refData != null) {
        refData[0]--;
      }
    }
  }

}
