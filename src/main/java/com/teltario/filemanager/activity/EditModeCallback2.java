/*
 * Drives the contextual action mode used to select entries in the hidden-zone list. On creation it
 * tints the status bar, installs a custom title view and the hidden-zone edit menu, and stores the
 * mode on the fragment. The title and menu visibility are recomputed from the adapter's
 * selected-item count each time the mode is created or prepared. Menu clicks act on the adapter's
 * current selection, and closing the mode clears the fragment's selection only if something is
 * still selected.
 */
package com.teltario.filemanager.activity;

import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.teltario.filemanager.R;
import com.teltario.filemanager.adapter.DisplayItem;
import com.teltario.filemanager.functionaldirectory.hiddenzone.HiddenZoneEntry;
import com.teltario.filemanager.utility.ThemeHelper;
import com.teltario.filemanager.utility.TooltipHelper;

class EditModeCallback2 implements ActionMode.Callback {
    /**
     * Set in onCreateActionMode, so updateTitle must not run before the mode is created.
     */
    private TextView actionBarText;
    final HiddenZoneFragment fragment;

    EditModeCallback2(HiddenZoneFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Formats the count into the plural resource chosen for that count, e.g. 3 selected items
     * gives the form for 3 with the number 3 filled in.
     */
    private void updateTitle() {
        int selectedCount = fragment.adapter.getSelectedItems()
                .size();
        String actionBarTitle = fragment.getResources()
                .getQuantityString(R.plurals.number_selected_items,
                        selectedCount, new Object[]{Integer.valueOf(selectedCount)});
        actionBarText.setText(actionBarTitle);
    }

    /**
     * Select-all shows only while not everything is selected, and deselect-all only when
     * everything is. For example, 2 of 5 shows select-all and 5 of 5 shows deselect-all. An empty
     * list (0 of 0) shows deselect-all. Rename and info need exactly one selected entry.
     */
    private void updateMenuItems(Menu menu) {
        Log.i("HiddenZoneFragment",
                "HiddenZoneFragment EditModeCallback updateMenuItemBySelectedCount");
        int selectedCount = fragment.adapter.getSelectedItems()
                .size();

        MenuItem selectAllItem = menu.findItem(R.id.select_all_action);
        MenuItem unSelectAllItem = menu.findItem(R.id.deselect_all_action);
        MenuItem move = menu.findItem(R.id.rename_action);
        MenuItem info = menu.findItem(R.id.info_action);

        selectAllItem.setVisible(selectedCount != fragment.adapter
                .getCount());
        unSelectAllItem.setVisible(selectedCount == fragment.adapter
                .getCount());
        move.setVisible(selectedCount == 1);
        info.setVisible(selectedCount == 1);
    }

    /**
     * Both select-all and deselect-all come here, and the current state decides the action, not
     * the item clicked: a full selection is cleared, anything less becomes full.
     */
    private void toggleSelectAll() {
        Log.i("HiddenZoneFragment",
                "HiddenZoneFragment EditModeCallback updateSelectAction");
        if (fragment.adapter.getSelectedItems().size() == fragment.adapter
                .getCount())
            fragment.adapter.deselectAll();
        else
            fragment.adapter.selectAll();
    }

    private boolean hasSelection() {
        return fragment.adapter.getSelectedItems().size() != 0;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        Log.i("HiddenZoneFragment", "HiddenZoneFragment onActionItemClicked");
        switch (item.getItemId()) {
            case R.id.delete_action:
                // Delete receives an iterator over the selected values together with their count.
                fragment.deleteFiles(fragment.getSelectedFiles(
                        fragment.adapter.getSelectedItems().values().iterator(),
                        fragment.adapter.getSelectedItems().size()));
                break;
            case R.id.select_all_action:
            case R.id.deselect_all_action:
                toggleSelectAll();
                break;
            case R.id.move_to_action:
                HiddenZoneFragment.startPaste(fragment, R.id.move_to_action);
                break;
            case R.id.copy_to_action:
                HiddenZoneFragment.startPaste(fragment, R.id.copy_to_action);
                break;
            case R.id.rename_action:
                // Takes the first value of the selection map; the rename item is shown only when
                // exactly one entry is selected, so this is that entry.
                fragment.renameFile((HiddenZoneEntry) fragment.adapter
                        .getSelectedItems().values().iterator().next());
                break;
            case R.id.info_action:
                // Like rename, info uses the single selected entry.
                HiddenZoneFragment.showInfo(fragment, (DisplayItem) fragment.adapter
                        .getSelectedItems().values().iterator().next());

        }

        return true;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        Log.i("HiddenZoneFragment",
                "HiddenZoneFragment EditModeCallback onCreateActionMode");
        ThemeHelper.setStatusBarColor(fragment.context, R.color.theme_color);
        // Inflated without a parent because the action mode hosts it as its custom view.
        View header = fragment.getActivity().getLayoutInflater()
                .inflate(R.layout.editmode_actionbar, null);
        mode.setCustomView(header);
        actionBarText = (TextView) header.findViewById(R.id.actionbar_text);

        fragment.getActivity().getMenuInflater()
                .inflate(R.menu.hiddenzone_edit, menu);
        fragment.actionMode = mode;

        // Computed once here so the first display already matches the selection that opened the
        // mode.
        updateTitle();
        updateMenuItems(menu);
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
        Log.i("HiddenZoneFragment", "HiddenZoneFragment onDestroyActionMode");
        // With nothing selected there is nothing to reset, so clearSelection is skipped.
        if (!hasSelection())
            return;
        fragment.clearSelection();
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        Log.i("HiddenZoneFragment", "HiddenZoneFragment onPrepareActionMode");
        // Runs each time the mode is invalidated, so the menu and title follow selection changes;
        // the menu icon tint is applied again as well.
        updateMenuItems(menu);
        updateTitle();
        TooltipHelper.setIconTint(fragment.context, R.drawable.asus_ic_menu_dark, false);
        return true;
    }
}
