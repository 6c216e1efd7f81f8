/*
 * Builds the home page from three parts: a table of eight category buttons, each with a count
 * text, a grid of the storages that the application reports, and a table of tool buttons.
 * onActivityCreated builds these once and then calls refresh, which lists the storages again and
 * starts one CategoryCountTask per category. Category buttons open their category through
 * FileManagerActivity.showCategory. Tool buttons start the Wi-Fi transfer screen or the storage
 * analyzer, switch to the recycle bin page, or open the lock screen, whose OK result switches to
 * the hidden zone page.
 */
package com.teltario.filemanager.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.teltario.filemanager.R;
import com.teltario.filemanager.adapter.StorageDrawerItem;
import com.teltario.filemanager.adapter.StorageGridAdapter;
import com.teltario.filemanager.hiddenzone.activity.UnlockActivity;
import com.teltario.filemanager.provider.FileQueryProvider;
import com.teltario.filemanager.provider.GameAppDao;
import com.teltario.filemanager.ui.AutoResizeTextView;
import com.teltario.filemanager.utility.VFile;

import java.util.LinkedList;

/**
 * The home page: the category table with a count per category, the grid of local storages and
 * the tool table.
 */
public class HomePageFragment extends Fragment implements View.OnClickListener {

    /** Category ids of the table, in order, with their labels. */
    static final int[] CATEGORY_IDS = {FileQueryProvider.CATEGORY_IMAGE, FileQueryProvider.CATEGORY_MUSIC,
            FileQueryProvider.CATEGORY_VIDEO, FileQueryProvider.CATEGORY_DOCUMENT, FileQueryProvider.CATEGORY_APK, FileQueryProvider.CATEGORY_GAME,
            FileQueryProvider.CATEGORY_LARGE_FILE, FileQueryProvider.CATEGORY_RECENT};
    /**
     * This array is read at the same index as CATEGORY_IDS in buildCategoryTable, so both arrays
     * must keep the same length and order.
     */
    private static final int[] CATEGORY_LABELS = {R.string.category_image, R.string.category_music,
            R.string.category_video, R.string.category_document, R.string.category_apk, R.string.category_game,
            R.string.category_large_file, R.string.category_recent};

    /** The local storages shown in the grid, the first one being the device's own storage. */
    LinkedList<StorageDrawerItem> categories = new LinkedList<StorageDrawerItem>();
    Context context;
    /** The tooltip of a hovered icon (SearchIconHoverListener2). */
    PopupWindow tooltip;
    /**
     * The adapter is created in onActivityCreated, so refresh may only run after that.
     */
    private StorageGridAdapter storageGridAdapter;

    /** The number of files of one category, as text. */
    static String getCategoryCount(int categoryId, Activity activity) {
        // Only games, large files and recent files have their own queries; every other id, such as
        // CATEGORY_IMAGE, falls through to the general category query at the end.
        switch (categoryId) {
            case FileQueryProvider.CATEGORY_GAME:
                return String.valueOf(GameAppDao.loadGameApps(activity).size());
            case FileQueryProvider.CATEGORY_LARGE_FILE:
                // The large-file query gets the threshold 104857600L and, like the other queries,
                // the file list's current show-hidden-files flag.
                return String.valueOf(FileQueryProvider.queryLargeFiles(activity, 104857600L,
                        FileListFragment.sShowHiddenFiles, false).size());
            case FileQueryProvider.CATEGORY_RECENT:
                return String.valueOf(FileQueryProvider.listRecentFiles(activity, FileListFragment.sShowHiddenFiles).size());
        }
        return String.valueOf(FileQueryProvider.queryCategoryFiles(activity, categoryId,
                FileListFragment.sShowHiddenFiles).size());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This makes the framework call onCreateOptionsMenu, which adds the search item.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        ((FileManagerActivity) getActivity()).addSearchItem(menu, inflater, new SearchActionExpandListener(this));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.homepage_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        context = getActivity();
        FileManagerActivity activity = (FileManagerActivity) getActivity();
        buildCategoryTable(activity);
        // The installed apps are sorted into games before the games are counted.
        AsyncTask.SERIAL_EXECUTOR.execute(new CategoryRefreshRunnable(this, savedInstanceState == null));
        storageGridAdapter = new StorageGridAdapter(activity);
        ((GridView) getView().findViewById(R.id.storage_grid)).setAdapter(storageGridAdapter);
        ToolButtonViews.populateToolTable(activity, R.id.tool_table, ToolItemFactory.createToolList(activity), 2, this);
        refresh();
    }

    /** Reloads the storages and the category counts. */
    public void refresh() {
        FileManagerActivity activity = (FileManagerActivity) getActivity();
        categories = new LinkedList<StorageDrawerItem>();
        for (VFile file : ((FileManagerApplication) activity.getApplication()).getStorageFiles()) {
            StorageDrawerItem item = new StorageDrawerItem();
            item.type = 1;
            item.file = file;
            item.path = file.getAbsolutePath();
            categories.add(item);
        }
        storageGridAdapter.setItems(categories, true);
        for (int id : CATEGORY_IDS) {
            // The game count goes to the serial executor, which runs tasks one at a time in the
            // order given. It therefore runs after the CategoryRefreshRunnable queued in
            // onActivityCreated, which sorts the apps into games. The other categories are counted
            // in parallel on the thread pool.
            new CategoryCountTask().executeOnExecutor(id == FileQueryProvider.CATEGORY_GAME
                    ? AsyncTask.SERIAL_EXECUTOR : AsyncTask.THREAD_POOL_EXECUTOR, Integer.valueOf(id), activity);
        }
    }

    /** Two categories a row; each cell is a button with its count below, found by its tag. */
    private void buildCategoryTable(Activity activity) {
        TableLayout table = (TableLayout) getView().findViewById(R.id.tablelayout);
        table.removeAllViews();
        TableRow row = null;
        for (int i = 0; i < CATEGORY_IDS.length; i++) {
            // Every even index starts a new row, so index 0 always creates a row before any cell
            // is added to it. The eight categories fill four rows.
            if (i % 2 == 0) {
                row = new TableRow(activity);
                table.addView(row);
            }
            View cell = activity.getLayoutInflater().inflate(R.layout.category_item, row, false);
            Button button = (Button) cell.findViewById(R.id.category_item_button);
            button.setText(CATEGORY_LABELS[i]);
            button.setTag(Integer.valueOf(CATEGORY_IDS[i]));
            button.setOnClickListener(this);
            AutoResizeTextView count = (AutoResizeTextView) cell.findViewById(R.id.category_item_count);
            count.setTag(CategoryTableHelper.COUNT_TAG_PREFIX + CATEGORY_IDS[i]);
            // A width of 0 with weight 1 splits each row evenly between its two cells.
            row.addView(cell, new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1.0F));
        }
    }

    @Override
    public void onClick(View view) {
        // Every view that clicks through here must carry an Integer tag. The cast fails for a view
        // without a tag.
        int id = (Integer) view.getTag();
        // Tool buttons carry their tool id (1000 and up), category buttons their category id.
        if (id >= 1000) {
            onToolClick(id);
            return;
        }
        ((FileManagerActivity) getActivity()).showCategory(id);
    }

    void onToolClick(int toolId) {
        // Tool 1000 is not chained to the else-ifs below, but it matches none of them, so each id
        // still starts one action. An id that none of these checks match does nothing.
        if (toolId == 1000) {
            startActivity(new Intent(getActivity(), HttpServerActivity.class));
        }
        if (toolId == 1003) {
            startActivity(new Intent(getActivity(), StorageAnalyzerActivity.class));
        } else if (toolId == 1004) {
            ((FileManagerActivity) getActivity()).setPageType(PageType.RECYCLE_BIN, false);
        } else if (toolId == 1005) {
            // The request code 1005 is the one that onActivityResult checks for.
            startActivityForResult(new Intent(getActivity(), UnlockActivity.class), 1005);
        }
    }

    /** The hidden zone opens once its lock screen took the PIN. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with another request code, and a cancelled unlock, are ignored, so the page
        // stays as it is.
        if (requestCode == 1005 && resultCode == Activity.RESULT_OK) {
            ((FileManagerActivity) getActivity()).setPageType(PageType.HIDDEN_ZONE, false);
        }
    }
}
