package com.dorverel.app;

import com.dorverel.engine.DebugOverlay;
import com.dorverel.engine.GameEngine;
import com.dorverel.engine.IniParser;

import java.util.Hashtable;

/**
 * Effect drawn in one of two modes, chosen by column 5 of its effect.ini row. Mode 1 paints a
 * number from digit frames; any other value plays a sprite animation. Effects in the global event
 * list are reused through a pool of 20.
 */
public final class Effect extends Sprite {

    /**
     * Holds recycled instances; recycle only puts effects with autoRegister set here.
     */
    private static Effect[] pool = new Effect[20];
    private static int poolCount = 0;
    private static Hashtable spriteDataTable;
    private static Hashtable sequenceTable;
    private long lifeTime;
    private boolean loop;
    private boolean finished;
    private int frameDelay;
    private int number;
    private String numberText;
    private int numberX = 0;
    private int numberY = 0;
    private int effectId;
    private int frameIndex;
    private int digitFrame;
    private int offsetY;
    private int offsetX;
    private int offsetYExtra;
    private short[] frameList = null;
    private short[] spriteData;
    private boolean pooled;

    /*============================================================
     *  Factory  method:  obtain an instance from the shared pool
     *============================================================*/
    private static Effect obtain() {

        String tag;
        Effect effect;

        // Takes the top entry and clears its slot so the pool keeps no second reference. When the
        // pool is empty a new instance is made, so the pool never limits how many effects exist.
        if (poolCount > 0) {
            tag = "zEffect.Create by Pool s_poolCount = " + poolCount;
            effect = pool[--poolCount];
            pool[poolCount] = null;
        } else {
            tag = "zEffect.Create by New s_poolCount = " + poolCount;
            effect = new Effect();
        }

        effect.pooled = true;
        return effect;
    }

    /*============================================================
     *  Spawn  an effect  attached to a parent sprite, registered
     *============================================================*/
    public static Effect spawn(int effectId, Sprite parent) {
        return spawn(effectId, parent, true);
    }

    /*============================================================
     *  Spawn  an effect  attached to a parent sprite
     *  If registerInList is true, the effect is taken from the
     *  pool and registered to the global event list.
     *============================================================*/
    public static Effect spawn(int effectId, Sprite parent,
            boolean registerInList) {

        Effect effect;

        // Only listed effects come from the pool; loadEffect stores this flag as autoRegister,
        // which recycle checks before pooling.
        if (registerInList) {
            effect = obtain();
            effect.setData(new byte[]{5});
            Event.register(effect);
        } else {
            effect = new Effect();
        }

        effect.owner = parent;
        effect.loadEffect(effectId, registerInList);

        // loadEffect leaves the state at 3. An unlisted effect is parked in state 1, where draw
        // and update do nothing until the state is set back to 3.
        if (!registerInList) {
            effect.setLastEvent(1);
        }
        return effect;
    }

    /*============================================================
     *  Spawn  an effect  that is not attached to any sprite
     *============================================================*/
    public static Effect spawnAt(int effectId, boolean registerInList,
            int screenX, int screenY) {

        Effect effect;

        if (registerInList) {
            effect = obtain();
            effect.setData(new byte[]{5});
            Event.register(effect);
        } else {
            effect = new Effect();
        }

        // loadEffect writes autoRegister again with the same value.
        effect.autoRegister = registerInList;
        effect.setFrameImage(screenX, screenY);
        effect.loadEffect(effectId, registerInList);
        return effect;
    }

    /** Create a number effect driven by a frame sequence from effectsequence.ini. */
    public static Effect spawnSequence(int effectId, BattleUnit parent,
            int number, boolean loop, int screenX, int screenY) {

        // Sequence effects are always created with new and loaded unregistered, so they are never
        // pooled.
        Effect effect = new Effect();
        effect.owner = parent;
        effect.frameIndex = 0;

        if (sequenceTable == null) {
            sequenceTable = IniParser.parseFile("/effectsequence.ini",
                    0, 1, "ES", "UTF-8");
        }

        // effectId must have a row in effectsequence.ini; its first entry names the effect.ini row
        // used at start.
        effect.frameList = (short[]) sequenceTable.get(new Integer(effectId));
        effect.loop = loop;
        // Loaded before positioning because moveToTarget adds the offsetY read here.
        effect.loadEffect(effect.frameList[effect.frameIndex], false);
        effect.setNumber(number);

        if (parent != null) {
            effect.moveToTarget(parent);
        } else {
            effect.setFrameImage(screenX, screenY);
        }

        return effect;
    }

    private void moveToTarget(Sprite target) {
        int yBase = 0;
        // A disabled target places the effect 38 px higher; the row's offsetY is added in both
        // cases.
        if (!target.enabled) {
            yBase = 38;
        }
        setFrameImage(target.getX(), target.getY() - yBase + offsetY);
    }

    /*-- Internal helpers -----------------------------------*/
    /*============================================================
     *  Apply data from the effect table for the given ID
     *============================================================*/
    private void loadEffect(int effectId, boolean register) {
        this.effectId = effectId;
        this.autoRegister = register;
        short[] data = getSpriteData(effectId);
        spriteData = data;
        // The state becomes 3 even when the row is missing.
        super.setLastEvent(3);

        if (data != null) {
            short spriteIndex = data[0];
            boolean isDigitFrame = data[5] == 1;

            setAnimId(data[0]);
            if (isDigitFrame) {
                digitFrame = data[1];
            } else {
                setActionId(data[1]);
            }

            lifeTime = (long) data[4];
            frameDelay = data[3];
            offsetY = data[6];
            offsetX = data[7];
            offsetYExtra = data[8];
            setZ(frameDelay);

            boolean playOnce = (data[4] == -2);

            String spriteName = SpriteCache.getSpriteName(spriteIndex);
            String msg = "Creat 特效 id:" + effectId + ",spr:" + spriteIndex
                    + ",anim:" + actionId + ",res:" + spriteName;

            // A negative sprite index loads no sprite sheet.
            if (spriteIndex >= 0) {
                setListener(SpriteCache.loadSprite(spriteIndex));
                if (!isDigitFrame) {
                    // Animation mode is 1 for lifetime -2, otherwise -1.
                    int mode = -1;
                    if (playOnce) {
                        mode = 1;
                    }
                    setAction(actionId, mode);
                }
            }
        }
    }

    /*============================================================
     *  Switch to a different frame when the current frame
     *  expires (used for multi-phase effects)
     *============================================================*/
    private void switchFrame(int effectId) {
        short[] raw = getSpriteData(effectId);
        spriteData = raw;
        digitFrame = raw[1];
        lifeTime = (long) raw[4];

        int curX = getX();
        int newY = (getY() - offsetY) + raw[6];
        offsetY = raw[6];
        offsetX = raw[7];
        offsetYExtra = raw[8];

        setFrameImage(curX, newY);
        // Cleared so update waits for the new lifetime before switching again.
        finished = false;
    }

    /*--------------------------------------------------- lookup */
    /*============================================================
     *  Look up raw data rows from the lazy-loaded table
     *============================================================*/
    private static short[] getSpriteData(int id) {
        if (spriteDataTable == null) {
            spriteDataTable = IniParser.parseFile("/effect.ini",
                    0, 1, "effect", "UTF-8");
        }
        return (short[]) spriteDataTable.get(new Integer(id));
    }

    /*============================================================
     *  Set the displayed number and the width of its digit string
     *============================================================*/
    private void setNumber(int number) {
        this.number = number;
        numberText = String.valueOf(this.number);
        numberX = 0;
        numberY = 0;
        // Negative numbers are not drawn, and numberX stays 0 for them.
        if (this.number >= 0) {
            // numberX = length * 17, e.g. "305" gives 3 + 48 = 51.
            int length = numberText.length();
            // 17 pixels per digit
            numberX = length + (length << 4);
        }
    }
    /*--------------------------------------------- overrides */

    /**
     * @return true if the effect's lifecycle is complete and it can be
     * recycled.
     */
    @Override
    public boolean isExpired() {
        // State 11 is the one recycle sets.
        return getLastEvent() == 11;
    }

    /**
     * @return the effect's numeric ID.
     */
    public int getEffectId() {
        // Returns effectId, which is -1 once a pooled effect has been recycled.
        return effectId;
    }
    /*-- Setters and actions --------------------------------*/
    /**
     * Restart the effect from the beginning.
     *
     * @param effectId the effect ID to re-read spriteData from (may be same as
     * current)
     */

    public void restart(int effectId) {
        short[] raw;
        if (effectId != this.effectId) {
            raw = getSpriteData(effectId);
            spriteData = raw;
            this.effectId = effectId;
        }
        super.setLastEvent(3);
        raw = spriteData;
        lifeTime = (long) raw[4];
        boolean playOnce = raw[4] == -2;
        // Column 1 is used as the animation here, whatever the draw mode.
        renderer.play(spriteData[1], playOnce ? 1 : -1);
        renderer.setFrame(0);
        finished = false;
    }

    /*============================================================
     *  Position at a screen coordinate
     *============================================================*/
    public void setFrameImage(int screenX, int screenY) {
        setScreenX(screenX);
        setScreenY(screenY);
    }
    /*-- Sequence frame management ---------------------------*/

    /**
     * Begin the frame sequence from its first frame.
     *
     * @param number the number to display
     * @param parent the unit to follow, or null to use the screen position
     * @param screenX screen X used when there is no parent
     * @param screenY screen Y used when there is no parent
     */
    public void startSequence(int number, BattleUnit parent, int screenX, int screenY) {
        if (parent != null) {
            moveToTarget(parent);
        } else {
            setFrameImage(screenX, screenY);
        }
        setNumber(number);

        frameIndex = 0;
        super.setLastEvent(3);
        // Requires a frameList, which only spawnSequence sets.
        switchFrame(frameList[frameIndex]);
    }

    //============================================================
    @Override
    public boolean handleEvent(Event event) {
        return false;
    }
    /*-- State + recycle ------------------------------------*/

    /**
     * Restart the current effect's animation and lifetime, if it has data.
     */
    public void rewind() {
        super.setLastEvent(3);
        short[] raw = spriteData;
        if (raw != null) {
            lifeTime = (long) raw[4];
            boolean playOnce = raw[4] == -2;
            renderer.play(spriteData[1], playOnce ? 1 : -1);
            renderer.setFrame(0);
            finished = false;
        }
    }

    /*============================================================
     *  Replay an effect at a screen position
     *============================================================*/
    public void replay(int effectId, int screenX, int screenY) {
        setFrameImage(screenX, screenY);
        if (effectId == this.effectId) {
            restart(effectId);
        } else {
            loadEffect(effectId, false);
        }
        // Replayed effects loop and are not pooled. Update never recycles them in sprite mode, and
        // recycle does not return them to the pool.
        this.loop = true;
        this.autoRegister = false;
    }

    /*============================================================
     *  Switch to a new effect ID from a specific parent sprite
     *============================================================*/
    public void switchTo(int effectId, Sprite parent) {
        // An id with the same sprite index in column 0 counts as the same effect, so the loaded
        // sheet is kept and just restarted.
        short[] raw = getSpriteData(effectId);
        if (effectId == this.effectId
                || (spriteData != null && raw[0] == spriteData[0])) {
            restart(effectId);
        } else {
            this.owner = parent;
            if (renderer != null) {
                com.dorverel.engine.Sprite anim = renderer.getData();
                if (anim != null) {
                    // The old sheet is released before loadEffect loads the new one.
                    com.dorverel.app.SpriteCache.releaseSprite(anim);
                }
            }
            loadEffect(effectId, false);
        }
    }
    /*-- Draw output ----------------------------------------*/

    /**
     * Draw the effect. Two rendering modes are selected by the draw flag in
     * spriteData[5]:
     *
     * <p><b>Digit mode (flag 1):</b> renders the {@code number} as individual
     * digit frames, right to left, 17px apart. If a frameList is active and
     * the lifetime has run out, advances the frame index.
     *
     * <p><b>Sprite mode (default):</b> draws the animation shifted by the
     * Y offset, then advances one frame.
     *
     * <p>Nothing is drawn unless lastEvent is 3.
     */
    @Override
    public void draw() {
        if (getLastEvent() != 3) {
            return;
        }

        updateRelPos();
        short[] raw = spriteData;

        if (raw[5] == 1) {
            int drawX = relX;
            int drawY = relY;
            DebugOverlay.startTimer("NumEdraw");

            com.dorverel.engine.Sprite anim = renderer.getData();
            if (number >= 0) {
                String digits = numberText;
                int len = digits.length();
                int offset = 0;
                // Digits are painted from the last one leftwards, so relX marks the right edge.
                // For 305 with digitFrame 20: frame 25 at relX, 20 at relX-17, 23 at relX-34.
                int i = len - 1;
                while (true) {
                    if (i < 0) {
                        break;
                    }
                    int frameIdx = digitFrame;
                    char ch = digits.charAt(i);
                    // 48 is '0', so each character selects digitFrame plus its digit value.
                    int glyphIdx = frameIdx + ch - 48;
                    anim.paintFrameAt(glyphIdx, drawX + offset, drawY);
                    offset -= 16 + 1;
                    i--;
                }
                // Once the lifetime is out, the index advances on every draw until update switches
                // to that entry and restores the lifetime.
                if (lifeTime <= 0) {
                    short[] list = frameList;
                    if (list != null) {
                        int idx = frameIndex + 1;
                        frameIndex = idx;
                        // When looping, a zero or negative entry marks the end, and the index
                        // stays on the entry before it.
                        if (loop) {
                            if (idx > list.length - 1) {
                                frameIndex = list.length - 1;
                            } else if (list[idx] <= 0) {
                                frameIndex = idx - 1;
                            }
                        }
                    }
                }
            }
            DebugOverlay.stopTimer("NumEdraw", 1);

        } else {
            int spriteY = relY + offsetY;
            // relY keeps the shifted value after the draw.
            relY = spriteY;
            if (renderer != null) {
                int drawX = relX;
                int drawY = spriteY;
                renderer.setAnchor(drawX, drawY);
                renderer.paint();
                renderer.tick();
            }
        }
    }

    /*-- Update frame ---------------------------------------*/

    /**
     * Update the effect each frame.
     *
     * <p>First, if the parent has been recycled and this is not effect 98,
     * the effect recycles itself and the tick ends.
     *
     * <p>Then counts down the lifetime, updates the view and branches:
     *
     * <ul>
     * <li><b>Digit mode (flag 1):</b> follows the parent; when the lifetime
     * ran out (or always, for lifetime -2) switches to the frame at
     * {@code frameIndex} in {@code frameList}, recycles, or restarts the
     * sequence when looping.
     * <li><b>Sprite mode:</b> follows the player (flag 2) or the parent,
     * recycles when the lifetime ran out or the animation is done unless
     * looping, and moves to the new position.
     * </ul>
     */
    @Override
    public void update() {
        if (getLastEvent() != 3) {
            return;
        }
        // Effect 98 outlives its parent. The tick ends after recycle.
        if (owner != null && owner.getLastEvent() == 11 && effectId != 98) {
            recycle();
            return;
        }
        short[] raw = spriteData;
        // Lifetime -2 never counts down and never sets finished here.
        if (raw[4] != -2) {
            if (lifeTime > 0) {
                lifeTime -= GameEngine.frameDelta;
            }
            // A lifetime that starts at 0 finishes on the first tick.
            if (lifeTime <= 0) {
                finished = true;
            }
        }
        updateView();
        if (raw[5] == 1) {
            DebugOverlay.startTimer("NumEupd");

            if (owner != null) {
                moveToTarget(owner);
            }
            // Timed rows switch only once finished; lifetime -2 rows switch on every tick.
            if (spriteData[4] != -2) {
                if (finished) {
                    if (frameList != null) {
                        int idx = frameIndex;
                        short[] list = frameList;
                        // An entry past the end, or one that is not positive, ends the sequence:
                        // recycle, or restart from index 0 when looping.
                        if (idx < list.length && list[idx] > 0) {
                            switchFrame(list[idx]);
                        } else if (!loop) {
                            recycle();
                        } else {
                            frameIndex = 0;
                        }
                    }
                }
            } else if (frameList != null) {
                int idx = frameIndex;
                short[] list = frameList;
                if (idx < list.length && list[idx] > 0) {
                    switchFrame(list[idx]);
                } else if (!loop) {
                    recycle();
                } else {
                    frameIndex = 0;
                }
            }
            DebugOverlay.stopTimer("NumEupd", 1);

        } else {
            // With no parent and not mode 2, the offsets are added again every tick, so the effect
            // drifts by offsetX and offsetYExtra per tick.
            int baseX = getX();
            int x = baseX + offsetX;
            baseX = getY();
            int y = baseX + offsetYExtra;

            raw = spriteData;
            // Mode 2 follows the main player, shifted by half the screen size.
            if (raw[5] == 2) {
                x = MainGame.hero.getX() + (MainGame.getScreenWidth() >> 1);
                y = MainGame.hero.getY() + (MainGame.getScreenHeight() >> 1);
            } else if (owner != null) {
                x = owner.getX();
                y = owner.getY() + 1;
            }

            // Looping effects never end here. A non-negative lifetime ends on finished; a negative
            // one ends when the animation is done.
            if (!loop) {
                if (spriteData[4] >= 0) {
                    if (finished) {
                        recycle();
                    }
                } else if (renderer.isComplete()) {
                    recycle();
                }
            }
            setFrameImage(x, y);
        }
    }
    /*============================================================
     *  Push this effect back into the pool for reuse
     *============================================================*/

    public void recycle() {
        super.setLastEvent(11);
        if (autoRegister) {
            offsetYExtra = 0;
            offsetX = 0;
            offsetY = 0;
            lifeTime = 0L;
            owner = null;
            effectId = -1;
            finished = false;
            frameList = null;
            frameIndex = -1;
            digitFrame = -1;

            Event.unregister(this);
            reset();
            pooled = false;

            // When 20 are already pooled, this instance is not kept.
            if (poolCount < 20) {
                pool[poolCount++] = this;
            } else {
                String msg = getClass().getName() + " is out of pool..effect";

            }
        }
    }

    /*--------------------------------------------- guards */
    /*============================================================
     *  Set the state through the base class
     *============================================================*/

    @Override
    public void setLastEvent(int event) {
        super.setLastEvent(event);
    }

    /*============================================================
     *  Visible unless recycled
     *============================================================*/
    @Override
    public boolean isVisibleOnScreen() {
        return getLastEvent() != 11;
    }

    /*============================================================
     *  Override lifetime
     *============================================================*/
    public void setLife(int life) {
        // Writes into this effect's own copy of the effect.ini row, so its later restarts use the
        // new lifetime and other effects with this id keep the table's. The short cast keeps only
        // the low 16 bits.
        lifeTime = (long) life;
        spriteData = (short[]) spriteData.clone();
        spriteData[4] = (short) life;
    }
}
