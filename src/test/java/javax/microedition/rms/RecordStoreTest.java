/*
 * Checks the RecordStore layer against J2ME record rules. Ids start at 1 and are not reused, and
 * records are read back as copies. Bad ids and closed or deleted stores throw
 * RecordStoreException, and data survives a reopen. A second test checks that RmsStorage keeps one
 * replaceable record per store name.
 */
package javax.microedition.rms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.dorverel.app.GameTestRunner;
import com.dorverel.app.ResourceLoader;
import com.dorverel.engine.RmsStorage;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(GameTestRunner.class)
public class RecordStoreTest {
    // Open stores are kept by name for the whole run, so each test uses names of its own.
    private final String name = "rules-" + System.nanoTime();

    @Before
    public void context() {
        ResourceLoader.setContext(RuntimeEnvironment.getApplication());
    }

    private interface Call {
        void run() throws Exception;
    }

    /**
     * Passes only when the call throws RecordStoreException. Returning normally fails the test,
     * and any other exception escapes to the runner.
     */
    private static void fails(Call call) throws Exception {
        try {
            call.run();
            fail("no RecordStoreException");
        } catch (RecordStoreException expected) {
        }
    }

    @Test
    public void recordsPersistAndFollowJ2me() throws Exception {
        fails(() -> RecordStore.openRecordStore(name, false));
        RecordStore store = RecordStore.openRecordStore(name, true);
        assertEquals(0, store.getNumRecords());
        // Offset 1 with length 3 stores {1, 2, 3}. Ids count up from 1 in add order, and the
        // zero-length add below still takes id 3.
        assertEquals(1, store.addRecord(new byte[] {9, 1, 2, 3}, 1, 3));
        assertEquals(2, store.addRecord(new byte[] {4}, 0, 1));
        assertEquals(3, store.addRecord(new byte[0], 0, 0));
        // Bytes 1..2 of {7, 8, 9} replace record 1, leaving {8, 9}.
        store.setRecord(1, new byte[] {7, 8, 9}, 1, 2);
        store.getRecord(1)[0] = 0; // a copy
        assertArrayEquals(new byte[] {8, 9}, store.getRecord(1));
        assertNull(store.getRecord(3)); // a record without data reads as null
        // Id 4 has not been added yet, so reading it throws.
        fails(() -> store.getRecord(4));
        // Id 0 is never handed out, since ids start at 1.
        fails(() -> store.setRecord(0, new byte[1], 0, 1));
        store.closeRecordStore();
        // A closed store rejects further calls on the same object.
        fails(store::getNumRecords);
        // Reopened, the records come back from the file.
        RecordStore again = RecordStore.openRecordStore(name, false);
        assertNotSame(store, again);
        assertEquals(3, again.getNumRecords());
        assertArrayEquals(new byte[] {8, 9}, again.getRecord(1));
        assertArrayEquals(new byte[] {4}, again.getRecord(2));
        assertEquals(4, again.addRecord(new byte[] {5}, 0, 1)); // ids are not reused
        RecordStore.deleteRecordStore(name);
        // Deleting the store also invalidates the handle still open on it, and a second delete of
        // the same name throws.
        fails(again::getNumRecords);
        fails(() -> RecordStore.openRecordStore(name, false));
        fails(() -> RecordStore.deleteRecordStore(name));
        assertEquals(0, RecordStore.openRecordStore(name, true).getNumRecords());
    }

    @Test
    public void rmsStorageKeepsOneRecordPerStore() throws Exception {
        assertNull(RmsStorage.readRecord(name));
        RmsStorage.writeRecord(name, new byte[] {1, 2, 3});
        assertArrayEquals(new byte[] {1, 2, 3}, RmsStorage.readRecord(name));
        RmsStorage.writeRecord(name, new byte[] {4});
        assertArrayEquals(new byte[] {4}, RmsStorage.readRecord(name));
        // The second write replaced the first rather than adding to it, so the store holds one
        // record.
        assertEquals(1, RecordStore.openRecordStore(name, false).getNumRecords());
        RmsStorage.deleteRecord(name);
        assertNull(RmsStorage.readRecord(name));
    }
}
