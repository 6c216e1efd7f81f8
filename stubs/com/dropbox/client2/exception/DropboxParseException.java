/* Stand-in for the Dropbox SDK 1.x (served by no registry), under the SDK's own names: an answer of the server that can't be read. */
package com.dropbox.client2.exception;

public class DropboxParseException extends Exception {
    public DropboxParseException(Throwable cause) {
        super(cause);
    }
}
