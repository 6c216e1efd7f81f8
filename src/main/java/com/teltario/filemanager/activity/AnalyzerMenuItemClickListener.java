/*
 * Routes toolbar menu clicks in the analyzer file list to the owning fragment: delete the
 * selection, select everything, or deselect everything.
 */
package com.teltario.filemanager.activity;

import androidx.appcompat.widget.Toolbar;
import android.view.MenuItem;

import com.teltario.filemanager.R;

class AnalyzerMenuItemClickListener implements Toolbar.OnMenuItemClickListener {
    final AnalyzerAllFilesFragment fragment;

    AnalyzerMenuItemClickListener(AnalyzerAllFilesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.delete_action:
                fragment.deleteSelected();
                break;
            case R.id.select_all_action:
                // Select-all goes straight to the adapter, so the fragment's title and menu are
                // refreshed afterwards by hand.
                fragment.adapter.selectAll();
                fragment.refreshTitle();
                fragment.refreshMenu();
                break;
            case R.id.deselect_all_action:
                fragment.deselectAll();
                break;
            default:
        }
        // Returns true even for unknown item ids, so every click counts as handled.
        return true;
    }
}
