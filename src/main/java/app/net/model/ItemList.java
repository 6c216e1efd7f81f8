/*
 * Carries a search's hits together with the total the server reports.
 */
package app.net.model;

import java.util.ArrayList;
import java.util.List;

/** A search's hits and their total. */
public class ItemList extends BaseItem {
    /**
     * The live list that getItems returns; it starts empty and is never null.
     */
    private final List<DirectoryEntry> items = new ArrayList<>();
    private int total;

    public List<DirectoryEntry> getItems() { return items; }

    public int getTotal() { return total; }

    public void setTotal(int total) { this.total = total; }
}
