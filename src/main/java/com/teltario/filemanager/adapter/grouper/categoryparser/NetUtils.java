package com.teltario.filemanager.adapter.grouper.categoryparser;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class NetUtils {

  /**
   * Returns the whole body, or null on any exception. A partial read also gives null, since the
   * result is only taken after the loop reaches end of stream.
   */
  public static byte[] downloadBytes(URL paramURL) {
    byte[] newData = null;
    byte[] arrayOfByte = new byte[1024];
    ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
    InputStream inputStream = null;

    try {
      inputStream = openStream(paramURL);
      while (true) {
        int i = inputStream.read(arrayOfByte);
        if (i == -1) {
          break;
        }
        localByteArrayOutputStream.write(arrayOfByte, 0, i);
      }
      newData = localByteArrayOutputStream.toByteArray();
    } catch (Exception localException) {
      Log.w("[NetUtils]", "[readByteArrayFromUrl] exception: " + localException.toString());
    } finally {
      if (inputStream != null) {
        try {
          inputStream.close();
        } catch (IOException localIOException) {
        }
      }
      if (localByteArrayOutputStream != null) {
        try {
          localByteArrayOutputStream.close();
        } catch (IOException localIOException1) {
        }
      }
    }

    return newData;
  }

  public static InputStream openStream(URL paramURL)
          throws IOException {
    URLConnection localURLConnection = paramURL.openConnection();
    // Both limits are 3000 ms. The read timeout applies to each blocking read, not to the whole
    // download.
    localURLConnection.setConnectTimeout(3000);
    localURLConnection.setReadTimeout(3000);
    // The caller owns the stream and must close it.
    return localURLConnection.getInputStream();
  }
}
