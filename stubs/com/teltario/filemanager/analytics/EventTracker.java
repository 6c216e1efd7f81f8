/*
 * Stand-in for the device data-collection SDK's event tracker, which can't be had here: the event
 * and its parameters are written to the log instead of being uploaded.
 */
package com.teltario.filemanager.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class EventTracker {
    public void trackEvent(Context context, String event, Map<String, String> params) {
        Log.i("EventTracker", event + " " + params);
    }
}
