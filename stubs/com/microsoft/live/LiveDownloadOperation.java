// Stand-in for the Live SDK's download operation (the SDK is served by no registry): getContentLength()
// is the length of the content sent, getStream() the content.
package com.microsoft.live;

import java.io.InputStream;

public class LiveDownloadOperation {
    private final long length;
    private final InputStream stream;

    LiveDownloadOperation(long length, InputStream stream) {
        this.length = length;
        this.stream = stream;
    }

    public long getContentLength() {
        return length;
    }

    public InputStream getStream() {
        return stream;
    }
}
