// Stand-in for the Live SDK's sign-in status (the SDK is served by no registry).
package com.e.a;

public enum Status {
    CONNECTED, NOT_CONNECTED, UNKNOWN
}
