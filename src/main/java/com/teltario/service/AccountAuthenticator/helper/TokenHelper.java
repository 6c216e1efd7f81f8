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
    static Context context;
    private static TokenHelper instance;
    static String LOG_TAG = "TokenUtils.java";

    private List<AuthRequest> requests = new ArrayList();
    private RemoteCallbackList<AccountCallback> callbacks = new RemoteCallbackList();
    static AccountManager accountManager;
    CloudsProvider cloudsProvider;

    private TokenHelper() {
    }

    private Account findAccount(String str, String str2, String str3) {
        Account account = null;
        int i = 0;
        if (isAccountTypeRegistered(str2)) {
            Account[] accountsByType = accountManager.getAccountsByType(str2);
            if (accountsByType.length > 0) {
                if (str == null) {
                    account = accountsByType[0];
                } else {
                    while (i < accountsByType.length) {
                        Account account2 = accountsByType[i];
                        if (!account2.name.equals(str)) {
                            i++;
                        } else {
                            return account2;
                        }
                    }
                }
            }
        } else {
            TokenRecord authToken = CloudsProvider.getInstance(context).getAuthToken(str, str2, str3);
            if (authToken.authToken != null) {
                account = new Account(authToken.accountName, authToken.accountType);
            }
        }
        return account;
    }

    public static TokenHelper getInstance(Context context) {
        if (instance == null) {
            instance = new TokenHelper();
        }
        instance.init(context);
        return instance;
    }

    void getAuthTokenWithBundle(Account account, String str, Bundle bundle, AccountCallback accountCallback) {
        if (accountCallback != null) {
            Boolean valueOf = Boolean.valueOf(bundle.getBoolean("REFRESH", false));
            if (account.type.equals("com.dropbox.android.account")) {
                if (valueOf) {
                    startLoginActivity("com.dropbox.android.account", null, accountCallback);
                    return;
                }
                SharedPreferences sharedPreferences = context.getSharedPreferences("MyPrefsFile", 0);
                String string = sharedPreferences.getString("dropbox_account", "");
                String string2 = sharedPreferences.getString("dropbox_token", "");
                if (string2 == null || string2.length() <= 0 || string == null || !string.equals(account.name)) {
                    startLoginActivity("com.dropbox.android.account", null, accountCallback);
                    return;
                }
                Bundle bundle2 = new Bundle();
                bundle2.putString("authAccount", account.name);
                bundle2.putString("accountType", account.type);
                bundle2.putString("authtoken", string2);
                bundle2.putString("TOKEN_ACTION_COMMAND", "token_action_get");
                bundle2.putString("authenticator_types", str);
                bundle2.putInt("key_callback_id", accountCallback.hashCode());
                dispatchResult(bundle2);
                return;
            }
            try {
                accountManager.getAuthToken(account, str, bundle, false, new AccountCallback2(this, str, accountCallback, account, valueOf), null);
            } catch (IllegalArgumentException e) {
                Bundle bundle3 = new Bundle();
                bundle3.putString("TOKEN_ACTION_COMMAND", "token_action_get");
                bundle3.putString("authenticator_types", str);
                bundle3.putInt("key_callback_id", accountCallback.hashCode());
                TokenRecord authToken2 = this.cloudsProvider.getAuthToken(account.name, account.type, str);
                if (authToken2.authToken == null) {
                    bundle3.putString("KEY_TOKEN_ACTION_RESULT", "token_action_result_cancel");
                } else {
                    bundle3.putString("authtoken", str);
                    bundle3.putString("authAccount", account.name);
                    bundle3.putString("accountType", account.type);
                    bundle3.putString("authtoken", authToken2.authToken);
                }
                dispatchResult(bundle3);
            }
        }
    }

    private void refreshToken(Account account, String str, AccountCallback accountCallback) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("REFRESH", true);
        if (account.type.equals("com.dropbox.android.account")) {
            getAuthTokenWithBundle(account, str, bundle, accountCallback);
            return;
        }
        AccountManagerFuture<Bundle> authToken =
                accountManager.getAuthToken(account, str, null, null, null, null);
        new Thread(new TokenRefreshTask(this, authToken, account, str, bundle, accountCallback)).start();
    }

    public static void showNoNetworkDialog(
            final Activity activity, String str) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(activity, R.style.ASUSAccount_AlertDailogStyle);
        builder.setTitle(str);
        builder.setMessage(Strings.no_network_info);
        builder.setPositiveButton(activity.getResources().getString(Strings.settings), new OpenSettingsClickListener(
                activity)).setNegativeButton(activity.getResources().getString(
                Strings.cancel), new NoNetworkCancelClickListener(activity)).create();
        builder.setOnKeyListener(new KeyBackListener(activity));
        if (activity != null && !activity.isFinishing()) {
            builder.show();
        }
    }

    public static void setActivityOrientation(Activity activity, boolean z) {
        if (z) {
            activity.setRequestedOrientation(-1);
        } else {
            activity.setRequestedOrientation(1);
        }
    }

    final void startTokenActivity(Intent intent, Account account, String str, Boolean bool,
                                  AccountCallback accountCallback) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("intent", intent);
        bundle.putString("accountType", account.type);
        bundle.putString("authAccount", account.name);
        bundle.putString("authenticator_types", str);
        bundle.putString("TOKEN_ACTION_COMMAND", "token_action_get");
        bundle.putBoolean("REFRESH", bool.booleanValue());
        bundle.putInt("key_callback_id", accountCallback.hashCode());
        Intent intent2 = new Intent();
        intent2.setClassName(context.getPackageName(),
                "com.teltario.service.AccountAuthenticator.helper.TokenHelperActivity");
        intent2.putExtras(bundle);
        launchIntent(intent2, account.type);
    }

    synchronized AccountCallback findCallback(int i) {
        if (this.callbacks != null) {
            int beginBroadcast = this.callbacks.beginBroadcast() - 1;
            if (Build.VERSION.SDK_INT >= 17) {
                beginBroadcast = this.callbacks.getRegisteredCallbackCount() - 1;
            }
            AccountCallback found = null;
            while (beginBroadcast >= 0) {
                AccountCallback item = this.callbacks.getBroadcastItem(beginBroadcast);
                if (item.hashCode() == i) {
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

    public static void showInvalidNetworkDialog(
            final Activity activity, String str) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(activity, R.style.ASUSAccount_AlertDailogStyle);
        builder.setTitle(str);
        builder.setMessage(Strings.network_invalid_info);
        builder.setPositiveButton(activity.getResources().getString(Strings.confirm), new CancelClickListener(
                activity)).create();
        builder.setOnKeyListener(new KeyBackListener(activity));
        if (activity != null && !activity.isFinishing()) {
            builder.show();
        }
    }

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

    private void startLoginActivity(String str, String str2, AccountCallback accountCallback) {
        Bundle bundle = new Bundle();
        bundle.putString("accountType", str);
        bundle.putString("authenticator_types", str2);
        bundle.putString("TOKEN_ACTION_COMMAND",
                str.equals("com.google") ?
                        "token_action_login_mutil" : "token_action_login");
        bundle.putInt("key_callback_id", accountCallback.hashCode());
        Intent intent = new Intent();
        String packageName = context.getPackageName();
        if (str.equals("com.dropbox.android.account")) {
            intent.setClassName(packageName, "com.teltario.service.DropboxAuthenticator.DbxLoginActivity");
        } else {
            intent.setClassName(packageName, "com.teltario.service.AccountAuthenticator.helper.TokenHelperActivity");
        }
        intent.putExtras(bundle);
        launchIntent(intent, str);
    }

    public synchronized AuthRequest findRequest(int i) {
        AuthRequest authRequest;
        Iterator it = this.requests.iterator();
        while (it.hasNext()) {
            authRequest = (AuthRequest) it.next();
            if (authRequest.requestId == i) {
                return authRequest;
            }
        }
        authRequest = null;
        return authRequest;
    }

    public Boolean finishIfAccountExists(Activity activity, String str, String str2) {
        Boolean valueOf = Boolean.valueOf(false);
        if (findAccount(null, str, null) != null &&
                !activity.getIntent().getBooleanExtra("REFRESH", false)) {
            activity.finish();
            Toast.makeText(activity, str2, 1).show();
            return Boolean.valueOf(true);
        }
        return valueOf;
    }

    public synchronized void releaseCallbacks() {
        this.callbacks.kill();
        this.callbacks = null;
    }

    public void setAuthToken(Account account, String str, String str2) {
        if (isAccountTypeRegistered(account.type)) {
            accountManager.addAccountExplicitly(account, null, null);
            accountManager.setAuthToken(account, str, str2);
            return;
        }
        CloudsProvider.getInstance(context).setAuthToken(account, str, str2);
    }

    public void launchIntent(Intent intent, String str) {
        String packageName = context.getPackageName();
        // These packages also clear the existing task; others only start a new task.
        int i = (packageName.equals("com.teltario.server.azs") || packageName.equals(
                "com.teltario.service.AccountAuthenticator")) ? 268468224 : 268435456;
        intent.setFlags(i);
        context.startActivity(intent);
    }

    public synchronized void dispatchResult(Bundle bundle) {
        AccountCallback findCallback = findCallback(bundle.getInt("key_callback_id"));
        if (findCallback != null) {
            HashMap hashMap = new HashMap();
            Set<String> keySet = bundle.keySet();
            for (String str : keySet) {
                if (bundle.get(str) != null) {
                    hashMap.put(str, bundle.get(str).toString());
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

    public synchronized void registerCallback(AccountCallback accountCallback) {
        if (this.callbacks == null) {
            this.callbacks = new RemoteCallbackList();
        }
        this.callbacks.register(accountCallback, Integer.valueOf(accountCallback.hashCode()));
    }

    public void refreshAuthToken(String str, String str2) {
        Account findAccount = findAccount(null, str, str2);
        if (findAccount != null) {
            refreshToken(findAccount, str2, null);
        }
    }

    public void requestAuthToken(String str, String str2, AccountCallback accountCallback) {
        requestAuthTokenForAccount(null, str, str2, accountCallback);
    }

    public void requestAuthTokenForAccount(String str, String str2, String str3,
                                           AccountCallback accountCallback) {
        if (accountCallback != null) {
            Account findAccount = findAccount(str, str2, str3);
            if (findAccount == null) {
                startLoginActivity(str2, str3, accountCallback);
                return;
            } else {
                getAuthTokenWithBundle(findAccount, str3, new Bundle(), accountCallback);
                return;
            }
        }
    }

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

    public synchronized void cancelAllRequests() {
        for (AuthRequest authRequest : this.requests) {
            Bundle bundle2 = new Bundle();
            bundle2.putString("TOKEN_ACTION_COMMAND", authRequest.command);
            bundle2.putString("authenticator_types", authRequest.authType);
            bundle2.putInt("key_callback_id", authRequest.callbackId);
            bundle2.putString("KEY_TOKEN_ACTION_RESULT", "token_action_result_cancel");
            dispatchResult(bundle2);
            boolean isFinishing = authRequest.activity != null && (Build.VERSION.SDK_INT >= 17
                    ? authRequest.activity.isDestroyed() : authRequest.activity.isFinishing());
            if (!(authRequest.activity == null || isFinishing)) {
                authRequest.activity.finish();
            }
        }
        this.requests.clear();
    }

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

    public void clearAuthToken(String str, String str2) {
        this.cloudsProvider.deleteAuthToken(str, str2);
    }

    public void requestAuthTokenByType(String str, String str2, AccountCallback accountCallback) {
        if (!hasAccountType(str)) {
            startLoginActivity(str, str2, accountCallback);
        } else {
            Bundle bundle = new Bundle();
            bundle.putString("accountType", str);
            bundle.putString("authenticator_types", str2);
            bundle.putInt("key_callback_id", accountCallback.hashCode());
            if (str.equals("com.google")) {
                bundle.putString("TOKEN_ACTION_COMMAND", "token_action_login_mutil");
                Intent intent = new Intent();
                intent.setClassName(context.getPackageName(),
                        "com.teltario.service.AccountAuthenticator.helper.TokenHelperActivity");
                intent.putExtras(bundle);
                launchIntent(intent, str);
            } else {
                requestAuthToken(str, str2, accountCallback);
            }
        }
    }

    public void requestAsusServiceToken(String str, String str2, String str3,
                                        AccountCallback accountCallback) {
        Account findAccount = findAccount(str, str2, str3);
        if (findAccount == null || !str2.equals("com.teltario.account.asusservice")) {
            requestAuthTokenForAccount(str, str2, str3, accountCallback);
        } else {
            new AwsTokenLoadTask(this, findAccount, str, str2, str3, accountCallback).execute(new Void[0]);
        }
    }

    public boolean isAccountTypeRegistered(String str) {
        for (AuthenticatorDescription authenticatorDescription : accountManager.getAuthenticatorTypes()) {
            if (authenticatorDescription.type.equals(str)) {
                return true;
            }
        }
        return false;
    }

    public String peekAuthToken(String str, String str2) {
        String str3 = null;
        if (str.equals("com.dropbox.android.account")) {
            return context.getSharedPreferences("MyPrefsFile", 0).getString(
                    "dropbox_token", "");
        }
        if (isAccountTypeRegistered(str)) {
            try {
                return AccountManager.get(context).blockingGetAuthToken(findAccount(null, str, str2), str2, false);
            } catch (Exception e) {
            }
        } else {
            return this.cloudsProvider.getAuthToken(null, str, str2).authToken;
        }
        return str3;
    }

    public void fetchAuthTokenByFeatures(AuthRequest authRequest) {
        accountManager.getAuthTokenByFeatures(authRequest.accountType, authRequest.authType, null,
                authRequest.activity, null, null, new AuthTokenByFeaturesCallback(this, authRequest), null);
    }

    public void requestAuthTokenAnyAccount(String str, String str2, AccountCallback accountCallback) {
        requestAsusServiceToken(null, str, str2, accountCallback);
    }

    public String[] getAccountNames(String str) {
        String[] strArr = null;
        Account[] accountArr;
        if (isAccountTypeRegistered(str)) {
            accountArr = accountManager.getAccountsByType(str);
            int length = accountArr.length;
            if (length > 0) {
                strArr = new String[length];
                for (int i = 0; i < length; i++) {
                    strArr[i] = accountArr[i].name;
                }
            }
            return strArr;
        }
        TokenRecord authToken = CloudsProvider.getInstance(context).getAuthToken(null, str, null);
        if (authToken.authToken != null) {
            return new String[]{authToken.accountName};
        }
        return strArr;
    }

    public void addAccount(AuthRequest authRequest) {
        accountManager.addAccount(authRequest.accountType, authRequest.authType, null, null,
                authRequest.activity, new AddAccountCallback(this, authRequest), null);
    }

    public void getAuthTokenForRequest(AuthRequest authRequest) {
        Account findAccount = findAccount(authRequest.accountName, authRequest.accountType,
                authRequest.authType);
        Bundle bundle = new Bundle();
        final Bundle bundle2 = new Bundle();
        bundle2.putString("TOKEN_ACTION_COMMAND", "token_action_get");
        bundle2.putString("accountType", authRequest.accountType);
        bundle2.putString("authenticator_types", authRequest.authType);
        bundle2.putString("authAccount", authRequest.accountName);
        bundle2.putInt("key_callback_id", authRequest.callbackId);
        if (findAccount == null) {
            bundle2.putString("KEY_TOKEN_ACTION_RESULT", "token_action_result_cancel");
            dispatchResult(bundle2);
            cancelRequest(authRequest);
        } else {
            Boolean isAccountFinishi = Boolean.valueOf(false);
            try {
                accountManager.getAuthToken(findAccount, authRequest.authType, bundle, false, new RequestAuthTokenCallback(
                        this, bundle2, authRequest), null);
            } catch (IllegalArgumentException e) {
                if (authRequest.intent == null) {
                    bundle2.putString("KEY_TOKEN_ACTION_RESULT", "token_action_result_cancel");
                } else {
                    bundle2.putAll(authRequest.intent.getExtras());
                }
                if (!isAccountFinishi) {
                    dispatchResult(bundle2);
                    cancelRequest(authRequest);
                }
            }
        }
    }
}
