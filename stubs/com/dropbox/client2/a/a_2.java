/* Stand-in for the Dropbox SDK 1.x (served by no registry), under the names the code uses: an answer of the server that can't be read. */
package com.dropbox.client2.a;

public class a_2 extends Exception {
    public a_2(Throwable cause) {
        super(cause);
    }
}
