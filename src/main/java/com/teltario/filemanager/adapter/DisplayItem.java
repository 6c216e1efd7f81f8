package com.teltario.filemanager.adapter;

/** A row of a list of the recycle bin or the hidden zone, shown by its name. */
public interface DisplayItem {
    String getName();
}
