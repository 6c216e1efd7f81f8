/*
 * Runnable that carries a HomeCloud, one task info and a path, and applies the path to that task
 * through updateTaskDstPath when it runs.
 */
package com.teltario.service.cloudstorage.dumgr;

import com.teltario.service.cloudstorage.dumgr.HomeCloud.HomeCloudTaskInfo;

class ExecuteTaskRunnable implements Runnable {
    final HomeCloudTaskInfo info;
    final String path;
    final HomeCloud cloud;

    ExecuteTaskRunnable(HomeCloud cloud, HomeCloudTaskInfo info, String path) {
        this.cloud = cloud;
        this.info = info;
        this.path = path;
    }

    @Override
    public void run() {
        this.cloud.updateTaskDstPath(this.info, this.path);
    }
}
