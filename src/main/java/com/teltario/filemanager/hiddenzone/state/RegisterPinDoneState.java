/*
 * Marks the PIN screen's final step after a new PIN is registered: no message and no shake. Its
 * parcel holds only BaseState's refused flag.
 */
package com.teltario.filemanager.hiddenzone.state;

import android.os.Parcel;
import android.os.Parcelable;

/** The PIN screen's last step: the hidden zone may open. */
public class RegisterPinDoneState extends BaseState {
    public RegisterPinDoneState() {
        super(false);
    }

    @Override
    public int getMessageResId() {
        return -1;
    }

    public static final Parcelable.Creator<RegisterPinDoneState> CREATOR = new Parcelable.Creator<RegisterPinDoneState>() {
        public RegisterPinDoneState createFromParcel(Parcel in) {
            // Reads and drops the flag BaseState wrote, so a restored state is always unrefused.
            in.readInt();
            return new RegisterPinDoneState();
        }

        public RegisterPinDoneState[] newArray(int size) {
            return new RegisterPinDoneState[size];
        }
    };
}
