package com.teltario.service.cloudstorage.common;

import android.os.storage.VolumeInfo;

import java.io.File;

/**
 * Reads the hidden VolumeInfo that the storage manager's volume callbacks hand in.
 */
public class VolumeUtils {

    /** The Environment name of a volume state ("mounted", "unmounted", "ejecting", ...). */
    public static String stateToString(int state) {
        return VolumeInfo.getEnvironmentForState(state);
    }

    /** Where the volume is mounted; null when it is not. */
    public static File getVolumePath(VolumeInfo volume) {
        return volume.getPath();
    }
}
