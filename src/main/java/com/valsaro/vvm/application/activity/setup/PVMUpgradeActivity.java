/*
 * Shows the screen for subscribing to or unsubscribing from a paid voicemail tier, with the mode
 * picked by an intent extra. onCreate chooses one of three views from preferences: multiline users
 * and non-PAH users get an insufficient-permission message whose OK button just finishes, and
 * everyone else gets the subscribe or unsubscribe view. In that view the confirm button runs this
 * activity's onClick, which logs analytics and then either passes the click to the shared
 * AccountSetupController or shows a blocking dialog when the user is not upgrade eligible. Cancel
 * shows a reject dialog in upgrade mode and finishes in unsubscribe mode, and the analytics
 * session is opened in onStart and closed in onStop.
 */
package com.valsaro.vvm.application.activity.setup;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.valsaro.vvm.application.ExternalLogger;
import com.valsaro.vvm.application.Preferences;
import com.valsaro.vvm.application.R;
import com.valsaro.vvm.application.VVMConstants;
import com.valsaro.vvm.application.VVMLog;
import com.valsaro.vvm.application.activity.utils.AlertDialogFragment;
import com.valsaro.vvm.application.common.CompatibilityUtil;
import com.valsaro.vvm.application.common.CustomerCareStrings;
import com.valsaro.vvm.application.common.MovementMethodFactory;

import java.util.HashMap;
import java.util.Map;

public class PVMUpgradeActivity extends AccountSetupBaseActivity implements View.OnClickListener {

    protected static final String TAG = "PVMUpgradeActivity";

    /**
     * Dialog ids for showUpgradeDialog; any id other than DIALOG_REJECT_PVM_UPGRADE takes the
     * not-eligible branch there.
     */
    private static final int DIALOG_REJECT_PVM_UPGRADE = 1;
    private static final int DIALOG_NOT_ELIGIBLE_PVM_UPGRADE = 2;
    /**
     * Read with a default of true, so an intent without this extra opens in upgrade mode.
     */
    public static final String EXTRA_UPGRADE = "com.valsaro.vvm.intent.extra.UPGRADE";
    /**
     * Boolean extra that only decides which analytics events fire when the screen opens.
     */
    public static final String LOG_FROM_SETTINGS_EVENT = "logFromSettingsEvent";
    /**
     * Set only in setUpUpgradeEligibleView, which is also the only place this activity registers
     * itself as a button click listener.
     */
    private AccountSetupController mController;
    private Button mCancelBtn, mUpgradeUnsubscribeBtn;
    /**
     * Kept so the dialog's OK handler can dismiss the dialog it belongs to; each is reset to null
     * after dismissal.
     */
    private AlertDialogFragment mNotEligiblePvmUpgradeDialog, mRejectPvmUpgradeDialog;
    /**
     * mIsFromUpsell is true when the launching intent carries a data URI; both flags feed the
     * analytics parameters.
     */
    private boolean mIsFromUpsell = false, mUpgrade = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Preferences prefs = Preferences.getPreferences(this);

        Intent intent = getIntent();
        if(null != intent){
            // finish() does not end onCreate, so a premium paid user in upgrade mode still gets a
            // view built below before the activity closes.
            mUpgrade = intent.getBooleanExtra(EXTRA_UPGRADE, true);
            if (mUpgrade) {
                if (prefs.isPremiumPaidUser()) {
                    finish();
                }
            }
        }

        // Multiline is checked before non-PAH, so a user who is both sees the multiline message;
        // only users who are neither see the subscribe or unsubscribe view.
        if(prefs.isMultiline()){
            setUpMultilineUserView();
        }else if(prefs.isNonPah()){
            VVMLog.d("VVM_Analytics", "PVMUpgradeActivity.java: reportEvent Multiline Upsell Display : Not the PAH");
            ExternalLogger.logEvent("Multiline Upsell Display : Not the PAH");
            setUpNonPahUserView();
        }else{
            VVMLog.d("VVM_Analytics", "PVMUpgradeActivity.java: reportEvent Subscribe_VM2T_Page");
            ExternalLogger.logEvent("Subscribe_VM2T_Page");
            setUpUpgradeEligibleView();
        }

    }

    private void setUpUpgradeEligibleView(){
        VVMLog.d(TAG, "setUpUpgradeEligibleView");
        setContentView(R.layout.end_of_trial_dialog);
        TextView messageTextView =  (TextView)findViewById(R.id.message);
        TextView titleTextView = (TextView)findViewById(R.id.title);
        mCancelBtn = (Button)findViewById(R.id.prev);
        mCancelBtn.setText(R.string.cancel);
        mUpgradeUnsubscribeBtn = (Button)findViewById(R.id.next);

        Intent intent = getIntent();

        if(intent != null){
            mController = AccountSetupController.getInstance();

            // Any non-null data string counts as a launch from an upsell link.
            mIsFromUpsell = (intent.getDataString() != null);

            if(mIsFromUpsell) {
                Map<String, String> params = new HashMap<String, String>();
                boolean isOnTrial = Preferences.getPreferences(this).isUserInTrial();
                params.put("isInTrial", isOnTrial ? "yes" : "no");
                VVMLog.d("VVM_Analytics", "PVMUpgradeActivity.java:onCreate User_Click_Upsell_Link " + params);
                ExternalLogger.logEvent("User_Click_Upsell_Link", params);
            }
            // Reads the same extra again with the same default, so mUpgrade matches the value set
            // in onCreate.
            mUpgrade = intent.getBooleanExtra(EXTRA_UPGRADE, true);
            boolean isReportpvsetupclick = intent.getBooleanExtra(LOG_FROM_SETTINGS_EVENT, false);
            boolean isOnTrial = Preferences.getPreferences(this).isUserInTrial();
            if (mUpgrade) {
                // The controller gets 4 in upgrade mode and 7 in unsubscribe mode; onClick later
                // forwards clicks to it in this state.
                mController.setState(4);

                // Upgrade-mode events: upsell-link launches log nothing here, and settings
                // launches log "Add VM2T clicked during trial" when on trial and the from-settings
                // upsell event otherwise; launches that are neither log nothing.
                if(!mIsFromUpsell) {
                    if (isReportpvsetupclick) {
                        if (isOnTrial) {
                            VVMLog.d("VVM_Analytics", "PVMUpgradeActivity.java: reportEvent Add VM2T clicked during trial");
                            ExternalLogger.logEvent("Add VM2T clicked during trial");
                        } else {
                            VVMLog.d("VVM_Analytics", "PVMUpgradeActivity.java: reportEvent User_Click_Upsell_Link_From_settings");
                            ExternalLogger.logEvent("User_Click_Upsell_Link_From_settings");
                        }

                    }
                }
            } else {
                // Unsubscribe mode logs its event only when all three hold: not from an upsell
                // link, launched from settings, and on trial.
                if(!mIsFromUpsell && isReportpvsetupclick && isOnTrial) {
                    VVMLog.d("VVM_Analytics", "PVMUpgradeActivity.java: reportEvent End VM2T trial clicked");
                    ExternalLogger.logEvent("End VM2T trial clicked");
                }
                mController.setState(7);
            }

            if (mUpgrade) {
                setTitle(R.string.subscribe_title);
                if (isOnTrial) {
                    int daysLeft = Preferences.getPreferences(this).getTrialDaysLeft();

                    // The days-left count fills the promo string's format placeholder before the
                    // HTML is parsed; for example, 5 days left puts 5 into the message.
                    messageTextView.setText(Html.fromHtml(String.format(getString(R.string.subscription_dialog_message_with_promo), daysLeft)));
                }else {
                    messageTextView.setText(Html.fromHtml(getString(R.string.subscription_dialog_message_no_promo)));
                }

                messageTextView.setLinkTextColor(CompatibilityUtil.getColor(this, R.color.tmus_magenta));
                // Link color plus movement method make links in the parsed HTML visible and
                // tappable.
                messageTextView.setMovementMethod(MovementMethodFactory.get());

                mUpgradeUnsubscribeBtn.setText(R.string.pvm_upgrade_confirm_button_label);
                // Confirm goes to this activity's onClick, which handles both upgrade and
                // unsubscribe.
                InstrumentationCallbacks.setOnClickListenerCalled(mUpgradeUnsubscribeBtn, this);

                InstrumentationCallbacks.setOnClickListenerCalled(mCancelBtn, new View.OnClickListener(){

                    @Override
                    public void onClick(View v) {
                        // The reject dialog is shown first and the cancel event is logged after
                        // it; the dialog's OK button is what closes the screen.
                        showUpgradeDialog(DIALOG_REJECT_PVM_UPGRADE);
                        Map<String, String> params = new HashMap<String, String>();
                        boolean isOnTrial = Preferences.getPreferences(PVMUpgradeActivity.this).isUserInTrial();

                        params.put("Action", "Cancel");
                        params.put("On_Trial", (isOnTrial ? "Yes" : "No"));
                        params.put("From Upsell", (mIsFromUpsell ? "Yes" : "No"));

                        VVMLog.d("VVM_Analytics", "PVMUpgradeActivity.java:onClick Click Cancel on VM2T upsell " + params);
                        ExternalLogger.logEvent("Click Cancel on VM2T upsell", params);

                    }

                });

            } else {
                // The unsubscribe title may wrap to two lines in the action bar.
                setActionBarTitleMaxLines(2);

                setTitle(R.string.unsubscribe_title);
                // The heading differs for trial users, but the message and buttons are the same.
                if(Preferences.getPreferences(this).isUserInTrial()){
                    titleTextView.setText(R.string.unsubscribe_vm2t_trial_label);
                }else{
                    titleTextView.setText(R.string.unsubscribe_pvm_label);
                }
                messageTextView.setText(R.string.unsubscribe_pvm_dialog_message);

                mUpgradeUnsubscribeBtn.setText(R.string.unsubscribe_button_label);
                InstrumentationCallbacks.setOnClickListenerCalled(mUpgradeUnsubscribeBtn, this);

                InstrumentationCallbacks.setOnClickListenerCalled(mCancelBtn, new View.OnClickListener(){

                    @Override
                    public void onClick(View v) {
                        // In unsubscribe mode cancel closes the screen at once, without a dialog
                        // or analytics.
                        finish();
                    }
                });
            }
        }
    }

    /**
     * Lookups are null-checked so a layout without these ids still shows; OK only closes the
     * screen.
     */
    private void setUpMultilineUserView(){
        VVMLog.d(TAG, "setUpMultilineUserView");
        setContentView(R.layout.subscribe_insufficient_permission);
        setTitle(R.string.subscribe_title);
        TextView multilineMsg = (TextView)findViewById(R.id.message);
        if(null != multilineMsg){
            multilineMsg.setText(
                    Html.fromHtml(CustomerCareStrings.SUBSCRIPTION_INSUFFICIENT_PERMISSIONS_MULTILINE.getString(this)));
            multilineMsg.setLinkTextColor(CompatibilityUtil.getColor(PVMUpgradeActivity.this, R.color.tmus_magenta));
            multilineMsg.setMovementMethod(MovementMethodFactory.get());
        }

        Button okBtn = (Button)findViewById(R.id.ok);
        if(null != okBtn){
            InstrumentationCallbacks.setOnClickListenerCalled(okBtn, new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    PVMUpgradeActivity.this.finish();
                }
            });
        }
    }

    /**
     * Same layout and handling as the multiline view, only with the non-PAH customer-care message.
     */
    private void setUpNonPahUserView(){
        VVMLog.d(TAG, "setUpNonPahUserView");
        setContentView(R.layout.subscribe_insufficient_permission);
        setTitle(R.string.subscribe_title);
        TextView multilineMsg = (TextView)findViewById(R.id.message);
        if(null != multilineMsg){
            multilineMsg.setText(
                    Html.fromHtml(CustomerCareStrings.SUBSCRIPTION_INSUFFICIENT_PERMISSIONS_NON_PAH.getString(this)));
            multilineMsg.setLinkTextColor(CompatibilityUtil.getColor(PVMUpgradeActivity.this, R.color.tmus_magenta));
            multilineMsg.setMovementMethod(MovementMethodFactory.get());
        }
        Button okBtn = (Button)findViewById(R.id.ok);
        if(null != okBtn){
            InstrumentationCallbacks.setOnClickListenerCalled(okBtn, new View.OnClickListener(){
                @Override
                public void onClick(View arg0) {
                    PVMUpgradeActivity.this.finish();
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean submit() {
        mCancelBtn.setEnabled(false);
        mUpgradeUnsubscribeBtn.setEnabled(false);
        return true;
    }

    /**
     * Builds a one-button dialog from dialog_view, stores it in the field that matches the id, and
     * makes its OK button dismiss it, clear that field, dismiss the upsell header in preferences
     * and finish the activity.
     */
    private void showUpgradeDialog(final int id) {
        View v = LayoutInflater.from(PVMUpgradeActivity.this).inflate(R.layout.dialog_view, null);
        AlertDialogFragment upgradeDialog;
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(PVMUpgradeActivity.this);
        upgradeDialog = builder.setView(v).create();
        ((TextView) v.findViewById(R.id.title)).setText(R.string.pvm_dialog_title);
        if (id == DIALOG_REJECT_PVM_UPGRADE) {
            mRejectPvmUpgradeDialog = upgradeDialog;
            ((TextView) v.findViewById(R.id.message)).setText(R.string.reject_pvm_upsell_dialog_message);
        }else{
            mNotEligiblePvmUpgradeDialog = upgradeDialog;
            TextView message = ((TextView) v.findViewById(R.id.message));
            Preferences prefs = Preferences.getPreferences(PVMUpgradeActivity.this);
            // Upgrade-eligible users get the default provisioning-failed text and others get the
            // eligibility-false text; onClick opens this dialog only when the user is not
            // eligible, so that path normally ends up in the else branch.
            if(prefs.isUserUpgradeEligible()){
                message.setText("");
                message.setText(CustomerCareStrings.ACCOUNT_SETUP_PROVISIONING_FAILED_DEFAULT_MSG.getString(PVMUpgradeActivity.this));
            }else{
                message.setText( CustomerCareStrings.ACCOUNT_SETUP_PROVISIONING_FAILED_UPGRADE_ELIGIBLE_FALSE.getString(PVMUpgradeActivity.this));
            }
        }

        // Hiding the cancel button and its divider leaves OK as the only button.
        v.findViewById(R.id.cancel_button).setVisibility(View.GONE);
        v.findViewById(R.id.button_divider).setVisibility(View.GONE);
        InstrumentationCallbacks.setOnClickListenerCalled(v.findViewById(R.id.ok_button), new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The captured id decides which stored dialog to dismiss, so each click clears
                // only its own field.
                if(id == DIALOG_REJECT_PVM_UPGRADE){
                    mRejectPvmUpgradeDialog.dismiss();
                    mRejectPvmUpgradeDialog = null;
                }else{
                    mNotEligiblePvmUpgradeDialog.dismiss();
                    mNotEligiblePvmUpgradeDialog = null;
                }
                Preferences.getPreferences(PVMUpgradeActivity.this).dismissPVMUpsellHeader();
                PVMUpgradeActivity.this.finish();
            }
        });
        // Back presses and outside touches cannot close the dialog, so OK is the only way out and
        // it always finishes the screen.
        upgradeDialog.setCancelable(false);
        upgradeDialog.setCanceledOnTouchOutside(false);
        upgradeDialog.show();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        VVMLog.d("VVM_Analytics", "PVMUpgradeActivity.java:onStart start session");
        // Session start here pairs with the end in onStop, so each visible period of the screen is
        // one analytics session.
        ExternalLogger.onStartSession(this, VVMConstants.FLURRY_KEY);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        VVMLog.d("VVM_Analytics", "PVMUpgradeActivity.java:onStop end session");
        ExternalLogger.onEndSession(this);
    }

    @Override
    public void onClick(View v) {
        // Confirm analytics is logged only in upgrade mode; unsubscribe clicks go straight to the
        // eligibility check.
        if(mUpgrade) {
            Map<String, String> params = new HashMap<String, String>();
            boolean isOnTrial = Preferences.getPreferences(this).isUserInTrial();

            params.put("Action", "Confirm");
            params.put("On_Trial", (isOnTrial ? "Yes" : "No"));
            params.put("From Upsell", (mIsFromUpsell ? "Yes" : "No"));

            VVMLog.d("VVM_Analytics", "PVMUpgradeActivity.java:onClick Click Confirm on VM2T upsell " + params);
            ExternalLogger.logEvent("Click Confirm on VM2T upsell", params);
        }
        Preferences pref = Preferences.getPreferences(this);
        boolean isUpgradeEligible = pref.isUserUpgradeEligible();
        // Eligibility is read at click time rather than at creation, so a preference change while
        // the screen is open takes effect.
        if (isUpgradeEligible) {
            mController.onClick(v);
        } else {
            VVMLog.d("VVM_Analytics", "PVMUpgradeActivity.java:onClick User is not upgradeEligible and cannot upgrade to PVM");
            showUpgradeDialog(DIALOG_NOT_ELIGIBLE_PVM_UPGRADE);
        }
    }

}
