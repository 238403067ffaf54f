/*
 * Loads recipe tables of int arrays from ini files and carries out a craft or exchange from one
 * recipe entry. craft checks the entry's materials and coin cost against the bag and hero,
 * consumes them, rolls the success chance for ordinary crafts and adds the product with a random
 * description. Before doing so it records the product and description type in static pending
 * fields, which applyViewDef reads to add that product and show the success message. Setting
 * e_stop skips the material and coin checks and makes the chance roll compare against -1.
 */
package com.dorverel.app;

import com.dorverel.engine.GameEngine;
import com.dorverel.engine.IniParser;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Recipe tables are loaded from /trans<id>.ini and cached per id for the rest of the run; a missing
 * table is not cached.
 */
public final class Translation extends Sprite {
    private static boolean m_initialized;
    private static Hashtable m_recipeCache;
    /**
     * Set by every craft call that passes the exclusion check, even one that then fails, so these
     * describe the last attempted recipe.
     */
    private static int d_pendingItemId = -1;
    private static int d_pendingTypeId = -1;
    private static boolean d_lastCraftType = false;
    /**
     * craft refuses these product ids outright.
     */
    private static int[] m_excludedIds = new int[]{400, 402, 403, 404};
    private static boolean e_stop = false;
    private int[][] m_entries;

    public static Translation load(int id) {
        // 加载合成表数据
        int i = 0;
        if (!m_initialized) {
            m_recipeCache = new Hashtable();
            m_initialized = true;
        }
        Integer key = new Integer(id);
        Translation obj = (Translation)m_recipeCache.get(key);
        if (obj == null) {
            // Rows are Integer-keyed int arrays, copied in the table's enumeration order rather
            // than sorted by key; each row is removed from the parsed table as it is taken.
            Hashtable table = IniParser.parseFile("/trans" + id + ".ini", 0, 0, "TRANS" + id, "UTF-8");
            obj = new Translation();
            // An empty result is returned without caching, so a missing file is parsed again on
            // every call.
            if (table == null) {
                obj.m_entries = new int[0][];
                return obj;
            }
            m_recipeCache.put(key, obj);
            int count = table.size();
            obj.m_entries = new int[count][];
            Enumeration enumeration = table.keys();
            int lastIdx = count - 1;
            while (enumeration.hasMoreElements()) {
                Integer k = (Integer)enumeration.nextElement();
                obj.m_entries[i] = (int[])table.get(k);
                if (i < lastIdx) {
                    i++;
                }
                table.remove(k);
            }
        }
        return obj;
    }

    /**
     * Entry layout: [0] product id, [1] coin cost, [2] success chance, [3..10] four (material id,
     * count) pairs, [11] description type. flag marks an exchange, which skips the chance failure
     * and changes the message. Returns true on success and also when coins are short while a
     * dialog is active; otherwise returns false.
     */
    public static boolean craft(int[] entry, boolean flag) {
        int tItemId = entry[0];
        int gold = entry[1];
        int roundsOrChance = entry[2];
        int variance = entry[11];
        if (isExcluded(tItemId)) {
            return false;
        }
        d_pendingItemId = tItemId;
        d_pendingTypeId = variance;
        d_lastCraftType = flag;
        // entries 3..10 hold (material id, required count) pairs
        for (int i = 3; i <= 10 && !e_stop; i += 2) {
            int varx = entry[i];
            // The first material id of zero or less ends the list.
            if (varx <= 0) {
                break;
            }
            int count = InventoryBag.countItem(varx);
            int itemCount = entry[i + 1];
            String quantityStr;
            if (count <= 0 || count < itemCount) {
                int[] itemData = Item.getItemData(varx);
                quantityStr = TextTable.getText(itemData[12]);
                if (flag) {
                    // When the matching PayGate case is enabled and spareFlag is set, startFilter
                    // runs instead of a message (4 for exchanges, 7 for crafts). No message is
                    // shown while a dialog is active.
                    if (PayGate.isPayEnabled(4) && MainGame.spareFlag) {
                        MainGame.startFilter(4);
                        quantityStr = null;
                    } else {
                        quantityStr = quantityStr + "\\0数目不够！";
                    }
                } else if (PayGate.isPayEnabled(7) && MainGame.spareFlag) {
                    MainGame.startFilter(7);
                    quantityStr = null;
                } else {
                    quantityStr = quantityStr + "\\0数目不够！\n";
                }
                if (!MainGame.dialogActive && quantityStr != null) {
                    MainGame.showMessage(quantityStr, 1000);
                    MainGame.showCenterHint(MainGame.getScreenWidth() >> 1, MainGame.getScreenHeight() >> 1);
                }
                return false;
            }
        }
        if (MainGame.hero.getCoins() < gold && !e_stop) {
            if (MainGame.dialogActive) {
                return true;
            }
            if (PayGate.isPayEnabled(2) && MainGame.spareFlag) {
                MainGame.startFilter(2);
            } else {
                MainGame.showMessage("金钱不够！", 1000);
                MainGame.showCenterHint(MainGame.getScreenWidth() >> 1, MainGame.getScreenHeight() >> 1);
            }
            return false;
        }
        // Consumes all four pairs without counting again, relying on the check above.
        for (int m = 3; m <= 10; m += 2) {
            int iid = entry[m];
            int amt = entry[m + 1];
            InventoryBag.removeItemsByCount(iid, amt);
            TaskManager.advanceTask(iid, amt, 2);
        }
        MainGame.hero.spendCoins(gold);
        int rand = GameEngine.randomRange(0, 100);
        // Example: a chance of 60 fails on a roll of 75 and succeeds on a roll of 40. An exchange
        // never fails here.
        if (roundsOrChance < (e_stop ? -1 : rand) && !flag) {
            if (!MainGame.dialogActive) {
                MainGame.showMessage("合成失败！", 1000);
                MainGame.showCenterHint(MainGame.getScreenWidth() >> 1, MainGame.getScreenHeight() >> 1);
            }
            MainGame.popupMenu.applyViewDef();
            return false;
        }
        Item.getItemData(tItemId);
        // The product is added with count 1, and task progress advances only if it fits; the
        // success message is shown either way.
        if (InventoryBag.addItem(Item.createDescription(tItemId, 1, Item.getRandomDescription(variance)))) {
            TaskManager.advanceTask(tItemId, 1, 3);
        }
        String debugText = "合成成功：item = " + tItemId;
        String itemName = TextTable.getText(Item.getItemData(tItemId)[12]);
        // While a dialog is active the message text stays empty.
        String resultMsg = "";
        if (!MainGame.dialogActive) {
            resultMsg = "合成成功！\n获得：" + itemName + "x1";
            if (flag) {
                resultMsg = "兑换成功！\n获得：" + itemName + "x1";
            }
        }
        MainGame.showMessage(resultMsg, 1000);
        MainGame.showCenterHint(MainGame.getScreenWidth() >> 1, MainGame.getScreenHeight() >> 1);
        MainGame.popupMenu.applyViewDef();
        return true;
    }

    public static void applyViewDef() {
        if (d_pendingItemId > 0) {
            String desc = Item.getRandomDescription(d_pendingTypeId);
            if (InventoryBag.addItem(Item.createDescription(d_pendingItemId, 1, desc))) {
                TaskManager.advanceTask(d_pendingItemId, 1, 3);
            }
            String itemName = TextTable.getText(Item.getItemData(d_pendingItemId)[12]);
            String resultMsg = "合成成功！\n获得：" + itemName + "x1";
            if (d_lastCraftType) {
                resultMsg = "兑换成功！\n获得：" + itemName + "x1";
            }
            MainGame.showMessage(resultMsg, 1000);
            MainGame.showCenterHint(MainGame.getScreenWidth() >> 1, MainGame.getScreenHeight() >> 1);
        }
    }

    /**
     * Linear scan of m_excludedIds.
     */
    public static boolean isExcluded(int itemId) {
        // Check whether itemId is one of the excluded recipe items.
        boolean f;
        int cnt = m_excludedIds.length;
        int i = 0;
        while (true) {
            if (i >= cnt) {
                return false;
            }
            if (m_excludedIds[i] == itemId) {
                break;
            }
            i++;
        }
        return f = true;
    }

    /**
     * Reports every event as unhandled.
     */
    @Override
    public final boolean handleEvent(Event event) {
        return false;
    }

    public final int[][] getEntries() {
        return m_entries;
    }
}
