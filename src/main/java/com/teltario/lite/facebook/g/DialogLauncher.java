package com.teltario.lite.facebook.g;

import android.app.Activity;
import android.content.Intent;

import com.teltario.lite.facebook.ui.DialogActivity;

/**
 * Shows a dialog of the given type in its own screen (type 0: sign-in can't start now).
 */
public class DialogLauncher {

    public void showDialog(Activity activity, int dialogType) {
        activity.startActivity(new Intent(activity, DialogActivity.class)
                .putExtra(DialogActivity.EXTRA_DIALOG_TYPE, dialogType));
    }
}
