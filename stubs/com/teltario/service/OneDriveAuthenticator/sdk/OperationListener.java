// Stand-in for the Live SDK's REST listener (the SDK is served by no registry).
package com.teltario.service.OneDriveAuthenticator.sdk;

public interface OperationListener {
    void onComplete(Operation operation);

    void onError(OperationException error, Operation operation);
}
