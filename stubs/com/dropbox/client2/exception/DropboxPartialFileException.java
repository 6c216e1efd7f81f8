/* Stand-in for the Dropbox SDK 1.x (served by no registry), under the SDK's own names: a transfer that stopped part way, with the bytes done. */
package com.dropbox.client2.exception;

public class DropboxPartialFileException extends DropboxIOException {
    public final long bytesTransferred;

    public DropboxPartialFileException(long bytes) {
        super(null);
        bytesTransferred = bytes;
    }
}
