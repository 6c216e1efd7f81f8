/*
 * Binder connection callback that stores the account helper interface on its AuthClient when the
 * service binds and clears it when the service drops, so other code can poll owner.service for
 * readiness.
 */
package com.teltario.remote.utility;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.teltario.service.AccountAuthenticator.helper.AccountHelperStub;

class RemoteServiceConnection implements ServiceConnection {
    final AuthClient owner;

    RemoteServiceConnection(AuthClient paramAuthClient) {
        this.owner = paramAuthClient;
    }

    @Override
    public void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder) {
        // Setting service here ends the polling loop in TokenFetchTask, and ConnectionHelper
        // connects only after the interface is stored.
        this.owner.service = AccountHelperStub.asInterface(paramIBinder);
        ConnectionHelper localConnectionHelper = ConnectionHelper.getInstance((Activity) null);
        localConnectionHelper.connect();
        Log.d(this.owner.tag, "ServiceConnection");
    }

    @Override
    public void onServiceDisconnected(ComponentName paramComponentName) {
        this.owner.service = null;
    }
}
