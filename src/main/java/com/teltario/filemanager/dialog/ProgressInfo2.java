/*
 * Progress snapshot sent to ProgressHandler in a what 0 message: done and total sizes, the percent
 * and the notification id.
 */
package com.teltario.filemanager.dialog;

class ProgressInfo2 {
    final CompressDialogFragment owner;
    public double totalSize;
    public int notificationId;
    public int percent;
    public double doneSize;

    ProgressInfo2(CompressDialogFragment owner) {
        super();
        this.owner = owner;
    }
}
