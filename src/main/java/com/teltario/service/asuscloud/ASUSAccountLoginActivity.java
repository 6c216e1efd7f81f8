package com.teltario.service.asuscloud;

import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.app.Fragment;
import android.os.Bundle;

import com.teltario.service.AccountAuthenticator.helper.TokenHelper;
import com.teltario.service.asuscloud.client.LoginFragment;
import com.teltario.service.asuscloud.client.LoginHost;
import com.teltario.service.asuscloud.client.RegisterFragment;
import com.teltario.service.asuscloud.client.StartupFragment;

/**
 * Sign-in screen of the vendor account: the start page (0), registration (1) and sign-in (2),
 * one page at a time. The token type asked for comes with the intent as its auth token label.
 */
public class ASUSAccountLoginActivity extends AccountAuthenticatorActivity implements LoginHost {
	static final String ACCOUNT_TYPE = "com.teltario.account.asusservice";
	private String savedUserName;
	private String savedPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			showPage(getIntent().getStringExtra(AccountManager.KEY_ACCOUNT_NAME) == null ? 0 : 2);
		}
	}

	public String getAuthTokenLabel() {
		return getIntent().getStringExtra(AccountManager.KEY_AUTH_TOKEN_LABEL);
	}

	/** True when an account of this type is here already (only one may be added). */
	public boolean hasExistingAccount() {
		return TokenHelper.getInstance(this).hasAccountType(ACCOUNT_TYPE)
				&& !getIntent().getBooleanExtra("REFRESH", false);
	}

	public void showPage(int page) {
		Fragment fragment = page == 1 ? new RegisterFragment() : page == 2 ? new LoginFragment() : new StartupFragment();
		getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
	}

	public void saveCredentials(String userName, String password) {
		savedUserName = userName;
		savedPassword = password;
	}

	public String getSavedUserName() {
		return savedUserName;
	}

	public String getSavedPassword() {
		return savedPassword;
	}
}
