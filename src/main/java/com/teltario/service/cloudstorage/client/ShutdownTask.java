/*
 * Ends a pending InitRequest without changing isInited. Listeners get onInitComplete with the
 * given result and the request's token. Every connection not asked to stop returns to status 0,
 * and those that are also ready and idle are then failed.
 */
package com.teltario.service.cloudstorage.client;

class ShutdownTask implements Runnable {
    final TunnelConnectionManager manager;
    final boolean success;

    ShutdownTask(TunnelConnectionManager manager, boolean success) {
        this.manager = manager;
        this.success = success;
    }

    @Override
    public void run() {
        // manager.initTask must be set when this runs, because it is read without a null check.
        String initAppToken = manager.initTask.getAppToken();
        manager.initTask = null;

        for (TunnelListener listener : manager.connectionListeners) {
            listener.onInitComplete(success, initAppToken);
        }

        for (TunnelConnection connection : manager.connections.values()) {
            if (!connection.isStopRequested()) {
                manager.setStatus(connection, 0);
            }
        }

        for (TunnelConnection connection : manager.connections.values()) {
            if (!connection.isStopRequested() && connection.isReady()
                    && connection.isIdle()) {
                manager.setStatus(connection, -1);
                manager.sendConnectResult(connection, false);
            }
        }
    }
}
