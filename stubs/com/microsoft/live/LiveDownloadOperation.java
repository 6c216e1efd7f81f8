// Stand-in for the Live SDK's download operation (the SDK is served by no registry): a() is the
// length of the content sent, b() the content.
package com.microsoft.live;

import java.io.InputStream;

public class LiveDownloadOperation {
    private final long length;
    private final InputStream stream;

    LiveDownloadOperation(long length, InputStream stream) {
        this.length = length;
        this.stream = stream;
    }

    public long a() {
        return length;
    }

    public InputStream b() {
        return stream;
    }
}
