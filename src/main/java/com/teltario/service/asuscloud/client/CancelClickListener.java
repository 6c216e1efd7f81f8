/*
 * Handles the register form's cancel button. It hides the soft keyboard for the clicked view's
 * window, then asks the hosting LoginHost activity to show page 0.
 */
package com.teltario.service.asuscloud.client;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

class CancelClickListener implements View.OnClickListener {

    final RegisterFragment fragment;

    CancelClickListener(RegisterFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        // A failure while hiding the keyboard is only logged, so the page change below still
        // happens.
        try {
            InputMethodManager imm = (InputMethodManager) fragment.context
                    .getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } catch (Exception ex) {
            Log.e(RegisterFragment.TAG3,"bt_cancle Exception:" + ex.toString());
        }
        LoginHost loginActivity = (LoginHost) fragment.getActivity();
        loginActivity.showPage(0);
    }
}
