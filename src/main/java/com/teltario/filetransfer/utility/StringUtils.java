/*
 * Reads a given number of bytes from a stream and decodes them as one UTF-8 string.
 */
package com.teltario.filetransfer.utility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StringUtils {

    // get length bytes from input stream to string
    static public String getFixLengthStringFromInputStream(InputStream is, long length) throws IOException{
        byte[] bytesRead = new byte[4096];
        ByteArrayOutputStream bytesStream = new ByteArrayOutputStream();
        // Each read is capped at the 4096-byte buffer. A zero or negative length gives a
        // readLength of zero or less, so nothing is read and "" is returned.
        int readLength = (int) (length < bytesRead.length ? length : bytesRead.length);
        while (readLength > 0) {
            int read = is.read(bytesRead, 0, readLength);
            if (-1 == read){
                break;
            }
            bytesStream.write(bytesRead, 0, read);
            // Example: length 10000 reads 4096, then 4096, then the last 1808. Short reads just
            // lower length by less. End of stream stops early with what was read.
            length -= read;
            readLength = (int) (length < bytesRead.length ? length : bytesRead.length);
        }
        return bytesStream.toString("UTF-8");
    }
}
