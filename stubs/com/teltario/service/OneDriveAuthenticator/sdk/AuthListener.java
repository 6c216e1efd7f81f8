// Stand-in for the Live SDK's sign-in listener (the SDK is served by no registry).
package com.teltario.service.OneDriveAuthenticator.sdk;

public interface AuthListener {
    void onAuthComplete(Status status, Session session, Object userState);

    void onAuthError(AuCloudTask task, Object userState);
}
