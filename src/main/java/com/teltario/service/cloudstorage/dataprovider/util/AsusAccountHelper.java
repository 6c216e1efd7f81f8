/*
 * Forwards account checks and login requests to a remote account service held in a static field
 * shared by every instance, and turns the outcome into an int code. Each call returns 2 when the
 * service is null and 3 when the remote call throws RemoteException. login, addAccount and
 * confirmCredentials pass a LoginCallback, and its result map reaches onLoginResult later as a
 * Bundle. A return of 1 from those three means only that the request was sent.
 */
package com.teltario.service.cloudstorage.dataprovider.util;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.teltario.service.AccountAuthenticator.helper.AccountHelper;

import java.util.concurrent.CountDownLatch;

public class AsusAccountHelper {

	private String TAG = "AsusAccountHelper";

	protected Context context;
	/**
	 * Static, so a service assigned elsewhere is seen by all instances; null gives code 2.
	 */
	public static AccountHelper service;
	public static CountDownLatch serviceLatch = new CountDownLatch(1);

	public AsusAccountHelper(Context context) {
		this.context = context;
	}

	// Result codes: 1 online/started, 0 offline, 2 service not bound, 3 remote error.
	public int isLogin(String name) {
		try {
			if (service == null) {
				Log.d(TAG, "isLogin:mService is null...");
				return 2;
			}
			boolean b = service.isAccountAvailable(name);
			return b ? 1 : 0;
		} catch (RemoteException e) {
			e.printStackTrace();
			Log.e(TAG, "RemoteException:" + e.getMessage());
		}
		return 3;
	}

	public int login(final String name, final String password) {
		try {
			if (service == null) {
				Log.d(TAG, "login:mService is null...");
				return 2;
			}
			// Returns before the outcome is known; LoginCallback copies the result map into a
			// Bundle of strings and calls onLoginResult.
			service.getAuthToken(name, password, new LoginCallback(this));
			return 1;
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return 3;
	}

	/**
	 * Does nothing here; a subclass overrides it to receive the result Bundle.
	 */
	protected void onLoginResult(Bundle result) {

	}

	public int addAccount(final String name, final String password) {
		try {
			if (service == null) {
				Log.d(TAG, "getAuthToken:mService is null...");
				return 2;
			}
			service.addAccount(name, password, new LoginCallback(this));
			return 1;
		} catch (RemoteException e) {
			e.printStackTrace();
			Log.e(TAG, "RemoteException:" + e.getMessage());
		}
		return 3;
	}

	public int confirmCredentials(final String name, final String password) {
		try {
			if (service == null) {
				Log.d(TAG, "refreshAuthToken:mService is null...");
				return 2;
			}
			service.confirmCredentials(name, password, new LoginCallback(this));
			return 1;
		} catch (RemoteException e) {
			e.printStackTrace();
			Log.e(TAG, "RemoteException:" + e.getMessage());
			return 3;
		}
	}
}
