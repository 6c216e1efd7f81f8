/*
 * Image form of MediaBase that marks itself IMAGE on construction and adds a graph id, a preview
 * URL and a selection flag.
 */
package com.teltario.lite.facebook.media;

public class PhotoMedia extends MediaBase {

  protected boolean selected = false;
  protected String graphId;
  protected String previewUrl;
  
  public PhotoMedia() {
    mediaType = MediaType.IMAGE;
  }

  /**
   * Has the same effect as the inherited setter.
   */
  @Override
  public void setIndex(int number) {
    index = number;
  }

  public void setGraphId(String id) {
    graphId = id;
  }

  public void setPreviewUrl(String url) {
    previewUrl = url;
  }

  
}
