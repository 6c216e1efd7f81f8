/* Stand-in for the Dropbox SDK 1.x (served by no registry), under the SDK's own names: an error status of the server, in error, and its JSON answer, in body. */
package com.dropbox.client2.exception;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DropboxServerException extends DropboxException {
    public final int error;
    public final Body body;

    public DropboxServerException(int status, String message) {
        super(status + " " + message);
        error = status;
        body = new Body(message);
    }

    /** The server's answer, its fields (numbers as longs). */
    public static class Body {
        public final Map<String, Object> fields = new HashMap<>();

        Body(String answer) {
            try {
                JSONObject json = new JSONObject(answer);
                for (java.util.Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    Object value = json.get(key);
                    fields.put(key, value instanceof Integer ? Long.valueOf((Integer) value) : value);
                }
            } catch (JSONException e) {
                // an answer that isn't JSON has no fields
            }
        }
    }
}
