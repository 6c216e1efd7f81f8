/* Stand-in for the Dropbox SDK 1.x (served by no registry), under the names the code uses: the server's date format. */
package com.dropbox.client2;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class v {
    public static final String FORMAT = "EEE, dd MMM yyyy HH:mm:ss Z";

    /** Parses a date as the server writes it; null when it can't be read. */
    public static Date a(String date) {
        try {
            return new SimpleDateFormat(FORMAT, Locale.US).parse(date);
        } catch (ParseException e) {
            return null;
        }
    }
}
