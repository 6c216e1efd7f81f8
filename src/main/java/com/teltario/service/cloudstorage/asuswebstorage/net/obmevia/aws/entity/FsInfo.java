/*
 * Converts file and folder entries from the storage API into one entry that records whether it is
 * a file or a folder, its id, display name and size, plus an Attribute whose times are strings of
 * whole seconds. Each API constructor copies the id and name, then parses the server's
 * created-time text with the yyyy-MM-dd HH:mm:ss pattern and scales the result down to seconds.
 * The file constructor also accepts a bare number when the text does not match the pattern, and
 * copies the creation time into the last-access and last-write times. The folder constructor does
 * neither.
 */
package com.teltario.service.cloudstorage.asuswebstorage.net.obmevia.aws.entity;

import android.util.Log;

import com.teltario.service.cloudstorage.MyLog;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.obmevia.aws.api.entity.Attribute;
import net.obmevia.aws.api.entity.B_FileInfo;
import net.obmevia.aws.api.entity.B_FolderInfo;

public class FsInfo {
    private static String TAG = "FsInfo";

    /**
     * Each instance gets its own SimpleDateFormat, which keeps state while parsing, so no
     * formatter is shared between objects. Parsing uses the default time zone.
     */
    private final DateFormat createTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private final DateFormat attTimeFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

    /**
     * The file constructor sets 0 and the folder constructor sets 1. The two-argument constructor
     * takes the value as given, and the no-argument constructor leaves it at 0.
     */
    public int entryType = 0;
    public String entryId;
    /**
     * Copied from the file entry. Folders leave it at 0.
     */
    public long size = 0;
    public String display;
    public String parent;
    /**
     * Created fresh in the API constructors. Its time fields hold decimal strings of seconds,
     * derived below.
     */
    public Attribute attribute;

    private final long KB = 1024;
    private final long MB = KB * KB;
    private final long GB = MB * KB;
    private final long TB = GB * KB;

    public FsInfo() {

    }

    public FsInfo(int entryType, String display) {
        this.entryType = entryType;
        this.display = display;
    }

    public FsInfo(B_FileInfo fi) {
        this.entryId = fi.getId();
        this.display = fi.getDisplay();
        this.attribute = null;
        if (attribute == null || ((attribute.getLastwritetime() == null || attribute.getLastwritetime().trim().length() <= 0)
                && (attribute.getCreationtime() == null || attribute.getCreationtime().trim().length() <= 0))) {
            attribute = new Attribute();
            if (fi.getCreatedtime() != null && fi.getCreatedtime().trim().length() > 0) {
                // Stays 0 when the text matches neither the date pattern nor a plain long, and
                // then the stored creation time is "0".
                long ctime = 0;
                try {
                    MyLog.d(TAG, "getCreatedtime from server: " + fi.getCreatedtime(), true);
                    Date d = createTimeFormat.parse(fi.getCreatedtime().trim());
                    ctime = d.getTime();
                } catch (ParseException pe) {
                    Log.e(TAG, pe.getMessage(), pe);
                    try {
                        // Fallback for a created time sent as a raw number instead of a formatted
                        // date. The number then goes through the same scaling below.
                        ctime = Long.parseLong(fi.getCreatedtime());
                    } catch (NumberFormatException e1) {
                        Log.e(TAG, e1.getMessage(), e1);
                    }
                }

                // The threshold is ten times the current epoch milliseconds. A parsed value of
                // 1,500,000,000,000 ms is below it and is divided by 1000 to give 1500000000. A
                // raw value of 1,500,000,000,000,000 is above it and is divided by 1,000,000 to
                // give the same seconds.
                Date _today = new Date();
                long _nowDateTime = _today.getTime();
                // a value far above the current time is taken to be in microseconds
                if (ctime > (10 * _nowDateTime))
                {
                    attribute.setCreationtime(String.valueOf(ctime / 1000000));
                    MyLog.d(TAG, "create time set to attribute from server: " + String.valueOf(ctime / 1000000), true);
                } else {
                    attribute.setCreationtime(String.valueOf(ctime / 1000));
                    MyLog.d(TAG, "create time set to attribute from server: " + String.valueOf(ctime / 1000), true);

                }

                // Copies the creation time into the last-access and last-write times, so all three
                // hold the same seconds value.
                if (attribute.getCreationtime() != null) {
                    attribute.setLastaccesstime(attribute.getCreationtime());
                    attribute.setLastwritetime(attribute.getCreationtime());
                }
            }
        }

        // Only file entries fill in size.
        this.entryType = 0;
        this.size = fi.getSize();
    }

    public FsInfo(B_FolderInfo fi) {
        this.entryId = fi.getId();
        this.display = fi.getDisplay();
        this.attribute = null;
        if (attribute == null || ((attribute.getLastwritetime() == null || attribute.getLastwritetime().trim().length() <= 0)
                && (attribute.getCreationtime() == null || attribute.getCreationtime().trim().length() <= 0))) {
            attribute = new Attribute();
            if (fi.getCreatedtime() != null && fi.getCreatedtime().trim().length() > 0) {
                // There is no numeric fallback here. A created time that does not match the
                // pattern is swallowed by the empty catch, and the creation time stays unset.
                try {
                    MyLog.d(TAG, "getCreatedtime from server: " + fi.getCreatedtime(), true);
                    Date d = createTimeFormat.parse(fi.getCreatedtime().trim());
                    long createTimeLong = d.getTime();

                    Date _today = new Date();
                    long _nowDateTime = _today.getTime();
                    // Uses the same seconds scaling as the file constructor.
                    if (createTimeLong > (10 * _nowDateTime))
                    {
                        attribute.setCreationtime(String.valueOf(createTimeLong / 1000000));
                        MyLog.d(TAG, "create time set to attribute from server: " + String.valueOf(createTimeLong / 1000000), true);
                    } else {
                        attribute.setCreationtime(String.valueOf(createTimeLong / 1000));
                        MyLog.d(TAG, "create time set to attribute from server: " + String.valueOf(createTimeLong / 1000), true);
                    }

                } catch (ParseException e) {
                }
            }
        }

        // Folders get type 1 and keep size 0. Their last-access and last-write times are not set.
        this.entryType = 1;
    }

}
