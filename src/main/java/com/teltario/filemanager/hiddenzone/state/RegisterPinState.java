/*
 * Holds the step of choosing a PIN. With firstPin null it asks for a new PIN, or reports a
 * mismatch when refused; once firstPin is set it asks for the same PIN again. Both fields survive
 * a parcel round trip.
 */
package com.teltario.filemanager.hiddenzone.state;

import android.os.Parcel;
import android.os.Parcelable;

import com.teltario.filemanager.R;

/** Choosing the PIN: entered once (firstPin null), then again to confirm it. */
public class RegisterPinState extends BaseState {
    private final String firstPin;

    public RegisterPinState() {
        this(null, false);
    }

    /** refused: the confirmation did not match the first entry. */
    public RegisterPinState(String firstPin, boolean refused) {
        super(refused);
        this.firstPin = firstPin;
    }

    public String getFirstPin() {
        return firstPin;
    }

    @Override
    public int getMessageResId() {
        // firstPin is checked first, so a state holding both a first PIN and refused still asks
        // for confirmation; (null, true) shows the mismatch text.
        return firstPin != null ? R.string.hidden_zone_confirm_pin
                : refused ? R.string.hidden_zone_pin_mismatch : R.string.hidden_zone_register_pin;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(firstPin);
    }

    public static final Parcelable.Creator<RegisterPinState> CREATOR = new Parcelable.Creator<RegisterPinState>() {
        public RegisterPinState createFromParcel(Parcel in) {
            // Reads refused first, in the order BaseState and then this class wrote them.
            boolean refused = in.readInt() == 1;
            return new RegisterPinState(in.readString(), refused);
        }

        public RegisterPinState[] newArray(int size) {
            return new RegisterPinState[size];
        }
    };
}
