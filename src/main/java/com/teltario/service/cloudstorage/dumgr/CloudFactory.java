/*
 * Maps the storage-type codes 2 through 9 to one shared CloudBase instance per backend, and to
 * that backend's notification id, display name and small notification icon. The eight instances
 * are static and created once with the class, so every caller of getCloud or getCloudList works on
 * the same objects and on any state they hold. The class also converts between the app-type codes
 * 0, 1 and 2 and their localized names, and passes a login-account cancel on to all eight
 * backends. Codes outside 2–9 fall back differently in each method: null, 0, the Default string or
 * the launcher icon.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.content.Context;

import com.teltario.service.cloudstorage.R;

import java.util.ArrayList;

public class CloudFactory {
    private static final boolean DBG = MgrLog.DBG;

    /**
     * Created eagerly when the class loads and never replaced; each lookup method hands out these
     * same objects rather than new ones, so state kept inside a CloudBase is shared by all
     * callers.
     */
    private static CloudBase mDropBox = new DropBox();
    private static CloudBase mSkyDrive = new SkyDrive();
    private static CloudBase mGoogleDrive = new GoogleDrive();
    private static CloudBase mAsusWebStorage = new AsusWebStorage();
    private static CloudBase mHomeCloud = new HomeCloud();
    private static CloudBase mBaiDuPCS = new BaiDuPCS();
    private static CloudBase mAuCloud = new AuCloud();
    private static CloudBase mYandex = new Yandex();

    /**
     * Builds a fresh list on each call, so callers may modify it. Its order (5, 3, 2, 6, 4, 7, 8,
     * 9) differs from getCloudList's order, so an index in one list does not name the same backend
     * in the other; use getCloud to turn a code into its instance.
     */
    public static ArrayList<Integer> getStorageTypeList() {
        ArrayList<Integer> mStorageTypeList = new ArrayList<Integer>();
        mStorageTypeList.add(5);
        mStorageTypeList.add(3);
        mStorageTypeList.add(2);
        mStorageTypeList.add(6);
        mStorageTypeList.add(4);
        mStorageTypeList.add(7);
        mStorageTypeList.add(8);
        mStorageTypeList.add(9);
        return mStorageTypeList;
    }

    /**
     * Returns a new list each time but always the same eight shared instances;
     * cancelAllTaskByloginAccount walks it in this order.
     */
    public static ArrayList<CloudBase> getCloudList() {
        ArrayList<CloudBase> cloudList = new ArrayList<CloudBase>();
        cloudList.add(mDropBox);
        cloudList.add(mSkyDrive);
        cloudList.add(mGoogleDrive);
        cloudList.add(mAsusWebStorage);
        cloudList.add(mHomeCloud);
        cloudList.add(mBaiDuPCS);
        cloudList.add(mAuCloud);
        cloudList.add(mYandex);
        return cloudList;
    }

    /**
     * Returns null for any code not handled below, including 0 and 1, so callers must check the
     * result before using it.
     */
    public static CloudBase getCloud(int type) {
        CloudBase cloudBase = null;
        switch (type) {
            case 5:
                cloudBase = mAsusWebStorage;
                break;
            case 3:
                cloudBase = mDropBox;
                break;
            case 4:
                cloudBase = mSkyDrive;
                break;
            case 2:
                cloudBase = mGoogleDrive;
                break;
            case 6:
                cloudBase = mHomeCloud;
                break;
            case 7:
                cloudBase = mBaiDuPCS;
                break;
            case 8:
                cloudBase = mAuCloud;
                break;
            case 9:
                cloudBase = mYandex;
                break;
            default:
                break;
        }
        return cloudBase;
    }

    /**
     * Gives each backend two ids. netType 1 yields 1056 plus the storage code, and any other
     * netType yields 1048 plus it; for example, storage code 3 gives 1059 with netType 1 and 1051
     * otherwise. An unknown storage code returns 0 in both branches.
     */
    public static int getNotificationId(int storageType, int netType) {
        int notificationId = 0;
        if (netType == 1) {
            switch (storageType) {
                case 5:
                    notificationId = 1061;
                    break;
                case 3:
                    notificationId = 1059;
                    break;
                case 4:
                    notificationId = 1060;
                    break;
                case 2:
                    notificationId = 1058;
                    break;
                case 6:
                    notificationId = 1062;
                    break;
                case 7:
                    notificationId = 1063;
                    break;
                case 8:
                    notificationId = 1064;
                    break;
                case 9:
                    notificationId = 1065;
                    break;
                default:
                    break;
            }
        } else {
            switch (storageType) {
                case 5:
                    notificationId = 1053;
                    break;
                case 3:
                    notificationId = 1051;
                    break;
                case 4:
                    notificationId = 1052;
                    break;
                case 2:
                    notificationId = 1050;
                    break;
                case 6:
                    notificationId = 1054;
                    break;
                case 7:
                    notificationId = 1055;
                    break;
                case 8:
                    notificationId = 1056;
                    break;
                case 9:
                    notificationId = 1057;
                    break;
                default:
                    break;
            }
        }
        return notificationId;
    }

    /**
     * Starts from the Default string, so an unknown code still yields a readable name rather than
     * null; code 4 here names the same backend that getCloud returns as mSkyDrive.
     */
    public static String getCloudStorageName(Context context, int type) {
        String name = context.getString(R.string.Default);
        switch (type) {
            case 5:
                name = context.getString(R.string.AsusWebstroage);
                break;
            case 3:
                name = context.getString(R.string.Dropbox);
                break;
            case 4:
                name = context.getString(R.string.OneDrive);
                break;
            case 2:
                name = context.getString(R.string.Google_Drive);
                break;
            case 6:
                name = context.getString(R.string.HomeCloud);
                break;
            case 7:
                name = context.getString(R.string.BaiDuPCS);
                break;
            case 8:
                name = context.getString(R.string.AuCloud);
                break;
            case 9:
                name = context.getString(R.string.Yandex);
                break;
            default:
                break;
        }
        return name;
    }

    /**
     * Reverses getAppType for codes 0–2; any other code returns null, not the Default string.
     */
    public static String getAppName(Context context, int appType) {
        String appName = null;
        switch (appType) {
            case 0:
                appName = context.getString(R.string.Default);
                break;
            case 1:
                appName = context.getString(R.string.file_manager);
                break;
            case 2:
                appName = context.getString(R.string.local);
                break;
            default:
                break;
        }
        return appName;
    }

    /**
     * Compares appName against the current localized strings, so a name saved while another locale
     * was active will not match and yields -1. Null or empty input is treated as code 0, while a
     * non-empty name that matches nothing gives -1.
     */
    public static int getAppType(Context context, String appName) {
        int appType = -1;
        if (appName != null && appName.length() > 0) {
            if (appName.equals(context.getString(R.string.Default))) {
                appType = 0;
            } else if (appName.equals(context.getString(R.string.local))) {
                appType = 2;
            } else if (appName.equals(context.getString(R.string.file_manager))) {
                appType = 1;
            }
        } else {
            appType = 0;
        }
        return appType;
    }

    /**
     * Falls back to the launcher icon for unknown codes; code 8 also maps to the launcher icon
     * explicitly.
     */
    public static int getSmallIcon(int type) {
        int icon = R.drawable.ic_launcher;

        switch (type) {
            case 5:
                icon = R.drawable.asus_notification_ic_asuswebstorage;
                break;
            case 3:
                icon = R.drawable.asus_notification_ic_dropbox;
                break;
            case 4:
                icon = R.drawable.asus_notification_ic_skydrive;
                break;
            case 2:
                icon = R.drawable.asus_notification_ic_drive;
                break;
            case 6:
                icon = R.drawable.asus_notification_ic_homebox;
                break;
            case 7:
                icon = R.drawable.asus_notification_ic_baiduyun;
                break;
            case 8:
                icon = R.drawable.ic_launcher;
                break;
            case 9:
                icon = R.drawable.asus_notification_ic_yandex;
                break;
            default:
                break;
        }

        return icon;
    }

    /**
     * Calls cancelAllTaskByLoginAccount on each shared backend in getCloudList order; an exception
     * thrown by one backend ends the loop before the remaining ones run.
     */
    public static void cancelAllTaskByloginAccount(Context context) {
        ArrayList<CloudBase> cloudList = getCloudList();
        for (int i = 0; i < cloudList.size(); i++) {
            CloudBase cloudBase = cloudList.get(i);
            cloudBase.cancelAllTaskByLoginAccount(context);
        }
    }

}
