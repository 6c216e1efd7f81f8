package app.net.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** Base64 as the web-storage servers write it: display names and signatures. */
public class Base64Encoder {
    public static byte[] encode(byte[] data) {
        return Base64.getEncoder().encode(data);
    }

    public static String encode(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    public static byte[] decode(String text) {
        return Base64.getMimeDecoder().decode(text);
    }
}
