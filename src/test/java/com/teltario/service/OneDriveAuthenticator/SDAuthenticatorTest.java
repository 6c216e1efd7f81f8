/*
 * Adds a OneDrive account through the intent that the authenticator's addAccount answers with;
 * that intent starts SDAuthenticatorActivity, which shows a sign-in dialog. Each test checks the
 * outcome in the account manager and through the token helper. A sign-in server started before
 * each test accepts one name and password. The public static signIn lets other tests run the same
 * dialog steps with their own intent.
 */
package com.teltario.service.OneDriveAuthenticator;

import static org.junit.Assert.assertEquals;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;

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

/** A OneDrive account is added through its authenticator and the sign-in of the Live client. */
@RunWith(RobolectricTestRunner.class)
public class SDAuthenticatorTest {
    static final String TYPE = "com.teltario.account.skydriver";
    static final String TOKEN_TYPE = "com.teltario.service.authentication.sd";
    final Application app = RuntimeEnvironment.getApplication();
    SignInServer server;

    @Before
    public void start() throws Exception {
        server = Authenticators.serve(new SignInServer(), "live.server", "olga@example.com", "pass1");
    }

    @After
    public void stop() {
        Authenticators.stop(server, "live.server");
    }

    /** Opens the sign-in activity that addAccount answers with and signs in on its form. */
    SDAuthenticatorActivity signIn(String name, String password) throws Exception {
        // Authenticators.addAccount supplies the intent that starts the sign-in activity, and the
        // static overload then drives it.
        return signIn(Authenticators.addAccount(app, TYPE, TOKEN_TYPE), name, password);
    }

    /** Signs in on the form of the sign-in activity that intent starts. */
    public static SDAuthenticatorActivity signIn(Intent intent, String name, String password) throws Exception {
        ActivityController<SDAuthenticatorActivity> controller =
                Robolectric.buildActivity(SDAuthenticatorActivity.class, intent).setup();
        // The form is the latest dialog, not the activity's layout. Its focused view is a text
        // field whose parent holds the name field, the password field and, at index 2, the button
        // that is clicked.
        Dialog form = ShadowDialog.getLatestDialog();
        LinearLayout fields = (LinearLayout) ((EditText) form.getWindow().getDecorView()
                .findFocus()).getParent();
        ((EditText) fields.getChildAt(0)).setText(name);
        ((EditText) fields.getChildAt(1)).setText(password);
        fields.getChildAt(2).performClick();
        // Returns once the activity finishes, whether the sign-in succeeded or was refused, so
        // callers check the outcome themselves.
        Authenticators.idleUntil(() -> controller.get().isFinishing());
        return controller.get();
    }

    @Test
    public void signInAddsTheAccountAndItsToken() throws Exception {
        signIn("olga@example.com", "pass1");

        Account[] accounts = AccountManager.get(app).getAccountsByType(TYPE);
        assertEquals(1, accounts.length);
        assertEquals("olga@example.com", accounts[0].name);
        String stored = AccountManager.get(app).peekAuthToken(accounts[0], TOKEN_TYPE);
        // The stored token is JSON whose token field must be 32 characters long, and the helper
        // service must return the same string.
        assertEquals(32, new JSONObject(stored).getString("ASUS_SKYDRIVER_TOKEN").length());
        assertEquals(stored, Authenticators.tokenFromHelper(app, TYPE, TOKEN_TYPE).get(AccountManager.KEY_AUTHTOKEN));
    }

    @Test
    public void wrongPasswordAddsNoAccount() throws Exception {
        SDAuthenticatorActivity activity = signIn("olga@example.com", "wrong");

        // A refused sign-in leaves no account behind and ends the activity with RESULT_CANCELED.
        assertEquals(0, AccountManager.get(app).getAccountsByType(TYPE).length);
        assertEquals(android.app.Activity.RESULT_CANCELED, org.robolectric.Shadows.shadowOf(activity).getResultCode());
    }
}
