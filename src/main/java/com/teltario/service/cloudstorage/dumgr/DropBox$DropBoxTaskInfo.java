package com.teltario.service.cloudstorage.dumgr;

/**
 * Task record for this backend. Beyond TaskInfo it adds a parent path, used by propagateDstPath to
 * find a folder's children, a paused flag, and an upload id that updateTaskStatus persists.
 */
final class DropBoxTaskInfo extends TaskInfo implements Cloneable {

    final DropBox dropBox;
    String parentPath;
    boolean paused;
    String uploadId;

    public DropBoxTaskInfo(DropBox dropBox, int storageType, TaskGroup taskGroup) {
        super(storageType, dropBox.getServiceType(), taskGroup);
        this.dropBox = dropBox;
        parentPath = null;
        paused = false;
        uploadId = null;
    }

    public String getParentPath() {
        return parentPath;
    }

    public void setParentPath(String parentPath) {
        this.parentPath = parentPath;
    }

    /**
     * Builds a new instance bound to the same DropBox and group. msgObj, messenger and the file
     * objects are shared references, not copies. Fields not assigned here, such as retryCount,
     * keep the constructor's defaults.
     */
    @Override
    protected Object clone() {
        DropBoxTaskInfo taskInfo = new DropBoxTaskInfo(dropBox, getStorageType(), getTaskGroup());
        // Copy basic values
        taskInfo.taskId = taskId;
        taskInfo.fileName = fileName;
        taskInfo.filePath = filePath;
        taskInfo.cacheDir = cacheDir;
        taskInfo.dstPath = dstPath;
        taskInfo.transferred = transferred;
        taskInfo.totalSize = totalSize;
        taskInfo.showNotification = showNotification;
        taskInfo.srcPath = srcPath;
        taskInfo.state = state;
        taskInfo.tag = tag;
        taskInfo.parentPath = parentPath;
        taskInfo.remotePath = remotePath;
        taskInfo.paused = paused;
        taskInfo.msgObj = msgObj;
        taskInfo.messenger = messenger;
        taskInfo.fileObj = fileObj;
        taskInfo.fileObjs = fileObjs;
        // Set DB related values
        taskInfo.groupId = groupId;
        taskInfo.uploadId = uploadId;
        taskInfo.startTime = startTime;
        return taskInfo;
    }
}
