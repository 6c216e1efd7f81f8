package com.zallenor.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

/**
 * Byte stream helpers of the API servlets.
 */
public final class ByteUtils {

    private ByteUtils() {
    }

    /** Reads the stream to its end. */
    public static byte[] readBytes(InputStream in) throws IOException {
        return IOUtils.toByteArray(in);
    }

    /** Writes all the bytes to the stream. */
    public static void saveBytes(byte[] bytes, OutputStream out) throws IOException {
        out.write(bytes);
    }
}
