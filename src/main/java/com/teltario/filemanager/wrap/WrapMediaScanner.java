/*
 * Decides whether a path lies under one of the external storage mount points, which getMountPoints
 * lists for a volume name.
 */
package com.teltario.filemanager.wrap;

import android.os.Environment;
import android.provider.MediaStore;

public class WrapMediaScanner {

    public static boolean isPathInScanDirectoriesWithUID(String path) {
        if (path != null) {
            String[] scan_dir = getMountPoints(MediaStore.VOLUME_EXTERNAL);
            for (String aScan_dir : scan_dir) {
                // A slash is appended unless already present, so /storage/card matches
                // /storage/card/a but not /storage/card1, while the equality test covers the mount
                // point itself.
                if (path.equals(aScan_dir) || path.startsWith(aScan_dir.endsWith("/") ? aScan_dir : aScan_dir + "/")) {
                    return true;
                }
            }
        }
        return false;
    }

    public static String[] getMountPoints(String volumeName) {
        // Any other volume name, null included, gets the three external mount points.
        if (MediaStore.VOLUME_INTERNAL.equals(volumeName)) {
            String[] strings = new String[2];
            strings[0] = Environment.getRootDirectory().getAbsolutePath();
            strings[1] = Environment.getDataDirectory().getAbsolutePath();
            return strings;
        } else {
            String[] strings = new String[3];
            strings[0] = Environment.getExternalStorageDirectory().getPath();
            strings[1] = WrapEnvironment.MOUNT_POINT_MICROSD;
            strings[2] = WrapEnvironment.MOUNT_POINT_SDREADER;
            return strings;
        }
    }
}
