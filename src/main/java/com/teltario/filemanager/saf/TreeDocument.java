/*
 * Represents a document Uri and forwards queries to DocumentUtils and changes to DocumentProvider,
 * using the stored Context. Children looked up or created by name become TreeDocuments, while
 * children returned by listChildren become TreeChildDocuments; both kinds get this object as
 * parent. Rename is the only call that replaces the held Uri.
 */
package com.teltario.filemanager.saf;

import android.content.Context;
import android.net.Uri;

/**
 * Wraps a document Uri; the children it lists are {@link TreeChildDocument}s.
 */
class TreeDocument extends DocFile {

    private Context context;
    private Uri uri;

    /**
     * Constructor
     * @param parent the parent document
     * @param context the context in which operations are done
     * @param representedUri document Uri represented by this document only
     */
    TreeDocument(DocFile parent, Context context, Uri representedUri) {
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
        Uri childDocumentUri = DocumentProvider.getChildUri(context, uri, displayName);
        // Null when no child has that display name; a child that is found is wrapped as a
        // TreeDocument, unlike listed children.
        return childDocumentUri != null ? new TreeDocument(this, context, childDocumentUri) : null;
    }

    @Override
    public DocFile createChild(String mimeType, String displayName) {
        Uri childDocumentUri = DocumentProvider.createChildUri(context, uri, mimeType, displayName);
        // Null when creation fails; a newly created child is wrapped as a TreeDocument.
        return childDocumentUri != null ? new TreeDocument(this, context, childDocumentUri) : null;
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
        // On success, the new Uri returned by the provider replaces the old one; on failure
        // nothing changes and false is returned.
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
        // Listed children are TreeChildDocuments; listChildUris must return a non-null array.
        Uri[] uris = DocumentProvider.listChildUris(context, uri);
        DocFile[] docs = new DocFile[uris.length];
        for (int i = 0; i < uris.length; ++i) {
            docs[i] = new TreeChildDocument(this, context, uris[i]);
        }
        return docs;
    }
}
