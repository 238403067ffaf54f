/*
 * Tests the static event bus and the scheduler using Noter sprites, which log each event they
 * receive into a shared list. Before each test, the bus's three static fields are saved, the
 * listener table and queue are emptied, and the scheduler is reset to time zero. After each test,
 * the saved fields are put back and any registered objects are removed. One test checks that
 * scheduled records fire in due order and that a cancelled one never fires. The other checks
 * routing: to a destination, to the newest listener of a type, or else to the default dispatcher.
 */
package com.dorverel.app;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(GameTestRunner.class)
public class EventSchedulerTest {
    /**
     * Entries are name, type and params joined, e.g. "t4[0, 10]" or "b2[7]".
     */
    private final List<String> seen = new ArrayList<>();

    /** A game object that notes each event handed to it and answers as told. */
    final class Noter extends Sprite {
        final String name;
        final boolean consumes;

        Noter(String name, boolean consumes, byte... types) {
            this.name = name;
            this.consumes = consumes;
            setData(types);
        }

        @Override
        public boolean handleEvent(Event e) {
            seen.add(name + e.getType() + Arrays.toString(e.getParams()));
            return consumes;
        }
    }

    /**
     * Object ids to remove after the test, so later tests find none of them.
     */
    private final List<Integer> ids = new ArrayList<>();
    private final Object[] saved = new Object[3];
    /**
     * Names of Event's static fields; index order is shared by freshBus and restoreBus.
     */
    private static final String[] BUS = {"listeners", "queue", "dispatcher"};

    private static Field bus(int i) throws Exception {
        Field f = Event.class.getDeclaredField(BUS[i]);
        f.setAccessible(true);
        return f;
    }

    @Before
    public void freshBus() throws Exception {
        // The bus is static: a game run in this JVM may have left listeners on it, and a later
        // one must not find this test's listeners.
        for (int i = 0; i < 3; i++) {
            saved[i] = bus(i).get(null);
        }
        // The dispatcher is not replaced here, but restoreBus puts back the saved one, which
        // undoes setDispatcher in the second test.
        bus(0).set(null, new Vector[8]);
        bus(1).set(null, new Vector());
        EventScheduler.init();
        EventScheduler.setTime(0);
    }

    @After
    public void restoreBus() throws Exception {
        for (int i = 0; i < 3; i++) {
            bus(i).set(null, saved[i]);
        }
        for (int id : ids) {
            zGlobal.removeObject(id);
        }
    }

    @Test
    public void scheduledEventsFireInDueOrder() {
        int id = zGlobal.registerObject(new Noter("t", true));
        ids.add(id);
        // Sixteen dues, out of order; 45 is cancelled, so fifteen can fire.
        long[] dues = {10, 20, 30, 40, 50, 60, 70, 80, 90, 15, 55, 5, 95, 31, 89, 45};
        for (long due : dues) {
            // One-shot records: they fire once with params {0, due}, then finish with params[0] 2.
            int record = EventScheduler.register(EventRecord.obtain(due, 0, -1, new int[] {0, (int) due}, id));
            if (due == 45) {
                EventScheduler.cancel(record);
            }
        }
        // At time 25, only dues up to 25 fire, sorted: 5, 10, 15, 20.
        EventScheduler.advance(25);
        assertEquals(Arrays.asList(5, 10, 15, 20), fired());
        EventScheduler.advance(100);
        assertEquals(Arrays.asList(30, 31, 40, 50, 55, 60, 70, 80, 89, 90, 95), fired());
    }

    /**
     * Parses "t4[0, 15]" into 15; any other entry must be the finish "t4[2, N]" of the due just
     * fired, so each record must finish right after it fires.
     */
    private List<Integer> fired() {
        List<Integer> dues = new ArrayList<>();
        for (String s : seen) {
            if (s.startsWith("t4[0, ")) {
                dues.add(Integer.valueOf(s.substring(6, s.length() - 1)));
            } else {
                assertEquals("t4[2, " + dues.get(dues.size() - 1) + "]", s);
            }
        }
        seen.clear();
        return dues;
    }

    @Test
    public void eventsReachTheirDestinationOrTheNewestListenerOfTheirType() {
        Noter fallback = new Noter("d", false);
        Event.setDispatcher(fallback);
        Noter older = new Noter("a", true, (byte) 2);
        Noter newer = new Noter("b", true, (byte) 2, (byte) 3);
        Event.register(older);
        Event.register(newer);
        ids.add(older.getPriority());
        ids.add(newer.getPriority());
        // No destination: the newest listener of the type that takes it; nobody -> the default.
        Event.post(Event.obtain(2, new int[] {7}, -1, -1));
        Event.post(Event.obtain(3, new int[] {8}, -1, -1));
        Event.post(Event.obtain(1, new int[] {9}, -1, -1));
        Event.flushQueue();
        assertEquals(Arrays.asList("b2[7]", "b3[8]", "d1[9]"), seen);
        seen.clear();
        Event.unregister(newer);
        Event.post(Event.obtain(2, new int[] {6}, -1, -1));
        Event.flushQueue();
        // A registered destination gets the event whatever its type.
        Event.dispatch(Event.obtain(3, new int[] {5}, 0, older.getPriority()));
        Event.dispatch(Event.obtain(3, new int[] {4}, 0, -1));
        assertEquals(Arrays.asList("a2[6]", "a3[5]", "d3[4]"), seen);
    }
}
