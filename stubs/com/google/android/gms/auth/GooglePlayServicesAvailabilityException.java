// Stand-in for play-services-auth: GoogleAccountCredential catches it by name; the stand-in never
// throws it (there is no Play Services app to be missing).
package com.google.android.gms.auth;

import android.content.Intent;

public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {
    GooglePlayServicesAvailabilityException(String message, Intent intent) {
        super(message, intent);
    }
}
