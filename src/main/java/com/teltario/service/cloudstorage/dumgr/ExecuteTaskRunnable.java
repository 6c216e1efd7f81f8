package com.teltario.service.cloudstorage.dumgr;

import com.teltario.service.cloudstorage.dumgr.HomeCloud.HomeCloudTaskInfo;

/**
 * Wraps an updateTaskDstPath call so it can be handed to an executor.
 */
class ExecuteTaskRunnable implements Runnable {
    final HomeCloudTaskInfo info;
    final String path;
    final HomeCloud cloud;

    ExecuteTaskRunnable(HomeCloud cloud, HomeCloudTaskInfo info2, String path2) {
        this.cloud = cloud;
        this.info = info2;
        this.path = path2;
    }

    @Override
    public void run() {
        this.cloud.updateTaskDstPath(this.info, this.path);
    }
}
