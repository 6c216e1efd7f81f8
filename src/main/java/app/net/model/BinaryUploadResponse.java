package app.net.model;

/**
 * The answer to an upload's start: its transaction and the offset the server holds, or the file's
 * id when the server already has the content.
 */
public class BinaryUploadResponse extends BaseItem {
    private String transactionId;
    private long offset;
    private String latestChecksum;
    private Long fileId;

    public String getTransactionId() { return transactionId; }

    public void setTransactionId(String transactionId) { this.transactionId = transactionId; }

    public long getOffset() { return offset; }

    public void setOffset(long offset) { this.offset = offset; }

    public void setLatestChecksum(String latestChecksum) { this.latestChecksum = latestChecksum; }

    public Long getFileId() { return fileId; }

    public void setFileId(Long fileId) { this.fileId = fileId; }
}
