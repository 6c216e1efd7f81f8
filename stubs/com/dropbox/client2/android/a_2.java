/* Stand-in for the Dropbox SDK 1.x (served by no registry), under the names the code uses: the session: app keys, access type and the user's token. */
package com.dropbox.client2.android;

import java.util.Locale;

import org.apache.http.HttpRequest;

import com.dropbox.client2.c.k;
import com.dropbox.client2.c.l;
import com.dropbox.client2.c.m;
import com.dropbox.client2.c.n;

public class a_2 implements m {
    public final l appKeys;
    public final n accessType;
    public final k token;

    public a_2(l appKeys, n accessType, k token) {
        this.appKeys = appKeys;
        this.accessType = accessType;
        this.token = token;
    }

    /** The root of the paths. */
    public String a() {
        return "dropbox";
    }

    public Locale b() {
        return Locale.getDefault();
    }

    /** Whether the session holds the user's token. */
    public boolean c() {
        return token != null;
    }

    /** The server, from the setting dropbox.api.server. */
    public String g() {
        return System.getProperty("dropbox.api.server", "https://api.dropbox.com");
    }

    /** Signs a request with the app keys and the user's token (OAuth 1, PLAINTEXT). */
    public void a(HttpRequest request) {
        request.setHeader("Authorization", authorization());
    }

    public String authorization() {
        return "OAuth oauth_version=\"1.0\", oauth_signature_method=\"PLAINTEXT\""
                + ", oauth_consumer_key=\"" + appKeys.a + "\", oauth_token=\"" + token.a
                + "\", oauth_signature=\"" + appKeys.b + "&" + token.b + "\"";
    }
}
