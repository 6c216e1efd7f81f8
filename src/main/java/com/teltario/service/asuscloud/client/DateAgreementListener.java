/*
 * Mirrors the date agreement checkbox into the fragment's dateAgreed flag on every change, reading
 * the box itself rather than the callback argument; the flag starts false.
 */
package com.teltario.service.asuscloud.client;

import android.widget.CompoundButton;

class DateAgreementListener implements CompoundButton.OnCheckedChangeListener {

    final RegisterFragment fragment;

    DateAgreementListener(RegisterFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if (fragment.dateAgreementCheck.isChecked()) {
            fragment.dateAgreed = true;
        } else {
            fragment.dateAgreed = false;
        }
    }
}
