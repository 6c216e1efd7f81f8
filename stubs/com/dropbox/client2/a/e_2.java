/* Stand-in for the Dropbox SDK 1.x (served by no registry), under the names the code uses: a transfer that stopped part way, with the bytes done. */
package com.dropbox.client2.a;

public class e_2 extends b_2 {
    public final long a;

    public e_2(long bytes) {
        super(null);
        a = bytes;
    }
}
