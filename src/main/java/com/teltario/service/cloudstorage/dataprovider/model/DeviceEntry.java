package com.teltario.service.cloudstorage.dataprovider.model;

/**
 * One entry of the temp folder table that a sync compares: local _id, cloud id and the folder's
 * file-type flags. Equality and hash depend only on cloudId. Two null keys are equal, and id and
 * flags are ignored.
 */
public class DeviceEntry {

    public String cloudId;
    public int id;
    public int hasFile;

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DeviceEntry)) {
            return false;
        }
        DeviceEntry ref = (DeviceEntry) obj;
        return (cloudId != null && cloudId.equals(ref.cloudId)) || (cloudId == null && ref.cloudId == null);
    }

    @Override
    public int hashCode() {
        return cloudId == null ? 0 : cloudId.hashCode();
    }
}
