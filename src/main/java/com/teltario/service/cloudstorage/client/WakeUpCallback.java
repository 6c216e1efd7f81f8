/*
 * Receives the connection and a success flag from TunnelConnection.wakeUp, which always passes
 * true.
 */
package com.teltario.service.cloudstorage.client;

interface WakeUpCallback {
    public void onWakeUp(TunnelConnection connection, boolean status);
}
