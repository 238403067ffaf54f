/*
 * Models a dropped pickup sprite and the static item tables behind it. create takes an instance
 * from a small pool and fills it from the item's data row. update then drives a state machine: a
 * rise-and-fall arc, resting on the ground until the hero overlaps it, then flying to the hero
 * before it returns to the pool; an untouched item is released when its 60-second timer runs out.
 * Static methods lazily parse the item, random and attribute tables. They also keep a handbook map
 * of item id to status that is saved to and loaded from record storage.
 */
package com.dorverel.app;

import com.dorverel.engine.Animator;
import com.dorverel.engine.GameEngine;
import com.dorverel.engine.IniParser;
import com.dorverel.engine.PooledArrays;
import com.dorverel.engine.RmsStorage;
import com.dorverel.engine.ByteStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class Item extends Sprite {
    /**
     * Stack of spare instances: slots 0 to poolCount-1 are filled, create pops from the top and
     * release pushes back.
     */
    private static Item[] pool;
    private static int poolCount = 0;

    public static int discoveredCount = 0;
    private static int poolCapacity = 2000;

    private static Vector pendingList = new Vector(10, 1);
    private static int invalidId = -1;
    private static boolean initFlag = false;

    private static boolean tablesLoaded;
    private static Hashtable itemTable;
    private static Hashtable randomTable;

    /**
     * Maps Integer item id to Integer status: 0 by default, 1 after markDiscovered, 2 after
     * markCompleted.
     */
    private static Hashtable handbook;
    private static Hashtable itemAttrTable;

    /**
     * create copies the item's table row into this array. Index 1 selects the sprite and index 2
     * the action. The array is allocated once per instance and reused.
     */
    private int[] data3;
    private Animator animation;
    private boolean hidden = false;
    private boolean selected = false;
    private int itemId = 0;
    private String label = "";
    private boolean enabled2 = false;
    private boolean ready = false;
    private int spawnCount = 5;
    private int level = 1;
    /**
     * When above zero, picking the item up adds this many coins instead of an inventory entry.
     */
    private int useCode;
    /**
     * Milliseconds left before the item is released; set to 60000 by create and again on pickup.
     */
    private long timeLeft;
    /**
     * Becomes true once timeLeft reaches 59000 or less. Pickup is only checked while it is set, so
     * a fresh drop cannot be collected during its first second.
     */
    private boolean expiring;

    /**
     * Counts down only while the command sequence is not suspended, and does not decrease while
     * paused or while a menu is active. Reaching zero clamps the timer and releases the item.
     */
    private void tickTimer() {
        if (!MainGame.commandSequence.isSuspended() && timeLeft > 0L) {
            if (!GameEngine.paused && !MenuScreen.active) {
                timeLeft -= GameEngine.frameDelta;
            }
            if (timeLeft <= 59000L && !expiring) {
                expiring = true;
            }
            if (timeLeft <= 0L) {
                timeLeft = 0L;
                expiring = false;
                release();
            }
        }
    }

    /**
     * reset also unregisters the item from events. The instance is kept for reuse only while fewer
     * than ten are pooled.
     */
    private void release() {
        selected = false;
        useCode = 0;
        reset();
        if (this != null && poolCount < 10) {
            pool[poolCount] = this;
            poolCount++;
        }
    }

    /**
     * Builds one [id, status] row per handbook entry. Each row goes to the index stored at field
     * 0x11 of that item's data row, so that field must be distinct for each item and below the
     * handbook size. Returns null before a handbook exists.
     */
    public static int[][] getHandbookEntries() {
        int[][] result = null;

        if (handbook == null) {
            result = null;
        } else {
            int[] sizes = new int[] {handbook.size(), 2};
            result = new int[sizes[0]][sizes[1]];
            Enumeration keys = handbook.keys();
            while (keys.hasMoreElements()) {
                Integer key = (Integer) keys.nextElement();
                short shortKey = key.shortValue();
                int value = ((Integer) handbook.get(key)).intValue();
                int idx = getItemData(shortKey)[0x11];
                result[idx][0] = shortKey;
                result[idx][1] = value;
            }
        }

        return result;
    }

    /**
     * The int array has 6 slots: slot 1 holds the id and slot 2 the count. strings[0] is the first
     * attribute string of the row named by data index 0x10, with param appended after '|';
     * attribute "A" and param "x" give "A|x". If there is neither, strings[0] stays null.
     */
    public static PooledArrays createDescription(int itemId, int count, String param) {
        PooledArrays result = PooledArrays.obtain();
        int[] ints = new int[6];
        ints[1] = itemId;
        ints[2] = count;
        result.setInts(ints);

        int[] itemData = getItemData(itemId);
        String[] attrs = getItemAttrs(itemData[0x10]);

        String[] strings = new String[1];
        if (attrs == null) {
            if (param != null) {
                strings[0] = param;
            }
        } else {
            strings[0] = attrs[0];
            if (param != null) {
                strings[0] += "|" + param;
            }
        }

        result.setStrings(strings);
        return result;
    }

    /**
     * The two tables are parsed only once. The handbook is built only when absent, with every item
     * id at status 0.
     */
    private static void loadTables() {
        if (!tablesLoaded) {
            itemTable = IniParser.parseFile("/item.ini", 0, 0, "ITEM", "UTF-8");
            randomTable = IniParser.parseFile("/rnd.ini", 0, 4, "RND", "UTF-8");
            tablesLoaded = true;
        }

        Enumeration keys = itemTable.keys();
        if (handbook != null) {
            return;
        }

        handbook = new Hashtable();
        while (keys.hasMoreElements()) {
            handbook.put((Integer) keys.nextElement(), new Integer(0));
        }
    }

    /**
     * Starts in event 1, which the next update turns into the arc state 0. The pickup animation
     * and data array are created on first use of an instance and kept across reuse.
     */
    public static Item create(int itemId, int[] position) {
        Item item;
        if (poolCount > 0) {
            item = pool[poolCount - 1];
            pool[poolCount - 1] = null;
            poolCount--;
        } else {
            item = new Item();
        }

        item.setScreenPos(position[0] + 0, position[1] + 0);
        int[] itemData = getItemData(itemId);
        int dataLen = itemData.length;
        if (item.data3 == null) {
            item.data3 = new int[dataLen];
        }

        System.arraycopy(itemData, 0, item.data3, 0, itemData.length);
        item.itemId = itemId;
        if (item.animation == null) {
            item.animation = Animator.obtain();
            item.animation.setData(SpriteCache.loadSprite(120));
            item.animation.play(0, -1);
        }

        int frameIdx = item.data3[1];
        int actionIdx = item.data3[2];
        item.setListener(SpriteCache.loadSprite(frameIdx));
        item.setAction(actionIdx, -1);
        item.setLastEvent(1);
        String msg = "Item : " + item.data3.length + " , anim : " + item.actionId;
        item.selected = true;
        item.timeLeft = 60000L;
        item.setData(new byte[] {5});
        Event.register(item);
        return item;
    }

    public static void initPool() {
        if (pool == null) {
            pool = new Item[10];
            int i = pool.length - 1;
            int j = i;

            while (i >= 0) {
                pool[i] = new Item();
                i--;
            }

            poolCount = j;
        }
    }

    /**
     * Loads the tables on first use; returns null for an id that is not in the item table.
     */
    public static int[] getItemData(int itemId) {
        if (!tablesLoaded) {
            loadTables();
        }

        return (int[]) itemTable.get(new Integer(itemId));
    }

    /**
     * Writes three bytes per entry, a short id then one status byte, so 40 entries give 120 bytes.
     * Ids must fit in 16 bits.
     */
    public static void saveHandbook() {
        if (handbook != null) {
            byte[] buffer = new byte[handbook.size() * 3];
            ByteStream stream = new ByteStream(buffer);
            Enumeration keys = handbook.keys();
            while (keys.hasMoreElements()) {
                Integer key = (Integer) keys.nextElement();
                short shortKey = key.shortValue();
                int value = ((Integer) handbook.get(key)).intValue();
                stream.writeShort(shortKey);
                stream.writeByte(value);
            }

            RmsStorage.writeRecord("GZ2-HANDBOOK", stream.getBuffer());
        }
    }

    /**
     * Field 4 is a level limit and field 5 the required slot type. Example: slotType 9 with
     * required 5 passes case 9, then 17 and 33, and reaches break, so it returns true. slotType 5
     * with required 9 fails at case 5.
     */
    public static boolean isUsable(int itemId, int slotType, int requiredLevel) {
        int[] itemData = getItemData(itemId);
        if (itemData == null) {
            return false;
        } else if (itemData[4] > requiredLevel) {
            return false;
        }

        int[] data = itemData;
        int required = data[5];
        if (required == -1 || slotType == required || required == 0) {
            return true;
        }

        // the checks fall through from case to case on purpose
        switch (slotType) {
            // Slot types 0 and 1 accept only an exact match, -1 or 0.
            case 0:
            case 1:
                return false;

            case 5:
                if (required != 1) {
                    return false;
                }
            case 9:
                if (required != 1 && required != 5) {
                    return false;
                }
            case 17:
                if (required != 1 && required != 5 && required != 9) {
                    return false;
                }
            case 33:
                if (required != 1 && required != 5 && required != 9) {
                    return false;
                }
                break;

            case 65:
                if (required != 1 && required != 5 && required != 9) {
                    return false;
                }
                break;

            // Slot types not listed accept any requirement.
            default:
                break;
        }

        return true;
    }



    /**
     * Rebuilds discoveredCount from the stored statuses, counting every nonzero value. Stored
     * entries are merged into any existing map. Without a record, the handbook is built from the
     * item table with all entries at 0.
     */
    public static void loadHandbook() {
        discoveredCount = 0;
        byte[] data = RmsStorage.readRecord("GZ2-HANDBOOK");
        if (data != null) {
			if (handbook == null) {
                handbook = new Hashtable();
            }

			ByteStream stream = new ByteStream(data);
			int entries = data.length / 3;

			for (int i = 0; i < entries; i++) {
                int id = stream.readShort();
				byte status = stream.readByte();

				handbook.put(new Integer(id), new Integer(status));
				if (status != 0) {
                    discoveredCount++;
                }
			}
		} else {
            loadTables();
        }
    }

    /**
     * Dropping the map lets the next loadTables or loadHandbook call build a fresh one.
     */
    public static void clearHandbook() {
        RmsStorage.deleteRecord("GZ2-HANDBOOK");
        if (handbook != null) {
			handbook = null;
		}
    }

    /**
     * The id must already be a handbook key. Only a change from 0 is counted; with 30 of 120
     * entries found, achievement 0 gets 30*100/120 = 25.
     */
    public static void markDiscovered(int itemId) {
        if (handbook != null) {
			Integer key = new Integer(itemId);
			if (((Integer) handbook.get(key)).intValue() == 0) {
				handbook.put(key, new Integer(1));
				discoveredCount++;

				int total = handbook.size();
                int progress = discoveredCount * 100 / total;
                HeroPlayer.updateAchievement(0, progress);
			}
		}
    }

    /**
     * Sets status 2 unconditionally and leaves discoveredCount unchanged.
     */
    public static void markCompleted(int itemId) {
        if (handbook != null) {
			Integer key = new Integer(itemId);
			handbook.put(key, new Integer(2));
		}
    }

    public static String[] getItemAttrs(int attrId) {
        if (itemAttrTable == null && itemAttrTable == null) {
            itemAttrTable = IniParser.parseFile("/itemattr.ini", 0, 3, "ITEMATTR", "UTF-8");
        }

        return (String[]) itemAttrTable.get(new Integer(attrId));
    }

    /**
     * Maps the item type in field 0 to an equipment slot from 0 to 4. Any other type, or an
     * unknown id, gives -1.
     */
    public static int getSlotIndex(int itemId) {
        int[] itemData = getItemData(itemId);
        if (itemData == null) {
            return -1;
        }

        switch (itemData[0]) {
            case 10:
                return 0;

            case 13:
                return 1;

            case 11:
                return 2;

            case 12:
                return 3;

            case 0:
                return 4;

            default:
                return -1;
        }
    }

    /**
     * Types 1 to 4 map to themselves; equipment types and any other value give 0.
     */
    public static int getCategory(int itemId) {
        int itemType = getItemData(itemId)[0];
        switch (itemType) {
            case 1: return 1;
            case 2: return 2;
            case 3: return 3;
            case 4: return 4;

            case 0:
            case 10:
            case 11:
            case 12:
            case 13:
                return 0;

            default:
                return 0;
        }
    }

    /**
     * Reads from randomTable without loading it, so loadTables must have run first. Returns null
     * when the id has no entry.
     */
    public static String getRandomDescription(int itemId) {
        String result = null;

        PooledArrays entry = (PooledArrays) randomTable.get(new Integer(itemId));
        if (entry != null) {
            int[] ints = entry.getInts();
            String template = entry.getString(4);
            result = buildSequence(template, ints[0], ints[1], ints[2], ints[3]);
        }
        return result;
    }

    /**
     * Makes at most min(count, template length) picks; each pick is a random template character
     * and an amount capped by the remaining budget. Example: template "ab", count 3 and remaining
     * 10, with rolls 6 then 7, allow two picks and give something like "a6|b4|". Zero amounts are
     * left out.
     */
    private static String buildSequence(String template, int count, int remaining, int minVal, int maxVal) {
        StringBuffer buffer = new StringBuffer();
        int templateLen = template.length();
        int maxCount = templateLen;
        maxCount = maxCount > count ? count : maxCount;
        int remain = remaining;

        while (maxCount > 0 && remain > 0) {
            char ch = template.charAt(GameEngine.randomRange(0, templateLen));
            int value = GameEngine.randomRange(minVal, maxVal);
            int delta = value > remain ? remain : value;
            remain -= delta;
            maxCount--;
            if (delta > 0) {
                buffer.append(ch);
                buffer.append(delta);
                buffer.append('|');
            }
        }

        return buffer.toString();
    }

    public static int getItemValue(int itemId) {
        return getItemData(itemId)[6];
    }

    /**
     * Covers the category codes from getCategory and the equipment type codes; an unknown code
     * gives an empty string.
     */
    public static String getCategoryName(int code) {
        String name = "";
        switch (code) {
            case 1: name = "材料"; break;
            case 2: name = "药水"; break;
            case 3: name = "任务"; break;
            case 4: name = "其他"; break;
            case 13: name = "护手"; break;
            case 10: name = "铠甲"; break;
            case 11: name = "鞋子"; break;
            case 12: name = "戒指"; break;
            case 0: name = "武器"; break;
        }
        return name;
    }

    /**
     * Element codes 0 to 7 have names; any other code gives an empty string.
     */
    public static String getElementName(int element) {
        String name = "";
        switch (element) {
            case 1: name = "金"; break;
            case 2: name = "木"; break;
            case 3: name = "冰"; break;
            case 4: name = "火"; break;
            case 5: name = "土"; break;
            case 6: name = "风"; break;
            case 7: name = "电"; break;
            case 0: name = "无"; break;
        }
        return name;
    }

    @Override
    public final boolean handleEvent(Event event) {
        return false;
    }

    @Override
    public final void draw() {
        // Falls back to a text label when no renderer is set. The pickup animation is drawn over
        // the item while selected is true.
        updateRelPos();
        if (renderer != null) {
            drawFrame();
        } else {
            GameEngine.drawString("Item " + layerId, relX, relY, 0);
        }

        if (selected) {
            animation.setAnchor(relX - 0, relY - 0);
            animation.tick();
            animation.paint();
        }
    }

    @Override
    public final void update() {
        updateView();
        switch (getLastEvent()) {
            // timer starts at -60 and is halved each frame before being added to y: -30, -15, -7,
            // -3, -1, then 0 resets it to 30. Then 30, 15, 7, 3, 1 and 0, which enters state 2.
            // The rise of 56 and the fall of 56 cancel, so the item lands at its start height.
            case 0:
                int newX = getX();
                int newY = getY();
                if (timer < 0) {
                    timer /= 2;
                    if (timer == 0) {
                        timer = 30;
                        setZ(0);
                    }
                } else {
                    timer /= 2;
                    if (timer == 0) {
                        setLastEvent(2);
                    }
                }

                newX += counter;
                newY += timer;
                // Keeps the item at least 2 pixels inside the map on both axes.
                if (newX < 2) {
                    newX = 2;
                } else if (newX > MainGame.getMapWidth() - 2) {
                    newX = MainGame.getMapWidth() - 2;
                }

                if (newY < 2) {
                    newY = 2;
                } else if (newY > MainGame.getMapHeight() - 2) {
                    newY = MainGame.getMapHeight() - 2;
                }

                setScreenPos(newX, newY);
                break;

            case 1:
                setLastEvent(0);
                break;

            case 2:
                // The hero's hit box is tested against a tile-sized box at the item's position.
                if (expiring) {
                    int[] hitBox = MainGame.hero.getHitBox();
                    int radius = MainGame.getTileSize();
                    if (GameEngine.rectsIntersect(hitBox[0], hitBox[1], hitBox[2], hitBox[3],
                                                  getX(), getY(), radius, radius)) {
                        boolean picked = true;
                        if (useCode > 0) {
                            MainGame.hero.addCoins(useCode);
                        } else {
                            int result = InventoryBag.canAddItem(itemId, 1);
                            // Only a result of 1 allows adding; any other result leaves the item
                            // on the ground and posts a chat line.
                            if (result == -1) {
                                picked = false;
                            } else if (result == 1) {
                                PooledArrays desc = createDescription(itemId, 1, null);
                                if (InventoryBag.addItem(desc)) {
                                    TaskManager.advanceTask(itemId, 1, 3);
                                } else {
                                    picked = false;
                                }
                            } else {
                                picked = false;
                            }
                        }

                        if (picked) {
                            setLastEvent(3);
                            timeLeft = 60000L;
                            expiring = false;
                        } else {
                            MainGame.addChatLine("", 3);
                        }
                    }
                }
                // Runs every frame in this state, whether or not the hero overlaps the item.
                tickTimer();
                break;

            // Moves about 12 pixels per frame toward a point 20 pixels above the hero. The step is
            // each offset times 12, divided by the scale that lookupScale gives for the squared
            // distance.
            case 3:
                int heroX = MainGame.hero.getX();
                int heroY = MainGame.hero.getY();
                int distX = heroX - getX();
                int distY = heroY - 20 - getY();
                int dist = GameEngine.lookupScale(distY * distY + distX * distX);
                if (dist <= 0) {
                    timeLeft = 0L;
                    expiring = false;
                    release();
                } else {
                    counter = distX * 12 / dist;
                    timer = distY * 12 / dist;
                    // The item is released once it is within 8 pixels on both axes.
                    if (GameEngine.absValue(distX) > 8 || GameEngine.absValue(distY) > 8) {
                        setScreenPos(counter + getX(), timer + getY());
                        tickTimer();
                    } else {
                        timeLeft = 0L;
                        expiring = false;
                        release();
                    }
                }
                break;
        }
    }

    @Override
    public final void reset() {
        Event.unregister(this);
        super.reset();
    }

    @Override
    public final void setLastEvent(int event) {
        // Event 0 sets timer to -60 and then falls into case 3 to share setZ(1). Event 2 marks the
        // item selected and lowers its Z.
        switch (event) {
            case 0:
                timer = -60;
            case 3:
                setZ(1);
                break;

            case 2:
                selected = true;
                setZ(0);
                break;

            case 1:
                break;
        }
        super.setLastEvent(event);
    }

    /**
     * A positive code turns the pickup into a coin payout.
     */
    public final void setUseCode(int code) {
        useCode = code;
    }
}
