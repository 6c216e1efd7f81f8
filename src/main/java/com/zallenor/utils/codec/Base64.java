package com.zallenor.utils.codec;

/**
 * Base64 of the API servlets' encrypted bodies, handed on to java.util.Base64.
 */
public final class Base64 {

    private Base64() {
    }

    /** Encodes without line breaks. */
    public static byte[] encodeToByte(byte[] bytes) {
        return java.util.Base64.getEncoder().encode(bytes);
    }

    /** Decodes, skipping line breaks and other characters outside the alphabet. */
    public static byte[] decodeFast(byte[] bytes) {
        return java.util.Base64.getMimeDecoder().decode(bytes);
    }
}
