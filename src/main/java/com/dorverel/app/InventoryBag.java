/*
 * Keeps five item bags plus a 64-slot warehouse as static arrays of pooled slots, and loads and
 * saves them as six storage records. loadBags must run first: it builds every bag array and points
 * slots at the warehouse (bag 5), which the warehouse methods use. Adding goes through
 * getBagForItem (which also sets the current stack limit), then findStackSlots, then fillSlots.
 * Removing lowers a slot's count, marks an emptied slot for compaction, and then compactSlots
 * moves the remaining stacks to the front. isFull and countUsedSlots both rely on that
 * front-packed order.
 */
package com.dorverel.app;

import com.dorverel.engine.ByteStream;
import com.dorverel.engine.DrawUtil;
import com.dorverel.engine.PooledArrays;
import com.dorverel.engine.RmsStorage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

/**
 * Static store for five bags plus a 64-slot warehouse (saved and loaded as bag record 5). Each slot holds six ints (index 1 item id,
 * 2 count, 3 equipped flag where 1 means equipped) and a one-element string array.
 */
public final class InventoryBag extends Sprite
{    
    //背包的空间
    public static PooledArrays[]  slots = new PooledArrays[64];
	/**
	 * Indexes 0 to 4 are the bags chosen by item category and index 5 is the warehouse; each entry
	 * stays null until loadBags or its caller fills it.
	 */
	public static PooledArrays[][] bags = new PooledArrays[6][];
	
	private static byte[] bagWidths = { 5, 6, 4, 3, 3 };//背包的宽度
	private static byte[] bagSizes = { 5, 5, 5, 5, 5 };
	/**
	 * Slot counts used when loadBags builds each bag, so a saved record must hold exactly this
	 * many slots; for example bag 0 holds 32 slots, which is 384 bytes of shorts.
	 */
	private static byte[] bagCapacities = { 32, 64, 24, 24, 24, 64 };//各个背包的装载量, 5: 仓库

	/**
	 * Written by canAddItem with the first slot already holding the requested id, and read back
	 * there to find that stack's count.
	 */
	private static int lastFoundIndex = -1;//在背包中的位置
	/**
	 * Added to the number of slots canAddItem says an amount needs.
	 */
	private static int reservedSlots = 0;//预留的格子数
	/**
	 * Set as a side effect of getBagForItem, so canAddItem reads the limit of the bag it just
	 * looked up.
	 */
	private static byte currentStackLimit;//背包最多堆叠的数量
	/**
	 * Set whenever a removal empties a slot; compactSlots does nothing unless it is set and clears
	 * it when done.
	 */
	private static boolean needsCompact;//需要紧缩的

	/**
	 * Per-category stack size; category 0 holds one item per slot, while the others stack to 99.
	 */
	private static byte[] stackLimits = { 1, 99, 99, 99, 99 };//每格最多堆叠的数量

    @Override
    public final boolean handleEvent (Event event)
    {
        // Always reports the event as unhandled.
        return false;
    }
    
    //统计仓库开头连续占用的格子数
	public static int countUsedSlots ()
	{
		// Stops at the first empty slot, so the count is right only while compaction keeps every
		// stack ahead of the empty slots; before loadBags runs the entries are null.
		PooledArrays[] slots = InventoryBag.slots;
		int length = slots.length;
		int count = 0;
		for (int i = 0; i < length; i++)
		{
		    PooledArrays slot = slots[i];
			if (slot.getInt (1) > 0 && slot.getInt (2) > 0)
			{
				count++;
				continue;
			}
			break;
		}
		return count;
	}

	//背包中是否有可以堆叠物品的位置
	private static Vector findStackSlots (PooledArrays[] bagSlots, PooledArrays item)
	{
		// Returns a Vector of {slotIndex, freeSpace} pairs followed by one {total} element, which
		// fillSlots reads as the last element.
		int itemId = item.getInts ()[1];
		Vector vector = new Vector (3, 1);
		int category = Item.getCategory (itemId);
		byte stackLimit = stackLimits[category];
		int total = 0;
		int length = bagSlots.length;
		for (int i = 0; i < length; i++)
		{
			// Empty slots and stacks of the same id both count; for example, with a limit of 99, a
			// stack of 90 gives 9 and an empty slot with count 0 gives 99.
			if (bagSlots[i].getInt (1) <= 0
					|| bagSlots[i].getInts ()[1] == item.getInts ()[1])
			{
				int space = stackLimit - bagSlots[i].getInt (2);
				if (space > 0)
				{
					vector.addElement (new int[] { i, space });
					total += space;
				}
			}
		}
		// Always appended, even when no slot qualifies, so the Vector is never empty.
		vector.addElement (new int[] { total });
		return vector;
	}

	//保存背包数据
	public static void saveBags (int store)
	{
		//打开数据流
		ByteArrayOutputStream o = new ByteArrayOutputStream ();
		DataOutputStream datao = new DataOutputStream (o);
		for (int i = 0; i < 6; i++)
		{
			//储存原始数组
			byte[] slotShorts = new byte[6 * 2 * bags[i].length];
			// Each slot takes six 16-bit shorts (12 bytes), and ints outside the short range wrap
			// when cast.
			ByteStream shortStream = new ByteStream (slotShorts);
			for (int j = 0; j < bags[i].length; j++)
			{
				int[] items = bags[i][j].getInts ();
				try
				{
					String[] strings = bags[i][j].getStrings ();
					String s = strings != null ? strings[0] : null;
					// A missing or empty name is written as "", so a reload gives "" rather than
					// null.
					if (s != null && s.length () != 0)
					{
						datao.writeUTF (s);
					} else
					{
						datao.writeUTF ("");
					}
				} catch (Exception e)
				{
					e.printStackTrace ();
				}
				try
				{
					// 写原始字节
					for (int r = 0; r < 6; r++)
					{
						shortStream.writeShort ((short) items[r]);
					}
				} catch (Exception e)
				{
					e.printStackTrace ();
				}
			}
			int shortsLength = slotShorts.length;
			byte[] slotStrings = o.toByteArray ();
			int stringsLength = slotStrings.length;
			// Record layout is all the shorts first and then the UTF strings, in slot order;
			// loadBags splits the record at the same offset.
			byte[] record = new byte[shortsLength + stringsLength];
			System.arraycopy (slotShorts, 0, record, 0, shortsLength);
			System.arraycopy (slotStrings, 0, record, shortsLength, stringsLength);
			// Clears the shared string buffer so the next bag's record holds only its own names.
			o.reset ();
			RmsStorage
					.writeRecord (DrawUtil.appendInt (
							"GZ-RMSPACK_" + i, store), record);
		}
	}

	//从仓库中取出物品
	public static void setFrameImage (int itemId, int slotIndex)
	{
		// The first argument indexes the warehouse slot and the second is the amount taken; for
		// example, a count of 5 minus 3 leaves 2, while 5 minus 6 changes nothing.
		PooledArrays slot = slots[itemId];
		if (slot != null)
		{
			int oldCount = slot.getInt (2);
			if (oldCount != 0)
			{
				int newCount = oldCount - slotIndex;
				if (newCount >= 0)
				{
					int[] itemData = Item.getItemData (slot.getInt (1));
					String itemName = TextTable.getText (itemData[12]);
					// Reaching zero marks the slot empty with id -1, so compactSlots, called right
					// after, pulls later stacks forward.
					if (newCount == 0)
					{
						needsCompact = true;
						slot.setInt (1, -1);
					}
					slot.setInt (2, newCount);
					compactSlots (slots);
					MainGame.showMessage ("从仓库中取出："
							+ itemName + "\\1x\\0"
							+ slotIndex, 0);
				}
			}
		}
	}
	/**
	 * Takes amount from slot i only if the slot holds at least that much; otherwise it leaves the
	 * slot untouched.
	 */
	private static void removeFromSlot (PooledArrays[] slots, int amount, int i)
	{
		PooledArrays slot = slots[i];
		if ((slot != null) && (slot.getInt (2) != 0))
		{
			int j = slot.getInt (2) - amount;
			if (j >= 0)
			{
				int k = slot.getInt (1);
				int[] arrayItemArgs = Item.getItemData (k);
				String s = TextTable.getText (arrayItemArgs[12]);
				if (j == 0)
				{
					needsCompact = true;
					slot.setInt (1, -1);
				}
				slot.setInt (2, j);
				// Changes to bag 2 send event type 3 with {200, itemId}.
				if (slots == bags[2])
				{
					Event.dispatch (Event.obtain (3, new int[] {
							200, k }, -1, -1));
				}
				// A zero amount changes nothing and shows no message.
				if (amount > 0)
				{
					MainGame.showMessage (
							new StringBuilder (String.valueOf (s)).append (
									"\\1x\\0").append (amount).toString (),
							2);
				}
			}
		}
	}
	/*
	 * 添加物品到仓库
	 */
	public static boolean addToStorage (PooledArrays item)
    {
        // Items with fewer than six ints, a count of zero or less, or an unknown id are rejected
        // before the warehouse is touched.
        if (item == null)
            return false;
        int[] items = item.getInts ();
        if ((items == null) || (items.length < 6))
            return false;
        int count = items[2];
        int itemId = items[1];
        if (count <= 0)
        {
            return false;
        }
        int[] itemData = Item.getItemData (itemId);
        if (itemData == null)
            return false;
        Vector vector = findStackSlots (slots, item);
        boolean flag = fillSlots (slots, vector, item);
        if (flag)
            MainGame.showMessage ("放入仓库："
                    + TextTable.getText (itemData[12])
                    + "\\1x\\0" + count, 0);
        return flag;
    }

	/**
	 * Packed order puts any empty slot at the end, so the bag counts as full when its last slot
	 * holds an item id.
	 */
	public static boolean isFull (PooledArrays[] slots)
	{
		return slots[slots.length - 1].getInt (1) > 0;
	}

	//把物品填入可堆叠的格子
	private static boolean fillSlots (PooledArrays[] slots, Vector vector,
            PooledArrays item)
    {
        int[] itemData = item.getInts ();
        String[] sb = item.getStrings ();
        int leftAmount = itemData[2];
        int itemId = itemData[1];
        int vectorLen = vector.size ();
        int fillSize = ((int[]) (vector.elementAt (vectorLen - 1)))[0];
        // All or nothing: if the free space found is less than the amount, no slot is changed.
        if (fillSize < leftAmount)
            return false;
        int actualFill = 0;
        // Skips the final {total} element and fills the slots in the order findStackSlots listed
        // them; for example, 50 items with a stack of 90 (space 9) and then an empty slot give 9
        // to the stack and 41 to the empty slot.
        for (int j = 0; j <= (vectorLen - 1) - 1; j++)
        {
            int slotInfo[] = (int[]) vector.elementAt (j);
            int slotIdx = slotInfo[0];
            int slotAvailable = slotInfo[1];
            int slotItems[] = slots[slotIdx].getInts ();
            int addAmount;
            if (slotItems[1] == itemId)
            {
                if (leftAmount > slotAvailable)
                {
                    slotItems[2] += slotAvailable;
                    addAmount = slotAvailable;
                } else
                {
                    slotItems[2] += leftAmount;
                    addAmount = leftAmount;
                }
                leftAmount -= addAmount;
                actualFill += addAmount;
            } else
            {
                slotItems[0]=itemData[0];
                slotItems[1] = itemId;//物品的id
                if (leftAmount > slotAvailable)
                {
                    slotItems[2] = slotAvailable;
                    addAmount = slotAvailable;
                } else
                {
                    slotItems[2] = leftAmount;
                    addAmount = leftAmount;
                }
                leftAmount -= addAmount;
                actualFill += addAmount;
            }
            slots[slotIdx].setInts (slotItems);
            // Gives the slot the item's own string array.
            slots[slotIdx].setStrings (sb);
            if (leftAmount <= 0)
                break;
        }

		// Returns true whenever the space check passed, and sends the bag 2 event only if
		// something was placed.
		if (actualFill > 0)
        if (slots == bags[2])
			Event.dispatch (Event.obtain (3, new int[] { 200, itemId },
					-1, -1));
		return true;
	}

	// 返回 1 可放入，2 背包已满，4 空间不足，-1 物品无效
	public static int canAddItem (int itemId, int amount)
	{
		// Returns -1 for a negative id, an unknown id or no bag; otherwise 1, 2 (last slot used)
		// or 4 (needs too many slots).
		if (itemId < 0)
			return -1;
		if (Item.getItemData (itemId) == null)
			return -1;
		// Must come before any use of currentStackLimit, since this call sets it.
		PooledArrays[] bag = getBagForItem (itemId);
		if (bag != null)
		{
			boolean flag = false;
			int j = bag.length;
			int item = 0;
			int len;
			if (0 < (len = j))
			{
				do
				{
					// Only the first matching stack is used, even if the bag holds several.
					if (bag[item].getInt (1) == itemId)
					{
						flag = true;
						lastFoundIndex = item;
						break;
					}
					item++;
				} while (item < len);
			}
			if (flag)
			{
				// 计算剩余物品数量maxCount
				int originCount = bag[lastFoundIndex].getInts ()[2];
				int actualCount = amount;
				// Room left in the found stack is taken from the amount first; for example, with a
				// limit of 99, a stack of 90 and 30 more leave 21 to place.
				if (originCount < currentStackLimit)
				{
					actualCount = Math.max (0, amount - (currentStackLimit - originCount));
				}
				// Ceiling division: 21 with a limit of 99 needs 1 slot, and 199 needs 3.
				int maxCount = actualCount / currentStackLimit;
				if (actualCount % currentStackLimit != 0)
				{
					maxCount += 1;
				}

				// The needed slot count plus reservedSlots is checked against the whole bag
				// length.
				if (maxCount + reservedSlots > bag.length)
					return 4;
			} else
			{
				if (isFull (bag))// 物品已满
					return 2;
				else
				{
					// 计算剩余物品数量maxCount
					int maxCount = amount / currentStackLimit;
					if (amount % currentStackLimit != 0)
					{
						maxCount += 1;
					}

					if (maxCount + reservedSlots > bag.length)
						return 4;
				}
			}
		} else
			return -1;
		return 1;
	}

	/**
	 * The first argument indexes bags directly and bagId is the slot in that bag; negative values
	 * return early.
	 */
	public static void removeItemFromBag (int itemId, int count, int bagId)
	{
		if (itemId < 0 || bagId < 0)
		{
			return;
		}
		PooledArrays[] slots = bags[itemId];
		if (slots != null)
		{
			removeFromSlot (slots, count, bagId);
			compactSlots (slots);

		}
	}
	//紧缩背包，把空格子移到末尾
	private static void compactSlots (PooledArrays[] slots)
	{
		// Keeps order: each item moves to the lowest free index, so [A, empty, B] becomes [A, B,
		// empty].
		if (!needsCompact)
		{
			return;
		}
		int slotCount;
		int index = 0;

		// Only bag 0 updates the hero's equipIds, so equipped items keep pointing at their new
		// index.
		SkillStats skillStats = (slots == bags[0]) ? MainGame.hero
				.getStats ()
				: null;

		//Loop from head to tail, remove empty items, flush empty slots to tail
		for (int i = 0; i <= 0 + (slotCount = slots.length) - 1; i++)
		{
			PooledArrays item = slots[i];
			int itemId = item.getInt (1);
			int itemCount = item.getInt (2);
			boolean isNotEmpty = (itemCount > 0 && itemId >= 0);
			if (isNotEmpty)
			{//如果物品原始的属性有效的话
				if (index != i)
				{
					int itemAttr[] = slots[i].getInts ();
					String str[] = slots[i].getStrings ();
					if (str == null)
					{
						str = new String[1];
					}
					slots[index].setInts (itemAttr);
					slots[index].setStrings (str);
					if (skillStats != null && item.getInt (3) == 1)
					{
						skillStats.equipIds[Item.getSlotIndex (itemId)] = index;
					}
					// The emptied source slot gets fresh zero ints and {""} instead of the moved
					// arrays.
					int ai[] = new int[6];
					String as[] = {
						""};
					slots[i].setInts (ai);
					slots[i].setStrings (as);
				}
				index++;
			}
		}
		
		needsCompact = false;
	}
	
	// 把物品放入对应的背包
	public static boolean addItem (PooledArrays itemData)
	{
		if (itemData == null)
			return false;
		int[] ints = itemData.getInts ();
		if ((ints == null) || (ints.length < 6))
			return false;
		int count = ints[2];
		int itemId = ints[1];
		if (count <= 0)
		{
			return false;
		}
		int[] args = Item.getItemData (itemId);
		if (args == null)
			return false;
		// The bag comes from the item's category, and the same findStackSlots and fillSlots steps
		// as the warehouse apply.
		PooledArrays[] bag = getBagForItem (itemId);
		if (bag == null)
		{
			return false;
		}
		Vector vector = findStackSlots (bag, itemData);
		boolean flag = fillSlots (bag, vector, itemData);
		if (flag)
		{
            String itemName = TextTable.getText (args[12]);
			MainGame.showMessage (itemName + "\\1x\\0" + count,1);
			Item.markDiscovered (itemId);
			// Sound 8 plays once, only when MainGame.extraOption is set.
			if (MainGame.extraOption)
			    SoundPlayer.playSound (8, 1);
		}
		return flag;
	}

	/**
	 * No range or null checks: an out-of-range first argument throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static void removeItemUnchecked (int itemId, int count, int slot)
    {
        PooledArrays[] slots = bags[itemId];
        removeFromSlot (slots, count, slot);
        compactSlots (slots);
	}

	public static void removeItemsByCount (int itemId, int totalCount)
	{
		if (itemId < 0 || totalCount < 0)
			return;
		PooledArrays[] bag = getBagForItem (itemId);
		if (bag == null)
			return;
		Vector vector = new Vector (5, 1);
		int accum = 0;
		int sNum;
		// Collects matching stacks from the end backwards until their counts cover the total; for
		// example, slot 7 with 10 and slot 3 with 5 reach 15 for a request of 12.
		for (sNum = bag.length - 1; sNum >= 0; sNum--)
		{
            if (bag[sNum].getInt (1) != itemId)
				continue;
            int count = bag[sNum].getInt (2);
			accum += count;
			vector.addElement (new int[]
            { sNum, count });
			if (accum >= totalCount)
				break;
		}

		// All or nothing: if the matching stacks hold less than the total, nothing is removed.
		if ((vector.size () == 0) || (accum < totalCount))
			return;
		// Walks the collected list in reverse, so lower slot indexes are emptied first; the
		// example takes 5 from slot 3 and then 7 from slot 7, leaving 3 there.
		for (int k = vector.size () - 1; k >= 0; k--)
		{
			int item[] = (int[]) vector.elementAt (k);
			int remNum = (totalCount < item[1] ? totalCount : item[1]);
			removeFromSlot (bag, remNum, item[0]);
			totalCount -= remNum;
		}

		compactSlots (bag);
	}

	/**
	 * The first argument selects the bag array and slot the entry in it; a null slot reads as 0.
	 */
	public static int getSlotCount (int itemId, int slot)
	{
		PooledArrays slots = bags[itemId][slot];
		if (slots != null)
		{
			return slots.getInt (2);
		}
		return 0;
	}

	//将oldslot装备 取下来 将newslot装备 加上
	public static void equipItem (int oldslot, int newslot)
	{
		String oldmsg = "卸装装备,包裹位置:" + oldslot + "  加载的装备位置：" + newslot;
		if (oldslot >= 0)
		{
			// Only flag index 3 changes, in the arrays returned for bag 0; a negative index skips
			// that side.
			int slotInfo[] = getSlot (0, oldslot).getInts ();//获得旧装备的属性
			slotInfo[3] = 0;//不在装备状态
		}
		if (newslot >= 0)
		{
			int slotInfo[] = getSlot (0, newslot).getInts ();//获得新装备的属性
			slotInfo[3] = 1;//设为装备状态
		}
	}

	// 取得指定背包中的格子
	public static PooledArrays getSlot (int bag, int index)
    {
        return (bag < 0) && (bag >= bags.length)
                ? null : (index <= 0) && (index >= bags[bag].length)
                        ? null : bags[bag][index];
	}

	/**
	 * 加载包裹的信息
	 */
	public static void loadBags (int store)
    {  
		int emptyInts[] = new int[6];
        String name[] = new String[1];
        // 5个背包
        for (int i = 0; i < 6; i++)//loop though all bags and the warehouse
        {
            byte record[] = RmsStorage.readRecord (DrawUtil.appendInt (
                    "GZ-RMSPACK_" + i, store));
            // A missing record gives a bag of empty slots with six zero ints and a one-element
            // name array.
            if (record == null)
            { // 如果不存在，初始化此背包
                bags[i] = new PooledArrays[bagCapacities[i]];
                for (int k = bags[i].length - 1; k >= 0; k--)//init null index slots 
                {
                    bags[i][k] = PooledArrays.obtain ();
                    bags[i][k].setInts (emptyInts);
                    bags[i][k].setStrings (name);
                }
            } else
            {
                ByteStream shortReader=new ByteStream(record);
                bags[i] = new PooledArrays[bagCapacities[i]];

                // Shorts take the first capacity × 12 bytes, and the names are read from the rest
                // of the record.
                int loadSize = bags[i].length * 6 * 2;// i代表背包编号 获取此背包编号的长度 相当于item的总数量
                int slotInts[] = new int[6];
                byte stringBytes[] = new byte[record.length - loadSize];
                System.arraycopy (record, loadSize, stringBytes, 0,
                        stringBytes.length);
                ByteArrayInputStream stringInput = new ByteArrayInputStream (
                        stringBytes);
                DataInputStream datai = new DataInputStream (stringInput);

                for (int k = 0; k < bags[i].length; k++)
                {
                    bags[i][k] = PooledArrays.obtain ();
                    for (int n = 0; n < 6; n++) //将此Item的6个int属性加载出来
                        {
                        // Each short is widened back to an int, so stored negatives such as -1
                        // come back as -1.
                        slotInts[n] = shortReader.readShort ();
                    }
                    bags[i][k].setInts (slotInts);
                    try
                    {
                        // A read failure is printed and leaves that slot without strings set.
                        String s = datai.readUTF ();
                        if (s != null)
                        {
                            String string[] = new String[1];
                            string[0] = s;
                            bags[i][k].setStrings (string);
                        } else
                        {
                            bags[i][k].setStrings (name);
                        }
                    } catch (Exception e)
                    {
                        e.printStackTrace ();
                    }
                }
                stringInput.reset ();
            }
            
            
		}
        // From here on the warehouse methods act on bag 5.
        slots = bags[5];
	}

    /**
     * Empties every slot in memory and deletes all six records under this store.
     */
    public static void deleteBags (int store)
    {
        if (bags != null)
        {
            int emptyInts[] = new int[6];
            String name[] = new String[1];
            for (int i = bags.length - 1; i >= 0; i--)
            {
                if (bags[i] != null)
                {
                    for (int j = bags[i].length - 1; j >= 0; j--)
                    {
                        bags[i][j].setInts (emptyInts);
                        bags[i][j].setStrings (name);
                    }
                }
                RmsStorage.deleteRecord (DrawUtil.appendInt (
                        "GZ-RMSPACK_" + i, store));
            }
        }

    }

	public static void unequipItem (int slot)
	{
		PooledArrays i = InventoryBag.getSlot (0, slot);
		int slotInts[] = i.getInts ();
		slotInts[3] = 0;
	}

	/**
	 * Sums counts over every stack with this id; -1 means a bad id or no bag, which sets it apart
	 * from a real 0.
	 */
	public static int countItem (int itemId)
    {
        if (itemId < 0)
            return -1;
        if (Item.getItemData (itemId) == null)
            return -1;
        PooledArrays[] bag = getBagForItem (itemId);
        if (bag != null)
        {
            int last = bag.length - 1;
            int itemCount = 0;
            for (int j = last; j >= 0; j--)
            {
                int[] item= bag[j].getInts ();
                if (item[1] == itemId)
                    itemCount += item[2];
            }
            return itemCount;
        } else
        {
            return -1;
        }
    }

    public static int countAvailableItem (int itemId)
    {
        if (itemId < 0)
            return -1;
        if (Item.getItemData (itemId) == null)
            return -1;
        PooledArrays[] bag = getBagForItem (itemId);
        if (bag != null)
        {
            int last = bag.length - 1;
            int itemCount = 0;
            for (int j = last; j >= 0; j--)
            {
                int item[] = bag[j].getInts ();
                if (item[1] == itemId)
                {
                    itemCount += item[2];
                    // Each equipped stack gives up one item; for example, an equipped stack of 1
                    // and a plain stack of 3 count as 3.
                    if (item[3] == 1)
                        itemCount--;
                }
            }
            return itemCount;
        } else
        {
            return -1;
        }
    }

    public static int findLastSlotIndex (int itemId)
    {
        if (itemId < 0)
            return -1;
        if (Item.getItemData (itemId) == null)
            return -1;
        PooledArrays bag[] = getBagForItem (itemId);
        if (bag != null)
        {
            // Highest index holding a non-empty stack of the id, or -1.
            for (int j = bag.length - 1; j >= 0; j--)
                if (bag[j].getInts ()[1] == itemId && bag[j].getInts ()[2] > 0)
                    return j;
            return -1;
        } else
        {
            return -1;
        }
    }

    //根据物品标注调用相应的背包
    public static PooledArrays[] getBagForItem (int itemId)
    {
        // This side effect sets currentStackLimit, which canAddItem relies on.
        int category = Item.getCategory (itemId);//根据id计算背包序号
        if (category < 0 && category >= 5)
            return null;
        currentStackLimit = stackLimits[category];//背包的堆叠
        return bags[category];
    }
}
