/* Stand-in for the Dropbox SDK 1.x (served by no registry), under the names the code uses: the account's info: quota h and used bytes i. */
package com.dropbox.client2;

public class c_2 {
    public final String a;
    public final long h;
    public final long i;

    public c_2(String displayName, long quota, long used) {
        a = displayName;
        h = quota;
        i = used;
    }
}
