package com.teltario.filemanager.adapter;

/**
 * A titled group of a category list (documents by kind, apps by install state). Groups sort by
 * their order number, then by title; two groups with the same order and title are one group.
 */
public class FileGroup implements Comparable<FileGroup> {
    private final String title;
    private final int order;

    public FileGroup(String title, int order) {
        this.title = title;
        this.order = order;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public int compareTo(FileGroup other) {
        if (order != other.order) {
            return Integer.compare(order, other.order);
        }
        return String.valueOf(title).compareTo(String.valueOf(other.title));
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof FileGroup && compareTo((FileGroup) other) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * order + String.valueOf(title).hashCode();
    }
}
