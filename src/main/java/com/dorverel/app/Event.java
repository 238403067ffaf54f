/*
 * Pools Event objects and routes them to listeners, either at once or through a first-in first-out
 * queue. obtain pops an event from a 20-slot stack or allocates one, and dispatch and flushQueue
 * deliver it and push it back through recycle. Listeners register under each event type listed in
 * their getData bytes. Type 5 keeps listener objects that tickAll updates as Sprites; other types
 * keep priority ids that flushQueue looks up with zGlobal.getObject. setDispatcher must be called
 * before any event falls back to the default listener.
 */
package com.dorverel.app;

import java.util.Vector;

public final class Event {
    private static DialogListener dispatcher;
    private static Vector queue = new Vector(30, 5);
    /**
     * Stack of free events, with poolCount as its height; recycle stops storing once it holds 20.
     */
    private static Event[] pool = new Event[20];
    private static int poolCount = 0;
    /**
     * Indexed directly by event type, so types must lie in 0..7.
     */
    private static Vector[] listeners = new Vector[8];
    private int type;
    private int[] params;
    private String[] strings;
    private int target;
    private int destination;
    private boolean pooled;

    private Event() {
    }

    /**
     * params is stored by reference, not copied, and strings is cleared.
     */
    public static final Event obtain(int eventType, int[] params, int target, int destination) {
        // Take an event from the pool or create a new one.
        Event e = null;
        if (poolCount > 0) {
            int topIndex = poolCount - 1;
            e = pool[topIndex];
            pool[topIndex] = null;
            poolCount--;
        } else {
            e = new Event();
        }
        if (e == null) {
            e = null;
        } else {
            e.type = eventType;
            e.params = params;
            e.strings = null;
            e.target = target;
            e.destination = destination;
            e.pooled = true;
        }
        return e;
    }

    public static final void setDispatcher(DialogListener listener) {
        // Set the default listener.
        dispatcher = listener;
    }

    public static final void dispatch(Event event) {
        // Hand the event to its destination (or the default listener), then recycle it.
        DialogListener listener;
        if (event != null) {
            // The result of handleEvent is ignored, and the event is recycled right after, so a
            // handler must not keep the Event it was given.
            listener = zGlobal.getObject(event.destination);
            if (listener == null) {
                listener = dispatcher;
            }
            listener.handleEvent(event);
            recycle(event);
        }
    }

    /**
     * Listeners with priority <= 0 are also entered in zGlobal's object registry. Registering twice adds
     * a second entry to each type list.
     */
    public static final void register(DialogListener listener) {
        // Cache the listener for each event type listed in its getData().
        if (listener.getPriority() <= 0) {
            zGlobal.registerObject(listener);
        }
        // The priority serves both as the registry id and as the value stored in non-5 type lists,
        // which is how flushQueue finds the listener again.
        byte[] eventTypes = listener.getData();
        if (eventTypes != null) {
            for (int i = eventTypes.length - 1; i >= 0; i--) {
                Vector typeList = listeners[eventTypes[i]];
                if (typeList == null) {
                    // Event type 5 gets a larger vector (60).
                    if (eventTypes[i] == 5) {
                        typeList = listeners[eventTypes[i]] = new Vector(60, 2);
                    } else {
                        typeList = listeners[eventTypes[i]] = new Vector(30, 2);
                    }
                }
                // Event type 5 stores the listener itself;
                // all other types store its getPriority() value, resolved through zGlobal.getObject.
                if (eventTypes[i] == 5) {
                    typeList.addElement(listener);
                } else {
                    typeList.addElement(new Integer(listener.getPriority()));
                }
            }
        }
    }

    public static final void post(Event event) {
        // Queue the event if its destination is not registered, else pass it on.
        if (event != null) {
            if (zGlobal.getObject(event.destination) == null) {
                // Events for unregistered destinations wait for flushQueue, which resolves them by
                // type; the rest go to the default listener's onAttach.
                queue.addElement(event);
            } else {
                dispatcher.onAttach(event);
            }
        }
    }

    public static final void initPool() {
        for (int i = (poolCount = pool.length) - 1; i >= 0; i--) {
            pool[i] = new Event();
        }
    }

    public static final void unregister(DialogListener miniGame) {
        // Remove the listener from the cache for each event type listed in its getData().
        byte[] eventTypes = miniGame.getData();
        if (eventTypes != null) {
            for (int i = eventTypes.length - 1; i >= 0; i--) {
                Vector eventQueue = listeners[eventTypes[i]];
                if (eventQueue != null) {
                    if (eventTypes[i] == 5) {
                        eventQueue.removeElement(miniGame);
                    } else {
                        // Integer equality is by value, so this removes the first entry with the
                        // same priority, whichever listener added it.
                        eventQueue.removeElement(new Integer(miniGame.getPriority()));
                    }
                }
            }
        }
    }

    private static void recycle(Event layout) {
        layout.pooled = false;
        // When the pool is full the event is not stored and is left to the garbage collector; type
        // is not reset because obtain overwrites it.
        if (poolCount < 20 && poolCount >= 0) {
            layout.params = null;
            layout.strings = null;
            layout.destination = 0;
            layout.target = 0;
            pool[poolCount] = layout;
            poolCount++;
        }
    }

    public static void tickAll() {
        Vector eventQueue = listeners[5];
        // Expects listeners[5] to exist, meaning at least one type-5 registration. Walking
        // backwards keeps the remaining indices valid if an update removes its own entry.
        for (int i = eventQueue.size() - 1; i >= 0; i--) {
            Sprite d = (Sprite)eventQueue.elementAt(i);
            if (d != null) {
                d.update();
            }
        }
    }

    public static void flushQueue() {
        // Events leave from the head, so they are handled in posting order. Events posted during
        // handling join the tail and are processed in the same call.
        while (queue.size() > 0) {
            Event headEvent = (Event)queue.elementAt(0);
            queue.removeElementAt(0);
            DialogListener listener = zGlobal.getObject(headEvent.destination);
            if (listener == null) {
                Vector eventListeners = listeners[headEvent.type];
                boolean hasminiGame = false;
                if (eventListeners != null) {
                    // Entries are tried from last registered to first, stopping at the first
                    // handleEvent that returns true. Ids that no longer resolve are removed along
                    // the way, and if none handles the event, the default listener gets it.
                    for (int i = eventListeners.size() - 1; i >= 0; i--) {
                        Integer miniGameId = (Integer)eventListeners.elementAt(i);
                        DialogListener miniGame = zGlobal.getObject(miniGameId.intValue());
                        if (miniGame == null) {
                            eventListeners.removeElementAt(i);
                        } else if (miniGame != null && (hasminiGame = miniGame.handleEvent(headEvent)) == true) {
                            break;
                        }
                    }
                }
                if (hasminiGame == false) {
                    dispatcher.handleEvent(headEvent);
                }
            } else {
                listener.handleEvent(headEvent);
            }
            recycle(headEvent);
        }
    }

    public final int getType() {
        return this.type;
    }

    public final int[] getParams() {
        return this.params;
    }
}
