package com.teltario.filemanager.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.teltario.filemanager.R;
import com.teltario.filemanager.adapter.DisplayItem;
import com.teltario.filemanager.functionaldirectory.CapacityCheckTask;
import com.teltario.filemanager.functionaldirectory.DirectoryProvider;
import com.teltario.filemanager.functionaldirectory.recyclebin.RecycleBinManager;
import com.teltario.filemanager.specialdirectory.recyclebin.RecycleBinVFile;
import com.teltario.filemanager.utility.VFile;

import java.util.List;

/**
 * The recycle bin's page (tag "RecycleBinFragment"): the deleted items of all storages under their
 * former names, newest first. Tapped items are checked; Restore moves them back to their former
 * paths once they fit there, asking on a name clash.
 */
public class FileOperationFragment extends FunctionalDirectoryFragment<RecycleBinVFile> {
    final DialogMessageHandler restoreHandler = new DialogMessageHandler(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    DirectoryProvider<RecycleBinVFile> provider() {
        return RecycleBinManager.getInstance();
    }

    @Override
    public void onItemsLoaded(List<RecycleBinVFile> items) {
        showItems(items, R.string.recycle_bin_empty);
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        adapter.toggle(position);
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.recycle_bin_menu, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.restore_action).setVisible(!isHidden() && !adapter.getSelectedItems().isEmpty());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.restore_action || isHidden()) {
            return false;
        }
        VFile[] files = new VFile[adapter.getSelectedItems().size()];
        int i = 0;
        for (DisplayItem selected : adapter.getSelectedItems().values()) {
            files[i++] = (VFile) selected;
        }
        new CapacityCheckTask(new RestoreSpaceCallback2(this, files)).execute(files);
        return true;
    }

    /** An operation ended: its dialog goes and the bin is listed again. */
    void dismissDialogFragment(String tag) {
        dismissByTag(tag);
        reload();
    }
}
