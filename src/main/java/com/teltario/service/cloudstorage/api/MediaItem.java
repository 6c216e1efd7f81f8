/*
 * Read-only view over one media entry from a listing array. The string getters return "" for
 * missing keys through optString.
 */
package com.teltario.service.cloudstorage.api;

import org.json.JSONObject;

public class MediaItem {
	final ApiResponse parent;
	private final JSONObject json;

	public MediaItem(ApiResponse parent, JSONObject json) {
		this.parent = parent;
		assert json != null;
		this.json = json;
	}

	public String getId() {
		return json.optString("id");
	}

	public String getTitle() {
		return json.optString("title");
	}

	public String getCreateDate() {
		return json.optString("create_date");
	}

	public String getUpdateDate() {
		return json.optString("update_date");
	}

	public String getMediaDataFileName() {
		return json.optString("media_data_file_name");
	}

	/**
	 * Unlike AlbumListing.getAlbum, this returns null when "base_exif_info" is missing or is not
	 * an object, so callers must check for null before reading EXIF fields.
	 */
	public ExifInfo getBaseExifInfo() {
		return json.optJSONObject("base_exif_info") == null ? null
				: new ExifInfo(parent, json.optJSONObject("base_exif_info"));
	}
}
