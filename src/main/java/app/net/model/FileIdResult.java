package app.net.model;

/** The answer to an upload's finish: the stored file's id. */
public class FileIdResult extends BaseItem {
    private Long fileId;

    public Long getFileId() { return fileId; }

    public void setFileId(long fileId) { this.fileId = fileId; }
}
