/*
 * Read-only view over a "base_exif_info" JSON object, created by MediaItem. Every getter returns a
 * String through optString, width and height included, so absent keys give "" and callers must
 * parse any numbers themselves.
 */
package com.teltario.service.cloudstorage.api;

import org.json.JSONObject;

public class ExifInfo {
    final ApiResponse parent;
    private final JSONObject json;

    public ExifInfo(ApiResponse parent, JSONObject json) {
        this.parent = parent;
        assert json != null;
        this.json = json;
    }

    public String getMimeType() {
        return json.optString("mime_type");
    }

    public String getWidth() {
        return json.optString("width");
    }

    public String getHeight() {
        return json.optString("height");
    }

    public String getMediaOrientation() {
        return json.optString("media_orientation");
    }
}
