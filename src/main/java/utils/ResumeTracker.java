package utils;

import android.os.SystemClock;

/** Remembers when an activity of the app was last resumed. */
public class ResumeTracker {
    private static volatile long lastResumeTime;

    public static void onResume() {
        lastResumeTime = SystemClock.elapsedRealtime();
    }
}
