/*
 * The ARG_CATEGORY argument picks both the title and the FileQueryProvider query. refresh runs
 * that query on a new thread and passes the result through withShares. It then hands the list to
 * the adapter on the main thread and updates the toolbar. Selection state lives in the adapter,
 * and every change to it is followed by refreshTitle and refreshMenu so the toolbar keeps in step.
 * Deletion runs on its own thread and reports the success flag and the files to
 * AllFilesDeleteHandler.
 */
package com.teltario.filemanager.activity;

import android.app.Fragment;
import android.os.Bundle;
import androidx.appcompat.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.TextView;

import com.teltario.filemanager.R;
import com.teltario.filemanager.adapter.AllFilesAdapter;
import com.teltario.filemanager.adapter.OnItemCheckedListener;
import com.teltario.filemanager.paste.EditState;
import com.teltario.filemanager.provider.FileQueryProvider;
import com.teltario.filemanager.utility.DeleteFilesTask;
import com.teltario.filemanager.utility.FileSizeFormatter;
import com.teltario.filemanager.utility.VFile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The files of the storage analyzer, the largest first, each with its share of the listed size: all
 * files, or the large or recent ones. A long press starts the selection, which the toolbar
 * deletes.
 */
public class AnalyzerAllFilesFragment extends Fragment implements OnItemCheckedListener {
    /**
     * The arguments must hold a bundle, since onCreateView and refresh read it without a null
     * check. A missing key reads as 0.
     */
    static final String ARG_CATEGORY = "category";

    /**
     * Package-private so the listener helpers of this package can reach the list state.
     */
    AllFilesAdapter adapter;
    HorizontalScrollView scrollView;
    private Toolbar toolbar;
    private ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.analyzer_allfiles_fragment, container, false);
        toolbar = (Toolbar) view.findViewById(R.id.analyzer_toolbar);
        toolbar.inflateMenu(R.menu.analyzer_selection_menu);
        toolbar.setOnMenuItemClickListener(new AnalyzerMenuItemClickListener(this));
        toolbar.setNavigationIcon(R.drawable.file_list_folder);
        toolbar.setNavigationOnClickListener(new AnalyzerFinishListener(this));
        scrollView = (HorizontalScrollView) view.findViewById(R.id.analyzer_path_scroll);
        scrollView.setOnClickListener(new AllFilesClickListener(this));
        ((TextView) view.findViewById(R.id.analyzer_path_text)).setText(titleOf(getArguments().getInt(ARG_CATEGORY)));
        // Posted so it runs after the path bar has been laid out.
        scrollView.post(new AllFilesScrollRunnable(this));
        listView = (ListView) view.findViewById(R.id.analyzer_allfiles_list);
        // Starts empty; refresh fills it once the query returns.
        adapter = new AllFilesAdapter(getActivity(), new ArrayList<VFile>());
        adapter.setSelectionListener(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this::onItemClick);
        // A long press turns on selection mode and checks the pressed row. Returning true consumes
        // the press, so no click follows.
        listView.setOnItemLongClickListener((parent, row, position, id) -> {
            adapter.setSelectionMode(true);
            adapter.updateCheckState(row, position);
            return true;
        });
        refresh();
        return view;
    }

    /**
     * Any category other than large or recent, including a missing one read as 0, shows the
     * all-files title.
     */
    private int titleOf(int category) {
        switch (category) {
            case FileQueryProvider.CATEGORY_LARGE_FILE:
                return R.string.category_large_file;
            case FileQueryProvider.CATEGORY_RECENT:
                return R.string.category_recent;
            default:
                return R.string.analyzer_all_files;
        }
    }

    private void onItemClick(AdapterView<?> parent, View row, int position, long id) {
        // In selection mode a tap toggles the row's check; otherwise it opens the file.
        if (adapter.isSelectionMode()) {
            adapter.updateCheckState(row, position);
        } else {
            FileSizeFormatter.openFile(getActivity(), adapter.getItemAt(position), false, false);
        }
    }

    /** Lists the files again, off the main thread. */
    public void refresh() {
        final int category = getArguments().getInt(ARG_CATEGORY);
        // Taken on the main thread, because getActivity may return null once the fragment detaches
        // while the thread runs.
        final android.content.Context context = getActivity().getApplicationContext();
        new Thread(() -> {
            List<? extends VFile> files;
            if (category == FileQueryProvider.CATEGORY_LARGE_FILE) {
                // 104857600 bytes is 100 × 1024 × 1024, the 100 MB threshold of the large-file
                // category.
                files = FileQueryProvider.queryLargeFiles(context, 104857600L, false, true);
            } else if (category == FileQueryProvider.CATEGORY_RECENT) {
                files = FileQueryProvider.listRecentFiles(context, false);
            } else {
                files = FileQueryProvider.queryFileList(context, false);
            }
            final List<VFile> sorted = withShares(files);
            // Adapter and toolbar may only be changed on the main thread, so the result is posted
            // there.
            listView.post(() -> {
                adapter.setItems(sorted);
                refreshTitle();
                refreshMenu();
            });
        }, "AnalyzerFilesLoader").start();
    }

    /** The files, the largest first, each with its percentage of their total size. */
    static List<VFile> withShares(Collection<? extends VFile> files) {
        List<VFile> sorted = new ArrayList<VFile>(files);
        // Largest first. Long.compare avoids the overflow that subtracting lengths could cause.
        sorted.sort((a, b) -> Long.compare(b.length(), a.length()));
        long total = 0;
        for (VFile file : sorted) {
            total += file.length();
        }
        for (VFile file : sorted) {
            // Lengths 300 and 100 give a total of 400 and shares of 75.0 and 25.0. An empty list
            // or an all-zero total gives 0 instead of dividing by zero. The shares are written
            // onto the file objects themselves.
            file.setSizePercentage(total == 0 ? 0 : file.length() * 100.0 / total);
        }
        return sorted;
    }

    @Override
    public void onItemChecked(int pos, boolean check) {
        refreshTitle();
        refreshMenu();
    }

    /** The toolbar tells how many files are selected, or what is listed. */
    void refreshTitle() {
        int selected = adapter.getSelectedItems().size();
        // With 3 files checked the title uses analyzer_selected with 3; with none it shows the
        // count of listed files.
        toolbar.setTitle(selected > 0 ? getString(R.string.analyzer_selected, selected)
                : getString(R.string.analyzer_file_count, adapter.getCount()));
    }

    void refreshMenu() {
        Menu menu = toolbar.getMenu();
        boolean selected = !adapter.getSelectedItems().isEmpty();
        // Delete and deselect-all show only while something is checked. Select-all shows whenever
        // the list has files.
        menu.findItem(R.id.delete_action).setVisible(selected);
        menu.findItem(R.id.deselect_all_action).setVisible(selected);
        menu.findItem(R.id.select_all_action).setVisible(adapter.getCount() > 0);
    }

    void deselectAll() {
        adapter.deselectAll();
        refreshTitle();
        refreshMenu();
    }

    /** A click beside the list ends the selection. */
    void onContainerClick() {
        if (adapter.isSelectionMode()) {
            deselectAll();
        }
    }

    /** Deletes the selected files off the main thread; AllFilesDeleteHandler then lists the rest. */
    void deleteSelected() {
        final VFile[] files = adapter.getSelectedItems().values().toArray(new VFile[0]);
        // With nothing checked, this returns without setting EditState.
        if (files.length == 0) {
            return;
        }
        // Marks an edit as running before the worker thread starts.
        EditState.inProgress = true;
        final AllFilesDeleteHandler handler = new AllFilesDeleteHandler(this);
        // The message carries what 0, arg1 1 when deleteFiles reported success and 0 otherwise,
        // and the files as obj.
        new Thread(() -> handler.obtainMessage(0, EditState.deleteFiles(files, false) ? 1 : 0, 0, files).sendToTarget(),
                "AnalyzerDelete").start();
    }

    /** The deleted files leave the media index. */
    void onFilesDeleted(VFile[] files) {
        // Passes no completion callback; the handler lists the remaining files on its own.
        new DeleteFilesTask(getActivity(), files, null, 1).execute();
    }
}
