/*
 * An immutable holder that pairs a call's status with the account's byte usage. Used and total are
 * kept as given, so free space or a percentage is left for the caller to work out.
 */
package com.teltario.service.cloudstorage.api.result;

/** A call's status with the account's used and total bytes. */
public class StorageResult {
    private final StatusResult status;
    private final long usedBytes;
    private final long totalBytes;

    public StorageResult(StatusResult status, long usedBytes, long totalBytes) {
        this.status = status;
        this.usedBytes = usedBytes;
        this.totalBytes = totalBytes;
    }

    public StatusResult getStatus() {
        return status;
    }

    public long getUsedBytes() {
        return usedBytes;
    }

    public long getTotalBytes() {
        return totalBytes;
    }
}
