/*
 * Static registry that maps integer service ids to shared backend instances, display names,
 * notification icons and error codes. The seven CloudBase instances are created once in the static
 * initializer and returned by getServiceById and getAllServices, so every caller works on the same
 * objects and the same listener lists. Ids 0, 1 and 2 also act as local storage choices in
 * getServiceIdByName and getStorageLabel, where 2 means local storage rather than a backend.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.content.Context;

import com.teltario.service.cloudstorage.DrawableRes;
import com.teltario.service.cloudstorage.StringRes;

import java.util.ArrayList;

public class CloudServices {

    private static final boolean DEBUG = DebugConfig.debugEnabled;

    private static CloudBase dropBoxService;
    private static CloudBase skyDriveService;
    private static CloudBase googleDriveService;
    private static CloudBase asusWebStorageService;
    private static CloudBase homeCloudService;

    private static CloudBase auCloudService;
    private static CloudBase yandexService;

    static {
        dropBoxService = new DropBox();
        skyDriveService = new SkyDrive();
        googleDriveService = new GoogleDrive();
        asusWebStorageService = new AsusWebStorage();
        homeCloudService = new HomeCloud();
        auCloudService = new AuCloud();
        yandexService = new Yandex();
    }

    /**
     * With action 1, service ids 2 to 9 map to 1058 to 1065; any other action maps them to 1050 to
     * 1057. The result is the base plus (service - 2), e.g. service 3 gives 1059 with action 1 and
     * 1051 with action 0. Ids outside 2 to 9 give 0.
     */
    public static int getErrorCode(int service, int action) {
        int error = 0;
        if (action == 1) {
            switch (service) {
            case 2: // google
                error = 1058;
            break;
            case 3: // dropbox
                error = 1059;
            break;
            case 4: // skydrive
                error = 1060;
            break;
            case 5: // asus storage
                error = 1061;
            break;
            case 6: // homecloud
                error = 1062;
            break;
            case 7: // baidu
                error = 1063;
            break;
            case 8: // aucloud
                error = 1064;
            break;
            case 9: // yandex
                error = 1065;
            break;
            }
        } else {
            switch (service) {
            case 2: // google
                error = 1050;
            break;
            case 3: // dropbox
                error = 1051;
            break;
            case 4: // skydrive
                error = 1052;
            break;
            case 5: // asus storage
                error = 1053;
            break;
            case 6: // homecloud
                error = 1054;
            break;
            case 7: // baidu
                error = 1055;
            break;
            case 8: // aucloud
                error = 1056;
            break;
            case 9: // yandex
                error = 1057;
            break;
            }
        }

        return error;
    }

    /**
     * Reverses getStorageLabel: null, empty or the Default label gives 0, the local label gives 2,
     * the file manager label gives 1, and any other text gives -1. Labels come from the context's
     * resources, so matching follows the current locale.
     */
    public static int getServiceIdByName(Context context, String name) {

        if (name != null && name.length() > 0 && !name.equals(context.getString(StringRes.Default))) {
            if (name.equals(context.getString(StringRes.local)))
                return 2;
            else if (name.equals(context.getString(StringRes.file_manager)))
                return 1;
            else
                return -1; // unknown
        }
        return 0; // default
    }

    /**
     * Id 7 appears in getServiceIds and has error codes and an icon, but it has no instance here.
     * Id 7 and any unknown id return null.
     */
    public static CloudBase getServiceById(int serviceid) {
        CloudBase cs = null;
        switch (serviceid) {
        case 2:
            cs = googleDriveService;
        break;
        case 3:
            cs = dropBoxService;
        break;
        case 4:
            cs = skyDriveService;
        break;
        case 5:
            cs = asusWebStorageService;
        break;
        case 6:
            cs = homeCloudService;
        break;
        case 8:
            cs = auCloudService;
        break;
        case 9:
            cs = yandexService;
        break;
        }
        return cs;
    }

    /**
     * Unknown ids, including 7, fall back to the Default label.
     */
    public static String getServiceName(Context context, int serviceid) {
        String servicename = context.getString(StringRes.Default);
        switch (serviceid) {
        case 2:
            servicename = context.getString(StringRes.Google_Drive);
        break;
        case 3:
            servicename = context.getString(StringRes.Dropbox);
        break;
        case 4:
            servicename = context.getString(StringRes.OneDrive);
        break;
        case 5:
            servicename = context.getString(StringRes.AsusWebstroage);
        break;
        case 6:
            servicename = context.getString(StringRes.HomeCloud);
        break;
        case 8:
            servicename = context.getString(StringRes.AuCloud);
        break;
        case 9:
            servicename = context.getString(StringRes.Yandex);
        break;
        }
        return servicename;
    }

    /**
     * Builds a new list on each call, so callers may change it. Its order differs from
     * getAllServices, and it includes id 7.
     */
    public static ArrayList<Integer> getServiceIds() {
        ArrayList<Integer> serviceids = new ArrayList<Integer>();
        serviceids.add(5);
        serviceids.add(3);
        serviceids.add(2);
        serviceids.add(6);
        serviceids.add(4);
        serviceids.add(7);
        serviceids.add(8);
        serviceids.add(9);
        return serviceids;
    }

    public static void refreshAllServices(Context context) {
        ArrayList<CloudBase> list = getAllServices();
        for (int i = 0; i < list.size(); i++) {
            CloudBase base = list.get(i);
            base.onRefresh(context);
        }
    }

    /**
     * Id 8 and any unknown type use the launcher icon.
     */
    public static int getNotificationIcon(int type) {
        int icon = DrawableRes.ic_launcher;
        switch (type) {
        case 2:
            icon = DrawableRes.asus_notification_ic_drive;
        break;
        case 3:
            icon = DrawableRes.asus_notification_ic_dropbox;
        break;
        case 4:
            icon = DrawableRes.asus_notification_ic_skydrive;
        break;
        case 5:
            icon = DrawableRes.asus_notification_ic_asuswebstorage;
        break;
        case 6:
            icon = DrawableRes.asus_notification_ic_homebox;
        break;
        case 7:
            icon = DrawableRes.asus_notification_ic_baiduyun;
        break;
        case 8:
            icon = DrawableRes.ic_launcher;
        break;
        case 9:
            icon = DrawableRes.asus_notification_ic_yandex;
        break;
        }
        return icon;
    }

    /**
     * Only 0, 1 and 2 have labels; any other type returns null.
     */
    public static String getStorageLabel(Context context, int type) {
        String lable = null;
        switch (type) {
        case 0:
            lable = context.getString(StringRes.Default);
        break;
        case 1:
            lable = context.getString(StringRes.file_manager);
        break;
        case 2:
            lable = context.getString(StringRes.local);
        break;
        }

        return lable;
    }

    /**
     * Builds a new list on each call, holding the shared instances in the order refreshAllServices
     * walks. Changing the list leaves the registry untouched.
     */
    public static ArrayList<CloudBase> getAllServices() {
        ArrayList<CloudBase> list = new ArrayList<CloudBase>();
        list.add(dropBoxService);
        list.add(skyDriveService);
        list.add(googleDriveService);
        list.add(asusWebStorageService);
        list.add(homeCloudService);
        list.add(auCloudService);
        list.add(yandexService);
        return list;
    }

}
