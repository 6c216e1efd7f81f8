/*
 * Builds the account sign-up form and drives registration. bindViews attaches helper listeners
 * that write back into the fragment's package-visible fields (agreement flags, countryCode,
 * entered credentials). SignUpClickListener checks those fields with isValidEmail and
 * validatePassword and starts a RegisterTask, which calls handleRegisterResult when it finishes.
 * While a request runs, the loading layout replaces the form, and goToStartPage uses that
 * visibility to decide whether back cancels the task or leaves the page.
 */
package com.teltario.service.asuscloud.client;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.teltario.service.AccountAuthenticator.Arrays2;
import com.teltario.service.AccountAuthenticator.Ids;
import com.teltario.service.AccountAuthenticator.Layouts;
import com.teltario.service.AccountAuthenticator.Strings;

import java.util.regex.Pattern;

public class RegisterFragment extends BaseLoginFragment {

    public static final String TAG3 = RegisterFragment.class.getSimpleName();
    Context context;
    LinearLayout loadingLayout;
    ScrollView formScroll;
    private Spinner countrySpinner;
    AutoCompleteTextView idEdit;
    EditText passwordEdit;
    EditText confirmPasswordEdit;
    CheckBox showPasswordCheck;
    CheckBox awsAgreementCheck;
    CheckBox dateAgreementCheck;
    Button cancelButton;
    Button signUpButton;
    private TextView errorMessage;

    /**
     * Starts true; after any change AwsAgreementListener sets it from the checkbox, and sign-up is
     * refused while it is false.
     */
    boolean awsAgreed = true;
    boolean dateAgreed = false;
    /**
     * Filled by SignUpClickListener and the country spinner before a RegisterTask starts; the task
     * sends all three, and a successful result saves accountId and password.
     */
    String accountId = null, password = null, countryCode = null;
    /**
     * The registration in flight, kept so goToStartPage can cancel it; cleared after cancelling.
     */
    RegisterTask registerTask = null;

    @Override
    public void goToStartPage() {
        // A visible loading layout means a registration is in flight, so back restores the form
        // and buttons and cancels the task instead of leaving the page; otherwise the base class
        // decides.
        if (loadingLayout.getVisibility() == View.VISIBLE) {
            loadingLayout.setVisibility(View.GONE);
            formScroll.setVisibility(View.VISIBLE);
            signUpButton.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.VISIBLE);
            if (registerTask != null) {
                registerTask.cancel(true);
                registerTask = null;
            }
        } else {
            super.goToStartPage();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
        View view;
        view = inflater.inflate(Layouts.asus_register_fragment, container, false);
        bindViews(view);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stored here because onCreate runs before onCreateView, so bindViews, the adapter and the
        // listeners find it set.
        context = getActivity();
    }

    private void bindViews(View view) {
        loadingLayout = (LinearLayout) view.findViewById(Ids.loading);
        formScroll = (ScrollView) view.findViewById(Ids.registe_ui);
        countrySpinner = (Spinner) view.findViewById(Ids.country_region_spinner);
        idEdit = (AutoCompleteTextView) view.findViewById(Ids.registe_id_edit);
        passwordEdit = (EditText) view.findViewById(Ids.registe_password_edit);
        confirmPasswordEdit = (EditText) view.findViewById(Ids.confirm_password_edit);
        showPasswordCheck = (CheckBox) view.findViewById(Ids.check_show_passwd);
        awsAgreementCheck = (CheckBox) view.findViewById(Ids.article_asus_aws);
        dateAgreementCheck = (CheckBox) view.findViewById(Ids.article_asus_date);
        cancelButton = (Button) view.findViewById(Ids.sign_cancle);
        signUpButton = (Button) view.findViewById(Ids.sign_up);
        errorMessage = (TextView) view.findViewById(Ids.error_message);

        setAgreementLinks(getResources().getString(Strings.article_one));

        showPasswordCheck.setOnCheckedChangeListener(new PasswordVisibilityListener2(this));
        awsAgreementCheck.setOnCheckedChangeListener(new AwsAgreementListener(this));
        dateAgreementCheck.setOnCheckedChangeListener(new DateAgreementListener(this));

        String[] countryNames = getResources().getStringArray(Arrays2.country_names);
        String[] countryIds = getResources().getStringArray(Arrays2.country_ids);
        ArrayAdapter<String> countryAdapter = new ArrayAdapter<String>(context, Layouts.asus_spinner_item, countryNames);
        countrySpinner.setAdapter(countryAdapter);
        // Preselects the entry whose id equals the default locale's three-letter country code; for
        // example, country TW gives TWN and selects that index. With no match nothing is selected
        // here, and countryCode still holds the locale's code, which is empty when the locale has
        // no country.
        countryCode = java.util.Locale.getDefault().getISO3Country();
        for (int notFound = 0; notFound < countryIds.length; notFound++) {
            if (countryCode.equals(countryIds[notFound])) {
                countrySpinner.setSelection(notFound);
            }
        }
        countrySpinner.setOnItemSelectedListener(new CountrySelectedListener(this, countryIds));
        signUpButton.setOnClickListener(new SignUpClickListener(this));
        cancelButton.setOnClickListener(new CancelClickListener(this));
    }

    /**
     * Collapses the selection to just past the last character; only Spannable text carries a
     * selection, so other text is left untouched.
     */
    void moveCursorToEnd(final EditText target) {
        Editable text = target.getText();
        if (text instanceof Spannable) {
            Selection.setSelection((Spannable)text, text.length());
        }
    }

    void showError(final String message) {
        errorMessage.setVisibility(View.VISIBLE);
        errorMessage.setText(message);
    }

    /**
     * Turns four bracketed phrases of the agreement text into links, in the order forum, privacy
     * policy, forum, privacy policy. Each phrase runs from one past an opening bracket up to the
     * next closing bracket; for example, in a "b" c the quote at index 2 gives the span [3, 4),
     * the letter b. The links are shown, and made tappable, only when all four phrases are found;
     * otherwise the checkbox shows the plain text.
     */
    private void setAgreementLinks(String text) {
        String leftBracket = "\"", rightBracket = "\"";

        // Use the corner brackets "「", "」" when the text contains both after its first character.
        if ((text.indexOf("\u300c") > 0) && (text.indexOf("\u300d") > 0)) {
            leftBracket = "\u300c";
            rightBracket = "\u300d";
        }
        SpannableString links = new SpannableString(text);
        // first link
        int linkStart = text.indexOf(leftBracket, 0) + 1;
        int linkEnd = text.indexOf(rightBracket, linkStart);
        if (linkStart <= linkEnd) {
            String forumLink = getResources().getString(Strings.othersforum_site_url);
            links.setSpan(new URLSpan(forumLink), linkStart, linkEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // second link
            linkStart = text.indexOf(leftBracket, linkEnd + 1) + 1;
            linkEnd = text.indexOf(rightBracket, linkStart);
            if (linkStart <= linkEnd) {
                String privacyPolicyLink = getResources().getString(Strings.privacy_policy_url);
                links.setSpan(new URLSpan(privacyPolicyLink), linkStart, linkEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // third link
                linkStart = text.indexOf(leftBracket, linkEnd + 1) + 1;
                linkEnd = text.indexOf(rightBracket, linkStart);
                if (linkStart <= linkEnd) {
                    links.setSpan(new URLSpan(forumLink), linkStart, linkEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // fourth link
                    linkStart = text.indexOf(leftBracket, linkEnd+1)+1;
                    linkEnd = text.indexOf(rightBracket, linkStart);
                    if (linkStart <= linkEnd) {
                        links.setSpan(new URLSpan(privacyPolicyLink), linkStart, linkEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        awsAgreementCheck.setText(links);
                        awsAgreementCheck.setMovementMethod(LinkMovementMethod.getInstance());
                    } else{
                        awsAgreementCheck.setText(text);
                    }
                } else{
                    awsAgreementCheck.setText(text);
                }
            } else {
                awsAgreementCheck.setText(text);
            }
        } else {
            awsAgreementCheck.setText(text);
        }
    }

    /**
     * Receives the RegisterTask's result bundle. RegistResult 1 means success: the credentials are
     * saved through the host and page 2 is shown. Any other code brings the form back and shows
     * RegistReturn as the error, except code 0, which shows a fixed resource message instead.
     */
    public void handleRegisterResult(Bundle results) {
        int resultCode = results.getInt("RegistResult");
        loadingLayout.setVisibility(View.INVISIBLE);
        if (resultCode == 1) {
            LoginHost loginActivity = (LoginHost)getActivity();
            // If the fragment has been detached by the time the task finishes, getActivity() is
            // null and nothing is saved or shown.
            if (loginActivity != null) {
                loginActivity.saveCredentials(accountId, password);
                loginActivity.showPage(2);
            }
        } else {
            formScroll.setVisibility(View.VISIBLE);
            signUpButton.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.VISIBLE);
            String errorString = results.getString("RegistReturn");
            if (results.getInt("RegistResult") == 0) {
                errorString = context.getResources().getString(Strings.asus_response_resultdata);
            }
            showError(errorString);
        }
    }

    final boolean isValidEmail(String email) {
        return email != null && email.length() > 0 && Pattern.compile("^[a-z0-9A-Z]([_|\\.]?[a-z0-9A-Z])+@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$").matcher(email).matches();
    }

    /**
     * Checks run in this order: empty password (error 1), empty confirmation (error 2), mismatch
     * (error 3), then length outside 8 to 25 (error 4). So abc with abd reports error 3, and abc
     * with abc reports error 4.
     */
    final String validatePassword(String password, String confirm) {
        // Return error message if password is not okay, null if it is.
        if (password != null && password.length() > 0) {
            if (confirm != null && confirm.length() > 0) {
                if (! password.equals(confirm)) {
                    return getResources().getString(Strings.asus_account_registe_pw_error_3);
                } else if (password.length() < 8 || password.length() > 25) {
                    return getResources().getString(Strings.asus_account_registe_pw_error_4);
                } else {
                    return null;
                }
            }
            return getResources().getString(Strings.asus_account_registe_pw_error_2);
        }
        return getResources().getString(Strings.asus_account_registe_pw_error_1);
    }
}
