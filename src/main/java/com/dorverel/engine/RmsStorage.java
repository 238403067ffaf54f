package com.dorverel.engine;

/**
 * Keeps one shared static store reference, so calls must not overlap. closeStore only drops the
 * reference.
 */
public final class RmsStorage {
	private static javax.microedition.b.d store;

	static  {
		RmsStorage.store = null;
	}

	private static void closeStore() {
		if(RmsStorage.store != null) {
			RmsStorage.store = null;
		}
	}

	/**
	 * A null data array throws before the try. Store errors are caught and their message is built
	 * but never printed, so a failed write returns normally.
	 */
	public static void writeRecord(String name, byte[] data) {
		int length = data.length;
		try {
			RmsStorage.openStore(name);
			if(RmsStorage.store.a() > 0) {
				RmsStorage.store.b(data, length);
			}
			else {
				RmsStorage.store.a(data, length);
			}
		}
		catch(javax.microedition.b.b error) {
			new StringBuffer("ERROR! Failed writing into RMS: ").append(error).toString();
		}

		RmsStorage.closeStore();
	}

	public static byte[] readRecord(String name) {
		return RmsStorage.fetchRecord(name);
	}

	/**
	 * All exceptions are swallowed, so any failure is silent.
	 */
	public static void deleteRecord(String name) {
		try {
			javax.microedition.b.d.a(name);
		}
		catch(Exception error) {
			new StringBuffer("ERROR! Failed delete RMS: ").append(error).toString();
		}
	}

	private static void openStore(String name) {
		new StringBuffer(" Open recordstore : ").append(name).toString();
		RmsStorage.store = javax.microedition.b.d.a(name, true);
	}

	/**
	 * Any exception yields null, the same result as when store.a() is not positive.
	 */
	private static byte[] fetchRecord(String name) {
		byte[] data;
		try {
			RmsStorage.openStore(name);
			data = RmsStorage.store.a() > 0 ? RmsStorage.store.b() : null;
		}
		catch(Exception error) {
			new StringBuffer("Failed reading from RMS: ").append(name).toString();
			data = null;
		}

		RmsStorage.closeStore();
		return data;
	}
}
