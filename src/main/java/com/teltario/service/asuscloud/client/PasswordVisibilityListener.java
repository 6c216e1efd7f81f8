/*
 * Toggles the password field between plain and masked text when the show-password box changes,
 * then puts the caret back at the end.
 */
package com.teltario.service.asuscloud.client;

import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.widget.CompoundButton;

class PasswordVisibilityListener implements CompoundButton.OnCheckedChangeListener {
	
	final LoginFragment fragment;

	PasswordVisibilityListener(LoginFragment fragment) {
		this.fragment = fragment;
	}

	public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
		// Reads the box through the fragment rather than from the isChecked argument.
		if (this.fragment.showPasswordCheck.isChecked())
		fragment.passwordField.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
		else
			fragment.passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
		  this.fragment.moveCursorToEnd(); 
	}
}
