/*
 * Tests the token helper service through its binder interface, the way another component would
 * reach it. Each test registers the account type with the shadowed AccountManager, stores accounts
 * and tokens there, binds the service through its manifest intent and calls one AccountHelper
 * method. Answers arrive through a callback stub, so the tests idle the main looper or poll before
 * asserting. Before each test, Authenticators.forgetEarlierTests resets what earlier tests left
 * behind.
 */
package com.teltario.service.AccountAuthenticator.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/** The token helper service, bound through its intent, hands stored tokens to its callers. */
@RunWith(RobolectricTestRunner.class)
public class TokenHelperServiceTest {
    static final String TYPE = "com.teltario.account.skydriver";
    static final String TOKEN_TYPE = "com.teltario.service.authentication.sd";

    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs before every test, so each test starts from the state that
     * Authenticators.forgetEarlierTests resets.
     */
    @org.junit.Before
    public void forgetEarlierTests() throws Exception {
        Authenticators.forgetEarlierTests();
    }

    /** Binds the service as another part would, through the intent the manifest serves. */
    static AccountHelper bind(Application app) {
        Intent intent = new Intent().setClassName(app, TokenHelperService.class.getName());
        // Fails unless exactly one manifest service answers this explicit intent, so the binding
        // goes through the declared component and not just the class.
        assertTrue(app.getPackageManager().queryIntentServices(intent, 0).size() == 1);
        // Robolectric builds the service and runs onCreate; onBind then returns the binder that
        // asInterface wraps as an AccountHelper.
        TokenHelperService service = Robolectric.buildService(TokenHelperService.class, intent).create().get();
        return AccountHelperStub.asInterface(service.onBind(intent));
    }

    /** Collects what the service reports. */
    static class Result extends AccountCallbackStub {
        /**
         * Stays null until onResult runs, so reading it before the looper is idled throws a
         * NullPointerException at the get calls.
         */
        Map result;

        @Override
        public void onResult(Map result) {
            this.result = result;
        }
    }

    @Test
    public void storedTokenReachesTheCaller() throws Exception {
        shadowOf(AccountManager.get(app)).addAuthenticator(TYPE);
        Account account = new Account("Ann", TYPE);
        AccountManager.get(app).addAccountExplicitly(account, null, null);
        AccountManager.get(app).setAuthToken(account, TOKEN_TYPE, "tok-ann");

        AccountHelper helper = bind(app);
        assertTrue(helper.isAccountAvailable(TYPE));
        Result caller = new Result();
        helper.getAuthToken(TYPE, TOKEN_TYPE, caller);
        // Runs the work posted to the main looper, so onResult has stored the map before the
        // asserts read it.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("tok-ann", caller.result.get(AccountManager.KEY_AUTHTOKEN));
        assertEquals("Ann", caller.result.get(AccountManager.KEY_ACCOUNT_NAME));
        // Besides the token and the account name, the reply map carries a command entry that names
        // the get action.
        assertEquals("token_action_get", caller.result.get("TOKEN_ACTION_COMMAND"));
    }

    /**
     * Adds an account of TYPE whose token is "tok-" followed by its name, so each account's token
     * is distinct: the name Bob gives tok-Bob.
     */
    static Account addWithToken(Application app, String name) {
        Account account = new Account(name, TYPE);
        AccountManager.get(app).addAccountExplicitly(account, null, null);
        AccountManager.get(app).setAuthToken(account, TOKEN_TYPE, "tok-" + name);
        return account;
    }

    @Test
    public void theNamedAccountsTokenReachesTheCaller() throws Exception {
        shadowOf(AccountManager.get(app)).addAuthenticator(TYPE);
        addWithToken(app, "Ann");
        addWithToken(app, "Bob");

        Result caller = new Result();
        // Two accounts of the same type are stored, so the name argument alone picks the account
        // whose token comes back.
        bind(app).getAuthTokenForType("Bob", TYPE, TOKEN_TYPE, caller);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Bob", caller.result.get(AccountManager.KEY_ACCOUNT_NAME));
        assertEquals("tok-Bob", caller.result.get(AccountManager.KEY_AUTHTOKEN));
    }

    @Test
    public void removeAccountTokensDropsTheStoredToken() throws Exception {
        shadowOf(AccountManager.get(app)).addAuthenticator(TYPE);
        Account ann = addWithToken(app, "Ann");

        bind(app).removeAccountTokens(TYPE, TOKEN_TYPE);

        // Removal finishes asynchronously, so this polls until the stored token is gone; the next
        // assert shows that the account itself stays.
        Authenticators.idleUntil(() -> AccountManager.get(app).peekAuthToken(ann, TOKEN_TYPE) == null);
        assertEquals(1, AccountManager.get(app).getAccountsByType(TYPE).length);
    }
}
