package com.teltario.filemanager.hiddenzone.activity;

import com.teltario.filemanager.hiddenzone.state.BaseState;
import com.teltario.filemanager.hiddenzone.state.RegisterPinState;
import com.teltario.filemanager.hiddenzone.state.UnlockState;

import pin.PinVerifier;

/**
 * The hidden zone's lock screen: registers a PIN when none is set, else asks for it. It ends with
 * RESULT_OK once the PIN is registered or right.
 */
public class UnlockActivity extends SimpleLockActivity {
    @Override
    protected BaseState createInitialState() {
        return PinVerifier.hasPin(this) ? new UnlockState() : new RegisterPinState();
    }
}
