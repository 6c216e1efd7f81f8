/* Stand-in for the Dropbox SDK 1.x (served by no registry), under the SDK's own names: the user's access token pair. */
package com.dropbox.client2.session;

public class AccessTokenPair extends TokenPair {
    public AccessTokenPair(String key, String secret) {
        super(key, secret);
    }
}
