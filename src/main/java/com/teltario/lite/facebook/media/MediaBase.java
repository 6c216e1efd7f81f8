/*
 * Mutable base for one media item's metadata (ids, timestamps, size, name and URLs), filled one
 * field at a time through plain setters. Subclasses assign mediaType and mimeType directly because
 * no setters exist for them.
 */
package com.teltario.lite.facebook.media;

public class MediaBase {
  /**
   * -1 marks an unnumbered item; GraphParser.parseMediaList sets it only when numbering is
   * requested.
   */
  protected int index = -1;
  /**
   * Epoch milliseconds, since GraphParser stores Date.getTime() here.
   */
  protected long createdTime;
  protected String name;
  protected int rank = 0;
  protected int score = 0;

  protected MediaType mediaType = MediaType.UNKNOW;
  protected String mimeType = null;
  /**
   * Width and height stay -1 when the JSON lacks them; GraphParser turns a JSON null into 0
   * instead.
   */
  protected int width = -1;
  protected int height = -1;
  protected String objectId;
  protected long updatedTime;
  protected String fromId;
  protected String albumId;
  protected String thumbnailUrl;
  protected String source;


  public void setIndex(int number) {
    index = number;
  }

  public void setCreatedTime(long time) {
    createdTime = time;
  }

  public void setObjectId(String value) {
    objectId = value;
  }

  public void setWidth(int value) {
    width = value;
  }

  public void setUpdatedTime(long value) {
    updatedTime = value;
  }

  public void setAlbumId(String value) {
    albumId = value;
  }

  public void setHeight(int value) {
    height = value;
  }

  public void setFromId(String value) {
    fromId = value;
  }

  public void setName(String value) {
    name = value;
  }

  public void setSource(String value) {
    source = value;
  }

  public void setThumbnailUrl(String value) {
    thumbnailUrl = value;
  }


}
