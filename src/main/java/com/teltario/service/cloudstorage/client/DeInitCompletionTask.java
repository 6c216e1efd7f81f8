/*
 * Runs when a deinitialisation reply arrives and finishes the pending DeInitRequest held by
 * TunnelConnectionManager. It marks the manager uninitialised and notifies every TunnelListener
 * with the token that was torn down. It then starts a new InitRequest if the current token has
 * changed, or else fails the connections that were waiting to connect.
 */
package com.teltario.service.cloudstorage.client;

import android.util.Log;

class DeInitCompletionTask implements Runnable {
    final TunnelConnectionManager manager;
    final boolean success;

    DeInitCompletionTask(TunnelConnectionManager manager, boolean success) {
        this.manager = manager;
        this.success = success;
    }

    @Override
    public void run() {
        // Reads deInitTask before clearing it. Requests sent for several result codes complete
        // one after another, and the first completion has cleared it for the later ones.
        manager.isInited = false;
        // With no pending request the task stops after clearing isInited, so listeners hear of
        // each request only once.
        if (manager.deInitTask == null) {
            return;
        }
        String deInitAppToken = manager.deInitTask.getAppToken();
        manager.deInitTask = null;

        for (TunnelListener listener : manager.connectionListeners) {
            listener.onDeInitComplete(success, deInitAppToken);
        }

        if (TunnelConnectionManager.DEBUG) {
            Log.d("TunnelConnectionManager.java",
                    "onDeInitLibCompletion,  isAppTokenEqualsForTunnel(deAppToken, mCurAppToken)="
                            + manager.isAppTokenEqualsForTunnel(deInitAppToken,
                                    manager.appToken));
        }

        if (TunnelConnectionManager.DEBUG) {
            Log.d("TunnelConnectionManager.java",
                    "onDeInitLibCompletion,  mCurAppToken != null is "
                            + (manager.appToken != null));
        }

        // A non-null current token that differs from the one just torn down means the token
        // changed while deinit was in flight, so the tunnel is initialised again for it.
        if (!manager.isAppTokenEqualsForTunnel(deInitAppToken,
                manager.appToken) && manager.appToken != null) {
                CloudClient userContext = HomeCloudManager.getInstance().getUserContext();

                String initAppData;
                if (userContext != null) {
                    // The current user context's request id travels as the init app data; without
                    // a context, null is sent.
                    initAppData = userContext.getRequestId();
                } else {
                    initAppData = null;
                    Log.e("TunnelConnectionManager.java",
                            "onDeInitLibCompletion, userContext is null");
                }

                manager.initTask = new InitRequest(manager, manager.appToken, initAppData);
                manager.initTask.sendInitRequest();
        } else {
            Log.d("TunnelConnectionManager.java",
                    "onDeInitLibCompletion mTunnelConnections.size():"
                            + manager.connections.size());
            // When no init follows, each connection that is ready, idle and not being stopped gets
            // status -1 and a failed connect result.
            for (TunnelConnection connection : manager.connections.values()) {
                if (!connection.isStopRequested()
                        && connection.isReady() && connection.isIdle()) {
                    manager.setStatus(connection, -1);
                    manager.sendConnectResult(connection, false);
                }
            }
        }
    }
}
