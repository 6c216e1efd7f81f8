// Stand-in for the Live SDK's REST error (the SDK is served by no registry).
package com.teltario.service.OneDriveAuthenticator.sdk;

public class OperationException extends Exception {
    OperationException(String message) {
        super(message);
    }
}
