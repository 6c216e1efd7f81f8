package app.net.model;

/** The id of the user's top folder. */
public class MySyncFolderResponse extends BaseItem {
    private String folderId;

    public String getFolderId() { return folderId; }

    public void setFolderId(String folderId) { this.folderId = folderId; }
}
