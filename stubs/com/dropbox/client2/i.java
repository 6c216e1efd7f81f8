/* Stand-in for the Dropbox SDK 1.x (served by no registry), under the names the code uses: a link to a file's content, url a. */
package com.dropbox.client2;

public class i {
    public final String a;
    public final String b;

    public i(String url, String expires) {
        a = url;
        b = expires;
    }
}
