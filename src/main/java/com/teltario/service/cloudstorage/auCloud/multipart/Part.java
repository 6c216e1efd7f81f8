/*
 * Represents one body part. The constructor reads header lines from a window over the part's bytes
 * up to the first blank line, joining folded continuation lines, and keeps the rest of the window
 * as the content stream. Header lookups ignore case and return the first match.
 */
package com.teltario.service.cloudstorage.auCloud.multipart;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Part {

    /**
     * Headers in the order read. Duplicates are kept, but getHeader returns only the first.
     */
    private List headerlist;
    private InputStream contentStream;

    public Part(MyByteArrayInputStream is) throws IOException {
        this.headerlist = new ArrayList(10);

        getHeaders(is);
        // Content starts just after the blank line that ends the headers and runs to the end of
        // the part.
        contentStream = is.newStream(is.getPosition(), -1L);
    }

    /**
     * Falls back to text/plain when the part has no Content-Type header.
     */
    public String getContentType() throws Exception {
        String s;
        s = getHeader("Content-Type");
        if (s == null)
            s = "text/plain";
        return s;
    }

    public InputStream getContentStream() throws Exception {
        if (contentStream == null)
            throw new Exception("No MimeBodyPart content");
        return contentStream;
    }

    /**
     * prevline holds a pending line until the next line shows whether it is folded. A line
     * starting with a space or tab is a continuation, so the pending line and each continuation
     * are joined with CRLF in lineBuffer. Reading stops at the first empty line or the end of
     * data, and that empty line is not stored.
     */
    public void getHeaders(MyByteArrayInputStream is) throws IOException {
        String prevline = null;
        StringBuffer lineBuffer = new StringBuffer();
        String line = null;
        try {
            do {
                line = is.readLine();
                if (line == null || (!line.startsWith(" ") && !line.startsWith("\t"))) {
                    if (prevline != null) {
                        headerlist.add(new Header(prevline));
                    } else if (lineBuffer.length() > 0) {
                        headerlist.add(new Header(lineBuffer.toString()));
                        lineBuffer.setLength(0);
                    }
                    prevline = line;
                } else {
                    // continuation line of a folded header
                    if (prevline != null) {
                        lineBuffer.append(prevline);
                        prevline = null;
                    }
                    lineBuffer.append("\r\n");
                    lineBuffer.append(line);
                }
            } while (!(line == null || line.length() == 0));

        } catch (IOException e) {
            throw new IOException("Error when get headers from input stream");
        }
    }

    /**
     * Returns null when no header has the name, or when the matching line had no colon.
     */
    public String getHeader(String name) {
        String s = null;
        for (Iterator e = headerlist.iterator(); e.hasNext();) {
            Header h = (Header) e.next();
            if (name.equalsIgnoreCase(h.getName())) {
                s = h.value;
                break;
            }
        }
        return s;
    }

    protected static final class Header {
        private String name;
        private String value;

        public String getName() {
            return name;
        }

        /**
         * Splits at the first colon. The name is trimmed, and the value starts at the first char
         * after the colon that is not a space, tab, CR or LF. "Content-Type:  image/jpeg" gives
         * the name Content-Type and the value image/jpeg, and a line with no colon becomes a name
         * with a null value.
         */
        public Header(String l) {
            if (l == null || l.length() == 0 || l.equals("")) {
                name = "";
                value = null;
                return;
            }
            int i = l.indexOf(':');
            if (i >= 0) {
                name = l.substring(0, i).trim();
                int j;
                for (j = i + 1; j < l.length(); j++) {
                    char c = l.charAt(j);
                    if (c != ' '
                      && c != '\t'
                      && c != '\r'
                      && c != '\n')
                        break;
                }
                value = l.substring(j);
            } else {
                name = l.trim();
                value = null;
            }
        }
    }

}
