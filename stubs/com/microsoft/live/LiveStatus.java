// Stand-in for the Live SDK's sign-in status (the SDK is served by no registry).
package com.microsoft.live;

public enum LiveStatus {
    CONNECTED, NOT_CONNECTED, UNKNOWN
}
