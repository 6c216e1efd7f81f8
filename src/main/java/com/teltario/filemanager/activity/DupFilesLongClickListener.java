/*
 * Opens a deletable info dialog for a long-pressed duplicate-file child row, first storing that
 * file in the activity's selectedFile field.
 */
package com.teltario.filemanager.activity;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;

import com.teltario.filemanager.dialog.InfoDialogFragment;

class DupFilesLongClickListener implements android.widget.AdapterView.OnItemLongClickListener {
    final AnalyzerDupFilesActivity owner;

    DupFilesLongClickListener(AnalyzerDupFilesActivity dupFilesactivity) {
        owner = dupFilesactivity;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
    // The id is a packed expandable-list position; type 1 is a child row, and every other type
    // returns false, so the long press is not consumed.
    int packedPosType = ExpandableListView.getPackedPositionType(id);
    switch(packedPosType) {
    default:
        return false;
    case 1: // child item
        int childPosition = ExpandableListView.getPackedPositionChild(id);
        int groupPosition = ExpandableListView.getPackedPositionGroup(id);
        owner.selectedFile = owner.adapter.getChildFile(groupPosition, childPosition);
        InfoDialogFragment infoDialog = InfoDialogFragment.newInstance(owner.selectedFile);
        infoDialog.setDeletable(true);
        infoDialog.show(owner.getFragmentManager(), "InfoDialogFragment");
        break;
    }
    return true;
    }
}
