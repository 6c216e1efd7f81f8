/*
 * Parcelable creator that rebuilds a FolderElement through its Parcel constructor and allocates
 * typed FolderElement arrays for unparceling.
 */
package com.teltario.filemanager.utility;

import android.os.Parcel;
import android.os.Parcelable;

final class FolderElementCreator implements
        Parcelable.Creator<FolderElement> {
    @Override
    public FolderElement createFromParcel(Parcel source) {
        return new FolderElement(source);
    }

    @Override
    public FolderElement[] newArray(int size) {
        return new FolderElement[size];
    }
}
