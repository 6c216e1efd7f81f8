package com.teltario.service.cloudstorage.dataprovider.model;

/**
 * Equality and hash depend only on itemKey. Two items with null keys are equal, and type, name and
 * time are ignored.
 */
public class CloudItem {

    public int itemType;
    public String itemKey;
    public String itemName;
    public long updateTime;

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CloudItem)) {
            return false;
        }
        CloudItem ref = (CloudItem) obj;
        return (itemKey != null && itemKey.equals(ref.itemKey)) || (itemKey == null && ref.itemKey == null);
    }

    @Override
    public int hashCode() {
        return itemKey == null ? 0 : itemKey.hashCode();
    }
}
