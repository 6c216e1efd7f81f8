/*
 * Handles the button in the initially built layout: it reports confirmation if a listener exists,
 * then dismisses, which also triggers onNewsDismissed.
 */
package com.teltario.filemanager.dialog;

import android.view.View;

class WhatsNewDialogClickListener implements View.OnClickListener {

    final WhatsNewDialogFragment fragment;

    WhatsNewDialogClickListener(WhatsNewDialogFragment fragment){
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
