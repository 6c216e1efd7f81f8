package com.teltario.service.AccountAuthenticator.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.accounts.IAccountManager;
import android.accounts.IAccountManagerResponse;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import com.teltario.stub.UserServer;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * What the system does for an app's authenticator, which Robolectric's AccountManager doesn't:
 * registers the account type, binds the authenticator service that the manifest names for it,
 * and calls its addAccount; and a caller of the token helper service.
 */
public class Authenticators {
    /** Gives the intent of the sign-in activity that the authenticator of type answers addAccount with. */
    public static Intent addAccount(Application app, String type, String tokenType) throws Exception {
        shadowOf(AccountManager.get(app)).addAuthenticator(type);
        final Bundle[] reply = new Bundle[1];
        authenticator(app, type).addAccount(new IAccountAuthenticatorResponse.Stub() {
            public void onResult(Bundle result) { reply[0] = result; }
            public void onRequestContinued() { }
            public void onError(int code, String message) { }
        }, type, tokenType, null, new Bundle());
        return reply[0].getParcelable(AccountManager.KEY_INTENT);
    }

    /** Binds the authenticator service that the manifest names for type. */
    static IAccountAuthenticator authenticator(Application app, String type) throws Exception {
        shadowOf(app).grantPermissions("android.permission.ACCOUNT_MANAGER");
        Intent bind = new Intent("android.accounts.AccountAuthenticator").setPackage(app.getPackageName());
        IAccountAuthenticator authenticator = null;
        List<ResolveInfo> services = app.getPackageManager().queryIntentServices(bind, 0);
        for (ResolveInfo info : services) {
            Class<? extends Service> cls = Class.forName(info.serviceInfo.name).asSubclass(Service.class);
            Intent intent = new Intent(bind).setClassName(app, info.serviceInfo.name);
            Service service = Robolectric.buildService(cls, intent).create().get();
            IAccountAuthenticator candidate = IAccountAuthenticator.Stub.asInterface(service.onBind(intent));
            if (info.serviceInfo.metaData == null || authenticatorType(app, info).equals(type)) {
                authenticator = candidate;
            }
        }
        return authenticator;
    }

    /**
     * The system's account service, which Robolectric's AccountManager lacks (it has no context,
     * main handler or service): gives the framework's AccountManager a service that finds the one
     * account of a type and has the app's authenticator for the type add one, so that
     * getAuthTokenByFeatures and addAccount run as on a device: the framework starts the
     * authenticator's sign-in from the caller's activity and finishes when it answers.
     */
    @Implements(AccountManager.class)
    public static class AccountService extends ShadowAccountManager {
        @RealObject AccountManager manager;

        @Override
        @Implementation
        protected void __constructor__(Context context, IAccountManager unused) {
            super.__constructor__(context, unused);
            IAccountManager service = (IAccountManager) Proxy.newProxyInstance(IAccountManager.class.getClassLoader(),
                    new Class<?>[] {IAccountManager.class}, (proxy, method, args) -> {
                        IAccountManagerResponse response = (IAccountManagerResponse) args[0];
                        if (method.getName().equals("getAccountByTypeAndFeatures")) {
                            Account[] found = getAccountsByType((String) args[1]);
                            Bundle result = new Bundle();
                            if (found.length == 1) { // (several would get the system's account chooser)
                                result.putString(AccountManager.KEY_ACCOUNT_NAME, found[0].name);
                                result.putString(AccountManager.KEY_ACCOUNT_TYPE, found[0].type);
                            }
                            response.onResult(result);
                        } else if (method.getName().equals("addAccount")) {
                            authenticator((Application) context.getApplicationContext(), (String) args[1]).addAccount(
                                    new IAccountAuthenticatorResponse.Stub() {
                                        public void onResult(Bundle result) throws RemoteException { response.onResult(result); }
                                        public void onRequestContinued() { }
                                        public void onError(int code, String message) throws RemoteException { response.onError(code, message); }
                                    }, (String) args[1], (String) args[2], (String[]) args[3], (Bundle) args[5]);
                        } else {
                            throw new UnsupportedOperationException(method.getName());
                        }
                        return null;
                    });
            Shadow.invokeConstructor(AccountManager.class, manager, ClassParameter.from(Context.class, context),
                    ClassParameter.from(IAccountManager.class, service));
        }

        @Override
        @Implementation
        protected AccountManagerFuture<Bundle> addAccount(String type, String tokenType, String[] features,
                Bundle options, Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
            return reflector(Framework.class, manager).addAccount(type, tokenType, features, options, activity, callback, handler);
        }

        @ForType(AccountManager.class)
        interface Framework {
            @Direct
            AccountManagerFuture<Bundle> addAccount(String type, String tokenType, String[] features,
                    Bundle options, Activity activity, AccountManagerCallback<Bundle> callback, Handler handler);
        }
    }

    private static String authenticatorType(Application app, ResolveInfo info) throws Exception {
        int xml = app.getPackageManager().getServiceInfo(
                new android.content.ComponentName(app, info.serviceInfo.name),
                android.content.pm.PackageManager.GET_META_DATA).metaData.getInt("android.accounts.AccountAuthenticator");
        android.content.res.XmlResourceParser parser = app.getResources().getXml(xml);
        while (parser.next() != org.xmlpull.v1.XmlPullParser.START_TAG) { }
        return parser.getAttributeValue("http://schemas.android.com/apk/res/android", "accountType");
    }

    /** Drops the process-wide helper and provider of an earlier test, which hold its app and database. */
    public static void forgetEarlierTests() throws Exception {
        for (Class<?> c : new Class<?>[] {TokenHelper.class, CloudsProvider.class}) {
            java.lang.reflect.Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /** Forgets earlier tests, adds the user to the stand-in server and points the setting at it. */
    public static <S extends UserServer> S serve(S server, String setting, String user, String password) throws Exception {
        forgetEarlierTests();
        server.addUser(user, password);
        System.setProperty(setting, server.url());
        return server;
    }

    /** Stops the stand-in server and drops its setting. */
    public static void stop(UserServer server, String setting) {
        server.stop();
        System.clearProperty(setting);
    }

    /** Runs the main looper until done holds, while background work (HTTP, AsyncTask) goes on. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Asks the token helper service, bound through its intent, for the token of type. */
    public static Map tokenFromHelper(Application app, String type, String tokenType) throws Exception {
        AccountHelper helper = TokenHelperServiceTest.bind(app);
        final TokenHelperServiceTest.Result caller = new TokenHelperServiceTest.Result();
        helper.getAuthToken(type, tokenType, caller);
        idleUntil(() -> caller.result != null);
        assertEquals(type, caller.result.get(AccountManager.KEY_ACCOUNT_TYPE));
        return caller.result;
    }
}
