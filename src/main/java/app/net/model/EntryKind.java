package app.net.model;

/** What a search hit is: a file (0) or a folder (1). */
public enum EntryKind {
    FILE(0), FOLDER(1);

    private final int value;

    EntryKind(int value) {
        this.value = value;
    }

    public static EntryKind fromValue(int value) {
        for (EntryKind kind : values()) {
            if (kind.value == value) {
                return kind;
            }
        }
        throw new IllegalArgumentException("kind " + value);
    }
}
