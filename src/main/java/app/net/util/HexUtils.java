package app.net.util;

/** Lower-case hex of a byte array, the form of an upload's checksum. */
public class HexUtils {
    public static String toHexString(byte[] data) {
        StringBuilder hex = new StringBuilder(data.length * 2);
        for (byte b : data) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
