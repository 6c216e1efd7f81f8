/*
 * Register button handler for the startup page: it casts the hosting activity to LoginHost and
 * asks it to show page 1.
 */
package com.teltario.service.asuscloud.client;

import android.view.View;

class StartupRegisterListener implements View.OnClickListener {

    final StartupFragment startupFragment;

    StartupRegisterListener(StartupFragment startupFragment) {
        this.startupFragment = startupFragment;
    }

    @Override
    public void onClick(View v) {
        LoginHost loginActivity = (LoginHost) startupFragment.getActivity();
        loginActivity.showPage(1);
    }
}
