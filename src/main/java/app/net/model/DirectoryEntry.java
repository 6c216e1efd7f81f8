/*
 * Holds one search hit as plain fields set one at a time, with getters for the id, parent, name,
 * kind, size and times.
 */
package app.net.model;

/** A search hit: the entry's id, its parent's id, name, kind, time, flags, marks, size and times. */
public class DirectoryEntry {
    /**
     * The entry and parent ids stay strings, as the server writes them.
     */
    private String id;
    private String parent;
    private String rawEntryName;
    /**
     * Folder or file; EntryKind.fromValue maps the server's 0 or 1 and throws on any other number.
     */
    private EntryKind kind;
    private String time;
    private boolean isPublic;
    private boolean origDeleted;
    private String marks;
    /**
     * Stays 0 until setSize is called.
     */
    private long size;
    /**
     * Null until set; getAttribute on it renders the times as creationtime, lastaccesstime and
     * lastwritetime elements.
     */
    private DirectoryAttribute attribute;

    public String getId() { return id; }

    public void setId(String id) { this.id = id; }

    public String getParent() { return parent; }

    public void setParent(String parent) { this.parent = parent; }

    public String getRawEntryName() { return rawEntryName; }

    public void setRawEntryName(String rawEntryName) { this.rawEntryName = rawEntryName; }

    public EntryKind getKind() { return kind; }

    public void setKind(EntryKind kind) { this.kind = kind; }

    public void setTime(String time) { this.time = time; }

    public void setPublic(boolean isPublic) { this.isPublic = isPublic; }

    public void setOrigDeleted(boolean origDeleted) { this.origDeleted = origDeleted; }

    public void setMarks(String marks) { this.marks = marks; }

    public long getSize() { return size; }

    public void setSize(long size) { this.size = size; }

    public DirectoryAttribute getAttribute() { return attribute; }

    public void setAttribute(DirectoryAttribute attribute) { this.attribute = attribute; }
}
