/*
 * Reads at most a given number of bytes from a stream into memory and decodes them as one UTF-8
 * string.
 */
package com.teltario.tracking.usage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamUtils {
    /**
     * Reads chunks of up to 4096 bytes until length bytes have arrived or the stream ends. For
     * length 10000 with full reads, the chunks are 4096, 4096 and 1808. A length of zero or less
     * skips the loop and yields an empty string. The stream is left open.
     */
    public static String readToString(InputStream is, long length) throws IOException {
        byte[] buffer = new byte[4096];
        // Clamping to the buffer size before the cast keeps the value within 4096, even when
        // length exceeds the int range.
        int readed = (int)(length < buffer.length ? length : buffer.length);
        ByteArrayOutputStream output = new ByteArrayOutputStream();

        while(readed > 0){
            // read may return fewer bytes than asked; the remaining count drops only by what
            // arrived, so a short read just means another pass.
            int size = is.read(buffer, 0, readed);
            if(-1 == size) break;
            output.write(buffer, 0, size);
            length -= size;
            readed = (int)(length < buffer.length ? length : buffer.length);
        }

        // Decoding once at the end, rather than per chunk, keeps a multi-byte character that
        // straddles two chunks intact.
        return output.toString("UTF-8");
    }
}
