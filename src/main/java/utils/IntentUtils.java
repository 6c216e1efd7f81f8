package utils;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class IntentUtils {
    /**
     * Unparcels the intent's extras once. Extras that can't be read (a class this app doesn't
     * have, a corrupt parcel) are dropped, so later reads of the intent don't throw.
     */
    public static void check(Intent intent) {
        if (intent == null) {
            return;
        }
        try {
            intent.hasExtra("");
        } catch (RuntimeException e) {
            Log.w("IntentUtils", "dropping unreadable extras", e);
            intent.replaceExtras((Bundle) null);
        }
    }
}
