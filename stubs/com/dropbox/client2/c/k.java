/* Stand-in for the Dropbox SDK 1.x (served by no registry), under the names the code uses: the user's access token pair. */
package com.dropbox.client2.c;

public class k extends p {
    public k(String key, String secret) {
        super(key, secret);
    }
}
