package app.net.model;

/**
 * A folder of a folder listing. The names are the listing's: title holds the entry id, owner the
 * display name and link the creation time (seconds).
 */
public class ShareInfo {
    private String title;
    private String owner;
    private String link;

    public String getTitle() { return title; }

    public void setTitle(String title) { this.title = title; }

    public String getOwner() { return owner; }

    public void setOwner(String owner) { this.owner = owner; }

    public String getLink() { return link; }

    public void setLink(String link) { this.link = link; }
}
