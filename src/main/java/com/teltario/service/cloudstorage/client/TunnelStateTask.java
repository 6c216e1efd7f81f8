/*
 * Stores a reported code as the call id of the connection keyed by deviceId, through the manager's
 * setCallId; unknown ids are ignored. The hang-up and timeout tasks later match connections by
 * this call id.
 */
package com.teltario.service.cloudstorage.client;

class TunnelStateTask implements Runnable {
    final TunnelConnectionManager manager;
    final String deviceId;
    final int statusCode;

    TunnelStateTask(TunnelConnectionManager manager, String deviceId, int statusCode) {
        this.manager = manager;
        this.deviceId = deviceId;
        this.statusCode = statusCode;
    }

    @Override
    public void run() {
        TunnelConnection connection = manager.connections.get(deviceId);
        if (connection != null) {
            manager.setCallId(connection, statusCode);
        }
    }
}
