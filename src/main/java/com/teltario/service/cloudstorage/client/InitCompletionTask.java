/*
 * Finishes the pending InitRequest when an init result is reported: it records whether the tunnel
 * is up and notifies every TunnelListener. If the app token changed while init was running, the
 * just-initialised token is deinitialised at once. Otherwise each connection gets the result mode
 * and is then either woken or failed, and a failed init also sends a deinit request with a null
 * token.
 */
package com.teltario.service.cloudstorage.client;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.teltario.service.cloudstorage.StringRes;

class InitCompletionTask implements Runnable {
    final TunnelConnectionManager manager;
    final boolean inited;
    final boolean forced;
    final int mode;

    InitCompletionTask(TunnelConnectionManager manager, boolean inited, boolean forced, int mode) {
        this.manager = manager;
        this.inited = inited;
        this.forced = forced;
        this.mode = mode;
    }

    @Override
    public void run() {
        // isInited is set even when no init is pending, and in that case it is the only effect.
        manager.isInited = inited;

        // Clearing initTask here makes a repeat completion skip the listener calls and every step
        // below.
        if (manager.initTask != null) {
            String initAppToken = manager.initTask.getAppToken();
            manager.initTask = null;

            for (TunnelListener listener : manager.connectionListeners) {
                listener.onInitComplete(inited, initAppToken);
            }

            CloudClient userContext = HomeCloudManager.getInstance().getUserContext();
            if (userContext != null) {
                Context context = userContext.getContext();

                // The toast appears only for a failed init that was not forced, and only when a
                // Context is available.
                if (HomeCloudManager.getInstance().getUserContext() != null
                        && !inited
                        && !forced
                        && context != null) {
                    Toast.makeText(
                                    context,
                                    context.getString(StringRes.homecloud_toast_udp_unsupported),
                                    Toast.LENGTH_LONG).show();
                }
            }

                if (TunnelConnectionManager.DEBUG) {
                    Log.d("TunnelConnectionManager.java",
                            "onInitLibCompletion,  isAppTokenEqualsForTunnel(initAppToken, mCurAppToken)="
                                    + manager.isAppTokenEqualsForTunnel(initAppToken,
                                            manager.appToken));
                }

                // A mismatch means the token was replaced during init, so the tunnel stays marked
                // uninitialised and the old token is deinitialised with this mode as its flags.
                if (!manager.isAppTokenEqualsForTunnel(initAppToken, manager.appToken)) {
                    manager.isInited = false;
                    manager.deInitTask = new DeInitRequest(manager, initAppToken, mode, false);
                    manager.deInitTask.sendDeInitRequest();
                } else {
                    Log.d("TunnelConnectionManager.java",
                            "onInitLibCompletion mTunnelConnections.size():"
                                    + manager.connections.size());
                    // Every connection gets the mode, but only connections not asked to stop get
                    // status 0.
                    for (TunnelConnection connection : manager.connections.values()) {
                        connection.setResultCode(mode);
                        if (!connection.isStopRequested()) {
                            manager.setStatus(connection, 0);
                        }
                    }

                    if (manager.isInited) {
                        for (TunnelConnection connection : manager.connections.values()) {
                            if (!connection.isStopRequested()) {
                                manager.startWakingUp(connection);
                            }
                        }
                    } else {
                        // On failure only connections that are ready, idle and not stopping are
                        // failed; the others keep status 0.
                        for (TunnelConnection connection : manager.connections.values()) {
                            if (!connection.isStopRequested() && connection.isReady()
                                    && connection.isIdle()) {
                                manager.setStatus(connection, -1);
                                manager.sendConnectResult(connection, false);
                            }
                        }

                        // The stored token is cleared when it still matches the initialised one,
                        // and a deinit request with a null token follows.
                        if (manager.isAppTokenEqualsForTunnel(initAppToken,
                                manager.appToken)) {
                            manager.appToken = null;
                        }
                        manager.deInitTask = new DeInitRequest(manager, null, mode, false);
                        manager.deInitTask.sendDeInitRequest();
                    }
                }
        }
    }
}
