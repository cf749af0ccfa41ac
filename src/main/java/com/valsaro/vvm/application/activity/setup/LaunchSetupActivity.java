/*
 * Shows the welcome/launch screen of account setup and starts the setup flow from it. onCreate may
 * send the task to the background, stops early with a no-SIM message, and otherwise wires the Next
 * button to AccountSetupController and fires its click handler at once. Depending on saved
 * preferences it then hides progress, shows progress, or shows the latest activation error. A
 * static timeout flag is shared by startProgressBar, stopProgressBar and showErrorDialog and
 * changes which progress text appears. Repeated errors move the controller between states 12 and
 * 1.
 */
package com.valsaro.vvm.application.activity.setup;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.valsaro.tmoid.helperlib.util.Log;
import com.valsaro.vvm.application.ExternalLogger;
import com.valsaro.vvm.application.Preferences;
import com.valsaro.vvm.application.R;
import com.valsaro.vvm.application.Utility;
import com.valsaro.vvm.application.VVMConstants;
import com.valsaro.vvm.application.VVMLog;
import com.valsaro.vvm.application.brands.BrandFeatures;
import com.valsaro.vvm.application.calleryd.CallerYDVisbilityController;
import com.valsaro.vvm.sit.SITController;

import java.util.Locale;

public class LaunchSetupActivity extends AccountSetupBaseActivity {
    public static final String WELCOME_ACTIVITY_VISIBLE = "welcomeActivityVisible";

    /**
     * Static, so the flag outlives a single instance; the timeout branch of showErrorDialog sets
     * it, stopProgressBar clears it, and startProgressBar reads it.
     */
    private static boolean isUiTimedOut = false;

    protected TextView mTextViewError;
    protected TextView mTextView;
    protected ProgressBar mProgressBar;

    public static void actionNewAccount(Context context) {
        // The context must be a WelcomeActivity; any other context fails this cast.
        boolean isVisible = ((WelcomeActivity) context).isVisible();
        actionNewAccount(context, isVisible);
    }

    public static void actionNewAccount(Context context, boolean visible) {
        Intent intent = new Intent(context, LaunchSetupActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Read in onCreate, where a missing extra counts as visible.
        intent.putExtra(WELCOME_ACTIVITY_VISIBLE, visible);
        context.startActivity(intent);
    }

    @Override
    protected void onSimSwap(Context context) {
        /*
         Runs on SIM swap
         - Clear SIT Preferences
         - Start WelcomeActivity
         - Finish Launch Activity
         */
        clearSitPreferences(context);
        Intent welcomeIntent = new Intent(context,WelcomeActivity.class);
        startActivity(welcomeIntent);
        finish();
    }

    private void clearSitPreferences(Context context) {
        // Only used to clear SIT preferences, with null as the second argument.
        SITController sitController = new SITController(context, null);
        sitController.clearPreferences();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        boolean visible = intent.getBooleanExtra(WELCOME_ACTIVITY_VISIBLE, true);
        if (!visible) {
            // When the welcome screen is not visible, the whole task moves to the background and
            // setup continues out of sight.
            moveTaskToBack(true);
        }

        // Every brand except "MVNO" hides the action bar.
        if (!"MVNO".equals(BrandFeatures.getInstance().getBrandName())) {
            ActionBar actionBar = getActionBar();
            actionBar.hide();
        }
        setContentView(R.layout.account_setup_welcome);
        if (CallerYDVisbilityController.isCallerYdEnabled()) {
            findViewById(R.id.welcome_with_enhanced_view).setVisibility(View.VISIBLE);
            findViewById(R.id.welcome_caller_information_view).setVisibility(View.VISIBLE);
            // change welcome message
            TextView instructionTxt = (TextView) findViewById(R.id.welcome_instructions_view);
            instructionTxt.setText(R.string.account_setup_welcome_message_CYD);
        }

        VVMLog.d("VVM_Analytics", "LaunchSetupActivity.java:onCreate Show_Welcome_Page");
        ExternalLogger.logEvent("Show_Welcome_Page");

        mProgressBar = (ProgressBar) findViewById(R.id.activation_progress_bar);
        mTextView = (TextView) findViewById(R.id.activation_processing_text);
        mTextViewError = (TextView) findViewById(R.id.activation_error_text);
        mTextViewError.setText(R.string.account_setup_welcome_notice);
        // Without a ready SIM, it returns before the button is wired or the controller is given
        // this activity, so only the message shows.
        if (!Preferences.getPreferences(this).isSimStateReady()) {
            mTextViewError.setText(R.string.account_setup_welcome_no_sim_card);
            mProgressBar.setVisibility(View.GONE);
            return;
        }

        mButton = (Button) findViewById(R.id.next);
        InstrumentationCallbacks.setOnClickListenerCalled(mButton, AccountSetupController.getInstance());

        // Runs the controller's click handler directly, so setup starts without a tap.
        AccountSetupController.getInstance().onClick(mButton);

        // On the first visit only the button remains; on later visits, progress shows if a request
        // is in flight, and otherwise the last error shows.
        if (!Preferences.getPreferences(this).isWelcomeMessageShown()) {
            mProgressBar.setVisibility(View.GONE);
            mTextView.setVisibility(View.GONE);
        } else {
            if (Preferences.getPreferences(this).isAccountRequestInProgress())
                startProgressBar();
            else
                showErrorDialog(null, null, false);
        }
        AccountSetupController.getInstance().setActivity(this);
    }

    @Override
    public boolean submit() {
        // Marks the welcome as shown, so the next onCreate takes the progress or error branch.
        Preferences.getPreferences(this).setWelcomeMessageShown(true);
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        VVMLog.d("VVM_Analytics", "LaunchSetupActivity.java:onStart start session");
        ExternalLogger.onStartSession(this, VVMConstants.FLURRY_KEY);
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            // A failure to stop the logger is logged and swallowed, so the session end below still
            // runs.
            Log.stop();
        } catch (Exception e) {
            VVMLog.d("VVM_Analytics", "LaunchSetupActivity.java:onStop - Unable to stop TMOID Logger", e);
        }
        VVMLog.d("VVM_Analytics", "LaunchSetupActivity.java:onStop end session");
        ExternalLogger.onEndSession(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    public void startProgressBar() {
        mTextViewError.setVisibility(View.GONE);

        if (isUiTimedOut) {
            mTextView.setText(R.string.ui_timeout_progress_message);
        } else {
            mTextView.setText(R.string.account_setup_in_progress_message);
        }
        mButton.setText(R.string.welcome_next_button_text);
        mProgressBar.setVisibility(View.VISIBLE);
        mTextView.setVisibility(View.VISIBLE);
        mButton.setEnabled(false);
        mButton.setVisibility(View.GONE);
    }

    @Override
    public void stopProgressBar() {
        // Only clears the timeout flag; the progress views stay as they are.
        setIsUiTimedOut(false);
    }

    @Override
    public void showErrorDialog(String title, String message, boolean isUiTimeout) {
        if (!isUiTimeout) {
            mTextView.setVisibility(View.GONE);

            mTextViewError.setVisibility(View.VISIBLE);

            String dialogErrorMessage = Utility.emptyIfNullOrWhitespace(
                    Preferences.getPreferences(this).getLatestActivationDialogErrorMessage());

            String errorTimeFormatted = Utility.emptyIfNullOrWhitespace(
                    Preferences.getPreferences(this).getLatestActivationErrorTimeFormatted());

            String parsedErrorCode = Utility.emptyIfNullOrWhitespace(
                    Preferences.getPreferences(this).getLatestActivationParsedErrorCode());

            // If all three parts are empty the result is "\n ", which counts as whitespace, so the
            // check below shows the SMS timeout text instead.
            String errorData = String.format(Locale.US, "%s\n%s %s", dialogErrorMessage, errorTimeFormatted, parsedErrorCode);

            String logMsg = String.format(Locale.US, "LaunchSetupActivity.java:showErrorDialog " +
                            "errorData = '%s' (dialogErrorMessage = '%s'; errorTimeFormatted = '%s'; parsedErrorCode = '%s'",
                    errorData, dialogErrorMessage, errorTimeFormatted, parsedErrorCode);

            VVMLog.d("VVM_Analytics", logMsg);

            if (Utility.isEmptyOrWhitespace(errorData)) {
                mTextViewError.setText(R.string.activation_message_sms_timeout);
            } else {
                mTextViewError.setText(errorData);
            }

            mProgressBar.setVisibility(View.GONE);
            mButton.setVisibility(View.VISIBLE);
            mButton.setEnabled(true);
            mButton.setText(R.string.welcome_retry_button_text);

            // On the first failure the controller moves to state 12; a failure while already in 12
            // takes the branch below.
            if (AccountSetupController.getInstance().getState() != 12) {
                AccountSetupController.getInstance().setState(12);
            } else {
                // Second failure in a row: reset MVVM readiness and restart setup
                Preferences.getPreferences(this).setIsMVVMReady(false);
                AccountSetupController.getInstance().setState(1);
            }
            // The message argument is saved for account setup and is not shown on this screen.
            Preferences.getPreferences(this).setErrorMessageForAccountSetup(message);
        } else {
            // A UI timeout only changes the text and sets the flag, leaving the progress bar
            // showing.
            mTextView.setText(getString(R.string.ui_timeout_progress_message));
            setIsUiTimedOut(true);
        }
    }

    private static void setIsUiTimedOut(boolean timedOut) {
        isUiTimedOut = timedOut;
    }
}
