/*
 * Routes auth-token requests from remote IAsusAccountCallback clients to one of two stores.
 * Account types with a registered authenticator go to the system AccountManager; all other types
 * go to the CloudsProvider private token store. Requests that need user interaction become intents
 * for a helper or login activity, and HelperActivityCallbackItem objects tie that activity to the
 * pending request that the ByFakeActivity methods later complete. Each outcome is a Bundle whose
 * "key_callback_id" holds the client callback's hashCode, and feedBack uses that id to find the
 * callback registered through registerCallBack, deliver the result and unregister it. The
 * singleton's static context and AccountManager are replaced on every getInstance call.
 */
package com.teltario.service.AccountAuthenticator.helper;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorDescription;
import android.accounts.AuthenticatorException;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.teltario.service.AccountAuthenticator.R;
import com.teltario.service.BaiduPCS.BaiduAuthenticatorActivity;
import com.teltario.service.OneDriveAuthenticator.SDAuthenticatorActivity;
import com.teltario.service.asuscloud.AAEAuthenticator;
import com.teltario.service.asuscloud.client.AESEncryptor;
import com.teltario.service.asuscloud.client.AWSJsonToken;
import com.teltario.service.asuscloud.client.AWSLogin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class TokenUtils {
    private static String TAG = "TokenUtils.java";
    /**
     * These are static and are overwritten by initParams on every getInstance call, so every
     * method works with the context most recently passed to getInstance.
     */
    private static AccountManager mAccountManager;
    private static Context mContext;
    private static TokenUtils tokenUtilInstance;
    /**
     * This is the token store for account types with no registered authenticator, as decided by
     * hasAuthenticator.
     */
    private CloudsProvider mCloudsProvider;
    /**
     * Clients waiting for a result are registered here with their hashCode as the cookie, and
     * getCallbackByHashCode finds them by that same hashCode. cleanCallbacks sets this to null,
     * and registerCallBack or initParams create it again.
     */
    private RemoteCallbackList<IAsusAccountCallback> mRemoteCallbackList = new RemoteCallbackList<IAsusAccountCallback>();
    /**
     * These are requests that have a helper activity open; the synchronized methods guard every
     * access through this instance's monitor.
     */
    private List<HelperActivityCallbackItem> mHelperActivityCallbackItems = new ArrayList<HelperActivityCallbackItem>();

    private TokenUtils() {
    }

    /**
     * The instance is created once, but initParams runs on every call, so a later caller's context
     * replaces the one held for all earlier callers.
     */
    public static TokenUtils getInstance(Context _context) {
        if (tokenUtilInstance == null) {
            tokenUtilInstance = new TokenUtils();
        }
        tokenUtilInstance.initParams(_context);
        return tokenUtilInstance;
    }

    /**
     * This rebinds the shared context and AccountManager. It rebuilds the callback list if
     * cleanCallbacks removed it and picks up the CloudsProvider for the new context.
     */
    private void initParams(Context _context) {
        mContext = _context;
        mAccountManager = AccountManager.get(_context);
        if (mRemoteCallbackList == null) {
            mRemoteCallbackList = new RemoteCallbackList<IAsusAccountCallback>();
        }
        mCloudsProvider = CloudsProvider.getInstance(mContext);
    }

    /**
     * A client must register before it makes a request, because feedBack can deliver only to
     * callbacks found in this list. If cleanCallbacks has run, a fresh list is created.
     */
    public synchronized void registerCallBack(IAsusAccountCallback _callback) {
        if (mRemoteCallbackList == null) {
            mRemoteCallbackList = new RemoteCallbackList<IAsusAccountCallback>();
        }
        mRemoteCallbackList.register(_callback, _callback.hashCode());
    }

    public synchronized void unRegisterCallback(IAsusAccountCallback _callback) {
        mRemoteCallbackList.unregister(_callback);
    }

    /**
     * Duplicates are not checked, so an item added twice stays listed until it has been released
     * twice.
     */
    public synchronized void addHelperActivityRefCount(HelperActivityCallbackItem item) {
        mHelperActivityCallbackItems.add(item);
    }

    /**
     * The first item equal to the argument has its activity finished if it is still alive, and is
     * then removed. The break right after remove keeps the for-each from stepping on over a list
     * it has just changed, which would throw ConcurrentModificationException.
     */
    public synchronized void releaseHelperActivity(HelperActivityCallbackItem item) {

        for (HelperActivityCallbackItem i : mHelperActivityCallbackItems) {
            if (i.equals(item)) {
                if (i.activity != null && !i.activity.isDestroyed()) {
                    i.activity.finish();
                }
                mHelperActivityCallbackItems.remove(i);
                break;
            }
        }
    }

    /**
     * The ByFakeActivity methods set requestId to callbackId right before startActivityForResult,
     * so the request code an activity gets back finds its item here. The result is null when no
     * item matches.
     */
    public synchronized HelperActivityCallbackItem findHelperCallbackItemById(int _requestId) {
        HelperActivityCallbackItem result = null;
        for (HelperActivityCallbackItem item : mHelperActivityCallbackItems) {
            if (item.requestId == _requestId) {
                result = item;
                break;
            }
        }
        return result;
    }

    /**
     * kill unregisters every client, so results that arrive later find no callback in feedBack and
     * are dropped until a new list is created.
     */
    public synchronized void cleanCallbacks() {
        mRemoteCallbackList.kill();
        mRemoteCallbackList = null;
    }

    /**
     * Passing a null name makes getAvailableAccount take the first account of the type.
     */
    public void getAuthToken(String _accountType, final String _authTokenType, IAsusAccountCallback _callback) {
        getAuthTokenByName(null, _accountType, _authTokenType, _callback);
    }

    /**
     * Nothing happens when the callback is null, because there would be no one to deliver to. If
     * no matching account exists, the login flow starts; otherwise a token is fetched for the
     * account that was found.
     */
    public void getAuthTokenByName(String _accountName, String _accountType, final String _authTokenType, IAsusAccountCallback _callback) {
        if (_callback != null) {
            Account account = getAvailableAccount(_accountName, _accountType, _authTokenType);
            if (account == null) {
                addNewAccount(_accountType, _authTokenType, _callback);
            } else {
                getExistingAccountAuthToken(account, _authTokenType, new Bundle(), _callback);
            }
        }
    }

    /**
     * Only the first available account is affected. Because no callback is passed, the private
     * overload's follow-up token request returns at once, so the invalidation is the only lasting
     * effect.
     */
    public void invalidateAuthToken(String _accountType, final String _authTokenType) {
        final Account account = getAvailableAccount(null, _accountType, _authTokenType);
        if (account != null) {
            invalidateAuthToken(account, _authTokenType, null);
        }
    }

    /**
     * The current token is read, invalidated and then requested again with REFRESH set. The
     * com.dropbox.android.account type skips the AccountManager step because its token lives in
     * shared preferences, and the REFRESH flag makes getExistingAccountAuthToken restart its login
     * instead.
     */
    private void invalidateAuthToken(Account _account, final String _authTokenType, IAsusAccountCallback _callback) {
        final Account account = _account;
        final Bundle options = new Bundle();
        options.putBoolean("REFRESH", true);

        if (_account.type.equals("com.dropbox.android.account")) {
            getExistingAccountAuthToken(_account, _authTokenType, options, _callback);
        } else {
            // With no activity and no callback, the result must be collected from the future, and
            // getResult blocks until the authenticator answers.
            final AccountManagerFuture<Bundle> future = mAccountManager.getAuthToken(account, _authTokenType, null, null, null, null);
            // The blocking getResult runs on a worker thread so the calling thread is not held up.
            // Any failure is only printed, and nothing is delivered to a callback.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Bundle b = future.getResult();
                        String authtoken = b.getString(AccountManager.KEY_AUTHTOKEN);
                        mAccountManager.invalidateAuthToken(account.type, authtoken);
                        getExistingAccountAuthToken(account, _authTokenType, options, _callback);
                    } catch (Exception e) {
                        if (e != null) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * This builds the login intent. The command is token_action_login_mutil for com.google and
     * token_action_login for other types, and the target is the com.dropbox.android.account login
     * activity for that type or TokenHelperActivity for all others.
     */
    private void addNewAccount(String _accountType, String _authTokenType, IAsusAccountCallback _callback) {
        Bundle options = new Bundle();
        options.putString(AccountManager.KEY_ACCOUNT_TYPE, _accountType);
        options.putString("authenticator_types", _authTokenType);
        String command = "token_action_login";
        if (_accountType.equals("com.google")) {
            command = "token_action_login_mutil";
        }
        options.putString("TOKEN_ACTION_COMMAND", command);
        // The callback's hashCode travels with the intent so that the eventual result can be
        // routed back to this client by feedBack.
        options.putInt("key_callback_id", _callback.hashCode());
        Intent intent = new Intent();
        String pkg = mContext.getPackageName();
        if (_accountType.equals("com.dropbox.android.account")) {
            intent.setClassName(pkg, "com.teltario.service.DropboxAuthenticator.DbxLoginActivity");
        } else {
            intent.setClassName(pkg, "com.teltario.service.AccountAuthenticator.helper.TokenHelperActivity");
        }
        intent.putExtras(options);
        // startFakeActivity adds the new-task flag, which is needed because mContext need not be
        // an activity.
        startFakeActivity(intent, _accountType);
    }

    /**
     * There are three ways to get a result. The com.dropbox.android.account type uses shared
     * preferences, other types use AccountManager.getAuthToken, and if that call rejects its
     * arguments the CloudsProvider copy is used. A null callback makes the whole call do nothing.
     */
    private void getExistingAccountAuthToken(Account _account, final String _authTokenType, Bundle _options, IAsusAccountCallback _callback) {
        if (_callback != null) {
            // REFRESH forces a new login for the com.dropbox.android.account type. For other types
            // the same options bundle is passed through to the authenticator.
            final Boolean refresh = _options.getBoolean("REFRESH", false);
            final Account account = _account;
            final IAsusAccountCallback callback = _callback;
            if (account.type.equals("com.dropbox.android.account")) {
                if (refresh) {
                    addNewAccount("com.dropbox.android.account", null, callback);
                } else {
                    // "MyPrefsFile" holds the saved account name and token under "dropbox_account"
                    // and "dropbox_token".
                    SharedPreferences mSharePrefence = mContext.getSharedPreferences("MyPrefsFile", mContext.MODE_PRIVATE);
                    String accountName = mSharePrefence.getString("dropbox_account", "");
                    String authtoken = mSharePrefence.getString("dropbox_token", "");
                    // The stored token is reused only when it is non-empty and was saved for this
                    // same account name. For example, a token saved for "a@x" asked for on account
                    // "b@y" starts a fresh login.
                    if (authtoken == null || authtoken.length() <= 0 || accountName == null || !accountName.equals(account.name)) {
                        addNewAccount("com.dropbox.android.account", null, callback);
                    } else {
                        Bundle bnd = new Bundle();
                        bnd.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
                        bnd.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
                        bnd.putString(AccountManager.KEY_AUTHTOKEN, authtoken);
                        bnd.putString("TOKEN_ACTION_COMMAND", "token_action_get");
                        bnd.putString("authenticator_types", _authTokenType);
                        bnd.putInt("key_callback_id", callback.hashCode());
                        feedBack(bnd);
                    }
                }
            } else {
                try {
                    // notifyAuthFailure is false, so an authenticator that needs user action
                    // returns KEY_INTENT in the result instead of posting a notification. A null
                    // handler makes AccountManager run this callback on the main thread.
                    mAccountManager.getAuthToken(account, _authTokenType, _options, false, new AccountManagerCallback<Bundle>() {
                        @Override
                        public void run(AccountManagerFuture<Bundle> future) {
                            Bundle result = new Bundle();
                            result.putString("TOKEN_ACTION_COMMAND", "token_action_get");
                            result.putString("authenticator_types", _authTokenType);
                            result.putInt("key_callback_id", callback.hashCode());
                            boolean needpermission = false;
                            try {
                                // This does not block, because the callback runs only after the
                                // request has completed.
                                Bundle bnd = future.getResult();
                                Intent intent = (Intent) bnd.getParcelable(AccountManager.KEY_INTENT);
                                if (intent == null) {
                                    result.putAll(bnd);
                                } else {
                                    // The intent is handed to TokenHelperActivity, and feedBack is
                                    // skipped so the client stays registered until the activity
                                    // produces the real result.
                                    needpermission = true;
                                    handleUserIntervention(intent, account, _authTokenType, refresh, callback);
                                }
                            } catch (AuthenticatorException e) {
                                CloudsProvider.AuthTokenItem item = mCloudsProvider.getPrivateToken(account.name, account.type, _authTokenType);
                                if (item.authtoken == null) {
                                    result.putString("KEY_TOKEN_ACTION_RESULT", "token_action_result_cancel");
                                } else {
                                    result.putString(AccountManager.KEY_AUTHTOKEN, _authTokenType);
                                    result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
                                    result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
                                    result.putString(AccountManager.KEY_AUTHTOKEN, item.authtoken);
                                }
                            } catch (Exception e) {
                                result.putString("KEY_TOKEN_ACTION_RESULT", "token_action_result_cancel");
                                if (e != null) {
                                    Log.e(TAG, e.toString());
                                }
                            }

                            if (!needpermission) {
                                feedBack(result);
                            }
                        }
                    }, null);
                } catch (IllegalArgumentException e) {

                    Bundle result = new Bundle();
                    result.putString("TOKEN_ACTION_COMMAND", "token_action_get");
                    result.putString("authenticator_types", _authTokenType);
                    result.putInt("key_callback_id", _callback.hashCode());
                    boolean needpermission = false;
                    CloudsProvider.AuthTokenItem item = mCloudsProvider.getPrivateToken(account.name, account.type, _authTokenType);
                    if (item.authtoken == null) {
                        result.putString("KEY_TOKEN_ACTION_RESULT", "token_action_result_cancel");
                    } else {
                        result.putString(AccountManager.KEY_AUTHTOKEN, _authTokenType);
                        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
                        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
                        result.putString(AccountManager.KEY_AUTHTOKEN, item.authtoken);
                    }
                    if (!needpermission) {
                        feedBack(result);
                    }
                }
            }
        }
    }

    /**
     * The authenticator's own intent is wrapped as KEY_INTENT inside the helper activity's extras,
     * along with the account, REFRESH and callback id, so the helper can show it and then report
     * back under the same callback id.
     */
    private void handleUserIntervention(Intent _interactIntent, Account _account, String _authTokenType, Boolean refresh, IAsusAccountCallback _callback) {
        Bundle options = new Bundle();
        options.putParcelable(AccountManager.KEY_INTENT, _interactIntent);
        options.putString(AccountManager.KEY_ACCOUNT_TYPE, _account.type);
        options.putString(AccountManager.KEY_ACCOUNT_NAME, _account.name);
        options.putString("authenticator_types", _authTokenType);
        options.putString("TOKEN_ACTION_COMMAND", "token_action_get");
        options.putBoolean("REFRESH", refresh);
        options.putInt("key_callback_id", _callback.hashCode());
        Intent intent = new Intent();
        intent.setClassName(mContext.getPackageName(), "com.teltario.service.AccountAuthenticator.helper.TokenHelperActivity");
        intent.putExtras(options);
        startFakeActivity(intent, _account.type);
    }

    /**
     * If the type has no account, the login flow starts. For com.google with existing accounts,
     * the multi-account helper is opened so the user can choose or add one. Every other type with
     * an account simply fetches a token for its first account.
     */
    public void login(String _accountType, String _authTokenType, IAsusAccountCallback _callback) {
        if (!hasAccount(_accountType)) {
            addNewAccount(_accountType, _authTokenType, _callback);
        } else {
            Bundle options = new Bundle();
            options.putString(AccountManager.KEY_ACCOUNT_TYPE, _accountType);
            options.putString("authenticator_types", _authTokenType);
            options.putInt("key_callback_id", _callback.hashCode());
            if (_accountType.equals("com.google")) {
                options.putString("TOKEN_ACTION_COMMAND", "token_action_login_mutil");
                Intent intent = new Intent();
                intent.setClassName(mContext.getPackageName(), "com.teltario.service.AccountAuthenticator.helper.TokenHelperActivity");
                intent.putExtras(options);
                startFakeActivity(intent, _accountType);
            } else {
                getAuthToken(_accountType, _authTokenType, _callback);
            }
        }
    }

    /**
     * Logout goes only through CloudsProvider; AccountManager entries are not touched here.
     */
    public void logout(String _accountType, String _authTokenType) {
        mCloudsProvider.logout(_accountType, _authTokenType);
    }

    public void refreshAuthToken(String _accountType, String _authTokenType, IAsusAccountCallback _callback) {
        refreshAuthTokenByName(null, _accountType, _authTokenType, _callback);
    }

    /**
     * If the account is missing or the type is anything other than
     * com.teltario.account.asusservice, this acts like getAuthTokenByName, with no forced refresh.
     */
    public void refreshAuthTokenByName(String _accountName, final String _accountType, final String _authTokenType, final IAsusAccountCallback _callback) {
        final String accountName = _accountName;
        final Account account = getAvailableAccount(_accountName, _accountType, _authTokenType);
        if (account == null || !_accountType.equals("com.teltario.account.asusservice")) {
            getAuthTokenByName(_accountName, _accountType, _authTokenType, _callback);
        } else {
            // Only the asusservice type is re-authenticated here. The stored JSON token under
            // "com.teltario.asusservice.aws" holds the encrypted password, which is decrypted and used
            // to log in to both AAE and AWS. The bundle matching _authTokenType becomes the
            // getAuthToken options, with REFRESH set. This runs in the background because all of
            // it is network and blocking work.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    String jasonToken = "";
                    if (hasAuthenticator(_accountType)) {
                        AccountManager am = AccountManager.get(mContext);
                        // peekAuthToken returns only the cached token, without contacting the
                        // authenticator, and gives null when there is none.
                        jasonToken = am.peekAuthToken(account, "com.teltario.asusservice.aws");
                    } else {
                        CloudsProvider.AuthTokenItem item = mCloudsProvider.getPrivateToken(accountName, _accountType, "com.teltario.asusservice.aws");
                        jasonToken = item.authtoken;
                    }
                    if (jasonToken == null) {
                        // No cached token to re-authenticate with, so the token is requested again.
                        Bundle refreshOption = new Bundle();
                        refreshOption.putBoolean("REFRESH", true);
                        getExistingAccountAuthToken(account, _authTokenType, refreshOption, _callback);
                        return null;
                    }
                    AESEncryptor encryptor = new AESEncryptor(mContext);
                    // getToken parses the stored JSON token into a map, and its PASSWORD entry is
                    // decrypted with an AESEncryptor built on the current context.
                    HashMap jsonMap = AWSJsonToken.getToken(jasonToken);
                    String password = encryptor.decryption(jsonMap.get(AWSJsonToken.PASSWORD).toString());

                    AAEAuthenticator authenticatorAAE = new AAEAuthenticator(mContext);
                    Bundle bundleAAE = authenticatorAAE.AAEAuthentication(account.name, password, 1);
                    AWSLogin awsLogin = new AWSLogin(mContext);
                    Bundle bundleAWS = awsLogin.authenticate(account.name, password);
                    Bundle option;
                    // The com.teltario.asusservice.aws token type takes the AWSLogin result, and
                    // every other token type takes the AAE result.
                    if (_authTokenType.equals("com.teltario.asusservice.aws")) {
                        option = bundleAWS;
                    } else {
                        option = bundleAAE;
                    }
                    // getExistingAccountAuthToken reads REFRESH from this bundle and then passes
                    // the whole bundle to AccountManager.getAuthToken as its options.
                    option.putBoolean("REFRESH", true);
                    getExistingAccountAuthToken(account, _authTokenType, option, _callback);

                    return null;
                }
            }.execute();
        }
    }

    /**
     * The result starts as true and becomes false only when the backing store has nothing: no
     * AccountManager accounts of the type, or no stored private token for any account of it.
     */
    public boolean hasAccount(String _accountType) {
        boolean result = true;
        if (hasAuthenticator(_accountType)) {
            Account[] accounts = mAccountManager.getAccountsByType(_accountType);
            if (accounts.length == 0) {
                result = false;
            }
        } else {
            CloudsProvider.AuthTokenItem item = mCloudsProvider.getPrivateToken(null, _accountType, null);
            if (item.authtoken == null) {
                result = false;
            }
        }
        return result;
    }

    /**
     * This is a linear scan of the authenticators installed on the device. Its answer decides,
     * across the class, whether AccountManager or CloudsProvider is used for a type.
     */
    public boolean hasAuthenticator(String _type) {
        AuthenticatorDescription[] descriptions = mAccountManager.getAuthenticatorTypes();
        boolean result = false;
        for (AuthenticatorDescription desc : descriptions) {
            if (desc.type.equals(_type)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * The bundle is flattened to strings with toString, and entries whose value is null are
     * dropped. For example, boolean true becomes "true" and the int callback id becomes its
     * decimal text. If no registered callback matches the id, the result is silently discarded.
     */
    public synchronized void feedBack(Bundle bnd) {
        int callerId = bnd.getInt("key_callback_id");
        IAsusAccountCallback callback = getCallbackByHashCode(callerId);
        if (callback != null) {
            HashMap<String, String> data = new HashMap<String, String>();
            for (String key : bnd.keySet()) {
                if (bnd.get(key) != null) {
                    data.put(key, bnd.get(key).toString());
                }
            }
            try {
                callback.onTokenResult(data);
                // Unregistering after a successful delivery means each client receives one result
                // from feedBack. If onTokenResult throws RemoteException, the error is logged and
                // the callback stays registered.
                unRegisterCallback(callback);
            } catch (RemoteException e) {
                if (e != null) {
                    Log.e(TAG, e.toString());
                }
            }
        }
    }

    /**
     * beginBroadcast must always be paired with finishBroadcast, which the break-then-finish order
     * keeps. The scan runs from the last index down, so if two callbacks share a hashCode the one
     * at the higher index is chosen. The result is null when the list has been cleared.
     */
    private synchronized IAsusAccountCallback getCallbackByHashCode(int _hashCode) {
        IAsusAccountCallback result = null;
        if (mRemoteCallbackList != null) {
            mRemoteCallbackList.beginBroadcast();
            for (int i = mRemoteCallbackList.getRegisteredCallbackCount() - 1; i >= 0; i--) {
                IAsusAccountCallback callback = (IAsusAccountCallback) mRemoteCallbackList.getBroadcastItem(i);
                if (callback.hashCode() == _hashCode) {
                    result = callback;
                    break;
                }
            }
            mRemoteCallbackList.finishBroadcast();
        }
        return result;
    }

    /**
     * For authenticator-backed types, a non-null name must match exactly, or the result is null; a
     * null name takes the first account. For other types, a stored private token produces an
     * Account built from its saved name and type. The token type is used only in that
     * private-store branch.
     */
    private Account getAvailableAccount(String _accountName, String _accountType, String _authTokenType) {
        Account result = null;
        if (hasAuthenticator(_accountType)) {
            Account[] availableAccounts = mAccountManager.getAccountsByType(_accountType);
            if (availableAccounts.length > 0) {
                if (_accountName != null) {
                    for (int i = 0; i < availableAccounts.length; i++) {
                        Account temp = availableAccounts[i];
                        if (temp.name.equals(_accountName)) {
                            result = temp;
                            break;
                        }
                    }
                } else {
                    result = availableAccounts[0];
                }
            }
        } else {
            CloudsProvider.AuthTokenItem item = CloudsProvider.getInstance(mContext).getPrivateToken(_accountName, _accountType, _authTokenType);
            if (item.authtoken != null) {
                result = new Account(item.account_name, item.account_type);
            }
        }
        return result;
    }

    /**
     * Every pending request gets a cancel result carrying its own command, token type and callback
     * id, and its helper activity is finished if still alive. The list is then emptied so no
     * earlier client is left waiting. feedBack is synchronized on the same instance, and Java's
     * reentrant monitors let it be called from here.
     */
    public synchronized void cancelPreviousToken() {

        for (HelperActivityCallbackItem item : mHelperActivityCallbackItems) {
            Bundle result = new Bundle();
            result.putString("TOKEN_ACTION_COMMAND", item.command);
            result.putString("authenticator_types", item.authTokenType);
            result.putInt("key_callback_id", item.callbackId);
            result.putString("KEY_TOKEN_ACTION_RESULT", "token_action_result_cancel");
            feedBack(result);

            if (item.activity != null && !item.activity.isDestroyed()) {
                item.activity.finish();
            }
        }
        mHelperActivityCallbackItems.clear();
    }

    /**
     * Passing the helper activity lets AccountManager launch its own account choosing or adding
     * screens. On success, the result is flagged with key_fresh_token.
     */
    public void addNewAccountByFakeActivity(final HelperActivityCallbackItem item) {
        AccountManagerCallback<Bundle> callback = new AccountManagerCallback<Bundle>() {
            @Override
            public void run(AccountManagerFuture<Bundle> future) {
                Bundle result = new Bundle();
                result.putString("TOKEN_ACTION_COMMAND", "token_action_get");
                result.putString(AccountManager.KEY_ACCOUNT_TYPE, item.accountType);
                result.putString("authenticator_types", item.authTokenType);
                result.putInt("key_callback_id", item.callbackId);
                try {
                    Bundle bnd = future.getResult();
                    bnd.putBoolean("key_fresh_token", true);
                    result.putAll(bnd);
                } catch (AuthenticatorException e) {
                    String pkgName = item.activity.getPackageName();
                    String className = AsusAccountHelper.sAccountTypeAuthenticator.get(item.accountType);
                    Intent intent = new Intent().setClassName(pkgName, className);
                    intent.putExtra("authTokenLabelKey", item.authTokenType);
                    item.requestId = item.callbackId;
                    item.activity.startActivityForResult(intent, item.requestId);
                    return;
                } catch (Exception e) {
                    result.putString("KEY_TOKEN_ACTION_RESULT", "token_action_result_cancel");
                    if (e != null) {
                        Log.e(TAG, e.toString());
                    }
                }
                feedBack(result);
                releaseHelperActivity(item);
            }
        };
        // Null features accept any account of the type.
        mAccountManager.getAuthTokenByFeatures(item.accountType, item.authTokenType, null, item.activity, null, null, callback, null);
    }

    /**
     * AccountManager.addAccount shows the add-account flow on the helper activity, and the helper
     * is released in every outcome.
     */
    public void addMutilAccountByFakeActivity(final HelperActivityCallbackItem item) {
        AccountManagerCallback<Bundle> callback = new AccountManagerCallback<Bundle>() {
            @Override
            public void run(AccountManagerFuture<Bundle> future) {
                Bundle result = new Bundle();
                result.putString("TOKEN_ACTION_COMMAND", "token_action_get");
                result.putString(AccountManager.KEY_ACCOUNT_TYPE, item.accountType);
                result.putString("authenticator_types", item.authTokenType);
                result.putInt("key_callback_id", item.callbackId);
                boolean sign = true;
                try {
                    Bundle bnd = future.getResult();
                    if (bnd.getString(AccountManager.KEY_AUTHTOKEN) != null && bnd.getString(AccountManager.KEY_AUTHTOKEN).length() > 0) {
                        result.putAll(bnd);
                    } else {
                        // If the flow returned only an account name, a new token request is made
                        // for that account with the client's original callback, and sign is
                        // cleared so feedBack is not also called here. An empty name counts as a
                        // cancel.
                        String accountName = bnd.getString(AccountManager.KEY_ACCOUNT_NAME);
                        if (accountName != null && accountName.length() > 0) {
                            sign = false;
                            IAsusAccountCallback callback = getCallbackByHashCode(item.callbackId);
                            getAuthTokenByName(accountName, item.accountType, item.authTokenType, callback);
                        } else {
                            result.putString("KEY_TOKEN_ACTION_RESULT", "token_action_result_cancel");
                        }
                    }
                } catch (Exception e) {
                    sign = true;
                    result.putString("KEY_TOKEN_ACTION_RESULT", "token_action_result_cancel");
                    if (e != null) {
                        Log.e(TAG, e.toString());
                    }
                }
                if (sign) {
                    feedBack(result);
                }

                releaseHelperActivity(item);
            }
        };

        mAccountManager.addAccount(item.accountType, item.authTokenType, null, null, item.activity, callback, null);
    }

    /**
     * A missing account is answered with an immediate cancel. Otherwise the token is requested
     * with empty options, and item.data, the Intent kept on the item, serves as a fallback source
     * of extras when the authenticator fails.
     */
    public void getAuthTokenByFakeActivity(final HelperActivityCallbackItem item) {
        Account account = getAvailableAccount(item.accountName, item.accountType, item.authTokenType);

        Bundle options = new Bundle();
        // result is captured by the anonymous callback, which works because it is never
        // reassigned.
        Bundle result = new Bundle();
        result.putString("TOKEN_ACTION_COMMAND", "token_action_get");
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, item.accountType);
        result.putString("authenticator_types", item.authTokenType);
        result.putString(AccountManager.KEY_ACCOUNT_NAME, item.accountName);
        result.putInt("key_callback_id", item.callbackId);

        if (account == null) {
            result.putString("KEY_TOKEN_ACTION_RESULT", "token_action_result_cancel");
            feedBack(result);
            releaseHelperActivity(item);
        } else {
            Boolean needPermission = false;
            try {
                mAccountManager.getAuthToken(account, item.authTokenType, options, false, new AccountManagerCallback<Bundle>() {
                    @Override
                    public void run(AccountManagerFuture<Bundle> future) {
                        Boolean needPermission = false;
                        try {
                            Bundle bnd = future.getResult();
                            Intent intent = (Intent) bnd.getParcelable(AccountManager.KEY_INTENT);
                            if (intent == null) {
                                result.putAll(bnd);
                            } else {
                                // When the authenticator needs user action, its intent is started
                                // from the helper activity with requestId set to callbackId, and
                                // both feedBack and release wait for that activity's result.
                                needPermission = true;
                                item.requestId = item.callbackId;
                                item.activity.startActivityForResult(intent, item.requestId);
                            }
                        } catch (AuthenticatorException e) {
                            if (item.data == null) {
                                result.putString("KEY_TOKEN_ACTION_RESULT", "token_action_result_cancel");
                            } else {
                                Bundle data = item.data.getExtras();
                                result.putAll(data);
                            }
                        } catch (Exception e) {
                            result.putString("KEY_TOKEN_ACTION_RESULT", "token_action_result_cancel");
                            if (e != null) {
                                Log.e(TAG, e.toString());
                            }
                        }

                        if (!needPermission) {
                            feedBack(result);
                            releaseHelperActivity(item);
                        }
                    }
                }, null);
            } catch (IllegalArgumentException e) {

                if (item.data == null) {
                    result.putString("KEY_TOKEN_ACTION_RESULT", "token_action_result_cancel");
                } else {
                    Bundle data = item.data.getExtras();
                    result.putAll(data);
                }

                if (!needPermission) {
                    feedBack(result);
                    releaseHelperActivity(item);
                }
            }
        }
    }

    /**
     * true leaves orientation to the system by clearing any lock, and false locks the activity to
     * portrait.
     */
    public static void setRotatable(Activity _activity, boolean _ratatable) {
        if (_ratatable) {
            _activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            _activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * The settings button opens Wi-Fi settings, while cancel or the back key finishes the
     * activity. The dialog is shown only while the activity is not finishing.
     */
    public static void alertWiFiDialog(final Activity activity, String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.ASUSAccount_AlertDailogStyle);
        builder.setTitle(title);
        builder.setMessage(R.string.no_network_info);
        builder.setPositiveButton(activity.getResources().getString(R.string.settings), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialoginterface, int i) {
                if (activity != null && !activity.isFinishing()) {
                    dialoginterface.dismiss();
                }

                Intent intent = new Intent();
                intent.setAction(android.provider.Settings.ACTION_WIFI_SETTINGS);
                activity.startActivity(intent);
            }
        }).setNegativeButton(activity.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                activity.finish();
            }
        }).create();

        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                    activity.finish();
                }
                // Returning false lets the dialog's default key handling, such as dismissing on
                // back, continue after the activity finish has been requested.
                return false;
            }
        });
        if (activity != null && !activity.isFinishing()) {
            builder.show();
        }
    }

    /**
     * The confirm button dismisses the dialog. A BaiduAuthenticatorActivity is then finished, and
     * an SDAuthenticatorActivity has its setResult called with nulls; any other activity stays
     * open. The back key finishes the activity in all cases.
     */
    public static void alertNetworkInvalidDialog(final Activity activity, String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.ASUSAccount_AlertDailogStyle);
        builder.setTitle(title);
        builder.setMessage(R.string.network_invalid_info);
        builder.setPositiveButton(activity.getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialoginterface, int i) {
                if (activity != null && !activity.isFinishing()) {
                    dialoginterface.dismiss();
                    if (activity instanceof BaiduAuthenticatorActivity) {
                        activity.finish();
                    }
                    if (activity instanceof SDAuthenticatorActivity) {
                        ((SDAuthenticatorActivity) activity).setResult(null, null);
                    }
                }
            }
        }).create();

        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                    activity.finish();
                }
                return false;
            }
        });
        if (activity != null && !activity.isFinishing()) {
            builder.show();
        }
    }

    /**
     * Only the language code is compared, so ja_JP gives true and en_US gives false.
     */
    public static boolean isJapanese() {
        return Locale.getDefault().getLanguage().equals("ja");
    }

    /**
     * Authenticator-backed types are added to AccountManager with no password and no user data,
     * and the token is cached under the given token type. Other types have the token inserted into
     * CloudsProvider.
     */
    public void addAccountExplicitly(Account _account, String _authtokenType, String _authtoken) {
        if (hasAuthenticator(_account.type)) {
            mAccountManager.addAccountExplicitly(_account, null, null);
            mAccountManager.setAuthToken(_account, _authtokenType, _authtoken);
        } else {
            CloudsProvider.getInstance(mContext).insertToken(_account, _authtokenType, _authtoken);
        }
    }

    /**
     * When an account of the type already exists and the activity was not started with REFRESH,
     * the activity is finished, info is shown as a long toast, and the method returns true.
     * Otherwise it returns false and the activity is left running.
     */
    public Boolean checkAlreadyAccount(Activity _activity, String accountType, String info) {

        Account account = getAvailableAccount(null, accountType, null);

        boolean refresh = _activity.getIntent().getBooleanExtra("REFRESH", false);
        Boolean result;
        if (account != null && !refresh) {
            _activity.finish();
            Toast.makeText(_activity, info, Toast.LENGTH_LONG).show();
            result = true;
        } else {
            result = false;
        }

        return result;
    }

    /**
     * setFlags replaces any flags already on the intent. The new-task flag allows starting from a
     * non-activity context. For the two listed packages, clear-task also removes whatever was in
     * that task, so the helper starts on its own.
     */
    public void startFakeActivity(Intent _intent, String _accountType) {
        int flag = Intent.FLAG_ACTIVITY_NEW_TASK;
        String mPkg = mContext.getPackageName();
        if (mPkg.equals("com.teltario.server.azs") || mPkg.equals("com.teltario.service.AccountAuthenticator")) {
            flag = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        }
        _intent.setFlags(flag);
        mContext.startActivity(_intent);
    }

    /**
     * The result is null rather than an empty array when there are no accounts. The private store
     * gives at most one name.
     */
    public String[] getAccountNamesByType(String _accountType) {
        String[] result = null;
        if (hasAuthenticator(_accountType)) {
            Account[] availableAccounts = TokenUtils.mAccountManager.getAccountsByType(_accountType);
            int len = availableAccounts.length;
            if (len > 0) {
                result = new String[len];
                for (int i = 0; i < len; i++) {
                    result[i] = availableAccounts[i].name;
                }
            }
        } else {
            CloudsProvider.AuthTokenItem item = CloudsProvider.getInstance(mContext).getPrivateToken(null, _accountType, null);
            if (item.authtoken != null) {
                result = new String[]{
                        item.account_name
                };
            }
        }
        return result;
    }

    public String blockingGetAuthToken(String _accountType, String _authTokenType) {
        String authToken = null;
        // The com.dropbox.android.account type returns an empty string, not null, when no token
        // has been saved.
        if (_accountType.equals("com.dropbox.android.account")) {
            SharedPreferences mSharePrefence = mContext.getSharedPreferences("MyPrefsFile",
                    mContext.MODE_PRIVATE);
            authToken = mSharePrefence.getString("dropbox_token", "");
        } else if (hasAuthenticator(_accountType)) {
            // AccountManager.blockingGetAuthToken waits on the authenticator and must not be
            // called on the main thread. Any failure, including no account being found, which
            // makes that call throw, leaves authToken null.
            try {
                AccountManager am = AccountManager.get(mContext);
                Account account = getAvailableAccount(null, _accountType, _authTokenType);
                authToken = am.blockingGetAuthToken(account, _authTokenType, false);
            } catch (Exception e) {

            }
        } else {
            CloudsProvider.AuthTokenItem item = mCloudsProvider.getPrivateToken(null, _accountType, _authTokenType);
            authToken = item.authtoken;
        }
        return authToken;
    }

    /**
     * callbackId is the client callback's hashCode that feedBack routes by, and requestId is set
     * to it when an activity is started for result. command is echoed back in cancellations, and
     * data holds a returned Intent whose extras serve as a fallback result. accountName and data
     * are not set by the constructor and stay null until assigned.
     */
    public static class HelperActivityCallbackItem {
        public Activity activity;
        public String accountType;
        public String accountName;
        public String authTokenType;
        int callbackId;
        public String command;
        public Intent data;
        int requestId;
        Boolean isRefresh;

        public HelperActivityCallbackItem(Activity _activity,
                                          String _accountType, String _authTokenType, int _callbackId, String _command) {
            this.activity = _activity;
            this.accountType = _accountType;
            this.authTokenType = _authTokenType;
            this.callbackId = _callbackId;
            this.command = _command;
        }
    }
}
