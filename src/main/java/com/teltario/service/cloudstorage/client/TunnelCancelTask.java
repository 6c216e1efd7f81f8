/*
 * Handles a cancel or failure report for the connection keyed by deviceId; unknown ids are
 * ignored. A connection already asked to stop is hung up. Otherwise a cancel sets status 3, while
 * a failure sets status -1 and calls tunnelDeinitWhenNoTransfer. In both of those cases the
 * connect result carries the cancel flag.
 */
package com.teltario.service.cloudstorage.client;

class TunnelCancelTask implements Runnable {
    final TunnelConnectionManager manager;
    final String deviceId;
    final boolean cancel;

    TunnelCancelTask(TunnelConnectionManager manager, String deviceId, boolean cancel) {
        this.manager = manager;
        this.deviceId = deviceId;
        this.cancel = cancel;
    }

    @Override
    public void run() {
        TunnelConnection connection = manager.connections.get(deviceId);
        if (connection != null) {
            if (connection.isStopRequested()) {
                manager.startHangup(connection);
            } else {
                if (cancel) {
                    manager.setStatus(connection, 3);
                } else {
                    manager.setStatus(connection, -1);
                    manager.tunnelDeinitWhenNoTransfer();
                }
                manager.sendConnectResult(connection, cancel);
            }
        }
    }
}
