package app.net.api.core.error;

/** A web-storage request that failed before the server gave a status; status says why. */
public class ApiException extends java.io.IOException {
    /** The request could not be sent or its answer not read (the servers' "service error"). */
    public static final int SERVICE_ERROR = 6;

    public final int status;

    public ApiException(int status, Throwable cause) {
        super(cause.getMessage(), cause);
        this.status = status;
    }
}
