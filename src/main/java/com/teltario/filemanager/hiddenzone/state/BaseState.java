package com.teltario.filemanager.hiddenzone.state;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A step of the PIN screen: the message it shows (-1 none) and whether the last entry was
 * refused, which shakes the message. Kept across a restart of the screen.
 */
public abstract class BaseState implements Parcelable {
    protected final boolean refused;

    protected BaseState(boolean refused) {
        this.refused = refused;
    }

    public abstract int getMessageResId();

    public boolean shouldShake() {
        return refused;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(refused ? 1 : 0);
    }
}
