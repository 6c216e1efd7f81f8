/*
 * Marks the PIN screen's final step after the right PIN is entered: no message and no shake.
 */
package com.teltario.filemanager.hiddenzone.state;

import android.os.Parcel;
import android.os.Parcelable;

/** The PIN screen's last step: the hidden zone may open. */
public class UnlockDoneState extends BaseState {
    public UnlockDoneState() {
        super(false);
    }

    @Override
    public int getMessageResId() {
        return -1;
    }

    public static final Parcelable.Creator<UnlockDoneState> CREATOR = new Parcelable.Creator<UnlockDoneState>() {
        public UnlockDoneState createFromParcel(Parcel in) {
            // Drops the flag BaseState wrote; a restored state is always unrefused.
            in.readInt();
            return new UnlockDoneState();
        }

        public UnlockDoneState[] newArray(int size) {
            return new UnlockDoneState[size];
        }
    };
}
