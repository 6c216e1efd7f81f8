/*
 * Checked exception carrying a message and the FolderListTask that aborted.
 */
package com.teltario.service.cloudstorage.task;

class TaskAbortException extends Exception {
    final FolderListTask task;

    public TaskAbortException(FolderListTask task, String string) {
        super(string);
        this.task = task;
    }
}
