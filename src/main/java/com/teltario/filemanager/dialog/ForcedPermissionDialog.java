/*
 * Shows an alert asking the user to grant a permission the app needs, and names the permission's
 * group label in the message. The constructor picks the label from the requested permissions and
 * stores it in the fragment arguments. onCreateDialog reads it back from there, so the text
 * survives the system recreating the fragment through the no-argument constructor. The positive
 * button goes to ForcedPermissionConfirmListener and the negative one to
 * ForcedPermissionCancelListener, and both hold this fragment.
 */
package com.teltario.filemanager.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.teltario.filemanager.R;
import com.teltario.filemanager.utility.ThemeUtils;
import com.teltario.filemanager.utility.permission.PermissionLabelUtils;

public class ForcedPermissionDialog extends DialogFragment {
    private String m_permissionLabel;

    /** Used when the system recreates the dialog; the label comes back with the arguments. */
    public ForcedPermissionDialog() {
    }

    /**
     * Only the first storage or accounts permission in the array sets the label. If none match,
     * the label stays null. The label is kept in the arguments.
     */
    ForcedPermissionDialog(Context context, String[] permissions) {
        super();

        for (String permission : permissions) {
            // Names are compared ignoring case, so "android.permission.write_external_storage"
            // also matches. Storage and accounts permissions take the same steps: the permission
            // is turned into its group, and the group into a label.
            if (permission.compareToIgnoreCase("android.permission.WRITE_EXTERNAL_STORAGE") == 0 ||
                    permission.compareToIgnoreCase("android.permission.READ_EXTERNAL_STORAGE") == 0 ) {
                String permissionGroup = PermissionLabelUtils.getPermissionGroup(context, permission);
                m_permissionLabel = PermissionLabelUtils.getLabel(context, permissionGroup);

                break;
            } else if (permission.compareToIgnoreCase("android.permission.GET_ACCOUNTS") == 0) {
                String permissionGroup = PermissionLabelUtils.getPermissionGroup(context, permission);
                m_permissionLabel = PermissionLabelUtils.getLabel(context, permissionGroup);

                break;
            }
        }
        // The arguments are set here, before the fragment is added, because setArguments cannot be
        // called once the fragment is added. The key must match the one read in onCreateDialog.
        Bundle args = new Bundle();
        args.putString("permission_label", m_permissionLabel);
        setArguments(args);
    }

    public static ForcedPermissionDialog newInstance(Context context, String[] permissions) {
        ForcedPermissionDialog f = new ForcedPermissionDialog(context, permissions);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater factory = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View permissionView = factory.inflate(R.layout.forced_permission, null);

        // The format arguments are the app name and the permission label that the constructor kept
        // in the arguments.
        String message = getString(R.string.m_permission_dialog_message, getActivity().getString(R.string.file_manager), getArguments().getString("permission_label"));
        TextView messageLabel = (TextView) permissionView.findViewById(R.id.m_permission_dialog_message);
        messageLabel.setText(message);

        // Each dimension is truncated to whole pixels and becomes the padding around the inflated
        // view in setView below.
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
        AlertDialog dialog = new AlertDialog.Builder(getActivity(), style)
                .setTitle(R.string.file_manager)
                .setPositiveButton(R.string.m_permission_dialog_positive_button, new ForcedPermissionConfirmListener(this))
                .setNegativeButton(R.string.cancel, new ForcedPermissionCancelListener(this))
                .create();

        dialog.setView(permissionView, paddingLeft, paddingTop, paddingRight, paddingBottom);
        dialog.setCancelable(true);

        // The fragment's own cancelable flag is set too, because DialogFragment applies that flag
        // to its dialog when the fragment is set up. The back key can then cancel the dialog
        // without either button.
        setCancelable(true);

        return dialog;
    }
}
