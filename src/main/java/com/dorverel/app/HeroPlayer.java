/*
 * Runs the hero the player controls in battle. handleEvent turns key and script events into
 * movement, dashes, item use and skill casts. update moves a state machine forward; its state is
 * read with getLastEvent and changed only through setLastEvent, which resets per-state speeds and
 * timers and calls onFrameChange to pick the animation. update also turns those speeds into
 * movement, ticks the cached skills, picks targets, runs the combo bonus bar and restores mana
 * over time. Level, coins, experience, current HP and MP and skill points are stored as -(value +
 * 7) and decoded the same way, so a stored -107 means 100, and static fields hold achievements and
 * shared HUD state.
 */
package com.dorverel.app;

import com.dorverel.engine.ByteStream;
import com.dorverel.engine.DrawUtil;
import com.dorverel.engine.GameEngine;
import com.dorverel.engine.IntArrayFilter;
import com.dorverel.engine.PooledArrays;
import com.dorverel.engine.RmsStorage;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Also serves as the IntArrayFilter whose accept reacts to callbacks by data[4]. Most instance
 * fields belong to the key and skill state machine, and the static ones are shared by every hero.
 */
public final class HeroPlayer extends BattleUnit implements IntArrayFilter {
   /**
    * Two skill caches keyed by Integer skill id, built once in enterBattle. Index 0 holds skills
    * drawn under the hero sprite and index 1 those drawn over it. draw and update walk both, and
    * getSkill checks index 1 first.
    */
   private Hashtable[] skillTables;
   /**
    * Combo damage bonus in percent, raised in tiers by updateDamageBonus. update sets it back to 0
    * when the combo bar's timer runs out.
    */
   public static int damageBonus;
   /**
    * Team-skill gauge. addRage caps it at 100, and the team skill key needs exactly a full gauge.
    */
   private int rage;
   private boolean hasSave = false;
   private static boolean chainFlag;
   static boolean rageActive;
   private static Effect rageEffect;
   private int targetSkillId;
   private long keyHoldTimer;
   private long comboTimer;
   private boolean needsRefresh = true;
   /**
    * Freeze timer in milliseconds. While it is positive, takeDamage ignores hits, action events in
    * handleEvent are skipped, and draw and update treat every third frame specially. resetGame
    * sets it to 30000.
    */
   public static long timerMs;
   public static int slotCounter;
   public static int slotIndex;
   private int lastKeyMask;
   /**
    * Direction mask of the direction key held most recently. It is set on press and cleared on
    * release of a key that overlaps it, and handleKeyInput prefers it over the event's own mask.
    */
   private int pendingKeys;
   private boolean chainPending = false;
   private static int frameCounter;
   private int actionCount = 0;
   private int nextSkillId = 0;
   private int nextSkillKey = 1;
   private static boolean chargingFlag;
   /**
    * Total mana of the potion now restoring over time. 0 means no restore is running.
    */
   private static int chargeTarget;
   /**
    * Mana added per whole second of a timed restore, one tenth of chargeTarget.
    */
   private static int chargeStep;
   /**
    * Number of one-second steps already applied in the current timed restore.
    */
   private static int chargeTicks;
   /**
    * Potion cooldown in milliseconds. While it is positive an HP-only medicine is refused. The
    * timed mana restore measures its progress as 10000 minus this value.
    */
   public static int cooldownTicks;
   /**
    * Push speed handed in by accept case 2. update uses it for movement when skillId is not
    * positive.
    */
   private int queuedKey = 0;
   private int slot0Cooldown = 0;
   private int slot4Cooldown = 0;
   private int activeKeyMask;
   /**
    * Direction mask pointing toward the nearest live enemy in the sight box, or -1 when there is
    * none. update recomputes it every frame, and the attack key turns the hero that way first.
    */
   private static int targetDirFlags;
   public static boolean inputLocked = false;
   public boolean reopenSkill;
   private boolean skillCancelled;
   private boolean listenerRegistered = false;
   private boolean needsIdle = false;
   private int messageTimer;
   private static String messageText = null;
   /**
    * baseX, baseY, hudX, hudY, hitCountRight and damageTextY are combo HUD positions.
    * renderDamageBonus computes them once, while baseX is still 0.
    */
   private static int baseX;
   private static int baseY;
   private static int hudX;
   private static int hudY;
   private static int hitCountRight;
   private static int damageTextY;
   private static Effect effectOverlay;
   private static Effect damageBar;
   private static Effect damageBarShadow;
   /**
    * Milliseconds left before the combo bar expires. Each hit from the second on resets it to
    * 3000.
    */
   private static int damageBarTimer;
   private static int hitCount;
   /**
    * Half the side of the square box around the hero that update searches for the nearest enemy.
    */
   private static int sightRange = 50;
   public static boolean collisionEnabled = false;
   public static boolean pendingRefresh = false;
   /** Cheat 11 (LevelScriptHandler.accept): skills cost no MP while set. */
   public static boolean infiniteMp = false;
   /**
    * Five achievement tracks. Progress is stored as one byte each by saveState, so values above
    * 127 do not survive a save.
    */
   private static int[] achievementProgress;
   private static boolean[] achievementClaimed;
   /**
    * Set when a track crosses a milestone. While it is set and no dialog is open, update shows the
    * reward.
    */
   private static boolean achievementPending;
   private static boolean track0Pending;
   private static int hintTimer;
   private static int[] skillGroupA;
   private static int[] skillGroupB;
   private static int[] skillGroupC;
   private static int[] skillGroupD;
   private static int[] skillGroupE;
   /**
    * Ids bound as type-2 entries into hotkey slots 0 to 5 by setBattleMode, one per non-passive
    * panel skill.
    */
   private static int[] levelCostTable;
   private static int[] lowSkillIds;
   /**
    * Item ids castItemSkill tries in this order to refill mana when a cast costs more than current
    * MP.
    */
   private static int[] highSkillIds;
   /**
    * Chapter and stage pairs in which useRecoveryItem refuses the return scroll.
    */
   private static int[][] blockedZones;
   /**
    * Horizontal gap between the combo bar and its shadow: hudX = baseX - 20.
    */
   private static int bufferOffset = 20;
   private final int stateIdle = 0;
   private final int stateActive = 1;

   /**
    * The gauge starts full. The combo bar and its shadow are shared statics, so they are spawned
    * only by the first hero that finds either missing.
    */
   public HeroPlayer() {
      this.rage = 100;
      this.stats = new QuestManager(this);
      if (damageBar == null || damageBarShadow == null) {
         damageBar = Effect.spawnSequence(2, null, 0, true, 0, 0);
         damageBarShadow = Effect.spawnAt(26, false, 0, 0);
      }

   }

   /**
    * Experience threshold of level l: 30*l*l + 10*l. For example, level 3 needs 270 + 30 = 300 and
    * level 1 needs 40. A negative level gives 0, and addExp uses this as the cost of leaving the
    * current level.
    */
   public static int expForLevel(int l) {
      return l < 0 ? 0 : (l * 30 * l + l * 10);
   }

   /**
    * Uses the return scroll in slot bagIdx of bag 4 and sends the hero back to the city. It
    * returns false, without using anything, when the slot is empty, holds another item, has no
    * count left, the item's type is not 4, or the current chapter and stage are blocked.
    */
   public static boolean useRecoveryItem(int bagIdx) {
      PooledArrays[] bag = InventoryBag.bags[4];
      if (bag == null) {
         return false;
      } else {
         PooledArrays entry = bag[bagIdx];
         if (entry == null) {
            return false;
         } else {
            int[] acc = entry.getInts();
            int itemId = acc[1];
            int count = acc[2];
            if (itemId != 2015) {
               return false;
            } else {
               boolean outside = true;
               int zi = 0;

               // Linear scan of blockedZones. One matching chapter and stage pair is enough to
               // refuse, and the player is told why.
               for(int zl = blockedZones.length; zi < zl; ++zi) {
                  int bx = blockedZones[zi][0];
                  int by = blockedZones[zi][1];
                  if (MainGame.getChapterNo() == bx && MainGame.getStageNo() == by) {
                     outside = false;
                     break;
                  }
               }

               if (!outside) {
                  MainGame.openDialog("暂时无法使用回城卷轴！");
                  return false;
               } else {
                  int price;
                  if (count <= 0) {
                     return false;
                  } else if ((price = Item.getItemData(itemId)[0]) != 4) {
                     return false;
                  } else {
                     // price holds item type 4 here, which is also the bag the scroll was read
                     // from, so one scroll is removed from that same bag slot.
                     InventoryBag.removeItemFromBag(price, 1, bagIdx);
                     MainGame.returnToCity();
                     return true;
                  }
               }
            }
         }
      }
   }

   /**
    * Caches three effect ids from item data entries 7 to 9 in the inherited hit, crit and guard
    * fields, which the attack visuals use.
    */
   private static void loadWeaponEffects(int key) {
      int[] data = Item.getItemData(key);
      hitEffect = data[7];
      critEffect = data[8];
      guardEffect = data[9];
   }

   /**
    * Draws every cached skill in one layer. draw calls this for layer 0 before the hero sprite and
    * for layer 1 after it, so layer 1 skills appear in front.
    */
   private void updateSkills(int slot) {
      if (this.skillTables != null) {
         Enumeration e = this.skillTables[slot].elements();

         while(e.hasMoreElements()) {
            SkillObject obj = (SkillObject)e.nextElement();
            if (obj != null) {
               obj.draw();
            }
         }

      }
   }

   /**
    * Rebuilds base stats 0 to 3 from the class table of kind plus a level bonus. off is level - 1,
    * for example 4 at level 5. Stat 0 gains it twice: with sd[0] = 20 at level 5 the stored value
    * decodes to 28. Stats 1 to 3 gain it once, so sd[1] = 10 gives 14. Kinds not listed leave the
    * stats unchanged.
    */
   private void applyEquipStats(int kind) {
      int[] ma = ((QuestManager)this.stats).baseStats;
      short[] sd = SkillStats.getMcData(kind);
      int off = -(ma[21] + 7) - 1;
      switch(kind) {
      case 0:
      case 1:
      case 5:
      case 9:
      case 17:
      case 33:
      case 65:
      case 129:
         ma[1] = -(sd[1] + 7 + off);
         ma[0] = -(sd[0] + 7 + off * 2);
         ma[2] = -(sd[2] + 7 + off);
         ma[3] = -(sd[3] + 7 + off);
         break;
      default:
         break;
      }
   }

   /**
    * Uses the last bag slot holding item key as medicine. It returns false when no slot has it.
    */
   private boolean useItem(int key) {
      int idx = InventoryBag.findLastSlotIndex(key);
      return idx >= 0 ? this.useMedicine(idx) : false;
   }

   /**
    * Makes skill id the pending skill. Ids up to 20 live in cache 0 and larger ones in cache 1. A
    * skill missing from the cache is created against the current chainTarget and stored, and an
    * existing one is rebound to that target.
    */
   private void selectSkill(int id) {
      int li = id <= 20 ? 0 : 1;
      this.pendingSkill = (SkillObject)this.skillTables[li].get(new Integer(id));
      this.targetIndex = id;
      if (this.pendingSkill == null) {
         String s = "!!!!!@@@@普通技能 skillID:" + id + " 没有初始化到!!!!";
         this.pendingSkill = SkillObject.create(id, this, this.chainTarget, this.scratch);
         this.skillTables[li].put(new Integer(id), this.pendingSkill);
      }

      this.pendingSkill.bind(this, this.chainTarget);
   }

   /**
    * Turns a direction mask into a walk. With no direction bit it returns to idle state 1.
    * Otherwise a held key in pendingKeys wins, and the first matching group in the order up, down,
    * left, right sets a one-axis step before entering walk state 3.
    */
   private void handleKeyInput(int event) {
      if ((event & 21790) == 0) {
         this.setLastEvent(1);
      } else {
         if ((this.pendingKeys & 21790) != 0) {
            event = this.pendingKeys;
         }

         if ((event & 258) != 0) {
            this.stepY = -1;
            this.stepX = 0;
         } else if ((event & 16388) != 0) {
            this.stepY = 1;
            this.stepX = 0;
         } else if ((event & 1032) != 0) {
            this.stepX = -1;
            this.stepY = 0;
         } else if ((event & 4112) != 0) {
            this.stepX = 1;
            this.stepY = 0;
         }

         this.setAttributes(event);
         this.setLastEvent(3);
      }
   }

   /**
    * Counts one hit of the current combo and updates the bonus. From the second hit on, the bar
    * and its shadow replay at the shaken HUD position with the count and live for 3000 ms. The
    * tiers give 30% at 20 hits and 30% more at each of 50, 100, 170, 260, 370, 500, 650, 820 and
    * 1010. For example, hit 120 gives 90%, and fewer than 20 hits leave the bonus unchanged.
    */
   public static void updateDamageBonus() {
      int fx = hudX + MainGame.shakeCamera.getX();
      int fy = hudY + MainGame.shakeCamera.getY();
      int bx = baseX + MainGame.shakeCamera.getX();
      int by = baseY + MainGame.shakeCamera.getY();
      int hc = hitCount + 1;
      hitCount = hc;
      if (hc >= 2) {
         damageBarTimer = 3000;
         Effect bar = damageBar;
         Effect p = damageBarShadow;
         // The constructor makes both effects, so only the bar's reference is checked before
         // choosing to spawn or replay them.
         if (bar == null) {
            damageBar = Effect.spawnSequence(2, null, hc, true, fx, fy);
            damageBarShadow = Effect.spawnAt(26, false, bx, by);
         } else {
            p.replay(26, bx, by);
            bar.startSequence(hc, null, fx, fy);
         }
      }

      if (hitCount >= 20 && hitCount < 50) {
         damageBonus = 30;
      } else if (hitCount >= 50 && hitCount < 100) {
         damageBonus = 60;
      } else if (hitCount >= 100 && hitCount < 170) {
         damageBonus = 90;
      } else if (hitCount >= 170 && hitCount < 260) {
         damageBonus = 120;
      } else if (hitCount >= 260 && hitCount < 370) {
         damageBonus = 150;
      } else if (hitCount >= 370 && hitCount < 500) {
         damageBonus = 180;
      } else if (hitCount >= 500 && hitCount < 650) {
         damageBonus = 210;
      } else if (hitCount >= 650 && hitCount < 820) {
         damageBonus = 240;
      } else if (hitCount >= 820 && hitCount < 1010) {
         damageBonus = 270;
      } else if (hitCount >= 1010) {
         damageBonus = 300;
      }

   }

   /**
    * Draws the combo bar, its shadow and the bonus text once at least two hits are counted. With a
    * 240-pixel-wide screen, baseX is 190, the bar sits at hudX 170 and the text is right-aligned
    * at x 230, all shifted by the camera shake and 40 pixels down.
    */
   public static void renderDamageBonus() {
      if (baseX == 0) {
         baseX = MainGame.getScreenWidth() - 50;
         baseY = MainGame.getScreenHeight() * 26 / 100;
         hudX = baseX - bufferOffset;
         hudY = baseY;
         hitCountRight = MainGame.getScreenWidth() - 10;
         damageTextY = baseY + 35;
      }

      Effect bar = damageBar;
      Effect p = damageBarShadow;
      if (bar != null && p != null && hitCount >= 2) {
         int hx = MainGame.shakeCamera.getX();
         int hy = MainGame.shakeCamera.getY();
         int fx = hudX + hx;
         int fy = hudY + hy;
         int bx = hx + baseX;
         int by = hy + baseY;
         bar.setFrameImage(fx, fy + 40);
         p.setFrameImage(bx, by + 40);
         p.draw();
         bar.draw();
         String text = "\\0伤害加成：" + damageBonus + "%";
         int ty = damageTextY + 40;
         // The text appears only after the bonus has reached a tier, so hits 2 to 19 show the bar
         // without it.
         if (damageBonus > 0) {
            MainGame.textRenderer.drawString(GameEngine.graphics2, text, hitCountRight, ty, 24);
         }

      }
   }

   /**
    * Builds a hero from a level record: an unsigned layer id, x and y as shorts, one skipped byte
    * and a byte passed to setFrameImage as its duration. It then runs enterBattle, so the hero is
    * ready to act when returned.
    */
   public static HeroPlayer readFrom(ByteStream ds) {
      HeroPlayer obj = new HeroPlayer();
      int i = ds.readUnsignedShort();
      short x = ds.readShort();
      short y = ds.readShort();
      ds.readByte();
      byte j = ds.readByte();
      obj.setScreenX(x);
      obj.setScreenY(y);
      obj.setLayer(i);
      // A continue after a restart builds the hero whose id MainGame.saveHeroFlag kept.
      byte[] saved = RmsStorage.readRecord("GZ2-HEROSAVED");
      // Without the record the hero uses type 0, and setFrameImage folds the saved byte to type 1
      // or 2 by its low bits.
      obj.setFrameImage(saved == null ? 0 : saved[1], j);
      obj.enterBattle();
      return obj;
   }

   /**
    * Casts the skill in hotkey slot. Skills whose data entry 15 is 3 need no target, and all
    * others need chainTarget. The cost is 20 per skill level plus the base cost, for example level
    * 2 with cost 15 needs 55 MP. When MP is short but the maximum can cover the cost, mana potions
    * are drunk before the cast is refused.
    */
   private void castItemSkill(int[] slot, int eventKey) {
      int itemId = slot[1];
      short[] si = SkillStats.getSkillData(itemId);
      short skillId = si[22];
      int type = this.stats.getSkillState(itemId)[0];
      short mpCost = si[10];
      short needLevel = si[11];
      int s;
      if (si[15] == 3 || this.chainTarget != null) {
         int cost = type * 20 + mpCost;
         int mp = -(this.speed + 7);
         if (!infiniteMp && cost > mp) {
            enoughMana: {
               if (cost <= this.getSpeed()) {
                  boolean found = false;
                  int zi = 0;

                  // keeps drinking the same potion until mana suffices or it can no longer be used
                  while(zi < highSkillIds.length) {
                     if (!this.useItem(highSkillIds[zi])) {
                        ++zi;
                        continue;
                     }

                     // The potion at index zi stays in use while it succeeds, so one kind may be
                     // drunk several times. The scan moves on only when useItem fails.
                     if (-(this.speed + 7) >= cost) {
                        found = true;
                        break;
                     }
                  }

                  if (found) {
                     break enoughMana;
                  }
               }

               MainGame.addChatLine("蓝不够！", 0);
               return;
            }
         }

         int s5 = MainGame.hotkeys.findSlot(eventKey)[2];
         // Under battle mode the cast is allowed but MP is not spent.
         if (!this.paused) {
            this.speed = -(-(this.speed + 7) - (infiniteMp ? 0 : cost) + 7);
            this.updateHpBar();
         }

         s = 1;
      } else {
         MainGame.showMessage("没有目标！", 3000);
         s = 0;
      }

      if (s != 0) {
         if (skillId > 0) {
            MainGame.queueEffect(skillId, 0, true);
         }

         this.state = 0;
         BattleUnit sp = null;
         // A targeted cast binds the skill to chainTarget. A no-target cast passes null.
         if (si[15] != 3) {
            sp = this.chainTarget;
         }

         // The cache is chosen by comparing the skill's height, entry 9 in fixed point, with the
         // hero's Z, and ids up to 20 always use cache 0. This should agree with the split
         // enterBattle made, or a second object would be created.
         int li = GameEngine.intToFixed(si[9]) >= this.getZ() && itemId > 20 ? 1 : 0;
         this.pendingSkill = (SkillObject)this.skillTables[li].get(new Integer(itemId));
         this.targetIndex = itemId;
         if (this.pendingSkill == null) {
            String ss = "skillID:" + itemId + " 没有初始化到!!!!";
            this.pendingSkill = SkillObject.create(itemId, this, sp, this.scratch);
            this.skillTables[li].put(new Integer(itemId), this.pendingSkill);
         } else {
            this.pendingSkill.bind(this, sp);
         }

         // Casting during another cast clears the queued push and re-enters state 6, so
         // setLastEvent reads the new skill's follow-up data. Outside state 6, handleEvent
         // switches to 6 after this returns.
         if (this.getLastEvent() == 6) {
            this.clearQueuedKey();
            if (this.pendingSkill != null) {
               this.setLastEvent(6);
            }
         }
      }

   }

   /**
    * True when the target lies on the side the hero faces. Facing up accepts ty <= sy, right needs
    * tx > sx, down accepts ty >= sy and left accepts tx <= sx. Only the first facing group found
    * in attributes is tested.
    */
   private boolean isDirectionAllowed(int sx, int sy, int tx, int ty) {
      boolean r = false;
      int dir = this.attributes;
      if ((dir & 258) != 0 && ty <= sy) {
         r = true;
      } else if ((dir & 4112) != 0 && tx > sx) {
         r = true;
      } else if ((dir & 16388) != 0 && ty >= sy) {
         r = true;
      } else if ((dir & 1032) != 0 && tx <= sx) {
         r = true;
      }

      return r;
   }

   /**
    * Steps the shared team-skill effect and ends rageActive when it expires. handleEvent restarts
    * the effect on each team cast.
    */
   public static void updateRageEffect() {
      if (rageActive && rageEffect != null) {
         rageEffect.update();
         if (rageEffect.isExpired()) {
            rageActive = false;
         }
      }

   }

   public static void drawRageEffect() {
      if (rageActive && rageEffect != null) {
         rageEffect.draw();
      }

   }

   /**
    * Restores achievements from a 10-byte record: bytes 0 to 4 are progress and bytes 5 to 9 are
    * claimed flags, where 1 means claimed. When the record is missing, the arrays in memory are
    * kept.
    */
   public static void loadAchievements() {
      byte[] data = RmsStorage.readRecord("ACHIEVEMENT_RMS");
      if (data != null) {
         for(int i = 0; i < 5; ++i) {
            achievementProgress[i] = data[i];
         }

         for(int k = 5; k < 10; ++k) {
            achievementClaimed[k - 5] = data[k] == 1;
         }

      }
   }

   private void initDefaultSkills() {
      this.stats.deactivateSkill(24, true);
      this.stats.deactivateSkill(15, true);
      this.stats.deactivateSkill(16, true);
      this.stats.deactivateSkill(1, true);
      this.stats.deactivateSkill(4, true);
      this.stats.deactivateSkill(5, true);
   }

   /**
    * Drops any push speed handed in by accept, so update stops moving the hero by it.
    */
   private void clearQueuedKey() {
      if (this.queuedKey > 0) {
         this.queuedKey = 0;
      }

   }

   /**
    * Takes the team skill from the first marked friend's pair and creates the shared rage effect
    * at the top centre of the screen if none exists yet.
    */
   private void initRageEffect() {
      if (FriendScreen.friendStates != null) {
         for(int j = 0; j < 4; ++j) {
            if (FriendScreen.friendMarked[j]) {
               this.targetSkillId = SkillStats.pairIds[j][0];
               break;
            }
         }
      }

      if (rageEffect == null) {
         rageEffect = Effect.spawnAt(30, false, MainGame.getScreenWidth() >> 1, MainGame.getScreenHeight() >> 3);
      }

   }

   /**
    * Empties the gauge after a team cast. Under battle mode the gauge is left alone and getRage
    * reports 100 anyway.
    */
   private void resetRage() {
      if (!this.paused) {
         this.rage = 0;
      }

   }

   private static void clearAchievements() {
      achievementProgress = new int[5];
      achievementClaimed = new boolean[5];
      achievementPending = false;
      track0Pending = false;
   }

   /**
    * Records new progress val for track key and flags a pending reward when a milestone is
    * crossed. Track 0 has milestones at 10, 25, 50, 75, 90 and 100; for example previous progress
    * 8 and new value 12 sets both pending flags. Tracks 1 to 4 reward only at 100, and claimed
    * tracks never flag again. Keys outside 0 to 4 are ignored.
    */
   public static void updateAchievement(int key, int val) {
      if (key >= 0 && key < 5) {
         int prev = achievementProgress[key];
         switch(key) {
         case 0:
            if (!achievementClaimed[0]) {
               if (prev >= 0 && prev < 10) {
                  if (val >= 10) {
                     achievementPending = track0Pending = true;
                  }
               } else if (prev >= 10 && prev < 25) {
                  if (val >= 25) {
                     achievementPending = track0Pending = true;
                  }
               } else if (prev >= 25 && prev < 50) {
                  if (val >= 50) {
                     achievementPending = track0Pending = true;
                  }
               } else if (prev >= 50 && prev < 75) {
                  if (val >= 75) {
                     achievementPending = track0Pending = true;
                  }
               } else if (prev >= 75 && prev < 90) {
                  if (val >= 90) {
                     achievementPending = track0Pending = true;
                  }
               } else if (val >= 100) {
                  achievementPending = track0Pending = true;
               }
            }
            break;
         case 1:
            if (val >= 100 && !achievementClaimed[1]) {
               achievementPending = true;
            }
            break;
         case 2:
            if (val >= 100 && !achievementClaimed[2]) {
               achievementPending = true;
            }
            break;
         case 3:
            if (val >= 100 && !achievementClaimed[3]) {
               achievementPending = true;
            }
            break;
         case 4:
            if (val >= 100 && !achievementClaimed[4]) {
               achievementPending = true;
            }
            break;
         default:
            break;
         }

         achievementProgress[key] = val;
      }
   }

   /**
    * Adds val of item evtId to the inventory. Achievement rewards and triggerEvent are delivered
    * this way.
    */
   private static void sendEvent(int evtId, int val) {
      InventoryBag.addItem(Item.createDescription(evtId, val, null));
   }

   public static void triggerEvent(int val) {
      sendEvent(3068, val);
   }

   /**
    * Drinks the medicine in bag 2 slot. Bonus text entries 10 and 11 give HP and MP gains. It
    * refuses while dead or in state 11, for empty or non-medicine slots, and for an HP-only potion
    * during cooldown. It returns true even when both values are already full, but removes the item
    * only if something was restored.
    */
   public final boolean useMedicine(int slot) {
      int nhp = -(this.lifeCount + 7);
      int nmp = -(this.speed + 7);
      if (nhp >= 0 && this.getLastEvent() != 11) {
         PooledArrays[] bag = InventoryBag.bags[2];
         if (bag == null) {
            return false;
         } else {
            PooledArrays entry = bag[slot];
            if (entry == null) {
               return false;
            } else {
               int[] acc = entry.getInts();
               int itemId = acc[1];
               if (acc[2] <= 0) {
                  return false;
               } else if (Item.getItemData(itemId)[0] != 2) {
                  return false;
               } else {
                  String[] strings = entry.getStrings();
                  int[] arr = new int[24];
                  this.stats.applyBonusText(arr, strings[0], null);
                  int o = arr[10];
                  int m = arr[11];
                  int maxHp = this.getDefense();
                  int maxMp = this.getSpeed();
                  // Only potions that restore HP and no MP are blocked by the cooldown. Any potion
                  // with MP passes, and its HP part still applies.
                  if (cooldownTicks > 0 && o > 0 && m <= 0) {
                     if (MainMenuPanel.isOpen) {
                        MainGame.showMessage("药品使用冷却中！", 1000);
                        MainGame.showCenterHint(MainGame.getScreenWidth() >> 1, MainGame.getScreenHeight() >> 1);
                     } else {
                        MainGame.addChatLine("药品使用冷却中！", 0);
                     }

                     return false;
                  } else {
                     boolean hpUsed = false;
                     if (nhp < maxHp && o > 0) {
                        nhp += o;
                        this.lifeCount = -(nhp + 7);
                        if (nhp > maxHp) {
                           this.lifeCount = -(maxHp + 7);
                        }

                        // Despite the name, onDefeated only recomputes the HUD health bar after
                        // the heal.
                        this.onDefeated();
                        if (m <= 0 && !chargingFlag) {
                           // Pure HP potions start a 10-second cooldown unless a timed mana
                           // restore is running, which already set the cooldown.
                           cooldownTicks = 10000;
                        }

                        hpUsed = true;
                     }

                     boolean mpUsed = false;
                     if (nmp < maxMp && m > 0) {
                        if (!chargingFlag) {
                           // mana is restored over time by update()
                           chargeTarget = m;
                           // Spreads the restore over ten one-second steps. For example, m = 200
                           // gives a step of 20. A second MP potion during the restore is applied
                           // at once instead.
                           chargeStep = m * 1000 / 10000;
                           chargingFlag = true;
                           chargeTicks = 0;
                           cooldownTicks = 10000;
                        } else {
                           nmp += m;
                           this.speed = -(nmp + 7);
                           if (nmp > maxMp) {
                              this.speed = -(maxMp + 7);
                           }

                           this.updateHpBar();
                        }

                        mpUsed = true;
                     }

                     if (!hpUsed && !mpUsed) {
                        if (MainMenuPanel.isOpen) {
                           MainGame.showMessage("血量/蓝量已满！", 1000);
                           MainGame.showCenterHint(MainGame.getScreenWidth() >> 1, MainGame.getScreenHeight() >> 1);
                        } else {
                           MainGame.addChatLine("血量/蓝量已满！", 0);
                        }
                     } else {
                        InventoryBag.removeItemFromBag(2, 1, slot);
                     }

                     return true;
                  }
               }
            }
         }
      } else {
         return false;
      }
   }

   @Override
   protected final void onDefeated() {
      int mhp = this.getDefense();
      if (mhp != 0) {
         GameHud.leftBarDrawWidth = GameHud.leftBarWidth * this.getHp() / mhp;
         if (GameHud.leftBarWidth <= 0 || GameHud.leftBarDrawWidth * 100 / GameHud.leftBarWidth > 20) {
            GameHud.debugBorder = false;
         } else {
            GameHud.debugBorder = true;
         }

      }
   }

   /**
    * Equips the item in bag 0 slot, if the class and level checks pass. Item types 0 to 7 change
    * the matching sprite part, and type 6 also reloads the weapon effects. The item swaps with the
    * one in its equipment index, and indices 0 and 4 take a cooldown from the attribute row in
    * item data entry 16. The bonuses are then recalculated.
    */
   public final void equipItem(int slot) {
      if (slot >= 0) {
         int key = InventoryBag.getSlot(0, slot).getInt(1);
         if (!Item.isUsable(key, this.stats.getFinalStats()[20], -(this.stats.getFinalStats()[21] + 7))) {
            MainGame.showMessage("条件不满足!", 1500);
         } else {
            int[] itemAttr = Item.getItemData(key);
            int atype = itemAttr[6];
            if (atype >= 0 && atype < 8) {
               this.setFrameIndex(atype, itemAttr[3]);
            }

            if (atype == 6) {
               loadWeaponEffects(key);
            }

            int idx = Item.getSlotIndex(key);
            // The previously equipped slot from equipIds goes back to the bag before the new slot
            // is recorded, so the two entries never point at the same item.
            InventoryBag.equipItem(this.stats.equipIds[idx], slot);
            this.stats.equipIds[idx] = slot;
            switch(idx) {
            case 0: {
               int buff = Item.getItemData(key)[16];
               if (buff > 0) {
                  this.slot0Cooldown = Integer.valueOf(Item.getItemAttrs(buff)[2]);
               } else {
                  this.slot0Cooldown = 0;
               }
               break;
            }
            case 4: {
               int buff = Item.getItemData(key)[16];
               if (buff > 0) {
                  this.slot4Cooldown = Integer.valueOf(Item.getItemAttrs(buff)[2]);
               } else {
                  this.slot4Cooldown = 0;
               }
               break;
            }
            default:
               break;
            }

            if (SkillStats.isSpecialId(key)) {
               this.stats.updateActiveCount(key, true);
            }

            this.stats.recalcEquipBonus(true);
         }
      }
   }

   /**
    * Removes the item in bag 0 slot. Its sprite part goes back to the class default from the
    * character view table, and a weapon reloads the class stats. Afterwards current HP and MP move
    * by as much as their maximums changed.
    */
   public final void unequipItem(int slot) {
      int key = InventoryBag.getSlot(0, slot).getInt(1);
      int atype = Item.getItemValue(key);
      if (atype > 0) {
         this.setFrameIndex(atype, CharViewTable.getCharView(SkillStats.getMcData(this.stats.getBaseStats()[20])[4])[atype + 3]);
         if (atype == 6) {
            BattleUnit.loadStats(this.stats.getFinalStats()[20]);
         }
      }

      int i = Item.getSlotIndex(key);
      InventoryBag.unequipItem(this.stats.equipIds[i]);
      switch(i) {
      case 0:
         this.slot0Cooldown = 0;
         break;
      case 4:
         this.slot4Cooldown = 0;
         break;
      default:
         break;
      }

      int[] curStats = this.stats.getFinalStats();
      // Maximum HP and MP are read before recalcEquipBonus so the change can be measured.
      int oldHp = -(curStats[10] + 7);
      int oldMp = -(curStats[11] + 7);
      this.stats.equipIds[i] = -1;
      if (SkillStats.isSpecialId(key)) {
         this.stats.updateActiveCount(key, false);
      }

      this.stats.recalcEquipBonus(true);
      // curStats is the array recalcEquipBonus() updates, so reading it again gives the new maximums.
      oldHp = -(curStats[10] + 7) - oldHp;
      oldMp = -(curStats[11] + 7) - oldMp;
      // Despite the names, these hold current HP and MP. For example, a maximum dropping from 500
      // to 450 takes current HP from 300 to 250.
      int maxHp = -(this.lifeCount + 7);
      int maxMp = -(this.speed + 7);
      if (oldHp != 0) {
         this.lifeCount = -(oldHp + maxHp + 7);
      }

      if (oldMp != 0) {
         this.speed = -(oldMp + maxMp + 7);
      }

   }

   /**
    * Adds to the gauge and caps it at 100. Negative amounts are not checked, so the gauge can go
    * below 0.
    */
   public final void addRage(int amount) {
      this.rage += amount;
      if (this.rage > 100) {
         this.rage = 100;
      }
   }

   public final void setTargetSkillId(int id) {
      this.targetSkillId = id;
   }

   @Override
   public final void onEnd() {
      this.pendingSkill = null;
      this.onTurnEnd();
      if (!this.isDead()) {
         this.setLastEvent(1);
      }

   }

   @Override
   public final void onStart() {
      this.actionCount = 0;
   }

   /**
    * Gets the hero ready for a stage. The state goes to -1 through the base class, which skips
    * this class's transition handling, and needsIdle makes the next draw switch to idle.
    * Per-character tasks, bags, chapter data and hotkeys are loaded only when needsRefresh is set,
    * after which it is cleared.
    */
   public final void enterBattle() {
      this.scratch = 1;
      this.needsIdle = true;
      super.setLastEvent(-1);
      if (this.needsRefresh) {
         TaskManager.reset();
         MainGame.hotkeys.clearSlots();
         int cid = this.stats.flags;
         TaskManager.loadProgress(cid);
         InventoryBag.loadBags(cid);
         MainGame.loadChapterDefine(cid);
         MainGame.hotkeys.loadKeys(cid);
         this.needsRefresh = false;
      }

      this.stats.recalcEquipBonus(true);
      this.stats.reapplyEquipment();
      int[] equip = this.stats.equipIds;
      int i = 0;

      // Only equipment indices 0 and 4 carry a cooldown, read from the equipped item's attribute
      // row the same way as in equipItem.
      for(int length = equip.length; i < length; ++i) {
         int equipSlot = equip[i];
         if (equipSlot >= 0) {
            int key = InventoryBag.getSlot(0, equipSlot).getInt(1);
            if (key > 0) {
               if (i == 4) {
                  int buff = Item.getItemData(key)[16];
                  if (buff > 0) {
                     this.slot4Cooldown = Integer.valueOf(Item.getItemAttrs(buff)[2]);
                  } else {
                     this.slot4Cooldown = 0;
                  }
               }

               if (i == 0) {
                  int buff = Item.getItemData(key)[16];
                  if (buff > 0) {
                     this.slot0Cooldown = Integer.valueOf(Item.getItemAttrs(buff)[2]);
                  } else {
                     this.slot0Cooldown = 0;
                  }
               }
            }
         }
      }

      // Every learned skill with type 1 in data entry 0 gets a cached object, split by height
      // against Z. Then ids 1 to 20 are always created in cache 0, replacing any object made for
      // those ids above.
      if (this.skillTables == null) {
         this.skillTables = new Hashtable[]{new Hashtable(3), new Hashtable(6)};
         Enumeration e = this.stats.getSkillStates().keys();

         while(e.hasMoreElements()) {
            Integer evt = (Integer)e.nextElement();
            int ratio = evt;
            short[] ski = SkillStats.getSkillData(ratio);
            if (1 == ski[0]) {
               SkillObject skil;
               if (ski[15] == 3) {
                  skil = SkillObject.create(ratio, this, null, this.scratch);
               } else {
                  skil = SkillObject.create(ratio, this, this.chainTarget, this.scratch);
               }

               if (GameEngine.intToFixed(ski[9]) < this.getZ()) {
                  this.skillTables[0].put(evt, skil);
                  String s = "~~~~~~~~~~~~~~~~~~~under mc load skill :" + ratio + "~~~~~~~~~~~~~~~~~~~~~~~~";
               } else {
                  this.skillTables[1].put(evt, skil);
                  String s = "~~~~~~~~~~~~~~~~~~~up mc load skill :" + ratio + "~~~~~~~~~~~~~~~~~~~~~~~~";
               }

               if (ski[22] > 0) {
                  MainGame.prepareEffect(ski[22], 0, true);
               }
            }
         }

         int k = 1;

         for(i = 0; i < 20; ++i) {
            Integer obj = new Integer(k);
            int skillId = obj;
            SkillObject obstacle = SkillStats.getSkillData(skillId)[15] == 3 ? SkillObject.create(skillId, this, null, this.scratch) : SkillObject.create(skillId, this, this.chainTarget, this.scratch);
            ++k;
            this.skillTables[0].put(obj, obstacle);
         }
      }

      this.setupAttackEffect(true);
      // A pending refresh, for example one set after loading, refills HP and MP to their maximums
      // once.
      if (pendingRefresh) {
         this.resetPositions();
         pendingRefresh = false;
      }

      this.initRageEffect();
      // Weapon effects come from the item in equipment index 4, which supplies the hit, crit and
      // guard effects.
      int[] equipIds = this.stats.equipIds;
      if (equipIds != null) {
         i = equipIds[4];
         if (i >= 0) {
            int weaponId = InventoryBag.getSlot(0, i).getInt(1);
            if (weaponId > 0) {
               loadWeaponEffects(weaponId);
            }
         }
      }

   }

   /**
    * Adds item 2101 and equips whatever is in bag 0 slot 0.
    */
   public final void playIntro() {
      sendEvent(2101, 1);
      this.equipItem(0);
   }

   /**
    * Refills current HP and MP to their maximums and redraws both HUD bars.
    */
   public final void resetPositions() {
      this.lifeCount = -(this.getDefense() + 7);
      this.speed = -(this.getSpeed() + 7);
      this.onDefeated();
      this.updateHpBar();
   }

   /**
    * Penalty that takes 30 percent of base stat 18, the experience that addExp accumulates, and 10
    * percent of the coins. For example, 200 experience and 500 coins lose 60 and 50. The
    * experience loss is capped by what is held, and the coins go through spendCoins.
    */
   public final void reduceHealth() {
      int[] cur = this.stats.getBaseStats();
      int maxHp = -(cur[18] + 7);
      int maxMp = -(cur[19] + 7);
      int expLoss = maxHp * 30 / 100;
      int coinLoss = maxMp * 10 / 100;
      cur = this.stats.getBaseStats();
      maxHp = -(cur[18] + 7);
      if (maxHp < expLoss) {
         expLoss = maxHp;
      }

      cur[18] = -(maxHp - expLoss + 7);
      MainGame.addChatLine("" + expLoss, 6);
      this.updateMpBar();
      this.spendCoins(coinLoss);
   }

   /**
    * Restarts the hero after a defeat or retry. It starts a 30-second freeze during which hits are
    * ignored, refills HP and MP, clears overlays, chains and skill state, and fills the gauge.
    */
   public final void resetGame() {
      timerMs = 30000L;
      frameCounter = 0;
      this.resetPositions();
      MainGame.hotkeys.applyViewDef();
      MainGame.clearOverlay();
      this.onTurnEnd();
      this.resetState();
      this.initDefaultSkills();
      this.setLastEvent(1);
      this.addRage(100);
   }

   public final int getCurrentCharId() {
      return this.stats.flags;
   }

   /**
    * Writes the 18-byte view record: the view id and then 8 frame definition shorts, keyed by
    * character id. It then asks every other subsystem to save its part, including the 10-byte
    * achievement record in the layout loadAchievements reads.
    */
   public final void saveState() {
      int playerId = this.stats.flags;
      byte[] buf = new byte[18];
      ByteStream out = new ByteStream(buf);
      out.writeShort(this.getViewDefId());
      short[] friendIds = this.getFrameDefs();

      for(int i = 0; i < 8; ++i) {
         out.writeShort(friendIds[i]);
      }

      RmsStorage.writeRecord(DrawUtil.appendInt("GZ2-MCVIEW", playerId), buf);
      ((QuestManager)this.stats).loadSkillBonusTable();
      TaskManager.saveProgress(playerId);
      InventoryBag.saveBags(playerId);
      MainGame.saveStageStates(playerId);
      MainGame.saveMainCity();
      MainGame.saveChapter();
      FriendScreen.saveFriendData();
      byte[] achievementData = new byte[10];

      int m;
      for(m = 0; m < 5; ++m) {
         achievementData[m] = (byte)achievementProgress[m];
      }

      for(m = 5; m < 10; ++m) {
         achievementData[m] = (byte)(achievementClaimed[m - 5] ? 1 : 0);
      }

      RmsStorage.writeRecord("ACHIEVEMENT_RMS", achievementData);
      EnemyData.loadSkillTable();
      MainGame.saveHeroFlag();
      MainGame.saveKillCountRms();
      MainGame.savePackToken();
      MainGame.hotkeys.saveKeys(playerId);
   }

   /**
    * The records saveState writes for the current character, for the community save upload: the
    * 18-byte view record followed by the base-stat record. A missing record adds nothing.
    */
   public final byte[] getSaveData() {
      byte[] view = RmsStorage.readRecord(DrawUtil.appendInt("GZ2-MCVIEW", this.stats.flags));
      byte[] base = RmsStorage.readRecord(DrawUtil.appendInt("GZ2-MCBA", this.stats.flags));
      int viewLength = view == null ? 0 : view.length;
      int baseLength = base == null ? 0 : base.length;
      byte[] data = new byte[viewLength + baseLength];
      if (view != null) {
         System.arraycopy(view, 0, data, 0, viewLength);
      }

      if (base != null) {
         System.arraycopy(base, 0, data, viewLength, baseLength);
      }

      return data;
   }

   /**
    * Caches only a found record. A false result is checked again on every call, while true stays
    * until clearSave or setFrameImage resets it.
    */
   public final boolean hasSavedState() {
      if (!this.hasSave) {
         this.hasSave = RmsStorage.readRecord(DrawUtil.appendInt("GZ2-MCVIEW", this.stats.flags)) != null;
      }

      return this.hasSave;
   }

   public final void markNeedsRefresh() {
      this.needsRefresh = true;
   }

   /**
    * Deletes every saved record of the current character and the shared ones (friends,
    * achievements, kill counts, handbook, banner), and clears the matching state in memory.
    */
   public final void clearSave() {
      int cid = this.stats.flags;
      this.hasSave = false;
      RmsStorage.deleteRecord(DrawUtil.appendInt("GZ2-MCVIEW", cid));
      ((QuestManager)this.stats).reset();
      InventoryBag.deleteBags(cid);
      TaskManager.clearSave(cid);
      MainGame.deleteStageStates(cid);
      MainGame.deleteMainCity();
      MainGame.deleteChapterRms();
      FriendScreen.resetFriendData();
      RmsStorage.deleteRecord("ACHIEVEMENT_RMS");
      clearAchievements();
      EnemyData.resetKillCounts();
      MainGame.flush();
      MainGame.saveKillCountRmsClear();
      Item.clearHandbook();
      HotkeyScreen.deleteSavedKeys(cid);
      MainGame.resetBanner();
      this.targetSkillId = -1;
      clearAchievements();
   }

   /**
    * Decodes stored base stat 19. For example, a stored -107 means 100 coins.
    */
   public final int getCoins() {
      return -(this.stats.getBaseStats()[19] + 7);
   }

   /**
    * Picks the character and loads its look. Bit 1 of type chooses character 1, otherwise bit 2
    * chooses 2, and any other value is kept, so 3 becomes 1. The saved view record wins over the
    * class default. A negative duration falls back to action id 16 of the final stats.
    */
   public final void setFrameImage(int type, int duration) {
      int i = 0;
      if ((type & 1) != 0) {
         type = 1;
      } else if ((type & 2) != 0) {
         type = 2;
      }

      QuestManager ld = (QuestManager)this.stats;
      ld.flags = type;
      this.hasSave = false;
      byte[] sb = RmsStorage.readRecord(DrawUtil.appendInt("GZ2-MCVIEW", this.stats.flags));
      if (sb != null) {
         this.hasSave = true;
         ByteStream ds = new ByteStream(sb);
         short vi = ds.readShort();
         short[] fi = new short[8];

         for(; i < 8; ++i) {
            fi[i] = ds.readShort();
         }

         this.setView(vi, fi, -1);
         ((QuestManager)this.stats).loadSkillTable();
      } else {
         ((QuestManager)this.stats).loadSkillTable();
         this.setView(this.stats.getFinalStats()[15], null, -1);
      }

      int[] pa = ld.getFinalStats();
      this.setActionId(duration < 0 ? pa[16] : duration);
      this.drawWith(this);
      this.ensureView();
      // The event listener is registered once per hero, with the event types in setData, however
      // often the character is switched.
      if (!this.listenerRegistered) {
         this.setData(new byte[]{2, 5, 6, 7});
         Event.register(this);
         this.setStatusFlag(32, true);
         this.listenerRegistered = true;
      }

      // The next enterBattle reloads the per-character data for the newly chosen character.
      this.needsRefresh = true;
   }

   /**
    * Shows text above the hero for 2000 ms. The text is shared between heroes but the timer
    * belongs to this one.
    */
   public final void showMessage(String text) {
      messageText = text;
      this.messageTimer = 2000;
   }

   @Override
   public final boolean handleEvent(Event evt) {
      boolean result;
      if (!this.hasStatus(16)) {
         result = false;
      } else {
         int[] da = evt.getParams();
         eventSwitch:
         switch(evt.getType()) {
         case 2: {
            // In intro stages only walking is possible, and releasing a key in walk state returns
            // to idle.
            if (MainGame.isIntroStage()) {
               int state = this.getLastEvent();
               switch(state) {
               case 1:
               case 3:
                  if (da[0] == 1) {
                     int k = da[1];
                     if ((k & 21790) != 0) {
                        this.handleKeyInput(k);
                     }
                  }

                  if (state == 3 && da[0] == 0) {
                     this.setLastEvent(1);
                  }
                  break;
               default:
                  break;
               }

               result = true;
               break;
            }

            if (this.hasStatus(64)) {
               result = false;
               break;
            }

            if (da == null) {
               result = false;
               break;
            }

            int k = da[1];
            // Keys in mask 786432 are left unhandled so other listeners can take them.
            if ((786432 & k) != 0) {
               result = false;
               break;
            }

            // An open dialog swallows keys unless a QTE is running.
            if (MainGame.dialogActive && !QteEvent.running) {
               result = true;
               break;
            }

            // Held direction keys are tracked apart from the state machine so a walk can resume
            // after a skill or dash ends.
            if ((k & 21790) != 0) {
               if (da[0] == 0) {
                  this.setKeyState(k, false);
                  if ((this.pendingKeys & k) != 0) {
                     this.pendingKeys = 0;
                  }
               } else if (da[0] == 1) {
                  this.setKeyState(k, true);
                  this.pendingKeys = k;
               }
            }

            int state = this.getLastEvent();
            switch(state) {
            case 1:
            case 3:
               if (da[0] == 1) {
                  // A second press of the same direction within 500 ms of the first starts a dash
                  // in state 5. The step is set by the same up, down, left, right order as
                  // handleKeyInput.
                  if (this.keyHoldTimer > 0L && (this.lastKeyMask & k) != 0) {
                     this.activeKeyMask = k;
                     if ((k & 258) != 0) {
                        this.stepY = -1;
                        this.stepX = 0;
                     } else if ((k & 16388) != 0) {
                        this.stepY = 1;
                        this.stepX = 0;
                     } else if ((k & 1032) != 0) {
                        this.stepX = -1;
                        this.stepY = 0;
                     } else if ((k & 4112) != 0) {
                        this.stepX = 1;
                        this.stepY = 0;
                     }

                     this.setAttributes(k);
                     this.setLastEvent(5);
                     result = true;
                  } else {
                     if ((k & 21790) != 0) {
                        this.keyHoldTimer = 500L;
                        this.lastKeyMask = k;
                        this.handleKeyInput(k);
                        result = true;
                     } else if ((238208 & k) != 0) {
                        int[] slot = MainGame.hotkeys.findSlot(k);
                        if (slot[0] == 1) {
                           this.useItem(slot[1]);
                           result = true;
                        } else if (slot[0] == 2) {
                           this.castItemSkill(slot, k);
                           result = true;
                        } else {
                           result = true;
                        }
                     } else if ((k & 2080) != 0) {
                        if (targetDirFlags > 0) {
                           this.handleKeyInput(targetDirFlags);
                        }

                        this.selectSkill(this.stats.getFinalStats()[23]);
                        this.reopenSkill = true;
                        result = false;
                     } else if ((k & 64) != 0) {
                        if (this.targetSkillId > 0) {
                           // The team skill needs a full gauge of 100. After casting, the gauge
                           // drops to 0 unless paused is set.
                           if (this.rage >= 100) {
                              this.selectSkill(this.targetSkillId);
                              short i = SkillStats.getSkillData(this.targetSkillId)[22];
                              if (i > 0) {
                                 MainGame.queueEffect(i, 0, true);
                              }

                              rageActive = true;
                              if (rageEffect != null) {
                                 rageEffect.restart(30);
                              }

                              this.resetRage();
                              result = true;
                           } else {
                              MainGame.addChatLine("\\1怒气未满！\\0", 0);
                              MainGame.addChatLine("当前怒气：\\2" + this.rage + "\\0%", 0);
                              result = true;
                           }
                        } else {
                           MainGame.addChatLine("\\1请先开启队友！\\0", 0);
                           result = true;
                        }
                     } else {
                        result = true;
                     }

                     if (this.pendingSkill != null) {
                        // Any key that selected a skill above switches to state 6, whichever
                        // branch picked it. A direction move never sets pendingSkill, so it stays
                        // in its own state.
                        this.setLastEvent(6);
                     }
                  }
               } else {
                  result = true;
               }

               // Releasing a key while walking recomputes the walk from the keys still held, or
               // goes idle.
               if (state == 3 && da[0] == 0) {
                  this.handleKeyInput(this.keyFlags);
               }
               break eventSwitch;
            case 5:
               result = true;
               break eventSwitch;
            case 6:
               if (da[0] == 1) {
                  // During a cancellable skill a direction press ends it at once: the skill's
                  // sound is stopped and a walk begins. Looping skills cannot be cancelled this
                  // way.
                  if (this.reopenSkill && (k & 21790) != 0 && !SkillObject.isLooping(this.targetIndex)) {
                     int b = SkillObject.getSoundId(this.targetIndex);
                     if (MainGame.soundOn) {
                        SoundPlayer.stop(b);
                     }

                     this.keyHoldTimer = 500L;
                     this.lastKeyMask = k;
                     this.handleKeyInput(k);
                     this.pendingSkill = null;
                     this.onTurnEnd();
                     this.reopenSkill = false;
                     result = true;
                     break eventSwitch;
                  }

                  int[] slot = MainGame.hotkeys.findSlot(k);
                  if ((238208 & k) != 0) {
                     this.reopenSkill = false;
                     this.skillCancelled = false;
                     if (slot[0] == 1) {
                        this.useItem(slot[1]);
                        result = true;
                        break eventSwitch;
                     }

                     // Skill hotkeys work during a cast only when the cast type from skill data
                     // entry 18 is 4. Item hotkeys always work.
                     if (slot[0] == 2 && this.state == 4) {
                        this.castItemSkill(slot, k);
                        result = true;
                        break eventSwitch;
                     }
                     break;
                  }

                  // Pressing the current skill's follow-up key while follow-up slot 0 is active
                  // queues the chain, which update starts when the animation completes. Doing it
                  // with the attack key and an enemy in sight also turns toward that enemy.
                  if ((this.nextSkillKey & k) != 0 && this.nextSkillId > 0 && this.stats.isSkillActive(0)) {
                     this.chainPending = true;
                     if ((k & 2080) != 0 && targetDirFlags > 0) {
                        chainFlag = true;
                     }
                  }
               }
               break;
            default:
               break;
            }

            result = true;
            break;
         }
         case 4:
            result = this.handleInput(da);
            break;
         case 6:
            if (da != null) {
               switch(da[0]) {
               case 1:
                  // Only action 2 is passed on, and only while alive, unlocked and not frozen.
                  // This event type always returns false so other listeners see it too.
                  if (da[1] == 2 && !this.isDead() && !inputLocked && timerMs <= 0L) {
                     this.handleAction(da);
                  }
                  break;
               default:
                  break;
               }
            }

            result = false;
            break;
         case 7: {
            int[] data = evt.getParams();
            switch(data[0]) {
            case 1:
               ((QuestManager)this.stats).processCommand((short)data[1], (byte)data[2], (byte)data[3]);
               break;
            case 2: {
               int itemId = data[1];
               int count = data[2];
               // Task progress advances only for items the bag accepted.
               if (InventoryBag.addItem(Item.createDescription(itemId, count, null))) {
                  TaskManager.advanceTask(itemId, count, 1);
               }
               break;
            }
            default:
               break;
            }

            result = true;
            break;
         }
         default:
            result = false;
            break;
         }

         if (QteEvent.running && QteEvent.finished && result) {
            MainGame.qteEvent.finish();
         }
      }

      return result;
   }

   @Override
   public final boolean accept(int[] data) {
      if (this.hasStatus(16) && !this.hasStatus(64)) {
         switch(data[4]) {
         case 1:
            if (this.getLastEvent() == 6 && this.pendingSkill != null) {
               this.pendingSkill.setLastEvent(3);
               this.onEvent(new int[]{3, -1});
            }
            break;
         case 2:
            if (this.skillCancelled) {
               this.queuedKey = 0;
            } else {
               this.queuedKey = data[3];
            }

            int k = this.attributes;
            if ((k & 258) != 0) {
               this.stepY = -1;
               this.stepX = 0;
            } else if ((k & 16388) != 0) {
               this.stepY = 1;
               this.stepX = 0;
            } else if ((k & 1032) != 0) {
               this.stepX = -1;
               this.stepY = 0;
            } else if ((k & 4112) != 0) {
               this.stepX = 1;
               this.stepY = 0;
            }
            break;
         case 3:
            this.clearQueuedKey();
            break;
         case 4:
            MainGame.setOverlay(data[0], data[3], 0);
            break;
         case 5:
            MainGame.clearOverlay();
            break;
         default:
            break;
         }
      }

      return false;
   }

   /**
    * Refunds the levels of every skill outside the team pairs into the free point pool and sets
    * those skills to level 0. It then clears any skill bindings in hotkey slots 0 to 5 so no slot
    * points at an unlearned skill.
    */
   public final void clearSkillProgress() {
      Hashtable table = this.stats.getSkillStates();
      int pool = -(this.stats.getBaseStats()[22] + 7);
      Enumeration keys = table.keys();

      while(keys.hasMoreElements()) {
         Integer skillId = (Integer)keys.nextElement();
         byte[] data = (byte[])table.get(skillId);
         boolean isPair = false;
         int i = 0;

         for(int count = SkillStats.pairIds.length; i < count; ++i) {
            int id1 = SkillStats.pairIds[i][0];
            int id2 = SkillStats.pairIds[i][1];
            if (skillId == id1 || skillId == id2) {
               isPair = true;
               break;
            }
         }

         if (!isPair) {
            pool += data[0];
            data[0] = 0;
         }
      }

      if (pool > 500) {
         pool = 1;
      }

      int[] ma = this.stats.getBaseStats();
      ma[22] = -(pool + 7);

      for(int eq = 0; eq < 6; ++eq) {
         int[] eqSlot = MainGame.hotkeys.getSlot(eq);
         if (eqSlot[0] == 2) {
            eqSlot[0] = -1;
            eqSlot[1] = -1;
         }
      }

   }

   /**
    * Sets the first skill of each team pair to level 2 of 2 and its partner to the same current
    * level, also with maximum 2.
    */
   public final void setSkillProgressDefaults() {
      Hashtable tab = this.stats.getSkillStates();
      int i = 0;

      for(int count = SkillStats.pairIds.length; i < count; ++i) {
         int id1 = SkillStats.pairIds[i][0];
         if (id1 > 0) {
            tab.put(new Integer(id1), new byte[]{2, 2});
         }

         byte[] d1 = (byte[])tab.get(new Integer(id1));
         int id2 = SkillStats.pairIds[i][1];
         if (id2 > 0) {
            tab.put(new Integer(id2), new byte[]{d1[0], 2});
         }
      }

   }

   public final boolean isPaused2() {
      return this.paused;
   }

   public final int getLevel() {
      return -(this.stats.getBaseStats()[21] + 7);
   }

   /**
    * Drops the key flags and stops a walk. Other states keep running.
    */
   public final void resetTarget() {
      this.keyFlags = 0;
      if (this.getLastEvent() == 3) {
         this.setLastEvent(1);
      }

   }

   /**
    * Clears the movement timers, push speed and queued push, and switches off the skill slot used
    * by states 12 or 17 if it was active. It ends in idle unless the hero is dead.
    */
   public final void resetState() {
      this.pendingKeys = 0;
      this.keyFlags = 0;
      this.timer = 0;
      this.counter = 0;
      this.skillId = 0;
      this.clearQueuedKey();
      switch(this.getLastEvent()) {
      case 12:
         this.stats.deactivateSkillById(3);
         break;
      case 17:
         this.stats.deactivateSkillById(2);
         break;
      default:
         break;
      }

      if (!this.isDead()) {
         this.setLastEvent(1);
      }

   }

   /**
    * Full reset when the hero is taken out of play. It clears keys, timers, chain and pending
    * skill, removes status 16 so events and updates stop, zeroes the combo bonus, and sends state
    * 8 to every cached skill.
    */
   public final void resetAll() {
      this.onTurnEnd();
      this.lastKeyMask = 0;
      this.keyHoldTimer = 0L;
      this.comboTimer = 0L;
      this.activeKeyMask = 0;
      this.keyFlags = 1;
      this.pendingSkill = null;
      this.setStatusFlag(16, false);
      this.resetState();
      this.initDefaultSkills();
      hitCount = 0;
      damageBonus = 0;
      damageBarTimer = 0;
      this.ensureView();
      if (this.skillTables != null) {
         for(int i = 1; i >= 0; --i) {
            Enumeration e = this.skillTables[i].elements();

            while(e.hasMoreElements()) {
               SkillObject skil = (SkillObject)e.nextElement();
               if (skil != null) {
                  skil.setLastEvent(8);
               }
            }
         }
      }

   }

   /**
    * Fixed 40 by 40 box centred on the hero. For example, (100, 80) gives {80, 60, 40, 40}.
    */
   public final int[] getHitBox() {
      int x = this.getX();
      int y = this.getY();
      return new int[]{x - 20, y - 20, 40, 40};
   }

   public final QuestManager getPlayerData() {
      return (QuestManager)this.stats;
   }

   /**
    * Despite the name, it sizes the HUD's middle bar to current over maximum MP. A maximum of 0
    * leaves the bar as it is.
    */
   protected final void updateHpBar() {
      int m = this.getSpeed();
      if (m != 0) {
         GameHud.midBarDrawWidth = GameHud.midBarWidth * this.getMp() / m;
      }

   }

   /**
    * Sizes the right HUD bar to experience held over the threshold of the current level.
    */
   protected final void updateMpBar() {
      GameHud.rightBarDrawWidth = GameHud.rightBarWidth * this.getEvade() / expForLevel(this.getLevel());
   }

   public final int getRage() {
      // While paused is set the rage gauge always reports full.
      return this.paused ? 100 : this.rage;
   }

   /**
    * Switches battle mode, stored in paused. On, the hero becomes class 129 at level 99 (-106
    * decodes to 99). Every panel skill is raised to its maximum level: passives, with type 2,
    * apply their bonus, and the first six others fill hotkeys from levelCostTable. Off, the hero
    * returns to class 0 at level 1, every skill level goes to 0, team pairs go to level 1 and the
    * hotkeys are cleared. Both paths recalculate stats and refill HP and MP.
    */
   public final void setBattleMode(boolean on) {
      int[] ma = this.stats.getBaseStats();
      Hashtable table = this.stats.getSkillStates();
      this.paused = on;
      if (on) {
         short[] w = SkillStats.getMcData(129);
         ma[20] = 129;
         ma[21] = -106;
         ma[23] = w[8];
         this.applyEquipStats(ma[20]);
         int[][] t = this.stats.getPanelLayout();
         int count = 0;
         int j = 0;

         for(int rl = t.length; j < rl; ++j) {
            int k = 0;

            for(int cl = t[j] == null ? 0 : t[j].length; k < cl; ++k) {
               int skillId = t[j][k];
               if (skillId > 0) {
                  byte[] sp = (byte[])table.get(new Integer(skillId));
                  // sp is assumed present for every panel skill, since the skill table is expected
                  // to hold an entry for each.
                  sp[0] = sp[1];
                  if (SkillStats.getSkillData(skillId)[0] == 2) {
                     this.stats.applyBonus(skillId, sp[0]);
                  } else {
                     if (count < 6) {
                        MainGame.hotkeys.bindSlot(count, 2, levelCostTable[count]);
                     }

                     ++count;
                  }
               }
            }
         }

         this.setView(SkillStats.getMcData(this.stats.getBaseStats()[20])[4], null, -1);
         this.addRage(100);
      } else {
         ma[21] = -8;
         ma[20] = 0;
         this.applyEquipStats(ma[20]);
         ma[23] = SkillStats.getMcData(0)[8];
         Enumeration e = table.elements();

         while(e.hasMoreElements()) {
            byte[] p = (byte[])e.nextElement();
            p[0] = 0;
         }

         int d = 0;

         for(int jl = SkillStats.pairIds.length; d < jl; ++d) {
            int dd = SkillStats.pairIds[d][0];
            if (dd > 0) {
               table.put(new Integer(dd), new byte[]{1, 1});
            }
         }

         this.stats.resetBonusStats();
         MainGame.hotkeys.clearSlots();
         this.resetRage();
      }

      this.stats.recalcStats();
      this.resetPositions();
   }

   @Override
   public final void draw() {
      if (this.hasStatus(16) && this.actionCount != 2 && (timerMs <= 0L || frameCounter % 3 != 0)) {
         // Set by enterBattle so the first visible frame starts idle, unless status 64 blocks it.
         if (this.needsIdle && !this.hasStatus(64)) {
            this.needsIdle = false;
            this.setLastEvent(1);
         }

         this.updateRelPos();
         this.updateSkills(0);
         super.draw();
         if (effectOverlay != null) {
            effectOverlay.draw();
         }

         this.updateSkills(1);
         if (messageText != null && this.messageTimer > 0) {
            MainGame.textRenderer.setPageIndex(0);
            MainGame.textRenderer.drawString(GameEngine.graphics2, messageText, this.relX, this.relY - 36, 33);
            // The message timer counts down only while the hero is drawn.
            this.messageTimer -= GameEngine.frameDelta;
         }

      }
   }

   @Override
   protected final void takeDamage(int damage, boolean critical) {
      // Damage is ignored while input is locked or the freeze timer runs.
      if (!inputLocked && timerMs <= 0L) {
         super.takeDamage(damage, critical);
         if (MainGame.soundOn) {
            SoundPlayer.playSound(3, 1);
         }

      }
   }

   @Override
   public final void onEvent(int[] data) {
      this.pendingSkill = null;
      this.actionCount = data[1];
      if (data[0] != 3 && !this.isDead()) {
         this.setLastEvent(1);
      }

   }

   @Override
   public final void update() {
      if (this.hasStatus(16)) {
         MainGame.hotkeys.updateCooldowns();
         if (!MainGame.dialogActive && achievementPending) {
            // Rewards wait for hintTimer to count down from 1000 ms between checks. The first pass
            // may run sooner because the static starts at 1000.
            if (hintTimer >= 0) {
               hintTimer -= GameEngine.frameDelta;
            } else {
               hintTimer = 1000;
               int ik = -1;

               for(int k = 0; k < 5; ++k) {
                  int pp = achievementProgress[k];
                  switch(k) {
                  case 0:
                     if (track0Pending && !achievementClaimed[0]) {
                        track0Pending = false;
                        achievementPending = false;
                        // Track 0 chooses its dialog by band: 10-24 gives 715, 25-49 gives 716,
                        // 50-74 gives 717, 75-89 gives 718, 90-99 gives 719, and 100 or more gives
                        // 710 and claims the track. Below 100 the reward is item 3068 and at 100
                        // it is item 2130.
                        if (pp >= 10 && pp < 25) {
                           ik = 715;
                        } else if (pp >= 20 && pp < 50) {
                           ik = 716;
                        } else if (pp >= 50 && pp < 75) {
                           ik = 717;
                        } else if (pp >= 75 && pp < 90) {
                           ik = 718;
                        } else if (pp >= 90 && pp < 100) {
                           ik = 719;
                        } else if (pp >= 100) {
                           ik = 710;
                           achievementClaimed[0] = true;
                        }

                        MainGame.queueDialog(new int[]{41, ik, -1, -1, 1});
                        if (pp >= 100) {
                           sendEvent(2130, 1);
                        } else {
                           sendEvent(3068, 1);
                        }
                     }
                     break;
                  case 1:
                     if (pp >= 100 && !achievementClaimed[1]) {
                        achievementPending = false;
                        achievementClaimed[1] = true;
                        ik = 711;
                        MainGame.queueDialog(new int[]{41, 711, -1, -1, 1});
                        sendEvent(2230, 1);
                     }
                     break;
                  case 2:
                     if (pp >= 100 && !achievementClaimed[2]) {
                        achievementPending = false;
                        achievementClaimed[2] = true;
                        ik = 712;
                        MainGame.queueDialog(new int[]{41, 712, -1, -1, 1});
                        sendEvent(2330, 1);
                     }
                     break;
                  case 3:
                     if (pp >= 100 && !achievementClaimed[3]) {
                        achievementPending = false;
                        achievementClaimed[3] = true;
                        ik = 713;
                        MainGame.queueDialog(new int[]{41, 713, -1, -1, 1});
                        sendEvent(2430, 1);
                     }
                     break;
                  case 4:
                     if (pp >= 100 && !achievementClaimed[4]) {
                        achievementPending = false;
                        achievementClaimed[4] = true;
                        ik = 714;
                        MainGame.queueDialog(new int[]{41, 714, -1, -1, 1});
                        sendEvent(2530, 1);
                     }
                     break;
                  default:
                     break;
                  }
               }
            }
         }

         if (chargingFlag && chargeTarget > 0) {
            // rem is how far the cooldown has fallen from 10000 ms. One step is added for each
            // whole second passed, capped at maximum MP. For example, after 2500 ms steps 0, 1 and
            // 2 have been applied. At 10000 ms the restore ends and the cooldown is cleared.
            int rem = 10000 - cooldownTicks;
            if (rem >= chargeTicks * 1000) {
               ++chargeTicks;
               int mp = this.getSpeed();
               int n = -(this.speed + 7);
               if (n < mp) {
                  n += chargeStep;
                  this.speed = -(n + 7);
                  if (n > mp) {
                     this.speed = -(mp + 7);
                  }

                  this.updateHpBar();
               }
            }

            if (rem >= 10000) {
               chargeTarget = 0;
               chargeStep = 0;
               chargeTicks = 0;
               cooldownTicks = 0;
               chargingFlag = false;
            }
         }

         // While the freeze timer runs, every third frame goes to MainGame.addToDrawList instead of
         // the normal update.
         if (timerMs > 0L) {
            timerMs -= (long)GameEngine.frameDelta;
            if (++frameCounter % 3 == 0) {
               MainGame.addToDrawList(this);
            } else {
               super.update();
            }
         } else {
            super.update();
         }

         if (effectOverlay != null) {
            effectOverlay.update();
         }

         if (!this.hasStatus(64)) {
            if (!this.isDead()) {
               // pick the closest enemy in the facing direction, or keep the current target while it stays valid
               while(true) {
                  if (this.chainTarget == null) {
                     int x = this.getX();
                     int y = this.getY();
                     int best = 5000;

                     for(int i = 0; i < 15; ++i) {
                        Enemy obj = (Enemy)MainGame.enemyEntities[i];
                        if (obj == null) {
                           break;
                        }

                        if (!obj.isDead()) {
                           int ex = obj.getX();
                           int ey = obj.getY();
                           if (this.isDirectionAllowed(x, y, ex, ey)) {
                              int len = GameEngine.absValue(x - ex) + GameEngine.absValue(y - ey);
                              if (len < best) {
                                 this.chainTarget = obj;
                                 best = len;
                              }
                           }
                        }
                     }
                     break;
                  }

                  if (this.isDirectionAllowed(this.getX(), this.getY(), this.chainTarget.getX(), this.chainTarget.getY()) && this.chainTarget.isVisibleOnScreen() && !this.chainTarget.isDead() && !this.chainTarget.isPaused()) {
                     break;
                  }

                  this.chainTarget = null;
               }

               // The combo bar animates while its timer runs. When the timer expires the combo
               // count and bonus drop to 0.
               Effect e2 = damageBar;
               Effect e3 = damageBarShadow;
               if (damageBarTimer > 0 && e2 != null && e3 != null) {
                  if ((damageBarTimer -= GameEngine.frameDelta) > 0) {
                     e2.update();
                     e3.update();
                  } else {
                     damageBarTimer = 0;
                     hitCount = 0;
                     damageBonus = 0;
                  }
               }

               int nearestDistance = sightRange;
               int x = this.getX();
               int y = this.getY();
               int nearestDirFlags = -1;

               // Finds the nearest live enemy inside the sight box and points targetDirFlags along
               // the larger axis toward it. For example, the hero at x 100 and an enemy at x 70 on
               // the same row give cx = 30, so the mask points left, 1032. A null entry ends the
               // scan, since the enemy list is packed from index 0.
               for(int i = 0; i < 15; ++i) {
                  Enemy obj = (Enemy)MainGame.enemyEntities[i];
                  if (obj == null) {
                     break;
                  }

                  if (!obj.isDead()) {
                     int ex = obj.getX();
                     int ey = obj.getY();
                     int cx = x - ex;
                     if (GameEngine.absValue(cx) <= sightRange) {
                        int cy = y - ey;
                        if (GameEngine.absValue(cy) <= sightRange) {
                           int len = GameEngine.lookupScale(cy * cy + cx * cx);
                           if (nearestDistance > len) {
                              if (GameEngine.absValue(cx) >= GameEngine.absValue(cy)) {
                                 nearestDirFlags = cx >= 0 ? 1032 : 4112;
                              } else {
                                 nearestDirFlags = cy >= 0 ? 258 : 16388;
                              }

                              nearestDistance = len;
                           }
                        }
                     }
                  }
               }

               targetDirFlags = nearestDirFlags;
            }

            if (this.skillTables != null) {
               for(int j = 1; j >= 0; --j) {
                  Enumeration e = this.skillTables[j].elements();

                  while(e.hasMoreElements()) {
                     SkillObject p = (SkillObject)e.nextElement();
                     if (p != null) {
                        p.update();
                     }
                  }
               }
            }

            switch(this.getLastEvent()) {
            case 1:
            case 3:
               if (this.keyHoldTimer > 0L) {
                  this.keyHoldTimer -= (long)GameEngine.frameDelta;
               }
               break;
            case 4:
               // State 4 moves to state 11 when its animation completes, and entering 11 opens
               // popup menu 90.
               if (this.renderer.isComplete()) {
                  this.setLastEvent(11);
               }
               break;
            case 5:
               // A dash lasts comboTimer ms, then goes back to walking in the held direction or to
               // idle.
               if (this.comboTimer > 0L && (this.comboTimer -= (long)GameEngine.frameDelta) <= 0L) {
                  this.activeKeyMask = 0;
                  this.handleKeyInput(this.keyFlags);
               }
               break;
            case 6:
               // At the end of a skill animation: with no skill left, a queued chain starts the
               // follow-up skill, otherwise the hero walks or idles. With a skill still pending,
               // it is ended first and the chain is checked afterwards.
               if (this.renderer.isComplete()) {
                  if (this.pendingSkill == null) {
                     if (this.chainPending && this.nextSkillId > 0) {
                        String s = "从module，连续技满足条件，创建连续技能：" + this.nextSkillId;
                        if (chainFlag) {
                           if (targetDirFlags > 0) {
                              this.handleKeyInput(targetDirFlags);
                              this.reopenSkill = true;
                           }

                           chainFlag = false;
                        }

                        this.clearQueuedKey();
                        this.pendingSkill = null;
                        this.selectSkill(this.nextSkillId);
                        this.onTurnEnd();
                        this.setLastEvent(6);
                        break;
                     }

                     this.handleKeyInput(this.keyFlags);
                     this.onTurnEnd();
                     break;
                  }

                  // Ending the skill clears pendingSkill through onEvent. The chain check
                  // below relies on that.
                  this.pendingSkill.setLastEvent(3);
                  this.onEvent(new int[]{2, -1});
                  if (this.pendingSkill == null) {
                     if (this.chainPending) {
                        this.selectSkill(this.nextSkillId);
                        this.onTurnEnd();
                        this.setLastEvent(6);
                        break;
                     }

                     this.onTurnEnd();
                     this.handleKeyInput(this.keyFlags);
                  }
               }
               break;
            case 12:
               // States 12 and 17 end by turning off their skill slot and going idle. State 12
               // ends when its animation completes, state 17 when the push has decayed to 0.
               if (this.renderer.isComplete()) {
                  this.skillId = 0;
                  this.stats.deactivateSkillById(3);
                  this.setLastEvent(1);
               }
               break;
            case 17:
               if (this.skillId == 0) {
                  this.stats.deactivateSkillById(2);
                  this.setLastEvent(1);
               }
               break;
            default:
               break;
            }

            if (!this.isDead()) {
               int delta = GameEngine.frameDelta;
               int n = this.counter;
               int m2 = this.timer;
               int m1;
               // Horizontal speed m1 and vertical speed m2 per millisecond. A push speed applies
               // to both, scaled by 80 percent vertically. Otherwise a queued push from accept is
               // used, and otherwise the walk or dash speeds.
               if (this.skillId > 0) {
                  m1 = this.skillId;
                  m2 = this.skillId * 80 / 100;
               } else {
                  m1 = this.queuedKey;
                  if (m1 > 0) {
                     m2 = m1 * 80 / 100;
                  } else {
                     m1 = n;
                  }
               }

               if (m1 != 0 || m2 != 0) {
                  // A blocked move cancels double-tap and dash timing. Outside skill states, the
                  // hero falls back to walking from the held keys or to idle.
                  if (!this.moveBy(m1 * delta, delta * m2, collisionEnabled)) {
                     this.keyHoldTimer = 0L;
                     this.lastKeyMask = 0;
                     this.comboTimer = 0L;
                     switch(this.getLastEvent()) {
                     case 6:
                     case 12:
                     case 17:
                        break;
                     default:
                        this.handleKeyInput(this.keyFlags);
                        break;
                     }
                  }

                  // Push speed decays every frame by an integer divisor. In state 17 this is
                  // skillSlots[2][3]. Otherwise it is skillSlots[3][3], or 3 when that is not
                  // positive. A push of 9 with divisor 3 lasts three frames: 9, 3, 1.
                  if (this.skillId > 0) {
                     int[][] sl = this.stats.skillSlots;
                     if (this.getLastEvent() == 17) {
                        this.skillId /= sl[2][3];
                     } else {
                        int div = sl[3][3];
                        if (div > 0) {
                           this.skillId /= div;
                        } else {
                           this.skillId /= 3;
                        }
                     }
                  }
               }
            }
         }
      }

   }

   @Override
   protected final void onTurnEnd() {
      this.chainPending = false;
      this.stats.deactivateSkillById(0);
      this.nextSkillId = 0;
      this.nextSkillKey = 1;
   }

   @Override
   public final void setLastEvent(int nextEvent) {
      int curEvent = this.getLastEvent();
      if (curEvent != nextEvent || this.mode != this.keyFlags) {
         switch (nextEvent) {
            case 1: {
               this.keyFlags = 0;
               this.timer = 0;
               this.counter = 0;
               String ss = "从状态：" + curEvent + " 转到quit！";
               this.clearQueuedKey();
               this.reopenSkill = false;
               this.skillCancelled = false;
               break;
            }
            case 3:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
               this.clearQueuedKey();
               this.reopenSkill = false;
               this.skillCancelled = false;
               break;
            case 4:
               this.resetState();
               break;
            default:
               break;
         }
      }

      this.onFrameChange(nextEvent);
      super.setLastEvent(nextEvent);
      this.mode = this.keyFlags;
      this.timer = 0;
      this.counter = 0;
      QuestManager ld = (QuestManager)this.stats;
      int[] cA = ld.getFinalStats();
      switch(nextEvent) {
      case 1:
         break;
      case 3: {
         // Walk speed is final stat 13, and vertical movement runs at 80 percent. For example, 10
         // becomes 8. Only the axis that stepX or stepY uses gets a speed.
         int mt = -(cA[13] + 7);
         if (this.stepY != 0) {
            this.timer = mt * 80 / 100;
         }

         if (this.stepX != 0) {
            this.counter = mt;
         }
         break;
      }
      case 5: {
         this.keyHoldTimer = 0L;
         this.lastKeyMask = 0;
         // The dash length comes from class data entry 7, and the dash speed from final stat 14.
         // Horizontal speed is given only when the held key is left or right, mask 5144.
         this.comboTimer = SkillStats.getMcData(cA[20])[7];
         int mt = -(cA[14] + 7);
         if (this.stepY != 0) {
            this.timer = mt * 80 / 100;
         }

         if ((this.activeKeyMask & 5144) != 0) {
            this.counter = mt;
         }
         break;
      }
      case 6: {
         // Entering state 6 needs pendingSkill set; every caller selects a skill first. The
         // skill's data supplies the cast type and the optional follow-up skill, and the key that
         // chains into it.
         short[] data = this.pendingSkill.getSkillData();
         // Data entry 18 gives the cast type that handleEvent checks, 20 the follow-up skill id
         // and 21 the key that chains into it. A negative follow-up leaves the old chain values in
         // place.
         this.state = data[18];
         this.nextSkillId = data[20];
         if (this.nextSkillId >= 0) {
            ld.activateSkill(0, this.nextSkillId, null, -1);
            this.nextSkillKey = data[21];
            this.chainPending = false;
         }

         String s = "技能施法，m_nextSkillID：" + this.nextSkillId + " m_nextSkillKey:" + this.nextSkillKey;
         break;
      }
      case 11:
         MainGame.openPopupMenu(90, MainGame.resources.getPriority());
         break;
      case 17:
         // Entering state 17 takes the push speed from skill slot 2 and the direction from
         // actionFlags. update divides the push down until it reaches 0.
         this.skillId = ld.skillSlots[2][2];
         if ((this.actionFlags & 258) != 0) {
            this.stepY = -1;
            this.stepX = 0;
         } else if ((this.actionFlags & 16388) != 0) {
            this.stepY = 1;
            this.stepX = 0;
         } else if ((this.actionFlags & 1032) != 0) {
            this.stepX = -1;
            this.stepY = 0;
         } else if ((this.actionFlags & 4112) != 0) {
            this.stepX = 1;
            this.stepY = 0;
         }
         break;
      default:
         this.counter = 0;
         this.timer = 0;
         break;
      }

   }

   @Override
   public final void onFrameChange(int currentFrame) {
      int offset = this.getAttributeType();
      int flipOverride;
      short animId;
      switch (currentFrame) {
         case 6: {
            short[] data = this.pendingSkill.getSkillData();
            animId = 9;
            short frame = data[13];
            if (frame >= 0) {
               // A negative skill data entry 16 plays the skill's animation flipped.
               if (data[16] < 0) {
                  flipOverride = 1;
                  animId = frame;
                  break;
               }

               flipOverride = -1;
               animId = frame;
               break;
            }

            flipOverride = -1;
            break;
         }
         case 14:
            flipOverride = -1;
            animId = 25;
            break;
         case 15:
            flipOverride = -1;
            animId = 25;
            break;
         case 16:
            flipOverride = -1;
            animId = 25;
            break;
         case 17:
            flipOverride = -1;
            animId = 25;
            break;
         default:
            flipOverride = -1;
            animId = -1;
            break;
      }

      if (this.getLastEvent() != currentFrame || this.extra != this.attributes) {
         switch (currentFrame) {
            case 1:
               if (MainGame.isIntroStage()) {
                  animId = 1;
                  break;
               }

               animId = 1;
               break;
            case 3:
               if (MainGame.isIntroStage()) {
                  animId = 5;
               } else {
                  animId = 5;
               }
               break;
            case 4:
               animId = 29;
               flipOverride = 1;
               break;
            case 5:
               animId = 69;
               if (MainGame.soundOn) {
                  SoundPlayer.playSound(10, 1);
               }
               break;
            case 11:
               animId = 33;
               if (MainGame.soundOn) {
                  SoundPlayer.playSound(1, 1);
               }
               break;
            case 12:
               flipOverride = 1;
               animId = 25;
               break;
            case 13:
               animId = 25;
               break;
            default:
               break;
         }
      }

      if (animId >= 0) {
         this.setAction(offset + animId, flipOverride);
      }

      // Remembers the facing so the next call can tell whether it changed.
      this.extra = this.attributes;
   }

   @Override
   public final SkillObject getSkill(int skillId) {
      Integer key = new Integer(skillId);
      SkillObject skill = (SkillObject)this.skillTables[1].get(key);
      return skill == null ? (SkillObject)this.skillTables[0].get(key) : skill;
   }

   /**
    * Adds positive i coins and always returns true. A total above 100,000,000 is replaced by a
    * fixed capped value, and a balance already past that limit is capped again even when i is 0 or
    * negative.
    */
   public final boolean addCoins(int i) {
      int[] ma = this.stats.getBaseStats();
      int s = -(ma[19] + 7);
      if (s > 100000000) {
         ma[19] = -88888649;
      } else if (i > 0) {
         int ss = s + i;
         ma[19] = -(ss + 7);
         MainGame.addChatLine("" + i, 5);
         if (ss > 100000000) {
            ma[19] = -88888649;
         }
      }

      return true;
   }

   /**
    * Adding to the stored value lowers the decoded coins. For example, stored -107 (100 coins)
    * plus 30 becomes -77 (70 coins). No balance check is made here, so callers check canAfford
    * first.
    */
   public final boolean spendCoins(int amount) {
      int[] s = this.stats.getBaseStats();
      if (amount > 0) {
         s[19] += amount;
         MainGame.addChatLine("" + amount, 7);
      }
      return true;
   }

   public final boolean canAfford(int price) {
      return this.getCoins() - price >= 0;
   }

   /**
    * Adds experience and levels up as often as it covers, carrying the rest. For example, level 1
    * with 30 held gaining 20: the threshold 40 is met, 10 carries over and the next threshold is
    * 140, so the hero ends at level 2 with 10. At level 99 or above it returns false and nothing
    * is added.
    */
   public final boolean addExp(int amount) {
      int[] ma = this.stats.getBaseStats();
      int curExp = -(ma[18] + 7);
      int ln = -(ma[21] + 7);
      if (ln < 99) {
         if (!MainGame.levelLimitBroken && ln >= 100) {
            if (MainGame.trebleExp) {
               amount = 3;
            } else {
               amount = 1;
            }
         }

         MainGame.addChatLine("" + amount, 4);
         int lv = expForLevel(ln);
         int levelsGained = 0;

         while(lv <= curExp + amount) {
            ++levelsGained;
            // Ninety-nine level-ups in one call stop the loop and leave experience at the level-99
            // threshold.
            if (levelsGained >= 99) {
               ma[18] = -(expForLevel(99) + 7);
               break;
            }

            int nextLv = expForLevel(ln + levelsGained);
            amount -= lv - curExp;
            lv = nextLv;
            curExp = 0;
         }

         if (levelsGained > 0) {
            ma[18] = -(amount + 7);
            // The level-up effect and sound play only if levelUp applied the gain, not when it
            // capped at 99.
            if (this.levelUp(levelsGained)) {
               if (effectOverlay == null) {
                  effectOverlay = Effect.spawn(55, this, false);
               }

               effectOverlay.switchTo(55, this);
               if (MainGame.soundOn) {
                  SoundPlayer.playSound(9, 1);
               }
            }
         } else {
            ma[18] = -(curExp + amount + 7);
         }

         this.updateMpBar();
         return true;
      } else {
         return false;
      }
   }

   /**
    * Raises the level by amount and starts the hint groups for passing levels 10, 20, 25, 30 and
    * 40. Only the first band below the old level is checked, so going from 8 to 22 shows only
    * group A. Past 99 it caps the level and experience and returns false. Otherwise it grants
    * amount skill points, recalculates stats, refills HP and MP and returns true.
    */
   public final boolean levelUp(int amount) {
      int[] ma = this.stats.getBaseStats();
      int s = -(ma[21] + 7);
      int ts = s + amount;
      if (s < 10) {
         if (ts >= 10) {
            MainGame.startHints(skillGroupA);
         }
      } else if (s < 20) {
         if (ts >= 20) {
            MainGame.startHints(skillGroupB);
         }
      } else if (s < 25) {
         if (ts >= 25) {
            MainGame.startHints(skillGroupC);
         }
      } else if (s < 30) {
         if (ts >= 30) {
            MainGame.startHints(skillGroupD);
         }
      } else if (s < 40 && ts >= 40) {
         MainGame.startHints(skillGroupE);
      }

      ma[21] = -(ts + 7);
      if (ts >= 100 && !MainGame.levelLimitBroken) {
         MainGame.requestPurchase(9);
      }

      boolean ic;
      if (ts > 99) {
         ma[21] = -106;
         ma[18] = -(expForLevel(99) + 7);
         ic = false;
      } else {
         int pg = -(ma[22] + 7);
         pg += amount;
         ma[22] = -(pg + 7);
         GameHud.applyViewDef();
         this.applyEquipStats(ma[20]);
         this.stats.recalcStats();
         this.resetPositions();
         ic = true;
      }

      return ic;
   }

   /**
    * Spends one free point to raise the skill's level by one, never past its maximum, and stores a
    * new state array. Passive skills, with type 2 in data entry 0, refresh the stat bonuses at
    * once. With no free points it changes nothing and returns false.
    */
   public final boolean consumeSkillPoint(int skillId) {
      SkillStats ld = this.stats;
      boolean success = false;
      int pg = -(ld.getBaseStats()[22] + 7);
      if (pg > 0) {
         byte[] sp = ld.getSkillState(skillId);
         byte cur = sp[0];
         byte max = sp[1];
         if (++cur > max) {
            cur = max;
         }

         pg = -(pg - 1 + 7);
         ld.getBaseStats()[22] = pg;
         ld.getSkillStates().put(new Integer(skillId), new byte[]{cur, max});
         if (SkillStats.getSkillData(skillId)[0] == 2) {
            ld.refreshSkills(true);
         }

         success = true;
      }

      return success;
   }

   /**
    * Adds pg to the free skill points by decoding, adding and encoding again. For example, stored
    * -10 (3 points) plus 2 becomes -12.
    */
   public final void setSkillPoints(int pg) {
      int[] ma = this.stats.getBaseStats();
      pg = -(-(ma[22] + 7) + pg + 7);
      ma[22] = pg;
   }

   /**
    * Changes the hero's class to skillId when the level, coin and item requirements in the class
    * table are met. It pays the coins and items, copies the class's view, action, walk and dash
    * speed and basic skill, refills HP and MP, and moves the craft scene to state 3. Class 129 at
    * level 40 or more first needs finalJobUnlocked, and otherwise a purchase request is made.
    */
   public final boolean tryLearnSkill(int skillId) {
      QuestManager ld = (QuestManager)this.stats;
      short[] pSD = SkillStats.getMcData(skillId);
      int[] ma = ld.getBaseStats();
      int s = -(ma[21] + 7);
      int ct = -(ma[19] + 7);
      boolean success;
      if (skillId == 129 && s >= 40 && !MainGame.finalJobUnlocked) {
         MainGame.requestPurchase(8);
         success = false;
      } else {
         short gt = pSD[15];
         short itemId = pSD[16];
         short itemCount = pSD[17];
         // Coins are required only when the cost in entry 15 is positive, and items only when
         // entries 16 and 17 give an id and a positive count.
         if (s >= pSD[14] && (gt <= 0 || ct >= gt) && (itemId < 0 || itemCount <= 0 || InventoryBag.countItem(itemId) >= itemCount)) {
            ma[19] = -(ct - gt + 7);
            if (itemId >= 0 && itemCount > 0) {
               InventoryBag.removeItemsByCount(itemId, itemCount);
               TaskManager.advanceTask(itemId, itemCount, 2);
            }

            this.applyEquipStats(skillId);
            ma[20] = skillId;
            ma[15] = pSD[4];
            ma[16] = pSD[9];
            ma[13] = -(pSD[5] + 7);
            ma[14] = -(pSD[6] + 7);
            ma[23] = pSD[8];
            ld.recalcStats();
            this.resetPositions();
            this.setView(SkillStats.getMcData(ld.getBaseStats()[20])[4], null, -1);
            LevelScriptHandler.craftScene.setLastEvent(3);
            success = true;
         } else {
            MainGame.showMessage("条件不满足！", 3000);
            success = false;
         }
      }

      return success;
   }

   static {
      // Fixed tables: the hint dialog groups started by levelUp, the hotkey ids used by battle
      // mode, the mana potion order for castItemSkill and the chapter and stage pairs where the
      // return scroll is refused.
      achievementProgress = new int[5];
      achievementClaimed = new boolean[5];
      hintTimer = 1000;
      skillGroupA = new int[]{701, 702, 703, 704};
      skillGroupB = new int[]{705};
      skillGroupC = new int[]{706};
      skillGroupD = new int[]{707};
      skillGroupE = new int[]{708, 709};
      levelCostTable = new int[]{31, 48, 47, 54, 34, 37};
      lowSkillIds = new int[]{2009, 2008, 2007, 2003, 2002, 2001, 2014, 2013};
      highSkillIds = new int[]{2012, 2011, 2010, 2006, 2005, 2004, 2014, 2013};
      blockedZones = new int[][]{{1, 1}, {5, 1}, {9, 1}, {14, 1}};
   }
}
