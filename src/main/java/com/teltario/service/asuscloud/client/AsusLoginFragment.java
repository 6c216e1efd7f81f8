/*
 * Collects a user id and password, signs in against two remote services on a background task, and
 * on success stores the account and its tokens and then returns a result to the host activity. A
 * sign-in click, or the auto-login in onResume, fills mUsername and mPassword and calls
 * signinAccount, which starts ASUSLoginTask. The task queries AAEAuthenticator and AWSLogin,
 * merges their bundles, and hands the merged bundle to onAuthenticationResult. That method either
 * shows a mapped error through onAuthenticationFailed, or calls addAccount, which writes the
 * account and tokens and then calls setResult to finish the activity. The host activity is cast
 * both to ASUSAccountLoginActivity and to AsusLoginProxy.
 */
package com.teltario.service.asuscloud.client;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.service.AccountAuthenticator.R;
import com.teltario.service.AccountAuthenticator.helper.CloudsProvider;
import com.teltario.service.AccountAuthenticator.helper.TokenUtils;
import com.teltario.service.asuscloud.AAEAuthenticator;
import com.teltario.service.asuscloud.ASUSAccountLoginActivity;
import com.teltario.service.asuscloud.ConstantValue;

public class AsusLoginFragment extends AccountFragment implements View.OnClickListener, View.OnFocusChangeListener {

    public static String TAG = AsusLoginFragment.class.getSimpleName();
    public static String INTEGRATE_REPLAY = "asus_account_integrate_replay";
    private ScrollView uiView;
    private LinearLayout loadingView;
    private AutoCompleteTextView idEdit;
    private EditText pw;
    private TextView errorMessage;
    private TextView forgetPassword;
    private Button signinBtn;
    private AlertDialog mAlertAbout;
    private Context mContext;
    private CheckBox cb_showPasswd;
    /**
     * Encrypts the password before it is stored as the account password; onDestroy nulls it.
     */
    private AESEncryptor mEncryptor;
    /**
     * Filled from the intent extra "authAccount", from the id field on a sign-in click, or from
     * the proxy in onResume, and then read by the background task.
     */
    public String mUsername = null;
    /**
     * Kept as typed. ASUSLoginTask, addAccount and setResult all read it after the task finishes.
     */
    private String mPassword = null;
    /**
     * Set only by autoLogin and cleared in setResult after the success toast is shown.
     */
    private boolean isAutoLogin = false;
    /**
     * Chooses which value addAccount writes under the rememberaccount user-data key; it starts
     * false.
     */
    private boolean isRemoveAccount = false;
    /**
     * Kept so onHomeAsUp can cancel a sign-in that is still running.
     */
    private ASUSLoginTask mASUSLoginTask = null;
    private AccountManager mAccountManager;
    /**
     * The successful result bundle, saved by onAuthenticationResult so that setResult can build
     * the returned extras from it.
     */
    private Bundle mResult = null;
    /**
     * The token type the host activity asked for; setResult uses it to decide which token to
     * return as authtoken.
     */
    private String mAuthTokenLable = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before mContext is set, so checkRelogin reads the activity directly. It may finish
        // the activity and show a toast, but onCreate still continues.
        checkRelogin();
        mContext = getActivity();
        // Needs a context, so it is created only after mContext is assigned.
        mEncryptor = new AESEncryptor(mContext);
        mAccountManager = AccountManager.get(getActivity().getApplicationContext());
        mAuthTokenLable = ((ASUSAccountLoginActivity) getActivity()).getmAuthTokenLable();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.asus_login_fragment, container, false);

        initView(rootView);
        // The form starts visible with the loading panel hidden; signinAccount swaps the two and
        // the failure and cancel paths swap them back.
        loadingView.setVisibility(View.INVISIBLE);
        uiView.setVisibility(View.VISIBLE);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        // Clears the focus listeners on both fields and dismisses any open dialog once the
        // fragment is destroyed.
        if (idEdit != null) {
            idEdit.setOnFocusChangeListener(null);
        }
        if (pw != null) {
            pw.setOnFocusChangeListener(null);
        }
        mAccountManager = null;
        mEncryptor = null;
        if (mAlertAbout != null) {
            mAlertAbout.dismiss();
            mAlertAbout = null;
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result code other than 100000 finishes the host activity.
        if (resultCode != 100000) {
            ((ASUSAccountLoginActivity) getActivity()).finish();
        }
    }

    private void initView(View rootView) {
        idEdit = (AutoCompleteTextView) rootView.findViewById(R.id.login_id_edit);
        // A click on the id field opens its autocomplete dropdown through onClick.
        idEdit.setOnClickListener(this);
        pw = (EditText) rootView.findViewById(R.id.login_password_edit);
        errorMessage = (TextView) rootView.findViewById(R.id.error_message);

        forgetPassword = (TextView) rootView.findViewById(R.id.forget_password);
        forgetPassword.setOnClickListener(this);

        cb_showPasswd = (CheckBox) rootView.findViewById(R.id.login_show_passwd);
        // Switches the password field between plain and masked text, then setCursor moves the
        // caret back to the end of the text.
        cb_showPasswd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (cb_showPasswd.isChecked()) {
                    pw.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    pw.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                setCursor();
            }
        });

        loadingView = (LinearLayout) rootView.findViewById(R.id.loading);
        uiView = (ScrollView) rootView.findViewById(R.id.login_ui);
        signinBtn = (Button) rootView.findViewById(R.id.sign_in);
        signinBtn.setOnClickListener(this);

        // When the launching intent names an account, the id field is filled and made
        // non-focusable, so only the password can be typed.
        mUsername = getActivity().getIntent().getStringExtra("authAccount");
        if (mUsername != null) {
            idEdit.setText(mUsername);
            idEdit.setFocusable(false);
        }
    }

    /**
     * Called from onResume with credentials taken from the proxy. Setting isAutoLogin makes
     * setResult show a success toast.
     */
    private void autoLogin() {
        checkRelogin();
        isAutoLogin = true;
        signinAccount();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        int resId = v.getId();
        if (resId == R.id.login_id_edit) {
            if (hasFocus) {
                Log.d("ASUSServiceAccountAuthenticator", "show dropdown");
                idEdit.showDropDown();
            }
        }
    }

    /**
     * While a sign-in is running, Up returns to the form and cancels the task with interruption; a
     * cancelled AsyncTask does not call onPostExecute, so no result is applied. Otherwise Up is
     * handled by AccountFragment.
     */
    @Override
    public void onHomeAsUp() {
        if (loadingView.getVisibility() == View.VISIBLE) {
            loadingView.setVisibility(View.GONE);
            uiView.setVisibility(View.VISIBLE);
            if (mASUSLoginTask != null) {
                mASUSLoginTask.cancel(true);
                mASUSLoginTask = null;
            }
        } else {
            super.onHomeAsUp();
        }
    }

    @Override
    public void onClick(View v) {
        int resId = v.getId();
        if (R.id.login_id_edit == resId) {
            idEdit.showDropDown();
        } else if (R.id.forget_password == resId) {
            // Opens the password-recovery page in a browser through an ACTION_VIEW intent.
            Intent intentForget = new Intent(Intent.ACTION_VIEW, Uri.parse("https://account.example/forgot.aspx"));
            startActivity(intentForget);
        } else if (R.id.sign_in == resId) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            // Hides the keyboard before the typed id and password are read.
            imm.hideSoftInputFromWindow(idEdit.getWindowToken(), 0);
            mUsername = idEdit.getText().toString();
            mPassword = pw.getText().toString();
            checkRelogin();
            signinAccount();
        }
    }

    /**
     * Each call creates a new task because an AsyncTask instance can run only once. It also clears
     * the previous error text and shows the loading panel.
     */
    private void signinAccount() {
        errorMessage.setText("");
        mASUSLoginTask = new ASUSLoginTask();
        mASUSLoginTask.execute();
        loadingView.setVisibility(View.VISIBLE);
        uiView.setVisibility(View.INVISIBLE);
    }

    public void onAuthenticationResult(Bundle result) {
        // Acts only while the fragment is attached and its activity is not finishing; in every
        // other case the result is dropped without any change to the UI.
        if (getActivity() != null && !(getActivity() != null && getActivity().isFinishing())) {
            final String accountType = result.getString(AccountManager.KEY_ACCOUNT_TYPE);
            String accountName = result.getString(AccountManager.KEY_ACCOUNT_NAME);
            // Falls back to ERROR_CODE_INVALID_RESPONSE when the bundle has no errorCode.
            int errorCode = result.getInt("errorCode", AccountManager.ERROR_CODE_INVALID_RESPONSE);
            // A missing or empty name counts as failure. The task adds a name only when the second
            // service returns code 0, so an empty-username run (code 11) shows the no_username
            // text and a second-service code of 1 shows signin_failed.
            if (accountName == null || accountName == "" || accountName.length() == 0) {
                onAuthenticationFailed(result.getInt("errorCode"));
                return;
            }
            // Also fails when a name is present but the code is nonzero.
            if (errorCode != 0) {
                onAuthenticationFailed(errorCode);
                return;
            }
            mResult = result;
            final Account account = new Account(accountName, accountType);
            addAccount(account, result);
        }
    }

    /**
     * Writes the encrypted password and both tokens. If TokenUtils reports an authenticator for
     * the account type, they go through AccountManager; otherwise only the two tokens are inserted
     * into CloudsProvider. Both paths end in setResult.
     */
    public void addAccount(Account account, Bundle result) {
        String encrypted = mEncryptor.encryption(mPassword);
        String aaeToken = result.getString("com.teltario.asusservice.aae", null);
        String awsToken = result.getString("com.teltario.asusservice.aws", null);
        String ssoflag = result.getString("ssoflag", null);

        if (TokenUtils.getInstance(getActivity()).hasAuthenticator(account.type)) {
            // addAccountExplicitly returns false when the account already exists, and in that case
            // only the stored password is replaced.
            if (!mAccountManager.addAccountExplicitly(account, encrypted, null)) {
                Log.w(TAG, "===== already has this account, setPassword instead =====");
                mAccountManager.setPassword(account, encrypted);
            }

            if (isRemoveAccount) {
                mAccountManager.setUserData(account, "com.teltario.account.rememberaccount",
                        "remove account");
            } else {
                mAccountManager.setUserData(account, "com.teltario.account.rememberaccount",
                        ConstantValue.REMEMBER_ACCOUNT);
            }
            mAccountManager.setAuthToken(account, "com.teltario.asusservice.aae", aaeToken);
            mAccountManager.setAuthToken(account, "com.teltario.asusservice.aws", awsToken);
            // Because the task merges the second service's bundle after the AAE bundle, its
            // ssoflag wins when both services return one; the flag is saved only when present.
            if (ssoflag != null) {
                mAccountManager.setUserData(account, "ssoflag", ssoflag);
            }
        } else {
            CloudsProvider.getInstance(mContext).insertToken(account, "com.teltario.asusservice.aae", aaeToken);
            CloudsProvider.getInstance(mContext).insertToken(account, "com.teltario.asusservice.aws", awsToken);
        }

        setResult();

    }

    /**
     * Restores the form and maps numeric codes to error strings. Codes 11 and 12 come from the
     * task's own input checks, and any unlisted code shows signin_failed, the same text as code 1.
     */
    private void onAuthenticationFailed(int errCode) {
        loadingView.setVisibility(View.GONE);
        uiView.setVisibility(View.VISIBLE);
        String error;
        switch (errCode) {
            case 7:
                error = getResources().getString(R.string.invalid_xml);
                break;
            case 6:
                error = getResources().getString(R.string.server_error);
                break;
            case 2:
                error = getResources().getString(R.string.invalid_server_id);
                break;
            case 5:
                error = getResources().getString(R.string.no_user_exist);
                break;
            case 4:
                error = getResources().getString(R.string.no_right);
                break;
            case 3:
                error = getResources().getString(R.string.no_device);
                break;
            case 1:
                error = getResources().getString(R.string.signin_failed);
                break;
            case 11:
                error = getResources().getString(R.string.no_username);
                break;
            case 12:
                error = getResources().getString(R.string.no_password);
                break;
            case 10:
                error = getResources().getString(R.string.unsupported_area);
                break;

            default:
                error = getResources().getString(R.string.signin_failed);
                break;
        }
        errorMessage.setText(error);
        Log.d(TAG, "AAE error:" + String.valueOf(errCode));
    }

    /**
     * Runs on a worker thread and always returns a bundle that carries an errorCode; onPostExecute
     * hands it to onAuthenticationResult on the UI thread.
     */
    public class ASUSLoginTask extends AsyncTask<Void, Void, Bundle> {

        @Override
        protected Bundle doInBackground(Void... params) {
            Bundle aws_result = null;
            Bundle AAE_result = null;
            String aae_ssoflag = null;
            String aws_ssoflag = null;
            int aae_errorCode = 0;
            int aws_errorCode = 0;
            Bundle ret = new Bundle();
            // The empty-input checks come before any network call: a null or empty username gives
            // 11 and a null or empty password gives 12.
            if (mUsername != null && mUsername.length() != 0) {
                if (mPassword != null && mPassword.length() != 0) {
                    AAEAuthenticator authentcatorAAE = new AAEAuthenticator(mContext);
                    // The two service calls run one after the other on this thread; the task waits
                    // for both before going on.
                    AAE_result = authentcatorAAE.AAEAuthentication(mUsername, mPassword, 0);

                    AWSLogin awsLogin = new AWSLogin(mContext);
                    aws_result = awsLogin.authenticate(mUsername, mPassword);

                    // A third sign-in call whose return value is not read.
                    authentcatorAAE.ASUSAccountLogin(mUsername, mPassword);
                    aae_ssoflag = AAE_result.getString("ssoflag", null);
                    aws_ssoflag = aws_result.getString("ssoflag", null);
                    Log.d(TAG, "ASUSLoginTask aws_ssoflag:" + aws_ssoflag + ", aae_ssoflag:" + aae_ssoflag);
                    aae_errorCode = AAE_result.getInt("errorCode", 0);
                    aws_errorCode = aws_result.getInt("errorCode", 0);
                    Log.d(TAG, "ASUSLoginTask aae_errorCode:" + aae_errorCode + ", aws_errorCode:" + aws_errorCode);
                    // Only the second service's code decides success; the AAE code is only logged.
                    // On success the bundle gets the name, a fixed account type, then all AAE
                    // entries, then all second-service entries, so any key present in both takes
                    // the later value.
                    if (aws_errorCode == 0) {
                        ret.putString(AccountManager.KEY_ACCOUNT_NAME, mUsername);
                        ret.putString(AccountManager.KEY_ACCOUNT_TYPE, "com.teltario.account.asusservice");
                        ret.putAll(AAE_result);
                        ret.putAll(aws_result);
                    }
                    // Written after the putAll calls, so it replaces any errorCode they copied in.
                    // For example, AAE code 3 with a second-service code of 0 still gives 0, which
                    // means success.
                    ret.putInt("errorCode", aws_errorCode);
                } else {
                    ret.putInt("errorCode", 12);
                }
            } else {
                ret.putInt("errorCode", 11);
            }

            return ret;
        }

        @Override
        protected void onPostExecute(Bundle result) {

            onAuthenticationResult(result);
        }
    }

    /**
     * The authtoken extra is set only when the requested label matches one of the two token keys,
     * and is left out otherwise. The password extra is the trimmed, lower-cased password passed
     * through AESEncryptor.convertToMD5, so " Abc " is hashed as "abc".
     */
    private void setResult() {
        Intent intent = new Intent("com.teltario.accounts.addasus");
        Bundle bundle = new Bundle();
        if ("com.teltario.asusservice.aae".equals(mAuthTokenLable)) {
            bundle.putString("authtoken", mResult.getString("com.teltario.asusservice.aae"));
        } else if ("com.teltario.asusservice.aws".equals(mAuthTokenLable)) {
            bundle.putString("authtoken", mResult.getString("com.teltario.asusservice.aws"));
        }
        bundle.putString("authAccount", mResult.getString(AccountManager.KEY_ACCOUNT_NAME));
        bundle.putString("accountType", mResult.getString(AccountManager.KEY_ACCOUNT_TYPE));
        bundle.putString("authTokenLabelKey", mAuthTokenLable);
        bundle.putString("password", AESEncryptor.convertToMD5(mPassword.trim().toLowerCase()));

        intent.putExtras(bundle);
        ((ASUSAccountLoginActivity) getActivity()).setResult(Activity.RESULT_OK, intent);
        ((ASUSAccountLoginActivity) getActivity()).setAccountAuthenticatorResult(bundle);

        // The success toast appears only on the auto-login path; the flag is reset first.
        if (isAutoLogin) {
            isAutoLogin = false;
            Toast.makeText(getActivity(), getActivity().getResources()
                            .getString(R.string.asus_registe_success_title), Toast.LENGTH_LONG)
                    .show();
        }
        loadingView.setVisibility(View.GONE);
        getActivity().finish();
    }

    /**
     * Places the caret at the end of the password when the text is Spannable; any other text is
     * left unchanged.
     */
    private void setCursor() {
        CharSequence text = pw.getText();
        if (text instanceof Spannable) {
            Spannable spanText = (Spannable) text;
            Selection.setSelection(spanText, text.length());
        }
    }

    @Override
    public void onResume() {
        // When the proxy holds a user name, the credentials are taken and then cleared in the
        // proxy so that a later resume does not sign in again. This runs before super.onResume.
        if (((AsusLoginProxy) getActivity()).getUserName() != null) {
            mUsername = ((AsusLoginProxy) getActivity()).getUserName();
            mPassword = ((AsusLoginProxy) getActivity()).getPassword();

            ((AsusLoginProxy) getActivity()).setUserInfo(null, null);
            autoLogin();
        }
        super.onResume();
    }

    /**
     * When the activity reports a relogin, it finishes the activity and shows a one-account
     * notice. It does not return a signal, so callers such as onClick still go on to sign in.
     */
    private void checkRelogin() {
        ASUSAccountLoginActivity accountActivity = (ASUSAccountLoginActivity) getActivity();
        if (accountActivity.isRelogin()) {
            accountActivity.finish();
            Toast
                    .makeText(accountActivity,
                            accountActivity.getResources().getString(R.string.asus_account_only_one_alert),
                            Toast.LENGTH_LONG).show();
        }
    }
}
