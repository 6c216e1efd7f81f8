/*
 * Receives the bind callbacks for the token service requested by
 * DataProviderManager.bindTokenService. On connect it stores the remote interface in
 * AsusAccountHelper's static service field, releases that class's latch, and updates the manager's
 * connecting and connected flags.
 */
package com.teltario.service.cloudstorage.dataprovider;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.teltario.service.AccountAuthenticator.helper.AccountHelperStub;
import com.teltario.service.cloudstorage.dataprovider.util.AsusAccountHelper;

class TokenServiceConnection implements ServiceConnection {
    final DataProviderManager parent;

    TokenServiceConnection(DataProviderManager parent) {
        this.parent = parent;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Log.d(parent.logTag, "onServiceConnected...");
        AsusAccountHelper.service = AccountHelperStub.asInterface(service);
        // Counted down even when asInterface gives null, so waiters on serviceLatch are released
        // either way and must check service themselves.
        AsusAccountHelper.serviceLatch.countDown();

        if (AsusAccountHelper.service == null) {
            Log.d(parent.logTag, "onServiceConnectedmService is null...");
        } else {
            Log.d(parent.logTag, "onServiceConnectedmService not null...");
        }

        // Ends the pending bind, so a later bindTokenService call is no longer blocked by the
        // connecting guard.
        parent.connecting = false;
        parent.connected = true;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Clears the shared interface so later users see null; connecting is left unchanged.
        AsusAccountHelper.service = null;
        parent.connected = false;
    }
}
