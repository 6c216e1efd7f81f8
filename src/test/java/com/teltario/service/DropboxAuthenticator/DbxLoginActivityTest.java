/*
 * Adds a Dropbox account end to end. The helper service's addAccount starts DbxLoginActivity,
 * which starts a sign-in screen in the Dropbox package, and that screen's reply brings the token
 * back to the helper's callback. The setup puts a Dropbox app on the device: the account type, an
 * installed package signed with one of DbxLoginActivity's own signature strings, and the
 * DropboxAppStandIn activity answering the authenticate action. A local sign-in server, started
 * before each test and stopped after it, checks the credentials typed into the form.
 */
package com.teltario.service.DropboxAuthenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.teltario.service.AccountAuthenticator.helper.AccountCallbackStub;
import com.teltario.service.AccountAuthenticator.helper.AccountHelper;
import com.teltario.service.AccountAuthenticator.helper.AccountHelperStub;
import com.teltario.service.AccountAuthenticator.helper.Authenticators;
import com.teltario.service.AccountAuthenticator.helper.TokenHelperService;
import com.teltario.stub.DropboxAppStandIn;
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

import java.lang.reflect.Field;
import java.util.Map;

/** A caller of the token helper service gets a Dropbox token through the Dropbox app's sign-in. */
@RunWith(RobolectricTestRunner.class)
public class DbxLoginActivityTest {
    static final String TYPE = "com.dropbox.android.account";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created in start with one accepted name and password, and stopped in stop under the same
     * key.
     */
    SignInServer server;

    @Before
    public void start() throws Exception {
        server = Authenticators.serve(new SignInServer(), "dropbox.server", "dana@example.com", "pw-dana");
        // the Dropbox app on the device: its account type, its signed package and its sign-in screen
        shadowOf(AccountManager.get(app)).addAuthenticator(TYPE);
        // Reads DbxLoginActivity's private static trustedSignatures array by reflection, and signs
        // the installed package with its second entry, so the package carries a signature that the
        // activity itself lists.
        Field trusted = DbxLoginActivity.class.getDeclaredField("trustedSignatures");
        trusted.setAccessible(true);
        PackageInfo dropbox = new PackageInfo();
        dropbox.packageName = "com.dropbox.android";
        dropbox.signatures = new Signature[] {new Signature(((String[]) trusted.get(null))[1])};
        shadowOf(app.getPackageManager()).installPackage(dropbox);
        // DropboxAppStandIn is registered under the Dropbox package name with a filter for the
        // authenticate action, so an intent for that action resolves to it.
        ComponentName screen = new ComponentName(dropbox.packageName, DropboxAppStandIn.class.getName());
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(screen);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(
                screen, new IntentFilter("com.dropbox.android.AUTHENTICATE_V2"));
    }

    @After
    public void stop() {
        Authenticators.stop(server, "dropbox.server");
    }

    @Test
    public void addAccountThroughTheHelperGivesTheToken() throws Exception {
        Intent bind = new Intent().setClassName(app, TokenHelperService.class.getName());
        AccountHelper helper = AccountHelperStub.asInterface(
                Robolectric.buildService(TokenHelperService.class, bind).create().get().onBind(bind));
        // A one-element array lets the anonymous callback hand its map out, because a captured
        // local must be effectively final.
        final Map[] result = new Map[1];
        helper.addAccount(TYPE, "dropbox", new AccountCallbackStub() {
            public void onResult(Map map) { result[0] = map; }
        });

        // The helper's addAccount started DbxLoginActivity; building it with that intent and
        // running setup makes it start the Dropbox screen in turn.
        Intent login = shadowOf(app).getNextStartedActivity();
        ActivityController<DbxLoginActivity> dbx = Robolectric.buildActivity(DbxLoginActivity.class, login).setup();
        Intent toDropbox = shadowOf(app).getNextStartedActivity();
        assertEquals("com.dropbox.android", toDropbox.getPackage());
        ActivityController<DropboxAppStandIn> dropboxApp =
                Robolectric.buildActivity(DropboxAppStandIn.class, toDropbox).setup();
        // The form is the first child of the content view; the name goes in child 0, the password
        // in child 1, and child 3 is clicked to sign in.
        LinearLayout form = (LinearLayout) ((android.view.ViewGroup) dropboxApp.get().findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText("dana@example.com");
        ((EditText) form.getChildAt(1)).setText("pw-dana");
        form.getChildAt(3).performClick();
        // Sign-in finishes asynchronously, so this polls until the Dropbox screen finishes, then
        // hands the intent it started back to DbxLoginActivity as a new intent.
        Authenticators.idleUntil(() -> dropboxApp.get().isFinishing());
        dbx.newIntent(shadowOf(app).getNextStartedActivity());

        assertTrue(dbx.get().isFinishing());
        assertEquals("dana@example.com", result[0].get(AccountManager.KEY_ACCOUNT_NAME));
        String token = (String) result[0].get(AccountManager.KEY_AUTHTOKEN);
        // The token is a JSON string whose key field must be 32 characters long; the next line
        // checks that the helper service then returns the same token.
        assertEquals(32, new JSONObject(token).getString("ASUS_DROPBOX_TOKEN_KEY").length());
        assertEquals(token, Authenticators.tokenFromHelper(app, TYPE, "dropbox").get(AccountManager.KEY_AUTHTOKEN));
    }
}
