/*
 * Builds the about dialog: it inflates the about layout, fills the version label with the about
 * text plus the installed package's version name, and wraps the view in an AlertDialog. The dialog
 * has the app title and a single OK button, and is themed from ThemeUtils.
 */
package com.teltario.filemanager.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.teltario.filemanager.R;
import com.teltario.filemanager.utility.ThemeUtils;

public class AboutDialog extends DialogFragment {

    public static AboutDialog newInstance() {
        AboutDialog aboutDialog = new AboutDialog();
        return aboutDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstances) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.dialog_about, null);

        String version = getString(R.string.about_version);
        // If the package lookup throws, the exception is swallowed and the label shows only the
        // about text, without a version.
        try {
            PackageManager pm = getActivity().getPackageManager();
            PackageInfo pi = pm.getPackageInfo("com.teltario.filemanager",
                    PackageManager.GET_SIGNATURES);
            version += " " + pi.versionName;
        } catch (Exception e) {
            // ignore
        }
        TextView tv = (TextView) dialogView.findViewById(R.id.version);
        tv.setText(version);

        int paddingLeft = (int) getResources().getDimension(R.dimen.dialog_layout_spacing_left);
        int paddingTop = (int) getResources().getDimension(R.dimen.dialog_layout_spacing_top);
        int paddingRight = (int) getResources().getDimension(R.dimen.dialog_layout_spacing_right);
        int paddingBottom = (int) getResources().getDimension(R.dimen.dialog_layout_spacing_bottom);
        int theme = ThemeUtils.dialogTheme;
        // A dialogTheme of 0 means no theme was set, so the builder falls back to the device
        // default light theme.
        if ( theme == 0){
            theme = AlertDialog.THEME_DEVICE_DEFAULT_LIGHT;
        }

        AlertDialog dialog = new AlertDialog.Builder(getActivity(), theme)
                    .setTitle(R.string.file_manager)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();

        // The view is attached after create with spacing read from dimension resources and
        // truncated to whole pixels.
        dialog.setView(dialogView, paddingLeft, paddingTop, paddingRight, paddingBottom);
        return dialog;
    }


}
