/*
 * Handles the button after a configuration change has rebuilt the dialog's content: it reports
 * confirmation if a listener exists, then dismisses.
 */
package com.teltario.filemanager.dialog;

import android.view.View;

class WhatsNewDialogRelayoutClickListener implements View.OnClickListener {

    final WhatsNewDialogFragment fragment;

    WhatsNewDialogRelayoutClickListener(WhatsNewDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        if (fragment.listener != null) {
            fragment.listener.onNewsConfirmed();
        }
        fragment.dismiss();
    }
}
