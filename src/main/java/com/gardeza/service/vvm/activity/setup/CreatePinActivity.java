/*
 * Lets the user choose a voicemail PIN, either in first-time setup or as a change from settings.
 * The CHANGE_PIN intent extra picks the mode. In change mode a current-PIN field mPin0 is shown.
 * In setup mode that field is hidden and the current PIN comes from Utility.getDefaultTuiPass.
 * Each text change calls validateFields. It checks length, digit patterns and whether the two new
 * PINs match, shows the matching error text, and enables mButton only when all checks pass. The
 * button's click goes to AccountSetupController. submit disables input and passes the current and
 * new PIN to the controller's setPin. onErrorDialogClicked and the mismatch dialog turn input back
 * on.
 */
package com.gardeza.service.vvm.activity.setup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.gardeza.service.vvm.Account;
import com.gardeza.service.vvm.Log;
import com.gardeza.service.vvm.Preferences;
import com.gardeza.service.vvm.R;
import com.gardeza.service.vvm.Utility;
import com.gardeza.service.vvm.activity.ActionBarHelper;

public class CreatePinActivity extends AccountSetupBaseActivity implements
        TextWatcher {
    /**
     * Current PIN field; only visible and checked in change mode.
     */
    private EditText mPin0;
    private EditText mPin1;
    private EditText mPin2;
    /**
     * Read from the intent extra in onCreate; it switches which fields are shown and checked.
     */
    private boolean mChangePin = false;
    /**
     * Stays -1 until the account supplies a minimum; isLengthValid fails every field while it is
     * not positive.
     */
    private int mMinPinLen = -1;
    /**
     * Default current PIN used as the old PIN in setup mode.
     */
    private String defPin;
    /**
     * validateFields does nothing while this is false, so the button state is frozen during a
     * submit.
     */
    private boolean mEnableInput = true;
    /**
     * Never assigned in this class, so the greeting call in submit only runs if it is set
     * elsewhere.
     */
    private RadioButton mDefGreetingRB;

    public static void actionCreatePin(Context context) {
        Intent createPinIntent = new Intent(context, CreatePinActivity.class);
        context.startActivity(createPinIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_setup_create_pin);

        mPin1 = (EditText) findViewById(R.id.pin1);
        // All three PIN fields share this activity as their TextWatcher, so any edit runs
        // validateFields.
        mPin1.addTextChangedListener(this);
        mPin2 = (EditText) findViewById(R.id.pin2);
        mPin2.addTextChangedListener(this);

        Intent intent = getIntent();

        if (intent != null) {
            mChangePin = intent.getBooleanExtra(
                    "com.valsaro.vvm.intent.extra.CHANGE_PIN", false);

            TextView currentPinText = (TextView) findViewById(R.id.current_pin_text);
            TextView currentPinError = (TextView) findViewById(R.id.current_pin_error);
            mPin0 = (EditText) findViewById(R.id.pin0);
            mPin0.addTextChangedListener(this);

            // Change mode uses the bottom bar with an OK label and a Cancel button that just
            // finishes the screen.
            if (mChangePin) {
                ((TextView) findViewById(R.id.pinTitleText)).setText(R.string.change_pin);
                ((TextView) findViewById(R.id.pinMessageText)).setText(
                        R.string.account_setup_pin_reset_tip);
                
                findViewById(R.id.bottom_bar).setVisibility(View.VISIBLE);
                findViewById(R.id.nextButtonBar).setVisibility(View.GONE);
                mButton = (Button) findViewById(R.id.bottom_bar).findViewById(R.id.next);
                mButton.setOnClickListener(AccountSetupController.getInstance());
                
                Log.d("VVM_Analytics", "CreatePinActivity.java:onCreate Change PIN from Settings");
                FlurryAgent.logEvent("Change PIN from Settings");
                // Only the current-PIN field is masked here; the new-PIN fields keep whatever the
                // layout sets.
                mPin0.setTransformationMethod(PasswordTransformationMethod
                        .getInstance());
                currentPinText.setText(R.string.enter_current_pin_label);
                ((TextView) findViewById(R.id.new_pin_text))
                        .setText(R.string.enter_new_pin_label);
                ((TextView) findViewById(R.id.new_pin_confirm_text))
                        .setText(R.string.confirm_pin_label);
                Button cancelButton = (Button) findViewById(R.id.cancel);
                cancelButton.setVisibility(View.VISIBLE);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
                
                mButton.setText(R.string.okay_action);
            } else {
                mPin0.setVisibility(View.GONE);
                currentPinText.setVisibility(View.GONE);
                currentPinError.setVisibility(View.GONE);
                
                // Entering setup mode sets this flag back to false.
                Preferences.getPreferences(this).setIsNutComplete(false);

                currentPinText.setText(R.string.enter_default_pin_label);
                findViewById(R.id.bottom_bar).setVisibility(View.GONE);
                findViewById(R.id.nextButtonBar).setVisibility(View.VISIBLE);
                mButton = (Button) findViewById(R.id.nextButtonBar).findViewById(R.id.next);
                mButton.setText(R.string.account_setup_next);
                mButton.setOnClickListener(AccountSetupController.getInstance());
                defPin = Utility.getDefaultTuiPass(this);
            }
        }

        Preferences preferences = Preferences.getPreferences(this);
        Account account = preferences.getDefaultAccount();
        if (account != null) {
            int maxPinLen = account.getTUIPassMaxLen();
            mMinPinLen = account.getTUIPassMinLen();
            // The maximum length is only enforced when the account gives a positive value; mPin0
            // gets the same filter only in change mode, where it is visible.
            if (maxPinLen > 0) {
                InputFilter[] FilterArray = new InputFilter[1];
                InputFilter lengthFilter = new InputFilter.LengthFilter(maxPinLen);
                FilterArray[0] = lengthFilter;
                mPin1.setFilters(FilterArray);
                mPin2.setFilters(FilterArray);
                if (mChangePin)
                    mPin0.setFilters(FilterArray);
            }
        } else {
            Log.e("VVM", "CreatePinActivity:onCreate(), account is null!");
            mMinPinLen = 4; // fallback so the minimum isn't left at -1
        }
        
        // Sets the controller's state to 2 on every creation of this screen.
        AccountSetupController.getInstance().setState(2);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs at resume so the button state matches any text that is already there.
        validateFields();
        setupActionBar();
    }

    private void setupActionBar() {
        ActionBarHelper actionBarHelper = getActionBarHelper();
        actionBarHelper.clearActionButtons();
        actionBarHelper.setupDefaultActionBar();
    }
    
    @Override
    public Dialog onCreateDialog(int id) {
        AlertDialog dialog = null;
        // Only id 1, the PIN mismatch alert, is built here; any other id returns null.
        if (id == 1) {
            View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_view, null);
            dialog = new AlertDialog.Builder(this).setView(dialogView).create();
            ((TextView)dialogView.findViewById(R.id.title)).setText(android.R.string.dialog_alert_title);
            ((TextView)dialogView.findViewById(R.id.message)).setText(R.string.account_setup_pin_mismatch_dialog);
            dialogView.findViewById(R.id.cancel_button).setVisibility(View.GONE);
            dialogView.findViewById(R.id.button_divider).setVisibility(View.GONE);
            final AlertDialog errorDialog = dialog;
            dialogView.findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    errorDialog.dismiss();
                    // After the mismatch alert, input is enabled again and focus moves to the
                    // confirm field for a new try.
                    enableInput(true);
                    mPin2.requestFocusFromTouch();
                }
            });
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
        }

        return dialog;
    }

    @Override
    public void afterTextChanged(Editable s) {
        validateFields();
    }

    private void validateFields() {
        Log.d("CreatePinActivity", "Validate fields");
        if (mEnableInput) {
            // Pattern errors are checked on the first new PIN only; the confirm field is only
            // compared for equality further down.
            PinError error = isPinSequenceValid(mPin1.getText().toString());
            // This expression is true when some check fails; the next line flips it, so valid ends
            // up true only when both new PINs are present, long enough and pattern-free.
            boolean valid = !Utility.requiredFieldValid(mPin1)
                    || !Utility.requiredFieldValid(mPin2)
                    || !(isLengthValid(mPin1) && isLengthValid(mPin2))
                    || error != PinError.None;
            valid = !valid;
            if (mChangePin) {
                // In change mode, valid stays true only if it already was and the current PIN is
                // also present and long enough.
                valid = !valid || !Utility.requiredFieldValid(mPin0)
                        || !isLengthValid(mPin0);
                valid = !valid;
            }
            Log.d("CreatePinActivity", "Valid? " + valid);

            // Make sure the pin is long enough
            View error2 = findViewById(R.id.setup_new_pin_error);
            boolean lengthOk = isLengthValid(mPin1);
            Log.d("CreatePinActivity", "Pin length OK? " + lengthOk);
            boolean pinIsEmpty = (mPin1.getText().toString().length() == 0);
            Log.d("CreatePinActivity", "Pin empty? " + pinIsEmpty);
            // The too-short text is shown only for a non-empty PIN below the minimum; an empty
            // field shows no error.
            error2.setVisibility(lengthOk || pinIsEmpty ? View.INVISIBLE
                    : View.VISIBLE);
            ((TextView) error2)
                    .setText(R.string.account_setup_create_pin_short);

            // A pattern error only takes over the error view once the length passes. Example: with
            // minimum 4, "111" shows the too-short text, while "1111" shows the same-digit text.
            if (lengthOk) {
                switch (error) {
                case SameDigit:
                    Log.d("CreatePinActivity", "SameDigit!");
                    error2.setVisibility(View.VISIBLE);
                    ((TextView) error2)
                            .setText(R.string.account_setup_create_pin_same_digit);
                    break;
                case PhoneNumber:
                    Log.d("CreatePinActivity", "PhoneNumber!");
                    error2.setVisibility(View.VISIBLE);
                    ((TextView) error2)
                            .setText(R.string.account_setup_create_pin_last_four_digit);
                    break;
                case AsBefore:
                    Log.d("CreatePinActivity", "AsBefore!");
                    error2.setVisibility(View.VISIBLE);
                    ((TextView) error2)
                            .setText(R.string.account_setup_create_pin_as_before);
                    break;
                case ConsecutiveDigit:
                    Log.d("CreatePinActivity", "ConsecutiveDigit!");
                    error2.setVisibility(View.VISIBLE);
                    ((TextView) error2)
                            .setText(R.string.account_setup_create_pin_consecutive_digit);
                    break;
                default:
                    break;
                }
            }

            // Make sure pins match
            boolean match = mPin1.getText().toString()
                    .equals(mPin2.getText().toString());
            boolean bothEmpty = (pinIsEmpty && mPin2.getText().toString()
                    .length() == 0);
            error2 = findViewById(R.id.setup_confirm_pin_error);
            // The mismatch text is hidden while both fields are empty or while they match.
            error2.setVisibility(match || bothEmpty ? View.INVISIBLE
                    : View.VISIBLE);
            // Only enable if the pins are valid
            mButton.setEnabled(!valid || !match ? false : true);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
        // Do nothing
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Do nothing
    }

    @Override
    public boolean submit() {
        // Input is disabled before submitting, so later edits do not run validateFields;
        // onErrorDialogClicked or the mismatch dialog enable it again.
        enableInput(false);
        // Both PINs are trimmed before comparing, unlike in validateFields.
        String pin1 = mPin1.getText().toString().trim();
        String pin2 = mPin2.getText().toString().trim();
        View error = findViewById(R.id.setup_confirm_pin_error);
        boolean submitted = false;
        if (pin1.equals(pin2)) {
            String currPin;
            // The old PIN is what the user typed in change mode, and the stored default in setup
            // mode.
            if (mChangePin)
                currPin = mPin0.getText().toString().trim();
            else
                currPin = defPin;

            AccountSetupController.getInstance().setPin(currPin, pin1);
            if (mDefGreetingRB != null) {
                AccountSetupController.getInstance().useDefaultGreeting(
                        mDefGreetingRB.isChecked());
            }
            error.setVisibility(View.INVISIBLE);
            submitted = true;
        } else {
            error.setVisibility(View.VISIBLE);
        }
        return submitted;
    }
    
    private boolean isLengthValid(EditText et) {
        // Fails for a null field and whenever mMinPinLen is not positive, so an unknown minimum
        // never passes.
        if (et != null && (mMinPinLen > 0)
                && (et.getText().toString().length() >= mMinPinLen))
            return true;
        else
            return false;
    }

    private PinError isPinSequenceValid(String pin) {
        PinError error = PinError.None;
        if (pin == null) {
            error = PinError.Empty;
        } else {
            char [] pinArray = pin.toCharArray();
            // Checks run in a fixed order and the first hit wins: same digit, then consecutive
            // run, then phone-number suffix, then (change mode only) same as the current PIN.
            error = isPinSequenceTheSameDigit(pinArray) ? PinError.SameDigit :
            		isPinSequenceConsecutive(pin) ? PinError.ConsecutiveDigit :
            		isPinSequencePhoneNumberSuffix(pin) ? PinError.PhoneNumber : 
            		(mChangePin && isPinAsBefore()) ? PinError.AsBefore :
            				PinError.None;
        }
        
        return error;
    }

    
    /**
     * True when the MSISDN saved from the server ends with the PIN. Example: saved "5551234567"
     * and PIN "4567" gives true. With no saved number the result is false.
     */
    private boolean isPinSequencePhoneNumberSuffix(String pin) {
        boolean isPhoneSuffix = false;
        if (pin == null) {
            isPhoneSuffix = true;
        } else {
            String phoneNo = Preferences.getPreferences(this).getSavedMsisdnFromServer();    
            isPhoneSuffix = phoneNo == null ? false: phoneNo.endsWith(pin);
       
        }
        
        return isPhoneSuffix;

    }
    
    /* Invalid if entire sequence is same digit.*/
    private boolean isPinSequenceTheSameDigit(char [] pinArray) {
        // Starts as true, so an empty or one-character PIN is reported as SameDigit;
        // validateFields shows that text only once the length check passes.
        boolean isSameDigit = true;
    	if (pinArray != null && pinArray.length > 1) {
	    	for (int index = 0; index < pinArray.length - 1; index++) {
		    	if (pinArray[index] != pinArray[index+1]) {
		    		isSameDigit = false;
		    		break;
		    	} 
	    	}
	    	
	    	if (isSameDigit == true) 
	    		Log.d("CreatePinActivity", "Pin is invalid (is a sequence of the same digit)!");
    	}
    	
    	return isSameDigit;

    }
    
    /* Validate if entire sequence is consecutive. Ascending and descending wrap around.*/
    private boolean isPinSequenceConsecutive(String pin) {
        // Starts as true, so PINs shorter than two characters count as consecutive.
        boolean hasConsecutiveSequence = true;
        if (pin != null && pin.length() > 1) {
        	// A PIN is consecutive if it is a substring of either string. Example: "3456", "7890"
        	// and "4321" match; "3579" and "8901" do not, because the wrap only runs 9 to 0 going
        	// up and 0 to 9 going down.
        	if ( "01234567890".contains(pin) || "09876543210".contains(pin)) {
        		Log.d("CreatePinActivity", "Pin is invalid (the sequence is consecutive)!");
        	} else {
        		hasConsecutiveSequence = false;
        	}
        }
        
        return hasConsecutiveSequence;
    }
    
    private boolean isPinAsBefore() {
        // Plain text comparison of the current PIN with the first new PIN.
        return mPin0.getText().toString().equals(mPin1.getText().toString());
    }

    private enum PinError {
        /**
         * Empty and Unknown have no case in validateFields' switch, so they show no pattern text.
         */
        SameDigit, ConsecutiveDigit, PhoneNumber, Empty, Unknown, None, AsBefore
    }

    private void enableInput(boolean enable) {
        mEnableInput = enable;
        mPin1.setEnabled(enable);
        mPin1.setFocusableInTouchMode(enable);
        mPin2.setEnabled(enable);
        mPin2.setFocusableInTouchMode(enable);
        mPin0.setEnabled(enable);
        mPin0.setFocusableInTouchMode(enable);
        // Each focus request takes focus from the one before it, so the last field in this order
        // that can take focus ends up focused.
        if (enable) {
            mPin1.requestFocusFromTouch();
            mPin2.requestFocusFromTouch();
            mPin0.requestFocusFromTouch();
        }
    }
    
    @Override
    protected void onErrorDialogClicked() {
        // Unlike the base class, the error dialog's OK keeps this screen open and lets the user
        // edit the PINs again.
        enableInput(true);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        Log.d("VVM_Analytics", "CreatePinActivity.java:onStart start session");
        // An analytics session is opened in onStart and closed in onStop.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d("VVM_Analytics", "CreatePinActivity.java:onStop end session");
        FlurryAgent.onEndSession(this);
    }
}
