package com.teltario.filemanager.adapter;

import com.google.android.material.navigation.NavigationView;
import android.view.Menu;
import android.view.MenuItem;

import com.teltario.filemanager.R;
import com.teltario.filemanager.activity.FileListFragment;
import com.teltario.filemanager.activity.FileManagerActivity;
import com.teltario.filemanager.activity.FileManagerApplication;
import com.teltario.filemanager.activity.PageType;
import com.teltario.filemanager.utility.GATracker;
import com.teltario.filemanager.utility.StorageResources;
import com.teltario.filemanager.utility.VFile;
import com.teltario.remote.utility.AccountInfo;
import com.teltario.remote.utility.ConnectionHelper;
import com.teltario.remote.utility.FileManagerProvider;
import com.teltario.remote.utility.RemoteVFile;
import com.teltario.service.cloudstorage.common.HandlerCommand.CloudStorageServiceHandlerMsg;

import java.io.File;

import java.util.ArrayList;
import java.util.List;

/**
 * Fills the storage drawer: the home page, each local storage and the network place, one menu
 * item each whose id is the item's index in items. StorageDrawerItemListener acts on a click.
 */
public class StorageDrawerAdapter {

    final FileManagerActivity activity;
    final NavigationView navigationView;
    List<StorageDrawerItem> items = new ArrayList<StorageDrawerItem>();
    String currentPath;
    VFile currentFile;
    int selectedIndex = 0;
    boolean drawerItemClicked = false;

    public StorageDrawerAdapter(FileManagerActivity activity, NavigationView navigationView) {
        this.activity = activity;
        this.navigationView = navigationView;
        navigationView.setNavigationItemSelectedListener(new StorageDrawerItemListener(this));
        refresh();
    }

    /** Builds the items and the menu again from the application's storage volumes. */
    public void refresh() {
        items = new ArrayList<StorageDrawerItem>();
        items.add(createItem(4, null));
        for (VFile file : ((FileManagerApplication) activity.getApplication()).getStorageFiles()) {
            items.add(createItem(1, file));
        }
        items.add(createItem(5, null));
        // Each cloud that has an account on the device (type 2), under the account's name.
        ConnectionHelper connection = ConnectionHelper.getInstance(activity);
        for (int cloudType = 0; cloudType < 10; cloudType++) {
            String cloud = ConnectionHelper.getCloudName(cloudType);
            AccountInfo account = cloud == null ? null : connection.getAccountInfo(cloud);
            if (account != null) {
                StorageDrawerItem item = createItem(2, null);
                item.path = File.separator + cloud;
                item.remoteAccount = account;
                items.add(item);
            }
        }
        Menu menu = navigationView.getMenu();
        menu.clear();
        for (int i = 0; i < items.size(); i++) {
            StorageDrawerItem item = items.get(i);
            MenuItem menuItem = menu.add(Menu.NONE, i, i, getLabel(item));
            menuItem.setCheckable(isSelectable(activity, item.path));
        }
        updateSelection();
    }

    private static StorageDrawerItem createItem(int type, VFile file) {
        StorageDrawerItem item = new StorageDrawerItem();
        item.type = type;
        item.file = file;
        item.path = file == null ? null : file.getAbsolutePath();
        return item;
    }

    private String getLabel(StorageDrawerItem item) {
        switch (item.type) {
            case 4:
                return activity.getString(R.string.drawer_home);
            case 5:
                return activity.getString(R.string.drawer_network_place);
            case 2:
                return item.remoteAccount.getAccountName();
            default:
                return StorageResources.getInstance(activity).getStorageName(item.path, null);
        }
    }

    /** Only local storages stay highlighted after a click. */
    static boolean isSelectable(FileManagerActivity activity, String path) {
        if (path == null) {
            return false;
        }
        for (VFile file : ((FileManagerApplication) activity.getApplication()).getStorageFiles()) {
            if (path.equals(file.getAbsolutePath())) {
                return true;
            }
        }
        return false;
    }

    void updateSelection() {
        if (selectedIndex >= 0 && selectedIndex < items.size()) {
            navigationView.setCheckedItem(selectedIndex);
        }
    }

    /** The analytics label of a cloud type of ConnectionHelper; null for an unknown type. */
    static String getCloudLabel(int cloudType) {
        switch (cloudType) {
            case 2:
                return GATracker.TrackerEvents.Action_Drive;
            case 3:
                return GATracker.TrackerEvents.Action_Dropbox;
            case 4:
                return GATracker.TrackerEvents.Action_OneDrive;
            case 5:
                return GATracker.TrackerEvents.Action_ASUS_Webstorage;
            case 6:
                return GATracker.TrackerEvents.Action_ASUS_HomeCloud;
            case 8:
                // GATracker has no action for the photo cloud: its cloud name stands for it.
                return ConnectionHelper.getCloudName(cloudType);
            case 9:
                return GATracker.TrackerEvents.Action_Yandex;
            default:
                return null;
        }
    }

    /** Shows the file list and asks the cloud service for the top folder of the account's storage. */
    void openRemoteStorage(StorageDrawerItem item, int storageType) {
        // The storage's name is its cloud's (ConnectionHelper finds the account by it).
        String storageName = ConnectionHelper.getCloudName(storageType - 100);
        RemoteVFile root = new RemoteVFile(File.separator + storageName, storageName, storageType);
        // The handlers of the clouds that know files by id take "root" for the top folder.
        root.setFileID("root");
        activity.setPageType(PageType.NORMAL_SEARCH, false);
        FileListFragment fileList = (FileListFragment) activity.getFragmentManager().findFragmentById(R.id.filelist);
        if (storageType == 106) {
            // A home cloud first lists its devices.
            fileList.onDeviceSelected(storageName);
            FileManagerProvider.getInstance(activity).sendRemoteRequest(storageName, null, root, root.getStorageAddress(), CloudStorageServiceHandlerMsg.MSG_APP_REQUEST_GET_DEVICE_LIST);
        } else {
            fileList.startScanFile(root, 1);
        }
    }

    /** Opens the top folder of a local storage in the file list. */
    void browseLocal(VFile file) {
        FileListFragment fileList = (FileListFragment) activity.getFragmentManager().findFragmentById(R.id.filelist);
        fileList.startScanFile(file, 1);
    }
}
