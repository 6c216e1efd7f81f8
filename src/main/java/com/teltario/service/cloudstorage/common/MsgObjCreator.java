package com.teltario.service.cloudstorage.common;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Creates {@code MsgObj} instances from a {@code Parcel}.
 */
final class MsgObjCreator implements Parcelable.Creator<MsgObj> {
    /**
     * The Parcel constructor must read fields in the order writeToParcel wrote them.
     */
    public MsgObj createFromParcel(Parcel in) {
        return new MsgObj(in);
    }

    public MsgObj[] newArray(int size) {
        return new MsgObj[size];
    }
}
