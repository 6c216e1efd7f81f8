/*
 * Wraps one JSON object that describes a cloud item, and reads its fields only when a getter is
 * called, so nothing is parsed up front. Missing string keys come back as empty strings and
 * missing numbers as zero, through the org.json opt methods; getPicture is the one getter that
 * returns null instead. getImages and getLocation wrap nested JSON in ImageInfo and GeoLocation
 * views. The getters in the Image, Audio and Photo groups only make sense for items of those
 * kinds, and on other items they return the same defaults.
 */
package com.teltario.service.cloudstorage.skydrive;

import org.json.JSONArray;
import org.json.JSONObject;

public class CloudFile {
    /**
     * The backing object is kept as it is and read again on every call, so any change made to it
     * later shows in the getters.
     */
    protected final JSONObject json;

    public CloudFile(JSONObject json) {
        assert json != null;
        this.json = json;
    }

    public static CloudFile fromJson(JSONObject json) {
        return new CloudFile(json);
    }

    public String getId() {
        return json.optString("id");
    }

    public String getName() {
        return json.optString("name");
    }

    public String getParentId() {
        return json.optString("parent_id");
    }

    public String getType() {
        return json.optString("type");
    }

    public String getCreatedTime() {
        return json.optString("created_time");
    }

    public String getUpdatedTime() {
        return json.optString("updated_time");
    }

    public long getSize() {
        // optLong gives 0 when "size" is absent or not numeric, so folders and bad entries count
        // as empty.
        return json.optLong("size");
    }

    public String getSource() {
        return json.optString("source");
    }

    public long getQuota() {
        return json.optLong("quota");
    }

    public long getAvailable() {
        return json.optLong("available");
    }

    public ImageInfo[] getImages() {
        // Stays null when there is no "images" array, and callers check for that null rather than
        // for an empty array.
        ImageInfo[] images = null;
        JSONArray jsonImages = json.optJSONArray("images");

        if (jsonImages != null) {
            images = new ImageInfo[jsonImages.length()];
            for (int i = 0; i < jsonImages.length(); i++) {
                images[i] = new ImageInfo(jsonImages.optJSONObject(i));
            }
        }

        return images;
    }

    // Image ===================================================================
    public int getHeight() {
        return json.optInt("height");
    }

    public int getWidth() {
        return json.optInt("width");
    }

    // Audio ===================================================================
    public String getTitle() {
        return json.optString("title");
    }

    public String getArtist() {
        return json.optString("artist");
    }

    public String getAlbum() {
        return json.optString("album");
    }

    public long getDuration() {
        return json.optLong("duration");
    }

    public String getPicture() {
        // Checks the key first so that an absent picture gives null, not the empty string
        // optString would give.
        if (json.has("picture")) {
            return json.optString("picture");
        } else {
            return null;
        }
    }

    // Photo ===================================================================
    public String getCameraMake() {
        return json.optString("camera_make");
    }

    public String getCameraModel() {
        return json.optString("camera_model");
    }

    public GeoLocation getLocation() {
        // optJSONObject gives null when "location" is absent or is not an object.
        return new GeoLocation(json.optJSONObject("location"));
    }
}
