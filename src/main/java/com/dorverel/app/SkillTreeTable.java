/*
 * Parses /skill_tree.ini once, on the first lookup, into a static Hashtable of short[] rows keyed
 * by Integer id, and serves later lookups from it. For an unknown id, getSkillRow returns null and
 * getSkillLevel fails when it reads element 2.
 */
package com.dorverel.app;

import java.util.Hashtable;

import com.dorverel.engine.IniParser;

public final class SkillTreeTable {
    private static Hashtable skillTreeTable;

    private static void loadSkillTree() {
        if (skillTreeTable == null)
            skillTreeTable = IniParser.parseFile("/skill_tree.ini", 0, 1, "skillTree", "UTF-8");
    }

    public static short[] getSkillRow(int id) {
        if (skillTreeTable == null) loadSkillTree();
        return (short[]) skillTreeTable.get(new Integer(id));
    }

    public static short getSkillLevel(int id) {
        if (skillTreeTable == null) loadSkillTree();
        short[] row = (short[]) skillTreeTable.get(new Integer(id));
        return row[2];
    }
}
