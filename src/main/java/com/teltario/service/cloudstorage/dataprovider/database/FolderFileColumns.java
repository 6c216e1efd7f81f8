/*
 * Lists the columns of a folder joined with its files: folder fields come first, prefixed folder_
 * where they share a name with a file field, then the file fields starting at _id.
 */
package com.teltario.service.cloudstorage.dataprovider.database;

public interface FolderFileColumns {

	public static final String COLUMNS[] = {"folder_id", "folder_cloud_id", "cloud_type", "folder_name", "user_id", "path", "hasfile", "folder_lastmodifytime", "folder_createtime", "_id", "cloud_id", "name", "mimetype", "mimetype_detail", "thumbnail", "thumbnail_uri", "rawfile", "rawfile_width", "rawfile_height", "rawfile_uri", "linkuri", "duration", "artist", "track_name", "album", "size", "lastmodifytime", "createtime", "verify", "sync_status", "ext"};

}
