/* Stand-in for the Dropbox SDK 1.x (served by no registry), under the names the code uses: a token pair, key a and secret b. */
package com.dropbox.client2.c;

public class p {
    public final String a;
    public final String b;

    public p(String key, String secret) {
        a = key;
        b = secret;
    }
}
