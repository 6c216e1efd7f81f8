/*
 * Screen that takes a four-digit numeric PIN, either to register one or to unlock, and passes the
 * typed text to a PinVerifier that reports each resulting state back through a callback. The
 * current BaseState is kept in the state field. It is restored from or saved to the instance
 * Bundle under "saved_state", and through updateViews it drives the description text, button
 * visibility and shake animation. A PIN is submitted by the next button, by the keyboard action,
 * or, when auto-submit is enabled, 300 ms after the fourth digit. Reaching a registration-done or
 * unlock-done state sets RESULT_OK and finishes the activity.
 */
package com.teltario.filemanager.hiddenzone.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import com.teltario.filemanager.R;
import com.teltario.filemanager.activity.PersistCollapsedActivity;
import com.teltario.filemanager.hiddenzone.state.BaseState;
import com.teltario.filemanager.hiddenzone.state.RegisterPinDoneState;
import com.teltario.filemanager.hiddenzone.state.RegisterPinState;
import com.teltario.filemanager.hiddenzone.state.UnlockDoneState;
import com.teltario.filemanager.hiddenzone.state.UnlockState;
import com.teltario.filemanager.utility.ColorfulLinearLayout;

import pin.PinVerifier;

import lock.FaceHelper;
import lock.FingerprintHelper;
import lock.GmsAccountHelper;

import theming.ThemeManager;

import com.teltario.filemanager.utility.PackageUtils;

/**
 * Subclasses pick the starting state and whether a full PIN submits itself by overriding
 * createInitialState and isAutoSubmitEnabled; by default a new PIN is registered and submitted
 * with the button.
 */
public abstract class SimpleLockActivity extends PersistCollapsedActivity implements
    TextWatcher, TextView.OnEditorActionListener, View.OnClickListener {
  private TextView titleView;
  private TextView descriptionView;
  private EditText passwordEntry;
  private Button nextButton;
  private Button cancelButton;

  private InputMethodManager inputMethodManager;
  private Handler handler;
  /**
   * Kept so the anonymous verifier callback in onCreate can start activities and check installed
   * packages through this activity.
   */
  protected Context context;

  // state
  protected BaseState state;

  /**
   * Built once at the end of onCreate from the state current at that moment; later states arrive
   * through its callback instead of by rebuilding it.
   */
  private PinVerifier pinVerifier;

  // BEGIN: internal
  private void verifyPin() {
    // Sends the raw text whatever its length; the onStateChanged callback in onCreate applies the
    // outcome.
    pinVerifier.verify(getPinText());
  }

  private String getPinText() {
    return passwordEntry.getText().toString();
  }

  private int getPinLength() {
    return passwordEntry.getText().length();
  }

  // END: internal

  // BEGIN: helper

  protected void clearPinEntry() {
    // Clearing leaves zero digits, so the next button ends up disabled.
    passwordEntry.getText().clear();
    updateNextButtonState();
  }

  private void initViews() {
    titleView = (TextView) findViewById(R.id.title);
    descriptionView = (TextView) findViewById(R.id.description);

    passwordEntry = (EditText) findViewById(R.id.password_entry);
    // Digit keyboard with masked characters.
    passwordEntry.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
    passwordEntry.setOnEditorActionListener(this);
    // The activity watches its own edits to drive the next button and auto-submit.
    passwordEntry.addTextChangedListener(this);

    nextButton = (Button) findViewById(R.id.next_button);
    nextButton.setOnClickListener(this);

    cancelButton = (Button) findViewById(R.id.cancel_button);
    cancelButton.setOnClickListener(this);

    inputMethodManager =
        (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    inputMethodManager.showSoftInput(passwordEntry, InputMethodManager.SHOW_IMPLICIT);
    // Calls createInitialState again instead of reading state, so the keyboard check follows the
    // subclass's starting state even after a restore.
    if (createInitialState() instanceof UnlockState && hasFingerprintOnDisplay()) {
      getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    applyTheme();
  }

  private void applyTheme() {
    // The title takes the accent colour, and the description takes the accent at alpha 0x99 (153
    // of 255, about 60% opacity); both buttons get a transparent colour and the accent colour.
    ThemeManager.getInstance().getTheme(this).setTextColor(this, ThemeManager.getInstance().getAccentColor(), titleView);
    ThemeManager.getInstance().getTheme(this).colorTextViewWithAlpha(this,
          ThemeManager.getInstance().getAccentColor(), 0x99, descriptionView);
    ThemeManager.getInstance().getTheme(this).colorEditText(this, passwordEntry);
    ThemeManager.getInstance().getTheme(this).colorButtons(this,
        ContextCompat.getColor(this, android.R.color.transparent),
        ThemeManager.getInstance().getAccentColor(), nextButton, cancelButton);
  }

  private void setNextButtonVisible(boolean visible) {
    if (nextButton != null) {
      nextButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
  }

  private void setCancelButtonVisible(boolean visible) {
    if (cancelButton != null) {
      cancelButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
  }

  private void updateActionBar(boolean enabled) {
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(enabled);
      actionBar.setHomeButtonEnabled(enabled);
    }
  }

  private void updateViews() {
    updateDescription();

    // Auto-submit mode shows the Up arrow and hides both buttons because the fourth digit submits
    // by itself; otherwise the buttons show and Up is off.
    boolean pinComplete = isAutoSubmitEnabled();
    updateActionBar(pinComplete);
    setNextButtonVisible(!pinComplete);
    setCancelButtonVisible(!pinComplete);
    updateNextButtonState();
  }

  private void updateNextButtonState() {
    if (nextButton != null) {
      // Enabled at exactly four digits only, e.g. 3 or 5 digits leave it disabled.
      boolean enabled = getPinLength() == 4;
      nextButton.setEnabled(enabled);
    }
  }
  // END: helper

  protected BaseState createInitialState() {
    return new RegisterPinState();
  }

  protected boolean isAutoSubmitEnabled() { return false; }

  protected boolean hasFingerprintOnDisplay() {
    // True only when the device reports this feature string and fingerprint unlock is enabled in
    // FingerprintHelper.
    return getPackageManager().hasSystemFeature("asus.hardware.fingerprint_on_display") && FingerprintHelper.isEnabled(this);
  }

  // BEGIN: lifecycle

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    ColorfulLinearLayout.setContentView(this, R.layout.activity_hidden_cabinet_unlock);
    context = this;

    // A restored state wins over a fresh one, so recreating the activity keeps the flow at its
    // current step.
    if (savedInstanceState != null) {
      state = savedInstanceState.getParcelable("saved_state");
    } else {
      state = createInitialState();
    }

    // The views must exist before updateViews writes the state into them.
    setupActionBar();
    initViews();
    updateViews();

    // The no-argument Handler posts to the thread running onCreate, so the delayed verify in
    // afterTextChanged runs on the UI thread.
    handler = new Handler();

    pinVerifier = new PinVerifier(state, new PinVerifier.PinVerifierCallback() {
      @Override
      public void onStateChanged(BaseState newState) {
        // The entry is cleared before the views update, so the next button reflects an empty PIN
        // in the new state.
        state = newState;
        clearPinEntry();
        updateViews();

        // After registration, if the named package is installed, the account helper is told and
        // the account setup screen is started before this activity finishes below.
        if (state instanceof RegisterPinDoneState && PackageUtils.isPackageInstalled(context, "com.google.android.gms")) {
          GmsAccountHelper.getInstance().onPinRegistered();
          Intent intent = new Intent(context, SetupAccountActivity.class);
          startActivity(intent);
        }

        // Both done states end the flow with RESULT_OK; any other state keeps the screen open for
        // another try.
        if (state instanceof RegisterPinDoneState || state instanceof UnlockDoneState) {
          setResult(Activity.RESULT_OK);
          finish();
        }
      }
    });
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // Same key that onCreate reads back.
    outState.putParcelable("saved_state", state);
  }
  // END: lifecycle

  // BEGIN: implement TextWatcher

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
  }

  @Override
  public void afterTextChanged(Editable s) {
    // Each edit that reaches four digits schedules one verify 300 ms later; verifyPin reads the
    // field when the delay ends, not when it was scheduled.
    if (getPinLength() == 4 && isAutoSubmitEnabled()) {
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          verifyPin();
        }
      }, 300);
    }
    updateNextButtonState();
  }
  // END: implement TextWatcher

  // BEGIN: implement TextView.OnEditorActionListener
  @Override
  public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    boolean handled = false;
    // The Enter key arrives with action 0, which equals IME_ACTION_UNSPECIFIED; Done and Next also
    // submit.
    if (actionId == EditorInfo.IME_ACTION_UNSPECIFIED
        || actionId == EditorInfo.IME_ACTION_DONE
        || actionId == EditorInfo.IME_ACTION_NEXT) {
      verifyPin();
      handled = true;
    }
    return handled;
  }
  // END: implement TextView.OnEditorActionListener

  // BEGIN: implement View.OnClickListener
  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.next_button:
        verifyPin();
        break;
      case R.id.cancel_button:
        // Finishes without calling setResult, so the caller gets the default cancelled result.
        finish();
        break;
    }
  }
  // END: implement View.OnClickListener

  // BEGIN: display description

  protected void updateDescription() {
    if (descriptionView != null) {
      // -1 means the state has no message, and the text is cleared; unlock states ignore the id
      // and build their text from the enabled biometrics.
      int message = state.getMessageResId();
      if (state instanceof UnlockState) {
        showUnlockMessage();
      } else if (message != -1){
        descriptionView.setText(message);
      } else {
        descriptionView.setText(null);
      }
    }

    // The shake runs on every updateViews call while the state asks for it.
    if (state.shouldShake()) {
      Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
      descriptionView.startAnimation(shake);
    }
  }

  protected void showUnlockMessage() {
    boolean isFingerprintReady = FingerprintHelper.isEnabled(this);
    boolean isFaceReady = FaceHelper.isEnabled(this);
    // Four messages cover the combinations: fingerprint and face, fingerprint only, face only, and
    // PIN only.
    if (isFingerprintReady && isFaceReady) {
      descriptionView.setText(R.string.hidden_zone_unlock_message_pin_fingerprint_face);
    } else if (isFingerprintReady) {
      descriptionView.setText(R.string.hidden_zone_unlock_message_pin_fingerprint);
    } else if (isFaceReady) {
      descriptionView.setText(R.string.hidden_zone_unlock_message_pin_face);
    } else {
      descriptionView.setText(R.string.hidden_zone_unlock_message_pin);
    }
  }
  // END: display description

  // BEGIN: action bar

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.lockscreen_menu, menu);

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        // Up pops a fragment back stack entry if there is one, otherwise it closes the screen like
        // cancel.
        if (getFragmentManager().getBackStackEntryCount() > 0) {
          getFragmentManager().popBackStack();
        } else {
          finish();
        }
        return true;
    }

    return false;
  }
  // END: action bar
}
