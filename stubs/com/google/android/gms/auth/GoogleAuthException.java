// Stand-in for play-services-auth (served by no registry): the sign-in failure that
// google-api-client-android's GoogleAccountCredential wraps.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
