/*
 * Static table that maps short MIME-style keys to standard MIME type strings, filled once when the
 * class loads and read through a single lookup method.
 */
package com.teltario.lite.facebook.media;

import java.util.HashMap;

public class MimeTypes {
  /**
   * Keys match exactly, case included, so "video/mp4v-es" does not find the "video/MP4V-ES" entry.
   */
  static HashMap<String, String> MIME_TYPES = new HashMap<String, String>();
  static {
    // image
    MIME_TYPES.put("image/bmp", "image/bmp");
    MIME_TYPES.put("image/jpg", "image/jpeg");
    MIME_TYPES.put("image/png", "image/png");
    MIME_TYPES.put("image/gif", "image/gif");
    MIME_TYPES.put("image/tif", "image/tif");
    MIME_TYPES.put("image/mpo", "image/mpo");

    // video
    MIME_TYPES.put("video/avi", "video/avi");
    MIME_TYPES.put("video/wmv", "video/x-ms-wmv");
    MIME_TYPES.put("video/mov", "video/quicktime");
    MIME_TYPES.put("video/MP4V-ES", "video/MP4V-ES");
    // Both video/mpeg4 and video/mp4 map to the same value, video/mp4.
    MIME_TYPES.put("video/mpeg4", "video/mp4");
    MIME_TYPES.put("video/mpeg", "video/mpeg");
    MIME_TYPES.put("video/mp4", "video/mp4");
    MIME_TYPES.put("video/3gp", "video/3gpp");
    MIME_TYPES.put("video/m2ts", "video/m2ts");
    MIME_TYPES.put("video/ogg", "video/ogg");
    MIME_TYPES.put("video/x-ms-asf", "video/x-ms-asf");
    MIME_TYPES.put("video/m2t", "video/m2t");
    MIME_TYPES.put("video/mmv", "video/mmv");
  }

  /**
   * Returns the mapped value, or null for any key not in the table; ImageUpload passes "image/jpg"
   * and gets "image/jpeg".
   */
  public static String lookupMimeType(String mimeType) {
    return MIME_TYPES.get(mimeType);
  }
}
