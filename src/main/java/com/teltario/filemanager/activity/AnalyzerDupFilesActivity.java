/*
 * loadGroups runs DuplicateFileProvider on a new thread. Back on the main thread it fills the
 * adapter, expands every group and rebuilds the menu, with loading true in between. deleteSelected
 * deletes on a thread and then starts DeleteFilesTask on the main thread with this activity as its
 * CompletionCallback. onCompleted reloads the groups when that task finishes. The result -1,
 * RESULT_OK, tells the launching screen that files were removed.
 */
package com.teltario.filemanager.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ExpandableListView;

import com.teltario.filemanager.R;
import com.teltario.filemanager.adapter.CompletionCallback;
import com.teltario.filemanager.adapter.DupFilesAdapter;
import com.teltario.filemanager.paste.EditState;
import com.teltario.filemanager.provider.DuplicateFileProvider;
import com.teltario.filemanager.utility.DeleteFilesTask;
import com.teltario.filemanager.utility.VFile;

import java.util.List;

/**
 * The duplicate files of the storage, group by group. A click checks a file; the menu deletes the
 * checked ones and the groups are found again.
 */
public class AnalyzerDupFilesActivity extends BaseActivity implements CompletionCallback {
    DupFilesAdapter adapter;
    VFile selectedFile;
    private ExpandableListView listView;
    /**
     * Volatile, so a read of isLoading from any thread sees the latest value.
     */
    private volatile boolean loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.analyzer_dupfiles_activity);
        setTitle(R.string.analyzer_dup_files);
        listView = (ExpandableListView) findViewById(R.id.dupfiles_list);
        // Shown instead of the list when there are no groups.
        listView.setEmptyView(findViewById(R.id.dupfiles_empty));
        adapter = new DupFilesAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnChildClickListener(new DupFilesChildClickListener(this));
        loadGroups();
    }

    public boolean isLoading() {
        return loading;
    }

    /** Finds the duplicates off the main thread and shows every group opened. */
    void loadGroups() {
        loading = true;
        new Thread(() -> {
            // Inside the lambda, this is the activity, which the provider receives as its context.
            final List<List<VFile>> groups = new DuplicateFileProvider(this).getDuplicateGroups();
            runOnUiThread(() -> {
                adapter.setGroups(groups);
                // Every group is expanded, so all duplicates show without a tap.
                for (int i = 0; i < groups.size(); i++) {
                    listView.expandGroup(i);
                }
                loading = false;
                // Makes onPrepareOptionsMenu run again so the delete item follows the new groups'
                // selection.
                invalidateOptionsMenu();
            });
        }, "DupFilesLoader").start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.analyzer_selection_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Delete shows only while a file is checked. This screen never shows select-all or
        // deselect-all.
        boolean selected = !adapter.getSelectedFiles().isEmpty();
        menu.findItem(R.id.delete_action).setVisible(selected);
        menu.findItem(R.id.select_all_action).setVisible(false);
        menu.findItem(R.id.deselect_all_action).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.delete_action) {
            deleteSelected();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Deletes the checked files off the main thread; the media index follows, then the groups. */
    void deleteSelected() {
        // The checked files are copied before the thread starts, so later changes to the adapter
        // do not affect this deletion.
        final VFile[] files = adapter.getSelectedFiles().toArray(new VFile[0]);
        EditState.inProgress = true;
        loading = true;
        new Thread(() -> {
            // The result is not used here; the groups are rebuilt from storage afterwards either
            // way.
            EditState.deleteFiles(files, false);
            runOnUiThread(() -> {
                // With this activity as the callback, the task's completion leads to onCompleted
                // and a fresh loadGroups.
                new DeleteFilesTask(this, files, this, 1).execute(new VFile[0]);
                EditState.inProgress = false;
                // -1 is RESULT_OK, which tells the launching screen that the storage changed.
                setResult(-1);
            });
        }, "DupFilesDelete").start();
    }

    @Override
    public void onCompleted() {
        loadGroups();
    }
}
