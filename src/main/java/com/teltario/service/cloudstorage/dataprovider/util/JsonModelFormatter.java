package com.teltario.service.cloudstorage.dataprovider.util;

import android.util.Log;

import com.google.gson.Gson;

/**
 * Json utils
 *
 */
public class JsonModelFormatter {

    /**
     * One converter instance is shared by every call.
     */
    private static Gson converter = new Gson();


    /**
     * Object to json string.
     *
     * @param obj the object
     * @return string of json
     */
    public static String toJson(Object obj) {
        String json = null;
        try {
            // Any exception from conversion is logged and turned into a null return, so callers
            // must handle null.
            json = converter.toJson(obj);
        } catch (Exception ex) {
            json = null;
            Log.e("JsonUtils", "toJson ex: " + ex.getMessage());
        }
        return json;
    }
}
