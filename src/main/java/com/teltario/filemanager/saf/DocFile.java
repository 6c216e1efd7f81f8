package com.teltario.filemanager.saf;

import android.net.Uri;
import android.provider.DocumentsContract;

/** A document of the Storage Access Framework: a file or folder that is written through its Uri. */
public abstract class DocFile {
    private final DocFile parent;

    protected DocFile(DocFile parent) {
        this.parent = parent;
    }

    public abstract Uri getUri();

    /** Makes a document in this folder; null when the provider makes none. */
    public abstract DocFile createChild(String mimeType, String displayName);

    public DocFile createDirectory(String displayName) {
        return createChild(DocumentsContract.Document.MIME_TYPE_DIR, displayName);
    }

    public DocFile createFile(String mimeType, String displayName) {
        return createChild(mimeType, displayName);
    }
}
