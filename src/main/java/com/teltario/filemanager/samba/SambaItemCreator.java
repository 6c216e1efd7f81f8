/*
 * Rebuilds a SambaItem from a Parcel by reading four strings in sequence, so they must be written
 * in that same order.
 */
package com.teltario.filemanager.samba;

import android.os.Parcel;
import android.os.Parcelable;

final class SambaItemCreator implements Parcelable.Creator<SambaItem>  {

    @Override
    public SambaItem createFromParcel(Parcel parcel) {
        return new SambaItem(parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString());
    }

    @Override
    public SambaItem[] newArray(int size) {
        return new SambaItem[size];
    }
}
