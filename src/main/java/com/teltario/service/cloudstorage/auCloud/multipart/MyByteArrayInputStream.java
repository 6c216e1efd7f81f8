/*
 * A byte-array stream that reports positions relative to the start of its window and can open
 * further windows over the same array. This lets the multipart parser and Part read headers and
 * content without copying. readLine reads bytes as chars up to a line break.
 */
package com.teltario.service.cloudstorage.auCloud.multipart;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class MyByteArrayInputStream extends ByteArrayInputStream {

    /**
     * Index in buf where this window starts. getPosition and newStream measure from it.
     */
    private int offset;

    public MyByteArrayInputStream(byte[] buf, int offs, int length) {
        super(buf, offs, length);
        offset = 0;
        offset = offs;
    }

    public long getPosition() {
        return pos - offset;
    }

    /**
     * start and end are relative to this window, and an end of -1 means the end of the window. For
     * offset 100, start 10 and end 50, the new stream covers buf indices 110 to 149.
     */
    public MyByteArrayInputStream newStream(long start, long end) {
        if (end == -1L) {
            end = count - offset;
        }
        return new MyByteArrayInputStream(buf, offset + (int) start,
                (int) (end - start));
    }

    /**
     * Ends a line at LF, CR, CRLF or CR CR LF and returns it without the break. It returns null
     * only at the end of data with nothing read, so a blank line gives an empty string. Each byte
     * becomes one char. The buffer doubles until it reaches 1M chars, then grows by 1M at a time.
     */
    public String readLine() throws IOException {
        char[] buf = new char[128];
        char[] lineBuffer = buf;

        int MAX_BUFF = 1024 * 1024; // 1M
        int room = buf.length;
        int offset = 0;
        int c1;
        while ((c1 = read()) != -1 && c1 != '\n') {
            if (c1 == '\r') {
                // mark(2) lets reset push back the bytes read after CR when no LF follows.
                mark(2);
                int c2 = read();
                if (c2 == '\r')
                    c2 = read();

                if (c2 != '\n')
                    reset();
                break;
            }
            if (room == 0) {
                if (buf.length < MAX_BUFF)
                    buf = new char[2 * buf.length];
                else
                buf = new char[buf.length + MAX_BUFF];

                room = buf.length - offset;
                System.arraycopy(lineBuffer, 0, buf, 0, offset);
                lineBuffer = buf;
            }
            buf[offset++] = (char) c1;
            room--;
        }

        return (c1 == -1 && offset == 0) ? null : String.copyValueOf(buf, 0,
                offset);
    }
}
