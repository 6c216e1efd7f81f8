/*
 * Copies the agreement checkbox's current state into the fragment's awsAgreed flag on every
 * change, and the sign-up click handler refuses to register while that flag is false.
 */
package com.teltario.service.asuscloud.client;

import android.widget.CompoundButton;

class AwsAgreementListener implements CompoundButton.OnCheckedChangeListener {

    final RegisterFragment fragment;

    AwsAgreementListener(RegisterFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if (fragment.awsAgreementCheck.isChecked()) {
            fragment.awsAgreed = true;
        } else {
            fragment.awsAgreed = false;
        }
    }
}
