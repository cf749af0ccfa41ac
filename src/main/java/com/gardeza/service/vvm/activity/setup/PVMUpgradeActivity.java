/*
 * Lets the user subscribe to or unsubscribe from the paid voicemail plan, picked by the UPGRADE
 * intent extra. onCreate chooses one of three views from preferences: multiline users and non-PAH
 * users get an info page whose OK button closes the activity, while everyone else gets the
 * subscribe or unsubscribe page, which also sets the shared AccountSetupController to the matching
 * state. The confirm button comes back to onClick, which logs the choice and passes the click to
 * the controller only for upgrade-eligible users, otherwise showing a not-eligible dialog. Both
 * dialogs from onCreateDialog close the activity on OK and dismiss the upsell header stored in
 * preferences.
 */
package com.gardeza.service.vvm.activity.setup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.gardeza.service.vvm.Log;
import com.gardeza.service.vvm.Preferences;
import com.gardeza.service.vvm.R;
import com.gardeza.service.vvm.activity.ActionBarHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Serves as the click listener for the confirm or unsubscribe button; the cancel and OK buttons
 * get their own anonymous listeners.
 */
public class PVMUpgradeActivity extends AccountSetupBaseActivity implements OnClickListener {
    protected static final String TAG = PVMUpgradeActivity.class.getSimpleName();

    // dialog id's ...
    private static final int DIALOG_REJECT_UPGRADE = 1;
    /**
     * Both dialog ids share one layout in onCreateDialog; only the message text differs between
     * them.
     */
    private static final int DIALOG_UPGRADE_NOT_ELIGIBLE = 2;

    private Button mCancelBtn;
    private Button mUpgradeUnsubscribeBtn;
    /**
     * Assigned only in setUpUpgradeEligibleView when an intent is present; the info views never
     * attach onClick, so they never reach the code that uses it.
     */
    private AccountSetupController mController;
    /**
     * True when the launching intent carries a data URI, which the code counts as entry from an
     * upsell link; it is reported in the analytics parameters.
     */
    private boolean mIsFromUpsell = false;
    private boolean mUpgrade = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Preferences pref = Preferences.getPreferences(this);

        Intent intent = getIntent();

        if (intent != null) {
            // Defaults to true, so an intent without the extra is handled as a subscribe request;
            // a user already on the paid plan who asks to subscribe has finish() called here.
            mUpgrade = intent.getBooleanExtra("com.valsaro.vvm.intent.extra.UPGRADE", true);

            if (mUpgrade && pref.isPremiumPaidUser()) {
                finish();
            }
        }

        // The checks run in this order, so a user who is both multiline and non-PAH gets the
        // multiline page.
        if (pref.isMultiline()) {
            // Show an info screen with an Ok button - On click exit
            setUpMultilineUserView();

        } else if (pref.isNonPah()) {
            // Show an info screen with an Ok button - On click exit
            Log.d("VVM_Analytics", "PVMUpgradeActivity.java: reportEvent Multiline Upsell Display : Not the PAH");
            FlurryAgent.logEvent("Multiline Upsell Display : Not the PAH");
            setUpNonPahUserView();

        } else {
            // User is not Multiline, Not non-pah
            Log.d("VVM_Analytics", "PVMUpgradeActivity.java: reportEvent Subscribe_VM2T_Page");
            FlurryAgent.logEvent("Subscribe_VM2T_Page");
            setUpUpgradeEligibleView();
        }
    }

    private void setUpUpgradeEligibleView() {
        Log.d(TAG, "setUpUpgradeEligibleView");
        setContentView(R.layout.end_of_trial_dialog);

        TextView title = (TextView) findViewById(R.id.title);
        TextView message = (TextView) findViewById(R.id.message);
        mCancelBtn = (Button) findViewById(R.id.prev);
        mCancelBtn.setText(R.string.cancel);
        mUpgradeUnsubscribeBtn = (Button) findViewById(R.id.next);

        Intent intent = getIntent();
        if (intent != null) {
            mController = AccountSetupController.getInstance();
            // Only the presence of a data string is tested; its content is never read.
            mIsFromUpsell = intent.getDataString() != null;

            // flurry Event trigger
            if (mIsFromUpsell) {
                Map<String, String> params = new HashMap<String, String>();
                params.put("isInTrial", Preferences.getPreferences(this).isUserInTrial() ? "yes" : "no");
                Log.d("VVM_Analytics", "PVMUpgradeActivity.java:onCreate User_Click_Upsell_Link " + params);
                FlurryAgent.logEvent("User_Click_Upsell_Link", params);
            }

            // Read again here because this is where the controller state is set from it: 4 for
            // subscribe, 7 for unsubscribe, which the controller uses when the confirm click
            // reaches it.
            mUpgrade = intent.getBooleanExtra("com.valsaro.vvm.intent.extra.UPGRADE", true);
            boolean isLogFromSettingsEvent = intent.getBooleanExtra("logFromSettingsEvent", false);
            boolean isUserInTrial = Preferences.getPreferences(this).isUserInTrial();
            if (mUpgrade) {
                // upgrade state
                mController.setState(4);
                // Settings events are logged only when the intent did not come from an upsell link
                // and sets logFromSettingsEvent; for example, a trial user opening subscribe from
                // settings logs the during-trial event, and a non-trial user logs the settings
                // upsell event.
                if (!mIsFromUpsell && isLogFromSettingsEvent) {
                    if (isUserInTrial) {
                        Log.d("VVM_Analytics", "PVMUpgradeActivity.java: reportEvent Add VM2T clicked during trial");
                        FlurryAgent.logEvent("Add VM2T clicked during trial");
                    } else {
                        Log.d("VVM_Analytics", "PVMUpgradeActivity.java: reportEvent User_Click_Upsell_Link_From_settings");
                        FlurryAgent.logEvent("User_Click_Upsell_Link_From_settings");
                    }
                }
            } else {
                // In unsubscribe mode only trial users coming from settings are logged, with the
                // end-of-trial event.
                if (!mIsFromUpsell && isLogFromSettingsEvent && isUserInTrial) {
                    Log.d("VVM_Analytics", "PVMUpgradeActivity.java: reportEvent End VM2T trial clicked");
                    FlurryAgent.logEvent("End VM2T trial clicked");
                }
                // unsubscribe state
                mController.setState(7);
            }
            if (mUpgrade) {
                setTitle(R.string.subscribe_title);
                if (isUserInTrial) {
                    message.setText(Html.fromHtml(getString(R.string.subscription_dialog_message_with_promo)));
                    // The promo message is a format string that takes the remaining trial days, so
                    // 12 days left puts 12 into the text; this replaces the text set just above.
                    int daysLeft = Preferences.getPreferences(this).getTrialDaysLeft();
                    message.setText(Html.fromHtml(String.format(getString(R.string.subscription_dialog_message_with_promo),
                            daysLeft)));
                } else {
                    message.setText(Html.fromHtml(getString(R.string.subscription_dialog_message_no_promo)));
                }
                message.setLinkTextColor(getResources().getColor(R.color.tmus_magenta));
                // Makes the links in the HTML message clickable, coloured with the magenta colour
                // resource.
                message.setMovementMethod(LinkMovementMethod.getInstance());
                mUpgradeUnsubscribeBtn.setText(R.string.pvm_upgrade_confirm_button_label);

                mUpgradeUnsubscribeBtn.setOnClickListener(this);
                // In subscribe mode, Cancel does not close the screen directly; it shows the
                // reject dialog, whose OK button dismisses the upsell header and then finishes.
                mCancelBtn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showDialog(DIALOG_REJECT_UPGRADE);

                        // flurry log
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("Action", "Cancel");
                        params.put("On_Trial", (Preferences.getPreferences(PVMUpgradeActivity.this).isUserInTrial()) ? "Yes" : "No");
                        params.put("From Upsell", (mIsFromUpsell) ? "Yes" : "No");
                        Log.d("VVM_Analytics", "PVMUpgradeActivity.java:onClick Click Cancel on VM2T upsell " + params);
                        FlurryAgent.logEvent("Click Cancel on VM2T upsell", params);
                    }
                });
            } else {
                setActionBarTitleMaxLines(2);
                setTitle(R.string.unsubscribe_title);
                // The heading depends on whether the user is still in trial, while the message and
                // button text stay the same for both.
                if (Preferences.getPreferences(this).isUserInTrial()) {
                    title.setText(R.string.unsubscribe_vm2t_trial_label);
                } else {
                    title.setText(R.string.unsubscribe_pvm_label);
                }
                message.setText(R.string.unsubscribe_pvm_dialog_message);
                mUpgradeUnsubscribeBtn.setText(R.string.unsubscribe_button_label);

                mUpgradeUnsubscribeBtn.setOnClickListener(this);
                // In unsubscribe mode, Cancel closes the screen at once, with no dialog and no
                // analytics event.
                mCancelBtn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
            }
        }
    }

    /**
     * Info-only page; the null checks leave the page working if the layout lacks the message or
     * the OK button.
     */
    private void setUpMultilineUserView() {
        Log.d(TAG, "setUpMultilineUserView");
        setContentView(R.layout.subscribe_insufficient_permission);
        setTitle(R.string.subscribe_title);
        TextView message = (TextView) findViewById(R.id.message);
        if (message != null) {
            message.setText(Html.fromHtml(getString(R.string.subscription_insufficient_permissions_multiline)));
            message.setLinkTextColor(getResources().getColor(R.color.tmus_magenta));
            message.setMovementMethod(LinkMovementMethod.getInstance());
        }

        Button Ok = (Button) findViewById(R.id.ok);
        if (Ok != null) {
            Ok.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    /**
     * Same layout and behaviour as the multiline page; only the message string differs.
     */
    private void setUpNonPahUserView() {
        Log.d(TAG, "setUpNonPahUserView");
        setContentView(R.layout.subscribe_insufficient_permission);
        setTitle(R.string.subscribe_title);
        TextView message = (TextView) findViewById(R.id.message);
        if (message != null) {
            message.setText(Html.fromHtml(getString(R.string.subscription_insufficient_permissions_non_pah)));
            message.setLinkTextColor(getResources().getColor(R.color.tmus_magenta));
            message.setMovementMethod(LinkMovementMethod.getInstance());
        }

        Button Ok = (Button) findViewById(R.id.ok);
        if (Ok != null) {
            Ok.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        setupActionBar();
    }

    private void setupActionBar() {
        ActionBarHelper actionBarHelper = getActionBarHelper();
        actionBarHelper.clearActionButtons();
        actionBarHelper.setupDefaultActionBar();
    }

    // Abstract methods ...
    @Override
    public boolean submit() {
        // Disables both buttons so neither can be pressed again; nothing in this activity
        // re-enables them.
        mCancelBtn.setEnabled(false);
        mUpgradeUnsubscribeBtn.setEnabled(false);
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Stays null for any id other than the two dialog ids, and that null is returned.
        AlertDialog dialog = null;
        if ((id == DIALOG_REJECT_UPGRADE) || (id == DIALOG_UPGRADE_NOT_ELIGIBLE)) {
            View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_view, null);
            dialog = new AlertDialog.Builder(this)
                    .setView(dialogView).create();
            TextView title = ((TextView) dialogView.findViewById(R.id.title));
            title.setText(R.string.pvm_dialog_title);
            ((TextView) dialogView.findViewById(R.id.message)).setText(
                    (id == DIALOG_REJECT_UPGRADE) ?
                            R.string.reject_pvm_upsell_dialog_message :
                            R.string.account_setup_provisioning_failed_default_msg);
            // Hiding the cancel button and its divider leaves OK as the only button.
            dialogView.findViewById(R.id.cancel_button).setVisibility(View.GONE);
            dialogView.findViewById(R.id.button_divider).setVisibility(View.GONE);
            final AlertDialog finalDialog = dialog;
            dialogView.findViewById(R.id.ok_button).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    finalDialog.dismiss();
                    // Dismisses the dialog first, then marks the upsell header as dismissed, then
                    // closes the activity.
                    Preferences.getPreferences(PVMUpgradeActivity.this).dismissPVMUpsellHeader();
                    finish();

                }
            });
            // Neither back nor a touch outside closes the dialog, so leaving it always goes
            // through the OK handler above.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
        }
        return dialog;
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d("VVM_Analytics", "PVMUpgradeActivity.java:onStart start session");
        // Each visible period is paired with one analytics session, opened here and closed in
        // onStop.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d("VVM_Analytics", "PVMUpgradeActivity.java:onStop end session");
        FlurryAgent.onEndSession(this);
    }

    @Override
    public void onClick(View v) {
        // The confirm event is logged only in subscribe mode; unsubscribe clicks log nothing here.
        if (mUpgrade) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("Action", "Confirm");
            params.put("On_Trial", (Preferences.getPreferences(this).isUserInTrial()) ? "Yes" : "No");
            params.put("From Upsell", (mIsFromUpsell) ? "Yes" : "No");
            Log.d("VVM_Analytics", "PVMUpgradeActivity.java:onClick Click Confirm on VM2T upsell "
                    + params);
            FlurryAgent.logEvent("Click Confirm on VM2T upsell", params);
        }
        // Eligible users hand the click to the controller, which acts on the state set during
        // setup; otherwise the not-eligible dialog is built by calling onCreateDialog directly
        // instead of showDialog, so a new dialog is created on each click.
        if (Preferences.getPreferences(this).isUserUpgradeEligible()) {
            mController.onClick(v);
        } else {
            Log.d("VVM_Analytics", "PVMUpgradeActivity.java:onClick User is not upgradeEligible and cannot upgrade to PVM");
            Dialog dialog = onCreateDialog(DIALOG_UPGRADE_NOT_ELIGIBLE);
            dialog.show();
        }
    }
}
