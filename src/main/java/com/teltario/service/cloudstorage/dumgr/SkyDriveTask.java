/*
 * A TaskGroup for SkyDrive transfers that also keeps the remote target path; the group's type
 * comes from the drive, and filePath becomes the group's uuid.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.content.Context;

final class SkyDriveTask extends TaskGroup {
    final SkyDrive drive;
    private String targetPath;

    public SkyDriveTask(final SkyDrive drive, final Context context, final String filePath, final String targetPath) {
        super(context, drive.getType(), filePath);
        this.targetPath = null;
        this.drive = drive;
        this.targetPath = targetPath;
    }

    public String getTargetPath() {
        return targetPath;
    }
}
