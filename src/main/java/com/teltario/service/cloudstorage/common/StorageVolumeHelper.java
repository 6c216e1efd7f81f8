/*
 * Reads storage volume properties through reflection, so callers can pass volumes as plain
 * Objects. A static initializer resolves each method once into shared static fields. Each accessor
 * checks its field and falls back to a default when the lookup failed or the call threw.
 * getVolumeList and getVolumeState call StorageManager directly instead.
 */
package com.teltario.service.cloudstorage.common;

import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.File;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class StorageVolumeHelper {
    private static final String TAG = StorageVolumeHelper.class.getSimpleName();

    /**
     * Public and mutable; each stays null if the class or method cannot be found, which the
     * accessors treat as unsupported.
     */
    public static Method sIsEmulatedMethod = null;
    public static Method sIsRemovableMethod = null;
    public static Method sGetPathMethod = null;
    public static Method sGetPathFileMethod = null;
    public static Method sGetStateMethod = null;
    /**
     * Starts at a literal default and is replaced by the field's value only when the reflective
     * read succeeds.
     */
    public static String EXTRA_STORAGE_VOLUME = "storage_volume";
    // StorageVolume is hidden API, so its members are looked up by reflection
    static {
        try {
            @SuppressWarnings("rawtypes")
            Class storageVolumeClazz = null;
            ClassLoader classLoader = StorageVolumeHelper.class.getClassLoader();
            storageVolumeClazz = classLoader.loadClass("android.os.storage.StorageVolume");
            // Each lookup has its own try, so one missing method leaves the others resolved.
            try {
                sIsEmulatedMethod = storageVolumeClazz.getMethod("isEmulated");
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
            try {
                sIsRemovableMethod = storageVolumeClazz.getMethod("isRemovable");
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
            try {
                sGetPathMethod = storageVolumeClazz.getMethod("getPath");
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
            try {
                sGetPathFileMethod = storageVolumeClazz.getMethod("getPathFile");
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
            try {
                sGetStateMethod = storageVolumeClazz.getMethod("getState");
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
            try {
                Field field = storageVolumeClazz.getDeclaredField("EXTRA_STORAGE_VOLUME");
                // A null target is passed because the field is read as a static field.
                EXTRA_STORAGE_VOLUME = (String) field.get(null);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false both when the volume is not emulated and when the answer cannot be obtained,
     * so false alone does not prove a physical volume.
     */
    public static boolean isEmulated(Object storageVolume) {
        if (sIsEmulatedMethod == null) {
            return false;
        }
        try {
            // Passing an object of another type raises IllegalArgumentException, which is logged
            // and turns into false.
            return (Boolean) sIsEmulatedMethod.invoke(storageVolume);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        return false;
    }

    public static boolean isRemovable(Object storageVolume) {
        if (sIsRemovableMethod == null) {
            return false;
        }
        try {
            return (Boolean) sIsRemovableMethod.invoke(storageVolume);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        return false;
    }

    public static String getPath(Object storageVolume) {
        if (sGetPathMethod == null) {
            return null;
        }
        try {
            // A null result can mean a missing method, a failed call or a null reported by the
            // volume.
            return (String) sGetPathMethod.invoke(storageVolume);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        return null;
    }

    public static String getState(Object storageVolume) {
        if (sGetStateMethod == null) {
            // A missing method reports the state as unknown rather than null.
            return Environment.MEDIA_UNKNOWN;
        }
        try {
            return (String) sGetStateMethod.invoke(storageVolume);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        return null;
    }

    /** The volumes that the StorageManager lists, as plain Objects, or null when it cannot. */
    public static Object[] getVolumeList(StorageManager storageManager) {
        try {
            // Uses the public StorageManager list; the RuntimeException catch turns any failure
            // there into a null result instead of a crash.
            return storageManager.getStorageVolumes().toArray();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        return null;
    }

    /** The state of the volume holding path, MEDIA_UNKNOWN when no volume holds it. */
    public static String getVolumeState(StorageManager storageManager, String path) {
        // A null path fails in the File constructor before any lookup, so callers must pass a real
        // path.
        StorageVolume volume = storageManager.getStorageVolume(new File(path));
        return volume == null ? Environment.MEDIA_UNKNOWN : volume.getState();
    }
}
