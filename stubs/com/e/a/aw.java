// Stand-in for the Live SDK's REST operation (the SDK is served by no registry): b() is the JSON
// answer (null while an upload runs or after it failed), a() cancels an upload in progress.
package com.e.a;

import java.net.HttpURLConnection;

import org.json.JSONObject;

public class aw {
    volatile JSONObject result;
    volatile boolean cancelled;
    volatile HttpURLConnection connection;

    aw(JSONObject result) {
        this.result = result;
    }

    public JSONObject b() {
        return result;
    }

    public void a() {
        cancelled = true;
        HttpURLConnection c = connection;
        if (c != null) {
            c.disconnect();
        }
    }
}
