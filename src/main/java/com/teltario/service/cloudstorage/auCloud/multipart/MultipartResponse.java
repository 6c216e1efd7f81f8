/*
 * Splits a multipart body into parts. The constructor reads the entire input stream into a byte
 * array and prefixes the given boundary with two dashes. Nothing is split until getCount or
 * getBodyPart first calls parseFromStream. That method skips to the first boundary line, then uses
 * a bad-character skip table to find each following boundary that starts a line, and wraps the
 * bytes between boundaries in a Part. Each Part reads from a MyByteArrayInputStream window over
 * the same shared buffer, so part data is not copied. Parsing and the public accessors are
 * synchronized on the instance, and close drops both the buffer and the part list.
 */
package com.teltario.service.cloudstorage.auCloud.multipart;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class MultipartResponse {
    private String contentType;
    private Vector parts;
    private byte[] data;
    /**
     * Number of valid bytes in data. The array can be longer because it may be the output stream's
     * internal buffer.
     */
    private int len;
    /**
     * False until parseFromStream completes, and checked so the body is not parsed twice.
     */
    protected boolean hasParsed;
    private String boundary;


    /**
     * Consumes the whole stream at once and keeps the body in memory until close.
     */
    public MultipartResponse(InputStream is, String bd) throws Exception,
            IOException {

        this.contentType = "multipart/mixed";
        this.len = -1;
        this.parts = new Vector();
        this.hasParsed = true;
        this.boundary = null;

        this.hasParsed = false;
        // buffer the whole stream in memory
        setByteArrayDataSource(is);
        // A boundary of abc becomes the delimiter --abc that the parser matches.
        StringBuffer sBuffer = new StringBuffer();
        sBuffer.append("--");
        sBuffer.append(bd);
        this.boundary = sBuffer.toString();
    }

    /**
     * The first call triggers parsing. After close, a response that was already parsed reports 0
     * parts.
     */
    public synchronized int getCount() throws Exception {
        if (!hasParsed)
            parseFromStream();

        if (parts == null)
            return 0;
        else
            return parts.size();
    }

    /**
     * Parts are indexed in body order. An out-of-range index makes Vector.elementAt throw
     * ArrayIndexOutOfBoundsException, and after close the null list raises
     * IndexOutOfBoundsException.
     */
    public synchronized Part getBodyPart(int index) throws Exception {
        if (!hasParsed)
            parseFromStream();

        if (parts == null)
            throw new IndexOutOfBoundsException("No such BodyPart");
        return (Part) parts.elementAt(index);
    }

    /**
     * Reads until read returns 0 or -1, then keeps the output stream's internal array rather than
     * a trimmed copy, with len marking the end of valid data. Only when more than 262144 unused
     * bytes sit past len is the array replaced by an exact-size copy.
     */
    private void setByteArrayDataSource(InputStream is) throws IOException {
        MyByteArrayOutputStream os = new MyByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int len;
        while ((len = is.read(buf)) > 0)
            os.write(buf, 0, len);
        data = os.getBuf();
        this.len = os.getCount();
        if (data.length - this.len > 262144) {
            data = os.toByteArray();
            this.len = data.length;
        }
        os.close();
    }

    private synchronized void addBodyPart(Part part) throws Exception {
        if (parts == null)
            parts = new Vector();

        parts.addElement(part);
    }

    /**
     * Throws IOException when there is no data, which includes any call after close, or when no
     * opening boundary is found.
     */
    private synchronized void parseFromStream() throws java.io.IOException,
            Exception {
        if (this.hasParsed)
            return;

        MyByteArrayInputStream sinputstream = null;
        try {
            if (data == null) {
                throw new IOException("no data");
            }
            if (len < 0)
                len = data.length;

            sinputstream = new MyByteArrayInputStream(data, 0, len);
        } catch (Exception e) {
            throw new IOException("No inputstream from datasource");
        }

        String curline = null;
        try {
            // Skips preamble lines until a line equals the delimiter once its trailing spaces and
            // tabs are removed.
            while ((curline = sinputstream.readLine()) != null) {
                Log.d("MultipartResponse", "line: " + curline);
                int i;
                for (i = curline.length() - 1; i >= 0; i--) {
                    char c = curline.charAt(i);
                    if (c != ' ' && c != '\t')
                        break;
                }
                curline = curline.substring(0, i + 1);

                if (curline.equals(boundary))
                    break;
                // A close delimiter before any opening one means the body has no parts. For the
                // delimiter --abc of length 5, the close line --abc-- has length 7.
                if (curline.length() == boundary.length() + 2
                        && curline.startsWith(boundary)
                        && curline.endsWith("--")) {
                    curline = null;
                    break;
                }
            }
            if (curline == null)
                throw new IOException("Missing start boundary");

            byte[] bndbytes = getBytesFromString(boundary);
            int boundarylength = bndbytes.length;
            // last-position table of the boundary bytes for the skip search
            int[] bcs = new int[256];
            int i;
            // Each byte value maps to one plus its last index in the delimiter, and bytes not in
            // it map to 0. For --abc, '-' maps to 2, 'a' to 3, 'b' to 4 and 'c' to 5.
            for (i = 0; i < boundarylength; i++)
                bcs[0xff & bndbytes[i]] = i + 1;

            boolean done = false;
            int skip;
            long end = 0L;
            // Each pass of this loop produces one part. start is just past the line break after a
            // boundary, and end is set when the next boundary or the end of data is found.
            while (!done) {
                long start = sinputstream.getPosition();
                Log.d("MultipartResponse", "start: " + start);
                // curbuf holds the current window, which is as long as the delimiter. previnbuf
                // keeps the bytes just before the window so a match can check for a preceding line
                // break.
                byte[] curbuf = new byte[boundarylength];
                byte[] previnbuf = new byte[boundarylength];
                int prevSize = 0;
                boolean first = true;
                do {
                    sinputstream.mark(1);
                    // A short read means the data ended without a close delimiter, and the
                    // remaining bytes become the last part.
                    if (readStream(sinputstream, curbuf, 0, boundarylength) < boundarylength) {
                        if (sinputstream != null)
                            end = sinputstream.getPosition();
                        done = true;
                        break;
                    }
                    int b = 0;
                    // Compares the window with the delimiter from the right. i stops at the first
                    // mismatch, or reaches -1 on a full match.
                    for (i = boundarylength - 1; i >= 0
                            && curbuf[i] == bndbytes[i]; i--)
                        ;

                    if (i < 0) {
                        // A match counts only at the very start of a part or right after LF, CR or
                        // CRLF. end is set before that line break, so the break is not part of the
                        // content.
                        int eolSize = 0;
                        if (!first) {
                            b = previnbuf[prevSize - 1];
                            if (b == '\r' || b == '\n') {
                                eolSize = 1;
                                if (b == '\n' && prevSize >= 2) {
                                    b = previnbuf[prevSize - 2];
                                    if (b == '\r')
                                        eolSize = 2;
                                }
                            }
                        }
                        if (first || eolSize > 0) {
                            if (sinputstream != null) {
                                end = sinputstream.getPosition()
                                        - boundarylength - eolSize;
                            }
                            // Two dashes after the delimiter mark the close delimiter and end
                            // parsing. Otherwise the code consumes any trailing spaces or tabs and
                            // one LF, CR or CRLF, so the next part starts on the following line.
                            b = sinputstream.read();
                            if (b == '-') {
                                if (sinputstream.read() == '-') {
                                    done = true;
                                    break;
                                }
                            }
                            while (b == ' ' || b == '\t')
                                b = sinputstream.read();

                            if (b == '\n')
                                break;
                            if (b == '\r') {
                                sinputstream.mark(1);
                                if (sinputstream.read() != '\n')
                                    sinputstream.reset();
                                break;
                            }
                        }
                        // A match with no line break before it is treated as data, and the window
                        // moves on by the skip rule from index 0.
                        i = 0;
                    }
                    // The skip slides the window so the mismatched byte lines up with its last
                    // occurrence in the delimiter. With --abc, a mismatch at i = 4 on 'o' (table
                    // 0) gives 5 and jumps a whole window; on 'a' (table 3) it gives 2.
                    skip = (i + 1) - bcs[0x7f & curbuf[i]];
                    // A skip under 2 advances one byte and keeps the last two bytes seen in
                    // previnbuf for the line-break check.
                    if (skip < 2) {
                        sinputstream.reset();
                        skipStream(sinputstream, 1L);
                        if (prevSize >= 1) {
                            previnbuf[0] = previnbuf[prevSize - 1];
                            previnbuf[1] = curbuf[0];
                            prevSize = 2;
                        } else {
                            previnbuf[0] = curbuf[0];
                            prevSize = 1;
                        }
                    } else {
                        // After the skip, the old window becomes previnbuf with prevSize set to
                        // the skip, so previnbuf[prevSize - 1] is the byte just before the new
                        // window.
                        prevSize = skip;
                        sinputstream.reset();
                        skipStream(sinputstream, prevSize);
                        byte[] tmp = curbuf;
                        curbuf = previnbuf;
                        previnbuf = tmp;
                    }
                    first = false;

                } while (true);

                // The part's stream is a view over the shared buffer from start to end. Part reads
                // its headers from it and keeps the rest as content.
                MyByteArrayInputStream partStream = sinputstream.newStream(
                        start, end);
                Part part = new Part(partStream);
                try {
                    partStream.close();
                } catch (IOException e) {

                }

                addBodyPart(part);
            }
        } catch (IOException e) {
            // The rethrown exception carries a generic message and drops the original cause.
            throw new IOException("IO Error when parse from stream");
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                sinputstream.close();
            } catch (IOException e) {

            }
        }
        this.hasParsed = true;
    }

    /**
     * Fills buf as far as the stream allows. It returns the byte count, which is short only at the
     * end of data, or -1 when nothing could be read.
     */
    private int readStream(InputStream in, byte[] buf, int off, int len)
            throws IOException {
        if (len == 0)
            return 0;

        int count = 0;
        while (len > 0) {
            int bsize = in.read(buf, off, len);
            if (bsize <= 0) {
                break;
            }
            off += bsize;
            count += bsize;
            len -= bsize;
        }
        return count > 0 ? count : -1;
    }

    /**
     * Loops because skip may move fewer bytes than asked. A call that skips nothing throws
     * EOFException.
     */
    private void skipStream(InputStream in, long skipSize) throws IOException {
        while (skipSize > 0) {
            long cur = in.skip(skipSize);
            if (cur <= 0) {
                throw new EOFException("can't skip");
            }
            skipSize -= cur;
        }
    }

    /**
     * Keeps only the low eight bits of each char, so the delimiter matches raw bytes only for
     * characters below 256.
     */
    private static byte[] getBytesFromString(String s) {
        char[] chars = s.toCharArray();
        int size = chars.length;
        byte[] bytes = new byte[size];

        for (int i = 0; i < size;) {
            bytes[i] = (byte) chars[i++];
        }
        return bytes;
    }

    /**
     * Later calls see no parts. If parsing never ran, they fail because data is gone.
     */
    public void close() {
        data = null;
        parts = null;
    }

    /**
     * Exposes the inherited buffer and count without the copy that toByteArray makes. The buffer
     * can be longer than count.
     */
    static class MyByteArrayOutputStream extends ByteArrayOutputStream {
        public byte[] getBuf() {
            return buf;
        }

        public int getCount() {
            return count;
        }
    }
}
