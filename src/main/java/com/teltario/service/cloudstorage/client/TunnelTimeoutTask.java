/*
 * Handles a timeout for a call id by finding the first connection in the manager's map that uses
 * that call and is not being stopped. A connected one gets the reconnect choice through setReady
 * and is then hung up. Listeners are told the tunnel was removed whether or not it was connected,
 * and the scan stops at the first match.
 */
package com.teltario.service.cloudstorage.client;

import android.util.Log;

class TunnelTimeoutTask implements Runnable {
    final TunnelConnectionManager manager;
    final int callId;
    final boolean reconnect;

    TunnelTimeoutTask(TunnelConnectionManager manager, int callId, boolean reconnect) {
        this.manager = manager;
        this.callId = callId;
        this.reconnect = reconnect;
    }

    @Override
    public void run() {
        Log.d("TunnelConnectionManager.java", "onTunnelTimeOut mTunnelConnections.size():"
                + manager.connections.size());
        for (TunnelConnection connection : manager.connections.values()) {
            int cId = connection.getCallId();
            if (TunnelConnectionManager.DEBUG) {
                Log.d("TunnelConnectionManager.java", "onTunnelTimeOut, connection.getCallId()="
                        + cId + ", connection.getRemoteDeviceId()"
                        + connection.getDeviceId());
            }

            if (!connection.isStopRequested() && cId == callId) {
                if (TunnelConnectionManager.DEBUG) {
                    Log.d("TunnelConnectionManager.java",
                            "onTunnelTimeOut, found connection");
                }
                if (connection.isConnected()){
                    Log.d("TunnelConnectionManager.java",
                            "reconnect " + connection.getDeviceId());
                    // setReady is called before startHangup so it takes effect before the hang-up
                    // completes; HangUpCompletionTask branches on isReady to either wake the
                    // connection or report the tunnel down.
                    manager.setReady(connection, reconnect);
                    manager.startHangup(connection);
                }
                // The connection stays in the map; this step only informs listeners.
                for (TunnelListener listener : manager.connectionListeners) {
                    listener.onTunnelRemoved(connection);
                }
                break;
            }
        }
    }
}
