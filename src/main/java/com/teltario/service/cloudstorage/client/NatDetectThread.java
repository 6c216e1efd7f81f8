/*
 * Sends an UpdateProfileRequest off the caller's thread. The request is built from the local
 * address of the device looked up by the task's deviceId and from the remote device id held by its
 * NatDetectTask.
 */
package com.teltario.service.cloudstorage.client;

import android.util.Log;

import com.teltario.service.cloudstorage.api2.UpdateProfileRequest;

class NatDetectThread extends Thread {
    final NatDetectTask task;
    final CloudClient userContext;

    NatDetectThread(NatDetectTask task, CloudClient userContext) {
        this.task = task;
        this.userContext = userContext;
    }

    @Override
    public void run() {
        try {
            new UpdateProfileRequest(userContext,
                    userContext.getDeviceManager().getDevice(task.deviceId, false).getLocalAddress(),
                    task.remoteDeviceId).execute();
        } catch (HcOperationException e) {
            Log.e("TunnelConnectionManager.java", e.toString());
        } catch (Exception e) {
            Log.e("TunnelConnectionManager.java", e.toString());
        }
        // No Runnable target was given, so Thread.run does nothing here.
        super.run();
    }
}
