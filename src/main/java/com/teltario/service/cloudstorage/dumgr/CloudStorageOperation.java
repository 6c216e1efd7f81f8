package com.teltario.service.cloudstorage.dumgr;

import android.content.Context;

/**
 * A task group. dstPath is kept as the title, and localPath is passed to TaskGroup.
 */
final class CloudStorageOperation extends TaskGroup {
    final HomeCloud cloud;
    private String title = null;
    public CloudStorageOperation(HomeCloud cloud, Context context, String localPath, String dstPath) {
        super(context, cloud.getServiceType(), localPath);
        this.cloud = cloud;
        this.title = dstPath;
    }
    public String getTitle () {
    	return this.title;
    }
}
