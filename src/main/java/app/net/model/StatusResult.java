package app.net.model;

/** A server's plain answer: its status and the scrip it echoes. */
public class StatusResult extends BaseItem {
    private String scrip;

    public String getScrip() { return scrip; }

    public void setScrip(String scrip) { this.scrip = scrip; }
}
