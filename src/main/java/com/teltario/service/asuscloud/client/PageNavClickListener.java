/*
 * Click handler that asks the host activity to show page 2.
 */
package com.teltario.service.asuscloud.client;

import android.view.View;

class PageNavClickListener implements View.OnClickListener {
    final StartupFragment owner;

    PageNavClickListener(StartupFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        // The fragment's activity must implement LoginHost, or this cast throws
        // ClassCastException.
        LoginHost host = (LoginHost) this.owner.getActivity();
        host.showPage(2);
    }
}
