/*
 * Plain holder for one file's metadata, with fields that mirror the columns of the file table. For
 * example, urlExpiredTime matches url_expired_time and folderId matches folderid. It has no
 * behavior of its own, so any mapping to or from database rows happens elsewhere.
 */
package com.teltario.service.cloudstorage.dataprovider.model;

public class FileMetadata {

    public long urlExpiredTime;
    public int id;
    public String cloudId;
    public String fileName;
    public int mimeType;
    public String mimeTypeDetail;
    public double fileSize;
    public int folderId;
    public String rawFilePath;
    public String thumbnailPath;
    public String thumbnailUri;
    public String linkUri;
    public String rawFileUri;
    public int rawFileWidth;
    public int rawFileHeight;
    public long duration;
    public String artist;
    public String trackName;
    public String album;
    public long createTime;
    public long lastModifyTime;
    public String cameraMake;
    public String cameraModel;
    public double latitude;
    public double longitude;
    public double altitude;
    public String verify;
    public String syncStatus;
    public String ext;
}
