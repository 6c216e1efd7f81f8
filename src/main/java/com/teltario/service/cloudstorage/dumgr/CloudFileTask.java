/*
 * Groups a cloud transfer under the cloud's service id and source path. The destination argument
 * is kept as fileId, which DownloadTask2 sends as its bearer token.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.content.Context;

final class CloudFileTask extends TaskGroup {
    final AuCloud cloud;
    String fileId;

    public CloudFileTask(AuCloud cloud, Context context, String srcPath, String dstPath) {
        super(context, cloud.getServiceId(), srcPath);
        this.fileId = null;
        this.cloud = cloud;
        this.fileId = dstPath;
    }

    public String getFileId() {
        return this.fileId;
    }
}
