/* Stand-in for the Dropbox SDK 1.x (served by no registry), under the names the code uses: the API's general error. */
package com.dropbox.client2.a;

public class j extends Exception {
    public j() {
        super();
    }

    public j(String message) {
        super(message);
    }
}
