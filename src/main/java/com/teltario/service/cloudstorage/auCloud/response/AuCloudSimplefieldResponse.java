/*
 * Holds an error code and message pair; only the code can be read back after construction.
 */
package com.teltario.service.cloudstorage.auCloud.response;

public class AuCloudSimplefieldResponse {
    private int errorCode;
    private String message;

    public int getErrorCode() {
        return errorCode;
    }

    public AuCloudSimplefieldResponse(int errCode, String msg) {
        errorCode = errCode;
        message = msg;
    }
}
