package com.teltario.remote.utility;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Knows the clouds the storage drawer offers: turns a drawer path (the cloud's name, as the
 * account helper's clouds table writes it, with or without a leading '/') into the cloud type the
 * cloud-storage service dispatches on and into the storage type of its remote files, and starts
 * the sign-in of a cloud that has no account yet.
 */
public class ConnectionHelper {
    private static final String TAG = "ConnectionHelper";

    /** Cloud names, indexed by cloud type (the service's handler types; 1 and 7 have none). */
    private static final String[] CLOUD_NAMES = {
        null, null, "googledrive", "dropbox", "onedrive", "webstorage", "homecloud", null, "aucloud", "yandex"
    };

    /** Account types of the authenticators, in the order of CLOUD_NAMES. */
    private static final String[] ACCOUNT_TYPES = {
        null, null, "com.google", "com.dropbox.android.account", "com.teltario.account.skydriver",
        "com.teltario.account.asusservice", "com.teltario.account.asusservice", null,
        "com.teltario.account.aucloud", "com.teltario.account.ydcloud"
    };

    /** Token types asked for, in the order of CLOUD_NAMES. */
    private static final String[] TOKEN_TYPES = {
        null, null, "oauth2: https://www.googleapis.com/auth/drive", "", "com.teltario.service.authentication.sd",
        "com.teltario.asusservice.aws", "com.teltario.asusservice.aae", null,
        "com.teltario.service.authentication.auc", "com.teltario.service.authentication.yd"
    };

    private static ConnectionHelper instance;

    private Activity activity;

    private ConnectionHelper(Activity activity) {
        this.activity = activity;
    }

    /** The one helper; a non-null activity becomes the one it works for. */
    public static synchronized ConnectionHelper getInstance(Activity activity) {
        if (instance == null) {
            instance = new ConnectionHelper(activity);
        } else if (activity != null) {
            instance.activity = activity;
        }
        return instance;
    }

    /** The cloud's name of a cloud type, or null where the type names no cloud. */
    public static String getCloudName(int cloudType) {
        return cloudType < 0 || cloudType >= CLOUD_NAMES.length ? null : CLOUD_NAMES[cloudType];
    }

    /** The cloud type for a drawer path, or -1 where the path names no cloud. */
    public int getCloudType(Context context, String path) {
        if (path == null) {
            return -1;
        }
        String name = path.startsWith("/") ? path.substring(1) : path;
        for (int type = 0; type < CLOUD_NAMES.length; type++) {
            if (name.equalsIgnoreCase(CLOUD_NAMES[type])) {
                return type;
            }
        }
        return -1;
    }

    /** The storage type of the remote files of a drawer path: 100 plus its cloud type, or -1. */
    public int getStorageType(Context context, String path) {
        int cloudType = getCloudType(context, path);
        return cloudType < 0 ? -1 : 100 + cloudType;
    }

    /** Asks the cloud's authenticator to add an account (its sign-in screen shows). */
    public void requestLogin(int cloudType) {
        if (cloudType < 0 || cloudType >= ACCOUNT_TYPES.length || ACCOUNT_TYPES[cloudType] == null) {
            Log.w(TAG, "requestLogin: no account type for cloud " + cloudType);
            return;
        }
        AccountManager.get(activity).addAccount(ACCOUNT_TYPES[cloudType], TOKEN_TYPES[cloudType],
                null, null, activity, null, null);
    }

    public boolean isTokenValid(String token) {
        return token != null && token.length() > 0;
    }

    /** Drops the stored token of a cloud account and asks its authenticator for a new one. */
    public void renewToken(String storageName, String accountName) {
        int cloudType = getCloudType(activity, storageName);
        if (cloudType < 0 || ACCOUNT_TYPES[cloudType] == null || accountName == null) {
            Log.w(TAG, "renewToken: unknown storage " + storageName);
            return;
        }
        AccountManager manager = AccountManager.get(activity);
        for (android.accounts.Account account : manager.getAccountsByType(ACCOUNT_TYPES[cloudType])) {
            if (account.name.equals(accountName)) {
                String old = manager.peekAuthToken(account, TOKEN_TYPES[cloudType]);
                if (old != null) {
                    manager.invalidateAuthToken(account.type, old);
                }
                manager.getAuthToken(account, TOKEN_TYPES[cloudType], null, activity, null, null);
                return;
            }
        }
        requestLogin(cloudType);
    }

    /**
     * The first account of a storage's cloud on this device, with its cached token (null until the
     * authenticator has given one), or null where the cloud has no account yet.
     */
    public AccountInfo getAccountInfo(String storageName) {
        int cloudType = getCloudType(activity, storageName);
        if (cloudType < 0 || ACCOUNT_TYPES[cloudType] == null || activity == null) {
            return null;
        }
        AccountManager manager = AccountManager.get(activity);
        android.accounts.Account[] accounts = manager.getAccountsByType(ACCOUNT_TYPES[cloudType]);
        if (accounts.length == 0) {
            return null;
        }
        AccountInfo info = new AccountInfo(ACCOUNT_TYPES[cloudType], TOKEN_TYPES[cloudType], accounts[0].name);
        info.setStorageType(100 + cloudType);
        info.setToken(manager.peekAuthToken(accounts[0], TOKEN_TYPES[cloudType]));
        return info;
    }
}
