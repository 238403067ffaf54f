/*
 * Caches texts by integer id in two maps chosen by id / 10000: id 25 goes to map 0, id 10025 to
 * map 1. init() must run before any other call; loadTextFile copies entries from an INI file, and
 * clearLocalCache empties only map 1.
 */
package com.dorverel.app;

import com.dorverel.engine.IniParser;
import com.dorverel.engine.IntHashMap;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Text table: pairs of ID and text.
 */
public final class TextTable
{
  /**
   * all text pairs
   */
  private static IntHashMap[] textCaches;

  /**
   * Query text by id
   * @param id the id
   * @return  text
   */
  public static String getText(int id)
  {
    // get type 0/1 | id 0000 - 9999

    int type = (id /10000);
    // id / 10000 must be 0 or 1. An unknown id is stored as an empty string, so later lookups
    // return "" straight from the map.
    String value = (String)  textCaches[type].get(id);

    if(value == null)
    {
      textCaches[type].put(id, "");
      value = "";
    }

    return value;
  }

  public static void init()
  {
    textCaches = new IntHashMap[2];

    for(int i=0; i<2; ++i)
    {
      textCaches[i] = new IntHashMap((byte) 0);
    }
  }

  public static void clearLocalCache()
  {
    textCaches[1].clear();
  }

  public static void loadTextFile(int fileId)
  {
    // File id 3 reads /txt3.ini with key TXT3.
    String path = "/txt"+fileId+".ini";

    String key = "TXT"+fileId;

    Hashtable  set = IniParser.parseFile(path, 0, 3, key, "UTF-8");

    if(set != null)
    {
      Enumeration keys = set.keys();
      Integer res = null;
      String[] value = null;

      int val = 0;

      while(keys.hasMoreElements())
      {
        // Keys are Integer ids and values String arrays; only the first element is stored.
        res = (Integer) keys.nextElement();
        val = res.intValue();
        value = (String[]) set.get(res);
        set.remove(res);
        textCaches[val/10000].put(val, value[0]);
      }

      set.clear();
    }

  }


}
