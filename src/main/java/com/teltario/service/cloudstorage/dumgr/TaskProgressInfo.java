/*
 * Holds one group's mutable row state, read by ProgressAdapter to draw the row and changed by the
 * pause/resume listener; new entries start with "0%" and size text "Unknow".
 */
package com.teltario.service.cloudstorage.dumgr;

class TaskProgressInfo {
    final ProgressInfoActivity owner;
    int status;
    int progress;
    int storageType;
    String fileName;
    String description;
    String sizeText;
    String taskId;
    int direction;

    TaskProgressInfo(ProgressInfoActivity progressInfoActivity, String fileName,
            int storageType) {
		super();
		owner = progressInfoActivity;
		this.fileName = fileName;
		this.storageType = storageType;
        this.description = "0%";
        this.sizeText = "Unknow";
        this.direction = 1; // 1: upload, anything else: download
	}

}
