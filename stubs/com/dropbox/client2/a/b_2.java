/* Stand-in for the Dropbox SDK 1.x (served by no registry), under the names the code uses: a network error. */
package com.dropbox.client2.a;

public class b_2 extends Exception {
    public b_2(Throwable cause) {
        super(cause);
    }
}
