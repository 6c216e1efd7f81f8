// Stand-in for the Live SDK's REST error (the SDK is served by no registry): no answer from the
// server, or, for a download, the server's error answer as the message.
package com.microsoft.live;

public class LiveOperationException extends RuntimeException {
    LiveOperationException(String message) {
        super(message);
    }
}
