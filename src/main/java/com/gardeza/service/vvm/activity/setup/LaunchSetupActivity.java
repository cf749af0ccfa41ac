/*
 * Shows the welcome page of account setup and reflects the state of an account request on it.
 * onCreate picks the title and message from the launching intent's action, sends Next clicks to
 * the shared AccountSetupController singleton and registers this activity with it, so the
 * controller can call startProgressBar, stopProgressBar and showErrorDialog back on this screen.
 * Stored preferences choose one of three states for the status area: first visit, request in
 * progress, or earlier failure. submit records that the welcome page was seen, which moves later
 * visits off the first-visit branch.
 */
package com.gardeza.service.vvm.activity.setup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.gardeza.service.vvm.Log;
import com.gardeza.service.vvm.Preferences;
import com.gardeza.service.vvm.R;
import com.gardeza.service.vvm.activity.ActionBarHelper;

/**
 * Welcome screen of the account setup flow.
 */
public class LaunchSetupActivity extends AccountSetupBaseActivity {

    /**
     * Static, so a timeout set by showErrorDialog outlives this activity instance and makes a
     * later startProgressBar show the timeout text instead of the normal progress text;
     * stopProgressBar clears it.
     */
    private static boolean isUiTimedOut = false;

    protected ProgressBar mProgressBar;
    protected TextView mTextView;
    protected TextView mTextViewError;

    /**
     * Entrypoint to create a new activity. Activities above an existing instance are cleared.
     *
     * @param context
     */
    public static void actionNewAccount(Context context) {
        Intent i = new Intent(context, LaunchSetupActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_setup_welcome);

        TextView welcomeTitle = (TextView) findViewById(R.id.welcome_title);
        TextView welcomeMessage = (TextView) findViewById(R.id.instructions);

        int titleId, messageId;
        Intent intent = getIntent();


        if (intent != null) {
            String action = getIntent().getAction();
            // A null action, or any action other than this one, falls to the default welcome text;
            // each branch logs its own analytics event before the texts are applied.
            if ((action != null) && (action.equals("com.valsaro.vvm.intent.action.CREATE_DRIVESMART_GREETING"))) {
                messageId = R.string.account_setup_welcome_message_drivesmart;
                titleId = R.string.account_setup_voicemail_title;
                Log.d("VVM_Analytics", "LaunchSetupActivity.java:onCreate Action_Create_Drivesmart_Greeting");
                FlurryAgent.logEvent("Action_Create_Drivesmart_Greeting");
            } else {
                messageId = R.string.account_setup_welcome_message;
                titleId = R.string.account_setup_welcome_to_tmo_vvm_title;
                Log.d("VVM_Analytics", "LaunchSetupActivity.java:onCreate Show_Welcome_Page");
                FlurryAgent.logEvent("Show_Welcome_Page");
            }
        } else {
            messageId = R.string.account_setup_welcome_message;
            titleId = R.string.account_setup_welcome_to_tmo_vvm_title;
            Log.d("VVM_Analytics", "LaunchSetupActivity.java:onCreate Show_Welcome_Page");
            FlurryAgent.logEvent("Show_Welcome_Page");
        }

        welcomeTitle.setText(titleId);
        welcomeMessage.setText(messageId);


        mButton = (Button) findViewById(R.id.next);
        // Clicks go to the controller rather than to this activity; the controller is given this
        // activity at the end of onCreate.
        mButton.setOnClickListener(AccountSetupController.getInstance());
        mProgressBar = (ProgressBar) findViewById(R.id.activation_progress_bar);
        mTextView = (TextView) findViewById(R.id.activation_processing_text);
        mTextViewError = (TextView) findViewById(R.id.activation_error_text);

        // The order of checks matters: a first visit hides every status view, a request still in
        // progress restores the waiting state, and anything else is shown as an earlier failure
        // with the stored error text and a Retry button.
        if (!Preferences.getPreferences(this).isWelcomeMessageShown()) {
            mProgressBar.setVisibility(View.GONE);
            mTextView.setVisibility(View.GONE);
            mTextViewError.setVisibility(View.GONE);
        } else if (Preferences.getPreferences(this).isAccountRequestInProgress()) {
            startProgressBar();
        } else {
            showErrorDialog(null, null, false);
        }

        // Done last, after every view field is assigned, so controller callbacks into
        // startProgressBar or showErrorDialog find their views set.
        AccountSetupController.getInstance().setActivity(this);
    }

    @Override
    public boolean submit() {
        Preferences.getPreferences(this).setWelcomeMessageShown(true);
        return true;
    }

    @Override
	protected void onStart() {
		super.onStart();
        Log.d("VVM_Analytics", "LaunchSetupActivity.java:onStart start session");
		// Each visible period is paired with one analytics session, opened here and closed in
		// onStop.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();
        Log.d("VVM_Analytics", "LaunchSetupActivity.java:onStop end session");
		FlurryAgent.onEndSession(this);
	}

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so the action bar is reset to the default with its action buttons
        // cleared.
        setupActionBar();
    }

    @Override
    public void startProgressBar() {
        // Puts the screen in its waiting state: error hidden, progress bar and status text shown,
        // and the button relabelled Next but disabled until showErrorDialog re-enables it as
        // Retry.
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
    }

    @Override
    public void stopProgressBar() {
        isUiTimedOut = false;
    }

    @Override
    public void showErrorDialog(String title, String msg, boolean isUITimeout) {
        // On a real failure the text shown comes from the stored latest activation error, not from
        // title or msg, and msg is only saved to preferences; on a UI timeout only the status text
        // changes and the flag is set, leaving the progress bar and the disabled button as they
        // are.
        if (!isUITimeout) {
            mTextView.setVisibility(View.GONE);
            mTextViewError.setVisibility(View.VISIBLE);
            mTextViewError.setText(Preferences.getPreferences(this).getLatestActivationDialogErrorMessage());
            mProgressBar.setVisibility(View.GONE);
            mButton.setEnabled(true);
            mButton.setText(R.string.welcome_retry_button_text);
            Preferences.getPreferences(this).setErrorMessageForAccountSetup(msg);

        } else {
            mTextView.setText(getString(R.string.ui_timeout_progress_message));
            isUiTimedOut = true;
        }
    }

    private void setupActionBar() {
        ActionBarHelper actionBarHelper = getActionBarHelper();
        actionBarHelper.clearActionButtons();
        actionBarHelper.setupDefaultActionBar();
    }
}
