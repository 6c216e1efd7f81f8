package com.teltario.filemanager.activity;

import android.app.DialogFragment;
import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.teltario.filemanager.R;
import com.teltario.filemanager.adapter.DisplayItem;
import com.teltario.filemanager.adapter.DisplayItemAdapter;
import com.teltario.filemanager.functionaldirectory.CapacityCheckTask;
import com.teltario.filemanager.functionaldirectory.ListingCallback;
import com.teltario.filemanager.functionaldirectory.ListingTask;
import com.teltario.filemanager.functionaldirectory.recyclebin.RecycleBinManager;
import com.teltario.filemanager.specialdirectory.recyclebin.RecycleBinVFile;
import com.teltario.filemanager.utility.VFile;

import java.util.List;

/**
 * The recycle bin's page (tag "RecycleBinFragment"): the deleted items of all storages under their
 * former names, newest first. Tapped items are checked; Restore moves them back to their former
 * paths once they fit there, asking on a name clash.
 */
public class FileOperationFragment extends Fragment implements AdapterView.OnItemClickListener,
        ListingCallback<RecycleBinVFile> {
    final DialogMessageHandler restoreHandler = new DialogMessageHandler(this);
    DisplayItemAdapter adapter;
    private TextView emptyView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.functional_directory_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        adapter = new DisplayItemAdapter(getActivity());
        ListView list = (ListView) getView().findViewById(R.id.functional_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        emptyView = (TextView) getView().findViewById(R.id.functional_empty);
        reload();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            reload();
        }
    }

    void reload() {
        VFile[] storages = ((FileManagerApplication) getActivity().getApplication()).getStorageFiles();
        new ListingTask<RecycleBinVFile>(RecycleBinManager.getInstance(), this)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, storages);
    }

    @Override
    public void onLoadStart() {
    }

    @Override
    public void onItemsLoaded(List<RecycleBinVFile> items) {
        adapter.setItems(items);
        emptyView.setText(items.isEmpty() ? getString(R.string.recycle_bin_empty) : null);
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
        DialogFragment dialog = (DialogFragment) getFragmentManager().findFragmentByTag(tag);
        if (dialog != null) {
            dialog.dismissAllowingStateLoss();
        }
        reload();
    }
}
