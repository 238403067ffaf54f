/*
 * Runs timed events off a static clock. register stamps each EventRecord with a new id and inserts
 * it into a queue ordered by due time, and advance moves the clock and dispatches the records now
 * due. A record either fires once and ends later, or repeats at an interval; it finishes with a
 * type-4 event carrying ints[0] = 2 and is then recycled. cancel removes a pending record by id.
 * register initialises the queue lazily, while cancel and advance do nothing before init.
 */
package com.dorverel.app;

import java.util.Vector;

public final class EventScheduler {
    private static boolean initialized;
    private static Vector queue;
    private static int counter;
    private static long time;

    public static int register(EventRecord eventRecord) {
        if (queue == null) {
            EventScheduler.init();
        }
        // Ids start at 1 and rise with each call, so 0 never matches a registered record in
        // cancel.
        eventRecord.intValues[0] = ++counter;
        EventScheduler.insertSorted(eventRecord);
        return eventRecord.intValues[0];
    }

    public static void init() {
        EventScheduler.queue = new Vector(25);
        initialized = true;
    }

    public static void cancel(int n2) {
        if (!initialized) {
            return;
        }
        int n3 = queue.size() - 1;
        while (n3 >= 0) {
            EventRecord eventRecord = (EventRecord)EventScheduler.queue.elementAt(n3);
            if (eventRecord.intValues[0] == n2) {
                EventScheduler.queue.removeElementAt(n3);
                EventRecord.recycle(eventRecord);
                return;
            }
            --n3;
        }
    }

    public static void setTime(long l2) {
        time = l2;
    }

    public static long getTime() {
        return time;
    }

    public static void advance(long l2) {
        if (!initialized) {
            return;
        }
        // Records re-inserted below are taken again while their new due time is still within l3,
        // so one large step can fire a repeating event several times.
        long l3 = time = time + l2;
        while (queue.size() > 0) {
            EventRecord eventRecord = (EventRecord)queue.elementAt(0);
            if (eventRecord == null) return;
            if (eventRecord.longValues[0] > l3) {
                return;
            }
            int[] intValues = eventRecord.intValues;
            long[] longValues = eventRecord.longValues;
            queue.removeElementAt(0);
            // intValues[1] is the dispatched event type and intValues[2] the target id; the first
            // dispatch and the repeat branch both need zGlobal to still return that target.
            Sprite target = zGlobal.getObject(intValues[2]);
            if (longValues[2] != 0 && target != null) {
                Event.dispatch(Event.obtain(intValues[1], eventRecord.ints, 0, intValues[2]));
            }
            if (longValues[1] > 0 && target != null) {
                // repeat while time is left, or forever when the remaining time is -1
                boolean repeat;
                // Example: interval 100 and remaining 250 fire at due, due+100 and due+200,
                // leaving 150 and then 50; 50 is not above 100, so the end event follows on the
                // third pass.
                if (longValues[2] > longValues[1]) {
                    longValues[2] -= longValues[1];
                    repeat = true;
                } else {
                    repeat = longValues[2] == -1;
                }
                if (repeat) {
                    longValues[0] = longValues[0] + longValues[1];
                    EventScheduler.insertSorted(eventRecord);
                    continue;
                }
                eventRecord.ints[0] = 2;
                Event.dispatch(Event.obtain(4, eventRecord.ints, 0, intValues[2]));
                EventRecord.recycle(eventRecord);
                continue;
            }
            // A one-shot record fires above, then returns once after longValues[2] more time with
            // that value cleared, which skips the dispatch and reaches the end event.
            if (longValues[2] > 0) {
                longValues[0] = longValues[0] + longValues[2];
                longValues[2] = 0;
                EventScheduler.insertSorted(eventRecord);
                continue;
            }
            eventRecord.ints[0] = 2;
            Event.dispatch(Event.obtain(4, eventRecord.ints, 0, intValues[2]));
            EventRecord.recycle(eventRecord);
        }
    }

    /**
     * Binary insertion that keeps due times ascending; a record goes after those due at the same
     * time. A record not earlier than the last is appended, and one earlier than the first goes
     * to the front.
     */
    private static void insertSorted(EventRecord eventRecord) {
        int n2 = queue.size();
        int n3 = n2 - 1;
        int n4 = n3 >> 1;
        int n5;
        if (n2 > 0) {
            long[] lArray = ((EventRecord)queue.elementAt(0)).longValues;
            long[] lArray2 = ((EventRecord)queue.elementAt(n3)).longValues;
            long[] lArray3 = ((EventRecord)queue.elementAt(n4)).longValues;
            long l2 = lArray[0];
            long l3 = lArray2[0];
            long l4 = lArray3[0];
            long l5 = eventRecord.longValues[0];
            if (l5 >= l3) {
                n4 = n3 + 1;
                n5 = 0;
            } else if (l5 >= l2) {
                int lo = 0; // queue[lo] <= l5 < queue[n3]
                while (n3 - lo > 1) {
                    // Parses as (lo + n3) >> 1, because + binds tighter than >>; the search ends
                    // with lo on the last entry due at or before l5.
                    n4 = lo + n3 >> 1;
                    if (((EventRecord)queue.elementAt(n4)).longValues[0] <= l5) lo = n4; else n3 = n4;
                }
                n4 = lo;
                n5 = 1;
            } else {
                n5 = 0;
                n4 = 0;
            }
        } else {
            n5 = 0;
            n4 = 0;
        }
        // Example: with due times 10, 20, 20, 30, a new 20 ends the search at lo = 2, so the
        // record is inserted at index 3.
        if (n5 != 0) {
            EventScheduler.queue.insertElementAt(eventRecord, n4 + 1);
        } else {
            EventScheduler.queue.insertElementAt(eventRecord, n4);
        }
    }
}
