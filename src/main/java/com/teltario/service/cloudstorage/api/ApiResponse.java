/*
 * Top-level wrapper for a parsed service reply. It reads the status fields directly. getResponse
 * hands the nested "response" object to an AlbumListing with this instance as parent, and the
 * listing passes that parent on to every wrapper it creates.
 */
package com.teltario.service.cloudstorage.api;

import org.json.JSONObject;

public class ApiResponse {
    protected final JSONObject json;

    public ApiResponse(JSONObject json) {
        assert json != null;

        this.json = json;
    }

    public static ApiResponse fromJson(JSONObject json) {
        return new ApiResponse(json);
    }

    public String getStat() {
        return json.optString("stat");
    }

    public int getCode() {
        return json.optInt("code");
    }

    public String getMessage() {
        return json.optString("message");
    }

    /**
     * Never returns null. A missing "response" becomes an empty listing whose counts read 0 and
     * whose lists read null.
     */
    public AlbumListing getResponse() {
        JSONObject response = json.optJSONObject("response");
        return new AlbumListing(this, response != null ? response : new JSONObject());
    }
}
