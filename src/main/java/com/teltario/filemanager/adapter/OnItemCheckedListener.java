/*
 * Called by AllFilesCheckListener with the row position and its new check state after
 * selectedItems changes.
 */
package com.teltario.filemanager.adapter;

public interface OnItemCheckedListener {
    public void onItemChecked(int pos, boolean check);
}
