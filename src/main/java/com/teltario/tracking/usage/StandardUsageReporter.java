/*
 * Writes each usage call as one info line under the tag "UsageReporter". The line holds the kind,
 * screen, action, the detail when it is not null, and the value.
 */
package com.teltario.tracking.usage;

import android.content.Context;
import android.util.Log;

/** The usage sink of UsageTracker: events and durations go to the log. */
class StandardUsageReporter implements UsageReporter {

    private static final String TAG = "UsageReporter";

    StandardUsageReporter(Context context) {
    }

    @Override
    public void logEvent(String screen, String action, String detail, Long value) {
        // A null value prints as "null"; ("home", "open", null, 3L) logs "event home open 3".
        Log.i(TAG, "event " + screen + " " + action + (detail == null ? "" : " " + detail) + " " + value);
    }

    @Override
    public void logDuration(String screen, String action, String detail, Long durationMS) {
        Log.i(TAG, "duration " + screen + " " + action + (detail == null ? "" : " " + detail) + " " + durationMS + " ms");
    }
}
