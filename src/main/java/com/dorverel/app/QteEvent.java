/*
 * Runs queued quick-time events: enqueue stores key masks, a text id and an effect, and start pops
 * the oldest into a given instance, registers it for events, disables the hero's flag 64 and sets
 * running. handleEvent walks through the key masks one step per matching key and sets finished
 * after the last needed step. finish undoes start: it releases the sprite, clears the overlay,
 * restores the hero flag and resets running and finished. draw plays the effect on the hero and
 * flashes a banner with the event text. The Sprite named in the body is the imported engine type,
 * not the app Sprite this class extends.
 */
package com.dorverel.app;

import com.dorverel.engine.Animator;
import com.dorverel.engine.Display2;
import com.dorverel.engine.Sprite;
import java.util.Vector;

// Quick Time Event (QTE) minigame object
public final class QteEvent extends com.dorverel.app.Sprite {
    public static boolean running;
    public static boolean finished;
    /**
     * Pending events as six-int arrays in enqueue's argument order; start takes the oldest first.
     */
    private static Vector eventQueue = new Vector(2);
    private int step;
    private int animIndex;
    private String message;
    private Animator effect;
    private final int stepCount = 3;
    /**
     * Key masks for the three steps, filled by start.
     */
    private int[] keys = new int[stepCount];

    public QteEvent() {
        setStatusFlag(32, true);
        setData(new byte[]{2});
    }

    // Enqueue a QTE event: three key masks, text id, sprite id and animation
    public static void enqueue(int firstKey, int secondKey, int thirdKey, int textId, int spriteId, int animation) {
        // Requests made while an event runs are dropped rather than queued.
        if (!running) {
            eventQueue.addElement(new int[]{firstKey, secondKey, thirdKey, textId, spriteId, animation});
        }
    }

    public static void start(QteEvent event) {
        // Does nothing while an event runs or a dialog is active, and pops one entry per call.
        if (!running && !MainGame.dialogActive && eventQueue != null) {
            if (eventQueue.size() > 0) {
                int[] data = (int[]) eventQueue.elementAt(0);
                eventQueue.removeElementAt(0);
                int firstKey = data[0];
                int secondKey = data[1];
                int thirdKey = data[2];
                int textId = data[3];
                int spriteId = data[4];
                int animation = data[5];
                if (!running) {
                    event.setStatusFlag(16, true);
                    Event.register(event);
                    event.keys[0] = firstKey;
                    event.keys[1] = secondKey;
                    event.keys[2] = thirdKey;
                    event.message = TextTable.getText(textId);
                    int centerX = MainGame.getScreenWidth() >> 1;
                    int centerY = MainGame.getScreenHeight() >> 1;
                    Sprite sprite = SpriteCache.loadSprite(spriteId);
                    if (sprite != null) {
                        // Starts at the screen centre; draw re-anchors it to the hero each frame.
                        // If the sprite fails to load, no effect is set up and only the banner
                        // shows.
                        event.effect = new Animator(sprite, centerX, centerY);
                        event.animIndex = animation;
                        if (event.effect != null && animation >= 0) {
                            event.effect.setAnimation(animation);
                        }
                    }
                    if (MainGame.hero != null) {
                        MainGame.hero.setStatusFlag(64, false);
                    }
                    running = true;
                    DirectionPad.setEnabled(true);
                }
            }
        }
    }

    // End the event: release resources, restore game state
    public final void finish() {
        // Only acts on an event that start opened, so a second call does nothing.
        if (hasStatus(16)) {
            setStatusFlag(16, false);
            Event.unregister(this);
            message = null;
            if (effect != null) {
                // Gives the sprite back to SpriteCache, matching the load in start.
                SpriteCache.releaseSprite(effect.getData());
                effect = null;
            }
            step = 0;
            MainGame.clearOverlay();
            if (MainGame.hero != null) {
                MainGame.hero.setStatusFlag(64, true);
            }
            running = false;
            finished = false;
            if (MainGame.commandSequence.isRunning() && MainGame.dialogActive) {
                DirectionPad.setEnabled(false);
            }
        }
    }

    // Handle input: progress the QTE input sequence
    @Override
    public final boolean handleEvent(Event event) {
        boolean result;
        switch (event.getType()) {
            case 2: {
                MainGame.needsRepaint = true;
                int[] params = event.getParams();
                if (params[0] == 1) {
                    int matched;
                    // A key matches when its bits overlap the current step's mask. With keys {4,
                    // 8, 0}: 4 moves to step 1; 8 moves to step 2, whose mask 0 is at most 1, so
                    // finished is set after two keys.
                    if ((params[1] & keys[step]) != 0) {
                        String s = "处理QTE!!!" + (step + 1);
                        // step stops at the last index, so further matches keep finished set
                        // without advancing.
                        if (step >= keys.length - 1) {
                            finished = true;
                            matched = 1;
                        } else {
                            ++step;
                            if (keys[step] <= 1) {
                                finished = true;
                            }
                            matched = 1;
                        }
                    } else {
                        matched = 0;
                    }
                    // False for a matching key, true otherwise; type-2 events whose params[0] is
                    // not 1 fall through to default and return true.
                    result = matched == 0;
                    break;
                }
            }
            default:
                result = true;
                break;
        }
        return result;
    }

    // Draw QTE: effect animation and flashing prompt banner
    @Override
    public final void draw() {
        if (hasStatus(16)) {
            if (effect != null) {
                effect.tick();
                if (MainGame.hero != null) {
                    effect.setAnchor(MainGame.hero.relX, MainGame.hero.relY);
                }
                effect.paint();
            }
            // The banner is white for 5 of every 40 frames and black otherwise; the text at y 65
            // sits in the middle of the 28-pixel strip from y 51.
            if (MainGame.frameCount % 40 <= 4) {
                MainGame.setColor(16777215);
            } else {
                MainGame.setColor(0);
            }
            MainGame.drawClippedRect(0, 51, MainGame.getScreenWidth(), 28);
            MainGame.textRenderer.setPageIndex(17);
            MainGame.textRenderer.drawString(Display2.graphics2, this.message, MainGame.getScreenWidth() >> 1, 65, 3);
            // Clears the repaint request that handleEvent raises on each key event.
            MainGame.needsRepaint = false;
        }
    }

    @Override
    public final void update() {
        if (!hasStatus(16)) {
            return;
        }
    }
}
