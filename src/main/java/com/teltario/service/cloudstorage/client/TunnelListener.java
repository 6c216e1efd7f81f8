package com.teltario.service.cloudstorage.client;

/**
 * Interface definition for callbacks on tunnel connection events.
 */
public interface TunnelListener {

    /**
     * Called when a tunnel changed.
     */
    void onTunnelChanged(TunnelConnection connection);

    /**
     * Called when the status of a tunnel has changed.
     */
    void onTunnelStatus(TunnelConnection connection, boolean reconnect);

    /**
     * Called when the initialize process is complete.
     * 
     * @param status true: initialize successfully. false: failure.
     * @param appToken The app token used for the initialization.
     */
    void onInitComplete(Boolean status, String appToken);

    /**
     * Called when a tunnel timed out.
     */
    void onTunnelRemoved(TunnelConnection connection);

    void onReset();

    /**
     * Called when the deinitializing process is complete.
     * 
     * @param inited true: deinitialized successfully. false: failure.
     * @param appToken The app token used for the deinitialization.
     */
    void onDeInitComplete(Boolean inited, String appToken);
}
