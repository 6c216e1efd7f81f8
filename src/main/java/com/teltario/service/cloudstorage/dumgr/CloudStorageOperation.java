package com.teltario.service.cloudstorage.dumgr;

import android.content.Context;

/**
 * A task group. dstPath is kept as the title, and localPath is passed to TaskGroup.
 */
final class CloudStorageOperation extends TaskGroup {
    final HomeCloud cloud;
    private String title = null;
    public CloudStorageOperation(HomeCloud c, Context context, String localPath, String dstPath) {
        super(context, c.getServiceType(), localPath);
        this.cloud = c;
        this.title = dstPath;
    }
    public String getTitle () {
    	return this.title;
    }
}
