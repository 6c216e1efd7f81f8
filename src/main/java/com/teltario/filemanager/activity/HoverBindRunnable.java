/*
 * Attaches tooltip hover listeners to the select-all and delete action views, found in the
 * activity by their menu item ids. Binding happens only when DeviceFeatures.isHoverSupported is
 * set, and a view that is not found is skipped.
 */
package com.teltario.filemanager.activity;

import android.view.View;

import com.teltario.filemanager.R;
import com.teltario.filemanager.config.DeviceFeatures;

class HoverBindRunnable implements Runnable {

    final EditModeCallback editCallback;
    HoverBindRunnable(EditModeCallback editCallback){
        this.editCallback = editCallback;
    }

    public void run() {
        final View selectAll = editCallback.fragment.activity.findViewById(R.id.select_all_action);
        final View delete = editCallback.fragment.activity.findViewById(R.id.delete_action);
        if (DeviceFeatures.isHoverSupported) {
            if ((selectAll != null)) {
                selectAll.setOnHoverListener(new SelectAllHoverListener(this, selectAll));
            }
            if ((delete != null)) {
                delete.setOnHoverListener(new DeleteHoverListener(this,delete));
            }
        }
    }
}
