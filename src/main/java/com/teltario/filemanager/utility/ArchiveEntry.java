package com.teltario.filemanager.utility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * One file or folder inside an archive, as the extract dialogs preview it. The root entry (path "")
 * holds the tree: add() files each archive entry under its folders, making the folders that the
 * archive only implies. loadChildren() puts a folder's children in list order (folders first, then
 * by name); the preview adapters call it once per entry.
 */
public class ArchiveEntry {
    private final String path;
    private final String name;
    private final boolean directory;
    private final ArchiveEntry parent;
    private long size;
    private ArrayList<ArchiveEntry> children;
    private boolean childrenLoaded;

    public ArchiveEntry(String path, boolean directory, long size, ArchiveEntry parent) {
        this.path = path;
        this.name = path.substring(path.lastIndexOf('/') + 1);
        this.directory = directory;
        this.size = size;
        this.parent = parent;
        if (directory) {
            children = new ArrayList<ArchiveEntry>();
        }
    }

    /** Files an archive entry (separators '/') under this root; returns the entry. */
    public ArchiveEntry add(String entryPath, boolean isDirectory, long entrySize) {
        ArchiveEntry folder = this;
        String[] parts = entryPath.split("/");
        StringBuilder sub = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].length() == 0) {
                continue;
            }
            if (sub.length() > 0) {
                sub.append('/');
            }
            sub.append(parts[i]);
            boolean last = i == parts.length - 1;
            ArchiveEntry child = folder.findChild(parts[i]);
            if (child == null) {
                child = new ArchiveEntry(sub.toString(), !last || isDirectory, last ? entrySize : 0, folder);
                folder.children.add(child);
            }
            folder = child;
        }
        return folder;
    }

    private ArchiveEntry findChild(String childName) {
        for (ArchiveEntry child : children) {
            if (child.name.equals(childName)) {
                return child;
            }
        }
        return null;
    }

    public void loadChildren() {
        Collections.sort(children, new Comparator<ArchiveEntry>() {
            public int compare(ArchiveEntry a, ArchiveEntry b) {
                if (a.directory != b.directory) {
                    return a.directory ? -1 : 1;
                }
                return a.name.compareToIgnoreCase(b.name);
            }
        });
    }

    public boolean isChildrenLoaded() {
        return childrenLoaded;
    }

    public void setChildrenLoaded(boolean loaded) {
        childrenLoaded = loaded;
    }

    /** The entries in this folder; null for a file. */
    public ArrayList<ArchiveEntry> getChildren() {
        return children;
    }

    public ArchiveEntry getParentEntry() {
        return parent;
    }

    /** The path in the archive, '/' between folders; "" for the root. */
    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public boolean isDirectory() {
        return directory;
    }

    public long getSize() {
        return size;
    }
}
