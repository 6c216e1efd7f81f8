package com.teltario.filemanager.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.teltario.filemanager.R;
import com.teltario.filemanager.utility.FileSizeFormatter;

import storage.StorageScanner;

/**
 * The storage analyzer: what the storage's files take, and the cards of the large, recent and
 * duplicate files. A click on the total lists all files by size, a card its own files.
 */
public class StorageAnalyzerActivity extends BaseActivity {
    StorageScanner storageScanner;
    volatile boolean isAnalyzing;
    private TextView usedText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.storage_analyzer_activity);
        setTitle(R.string.tools_storage_analyzer);
        storageScanner = new StorageScanner(this);
        usedText = (TextView) findViewById(R.id.analyzer_storage_used);
        usedText.setOnClickListener(view -> showAllFiles(0));
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.analyzer_large_card, new AnalyzerLargeFilesFragment())
                    .add(R.id.analyzer_recent_card, new AnalyzerRecentFilesFragment())
                    .add(R.id.analyzer_dup_card, new AnalyzerDupFilesCardFragment())
                    .add(R.id.analyzer_recycle_card, new AnalyzerRecycleBinFragment())
                    .commit();
        }
        new AnalyzeStorageTask(this).execute();
    }

    /** Shows what the last scan found; called on the scan's thread. */
    public void refreshStorageInfo() {
        final String text = getString(R.string.analyzer_storage_used,
                FileSizeFormatter.formatSize(this, storageScanner.getTotalSize(), 1), storageScanner.getFileCount());
        runOnUiThread(() -> {
            usedText.setText(text);
            isAnalyzing = false;
            invalidateOptionsMenu();
        });
    }

    /** Lists the files of a category (0: all files) by size, over the cards. */
    void showAllFiles(int category) {
        Bundle args = new Bundle();
        args.putInt(AnalyzerAllFilesFragment.ARG_CATEGORY, category);
        AnalyzerAllFilesFragment fragment = new AnalyzerAllFilesFragment();
        fragment.setArguments(args);
        getFragmentManager().beginTransaction().add(R.id.analyzer_root, fragment, "AnalyzerAllFilesFragment")
                .addToBackStack(null).commit();
    }

    /** After files were deleted elsewhere (the duplicates), the sizes are worked out again. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            new AnalyzeStorageTask(this).execute();
        }
    }
}
