/*
 * Tracks quest progress, saved per-actor state and NPC interaction bindings in static tables,
 * loading task rows from an INI resource and persisting them to record storage. Each task row is a
 * short array read by column: kind at 3, condition type/id/amount at 8–10, status at 14, owning
 * NPC at 15 and collected count at 16. indexTasks turns these rows into comma-joined id lists
 * keyed by NPC, kill target and item, so that advanceTask, onMonsterKilled and getNpcTaskStatus
 * can find the tasks affected by an event. Status changes flow into addHint and refreshHints,
 * which fill two small hint tables and push at most two lines to the HUD. loadProgress overlays
 * saved status on the loaded templates, then re-indexes them and loads actor states and bindings
 * once each; saveProgress writes all three records.
 */
package com.dorverel.app;

import com.dorverel.engine.ByteStream;
import com.dorverel.engine.DrawUtil;
import com.dorverel.engine.IniParser;
import com.dorverel.engine.RmsStorage;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * 任务管理器
 */

/*
0	index	int	显示顺序排序
1	name	int	text索引，任务名称
2	desc	int	text索引，任务描述
3	kind	int	任务类型：1-主线 2-支线 3-隐藏
8	condition	int	提交任务condition id类型 0-无 1-物品 2-杀敌
9	condition_id	int	提交任务condition_id id
10	condition_num	int	提交任务condition_id数量
11	next	int	后续触发的id
14	status	int	运行状态 0-未激活 1-可交 2-进行中 3-完成可提交 4-完成已提交
15	npcid	int	任务所属npc id
16	count	int	已收集或击杀的数量
 */
public final class TaskManager {

	/**
	 * Slots of the int[5] stored per actor in actorStates, in the order setActorState fills a new
	 * array.
	 */
	private final static int STATE_ANIM       = 2;
	private final static int STATE_POSX       = 0;
	private final static int STATE_POSY       = 1;
	private final static int STATE_ENABLE     = 3;
	private final static int STATE_TRIGGER    = 4;

	private final static int BINDING_STATE_INTERACT = 0;

	/**
	 * Values of column 14; the code moves a task from 2 to 3 once its required amount is reached,
	 * and treats 4 as finished.
	 */
	public final static int TASK_STATUS_UNAVAILABLE = 0;
	public final static int TASK_STATUS_CAN_PAY     = 1;
	public final static int TASK_STATUS_CAN_NOT_PAY = 2;
	public final static int TASK_STATUS_CAN_GET     = 3;
	public final static int TASK_STATUS_FINISH      = 4;

	/**
	 * Values of column 3; indexTasks and sortedTaskRows count any other value as a branch task.
	 */
	private final static int TASK_KIND_MAIN      = 1;
	private final static int TASK_KIND_BRANCH    = 2;
	private final static int TASK_KIND_HOWL      = 3;

	/**
	 * Values of column 8; indexTasks files kill tasks under killTaskIds and any other positive
	 * type under itemTaskIds.
	 */
	private final static int COND_ITEM = 1;
	private final static int COND_KILL = 2;

	/**
	 * Record entry sizes in bytes: 6 is a short id, two bytes and a short count; 8 is four shorts;
	 * 16 is eight shorts (three key parts plus five state values).
	 */
	private final static int TS_DATA_SIZE = 6;
	private final static int BS_DATA_SIZE = 2 * 4;
	private final static int AS_DATA_SIZE = 2 * 8;

	/**
	 * tasks maps an Integer id to its short[] row; the other three map an Integer key to a
	 * StringBuffer of comma-joined task ids, written by appendToList and read by lookupIds.
	 */
	private static Hashtable tasks = null;
	private static Hashtable taskIdsByNpc = null;
	private static Hashtable killTaskIds = null;
	private static Hashtable itemTaskIds = null;

	/**
	 * Map a task id to its formatted hint text; addHint keeps each table at no more than two
	 * entries.
	 */
	private static Hashtable mainTaskHints = null;
	private static Hashtable branchTaskHints = null;


	/**
	 * Recomputed by indexTasks and sortedTaskRows; they read as zero until one of those has run.
	 */
	private static int mainTaskCount = 0;
	private static int branchTaskCount = 0;
	private static int hiddenTaskCount = 0;

	/**
	 * Keyed by "chapter-stage-layer"; the value is the int[5] described by the STATE_ constants.
	 */
	private static Hashtable actorStates = new Hashtable();
	public static boolean actorStatesLoaded = false;

	/**
	 * 绑定
	 * key int{4} [chapterid, stageid, npcid]
	 * val int{1} [interact]
	 * map key="chapterid-stageid-npcid" val=int[interact]
	 */
	private static Hashtable npcBindings = new Hashtable();
	/**
	 * Set by loadBindings and cleared by resetNpcBindings; loadProgress reads the bindings record
	 * only while this is false.
	 */
	public static boolean npcBindingsLoaded = false;


	/**
	 * Dropping tasks makes the next indexTasks or loadProgress parse the templates again; the
	 * index tables are cleared but stay allocated.
	 */
	public static void reset() {
		tasks = null;
		actorStatesLoaded = false;
		if (actorStates != null) actorStates.clear();
		resetNpcBindings();
		if (taskIdsByNpc != null) taskIdsByNpc.clear();
		if (killTaskIds != null) killTaskIds.clear();
		if (itemTaskIds != null) itemTaskIds.clear();

		mainTaskHints   = null;
		branchTaskHints = null;
		GameHud.setScrollMessages(null);
	}

	/**
	 * 给npc添加一个可用任务
	 * @param npcId npcId
	 * @param taskId taskId
	 */
	public static void addTaskToNpc(final int npcId, final int taskId) {
		// appendToList takes the value before the key, so this files taskId under npcId; a
		// negative npcId adds nothing.
		appendToList(taskIdsByNpc, taskId, npcId);
	}
	
	public static void bindNpc(final int chapterId, final int stageId, final int layerId,
								final int interact) {
		final String bindingKey = "" + chapterId + "-" + stageId + "-" + layerId;
		
		// An existing array is updated in place, so an array returned earlier by getBinding sees
		// the new value.
		int[] props = (int[]) npcBindings.get(bindingKey);
		if (props == null) {
			props = new int[]{interact};
			npcBindings.put(bindingKey, props);
		} else {
			props[BINDING_STATE_INTERACT] = interact;
		}
	}

	public static void setActorState(final int chapterId, final int stageId, final int layerId,
			final int posX, final int posY, final int anim, final int enableAI, final int triggerState) {
		{
			new StringBuilder()
			.append("set info, chapter:").append(chapterId)
			.append(" stage:")   .append(stageId)
			.append(" layerid:") .append(layerId)
			.append(" posx:")    .append(posX)
			.append(" posy:")    .append(posY)
			.append(" anim:")    .append(anim)
			.append(" enableAI:").append(enableAI == 1);
		}
		// Same key format as getActorState, so both methods address the same entry.
		final String mark = "" + chapterId + "-" + stageId + "-" + layerId;
		int[] props = (int[]) actorStates.get(mark);
		if (props == null) {
			props = new int[]{
					posX,
					posY,
					anim,
					enableAI,
					triggerState
			};
			actorStates.put(mark, props);
		} else {
			props[STATE_POSX]   = posX;
			props[STATE_POSY]   = posY;
			props[STATE_ANIM]   = anim;
			props[STATE_ENABLE] = enableAI;
			props[STATE_TRIGGER] = triggerState;
		}
		// Only a positive trigger state is pushed to live sprites; each solid entity whose bounds
		// slot 13 equals layerId is cast to NpcSprite and updated.
		if (triggerState > 0) {
			final Sprite[] objs = MainGame.solidEntities;
			for (int i = 0, li = objs.length; i < li; i++) {
				if (objs[i] != null) {
					if (layerId == objs[i].getBounds()[13]) {
						final NpcSprite npc = (NpcSprite) objs[i];
						npc.setTriggerState(triggerState);
					}
				}
			}
		}
	}

	/**
	 * Negative keys are ignored; the first value creates the buffer and later ones append
	 * ",value", so key 5 given 12 then 30 holds "12,30". Duplicates are kept.
	 */
	private static void appendToList(final Hashtable hashtable, final int value, final int key) {
		if (key >= 0) {
			StringBuffer sb = (StringBuffer)hashtable.get(new Integer(key));
			if (sb == null) {
				hashtable.put(new Integer(key), new StringBuffer().append(value));
			} else {
				sb.append(',').append(value);
			}
		}
	}

	/**
	 * 任务物品数量变化
	 *
	 * @param item_id 物品ID
	 * @param count 数量
	 * @param action 1、3-获得 4-只检查状态 2-失去
	 */
	public static boolean advanceTask(final int item_id, final int count, final int action) {
		// Only tasks indexed under this item are touched; when the item has none, nothing changes
		// and hints are not refreshed.
		final int[] tasksNeedThisItem = lookupIds(itemTaskIds, item_id);
		if (tasksNeedThisItem != null && tasksNeedThisItem.length != 0) {
			for (int i = 0, len = tasksNeedThisItem.length; i < len; i++) {
				final int taskId = tasksNeedThisItem[i];
				final short[] taskProp = getTask(taskId);
				// Column 10 is the required amount, 14 the status before this call and 16 the
				// amount counted so far.
				final short itemsNeed  = taskProp[10];
				final short lastStatus = taskProp[14];
				short costedItems = taskProp[16];

				// Actions 1 and 3 fall through into the check of 4. With a need of 5 and 3 held,
				// gaining 2 gives 5 >= 5, so a status-2 task becomes 3.
				switch (action) {
				case 1:
					// 捡到了
				case 3:
					costedItems += count;
				case 4:
					if (lastStatus == TASK_STATUS_CAN_NOT_PAY
							&& costedItems >= itemsNeed) {
						taskProp[14] = TASK_STATUS_CAN_GET;
						if (action != 3) {
							new StringBuilder()
								.append("@@@@@  action:")   .append(action)
								.append(" 不是从捡物品跟新任务状态。 taskID：")   .append(taskId)
								.append(" itemID:")
								.append(item_id);
						}
						// The event is dispatched only when column 7 is not positive and the
						// owning NPC column is negative.
						if (taskProp[7] <= 0) {
							if(taskProp[15] < 0) {
								
								Event.dispatch(
										Event.obtain(7,
												new int[]{1, taskId, 4,
												-1}, -1, MainGame.resources.getPriority()));
								
								if (taskProp[11] > 0) {
								}
							}
						}
					}

					break;
				// Losing items clamps the count at zero and moves a status-3 task back to 2 when
				// it falls below the need, e.g. 5 held, lose 2, 3 < 5.
				case 2:// 失去物品
					costedItems -= count;
					if (costedItems < 0) {
						costedItems = 0;
					}
					if (lastStatus == TASK_STATUS_CAN_GET
							&& costedItems < itemsNeed) {
						taskProp[14] = TASK_STATUS_CAN_NOT_PAY;
					}
					break;

				default:
					break;
				}

				// Written back for every action; for 4 and unknown actions the value is unchanged.
				taskProp[16] = costedItems;

				// Keyed on the status from before this call, so the pickup that completes a task
				// still shows a dialog: "name: 3/5" while short, or the completion text once the
				// count reaches the need.
				if (lastStatus == TASK_STATUS_CAN_NOT_PAY && taskProp[16] > 0) {
					String message = "";
					// The item's name text id is read from slot 12 of its item data.
					int text_id = Item.getItemData(item_id)[12];
					message = TextTable.getText(text_id) + "\\0："
							+ (int) costedItems + "/" + taskProp[10];

					if (costedItems >= taskProp[10]) {
						message = "\\0任务：" + "\\2"
								+ TextTable.getText(taskProp[1])
								+ "\\0" + "完成!";
					}
					MainGame.openDialog(message);
				}
			}

			// Hints are rebuilt once, after every task for this item has been updated.
			refreshHints();
		}

		return false;
	}

	/**
	 * Returns null when the table is unset or has no entry for the key; otherwise the comma list
	 * is parsed into an int array.
	 */
	private static int[] lookupIds(final Hashtable table, final int index) {
		int[] ids = null;
		if (table != null) {
			StringBuffer sb = (StringBuffer) table.get(new Integer(index));
			ids = (sb == null)
					? null
					: (int[])IniParser.parseArray(sb.toString(), ",", 0);
		}
		return ids;
	}

	/**
	 * Returns null for an unknown id; templates must be loaded first, since tasks is null until
	 * then.
	 */
	public static short[] getTask(final int taskId) {
		return (short[]) tasks.get(new Integer(taskId));
	}

	/**
	 * called when loading taskTable from file.
	 */
	public static void indexTasks() {
		// The three indexes are rebuilt from scratch from the current rows, so calling this again
		// reflects status and column changes made since.
		if (tasks == null) loadTemplates();
		if (taskIdsByNpc == null) {
			taskIdsByNpc = new Hashtable();
		} else {
			taskIdsByNpc.clear();
		}
		if (killTaskIds == null) {
			killTaskIds = new Hashtable();
		} else {
			killTaskIds.clear();
		}
		if (itemTaskIds == null) {
			itemTaskIds = new Hashtable();
		} else {
			itemTaskIds.clear();
		}

		// The kind counters are cleared and recounted here, as in sortedTaskRows.
		mainTaskCount   = 0;
		branchTaskCount = 0;
		hiddenTaskCount = 0;
		for (Enumeration enumeration = tasks.keys(); enumeration.hasMoreElements();) {
			final Object taskId    = enumeration.nextElement();
			final short[] taskProp = (short[]) tasks.get(taskId);

			// Tasks whose owning NPC column is negative get no NPC entry, because appendToList
			// skips negative keys.
			appendToList(taskIdsByNpc, ((Integer)taskId).intValue(), taskProp[15]);

			final short taskKind = taskProp[8];
			// Conditioned tasks are filed under their condition id from column 9, e.g. a kill task
			// for monster 40 under key 40.
			if (taskKind > 0) {
				if (taskKind == COND_KILL) {
					appendToList(killTaskIds, ((Integer)taskId).intValue(), taskProp[9]);
				} else {
					appendToList(itemTaskIds, ((Integer)taskId).intValue(), taskProp[9]);
				}
			}

			switch (taskProp[3]) {
			case TASK_KIND_MAIN:
				mainTaskCount++;
				break;
			case TASK_KIND_HOWL:
				hiddenTaskCount++;
				break;
			default:
				branchTaskCount++;
				break;
			}
		}
	}

	/**
	 * Returns null when the NPC has no indexed tasks.
	 */
	public static int[] getTaskIdsForNpc(final int npcId) {
		return lookupIds(taskIdsByNpc, npcId);
	}

	/**
	 * @param chapterId
	 * @param stageId
	 * @param layerId
	 * @return [posx, posy, anim, enableAI, triggerState]
	 */
	public static int[] getActorState(final int chapterId, final int stageId, final int layerId) {
		final String ASmark = "" + chapterId + "-" + stageId + "-" + layerId;
		return (int[]) actorStates.get(ASmark);
	}

	/**
	 * 获取npc的任务状态
	 *
	 * @param npcId
	 * @return 任务状态，没有任务时返回-1。
	 */
	public static int getNpcTaskStatus(final int npcId) {
		// Works on a parsed copy of the NPC's list, so removing ids from the shared index below
		// does not disturb this loop; a missing task row ends the scan.
		final int[] tasksOfNpc = lookupIds(taskIdsByNpc, npcId);
		if (tasksOfNpc != null) {
			int status = -1;

			for (int i = 0, len = tasksOfNpc.length; i < len; ++i) {
				final short[] taskProp = getTask(tasksOfNpc[i]);
				if (taskProp == null) break;

				final short taskStatus = taskProp[14];

				// Any task here whose status is neither 0 nor 2 is taken off this NPC's list, so
				// it is reported only on the call that finds it.
				if (taskStatus != TASK_STATUS_UNAVAILABLE
						&& taskStatus != TASK_STATUS_CAN_NOT_PAY) {
					Hashtable ht = TaskManager.taskIdsByNpc;
					final int taskId = tasksOfNpc[i];
					int startNpcId = npcId;
					{
						StringBuffer sb = (StringBuffer)ht.get(new Integer(startNpcId));
						// The list is rebuilt without taskId, e.g. "4,9,12" minus 9 becomes
						// "4,12"; an emptied list is not put back, so later lookups return -1.
						int[] currentTasks = (int[]) IniParser.parseArray(sb.toString(), ",", 0);
						ht.remove(new Integer(startNpcId));
						sb = new StringBuffer();
						for (int j = 0; j < currentTasks.length; j++) {
							if (currentTasks[j] != taskId) {
								if (sb.length() > 0) sb.append(',');
								sb.append(currentTasks[j]);
							}
						}
						if (sb.length() > 0) ht.put(new Integer(startNpcId), sb);

						new StringBuilder()
						.append("把任务：")
						.append(tasksOfNpc[i])
						.append(" 从npc：")
						.append(startNpcId)
						.append(" 去掉！！");
					}
				}
				// Status 1 starts the command sequence from column 4 and status 3 the one from
				// column 11, when positive. Each task overwrites status, so the last matching task
				// decides the result; tasks [4,9] with statuses 2 then 1 return 1.
				switch(taskStatus) {
				case TASK_STATUS_CAN_PAY:
				case TASK_STATUS_CAN_GET: {
					final short bonus = taskProp[taskStatus == TASK_STATUS_CAN_PAY ? 4 : 11];
					if (bonus > 0) {
						MainGame.commandSequence.start(bonus);
					}
					status = 1;
					break;
				}

				case TASK_STATUS_CAN_NOT_PAY:
					status = 2;
					break;

				default:
					break;
				}
			}
			return status;
		}
		return -1;
	}

	/**
	 * Returns the live binding array, or null when none exists.
	 */
	public static int[] getBinding(int chapterId, int stageId, int layerId) {
		final String bindingKey = "" + chapterId + "-" + stageId + "-" + layerId;
		return (int[]) npcBindings.get(bindingKey);
	}

	/**
	 * 刷新任务提示信息
	 */
	public static void refreshHints() {
		// Status 2 or 3 rebuilds the task's hint; status 4 removes it from whichever table holds
		// it; other statuses leave the tables as they are.
		for (Enumeration enumeration = tasks.keys(); enumeration.hasMoreElements();) {
			int taskId = ((Integer)enumeration.nextElement()).intValue();
			final short[] taskProp = getTask(taskId);
			final short taskStatus = taskProp[14];
			if (taskStatus == TASK_STATUS_CAN_NOT_PAY
					|| taskStatus == TASK_STATUS_CAN_GET) {
				addHint(taskId);
			} else if (taskStatus == TASK_STATUS_FINISH) {
				final Integer itaskId = new Integer(taskId);
				// If either hint table is still unset, there is nothing to remove, so the task is
				// skipped.
				if (mainTaskHints == null || branchTaskHints == null) continue;
				if (mainTaskHints.containsKey(itaskId)) {
					mainTaskHints.remove(itaskId);
				} else if (branchTaskHints.containsKey(itaskId)) {
					branchTaskHints.remove(itaskId);
				}
			}
		}

		refreshHintList();
	}

	/**
	 * Main hints take priority: when the main table has entries only they are shown, otherwise
	 * branch hints are. At most two strings fill the array, chosen in Hashtable enumeration order.
	 */
	private static void refreshHintList() {
		if (mainTaskHints != null || branchTaskHints != null) {
			final String[] msgs = new String[2];
			if (mainTaskHints.size() > 0) {
				for(Enumeration keys = mainTaskHints.keys(); keys.hasMoreElements();){
					final Object elem = keys.nextElement();
					final String str = (String) mainTaskHints.get(elem);
					for (int i = 0; i < msgs.length; i++){
						if (msgs[i] == null) {
							msgs[i] = str;
							break;
						}
					}
				}
			} else {
				for(Enumeration keys = branchTaskHints.keys(); keys.hasMoreElements();){
					final Object elem = keys.nextElement();
					final String str = (String) branchTaskHints.get(elem);
					for (int i = 0; i < msgs.length; i++) {
						if (msgs[i] == null) {
							msgs[i] = str;
							break;
						}
					}
				}
			}
			GameHud.setScrollMessages(msgs);
		} else {
			GameHud.setScrollMessages(null);
		}
	}

	public static void loadActorStates(int config) {
		// Record name is the fixed prefix followed by config.
		byte[] record = RmsStorage.readRecord("GZ-RAIFN" + config);
		if (record != null) {
			final ByteStream bs = new ByteStream(record);

			if (actorStates == null) {
				actorStates = new Hashtable();
			} else {
				actorStates.clear();
			}

			// Each 16-byte entry is eight shorts passed in order as chapter, stage, layer, x, y,
			// anim, enableAI and trigger state, so loading also pushes trigger states to live
			// sprites.
			for (int i = 0, len = record.length; i < len; i += AS_DATA_SIZE) {
				setActorState(
					bs.readShort(),
					bs.readShort(),
					bs.readShort(),
					bs.readShort(),
					bs.readShort(),
					bs.readShort(),
					bs.readShort(),
					bs.readShort()
				);
			}
		}
		// Set even when no record exists, so loadProgress does not try again until reset.
		actorStatesLoaded = true;
	}

	/**
	 * 按显示顺序排列的任务数组，同时重新统计各类任务数量。
	 *
	 * @return 每行 [taskId, kind, status, index]
	 */
	public static int[][] sortedTaskRows() {
		final int size = tasks.size();
		int[][] arrays = new int[size][4];

		mainTaskCount   = 0;
		branchTaskCount = 0;
		hiddenTaskCount = 0;

		// Rows are filled from the last slot backwards in key enumeration order before sorting.
		int row = size;
		for (Enumeration keys = tasks.keys(); keys.hasMoreElements(); --row) {
			final int index = ((Integer)keys.nextElement()).intValue();

			final short[] taskProp = getTask(index);

			final int kind        = taskProp[3];
			final int taskStatus  = taskProp[14];
			final int indexOfTs2  = taskProp[0];

			arrays[row-1][0] = index;
			arrays[row-1][1] = kind;
			arrays[row-1][2] = taskStatus;
			arrays[row-1][3] = indexOfTs2;

			switch (kind) {
			default:
			case TASK_KIND_BRANCH:
				branchTaskCount++;
				break;
			case TASK_KIND_MAIN:
				mainTaskCount++;
				break;
			case TASK_KIND_HOWL:
				hiddenTaskCount++;
				break;
			}
		}

		// Sorts rows by display index ascending; because equal indices also swap, ties do not keep
		// their order. Indices [3,1,2] come out as [1,2,3].
		for (int i = 0; i < arrays.length; i++) {
			for (int j = i+1; j < arrays.length; j++) {
				if (arrays[i][3] >= arrays[j][3]) {
					final int[] k = arrays[i];
					arrays[i] = arrays[j];
					arrays[j] = k;
				}
			}
		}

		return arrays;
	}

	public static void onMonsterKilled(final int monPropId) {
		// This local list shadows the tasks field; getTask still reads the field.
		final int[] tasks = lookupIds(killTaskIds, monPropId);

		if (tasks != null && tasks.length != 0) {
			for (int len = tasks.length, i = 0; i < len; ++i) {
				final int nTaskId = tasks[i];

				final short[] taskProp = getTask(nTaskId);
				if (taskProp == null) continue;
				final int taskStatus   = taskProp[14];
				// Only tasks still at status 2 count kills.
				if (taskStatus != TASK_STATUS_CAN_NOT_PAY) continue;

				taskProp[16]++;

				int amountOfUser = taskProp[16];
				if (amountOfUser > 0) {
					// The monster's name text id is taken from slot 0 of the array this call
					// returns.
					final short[] prop = EnemyData.resetSkillStat(monPropId);

					String name = TextTable.getText(prop[0]);

					String message = name + "\\0:" + amountOfUser + "/"+ taskProp[10];
					if (amountOfUser >= taskProp[10]) {
						message = "\\0任务:" + "\\2" + TextTable.getText(taskProp[1]) + "\\0" + "完成!";
					}
					MainGame.openDialog(message);
				}

				// The count rises by one per kill, so equality is met on exactly one kill; that
				// kill sets status 3 and starts column 7's sequence if positive, otherwise, for a
				// task with a negative owner column, dispatches the event and starts column 11's
				// sequence.
				if (taskProp[16] == taskProp[10]) {
					taskProp[14] = TASK_STATUS_CAN_GET;

					final short nexusGOLD = taskProp[7];

					if (nexusGOLD > 0) {
						MainGame.commandSequence.start(nexusGOLD);
					} else {
						if (taskProp[15] < 0) {
							Event.dispatch(Event.obtain(7,
									new int[]{1, nTaskId, 4/*objKind*/, -1}, -1, MainGame.resources.getPriority()));

							final short next = taskProp[11];
							if (next > 0) {
								MainGame.commandSequence.start(next);
							}
						}
					}

				}

			}

			refreshHints();
		}
	}

	public static int getMainTaskCount() {
		return mainTaskCount;
	}

	/**
	 * Any type other than main or hidden returns the branch count.
	 */
	public static int getTaskCountByType(final int taskType) {
		int count;

		switch (taskType) {
		default:
		case TASK_KIND_BRANCH:
			count = branchTaskCount;
			break;
		case TASK_KIND_MAIN:
			count = mainTaskCount;
			break;
		case TASK_KIND_HOWL:
			count = hiddenTaskCount;
			break;
		}

		return count;
	}

	public static int getBranchTaskCount() {
		return branchTaskCount;
	}

	/**
	 * Counts tasks whose column 3 equals the argument and whose status is finished (4).
	 */
	public static int countTasksByStatus(final int kind) {
		int taskCount = 0;

		for (Enumeration enumeration = tasks.keys(); enumeration.hasMoreElements();) {
			final Object taskId = enumeration.nextElement();
			final short[] taskProp = (short[])tasks.get(taskId);
			final short taskStatus = taskProp[14];
			if (taskProp[3] == kind
					&& taskStatus == TASK_STATUS_FINISH) {
				++taskCount;
			}
		}

		return taskCount;
	}

	public static int getHiddenTaskCount() {
		return hiddenTaskCount;
	}

	public static void saveProgress(final int roleId) {
		// Without loaded templates nothing is written, including actor states and bindings.
		if (tasks == null) return;
		{
			final byte[] bytes = new byte[tasks.size() * TS_DATA_SIZE];
			final ByteStream bs = new ByteStream(bytes);
			for (Enumeration enumeration = tasks.keys(); enumeration.hasMoreElements();) {
				final int taskId = ((Integer)enumeration.nextElement()).intValue();
				final short[] taskProp = getTask(taskId);
				
				// Status and the owner column are written as single bytes, so only values in byte
				// range come back unchanged on load.
				bs.writeShort(taskId);
				bs.writeByte(taskProp[14]);
				bs.writeByte(taskProp[15]);
				bs.writeShort(taskProp[16]);
			}

			RmsStorage.writeRecord(
				DrawUtil.appendInt("GZ2_TASK", roleId),
				bytes);
		}

		{
			final byte[] bytes = new byte[actorStates.size() * AS_DATA_SIZE];
			final ByteStream bs = new ByteStream(bytes);
			for (Enumeration enumeration = actorStates.keys(); enumeration.hasMoreElements();){
				final String markStr = (String) enumeration.nextElement();
				final int[] actorState = (int[]) actorStates.get(markStr);
				// Each non-empty key part is written as a short, then the five state values,
				// giving eight shorts per actor to match AS_DATA_SIZE.
				final String[] strMark = IniParser.readStringArray(markStr, "-");
				final int li = strMark.length;
				StringBuffer sb = null;
				for (int i = 0; i < li; i ++){
					if (sb == null) {
						sb = new StringBuffer("actor rms i: ");
					}
					final String hintHelp = (( i == 0 ) ? "chapter:" : (( i == 1) ? "stage:" : "layerid:"));
					if (strMark[i] != null && !strMark[i].equals("")) {
						sb.append(hintHelp + Integer.parseInt(strMark[i]));
					}
					if (strMark[i] != null && !strMark[i].equals("")) {
						bs.writeShort(Integer.parseInt(strMark[i]));
					}
				}

				{
					sb.append(" posx:").append(actorState[0])
					.append(" posy:").append(actorState[1]);
				}

				bs.writeShort(actorState[0]);
				bs.writeShort(actorState[1]);
				bs.writeShort(actorState[2]);
				bs.writeShort(actorState[3]);
				bs.writeShort(actorState[4]);
			}
			
			RmsStorage.writeRecord("GZ-RAIFN" + roleId, bs.getBuffer());
		}

		saveBindings();
	}

	public static void loadBindings() {
		byte[] record = RmsStorage.readRecord("GZ2-BINDING_NPC");
		if (record != null) {
			final ByteStream bs = new ByteStream(record);
			if (npcBindings == null) {
				npcBindings = new Hashtable();
			} else {
				npcBindings.clear();
			}

			// Each 8-byte entry is four shorts: chapter, stage, layer and interact value.
			for (int i = 0, len = record.length; i < len; i += BS_DATA_SIZE) {
				bindNpc(
					bs.readShort(),
					bs.readShort(),
					bs.readShort(),
					bs.readShort()
				);
			}
		}

		// Set even when no record exists, so the bindings record is read at most once until reset.
		npcBindingsLoaded = true;
	}

	public static void clearSave(final int roleId) {
		RmsStorage.deleteRecord(
			DrawUtil.appendInt("GZ2_TASK",
					roleId));
		RmsStorage.deleteRecord(DrawUtil.appendInt("GZ-RAIFN", roleId));
		// The bindings record name has no role id, so it is shared by every role.
		RmsStorage.deleteRecord("GZ2-BINDING_NPC");
		resetNpcBindings();
		reset();
	}

	private static void loadTemplates() {
		if (tasks == null) {
			// Parsed once; later calls keep the existing table.
			tasks = IniParser.parseFile("/task.ini", 0, 1, "TASK", "UTF-8");
		}
	}

	public static void loadProgress(final int roleId) {
		if (tasks == null) loadTemplates();

		byte[] array_0 = RmsStorage.readRecord(
			DrawUtil.appendInt("GZ2_TASK",
					roleId));

		if (array_0 != null) {
			final ByteStream bs = new ByteStream(array_0);
			// Counts down only to read length / 6 entries; the entries themselves are read in file
			// order.
			for (int i = (array_0.length) / TS_DATA_SIZE - 1; i >= 0; --i) {
				final short taskId   = bs.readShort();
				final byte taskStatus = bs.readByte();
				final byte taskMask   = bs.readByte();
				final short userAmount = bs.readShort();

				final short[] task = getTask(taskId);
				// Ids without a template row are skipped when restoring columns.
				if(task != null) {
					task[14] = taskStatus;
					task[15] = taskMask;
					task[16] = userAmount;
				}
				if(taskStatus == TASK_STATUS_CAN_NOT_PAY || taskStatus == TASK_STATUS_CAN_GET) {
					addHint(taskId);
				}
			}

			refreshHintList();

			// Rebuilds the indexes from the restored rows; templates are already loaded, so they
			// are not parsed again.
			indexTasks();// to re-index task props

			// Actor states and bindings are loaded only when a task save exists for this role.
			if (!actorStatesLoaded) {
				loadActorStates(roleId);
			}
			
			if (!npcBindingsLoaded) {
				loadBindings();
			}
		}
	}

	private static void saveBindings() {
		final byte[] bytes = new byte[npcBindings.size() * BS_DATA_SIZE];
		final ByteStream bs = new ByteStream(bytes);
		for (Enumeration enumeration = npcBindings.keys(); enumeration.hasMoreElements();){
			final String compoundMark = (String)enumeration.nextElement();// chapterid-stageid-npcid
			final int[] binding = (int[]) npcBindings.get(compoundMark);
			
			// Three key parts plus the interact value give four shorts, matching BS_DATA_SIZE.
			final String[] strMark = IniParser.readStringArray(compoundMark, "-");
			final int li = strMark.length;
			for (int i = 0; i < li; i ++){
				if (strMark[i] != null && !strMark[i].equals("")) {
					bs.writeShort(Integer.parseInt(strMark[i]));
				}
			} 
			bs.writeShort(binding[BINDING_STATE_INTERACT]);			
		}
		RmsStorage.writeRecord("GZ2-BINDING_NPC", bs.getBuffer());
	}
	
	/**
	 * Clearing the flag lets the next loadProgress read the bindings record again.
	 */
	private static void resetNpcBindings() {
		npcBindingsLoaded = false;
		if (npcBindings != null) {
			npcBindings.clear();
		}
	}

	private static void addHint(int taskId) {
		final StringBuffer message = new StringBuffer();

		final short[] task = getTask(taskId);
		final short taskKind = task[3];
		short nameId = task[1];
		short desc = task[2];
		short necessary = task[8];
		int necessaryid = task[9];
		short necessarynum = task[10];
		short costedNum = task[16];

		message.append("\\0任务：");
		message.append("\\2" + TextTable.getText(nameId) + "\\0");

		switch (taskKind) {
		case TASK_KIND_MAIN:
			message.append("\\1[主线]\\0");
			break;
		case TASK_KIND_HOWL:
			message.append("\\1[隐藏]\\0");
			break;
		default:
			message.append("\\1[支线]\\0");
			break;
		}
		message.append("，");

		/** 需求描述 */
		if (necessary != 0
				&& (necessaryid > 0 && necessarynum > 0)) {
			if (necessary != 0) {
				switch (necessary) {
				case COND_ITEM:
					message.append("物品");
					break;
				case COND_KILL:
					message.append("杀敌");
					break;
				}
			    message.append("\\6" + costedNum + "\\0/" + "\\1" + necessarynum + "\\0");
			    message.append("，");
			}
		}

		/** 任务描述 */
		message.append(TextTable.getText(desc));
		if (mainTaskHints == null) {
			mainTaskHints = new Hashtable();
		}
		// A main hint is stored only while the main table has fewer than two entries, and a branch
		// hint only while both tables do, so two main hints block all new branch hints and stop
		// updates to existing ones.
		if (mainTaskHints.size() < 2) {
			if(taskKind == TASK_KIND_MAIN) {
				mainTaskHints.put(new Integer(taskId), message.toString());
			}
			if (branchTaskHints == null) {
				branchTaskHints = new Hashtable();
			}
			if (branchTaskHints.size() < 2) {
				if(taskKind != TASK_KIND_MAIN) {
					branchTaskHints.put(new Integer(taskId), message.toString());
				}
			}
		}
	}

}
