/*
 * Builds a file-system entry from a FileInfo or a ShareInfo, copying the name and path and turning
 * a server timestamp string into seconds stored on a new DirectoryAttribute. Entries built from a
 * FileInfo get status 0 and its size, and entries built from a ShareInfo get status 1.
 */
package com.teltario.service.cloudstorage.task.fsinfo;

import android.util.Log;

import app.net.model.DirectoryAttribute;
import app.net.model.FileInfo;
import app.net.model.ShareInfo;

import com.teltario.service.cloudstorage.DebugLog;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FsInfo {
  private static String LOG_TAG = "FsInfo";

  public String path, displayName, name;
  public DirectoryAttribute attributes;

  public int status = 0;
  public long size = 0;
  private final DateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
  private final DateFormat timeFormatSlash = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");


  private final long KB= 1024;
  private final long MB= 1024 * KB;
  private final long GB= 1024 * MB;
  private final long TB= 1024 * GB;

  public FsInfo () {
  }

  public FsInfo (int status, String path) {
    this.status = status;
    this.path = path;
  }

  public FsInfo (FileInfo fileinfo) {
    long createdTime = 0;

    name = fileinfo.getName();
    path = fileinfo.getMimeType();
    attributes = null;
    // attributes was set to null on the line before, so this test always passes and a new
    // DirectoryAttribute is created.
    if (attributes == null
        || ((attributes.getAccessedTime() == null || attributes.getAccessedTime().trim().length() <= 0) && (attributes
            .getCreatedTime() == null || attributes.getCreatedTime().trim().length() <= 0))) {
      attributes = new DirectoryAttribute();
      // If the thumbnail string is null or blank, no time is set; otherwise it is read as a
      // timestamp.
      if (fileinfo.getThumbnail() != null && fileinfo.getThumbnail().trim().length() > 0) {
        try {
          DebugLog.logVerboseIf(LOG_TAG,
              "getCreatedtime from server: " + fileinfo.getThumbnail(), true);
          // The yyyy-MM-dd HH:mm:ss pattern is tried first, then the raw string is read as a
          // number; if both fail, createdTime stays 0 and the stored time becomes "0".
          createdTime = timeFormat.parse(fileinfo.getThumbnail().trim()).getTime();
        } catch (ParseException e1) {
          Log.e(LOG_TAG, e1.getMessage(), e1);
          try {
            createdTime = Long.parseLong(fileinfo.getThumbnail());
          } catch (NumberFormatException e2) {
            Log.e(LOG_TAG, e2.getMessage(), e2);
          }
        }
        // A value more than ten times the current epoch milliseconds is taken as microseconds.
        // With now at 2,000,000,000,000 the threshold is 20,000,000,000,000, so
        // 5,000,000,000,000,000 becomes 5,000,000,000 seconds, while 1,000,000,000,000 is taken as
        // milliseconds and becomes 1,000,000,000 seconds.
        if (createdTime > new Date().getTime() * 10) {
          // createdtime is microseconds
          attributes.setCreatedTime(String.valueOf(createdTime / 1000000));
          DebugLog.logVerboseIf(LOG_TAG,
              "create time set to attribute from server: "
                  + String.valueOf(createdTime / 1000000), true);
        } else {
          // createdtime is milliseconds
          attributes.setCreatedTime(String.valueOf(createdTime / 1000));
          DebugLog.logVerboseIf(LOG_TAG,
              "create time set to attribute from server: " + String.valueOf(createdTime / 1000),
              true);
        }
        // The modified and accessed times copy the created time, so all three hold the same
        // seconds value.
        if(attributes.getCreatedTime() != null){
          attributes.setModifiedTime(attributes.getCreatedTime());
          attributes.setAccessedTime(attributes.getCreatedTime());
        }
      }
    }
    status = 0;
    size = fileinfo.getSize();
  }

  /**
   * Only the dash pattern is tried on the share's link string, with no numeric fallback. A
   * ParseException is ignored and sets no time.
   */
  public FsInfo (ShareInfo sInfo) {
    name = sInfo.getTitle();
    path = sInfo.getOwner();
    attributes = null;
    if (attributes == null
        || ((attributes.getAccessedTime() == null || attributes.getAccessedTime().trim().length() <= 0) && (attributes
            .getCreatedTime() == null || attributes.getCreatedTime().trim().length() <= 0))) {
      attributes = new DirectoryAttribute();
      if (sInfo.getLink() != null && sInfo.getLink().trim().length() > 0) {
        try {
          DebugLog.logVerboseIf(LOG_TAG,
              "getCreatedtime from server: " + sInfo.getLink(), true);
          long createdTime = timeFormat.parse(sInfo.getLink().trim())
              .getTime();
          // This uses the same microsecond-or-millisecond split as the FileInfo constructor,
          // giving seconds in both cases.
          if (createdTime > new Date().getTime() * 10) {
            // createdtime is microseconds
            attributes.setCreatedTime(String.valueOf(createdTime / 1000000));
            DebugLog.logVerboseIf(LOG_TAG,"create time set to attribute from server: "+String.valueOf(createdTime / 1000000), true);
          } else {
            // createdtime is milliseconds
            attributes.setCreatedTime(String.valueOf(createdTime / 1000));
            DebugLog.logVerboseIf(LOG_TAG,"create time set to attribute from server: "+ String.valueOf(createdTime / 1000),true);
          }
        } catch (ParseException e) {
        }
      }
    }
    status = 1;
  }

}
