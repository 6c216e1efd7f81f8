package com.teltario.filemanager.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListPopupWindow;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.teltario.filemanager.R;
import com.teltario.filemanager.adapter.FileListAdapter;
import com.teltario.filemanager.utility.FileSizeFormatter;
import com.teltario.filemanager.utility.ListGridFragment;
import com.teltario.filemanager.utility.VFile;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The files a search found, one row each, on the page that search mode shows in place of the file
 * list. The search adds them all at once, or one by one; after a delete or a hide the rows of files
 * that are gone are dropped. A click opens the file (a folder opens in the file list), a long click
 * checks the row, and the More button offers actions on the checked files.
 */
public class SearchResultFragment extends ListGridFragment {

    FileManagerActivity activity;
    ResultAdapter adapter;
    boolean isScrolling;
    ActionMode actionMode;
    ListPopupWindow listPopupWindow;
    /** The menu ids of the rows of listPopupWindow, in order. */
    final ArrayList<Integer> popupItemIds = new ArrayList<Integer>();
    SearchView searchView;
    private MenuItem searchMenuItem;
    private TextView queryText;

    /** The rows of the results, as the file list shows them. */
    class ResultAdapter extends FileListAdapter {

        ResultAdapter(FileListFragment fileList) {
            super(fileList);
        }

        /** Shows files; toTop scrolls the list back to its first row. */
        void updateAdapter(VFile[] files, boolean toTop) {
            setFiles(files);
            if (toTop && SearchResultFragment.this.getView() != null) {
                getVisibleAbsListView().setSelection(0);
            }
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            VFile file = getFiles()[position];
            if (file.isDirectory()) {
                activity.getFileListFragment().startScanFile(file, 1);
                activity.closeSearch(false);
            } else {
                FileSizeFormatter.openFile(activity, file, false, false);
            }
        }

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            getFiles()[position].setChecked(!getFiles()[position].isChecked());
            notifyDataSetChanged();
            return true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (FileManagerActivity) getActivity();
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.search_result_fragment, container, false);
        queryText = (TextView) view.findViewById(R.id.search_query_text);
        View moreButton = view.findViewById(R.id.search_more_button);
        moreButton.setOnClickListener(new SearchButtonClickListener(this));
        // The popup lists the items of its menu resource, and keeps their ids for the clicks.
        Menu menu = new PopupMenu(getActivity(), moreButton).getMenu();
        getActivity().getMenuInflater().inflate(R.menu.search_result_popup, menu);
        ArrayList<CharSequence> titles = new ArrayList<CharSequence>();
        for (int i = 0; i < menu.size(); i++) {
            popupItemIds.add(menu.getItem(i).getItemId());
            titles.add(menu.getItem(i).getTitle());
        }
        listPopupWindow = new ListPopupWindow(getActivity());
        listPopupWindow.setAnchorView(moreButton);
        listPopupWindow.setAdapter(new ArrayAdapter<CharSequence>(getActivity(), android.R.layout.simple_list_item_1, titles));
        listPopupWindow.setOnItemClickListener(new SearchItemClickListener(this));
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        adapter = new ResultAdapter(activity.getFileListFragment());
        setListAdapter(adapter);
        getListView().setOnScrollListener(new SearchScrollListener(this));
        getGridView().setOnScrollListener(new SearchScrollListener(this));
    }

    /** The search item of the page, expanded with the query that was searched for. */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        searchMenuItem = activity.addSearchItem(menu, inflater, new SearchCollapseListener(this));
        searchView = (SearchView) searchMenuItem.getActionView();
        if (activity.getSearchQuery() != null) {
            new Handler().post(new SearchQueryRunnable(this, activity.getSearchQuery()));
        }
    }

    MenuItem getSearchMenuItem() {
        return searchMenuItem;
    }

    /** A new search: the query is shown and the old results go. */
    void showQuery(String query) {
        queryText.setText(query);
        updateResults(true);
    }

    public void addResultFile(VFile file) {
        VFile[] files = Arrays.copyOf(adapter.getFiles(), adapter.getFiles().length + 1);
        files[files.length - 1] = file;
        adapter.updateAdapter(files, false);
    }

    /** Drops the results whose files no longer exist; clear drops them all. */
    public void updateResults(boolean clear) {
        ArrayList<VFile> results = new ArrayList<VFile>();
        for (VFile file : clear ? new VFile[0] : adapter.getFiles()) {
            if (file.exists()) {
                results.add(file);
            }
        }
        adapter.updateAdapter(results.toArray(new VFile[results.size()]), clear);
    }

    public void reloadResults() {
        updateResults(false);
    }

    /** A delete from the results ended, failed or not: the rows of deleted files go. */
    public void finishDelete(boolean failed) {
        adapter.clearSelection();
        updateResults(false);
    }

    public void displayDialog(int id, Object arg) {
        activity.displayDialog(id, arg);
    }

    void onEditModeStarted() {
        activity.invalidateOptionsMenu();
    }

    void onEditModeFinished() {
        adapter.clearSelection();
        activity.invalidateOptionsMenu();
    }

    VFile[] getCheckedFiles() {
        ArrayList<VFile> checked = new ArrayList<VFile>();
        for (VFile file : adapter.getFiles()) {
            if (file.isChecked()) {
                checked.add(file);
            }
        }
        return checked.toArray(new VFile[checked.size()]);
    }

    /** Runs a popup or action-mode item on the checked results; false for an item it doesn't know. */
    static boolean handleMenuItem(SearchResultFragment fragment, int itemId) {
        if (itemId == R.id.share_action) {
            FileSizeFormatter.shareFiles(fragment.activity, fragment.getCheckedFiles());
            return true;
        }
        return false;
    }
}
