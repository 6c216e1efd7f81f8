// Stand-in for the Google consent page that a UserRecoverableAuthException's intent opens: it asks
// whether the account lets the app use the scope. "Allow" keeps the consent for the next token
// request and answers RESULT_OK with the account name; "Deny" answers RESULT_CANCELED with the account name.
package com.google.android.gms.auth;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AuthConsentActivity extends Activity {
    static final String EXTRA_ACCOUNT = "account";
    static final String EXTRA_SCOPE = "scope";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String account = getIntent().getStringExtra(EXTRA_ACCOUNT);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        TextView question = new TextView(this);
        question.setText(account + ": allow this app " + getIntent().getStringExtra(EXTRA_SCOPE) + "?");
        Button allow = new Button(this);
        allow.setText("Allow");
        allow.setOnClickListener(v -> {
            getSharedPreferences(GoogleAuthUtil.PREFS, Context.MODE_PRIVATE).edit().putBoolean("consent:" + account, true).apply();
            setResult(RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account)
                    .putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google"));
            finish();
        });
        Button deny = new Button(this);
        deny.setText("Deny");
        deny.setOnClickListener(v -> {
            setResult(RESULT_CANCELED, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account));
            finish();
        });
        page.addView(question);
        page.addView(allow);
        page.addView(deny);
        setContentView(page);
    }
}
