/*
 * Parcelable creator for Entry: it rebuilds one Entry from a parcel through the Entry(Parcel)
 * constructor and allocates Entry arrays of the requested size.
 */
package com.wiyun.game.model.entity;

import android.os.Parcel;
import android.os.Parcelable;

final class EntryCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        Entry entry = new Entry(parcel);
        return entry;
    }

    @Override
    public final Object[] newArray(int i) {
        return new Entry[i];
    }
}
