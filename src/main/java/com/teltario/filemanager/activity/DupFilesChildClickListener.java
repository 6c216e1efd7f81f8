/*
 * Toggles the selection of a clicked duplicate-file child row in the activity's adapter and
 * invalidates the options menu so it is rebuilt for the new selection.
 */
package com.teltario.filemanager.activity;

import android.view.View;
import android.widget.ExpandableListView;

class DupFilesChildClickListener implements ExpandableListView.OnChildClickListener {
    final AnalyzerDupFilesActivity owner;

    DupFilesChildClickListener(AnalyzerDupFilesActivity dupFilesactivity) {
        owner = dupFilesactivity;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
    owner.adapter.toggleSelection(groupPosition, childPosition);
    owner.invalidateOptionsMenu();
    // Consumes the click.
    return true;
    }
}
