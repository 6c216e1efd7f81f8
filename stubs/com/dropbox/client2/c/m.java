/* Stand-in for the Dropbox SDK 1.x (served by no registry), under the names the code uses: a session as the request helpers see it: its root a(), locale b(), whether it holds a token c(), the server g() and the signing of a request a(HttpRequest). */
package com.dropbox.client2.c;

import java.util.Locale;

import org.apache.http.HttpRequest;

public interface m {
    String a();

    Locale b();

    boolean c();

    String g();

    void a(HttpRequest request);
}
