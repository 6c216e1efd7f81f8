/*
 * Shows a single-choice sort dialog built from the option labels and preselected index in its
 * arguments. Picking an option maps its position to a sort type, applies it to the file list
 * fragment, saves it through FileSizeFormatter and stores a matching order name in the user
 * preferences, then closes the dialog. The cancel button changes nothing. If the hosting activity
 * blocks the sort dialog when this fragment resumes, the dialog closes itself.
 */
package com.teltario.filemanager.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.teltario.filemanager.R;
import com.teltario.filemanager.activity.FileListFragment;
import com.teltario.filemanager.activity.FileManagerActivity;
import com.teltario.filemanager.preference.PreferenceStore;
import com.teltario.filemanager.utility.FileSizeFormatter;
import com.teltario.filemanager.utility.ThemeUtils;

public class SortDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
    private int checkedItem;
    private String[] options;

    public static SortDialogFragment newInstance(Bundle args) {
        SortDialogFragment fragment = new SortDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String order = null;
        // -2 is DialogInterface.BUTTON_NEGATIVE, the cancel button. List item clicks arrive as the
        // item's position, 0 or higher.
        if (which != -2) {
            // Options after the first one map to sort types shifted by one
            if (which > 0) {
                // For example, position 1 becomes sort type 2 (z_to_a), while position 0 stays
                // type 0 (type), so type 1 is never chosen here.
                which++;
            }
            ((FileListFragment) getActivity().getFragmentManager().findFragmentById(R.id.filelist)).setSortType(which);
            FileSizeFormatter.saveSortOrder(getActivity(), which);
            // A type outside 0 and 2 to 7 leaves order null, and that null is still passed to
            // savePreference.
            switch (which) {
                case 0:
                    order = "type";
                    break;
                case 2:
                    order = "z_to_a";
                    break;
                case 3:
                    order = "a_to_z";
                    break;
                case 4:
                    order = "oldest_to_latest";
                    break;
                case 5:
                    order = "latest_to_oldest";
                    break;
                case 6:
                    order = "large_to_small";
                    break;
                case 7:
                    order = "small_to_large";
                    break;
            }
            PreferenceStore.getInstance().savePreference(getActivity(), "user_preference", "sort_file_list", order, null);
            dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.checkedItem = getArguments().getInt("initialValue");
        this.options = getArguments().getStringArray("options");
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // When no dialog theme is set (0), the builder gets 5 instead.
        int theme = ThemeUtils.dialogTheme;
        // The fragment itself receives both the cancel button click and each item click through
        // onClick.
        return new AlertDialog.Builder(getActivity(), theme == 0 ? 5 : theme).setTitle(R.string.action_sort_by).setNegativeButton(android.R.string.cancel, this).setSingleChoiceItems(this.options, this.checkedItem, this).create();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (((FileManagerActivity) getActivity()).isSortDialogBlocked()) {
            dismiss();
        }
    }
}
