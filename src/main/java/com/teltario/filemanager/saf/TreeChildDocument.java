/*
 * Represents one document Uri below a tree root. It forwards every query to DocumentUtils and
 * every change to DocumentProvider, using the stored Context. Children it finds, creates or lists
 * are TreeChildDocuments with this object as parent, so a whole subtree is built from this one
 * class. Rename is the only call that changes the held Uri.
 */
package com.teltario.filemanager.saf;

import android.content.Context;
import android.net.Uri;

/**
 * Wraps a document Uri listed as a child of another document.
 */
class TreeChildDocument extends DocFile {

    /**
     * The Context used for every provider and metadata call on this document.
     */
    private Context context;
    private Uri uri;

    /**
     * Constructor
     * @param parent the parent document
     * @param context the context in which operations are done
     * @param representedUri document Uri represented by this document only
     */
    TreeChildDocument(DocFile parent, Context context, Uri representedUri) {
        super(parent);
        this.context = context;
        uri = representedUri;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public DocFile getChild(String displayName) {
        // Returns null when the provider finds no child with that display name.
        Uri childDocumentUri = DocumentProvider.getChildUri(context, uri, displayName);
        return childDocumentUri != null
                ? new TreeChildDocument(this, context, childDocumentUri) : null;
    }

    @Override
    public DocFile createChild(String mimeType, String displayName) {
        // Returns null when the provider could not create the child.
        Uri childDocumentUri = DocumentProvider.createChildUri(context, uri, mimeType, displayName);
        return childDocumentUri != null
                ? new TreeChildDocument(this, context, childDocumentUri) : null;
    }

    @Override
    public String getName() {
        return DocumentUtils.getName(context, uri);
    }

    @Override
    public boolean isDirectory() {
        return DocumentUtils.isDirectory(context, uri);
    }

    @Override
    public boolean rename(String displayName) {
        // Renaming can yield a new document Uri, which replaces the held one on success. On
        // failure the old Uri is kept and false is returned.
        Uri newUri = DocumentProvider.renameDocument(context, uri, displayName);
        if (newUri != null) {
            uri = newUri;
            return true;
        }
        return false;
    }

    @Override
    public long getLength() {
        return DocumentUtils.getLength(context, uri);
    }

    @Override
    public boolean canRead() {
        return DocumentUtils.canRead(context, uri);
    }

    @Override
    public boolean canWrite() {
        return DocumentUtils.canWrite(context, uri);
    }

    @Override
    public boolean canDelete() {
        return DocumentUtils.canDelete(context, uri);
    }

    @Override
    public DocFile[] listChildren() {
        // Each child Uri gets its own wrapper; listChildUris must return a non-null array, or
        // reading its length fails.
        Uri[] uris = DocumentProvider.listChildUris(context, uri);
        DocFile[] docs = new DocFile[uris.length];
        for (int i = 0; i < uris.length; ++i) {
            docs[i] = new TreeChildDocument(this, context, uris[i]);
        }
        return docs;
    }
}
