package com.teltario.service.AccountAuthenticator.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.teltario.service.OneDriveAuthenticator.SDAuthenticatorActivity;
import com.teltario.service.OneDriveAuthenticator.SDAuthenticatorTest;
import com.teltario.stub.SignInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** The helper activity's sign-in and token flows, run from a caller of the token helper service. */
@RunWith(RobolectricTestRunner.class)
public class TokenHelperActivityTest {
    static final String GOOGLE = "com.google";
    static final String DRIVE = "oauth2: https://www.googleapis.com/auth/drive";
    final Application app = RuntimeEnvironment.getApplication();
    final AccountManager accounts = AccountManager.get(app);

    @Before
    public void forgetEarlierTests() throws Exception {
        Authenticators.forgetEarlierTests();
    }

    /**
     * A caller asks for a OneDrive token while the device has no account (token_action_login): the
     * framework's getAuthTokenByFeatures finds none, has the app's authenticator add one, which starts
     * its sign-in from the helper activity, and the token of the account signed in reaches the caller.
     */
    @Test
    @Config(shadows = Authenticators.AccountService.class)
    public void withoutAccountTheSignInAddsOneAndItsTokenReachesTheCaller() throws Exception {
        SignInServer server = new SignInServer();
        server.addUser("olga@example.com", "pass1");
        System.setProperty("live.server", server.url());
        try {
            shadowOf(accounts).addAuthenticator(TokenHelperServiceTest.TYPE);
            TokenHelperServiceTest.Result caller = new TokenHelperServiceTest.Result();
            TokenHelperServiceTest.bind(app).addAccount(TokenHelperServiceTest.TYPE, TokenHelperServiceTest.TOKEN_TYPE, caller);

            ActivityController<TokenHelperActivity> login = startNext(app, "token_action_login");
            shadowOf(Looper.getMainLooper()).idle();
            Intent signIn = shadowOf(login.get()).getNextStartedActivity();
            assertEquals(SDAuthenticatorActivity.class.getName(), signIn.getComponent().getClassName());
            SDAuthenticatorTest.signIn(signIn, "olga@example.com", "pass1");
            Authenticators.idleUntil(() -> caller.result != null);

            Account olga = new Account("olga@example.com", TokenHelperServiceTest.TYPE);
            assertEquals("olga@example.com", caller.result.get(AccountManager.KEY_ACCOUNT_NAME));
            assertEquals(accounts.peekAuthToken(olga, TokenHelperServiceTest.TOKEN_TYPE),
                    caller.result.get(AccountManager.KEY_AUTHTOKEN));
            assertEquals("true", caller.result.get("key_fresh_token"));
            assertTrue(login.get().isFinishing());
        } finally {
            server.stop();
            System.clearProperty("live.server");
        }
    }

    static ActivityController<TokenHelperActivity> startNext(Application app, String command) {
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(TokenHelperActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(command, next.getStringExtra("TOKEN_ACTION_COMMAND"));
        return Robolectric.buildActivity(TokenHelperActivity.class, next).setup();
    }

    /**
     * With a Google account on the device, a caller is asked to add one more (token_action_login_mutil):
     * the device's add-account screen adds it, and as Google's authenticator has no token for it yet,
     * its consent screen runs from token_action_get before the token reaches the caller.
     */
    @Test
    public void anotherGoogleAccountIsAddedAndItsTokenFollowsConsent() throws Exception {
        shadowOf(accounts).addAuthenticator(GOOGLE); // Google's authenticator, another app on the device
        accounts.addAccountExplicitly(new Account("ann@gmail.com", GOOGLE), null, null);
        TokenHelperServiceTest.Result caller = new TokenHelperServiceTest.Result();
        TokenHelperServiceTest.bind(app).getAuthToken(GOOGLE, DRIVE, caller);

        ActivityController<TokenHelperActivity> login = startNext(app, "token_action_login_mutil");
        Account bob = new Account("bob@gmail.com", GOOGLE);
        shadowOf(accounts).addAccount(bob); // the user adds bob on the device's add-account screen
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(login.get().isFinishing());

        ActivityController<TokenHelperActivity> get = startNext(app, "token_action_get");
        ShadowActivity.IntentForResult consent = shadowOf(get.get()).getNextStartedActivityForResult();
        accounts.setAuthToken(bob, DRIVE, "tok-bob"); // bob consents
        shadowOf(get.get()).receiveResult(consent.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("bob@gmail.com", caller.result.get(AccountManager.KEY_ACCOUNT_NAME));
        assertEquals("tok-bob", caller.result.get(AccountManager.KEY_AUTHTOKEN));
        assertTrue(get.get().isFinishing());
    }
}
