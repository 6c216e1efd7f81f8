/* Stand-in for the Dropbox SDK 1.x (served by no registry), under the names the code uses: an error status of the server, in b, and its JSON answer, in a. */
package com.dropbox.client2.a;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class h extends j {
    public final int b;
    public final Body a;

    public h(int status, String message) {
        super(status + " " + message);
        b = status;
        a = new Body(message);
    }

    /** The server's answer, its fields in c (numbers as longs). */
    public static class Body {
        public final Map<String, Object> c = new HashMap<>();

        Body(String answer) {
            try {
                JSONObject json = new JSONObject(answer);
                for (java.util.Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    Object value = json.get(key);
                    c.put(key, value instanceof Integer ? Long.valueOf((Integer) value) : value);
                }
            } catch (JSONException e) {
                // an answer that isn't JSON has no fields
            }
        }
    }
}
