package com.teltario.service.cloudstorage.api.result;

import com.teltario.service.cloudstorage.common.MsgObj.FileObj;

/** A call's status with the one file it produced (null on failure). */
public class FileResult {
    private final StatusResult status;
    private final FileObj fileObj;

    public FileResult(StatusResult status, FileObj fileObj) {
        this.status = status;
        this.fileObj = fileObj;
    }

    public StatusResult getStatus() {
        return status;
    }

    public FileObj getFileObj() {
        return fileObj;
    }
}
