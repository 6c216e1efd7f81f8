/*
 * Downloads the whole body of a URL into memory, with 3-second connect and read timeouts.
 */
package com.teltario.filemanager.adapter.grouper.categoryparser;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class NetUtils {

  /**
   * Reads up to 1024 bytes per call until read returns -1, so a 2500-byte body might arrive as
   * 1024, 1024 and 452. Any failure is logged and returns null, not a partial array. The finally
   * block closes both streams and ignores errors on close.
   */
  public static byte[] downloadBytes(URL url) {
    byte[] newData = null;
    byte[] buffer = new byte[1024];
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    InputStream inputStream = null;

    try {
      inputStream = openStream(url);
      while (true) {
        int count = inputStream.read(buffer);
        if (count == -1) {
          break;
        }
        output.write(buffer, 0, count);
      }
      newData = output.toByteArray();
    } catch (Exception e) {
      Log.w("[NetUtils]", "[readByteArrayFromUrl] exception: " + e.toString());
    } finally {
      if (inputStream != null) {
        try {
          inputStream.close();
        } catch (IOException e) {
        }
      }
      if (output != null) {
        try {
          output.close();
        } catch (IOException e) {
        }
      }
    }

    return newData;
  }

  public static InputStream openStream(URL url)
          throws IOException {
    URLConnection connection = url.openConnection();
    // The timeouts are in milliseconds. The read timeout limits each wait for data, not the whole
    // download.
    connection.setConnectTimeout(3000);
    connection.setReadTimeout(3000);
    return connection.getInputStream();
  }
}
