/*
 * Finishes a hang-up reported for a device. It finds the tunnel connection, clears its call id,
 * and then decides whether the connection is removed, woken, failed or reported as down. The
 * decision reads the manager's shared init state (isInited and any pending init or deinit) and the
 * current app token. It follows the same rules that InitCompletionTask and DeInitCompletionTask
 * apply to connections waiting on a tunnel.
 */
package com.teltario.service.cloudstorage.client;

import android.util.Log;

class HangUpCompletionTask implements Runnable {
    final TunnelConnectionManager manager;
    final String deviceId;
    final boolean success;
    final String userId;
    final int callId;
    final int instId;

    HangUpCompletionTask(TunnelConnectionManager manager, String deviceId,
            boolean success, String userId, int callId, int instId) {
        this.manager = manager;
        this.deviceId = deviceId;
        this.success = success;
        this.userId = userId;
        this.callId = callId;
        this.instId = instId;
    }

    @Override
    public void run() {
        if (TunnelConnectionManager.DEBUG) {
            Log.d("TunnelConnectionManager.java",
                    "---- onHangUpCallCompletion start ---- ");
        }

        if (TunnelConnectionManager.DEBUG) {
            Log.d("TunnelConnectionManager.java",
                    "  device_id =" + deviceId);
        }

        if (TunnelConnectionManager.DEBUG) {
            Log.d("TunnelConnectionManager.java",
                    "  bSuccess =" + success);
        }

        if (TunnelConnectionManager.DEBUG) {
            Log.d("TunnelConnectionManager.java",
                    "  user_id =" + userId);
        }

        if (TunnelConnectionManager.DEBUG) {
            Log.d("TunnelConnectionManager.java",
                    "  call_id =" + callId);
        }

        if (TunnelConnectionManager.DEBUG) {
            Log.d("TunnelConnectionManager.java",
                    "  inst_id =" + instId);
        }

        // The device id is tried first; when it is not a key, the connection whose call id equals
        // the reported one is used, taking the first match in map order.
        TunnelConnection connection = manager.connections.get(deviceId);
        if (connection == null) {
            Log.d("TunnelConnectionManager.java",
                    "onHangUpCallCompletion mTunnelConnections.size():"
                            + manager.connections.size());
            for (TunnelConnection cn : manager.connections.values()) {
                int cId = cn.getCallId();
                if (TunnelConnectionManager.DEBUG) {
                    Log.d("TunnelConnectionManager.java",
                            "onHangUpCallCompletion, connection.getCallId()="
                                    + cId
                                    + ", connection.getRemoteDeviceId()"
                                    + cn.getDeviceId());
                }

                if (cId == callId) {
                    connection = cn;
                    break;
                }
            }
        }

        if (TunnelConnectionManager.DEBUG) {
            Log.d("TunnelConnectionManager.java",
                    "  connection=" + connection);
        }

        if (connection != null) {
            if (TunnelConnectionManager.DEBUG) {
                Log.d("TunnelConnectionManager.java",
                        "  connection.isCancel()="
                                + connection.isStopRequested());
            }

            if (TunnelConnectionManager.DEBUG) {
                Log.d("TunnelConnectionManager.java",
                        "  connection.isStartedToConnection()="
                                + connection.isReady());
            }
            // The call id is reset to -1 before any branch runs, so the connection no longer
            // matches the old call id in later lookups.
            manager.setCallId(connection, -1);

            // A connection that was asked to stop is dropped here instead of being reconnected.
            if (connection.isStopRequested()) {
                manager.removeConnection(connection);
            } else if (connection.isReady()) {
                if (TunnelConnectionManager.DEBUG) {
                    Log.d("TunnelConnectionManager.java",
                            "  mIsInited    ="
                                    + manager.isInited);
                    Log.d("TunnelConnectionManager.java",
                            "  isIniting()  ="
                                    + manager.isIniting2());
                    Log.d("TunnelConnectionManager.java",
                            "  isDeIniting()="
                                    + manager.isDeIniting2());
                    Log.d("TunnelConnectionManager.java",
                            "  mCurAppToken=" + (manager.appToken != null ? "<set>" : "null"));
                }

                // A ready connection returns to status 0 and waits for the tunnel. While an init
                // is pending nothing more happens here, because init completion wakes every
                // connection not asked to stop.
                manager.setStatus(connection, 0);
                if (!(manager.isIniting2())) {
                    // During a deinit the connection fails only when there is no current token or
                    // the token being torn down is still current; otherwise DeInitCompletionTask
                    // starts an init afterwards that serves it.
                    if (manager.isDeIniting2()) {
                        if (manager.appToken == null
                                || manager.isAppTokenEqualsForTunnel(
                                        manager.deInitTask.getAppToken(),
                                        manager.appToken)) {
                            manager.sendConnectResult(connection, false);
                        }
                    } else {
                        // With the tunnel up the connection is woken at once; with no tunnel and
                        // no init or deinit pending, it fails.
                        if (manager.isInited) {
                            manager.startWakingUp(connection);
                        } else {
                            manager.sendConnectResult(connection, false);
                        }
                    }
                }
            } else {
                // A connection that was not ready records the hang-up outcome in its status, calls
                // tunnelDeinitWhenNoTransfer, and tells listeners the tunnel is down without
                // reconnect.
                if (success) {
                    manager.setStatus(connection, 0);
                } else {
                    manager.setStatus(connection, -1);
                }

                manager.tunnelDeinitWhenNoTransfer();

                for (TunnelListener listener : manager.connectionListeners) {
                    listener.onTunnelStatus(connection, false);
                }
            }

            if (TunnelConnectionManager.DEBUG) {
                Log.d("TunnelConnectionManager.java",
                        "---- onHangUpCallCompletion end ---- ");
            }
        }
    }
}
