/*
 * Validates the sign-up form and starts registration. The entered id and password are first copied
 * into the fragment, so they are what the task sends and what a success saves. The checks then run
 * in order (email, password pair, country, agreement), and the first failure is shown through
 * showError with nothing sent.
 */
package com.teltario.service.asuscloud.client;

import android.view.View;

import com.teltario.service.AccountAuthenticator.Strings;

class SignUpClickListener implements View.OnClickListener {

    final RegisterFragment fragment;

    SignUpClickListener(RegisterFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.accountId = fragment.idEdit.getText().toString();
        fragment.password = fragment.passwordEdit.getText().toString();
        final String confirmPassword = fragment.confirmPasswordEdit.getText().toString();

        if (!fragment.isValidEmail(fragment.accountId)) {
            fragment.showError(fragment.context.getResources().getString(Strings.asus_account_registe_id_error));
            return;
        }
        String pwValidateResult = fragment.validatePassword(fragment.password,
                confirmPassword);
        if (pwValidateResult != null) {
            fragment.showError(pwValidateResult);
        } else {
            if (fragment.countryCode == null || fragment.countryCode.length() <= 0) {
                fragment.showError(fragment.context.getResources().getString(Strings.asus_account_registe_country_error));
            } else if (!fragment.awsAgreed) {
                fragment.showError(fragment.context.getResources().getString(Strings.asus_account_registe_policy_error));
            } else {
                // everything is okay, send the request to register
                fragment.registerTask = new RegisterTask(fragment);
                fragment.registerTask.execute();
                fragment.loadingLayout.setVisibility(View.VISIBLE);
                fragment.signUpButton.setVisibility(View.INVISIBLE);
                fragment.cancelButton.setVisibility(View.INVISIBLE);
                fragment.formScroll.setVisibility(View.INVISIBLE);
            }
        }
    }
}
