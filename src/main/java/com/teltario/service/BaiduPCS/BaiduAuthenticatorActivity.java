package com.teltario.service.BaiduPCS;

import android.accounts.AccountAuthenticatorActivity;

/**
 * Sign-in screen of the Baidu account type. The token helper's dialogs only ask whether their
 * activity is this one; the Baidu sign-in flow itself is not part of this tree.
 */
public class BaiduAuthenticatorActivity extends AccountAuthenticatorActivity {
}
