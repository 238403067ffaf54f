/*
 * Creates table na with ap as a TEXT primary key and two INTEGER columns that default to 0. The
 * columns array lists the same three names.
 */
package com.wiyun.offer;

import android.database.sqlite.SQLiteDatabase;

public final class OfferDbSchema implements OfferDbColumns {
    private static String[] columns = {"ap","i","n"};

    public static final void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE na (ap TEXT PRIMARY KEY,i INTEGER DEFAULT 0,n INTEGER DEFAULT 0)");
    }
}
