// Stand-in for the Live SDK's REST error (the SDK is served by no registry): no answer from the
// server, or, for a download, the server's error answer as the message.
package com.e.a;

public class ay extends RuntimeException {
    ay(String message) {
        super(message);
    }
}
