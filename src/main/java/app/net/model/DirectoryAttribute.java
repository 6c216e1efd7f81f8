package app.net.model;

/** The times of an entry, in seconds as the server writes them. */
public class DirectoryAttribute {
    private String createdTime;
    private String modifiedTime;
    private String accessedTime;

    public String getCreatedTime() { return createdTime; }

    public void setCreatedTime(String createdTime) { this.createdTime = createdTime; }

    public String getModifiedTime() { return modifiedTime; }

    public void setModifiedTime(String modifiedTime) { this.modifiedTime = modifiedTime; }

    public String getAccessedTime() { return accessedTime; }

    public void setAccessedTime(String accessedTime) { this.accessedTime = accessedTime; }

    /** The times as the servers' attribute element holds them (a folder creation or an upload sends the same). */
    public String getAttribute() {
        return "<creationtime>" + createdTime + "</creationtime><lastaccesstime>" + accessedTime
                + "</lastaccesstime><lastwritetime>" + modifiedTime + "</lastwritetime>";
    }
}
