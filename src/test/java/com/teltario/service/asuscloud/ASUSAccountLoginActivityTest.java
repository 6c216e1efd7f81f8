/*
 * Tests the vendor account's login activity, whose start page leads to a sign-in form or a
 * registration form. Each form is filled and submitted against a local account server that accepts
 * one name and password. A successful sign-in or registration finishes the activity with the
 * account name and a token in its result intent, and the token helper service then returns that
 * same token. A refused password shows an error text on the page, and a refused registration
 * brings the form back. The ask helper binds the token helper service to check confirmCredentials
 * and addAccountForType after a sign-in.
 */
package com.teltario.service.asuscloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.teltario.service.AccountAuthenticator.Ids;
import com.teltario.service.AccountAuthenticator.helper.AccountCallbackStub;
import com.teltario.service.AccountAuthenticator.helper.AccountHelper;
import com.teltario.service.AccountAuthenticator.helper.AccountHelperStub;
import com.teltario.service.AccountAuthenticator.helper.Authenticators;
import com.teltario.service.AccountAuthenticator.helper.CloudsProvider;
import com.teltario.service.AccountAuthenticator.helper.TokenHelperService;
import com.teltario.stub.AccountServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

/** The vendor account signs in on its start and sign-in pages against the account servers. */
@RunWith(RobolectricTestRunner.class)
public class ASUSAccountLoginActivityTest {
    static final String TYPE = "com.teltario.account.asusservice";
    /**
     * Two token types of the same account type: the sign-in page is opened with AWS as its token
     * label, and AAE is requested later through addAccountForType.
     */
    static final String AWS = "com.teltario.asusservice.aws";
    static final String AAE = "com.teltario.asusservice.aae";
    final Application app = RuntimeEnvironment.getApplication();
    AccountServer server;

    @Before
    public void start() throws Exception {
        server = Authenticators.serve(new AccountServer(), "account.server", "mia@example.com", "Secret1");
    }

    @After
    public void stop() {
        Authenticators.stop(server, "account.server");
    }

    /** Signs in on the sign-in page (also the home cloud's paste test's sign-in). */
    public static ActivityController<ASUSAccountLoginActivity> signIn(String name, String password) throws Exception {
        // The token label extra names the token type that the sign-in is for, here AWS.
        Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), ASUSAccountLoginActivity.class.getName())
                .putExtra(AccountManager.KEY_AUTH_TOKEN_LABEL, AWS);
        ActivityController<ASUSAccountLoginActivity> controller =
                Robolectric.buildActivity(ASUSAccountLoginActivity.class, intent).setup();
        Activity activity = controller.get();
        // The start page's sign-in button switches to the sign-in form; idling the main looper
        // lets that switch happen before the fields are filled.
        activity.findViewById(Ids.signIn).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((EditText) activity.findViewById(Ids.login_id_edit)).setText(name);
        ((EditText) activity.findViewById(Ids.login_password_edit)).setText(password);
        activity.findViewById(Ids.sign_in).performClick();
        // Stops waiting at either outcome, so a refused password returns with the error text shown
        // and the activity still open.
        Authenticators.idleUntil(() -> activity.isFinishing()
                || ((TextView) activity.findViewById(Ids.error_message)).length() > 0);
        // Returns the controller so callers can reach the shadow's result intent; other test
        // classes reuse this sign-in through it.
        return controller;
    }

    @Test
    public void signInStoresTheAccountAndToken() throws Exception {
        ActivityController<ASUSAccountLoginActivity> controller = signIn("mia@example.com", "Secret1");

        Intent result = shadowOf(controller.get()).getResultIntent();
        assertEquals("mia@example.com", result.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
        String token = result.getStringExtra(AccountManager.KEY_AUTHTOKEN);
        // The token is JSON whose token field is 32 characters long, and the helper service must
        // return the same string.
        assertEquals(32, new JSONObject(token).getString("token").length());
        Map helper = Authenticators.tokenFromHelper(app, TYPE, AWS);
        assertEquals(token, helper.get(AccountManager.KEY_AUTHTOKEN));
    }

    @Test
    public void wrongPasswordIsRefusedOnThePage() throws Exception {
        ActivityController<ASUSAccountLoginActivity> controller = signIn("mia@example.com", "nope");

        assertEquals(app.getString(com.teltario.service.AccountAuthenticator.Strings.signin_failed),
                ((TextView) controller.get().findViewById(Ids.error_message)).getText().toString());
        // A refused sign-in sets no result intent at all.
        assertNull(shadowOf(controller.get()).getResultIntent());
    }

    /** Opens the sign-in screen, goes to its registration form and signs up the name. */
    private Activity signUp(String name) {
        Intent intent = new Intent().setClassName(app, ASUSAccountLoginActivity.class.getName())
                .putExtra(AccountManager.KEY_AUTH_TOKEN_LABEL, AWS);
        Activity activity = Robolectric.buildActivity(ASUSAccountLoginActivity.class, intent).setup().get();
        // The register button opens the registration form; both password fields get the same
        // value, so the password check cannot be what refuses the sign-up.
        activity.findViewById(Ids.register).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((EditText) activity.findViewById(Ids.registe_id_edit)).setText(name);
        ((EditText) activity.findViewById(Ids.registe_password_edit)).setText("LongPass9");
        ((EditText) activity.findViewById(Ids.confirm_password_edit)).setText("LongPass9");
        // Returns without waiting, so each test waits for the outcome it expects.
        activity.findViewById(Ids.sign_up).performClick();
        return activity;
    }

    @Test
    public void registrationSignsTheNewUserIn() throws Exception {
        Activity activity = signUp("leo@example.com");
        Authenticators.idleUntil(activity::isFinishing);

        assertEquals("leo@example.com", shadowOf(activity).getResultIntent().getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
        assertEquals(shadowOf(activity).getResultIntent().getStringExtra(AccountManager.KEY_AUTHTOKEN),
                Authenticators.tokenFromHelper(app, TYPE, AWS).get(AccountManager.KEY_AUTHTOKEN));
    }

    @Test
    public void refusedRegistrationGivesTheFormBackWithItsButtons() throws Exception {
        // This is the name that the server accepts for sign-in, and registering it is refused, so
        // the test waits for the registration form to become visible again.
        Activity activity = signUp("mia@example.com");
        Authenticators.idleUntil(() -> activity.findViewById(Ids.registe_ui).getVisibility() == View.VISIBLE);

        assertFalse(activity.isFinishing());
        assertEquals(View.VISIBLE, activity.findViewById(Ids.sign_up).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(Ids.sign_cancle).getVisibility());
    }

    /** Asks the token helper service, bound through its intent, through one of its vendor-account calls. */
    interface Call {
        /**
         * Makes one AccountHelper call with the callback that ask supplies.
         */
        void on(AccountHelper helper, AccountCallbackStub caller) throws Exception;
    }

    static Map ask(Application app, Call call) throws Exception {
        Intent bind = new Intent().setClassName(app, TokenHelperService.class.getName());
        AccountHelper helper = AccountHelperStub.asInterface(
                Robolectric.buildService(TokenHelperService.class, bind).create().get().onBind(bind));
        // The array cell lets the anonymous callback pass its map out, and ask polls until it is
        // set.
        final Map[] result = new Map[1];
        call.on(helper, new AccountCallbackStub() {
            public void onResult(Map map) { result[0] = map; }
        });
        // Waits until the callback has stored its map before returning it.
        Authenticators.idleUntil(() -> result[0] != null);
        return result[0];
    }

    @Test
    public void confirmCredentialsSignsInAgainWithTheStoredPassword() throws Exception {
        // Signs in first, so the account is stored; the token from that sign-in is what
        // confirmCredentials is expected to return.
        String token = shadowOf(signIn("mia@example.com", "Secret1").get()).getResultIntent()
                .getStringExtra(AccountManager.KEY_AUTHTOKEN);

        Map result = ask(app, (helper, caller) -> helper.confirmCredentials(TYPE, AWS, caller));

        assertEquals("mia@example.com", result.get(AccountManager.KEY_ACCOUNT_NAME));
        assertEquals(token, result.get(AccountManager.KEY_AUTHTOKEN));
    }

    @Test
    public void addAccountForTypeGivesTheNamedAccountsDeviceToken() throws Exception {
        signIn("mia@example.com", "Secret1");

        Map result = ask(app, (helper, caller) -> helper.addAccountForType("mia@example.com", TYPE, AAE, caller));

        // Reads the AAE token stored for the named account directly from CloudsProvider, to
        // compare it with the token in the callback.
        String stored = CloudsProvider.getInstance(app).getAuthToken("mia@example.com", TYPE, AAE).authToken;
        assertNotNull(stored);
        assertEquals(stored, result.get(AccountManager.KEY_AUTHTOKEN));
    }
}
