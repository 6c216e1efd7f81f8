/*
 * Holds the column names of a file record as one array in a fixed order starting with _id, such as
 * for a query projection.
 */
package com.teltario.service.cloudstorage.dataprovider.database;

public interface FileColumns {

    public static final String COLUMNS[] = {"_id", "cloud_id", "name", "mimetype", "mimetype_detail", "url_expired_time", "folderid", "thumbnail", "thumbnail_uri", "rawfile", "rawfile_width", "rawfile_height", "rawfile_uri", "linkuri", "duration", "artist", "track_name", "album", "size", "camera_make", "camera_model", "location_latitude", "location_longitude", "location_altitude", "lastmodifytime", "createtime", "verify", "sync_status", "ext", "ext1", "ext2"};

}
