/* Stand-in for the Dropbox SDK 1.x (served by no registry), under the names the code uses: an error status of the server, in b. */
package com.dropbox.client2.a;

public class h extends j {
    public final int b;

    public h(int status, String message) {
        super(status + " " + message);
        b = status;
    }
}
