/*
 * Records on the hidden-zone fragment that the flag callback fired by setting flagSet to true;
 * nothing here ever sets it back.
 */
package com.teltario.filemanager.activity;

import com.teltario.filemanager.hiddenzone.activity.FlagSetListener;

class HiddenZoneFlagListener implements FlagSetListener {
    final HiddenZoneFragment fragment;

    HiddenZoneFlagListener(HiddenZoneFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onFlagSet() {
        this.fragment.flagSet = true;
    }
}
