// Stand-in for play-services-auth's token source (Google sign-in is not rebuilt). getToken hands
// back the account's cached token, or asks the token endpoint /oauth2/v4/token of the server at the
// setting googleapis.server for a new one; an account that hasn't consented is sent to the plain
// consent page AuthConsentActivity through a UserRecoverableAuthException. clearToken drops a
// cached token that the server refused.
package com.google.android.gms.auth;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public final class GoogleAuthUtil {
    static final String PREFS = "gms.auth";

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException {
        if (accountName == null) {
            throw new GoogleAuthException("BadUsername");
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String key = "token:" + accountName + ":" + scope;
        String token = prefs.getString(key, null);
        if (token != null) {
            return token;
        }
        // A consent given on the consent page is sent once, with the next token request.
        boolean consent = prefs.getBoolean("consent:" + accountName, false);
        prefs.edit().remove("consent:" + accountName).apply();
        HttpURLConnection connection = (HttpURLConnection) new URL(
                System.getProperty("googleapis.server", "https://www.googleapis.com/") + "oauth2/v4/token").openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("account=" + URLEncoder.encode(accountName, "UTF-8") + "&scope=" + URLEncoder.encode(scope, "UTF-8")
                    + "&consent=" + (consent ? "yes" : "no")).getBytes("UTF-8"));
        }
        int status = connection.getResponseCode();
        try {
            JSONObject reply = new JSONObject(read(status < 400 ? connection.getInputStream() : connection.getErrorStream()));
            if (status == 200) {
                token = reply.getString("access_token");
                prefs.edit().putString(key, token).apply();
                return token;
            }
            if ("consent_required".equals(reply.optString("error"))) {
                throw new UserRecoverableAuthException("NeedPermission", new Intent(context, AuthConsentActivity.class)
                        .putExtra(AuthConsentActivity.EXTRA_ACCOUNT, accountName).putExtra(AuthConsentActivity.EXTRA_SCOPE, scope));
            }
            throw new GoogleAuthException(reply.optString("error", "ServiceUnavailable"));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    public static void clearToken(Context context, String token) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            if (entry.getValue().equals(token)) {
                prefs.edit().remove(entry.getKey()).apply();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
