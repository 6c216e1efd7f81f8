package com.teltario.filemanager.dialog;

/** The answer to a name clash: keep what is there (skip), replace it, or stop the whole operation. */
public enum ConflictChoice {
    KEEP,
    REPLACE,
    CANCEL
}
