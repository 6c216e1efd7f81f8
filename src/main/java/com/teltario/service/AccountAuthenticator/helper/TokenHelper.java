/*
 * A process-wide singleton that finds accounts and gets, stores, refreshes and delivers auth
 * tokens for many account types. A type with an authenticator registered in AccountManager is
 * served through AccountManager, other types fall back to the CloudsProvider store, and
 * "com.dropbox.android.account" uses shared preferences. Each AccountCallback is registered by its
 * hash code, and that code travels in every bundle as "key_callback_id". When sign-in is needed,
 * an activity is started with the bundle, and dispatchResult later finds the callback by that id,
 * sends it a string map and unregisters it. getInstance must run first, because it sets the static
 * context and accountManager that the other methods read.
 */
package com.teltario.service.AccountAuthenticator.helper;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorDescription;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.teltario.service.AccountAuthenticator.R;
import com.teltario.service.AccountAuthenticator.Strings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class TokenHelper {
    /**
     * Replaced on every getInstance call, so it holds the most recent Context passed in; the
     * helper tasks read it directly.
     */
    static Context context;
    private static TokenHelper instance;
    static String LOG_TAG = "TokenUtils.java";

    /**
     * Pending requests, read and changed only in synchronized methods.
     */
    private List<AuthRequest> requests = new ArrayList();
    /**
     * Callbacks keyed by hash code. releaseCallbacks sets this to null, and init or
     * registerCallback create it again.
     */
    private RemoteCallbackList<AccountCallback> callbacks = new RemoteCallbackList();
    static AccountManager accountManager;
    CloudsProvider cloudsProvider;

    private TokenHelper() {
    }

    /**
     * For a type with a registered authenticator, a null name picks the first account of that
     * type; otherwise the first account with an equal name is returned, or null if none matches.
     * For example, accounts [a, b] give b for the name "b", a for null, and null for "c". Other
     * types get an Account built from the CloudsProvider record, or null when that record has no
     * token.
     */
    private Account findAccount(String accountName, String accountType, String authType) {
        Account account = null;
        int i = 0;
        if (isAccountTypeRegistered(accountType)) {
            Account[] accountsByType = accountManager.getAccountsByType(accountType);
            if (accountsByType.length > 0) {
                if (accountName == null) {
                    account = accountsByType[0];
                } else {
                    while (i < accountsByType.length) {
                        Account candidate = accountsByType[i];
                        if (!candidate.name.equals(accountName)) {
                            i++;
                        } else {
                            return candidate;
                        }
                    }
                }
            }
        } else {
            TokenRecord authToken = CloudsProvider.getInstance(context).getAuthToken(accountName, accountType, authType);
            if (authToken.authToken != null) {
                account = new Account(authToken.accountName, authToken.accountType);
            }
        }
        return account;
    }

    /**
     * The instance is created lazily without locking, and init runs on every call. As a result,
     * the shared context, accountManager and cloudsProvider follow the latest caller's Context.
     */
    public static TokenHelper getInstance(Context context) {
        if (instance == null) {
            instance = new TokenHelper();
        }
        instance.init(context);
        return instance;
    }

    /**
     * Gets a token for a known account and sends the outcome to the callback; with a null callback
     * it does nothing. The REFRESH flag is read from the bundle. The dropbox type is answered from
     * preferences or a login screen; every other type goes through AccountManager.getAuthToken,
     * with AccountCallback2 handling the answer.
     */
    void getAuthTokenWithBundle(Account account, String authType, Bundle bundle, AccountCallback accountCallback) {
        if (accountCallback != null) {
            Boolean refresh = Boolean.valueOf(bundle.getBoolean("REFRESH", false));
            if (account.type.equals("com.dropbox.android.account")) {
                // For this type a refresh opens the login screen instead of reusing the saved
                // token.
                if (refresh) {
                    startLoginActivity("com.dropbox.android.account", null, accountCallback);
                    return;
                }
                SharedPreferences sharedPreferences = context.getSharedPreferences("MyPrefsFile", 0);
                String savedAccount = sharedPreferences.getString("dropbox_account", "");
                String savedToken = sharedPreferences.getString("dropbox_token", "");
                // The saved token is used only when it is not empty and belongs to this same
                // account name. For example, a token saved for "x" with a request for "y" opens
                // the login screen.
                if (savedToken == null || savedToken.length() <= 0 || savedAccount == null || !savedAccount.equals(account.name)) {
                    startLoginActivity("com.dropbox.android.account", null, accountCallback);
                    return;
                }
                Bundle result = new Bundle();
                result.putString("authAccount", account.name);
                result.putString("accountType", account.type);
                result.putString("authtoken", savedToken);
                result.putString("TOKEN_ACTION_COMMAND", "token_action_get");
                result.putString("authenticator_types", authType);
                result.putInt("key_callback_id", accountCallback.hashCode());
                dispatchResult(result);
                return;
            }
            try {
                // notifyAuthFailure is false and no handler is given, so AccountManager runs
                // AccountCallback2 on the main thread.
                accountManager.getAuthToken(account, authType, bundle, false, new AccountCallback2(this, authType, accountCallback, account, refresh), null);
            } catch (IllegalArgumentException e) {
                Bundle result = new Bundle();
                result.putString("TOKEN_ACTION_COMMAND", "token_action_get");
                result.putString("authenticator_types", authType);
                result.putInt("key_callback_id", accountCallback.hashCode());
                TokenRecord stored = this.cloudsProvider.getAuthToken(account.name, account.type, authType);
                if (stored.authToken == null) {
                    result.putString("KEY_TOKEN_ACTION_RESULT", "token_action_result_cancel");
                } else {
                    result.putString("authtoken", authType);
                    result.putString("authAccount", account.name);
                    result.putString("accountType", account.type);
                    result.putString("authtoken", stored.authToken);
                }
                dispatchResult(result);
            }
        }
    }

    /**
     * Invalidates the current token and fetches a new one with REFRESH set. The dropbox type goes
     * straight to getAuthTokenWithBundle. Other types first fetch the current token without any
     * UI, and TokenRefreshTask waits for it on a new thread, invalidates it, then asks again.
     */
    private void refreshToken(Account account, String authType, AccountCallback accountCallback) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("REFRESH", true);
        if (account.type.equals("com.dropbox.android.account")) {
            getAuthTokenWithBundle(account, authType, bundle, accountCallback);
            return;
        }
        AccountManagerFuture<Bundle> authToken =
                accountManager.getAuthToken(account, authType, null, null, null, null);
        new Thread(new TokenRefreshTask(this, authToken, account, authType, bundle, accountCallback)).start();
    }

    /**
     * Offers a settings button and a cancel button, and uses a key listener that finishes the
     * activity. Nothing is shown while the activity is finishing.
     */
    public static void showNoNetworkDialog(
            final Activity activity, String title) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(activity, R.style.ASUSAccount_AlertDailogStyle);
        builder.setTitle(title);
        builder.setMessage(Strings.no_network_info);
        builder.setPositiveButton(activity.getResources().getString(Strings.settings), new OpenSettingsClickListener(
                activity)).setNegativeButton(activity.getResources().getString(
                Strings.cancel), new NoNetworkCancelClickListener(activity)).create();
        builder.setOnKeyListener(new KeyBackListener(activity));
        if (activity != null && !activity.isFinishing()) {
            builder.show();
        }
    }

    /**
     * Requests orientation -1 when rotatable is true and 1 otherwise.
     */
    public static void setActivityOrientation(Activity activity, boolean rotatable) {
        if (rotatable) {
            activity.setRequestedOrientation(-1);
        } else {
            activity.setRequestedOrientation(1);
        }
    }

    /**
     * Packs the interaction intent from the authenticator together with the account, auth type,
     * REFRESH flag and callback id, then opens TokenHelperActivity with them as extras.
     */
    final void startTokenActivity(Intent intent, Account account, String authType, Boolean refresh,
                                  AccountCallback accountCallback) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("intent", intent);
        bundle.putString("accountType", account.type);
        bundle.putString("authAccount", account.name);
        bundle.putString("authenticator_types", authType);
        bundle.putString("TOKEN_ACTION_COMMAND", "token_action_get");
        bundle.putBoolean("REFRESH", refresh.booleanValue());
        bundle.putInt("key_callback_id", accountCallback.hashCode());
        Intent activityIntent = new Intent();
        activityIntent.setClassName(context.getPackageName(),
                "com.teltario.service.AccountAuthenticator.helper.TokenHelperActivity");
        activityIntent.putExtras(bundle);
        launchIntent(activityIntent, account.type);
    }

    /**
     * Scans the registered callbacks from last to first for one whose hash code equals callbackId,
     * and returns it or null. From API 17 on, the start index comes from
     * getRegisteredCallbackCount. finishBroadcast runs after every beginBroadcast, as
     * RemoteCallbackList requires before the next broadcast. When releaseCallbacks has nulled the
     * list, the result is null.
     */
    synchronized AccountCallback findCallback(int callbackId) {
        if (this.callbacks != null) {
            int beginBroadcast = this.callbacks.beginBroadcast() - 1;
            if (Build.VERSION.SDK_INT >= 17) {
                beginBroadcast = this.callbacks.getRegisteredCallbackCount() - 1;
            }
            AccountCallback found = null;
            while (beginBroadcast >= 0) {
                AccountCallback item = this.callbacks.getBroadcastItem(beginBroadcast);
                if (item.hashCode() == callbackId) {
                    found = item;
                    break;
                }
                beginBroadcast--;
            }
            this.callbacks.finishBroadcast();
            return found;
        }
        return null;
    }

    /**
     * A single confirm button, handled by CancelClickListener, which dismisses the dialog and ends
     * the authenticator activity.
     */
    public static void showInvalidNetworkDialog(
            final Activity activity, String title) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(activity, R.style.ASUSAccount_AlertDailogStyle);
        builder.setTitle(title);
        builder.setMessage(Strings.network_invalid_info);
        builder.setPositiveButton(activity.getResources().getString(Strings.confirm), new CancelClickListener(
                activity)).create();
        builder.setOnKeyListener(new KeyBackListener(activity));
        if (activity != null && !activity.isFinishing()) {
            builder.show();
        }
    }

    /**
     * callbacks is rebuilt only after releaseCallbacks has nulled it, so registered callbacks
     * survive repeated getInstance calls.
     */
    private void init(Context context) {
        TokenHelper.context = context;
        accountManager = AccountManager.get(context);
        if (this.callbacks == null) {
            this.callbacks = new RemoteCallbackList();
        }
        this.cloudsProvider = CloudsProvider.getInstance(TokenHelper.context);
    }

    public static boolean isJapaneseLocale() {
        return Locale.getDefault().getLanguage().equals("ja");
    }

    /**
     * Opens a sign-in screen that carries the callback id, so the screen's result can be routed
     * back. "com.google" gets the "token_action_login_mutil" command and every other type gets
     * "token_action_login". The dropbox type opens DbxLoginActivity and every other type opens
     * TokenHelperActivity; authType may be null.
     */
    private void startLoginActivity(String accountType, String authType, AccountCallback accountCallback) {
        Bundle bundle = new Bundle();
        bundle.putString("accountType", accountType);
        bundle.putString("authenticator_types", authType);
        bundle.putString("TOKEN_ACTION_COMMAND",
                accountType.equals("com.google") ?
                        "token_action_login_mutil" : "token_action_login");
        bundle.putInt("key_callback_id", accountCallback.hashCode());
        Intent intent = new Intent();
        String packageName = context.getPackageName();
        if (accountType.equals("com.dropbox.android.account")) {
            intent.setClassName(packageName, "com.teltario.service.DropboxAuthenticator.DbxLoginActivity");
        } else {
            intent.setClassName(packageName, "com.teltario.service.AccountAuthenticator.helper.TokenHelperActivity");
        }
        intent.putExtras(bundle);
        launchIntent(intent, accountType);
    }

    /**
     * Linear search by requestId that returns the first match, or null.
     */
    public synchronized AuthRequest findRequest(int requestId) {
        AuthRequest authRequest;
        Iterator it = this.requests.iterator();
        while (it.hasNext()) {
            authRequest = (AuthRequest) it.next();
            if (authRequest.requestId == requestId) {
                return authRequest;
            }
        }
        authRequest = null;
        return authRequest;
    }

    /**
     * Closes the activity and shows the message when any account of the type already exists,
     * unless the activity was started with REFRESH true. The return value tells whether the
     * activity was closed.
     */
    public Boolean finishIfAccountExists(Activity activity, String accountType, String message) {
        Boolean found = Boolean.valueOf(false);
        if (findAccount(null, accountType, null) != null &&
                !activity.getIntent().getBooleanExtra("REFRESH", false)) {
            activity.finish();
            Toast.makeText(activity, message, 1).show();
            return Boolean.valueOf(true);
        }
        return found;
    }

    /**
     * Until init or registerCallback creates the list again, findCallback returns null and
     * dispatched results are dropped.
     */
    public synchronized void releaseCallbacks() {
        this.callbacks.kill();
        this.callbacks = null;
    }

    /**
     * For a registered type, the account is added first so that setAuthToken has an account to
     * attach the token to. Any other type is stored in CloudsProvider.
     */
    public void setAuthToken(Account account, String authType, String authToken) {
        if (isAccountTypeRegistered(account.type)) {
            accountManager.addAccountExplicitly(account, null, null);
            accountManager.setAuthToken(account, authType, authToken);
            return;
        }
        CloudsProvider.getInstance(context).setAuthToken(account, authType, authToken);
    }

    /**
     * A new-task flag is set in both cases because the start goes through the stored context,
     * which need not be an Activity.
     */
    public void launchIntent(Intent intent, String accountType) {
        String packageName = context.getPackageName();
        // These packages also clear the existing task; others only start a new task.
        int flags = (packageName.equals("com.teltario.server.azs") || packageName.equals(
                "com.teltario.service.AccountAuthenticator")) ? 268468224 : 268435456;
        intent.setFlags(flags);
        context.startActivity(intent);
    }

    /**
     * Sends a result bundle to the callback whose hash code sits under "key_callback_id"; if no
     * such callback is registered, the bundle is dropped. Every non-null value becomes a String
     * through toString, so key_callback_id 42 arrives as "42"; null values are left out. The
     * callback is unregistered only after onResult returns normally.
     */
    public synchronized void dispatchResult(Bundle bundle) {
        AccountCallback findCallback = findCallback(bundle.getInt("key_callback_id"));
        if (findCallback != null) {
            HashMap hashMap = new HashMap();
            Set<String> keySet = bundle.keySet();
            for (String key : keySet) {
                if (bundle.get(key) != null) {
                    hashMap.put(key, bundle.get(key).toString());
                }
            }
            try {
                findCallback.onResult(hashMap);
                unregisterCallback(findCallback);
            } catch (RemoteException e) {
                if (e != null) {
                    Log.e(LOG_TAG, e.toString());
                }
            }
        }
    }

    public synchronized void addRequest(AuthRequest authRequest) {
        this.requests.add(authRequest);
    }

    /**
     * The hash code is also stored as the registration cookie; it is the same id that every result
     * bundle carries.
     */
    public synchronized void registerCallback(AccountCallback accountCallback) {
        if (this.callbacks == null) {
            this.callbacks = new RemoteCallbackList();
        }
        this.callbacks.register(accountCallback, Integer.valueOf(accountCallback.hashCode()));
    }

    /**
     * Passes a null callback, so getAuthTokenWithBundle does nothing after the refresh. For types
     * other than dropbox, this therefore only invalidates the first account's current token.
     */
    public void refreshAuthToken(String accountType, String authType) {
        Account findAccount = findAccount(null, accountType, authType);
        if (findAccount != null) {
            refreshToken(findAccount, authType, null);
        }
    }

    /**
     * A null name makes findAccount use the first account of the type.
     */
    public void requestAuthToken(String accountType, String authType, AccountCallback accountCallback) {
        requestAuthTokenForAccount(null, accountType, authType, accountCallback);
    }

    /**
     * With no matching account, the login screen opens. Otherwise a token is requested with an
     * empty bundle, so REFRESH reads false. A null callback does nothing.
     */
    public void requestAuthTokenForAccount(String accountName, String accountType, String authType,
                                           AccountCallback accountCallback) {
        if (accountCallback != null) {
            Account findAccount = findAccount(accountName, accountType, authType);
            if (findAccount == null) {
                startLoginActivity(accountType, authType, accountCallback);
                return;
            } else {
                getAuthTokenWithBundle(findAccount, authType, new Bundle(), accountCallback);
                return;
            }
        }
    }

    /**
     * True when AccountManager holds at least one account of a registered type, or, for other
     * types, when CloudsProvider has a token for the type.
     */
    public boolean hasAccountType(String str) {
        if (isAccountTypeRegistered(str)) {
            if (accountManager.getAccountsByType(str).length != 0) {
                return true;
            }
        } else if (this.cloudsProvider.getAuthToken(null, str, null).authToken != null) {
            return true;
        }
        return false;
    }

    /**
     * Sends a cancel result for each pending request, finishes the request's activity if it is
     * still alive, and then empties the list. Liveness is checked with isDestroyed from API 17 on
     * and isFinishing before that. dispatchResult takes the same lock, and Java locks are
     * reentrant, so the nested call does not block.
     */
    public synchronized void cancelAllRequests() {
        for (AuthRequest authRequest : this.requests) {
            Bundle result = new Bundle();
            result.putString("TOKEN_ACTION_COMMAND", authRequest.command);
            result.putString("authenticator_types", authRequest.authType);
            result.putInt("key_callback_id", authRequest.callbackId);
            result.putString("KEY_TOKEN_ACTION_RESULT", "token_action_result_cancel");
            dispatchResult(result);
            boolean isFinishing = authRequest.activity != null && (Build.VERSION.SDK_INT >= 17
                    ? authRequest.activity.isDestroyed() : authRequest.activity.isFinishing());
            if (!(authRequest.activity == null || isFinishing)) {
                authRequest.activity.finish();
            }
        }
        this.requests.clear();
    }

    /**
     * Removes the first request equal to authRequest and finishes its activity if it is alive; no
     * result is sent. The method returns right after remove, so the for-each iterator never
     * advances over the changed list.
     */
    public synchronized void cancelRequest(AuthRequest authRequest) {
        for(AuthRequest request: this.requests){
            if (!request.equals(authRequest)) {
                continue;
            }
            boolean isFinishing = request.activity != null && (Build.VERSION.SDK_INT >= 17
                    ? request.activity.isDestroyed() : request.activity.isFinishing());
            if (!(request.activity == null || isFinishing)) {
                request.activity.finish();
            }
            this.requests.remove(request);
            return;
        }
    }

    public synchronized void unregisterCallback(AccountCallback accountCallback) {
        this.callbacks.unregister(accountCallback);
    }

    /**
     * Only the CloudsProvider copy is deleted; AccountManager is not touched.
     */
    public void clearAuthToken(String accountType, String authType) {
        this.cloudsProvider.deleteAuthToken(accountType, authType);
    }

    /**
     * With no account of the type, the login screen opens. "com.google" always opens
     * TokenHelperActivity with the multi-login command; other types request a token for the first
     * account.
     */
    public void requestAuthTokenByType(String accountType, String authType, AccountCallback accountCallback) {
        if (!hasAccountType(accountType)) {
            startLoginActivity(accountType, authType, accountCallback);
        } else {
            Bundle bundle = new Bundle();
            bundle.putString("accountType", accountType);
            bundle.putString("authenticator_types", authType);
            bundle.putInt("key_callback_id", accountCallback.hashCode());
            if (accountType.equals("com.google")) {
                bundle.putString("TOKEN_ACTION_COMMAND", "token_action_login_mutil");
                Intent intent = new Intent();
                intent.setClassName(context.getPackageName(),
                        "com.teltario.service.AccountAuthenticator.helper.TokenHelperActivity");
                intent.putExtras(bundle);
                launchIntent(intent, accountType);
            } else {
                requestAuthToken(accountType, authType, accountCallback);
            }
        }
    }

    /**
     * Only an existing account of type "com.teltario.account.asusservice" goes through
     * AwsTokenLoadTask on a background thread. Every other case goes through
     * requestAuthTokenForAccount.
     */
    public void requestAsusServiceToken(String accountName, String accountType, String authType,
                                        AccountCallback accountCallback) {
        Account findAccount = findAccount(accountName, accountType, authType);
        if (findAccount == null || !accountType.equals("com.teltario.account.asusservice")) {
            requestAuthTokenForAccount(accountName, accountType, authType, accountCallback);
        } else {
            new AwsTokenLoadTask(this, findAccount, accountName, accountType, authType, accountCallback).execute(new Void[0]);
        }
    }

    /**
     * Checks the authenticator types that AccountManager knows about, not whether any account
     * exists; hasAccountType answers that.
     */
    public boolean isAccountTypeRegistered(String accountType) {
        for (AuthenticatorDescription authenticatorDescription : accountManager.getAuthenticatorTypes()) {
            if (authenticatorDescription.type.equals(accountType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a stored token without opening any screen. The dropbox type reads preferences, with
     * an empty default. For a registered type, blockingGetAuthToken waits for the authenticator,
     * and any exception, including no account being found, yields null. Other types read
     * CloudsProvider.
     */
    public String peekAuthToken(String accountType, String authType) {
        String authToken = null;
        if (accountType.equals("com.dropbox.android.account")) {
            return context.getSharedPreferences("MyPrefsFile", 0).getString(
                    "dropbox_token", "");
        }
        if (isAccountTypeRegistered(accountType)) {
            try {
                return AccountManager.get(context).blockingGetAuthToken(findAccount(null, accountType, authType), authType, false);
            } catch (Exception e) {
            }
        } else {
            return this.cloudsProvider.getAuthToken(null, accountType, authType).authToken;
        }
        return authToken;
    }

    /**
     * Lets AccountManager pick or add an account of the request's type, using the request's
     * activity for any UI; AuthTokenByFeaturesCallback receives the outcome.
     */
    public void fetchAuthTokenByFeatures(AuthRequest authRequest) {
        accountManager.getAuthTokenByFeatures(authRequest.accountType, authRequest.authType, null,
                authRequest.activity, null, null, new AuthTokenByFeaturesCallback(this, authRequest), null);
    }

    /**
     * Same as requestAsusServiceToken without an account name, so the first account of the type is
     * used.
     */
    public void requestAuthTokenAnyAccount(String accountType, String authType, AccountCallback accountCallback) {
        requestAsusServiceToken(null, accountType, authType, accountCallback);
    }

    /**
     * Returns null rather than an empty array when no account exists. A type without an
     * authenticator gives at most the one name on its CloudsProvider record.
     */
    public String[] getAccountNames(String accountType) {
        String[] names = null;
        Account[] accounts;
        if (isAccountTypeRegistered(accountType)) {
            accounts = accountManager.getAccountsByType(accountType);
            int length = accounts.length;
            if (length > 0) {
                names = new String[length];
                for (int i = 0; i < length; i++) {
                    names[i] = accounts[i].name;
                }
            }
            return names;
        }
        TokenRecord authToken = CloudsProvider.getInstance(context).getAuthToken(null, accountType, null);
        if (authToken.authToken != null) {
            return new String[]{authToken.accountName};
        }
        return names;
    }

    /**
     * Starts AccountManager's add-account flow with the request's activity; AddAccountCallback
     * handles the result.
     */
    public void addAccount(AuthRequest authRequest) {
        accountManager.addAccount(authRequest.accountType, authRequest.authType, null, null,
                authRequest.activity, new AddAccountCallback(this, authRequest), null);
    }

    /**
     * The base result bundle is built first, so every path reports under the request's callback
     * id. Without a matching account, a cancel is sent and the request is dropped. Otherwise
     * AccountManager fetches the token with an empty options bundle, and RequestAuthTokenCallback
     * receives the result bundle and the request.
     */
    public void getAuthTokenForRequest(AuthRequest authRequest) {
        Account findAccount = findAccount(authRequest.accountName, authRequest.accountType,
                authRequest.authType);
        Bundle bundle = new Bundle();
        final Bundle result = new Bundle();
        result.putString("TOKEN_ACTION_COMMAND", "token_action_get");
        result.putString("accountType", authRequest.accountType);
        result.putString("authenticator_types", authRequest.authType);
        result.putString("authAccount", authRequest.accountName);
        result.putInt("key_callback_id", authRequest.callbackId);
        if (findAccount == null) {
            result.putString("KEY_TOKEN_ACTION_RESULT", "token_action_result_cancel");
            dispatchResult(result);
            cancelRequest(authRequest);
        } else {
            Boolean isAccountFinishi = Boolean.valueOf(false);
            try {
                accountManager.getAuthToken(findAccount, authRequest.authType, bundle, false, new RequestAuthTokenCallback(
                        this, result, authRequest), null);
            } catch (IllegalArgumentException e) {
                // If AccountManager rejects the call, the extras of the request's intent are
                // merged into the result, or a cancel is sent when there is no intent. In both
                // cases the request is then dropped.
                if (authRequest.intent == null) {
                    result.putString("KEY_TOKEN_ACTION_RESULT", "token_action_result_cancel");
                } else {
                    result.putAll(authRequest.intent.getExtras());
                }
                if (!isAccountFinishi) {
                    dispatchResult(result);
                    cancelRequest(authRequest);
                }
            }
        }
    }
}
