package com.teltario.remote.utility;

/**
 * Where a file operation that the file manager runs for a remote request came from: a Samba
 * (network place) or a cloud request. Carried as SambaBundleKeys.REMOTE_TYPE.
 */
public final class RemoteCodes {
    public static final int JCIFS_TYPE_SAMBA = 0;
    public static final int JCIFS_TYPE_CLOUD = 1;

    private RemoteCodes() {
    }
}
