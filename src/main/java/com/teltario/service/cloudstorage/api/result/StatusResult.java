package com.teltario.service.cloudstorage.api.result;

/**
 * Outcome of one photo API call: 0 for success, else the module's error code, with the service's
 * message.
 */
public class StatusResult {
    private final int code;
    private final String message;

    public StatusResult(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
