/* Stand-in for the Dropbox SDK 1.x (served by no registry), under the SDK's own names: the API's general error. */
package com.dropbox.client2.exception;

public class DropboxException extends Exception {
    public DropboxException() {
        super();
    }

    public DropboxException(String message) {
        super(message);
    }
}
