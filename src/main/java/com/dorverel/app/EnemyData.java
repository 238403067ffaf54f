/*
 * Keeps kill counts for a fixed set of enemy ids and turns enemy rows from /enemy.ini into the
 * base stats of an enemy instance. killCounts is shared static state. loadSkillBonusTable fills it
 * from the SPECIAL_ENEMY_KILLED_TIMES_RMS record, addKill and resetKillCounts change it, and
 * loadSkillTable writes it back, so changes stay in memory until that write. loadStats reads the
 * enemy row through resetSkillStat, which parses the file on first use and caches it. It then
 * raises attack and hit points by the kill count, and for ids 101 to 110 also both defenses.
 */
package com.dorverel.app;

import com.dorverel.engine.RmsStorage;
import com.dorverel.engine.IniParser;
import java.util.Hashtable;

public final class EnemyData extends SkillStats {

    /**
     * Set once enemyTable has been parsed and never cleared in this class, so the file is read at
     * most once per run.
     */
    private static boolean loaded;
    private static Hashtable enemyTable;

    /**
     * Ids for which isListedEnemy returns true; only 104 here.
     */
    private static byte[] hiddenIds = {104};
    /**
     * Each row is {enemy id, kill count}. A count is a byte, so it stops at 127 instead of
     * growing further.
     */
    private static byte[][] killCounts = {
            {101, 0},
            {102, 0},
            {103, 0},
            {104, 0},
            {105, 0},
            {111, 0},
            {112, 0},
            {113, 0},
            {114, 0}
    };

    /**
     * Rows of fourteen ints, each led by the enemy id named in its comment; there is no row for
     * 104, and the rows are not in id order.
     */
    public static final int[][] defaults = {
            // 111
            new int[]{
                    111,
                    8000,
                    2015,
                    1000,
                    2013,
                    1000,
                    2014,
                    1000,
                    3068,
                    150,
                    -1,
                    0,
                    -1,
                    0
            },
            // 112 (same as 111)
            new int[]{
                    112,
                    8000,
                    2015,
                    1000,
                    2013,
                    1000,
                    2014,
                    1000,
                    3068,
                    150,
                    -1,
                    0,
                    -1,
                    0
            },
            // 113 (same as 111)
            new int[]{
                    113,
                    8000,
                    2015,
                    1000,
                    2013,
                    1000,
                    2014,
                    1000,
                    3068,
                    150,
                    -1,
                    0,
                    -1,
                    0
            },
            // 114 (same as 111)
            new int[]{
                    114,
                    8000,
                    2015,
                    1000,
                    2013,
                    1000,
                    2014,
                    1000,
                    3068,
                    150,
                    -1,
                    0,
                    -1,
                    0
            },
            // 101
            new int[]{
                    101,
                    10000,
                    2015,
                    1000,
                    2013,
                    1000,
                    2014,
                    1000,
                    3215,
                    160,
                    3214,
                    160,
                    -1,
                    0
            },
            // 102
            new int[]{
                    102,
                    10000,
                    2015,
                    1000,
                    2013,
                    100,
                    2014,
                    1000,
                    3214,
                    80,
                    3213,
                    70,
                    -1,
                    0
            },
            // 103
            new int[]{
                    103,
                    10000,
                    2015,
                    1000,
                    2013,
                    100,
                    2014,
                    1000,
                    3213,
                    70,
                    3212,
                    60,
                    -1,
                    0
            },
            // 105
            new int[]{
                    105,
                    10000,
                    2015,
                    1000,
                    2013,
                    100,
                    2014,
                    1000,
                    3212,
                    60,
                    3211,
                    50,
                    -1,
                    0
            }
    };

    // 保存图鉴记录到RMS
    public static void loadSkillTable() {
        // Flattens the table row by row into id, count pairs, so data[0] is 101, data[1] its
        // count, data[2] is 102, and so on; loadSkillBonusTable reads the same layout back.
        byte[] data = new byte[killCounts.length * 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = killCounts[i / 2][i % 2];
        }
        RmsStorage.writeRecord("SPECIAL_ENEMY_KILLED_TIMES_RMS", data);
    }

    public static final short[] resetSkillStat(int id) {
        if (loaded) {
            return (short[]) enemyTable.get(new Integer(id));
        }
        if (!loaded) {
            // Parses the whole ENEMY table on the first call, and later calls take the cached path
            // above; Hashtable.get gives null for an id with no row, which loadStats checks.
            enemyTable = IniParser.parseFile("/enemy.ini", 0, 1, "ENEMY", "UTF-8");
            loaded = true;
        }
        return (short[]) enemyTable.get(new Integer(id));
    }

    public static void loadSkillBonusTable() {
        byte[] data = RmsStorage.readRecord("SPECIAL_ENEMY_KILLED_TIMES_RMS");
        int requiredLength = killCounts.length * 2;
        // A missing or short record leaves the current counts as they are, and any extra bytes in
        // a longer one are ignored.
        if (data == null || data.length < requiredLength) {
            return;
        }
        for (int i = 0; i < requiredLength; i++) {
            // Both columns are copied, so the ids in the record replace the built-in ids as well
            // as the counts.
            killCounts[i / 2][i % 2] = data[i];
        }
    }

    public static void resetKillCounts() {
        // Deletes the stored record and zeroes only the count column, keeping the ids so addKill
        // and getKillCount still find them.
        RmsStorage.deleteRecord("SPECIAL_ENEMY_KILLED_TIMES_RMS");
        int count = killCounts.length;
        for (int i = 0; i < count; i++) {
            killCounts[i][1] = 0;
        }
    }

    public static boolean isListedEnemy(int id) {
        for (int ii = hiddenIds.length - 1; ii >= 0; --ii) {
            if (id == hiddenIds[ii]) {
                return true;
            }
        }
        return false;
    }

    public static byte getKillCount(int id) {
        // An id not in the table reports zero, the same as an enemy never killed.
        for (int ii = 0; ii < killCounts.length; ++ii) {
            if (id == killCounts[ii][0]) {
                return killCounts[ii][1];
            }
        }
        return 0;
    }

    public static void addKill(int id) {
        for (int ii = killCounts.length - 1; ii >= 0; --ii) {
            // The cap keeps the byte from wrapping to -128 after 127; an unknown id changes
            // nothing, and the loop scans every row instead of stopping at the first match.
            if (id == killCounts[ii][0] && killCounts[ii][1] < Byte.MAX_VALUE) {
                killCounts[ii][1]++;
            }
        }
    }

    // stat values are stored negated with an offset of 7
    protected final void loadStats(int id) {
        short[] data = resetSkillStat(id);
        if (data != null) {
            int[] stats = this.baseStats;
            stats[20] = -1;
            // To read a value back, negate the stored field and subtract 7, so a raw value of 20
            // is stored as -27; data[7] goes to stats[21].
            stats[4] = -(data[4] + 7);
            stats[21] = -(data[7] + 7);
            stats[5] = -(data[5] + 7);
            byte kills = getKillCount(id);
            int attack = -(data[17] + 7);
            int hp = -(data[19] * 10 + 7);
            int magicDefense = -(data[20] + 7);
            int defense = -(data[18] + 7);
            // With no kills, the four combat stats keep the plain file values.
            if (kills > 0) {
                // scale the stats with the number of times this enemy was killed
                if (id >= 101 && id < 111) {
                    // Example for id 101 with two kills, raw attack 20 and raw hp 50: attack is
                    // -27, so stats[0] = -(27 + 400 + 100) = -527; hp is -(500 + 7) = -507, so
                    // stats[2] = -(20000 + 507 + 30000) = -50507.
                    stats[0] = -(-attack + 400 + kills * 50);
                    stats[2] = -(kills * 10000 + (-hp + 30000));
                    stats[3] = -(-magicDefense + 600);
                    stats[1] = -(-defense + 300);
                } else {
                    // Ids outside 101 to 110, such as 111 to 114, get smaller attack and hit point
                    // boosts and keep their file defenses.
                    stats[0] = -(-attack + 180 + kills * 50);
                    stats[2] = -(kills * 5000 + (-hp + 10000));
                    stats[3] = magicDefense;
                    stats[1] = defense;
                }
            } else {
                stats[0] = attack;
                stats[2] = hp;
                stats[3] = magicDefense;
                stats[1] = defense;
            }
            stats[15] = data[1];
            stats[13] = -(data[2] + 7);
            refreshSkills(false);
            recalcEquipBonus(true);
        }
    }
}
