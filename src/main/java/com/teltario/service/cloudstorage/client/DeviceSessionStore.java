/*
 * Keeps one HcConnection per device id for a CloudClient, in a list that is searched linearly.
 * findDevice is a get-or-create lookup, removeDevice cancels and drops one entry, and release
 * cancels every entry before emptying the list.
 */
package com.teltario.service.cloudstorage.client;

import java.util.ArrayList;

/**
 * The default implementation of DeviceConnections.
 */
public class DeviceSessionStore implements DeviceConnections {
    private CloudClient userContext;
    private ArrayList<HcConnection> sessions;

    public DeviceSessionStore(CloudClient userContext) {
        this.userContext = userContext;
        sessions = new ArrayList<HcConnection>();
    }

    @Override
    public HcConnection findDevice(String deviceId) {
        // A null or empty id returns null without creating a session.
        if (deviceId == null || deviceId.length() == 0)
            return null;

        HcConnection connection = null;
        for (HcConnection session : sessions) {
            if (session.getDeviceId().equals(deviceId)) {
                connection = session;
                break;
            }
        }

        // Because a session is created only on a miss, there is at most one session per id, as
        // long as sessions are added only here.
        if (connection == null) {
            connection = new HcConnection(this.userContext, deviceId);
            sessions.add(connection);
        }

        return connection;
    }

    @Override
    public void release() {
        // Each session is cancelled before the list is cleared, so no dropped session is left
        // uncancelled.
        for (HcConnection connection : sessions) {
            connection.cancel();
        }

        sessions.clear();
    }

    @Override
    public int getConnectionCount() {
        return sessions.size();
    }

    @Override
    public void removeDevice(String deviceId) {
        if (deviceId == null || deviceId.length() == 0)
            return;

        HcConnection foundConnection = null;
        for (HcConnection connection : sessions) {
            if (connection.getDeviceId().equals(deviceId)) {
                foundConnection = connection;
                break;
            }
        }

        // An unknown id is ignored; only the first matching session is cancelled and removed.
        if (foundConnection != null) {
            foundConnection.cancel();
            sessions.remove(foundConnection);
        }
    }
}
