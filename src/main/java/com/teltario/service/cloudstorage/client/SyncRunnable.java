package com.teltario.service.cloudstorage.client;

/**
 * Posted on the tunnel manager's handler when the tunnel service reports that the network address
 * changed: every listener resets, so LAN connections are looked up again.
 */
class SyncRunnable implements Runnable {
    final TunnelConnectionManager manager;
    final int instanceId;

    SyncRunnable(TunnelConnectionManager manager, int instanceId) {
        this.manager = manager;
        this.instanceId = instanceId;
    }

    @Override
    public void run() {
        for (TunnelListener listener : manager.connectionListeners) {
            listener.onReset();
        }
    }
}
