/*
 * Enum of media kinds whose toString returns a lowercase label; MediaBase starts every item at
 * UNKNOW.
 */
package com.teltario.lite.facebook.media;

public enum MediaType {
  UNKNOW("unknow"),
  IMAGE("image"),
  VIDEO("video");


  private String label = "";

  private MediaType(String label) {
    this.label = label;
  }


  @Override
  public String toString() {
    return label;
  }
}
