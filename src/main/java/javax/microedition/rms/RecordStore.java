/*
 * Keeps each store's records in memory as two parallel vectors and rewrites the whole file after
 * every add or set. openRecordStore registers a store in a shared table and counts opens, and
 * closeRecordStore counts down and unregisters the store at zero. Every instance method needs a
 * positive open count. A store is loaded from its file on first open, or written out empty when
 * creation is allowed.
 */
package javax.microedition.rms;

import com.dorverel.app.ResourceLoader;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A named store of byte records, kept as one file per store under the app's private files
 * directory ("rms/" + hex of the name), so the records outlive the Activity. Record ids start at
 * 1 and are never reused. Opening a store that is already open hands back the same instance.
 */
public final class RecordStore {
    /**
     * Name to open instance; guarded by the class lock that the static methods hold and
     * closeRecordStore takes.
     */
    private static final Hashtable openStores = new Hashtable();

    private final String name;
    private final File file;
    /**
     * Parallel to records: the id at an index names the bytes at the same index, both in insertion
     * order.
     */
    private final Vector ids = new Vector();
    private final Vector records = new Vector();
    /**
     * Saved in the file, so ids handed out before a reload are not handed out again after it.
     */
    private int nextId = 1;
    /**
     * Opens not yet closed; 0 means closed, or dropped by deleteRecordStore.
     */
    private int openCount = 0;

    private RecordStore(String name, File file) {
        this.name = name;
        this.file = file;
    }

    private static File storeFile(String name) throws RecordStoreException {
        if (ResourceLoader.getContext() == null) {
            throw new RecordStoreException("no context for record store " + name);
        }
        StringBuffer hex = new StringBuffer();
        byte[] bytes;
        try {
            bytes = name.getBytes("UTF-8");
        } catch (IOException e) {
            throw new RecordStoreException(e.toString());
        }
        for (int i = 0; i < bytes.length; i++) {
            // OR with 256 forces three hex digits and substring(1) keeps the last two: byte 0x0A
            // gives "10a", then "0a"; the name "A" gives "41".
            hex.append(Integer.toHexString((bytes[i] & 255) | 256).substring(1));
        }
        return new File(new File(ResourceLoader.getContext().getFilesDir(), "rms"), hex.toString());
    }

    public static synchronized RecordStore openRecordStore(String name, boolean createIfNecessary) throws RecordStoreException {
        RecordStore store = (RecordStore) openStores.get(name);
        if (store == null) {
            File file = storeFile(name);
            store = new RecordStore(name, file);
            // An existing file wins over createIfNecessary; a missing file with createIfNecessary
            // false throws before the store is registered.
            if (file.exists()) {
                store.load();
            } else if (createIfNecessary) {
                // Writes the empty store (next id 1, no records) so the file exists from the first
                // open.
                store.save();
            } else {
                throw new RecordStoreException("record store not found: " + name);
            }
            openStores.put(name, store);
        }
        // Every open, also of an already open store, needs its own closeRecordStore.
        store.openCount++;
        return store;
    }

    public static synchronized void deleteRecordStore(String name) throws RecordStoreException {
        // An open instance is dropped (and later calls on it fail) instead of blocking the delete.
        RecordStore store = (RecordStore) openStores.remove(name);
        if (store != null) {
            store.openCount = 0;
        }
        File file = storeFile(name);
        if (!file.exists()) {
            throw new RecordStoreException("record store not found: " + name);
        }
        if (!file.delete()) {
            throw new RecordStoreException("cannot delete record store: " + name);
        }
    }

    public synchronized void closeRecordStore() throws RecordStoreException {
        checkOpen();
        openCount--;
        if (openCount == 0) {
            // Takes the class lock because the shared table is guarded by it, as in the static
            // methods.
            synchronized (RecordStore.class) {
                openStores.remove(name);
            }
        }
    }

    public synchronized int getNumRecords() throws RecordStoreException {
        checkOpen();
        return records.size();
    }

    public synchronized byte[] getRecord(int recordId) throws RecordStoreException {
        checkOpen();
        byte[] data = (byte[]) records.elementAt(indexOf(recordId));
        if (data.length == 0) {
            return null; // as J2ME: a record with no data reads as null
        }
        // Hands out a copy so the caller cannot change the stored bytes except through setRecord.
        byte[] copy = new byte[data.length];
        System.arraycopy(data, 0, copy, 0, data.length);
        return copy;
    }

    public synchronized int addRecord(byte[] data, int offset, int numBytes) throws RecordStoreException {
        checkOpen();
        // Copies the slice so later changes to the caller's array leave the store alone; an offset
        // or length outside data makes arraycopy throw before anything changes. numBytes 0 stores
        // an empty record, which getRecord returns as null.
        byte[] copy = new byte[numBytes];
        System.arraycopy(data, offset, copy, 0, numBytes);
        int id = nextId;
        ids.addElement(new Integer(id));
        records.addElement(copy);
        nextId++;
        // Each add rewrites the whole file, so its cost grows with the size of the store.
        save();
        return id;
    }

    public synchronized void setRecord(int recordId, byte[] data, int offset, int numBytes) throws RecordStoreException {
        checkOpen();
        // Looked up first so an unknown id throws before any copy or write.
        int index = indexOf(recordId);
        byte[] copy = new byte[numBytes];
        System.arraycopy(data, offset, copy, 0, numBytes);
        records.setElementAt(copy, index);
        save();
    }

    private void checkOpen() throws RecordStoreException {
        if (openCount <= 0) {
            throw new RecordStoreException("record store not open: " + name);
        }
    }

    private int indexOf(int recordId) throws RecordStoreException {
        // Linear search; Integer.equals compares values, so a fresh Integer finds the stored one.
        int index = ids.indexOf(new Integer(recordId));
        if (index < 0) {
            throw new RecordStoreException("invalid record id " + recordId + " in " + name);
        }
        return index;
    }

    // File layout: next id, record count, then per record its id, length and bytes.
    private void load() throws RecordStoreException {
        DataInputStream in = null;
        try {
            in = new DataInputStream(new FileInputStream(file));
            nextId = in.readInt();
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                int id = in.readInt();
                // The array is sized by the length stored in the file; readFully throws
                // EOFException on a short file, which is rethrown as RecordStoreException.
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                ids.addElement(new Integer(id));
                records.addElement(data);
            }
        } catch (IOException e) {
            throw new RecordStoreException("cannot read record store " + name + ": " + e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    // Writes a temporary file and renames it over the store, so a failed write keeps the old one.
    private void save() throws RecordStoreException {
        File dir = file.getParentFile();
        // Creates the rms directory on the first save.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new RecordStoreException("cannot create " + dir);
        }
        File temp = new File(dir, file.getName() + ".tmp");
        DataOutputStream out = null;
        try {
            out = new DataOutputStream(new FileOutputStream(temp));
            out.writeInt(nextId);
            out.writeInt(records.size());
            for (int i = 0; i < records.size(); i++) {
                byte[] data = (byte[]) records.elementAt(i);
                out.writeInt(((Integer) ids.elementAt(i)).intValue());
                out.writeInt(data.length);
                out.write(data);
            }
            // Closed before the rename so all bytes are written; null tells the finally block it
            // is already closed.
            out.close();
            out = null;
            // If the rename fails, the temporary file stays behind and the next save truncates and
            // rewrites it.
            if (!temp.renameTo(file)) {
                throw new RecordStoreException("cannot write record store " + name);
            }
        } catch (IOException e) {
            throw new RecordStoreException("cannot write record store " + name + ": " + e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
