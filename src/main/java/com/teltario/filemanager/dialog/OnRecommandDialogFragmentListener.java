/*
 * Host callbacks for the update dialog: onUpdate accepts, onCancel declines.
 */
package com.teltario.filemanager.dialog;

public interface OnRecommandDialogFragmentListener {
    public void onUpdate();

    public void onCancel();
}
