/*
 * Drives the contextual action mode used to select files in FileListFragment. Creation installs a
 * custom title view, inflates one of two menus depending on the fragment's multipleSelectionMode,
 * and defers hover-tooltip binding. Each prepare pass recomputes the title and item visibility
 * from the adapter's selection state and the current folder. Destruction dismisses the popup,
 * optionally ends edit mode, and restores the activity's action bar state, while clicks go to
 * fragment.handleActionItem.
 */
package com.teltario.filemanager.activity;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.teltario.filemanager.R;
import com.teltario.filemanager.adapter.ListState;
import com.teltario.filemanager.samba.SambaClient;
import com.teltario.filemanager.utility.AppSettings;
import com.teltario.filemanager.utility.ThemeHelper;

class EditModeCallback implements ActionMode.Callback {

    final FileListFragment fragment;
    /**
     * Set true in the constructor; when it is false, onDestroyActionMode skips onEditModeFinished.
     */
    boolean restoreOnDestroy;

    EditModeCallback(FileListFragment fragment){
        this.fragment = fragment;
        this.restoreOnDestroy = true;
    }

    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return this.fragment.handleActionItem(item, item.getItemId());
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        Log.d("FileListFragment", "onCreateActionMode mode:" + mode);


        ThemeHelper.setStatusBarColor(this.fragment.activity, R.color.theme_color);


        // Stored on the fragment for as long as the mode lives; onDestroyActionMode clears it back
        // to null.
        this.fragment.actionMode = mode;
        LayoutInflater inflater = this.fragment.activity.getLayoutInflater();

        View v = inflater.inflate(R.layout.editmode_actionbar, null);
        mode.setCustomView(v);
        this.fragment.actionBarTitle = (TextView)v.findViewById(R.id.actionbar_text);


        ListState listState = fragment.getFileAdapter().getSelectionState();
        // listState.index is both the plural quantity and the format argument, so the title's
        // wording and number follow the selected count.
        String title = this.fragment.getResources().getQuantityString(R.plurals.number_selected_items, listState.index, new Object[]{listState.index});
        this.fragment.actionBarTitle.setText(title);
        ((FileManagerActivity) this.fragment.getActivity()).applyTextStyle(this.fragment.actionBarTitle, 3);

        MenuInflater menuInflater = this.fragment.getActivity().getMenuInflater();



        if (this.fragment.multipleSelectionMode) {
            menuInflater.inflate(R.menu.multiple_selection_mode, menu);
        } else {
            menuInflater.inflate(R.menu.edit_mode, menu);
        }

        final Handler handler = new Handler();
        // The runnable is posted to this thread's looper, so binding runs after onCreateActionMode
        // returns rather than during menu setup. Its findViewById lookups can still return null,
        // and it checks for that.
        handler.post(new HoverBindRunnable(this));

        fragment.onEditModeStarted();

        return true;
    }

    public void onDestroyActionMode(ActionMode mode) {
        Log.d("FileListFragment", "onDestroyActionMode mode:" + mode);

        if (this.fragment.popupMenu != null) {
            this.fragment.popupMenu.dismiss();
        }

        if (this.restoreOnDestroy) {
            this.fragment.onEditModeFinished();
        }

        this.fragment.actionMode = null;
        this.fragment.activity.setActionBarState(this.fragment.activity.actionBarState);
    }

    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        MenuItem shareItem = menu.findItem(R.id.share_action);

        /**
         * Update Title
         */
        ListState listState = fragment.getFileAdapter().getSelectionState();
        String title = this.fragment.getResources().getQuantityString(R.plurals.number_selected_items, listState.index, new Object[]{listState.index});

        this.fragment.actionBarTitle.setText(title);


        if(!fragment.multipleSelectionMode) {
            // Outside multiple-selection mode, share is offered only when the selection state is
            // not active.
            if (!listState.active) {
                shareItem.setVisible(true);
            } else {
                shareItem.setVisible(false);
            }
        }

        // In a restricted path, a folder of VFile type 1, or the Samba root, share, move and
        // delete are all hidden, overriding the earlier share decision.
        if(fragment.currentFolder != null && (FileListFragment.isRestrictedPath(fragment.currentFolder.getPath()) || fragment.currentFolder.getVFileType() == 1 || fragment.currentFolder.getAbsolutePath().equals(SambaClient.getInstance(this.fragment.getActivity()).getRootPath()))){
            shareItem.setVisible(false);
            menu.findItem(R.id.move_to_action).setVisible(false);
            menu.findItem(R.id.delete_action).setVisible(false);
        }

        if(!fragment.multipleSelectionMode){
            // At the category root folder, share is hidden. Otherwise the move and share titles
            // are set with or without a hint, depending on AppSettings.needsTitleHint over the
            // adapter's files.
            if( this.fragment.isInCategory() && this.fragment.currentFolder != null && this.fragment.currentFolder.equals(this.fragment.activity.categoryFolder)){
                menu.findItem(R.id.share_action).setVisible(false);
            }else {
                if(AppSettings.needsTitleHint(fragment.getFileAdapter().getFiles(), false, false)){
                    AppSettings.setTitleWithHint(menu.findItem(R.id.move_to_action), this.fragment.getString(R.string.move_to));
                    AppSettings.setTitleWithHint(menu.findItem(R.id.share_action), this.fragment.getString(R.string.action_share));
                }else{
                    menu.findItem(R.id.move_to_action).setTitle(this.fragment.getString(R.string.move_to));
                    menu.findItem(R.id.share_action).setTitle(this.fragment.getString(R.string.action_share));
                }
            }
        }
        // The activity's action bar state is -1 for the life of the mode; onDestroyActionMode puts
        // back the saved activity.actionBarState.
        this.fragment.activity.setActionBarState(-1);

        // setIcons
        MenuItem selectAll = menu.findItem(R.id.select_all_action);
        // The toggle offers deselect when every row is selected, or, in multiple-selection mode,
        // when every selectable row is. For example, 4 of 4 selected shows deselect, while 3 of 4
        // shows select.
        if(listState.index == fragment.getFileAdapter().getCount() ||
                fragment.multipleSelectionMode && listState.index == fragment.getFileAdapter().getSelectableState().index){
            selectAll.setTitle(R.string.deselect_all);
            selectAll.setIcon(R.drawable.asus_ep_ic_unselect_all);
        } else {
            selectAll.setTitle(R.string.select_all);
            selectAll.setIcon(R.drawable.asus_ep_ic_select_all);
        }

        // The AI summary is of one file (the multiple selection menu has none).
        MenuItem summaryItem = menu.findItem(R.id.summary_action);
        if (summaryItem != null) {
            // The && short-circuits, so getSelectedFiles()[0] is read only when exactly one item
            // is selected. The summary then shows only if that item is a file.
            summaryItem.setVisible(listState.index == 1 && fragment.getFileAdapter().getSelectedFiles()[0].isFile());
        }

        MenuItem deleteIcon = menu.findItem(R.id.delete_action);
        deleteIcon.setIcon(R.drawable.asus_ep_ic_delete);

        return true;
    }

}
