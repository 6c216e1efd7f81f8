package com.teltario.service.cloudstorage.dumgr;

/**
 * Defers box.updateTaskDstPath(taskInfo, path) to whatever executor runs this.
 */
class DropBoxTaskRunnable implements Runnable {
   final String path;
   final DropBox box;
   final DropBox.DropBoxTaskInfo taskInfo;

   DropBoxTaskRunnable(DropBox box, DropBox.DropBoxTaskInfo taskInfo, String path) {
      this.box = box;
      this.taskInfo = taskInfo;
      this.path = path;
   }

   @Override
   public void run() {
      this.box.updateTaskDstPath(this.taskInfo, this.path);
   }
}
