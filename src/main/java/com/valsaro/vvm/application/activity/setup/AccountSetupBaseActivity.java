/*
 * Base for account setup screens. It registers with the shared AccountSetupController from
 * onCreate until onDestroy, shows a non-cancelable progress dialog while work runs, and shows
 * error dialogs. When an error arrives while the activity is stopped, or when a dialog is showing
 * at pause, the error is written to Preferences. The keys used depend on whether the activity is a
 * PVMUpgradeActivity, an EmailSetupActivity or any other type. onResume reads these keys and shows
 * the dialog again. onStart asks the controller to resume any action in progress.
 */
package com.valsaro.vvm.application.activity.setup;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.valsaro.vvm.application.MessagingListener;
import com.valsaro.vvm.application.Preferences;
import com.valsaro.vvm.application.R;
import com.valsaro.vvm.application.VVMContextWrapper;
import com.valsaro.vvm.application.activity.BaseVVMServiceProfileRetryActivity;
import com.valsaro.vvm.application.activity.EmailSetupActivity;
import com.valsaro.vvm.application.activity.dialogs.ConfirmationDialogBuilder;

/**
 * It's the base class which defines the commonality among account setup classes.
 */
public abstract class AccountSetupBaseActivity extends BaseVVMServiceProfileRetryActivity {

    /**
     * The same instance is kept so that onDestroy removes exactly the listener that onCreate
     * added.
     */
    private MessagingListener mMessageListener;

    /**
     * True between onStart and onStop. showErrorDialog shows a dialog only while this is true and
     * otherwise stores the error in Preferences.
     */
    protected boolean mIsActivityRunning;
    /**
     * The last error dialog created. saveAlertDialogState reads its title and message views.
     */
    private AlertDialog aDialog;
    /**
     * Optional button set by subclasses. It is disabled while the progress dialog shows and
     * enabled again when the dialog is stopped.
     */
    protected Button mButton;

    protected AlertDialog mProgressDialog = null;

    /**
     * Resources are resolved in the language saved in Preferences, not the system locale.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(VVMContextWrapper.wrap(newBase,
                Preferences.getPreferences(newBase).getCurrentVVMLanguage()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The listener is an inner-class instance bound to the controller singleton.
        mMessageListener = AccountSetupController.getInstance().new Listener();
        AccountSetupController.getInstance().addListeners(this,mMessageListener);

        // Set up the receiver for detecting messages
        AccountSetupController.getInstance().registerReceivers(this);

        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_progress, null);
        TextView progressMessage = (TextView)dialogView.findViewById(R.id.progressMessage);
        progressMessage.setText(R.string.processing_text);

        mProgressDialog = new AlertDialog.Builder(this)
                .setView(dialogView)
                .create();
        Window window = mProgressDialog.getWindow();
        if (window != null) {
            // Color 0 is fully transparent, so only the layout's own background is drawn. Before
            // Lollipop, the container is given the rounded-corner drawable directly.
            window.setBackgroundDrawable(new ColorDrawable(0));
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                dialogView.findViewById(R.id.container).setBackgroundDrawable(getResources().getDrawable(R.drawable.dialog_rounded_corners));
            }
        }
        // Back cannot close the dialog. Only stopProgressBar or onDestroy dismisses it.
        mProgressDialog.setCancelable(false);

        // If the saved upgrade alert is one of the two success messages, it is cleared so that
        // restoreAlertDialogState in onResume does not show it again.
        if(this instanceof PVMUpgradeActivity) {
            Preferences preferences = Preferences.getPreferences(this);
            if (getString(R.string.pvm_upgraded_dialog_message).equals(preferences.getAlertTextInPVMUpgradeActivity()) ||
                    getString(R.string.unsubscribe_pvm_dialog_success).equals(preferences.getAlertTextInPVMUpgradeActivity())) {
                preferences.setIsAlertShowingInPVMUpgradeActivity(false);
                preferences.setAlertTitleInPVMUpgradeActivity(null);
                preferences.setAlertTextInPVMUpgradeActivity(null);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AccountSetupController.getInstance().removeListeners(this,mMessageListener);
        AccountSetupController.getInstance().unregisterReceivers(this);

        if (aDialog != null) {
            aDialog.dismiss();
            aDialog = null;
        }

        // onCreate always creates this dialog, so it is non-null here. Once it is nulled,
        // startProgressBar and stopProgressBar only toggle the button.
        mProgressDialog.dismiss();
        mProgressDialog = null;
    }

    @Override
    protected void onStart() {
        super.onStart();
        mIsActivityRunning = true;
        AccountSetupController.getInstance().resumeActionInProgress(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mIsActivityRunning = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        restoreAlertDialogState();
    }

    @Override
    protected void onPause() {
        // State is saved on every pause, while the dialog still reports whether it is showing, and
        // onResume restores it.
        saveAlertDialogState();
        super.onPause();
    }

    public void startProgressBar() {
        if(mProgressDialog != null) {
            mProgressDialog.show();
        }
        if(mButton != null) {
            mButton.setEnabled(false);
        }
    }

    public void stopProgressBar() {
        if(mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        if(mButton != null) {
            mButton.setEnabled(true);
        }
    }

    /**
     * Any dialog still on screen is dismissed first, so at most one error dialog shows. For other
     * activity types the stopped case stores only the message, so the title is lost.
     */
    public void showErrorDialog(String title, String errorMessage, boolean showFinishButton){
        if (mIsActivityRunning) {
            if (aDialog != null && aDialog.isShowing()) {
                aDialog.dismiss();
            }

            aDialog = new ConfirmationDialogBuilder(this)
                    .setTitle(title)
                    .setMessage(errorMessage)
                    .setPrimaryButtonClickListener(this::onErrorDialogClicked)
                    .setShowSecondaryButton(false)
                    .create();
            aDialog.show();
        } else if (this instanceof PVMUpgradeActivity) {
            Preferences.getPreferences(this).setIsAlertShowingInPVMUpgradeActivity(true);
            Preferences.getPreferences(this).setAlertTitleInPVMUpgradeActivity(title);
            Preferences.getPreferences(this).setAlertTextInPVMUpgradeActivity(errorMessage);
        } else if (this instanceof EmailSetupActivity) {
            Preferences.getPreferences(this).setIsAlertShowingInEmailSetupActivity(true);
            Preferences.getPreferences(this).setAlertTitleInEmailSetupActivity(title);
            Preferences.getPreferences(this).setAlertTextInEmailSetupActivity(errorMessage);
        } else {
            Preferences.getPreferences(this).setErrorMessageForAccountSetup(errorMessage);
        }

    }

    /**
     * By default, confirming the error closes the screen; subclasses can override this.
     */
    protected void onErrorDialogClicked() {
        finish();
    }

    private void showErrorDialog(String errorMessage){
        showErrorDialog(null, errorMessage,false);
    }

    /**
     * Title and message are read back from the dialog's title and message views. If no dialog was
     * ever created, both alert flags are cleared. For other activity types nothing is saved.
     */
    private void saveAlertDialogState() {
        if (aDialog != null) {
            boolean isAlertShowing = aDialog.isShowing();
            if(this instanceof PVMUpgradeActivity) {
                Preferences.getPreferences(this).setIsAlertShowingInPVMUpgradeActivity(isAlertShowing);
                if (isAlertShowing){
                    String alertTitle = ((TextView) aDialog.findViewById(R.id.title)).getText().toString();
                    Preferences.getPreferences(this).setAlertTitleInPVMUpgradeActivity(alertTitle);

                    String alertText = ((TextView) aDialog.findViewById(R.id.message)).getText().toString();
                    Preferences.getPreferences(this).setAlertTextInPVMUpgradeActivity(alertText);
                }
            } else if(this instanceof EmailSetupActivity) {
                Preferences.getPreferences(this).setIsAlertShowingInEmailSetupActivity(isAlertShowing);
                if (isAlertShowing){
                    String alertTitle = ((TextView) aDialog.findViewById(R.id.title)).getText().toString();
                    Preferences.getPreferences(this).setAlertTitleInEmailSetupActivity(alertTitle);

                    String alertText = ((TextView) aDialog.findViewById(R.id.message)).getText().toString();
                    Preferences.getPreferences(this).setAlertTextInEmailSetupActivity(alertText);
                }
            }
        } else {
            Preferences.getPreferences(this).setIsAlertShowingInPVMUpgradeActivity(false);
            Preferences.getPreferences(this).setIsAlertShowingInEmailSetupActivity(false);
        }
    }

    /**
     * Example: an EmailSetupActivity gets an error while stopped, so its flag, title and text are
     * stored. onStart then sets mIsActivityRunning, and this call passes them to showErrorDialog,
     * which now displays the dialog. For the other activity types the message is shown once and
     * then cleared.
     */
    private void restoreAlertDialogState() {
        if (this instanceof PVMUpgradeActivity) {
            if (Preferences.getPreferences(this).isAlertShowingInPVMUpgradeActivity()){
                showErrorDialog(Preferences.getPreferences(this).getAlertTitleInPVMUpgradeActivity(),
                        Preferences.getPreferences(this).getAlertTextInPVMUpgradeActivity(),false);
            }
        } else if (this instanceof EmailSetupActivity) {
            if (Preferences.getPreferences(this).isAlertShowingInEmailSetupActivity()){
                showErrorDialog(Preferences.getPreferences(this).getAlertTitleInEmailSetupActivity(),
                        Preferences.getPreferences(this).getAlertTextInEmailSetupActivity(),false);
            }
        } else {
            String errorMessage = Preferences.getPreferences(this).getErrorMessageForAccountSetup();
            if (errorMessage != null) {
                showErrorDialog(errorMessage);
                Preferences.getPreferences(this).setErrorMessageForAccountSetup(null);
            }
        }
    }

    /**
     * Default returns true; subclasses may override.
     */
    public boolean submit(){
        return true;
    }

}
