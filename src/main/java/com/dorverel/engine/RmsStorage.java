/*
 * Saves and loads one byte array per named RMS record store. Each call opens the store by name,
 * uses only record 1 and then closes it. Failures give null or leave the store unchanged.
 */
package com.dorverel.engine;

/**
 * Keeps one shared static store reference, so calls must not overlap. closeStore closes the store
 * and drops the reference.
 */
public final class RmsStorage {
	private static javax.microedition.rms.RecordStore store;

	static  {
		RmsStorage.store = null;
	}

	private static void closeStore() {
		if(RmsStorage.store != null) {
			try {
				RmsStorage.store.closeRecordStore();
			}
			catch(javax.microedition.rms.RecordStoreException error) {
			}
			RmsStorage.store = null;
		}
	}

	public static void writeRecord(String name, byte[] data) {
		int length = data.length;
		try {
			RmsStorage.openStore(name);
			// A new store has no records, so the first write adds one, which RMS numbers 1; later
			// writes overwrite record 1.
			if(RmsStorage.store.getNumRecords() > 0) {
				RmsStorage.store.setRecord(1, data, 0, length);
			}
			else {
				RmsStorage.store.addRecord(data, 0, length);
			}
		}
		catch(javax.microedition.rms.RecordStoreException error) {
			new StringBuffer("ERROR! Failed writing into RMS: ").append(error).toString();
		}

		// Runs after a failed write too, so a RecordStoreException still closes the store.
		RmsStorage.closeStore();
	}

	public static byte[] readRecord(String name) {
		return RmsStorage.fetchRecord(name);
	}

	public static void deleteRecord(String name) {
		try {
			// Failures, such as a missing store or one that is still open, are swallowed.
			javax.microedition.rms.RecordStore.deleteRecordStore(name);
		}
		catch(Exception error) {
			new StringBuffer("ERROR! Failed delete RMS: ").append(error).toString();
		}
	}

	private static void openStore(String name) throws javax.microedition.rms.RecordStoreException {
		new StringBuffer(" Open recordstore : ").append(name).toString();
		// Opening creates the store if it is absent, so reading an unknown name leaves an empty
		// store behind and returns null.
		RmsStorage.store = javax.microedition.rms.RecordStore.openRecordStore(name, true);
	}

	/**
	 * Any exception yields null, the same result as when store.getNumRecords() is not positive.
	 */
	private static byte[] fetchRecord(String name) {
		byte[] data;
		try {
			RmsStorage.openStore(name);
			data = RmsStorage.store.getNumRecords() > 0 ? RmsStorage.store.getRecord(1) : null;
		}
		catch(Exception error) {
			new StringBuffer("Failed reading from RMS: ").append(name).toString();
			data = null;
		}

		RmsStorage.closeStore();
		return data;
	}
}
