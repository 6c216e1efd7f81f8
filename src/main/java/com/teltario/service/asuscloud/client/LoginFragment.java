/*
 * Login screen that collects an account name and password, runs LoginTask in the background, and
 * turns its result into a stored account or an error message. A sign-in tap, or credentials saved
 * by the hosting LoginHost, start executeLoginTask, which swaps the form for a loading view.
 * LoginTask later calls handleLoginResult on the main thread. On success that method stores the
 * result in pendingResult; saveAccount then writes the account and tokens, and finishWithResult
 * hands them back to ASUSAccountLoginActivity and closes it. LoginTask reads the userName,
 * password and context fields, so they must be set before a task starts.
 */
package com.teltario.service.asuscloud.client;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.service.AccountAuthenticator.Ids;
import com.teltario.service.AccountAuthenticator.Layouts;
import com.teltario.service.AccountAuthenticator.Strings;
import com.teltario.service.AccountAuthenticator.helper.CloudsProvider;
import com.teltario.service.AccountAuthenticator.helper.TokenHelper;
import com.teltario.service.asuscloud.ASUSAccountLoginActivity;
import com.teltario.service.asuscloud.ServiceConstants;

public class LoginFragment extends BaseLoginFragment implements
		View.OnClickListener, View.OnFocusChangeListener {
	public static String TAG2 = LoginFragment.class.getSimpleName();
	
	private AutoCompleteTextView loginIdField;
	EditText passwordField;
	Context context;
	CheckBox showPasswordCheck;
	private TextView errorMessageView, forgetPasswordView;
	private LinearLayout loadingLayout;
	private ScrollView loginScroll;
	private Button signInButton;
	public static String integrateReplayKey = "asus_account_integrate_replay";
	private AccountManager accountManager;
	private DeviceCipher passwordCipher;
	private AlertDialog dialog;
	public String userName = null;
	String password = null;

	/**
	 * Cleared again by finishWithResult after it has shown the success toast once.
	 */
	private boolean newAccount = false;
	private boolean rememberAccount = false;

	private LoginTask loginTask = null;
	/**
	 * Successful LoginTask bundle; finishWithResult reads the account name, type and token from
	 * it, so it must be set first.
	 */
	private Bundle pendingResult = null;
	/**
	 * Token label taken from the activity in onCreate; it selects which credential
	 * finishWithResult returns as the auth token.
	 */
	private String authTokenType = null;
	

	/**
	 * Restores the form and shows the message for an error code. Codes 11 and 12 come from
	 * LoginTask's empty user name and empty password checks. Codes without a case, such as 0, 8 or
	 * 9, fall to the generic sign-in failure.
	 */
	private void showError(int result) {
		loadingLayout.setVisibility(View.GONE);
		loginScroll.setVisibility(View.VISIBLE);
		
		String errorMessage = null;
		switch (result) 
		{
	       case 1:
	           errorMessage = getResources().getString(Strings.signin_failed);
	           break;
	       case 2: 
	           errorMessage = getResources().getString(Strings.invalid_server_id);
	           break;
	       case 3: 
	           errorMessage = getResources().getString(Strings.no_device);
	           break;
	       case 4: 
	           errorMessage = getResources().getString(Strings.no_right);
	           break;
	       case 5: 
	           errorMessage = getResources().getString(Strings.no_user_exist);
	           break;
	       case 6: 
	           errorMessage = getResources().getString(Strings.server_error);
	           break;
	       case 7: 
	           errorMessage = getResources().getString(Strings.invalid_xml);
	           break;
	       case 10: 
	           errorMessage = getResources().getString(Strings.unsupported_area);
	           break;
	       case 11: 
	           errorMessage = getResources().getString(Strings.no_username);
	           break;
	       case 12: 
	           errorMessage = getResources().getString(Strings.no_password);
	           break;
	       default: 
	           errorMessage = getResources().getString(Strings.signin_failed);
	           break;
		}
		
		errorMessageView.setText(errorMessage);
		Log.d(TAG2, "AAE error:" + String.valueOf(result));
	}

	private void bindViews(View origin) {
		loginIdField = (AutoCompleteTextView) origin
				.findViewById(Ids.login_id_edit);
		loginIdField.setOnClickListener(this);

		passwordField = (EditText) origin.findViewById(Ids.login_password_edit);

		errorMessageView = (TextView) origin.findViewById(Ids.error_message);

		forgetPasswordView = (TextView) origin.findViewById(Ids.forget_password);
		forgetPasswordView.setOnClickListener(this);

		showPasswordCheck = (CheckBox) origin.findViewById(Ids.login_show_passwd);
		showPasswordCheck.setOnCheckedChangeListener(new PasswordVisibilityListener(this));

		this.loadingLayout = (LinearLayout) origin.findViewById(Ids.loading);
		this.loginScroll = ((ScrollView) origin.findViewById(Ids.login_ui));
		signInButton = (Button) origin.findViewById(Ids.sign_in);
		signInButton.setOnClickListener(this);
		
		// An account name passed in the activity's intent is filled in and locked against focus,
		// so only the password is typed.
		userName = getActivity().getIntent().getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
		if (userName != null) {
			loginIdField.setText(userName);
			loginIdField.setFocusable(false);
		}
	}

	/**
	 * Used when LoginHost supplied saved credentials; unlike a sign-in tap, it sets newAccount, so
	 * a success ends with the toast.
	 */
	private void startLogin() {        
        ensureSingleAccount();
        
        newAccount = true;
        executeLoginTask();
	}

	private void executeLoginTask() {
		errorMessageView.setText("");
		loginTask = new LoginTask(this);
		// The task runs asynchronously; the loading view is shown right after, and the form turns
		// INVISIBLE, keeping its layout space.
		loginTask.execute(new Void[0]);
		loadingLayout.setVisibility(View.VISIBLE);
		loginScroll.setVisibility(View.INVISIBLE);
	}

	private void finishWithResult() {
		Intent data = new Intent("com.teltario.accounts.addasus");

		Bundle result = new Bundle();
		
		// If the label is neither of the two known types, no KEY_AUTHTOKEN is put in the result.
		if ("com.teltario.asusservice.aae".equals(authTokenType))
			result.putString(AccountManager.KEY_AUTHTOKEN,  pendingResult.getString("com.teltario.asusservice.aae"));
		else if ("com.teltario.asusservice.aws".equals(authTokenType))
			result.putString(AccountManager.KEY_AUTHTOKEN,  pendingResult.getString("com.teltario.asusservice.aws"));

		result.putString(AccountManager.KEY_ACCOUNT_NAME, pendingResult.getString(AccountManager.KEY_ACCOUNT_NAME));
		result.putString(AccountManager.KEY_ACCOUNT_TYPE, pendingResult.getString(AccountManager.KEY_ACCOUNT_TYPE));
		result.putString(AccountManager.KEY_AUTH_TOKEN_LABEL, authTokenType);
		
		// The password is returned as md5Hex of its trimmed, lowercased form, while saveAccount
		// stores it through passwordCipher.
		result.putString(AccountManager.KEY_PASSWORD, DeviceCipher.md5Hex(password.trim().toLowerCase()));
		data.putExtras(result);
		((ASUSAccountLoginActivity) getActivity()).setResult(
				Activity.RESULT_OK, data);
		((ASUSAccountLoginActivity) getActivity())
				.setAccountAuthenticatorResult(result);
		if (newAccount) {
			newAccount = false;
			Toast.makeText(getActivity(),
					getActivity().getResources().getString(Strings.asus_registe_success_title), Toast.LENGTH_LONG).show();
		}
		loadingLayout.setVisibility(View.GONE);
		getActivity().finish();
	}

	final void moveCursorToEnd() {
		Editable etext = passwordField.getText();
		if (etext instanceof Spannable) {
			Selection.setSelection((Spannable) etext, etext.length());
		}
	}

	/**
	 * Finishes the activity with a toast when it already has an account; it returns nothing, so
	 * callers go on with their next steps.
	 */
	private void ensureSingleAccount(){
		ASUSAccountLoginActivity activity = (ASUSAccountLoginActivity)getActivity();
		if(activity.hasExistingAccount()){
			activity.finish();
			Toast.makeText(activity, activity.getResources().getString(Strings.asus_account_only_one_alert), Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	public void goToStartPage() {
		// While the loading view is showing, going back to the start page cancels the task and
		// shows the form again; otherwise the host switches to page 0.
		if (loadingLayout.getVisibility() == View.VISIBLE){
			loadingLayout.setVisibility(View.GONE);
			loginScroll.setVisibility(View.VISIBLE);
			if(loginTask != null){
				loginTask.cancel(true);
				loginTask = null;
			}
		}else{
			super.goToStartPage();
		}
	}

	public void saveAccount(Account account, Bundle loginResult) {
		String encryptedPassword = passwordCipher.encrypt(password);
		String aaeCred = loginResult.getString("com.teltario.asusservice.aae", null);
		String awsCred = loginResult.getString("com.teltario.asusservice.aws", null);
		String isIntegrate = loginResult.getString("ssoflag", null);
		

		// Registered types go through AccountManager: addAccountExplicitly returns false if the
		// account exists, and then only the password is replaced. Other types keep just the two
		// tokens in CloudsProvider.
		if(TokenHelper.getInstance(getActivity()).isAccountTypeRegistered(account.type)){
			if (!accountManager.addAccountExplicitly(account, encryptedPassword, null)) {
				Log.w(TAG2, "===== already has this account, setPassword instead =====");
				accountManager.setPassword(account, encryptedPassword);
			}
			// rememberAccount picks between the two user-data values; ssoflag is stored only when
			// the login result carried one.
			if (rememberAccount) {
				accountManager.setUserData(account,
						"com.teltario.account.rememberaccount",
						"remove account");
			} else {
				accountManager.setUserData(account,
						"com.teltario.account.rememberaccount",
						ServiceConstants.placeholder);
			}
			accountManager.setAuthToken(account, "com.teltario.asusservice.aae", aaeCred);
			accountManager.setAuthToken(account, "com.teltario.asusservice.aws", awsCred);
			if(isIntegrate != null)
				accountManager.setUserData(account, "ssoflag", isIntegrate);
		}else{
			CloudsProvider.getInstance(context).setAuthToken(account, "com.teltario.asusservice.aae", aaeCred);
			CloudsProvider.getInstance(context).setAuthToken(account, "com.teltario.asusservice.aws", awsCred);
		}
		
		
		// Both branches end here, so the activity closes after any save.
		finishWithResult();

	}

	public void handleLoginResult(Bundle result) 
	{
		int errorCode = 0;
		String accountType = null;
		String accountName = null;
		// The task can finish after the activity is gone or closing; its result is then dropped.
		if(getActivity() == null || (getActivity() != null && getActivity().isFinishing()))
			return;
		
		accountType = result.getString(AccountManager.KEY_ACCOUNT_TYPE);
		accountName = result.getString(AccountManager.KEY_ACCOUNT_NAME);
		// A missing errorCode counts as 5. Example: LoginTask with an empty user name sends
		// errorCode 11 and no account name, so the else branch below shows the no-username
		// message.
		errorCode = result.getInt("errorCode", 5);
		
		if (accountName != null && accountName != "" && accountName.length() != 0) {
			if (errorCode == 0) {
				// Stored before saveAccount, which ends in finishWithResult reading it.
				pendingResult = result;
				// LoginTask calls back here when login is finished.
				Account account = new Account(accountName, accountType);
				saveAccount(account, result);
			} else {
				showError(errorCode);
			}
		} else {
			showError(result.getInt("errorCode"));
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result code other than 100000 closes the login activity.
		if (resultCode != 100000)
			((ASUSAccountLoginActivity)getActivity()).finish();
	}

	public void onClick(View view) {
		int viewId = view.getId();
		if (Ids.login_id_edit == viewId) {
			loginIdField.showDropDown();
		}
		else if (Ids.forget_password == viewId) {
			// Opens the password-recovery page in a browser.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://accounts.example/forgot.aspx"));
			startActivity(intent);
		} 
		else if (Ids.sign_in == viewId) {
			// hide soft keyboard
			InputMethodManager inputMethodManager =  (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		    inputMethodManager.hideSoftInputFromWindow(loginIdField.getWindowToken(), 0);
		    
			// Fields are read here on the main thread, before the task reads userName and password
			// in the background.
			userName = loginIdField.getText().toString();
			password = passwordField.getText().toString();
            
            ensureSingleAccount();

			// newAccount is left unchanged on this path, so no success toast is shown unless
			// startLogin set it before.
			executeLoginTask();
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	

		// Checked before the cipher, AccountManager and token label are set up; the rest of
		// onCreate still runs.
		ensureSingleAccount();

		context = getActivity();
		passwordCipher = new DeviceCipher(context);
		accountManager = AccountManager.get(getActivity().getApplicationContext());
		authTokenType = ((ASUSAccountLoginActivity)getActivity()).getAuthTokenLabel();
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(Layouts.asus_login_fragment,container, false);
		bindViews(view);
		// Starts with the form shown and the loading view hidden.
		this.loadingLayout.setVisibility(View.INVISIBLE);
		this.loginScroll.setVisibility(View.VISIBLE);
		
		return view;
	}

	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG2, "onDestroy");
		if (loginIdField != null) {
			loginIdField.setOnFocusChangeListener(null);
		}
		if (passwordField != null) {
			passwordField.setOnFocusChangeListener(null);
		}
		accountManager = null;
		passwordCipher = null;

		// Dismisses the dialog, if any, so it does not outlive the fragment.
		if (dialog != null){
			dialog.dismiss();
			dialog = null;
		}
	}

	public void onFocusChange(View view, boolean hasFocus) {
		if(view.getId() == Ids.login_id_edit && hasFocus == true)
		{
			Log.d("ASUSServiceAccountAuthenticator","show dropdown");
			loginIdField.showDropDown();
		}
	}		
	
	public void onResume(){
		// Saved credentials are used once: they are copied, cleared in the host, and then
		// startLogin runs, so a later resume does not log in again.
		if(((LoginHost)getActivity()).getSavedUserName() != null){
			userName = ((LoginHost)getActivity()).getSavedUserName();
			password = ((LoginHost)getActivity()).getSavedPassword();
			((LoginHost)getActivity()).saveCredentials(null, null);
			startLogin();
		}
		super.onResume();
	}
}
