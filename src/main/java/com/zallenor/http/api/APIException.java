package com.zallenor.http.api;

/**
 * A failed API request: the error code goes back to the client in the status element.
 */
public class APIException extends Exception {

    private int errorCode;

    public APIException(int errorCode) {
        this.errorCode = errorCode;
    }

    public APIException(int errorCode, Throwable cause) {
        super(cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }
}
