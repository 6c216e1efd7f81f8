/* Stand-in for the Dropbox SDK 1.x (served by no registry), under the SDK's own names: a network error. */
package com.dropbox.client2.exception;

public class DropboxIOException extends Exception {
    public DropboxIOException(Throwable cause) {
        super(cause);
    }
}
