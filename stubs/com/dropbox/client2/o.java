/* Stand-in for the Dropbox SDK 1.x (served by no registry), under the names the code uses: a thumbnail's image format. */
package com.dropbox.client2;

public enum o {
    JPEG, PNG
}
