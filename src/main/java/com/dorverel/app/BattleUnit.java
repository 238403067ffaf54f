/*
 * Base battle unit that resolves incoming attacks and draws the effects attached to the unit.
 * handleAction checks the attack rectangle against the body box, rolls hit and critical chances,
 * deals damage through takeDamage, and then applies up to two side effects from the attacking
 * skill's data row. handleInput applies or ends those effects when the skill system reports back.
 * HP, MP and every stat read from SkillStats are stored encoded as -(value + 7), so any reader or
 * writer must use the matching getter or setter.
 */
package com.dorverel.app;

import com.dorverel.engine.Animator;
import com.dorverel.engine.Display2;
import com.dorverel.engine.GameEngine;
import java.util.Enumeration;

//主要角色和怪物的基础类
public abstract class BattleUnit extends Sprite
{

    /**
     * Source of the unit's base and final stat arrays and its skill slots; subclasses must set it
     * before handleAction or any stat getter is called.
     */
    protected SkillStats stats;
    /**
     * Sub-state read while the last event is 6: states 2 and 4 let a hit cancel pendingSkill,
     * state 3 makes the unit ignore hits, and state 1 blocks the stun-type side effects.
     */
    protected int state;
    protected int skillId;
    /**
     * Skill being prepared; a hit in state 2 or 4 sets its event to 2 and calls onTurnEnd.
     */
    protected SkillObject pendingSkill;
    protected int targetIndex;
    protected int turnCounter;
    protected BattleUnit chainTarget;
    /**
     * While true, takeDamage still plays the hit effect and runs the defeat check, but HP is left
     * unchanged.
     */
    protected boolean invulnerable;
    /**
     * Raised only around the takeDamage call for skill slots 15 and 16 in handleInput, so
     * overrides can tell damage-over-time ticks from direct hits.
     */
    public boolean bypassDamage;
    /**
     * Index 0 holds the normal hit number effect and index 1 the critical one; takeDamage selects
     * the entry by its critical flag.
     */
    private Effect[] hitEffects;
    private Effect statusEffect;
    private Effect attackEffect;
    private Effect counterEffect;
    /**
     * One effect per skill side-effect type, indexed by type, so types must fall between 1 and 34.
     */
    private Effect[] skillEffects;
    private BattleUnit ownerUnit;
    /**
     * Key flags of the last skill that hit this unit; the knockback branch reads them to pick the
     * push direction.
     */
    protected int actionFlags;
    /**
     * Body box taken from frame data on first use and cached after that.
     */
    private int hitBox[];
    /**
     * Effect ids are static, so the last loadStats call sets them for every unit.
     */
    protected static int hitEffect;
    protected static int critEffect;
    protected static int guardEffect;
    private static int altEffect;

    /**
     * Builds every effect the unit can show at once, so no effect is created during combat.
     */
    public BattleUnit()
    {
        state = 0;
        skillId = 0;
        pendingSkill = null;
        targetIndex = -1;
        invulnerable = false;
        bypassDamage = false;
        hitEffects = new Effect[2];
        // Index 1 gets sequence 3 (critical) and index 0 gets sequence 1 (normal).
        for(int i = 1; i >= 0; i--)
        {
            hitEffects[i] = Effect.spawnSequence(i != 0 ? 3 : 1, this, 0, false, -1, -1);
            // Event 11 is one of the two events isDead treats as finished, so the effect stays
            // idle until startSequence or rewind runs it.
            hitEffects[i].setLastEvent(11);
        }

        statusEffect = Effect.spawn(25, this, false);
        statusEffect.setLastEvent(11);
        skillEffects = new Effect[35];
        // Scans every skill in the table, so the unit holds an effect for any side effect a skill
        // could apply to it.
        Enumeration enumeration = SkillStats.getSkillTable().elements();
        do
        {
            if(!enumeration.hasMoreElements())
            {
                break;
            }
            short skillData[] = (short[]) enumeration.nextElement();
            // Each skill row holds two side-effect entries of 8 shorts. The type is at 31 or 39
            // and the effect id at 33 or 41. The first skill that uses a type sets that type's
            // effect.
            for(int j = 1; j >= 0; j--)
            {
                int offset = j * 8;
                int effectType = skillData[offset + 31];
                if(effectType <= 0)
                {
                    continue;
                }
                offset += 33;
                int effectId = skillData[offset];
                if(effectType > 0 && skillEffects[effectType] == null)
                {
                    skillEffects[effectType] = Effect.spawn(effectId, this, false);
                }
            }

        } while(true);
    }

    /**
     * Reads four effect ids from data row i into the shared static fields; setupAttackEffect
     * depends on hitEffect and altEffect set here.
     */
    protected static void loadStats(int i)
    {
        short data[] = SkillStats.getMcData(i);
        hitEffect = data[23];
        guardEffect = data[25];
        critEffect = data[24];
        altEffect = data[26];
    }

    /**
     * Events 4 (killed in takeDamage) and 11 count as dead, as do decoded HP at or below 0 and
     * status bit 8. For example, a stored lifeCount of -7 decodes to 0 HP.
     */
    public final boolean isDead()
    {
        switch(getLastEvent())
        {
        case 4:
        case 11:
            return true;
        }
        return -(lifeCount + 7) <= 0 || (statusFlags & 8) != 0;
    }

    protected abstract void onDefeated();

    /**
     * Returns {x, y, width, height} relative to the unit's position; handleAction adds getX and
     * getY before the overlap test.
     */
    public final int[] getBodyBounds()
    {
        if(hitBox == null)
        {
            hitBox = getBoundsAt(0, 0, 1);
        }
        return hitBox;
    }

    // values are stored encoded as -(value + 7)
    public final int getHp()
    {
        // For example, a stored value of -107 decodes to 100 HP.
        return -(lifeCount + 7);
    }

    public final int getMp()
    {
        return -(speed + 7);
    }

    /**
     * Any decoded attack above 10000 is replaced by a random value from randomRange(10, 1000).
     */
    public final int getAttack()
    {
        int i = -(stats.getFinalStats()[4] + 7);
        if(i > 10000)
        {
            i = GameEngine.randomRange(10, 1000);
        }
        return i;
    }

    // per-mille bonus to item drops (final stat 12, a tenth of stat 3)
    public final int getDropBonus()
    {
        return -(stats.getFinalStats()[12] + 7);
    }

    public final int getDefense()
    {
        return -(stats.getFinalStats()[10] + 7);
    }

    public final int getSpeed()
    {
        return -(stats.getFinalStats()[11] + 7);
    }

    /**
     * Unlike the other getters, this reads base stat 18 rather than a final stat.
     */
    public final int getEvade()
    {
        return -(stats.getBaseStats()[18] + 7);
    }

    public abstract void onStart();

    public abstract void onEnd();

    protected final void createAttackEffect()
    {
        attackEffect = Effect.spawn(98, this, false);
        attackEffect.setLastEvent(11);
    }

    /**
     * Passing true selects the shared altEffect id instead of hitEffect. The effect starts at
     * event 11 and handleAction rewinds it on every resolved hit.
     */
    protected final void setupAttackEffect(boolean flag)
    {
        int i = 0;
        i = hitEffect;
        if(flag)
        {
            i = altEffect;
        }
        counterEffect = Effect.spawn(i, this, false);
        counterEffect.setLastEvent(11);
    }

    // Resolves an incoming attack: hit test, evasion, damage and skill side effects
    protected final boolean handleAction(int action[])
    {
        if(!stats.isSkillActive(4))
        {
            int i = action[3];
            int j = action[4];
            int k = action[5];
            int l = action[6];
            int bounds[] = getBodyBounds();
            if(bounds != null && GameEngine.rectsIntersect(i, j, k, l, getX() + bounds[0], getY() + bounds[1], bounds[2], bounds[3]))
            {
                int ownerId = action[7];
                int skillIndex = action[8];
                SkillObject skill = ((BattleUnit) zGlobal.getObject(ownerId)).getSkill(skillIndex);
                if(action[2] == 1)
                {
                    skill.applyViewDef();
                }
                int slots[][] = stats.skillSlots;
                // While skill slot 11 is active, an overlapping hit is consumed with no damage and
                // no effects.
                if(slots[11][0] <= 0)
                {
                    actionFlags = skill.keyFlags;
                    int dataId = skill.state;
                    // Base damage comes from the attacking skill, using this unit's decoded final
                    // stat 5.
                    int damage = skill.calcDamage(-(stats.getFinalStats()[5] + 7));
                    // Event 6 with state 2 or 4 cancels the prepared skill before damage, and
                    // state 3 consumes the hit with no damage.
                    if(getLastEvent() == 6)
                    {
                        switch(state)
                        {
                        case 2:
                        case 4:
                            if(pendingSkill != null)
                            {
                                pendingSkill.setLastEvent(2);
                                onTurnEnd();
                            }
                            break;

                        case 3:
                            return true;

                        default:
                            break;
                        }
                    }
                    short skillData[] = SkillStats.getSkillData(dataId);
                    boolean playerHit;
                    // No damage is dealt when slot 6 is active and the skill row has 0 at index
                    // 12, or when the unit is already at 0 HP. Side effects can still apply in
                    // that case.
                    if(slots[6][0] > 0 && skillData[12] == 0 || -(lifeCount + 7) <= 0)
                    {
                        playerHit = false;
                    } else
                    {
                        Sprite attacker = zGlobal.getObject(skill.getOwner().getPriority());
                        if(attacker != null)
                        {
                            BattleUnit unit = (BattleUnit) attacker;
                            int hit = -(unit.stats.getFinalStats()[7] + 7);
                            // Hit chance uses the attacker's final stat 7 against this unit's
                            // final stat 6. For example, 60 and 40 give 60*100/100 = 60, so a roll
                            // above 60 misses. The miss effect depends on whether the hero
                            // attacked.
                            int hitChance = hit * 100 / (hit + -(stats.getFinalStats()[6] + 7));
                            boolean missed;
                            if(hitChance < 100 && GameEngine.randomRange(0, 100) > hitChance)
                            {
                                if(unit == MainGame.hero)
                                {
                                    statusEffect.switchTo(25, this);
                                } else
                                {
                                    hitEffects[0].startSequence(0, this, 0, 0);
                                }
                                missed = true;
                            } else
                            {
                                missed = false;
                            }
                            if(missed)
                            {
                                return true;
                            }
                        }
                        boolean critical;
                        int total;
                        if(attacker == MainGame.hero)
                        {
                            // Only hero attacks can crit. The chance is half of decoded final stat
                            // 8, capped at 80. For example, a stat of 50 gives 25, and a roll
                            // below 25 doubles the damage.
                            int critChance = -(((BattleUnit) attacker).stats.getFinalStats()[8] + 7) >> 1;
                            int cappedChance = critChance > 80 ? 80 : critChance;
                            int rolled = damage << 1;
                            if(GameEngine.randomRange(0, 100) >= cappedChance)
                            {
                                rolled = damage;
                            }
                            if(damage < rolled)
                            {
                                critical = true;
                            } else
                            {
                                critical = false;
                            }
                            // For example, 200 damage with damageBonus 20 gives 240. Active rage
                            // adds 3000, and a running timer then doubles the total.
                            total = rolled * (HeroPlayer.damageBonus + 100) / 100;
                            if(HeroPlayer.rageActive)
                            {
                                total += 3000;
                            }
                            if(HeroPlayer.timerMs > 0L)
                            {
                                total *= 2;
                                playerHit = true;
                            } else
                            {
                                playerHit = true;
                            }
                        } else
                        {
                            playerHit = false;
                            total = damage;
                            critical = false;
                        }
                        // Adds a random variance of a few percent. For example, a total of 240
                        // with a roll of 3 adds 3*240/100 = 7, for 247. Non-positive results are
                        // raised to 1.
                        int finalDamage = total + GameEngine.randomRange(-5, 6) * total / 100;
                        takeDamage(finalDamage <= 0 ? 1 : finalDamage, critical);
                    }
                    // Only damaging hero hits update the damage bonus and add one rage point.
                    if(playerHit)
                    {
                        counterEffect.rewind();
                        HeroPlayer.updateDamageBonus();
                        MainGame.hero.addRage(1);
                    } else
                    {
                        counterEffect.rewind();
                    }
                    // Side effects are applied only to a unit that is still alive after the
                    // damage.
                    if(!isDead())
                    {
                        switch(getLastEvent())
                        {
                        case 4:
                        case 11:
                            break;

                        default:
                            // two side-effect entries of 8 shorts each, starting at index 31
                            for(int offset = 31; offset <= 46; offset += 8)
                            {
                                SkillStats unitStats = stats;
                                int unitSlots[][] = unitStats.skillSlots;
                                short effectType = skillData[offset];
                                if(effectType > 0)
                                {
                                    // The entry's proc chance is its eighth short (index 38 or
                                    // 46). A value of 100 or more always applies.
                                    short chance = skillData[offset + 38 - 31];
                                    if(chance >= 100 || GameEngine.randomRange(0, 100) <= chance)
                                    {
                                        // During event 6 with state 1, the stun-type effects (1 to
                                        // 5 and 14) are skipped and the other types still apply.
                                        if(getLastEvent() == 6 && state == 1)
                                        {
                                            switch(effectType)
                                            {
                                            case 1:
                                            case 2:
                                            case 3:
                                            case 4:
                                            case 5:
                                            case 14:
                                                continue;

                                            default:
                                                break;
                                            }
                                        } else
                                        if(unitSlots[3][0] > 0)
                                        {
                                            boolean knockback;
                                            switch(effectType)
                                            {
                                            case 1:
                                            case 2:
                                            case 3:
                                                knockback = true;
                                                break;

                                            default:
                                                knockback = false;
                                                break;
                                            }
                                            if(knockback)
                                            {
                                                skillId = skillData[offset + 36 - 31];
                                                unitSlots[3][3] = skillData[offset + 37 - 31];
                                                int flags = actionFlags;
                                                // These are the same masks InventoryScreen reads as
                                                // up, down, left and right. They are tested in that
                                                // order, so the first matching mask sets the step.
                                                if((flags & 0x102) != 0)
                                                {
                                                    stepY = -1;
                                                    stepX = 0;
                                                    continue;
                                                }
                                                if((flags & 0x4004) != 0)
                                                {
                                                    stepY = 1;
                                                    stepX = 0;
                                                    continue;
                                                }
                                                if((flags & 0x408) != 0)
                                                {
                                                    stepX = -1;
                                                    stepY = 0;
                                                    continue;
                                                }
                                                if((flags & 0x1010) != 0)
                                                {
                                                    stepX = 1;
                                                    stepY = 0;
                                                }
                                                continue;
                                            }
                                        }
                                        // The skill system receives the entry's 7 shorts (type
                                        // through proc chance), the unscaled base damage and this
                                        // unit's priority as the target.
                                        short params[] = new short[7];
                                        System.arraycopy(skillData, offset, params, 0, 7);
                                        unitStats.activateSkill(effectType, damage, params, getPriority());
                                        // The event changes only if activation left the slot
                                        // active. A positive short 2 also replays the type's
                                        // effect with short 1 as its life.
                                        if(unitSlots[effectType][0] > 0)
                                        {
                                            switch(effectType)
                                            {
                                            case 1:
                                                setLastEvent(14);
                                                break;
                                            case 2:
                                                setLastEvent(17);
                                                break;
                                            case 3:
                                                setLastEvent(12);
                                                break;
                                            case 4:
                                                setLastEvent(13);
                                                break;
                                            case 5:
                                                setLastEvent(16);
                                                break;
                                            case 14:
                                                setLastEvent(15);
                                                break;
                                            default:
                                                break;
                                            }
                                            if(skillData[offset + 33 - 31] > 0)
                                            {
                                                short life = skillData[offset + 32 - 31];
                                                if(skillEffects != null)
                                                {
                                                    skillEffects[effectType].rewind();
                                                    skillEffects[effectType].setLife(life);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            break;
                        }
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Recycles the skill effects but keeps the array, so they can be drawn and updated again.
     */
    protected final void releaseEffects()
    {
        if(skillEffects != null)
        {
            for(int i = 34; i >= 0; i--)
            {
                if(skillEffects[i] != null)
                {
                    skillEffects[i].recycle();
                }
            }

        }
    }

    /**
     * Callback from the skill system. Type 1 applies a tick of effect j, and type 2 ends effect j.
     * Every path returns true, including a type-1 message to a dead unit, which is ignored.
     */
    protected final boolean handleInput(int input[])
    {
        int i = input[0];
        int j = input[1];
        switch(i)
        {
        case 1:
            if(isDead())
            {
                break;
            }
            switch(j)
            {
            case 15:
            case 16:
                bypassDamage = true;
                // Slots 15 and 16 deal their stored tick value (column 2) as damage; bypassDamage
                // is cleared right after takeDamage returns.
                takeDamage(stats.skillSlots[j][2], false);
                bypassDamage = false;
                return true;

            default:
                stats.updateSkillEffect(j);
                return true;
            }

        case 2:
            stats.deactivateSkillById(j);
            switch(j)
            {
            // Ending a stun-type effect returns a living unit to event 1; a dead unit keeps its
            // death event.
            case 1:
            case 4:
            case 5:
            case 14:
                if(!isDead())
                {
                    setLastEvent(1);
                }
                return true;

            default:
                return true;
            }

        default:
            break;
        }
        return true;
    }

    @Override
    protected void draw()
    {
        if(renderer != null && actionId > 0 && renderer.getAnchorX() != 0)
        {
            Animator animator = MainGame.loadingAnim;
            if(animator != null)
            {
                animator.setAnchor(relX, relY);
                animator.paint();
            }
        }
        drawFrame();
        if(skillEffects != null)
        {
            for(int i = 34; i >= 0; i--)
            {
                if(skillEffects[i] != null)
                {
                    skillEffects[i].draw();
                }
            }

        }
        for(int i = 1; i >= 0; i--)
        {
            hitEffects[i].draw();
        }

        if(counterEffect != null)
        {
            counterEffect.draw();
        }
        statusEffect.draw();
        if(attackEffect != null)
        {
            attackEffect.draw();
        }
    }

    /**
     * Amounts at or below 0 are raised to 1. A critical hit shakes the camera and uses the
     * critical number effect. HP at or below 0 sets event 4, and onDefeated runs after every call
     * whether or not the unit died.
     */
    protected void takeDamage(int i, boolean flag)
    {
        if(i <= 0)
        {
            i = 1;
        }
        int j = -(lifeCount + 7);
        if(!invulnerable)
        {
            j -= i;
            lifeCount = -(j + 7);
        }
        int k;
        if(flag)
        {
            k = 1;
            ShakeCamera.initShake();
        } else
        {
            k = 0;
        }
        hitEffects[k].startSequence(i, this, 0, 0);
        if(j <= 0)
        {
            setLastEvent(4);
        }
        onDefeated();
    }

    public abstract void onEvent(int event[]);

    @Override
    protected void update()
    {
        // Effects advance in the same order draw paints them, each tick.
        updateView();
        if(skillEffects != null)
        {
            for(int i = 34; i >= 0; i--)
            {
                if(skillEffects[i] != null)
                {
                    skillEffects[i].update();
                }
            }

        }
        for(int i = 1; i >= 0; i--)
        {
            hitEffects[i].update();
        }
        if(counterEffect != null)
        {
            counterEffect.update();
        }
        statusEffect.update();
        if(attackEffect != null)
        {
            attackEffect.update();
        }
    }

    public final SkillStats getStats()
    {
        return stats;
    }

    protected void onTurnEnd()
    {
    }

    @Override
    public void reset()
    {
        ownerUnit = null;
        chainTarget = null;
        for(int i = 1; i >= 0; i--)
        {
            if(hitEffects[i] != null)
            {
                hitEffects[i] = null;
            }
        }

        hitEffects = null;
        counterEffect = null;
        statusEffect = null;
        attackEffect = null;
        if(skillEffects != null)
        {
            for(int i = 34; i >= 0; i--)
            {
                if(skillEffects[i] != null)
                {
                    skillEffects[i].recycle();
                    skillEffects[i] = null;
                }
            }

            skillEffects = null;
        }
        super.reset();
    }

    public final void setHp(int i)
    {
        // Stores HP in the same -(value + 7) form that getHp decodes.
        lifeCount = -(i + 7);
    }

    public final void setMp(int i)
    {
        speed = -(i + 7);
    }

    public abstract SkillObject getSkill(int i);
}
