/* Stand-in for the Dropbox SDK 1.x (served by no registry), under the names the code uses: the access type, the root of the paths. */
package com.dropbox.client2.c;

public enum n {
    DROPBOX
}
