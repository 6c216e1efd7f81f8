/*
 * Wraps one entry of a file's images array; FileUtility matches its type against labels such as
 * "thumbnail" or "full".
 */
package com.teltario.service.cloudstorage.skydrive;

import org.json.JSONObject;

public class ImageInfo {
    private final JSONObject json;

    public ImageInfo(JSONObject json) {
        assert json != null;
        this.json = json;
    }

    public String getSource() {
        return json.optString("source");
    }

    public String getType() {
        return json.optString("type");
    }
}
