/* Stand-in for the Dropbox SDK 1.x (served by no registry), under the SDK's own names: the Android session: app keys, access type and the user's token. */
package com.dropbox.client2.android;

import java.util.Locale;

import org.apache.http.HttpRequest;

import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

public class AndroidAuthSession implements Session {
    public final AppKeyPair appKeys;
    public final AccessType accessType;
    public final AccessTokenPair token;

    public AndroidAuthSession(AppKeyPair appKeys, AccessType accessType, AccessTokenPair token) {
        this.appKeys = appKeys;
        this.accessType = accessType;
        this.token = token;
    }

    /** The access type; written in a path, the root of the paths. */
    public AccessType getAccessType() {
        return accessType;
    }

    public Locale getLocale() {
        return Locale.getDefault();
    }

    /** Whether the session holds the user's token. */
    public boolean isLinked() {
        return token != null;
    }

    /** The server, from the setting dropbox.api.server. */
    public String getAPIServer() {
        return System.getProperty("dropbox.api.server", "https://api.dropbox.com");
    }

    /** The server of the files' content: here the same server. */
    public String getContentServer() {
        return getAPIServer();
    }

    /** Signs a request with the app keys and the user's token (OAuth 1, PLAINTEXT). */
    public void sign(HttpRequest request) {
        request.setHeader("Authorization", authorization());
    }

    public String authorization() {
        return "OAuth oauth_version=\"1.0\", oauth_signature_method=\"PLAINTEXT\""
                + ", oauth_consumer_key=\"" + appKeys.key + "\", oauth_token=\"" + token.key
                + "\", oauth_signature=\"" + appKeys.secret + "&" + token.secret + "\"";
    }
}
