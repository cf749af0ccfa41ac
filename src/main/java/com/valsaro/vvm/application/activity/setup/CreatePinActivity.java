/*
 * Runs the PIN step of account setup as up to three screens that share one edit field: the current
 * PIN (only when started with EXTRA_CHANGE_PIN), a new PIN, and a repeat of the new PIN. Each text
 * change is stored in the field for the active mode (mPin0, mPin1 or mPin2), and validateFields
 * then sets the error text and enables Next only when that step's rules pass. Next and the IME
 * action move the mode forward, and the last step hands off to AccountSetupController. submit()
 * compares the two new entries and passes the old and new PIN to AccountSetupController.setPin. A
 * GCM token receiver is registered in onResume and unregistered in onPause.
 */
package com.valsaro.vvm.application.activity.setup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v7.widget.AppCompatImageButton;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.valsaro.vvm.application.Account;
import com.valsaro.vvm.application.ExternalLogger;
import com.valsaro.vvm.application.Preferences;
import com.valsaro.vvm.application.R;
import com.valsaro.vvm.application.Utility;
import com.valsaro.vvm.application.VVMConstants;
import com.valsaro.vvm.application.VVMLog;
import com.valsaro.vvm.application.activity.ActionBarHelper;
import com.valsaro.vvm.application.activity.utils.StatusBarUtils;
import com.valsaro.vvm.application.gcm.GcmRefreshUtil;
import com.valsaro.vvm.application.gcm.PushNotificationController;
import com.valsaro.vvm.application.permissions.ResultListener;

public class CreatePinActivity extends AccountSetupBaseActivity implements TextWatcher {
    /**
     * Boolean extra; true starts in EnterCurrent and takes the old PIN from the user, while false
     * takes the old PIN from the default PIN that setupDefPin fetches.
     */
    public static final String EXTRA_CHANGE_PIN = "com.valsaro.vvm.intent.extra.CHANGE_PIN";

    private static final String TAG = "CreatePinActivity";
    /**
     * A PIN of two or more digits is rejected as consecutive when it is a substring of this string
     * or of its descending twin; the trailing 0 lets "7890" match, but "9012" matches neither.
     */
    private static final String ASCENDING_CONSECUTIVE_NUMBERS = "01234567890";
    private static final String DESCENDING_CONSECUTIVE_NUMBERS = "09876543210";
    /**
     * Each mode keeps its own text, so changeMode can restore what was typed when the user steps
     * back and forth.
     */
    private String mPin0 = "";
    private String mPin1 = "";
    private String mPin2 = "";
    /**
     * Set only by the result callback in setupDefPin, so it is null until that callback runs.
     */
    private String defPin;
    private boolean mChangePin = false;
    private Mode mMode;
    private TextInputEditText mPinEditText;
    private TextView mPinTextView;
    private TextView mPinErrorText;
    private Button mNextButton;
    private AppCompatImageButton mCancelBackButton;

    /**
     * Stays -1 only until onCreate sets it; while it is not positive, isLengthValid rejects every
     * PIN.
     */
    private int mMinPinLen = -1;
    /**
     * False while a submit is in progress; validateFields does nothing then, which freezes the
     * error text and the Next state.
     */
    private boolean mEnableInput = true;
    private BroadcastReceiver gcmRegistrationReceiver;
    private PushNotificationController pushNotificationController;

    private enum Mode {EnterNew, VerifyNew, EnterCurrent}

    /**
     * validateFields maps each value to a message, and None is the only passing result.
     */
    private enum PinError {SameDigit, ConsecutiveDigit, PhoneNumber , Empty , Unknown , None , AsBefore};

    public static void actionCreatePin(Context context) {
        Intent intent = new Intent(context, CreatePinActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMode = Mode.EnterNew;

        setContentView(R.layout.account_setup_create_pin);

        StatusBarUtils statusBarUtils = new StatusBarUtils();
        statusBarUtils.updateStatusBarColorLightEditMode(this);

        ActionBarHelper actionBarHelper = getActionBarHelper();

        actionBarHelper.setupChangePinActionbar();
        mNextButton = (Button) actionBarHelper.getActionBar().findViewById(R.id.nextButton);
        InstrumentationCallbacks.setOnClickListenerCalled(mNextButton, view -> onNextButtonClick(view));

        mCancelBackButton = (AppCompatImageButton) actionBarHelper.getActionBar().findViewById(R.id.cancelButton);
        InstrumentationCallbacks.setOnClickListenerCalled(mCancelBackButton, view -> onCancelBackButtonClick(view));

        mPinTextView = (TextView) findViewById(R.id.pinTextView);
        mPinEditText = (TextInputEditText) findViewById(R.id.pinEditText);
        mPinErrorText = (TextView) findViewById(R.id.pinErrorText);


        mPinErrorText.setVisibility(View.INVISIBLE);

        // This watcher is the only path by which typed text reaches mPin0, mPin1 or mPin2.
        mPinEditText.addTextChangedListener(this);
        // IME Next/Done goes through the same handler as the Next button, so it is blocked by the
        // same checks.
        mPinEditText.setOnEditorActionListener((view, actionId, event) -> onEditorAction(view, actionId, event));

        setupGcmRegistrationReceiver();

        Intent intent = getIntent();
        if (intent != null) {
            mChangePin = intent.getBooleanExtra(EXTRA_CHANGE_PIN, false);

            if (mChangePin) {
                mMode = Mode.EnterCurrent;
                VVMLog.d("VVM_Analytics", "CreatePinActivity.java:onCreate Change PIN from Settings");
                ExternalLogger.logEvent("Change PIN from Settings");
            } else {
                mMode = Mode.EnterNew;
                // make sure we will get nut when we complete account setup
                Preferences.getPreferences(this).setIsNutComplete(false);

                // The default PIN is fetched only for first-time setup, where it serves as the old
                // password in submit.
                setupDefPin();
            }
        }

        Account account = Account.getDefaultAccount(this);
        if (account != null) {
            int maxLen = account.getTUIPassMaxLen();
            mMinPinLen = account.getTUIPassMinLen();
            // A max length of 0 or less leaves the field without a length limit.
            if (maxLen > 0) {
                mPinEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLen)});
            }
        } else {
            VVMLog.e("VVM", "CreatePinActivity:onCreate(), account is null!");
            // With no account, the minimum length falls back to 4 and no maximum is set.
            mMinPinLen = 4;
        }

        AccountSetupController.getInstance().setState(2);
        // changeMode calls setText, which fires afterTextChanged and then validateFields, so the
        // first screen opens with its error and Next state already computed.
        changeMode(mMode);
    }

    @Override
    protected void setupActionBar() {

    }

    @Override
    protected void onResume() {
        super.onResume();

        handleGcmRegistration();

        // Re-checks the current field on every resume, because input may have been re-enabled or
        // changed while paused.
        validateFields();

        // This registration is paired with the unregister in onPause, so the receiver is active
        // only while the screen is in the foreground.
        registerReceiver(gcmRegistrationReceiver,
                new IntentFilter("com.valsaro.vvm.application.gcm.RegistrationTokenBroadcast"));
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (gcmRegistrationReceiver != null)
            unregisterReceiver(gcmRegistrationReceiver);
    }

    @Override
    public void onBackPressed() {
        // Back follows the same step-back rules as the on-screen button; in first-time setup on
        // the EnterNew step it does nothing.
        onCancelBackButtonClick(null);
    }

    @Override
    public void startProgressBar() {
        super.startProgressBar();
        // Both action-bar buttons stay disabled while the progress bar shows and are enabled again
        // in stopProgressBar.
        mCancelBackButton.setEnabled(false);
        mNextButton.setEnabled(false);
    }

    @Override
    public void stopProgressBar() {
        super.stopProgressBar();
        mCancelBackButton.setEnabled(true);
        mNextButton.setEnabled(true);
    }

    @Override
    protected void onErrorDialogClicked() {
        // Re-enables input that submit disabled, after the user dismisses an error dialog.
        enableInput(true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        VVMLog.d("VVM_Analytics", "CreatePinActivity.java:onStart start session");
        ExternalLogger.onStartSession(this, VVMConstants.FLURRY_KEY);
    }

    @Override
    protected void onStop() {
        super.onStop();
        VVMLog.d("VVM_Analytics", "CreatePinActivity.java:onStop end session");
        ExternalLogger.onEndSession(this);
    }

    @Override
    protected void onDestroy() {
        PushNotificationController.stopHandlingRegistrationToken(pushNotificationController);

        super.onDestroy();
    }

    // implement TextWatcher
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    // implement TextWatcher
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    // implement TextWatcher
    @Override
    public void afterTextChanged(Editable s) {
        // A null or empty Editable becomes "", so the PIN fields are never null.
        String text = TextUtils.isEmpty(s) ? "" : s.toString();

        // The target field follows mMode at the time of the change; changeMode sets mMode before
        // calling setText, so restored text goes back into the same field.
        switch (mMode) {
            case EnterCurrent:
                mPin0 = text;
                break;
            case EnterNew:
                mPin1 = text;
                break;
            case VerifyNew:
                mPin2 = text;
                break;
        }

        validateFields();
    }

    @Override
    public boolean submit() {
        String oldPassword;
        // Disables input first, which turns validateFields into a no-op while the PIN request is
        // handled.
        enableInput(false);
        if (mPin1.equals(mPin2)) {
            if (mChangePin) {
                // Only the change-PIN path trims the old PIN; the new PIN is passed as typed.
                oldPassword = mPin0.trim();
            } else {
                oldPassword = defPin;
            }
            AccountSetupController.getInstance().setPin(oldPassword, mPin1);
            mPinErrorText.setVisibility(View.INVISIBLE);
            return true;
        } else {
            mPinErrorText.setVisibility(View.VISIBLE);
            return false;
        }
    }

    private void onCancelBackButtonClick(View view) {
        // EnterCurrent closes the screen, VerifyNew steps back to EnterNew, and EnterNew returns
        // to EnterCurrent only in change-PIN mode.
        switch (mMode) {
            case EnterCurrent:
                finish();
                break;
            case EnterNew:
                if (mChangePin) {
                    changeMode(Mode.EnterCurrent);
                }
                break;
            case VerifyNew:
                changeMode(Mode.EnterNew);
                break;
        }
    }

    private void onNextButtonClick(View view) {
        // validateFields makes the error view visible whenever the step is not valid, even with
        // empty text, so this also blocks Next on an empty field.
        if (mPinErrorText.getVisibility() == View.VISIBLE) {
            return;
        }

        if (!mNextButton.isEnabled()) {
            return;
        }

        switch (mMode) {
            case EnterCurrent:
                changeMode(Mode.EnterNew);
                break;
            case EnterNew:
                changeMode(Mode.VerifyNew);
                break;
            case VerifyNew:
                // On the confirm step, control passes to the controller with this activity instead
                // of changing mode.
                AccountSetupController.getInstance().onClick(this, true);
                break;
        }
    }

    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Returning true consumes the action, so the keyboard does not also run its default
        // Next/Done handling.
        if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
            onNextButtonClick(v);
            return true;
        }

        return false;
    }

    /**
     * Example: going from VerifyNew back to EnterNew sets mMode first, so the setText(mPin1) below
     * fires afterTextChanged, which writes mPin1 back unchanged and revalidates it.
     */
    private void changeMode(Mode mode) {
        mMode = mode;
        switch (mode) {
            case EnterCurrent:
                mPinTextView.setText(R.string.account_setup_enter_current_pin_label);
                mPinEditText.setText(mPin0);
                mNextButton.setText(R.string.account_setup_next);
                mCancelBackButton.setImageResource(R.drawable.ic_actionbar_close_white);
                // In first-time setup the cancel/back button is hidden on every step.
                mCancelBackButton.setVisibility(mChangePin ? View.VISIBLE : View.GONE);
                break;
            case EnterNew:
                mPinTextView.setText(R.string.account_setup_create_pin_enter_pin);
                mPinEditText.setText(mPin1);
                mNextButton.setText(R.string.account_setup_next);
                mCancelBackButton.setImageResource(R.drawable.ic_actionbar_white_arrow);
                mCancelBackButton.setVisibility(mChangePin ? View.VISIBLE : View.GONE);
                break;
            case VerifyNew:
                mPinTextView.setText(R.string.account_setup_create_pin_confirm_pin);
                mPinEditText.setText(mPin2);
                if (mChangePin) {
                    mNextButton.setText(R.string.change_pin_button_confirm);
                } else {
                    mNextButton.setText(R.string.account_setup_next);
                }
                mCancelBackButton.setImageResource(R.drawable.ic_actionbar_white_arrow);
                mCancelBackButton.setVisibility(mChangePin ? View.VISIBLE : View.GONE);
                break;
        }
    }

    private void setupGcmRegistrationReceiver() {
        gcmRegistrationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Gets the Google Cloud Messaging Registration Token
                String token = intent.getStringExtra("RegistrationToken");

                // pushNotificationController is created in handleGcmRegistration during onResume,
                // before this receiver is registered, so it is set when a token arrives.
                pushNotificationController.handleRegistrationToken(CreatePinActivity.this, token);

                VVMLog.d("VVM", "Registration token received");
            }
        };
    }

    private void handleGcmRegistration() {
        GcmRefreshUtil.sendRefreshBroadcastIfNeeded(this);

        // Created once and reused on later resumes; onDestroy hands it to
        // stopHandlingRegistrationToken.
        if (pushNotificationController == null) {
            pushNotificationController = new PushNotificationController(this);
        }

        pushNotificationController.requestRegistrationIdIfMissing(this);
    }

    private void setupDefPin() {
        // The lookup reports through a callback, and a failure is ignored, which leaves defPin
        // unchanged.
        Utility.getDefaultTuiPass(this, new ResultListener<String>() {
            @Override
            public void onResult(String result) {
                defPin = result;
            }

            @Override
            public void onException(Exception e) {

            }
        });
    }

    private void enableInput(boolean enable) {
        mEnableInput = enable;
        mPinEditText.setEnabled(enable);
        mPinEditText.setFocusableInTouchMode(enable);
        if (enable) {
            // Regaining focus lets the user type again right after an error dialog.
            mPinEditText.requestFocusFromTouch();
        }
    }

    /**
     * Applies per-mode rules to the active field. Example with a minimum of 4: in EnterNew, "12"
     * has a bad length and is not empty, so it shows the short message; "1111" passes length but
     * returns SameDigit; "" shows no message, but the error view still becomes visible and Next
     * stays disabled.
     */
    private void validateFields() {
        boolean valid = false;
        boolean validLength = false;
        boolean empty = true;
        CharSequence error = null;
        int errorId = 0;

        VVMLog.d(TAG, "Validate fields: Mode = " + mMode.name());

        if (mEnableInput) {
            if (mMode == Mode.EnterCurrent) {
                empty = TextUtils.isEmpty(mPin0);
                validLength = isLengthValid(mPin0);
                // The current PIN is checked only for digits and length, not for sequence rules.
                valid = requiredFieldValid(mPin0) && validLength;
                if (valid || empty) {
                    errorId = 0;
                } else {
                    errorId = R.string.account_setup_create_pin_short;
                }
            } else if (mMode == Mode.EnterNew) {
                empty = TextUtils.isEmpty(mPin1);
                validLength = isLengthValid(mPin1);
                PinError pinSequenceValid = isPinSequenceValid(mPin1);

                valid = requiredFieldValid(mPin1) && validLength && pinSequenceValid == PinError.None;
                if (valid) {
                    errorId = 0;
                } else if (validLength) {
                    switch (pinSequenceValid) {
                        case SameDigit:
                            VVMLog.d(TAG, "SameDigit!");
                            errorId = R.string.account_setup_create_pin_same_digit;
                            break;
                        case ConsecutiveDigit:
                            VVMLog.d(TAG, "ConsecutiveDigit!");
                            errorId = R.string.account_setup_create_pin_consecutive_digit;
                            break;
                        case PhoneNumber:
                            errorId = R.string.account_setup_create_pin_last_four_digit;
                            break;
                        case AsBefore:
                            VVMLog.d(TAG, "AsBefore!");
                            errorId = R.string.account_setup_create_pin_as_before;
                            break;
                        default:
                            errorId = 0;
                    }
                } else if (empty) {
                    errorId = 0;
                } else {
                    errorId = R.string.account_setup_create_pin_short;
                }

            } else if (mMode == Mode.VerifyNew) {
                boolean pinsMatch = mPin1.equals(mPin2);
                empty = TextUtils.isEmpty(mPin2);
                validLength = isLengthValid(mPin2);
                valid = requiredFieldValid(mPin2) && validLength && pinsMatch;
                if (valid || empty) {
                    errorId = 0;
                } else {
                    // The mismatch message also covers a confirm entry that is non-empty but too
                    // short.
                    errorId = R.string.account_setup_create_pin_mismatch;
                }
            }

            VVMLog.d(TAG, "Valid? " + valid);
            VVMLog.d(TAG, "Pin length OK? " + validLength);
            VVMLog.d(TAG, "Pin empty? " + empty);

            // An errorId of 0 gives empty text, not a hidden view.
            error = errorId != 0 ? getText(errorId) : "";
            mPinErrorText.setText(error);
            // Visibility follows validity, not whether there is text; onNextButtonClick relies on
            // this to block invalid steps.
            mPinErrorText.setVisibility(valid ? View.INVISIBLE : View.VISIBLE);
            mNextButton.setEnabled(valid);
        }
    }

    private boolean requiredFieldValid(String value) {
        return !TextUtils.isEmpty(value) && TextUtils.isDigitsOnly(value);
    }

    private boolean isLengthValid(String value) {
        boolean valid = false;
        if (value != null) {
            if (mMinPinLen > 0) {
                // The length is checked only against the minimum; the maximum is enforced by the
                // input filter set in onCreate.
                valid = value.length() >= mMinPinLen ? true : false;
            }
        }

        return valid;
    }

    /**
     * The checks run in a fixed order, so the first match decides the message: "1111" reports
     * SameDigit, "1234" reports ConsecutiveDigit, and only then are the phone suffix and old PIN
     * checked.
     */
    private PinError isPinSequenceValid(String pin) {
        if (pin == null) return PinError.Empty;

        if (isPinSequenceTheSameDigit(pin.toCharArray())) return PinError.SameDigit;

        if (isPinSequenceConsecutive(pin)) return PinError.ConsecutiveDigit;

        if (isPinSequencePhoneNumberSuffix(pin)) return PinError.PhoneNumber;

        // The old-PIN check applies only in change-PIN mode and compares against the current PIN
        // the user typed.
        if (mChangePin && isPinAsBefore()) return PinError.AsBefore;

        return PinError.None;
    }

    private boolean isPinSequencePhoneNumberSuffix(String pinSequence) {
        if (pinSequence == null) return true;

        String msisdn = Preferences.getPreferences(this).getSavedMsisdnFromServer();

        // With no saved number, no PIN is rejected as a phone suffix. Example: saved "5551234567"
        // and PIN "4567" gives true.
        if (msisdn == null) {
            return false;
        }

        return  msisdn.endsWith(pinSequence);
    }

    private boolean isPinSequenceTheSameDigit(char[] chars) {
        boolean isPinTheSameDigit = true;


        // A PIN of zero or one character counts as all the same digit.
        if(chars == null || chars.length <= 1) {
            return isPinTheSameDigit;
        }

        for (int i = 0; i < chars.length - 1; i++) {
            if(chars[i] != chars[i + 1]) {
                isPinTheSameDigit = false;
                break;
            }
        }

        if(isPinTheSameDigit) {
            VVMLog.d(TAG, "Pin is invalid (is a sequence of the same digit)!");
        }

        return isPinTheSameDigit;
    }

    private boolean isPinSequenceConsecutive(String pin) {
        boolean isPinConsecutive = true;

        // A PIN of zero or one character counts as consecutive.
        if(pin == null || pin.length() <= 1) {
            return isPinConsecutive;
        }

        if(!ASCENDING_CONSECUTIVE_NUMBERS.contains(pin) && !DESCENDING_CONSECUTIVE_NUMBERS.contains(pin)) {
            isPinConsecutive = false;
        }

        if(isPinConsecutive) {
            VVMLog.d(TAG, "Pin is invalid (the sequence is consecutive)!");
        }

        return isPinConsecutive;
    }

    private boolean isPinAsBefore() {
        return mPin0.equals(mPin1);
    }
}
