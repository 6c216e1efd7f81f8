/*
 * Photo item that GraphParser produces, with its MIME type preset to the normalized JPEG value
 * from MimeTypes.
 */
package com.teltario.lite.facebook.upload;

import com.teltario.lite.facebook.media.MimeTypes;
import com.teltario.lite.facebook.media.PhotoMedia;

public class ImageUpload extends PhotoMedia {

  private int position = 0;
  public boolean flagged = false;
  private boolean visible = true;
  private boolean enabled = true;

  public ImageUpload() {
    mimeType = MimeTypes.lookupMimeType("image/jpg");
  }



}
