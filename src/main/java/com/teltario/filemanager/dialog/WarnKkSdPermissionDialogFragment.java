/*
 * Builds the warning dialog about storage permissions from the dialog_warn_kk_sd_permission
 * layout, titled with the app name and given only an OK button. The layout is inflated without a
 * parent, and its spacing is applied when the view is attached to the already-created AlertDialog.
 * The theme comes from ThemeUtils, with a fallback used when that value is zero.
 */
package com.teltario.filemanager.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.teltario.filemanager.R;
import com.teltario.filemanager.utility.ThemeUtils;

public class WarnKkSdPermissionDialogFragment extends android.app.DialogFragment {

    public static WarnKkSdPermissionDialogFragment newInstance() {
        WarnKkSdPermissionDialogFragment fragment = new WarnKkSdPermissionDialogFragment();
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = inflater.inflate(R.layout.dialog_warn_kk_sd_permission, null);

        // getDimension returns pixels as a float; the casts truncate, so 16.8 becomes 16.
        int margin_left = (int) this.getResources().getDimension(R.dimen.dialog_layout_spacing_left);
        int margin_top = (int) this.getResources().getDimension(R.dimen.dialog_layout_spacing_top);
        int margin_right = (int) this.getResources().getDimension(R.dimen.dialog_layout_spacing_right);
        int margin_bottom = (int) this.getResources().getDimension(R.dimen.dialog_layout_spacing_bottom);
        int style = ThemeUtils.dialogTheme;
        // Zero is treated as "no theme chosen"; any other value is passed to the builder
        // unchanged.
        if(style==0) {
            // device default light theme
            style = 5;
        }
        AlertDialog dialog = new AlertDialog.Builder(getActivity(), style)
                .setTitle(R.string.file_manager)
                .setPositiveButton(android.R.string.ok,null)
                .create();
        // Called after create so the four spacing values are applied around the custom view.
        dialog.setView(rootView, margin_left, margin_top, margin_right, margin_bottom);
        return dialog;
    }
}
