package app.net.model;

/** A link handed out by a server: title is the host, summary the time, link the sync state. */
public class LinkEntry extends BaseItem {
    private String title;
    private String summary;
    private String link;

    public String getTitle() { return title; }

    public void setTitle(String title) { this.title = title; }

    public void setSummary(String summary) { this.summary = summary; }

    public void setLink(String link) { this.link = link; }
}
