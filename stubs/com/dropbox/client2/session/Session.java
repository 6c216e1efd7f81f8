/* Stand-in for the Dropbox SDK 1.x (served by no registry), under the SDK's own names: a session as the request helpers see it: its access type (the root of the paths), locale, whether it holds a token, the servers and the signing of a request; and the access types. */
package com.dropbox.client2.session;

import java.util.Locale;

import org.apache.http.HttpRequest;

public interface Session {
    /** The access type, written in a path as its root. */
    enum AccessType {
        DROPBOX("dropbox");

        private final String root;

        AccessType(String root) {
            this.root = root;
        }

        @Override
        public String toString() {
            return root;
        }
    }

    AccessType getAccessType();

    Locale getLocale();

    boolean isLinked();

    String getAPIServer();

    String getContentServer();

    void sign(HttpRequest request);
}
