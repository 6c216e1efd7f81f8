/*
 * Stand-in for the Google Analytics v3 SDK (not served by any registry): only the members that
 * GATracker calls. Hits are written to the log instead of being sent to Google.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private final String trackingId;
    private final Map<String, String> fields = new HashMap<>();

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    /** Sets a field that every later hit from this tracker carries. */
    public void set(String key, String value) {
        fields.put(key, value);
    }

    public void send(Map<String, String> hit) {
        Map<String, String> all = new HashMap<>(fields);
        all.putAll(hit);
        all.put("&tid", trackingId);
        Log.i("GAV3", "hit " + all);
    }
}
