// Stand-in for the Live SDK's REST operation (the SDK is served by no registry): getResult() is
// the JSON answer (null while an upload runs or after it failed), cancel() cancels an upload in
// progress.
package com.microsoft.live;

import java.net.HttpURLConnection;

import org.json.JSONObject;

public class LiveOperation {
    volatile JSONObject result;
    volatile boolean cancelled;
    volatile HttpURLConnection connection;

    LiveOperation(JSONObject result) {
        this.result = result;
    }

    public JSONObject getResult() {
        return result;
    }

    public void cancel() {
        cancelled = true;
        HttpURLConnection c = connection;
        if (c != null) {
            c.disconnect();
        }
    }
}
