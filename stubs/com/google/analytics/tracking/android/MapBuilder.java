/*
 * Stand-in for the Google Analytics v3 SDK (not served by any registry): only the members that
 * GATracker calls. Hits are written to the log instead of being sent to Google.
 */
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

/** Builds the fields of one hit; null values are left out. */
public class MapBuilder {
    private final Map<String, String> map = new HashMap<>();

    private MapBuilder put(String key, Object value) {
        if (value != null) {
            map.put(key, value.toString());
        }
        return this;
    }

    public static MapBuilder createEvent(String category, String action, String label, Long value) {
        return new MapBuilder().put("&t", "event").put("&ec", category).put("&ea", action)
                .put("&el", label).put("&ev", value);
    }

    public static MapBuilder createAppView() {
        return new MapBuilder().put("&t", "appview");
    }

    public static MapBuilder createTiming(String category, Long intervalInMilliseconds, String name, String label) {
        return new MapBuilder().put("&t", "timing").put("&utc", category)
                .put("&utt", intervalInMilliseconds).put("&utv", name).put("&utl", label);
    }

    public Map<String, String> build() {
        return new HashMap<>(map);
    }
}
