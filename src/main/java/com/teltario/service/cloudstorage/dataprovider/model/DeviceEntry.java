package com.teltario.service.cloudstorage.dataprovider.model;

/**
 * Equality and hash depend only on deviceKey. Two null keys are equal, and type and status are
 * ignored.
 */
public class DeviceEntry {

    public String deviceKey;
    public int deviceType;
    public int deviceStatus;

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DeviceEntry)) {
            return false;
        }
        DeviceEntry ref = (DeviceEntry) obj;
        return (deviceKey != null && deviceKey.equals(ref.deviceKey)) || (deviceKey == null && ref.deviceKey == null);
    }

    @Override
    public int hashCode() {
        return deviceKey == null ? 0 : deviceKey.hashCode();
    }
}
