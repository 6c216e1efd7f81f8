package com.teltario.service.cloudstorage.dataprovider.model;

/**
 * One cloud folder (album) as the data provider's folder table keeps it: local _id, the cloud's
 * id, name, dates, cover, its parent, its place in the list and the folder-type flags of the
 * files it holds.
 */
public class CloudFolder {
    public int id;
    public String cloudId;
    public String name;
    public int hasFile;
    public long createTime;
    public long lastModifyTime;
    public String coverCloudId;
    public int cloudType;
    public int folderType;
    public String parentCloudId;
    public int sortOrder;
    public String folderPath;
    public String cachePath;
}
