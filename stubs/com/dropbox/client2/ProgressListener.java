/* Stand-in for the Dropbox SDK 1.x (served by no registry), under the SDK's own names: a transfer's progress listener, and Adjusted, a listener for one chunk of a file that reports to another the bytes of the whole file. */
package com.dropbox.client2;

public abstract class ProgressListener {
    public abstract void onProgress(long bytes, long total);

    public static class Adjusted extends ProgressListener {
        private final ProgressListener listener;
        private final long offset;
        private final long total;

        public Adjusted(ProgressListener listener, long offset, long total) {
            this.listener = listener;
            this.offset = offset;
            this.total = total;
        }

        @Override
        public void onProgress(long bytes, long chunkTotal) {
            listener.onProgress(offset + bytes, total);
        }
    }
}
