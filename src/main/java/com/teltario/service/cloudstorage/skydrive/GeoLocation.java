/*
 * Reads altitude, latitude and longitude from a location JSON object; optDouble gives NaN when a
 * key is missing or not numeric.
 */
package com.teltario.service.cloudstorage.skydrive;

import org.json.JSONObject;

public class GeoLocation {
    private final JSONObject json;

    public GeoLocation(JSONObject json) {
        assert json != null;
        this.json = json;
    }

    public double getAltitude() {
        return json.optDouble("altitude");
    }

    public double getLatitude() {
        return json.optDouble("latitude");
    }

    public double getLongitude() {
        return json.optDouble("longitude");
    }
}
