/*
 * Delivers each posted event to the registered listeners on the posting thread. post copies the
 * list under the lock and calls listeners outside it, so a listener may add or remove listeners
 * during delivery; a listener removed then still gets the current event.
 */
package com.wiyun.offer.event;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands each posted WYEvent to every listener added.
 */
public final class EventBus {

    private static final EventBus instance = new EventBus();

    private final List<WYEventListener> listeners = new ArrayList<WYEventListener>();

    private EventBus() {
    }

    public static EventBus getInstance() {
        return instance;
    }

    public synchronized void addListener(WYEventListener listener) {
        // Adding the same listener twice keeps one entry, so it is told once per event.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void removeListener(WYEventListener listener) {
        listeners.remove(listener);
    }

    public void post(WYEvent event) {
        List<WYEventListener> copy;
        synchronized (this) {
            copy = new ArrayList<WYEventListener>(listeners);
        }
        for (WYEventListener listener : copy) {
            listener.onWYEvent(event);
        }
    }
}
