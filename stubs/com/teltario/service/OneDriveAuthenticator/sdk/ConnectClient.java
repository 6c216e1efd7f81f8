// Stand-in for the Live SDK's REST client (the SDK is served by no registry): GET of a path under
// /v5.0/ with the session's token.
package com.teltario.service.OneDriveAuthenticator.sdk;

import org.json.JSONObject;

public class ConnectClient {
    private final Session session;

    public ConnectClient(Session session) {
        this.session = session;
    }

    public void get(String path, final OperationListener listener) {
        LiveHttp.send("/v5.0/" + path, null, session.getAccessToken(), new LiveHttp.Reply() {
            public void done(int code, JSONObject body, String url) {
                if (code == 200 || body.has("error")) {
                    listener.onComplete(new Operation(body));
                } else {
                    listener.onError(new OperationException("request failed: " + code), new Operation(body));
                }
            }
        });
    }
}
