/*
 * Gives typed read access to a JSON reply listing albums, media, photos and videos. The outer
 * wrapper reads the status fields, and getResponse wraps the nested response object. The
 * response's list getters wrap each array element as an album or media view, and a media view can
 * wrap its EXIF object. Every getter uses org.json's opt methods, so a missing or mistyped key
 * yields an empty string, 0 or null instead of an exception. The nested classes are inner classes,
 * so each instance keeps a reference to an outer wrapper, and constructing one directly needs an
 * outer instance.
 */
package com.teltario.service.cloudstorage.auCloud;

import org.json.JSONArray;
import org.json.JSONObject;

public class AuCloudJsonUtil {

    /**
     * Static factory equivalent to the public constructor.
     */
    public static AuCloudJsonUtil create(JSONObject auCloudObject) {
        return new AuCloudJsonUtil(auCloudObject);
    }

    protected final JSONObject mObject;

    public AuCloudJsonUtil(JSONObject object) {
        // The assert only runs when assertions are enabled. Without it a null object is stored,
        // and the first getter throws NullPointerException.
        assert object != null;
        mObject = object;
    }

    public String getStat() {
        return mObject.optString("stat");
    }

    /**
     * optInt gives 0 when "code" is missing or not numeric, so an absent code reads the same as
     * code 0.
     */
    public int getErrorCode() {
        return mObject.optInt("code");
    }

    public String getErrorMessage() {
        return mObject.optString("message");
    }

    /**
     * optJSONObject returns null when "response" is absent or not an object. That null is passed
     * on to Response, and its getters then fail.
     */
    public Response getResponse() {
        return new Response(mObject.optJSONObject("response"));
    }

    /**
     * Holds no copy: every getter reads straight from the wrapped JSONObject.
     */
    public class Response {
        private final JSONObject mResponse;

        public Response(JSONObject response) {
            assert response != null;
            mResponse = response;
        }

        public int getAlbumListCount() {
            return mResponse.optInt("album_list_count");
        }

        public int getMediaListCount() {
            return mResponse.optInt("media_list_count");
        }

        public int getPhotoListCount() {
            return mResponse.optInt("photo_list_count");
        }

        public int getVideoListCount() {
            return mResponse.optInt("video_list_count");
        }

        /**
         * Returned as an int flag, which is also 0 when the key is missing.
         */
        public int getHasNextPage() {
            return mResponse.optInt("has_next_page");
        }

        /**
         * Returns null, not an empty array, when "album_list" is missing. Otherwise it returns one
         * wrapper per element in array order, and a non-object element is wrapped around null.
         */
        public AlbumFile[] getAlbumList() {
            AlbumFile[] files = null;
            JSONArray list = mResponse.optJSONArray("album_list");
            if (list != null) {
                files = new AlbumFile[list.length()];
                for (int i = 0; i < list.length(); i++) {
                    files[i] = new AlbumFile(list.optJSONObject(i));
                }
            }
            return files;
        }

        /**
         * Same shape as getAlbumList. The media, photo and video lists all produce MediaFile
         * wrappers.
         */
        public MediaFile[] getMediaList() {
            MediaFile[] files = null;
            JSONArray list = mResponse.optJSONArray("media_list");
            if (list != null) {
                files = new MediaFile[list.length()];
                for (int i = 0; i < list.length(); i++) {
                    files[i] = new MediaFile(list.optJSONObject(i));
                }
            }
            return files;
        }
        public MediaFile[] getPhotoList() {
            MediaFile[] files = null;
            JSONArray list = mResponse.optJSONArray("photo_list");
            if (list != null) {
                files = new MediaFile[list.length()];
                for (int i = 0; i < list.length(); i++) {
                    files[i] = new MediaFile(list.optJSONObject(i));
                }
            }
            return files;
        }

        public MediaFile[] getVideoList() {
            MediaFile[] files = null;
            JSONArray list = mResponse.optJSONArray("video_list");
            if (list != null) {
                files = new MediaFile[list.length()];
                for (int i = 0; i < list.length(); i++) {
                    files[i] = new MediaFile(list.optJSONObject(i));
                }
            }
            return files;
        }

        /**
         * Both quota getters return 0 when their key is absent, so a reply without quota fields
         * looks like a zero quota.
         */
        public long getTotalQuota() {
            return mResponse.optLong("max_bytes");
        }

        public long getUsedQuota() {
            return mResponse.optLong("used_bytes");
        }

        /**
         * Unlike the list getters, this never returns null: a missing "album" key gives an
         * AlbumFile around null.
         */
        public AlbumFile getAlbumObject() {
            JSONObject album = mResponse.optJSONObject("album");
            return new AlbumFile(album);
        }
    }

    public class AlbumFile {
        private final JSONObject mAlbumFile;

        public AlbumFile(JSONObject file) {
            assert file != null;
            mAlbumFile = file;
        }

        public String getAlbumId() {
            return mAlbumFile.optString("id");
        }

        public String getAlbumTitle() {
            return mAlbumFile.optString("title");
        }

        public String getCoverMediaId() {
            return mAlbumFile.optString("album_media_id");
        }

        /**
         * Dates are returned as the raw strings from the reply. No parsing happens here.
         */
        public String getAlbumCreateTime() {
            return mAlbumFile.optString("create_date");
        }

        public String getAlbumUpdateTime() {
            return mAlbumFile.optString("update_date");
        }
    }

    public class MediaFile {
        private final JSONObject mMediaFile;

        public MediaFile(JSONObject file) {
            assert file != null;
            mMediaFile = file;
        }

        public String getMediaId() {
            return mMediaFile.optString("id");
        }

        public String getMediaTitle() {
            return mMediaFile.optString("title");
        }

        public String getMediaCreateTime() {
            return mMediaFile.optString("create_date");
        }

        public String getMediaUpdateTime() {
            return mMediaFile.optString("update_date");
        }

        public String getMeidaDataFileName() {
            return mMediaFile.optString("media_data_file_name");
        }

        /**
         * Returns null when "base_exif_info" is missing, so callers have to check before reading
         * EXIF fields.
         */
        public BaseExifInfo getBaseExifInfo() {
            if (mMediaFile.optJSONObject("base_exif_info") == null) {
                return null;
            } else {
                return new BaseExifInfo(mMediaFile.optJSONObject("base_exif_info"));
            }
        }
    }

    public class BaseExifInfo {
        private final JSONObject mExifInfoJsonObject;

        public BaseExifInfo(JSONObject file) {
            assert file != null;
            mExifInfoJsonObject = file;
        }

        public String getMimeType() {
            return mExifInfoJsonObject.optString("mime_type");
        }

        /**
         * Width and height come back as strings. optString turns a numeric JSON value into its
         * decimal text.
         */
        public String getWidth() {
            return mExifInfoJsonObject.optString("width");
        }

        public String getHeight() {
            return mExifInfoJsonObject.optString("height");
        }

        public String getOrientation() {
            return mExifInfoJsonObject.optString("media_orientation");
        }
    }
}
