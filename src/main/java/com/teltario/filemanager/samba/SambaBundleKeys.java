package com.teltario.filemanager.samba;

/** Keys of the result bundles that SambaClient's operations post to SambaOperationHandler. */
public final class SambaBundleKeys {
    public static final String REMOTE_TYPE = "remote_type";
    public static final String REMOTE_ID = "remote_id";
    public static final String DONE_BYTES = "done_bytes";
    public static final String TOTAL_BYTES = "total_bytes";
    public static final String CURRENT_PATH = "current_path";

    private SambaBundleKeys() {
    }
}
