/*
 * Hosts the Yandex login screen. onCreate builds the authorize URL and an OAuthController, and
 * TokenHelper may end the screen at once if an account of this type already exists. Each onResume
 * checks connectivity and, when online, shows the OAuth dialog and loads the page. The outcome
 * arrives through YandexAuthCallback in returnToken, which sets both the activity result and the
 * authenticator result before finishing; onDestroy dismisses the dialog.
 */
package com.teltario.service.yandex;

import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;

import com.teltario.service.AccountAuthenticator.Raws;
import com.teltario.service.AccountAuthenticator.Strings;
import com.teltario.service.AccountAuthenticator.helper.TokenHelper;
import com.teltario.service.yandex.oauth.OAuthCallback;
import com.teltario.service.yandex.oauth.OAuthController;

public class YandexAuthenticatorActivity extends AccountAuthenticatorActivity {
    /**
     * It is static, so all instances share it; each onCreate rebuilds it and onResume reads it.
     */
    private static Uri authUri;
    private OAuthController authController; 
    Context context;


    /**
     * Built during field initialisation, before onCreate, but it reads context only when a token
     * arrives, and by then onCreate has set it.
     */
    private OAuthCallback authCallback = new YandexAuthCallback(this);

    /**
     * Sends the name and token as both the activity result and the authenticator result, then
     * closes. The cancel and error paths pass null for both and close with a cancelled result.
     */
    final void returnToken(String name, String token) {
        // Only the token decides the outcome: a non-null token with a null name still reports
        // success.
        if (token == null) {
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }
        String action = "com.teltario.accounts.addyd"; 
        Intent locIntent = new Intent(action);
        Bundle accBundle = new Bundle();
        accBundle.putString(
                AccountManager.KEY_ACCOUNT_NAME, name);
        accBundle.putString(
                AccountManager.KEY_ACCOUNT_TYPE, "com.teltario.account.ydcloud");
        accBundle.putString(AccountManager.KEY_AUTHTOKEN, token);
        locIntent.putExtras(accBundle);
        setResult(Activity.RESULT_OK, locIntent);
        // AccountAuthenticatorActivity hands this bundle to the waiting AccountManager response
        // when finish runs; without it the caller would see a cancellation.
        setAccountAuthenticatorResult(accBundle);
        finish();
    }

    private boolean isNetworkUnavailable()
    {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // A missing active network, or one that is neither connected nor connecting, counts as
        // unavailable; the dialog is shown here, so onResume only branches on the result.
        if (info == null || !info.isConnectedOrConnecting()) {
            String message = getString(Strings.no_network);
            TokenHelper.showNoNetworkDialog(this,message);
            return true;
        }
        return false;
    }

    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = YandexAuthenticatorActivity.this;

        // The Raws.ratatable resource value is passed as is to TokenHelper.setActivityOrientation.
        boolean ratatable = getResources().getBoolean(Raws.ratatable);
        TokenHelper.setActivityOrientation(this, ratatable);

        // The server base can be overridden with the yandex.oauth.server system property;
        // response_type=token requests the implicit flow, so the token comes back in the redirect
        // URL's fragment.
        authUri = Uri.parse(System.getProperty("yandex.oauth.server", "https://oauth.yandex.ru") + "/authorize?" +
                "response_type=token&client_id=YOUR_YANDEX_CLIENT_ID");

        authController = new OAuthController(this, authUri, authCallback);
        
        // Placed after the controller is built, so authController is set before onResume or
        // onDestroy uses it.
        TokenHelper.getInstance(context)
            .finishIfAccountExists(
                this, 
                "com.teltario.account.ydcloud", 
                getResources().getString(Strings.yandex_account_only_one_alert));
        getActionBar().hide();
    }

    protected void onDestroy() {
        super.onDestroy();
        // If the dialog is showing, dismissing it runs OAuthDialog.onDismiss, which destroys its
        // WebView.
        if (authController != null) {
            authController.dismissDialog();
            authController = null;
        }
    }
     
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the login page reloads from scratch each time the activity
        // returns to the front.
        if (!isNetworkUnavailable())
          authController.showAndLoad(authUri.toString());
    }
   
}
