/*
 * Read-only view over one album JSON object. Each getter reads one key with optString, so a
 * missing key yields an empty string rather than null or an exception.
 */
package com.teltario.service.cloudstorage.api;

import org.json.JSONObject;

public class AlbumInfo {
    /**
     * The response this album came from, passed down by the listing that built it.
     */
    final ApiResponse parent;
    private final JSONObject json;

    public AlbumInfo(ApiResponse parent, JSONObject json) {
        this.parent = parent;
        assert json != null;
        this.json = json;
    }

    public String getId() {
        return json.optString("id");
    }

    public String getTitle() {
        return json.optString("title");
    }

    public String getAlbumMediaId() {
        return json.optString("album_media_id");
    }

    public String getCreateDate() {
        return json.optString("create_date");
    }

    public String getUpdateDate() {
        return json.optString("update_date");
    }
}
