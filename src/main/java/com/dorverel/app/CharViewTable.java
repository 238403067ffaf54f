/*
 * Loads the char_view.ini resource through IniParser on the first lookup, then returns the short
 * array stored for an id, or null when absent.
 */
package com.dorverel.app;

import com.dorverel.engine.IniParser;
import java.util.Hashtable;

public final class CharViewTable {
    private static Hashtable views;
    private static boolean loaded;

    public static short[] getCharView(int id) {
        if (!loaded && !loaded) {
            views = IniParser.parseFile("/char_view.ini", 1, 1, "CHARVIEW", "UTF-8");
            loaded = true;
        }
        return (short[]) views.get(new Integer(id));
    }
}
