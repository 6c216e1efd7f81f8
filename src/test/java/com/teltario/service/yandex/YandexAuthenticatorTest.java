/*
 * Adds an account of type TYPE through the Yandex authenticator activity against a local sign-in
 * server that start opens before each test and stop closes after it. The first test takes the
 * authorize URL loaded in the activity's dialog and posts its form as a browser would. It feeds
 * the redirect back to the web view's client, then checks the stored account and token. The second
 * test presses back on the dialog and expects a cancelled result. The server must run before
 * addAccount, since the page URL is asserted to begin with server.url().
 */
package com.teltario.service.yandex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.teltario.service.AccountAuthenticator.helper.Authenticators;
import com.teltario.stub.SignInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** A Yandex account is added through its authenticator and its OAuth sign-in page. */
@RunWith(RobolectricTestRunner.class)
public class YandexAuthenticatorTest {
    static final String TYPE = "com.teltario.account.ydcloud";
    static final String TOKEN_TYPE = "com.teltario.service.authentication.yd";
    final Application app = RuntimeEnvironment.getApplication();
    SignInServer server;

    @Before
    public void start() throws Exception {
        // The same key string is given to Authenticators.stop, so the two calls must name it
        // alike.
        server = Authenticators.serve(new SignInServer(), "yandex.oauth.server", "ivan", "secret");
    }

    @After
    public void stop() {
        Authenticators.stop(server, "yandex.oauth.server");
    }

    /**
     * Depth-first search over the view tree: returns the first WebView in child order, or null
     * when the tree holds none.
     */
    static WebView findWebView(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The user's browser: posts the sign-in form of the page and gives where the server sends it. */
    static String signIn(String page, String login, String password) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(page).openConnection();
        // Redirects are not followed, so the Location header, where the server sends the browser
        // after sign-in, can be read rather than fetched.
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("login=" + login + "&password=" + password).getBytes("UTF-8"));
        }
        // Reading the response code sends the request and reads the reply before the header is
        // asked for.
        c.getResponseCode();
        return c.getHeaderField("Location");
    }

    @Test
    public void signInAddsTheAccountAndItsToken() throws Exception {
        Intent signInIntent = Authenticators.addAccount(app, TYPE, TOKEN_TYPE);
        ActivityController<YandexAuthenticatorActivity> controller =
                Robolectric.buildActivity(YandexAuthenticatorActivity.class, signInIntent).setup();
        // The sign-in page lives in a dialog, so the web view is searched in the latest dialog's
        // window, not the activity's.
        WebView web = findWebView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        String page = shadowOf(web).getLastLoadedUrl();
        assertTrue(page, page.startsWith(server.url() + "/authorize?"));

        String back = signIn(page, "ivan", "secret");
        // The client's onPageFinished is called directly with the redirect URL, as the web view
        // would call it on reaching that page; this is how the token reaches the activity here.
        shadowOf(web).getWebViewClient().onPageFinished(web, back);
        // Waits until the activity is finishing, so the account has been written before it is read
        // below.
        Authenticators.idleUntil(() -> controller.get().isFinishing());

        Account[] accounts = AccountManager.get(app).getAccountsByType(TYPE);
        assertEquals(1, accounts.length);
        String stored = AccountManager.get(app).peekAuthToken(accounts[0], TOKEN_TYPE);
        // The token runs from just after "access_token=" (13 characters) to the first '&': for
        // "...access_token=abc&expires_in=1" this gives "abc".
        String token = back.substring(back.indexOf("access_token=") + 13, back.indexOf('&'));
        // The stored auth token is a JSON object whose "token" field holds the access token.
        assertEquals(token, new JSONObject(stored).getString("token"));
        // The token bundle from the helper must carry the same stored string.
        assertEquals(stored, Authenticators.tokenFromHelper(app, TYPE, TOKEN_TYPE).get(AccountManager.KEY_AUTHTOKEN));
    }

    @Test
    public void backOnTheSignInPageClosesItCancelled() throws Exception {
        Intent signInIntent = Authenticators.addAccount(app, TYPE, TOKEN_TYPE);
        ActivityController<YandexAuthenticatorActivity> controller =
                Robolectric.buildActivity(YandexAuthenticatorActivity.class, signInIntent).setup();

        // Back on the dialog must finish the activity with RESULT_CANCELED rather than leave it
        // open.
        ShadowDialog.getLatestDialog().onBackPressed();

        assertTrue(controller.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(controller.get()).getResultCode());
    }
}
