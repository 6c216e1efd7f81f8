/*
 * Bound service that gives the system the binder of an SDAccountAuthenticator, which onCreate
 * creates before any onBind call uses it.
 */
package com.teltario.service.OneDriveAuthenticator;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class SDAuthenticatorService extends Service {

	private SDAccountAuthenticator authenticator;

	@Override
	public IBinder onBind(Intent arg0) {
		return authenticator.getIBinder();
	}

	@Override
	public void onCreate() {
		authenticator = new SDAccountAuthenticator(this);
	}

}
