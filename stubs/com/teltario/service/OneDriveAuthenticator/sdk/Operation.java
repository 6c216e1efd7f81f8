// Stand-in for the Live SDK's finished REST operation (the SDK is served by no registry).
package com.teltario.service.OneDriveAuthenticator.sdk;

import org.json.JSONObject;

public class Operation {
    private final JSONObject result;

    Operation(JSONObject result) {
        this.result = result;
    }

    public JSONObject getResult() {
        return result;
    }
}
