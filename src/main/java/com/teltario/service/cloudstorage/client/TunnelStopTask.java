/*
 * Acts on a connection only while it is still in the manager's map under its device id and not
 * asked to stop. With retry set it starts a new call; otherwise it sets status -1 and sends a
 * failed connect result.
 */
package com.teltario.service.cloudstorage.client;

class TunnelStopTask implements Runnable {
    final TunnelConnectionManager manager;
    final TunnelConnection connection;
    final boolean retry;

    TunnelStopTask(TunnelConnectionManager manager, TunnelConnection connection, boolean retry) {
        this.manager = manager;
        this.connection = connection;
        this.retry = retry;
    }

    @Override
    public void run() {
        if (manager.connections.containsKey(connection.getDeviceId()) && !connection.isStopRequested()) {
            if (retry)
                manager.startMakingCall(connection);
            else {
                manager.setStatus(connection, -1);
                manager.sendConnectResult(connection, false);
            }
        }
    }
}
