/* Stand-in for the Dropbox SDK 1.x (served by no registry), under the names the code uses: a transfer's progress listener. */
package com.dropbox.client2;

public abstract class r {
    public abstract void a(long bytes, long total);
}
