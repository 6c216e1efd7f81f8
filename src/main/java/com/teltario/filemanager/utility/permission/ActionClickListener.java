package com.teltario.filemanager.utility.permission;

import android.view.View;

/**
 * A listener class to handle click event when user touches permission label.
 * For modes 1 and 2 the host's permission helper requests the permissions, using the mode
 * as request code; otherwise the host requests them itself.
 */
class ActionClickListener implements View.OnClickListener {

    final PermissionLabelUtils holder;

    ActionClickListener(PermissionLabelUtils holder) {
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        // Modes 1 and 2 go through the helper so the result comes back with the mode as its
        // request code; any other mode leaves the request to the host.
        if (holder.mode == 1 ||
                holder.mode == 2) {
            // A missing host or helper makes the click do nothing.
            if (holder.host != null && holder.host.getPermissionHelper() != null) {
                holder.host.getPermissionHelper().requestPermissions(
                        holder.permissions, holder.mode);
            }
        } else {
            if (holder.host != null) {
                holder.host.requestPermissions(holder.permissions);
            }
        }
    }
}
