/*
 * Turns graph JSON into ImageUpload items. parseMediaList walks an array and hands each element to
 * parseMedia, optionally stamping the array position as the index. parseMedia copies each field it
 * finds onto a new ImageUpload, so absent fields keep the MediaBase defaults. It stores id and URL
 * strings only when they are non-empty and not the text "null".
 */
package com.teltario.lite.facebook.parser;

import com.teltario.lite.facebook.upload.ImageUpload;
import com.teltario.lite.facebook.util.DateUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphParser {

  final static String TAG = GraphParser.class.getSimpleName();

  /**
   * Returns the id, or "" when the key is missing, JSON null, empty or the text "null", so the
   * result is never null.
   */
  public String parseId(JSONObject object) throws JSONException {
    String text = null;
    if (object.has("id")) {
      text = object.isNull("id") ? "" : object.getString("id");
      if (!text.isEmpty() && !text.equals("null")) {
        return text;
      }
    }
    return "";
  }

  public List<ImageUpload> parseMediaList(JSONArray array, boolean numbering) throws JSONException {
    List<ImageUpload> medias = new ArrayList<ImageUpload>();
    // A null array counts as empty and yields an empty list.
    int len = (array != null ? array.length() : 0);
    for (int i = 0; i < len; i++) {
      ImageUpload media = parseMedia(array.getJSONObject(i));
      // The index equals the array position, e.g. the third element gets 2; without numbering it
      // keeps MediaBase's -1.
      if (numbering) {
        media.setIndex(i);
      }
      medias.add(media);
    }
    return medias;
  }

  public ImageUpload parseMedia(JSONObject object) throws JSONException {
    ImageUpload media = new ImageUpload();
    String text;

    if (object.has("id")) {
      text = object.isNull("id") ? "" : object.getString("id");
      if (!text.isEmpty() && !text.equals("null")) {
        media.setObjectId(text);
        // One id fills both objectId and graphId.
        media.setGraphId(text);
      }
    }

    if (object.has("album")) {
      JSONObject album = object.getJSONObject("album");
      if (album.has("id")) {
        text = album.isNull("id") ? "" : album.getString("id");
        if (!text.isEmpty() && !text.equals("null")) {
          media.setAlbumId(text);
        }
      }
    }

    if (object.has("source")) {
      text = object.isNull("source") ? "" : object.getString("source");
      if (!text.isEmpty() && !text.equals("null")) {
        // One URL serves as thumbnail, source and preview.
        media.setThumbnailUrl(text);
        media.setSource(text);
        media.setPreviewUrl(text);
      }
    }

    if (object.has("width")) {
      // JSON null becomes 0, while a missing key leaves the default -1.
      media.setWidth(object.isNull("width") ? 0 : object.getInt("width"));
    }

    if (object.has("height")) {
      media.setHeight(object.isNull("height") ? 0 : object.getInt("height"));
    }

    if (object.has("name")) {
      // Unlike the id fields, name is stored even when empty.
      text = object.isNull("name") ? "" : object.getString("name");
      media.setName(text);
    }

    if (object.has("created_time")) {
      text = object.isNull("created_time") ? "" : object.getString("created_time");
      // Stored as epoch milliseconds from the Date that DateUtils.parseDate returns.
      media.setCreatedTime(DateUtils.parseDate(text).getTime());
    }

    if (object.has("updated_time")) {
      text = object.isNull("updated_time") ? "" : object.getString("updated_time");
      media.setUpdatedTime(DateUtils.parseDate(text).getTime());
    }

    if (object.has("from")) {
      JSONObject user = object.getJSONObject("from");
      if (user.has("id")) {
        text = user.isNull("id") ? "" : user.getString("id");
        if (!text.isEmpty() && !text.equals("null")) {
          media.setFromId(text);
        }
      }
    }
    return media;
  }

}
