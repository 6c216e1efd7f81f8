package lock;

import android.content.Context;

/** Face unlock of the hidden zone: this host has no face unlock, so it is never ready. */
public class FaceHelper {
    public static boolean isEnabled(Context context) {
        return false;
    }
}
