package app.net.model;

/** The answer to a folder creation: the new folder's id. */
public class FolderCreateResponse extends BaseItem {
    private long folderId;
    private String scrip;

    public long getFolderId() { return folderId; }

    public void setFolderId(long folderId) { this.folderId = folderId; }

    public void setScrip(String scrip) { this.scrip = scrip; }
}
