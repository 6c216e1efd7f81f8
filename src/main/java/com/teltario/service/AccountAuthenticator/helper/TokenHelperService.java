/*
 * Bound service that returns one TokenServiceStub to every client. It holds the shared TokenHelper
 * from onCreate until onDestroy, where its callbacks are released.
 */
package com.teltario.service.AccountAuthenticator.helper;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class TokenHelperService extends Service {

	private String logTag = getClass().getSimpleName();
	AccountHelperStub binder = new TokenServiceStub(this);
	TokenHelper authManager = null;

	
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		authManager = TokenHelper.getInstance(this);
	}

	@Override
	public void onDestroy() {
		authManager.releaseCallbacks();
		super.onDestroy();
	}
	
	
	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
	}

}
