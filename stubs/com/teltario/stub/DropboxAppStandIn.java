// Stand-in for the Dropbox app, another app on the device (package com.dropbox.android) that
// answers com.dropbox.android.AUTHENTICATE_V2: a plain sign-in form whose credentials go to the
// sign-in stand-in (setting dropbox.server). On success it keeps the user's Dropbox account on
// the device, as that app does, and sends the token, secret, uid and the caller's AUTH_STATE back
// to CALLING_PACKAGE/CALLING_CLASS; a wrong password is refused on the form.
package com.teltario.stub;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class DropboxAppStandIn extends Activity {
    private EditText email;
    private EditText password;
    private TextView error;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        email = new EditText(this);
        email.setHint("Email");
        password = new EditText(this);
        password.setHint("Password");
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        error = new TextView(this);
        Button signIn = new Button(this);
        signIn.setText("Sign in");
        signIn.setOnClickListener(v -> signIn(email.getText().toString(), password.getText().toString()));
        form.addView(email);
        form.addView(password);
        form.addView(error);
        form.addView(signIn);
        setContentView(form);
    }

    private void signIn(final String name, final String secret) {
        final Intent request = getIntent();
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            JSONObject answer = null;
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("dropbox.server",
                        "https://www.dropbox.example") + "/dropbox/login").openConnection();
                c.setDoOutput(true);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(("email=" + URLEncoder.encode(name, "UTF-8") + "&password=" + URLEncoder.encode(secret, "UTF-8")
                            + "&consumer_key=" + URLEncoder.encode(request.getStringExtra("CONSUMER_KEY"), "UTF-8")).getBytes("UTF-8"));
                }
                if (c.getResponseCode() == 200) {
                    answer = new JSONObject(SignInServer.read(c.getInputStream()));
                }
            } catch (Exception e) {
                answer = null;
            }
            final JSONObject result = answer;
            main.post(() -> finishSignIn(name, result));
        }).start();
    }

    private void finishSignIn(String name, JSONObject result) {
        if (result == null) {
            error.setText("Wrong email or password");
            return;
        }
        AccountManager.get(this).addAccountExplicitly(new Account(name, "com.dropbox.android.account"), null, null);
        Intent reply = new Intent().setClassName(getIntent().getStringExtra("CALLING_PACKAGE"),
                getIntent().getStringExtra("CALLING_CLASS"));
        reply.putExtra("ACCESS_TOKEN", result.optString("token"));
        reply.putExtra("ACCESS_SECRET", result.optString("secret"));
        reply.putExtra("UID", result.optString("uid"));
        reply.putExtra("AUTH_STATE", getIntent().getStringExtra("AUTH_STATE"));
        startActivity(reply);
        finish();
    }
}
