/*
 * Key listener attached to TokenHelper's network dialogs. It finishes the owning activity on
 * events for key code 4 that have a repeat count of zero.
 */
package com.teltario.service.AccountAuthenticator.helper;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.KeyEvent;

final class KeyBackListener implements DialogInterface.OnKeyListener {
    final Activity activity;

    KeyBackListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
        // Held-key repeats are skipped, so a long press does not call finish again and again.
        // Returning false every time leaves the event to the dialog's own handling as well.
        if (i != 4 || keyEvent.getRepeatCount() != 0) {
            return false;
        }
        this.activity.finish();
        return false;
    }
}
