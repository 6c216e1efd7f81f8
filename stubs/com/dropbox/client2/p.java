/* Stand-in for the Dropbox SDK 1.x (served by no registry), under the names the code uses: a thumbnail's size, sent to the server as its name in lower case. */
package com.dropbox.client2;

public enum p {
    ICON_32x32, ICON_64x64, ICON_128x128, ICON_256x256,
    BESTFIT_320x240, BESTFIT_480x320, BESTFIT_640x480, BESTFIT_960x640, BESTFIT_1024x768
}
