// Stand-in for the Live SDK's sign-in client (the SDK is served by no registry). login shows a
// plain sign-in form (name, password, "Sign in") and sends the user's credentials with the
// requested scopes to the token endpoint of the sign-in server (setting live.server); the server
// hands back the user's tokens or refuses a wrong password. getSession() is the client's session,
// which a caller may also fill with stored tokens.
package com.microsoft.live;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.net.URLEncoder;
import java.util.Date;

import org.json.JSONObject;

public class LiveAuthClient {
    private final String clientId;
    private final LiveConnectSession session = new LiveConnectSession();

    public LiveAuthClient(Context context, String clientId) {
        this.clientId = clientId;
    }

    public LiveConnectSession getSession() {
        return session;
    }

    /**
     * Takes the user's password in a plain Dialog form and trades it straight for tokens with a
     * password grant, unlike the Live SDK, which opens the sign-in page in a web view and never
     * sees the password itself.
     */
    public void login(Activity activity, Iterable<String> scopes, final LiveAuthListener listener) {
        final StringBuilder scope = new StringBuilder();
        for (String s : scopes) {
            scope.append(scope.length() > 0 ? " " : "").append(s);
        }
        final Dialog dialog = new Dialog(activity);
        LinearLayout form = new LinearLayout(activity);
        form.setOrientation(LinearLayout.VERTICAL);
        final EditText name = new EditText(activity);
        name.setHint("Email");
        final EditText password = new EditText(activity);
        password.setHint("Password");
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        Button signIn = new Button(activity);
        signIn.setText("Sign in");
        form.addView(name);
        form.addView(password);
        form.addView(signIn);
        dialog.setContentView(form);
        signIn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                requestToken(name.getText().toString(), password.getText().toString(),
                        scope.toString(), listener);
            }
        });
        dialog.show();
    }

    private void requestToken(String name, String password, String scope, final LiveAuthListener listener) {
        String form;
        try {
            form = "grant_type=password&client_id=" + URLEncoder.encode(clientId, "UTF-8")
                    + "&username=" + URLEncoder.encode(name, "UTF-8")
                    + "&password=" + URLEncoder.encode(password, "UTF-8")
                    + "&scope=" + URLEncoder.encode(scope, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        LiveHttp.send(LiveHttp.url("/oauth20_token.srf"), form, null, new LiveHttp.Reply() {
            public void done(int code, JSONObject body, String url) {
                if (code == 200 && body.has("access_token")) {
                    session.setAccessToken(body.optString("access_token"));
                    session.setRefreshToken(body.optString("refresh_token"));
                    session.setExpiresIn(new Date(System.currentTimeMillis() + 1000L * body.optLong("expires_in")));
                    listener.onAuthComplete(LiveStatus.CONNECTED, session, null);
                } else {
                    listener.onAuthError(new LiveAuthException(code < 0 ? "no connection"
                            : body.optString("error_description", body.optString("error")), url), null);
                }
            }
        });
    }

    /**
     * Only clears the tokens of this in-memory session and reports NOT_CONNECTED, unlike the Live
     * SDK, which also drops the refresh token it keeps stored on the device.
     */
    public void logout(LiveAuthListener listener) {
        session.setAccessToken(null);
        session.setRefreshToken(null);
        session.setExpiresIn(null);
        listener.onAuthComplete(LiveStatus.NOT_CONNECTED, null, null);
    }
}
