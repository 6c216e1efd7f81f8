/*
 * Starts a profile update for a device pair on a new NatDetectThread, using the current
 * CloudClient user context. Without a user context it only logs a warning, so no update runs and
 * nothing is reported back.
 */
package com.teltario.service.cloudstorage.client;

import android.util.Log;

class NatDetectTask implements Runnable {
    final TunnelConnectionManager manager;
    final String deviceId;
    final String remoteDeviceId;

    NatDetectTask(TunnelConnectionManager manager, String deviceId,
            String remoteDeviceId) {
        this.manager = manager;
        this.deviceId = deviceId;
        this.remoteDeviceId = remoteDeviceId;
    }

    @Override
    public void run() {
        CloudClient userContext = HomeCloudManager.getInstance().getUserContext();
        if (userContext != null) {
            new NatDetectThread(this, userContext).start();
        } else {
            Log.w("TunnelConnectionManager.java", "onDetectNATtype, userContext is null");
        }
    }
}
