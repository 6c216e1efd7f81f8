/*
 * Runs PIN registration and unlock as a small state machine: each verify call looks at the current
 * state, picks the next one and passes it to the callback. Registration takes the PIN twice and
 * stores its SHA-256 hex digest in private shared preferences; unlock compares the digest of the
 * entered PIN with the stored one.
 */
package pin;

import android.content.Context;
import android.content.SharedPreferences;

import com.teltario.filemanager.activity.FileManagerApplication;
import com.teltario.filemanager.hiddenzone.state.BaseState;
import com.teltario.filemanager.hiddenzone.state.RegisterPinDoneState;
import com.teltario.filemanager.hiddenzone.state.RegisterPinState;
import com.teltario.filemanager.hiddenzone.state.UnlockDoneState;
import com.teltario.filemanager.hiddenzone.state.UnlockState;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Takes the PINs entered on the lock screen through its steps: a new PIN is entered twice and
 * then stored (as a SHA-256 digest); at unlock only the stored PIN opens. Each entry hands the
 * next step to the callback.
 */
public class PinVerifier {
    private static final String PREFS = "hidden_zone";
    private static final String KEY_PIN = "pin_digest";

    public interface PinVerifierCallback {
        void onStateChanged(BaseState newState);
    }

    private BaseState state;
    private final PinVerifierCallback callback;

    public PinVerifier(BaseState state, PinVerifierCallback callback) {
        this.state = state;
        this.callback = callback;
    }

    public static boolean hasPin(Context context) {
        return prefs(context).contains(KEY_PIN);
    }

    public void verify(String pin) {
        if (state instanceof RegisterPinState) {
            String first = ((RegisterPinState) state).getFirstPin();
            // With no first PIN yet, the entry is kept as the first and another is asked for; a
            // match stores the digest, and a mismatch drops the first PIN so the next entry counts
            // as a new first one.
            if (first == null) {
                state = new RegisterPinState(pin, false);
            } else if (first.equals(pin)) {
                prefs(FileManagerApplication.getAppContext()).edit().putString(KEY_PIN, digest(pin)).apply();
                state = new RegisterPinDoneState();
            } else {
                state = new RegisterPinState(null, true);
            }
        } else if (state instanceof UnlockState) {
            String stored = prefs(FileManagerApplication.getAppContext()).getString(KEY_PIN, null);
            // A missing digest or a wrong PIN gives a new UnlockState(true) instead of
            // UnlockDoneState.
            state = stored != null && stored.equals(digest(pin)) ? new UnlockDoneState() : new UnlockState(true);
        }
        // Called for every entry, including when the state is neither registering nor unlocking
        // and is handed back unchanged.
        callback.onStateChanged(state);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String digest(String pin) {
        try {
            StringBuilder hex = new StringBuilder();
            // Each byte becomes two lowercase hex digits, so the stored digest is 64 characters
            // long.
            for (byte b : MessageDigest.getInstance("SHA-256").digest(pin.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
