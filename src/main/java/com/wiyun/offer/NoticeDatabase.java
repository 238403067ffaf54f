/*
 * Reads per-app notice flags from an SQLite file kept on external storage. openDatabase works out
 * the file path once and keeps it, creates the parent folder, and opens or creates the database.
 * It builds table na through OfferDbSchema when the file is new or its stored version is zero or
 * less. isRead and isNotified each open their own connection, read one integer column for the
 * given app id, and close both the cursor and the database in finally.
 */
package com.wiyun.offer;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import java.io.File;

public final class NoticeDatabase {

    private static File dbFile;

    /**
     * Synchronized because dbFile is a shared static. Returns null when no path can be found, the
     * folder cannot be made, opening fails or any step throws.
     */
    static synchronized SQLiteDatabase openDatabase() {
        SQLiteDatabase db = null;
        try {
            // The path is only built while external storage is available, and once set it is
            // reused on later calls.
            if (dbFile == null && BitmapDecoder.hasExternalStorage())
                dbFile = new File(Environment.getExternalStorageDirectory()
                        .getPath(), ".wiyun/winotice/winotice.db");

            if (dbFile == null) {
                return null;
            }

            boolean initDb = false;
            if (!dbFile.getParentFile().exists()) {
                if (!dbFile.getParentFile().mkdirs()) {
                    return null;
                }
            }

            // Checked before openOrCreateDatabase, which would create the file and hide that it
            // was new.
            if (!dbFile.exists()) {
                initDb = true;
            }

            db = SQLiteDatabase
                    .openOrCreateDatabase(dbFile, null);
            if (db == null) {
                return null;
            }

            db.setLockingEnabled(true);

            if (initDb) {
                db.setVersion(1);
                OfferDbSchema.createTable(db);
            } else {
                // A stored version of 0 or below means version 1 was never recorded, so table na
                // is dropped and built again.
                boolean reCreateTable = db.getVersion() <= 0;

                if (reCreateTable) {
                    db.execSQL("DROP TABLE IF EXISTS na");
                    OfferDbSchema.createTable(db);
                    db.setVersion(1);
                }
            }
        } catch (Exception e) {
            // A failure closes any half-opened database, so the caller gets null instead of a
            // connection in an unknown state.
            if (db != null) {
                try {
                    db.close();
                } catch (Exception e2) {
                    // ignore
                }
                db = null;
            }
        }
        return db;
    }

	/**
	 * True only when the row for appId holds 1 in column i; no row, a null database or any
	 * exception gives false.
	 */
	static boolean isRead(String appId) {
		boolean result = false;
		
		Cursor c = null;
		SQLiteDatabase db = NoticeDatabase.openDatabase();
		if (db == null)
			return false;

		try {
			StringBuilder cond = new StringBuilder();
			cond.append("ap").append("=?");

			c = db.query("na", new String[] { "i" }, cond.toString(),
					new String[] { appId }, null, null, null);

			if (!c.moveToFirst()) {
				return false;
			} else {
				result = c.getInt(0) == 1;
			}
		} catch (Exception e) {
		} finally {
			if (c != null)
				try {
					c.close();
				} catch (Exception e) {
					// ignore
				}
			if (db != null)
				try {
					db.close();
				} catch (Exception e) {
					// ignore
				}
		}
		
		return result;
	}

	/**
	 * Same lookup as isRead but on column n: a row with n = 1 gives true, and n = 0 or 2 gives
	 * false.
	 */
	static boolean isNotified(String appId) {
        boolean result = false;
        
        Cursor c = null;
        SQLiteDatabase db = NoticeDatabase.openDatabase();
        if (db == null)
            return false;

        try {
            StringBuilder cond = new StringBuilder();
            cond.append("ap").append("=?");

            c = db.query("na", new String[] { "n" }, cond.toString(),
                    new String[] { appId }, null, null, null);

            if (!c.moveToFirst()) {
                return false;
            } else {
                result = c.getInt(0) == 1;
            }
        } catch (Exception e) {
        } finally {
            if (c != null)
                try {
                    c.close();
                } catch (Exception e) {
                    // ignore
                }
            if (db != null)
                try {
                    db.close();
                } catch (Exception e) {
                    // ignore
                }
        }
        
        return result;
    }

}
