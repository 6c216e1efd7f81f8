/*
 * A local file whose equals and hashCode compare the path in lower case, so two instances
 * differing only in letter case match and hash alike; comparing with any other type falls back to
 * the parent's equality.
 */
package com.teltario.filemanager.utility;

import androidx.annotation.NonNull;

public final class CaseInsensitiveLocalVFile extends LocalVFile {

    /**
     *
     * @param p the path string of the file.
     */
    public CaseInsensitiveLocalVFile(@NonNull String p) {
        super(p);
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof CaseInsensitiveLocalVFile) {
            return ((CaseInsensitiveLocalVFile) other).getPath().toLowerCase().equals(getPath().toLowerCase());
        }
        return super.equals(other);
    }

    @Override
    public int hashCode() {
        return getPath().toLowerCase().hashCode();
    }
}
