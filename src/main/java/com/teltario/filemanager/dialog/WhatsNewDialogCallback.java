/*
 * Host callbacks; a button press triggers both, confirm first.
 */
package com.teltario.filemanager.dialog;

public interface WhatsNewDialogCallback {
    void onNewsConfirmed();
    void onNewsDismissed();
}
