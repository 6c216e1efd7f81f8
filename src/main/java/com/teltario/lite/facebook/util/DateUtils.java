package com.teltario.lite.facebook.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    /**
     * Reads a Graph API time such as "2016-05-04T10:20:30+0000"; a text that isn't one gives the
     * epoch.
     */
    public static Date parseDate(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(text);
        } catch (ParseException e) {
            return new Date(0);
        }
    }
}
