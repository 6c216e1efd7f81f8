package app.net.model;

/**
 * A file of a folder listing. The names are the listing's: name holds the entry id, mimeType the
 * display name, thumbnail the creation time (seconds) and size the length in bytes.
 */
public class FileInfo {
    private String name;
    private String mimeType;
    private String thumbnail;
    private long size;

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public String getMimeType() { return mimeType; }

    public void setMimeType(String mimeType) { this.mimeType = mimeType; }

    public String getThumbnail() { return thumbnail; }

    public void setThumbnail(String thumbnail) { this.thumbnail = thumbnail; }

    public long getSize() { return size; }

    public void setSize(long size) { this.size = size; }
}
