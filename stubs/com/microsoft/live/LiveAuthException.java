// Stand-in for the Live SDK's sign-in error (the SDK is served by no registry): the message and
// the request that failed.
package com.microsoft.live;

public class LiveAuthException extends Exception {
    private final String request;

    public LiveAuthException(String message, String request) {
        super(message);
        this.request = request;
    }

    public String getRequest() {
        return request;
    }
}
