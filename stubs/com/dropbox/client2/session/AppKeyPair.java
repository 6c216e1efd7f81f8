/* Stand-in for the Dropbox SDK 1.x (served by no registry), under the SDK's own names: the app's key pair. */
package com.dropbox.client2.session;

public class AppKeyPair {
    public final String key;
    public final String secret;

    public AppKeyPair(String key, String secret) {
        this.key = key;
        this.secret = secret;
    }
}
