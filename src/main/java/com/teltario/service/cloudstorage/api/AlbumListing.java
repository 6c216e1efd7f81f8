/*
 * Wraps the "response" object of an ApiResponse and turns its counts, paging flag, byte totals and
 * nested lists into typed values. Count and byte getters fall back to 0 when a key is missing. The
 * list getters build a fresh wrapper array on every call, and every element shares this listing's
 * parent. The single album getter never returns null.
 */
package com.teltario.service.cloudstorage.api;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlbumListing {
    final ApiResponse parent;
    private final JSONObject json;

    public AlbumListing(ApiResponse parent, JSONObject json) {
        this.parent = parent;
        assert json != null;
        this.json = json;
    }

    public int getAlbumCount() {
        return json.optInt("album_list_count");
    }

    public int getMediaCount() {
        return json.optInt("media_list_count");
    }

    public int getPhotoCount() {
        return json.optInt("photo_list_count");
    }

    public int getVideoCount() {
        return json.optInt("video_list_count");
    }

    /**
     * The flag comes back as an int, not a boolean, and a missing key reads as 0.
     */
    public int getHasNextPage() {
        return json.optInt("has_next_page");
    }

    /**
     * Returns null, not an empty array, when "album_list" is absent or is not an array, so callers
     * must check for null. An empty JSON array gives a zero-length array. Each call wraps the same
     * JSON in new AlbumInfo objects.
     */
    public AlbumInfo[] getAlbums() {
        JSONArray array = json.optJSONArray("album_list");
        AlbumInfo[] albums = null;
        if (array != null) {
            int len = array.length();
            albums = new AlbumInfo[len];

            for (int i = 0; i < array.length(); i++) {
                albums[i] = new AlbumInfo(parent, array.optJSONObject(i));
            }
        }
        return albums;
    }

    /**
     * Same pattern as getAlbums, but for "media_list". getPhotos and getVideos below repeat it for
     * their own keys, with the same null result when the key is missing.
     */
    public MediaItem[] getMedia() {
        JSONArray array = json.optJSONArray("media_list");
        MediaItem[] media = null;
        if (array != null) {
            int len = array.length();
            media = new MediaItem[len];

            for (int i = 0; i < array.length(); i++) {
                media[i] = new MediaItem(parent, array.optJSONObject(i));
            }
        }
        return media;
    }

    public MediaItem[] getPhotos() {
        JSONArray array = json.optJSONArray("photo_list");
        MediaItem[] photos = null;
        if (array != null) {
            int len = array.length();
            photos = new MediaItem[len];
            for (int i = 0; i < array.length(); i++) {
                photos[i] = new MediaItem(parent, array.optJSONObject(i));
            }
        }
        return photos;
    }

    public MediaItem[] getVideos() {
        JSONArray array = json.optJSONArray("video_list");
        MediaItem[] videos = null;
        if (array != null) {
            int len = array.length();
            videos = new MediaItem[len];
            for (int i = 0; i < array.length(); i++) {
                videos[i] = new MediaItem(parent, array.optJSONObject(i));
            }
        }
        return videos;
    }

    public long getMaxBytes() {
        return json.optLong("max_bytes");
    }

    public long getUsedBytes() {
        return json.optLong("used_bytes");
    }

    /**
     * Puts an empty JSONObject in place of a missing "album", so the result is never null and all
     * its getters return empty strings.
     */
    public AlbumInfo getAlbum() {
        JSONObject object = json.optJSONObject("album");
        AlbumInfo album = new AlbumInfo(parent, object != null ? object : new JSONObject());
        return album;
    }
}
