/*
 * Adds task handling, skill checks and five saved equipment slot ids to SkillStats for one
 * HeroPlayer. loadSkillTable runs the inherited loads and then restores the slots from a storage
 * record named by the inherited flags. loadSkillBonusTable runs the inherited saves, drops stale
 * slots and writes them back, and reset deletes that record. processCommand moves a task row to a
 * new status, handing out or taking back items and rewards and refreshing NPC hints. canAccept
 * checks a skill-tree row against class, prerequisite skill levels and hero level.
 */
package com.dorverel.app;

import com.dorverel.engine.ByteStream;
import com.dorverel.engine.PooledArrays;
import com.dorverel.engine.RmsStorage;

public final class QuestManager extends SkillStats {
	private HeroPlayer owner = null;

	public QuestManager(final HeroPlayer role) {
		owner = role;
		// -1 marks an empty slot, and the slots stay -1 when loadSkillTable finds no saved record.
		equipIds = new int[5];
		for (int i = 0; i < 5; i++)
			equipIds[i] = -1;
		return;
	}

	public final void loadSkillTable() {
		loadMcBase();
		loadSkills();
		
		final byte[] d = RmsStorage.readRecord("G-QU1RM" + flags);
		
		// When there is no record, equipIds keep their current values; the ids are read before
		// recalcStats and refreshSkills run.
		if (d != null) {
			final ByteStream ds = new ByteStream(d);
			int data[] = equipIds;
			for (int i = 0; i < 5; i++)
				data[i] = ds.readShort();
		}

		recalcStats();
		refreshSkills(true);
	}

	/**
	 * Slot 14 of the task row holds its status and slot 15 the NPC it is bound to; asking for the
	 * current status again, or changing a task already at status 4, does nothing.
	 */
	public final void processCommand(final short cmd, final byte flag, byte reqer) {
		final String s = " CMD处理命令：" + cmd + " 转成flag：" + flag + " 给npc：" + reqer;

		/* 获得数据库中 */
		short[] t = TaskManager.getTask(cmd);

		if (t[14] == flag)
			return;

		if (t[14] == 4) {
			final String s2 = "任务：" + cmd + " 已经被完成，无法接受";
			return;
		}

		// Statuses 0 and 4 unbind the task by storing -1 as the NPC; reaching 4 also queues an
		// effect and, when extraOption is set, plays a sound.
		if (flag == 4 || flag == 0) {
			reqer = -1;
			if (flag == 4) {
				MainGame.queueEffect(100, 2,
						false);

				if (MainGame.extraOption) {
					SoundPlayer.playSound(30, 1);
				}
			}
		}

		t[14] = flag;
		t[15] = reqer;

		TaskManager.addTaskToNpc(reqer, cmd);

		short min = 0;
		short max = 0;

		switch (flag) {

		// Status 2 gives the item in slots 5 and 6, unless slot 5 is -1, and calls advanceTask
		// with mode 1 only if the bag accepts it; slot 8 at or below 0 moves straight to status 3,
		// and 1 advances slots 9 and 10 with mode 4.
		case 2:
			min = t[5];
			max = t[6];

			if (min != -1)
				if (InventoryBag.addItem(Item.createDescription(min, max, null))) {
					TaskManager.advanceTask(min, max, 1);
				}

			if (t[8] <= 0) {
				t[14] = 3;
				break;
			}

			if (t[8] == 1) {
				short k = t[9];
				short v = t[10];
				TaskManager.advanceTask(k, v, 4);
			}
			break;

		case 4:
			// A type in slot 3 with bit 2 set, other than 3 itself (e.g. 2 or 6), goes back to
			// status 1 instead of staying at 4.
			if ( (t[3]
					& 2) != 0
					&& t[3] != 3)
				t[14] = 1;

			/* 累加记录 */
			short k = t[13];
			// Slot 13 pays experience times 100 (5 gives 500) and slot 12 pays coins; zero or
			// negative amounts pay nothing.
			if (k > 0) {
				owner.addExp(k * 100);
			}
			k = t[12];
			if (k > 0) {
				owner.addCoins(k);
			}

			/* 处理任务的完成 */
			k = t[8];
			// Slot 8 picks the completion: 2 clears slot 16, and 1 advances slots 9 and 10 with
			// mode 2 and removes that many of the item from the bag.
			if (k == 2) {
				t[16] = 0;
			} else if (k == 1) {
				min = t[9];

				TaskManager.advanceTask(min, t[10], 2);
				InventoryBag.removeItemsByCount(min,
						t[10]);
			}
			break;

		default:
			break;
		}

		/* 更新所有npc身上的任务头 */
		TaskManager.refreshHints();

		// Achievement 3 gets the percentage of tasks of this type that are at the counted status,
		// rounded down: 3 of 12 gives 25.
		if (flag == 4) {
			t = TaskManager.getTask(cmd);
			short k = t[3];
			int v = TaskManager.countTasksByStatus(k);
			v = v * 100 / TaskManager.getTaskCountByType(k);
			HeroPlayer.updateAchievement(3, v);
		}
		return;
	}

	/**
	 * True when both state bytes of the skill are equal; a negative id returns false without a
	 * lookup.
	 */
	public final boolean resetSkillStat(final int skillId) {
		if (skillId < 0)
			return false;

		byte[] d = getSkillState(skillId);
		return d[0] == d[1];
	}

	/**
	 * Writes rather than reads: the inherited saves run first, then the equip slots go to the
	 * record that loadSkillTable reads.
	 */
	public final void loadSkillBonusTable() {
		saveMcBase();
		saveSkills();

		// Sized for the five writeShort calls below.
		final byte[] data = new byte[10];
		final ByteStream ds = new ByteStream(data);
		
		PooledArrays i;

		for (int j = equipIds.length, k = 0; k < j; k++) {
			int m = equipIds[k];
			if (m < 0)
				continue;

			// Slot k holds an index into bag section 0; if the item there now reports slot 2 while
			// stored at k = 0, slot 0 is cleared to -1.
			i = InventoryBag.getSlot(0, m);
			if (Item.getSlotIndex(i.getInt(1)) != k) {
				equipIds[k] = -1;
			}

		}
		for (int i1 = 0; i1 < 5; i1++)
			ds.writeShort(equipIds[i1]);

		RmsStorage.writeRecord("G-QU1RM" + flags, data)
				;
		Item.saveHandbook();
	}

	/**
	 * A skill can start once its first state byte is positive; negative ids cannot.
	 */
	public final boolean canStart(final int skillId) {
		return skillId < 0 ? false : getSkillState(skillId)[0] > 0;
	}

	/**
	 * Removes the inherited saves and the equip record, which uses the same name as the load and
	 * save paths.
	 */
	public final void reset() {
		deleteMcBase();
		deleteSavedSkills();

		RmsStorage.deleteRecord("G-QU1RM" + flags);
	}

	/**
	 * Row slot 0 is the class requirement, slot 1 the minimum hero level, and slots 3 to 8 hold up
	 * to three prerequisite id and level pairs.
	 */
	public final boolean canAccept(final int taskId) {
		if (taskId < 0)
			return false;
		short[] t = SkillTreeTable.getSkillRow(taskId);
		short v = t[0];
		int category = getFinalStats()[20];
		// 职业限制
		if (v != -1) {
			if (category == v || v == 0)
				;
			else {
				boolean good = true;
				switch (category) {
				case 0:
				case 1:
					good = false;
					break;

				case 5:
					good = v == 1;
					break;

				case 9:
					good = v == 1 || v == 5;
					break;

				case 17:
					good = v == 1 || v == 5
							|| v == 9;
					break;

				case 33:
					good = v == 1 || v == 5
							|| v == 9;
					break;

				case 65:
					good = v == 1 || v == 5
							|| v == 9;
					break;

				default:
					break;
				}
				if (!good)
					return false;
			}
		}

		// 前置技能
		int i = 3;
		// Pairs are read at 3, 5 and 7, and the first id at or below 0 ends the list; each listed
		// skill's first state byte must reach the paired level.
		while (true) {
			if (i > 7) {
				break;
			}

			v = t[i];
			if (v <= 0) {
				break;
			}

			/* 1.查找是否有对应的技能值 */
			byte[] d = getSkillState(v);
			if (d[0] < t[i + 1]) {
				return false;
			}
			i = i + 2;
		}

		/* 是否达到需要的等级 */
		v = t[1];
		i = owner.getLevel();

		// The level check is inclusive: required 10 with hero level 10 passes.
		return v <= i;
	}

}
