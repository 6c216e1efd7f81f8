// Stand-in for the Live SDK's sign-in error (the SDK is served by no registry): the message and
// the request that failed.
package com.e.a;

public class AuCloudTask extends Exception {
    private final String request;

    public AuCloudTask(String message, String request) {
        super(message);
        this.request = request;
    }

    public String getRequest() {
        return request;
    }
}
