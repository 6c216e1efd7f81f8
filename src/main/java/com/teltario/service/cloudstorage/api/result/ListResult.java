/*
 * An immutable holder for one paged listing call: the status, the files of this page and a flag
 * telling the caller whether to ask for another page.
 */
package com.teltario.service.cloudstorage.api.result;

import com.teltario.service.cloudstorage.common.MsgObj.FileObj;

/** A call's status with one page of files and whether another page follows. */
public class ListResult {
    private final StatusResult status;
    private final FileObj[] fileObjs;
    private final boolean hasNextPage;

    public ListResult(StatusResult status, FileObj[] fileObjs, boolean hasNextPage) {
        this.status = status;
        this.fileObjs = fileObjs;
        this.hasNextPage = hasNextPage;
    }

    public StatusResult getStatus() {
        return status;
    }

    /**
     * This returns the stored array itself, so changes a caller makes to it show in this result.
     */
    public FileObj[] getFileObjs() {
        return fileObjs;
    }

    public boolean hasNextPage() {
        return hasNextPage;
    }
}
