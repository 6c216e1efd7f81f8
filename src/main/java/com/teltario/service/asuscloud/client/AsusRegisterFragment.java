/*
 * Runs a sign-up form for a cloud account. It checks an email-style ID, a password typed twice, a
 * country code and a required terms checkbox, then registers in the background and hands the
 * outcome to the host activity. initView wires every widget and listener. The sign-up click runs
 * the checks and starts AAERegistTask, whose onPostExecute calls onRegistResult on the UI thread.
 * The click handler, the task and the result handler share registId, registPw and selectedRegion.
 * The host activity must implement AsusLoginProxy, which receives page switches and, on success,
 * the new credentials.
 */
package com.teltario.service.asuscloud.client;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.teltario.service.AccountAuthenticator.R;
import com.teltario.service.asuscloud.AAEAuthenticator;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AsusRegisterFragment extends AccountFragment {
	public static final String TAG = AsusRegisterFragment.class.getSimpleName();

	private LinearLayout loadingView;
	private ScrollView uiView;
	private Spinner spin_countries;
	private EditText et_passwd;
	private EditText et_confirmPasswd;
	private CheckBox cb_showPasswd;
	private CheckBox cb_articleAws;
	private CheckBox cb_articleDate;
	/**
	 * Sign-up is refused while this is false; only the terms checkbox listener changes it.
	 */
	private boolean bl_articleAws = true;
	private boolean bl_articleDate = false;
	private Button bt_cancle;
	private Button bt_signUp;
	
	/**
	 * Set on each sign-up click, read by the background task, and passed to the activity after a
	 * successful registration.
	 */
	private String registId = null;
	private String registPw = null;
	/**
	 * Three-letter country code sent with the registration; it starts from the device locale and
	 * then follows the spinner.
	 */
	private String selectedRegion = null;
	private TextView tv_errorMessage;
	
	/**
	 * Kept so onHomeAsUp can cancel a running registration; null when none was started or after
	 * cancelling.
	 */
	private AAERegistTask mAAERegistTask = null;

	private Context mContext;
	
	private AutoCompleteTextView aet_registId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// mContext is the host activity, used for resources, the input method service and the
		// background authenticator.
		mContext = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.asus_register_fragment,
				container, false);
		initView(rootView);
		return rootView;
	}

	/**
	 * Each call replaces the previous message, and the view stays visible once shown.
	 */
	private void showErrorMessage(String meg) {
		tv_errorMessage.setVisibility(View.VISIBLE);
		tv_errorMessage.setText(meg);
	}

	private void initView(View rootView) {

		loadingView = (LinearLayout)rootView.findViewById(R.id.loading);
		uiView = (ScrollView)rootView.findViewById(R.id.registe_ui);
		spin_countries = (Spinner) rootView.findViewById(R.id.country_region_spinner);
		aet_registId = (AutoCompleteTextView) rootView.findViewById(R.id.registe_id_edit);
		et_passwd = (EditText) rootView.findViewById(R.id.registe_password_edit);
		et_confirmPasswd = (EditText) rootView.findViewById(R.id.confirm_password_edit);
		cb_showPasswd = (CheckBox) rootView.findViewById(R.id.check_show_passwd);
		cb_articleAws = (CheckBox) rootView.findViewById(R.id.article_asus_aws);
		cb_articleDate = (CheckBox) rootView.findViewById(R.id.article_asus_date);
		bt_cancle = (Button) rootView.findViewById(R.id.sign_cancle);
		bt_signUp = (Button) rootView.findViewById(R.id.sign_up);
		tv_errorMessage = (TextView) rootView.findViewById(R.id.error_message);
		
		// setSpanToTV writes into cb_articleAws, so it must run after that checkbox is bound
		// above.
		String str_article = getResources().getString(R.string.article_one);
		setSpanToTV(str_article);

		cb_showPasswd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Both password fields switch in the same branch, so they always show or hide
				// their text together.
				if (cb_showPasswd.isChecked()) {
					et_passwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
					et_confirmPasswd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				} else {
					et_passwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
					et_confirmPasswd.setTransformationMethod(PasswordTransformationMethod.getInstance());
				}
				// Puts the caret back at the end of each field after the display mode changes.
				setCursor(et_passwd);
				setCursor(et_confirmPasswd);

			}
		});

		cb_articleAws.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				if (cb_articleAws.isChecked()) {
					bl_articleAws = true;

				} else {
					bl_articleAws = false;

				}

			}
		});
		
		cb_articleDate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				if (cb_articleDate.isChecked()) {
					bl_articleDate = true;

				} else {
					bl_articleDate = false;

				}

			}
		});

		// The two arrays are matched by index: the spinner shows country_name[i] and the request
		// sends country_id[i], so both must keep the same order and length.
		final String[] country_name = getResources().getStringArray(
				R.array.country_names);
		final String[] country_id = getResources().getStringArray(
				R.array.country_ids);
		ArrayAdapter<String> _Adapter = new ArrayAdapter<String>(mContext, R.layout.asus_spinner_item, 
				country_name);
		spin_countries.setAdapter(_Adapter);
		
		// Preselects the device's country. If the locale's ISO3 code sits at index 5 of
		// country_ids, row 5 is selected. If nothing matches, the spinner keeps its default row
		// and selectedRegion keeps the locale code until a selection event replaces it.
		selectedRegion = Locale.getDefault().getISO3Country();
        for(int i = 0; i < country_id.length; i++)
        {
        	if(selectedRegion.equals(country_id[i]))
        	{
        		spin_countries.setSelection(i);
        	}
        }
        
		spin_countries.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
			
				// position indexes country_id directly, which relies on the index match with
				// country_name.
				selectedRegion = country_id[position];
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});
		
		bt_signUp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				registId = aet_registId.getText().toString();
				registPw = et_passwd.getText().toString();
				String confirmPw = et_confirmPasswd.getText().toString();
					
				// The checks run in the order ID, passwords, region, terms, and only the first
				// failure is shown. The task starts only when all four pass.
				if (!checkRegistID(registId)) {
					showErrorMessage(mContext.getResources().getString(
							R.string.asus_account_registe_id_error));
				} else{
					
					String checkResult = checkPassword(registPw, confirmPw);
					if(checkResult != null){
						showErrorMessage(checkResult);
					}else{
						
						if (selectedRegion == null || selectedRegion.length() <= 0) {
							showErrorMessage(mContext.getResources().getString(
									R.string.asus_account_registe_country_error));
						} else {
							if (bl_articleAws == false) {
								showErrorMessage(mContext.getResources().getString(
										R.string.asus_account_registe_policy_error));
							} else {
								// The form and both buttons stay hidden behind the loading view
								// until onRegistResult or onHomeAsUp brings them back.
								mAAERegistTask = new AAERegistTask();
								mAAERegistTask.execute();
								loadingView.setVisibility(View.VISIBLE);
								bt_signUp.setVisibility(View.INVISIBLE);
								bt_cancle.setVisibility(View.INVISIBLE);
								uiView.setVisibility(View.INVISIBLE);
								
							}
						}
					}			
				}
			}
		});
		
		bt_cancle.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {		
				try {
					// Hides the keyboard before leaving. A failure here is only logged, so the
					// page switch still happens.
					InputMethodManager mInputMethodManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
					if(mInputMethodManager!=null){
						mInputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
					}
				} catch (Exception e) {
					Log.e(TAG, "bt_cancle Exception:" + e.toString());
				}
				// The cast requires the host activity to implement AsusLoginProxy; otherwise it
				// throws ClassCastException.
				AsusLoginProxy proxy = (AsusLoginProxy) getActivity();
				proxy.turnToPage(0);
			}
		});

	}

	// Turns the four quoted segments of the article text into links; falls back to plain text
	private void setSpanToTV(String str_article) {
		// Marks default to ASCII double quotes, and corner brackets replace them only when both
		// are found past index 0. A segment starts one past an opening mark and ends at the next
		// closing mark, so each link covers only the quoted words. For example, in Accept "Terms"
		// the quote at 7 gives start 8, and the next quote gives end 13.
		int end = 0;
		
		String pre = "\"";
		String after = "\"";
		
		if(str_article.indexOf("「") > 0 && str_article.indexOf("」") > 0){
			pre = "「";
			after = "」";
		}
		SpannableString sp = new SpannableString(str_article);
		int first_start = str_article.indexOf(pre, end) + 1;
		int first_end = str_article.indexOf(after, first_start);
		
		// When the text has no mark at all, indexOf gives -1, so start is 0 and end is -1. The
		// checkbox then gets the plain text with no links.
		if(first_start > first_end){
			cb_articleAws.setText(str_article);
		}else{
			// Segments alternate between two URLs: the first and third link to the forum site, the
			// second and fourth to the privacy policy.
			String othersforum_site_url = getResources().getString(R.string.othersforum_site_url);
			String privacy_policy_url = getResources().getString(R.string.privacy_policy_url);
			sp.setSpan(new URLSpan(othersforum_site_url), first_start, first_end,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			int second_start = str_article.indexOf(pre, first_end + 1) + 1;
			int second_end = str_article.indexOf(after, second_start);
			if(second_start > second_end){
				cb_articleAws.setText(str_article);
			}else{				
				sp.setSpan(new URLSpan(privacy_policy_url), second_start, second_end,
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				
				int third_start = str_article.indexOf(pre, second_end + 1) + 1;
				int third_end = str_article.indexOf(after, third_start);
				if(third_start > third_end){
					cb_articleAws.setText(str_article);
				}else{	
					sp.setSpan(new URLSpan(othersforum_site_url), third_start, third_end,
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					
					int four_start = str_article.indexOf(pre, third_end + 1) + 1;
					int four_end = str_article.indexOf(after, four_start);
					if(four_start > four_end){
						cb_articleAws.setText(str_article);
					}else{
						sp.setSpan(new URLSpan(privacy_policy_url), four_start, four_end,
								Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						// The spans are applied only after all four segments are found.
						// LinkMovementMethod makes the links respond to taps.
						cb_articleAws.setText(sp);
						cb_articleAws.setMovementMethod(LinkMovementMethod.getInstance());
					}
				}

			}

		}
					
	}

	private boolean checkRegistID(String registId) {

		boolean bRegistId = false;
		if ((registId != null) && (registId.length() > 0)) {
			String check = "^[a-z0-9A-Z]([_|\\.]?[a-z0-9A-Z])+@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";
			Pattern regex = Pattern.compile(check);
			Matcher matcher = regex.matcher(registId);
			bRegistId = matcher.matches();

		} else {
			bRegistId = false;
		}
		
		return bRegistId;

	}
	/**
	 * Returns null when the passwords are acceptable; otherwise it returns the message for the
	 * first failed check. The order is empty password, empty confirmation, mismatch, then a length
	 * outside 8 to 25 inclusive. For example, "abc" typed twice passes the match check and fails
	 * on length.
	 */
	private String checkPassword(String registPw, String confirmPassword){
		String errorMeg = null;
		if ((registPw == null) || (registPw.length() <= 0)) {
			errorMeg = getResources().getString(R.string.asus_account_registe_pw_error_1);
		}else{
			if ((confirmPassword == null) || (confirmPassword.length() <= 0)) {
				errorMeg = getResources().getString(R.string.asus_account_registe_pw_error_2);
			}else{
				if (!registPw.equals(confirmPassword)) {
					errorMeg = getResources().getString(R.string.asus_account_registe_pw_error_3);
				}else{
					if(registPw.length() < 8 || registPw.length() > 25){
						errorMeg = getResources().getString(R.string.asus_account_registe_pw_error_4);
					}
				}
				
			}
		}
		return errorMeg;
	}

	/**
	 * Runs on the UI thread from onPostExecute. A RegistResult of 1 passes the typed ID and
	 * password to the activity and moves on; if the fragment has no activity, that step is
	 * skipped. Any other value restores the form and shows RegistReturn, replaced by a local
	 * message when the code is 0.
	 */
	public void onRegistResult(Bundle result) {
		int status =  result.getInt("RegistResult");
		
		loadingView.setVisibility(View.INVISIBLE);
		
		if(status == 1){
			AsusLoginProxy proxy = (AsusLoginProxy)getActivity();
			if(proxy!=null){
				proxy.setUserInfo(registId, registPw);
				proxy.turnToPage(2);
			}
		}else{
			uiView.setVisibility(View.VISIBLE);
			bt_signUp.setVisibility(View.VISIBLE);
			bt_cancle.setVisibility(View.VISIBLE);
			String msg = result.getString("RegistReturn");			
			int regResult = result.getInt("RegistResult");
			if(regResult == 0)
				msg = mContext.getResources().getString(R.string.asus_response_resultdata);
			showErrorMessage(msg);
		}
	}
	
	/**
	 * Places the caret at the end of the field. Only Spannable text can carry a selection, so
	 * other text is left alone.
	 */
	private void setCursor(EditText passwd) {
		CharSequence text = passwd.getText();
		if (text instanceof Spannable) {
			Spannable spanText = (Spannable) text;
			Selection.setSelection(spanText, text.length());
		}
	}

	/**
	 * A visible loading view means a registration is running, so Up returns to the form and
	 * cancels the task. A cancelled AsyncTask does not deliver onPostExecute, so onRegistResult is
	 * not called for it. Otherwise the default handling applies.
	 */
	@Override
	public void onHomeAsUp() {
		
		if(loadingView.getVisibility() == View.VISIBLE){
			loadingView.setVisibility(View.GONE);
			uiView.setVisibility(View.VISIBLE);
			bt_signUp.setVisibility(View.VISIBLE);
			bt_cancle.setVisibility(View.VISIBLE);
			if(mAAERegistTask != null){
				mAAERegistTask.cancel(true);
				mAAERegistTask = null;
			}
		}else{
			super.onHomeAsUp();
		}
	}

	/**
	 * Builds a new AAEAuthenticator on each run and calls AAERegiste off the UI thread with the
	 * values captured at the click.
	 */
	public class AAERegistTask extends AsyncTask<Void, Void, Bundle> {

		@Override
		protected Bundle doInBackground(Void... params) {
			AAEAuthenticator authentcatorAAE = new AAEAuthenticator(mContext);
			Bundle AAERegistResult = authentcatorAAE.AAERegiste(registId,
					registPw,selectedRegion);
			return AAERegistResult;
		}

		@Override
		protected void onPostExecute(Bundle result) {
			onRegistResult(result);
		}

	}
}
