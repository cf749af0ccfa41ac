/*
 * Shows the two stored voicemail-to-email addresses, lets the user edit them, and turns the
 * service on or off. It switches between a display mode and an edit mode, and changeMode swaps the
 * action bar, the status bar and the helper texts to match. On save, submit checks the typed
 * addresses and stores them either as active addresses or as pending ones. It then moves the
 * shared AccountSetupController to a numbered state, or shows a disable confirmation dialog first.
 * A local broadcast receiver, registered only between onStart and onStop, reloads the fields when
 * the status changes. An optional intent extra can start an enable or disable as soon as the
 * screen is first created.
 */
package com.valsaro.vvm.application.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.valsaro.vvm.application.ExternalLogger;
import com.valsaro.vvm.application.Preferences;
import com.valsaro.vvm.application.R;
import com.valsaro.vvm.application.VVMLog;
import com.valsaro.vvm.application.activity.dialogs.ConfirmationDialogBuilder;
import com.valsaro.vvm.application.activity.setup.AccountSetupBaseActivity;
import com.valsaro.vvm.application.activity.setup.AccountSetupController;
import com.valsaro.vvm.application.activity.utils.StatusBarUtils;

import java.util.ArrayList;

public class EmailSetupActivity extends AccountSetupBaseActivity implements View.OnClickListener {
	private static final String TAG = EmailSetupActivity.class.getSimpleName();

	/**
	 * The extra holds an AutoAction value, and onCreate reads it only on a fresh start, when
	 * savedInstanceState is null.
	 */
	public static final String EXTRA_EMAIL_SETUP_ACTION = "com.valsaro.vvm.intent.extra.EMAIL_SETUP_ACTION";

	private EditText mPrimaryEmailAddress = null;
	private EditText mSecondaryEmailAddress = null;

	// Broadcast receiver for VM2E status changes
	private BroadcastReceiver mVm2eStatusReceiver = null;

	/**
	 * Non-null while the disable dialog exists. submit uses it as a flag, and a second submit in
	 * ENABLE_VM2T mode with it set goes straight to state 9. The secondary button, the cancel
	 * listener and onDestroy reset it to null.
	 */
	private AlertDialog mDisableConfirmationDialog = null;


	private StatusBarUtils mStatusBarUtils;
	private ActionBarHelper mActionBarHelper;

	private Mode mMode = Mode.ENABLE_VM2T;

	private TextInputLayout mEmail1Layout;
	private TextInputLayout mEmail2Layout;
	private View mEmail1HelperText;
	private View mEmail1ErrorText;
	private View mEmail2HelperText;
	private View mEmail2ErrorText;
	private AccountSetupController mController;

	/**
	 * Tells the screen what to do when it opens; EDIT, the default, does nothing automatic.
	 */
	enum AutoAction {
		EDIT,
		ENABLE,
		DISABLE
	}
	/**
	 * Also changes later behaviour: the save button calls submit itself only for ENABLE, and
	 * declining the dialog closes the screen only for DISABLE.
	 */
	private AutoAction mAutoAction = AutoAction.EDIT;
	private enum Mode {
		EDIT_EMAIL,
		ENABLE_VM2T
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.email_setup_view);

		mStatusBarUtils = new StatusBarUtils();
		mActionBarHelper = getActionBarHelper();
		mController = AccountSetupController.getInstance();
		mEmail1Layout =  findViewById(R.id.email1TextInputLayout);
		mEmail2Layout =  findViewById(R.id.email2TextInputLayout);

		mEmail1HelperText = findViewById(R.id.email1HelperText);
		mEmail1ErrorText = findViewById(R.id.email1ErrorText);
		mEmail2HelperText = findViewById(R.id.email2HelperText);
		mEmail2ErrorText = findViewById(R.id.email2ErrorText);

		mPrimaryEmailAddress = (EditText) findViewById(R.id.email1EditText);
		mSecondaryEmailAddress = (EditText) findViewById(R.id.email2EditText);

		// Gaining focus runs onFocusChange, which passes the layout view to onClick and so
		// switches into edit mode.
		InstrumentationCallbacks.setOnFocusChangeListenerCalled(mPrimaryEmailAddress,
				(view, aBoolean) -> EmailSetupActivity.this.onFocusChange(mEmail1Layout, aBoolean, mEmail1ErrorText, mEmail1HelperText));
		InstrumentationCallbacks.setOnFocusChangeListenerCalled(mSecondaryEmailAddress,
				(view, aBoolean) -> EmailSetupActivity.this.onFocusChange(mEmail2Layout, aBoolean, mEmail2ErrorText, mEmail2HelperText));
		mPrimaryEmailAddress.setSelectAllOnFocus(true);
		mSecondaryEmailAddress.setSelectAllOnFocus(true);

		updateVm2eStatusUi();

		// Created here but only registered in onStart, so status updates that arrive while the
		// activity is stopped are not received.
		mVm2eStatusReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				updateVm2eStatusUi();
			}
		};

		VVMLog.d("VVM_Analytics", "ExternalLogger event - User entered the (un)subscribe screen for VM2Email");
		ExternalLogger.logEvent("User entered the (un)subscribe screen for VM2Email");

        // Must run after the action bar helper and the helper and error views are assigned above,
        // because changeMode uses all of them.
        changeMode(Mode.ENABLE_VM2T);

        // if this is a fresh start, determine if it was started with an Action
        if(savedInstanceState == null) {
        	final Intent intent = getIntent();
        	// When the activity is re-created, savedInstanceState is non-null and this block is
        	// skipped, so the automatic action does not run a second time.
        	if(intent != null && intent.getExtras() != null) {
        		final AutoAction autoAction = (AutoAction) intent.getExtras().get(EXTRA_EMAIL_SETUP_ACTION);
        		if (autoAction != null) {
        			mAutoAction = autoAction;
					VVMLog.d(TAG, "onCreate: AutoAction = " + autoAction.toString());
					switch(autoAction) {
						case ENABLE:
						    // The controller is triggered only if the service is not yet in the
						    // requested state. Either way, mAutoAction keeps the requested value.
						    if(!Preferences.getPreferences(getApplicationContext()).isVm2eEnabled()) {
                                mController.onClick(this, true);
                            }
							break;

						case DISABLE: {
								if (Preferences.getPreferences(getApplicationContext()).isVm2eEnabled()) {
									mController.onClick(this, true);
								}
							}
							break;

						case EDIT:
						default:
							// nothing to do
							break;
					}
				}
			}
		}

	}

	/**
	 * Loads the saved addresses, not the pending ones. Any unsaved text in the fields is
	 * overwritten, because this also runs from onResume and from the receiver.
	 */
	private void updateVm2eStatusUi() {
        mPrimaryEmailAddress.setText(Preferences.getPreferences(this).getVm2eAddress1());
        mSecondaryEmailAddress.setText(Preferences.getPreferences(this).getVm2eAddress2());
	}

	private void changeMode(final Mode newMode) {
		mMode = newMode;

		InputMethodManager inputMethodManager;

		switch (mMode) {
			case EDIT_EMAIL:
				VVMLog.d(TAG, "changeMode: EDIT_EMAIL");
				mStatusBarUtils.updateStatusBarColorLightEditMode(this);

				mActionBarHelper.setupEmailSettingsEdit();
				// Relies on the edit action bar layout containing the title, cancelButton and
				// saveButton views.
				TextView title = (TextView) mActionBarHelper.getActionBar().findViewById(R.id.title);
				title.setText(getString(R.string.email_edit));
				{
					final View cancelButton = mActionBarHelper.getActionBar().findViewById(R.id.cancelButton);
					// Both buttons send their clicks to this activity's onClick, which handles
					// them by id.
					InstrumentationCallbacks.setOnClickListenerCalled(cancelButton, this);
				}
				{
					final View saveButton = mActionBarHelper.getActionBar().findViewById(R.id.saveButton);
					InstrumentationCallbacks.setOnClickListenerCalled(saveButton, this);
				}
				break;

			case ENABLE_VM2T:
				VVMLog.d(TAG, "changeMode: ENABLE_VM2T");
				mStatusBarUtils.updateStatusBarColorLight(this);

				mActionBarHelper.setupDefaultNewActionBar();

				// Hides every helper and error text, so leaving edit mode drops any validation
				// messages.
				mEmail1ErrorText.setVisibility(View.GONE);
				mEmail1HelperText.setVisibility(View.GONE);
				mEmail2ErrorText.setVisibility(View.GONE);
				mEmail2HelperText.setVisibility(View.GONE);
				updateVm2eStatusUi();

				mSecondaryEmailAddress.clearFocus();
				mPrimaryEmailAddress.clearFocus();
				// hide the keyboard, if it is open
                try {
                    inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(mPrimaryEmailAddress.getWindowToken(), 0);
                } catch(final Exception ignored) {
                }
		}
	}


	private void registerReceivers() {
		// The action string must match the one used by whatever sends the status broadcast.
		final IntentFilter vm2estatusChanged = new IntentFilter("com.valsaro.vvm.intent.action.VM2E_STATUS_UPDATED");
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mVm2eStatusReceiver, vm2estatusChanged);
	}


	private void unregisterReceivers() {
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mVm2eStatusReceiver);
	}


	@Override
	protected void onStart() {
		super.onStart();
		registerReceivers();
	}


	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceivers();
	}

	@Override
	public void onBackPressed() {
		// In edit mode, back cancels the edit instead of closing the screen.
		if (mMode == Mode.EDIT_EMAIL) {
			changeMode(Mode.ENABLE_VM2T);
		} else {
			finish();
		}
	}




	@Override
	protected void setupActionBar() {
		// currently don't use the common Action Bar
	}

	private boolean isValidEmailAddress(String email) {
		// Null or empty input gives false; submit accepts empty fields through its own separate
		// check.
		return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	@Override
	protected void onResume() {
		super.onResume();
	    updateVm2eStatusUi();
	}


	@Override
	public void onClick(View view) {
		VVMLog.d(TAG, "onClick");

		final int id = view.getId();
		switch (id) {
			// These ids arrive through onFocusChange, which passes the layout view rather than the
			// EditText.
			case R.id.email1TextInputLayout:
			case R.id.email2TextInputLayout:
				if (mMode != Mode.EDIT_EMAIL) {
					changeMode(Mode.EDIT_EMAIL);
				}
				break;

			case R.id.cancelButton:
				if (mMode == Mode.EDIT_EMAIL) {
					changeMode(Mode.ENABLE_VM2T);
				} else {
					finish();
				}
				break;

			case R.id.saveButton:
				// In every case the controller is then invoked with true. The extra submit call
				// happens only in edit mode for an ENABLE auto action.
				if (mMode == Mode.EDIT_EMAIL && mAutoAction == AutoAction.ENABLE) {
				    submit();
                }
				// then let the controller process the update
				mController.onClick(this, true);
				break;

			default:
				// Any other clicked view is passed to the controller unchanged.
				mController.onClick(view);
				break;
		}
	}

	@Override
	protected void onErrorDialogClicked() {
	}


    /**
     * @return true if the state was set and the status info should be updated.
     */
	@Override
	public boolean submit() {
		// Returns true only when pending addresses are stored with state 10, when the disable
		// dialog already exists, or after state 9 or state 8 is set. Every other path ends with
		// false.
		VVMLog.d(TAG, "submit");

		final Preferences prefs = Preferences.getPreferences(getApplicationContext());
		if (mMode == Mode.EDIT_EMAIL) {
			mSecondaryEmailAddress.clearFocus();
			mPrimaryEmailAddress.clearFocus();
			mEmail1HelperText.setVisibility(View.GONE);
			mEmail2HelperText.setVisibility(View.GONE);
			final String address1 = mPrimaryEmailAddress.getText().toString().trim();
			final String address2 = mSecondaryEmailAddress.getText().toString().trim();


			final boolean addressChanged;
			boolean bothEmailsMissing = address1.isEmpty() && address2.isEmpty();

			// Null saved addresses become "" so that empty fields count as unchanged. For example,
			// saved null and "" with both fields empty gives addressChanged false.
			String email1 = prefs.getVm2eAddress1();
			if (email1 == null) {
				email1 = "";
			}

			String email2 = prefs.getVm2eAddress2();
			if (email2 == null) {
				email2 = "";
			}

			addressChanged = !(address1.equals(email1) && address2.equals(email2));

			boolean saveAddress = true;
			// An empty field is allowed. A non-empty invalid one shows its error and stops saving,
			// but both fields are still checked so both errors can appear.
			if (!isValidEmailAddress(address1) && !address1.isEmpty()) {
				saveAddress = false;
                mEmail1ErrorText.setVisibility(View.VISIBLE);
			} else {
				mEmail1ErrorText.setVisibility(View.GONE);
			}

			if (!isValidEmailAddress(address2) && !address2.isEmpty()) {
				saveAddress = false;
				mEmail2ErrorText.setVisibility(View.VISIBLE);
			} else {
				mEmail2ErrorText.setVisibility(View.GONE);
			}

			if(addressChanged) {
				VVMLog.d("VVM_Analytics", "ExternalLogger event - Request to change email address for VM2Email");
				ExternalLogger.logEvent("Request to change email address for VM2Email");

				if(prefs.isVm2eEnabled()) {
					if(bothEmailsMissing) {
						// clear the pending changes
						Preferences.getPreferences(this).setPendingVm2eAddresses(null);

						// no new address: disable
						if(mDisableConfirmationDialog != null) {
							// already showing
							return true;
						}
						showDisableConfirmationDialog();
					} else if (saveAddress) {
						// store the new addresses as pending
						ArrayList<String> addresses = new ArrayList<>();
						addresses.add(address1.toString());
						addresses.add(address2.toString());
						prefs.setPendingVm2eAddresses(addresses);

						// Pending addresses are kept separate from the active ones until the
						// controller processes state 10.
						mController.setState(10);
						return true;
					}
				} else {
					// only need to subscribe
					if (saveAddress) {
						// While the service is off, valid addresses are saved straight as active
						// ones with no controller state change. If either is invalid, the screen
						// stays in edit mode with its errors shown.
						prefs.setVm2eAddresses(address1.toString(), address2.toString());
						changeMode(Mode.ENABLE_VM2T);
					}
				}

			} else {
				// no change
				changeMode(Mode.ENABLE_VM2T);
			}

		} else if (mMode == Mode.ENABLE_VM2T) {
			// when VM2E is enabled, submitting in ENABLE_VM2T mode disables it
			if(prefs.isVm2eEnabled()) {
				// The current field text is recorded as pending before the dialog appears, so
				// showDisableConfirmationDialog can read it.
				final String address1 = mPrimaryEmailAddress.getText().toString().trim();
				final String address2 = mSecondaryEmailAddress.getText().toString().trim();

				ArrayList<String> addresses = new ArrayList<>();
				addresses.add(address1.toString());
				addresses.add(address2.toString());
				prefs.setPendingVm2eAddresses(addresses);

				// The first submit shows the dialog and returns false. A later submit while the
				// dialog reference is still set goes directly to state 9.
				if(mDisableConfirmationDialog == null) {
					// show disable confirmation
					showDisableConfirmationDialog();
				} else {
					// transition to disabling
					mController.setState(9);
					return true;
				}
			} else {
                // A request to enable needs a saved address. If either one is non-null, the fields
                // become pending and state 8 is requested; with none saved, the screen opens edit
                // mode so the user can type one.
                if (prefs.getVm2eAddress1() != null || prefs.getVm2eAddress2() != null) {
                    final String address1 = mPrimaryEmailAddress.getText().toString().trim();
                    final String address2 = mSecondaryEmailAddress.getText().toString().trim();

                    ArrayList<String> addresses = new ArrayList<>();
                    addresses.add(address1.toString());
                    addresses.add(address2.toString());
                    prefs.setPendingVm2eAddresses(addresses);
                    mController.setState(8);

                    VVMLog.d("VVM_Analytics", "ExternalLogger event - Request to enable VM2Email");
                    ExternalLogger.logEvent("Request to enable VM2Email");

                    return true;
                } else {
                    changeMode(Mode.EDIT_EMAIL);
                }
			}
		}

		return false;
	}

    /**
     * Helper text is toggled only while the error text is hidden, so an error message stays
     * visible over the helper.
     */
    public void onFocusChange(TextInputLayout textInputLayout, boolean hasFocus, View errorView, View helperView) {
        if(hasFocus) {
            onClick(textInputLayout);
        }
        if(errorView.getVisibility() != View.VISIBLE) {
            helperView.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
        }
    }

	/**
	 * Show a confirmation dialog before disabling VM2E service.
	 */
	private void showDisableConfirmationDialog() {
		// Confirm-to-disable dialog
		VVMLog.d(TAG, "showDisableConfirmationDialog");

		String message = getString(R.string.disable_vm2e_dialog_text);
		// The message changes to the empty-emails text when the pending address list read back
		// from preferences is empty.
		if (Preferences.getPreferences(this).getPendingVm2eAddresses().isEmpty()) {
			message = getString(R.string.disable_vm2e_empty_emails_dialog_text);
		}

		mDisableConfirmationDialog = new ConfirmationDialogBuilder(this)
				.setTitle(getText(R.string.disable_email_title))
				.setMessage(message)
				.setPrimaryButtonClickListener(() -> {
					// disable confirmed, transition to disabling
					mController.setState(9);
					// force the transition
					mController.onClick(EmailSetupActivity.this, true);
				})
				.setSecondaryButtonClickListener(() -> {
					// Declining only drops the reference. During an automatic DISABLE it also
					// closes the screen, since there is nothing left to do.
					mDisableConfirmationDialog = null;
					if (mAutoAction == AutoAction.DISABLE) {
						finish();
					}
				})
				.create();
		// Cancelling, for example with back, also clears the reference so that the next submit
		// shows the dialog again.
		mDisableConfirmationDialog.setOnCancelListener(dialog -> mDisableConfirmationDialog = null);
		mDisableConfirmationDialog.show();
	}




	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses a dialog that is still open so it is not left attached to a destroyed activity
		// window.
		if (mDisableConfirmationDialog != null) {
			mDisableConfirmationDialog.dismiss();
			mDisableConfirmationDialog = null;
		}
	}

}
