package com.teltario.filemanager.utility;

import com.teltario.filemanager.R;

/** The icons of the files and folders that the lists show. */
public class FileIconResolver {

    public static int getIconResId(ArchiveEntry entry) {
        return entry.isDirectory() ? R.drawable.file_list_folder : R.drawable.file_list_file;
    }
}
