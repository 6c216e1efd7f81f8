package com.teltario.filetransfer.http;

/** Header names and values of the file-transfer server's HTTP answers. */
public final class HttpConstants {

    public static final String HTTP_MIME_TYPE_PLAINTEXT = "text/plain";
    public static final String HTTP_MIME_TYPE_JSON = "application/json";
    public static final String HTTP_CONTENT_DISPOSITION_PREFIX = "attachment; filename=";

    /** Header fields; NanoHTTPD keeps request header names in lower case. */
    public enum HttpHeaderField {
        CONTENT_LENGTH("content-length"),
        CONTENT_DISPOSITION("content-disposition"),
        SESSION_ID("session-id"),
        DEVICE_NAME("device-name");

        private final String name;

        HttpHeaderField(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    private HttpConstants() {
    }
}
