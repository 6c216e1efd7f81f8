// Stand-in for the Live SDK's sign-in status (the SDK is served by no registry).
package com.teltario.service.OneDriveAuthenticator.sdk;

public enum Status {
    CONNECTED, NOT_CONNECTED, UNKNOWN
}
