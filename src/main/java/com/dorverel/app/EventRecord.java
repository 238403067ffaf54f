/*
 * Keeps a pool of up to 20 reusable records, each holding three longs, a three-slot int array and
 * a caller-supplied int array. fillPool fills the pool before first use. obtain takes the top
 * record, or allocates one when the pool is empty. recycle gives the record fresh arrays and
 * returns it only while fewer than 20 are held.
 */
package com.dorverel.app;

public final class EventRecord {

    private static EventRecord[] pool =
            new EventRecord[20];
    private static int poolSize = 0;
    int ints[];
    int intValues[] = new int[3];
    long longValues[] = new long[3];

    private EventRecord() {
    }

    /**
     * Fills from the last slot down and marks the pool full, replacing any records already there.
     */
    public static final void fillPool() {
        int i = pool.length - 1;
        do {
            if (i < 0) {
                break;
            }
            pool[i] = new EventRecord();
            i--;
        } while (true);
        poolSize = pool.length;
    }

    /*============================================================
     *  Factory  method:  obtain an instance  (reuse if available)
     *============================================================*/
    public static final EventRecord obtain(long first, long second, long third, int data[],
            int intValue) {
        EventRecord action;
        if (poolSize > 0) {
            poolSize--;
            action = pool[poolSize];
            pool[poolSize] = null;
        } else {
            action = new EventRecord();
        }
        // Slot 0 is not written here; slot 1 is always set to 4.
        int intSlots[] = action.intValues;
        long longSlots[] = action.longValues;
        intSlots[1] = 4;
        intSlots[2] = intValue;
        longSlots[1] = second;
        longSlots[0] = first;
        longSlots[2] = third;
        // The caller's array is stored by reference.
        action.ints = data;
        return action;
    }

    /*============================================================
     *  Recycle  an instance back to the pool
     *============================================================*/
    public static final void recycle(EventRecord action) {
        // A full pool drops the record. Fresh arrays keep old references held by earlier callers
        // from changing on reuse.
        if (poolSize < 20) {
            action.intValues = new int[3];
            action.longValues = new long[3];
            action.ints = null;
            pool[poolSize] = action;
            poolSize++;
        }
    }
}
