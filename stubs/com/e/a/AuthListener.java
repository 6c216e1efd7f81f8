// Stand-in for the Live SDK's sign-in listener (the SDK is served by no registry).
package com.e.a;

public interface AuthListener {
    void onAuthComplete(Status status, ar session, Object userState);

    void onAuthError(AuCloudTask task, Object userState);
}
