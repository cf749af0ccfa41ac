/*
 * Base screen for the account setup flow: a progress dialog and one error dialog, both tied to the
 * shared AccountSetupController. onCreate registers a listener and receivers with the controller
 * and onDestroy removes them again. mIsActivityRunning is true between onStart and onStop. While
 * it is false, showErrorDialog stores the alert in Preferences instead of showing it. onPause
 * saves whether the current dialog is showing, and onResume shows any stored alert again, so an
 * error raised while the screen was hidden still reaches the user. Subclasses override submit and
 * onErrorDialogClicked to plug into this flow.
 */
package com.gardeza.service.vvm.activity.setup;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.gardeza.service.vvm.MessagingListener;
import com.gardeza.service.vvm.Preferences;
import com.gardeza.service.vvm.R;
import com.gardeza.service.vvm.activity.ActionBarActivity;
import com.gardeza.service.vvm.activity.EmailSetupActivity;

public abstract class AccountSetupBaseActivity extends ActionBarActivity {
    /**
     * Created in onCreate and kept so that onDestroy can pass the same instance to
     * removeListeners.
     */
    private MessagingListener mMessageListener;
    protected ProgressDialog mProgressDialog = null;
    /**
     * True only between onStart and onStop; showErrorDialog checks it to choose between showing a
     * dialog and storing the alert.
     */
    protected boolean mIsActivityRunning;
    protected Button mButton;
    /**
     * The one error dialog this screen tracks; saveAlertDialogState reads its title and message
     * back out of its views.
     */
    private AlertDialog aDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Listener is an inner class of the controller, so it is built from the singleton instance
        // itself.
        mMessageListener = AccountSetupController.getInstance().new Listener();
        AccountSetupController.getInstance().addListeners(this,
                mMessageListener);
        AccountSetupController.getInstance().registerReceivers(this);
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getText(R.string.processing_text));
        mProgressDialog.setCancelable(false);
        // A stored PVM alert carrying either of these two messages is cleared at creation, so
        // restoreAlertDialogState in onResume will not show it again on a new instance.
        if(this instanceof PVMUpgradeActivity) {
            Preferences pref = Preferences.getPreferences(this);
            if(getString(R.string.pvm_upgraded_dialog_message).equals(pref.getAlertTextInPVMUpgradeActivity()) ||
                    getString(R.string.unsubscribe_pvm_dialog_success).equals(pref.getAlertTextInPVMUpgradeActivity())) {
                pref.setIsAlertShowingInPVMUpgradeActivity(false);
                pref.setAlertTitleInPVMUpgradeActivity(null);
                pref.setAlertTextInPVMUpgradeActivity(null);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AccountSetupController.getInstance().removeListeners(this,
                mMessageListener);
        AccountSetupController.getInstance().unregisterReceivers(this);
        // Dismisses any dialog still open so it does not outlive the activity window.
        if(aDialog != null) {
            aDialog.dismiss();
            aDialog = null;
        }
        mProgressDialog.dismiss();
        mProgressDialog = null;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Set before asking the controller to resume, so any error dialog that call raises is
        // shown at once; onResume runs later, so the restore there also sees the flag set.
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
        // Saved before super.onPause while aDialog still reports whether it is showing.
        saveAlertDialogState();
        super.onPause();
    }

    public void startProgressBar() {
        if (mProgressDialog != null) {
            mProgressDialog.show();
        }
        // Disables the action button while work runs so it cannot be pressed again;
        // stopProgressBar enables it again.
        if (mButton != null) {
            mButton.setEnabled(false);
        }
    }

    public void stopProgressBar() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        if (mButton != null) {
            mButton.setEnabled(true);
        }
    }

    public void showErrorDialog(String title, String msg,
            boolean isUITimeout) {
        if (mIsActivityRunning) {
            // Only one error dialog is kept; an older one is dismissed before aDialog is replaced.
            if(aDialog != null && aDialog.isShowing()) {
                aDialog.dismiss();
            }
            View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_view, null);
            final AlertDialog dialog = new AlertDialog.Builder(this).setView(dialogView).create();
            // A null title hides both the title and its divider, leaving a message-only dialog.
            if(title != null) {
                ((TextView)dialogView.findViewById(R.id.title)).setText(title);
            } else {
                dialogView.findViewById(R.id.title).setVisibility(View.GONE);
                dialogView.findViewById(R.id.title_divider).setVisibility(View.GONE);
            }
            ((TextView)dialogView.findViewById(R.id.message)).setText(msg);
            dialogView.findViewById(R.id.cancel_button).setVisibility(View.GONE);
            dialogView.findViewById(R.id.button_divider).setVisibility(View.GONE);
            // OK dismisses the dialog and then calls the subclass hook; the base version finishes
            // the activity.
            dialogView.findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                    onErrorDialogClicked();
                }
            });
            // Only the OK button can close the dialog, so onErrorDialogClicked always runs.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            aDialog = dialog;
        } else {
            // Screen not visible: the alert is stored per screen type so restoreAlertDialogState
            // can show it on the next onResume.
            if(this instanceof PVMUpgradeActivity) {
                Preferences.getPreferences(this).setIsAlertShowingInPVMUpgradeActivity(true);
                Preferences.getPreferences(this).setAlertTitleInPVMUpgradeActivity(title);
                Preferences.getPreferences(this).setAlertTextInPVMUpgradeActivity(msg);
            } else if(this instanceof EmailSetupActivity) {
                Preferences.getPreferences(this).setIsAlertShowingInEmailSetupActivity(true);
                Preferences.getPreferences(this).setAlertTitleInEmailSetupActivity(title);
                Preferences.getPreferences(this).setAlertTextInEmailSetupActivity(msg);
            } else {
                // For other screens only the message is stored, so a replayed alert has no title.
                Preferences.getPreferences(this).setErrorMessageForAccountSetup(msg);
            }
        }
    }

    /**
     * Default reaction to the error dialog's OK button; CreatePinActivity overrides it to turn
     * input back on.
     */
    protected void onErrorDialogClicked() {
        finish();
    }

    private void showErrorDialog(String msg) {
        showErrorDialog(null, msg, false);
    }

    /**
     * Base submit does nothing and reports success; subclasses override it with their own checks.
     */
    public boolean submit() {
        return true;
    }
    
    /**
     * Stores whether the dialog is showing, and its title and text, but only for the two screen
     * types that have their own keys; other screens store nothing here.
     */
    private void saveAlertDialogState() {
        if(aDialog != null) {
            boolean alertIsShowing = aDialog.isShowing();
            if(this instanceof PVMUpgradeActivity) {
                Preferences.getPreferences(this).setIsAlertShowingInPVMUpgradeActivity(alertIsShowing);
                if(alertIsShowing) {
                    String alertTitle = ((TextView) aDialog.findViewById(R.id.title)).getText().toString();
                    Preferences.getPreferences(this).setAlertTitleInPVMUpgradeActivity(alertTitle);
                    String alertText = ((TextView) aDialog.findViewById(R.id.message)).getText().toString();
                    Preferences.getPreferences(this).setAlertTextInPVMUpgradeActivity(alertText);
                }
            } else if(this instanceof EmailSetupActivity) {
                Preferences.getPreferences(this).setIsAlertShowingInEmailSetupActivity(alertIsShowing);
                if(alertIsShowing) {
                    String alertTitle = ((TextView) aDialog.findViewById(R.id.title)).getText().toString();
                    Preferences.getPreferences(this).setAlertTitleInEmailSetupActivity(alertTitle);
                    String alertText = ((TextView) aDialog.findViewById(R.id.message)).getText().toString();
                    Preferences.getPreferences(this).setAlertTextInEmailSetupActivity(alertText);
                }
            }
        } else {
            // With no dialog ever shown, both stored flags are cleared no matter which screen this
            // is.
            Preferences.getPreferences(this).setIsAlertShowingInPVMUpgradeActivity(false);
            Preferences.getPreferences(this).setIsAlertShowingInEmailSetupActivity(false);
        }
    }
    
    private void restoreAlertDialogState() {
        if(this instanceof PVMUpgradeActivity) {
            if(Preferences.getPreferences(this).isAlertShowingInPVMUpgradeActivity()) {
                showErrorDialog(Preferences.getPreferences(this).getAlertTitleInPVMUpgradeActivity(),
                        Preferences.getPreferences(this).getAlertTextInPVMUpgradeActivity(), false);
            }
        } else if(this instanceof EmailSetupActivity) {
            if(Preferences.getPreferences(this).isAlertShowingInEmailSetupActivity()) {
                showErrorDialog(Preferences.getPreferences(this).getAlertTitleInEmailSetupActivity(),
                        Preferences.getPreferences(this).getAlertTextInEmailSetupActivity(), false);
            }
        } else {
            // The generic message is used once: it is cleared right after being shown, so it does
            // not come back on the next resume.
            String errorMessage = Preferences.getPreferences(this).getErrorMessageForAccountSetup();
            if(errorMessage != null) {
                showErrorDialog(errorMessage);
                Preferences.getPreferences(this).setErrorMessageForAccountSetup(null);
            }
        }
    }
}
