/*
 * Handles taps in the storage drawer's navigation menu by treating the tapped item's id as an
 * index into the adapter's item list and acting on that StorageDrawerItem's type code. It writes
 * shared state back into StorageDrawerAdapter (current path, selected index, current file, clicked
 * flag) and resets the file list fragment before branching. The branches cover the home page,
 * local storage, network places, cloud accounts, adding an account and launching an external
 * activity. Several failed checks return false before the drawer is closed, while the other paths
 * close the drawer and return true.
 */
package com.teltario.filemanager.adapter;

import android.content.Intent;
import com.google.android.material.navigation.NavigationView;
import android.util.Log;
import android.view.MenuItem;

import com.teltario.filemanager.R;
import com.teltario.filemanager.activity.AddCloudAccountActivity;
import com.teltario.filemanager.activity.FileListFragment;
import com.teltario.filemanager.activity.FileManagerActivity;
import com.teltario.filemanager.activity.FileManagerApplication;
import com.teltario.filemanager.activity.PageType;
import com.teltario.filemanager.utility.GATracker;
import com.teltario.filemanager.config.DeviceFeatures;
import com.teltario.filemanager.samba.SambaClient;
import com.teltario.filemanager.utility.AppSettings;
import com.teltario.filemanager.utility.ToastUtils;
import com.teltario.remote.utility.ConnectionHelper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

class StorageDrawerItemListener implements NavigationView.OnNavigationItemSelectedListener{
	
	final StorageDrawerAdapter adapter;
	
	StorageDrawerItemListener(StorageDrawerAdapter adapter){
		this.adapter = adapter;
	}
	
	@Override
	public boolean onNavigationItemSelected(MenuItem item) {
		final int id = item.getItemId();
		Log.d("StorageListAdapger", "onNavigationItemSelected id=" + id);
		// The id is used directly as a list index, so each menu item's id must equal its item's
		// position: id 3 selects items.get(3), and a negative id would fail the lookup.
		if(id < 0){
			Log.e("StorageListAdapger","invalid menu item id");
			return false;
		}
		
		FileManagerActivity.sRestoreState = false;
		
		final StorageDrawerItem d = adapter.items.get(id);
		
		adapter.currentPath = d.path;
        // Only selectable paths move the highlight; otherwise selectedIndex keeps its old value,
        // though updateSelection still runs.
        if (StorageDrawerAdapter.isSelectable(adapter.activity, adapter.currentPath)) {
        	adapter.selectedIndex=id;
        }
        adapter.updateSelection();

        // Settings and the list's selection and contents are cleared before any branch runs, so a
        // branch that later returns false, such as one with no Wi-Fi, still leaves an empty list.
        AppSettings.getInstance().reset();
        FileListFragment fragmentFileList = (FileListFragment) adapter.activity.getFragmentManager().findFragmentById(R.id.filelist);
        fragmentFileList.setSelectionState(false,0L,0L);
        fragmentFileList.clearFileList();
		SambaClient sambaClient = SambaClient.getInstance(adapter.activity);
		if (d.type == 4) {
			// Home page
			adapter.currentFile = null;
			sambaClient.stopScan();
			sambaClient.clearState();
			adapter.activity.setPageType(PageType.HOME_PAGE, true);
			GATracker.sendEvents(adapter.activity, "browse_file",
					"browse_from_drawer", "HOME", null);

		} else if (d.type == 1) {
			// Local storage
			adapter.currentFile = d.file;
			sambaClient.stopScan();
			adapter.browseLocal(d.file);
			adapter.activity.updateStoragePath(d.path);
			sambaClient.clearState();
			GATracker.sendEvents(adapter.activity, "browse_file",
					"browse_from_drawer", d.file.getName(), null);
		} else if (d.type == 5) {
			// Network place
			adapter.currentFile = null;
			// Network places need Wi-Fi specifically, while cloud entries accept any network
			// connection.
			if (!((FileManagerApplication)adapter.activity.getApplication()).isWifiConnected()) {
				adapter.activity.displayDialog(19, 3);
				return false;
			}
			boolean bLogin = AppSettings.getInstance().isNetworkAllowed(adapter.activity);
			if (!bLogin) {
				return false;
			}
			sambaClient.prepareBrowse();
			// The loading indicator is switched on before the browse starts.
			fragmentFileList.setNetworkLoading(true);
			sambaClient.browseNetworkPlace(false);
			GATracker.sendEvents(adapter.activity, "browse_file",
					"browse_from_drawer", "Network place", null);
			GATracker.sendEvents(adapter.activity, "cloud_storage",
					"Network place", null, null);
		} else if (d.type == 2) {
			// Cloud storage
			adapter.currentFile = null;
			if (!((FileManagerApplication)adapter.activity.getApplication()).isNetworkConnected()) {
				adapter.activity.displayDialog(19, 3);
				return false;
			}
			boolean bLogin = AppSettings.getInstance().isNetworkAllowed(adapter.activity);
			if (!bLogin) {
				return false;
			}
			// With no stored account, the branch asks for a login for that cloud type instead of
			// opening storage, and the analytics event is sent either way.
			boolean hasAccount = d.remoteAccount != null;
			int cloudType = ConnectionHelper.getInstance(adapter.activity).getCloudType(adapter.activity, d.path);
			int storageType = ConnectionHelper.getInstance(adapter.activity).getStorageType(adapter.activity, d.path);

			String cloudLable = StorageDrawerAdapter.getCloudLabel(cloudType);

			// This cloud type depends on Google Play services
			if (2 == cloudType) {
				// Only SERVICE_INVALID stops here; any other result from the Play services check
				// falls through and continues.
				int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(adapter.activity);
				if (result == ConnectionResult.SERVICE_INVALID) {
					adapter.activity.displayDialog(37, result);
					return false;
				}
			}

			// A null label ends the tap before either opening storage or requesting a login.
			if (cloudLable == null) {
				Log.e("StorageListAdapger", "invalid GaBrowseFile cloud lable");
				return false;
			}

			if (hasAccount) {
				sambaClient.stopScan();
				adapter.openRemoteStorage(d, storageType);
			} else {
				ConnectionHelper conHelper = ConnectionHelper.getInstance(adapter.activity);
				conHelper.requestLogin(cloudType);
			}
			GATracker.sendEvents(adapter.activity, "browse_file", "browse_from_drawer", cloudLable, null);
		} else if (d.type == 6) {
			// Add cloud account
			if (!AppSettings.getInstance().isNetworkAllowed(adapter.activity)) {
				ToastUtils.show(adapter.activity, adapter.activity.getResources().getString(R.string.network_cta_hint));
				return false;
			}
			// Unlike the earlier checks, being offline here shows the dialog but does not return,
			// so the drawer still closes and true is returned.
			if (!((FileManagerApplication)adapter.activity.getApplication()).isNetworkConnected()) {
				adapter.activity.displayDialog(19, 3);
			} else {
				adapter.activity.startActivity(new Intent(adapter.activity, AddCloudAccountActivity.class));
			}
		} else if (d.type == 7) {
			// Entry that launches another activity
			Intent intent = DeviceFeatures.getLaunchIntent(adapter.activity);
			// If no launch intent is available, nothing starts, but the drawer is still closed.
			if (intent != null) {
				adapter.activity.startActivity(intent);
			}
		}

		// The flag is set before the drawer closes.
		adapter.drawerItemClicked = true;
		adapter.activity.closeStorageDrawer();
		
		return true;
	}

}
