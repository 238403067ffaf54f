/*
 * Keeps one character's stat arrays and combines them into final stats. Base values are loaded
 * from or saved to record storage. Flat or percentage bonuses come from equipment and passive
 * skills and are parsed from bonus text, and timed effect amounts sit in numbered skill slots.
 * Several base entries use an offset encoding where a stored number s stands for -(s + 7), so
 * encoding and decoding are the same expression. recalcStats folds the four arrays into finalStats
 * and must run again after any of them changes; the ini tables are parsed once into static caches
 * shared by all instances.
 */
package com.dorverel.app;

import com.dorverel.engine.ByteStream;
import com.dorverel.engine.DrawUtil;
import com.dorverel.engine.IniParser;
import com.dorverel.engine.RmsStorage;
import java.util.Enumeration;
import java.util.Hashtable;

public class SkillStats {
   /**
    * Skill id pairs; when no saved skills exist, loadSkills gives the first id of each pair level
    * 1 and the second level 0, both with maximum level 1.
    */
   public static final int[][] pairIds = new int[][]{{107, 102}, {108, 103}, {109, 104}, {110, 105}};
   /**
    * Ids counted by updateActiveCount; that count gates and scales passive skills 52 and 53.
    */
   private static int[] specialIds = new int[]{2130, 2230, 2330, 2430, 2530, 3211, 3212, 3213, 3214, 3215};
   /**
    * 35 slots of six ints: [0] active flag, [1] id returned by EventScheduler.register, [2] effect
    * amount, [3] percentage the amount is scaled by after each updateSkillEffect call.
    */
   public int[][] skillSlots;
   /**
    * Equipped item ids, negative for an empty place; recalcEquipBonus reads the first five
    * entries, so the array needs at least five.
    */
   public int[] equipIds;
   // Core attributes (0-3) and several of the others are kept as -(value + 7)
   protected int[] baseStats = new int[24];
   /**
    * Plain, not offset-encoded, deltas from equipment, rebuilt from zero by recalcEquipBonus.
    */
   private int[] equipStats = new int[24];
   /**
    * Plain deltas from running slot effects, added by updateSkillEffect and zeroed per stat by
    * resetSkillStat.
    */
   private int[] skillStats = new int[24];
   /**
    * Plain deltas from learned passive skills, rebuilt by refreshSkills.
    */
   private int[] bonusStats = new int[24];
   /**
    * Written by recalcStats, in the same offset encoding as baseStats for indices 0 to 14.
    */
   private int[] finalStats = new int[24];
   /**
    * Maps a skill id to a two-byte array {current level, maximum level}; created by loadSkills.
    */
   private Hashtable skillStates;
   private static Hashtable skillTable;
   private static Hashtable skillBonusTable;
   private int[][] panelLayout;
   private int[][] panelLineLayout;
   public int flags = 0;
   /**
    * Number of equipped special ids, clamped to 0..5.
    */
   private int activeCount;
   protected static Hashtable mcDataCache;

   public SkillStats() {
      this.baseStats = new int[24];
      this.skillStats = new int[24];
      this.finalStats = new int[24];
      this.skillSlots = new int[35][];

      for (int slot = this.skillSlots.length - 1; slot >= 0; --slot) {
         this.skillSlots[slot] = new int[6];
      }

      // Only the bonus table is loaded here; the skill table waits for its first lookup.
      loadSkillBonusTable();
   }

   /**
    * Parses skill.ini once into the static cache; later calls reuse it.
    */
   private static void loadSkillTable() {
      if (skillTable == null) {
         skillTable = IniParser.parseFile("/skill.ini", 0, 1, "SKILL", "UTF-8");
      }
   }

   /**
    * Zeroes the skillStats entry the slot's effect accumulates into, e.g. slots 18 and 19 clear
    * index 4 and slots 10 and 24 clear index 13; slots without a case leave skillStats unchanged.
    */
   private void resetSkillStat(final int slotId) {
      int statIndex = -1;
      switch (slotId) {
         case 9:
            statIndex = 10;
            break;
         case 10:
            statIndex = 13;
            break;
         case 12:
            statIndex = 6;
            break;
         case 15:
            statIndex = 10;
            break;
         case 16:
            statIndex = 11;
            break;
         case 17:
            statIndex = 5;
            break;
         case 18:
            statIndex = 4;
            break;
         case 19:
            statIndex = 4;
            break;
         case 20:
            statIndex = 7;
            break;
         case 24:
            statIndex = 13;
      }

      if (statIndex >= 0) {
         this.skillStats[statIndex] = 0;
      }

   }

   private static void loadSkillBonusTable() {
      if (skillBonusTable == null) {
         skillBonusTable = IniParser.parseFile("/skillBonus.ini", 0, 3, "SB", "UTF-8");
      }
   }

   protected static Hashtable getSkillTable() {
      if (skillTable == null) {
         loadSkillTable();
      }

      return skillTable;
   }

   public static short[] getSkillData(final int skillId) {
      if (skillTable == null) {
         loadSkillTable();
      }

      // Returns null for an id absent from the table.
      return (short[])skillTable.get(new Integer(skillId));
   }

   public static String[] getSkillBonus(final int skillId) {
      if (skillBonusTable == null) {
         loadSkillBonusTable();
      }

      return (String[])skillBonusTable.get(new Integer(skillId));
   }

   public static boolean isSpecialId(final int id) {
      int count = specialIds.length;

      for (int n = 0; n < count; ++n) {
         if (id == specialIds[n]) {
            return true;
         }
      }

      return false;
   }

   /**
    * Looked up with the character type from base[20]; the table is parsed on the first call.
    */
   public static short[] getMcData(final int id) {
      if (mcDataCache == null) {
         mcDataCache = IniParser.parseFile("/mc_data.ini", 2, 1, "mcData", "UTF-8");
      }

      return (short[])mcDataCache.get(new Integer(id));
   }

   // Parses entries like "S12|a5|..." (key letter, value, '|' separator), adds them to target and builds the display text
   protected final String applyBonusText(final int[] target, final String bonusText, final String[] bonusRow) {
      StringBuffer text = new StringBuffer();
      int length = bonusText.length();
      // Empty text returns an empty string and leaves target unchanged.
      if (length > 0) {
         int[] base = this.baseStats;
         // A leading 0 in the bonus row marks the values as percentages
         boolean percent = bonusRow != null && Integer.parseInt(bonusRow[0]) == 0;
         int pos = 0;

         // Each pass reads one key character, then the digits up to the next '|' or the end; an
         // entry with no digits makes Integer.parseInt throw.
         while (pos < length) {
            int index = -1;
            int valueStart = pos + 1;
            char key = bonusText.charAt(pos);
            pos = bonusText.indexOf(124, valueStart);
            if (pos < 0) {
               pos = length;
            }

            int value = Integer.parseInt(bonusText.substring(valueStart, pos));
            // Steps past the '|' so the next pass starts on a key character.
            pos++;
            // The four core attributes: A agility, L luck, S strength, V vitality.
            switch (key) {
               case 'A':
                  text.append("敏捷");
                  index = 1;
                  break;
               case 'L':
                  index = 3;
                  text.append("幸运");
                  break;
               case 'S':
                  text.append("力量");
                  index = 0;
                  break;
               case 'V':
                  index = 2;
                  text.append("体力");
            }

            if (index >= 0) {
               // "\\2+" and "\\0" are markup codes around the number, and each entry ends with a
               // "，" separator.
               text.append("\\2+");
               text.append(value);
               if (percent) {
                  text.append("%");
               }

               text.append("\\0，");
               // Percent values scale the decoded base value: -(base + 7) undoes the offset, so 10
               // percent of a strength of 20 adds 20 * 10 / 100 = 2; flat values are added
               // unchanged.
               value = percent ? -(value * (base[index] + 7) / 100) : value;
               target[index] += value;
            } else {
               // Derived stats; keys 'b' and 's' are accepted but add neither text nor a stat.
               switch (key) {
                  case 'H':
                     index = 10;
                     text.append("血量上限");
                     break;
                  case 'M':
                     index = 11;
                     text.append("魔法上限");
                     break;
                  case 'a':
                     index = 4;
                     text.append("攻击");
                     break;
                  case 'b':
                     break;
                  case 'c':
                     index = 8;
                     text.append("暴击");
                     break;
                  case 'd':
                     index = 5;
                     text.append("防御");
                     break;
                  case 'f':
                     index = 6;
                     text.append("闪避");
                     break;
                  case 'h':
                     index = 7;
                     text.append("命中");
                     break;
                  case 'r':
                     index = 9;
                     text.append("韧性");
                     break;
                  case 's':
                     break;
                  default:
                     // Keys '1' to ':' only produce attack text; index stays -1, so target is not
                     // changed.
                     if (key > '0' && key < ';') {
                        text.append("攻击");
                        int parsed = value;
                        text.append("\\2+");
                        text.append(parsed);
                        if (percent) {
                           text.append("%");
                        }

                        text.append("\\0，");
                     }

                     String message = "Wrong Bonus " + key + " = " + value;
                     break;
               }

               if (index >= 0) {
                  text.append("\\2+");
                  text.append(value);
                  if (percent) {
                     text.append("%");
                  }

                  text.append("\\0，");
                  // For derived stats the percentage scales base's derived value, which
                  // recalcStats writes into base.
                  value = percent ? -(value * (base[index] + 7) / 100) : value;
                  target[index] += value;
               }
            }
         }

         // Drops the final "，" so the text ends on the last markup code.
         length = text.length();
         if (length > 0) {
            text.deleteCharAt(length - 1);
         }

         return text.toString();
      } else {
         return "";
      }
   }

   /**
    * Column 0 of a bonus row is the percent flag, so level n reads column n, e.g. level 1 reads
    * bonusRow[1]; negative ids and skills without a row are ignored.
    */
   public final void applyBonus(final int skillId, final int level) {
      if (skillId >= 0) {
         String[] bonusRow = getSkillBonus(skillId);
         if (bonusRow != null) {
            this.applyBonusText(this.bonusStats, bonusRow[level - 1 + 1], bonusRow);
         }
      }

   }

   /**
    * Does nothing for an inactive slot; otherwise clears the flag, cancels the pending event when
    * asked, removes the slot's stat contribution and recalculates final stats.
    */
   protected final void deactivateSkill(final int slotId, final boolean cancelEvent) {
      int[] slot = this.skillSlots[slotId];
      if (slot[0] != 0) {
         slot[0] = 0;
         if (cancelEvent && slot[1] >= 0) {
            EventScheduler.cancel(slot[1]);
         }

         this.resetSkillStat(slotId);
         this.recalcStats();
      }
   }

   public final void refreshSkills(final boolean recalc) {
      // bonusStats is rebuilt from zero on every call, so bonuses do not stack across refreshes.
      this.resetBonusStats();
      Hashtable states = this.skillStates;
      if (states != null) {
         Enumeration keys = states.keys();

         while (keys.hasMoreElements()) {
            Integer key = (Integer)keys.nextElement();
            int skillId = key;
            byte level = ((byte[])states.get(key))[0];
            // Only learned skills (level above 0) whose data type is 2 contribute; skills 52 and
            // 53 also need at least one equipped special id.
            if (level > 0) {
               // Every id in skillStates needs a skill table entry, since data[0] is read without
               // a check.
               short[] data = getSkillData(skillId);
               if (data[0] == 2) {
                  if ((skillId != 52 && skillId != 53) || this.activeCount > 0) {
                     this.applyBonus(skillId, level);
                  }
               }
            }
         }
      }

      // loadSkills passes false and leaves recalculation to its caller.
      if (recalc) {
         this.recalcStats();
      }

   }

   /**
    * Returns true when the slot became active with a scheduled or permanent effect; false means a
    * blocking slot refused it, or slots 2, 3 or 8 were marked active on a fresh start without
    * scheduling.
    */
   protected final boolean activateSkill(final int slotId, final int baseValue, final short[] data, final int eventArg) {
      int[][] slots = this.skillSlots;
      int[] slot = slots[slotId];
      // Slot 0 is marked active with no checks and no event.
      if (slotId == 0) {
         slot[0] = 1;
         return true;
      }

      // data[1] is the duration: -1 marks the slot active permanently with no event, -2 activates
      // it without scheduling one.
      short duration = data[1];
      if (duration == -1) {
         slot[0] = 1;
         return true;
      } else if (slots[4][0] > 0) {
         return false;
      } else if (slots[3][0] > 0 && slotId != 4) {
         return false;
      } else if (slots[11][0] > 0 && slotId != 11) {
         return false;
      } else {
         // Slots 5, 15 and 16 exclude one another.
         if (slots[15][0] > 0) {
            switch (slotId) {
               case 5:
               case 16:
                  return false;
            }
         }

         if (slots[16][0] > 0) {
            switch (slotId) {
               case 5:
               case 15:
                  return false;
            }
         }

         if (slots[5][0] > 0) {
            switch (slotId) {
               case 15:
               case 16:
                  return false;
            }
         }

         // Slot 8 blocks slots 1 to 5, 14 and 24.
         if (slots[8][0] > 0) {
            switch (slotId) {
               case 1:
               case 2:
               case 3:
               case 4:
               case 5:
               case 14:
               case 24:
                  return false;
            }
         }

         // Slots 22 and 23 allow only slot 2, slot 21 allows only slot 3, and slot 6 blocks slots
         // 1 to 4.
         if (slots[22][0] > 0 && slotId != 2) {
            return false;
         } else if (slots[23][0] > 0 && slotId != 2) {
            return false;
         } else if (slots[21][0] > 0 && slotId != 3) {
            return false;
         } else {
            if (slots[6][0] > 0) {
               switch (slotId) {
                  case 1:
                  case 2:
                  case 3:
                  case 4:
                     return false;
               }
            }

            boolean activated;
            // Reactivating a running slot cancels its event and clears its stat, then schedules
            // again below; slot[2] and slot[3] keep their earlier values.
            if (slot[0] > 0) {
               if (slot[1] >= 0) {
                  EventScheduler.cancel(slot[1]);
               }

               this.resetSkillStat(slotId);
               activated = true;
            } else {
               switch (slotId) {
                  // Slot 4 first ends slot 3, then shares the exclusive group's handling.
                  case 4:
                     if (slots[3][0] > 0) {
                        this.deactivateSkill(3, false);
                     }
                     // falls through
                  case 1:
                  case 2:
                  case 3:
                  case 5:
                  case 14: {
                     // These states exclude each other: end the one currently running
                     int replaced = -1;
                     if (slots[1][0] > 0 && slots[1][1] >= 0) {
                        replaced = 1;
                     } else if (slots[5][0] > 0 && slots[5][1] >= 0) {
                        replaced = 5;
                     } else if (slots[14][0] > 0 && slots[14][1] >= 0) {
                        replaced = 14;
                     }

                     // replaced starts at -1 and every candidate is above 0, so this tests whether
                     // one was found; slot 2 is ended only when none of 1, 5 and 14 was running
                     // with an event.
                     if (replaced > 0) {
                        EventScheduler.cancel(slots[replaced][1]);
                        this.deactivateSkill(replaced, false);
                     } else if (slots[2][0] > 0) {
                        this.deactivateSkill(2, false);
                     }

                     // Slots 2 and 3 are marked active here but return false, so no event is
                     // scheduled for them.
                     if (slotId != 2 && slotId != 3) {
                        activated = true;
                     } else {
                        slot[0] = 1;
                        activated = false;
                     }

                     // data[5] is the amount and data[6] the percentage applied after each tick.
                     slot[2] = data[5];
                     slot[3] = data[6];
                     break;
                  }
                  case 8:
                     slot[0] = 1;
                     activated = false;
                     break;
                  case 10:
                  case 24:
                     // A percentage of decoded base[13]: data[5] = 20 with base[13] decoding to 50
                     // gives 20 * 50 / 100 = 10, and the amount is never rescaled.
                     slot[2] = data[5] * -(this.baseStats[13] + 7) / 100;
                     slot[3] = 0;
                     activated = true;
                     break;
                  default:
                     // data[4] of 0 makes data[5] a percentage of baseValue, otherwise a fixed
                     // amount; 15 percent of 200 gives 30, while of 5 it gives 0, raised to the
                     // minimum 1.
                     if (data[4] == 0) {
                        slot[2] = data[5] * baseValue / 100;
                     } else {
                        slot[2] = data[5];
                     }

                     if (slot[2] <= 0) {
                        slot[2] = 1;
                     }

                     activated = true;
                     slot[3] = data[6];
                     break;
               }
            }

            if (activated) {
               slot[0] = 1;
               // Slots 1, 2, 4 and 5 start their event now, the others 1000 ms later; the event
               // carries {1, slotId}, eventArg, data[3] and the duration.
               if (duration != -2) {
                  long now = EventScheduler.getTime();
                  slot[1] = EventScheduler.register(EventRecord.obtain(slotId != 1 && slotId != 4 && slotId != 2 && slotId != 5 ? now + 1000L : now, data[3], duration, new int[]{1, slotId}, eventArg));
               }
            }

            return activated;
         }
      }
   }

   /**
    * Ids not in specialIds leave the count unchanged.
    */
   public final void updateActiveCount(final int id, final boolean add) {
      int count = specialIds.length;

      for (int n = 0; n < count; ++n) {
         if (id == specialIds[n]) {
            if (add) {
               ++this.activeCount;
            } else {
               --this.activeCount;
            }

            if (this.activeCount < 0) {
               this.activeCount = 0;
            } else if (this.activeCount > 5) {
               this.activeCount = 5;
            }
            break;
         }
      }

   }

   /**
    * Replaces equipStats with a zeroed array, then adds flat bonuses (no percent row) from string
    * 0 of each equipped item's record.
    */
   protected final void recalcEquipBonus(final boolean recalc) {
      this.equipStats = new int[24];
      int[] equipment = this.equipIds;
      int[] stats = this.equipStats;
      if (equipment != null) {
         for (int n = 0; n < 5; ++n) {
            if (equipment[n] >= 0) {
               String bonusText = InventoryBag.getSlot(0, equipment[n]).getString(0);
               if (bonusText != null && bonusText.length() > 0) {
                  this.applyBonusText(stats, bonusText, null);
               }
            }
         }
      }

      if (recalc) {
         this.recalcStats();
      }

   }

   protected final Hashtable getSkillStates() {
      return this.skillStates;
   }

   /**
    * Writes four bytes per skill: the id as a short, then level and maximum level, so ids must fit
    * in a short. The record name is the prefix with flags appended, giving each character its own
    * record; entry order follows Hashtable enumeration.
    */
   protected final void saveSkills() {
      Hashtable states = this.skillStates;
      byte[] buffer = new byte[states.size() * 4];
      ByteStream stream = new ByteStream(buffer);
      Enumeration keys = states.keys();

      while (keys.hasMoreElements()) {
         Integer key = (Integer)keys.nextElement();
         short skillId = key.shortValue();
         byte[] state = (byte[])states.get(key);
         stream.writeShort(skillId);
         stream.writeByte(state[0]);
         stream.writeByte(state[1]);
      }

      RmsStorage.writeRecord(DrawUtil.appendInt("GZ2-RNSKILLTR", this.flags), stream.getBuffer());
   }

   protected final void loadSkills() {
      byte[] data = RmsStorage.readRecord(DrawUtil.appendInt("GZ2-RNSKILLTR", this.flags));
      if (this.skillStates == null) {
         this.skillStates = new Hashtable();
      }

      Hashtable states = this.skillStates;
      if (data != null) {
         // Reads four-byte entries in saveSkills' layout; leftover bytes are ignored.
         int count = data.length / 4;
         ByteStream stream = new ByteStream(data);

         for (int n = 0; n < count; ++n) {
            short skillId = stream.readShort();
            byte level = stream.readByte();
            byte maxLevel = stream.readByte();
            states.put(new Integer(skillId), new byte[]{level, maxLevel});
         }
      } else {
         // Without a record, each panel skill id above 0 starts at level 0 with its maximum from
         // SkillTreeTable; null rows are skipped because col starts at -1.
         int[][] layout = this.getPanelLayout();
         int rows = layout.length;

         for (int row = 0; row < rows; ++row) {
            for (int col = layout[row] == null ? -1 : layout[row].length - 1; col >= 0; --col) {
               int skillId = layout[row][col];
               if (skillId > 0) {
                  byte[] state = new byte[2];
                  state[1] = (byte)SkillTreeTable.getSkillLevel(skillId);
                  states.put(new Integer(skillId), state);
               }
            }
         }

         int pairCount = pairIds.length;

         for (int n = 0; n < pairCount; ++n) {
            int firstId = pairIds[n][0];
            if (firstId > 0) {
               states.put(new Integer(firstId), new byte[]{1, 1});
            }

            int secondId = pairIds[n][1];
            if (secondId > 0) {
               byte[] state = new byte[2];
               state[1] = 1;
               states.put(new Integer(secondId), state);
            }
         }
      }

      // Applies passive bonuses without recalculating; the caller must run recalcStats afterwards.
      this.refreshSkills(false);
   }

   /**
    * Applies one tick of a slot: adds slot[2] to the mapped skillStats entry (slot 24 subtracts it
    * from index 13), then scales slot[2] by slot[3] percent, e.g. 100 with slot[3] = 50 becomes
    * 50. Slot 1 and unmapped slots only get the scaling; ids past the last slot do nothing.
    */
   protected final void updateSkillEffect(final int slotId) {
      int sign;
      int statIndex;
      switch (slotId) {
         case 1:
            sign = 1;
            statIndex = -1;
            break;
         case 9:
            statIndex = 10;
            sign = 1;
            break;
         case 10:
            statIndex = 13;
            sign = 1;
            break;
         case 12:
            statIndex = 6;
            sign = 1;
            break;
         case 17:
            statIndex = 5;
            sign = 1;
            break;
         case 18:
            statIndex = 4;
            sign = 1;
            break;
         case 19:
            statIndex = 4;
            sign = 1;
            break;
         case 20:
            statIndex = 7;
            sign = 1;
            break;
         case 24:
            statIndex = 13;
            sign = -1;
            break;
         default:
            String message = "是否要处理buff:" + slotId;
            sign = 1;
            statIndex = -1;
      }

      int[][] slots = this.skillSlots;
      if (slotId <= slots.length - 1) {
         int[] slot = slots[slotId];
         if (statIndex >= 0) {
            if (sign > 0) {
               this.skillStats[statIndex] += slot[2];
            } else {
               this.skillStats[statIndex] -= slot[2];
            }
         }

         // Scaling runs only while both values are positive; integer division can bring the amount
         // down to 0.
         if (slot[2] > 0 && slot[3] > 0) {
            slot[2] = slot[2] * slot[3] / 100;
         }

         this.recalcStats();
      }

   }

   protected final void deleteSavedSkills() {
      RmsStorage.deleteRecord(DrawUtil.appendInt("GZ2-RNSKILLTR", this.flags));
   }

   protected final void deactivateSkillById(final int slotId) {
      this.deactivateSkill(slotId, false);
   }

   public final void resetBonusStats() {
      this.bonusStats = new int[24];
   }

   public final boolean isSkillActive(final int slotId) {
      return this.skillSlots[slotId][0] > 0;
   }

   /**
    * Returns null before loadSkills has run or for a negative id.
    */
   protected final byte[] getSkillState(final int skillId) {
      Hashtable states = this.skillStates;
      return states != null && skillId >= 0 ? (byte[])states.get(new Integer(skillId)) : null;
   }

   /**
    * Parsed once per instance; bit 2 of flags selects the alternate file. Rows are looked up under
    * keys 0 to size - 1, and a row with a count of 0 stays null.
    */
   public final int[][] getPanelLayout() {
      if (this.panelLayout == null) {
         Hashtable table;
         if ((this.flags & 2) != 0) {
            table = IniParser.parseFile("/panelst1.ini", 0, 0, "panelST", "UTF-8");
         } else {
            table = IniParser.parseFile("/panelst.ini", 0, 0, "panelST", "UTF-8");
         }

         int size = table.size();
         int[][] layout = new int[size][];
         this.panelLayout = layout;

         for (int n = 0; n < size; ++n) {
            // The first value of each row is its length
            int[] row = (int[])table.get(new Integer(n));
            int count = row[0];
            if (count > 0) {
               layout[n] = new int[count];
               System.arraycopy(row, 1, layout[n], 0, count);
            }
         }
      }

      return this.panelLayout;
   }

   /**
    * Same parsing as getPanelLayout, for the line layout files, cached separately.
    */
   public final int[][] getPanelLineLayout() {
      if (this.panelLineLayout == null) {
         Hashtable table;
         if ((this.flags & 2) != 0) {
            table = IniParser.parseFile("/panelstline1.ini", 0, 0, "panelSTLine", "UTF-8");
         } else {
            table = IniParser.parseFile("/panelstline.ini", 0, 0, "panelSTLine", "UTF-8");
         }

         int size = table.size();
         int[][] layout = new int[size][];
         this.panelLineLayout = layout;

         for (int n = 0; n < size; ++n) {
            int[] row = (int[])table.get(new Integer(n));
            int count = row[0];
            if (count > 0) {
               layout[n] = new int[count];
               System.arraycopy(row, 1, layout[n], 0, count);
            }
         }
      }

      return this.panelLineLayout;
   }

   public final int[] getFinalStats() {
      return this.finalStats;
   }

   public final int[] getBaseStats() {
      return this.baseStats;
   }

   protected final void recalcStats() {
      int[] result = this.finalStats;
      int[] base = this.baseStats;
      int[] equip = this.equipStats;
      int[] buff = this.skillStats;
      int[] bonus = this.bonusStats;
      // base[20] holds the character type unencoded.
      int characterType = base[20];

      int n;
      // Core attributes: decode base, add the three plain deltas, re-encode.
      for (n = 0; n < 4; ++n) {
         result[n] = -(-(base[n] + 7) + equip[n] + buff[n] + bonus[n] + 7);
      }

      // Indices 15 to 23 are copied unchanged.
      for (n = 15; n < 24; ++n) {
         result[n] = base[n];
      }

      // Derived stats follow from the core attributes
      base[4] = result[4] = -(-(result[0] + 7) * 5 + 7);
      // With strength decoding to 12, attack is 12 * 5 = 60, stored as -67. Defense is agility /
      // 2, dodge agility / 3, hit luck * 2 / 3, HP vitality * 30 plus decoded base[21] * 7, MP
      // vitality * 20 plus base[21] * 3. These values include attribute bonuses and are also
      // written into base.
      base[5] = result[5] = -(-(result[1] + 7) / 2 + 7);
      base[6] = result[6] = -(-(result[1] + 7) / 3 + 7);
      base[7] = result[7] = -(-(result[3] + 7) * 2 / 3 + 7);
      base[10] = result[10] = -(-(result[2] + 7) * 30 + 7) + -(-(result[21] + 7) * 7 + 7);
      base[11] = result[11] = -(-(result[2] + 7) * 20 + 7) + -(-(result[21] + 7) * 3 + 7);
      base[12] = result[12] = -(-(result[3] + 7) / 10 + 7);
      // A negative character type forces crit to 0.
      if (characterType < 0) {
         result[8] = 0;
         base[8] = 0;
      } else {
         base[8] = result[8] = -(-(result[3] + 7) / 3 + 7);
      }

      result[13] = base[13];
      result[14] = base[14];

      // Subtracting a plain delta from an encoded value raises the decoded one: -17 (10) minus 3
      // gives -20 (13).
      for (n = 4; n < 15; ++n) {
         int extra = equip[n] + buff[n] + bonus[n];
         result[n] -= extra;
      }

      // With activeCount 2 and base attack 60, skill 52 adds 60 * 10 / 100 = 6; skill 53 does the
      // same for defense. skillStates must hold entries for 52 and 53 here.
      if (this.activeCount > 0) {
         int baseAttack = -(base[4] + 7);
         int baseDefense = -(base[5] + 7);
         if (((byte[])this.skillStates.get(new Integer(52)))[0] > 0) {
            result[4] = -(-(result[4] + 7) + baseAttack * (this.activeCount * 5) / 100 + 7);
         }

         if (((byte[])this.skillStates.get(new Integer(53)))[0] > 0) {
            result[5] = -(-(result[5] + 7) + this.activeCount * 5 * baseDefense / 100 + 7);
         }
      }

   }

   /**
    * Recounts special ids from int field 1 of each equipped item's record, then rebuilds passive
    * bonuses and recalculates.
    */
   public final void reapplyEquipment() {
      this.activeCount = 0;
      int count = this.equipIds.length;

      for (int n = 0; n < count; ++n) {
         int equipId = this.equipIds[n];
         if (equipId >= 0) {
            this.updateActiveCount(InventoryBag.getSlot(0, equipId).getInt(1), true);
         }
      }

      this.refreshSkills(true);
   }

   /**
    * A 30-byte record: four shorts for the core attributes, then indices 15 to 23 as three shorts,
    * three ints, a byte, a short and a byte (8 + 6 + 12 + 1 + 2 + 1). Encoded entries are written
    * decoded; 15, 16, 17, 20 and 23 are written as stored.
    */
   protected final void saveMcBase() {
      byte[] buffer = new byte[30];
      ByteStream stream = new ByteStream(buffer);
      int[] base = this.baseStats;

      int n;
      for (n = 0; n < 4; ++n) {
         stream.writeShort(-(base[n] + 7));
      }

      for (n = 15; n < 24; ++n) {
         switch (n) {
            case 18:
            case 19:
               stream.writeInt(-(base[n] + 7));
               break;
            case 20:
               stream.writeInt(base[n]);
               break;
            case 21:
               stream.writeByte(-(base[n] + 7));
               break;
            case 22:
               stream.writeShort(-(base[n] + 7));
               break;
            case 23:
               stream.writeByte(base[n]);
               break;
            default:
               stream.writeShort(base[n]);
         }
      }

      RmsStorage.writeRecord(DrawUtil.appendInt("GZ2-MCBA", this.flags), buffer);
   }

   protected final void loadMcBase() {
      if (this.baseStats == null) {
         this.baseStats = new int[24];
      }

      int[] base = this.baseStats;
      byte[] data = RmsStorage.readRecord(DrawUtil.appendInt("GZ2-MCBA", this.flags));
      if (data != null) {
         // Reads fields in saveMcBase's order and re-encodes the same entries.
         ByteStream stream = new ByteStream(data);

         for (int n = 0; n < 4; ++n) {
            base[n] = -(stream.readShort() + 7);
         }

         for (int n = 15; n < 24; ++n) {
            switch (n) {
               case 18:
               case 19:
                  base[n] = -(stream.readInt() + 7);
                  break;
               case 20:
                  base[n] = stream.readInt();
                  break;
               case 21:
                  base[n] = -(stream.readByte() + 7);
                  break;
               case 22:
                  base[n] = -(stream.readShort() + 7);
                  break;
               case 23:
                  base[n] = stream.readByte();
                  break;
               default:
                  base[n] = stream.readShort();
            }
         }

         // Indices 13 and 14 are not saved; each load takes them from the character's data row.
         short[] mcData = getMcData(base[20]);
         base[14] = -(mcData[6] + 7);
         base[13] = -(mcData[5] + 7);
      } else {
         // No saved record: start from the character's defaults
         base[20] = this.flags;
         // -8 and -7 decode to 1 and 0: indices 21 and 22 start at 1, 18 and 19 at 0.
         base[22] = -8;
         base[18] = -7;
         base[21] = -8;
         base[19] = -7;
         short[] mcData = getMcData(base[20]);
         // Core attributes come encoded from mcData[0..3]; mcData[4], [9], [11] and [8] go
         // unencoded into 15, 16, 17 and 23.
         base[1] = -(mcData[1] + 7);
         base[0] = -(mcData[0] + 7);
         base[2] = -(mcData[2] + 7);
         base[3] = -(mcData[3] + 7);
         base[15] = mcData[4];
         base[16] = mcData[9];
         base[17] = mcData[11];
         base[23] = mcData[8];
         base[14] = -(mcData[6] + 7);
         base[13] = -(mcData[5] + 7);
      }

   }

   protected final void deleteMcBase() {
      RmsStorage.deleteRecord(DrawUtil.appendInt("GZ2-MCBA", this.flags));
   }
}
