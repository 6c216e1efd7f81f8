package com.teltario.service.cloudstorage.dumgr;

/**
 * Task info for Yandex transfers. It adds the folder parent path, whether the bytes came from the
 * cache, and the upload URL that is stored for resuming.
 */
final class Yandex$YandexTaskInfo extends TaskInfo implements Cloneable {
    final Yandex owner;
    String parentPath = null;
    boolean cacheUsed = false;
    String uploadUrl = null;

    public Yandex$YandexTaskInfo(Yandex yandex, int taskType, TaskGroup taskGroup) {
        // Every instance gets Yandex's type id from getTypeId.
        super(taskType, yandex.getTypeId(), taskGroup);
        owner = yandex;
    }

    public String getParentPath() {
        return parentPath;
    }

    public void setParentPath(String parentPath) {
        this.parentPath = parentPath;
    }

    @Override
    protected Object clone() {
        Yandex$YandexTaskInfo taskinfo = new Yandex$YandexTaskInfo(owner, this.getStorageType(), this.getTaskGroup());
        taskinfo.taskId = this.taskId;
        taskinfo.fileName = this.fileName;
        taskinfo.filePath = this.filePath;
        taskinfo.cacheDir = this.cacheDir;
        taskinfo.dstPath = this.dstPath;
        taskinfo.transferred = this.transferred;
        taskinfo.totalSize = this.totalSize;
        taskinfo.showNotification = this.showNotification;
        taskinfo.srcPath = this.srcPath;
        taskinfo.state = this.state;
        taskinfo.tag = this.tag;
        taskinfo.parentPath = this.parentPath;
        taskinfo.remotePath = this.remotePath;
        taskinfo.cacheUsed = this.cacheUsed;
        taskinfo.msgObj = this.msgObj;
        taskinfo.messenger = this.messenger;
        taskinfo.fileObj = this.fileObj;
        taskinfo.fileObjs = this.fileObjs;
        taskinfo.groupId = this.groupId;
        taskinfo.uploadUrl = this.uploadUrl;
        return taskinfo;
    }
}
