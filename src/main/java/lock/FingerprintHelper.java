package lock;

import android.content.Context;

/** Fingerprint unlock of the hidden zone: this host has no fingerprint reader, so it is never ready. */
public class FingerprintHelper {
    public static boolean isEnabled(Context context) {
        return false;
    }
}
