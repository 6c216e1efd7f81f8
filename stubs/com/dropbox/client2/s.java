/* Stand-in for the Dropbox SDK 1.x (served by no registry), under the names the code uses: a progress listener for one chunk of a file, that reports to another the bytes of the whole file. */
package com.dropbox.client2;

public class s extends r {
    private final r listener;
    private final long offset;
    private final long total;

    public s(r listener, long offset, long total) {
        this.listener = listener;
        this.offset = offset;
        this.total = total;
    }

    @Override
    public void a(long bytes, long chunkTotal) {
        listener.a(offset + bytes, total);
    }
}
