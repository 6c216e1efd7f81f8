/*
 * Asks the user whether to update to a new version and reports the answer to the host activity.
 * onAttach casts the activity to OnRecommandDialogFragmentListener and keeps it in listener. The
 * OK and cancel button listeners read that field to call onUpdate or onCancel, and dismissing with
 * the back key also calls onCancel. show refuses to add a second copy under the same tag.
 */
package com.teltario.filemanager.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.teltario.filemanager.R;
import com.teltario.filemanager.utility.ThemeUtils;

public class NewVersionNotifyDialog extends DialogFragment {
    OnRecommandDialogFragmentListener listener;

    public static NewVersionNotifyDialog newInstance() {
        NewVersionNotifyDialog f = new NewVersionNotifyDialog();
        return f;
    }

    public NewVersionNotifyDialog() {
        super();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // A host that does not implement the interface fails here at attach, with a message
            // naming the activity, rather than later on a button tap.
            listener = (OnRecommandDialogFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnRecommandDialogFragmentListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater factory = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View textEntryView = factory.inflate(R.layout.dialog_new_version_notify, null);
        // Each dimension is cut to whole pixels and used as padding around the inflated layout in
        // setView.
        int paddingLeft = (int) getResources().getDimension(R.dimen.dialog_layout_spacing_left);
        int paddingTop = (int) getResources().getDimension(R.dimen.dialog_layout_spacing_top);
        int paddingRight = (int) getResources().getDimension(R.dimen.dialog_layout_spacing_right);
        int paddingBottom = (int) getResources().getDimension(R.dimen.dialog_layout_spacing_bottom);

        int currTheme;
        int style;
        currTheme = ThemeUtils.dialogTheme;

        // No theme set: fall back to dialog theme 5
        if(currTheme == 0){
        	style = 5;
        } else {
        	style = currTheme;
        }
        // The style is passed as the dialog's theme resource, so a non-zero dialogTheme always
        // wins.
        AlertDialog dialog = new AlertDialog.Builder(getActivity(), style).setTitle(
                R.string.newversion_title).setPositiveButton(android.R.string.ok, new NewVersionOkListener(this))
                .setNegativeButton(android.R.string.cancel, new NewVersionCancelListener(this)).create();

        dialog.setView(textEntryView, paddingLeft, paddingTop, paddingRight, paddingBottom);

        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // This runs only when the dialog is cancelled without a button, such as by the back key.
        if (listener != null)
            listener.onCancel();

    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Pending transactions run first so that a fragment added by an earlier, not yet executed
        // show is found. Two quick calls with the same tag therefore add only one dialog.
        manager.executePendingTransactions();
        if (manager.findFragmentByTag(tag) == null) {
            super.show(manager, tag);
        }
    }

}
