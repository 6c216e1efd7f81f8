/*
 * Switches masking on both password fields together from the show-password checkbox: checked shows
 * the plain text, and unchecked masks it again.
 */
package com.teltario.service.asuscloud.client;

import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.widget.CompoundButton;

class PasswordVisibilityListener2 implements CompoundButton.OnCheckedChangeListener {

    final RegisterFragment fragment;

    PasswordVisibilityListener2(RegisterFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if (fragment.showPasswordCheck.isChecked()) {
            fragment.passwordEdit.setTransformationMethod(HideReturnsTransformationMethod
                    .getInstance());
            fragment.confirmPasswordEdit.setTransformationMethod(HideReturnsTransformationMethod
                    .getInstance());
        } else {
            fragment.passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
            fragment.confirmPasswordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        // After the swap, each field's cursor is placed at the end of its text, so further typing
        // appends to what is already there.
        fragment.moveCursorToEnd(fragment.passwordEdit);
        fragment.moveCursorToEnd(fragment.confirmPasswordEdit);
    }
}
