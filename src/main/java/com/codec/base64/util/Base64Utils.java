package com.codec.base64.util;

/** Base64 text of bytes (standard alphabet, with padding). */
public class Base64Utils {
    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }
}
