/*
 * Abstract base for each storage backend. Subclasses implement the lifecycle, command and request
 * hooks. The base keeps a listener list and turns progress, status and message events into
 * runnables that run inline on the main thread or are posted to a Handler. Each dispatch method
 * builds one of the Dispatch runnables. When it runs, that runnable calls the matching
 * CloudBaseListener method on every listener in the list at that moment. The remaining helpers
 * serve subclasses: moving a file by copy then delete, checking whether a path's volume is gone,
 * looking up free space in KB, a network check and hex encoding.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.util.Log;

import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.common.StorageVolumeHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

public abstract class CloudBase {

    /**
     * Guards only the verbose Log.d calls; Log.e calls and a few Log.d calls are written
     * regardless.
     */
    static final boolean DEBUG = DebugConfig.debugEnabled;

    /**
     * This is a plain ArrayList, so every dispatch runnable iterates it without locking; a
     * listener added twice is notified twice, and remove drops only its first occurrence. A
     * listener that adds or removes listeners inside a callback makes the for-each loop in the
     * runnable throw ConcurrentModificationException.
     */
    ArrayList<CloudBaseListener> listeners = new ArrayList<CloudBaseListener>();

    /**
     * The handler is created during construction, so it is bound to the Looper of the constructing
     * thread, and the no-argument Handler constructor throws if that thread has no Looper.
     * Runnables posted from other threads run on that Looper.
     */
    private Handler handler = new Handler();

    private boolean supportsDownload;
    private boolean supportsUpload;

    CloudBase(boolean supportsDownload, boolean supportsUpload) {
        this.supportsDownload = supportsDownload;
        this.supportsUpload = supportsUpload;
    }

    /**
     * Encodes each byte as two uppercase hex digits, high nibble first. Masking with 0x0F after
     * the shift keeps negative bytes in range, e.g. {0x0A, (byte) 0xFF} gives "0AFF", because -1
     * >>> 4 masked with 0x0F is 15. An empty array yields an empty string.
     */
    public String toHexString(byte[] buffer) {
        char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
        char[] out = new char[buffer.length * 2];
        for (int i = 0, x = 0; i < buffer.length; i++) {
            out[x++] = hexDigits[(buffer[i] >>> 4) & 0x0F];
            out[x++] = hexDigits[buffer[i] & 0x0F];
        }
        return new String(out);
    }

    abstract void onStart(Context context);

    abstract void bindHandler(Context context, Handler handler);

    abstract void handleMessage(Context context, android.os.Message msg);

    abstract void onStorageRemoved(Context context, ArrayList<String> paths);

    /**
     * Every dispatch method wraps its arguments in a runnable with final fields, so the values are
     * fixed when the call is made, then hands that runnable to runOnMainThread. Callers on worker
     * threads therefore never invoke listeners directly.
     */
    protected void dispatchMessage(MsgObj msg, Messenger replyTo) {
        runOnMainThread(new MessageDispatch(this, msg, replyTo));
    }

    protected void dispatchMessageWithArgs(MsgObj msg, Messenger replyTo, int arg1, int arg2, String stringArg) {
        runOnMainThread(new MessageArgsDispatch(this, msg, replyTo, arg1, arg2, stringArg));
    }

    protected void dispatchProgress(TaskInfo info, double progress) {
        runOnMainThread(new ProgressDispatch(this, info, progress));
    }

    protected void dispatchRangeProgress(TaskInfo info, double progress, double max) {
        runOnMainThread(new RangeProgressDispatch(this, info, progress, max));
    }

    protected void dispatchStatus(TaskInfo info, int status) {
        runOnMainThread(new StatusDispatch(this, info, status));
    }

    void addListener(CloudBaseListener listener) {
        listeners.add(listener);
    }

    /**
     * On the main Looper the runnable runs synchronously before this returns. Otherwise it is
     * queued on handler and runs later, so a worker thread's events keep their order, but the
     * caller cannot assume listeners have been notified when this returns.
     */
    protected void runOnMainThread(Runnable r) {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            r.run();
        } else {
            getHandler().post(r);
        }
    }

    abstract void handleCommand(Context context, android.os.Message msg);

    protected void dispatchProgressFinished(TaskInfo info, double progress) {
        runOnMainThread(new ProgressFinishedDispatch(this, info, progress));
    }

    abstract void setPath(String rootPath);

    /**
     * Moves src to dst: it streams the data through an 8 KB buffer, flushes, then deletes src. It
     * returns true once the flush succeeds, even if the delete fails, because that result is only
     * logged. Any exception returns false and leaves src in place, possibly alongside a partial
     * dst. Each close is in its own try, so a failure closing one stream still lets the other
     * close.
     */
    public boolean copyFile(File src, File dst) {
        BufferedInputStream bi = null;
        BufferedOutputStream bo = null;
        boolean ret = false;
        try {
            bi = new BufferedInputStream(new FileInputStream(src));
            bo = new BufferedOutputStream(new FileOutputStream(dst));
            byte[] buffer = new byte[8192];
            int len = 0;
            while ((len = bi.read(buffer)) != -1) {
                bo.write(buffer, 0, len);
            }
            bo.flush();

            // Deleting only after the flush means src is never removed before all of its bytes
            // have been written out.
            boolean isSuccess = src.delete();
            if (DEBUG) {
                Log.d("CloudBase.java", "copyFile isSuccess:" + isSuccess);
            }

            ret = true;
        } catch (IOException e) {
            Log.e("CloudBase.java", "IOException:" + e.toString());
        } catch (Exception e) {
            Log.e("CloudBase.java", "Exception:" + e.toString());
        } finally {
            try {
                if (bi != null)
                    bi.close();
            } catch (Exception e) {
            }
            try {
                if (bo != null)
                    bo.close();
            } catch (Exception e) {
            }

        }
        return ret;
    }

    /**
     * Returns true when destPath starts with any entry of the list. It also returns true when
     * destPath and an entry both belong to the three external-card mount points, so a removal
     * reported under one alias matches a path under another. For example, a list of
     * ["/storage/sdcard1"] with "/storage/MicroSD/a.jpg" gives true through the second branch. A
     * null or empty path, or an empty list, returns false. Matching is a plain string prefix with
     * no separator check.
     */
    public boolean isPathRemoved(ArrayList<String> removedSdcardList, String destPath) {
        boolean isRemoveGroup = false;
        if (DEBUG) {
            Log.d("CloudBase.java", "isRemoveGroup mRemovedSdcardList.size:" + removedSdcardList.size() + " destPath:"
                    + destPath);
        }
        if (destPath == null || destPath.length() == 0 || removedSdcardList.size() <= 0) {
            return isRemoveGroup;
        }

        for (int i = 0; i < removedSdcardList.size(); i++) {
            if (destPath.startsWith(removedSdcardList.get(i))) {
                isRemoveGroup = true;
                if (DEBUG) {
                    Log.d("CloudBase.java", "isRemoveGroup MEDIA_UNMOUNTED");
                }
                break;
            } else if ((destPath.startsWith("/Removable/MicroSD") || destPath.startsWith("/storage/MicroSD") || destPath
                    .startsWith("/storage/sdcard1"))
                    && (removedSdcardList.get(i).equals("/Removable/MicroSD")
                            || removedSdcardList.get(i).equals("/storage/MicroSD") || removedSdcardList.get(i).equals(
                            "/storage/sdcard1"))) {
                isRemoveGroup = true;
                if (DEBUG) {
                    Log.d("CloudBase.java", "isRemoveGroup MEDIA_UNMOUNTED external sdcard");
                }
                break;
            } else if (removedSdcardList.get(i).contains("USB") && destPath.startsWith(removedSdcardList.get(i))) {
                isRemoveGroup = true;
                if (DEBUG) {
                    Log.d("CloudBase.java", "isRemoveGroup MEDIA_UNMOUNTED usb");
                }
                break;
            }
        }

        return isRemoveGroup;
    }

    /**
     * Returns free space in KB for the first volume whose case matches filePath: an emulated
     * volume when the path starts with "/sdcard" or with the volume path; a removable volume when
     * both path and volume are external-card mount points; or a volume whose path contains "USB"
     * and prefixes filePath. A null or empty path returns 0. When no volume matches, an exception
     * occurs or the result is 0, the space of filePath's parent directory is used instead.
     */
    public long getAvailSpace(Context context, String filePath) {
        Log.d("CloudBase.java", "getAvailSpace path:" + filePath);
        long availSpace = 0;
        try {
            if (filePath == null || filePath.length() == 0)
                return 0;

            StorageManager sm = null;
            if (sm == null) {
                sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            }
            Object[] storageVolume = StorageVolumeHelper.getVolumeList(sm);
            if (storageVolume != null && storageVolume.length > 0) {
                for (int i = 0; i < storageVolume.length; i++) {
                    if (DEBUG) {
                        Log.d("CloudBase.java", "getAvailSpace storageVolume[i]:" + storageVolume[i]);
                    }
                    boolean isEmulated = StorageVolumeHelper.isEmulated(storageVolume[i]);
                    String path = StorageVolumeHelper.getPath(storageVolume[i]);
                    boolean isRemovable = StorageVolumeHelper.isRemovable(storageVolume[i]);
                    if (isEmulated && (filePath.startsWith("/sdcard") || (path != null && filePath.startsWith(path)))) {

                        // internal storage
                        StatFs stat = new StatFs(path);
                        // The free block count is divided by 1024 before multiplying by the block
                        // size, which gives KB. For example, 2,560,000 free blocks of 4096 bytes
                        // give 2500 * 4096 = 10,240,000 KB. The shift truncates, so fewer than
                        // 1024 free blocks read as 0 and trigger the fallback below.
                        int availBlocks = stat.getAvailableBlocks() >> 10;
                        availSpace = stat.getBlockSize() * availBlocks;
                        if (DEBUG) {
                            Log.d("CloudBase.java", "getAvailSpace isEmulated MEDIA_MOUNTED availSpace: " + availSpace
                                    + "KB");
                        }
                        break;
                    } else if (isRemovable
                            && (filePath.startsWith("/Removable/MicroSD") || filePath.startsWith("/storage/MicroSD") || filePath
                                    .startsWith("/storage/sdcard1"))
                            && path != null
                            && (path.equals("/Removable/MicroSD") || path.equals("/storage/MicroSD") || path
                                    .equals("/storage/sdcard1"))) {

                        // external sdcard
                        StatFs stat = new StatFs(path);
                        int availBlocks = stat.getAvailableBlocks() >> 10;
                        availSpace = stat.getBlockSize() * availBlocks;
                        if (DEBUG) {
                            Log.d("CloudBase.java", "getAvailSpace isRemovable MEDIA_MOUNTED availSpace: "
                                    + availSpace + "KB");
                        }
                        break;
                    } else if (path != null && path.contains("USB") && filePath.startsWith(path)) {

                        // usb
                        File file = new File(path);
                        // getUsableSpace returns bytes, so shifting by 10 gives KB, the same unit
                        // as the other branches.
                        availSpace = file.getUsableSpace() >> 10;
                        if (DEBUG) {
                            Log.d("CloudBase.java", "getAvailSpace usb MEDIA_MOUNTED availSpace: " + availSpace + "KB");
                        }
                        break;
                    }
                }
            } else {
                Log.e("CloudBase.java", "storageVolume == null || storageVolume.length == 0");
            }
        } catch (Exception e) {
            Log.e("CloudBase.java", "getAvailSpace exception:" + e.toString());
        }

        // This fallback also runs when no volume matched. A path without a parent makes
        // getParentFile return null; the resulting exception is logged and 0 is returned.
        if (availSpace == 0) {
            try {
                File file = new File(filePath);
                file = file.getParentFile();
                availSpace = file.getUsableSpace() >> 10;
            } catch (Exception ex) {
                Log.e("CloudBase.java", "getAvailSpace 11 exception:" + ex.toString());
            }
        }
        Log.d("CloudBase.java", "getAvailSpace availSpace: " + availSpace + "KB");
        return availSpace;
    }

    abstract void onDestroy();

    abstract void onPause(Context context);

    abstract void onRefresh(Context context);

    abstract void handleRequest(Context context, android.os.Message msg);

    /**
     * Backends that do not override this throw UnsupportedOperationException when it is called.
     */
    void downloadFile(String targetPath) {
        throw new UnsupportedOperationException();
    }

    /**
     * Scans the volumes in order, and the first one that matches destPath decides the result. A
     * match can be by plain prefix, by the external-card alias set, or by a "USB" path prefix. A
     * mounted match returns false, an unmounted match returns true, and no match returns false. A
     * null or empty destPath returns false. A missing StorageManager or any exception returns
     * true, so a failed check counts as removed.
     */
    public boolean isExternalSdcardRemoved(Context context, String destPath) {
        Log.d("CloudBase.java", "isExternalSdcardRemoved path:" + destPath);
        boolean ret = false;
        if (destPath == null || destPath.length() == 0) {
            return false;
        }

        try {
            StorageManager sm = null;
            sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            if (sm != null) {
                Object[] storageVolume = StorageVolumeHelper.getVolumeList(sm);
                if (storageVolume != null && storageVolume.length > 0) {
                    for (int i = 0; i < storageVolume.length; i++) {
                        if (DEBUG) {
                            Log.d("CloudBase.java", "isExternalSdcardRemoved storageVolume[i]:" + storageVolume[i]);
                        }
                        String path = StorageVolumeHelper.getPath(storageVolume[i]);
                        if (path != null) {
                            String status = StorageVolumeHelper.getVolumeState(sm, path);
                            // Any state other than MEDIA_MOUNTED, including read-only, takes the
                            // unmounted branches below.
                            if (status.equals(Environment.MEDIA_MOUNTED)) {

                                // storage is mounted
                                if (DEBUG) {
                                    Log.d("CloudBase.java", path + " is mounted");
                                }

                                // A mounted volume that holds destPath stops the scan with ret
                                // still false.
                                if (destPath.startsWith(path)) {
                                    // internal storage
                                    if (DEBUG) {
                                        Log.d("CloudBase.java", "isExternalSdcardRemoved MEDIA_MOUNTED internal storage");
                                    }
                                    break;
                                } else if ((destPath.startsWith("/Removable/MicroSD")
                                        || destPath.startsWith("/storage/MicroSD") || destPath
                                        .startsWith("/storage/sdcard1"))
                                        && (path.equals("/Removable/MicroSD") || path.equals("/storage/MicroSD") || path
                                                .equals("/storage/sdcard1"))) {
                                    // external sdcard
                                    if (DEBUG) {
                                        Log.d("CloudBase.java",
                                                "isExternalSdcardRemoved MEDIA_MOUNTED external sdcard");
                                    }

                                    break;
                                } else if (path.contains("USB") && destPath.startsWith(path)) {

                                    // usb
                                    if (DEBUG) {
                                        Log.d("CloudBase.java", "isExternalSdcardRemoved MEDIA_MOUNTED usb");
                                    }
                                    break;
                                }

                            } else {

                                // storage is unmounted
                                if (DEBUG) {
                                    Log.d("CloudBase.java", path + " is unmounted");
                                }

                                // These branches test the same three cases as the mounted ones,
                                // but a match sets ret to true before stopping the scan.
                                if (destPath.startsWith(path)) {
                                    ret = true;
                                    if (DEBUG) {
                                        Log.d("CloudBase.java", "isExternalSdcardRemoved MEDIA_UNMOUNTED");
                                    }
                                    break;
                                } else if ((destPath.startsWith("/Removable/MicroSD")
                                        || destPath.startsWith("/storage/MicroSD") || destPath
                                        .startsWith("/storage/sdcard1"))
                                        && (path.equals("/Removable/MicroSD") || path.equals("/storage/MicroSD") || path
                                                .equals("/storage/sdcard1"))) {
                                    ret = true;
                                    if (DEBUG) {
                                        Log.d("CloudBase.java",
                                                "isExternalSdcardRemoved MEDIA_UNMOUNTED external sdcard");
                                    }
                                    break;
                                } else if (path.contains("USB") && destPath.startsWith(path)) {
                                    ret = true;
                                    if (DEBUG) {
                                        Log.d("CloudBase.java", "isExternalSdcardRemoved MEDIA_UNMOUNTED usb");
                                    }
                                    break;
                                }

                            }
                        } else {
                            Log.e("CloudBase.java", "StorageVolumeHelper.getPath not found");
                        }
                    }
                } else {
                    if (DEBUG) {
                        Log.d("CloudBase.java", "storageVolume == null || storageVolume.length == 0");
                    }

                    // probe the parent folder with a temporary directory
                    File file = new File(destPath);
                    // The random UUID name keeps the probe from landing on an existing entry. If
                    // mkdirs fails, the directory does not exist, canWrite returns false and the
                    // card is reported as removed. The probe is deleted only when it is writable.
                    String tmpDirPath = file.getParent() + File.separator + UUID.randomUUID().toString();
                    file = new File(tmpDirPath);
                    file.mkdirs();
                    if (!file.canWrite()) {
                        Log.d("CloudBase.java", "External sdcard is removed!!!");
                        ret = true;
                    } else {
                        file.delete();
                    }
                }
            } else {
                ret = true;
            }
        } catch (Exception e) {
            ret = true;
            Log.e("CloudBase.java", "isExternalSdcardRemoved exception:" + e.toString());
        }

        return ret;
    }

    /**
     * Backends that do not override this throw UnsupportedOperationException when it is called.
     */
    void deleteFile(String targetPath) {
        throw new UnsupportedOperationException();
    }

    void removeListener(CloudBaseListener listener) {
        listeners.remove(listener);
    }

    /**
     * Returns true only when an active network exists and reports itself connected; a missing
     * ConnectivityManager or no active network gives false.
     */
    public boolean isNetworkConnected(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connManager != null) {
            NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
            if (networkInfo != null) {
                return networkInfo.isConnected();
            }
        }
        return false;
    }

    abstract TaskInfo newTaskInfo(Context context, String srcPath);

    /**
     * Returns the Handler bound at construction; work posted to it is queued in order with the
     * dispatch runnables sent from other threads.
     */
    Handler getHandler() {
        return handler;
    }

    abstract void setTargetPath(String filePath);
}
