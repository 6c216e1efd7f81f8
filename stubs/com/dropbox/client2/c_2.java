/* Stand-in for the Dropbox SDK 1.x (served by no registry), under the names the code uses: the account's info: its name a and b, quota h, bytes used i and shared j. */
package com.dropbox.client2;

public class c_2 {
    public final String a;
    public final String b;
    public final long h;
    public final long i;
    public final long j;

    public c_2(String displayName, long quota, long used) {
        this(displayName, quota, used, 0);
    }

    public c_2(String displayName, long quota, long used, long shared) {
        a = displayName;
        b = displayName;
        h = quota;
        i = used;
        j = shared;
    }
}
