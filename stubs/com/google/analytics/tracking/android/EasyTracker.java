/*
 * Stand-in for the Google Analytics v3 SDK (not served by any registry): only the members that
 * GATracker calls. Hits are written to the log instead of being sent to Google.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

/** Sends an app view when an activity starts. */
public class EasyTracker {
    private static EasyTracker instance;
    private final Tracker tracker = new Tracker("easy");

    public static synchronized EasyTracker getInstance(Context context) {
        if (instance == null) {
            instance = new EasyTracker();
        }
        return instance;
    }

    public void activityStart(Activity activity) {
        tracker.set("&cd", activity.getClass().getName());
        tracker.send(MapBuilder.createAppView().build());
    }

    public void activityStop(Activity activity) {
    }
}
