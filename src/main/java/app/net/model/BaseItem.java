package app.net.model;

/** A parsed server answer; its status is 0 on success. */
public class BaseItem {
    private int status = -1;

    public void setStatus(int status) { this.status = status; }

    public int getStatus() { return status; }
}
