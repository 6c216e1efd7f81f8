/*
 * Holds the step of asking for the registered PIN. Its only field, refused, survives a parcel
 * round trip.
 */
package com.teltario.filemanager.hiddenzone.state;

import android.os.Parcel;
import android.os.Parcelable;

/** Entering the registered PIN; refused after a wrong one. */
public class UnlockState extends BaseState {
    public UnlockState() {
        this(false);
    }

    public UnlockState(boolean refused) {
        super(refused);
    }

    @Override
    public int getMessageResId() {
        // No message in either case; a wrong PIN shows only through shouldShake.
        return -1;
    }

    public static final Parcelable.Creator<UnlockState> CREATOR = new Parcelable.Creator<UnlockState>() {
        public UnlockState createFromParcel(Parcel in) {
            return new UnlockState(in.readInt() == 1);
        }

        public UnlockState[] newArray(int size) {
            return new UnlockState[size];
        }
    };
}
