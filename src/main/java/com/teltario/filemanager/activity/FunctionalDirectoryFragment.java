package com.teltario.filemanager.activity;

import android.app.DialogFragment;
import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.teltario.filemanager.R;
import com.teltario.filemanager.adapter.DisplayItem;
import com.teltario.filemanager.adapter.DisplayItemAdapter;
import com.teltario.filemanager.functionaldirectory.DirectoryProvider;
import com.teltario.filemanager.functionaldirectory.ListingCallback;
import com.teltario.filemanager.functionaldirectory.ListingTask;
import com.teltario.filemanager.utility.VFile;

import java.util.List;

/**
 * What the recycle bin's page (FileOperationFragment) and the hidden zone's page share: the items
 * that provider() lists on all storages, in a list whose rows a tap checks, with a text when there
 * are none, listed again whenever the page shows.
 */
abstract class FunctionalDirectoryFragment<T extends DisplayItem> extends Fragment
        implements AdapterView.OnItemClickListener, ListingCallback<T> {
    DisplayItemAdapter adapter;
    private TextView emptyView;

    /** Where this page's items come from. */
    abstract DirectoryProvider<T> provider();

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
        new ListingTask<T>(provider(), this)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, storages);
    }

    @Override
    public void onLoadStart() {
    }

    /** Shows the items, or the text emptyText when there are none. */
    void showItems(List<T> items, int emptyText) {
        adapter.setItems(items);
        emptyView.setText(items.isEmpty() ? getString(emptyText) : null);
    }

    /** The dialog of an operation that ended goes. */
    void dismissByTag(String tag) {
        DialogFragment dialog = (DialogFragment) getFragmentManager().findFragmentByTag(tag);
        if (dialog != null) {
            dialog.dismissAllowingStateLoss();
        }
    }
}
