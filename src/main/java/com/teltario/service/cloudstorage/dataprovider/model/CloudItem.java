package com.teltario.service.cloudstorage.dataprovider.model;

/**
 * One entry of the temp file table that a sync compares: local _id, cloud id, its folder's cloud id
 * and time. Equality and hash depend only on cloudId. Two items with null keys are equal, and id,
 * folder and time are ignored.
 */
public class CloudItem {

    public int id;
    public String cloudId;
    public String folderCloudId;
    public long lastModifyTime;

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CloudItem)) {
            return false;
        }
        CloudItem ref = (CloudItem) obj;
        return (cloudId != null && cloudId.equals(ref.cloudId)) || (cloudId == null && ref.cloudId == null);
    }

    @Override
    public int hashCode() {
        return cloudId == null ? 0 : cloudId.hashCode();
    }
}
