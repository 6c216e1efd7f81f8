package com.teltario.filemanager.utility;

import java.io.File;

/** MIME types by file name. */
public class MimeUtils {

    /** The app's table first, then the platform's by extension; null if unknown. */
    public static String getMimeType(String fileName) {
        return FileSizeFormatter.getMimeType(new File(fileName));
    }
}
