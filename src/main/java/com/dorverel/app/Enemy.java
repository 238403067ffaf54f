/*
 * Builds and runs one enemy unit. createFromPacket reads a layer, a position and an id from a
 * stream. It returns null for a listed id that already has kills; otherwise it builds the enemy
 * from its EnemyData row. That row supplies ranges, weights, drops, messages and up to three skill
 * modules. Each update counts down messages and cooldowns, turns toward the hero, advances the
 * modules and moves at a speed picked by the current state. A repeating scheduled event drives
 * updateAi, which chooses a module to fire or a movement state. setLastEvent does each state's
 * entry work before onFrameChange picks the animation. Marked enemies share the static enemyCount
 * and killedCount, which lay out their name and HP bar rows.
 */
package com.dorverel.app;

import com.dorverel.engine.ByteStream;
import com.dorverel.engine.Display2;
import com.dorverel.engine.GameEngine;
import com.dorverel.engine.IntArrayFilter;
import com.dorverel.engine.Sprite;
import com.dorverel.engine.TextRenderer;

public final class Enemy extends BattleUnit implements IntArrayFilter {
   /**
    * Set when the death animation of state 11 finishes and reset to 0 on respawn; update measures
    * the time since it against respawnInterval.
    */
   private long lastRespawnTime = 0L;
   /**
    * From row[3]; a value of zero or less means the enemy never respawns.
    */
   private int respawnInterval;
   private int nameId;
   private Effect activeEffect;
   private int approachSpeed;
   private int attackRange;
   private int chaseRange;
   private int enemyId;
   private boolean showingMessage;
   private static Sprite imageCache;
   /**
    * One countdown per module slot, lowered by the frame delta each update and set from skill data
    * [11] when the slot's module fires; a slot can fire only at zero or below.
    */
   private int[] moduleCooldowns = new int[moduleSlots];
   /**
    * Three text ids from row[60..62]; update shows one of them at random in the speech bubble.
    */
   private int[] messages = new int[3];
   /**
    * Number of marked enemies alive; it also serves as the next free row index when a marked enemy
    * appears or respawns.
    */
   public static int enemyCount;
   private int level;
   private boolean directionDirty = false;
   private String message;
   private int spawnY;
   private int spawnX;
   /**
    * Counts handlers of the type 3 notice with code 173, and is reset to 0 whenever a marked enemy
    * enters state 11.
    */
   private static int killedCount;
   /**
    * Drop rates paired by index with moduleIds; setLastEvent(4) drops an entry when a roll from
    * randomRange(0, 1000) is below the rate plus the hero's drop bonus.
    */
   private int[] moduleRates = new int[6];
   /**
    * Coin amount for the bonus drop; it picks item 3202, 3203 or 3204 at the thresholds 50 and 100
    * and is passed on through setUseCode.
    */
   private int bonusValue;
   private int messageWidth;
   private int spawnCount;
   private static int enemyHPBarSpriteWidth;
   private static int enemyHPBarSpriteHeight;
   private int bonusChance;
   /**
    * Push speed used by update while shaking in states that have no other movement; cleared by
    * clearShake on every state change.
    */
   private int shakeAmount = 0;
   private static Sprite enemyHPBarSprite;
   /**
    * Placement offsets for up to six drops around the drop point, taken in order by the running
    * count of items dropped so far.
    */
   private static final int[][] SPAWN_OFFSETS = new int[][]{{0, 8}, {0, -8}, {-16, 8}, {16, 8}, {-16, -8}, {16, -8}};
   /**
    * Slot count for modules, moduleCooldowns and the skill ids read from row[11], row[13] and
    * row[15].
    */
   private static int moduleSlots = 3;
   /**
    * From row[64]; -1 allows unlimited respawns, a positive value is lowered on each respawn, and
    * zero or less blocks respawning.
    */
   private int reviveLeft;
   /**
    * True when row[59] is 1. Marked enemies get an HP bar row, are counted in enemyCount, and
    * record their kill when the death animation ends.
    */
   private boolean marked = false;
   private int moveRepeat;
   private long timerB = 0L;
   private long timerA = 0L;
   private int chaseWeight;
   private int attackWeight;
   /**
    * Row among the marked enemies; nameY is derived as index * 25 + 70, so index 0 sits at y 70
    * and index 1 at y 95.
    */
   private int enemyIndex = 0;
   private int moveDelay;
   private boolean flagA = false;
   private int currentSlot = 0;
   private int stepCounter = 0;
   private int xBound = -1;
   /**
    * Item ids for the drop roll in setLastEvent(4); a negative id skips its slot.
    */
   private int[] moduleIds = new int[6];
   private int nameY = 0;
   private int nameX = 0;
   /**
    * Percent chance, checked against randomRange(0, 100) once per message period, that a bubble
    * message is shown.
    */
   private int messageChance;
   /**
    * Milliseconds left while the current bubble stays up; set to 3000 when a message is chosen.
    */
   private long messageCooldown;
   private boolean shaking = false;
   /**
    * Milliseconds left until the next message roll; reset to 1000 after each roll.
    */
   private long messageDuration;
   private boolean flagB = false;
   /**
    * One SkillObject per slot, created in the constructor or lazily by tryUseModule and reused
    * once its own state reaches 8.
    */
   private SkillObject[] modules = new SkillObject[moduleSlots];
   /**
    * Stays -1 until createFromPacket measures frame 2 of the renderer; boundsHeight lifts the
    * speech bubble above the sprite.
    */
   private int boundsWidth = -1;
   private int boundsHeight = -1;
   /**
    * Walking speed for states 7, 9 and 10, decoded from final stat 13 as -(value + 7); set to 0 in
    * state 8.
    */
   private int moveSpeed;

   /**
    * The order matters. Stats are loaded first, then drops come from either the defaults table or
    * the row, and skills and modules are set up last so that they can use the loaded stats and the
    * renderer.
    */
   private Enemy(int enemyId) {
      this.setData(new byte[]{5, 6, 3});
      Event.register(this);
      super.stats = new EnemyData();
      this.enemyId = enemyId;
      super.scratch = 2;
      EnemyData data = (EnemyData) super.stats;
      data.loadStats(enemyId);
      short[] row = EnemyData.resetSkillStat(enemyId);
      int[] moduleIds = this.moduleIds;
      int[] moduleRates = this.moduleRates;
      // An enemy killed before takes its drops from the EnemyData.defaults entry whose first value
      // is its id. Entry [1] is the coin value, and pairs follow: j = 0 reads [2] and [3], j = 5
      // reads [12] and [13]. The coin chance is forced to 100.
      if (EnemyData.getKillCount(this.enemyId) > 0) {
         int length = EnemyData.defaults.length;
         for (int i = 0; i < length; i++) {
            if (EnemyData.defaults[i][0] == this.enemyId) {
               this.bonusValue = EnemyData.defaults[i][1];
               this.bonusChance = 100;
               for (int j = moduleIds.length - 1; j >= 0; j--) {
                  moduleIds[j] = EnemyData.defaults[i][j * 2 + 2];
                  moduleRates[j] = EnemyData.defaults[i][j * 2 + 3];
               }
               break;
            }
         }
      } else {
         // Otherwise the row gives the coin value and chance at [5] and [6], and drop pairs at [21
         // + 2i] and [22 + 2i], so columns 21 to 32 for the six slots.
         this.bonusValue = row[5];
         this.bonusChance = row[6];
         for (int i = moduleIds.length - 1; i >= 0; i--) {
            moduleIds[i] = row[i * 2 + 21];
            moduleRates[i] = row[i * 2 + 22];
         }
      }

      if (row != null) {
         for (int i = 0; i < 3; i++) {
            this.messages[i] = row[i + 60];
            if (this.messages[i] > 0) {
               MainGame.textRenderer.drawString(GameEngine.graphics2, TextTable.getText(this.messages[i]), 10, 10, 3);
            }
         }

         this.messageChance = row[63];
      }

      this.marked = row[59] == 1;
      // enabled mirrors marked here, but createFromPacket later sets it to false for every enemy
      // it builds.
      this.enabled = this.marked;
      if (this.marked) {
         // The index is taken before enemyCount is incremented, so the first marked enemy gets row
         // 0 and the second gets row 1.
         this.enemyIndex = enemyCount;
         this.nameX = Display2.getScreenWidth() >> 1;
         this.nameY = this.enemyIndex * 25 + 70;
         ++enemyCount;
         // The HP bar sprite and its frame 107 size are loaded once and shared by all enemies.
         if (enemyHPBarSprite == null) {
            enemyHPBarSpriteWidth = (enemyHPBarSprite = SpriteCache.loadSprite(4)).getFrameWidth(107);
            enemyHPBarSpriteHeight = enemyHPBarSprite.getFrameHeight(107);
         }
      }

      this.chaseRange = row[9];
      this.attackRange = row[10];
      this.spawnCount = row[8];
      this.respawnInterval = row[3];
      this.reviveLeft = row[64];
      this.nameId = row[0];
      this.level = row[7];
      this.approachSpeed = row[36];
      this.chaseWeight = row[37];
      this.attackWeight = row[38];
      this.setZ(row[41]);
      super.lifeCount = data.getFinalStats()[10];
      // Primary skill data is row[43..50] and secondary is row[51..64]. If both name an effect,
      // the secondary's effect replaces the primary's in activeEffect.
      short[] primarySkill = new short[8];
      short[] secondarySkill = new short[14];
      System.arraycopy(row, 43, primarySkill, 0, primarySkill.length);
      System.arraycopy(row, 51, secondarySkill, 0, secondarySkill.length);
      if (primarySkill[0] != -1) {
         data.activateSkill(primarySkill[0], 0, primarySkill, this.getPriority());
         short effectId = primarySkill[2];
         if (effectId > 0) {
            this.activeEffect = Effect.spawnAt(effectId, false, 0, 0);
         }
      }

      if (secondarySkill[0] != -1) {
         data.activateSkill(secondarySkill[0], 0, secondarySkill, this.getPriority());
         short effectId = secondarySkill[2];
         if (effectId > 0) {
            this.activeEffect = Effect.spawnAt(effectId, false, 0, 0);
         }
      }

      this.setView(data.getFinalStats()[15], (short[]) null, -1);
      this.drawWith(this);
      this.ensureView();
      this.setupAttackEffect(false);
      this.spawnCount = 1;
      // Starts facing the 1032 direction, the mask that elsewhere pairs with stepX = -1, and in
      // idle state 1.
      this.setAttributes(1032);
      this.setLastEvent(1);
      // Slot i takes its skill id from row[11 + 2i], the same columns that chooseModuleId maps to
      // slots 0, 1 and 2.
      short[] skillRow = EnemyData.resetSkillStat(this.enemyId);
      for (int i = moduleSlots - 1; i >= 0; i--) {
         short skillId = skillRow[i * 2 + 11];
         if (skillId > 0) {
            this.modules[i] = SkillObject.create(skillId, this, this.chainTarget, super.scratch);
         }
      }
   }

   /**
    * Runs on each tick of the repeating record scheduled in createFromPacket. In idle state 1, a
    * target inside attackRange gets a module attempt; on success the enemy enters state 6. A
    * target inside chaseRange leads to chooseNextState, and anything farther leads to state 7.
    * Movement states 7 to 10 defer to stepAttack.
    */
   private void updateAi() {
      if (!this.isDead()) {
         switch (this.getLastEvent()) {
         case 1:
            if (this.isNear(this.chainTarget, this.attackRange)) {
               int skillId = this.chooseModuleId();
               if (skillId > 0) {
                  if (this.tryUseModule(skillId)) {
                     this.setLastEvent(6);
                     break;
                  }
                  this.chooseNextState();
               }
               break;
            }
            if (this.isNear(this.chainTarget, this.chaseRange)) {
               this.chooseNextState();
               break;
            }
            this.setLastEvent(7);
            break;
         case 7:
         case 8:
         case 9:
         case 10:
            this.stepAttack();
            break;
         default:
            break;
         }
      }
   }

   /**
    * Weighted choice among approaching, backing off (state 10, which walks away) and standing
    * (state 8). With weights 2, 3 and 5, a roll below 2 approaches, 2 to 4 backs off and higher
    * stands. An approach started within half a tile backs off instead.
    */
   private void chooseNextState() {
      if (this.chainTarget != null && !this.chainTarget.isDead()) {
         int roll = Display2.randomRange(0, this.approachSpeed + this.chaseWeight + this.attackWeight);
         if (roll < this.approachSpeed) {
            if (this.isNear(this.chainTarget, MainGame.getTileSize() >> 1)) {
               this.setLastEvent(10);
            } else {
               this.setLastEvent(9);
            }
         } else if (roll < this.approachSpeed + this.chaseWeight) {
            this.setLastEvent(10);
         } else {
            this.setLastEvent(8);
         }
      } else {
         // With no living target the enemy returns to idle.
         this.setLastEvent(1);
      }
   }

   /**
    * Rolls 0 to 100. Slot 0 (row[11]) wins up to row[12], and slot 2 (row[15]) up to row[12] +
    * row[16]; otherwise slot 1 (row[13]). With row[12] = 30 and row[16] = 20, a roll of 25 picks
    * slot 0, 40 picks slot 2 and 70 picks slot 1.
    */
   private int chooseModuleId() {
      int roll = GameEngine.randomRange(0, 100);
      short[] row = EnemyData.resetSkillStat(this.enemyId);
      short skillId;
      if (row[11] > 0 && roll <= row[12]) {
         skillId = row[11];
         this.currentSlot = 0;
      } else if (row[15] > 0 && roll <= row[12] + row[16]) {
         skillId = row[15];
         this.currentSlot = 2;
      } else {
         skillId = row[13];
         this.currentSlot = 1;
      }

      // A slot without a skill falls back to slot 0, so currentSlot always matches the returned
      // id.
      if (skillId <= 0) {
         this.currentSlot = 0;
         skillId = row[11];
      }

      return skillId;
   }

   /**
    * Same attack check as idle state 1, but a target out of attack range leads straight to
    * chooseNextState instead of state 7.
    */
   private void stepAttack() {
      if (!this.isDead()) {
         if (this.isNear(this.chainTarget, this.attackRange)) {
            int skillId = this.chooseModuleId();
            if (skillId > 0) {
               if (this.tryUseModule(skillId)) {
                  this.setLastEvent(6);
               } else {
                  this.chooseNextState();
               }
            }
         } else {
            this.chooseNextState();
         }
      }
   }

   private void clearShake() {
      if (this.shakeAmount > 0) {
         this.shakeAmount = 0;
      }
   }

   public static Enemy createFromPacket(ByteStream stream) {
      int layer = stream.readUnsignedShort();
      short x = stream.readShort();
      short y = stream.readShort();
      int id = stream.readUnsignedShort();
      Enemy enemy;
      if (EnemyData.isListedEnemy(id) && EnemyData.getKillCount(id) > 0) {
         String log = "enemy:" + id + "has killed!";
         enemy = null;
      } else {
         enemy = new Enemy(id);
         enemy.spawnX = x;
         enemy.spawnY = y;
         enemy.setScreenX(x);
         enemy.setScreenY(y);
         enemy.setLayer(layer);
         String log = "enemy " + layer + "的坐标 x:" + enemy.getX() + " y：" + enemy.getY();
         enemy.moveDelay = GameEngine.randomRange(800, 1500);
         enemy.moveRepeat = -1;
         enemy.enabled = false;
         enemy.updateRelPos();
         EventScheduler.register(EventRecord.obtain(EventScheduler.getTime() + 10L, enemy.moveDelay, enemy.moveRepeat, new int[]{3}, enemy.getPriority()));
         if (enemy.boundsWidth == -1 && enemy.boundsHeight == -1 && enemy.renderer != null) {
            int[] bounds = enemy.renderer.getFrameRect(2, 0);
            enemy.boundsWidth = bounds[2] - bounds[0];
            enemy.boundsHeight = bounds[3] - bounds[1];
         }

         if (enemy.nameId > 0) {
            MainGame.textRenderer.drawString(GameEngine.graphics2, "\\0" + TextTable.getText(enemy.nameId) + "\\2Lv." + enemy.level + "\\0", 10, 10, 3);
         }
      }

      return enemy;
   }

   /**
    * Square test: true when the unit lies within range on both axes, and false for a null or dead
    * unit.
    */
   private boolean isNear(BattleUnit unit, int range) {
      boolean near;
      if (unit != null && !unit.isDead()) {
         int unitX = unit.getX();
         int unitY = unit.getY();
         near = unitX >= this.getX() - range && unitX <= this.getX() + range && unitY >= this.getY() - range && unitY <= this.getY() + range;
      } else {
         near = false;
      }

      return near;
   }

   /**
    * Fires the module in currentSlot, which chooseModuleId must have set. It fails while the slot
    * is cooling down or while the existing module has not reached state 8.
    */
   private boolean tryUseModule(int skillId) {
      boolean used;
      if (this.moduleCooldowns[this.currentSlot] <= 0) {
         BattleUnit skillTarget;
         // Skills whose data [15] is 3 are bound with no target.
         if (SkillStats.getSkillData(skillId)[15] == 3) {
            skillTarget = null;
         } else {
            skillTarget = this.chainTarget;
         }

         if (this.modules[this.currentSlot] == null) {
            this.modules[this.currentSlot] = SkillObject.create(skillId, this, skillTarget, super.scratch);
            this.modules[this.currentSlot].bind(this, skillTarget);
            used = true;
         } else if (this.modules[this.currentSlot].getLastEvent() == 8) {
            this.modules[this.currentSlot].bind(this, skillTarget);
            used = true;
         } else {
            used = false;
         }

         if (used) {
            // On success the slot's cooldown comes from skill data [11], and pendingSkill lets
            // state 6, onFrameChange and accept reach the running module.
            this.moduleCooldowns[this.currentSlot] = SkillStats.getSkillData(skillId)[11];
            this.pendingSkill = this.modules[this.currentSlot];
         }
      } else {
         used = false;
      }

      return used;
   }

   @Override
   protected final void onDefeated() {
   }

   @Override
   public final void onEnd() {
      this.pendingSkill = null;
      if (this.getLastEvent() == 6) {
         this.setLastEvent(1);
      }
   }

   @Override
   public final void onStart() {
   }

   /**
    * Draws the marked enemy's HP bar and name in its row. The fill width is hp * barWidth / maxHp,
    * so 30 of 120 hp on a 100 pixel bar fills 25 pixels. Frame 108 is painted behind the fill and
    * frame 107 over it.
    */
   public final void drawLabel() {
      // Hit points are stored as -(value + 7).
      int hp = -(super.lifeCount + 7);
      if (hp > 0) {
         int barX = this.nameX - (enemyHPBarSpriteWidth >> 1);
         int barY = this.nameY + 15;
         int barHeight = enemyHPBarSpriteHeight;
         int fillWidth = hp * enemyHPBarSpriteWidth / -(super.stats.getFinalStats()[10] + 7);
         enemyHPBarSprite.paintFrame(GameEngine.graphics2, 108, barX - 2, barY, 0);
         Display2.fillScreenRect(barX, barY, fillWidth, barHeight);
         enemyHPBarSprite.paintFrame(GameEngine.graphics2, 107, barX, barY, 0);
         Display2.fillScreenRect(0, 0, Display2.getScreenWidth(), Display2.getScreenHeight());
         MainGame.textRenderer.setPageIndex(6);
         int labelY = this.nameY;
         MainGame.textRenderer.drawString(GameEngine.graphics2, TextTable.getText(this.nameId), this.nameX, labelY, 17);
      }
   }

   public final boolean isMarked() {
      return this.marked;
   }

   @Override
   public final boolean handleEvent(Event event) {
      // Dispatch on event type. Type 3 carries row-shift notices, type 4 carries timer ticks and
      // input, and type 6 carries taps that show the HUD tip.
      int[] params = event.getParams();
      boolean paused = MainGame.commandSequence.isSuspended();
      switch (event.getType()) {
      case 2:
         return false;
      case 3:
         if (!this.isDead() && !this.hasStatus(8)) {
            if (params != null) {
               switch (params[0]) {
               // A marked enemy at index params[1] has died, so each one below it moves up a row;
               // index 2 becomes 1 and its nameY goes from 120 to 95. The return turns true once
               // as many enemies have handled the notice as enemyCount holds.
               case 173:
                  if (params[1] < this.enemyIndex) {
                     --this.enemyIndex;
                     if (this.marked && enemyCount > 0) {
                        this.nameY = this.enemyIndex * 25 + 70;
                     }
                  }
                  return ++killedCount == enemyCount;
               default:
                  break;
               }
            }
            break;
         }
         return false;
      case 4: {
         // While the command sequence is suspended, ticks are consumed without running the AI.
         if (paused) {
            return true;
         }

         boolean knockedBack;
         switch (this.getLastEvent()) {
         case 12:
         case 17:
            knockedBack = true;
            break;
         default:
            knockedBack = false;
            break;
         }

         // A tick with code 3 runs the AI. The return is true only while the enemy is knocked back
         // in state 12 or 17.
         if (params[0] == 3) {
            this.updateAi();
            return knockedBack;
         }

         return this.handleInput(params);
      }
      case 6:
         if (paused) {
            return true;
         }

         if (!this.isDead() && !this.hasStatus(8) && params != null) {
            switch (params[0]) {
            case 1:
               // A tap shows this enemy's name, level, current hp and max hp in the slot tip.
               // GameHud.slotTipPending keeps a second tip from opening until the HUD clears it.
               if (params[1] == 1 && this.handleAction(params) && !GameHud.slotTipPending && !this.enabled) {
                  GameHud.slotTipPending = true;
                  GameHud.showSlotTip(new StringBuilder(String.valueOf(TextTable.getText(this.nameId))).append("\\2Lv.").append(this.level).append("\\0")
                        .toString(), -(super.lifeCount + 7), -(super.stats.getFinalStats()[10] + 7));
               }
               break;
            default:
               break;
            }
         }
         return false;
      default:
         break;
      }

      return false;
   }

   @Override
   public final boolean accept(int[] params) {
      if (!MainGame.commandSequence.isSuspended()) {
         // params[4] selects the touch action; the method returns false in every case.
         switch (params[4]) {
         case 1:
            // Touching the running module while attacking ends it. Code 3 in onEvent skips the
            // follow-up attack.
            if (this.getLastEvent() == 6) {
               SkillObject module = this.pendingSkill;
               if (module != null) {
                  String log = "zEnemy.onTouchedJYModule() , Module Type = " + params[4] + " guid:" + module.getPriority();
                  module.setLastEvent(3);
                  this.onEvent(new int[]{3});
                  this.pendingSkill = null;
               }
            }
            break;
         // Starts a push at params[3] speed in the facing direction: 258 moves up, 16388 down,
         // 1032 left and 4112 right. update applies the speed while shaking lasts.
         case 2: {
            this.shakeAmount = params[3];
            int direction = this.attributes;
            if ((direction & 258) != 0) {
               super.stepY = -1;
               super.stepX = 0;
            } else if ((direction & 16388) != 0) {
               super.stepY = 1;
               super.stepX = 0;
            } else if ((direction & 1032) != 0) {
               super.stepX = -1;
               super.stepY = 0;
            } else if ((direction & 4112) != 0) {
               super.stepX = 1;
               super.stepY = 0;
            }

            super.keyFlags = direction;
            this.shaking = true;
            break;
         }
         case 3:
            this.shaking = false;
            this.clearShake();
            break;
         case 4:
            MainGame.setOverlay(params[0], params[3], 0);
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

   @Override
   public final void draw() {
      // A dead enemy is still drawn while the command sequence is not suspended.
      if (!MainGame.commandSequence.isSuspended() || !this.isDead()) {
         this.updateRelPos();
         if (this.activeEffect != null && this.activeEffect.renderer != null) {
            // Keeps the attached effect anchored at the enemy's screen position before the body is
            // drawn.
            this.activeEffect.renderer.setAnchor(super.relX, super.relY);
            this.activeEffect.renderer.getAnchorX();
            this.activeEffect.renderer.getAnchorY();
         }

         super.draw();

         for (int i = moduleSlots - 1; i >= 0; i--) {
            if (this.modules[i] != null) {
               this.modules[i].draw();
            }
         }

         // The bubble shows only while update has a message up, input is not locked and the enemy
         // is alive.
         if (!HeroPlayer.inputLocked && !this.isDead() && this.showingMessage && this.message != null && this.message != "") {
            // The bubble is centered on relX above the sprite. With a 60 pixel text width and relX
            // 200, the box runs from x 155 for 90 pixels and the tail sits at x 200. A darker
            // outline box, 28 pixels high, sits one pixel outside the 25 pixel box.
            int textY = super.relY - this.boundsHeight - 35;
            MainGame.textRenderer.setPageIndex(15);
            int width = this.messageWidth;
            int left = super.relX - (width >> 1);
            int top = textY - 12;
            int boxX = left - 15;
            int boxWidth = width + 30;
            MainGame.setColor(0);
            MainGame.setColor(7500402);
            GameEngine.drawClippedRect(boxX - 1, top - 1, boxWidth + 3, 28);
            MainGame.setColor(16777215);
            GameEngine.drawClippedRect(boxX, top, boxWidth, 25);
            // Speech bubble tail below the box.
            int tailY = top + 25;
            int tailX = (boxWidth >> 1) + boxX;
            MainGame.setColor(7500402);
            GameEngine.drawScreenRect(tailX - 2, tailY + 10, tailX, tailY);
            GameEngine.drawScreenRect(tailX - 2, tailY + 10, tailX + 10, tailY);
            GameEngine.drawScreenRect(tailX - 2, tailY + 10, tailX + 1, tailY);
            GameEngine.drawScreenRect(tailX - 2, tailY + 10, tailX + 10 + 1, tailY);
            MainGame.textRenderer.drawString(GameEngine.graphics2, this.message, super.relX, textY, 3);
         }
      }
   }

   @Override
   protected final void takeDamage(int state, boolean critical) {
      super.takeDamage(state, critical);
      // The hit sound is 4 when the hero's reopenSkill is set and 5 otherwise, and 7 for a
      // critical hit. It plays only when MainGame.extraOption is on.
      if (!this.bypassDamage) {
         int sound = 4;
         if (!MainGame.hero.reopenSkill) {
            sound = 5;
         }

         if (critical) {
            sound = 7;
         }

         if (MainGame.extraOption) {
            SoundPlayer.playSound(sound, 1);
         }
      }
   }

   @Override
   public final void onEvent(int[] params) {
      // Cleared first so that stepAttack can store a new module through tryUseModule.
      this.pendingSkill = null;
      // Code 3, sent by accept, ends the module with no follow-up. Other codes (2 from update in
      // state 6, 1 from SkillObject) resume attacking.
      if (params[0] != 3) {
         this.stepAttack();
      }
   }

   @Override
   public final void update() {
      int state = this.getLastEvent();
      boolean paused = MainGame.commandSequence.isSuspended();
      // Runs while alive, and also during the dying states 4 and 11 so that their animations can
      // finish.
      if (!this.isDead() || state == 11 || state == 4) {
         if (!HeroPlayer.inputLocked) {
            // Message cycle: a shown bubble stays 3000 ms, then rolls are made every 1000 ms. With
            // messageChance 20 about one roll in five shows a random message. Text is measured
            // again only when it changes.
            if (this.messageCooldown > 0L) {
               this.messageCooldown -= (long) GameEngine.frameDelta;
            } else {
               this.showingMessage = false;
               if (this.messageDuration > 0L) {
                  this.messageDuration -= (long) GameEngine.frameDelta;
               } else {
                  int roll = GameEngine.randomRange(0, 100);
                  if (this.messageChance >= roll) {
                     this.showingMessage = true;
                     int index = GameEngine.randomRange(0, 3);
                     String text = TextTable.getText(this.messages[index]);
                     if (!text.equals(this.message)) {
                        this.message = text;
                        MainGame.textRenderer.measure(this.message);
                        this.messageWidth = TextRenderer.getTextWidth();
                     }

                     this.messageCooldown = 3000L;
                  }

                  this.messageDuration = 1000L;
               }
            }
         }

         // Status 8 marks an enemy waiting to respawn after its death animation. With
         // respawnInterval 5000 and a death at time 10000, respawn waits until time 15000, and
         // never happens once reviveLeft is spent.
         if (this.hasStatus(8)) {
            if (this.reviveLeft != -1 && this.reviveLeft <= 0 || this.respawnInterval <= 0
                  || GameEngine.getCurrentTime() - this.lastRespawnTime < this.respawnInterval) {
               return;
            }

            this.lastRespawnTime = 0L;
            // Respawning restores full life and fresh cooldowns, moves the enemy back to its spawn
            // point and drops the listed skill effects. A marked enemy takes the next free row.
            super.lifeCount = super.stats.getFinalStats()[10];
            this.moduleCooldowns = new int[moduleSlots];
            this.setScreenX(this.spawnX);
            this.setScreenY(this.spawnY);
            this.setStatusFlag(8, false);
            this.clearShake();
            super.stats.deactivateSkill(2, true);
            super.stats.deactivateSkill(3, true);
            super.stats.deactivateSkill(24, true);
            super.stats.deactivateSkill(15, true);
            super.stats.deactivateSkill(16, true);
            super.stats.deactivateSkill(1, true);
            super.stats.deactivateSkill(4, true);
            super.stats.deactivateSkill(5, true);
            if (this.marked) {
               this.enemyIndex = enemyCount;
               this.nameY = enemyCount * 25 + 70;
               ++enemyCount;
            }

            if (this.reviveLeft > 0) {
               --this.reviveLeft;
            }

            this.setLastEvent(1);
         } else {
            if (!paused) {
               BattleUnit player = MainGame.hero;
               // The enemy drops its target when the hero dies and otherwise follows the hero.
               if (player != null && player.isDead() && this.chainTarget != null) {
                  this.chainTarget = null;
               } else if (this.chainTarget == null) {
                  this.chainTarget = player;
               }

               if (this.getLastEvent() != 6 && this.chainTarget != null) {
                  int dx = this.getX() - this.chainTarget.getX();
                  int dy = this.getY() - this.chainTarget.getY();
                  // Faces along the larger axis of the gap; an enemy to the right of or level with
                  // the target faces 1032. directionDirty makes onFrameChange redo the animation
                  // even without a state change.
                  this.setAttributes(Display2.absValue(dx) >= Display2.absValue(dy) ? dx >= 0 ? 1032 : 4112
                        : dy >= 0 ? 258 : 16388);
                  this.directionDirty = true;
               }
            }

            super.update();
         }

         if (!paused) {
            for (int i = moduleSlots - 1; i >= 0; i--) {
               if (this.modules[i] != null) {
                  this.modules[i].update();
               }
            }

            for (int i = 0; i < moduleSlots; i++) {
               if (this.moduleCooldowns[i] > 0) {
                  this.moduleCooldowns[i] -= Display2.frameDelta;
               }
            }

            switch (this.getLastEvent()) {
            // State 4 is the drop state. When its animation ends, the enemy moves on to state 11.
            case 4:
               if (this.renderer.isComplete()) {
                  this.setLastEvent(11);
               }
               break;
            case 6:
               // At the end of an attack animation the module is closed and onEvent with code 2
               // attacks again; with no pending module the enemy just picks a new state.
               if (this.renderer.isComplete()) {
                  if (this.pendingSkill != null) {
                     this.pendingSkill.setLastEvent(3);
                     this.pendingSkill = null;
                     this.onEvent(new int[]{2});
                  } else {
                     this.chooseNextState();
                  }
               }
               break;
            case 9:
               // Approach ends and returns to idle once the target is within one tile, dead or
               // gone.
               if (this.chainTarget != null && !this.chainTarget.isDead() && !this.isNear(this.chainTarget, MainGame.getTileSize())) {
                  break;
               }
               this.setLastEvent(1);
               break;
            case 11:
               if (this.renderer.isComplete()) {
                  // Only now is the enemy flagged for respawn and lastRespawnTime taken. Marked
                  // kills are recorded here, while unmarked ones were recorded on entering state
                  // 11.
                  this.setStatusFlag(8, true);
                  this.lastRespawnTime = GameEngine.getCurrentTime();
                  if (this.marked) {
                     TaskManager.onMonsterKilled(this.enemyId);
                     MainGame.onEnemyKilled(this.enemyId);
                     EnemyData.addKill(this.enemyId);
                  }

                  // MainGame.killCount holds -1 minus the number of kills.
                  int kills = -1 - MainGame.killCount;
                  // kills is the count before this kill, so killCount -101 gives kills 100 and the
                  // first achievement fires on the 101st kill, while the counter moves to -102.
                  if (kills < 999999) {
                     --MainGame.killCount;
                     if (kills == 100) {
                        com.wiyun.game.i.b("ACHIEVEMENT_ID_1");
                        break;
                     }

                     if (kills == 1000) {
                        com.wiyun.game.i.b("ACHIEVEMENT_ID_2");
                        break;
                     }

                     if (kills == 10000) {
                        com.wiyun.game.i.b("ACHIEVEMENT_ID_3");
                     }
                  }
               }
               break;
            case 12:
               // In state 12, skillId holds a decaying push speed; once the animation ends it and
               // skill effect 3 are cleared and the attack resumes.
               if (this.renderer.isComplete()) {
                  super.skillId = 0;
                  super.stats.deactivateSkillById(3);
                  this.stepAttack();
               }
               break;
            case 17:
               // State 17 ends when the push speed has decayed to 0.
               if (super.skillId == 0) {
                  super.stats.deactivateSkillById(2);
                  this.stepAttack();
               }
               break;
            default:
               break;
            }

            int currentState = this.getLastEvent();
            int delta = GameEngine.frameDelta;
            int speed;
            int reducedSpeed;
            // Knockback states 12 and 17 push by skillId with a fixed delta of 76. Movement states
            // 7, 9 and 10 use moveSpeed, and the others use shakeAmount while shaking. The second
            // moveBy amount is 80% of the first, so a shakeAmount of 10 gives 10 and 8.
            if (currentState != 12 && currentState != 17) {
               if (currentState != 7 && currentState != 9 && currentState != 10) {
                  if (this.shaking && this.shakeAmount > 0) {
                     speed = this.shakeAmount;
                     reducedSpeed = this.shakeAmount * 80 / 100;
                  } else {
                     speed = 0;
                     reducedSpeed = 0;
                  }
               } else if (this.moveSpeed > 0) {
                  speed = this.moveSpeed;
                  reducedSpeed = this.moveSpeed * 80 / 100;
               } else {
                  speed = 0;
                  reducedSpeed = 0;
               }
            } else {
               delta = 76;
               if (super.skillId > 0) {
                  speed = super.skillId;
                  reducedSpeed = super.skillId * 80 / 100;
                  delta = 76;
               } else {
                  speed = 0;
                  reducedSpeed = 0;
               }
            }

            if (speed == 0 && reducedSpeed == 0) {
               return;
            }

            this.moveBy(speed * delta, reducedSpeed * delta, false);
            // After each push the speed is divided: in state 17 by skillSlots[2][3], otherwise by
            // skillSlots[3][3] when positive, else by 3. A start of 27 divided by 3 gives 9, 3, 1
            // and then 0, which ends the push.
            if (super.skillId > 0) {
               if (currentState == 17) {
                  super.skillId /= super.stats.skillSlots[2][3];
                  return;
               }

               int slowdown = super.stats.skillSlots[3][3];
               if (slowdown > 0) {
                  super.skillId /= slowdown;
                  return;
               }

               super.skillId /= 3;
               String log = "敌人,没有减速,只好用固定值/3了!m_state:" + currentState;
            }
            return;
         }
      }
   }

   @Override
   protected final void onTurnEnd() {
      this.pendingSkill = null;
   }

   /**
    * Releases the effect, the module sprites and the shared imageCache sprite, and unregisters
    * from events. The drop and cooldown arrays are nulled, so the enemy must not be updated or
    * switched to state 4 afterwards.
    */
   @Override
   public final void reset() {
      if (this.activeEffect != null) {
         this.activeEffect.reset();
      }

      this.activeEffect = null;
      this.moduleIds = null;
      this.moduleRates = null;
      this.moduleCooldowns = null;

      for (int i = moduleSlots - 1; i >= 0; i--) {
         if (this.modules[i] != null) {
            SpriteCache.releaseSprite(this.modules[i].renderer.getData());
            this.modules[i].detach();
            this.modules[i] = null;
         }
      }

      this.modules = null;
      Event.unregister(this);
      SpriteCache.releaseSprite(imageCache);
      super.reset();
   }

   @Override
   public final void setLastEvent(int state) {
      // Any state change ends a shake push.
      this.clearShake();
      switch (state) {
      case 4: {
         int length = this.moduleIds.length;
         int[] rates = this.moduleRates;
         int[] ids = this.moduleIds;
         int i = 0;
         int dropped = 0;
         // Each slot rolls 0 to 1000 and drops when the rate is positive and the roll is below
         // bonus + rate; a rate of 50 with a bonus of 10 drops on rolls 0 to 59.
         while (i < length) {
            int roll = GameEngine.randomRange(0, 1000);
            int dropBonus = MainGame.hero.getDropBonus();
            int rate = rates[i];
            if (rate > 0 && roll < dropBonus + rate) {
               int itemId = ids[i];
               if (itemId < 0) {
                  i++;
                  continue;
               }

               int dropX = this.getX();
               int dropY = this.getY();
               // The drop point is clamped 20 pixels inside the map. On a 480 wide map x stays
               // within 20 to 460, and y is shifted by walkBounds[1] when walk bounds exist.
               int maxX = MainGame.getMapWidth() - 20;
               int minY = 0;
               if (MainGame.walkBounds != null) {
                  minY = MainGame.walkBounds[1];
               }

               int maxY = MainGame.getMapHeight() + minY - 20;
               minY += 20;
               if (dropX > maxX) {
                  dropX = maxX;
               }

               if (dropX < 20) {
                  dropX = 20;
               }

               if (dropY > maxY) {
                  dropY = maxY;
               }

               if (dropY < minY) {
                  dropY = minY;
               }

               int itemX = dropX + SPAWN_OFFSETS[dropped][0];
               int itemY = dropY + SPAWN_OFFSETS[dropped][1];
               dropped++;
               Item.create(itemId, new int[]{itemX, itemY});
            }

            i++;
         }

         // A coin drops only when fewer than length - 1 items fell, leaving an offset free, and
         // only when the coin chance roll succeeds. Values of 30, 75 and 150 give items 3202, 3203
         // and 3204.
         if (dropped < length - 1 && this.bonusValue > 0) {
            int baseX = this.getX();
            int baseY = this.getY();
            int coinX = baseX + SPAWN_OFFSETS[dropped][0];
            int coinY = SPAWN_OFFSETS[dropped][1] + baseY;
            int roll = GameEngine.randomRange(0, 100);
            if (this.bonusChance > roll) {
               int coinId = 0;
               if (this.bonusValue > 0 && this.bonusValue < 50) {
                  coinId = 3202;
               } else if (this.bonusValue >= 50 && this.bonusValue < 100) {
                  coinId = 3203;
               } else if (this.bonusValue >= 100) {
                  coinId = 3204;
               }

               if (coinId > 0) {
                  Item.create(coinId, new int[]{coinX, coinY}).setUseCode(this.bonusValue);
               }
            }
         }
         break;
      }
      case 6: {
         SkillObject module = this.pendingSkill;
         if (module != null) {
            // Copies module data [18] into this unit's state field when an attack starts.
            this.state = module.getSkillData()[18];
         }
         break;
      }
      case 7:
      case 9:
      case 10:
         // Without a living target, this case returns before onFrameChange and super.setLastEvent,
         // so the state does not change.
         if (this.chainTarget != null && !this.chainTarget.isDead()) {
            int sign;
            if (state == 10) {
               sign = -1;
            } else {
               sign = 1;
            }

            // State 10 walks away from the target and 7 and 9 walk toward it. Each axis is stepped
            // only when the gap on it is at least one tile, so far gaps on both axes give a
            // diagonal step with the horizontal facing.
            this.moveSpeed = -(super.stats.getFinalStats()[13] + 7);
            int dx = this.getX() - this.chainTarget.getX();
            int dy = this.getY() - this.chainTarget.getY();
            int range = MainGame.getTileSize();
            if (Display2.absValue(dy) >= range) {
               if (dy > 0) {
                  super.stepY = sign * -1;
                  this.setAttributes(258);
               } else {
                  super.stepY = sign * 1;
                  this.setAttributes(16388);
               }

               super.stepX = 0;
            }

            if (Display2.absValue(dx) >= range) {
               if (dx > 0) {
                  super.stepX = sign * -1;
                  this.setAttributes(1032);
                  break;
               }

               super.stepX = sign * 1;
               this.setAttributes(4112);
            }
            break;
         }
         return;
      case 8:
         this.moveSpeed = 0;
         break;
      case 11: {
         if (!this.marked) {
            TaskManager.onMonsterKilled(this.enemyId);
            MainGame.onEnemyKilled(this.enemyId);
         }

         Effect.spawnAt(98, true, this.getX(), this.getY());
         // The coin reward is row[4] * 10, tripled under trebleExp; row[4] = 5 pays 50, or 150.
         int gold = EnemyData.resetSkillStat(this.enemyId)[4] * 10;
         int reward = MainGame.trebleExp ? gold * 3 : gold;
         MainGame.hero.addCoins(reward);
         // A marked enemy tells the others its index so that rows below it shift up, then frees
         // its slot in enemyCount.
         if (this.marked) {
            Event.post(Event.obtain(3, new int[]{173, this.enemyIndex}, 0, 0));
            --enemyCount;
            this.enemyIndex = 0;
            killedCount = 0;
         }
         break;
      }
      case 17: {
         // The knockback push speed comes from skillSlots[2][2], and its direction from the
         // current actionFlags mask.
         super.skillId = super.stats.skillSlots[2][2];
         int direction = this.actionFlags;
         if ((direction & 258) != 0) {
            super.stepY = -1;
            super.stepX = 0;
         } else if ((direction & 16388) != 0) {
            super.stepY = 1;
            super.stepX = 0;
         } else if ((direction & 1032) != 0) {
            super.stepX = -1;
            super.stepY = 0;
         } else if ((direction & 4112) != 0) {
            super.stepX = 1;
            super.stepY = 0;
         }

         super.keyFlags = direction;
         break;
      }
      default:
         break;
      }

      // onFrameChange runs before super.setLastEvent so that it can compare the old state and mode
      // with the new ones; mode then records keyFlags for the next comparison.
      this.onFrameChange(state);
      super.setLastEvent(state);
      super.mode = this.keyFlags;
   }

   @Override
   public final void onFrameChange(int state) {
      // The animation index is the direction base from getAttributeType plus a per-state offset.
      int baseAction = this.getAttributeType();
      short action;
      int loop;
      switch (state) {
      case 6: {
         // Relies on pendingSkill, which tryUseModule sets before the attack state is entered. The
         // skill's own action [13] is used when it is non-negative, playing once when [16] is
         // negative; otherwise action 9 loops.
         short[] skill = this.pendingSkill.getSkillData();
         action = skill[13];
         if (action >= 0) {
            if (skill[16] < 0) {
               loop = 1;
               break;
            }
            loop = -1;
            break;
         }
         action = 9;
         loop = -1;
         break;
      }
      case 14:
         action = 13;
         loop = -1;
         break;
      case 15:
         action = 13;
         loop = -1;
         break;
      case 16:
         action = 13;
         loop = -1;
         break;
      case 17:
         action = 13;
         loop = -1;
         break;
      default:
         action = -1;
         loop = -1;
         break;
      }

      // Basic states reset the animation only when the state, the mode or the facing changed, so
      // repeated calls in the same state keep the running animation.
      if (this.getLastEvent() != state || this.mode != this.keyFlags || this.directionDirty) {
         this.directionDirty = false;
         switch (state) {
         case 1:
         case 8:
            action = 1;
            break;
         case 4:
            action = 17;
            loop = 1;
            break;
         case 7:
            action = 5;
            break;
         case 9:
         case 10:
            action = 5;
            break;
         case 11:
            action = 21;
            loop = 1;
            break;
         case 12:
            action = 13;
            loop = 1;
            break;
         case 13:
            action = 13;
            loop = 1;
            break;
         default:
            break;
         }

         this.setAction(baseAction + action, loop);
      }
   }

   @Override
   public final boolean isVisibleOnScreen() {
      return super.isVisibleOnScreen();
   }

   @Override
   public final SkillObject getSkill(int id) {
      SkillObject module = null;

      for (int i = moduleSlots - 1; i >= 0; i--) {
         if (this.modules[i] != null && this.modules[i].state == id) {
            module = this.modules[i];
            break;
         }
      }

      return module;
   }
}
