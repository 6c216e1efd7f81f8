/* Stand-in for the Dropbox SDK 1.x (served by no registry), under the names the code uses: the app's key pair. */
package com.dropbox.client2.c;

public class l {
    public final String a;
    public final String b;

    public l(String key, String secret) {
        a = key;
        b = secret;
    }
}
