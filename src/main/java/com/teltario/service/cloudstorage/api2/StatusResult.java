package com.teltario.service.cloudstorage.api2;

/**
 * Base of the parsed XML replies: the reply's status and whether it counts as success.
 */
public class StatusResult {
    private final int status;
    private final boolean success;

    protected StatusResult(int status, boolean success) {
        this.status = status;
        this.success = success;
    }

    public int getStatus() {
        return status;
    }

    /** The status as the health report records it. */
    public int getResultCode() {
        return status;
    }

    public boolean isSuccess() {
        return success;
    }
}
