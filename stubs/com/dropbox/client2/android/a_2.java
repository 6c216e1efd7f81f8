/* Stand-in for the Dropbox SDK 1.x (served by no registry), under the names the code uses: the session: app keys, access type and the user's token. */
package com.dropbox.client2.android;

import com.dropbox.client2.c.k;
import com.dropbox.client2.c.l;
import com.dropbox.client2.c.n;

public class a_2 {
    public final l appKeys;
    public final n accessType;
    public final k token;

    public a_2(l appKeys, n accessType, k token) {
        this.appKeys = appKeys;
        this.accessType = accessType;
        this.token = token;
    }
}
