/*
 * Runs the voicemail inbox screen. It stacks four fragments in one container: the all-messages
 * list, the group-by-sender list, the delete/export selection and the play-all player. Their
 * visibility is toggled by the inbox mode and by at most one active action mode. Sync progress
 * arrives through a broadcast receiver and a 90 second handler timeout, and both lead into
 * syncCompleted, which updates the status bar, the activation-error preferences and a failure
 * toast or notification. Lifecycle callbacks register and unregister receivers in pairs
 * (onCreate/onDestroy, onStart/onStop, onResume/onPause) and queue one-time dialogs for updates,
 * trials, CallerYd activation and data saver. Deletion is two-phase: rows are flagged pending, an
 * undo dialog is shown, and rows are removed only when that dialog commits.
 */
package com.valsaro.vvm.application.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.AppCompatImageButton;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.valsaro.vvm.Build;
import com.valsaro.vvm.application.Account;
import com.valsaro.vvm.application.AccountManager;
import com.valsaro.vvm.application.ExternalLogger;
import com.valsaro.vvm.application.Preferences;
import com.valsaro.vvm.application.R;
import com.valsaro.vvm.application.SmsController;
import com.valsaro.vvm.application.Utility;
import com.valsaro.vvm.application.VVM;
import com.valsaro.vvm.application.VVMConstants;
import com.valsaro.vvm.application.VVMLog;
import com.valsaro.vvm.application.VVMNotification;
import com.valsaro.vvm.application.activity.dialogs.ConfirmationDialogBuilder;
import com.valsaro.vvm.application.activity.dialogs.UpdateDialog;
import com.valsaro.vvm.application.activity.dialogs.suzysheep.SuzySheepDialog;
import com.valsaro.vvm.application.activity.dialogs.suzysheep.SuzySheepDialogFactory;
import com.valsaro.vvm.application.activity.dialogs.suzysheep.TrialExpiredDialogFactory;
import com.valsaro.vvm.application.activity.setup.WelcomeActivity;
import com.valsaro.vvm.application.activity.utils.ExecuteCallerYDChallenge;
import com.valsaro.vvm.application.activity.utils.NetworkUtils;
import com.valsaro.vvm.application.audio.AudioController;
import com.valsaro.vvm.application.brands.BrandFeatures;
import com.valsaro.vvm.application.brands.BrandInfo;
import com.valsaro.vvm.application.calleryd.CallerYDVisbilityController;
import com.valsaro.vvm.application.calleryd.CallerYd;
import com.valsaro.vvm.application.calleryd.CallerYdBeaconSender;
import com.valsaro.vvm.application.calleryd.OverlayPermissionHandler;
import com.valsaro.vvm.application.common.AsyncTaskExecutor;
import com.valsaro.vvm.application.common.CustomerCareStrings;
import com.valsaro.vvm.application.common.VersionUtility;
import com.valsaro.vvm.application.config.ConfigProviderManager;
import com.valsaro.vvm.application.configuration.ConfigurationRequest;
import com.valsaro.vvm.application.connectivity.Connectivity;
import com.valsaro.vvm.application.export.DeviceImportController;
import com.valsaro.vvm.application.export.ImportExportController;
import com.valsaro.vvm.application.gcm.GcmRefreshUtil;
import com.valsaro.vvm.application.gcm.InboxSyncSolicitor;
import com.valsaro.vvm.application.gcm.PushNotificationController;
import com.valsaro.vvm.application.myaccount.AccountTypeUtils;
import com.valsaro.vvm.application.myaccount.AddRemoveSocRequest;
import com.valsaro.vvm.application.myaccount.UserInfo;
import com.valsaro.vvm.application.permissions.PermissionHandler;
import com.valsaro.vvm.application.permissions.ResultListener;
import com.valsaro.vvm.application.preferences.HexErrorCodeGenerator;
import com.valsaro.vvm.application.service.MailService;
import com.valsaro.vvm.application.sms.SmsContract;
import com.valsaro.vvm.sit.SITController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Main inbox UI activity.
 */
public class BaseMainActivity extends BaseVVMServiceProfileRetryActivity implements ActionBarHelper.OnNavigationListener,
        VoicemailsDeleteFragment.ActionFinishedListener, VoicemailListFragment.OnPullDownRefreshListener, VoicemailListFragment.OnInboxModeChangeListener {

    /**
     * Delay in milliseconds (30 seconds) before the runnable posted in updateTrialStatus clears
     * the new-trial flag and redraws the trial status.
     */
    private static final int HIDE_NEW_TRIAL_INDICATOR_DELAY = 30000;

    private static final String TAG = "BaseMainActivity";

    /**
     * Instance of the fragment for the list of all voice mails
     */
    private VoicemailListFragment mListFragment;

    /**
     * Instance of the fragment for the list of all voice mails in group by sender view
     */
    private VoicemailsGroupSenderFragment mGroupSenderFragment;

    /**
     * Instance of the fragment for selecting messages to delete or export
     */
    private VoicemailsDeleteFragment mDeleteFragment;

    /**
     * Instance of the fragment to play all messages
     */
    private ListPlayerFragment mPlayerFragment;

    /**
     * Adapter for the group/inbox mode navigation list
     */
    private ArrayAdapter<CharSequence> mList;
    /**
     * Wall-clock time in milliseconds of the last successful sync, read from the sync status
     * provider in onCreate and refreshed on successful status broadcasts. A value of 0 means never
     * synced: onCreate then shows a sync as started, onStart triggers one, and syncCompleted
     * leaves the status text unchanged.
     */
    private long mLastSynced;
    /**
     * Holds INBOX_MODE or GROUPED_MODE. It is written straight from the navigation position,
     * persisted with the sort order by savePrefs and restored in onResume when no action mode is
     * active.
     */
    private int mMode;
    /**
     * Compared against VVMConstants.SortType values; showOptionsMenu hides the sort entry equal to
     * this value. It is pushed to the fragments only through changeSort.
     */
    private int mSortOrder;
    private ProgressBar mSyncSpinner;
    private TextView mSyncStatus;
    private TextView mTrialDaysLeftStatus;
    private TextView mNewTrialIndicator;
    private LinearLayout mNewTrialContainer;
    /**
     * Status strip for sync and trial texts; startActionMode hides it and applyInboxMode shows it
     * again.
     */
    private View mStatusBar;

    private BroadcastReceiver mSyncReceiver;
    private BroadcastReceiver mUserStatusReceiver;
    /**
     * Created with the constructing thread's looper, so the timeout runnable runs on the UI thread
     * where it may touch views.
     */
    private Handler mHandler = new Handler();
    /**
     * Non-null only while a refresh timeout is pending, between startRefreshTimeout and either its
     * firing or cancelRefreshTimeout.
     */
    private Runnable mUiTimeoutTask;
    /**
     * Non-null only while registered with AudioController, from onStart until onStop.
     */
    private AudioController.SpeakerphoneStateChangeListener mSpeakerStateListener = null;

    /**
     * Used both as a key inside the shared preferences file named by SORT_ORDER_KEY and as a key
     * in the saved instance state bundle.
     */
    private static final String MODE_KEY = "inboxMode";
    private static final String SORT_ORDER_KEY = "sortOrder";
    /**
     * Fragment tag of the undo dialog, so onPause can look it up and commit the pending delete.
     */
    private static final String UNDO_TAG = "undo";
    /**
     * Boolean intent extra. When true, onStart skips the sync for a never-synced inbox, but a
     * pending foreground synchronization flag still forces one.
     */
    public static final String SUPPRESS_SYNC_ON_START = "syncOnStart";
    /**
     * These values match positions in the navigation drop-down, because onNavigationItemSelected
     * stores the selected position directly into mMode.
     */
    public static final int INBOX_MODE = 0;
    public static final int GROUPED_MODE = 1;

    /**
     * Currently active action mode (delete/export or play all), or null
     */
    private ActionModeSupport mCurrentMode;

    /**
     * URI to the table of voice mail messages
     */
    private Uri MESSAGE_URI = Uri.withAppendedPath(VVMConstants.VVM_CONTENT_PROVIDER_CONTENT_URI, "Inbox");
    /**
     * URI to the sync status entry
     */
    private Uri SYNC_STATUS_URI = Uri.withAppendedPath(VVMConstants.SYNC_STATUS_PROVIDER_URI, "Inbox");

    private PermissionHandler mPermissionHandler = PermissionHandler.getInstance();

    private View moreOptionsView;
    private Dialog menuInboxDialog;
    private BroadcastReceiver gcmRegistrationReceiver;
    private PushNotificationController pushNotificationController;
    private Dialog offlineDialog;
    private Dialog disabledDialog;
    private Dialog whatsNewDialog;
    private Dialog callerYdWhatsNewDialog;
    private Dialog callerYdCancelDialog;

    private ImportExportController importExportController;
    private InboxMode inboxMode;
    /**
     * Limits a failed sync to one toast per user-initiated refresh. The menu refresh and pull-down
     * refresh reset it to false before calling startSync.
     */
    private boolean syncFailedToastWasShown;
    private Dialog dataSaverInfoDialog;

    /**
     * Registered only while resumed, through registerReceivers. It runs the same onAppUpdated
     * checks that onResume runs.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            VVMLog.d(TAG, "received update broadcast AppUpdatedBroadcast");

            onAppUpdated();
        }
    };

    /**
     * Registered only while resumed. Each failure broadcast produces a short toast with the
     * activity in front.
     */
    private BroadcastReceiver vvmServiceProfileFailureReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(context, R.string.retrieve_vvm_service_profile_failed, Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * On a SIM swap the inbox is abandoned and setup restarts at the welcome screen; finishing
     * keeps back navigation from returning here.
     */
    @Override
    protected void onSimSwap(Context context) {
        startActivity(new Intent(context, WelcomeActivity.class));
        finish();
    }

    /**
     * Single-button dialog created by onCreate when connectivity is not ready to sync. onCreate
     * returns right after showing it, and onDestroy dismisses it.
     */
    private Dialog createOfflineDialog() {
        return new ConfirmationDialogBuilder(BaseMainActivity.this)
            .setTitle(getString(R.string.offline_dialog_title))
            .setMessage(getString(R.string.offline_dialog_message))
            .setShowSecondaryButton(false)
            .create();
    }

    /**
     * Returns null when the upgrade message resource is empty, so the caller must null-check
     * before showing. Otherwise the current version is recorded through VersionUtility at build
     * time, before the dialog is shown, and the HTML message is rendered with Html.fromHtml.
     */
    protected Dialog createWhatsNewDialog() {
        String upgradeMessage = getString(R.string.whats_new_upgrade_message_html);

        if (TextUtils.isEmpty(upgradeMessage)) {
            // Do not show the What's new dialog on upgrade
            // if there is no content to display
            return null;
        }

        VersionUtility.saveLatestVersion(this);

        return new ConfirmationDialogBuilder(BaseMainActivity.this)
            .setTitle(getString(R.string.whats_new_upgrade_title))
            .setTextAppearance(R.style.WelcomeText)
            .setMessage(Html.fromHtml(upgradeMessage))
            .setShowSecondaryButton(false)
            .create();
    }

    private Dialog showCallerYdWhatsNewDialog() {
        // With CallerYd turned off, no dialog is built and null is returned. handleCallerYD then
        // leaves its field null and tries again on the next resume.
        if (!CallerYDVisbilityController.isCallerYdEnabled()) {
            CallerYdBeaconSender.send(257, 1, getApplicationContext());
            return null;
        }

        View cydView = LayoutInflater.from(this).inflate(R.layout.dialog_view_whats_new, null);
        // The beacon is sent only on the path where the dialog is actually built.
        CallerYdBeaconSender.send(257, 0, getApplicationContext());

        // A plain Dialog with a full-screen theme hosts the inflated layout, so the buttons are
        // wired by hand below.
        final Dialog CYDWhatsNewDialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        CYDWhatsNewDialog.setContentView(cydView);

        View cydEnableBtn = cydView.findViewById(R.id.enable_button);
        InstrumentationCallbacks.setOnClickListenerCalled(cydEnableBtn, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                VVMLog.d("VVM_CYD", "Clicked enable button in Whats new Dialog");

                // Below Jelly Bean the challenge is not started. showSimpleDialog explains this,
                // and its button still marks the dialog as displayed.
                if (Utility.apiLevelLowerThanJellyBean()) {
                    VVMLog.d("VVM_CYD", "CallerYD challenge not started in What's new Dialog, api level too low");
                    showSimpleDialog(CYDWhatsNewDialog);
                    return;
                }

                // proceedWithActivation runs before the permission request, so the dialog is
                // dismissed and flagged as displayed whatever the user answers.
                // requestCallLogPermission returning false means no request was launched, and the
                // overlay step follows immediately.
                proceedWithActivation(CYDWhatsNewDialog);
                if (!Utility.requestCallLogPermission(BaseMainActivity.this)) {
                    handleOverlayPermission();
                }
            }
        });

        Button cydCancelBtn = (Button) cydView.findViewById(R.id.maybe_later_button);
        PermissionHandler permissionHandler = PermissionHandler.getInstance();

        // When drawing over other apps is already allowed, the opt-out button is removed and the
        // user can only enable.
        if (permissionHandler.isDrawOverlaySettingsOn()) {
            cydCancelBtn.setVisibility(View.GONE);
        } else {
            InstrumentationCallbacks.setOnClickListenerCalled(cydCancelBtn, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Declining still finishes the dialog through proceedWithActivation after the
                    // disabled toast, so it is not offered again.
                    CallerYdBeaconSender.send(257, 4, getApplicationContext());
                    Toast.makeText(getApplicationContext(), R.string.eci_disabled_dialog_message, Toast.LENGTH_SHORT).show();
                    proceedWithActivation(CYDWhatsNewDialog);
                }
            });
        }

        CYDWhatsNewDialog.show();

        return CYDWhatsNewDialog;
    }

    /**
     * Common exit from the CallerYd what's-new dialog. It persists that the dialog was displayed,
     * which stops handleCallerYD and canDisplayWhatsNewDialog from offering it again, dismisses
     * it, and then runs checkTip, which had deferred the tutorial while the dialog was showing.
     */
    private void proceedWithActivation(Dialog cydWhatsNewDialog) {
        saveCallerYdWhatsNewDialogDisplayed();
        cydWhatsNewDialog.dismiss();
        checkTip();
    }

    /**
     * Fallback for old API levels: the primary button closes the what's-new dialog and asks for
     * contacts permission instead of starting the challenge.
     */
    private void showSimpleDialog(final Dialog cydWhatsNewDialog) {
        Dialog cydNotSupportedDialog = new ConfirmationDialogBuilder(BaseMainActivity.this)
                .setMessage(getString(R.string.eci_api_too_low))
                .setPrimaryButtonClickListener(() -> {
                    proceedWithActivation(cydWhatsNewDialog);
                    askForReadContactsPermissions();
                })
                .setShowSecondaryButton(false)
                .create();

        cydNotSupportedDialog.show();
    }

    private void handleOverlayPermission() {
        // The result tells whether the system overlay settings screen was opened. If it was, the
        // outcome returns through onActivityResult.
        boolean overlayPermissionLaunchedSuccessfully = OverlayPermissionHandler.requestOverlayPermission(this);

        if (overlayPermissionLaunchedSuccessfully) {
            VVMLog.v("VVM_CYD", "CallerYD, opened request for overlay permission");
        } else {
            // When no settings screen was opened, CallerYd is enabled directly. The asynchronous
            // listener shows a toast for SUCCESS or ERROR and only logs PERMISSIONS.
            CallerYdBeaconSender.send(257, 3, getApplicationContext());
            CallerYd.getInstance(this).enableOrDisable(true, new CallerYd.Listener() {
                @Override
                public void onResult(CallerYd.Result result) {
                    switch (result) {
                        case SUCCESS:
                            Toast.makeText(BaseMainActivity.this, R.string.eci_enabled_dialog_message, Toast.LENGTH_SHORT).show();
                            break;

                        case ERROR:
                            Toast.makeText(BaseMainActivity.this, R.string.eci_challenge_problems, Toast.LENGTH_SHORT).show();
                            break;

                        case PERMISSIONS:
                            VVMLog.v("VVM_CYD", "CallerYD, SMS permission is not granted");
                            break;
                    }
                }
            });
            VVMLog.v("VVM_CYD", "CallerYD, Overlay permission is granted or android version is below M");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only overlay permission results are handled. Returning with overlay granted starts the
        // challenge through forceSMSPermissionHack; otherwise the disabled toast is shown.
        if (OverlayPermissionHandler.isOverlayCode(requestCode)) {
            VVMLog.v("VVM_CYD", "CallerYD, closed overlay permission view");
            PermissionHandler permissionHandler = PermissionHandler.getInstance();
            if(permissionHandler.isDrawOverlaySettingsOn()) {
                VVMLog.v("VVM_CYD", "CallerYD, overlay permission is granted, starting challenge");
                forceSMSPermissionHack();
            } else {
                VVMLog.v("VVM_CYD", "CallerYD, overlay permission is not granted");
                Toast.makeText(this, R.string.eci_disabled_dialog_message, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Requests READ_CONTACTS only when it is missing and write settings are on. Under the runtime
     * permission model it asks the system with request code 0; otherwise it broadcasts the missing
     * permission through PermissionHandler. With write settings off, nothing happens.
     */
    private void askForReadContactsPermissions() {
        VVMLog.d("VVM_CYD", "ask for Read Contacts Permissions");
        if (!mPermissionHandler.isPermissionGranted("android.permission.READ_CONTACTS")) {
            if (mPermissionHandler.isWriteSettingsOn()) {
                if (PermissionHandler.isNewPermissionModelActive()) {
                    ActivityCompat.requestPermissions(this, new String[]{"android.permission.READ_CONTACTS"}, 0);
                } else {
                    mPermissionHandler.broadcastPermissionMissing("android.permission.READ_CONTACTS");
                }
            }
        }
    }

    /**
     * Starts the CallerYd challenge only when CallerYd is enabled and a network connection exists.
     * Without a network it shows the challenge-problem toast; when disabled it only logs.
     */
    private void forceSMSPermissionHack() {
        if (CallerYDVisbilityController.isCallerYdEnabled()) {
            if(NetworkUtils.isNetworkConnected(this)) {
                new ExecuteCallerYDChallenge(this).onExecute();
            } else {
                VVMLog.d("VVM_CYD", "CallerYD challenge not started, network connection is unavailable");
                Toast.makeText(this, R.string.eci_challenge_problems, Toast.LENGTH_SHORT).show();
            }
        } else {
            VVMLog.d("VVM_CYD", "CallerYD is not enabled");
        }
    }

    /**
     * Creates the cancel dialog lazily, then shows it. An existing instance is shown only if it is
     * not already visible, so repeated calls never stack copies.
     */
    private void showCallerYdCancelDialog() {
        if (callerYdCancelDialog != null) {
            if (!callerYdCancelDialog.isShowing()) {
                callerYdCancelDialog.show();
            }
        } else {
            createCallerYdCancelDialog();
            callerYdCancelDialog.show();
        }
    }

    /**
     * Requires callerYdWhatsNewDialog to be non-null. Clearing callerYdCancelDialog makes the next
     * showCallerYdCancelDialog build a fresh dialog.
     */
    private void closeCallerYdDialog() {
        saveCallerYdWhatsNewDialogDisplayed();
        callerYdWhatsNewDialog.dismiss();
        callerYdCancelDialog = null;
        checkTip();
    }

    /**
     * The primary button goes through closeCallerYdDialog, so confirming the cancel both dismisses
     * the what's-new dialog and records it as displayed.
     */
    private void createCallerYdCancelDialog() {
        callerYdCancelDialog = new ConfirmationDialogBuilder(this)
                .setTitle(getString(R.string.cyd_whats_new_cancel_dialog_title))
                .setMessage(getString(R.string.cyd_whats_new_cancel_dialog_message))
                .setPrimaryButtonClickListener(new ConfirmationDialogBuilder.OnClickListener() {
                    @Override
                    public void onClick() {
                        closeCallerYdDialog();
                    }
                })
                .create();
    }

    private void saveCallerYdWhatsNewDialogDisplayed() {
        VersionUtility.saveCallerYdWhatsNewDialogDisplayed(this);
    }

    public int getMode() {
        return mMode;
    }

    /**
     * Arms a 90 second (90000 ms) guard. If no status broadcast completes the sync first, the
     * runnable calls syncCompleted(false), so the spinner cannot stay visible indefinitely.
     */
    private void startRefreshTimeout() {
        VVMLog.d(TAG, "BaseMainActivity.startRefreshTimeout");
        // Cancelling any earlier timer keeps exactly one timeout pending; otherwise an old timer
        // could report failure during a later sync.
        if (mUiTimeoutTask != null) {
            // If there's already a timeout running, shut it down and put up a new one
            cancelRefreshTimeout();
        }

        mUiTimeoutTask = new Runnable() {
            @Override
            public void run() {
                syncCompleted(false);
            }
        };

        mHandler.postDelayed(mUiTimeoutTask, 90000);
    }

    /**
     * Called from syncCompleted on every path. Removing the callback and nulling the field means a
     * completed sync can no longer be reported as timed out.
     */
    private void cancelRefreshTimeout() {
        if (mUiTimeoutTask != null) {
            mHandler.removeCallbacks(mUiTimeoutTask);
            mUiTimeoutTask = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        VVMLog.d(TAG, "BaseMainActivity.onCreate");
        // Only creates the receiver object. It is registered later, in onResume through
        // registerReceivers, after handleGcmRegistration has created the controller it uses.
        setupGcmRegistrationReceiver();

        Intent notificationIntent = getIntent();

        // Entry from the multiple-message notification is logged, and the action is cleared so a
        // later read of this same intent does not log it again.
        if ("com.valsaro.vvm.intent.action.START_START_APPLICATION_FROM_NOTIFICATION".equals(notificationIntent.getAction())) {
            VVMLog.d("VVM_Analytics", "BaseMainActivity.java: reportEvent Entry via Multiple Notification");
            ExternalLogger.logEvent("Entry via Multiple Notification");
            notificationIntent.setAction(null);
        }

        // Start the periodic remote configuration check
        ConfigurationRequest.getInstance().schedulePeriodicCheck(this.getApplicationContext());
        // Both periodic checks are scheduled on every onCreate, including a recreation of the
        // activity.
        InboxSyncSolicitor.getInstance(this).schedulePeriodicCheck();

        if (Build.DEBUG) {
            InboxSyncSolicitor.getInstance(this).scheduleDebugGcmTokenPrint();
        }

        Preferences.getPreferences(this).setIsNutComplete(true);

        // The layout must be set before the findViewById calls below and before fragments are
        // added to R.id.maincontainer.
        setContentView(R.layout.main);

        // The activity is being (re)initialized, so clean up any existing fragments
        clearFragments();

        // Set up the list of view modes for the action bar drop down navigation list
        mList = new ArrayAdapter<>(this, R.layout.navi_subtitle_view, android.R.id.text1,
                getResources().getStringArray(R.array.navi_list));
        mList.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Listen for navigation mode changes on the action bar
        setOnNavigationListener(this);

        // Created here because onRequestPermissionsResult dereferences it for every permission
        // result.
        importExportController = new ImportExportController(this);

        // Fresh fragment instances on every onCreate. The transaction below adds all four to the
        // same container, and applyInboxMode later decides which one is visible.
        mListFragment = new VoicemailListFragment();
        mGroupSenderFragment = new VoicemailsGroupSenderFragment();
        mDeleteFragment = new VoicemailsDeleteFragment();
        mDeleteFragment.setActionFinishedListener(this);
        // When playback stops, the listener ends the play-all action mode, which restores the
        // inbox fragments and action bar.
        mPlayerFragment = ListPlayerFragment.getInboxInstance();
        mPlayerFragment.setPlayerListener(new ListPlayerFragment.PlayerListener() {
            @Override
            public void onPlayerStopped() {
                endActionMode();
            }
        });

        mSyncSpinner = (ProgressBar) findViewById(R.id.status_progress);
        mSyncStatus = (TextView) findViewById(R.id.status_message);
        mTrialDaysLeftStatus = (TextView) findViewById(R.id.status_message_trial_days);
        mNewTrialIndicator = (TextView) findViewById(R.id.status_message_new_trial);
        mNewTrialContainer = (LinearLayout) findViewById(R.id.status_trial_container);
        mStatusBar = findViewById(R.id.statusbar);

        // One receiver handles four actions. Inbox and greeting status both complete a sync,
        // SYNC_INBOX marks a sync as started, and the data saver action only shows its dialog.
        IntentFilter syncFilter = new IntentFilter();
        syncFilter.addAction("com.valsaro.vvm.intent.action.SYNC_INBOX_STATUS");
        syncFilter.addAction("com.valsaro.vvm.intent.action.SYNC_INBOX");
        syncFilter.addAction("com.valsaro.vvm.intent.action.SYNC_GREETING_STATUS");
        syncFilter.addAction("com.valsaro.vvm.intent.action.SHOW_DATA_SAVER_DIALOG");

        mSyncReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                VVMLog.d(TAG, "Entering BaseMainActivity.onCreate new BroadcastReceiver.onReceive " + intent.getAction());

                // Status broadcasts carry the result. A missing SUCCESSFUL extra counts as
                // failure.
                if (intent.getAction().equals("com.valsaro.vvm.intent.action.SYNC_INBOX_STATUS") ||
                        (intent.getAction().equals("com.valsaro.vvm.intent.action.SYNC_GREETING_STATUS"))) {
                    boolean successful = intent.getBooleanExtra("com.valsaro.vvm.intent.extra.SUCCESSFUL", false);
                    VVMLog.d(TAG, "mSyncReceiver onReceive: intent was ACTION_SYNC_INBOX_STATUS, successful: " + successful);
                    // On success the timestamp becomes now, so syncCompleted shows the current
                    // time. On a failure while background data is restricted, the data saver
                    // dialog is offered before the status is updated.
                    if(successful) {
                        mLastSynced = System.currentTimeMillis();
                    } else if (NetworkUtils.isNetworkBackgroundRestricted(context.getApplicationContext())) {
                        showDataSaverInfoDialog(BaseMainActivity.this);
                    }

                    syncCompleted(successful);
                } else if (intent.getAction().equals("com.valsaro.vvm.intent.action.SYNC_INBOX") && mPermissionHandler.isWriteSettingsOn()) {
                    VVMLog.d(TAG, "mSyncReceiver onReceive: intent was ACTION_SYNC_INBOX");
                    syncStarted();
                } else if (intent.getAction().equals("com.valsaro.vvm.intent.action.SHOW_DATA_SAVER_DIALOG")) {
                    showDataSaverInfoDialog(BaseMainActivity.this);
                }
            }
        };

        // Registered for the whole life of the activity and removed in onDestroy, so sync results
        // update the UI even while paused.
        registerReceiver(mSyncReceiver, syncFilter);

        // Registered with LocalBroadcastManager in onStart and removed in onStop. Trial text and
        // trial dialogs therefore refresh only while the screen is visible.
        mUserStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateTrialStatus();

                showSuzySheepDialogAfterFirstRunApp();
            }
        };

        // If the inbox has never been synced, show the sync as started
        Cursor cur = null;
        try {
            cur = getContentResolver().query(SYNC_STATUS_URI, null, null, null, null);
            // An empty provider result leaves mLastSynced at 0 and the status text untouched.
            if (cur != null && !cur.isClosed() && cur.moveToFirst()) {
                // Reads the first row once the cursor has been moved to it.
                mLastSynced = cur.getLong(cur.getColumnIndex("LAST_SYNC_TIME"));
                // For example, LAST_SYNC_TIME 0 with write settings on shows the spinner and arms
                // the timeout. A non-zero time, or write settings off, runs syncCompleted(true),
                // which renders the last-refreshed text when the time is non-zero.
                if ((mLastSynced == 0) && mPermissionHandler.isWriteSettingsOn()) {
                    syncStarted();
                } else {
                    syncCompleted(true);
                }
            }
        } finally {
            // The finally block closes the cursor on every path, including when reading the column
            // throws.
            if (cur != null) {
                cur.close();
            }
        }

        // Add the fragments to the activity
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.maincontainer, mDeleteFragment, "delete_fragment")
                .add(R.id.maincontainer, mPlayerFragment, "play_all_fragment")
                .add(R.id.maincontainer, mGroupSenderFragment, "group_fragment")
                .add(R.id.maincontainer, mListFragment, "inbox_fragment")
                .commit();

        // Sets action bar header
        this.setTitle(R.string.app_name);


        // Do not perform additional functions while SIM switch in progress
        if (Preferences.getPreferences(this).isSimSwitch()) {
            // During a SIM switch, fragments and the sync receiver are already in place; only the
            // checks below are skipped.
            return;
        }
        // When not ready to sync, the version check, the CallerYd challenge and the Bluetooth
        // state update are all skipped for this onCreate.
        if (!Connectivity.getDefaultInternetConnectivity(getApplicationContext()).isReadyToSync()) {
            offlineDialog = createOfflineDialog();
            offlineDialog.show();
            return;
        }

        checkVersion();

        startCallerYDChallengeIfNeeded();

        // Bluetooth headset presence is taken to mean at least one bonded device. onResume passes
        // this stored flag to AudioController.
        Preferences.getPreferences(this).setBTHeadsetConnected(
                BluetoothAdapter.getDefaultAdapter().getBondedDevices().size() > 0);
    }

    /**
     * Re-runs the CallerYD challenge when it has been flagged as needed (e.g. after a SIM swap)
     */
    void startCallerYDChallengeIfNeeded() {
        Preferences prefs = Preferences.getPreferences(this);

        // The flag is cleared only inside reauthenticateUser after its enabled check passes. With
        // CallerYd disabled, the flag stays set for a later launch.
        if (prefs.isCydChallengeNeeded()) {
            reauthenticateUser();
        }
    }

    private void reauthenticateUser() {
        // Returning here skips clearing the challenge-needed flag at the end of the method.
        if (!CallerYDVisbilityController.isCallerYdEnabled()) {
            return;
        }
        CallerYd instance = CallerYd.getInstance(getApplicationContext());

        // Only an authenticated CallerYd is reset and challenged again; an unauthenticated one is
        // left alone, and in both cases the pending flag is cleared.
        if (instance.isAuthenticated()) {
            VVMLog.d("VVM_CYD", "CallerYD, SIM swap detected, starting challenge.");
            instance.resetAuthentication();
            instance.startChallenge();
        } else {
            VVMLog.d("VVM_CYD", "CallerYD, SIM swap detected, and CallerYD is not authenticated, skip over challenge.");
        }

        Preferences.getPreferences(this).setCydCallengeNeeded(false);
    }

    /**
     * Compares the app's built-in version with the minimum version from device config. When
     * VersionUtility reports that an update is required, it shows UpdateDialog with the config
     * announcement through the framework fragment manager.
     */
    private void checkVersion() {
        if (VersionUtility.shouldUpdate("6.37.8.93821",
                ConfigProviderManager.getDeviceConfig().getMinimumVersion(),
                2)) {
            UpdateDialog updateDialog = new UpdateDialog();
            updateDialog.setMessage(ConfigProviderManager.getDeviceConfig().getAnnouncement());
            updateDialog.show(this.getFragmentManager(), updateDialog.getTag());
        }
    }

    /**
     * The receiver hands the RegistrationToken extra to pushNotificationController. Because
     * onResume creates that controller before registering the receiver, the field is set whenever
     * a token arrives.
     */
    private void setupGcmRegistrationReceiver() {
        gcmRegistrationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String token = intent.getStringExtra("RegistrationToken");
                pushNotificationController.handleRegistrationToken(BaseMainActivity.this, token);
                VVMLog.d("VVM", "Registration token received");
            }
        };
    }

    /**
     * Runs on every resume. It sends a refresh broadcast when GcmRefreshUtil decides one is
     * needed, creates the controller once, and asks it to request a registration id when none is
     * stored.
     */
    private void handleGcmRegistration() {
        GcmRefreshUtil.sendRefreshBroadcastIfNeeded(this);
        if (pushNotificationController == null) {
            pushNotificationController = new PushNotificationController(this);
        }
        pushNotificationController.requestRegistrationIdIfMissing(this);
    }

    /**
     * Returns true if a sync is running. False if not.
     *
     * @return whether the sync spinner is visible
     */
    public boolean isSyncing() {
        // Spinner visibility is the only record of a running sync: syncStarted sets it visible and
        // syncCompleted hides it.
        return mSyncSpinner.getVisibility() == View.VISIBLE;
    }

    /**
     * Handle updating the UI when a sync completes
     *
     * @param success True if the sync completed successfully, False if it failed or timed out
     */
    private void syncCompleted(boolean success) {
        // Hiding the spinner first makes isSyncing false from here on, so a later syncStarted or
        // onAppUpdated can start again.
        mSyncSpinner.setVisibility(View.GONE);

        // The accessibility announcement is made on every call, whether success, failure or
        // timeout.
        final String syncRefreshedSuccessfully = getString(R.string.accessibility_status_refreshed_success);
        final String syncRefreshedFailed = getString(R.string.accessibility_status_refreshed_failed);
        VoicemailsUtility.announceVoiceDescription(this, success ? syncRefreshedSuccessfully : syncRefreshedFailed);

        // With mLastSynced 0 (never synced), neither the status text nor the activation error is
        // touched here.
        if (mLastSynced != 0) {
            String lastSynced = FormatUtil.formatDateString(mLastSynced, this);
            Preferences preferences = Preferences.getPreferences(this);

            // Trial users whose language is Spanish get the trial variants of the status string;
            // everyone else gets the normal ones. MVVM readiness picks the form in each branch.
            // For example, a trial ES user with MVVM ready gets status_refreshed_mvvm_trial
            // formatted with the date.
            if (preferences.isUserInTrial()
                    && preferences.getCurrentVVMLanguage().equalsIgnoreCase(VVMConstants.VVMLanguages.ES.toString())) {
                String statusText = preferences.isMVVMReady() ? getString(R.string.status_refreshed_mvvm_trial, lastSynced)
                        : getString(R.string.status_refreshed_trial, lastSynced);
                mSyncStatus.setText(statusText);
            } else {
                String statusText = preferences.isMVVMReady() ? getString(R.string.status_refreshed_mvvm, lastSynced)
                        : getString(R.string.status_refreshed, lastSynced);
                mSyncStatus.setText(statusText);
            }

            VoicemailsUtility.announceVoiceDescription(this,
                    getString(R.string.accessibility_status_refreshed_mvvm, lastSynced));

            //we report a success sync, so clear the activation errors
            if (Preferences.getPreferences(this).getLatestActivationErrorName().
                    equals(VVM.ErrorMessages.INITIAL_INBOX_SYNC_ERROR.name())) {
                Preferences.getPreferences(this).clearLatestActivationError();
            }
        }

        // For example, with Data Saver restricting background data and airplane mode off, this
        // block is skipped. Only the timer and the list fragment are then updated, and no error
        // preference or notification changes.
        if (mPermissionHandler.isWriteSettingsOn() &&
                (!NetworkUtils.isNetworkBackgroundRestricted(getApplicationContext()) || NetworkUtils.isAirplaneMode(getApplicationContext()))) {
            // Sync results are not reported while background data is restricted, unless in airplane mode
            if (!success) {
                // A failure records INITIAL_INBOX_SYNC_ERROR with the server type for the error
                // group, which the success branch and the earlier block clear again.
                Preferences.getPreferences(BaseMainActivity.this).setLatestActivationErrorName(
                                VVM.ErrorMessages.INITIAL_INBOX_SYNC_ERROR, HexErrorCodeGenerator.getServerTypeForErrorGroup(getApplicationContext()));

                // In the foreground, the user sees at most one toast per manual refresh; in the
                // background, a sync-failed notification is posted instead. The hex-code broadcast
                // is sent either way.
                if(VVM.isAppInForeground()){
                    if(!syncFailedToastWasShown) {
                        syncFailedToastWasShown = true;
                        Toast.makeText(this, R.string.sync_voicemails_failed_bg, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    VVMNotification.postSyncFailedNotification(this);
                }

                sendSyncFailedHexCode(this);
            } else {
                // Success clears the activation error, re-enables the sync-failed notification for
                // future failures, and cancels any such notification already posted.
                Preferences.getPreferences(BaseMainActivity.this).clearLatestActivationError();
                Preferences.getPreferences(this.getApplicationContext()).setShouldShowSyncFailedNotification(true);
                ((NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(VVMConstants.SYNC_FAILED_NOTIF);
                VVMLog.d("VVM", "Sync successful, cancelling Sync Failed Notification");
            }
        }
        // These two steps run on every path, including when the timeout runnable itself calls this
        // method.
        cancelRefreshTimeout();
        if (mListFragment != null) {
            mListFragment.syncCompleted();
        }
    }

    private void sendSyncFailedHexCode(Context context) {
        VVMLog.d("VVM_Analytics", getClass().getSimpleName() +
                ".java: reportEvent Manual Inbox sync failed");
        ExternalLogger.logEvent("Manual Inbox sync failed");
        // Analytics event plus a REST error broadcast carrying code 3 for receivers elsewhere in
        // the app.
        Intent intent = new Intent("com.valsaro.vvm.intent.REST_ERROR_ACTION");
        // Error code for a failed manual inbox sync
        intent.putExtra("com.valsaro.vvm.intent.REST_ERROR_ACTION_KEY", 3);
        context.sendBroadcast(intent);
    }

    /**
     * Kickoff a refresh inbox sync
     */
    private void startSync() {
        VVMLog.d(TAG, TAG + ".startSync");

        // The spinner is shown before the MailService request. If syncStarted does nothing because
        // there is no network, the sync request is still sent.
        syncStarted();
        MailService.actionSyncInbox(this, null);
    }

    /**
     * Additional actions to be performed after sync is started
     */
    private void syncStarted() {
        // The nested checks make repeated calls harmless: a call while the spinner shows does
        // nothing, and with no network no spinner or timeout is set.
        if (!isSyncing()) {
            if (NetworkUtils.isNetworkConnected(this)) {
                mSyncSpinner.setVisibility(View.VISIBLE);
                // The status text ends with the Unicode ellipsis character U+2026.
                mSyncStatus.setText(getString(R.string.status_refreshing) + "\u2026");
                VoicemailsUtility.announceVoiceDescription(this, getString(R.string.accessibility_status_refreshing));
                startRefreshTimeout();
                if (mListFragment != null) {
                    // Propagate the start of the sync
                    mListFragment.syncStarted();
                }
            }
        }
    }

    private void checkTip() {

        // The tutorial waits while the CallerYd dialog is visible; proceedWithActivation and
        // closeCallerYdDialog call checkTip again after dismissing it.
        if (callerYdWhatsNewDialog != null && callerYdWhatsNewDialog.isShowing()) {
            // tutorial will appear after CallerYD dialog is closed
            return;
        }

        // Tutorial tip 2 is launched only once. The second isTipShown check decides whether the
        // trial dialogs run in this same call; when the tip was just launched, that depends on
        // what TutorialActivity recorded.
        if (!TutorialActivity.isTipShown(this, 2)) {
            TutorialActivity.actionTutorial(this, 2);
        }
        if (TutorialActivity.isTipShown(this, 2)) {
            showSuzySheepDialogAfterFirstRunApp();
        }

    }

    /**
     * Runs from checkTip and from the user status receiver. It exits for the excluded brand, for
     * missing user info, and for accounts that are not SuzySheep or not upgrade eligible; the two
     * dialog checks below then run independently.
     */
    private void showSuzySheepDialogAfterFirstRunApp() {
        Preferences preferences = Preferences.getPreferences(this);

        // Not shown for Metro
        if ("Metro".equals(BrandFeatures.getInstance().getBrandName())) {
            return;
        }

        UserInfo userInfo = UserInfo.createUserInfoFromPreferences(this);

        if (userInfo == null) {
            return;
        }

        AccountTypeUtils.AccountType userAccountType = AccountTypeUtils.getInstance().getAccountType(userInfo);

        if(!userAccountType.isSuzySheep() || !userInfo.isUpgradeEligible()) {
            return;
        }

        // Premium accounts whose PNB value is BNDL get the access dialog; that dialog's own
        // preference flag limits it to one showing.
        if (userAccountType.getAccountTypeEnum().equals(AccountTypeUtils.AccountTypeEnum.PREMIUM)
                && preferences.getUserPnbValue().equals(UserInfo.PnbVmttEnum.BNDL)) {
            openSuzySheepYourAccountProvidesAccessDialog();

        }

        // Offer the trial once no trial days are left
        if (AccountTypeUtils.AccountTypeEnum.IN_TRIAL.equals(userAccountType.getAccountTypeEnum())
                && UserInfo.STATUS.USER_NOT_EXIST.equals(userInfo.getStatus())
                && userInfo.getTrialDaysLeft() < 1) {
            // Reached only for trial accounts whose status is USER_NOT_EXIST with 0 or fewer trial
            // days left, for example 0 or -1.
            openSuzySheepYouAreEligibleDialog();
        }
    }

    /**
     * One-shot dialog. The preference flag is cleared before showing, so later calls return early
     * even if the dialog was dismissed without a choice.
     */
    private void openSuzySheepYouAreEligibleDialog() {
        Preferences preferences = Preferences.getPreferences(this);
        if(!preferences.shouldShowSuzySheepStartTrialDialog()) {
            return;
        }

        // Clearing the flag here also stops the loop through the no-worries dialog: its linked
        // text calls back into this method, which then returns at once.
        preferences.setShouldShowSuzySheepStartTrialDialog(false);
        // The button subscribes to the free SOC. The linked text moves on to the no-worries
        // dialog. Both dismiss this dialog afterwards.
        SuzySheepDialog dialog = SuzySheepDialogFactory.getInstance().getYouAreEligibleDialog(this);

        dialog.setDialogActionListener(new SuzySheepDialog.OnDialogActionListener() {
            @Override
            public void onDialogButtonClick() {
                subscribeToSuzySheepTrial();
                dialog.dismiss();
            }

            @Override
            public void onDialogLinkedTextClick() {
                openSuzySheepNoWorriesDialog();
                dialog.dismiss();
            }
        });

        dialog.show(this);
    }

    /**
     * Same one-shot pattern as the eligibility dialog, keyed on its own preference flag. Both
     * actions only dismiss.
     */
    private void openSuzySheepYourAccountProvidesAccessDialog() {
        Preferences preferences = Preferences.getPreferences(this);
        if(!preferences.shouldShowSuzySheepYourAccountProvidesAccessDialog()) {
            return;
        }

        preferences.setShouldShowSuzySheepYourAccountProvidesAccessDialog(false);
        SuzySheepDialog dialog = SuzySheepDialogFactory.getInstance().getYourAccountProvidesAccessDialog(this);

        dialog.setDialogActionListener(new SuzySheepDialog.OnDialogActionListener() {
            @Override
            public void onDialogButtonClick() {
                dialog.dismiss();
            }

            @Override
            public void onDialogLinkedTextClick() {
                dialog.dismiss();
            }
        });

        dialog.show(this);
    }

    private void subscribeToSuzySheepTrial() {
        // changePvmSoc runs in runTask through the serial executor, and its Boolean reaches
        // onTaskFinished: true shows the all-set dialog, false shows the provisioning-failed
        // toast.
        AsyncTaskExecutor.executeSerial(this, new AsyncTaskExecutor.WeakReferenceTaskListener() {
            @Override
            public Boolean runTask(Object... params) {
                return AccountManager.getInstance(BaseMainActivity.this)
                        .changePvmSoc(AddRemoveSocRequest.SOC_CODE.FREE, AddRemoveSocRequest.OPERATION.ADD);
            }

            @Override
            public void onTaskFinished(Context context, Boolean result) {
                if (result) {
                    openSuzySheepYouAreAllSetDialog();
                } else {
                    Toast.makeText(context, CustomerCareStrings.ACCOUNT_SETUP_PROVISIONING_FAILED_UPGRADE_ELIGIBLE_FALSE.getString(BaseMainActivity.this),
                            Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Confirmation shown after a successful free subscription. Both actions only dismiss it.
     */
    private void openSuzySheepYouAreAllSetDialog() {
        SuzySheepDialog dialog = SuzySheepDialogFactory.getInstance().getYouAreAllSetDialog(this, R.string.suzy_sheep_text_H1_1);

        dialog.setDialogActionListener(new SuzySheepDialog.OnDialogActionListener() {
            @Override
            public void onDialogButtonClick() {
                dialog.dismiss();
            }

            @Override
            public void onDialogLinkedTextClick() {
                dialog.dismiss();
            }
        });

        dialog.show(this);
    }

    /**
     * The button only dismisses; the linked text returns to the eligibility dialog, which shows
     * again only if its flag was set anew.
     */
    private void openSuzySheepNoWorriesDialog() {
        SuzySheepDialog dialog = SuzySheepDialogFactory.getInstance().getNoWorriesDialog(this);

        dialog.setDialogActionListener(new SuzySheepDialog.OnDialogActionListener() {
            @Override
            public void onDialogButtonClick() {
                dialog.dismiss();
            }

            @Override
            public void onDialogLinkedTextClick() {
                openSuzySheepYouAreEligibleDialog();
                dialog.dismiss();
            }
        });

        dialog.show(this);
    }

    /**
     * Called from updateTrialStatus when trialDaysLeft is 0. The factory gets the account's
     * SuzySheep and upgrade-eligible flags plus callbacks for a paid upgrade, a customer care call
     * and the eligibility dialog.
     */
    private void showTrialExpiredDialog(){
        UserInfo userInfo = UserInfo.createUserInfoFromPreferences(this);

        if (userInfo == null) {
            return;
        }

        AccountTypeUtils.AccountType userAccountType = AccountTypeUtils.getInstance().getAccountType(userInfo);

        TrialExpiredDialogFactory.getInstance().showTrialExpiredDialog(this, userAccountType.isSuzySheep(), userAccountType.isUpgradeEligible(), new TrialExpiredDialogFactory.DialogAction() {
            @Override
            public void upgradeAccount() {
                subscribeToPremium();
            }

            @Override
            public void callCare() {
                VoicemailsUtility.callCustomerCare(BaseMainActivity.this);
            }

            @Override
            public void learnMore() {
                openSuzySheepYouAreEligibleDialog();
            }
        });
    }

    /**
     * Same pattern as subscribeToSuzySheepTrial but adds the PAID SOC. On success it shows
     * TrialExpiredDialogFactory's all-set dialog; on failure, the same provisioning toast.
     */
    private void subscribeToPremium() {
        AsyncTaskExecutor.executeSerial(this, new AsyncTaskExecutor.WeakReferenceTaskListener() {
            @Override
            public Boolean runTask(Object... params) {
                return AccountManager.getInstance(BaseMainActivity.this)
                .changePvmSoc(AddRemoveSocRequest.SOC_CODE.PAID, AddRemoveSocRequest.OPERATION.ADD);
            }

            @Override
            public void onTaskFinished(Context context, Boolean result) {
                if(result) {
                    final SuzySheepDialog dialog = TrialExpiredDialogFactory.getInstance().getYouAreAllSetDialog(context);

                    dialog.setDialogActionListener(new SuzySheepDialog.OnDialogActionListener() {
                        @Override
                        public void onDialogButtonClick() {
                            dialog.dismiss();
                        }

                        @Override
                        public void onDialogLinkedTextClick() {
                            dialog.dismiss();
                        }
                    });

                    dialog.show(BaseMainActivity.this);
                } else {
                    Toast.makeText(context, CustomerCareStrings.ACCOUNT_SETUP_PROVISIONING_FAILED_UPGRADE_ELIGIBLE_FALSE.getString(BaseMainActivity.this),
                            Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        VVMLog.d(TAG, TAG + ".onResume");

        // If Google Play Services are not available, show Google Play Services dialog.
        int resultCode = Utility.checkIfGooglePlayServicesAreAvailable(this);
        // Any non-zero result is treated as unavailable, and the code is passed to the dialog
        // helper.
        if (resultCode != 0) {
            Utility.showGooglePlayServiceDialog(this, resultCode);
        }

        // The disabled dialog is shown, but the rest of resume still runs.
        if (!Preferences.getPreferences(this).isVVMEnabled()) {
            Utility.showDisabledDialog(this, "BaseMainActivity onResume()");
        }

        // Must run before registerReceivers so pushNotificationController exists when a token
        // broadcast arrives.
        handleGcmRegistration();

        // Clear any status bar notifications being displayed
        VVMNotification.actionDismissMessageNotification(this);

        // Saved mode and sort order are applied only when no action mode is active, so returning
        // during delete or play-all keeps that fragment on screen. Missing keys default to 0,
        // which is INBOX_MODE for the mode.
        if (mCurrentMode == null) {
            SharedPreferences prefs = getSharedPreferences(SORT_ORDER_KEY, MODE_PRIVATE);
            mSortOrder = prefs.getInt(SORT_ORDER_KEY, 0);
            mMode = prefs.getInt(MODE_KEY, 0);

            VVMLog.d(TAG, "Resume into mode " + mMode);
            applyInboxMode();
        }

        updateActionBar();

        // Register with the audio controller and pass on the Bluetooth headset state
        AudioController audioController = AudioController.getInstance(this);
        // Paired with unregisterActivity in onPause. The stored Bluetooth flag from onCreate is
        // passed on each resume.
        audioController.registerActivity(this);
        audioController.setBluetoothHeadsetConnected(Preferences.getPreferences(this).
                getBTHeadsetConnected());

        // Registers the three receivers that live only while resumed.
        registerReceivers();

        // Runs the update checks on every resume, not only on the update broadcast; persisted
        // flags keep the dialogs from repeating.
        onAppUpdated();

        // checkTip runs after onAppUpdated so a CallerYd dialog just shown can defer the tutorial.
        checkTip();
        showOrHideCallLogNotificationIfNeeded();

        showCallLogPermissionRequestIfNeeded();

        // Runs last so it overrides whatever inbox type the list fragment restored.
        forceInboxModeIfNeeded();
    }

    /**
     * The force flag is cleared only when the list fragment exists; otherwise it stays pending for
     * the next resume.
     */
    private void forceInboxModeIfNeeded() {
        if (Preferences.getPreferences(this).shouldForceInboxMode()) {
            if (mListFragment != null) {
                mListFragment.setInboxTypeView(InboxMode.INBOX_TYPE_MAIN);
                Preferences.getPreferences(this).setForceInboxMode(false);
            }
        }
    }

    private void showCallLogPermissionRequestIfNeeded() {
        Preferences preferences = Preferences.getPreferences(this);

        // One-shot: the flag is cleared before requesting. If requestCallLogPermission launches
        // nothing, the flow goes straight to the overlay step.
        if (preferences.showCallLogPermissionRequest()) {
            preferences.setShowCallLogPermissionRequest(false);

            if (Utility.requestCallLogPermission(this)) {
                VVMLog.v("VVM_CYD", "CallerYD, opened request for Call Log permission");
            } else {
                VVMLog.v("VVM_CYD", "CallerYD, Call Log permission is granted or android version is below O_MR1");
                handleOverlayPermission();
            }
        }
    }

    private void showOrHideCallLogNotificationIfNeeded() {

        final PermissionHandler permissionHandler = PermissionHandler.getInstance();

        // With call log access granted, any reminder notification is cancelled; without it, the
        // reminder is posted only if it has not been shown before.
        if (permissionHandler.isPermissionGranted("android.permission.READ_CALL_LOG")) {
            final NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(VVMConstants.CALL_LOG_PERMISSION_NOTIF);
        } else {
            if(!Preferences.getPreferences(this).getCallLogNotificationShown()) {
                VVMNotification.showCallLogPermissionNotification(this.getApplicationContext());
            }
        }
    }

    /**
     * Three receivers live only between onResume and onPause; unregisterReceivers removes the same
     * three.
     */
    private void registerReceivers() {
        registerReceiver(updateReceiver, new IntentFilter("AppUpdatedBroadcast"));
        registerReceiver(gcmRegistrationReceiver, new IntentFilter(
                "com.valsaro.vvm.application.gcm.RegistrationTokenBroadcast"));
        registerReceiver(vvmServiceProfileFailureReceiver, new IntentFilter("com.valsaro.vvm.application.VvmServiceProfileFailureBroadcast"));
    }

    /**
     * Order matters: the CallerYd dialog comes first, and the generic what's-new dialog is then
     * gated on it through canDisplayWhatsNewDialog. An import sync is started only when the
     * storage request result is WRITE_NOT_REQUESTED and no sync is running.
     */
    private void onAppUpdated() {
        VVMLog.d(TAG, "onAppUpdated");

        handleCallerYD();

        handleWhatsNewPopup();

        final DeviceImportController.ImportAttemptResult importAttemptResult
                = DeviceImportController.getInstance().requestStorageIfNeeded(this);

        if (importAttemptResult == DeviceImportController.ImportAttemptResult.WRITE_NOT_REQUESTED && !isSyncing()) {
            VVMLog.d("VVM_IMPORT", "==================== Call Inbox Sync to perform Import after app updated ====================");
            MailService.actionSyncInbox(this, null);
        }
    }

    /**
     * The generic dialog is created only after an update and only when the CallerYd dialog is not
     * pending, so the two never appear together.
     */
    private void handleWhatsNewPopup() {
        if (canDisplayWhatsNewDialog()
                && VersionUtility.isUpdatedVersion(this)) {
            whatsNewDialog = createWhatsNewDialog();

            if (whatsNewDialog != null) {
                whatsNewDialog.show();
            }
        }
    }

    /**
     * Nothing is offered when CallerYd is visible, enabled and has call log access, or when its
     * dialog was already displayed. The field check keeps one dialog per activity, while a null
     * result lets the next resume try again.
     */
    private void handleCallerYD() {
        if(CallerYDVisbilityController.isCallerYdEnabled() &&
                CallerYd.getInstance(this).isEnabled() &&
                PermissionHandler.getInstance().isPermissionGranted("android.permission.READ_CALL_LOG")) {
            return;
        }

        if (VersionUtility.isCallerYdWhatsNewDialogDisplayed(this)) {
            return;
        }

        VVMLog.d(TAG, "CallerYD What's New dialog not displayed");

        if (callerYdWhatsNewDialog == null) {
            callerYdWhatsNewDialog = showCallerYdWhatsNewDialog();
        }
    }

    /**
     * True when CallerYd is turned off, already enabled, or its dialog was displayed. For example,
     * with the feature on, not enabled and not displayed, it returns false and the generic dialog
     * waits.
     */
    public boolean canDisplayWhatsNewDialog() {
        return !CallerYDVisbilityController.isCallerYdEnabled()
                || CallerYd.getInstance(this).isEnabled()
                || VersionUtility.isCallerYdWhatsNewDialogDisplayed(this);
    }

    /**
     * With no action mode, it sets up the inbox bar; otherwise it compares the active mode's
     * fragment with the player and delete fragments. The speaker listener also calls it to redraw
     * icons.
     */
    public void updateActionBar() {
        // Check for special modes
        if (mCurrentMode == null) {
            setUpInboxActionbar();
        } else {
            if (mPlayerFragment.equals(mCurrentMode.viewFragment)) {
                setUpPlayAllActionBar();
            } else if (mDeleteFragment.equals(mCurrentMode.viewFragment)) {
                setUpDeleteMultipleActionbar();
            }
        }
    }

    /**
     * Performs actions for setting up Inbox Action bar.
     */
    private void setUpInboxActionbar() {
        VVMLog.d(TAG, "setUpInboxActionbar");

        // The helper sets up the inbox bar first. When getActionBar returns null, no buttons are
        // wired.
        ActionBarHelper actionBarHelper = getActionBarHelper();
        actionBarHelper.setupInboxActionBar();
        View actionBarView = actionBarHelper.getActionBar();

        if (actionBarView == null) {
            return;
        }

        moreOptionsView = actionBarView.findViewById(R.id.menuButton);
        moreOptionsView.setContentDescription(getString(R.string.menu_more));

        InstrumentationCallbacks.setOnClickListenerCalled(moreOptionsView, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOptionsMenu();
                removeFocusFromView(moreOptionsView);
            }
        });

        View deleteButton = actionBarView.findViewById(R.id.deleteButton);
        // Delete/export is enabled only when the list adapter has at least one row; play all is
        // enabled only when the list reports a playable message. Both states are recomputed on
        // each call.
        boolean deleteEnabled = mListFragment.getListAdapter().getCount() != 0;
        deleteButton.setEnabled(deleteEnabled);
        deleteButton.setContentDescription(getString(R.string.menu_delete_or_export_multiple));
        InstrumentationCallbacks.setOnClickListenerCalled(deleteButton, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ExternalLogger.logEvent("Multiple Delete Selected");
                VVMLog.d("VVM_Analytics", "BaseMainActivity.java:onOptionsItemSelected " +
                        "Multiple Delete Selected");
                activateDeleteOrExportMode();
            }
        });

        View playAllButton = actionBarView.findViewById(R.id.playAllButton);
        playAllButton.setEnabled(mListFragment.hasPlayableMessage());
        playAllButton.setContentDescription(getString(R.string.menu_play_all_messages));
        InstrumentationCallbacks.setOnClickListenerCalled(playAllButton, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current mode only selects the analytics event; both modes start the same
                // play-all action mode.
                if (mMode == INBOX_MODE) {
                    ExternalLogger.logEvent("Play All From All Message View");
                    VVMLog.d("VVM_Analytics", "BaseMainActivity.java:onOptionsItemSelected " +
                            "Play All From All Message View");
                } else if (mMode == GROUPED_MODE) {
                    ExternalLogger.logEvent("Play All From Group By Sender View");
                    VVMLog.d("VVM_Analytics", "BaseMainActivity.java:onOptionsItemSelected " +
                            "Play All From Group By Sender View");
                }

                activatePlayMode();
            }
        });
    }

    /**
     * Builds a new dialog on every call, pinned to the top, full width with a transparent
     * background. The menu button stays selected until the dialog is cancelled or dismissed.
     */
    private void showOptionsMenu() {
        moreOptionsView.setSelected(true);

        menuInboxDialog = new Dialog(this);
        menuInboxDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        menuInboxDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        menuInboxDialog.setContentView(R.layout.menu_inbox);

        Window window = menuInboxDialog.getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.gravity = Gravity.TOP;
        window.setAttributes(wl);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        menuInboxDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                moreOptionsView.setSelected(false);
            }
        });

        // Each sort entry equal to the current order is hidden with its divider. For example, with
        // mSortOrder equal to SORT_BY_DATE_IDX, only the sender and new entries show.
        if (mSortOrder == VVMConstants.SortType.SORT_BY_DATE_IDX.getValue()) {
            menuInboxDialog.findViewById(R.id.menuSortDate)
                    .setVisibility(View.GONE);
            menuInboxDialog.findViewById(R.id.sort_date_divider)
                    .setVisibility(View.GONE);
        } else {
            menuInboxDialog.findViewById(R.id.menuSortDate)
                    .setVisibility(View.VISIBLE);
            menuInboxDialog.findViewById(R.id.sort_date_divider)
                    .setVisibility(View.VISIBLE);
        }

        if (mSortOrder == VVMConstants.SortType.SORT_BY_SENDER_IDX.getValue()) {
            menuInboxDialog.findViewById(R.id.menuSortAlphabetically)
                    .setVisibility(View.GONE);
            menuInboxDialog.findViewById(R.id.sort_alpha_divider)
                    .setVisibility(View.GONE);
        } else {
            menuInboxDialog.findViewById(R.id.menuSortAlphabetically)
                    .setVisibility(View.VISIBLE);
            menuInboxDialog.findViewById(R.id.sort_alpha_divider)
                    .setVisibility(View.VISIBLE);
        }

        if (mSortOrder == VVMConstants.SortType.SORT_BY_NEW_IDX.getValue()) {
            menuInboxDialog.findViewById(R.id.menuSortUnview)
                    .setVisibility(View.GONE);
            menuInboxDialog.findViewById(R.id.sort_unview_divider)
                    .setVisibility(View.GONE);
        } else {
            menuInboxDialog.findViewById(R.id.menuSortUnview)
                    .setVisibility(View.VISIBLE);
            menuInboxDialog.findViewById(R.id.sort_unview_divider)
                    .setVisibility(View.VISIBLE);
        }

        menuInboxDialog.show();

        VoicemailsUtility.announceVoiceDescription(this, getString(R.string.accessibility_description_menu_more_options));

        // Tapping the dialog's background view closes the menu like a cancel.
        InstrumentationCallbacks.setOnClickListenerCalled(menuInboxDialog.findViewById(R.id.dialogBackground), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissMenu();
            }
        });

        TextView menuItem = (TextView) menuInboxDialog.findViewById(R.id.menuRefresh);
        menuItem.setTypeface(VVM.getRobotoLightTypeface(getApplicationContext()));
        InstrumentationCallbacks.setOnClickListenerCalled(menuItem, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissMenu();
                if (Preferences.getPreferences(BaseMainActivity.this).isVVMEnabled()) {
                    ExternalLogger.logEvent("Refresh menu option selected");
                    VVMLog.d("VVM_Analytics", "BaseMainActivity.java:onOptionsItemSelected "
                            + "Refresh menu option selected");
                    // Reset before startSync so a failure of this refresh may show its toast
                    // again.
                    syncFailedToastWasShown = false;
                    startSync();
                } else {
                    Utility.showDisabledDialog(BaseMainActivity.this, "BaseMainActivity setUpInboxActionbar()");
                }
            }
        });

        menuItem = (TextView) menuInboxDialog.findViewById(R.id.menuSortAlphabetically);
        menuItem.setTypeface(VVM.getRobotoLightTypeface(getApplicationContext()));
        InstrumentationCallbacks.setOnClickListenerCalled(menuItem, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissMenu();
                ExternalLogger.logEvent("Sort by Alphabet selected");
                VVMLog.d("VVM_Analytics", "BaseMainActivity.java:onOptionsItemSelected "
                        + "Sort by Alphabet selected");
                changeSort(VVMConstants.SortType.SORT_BY_SENDER_IDX.getValue());
            }
        });

        menuItem = (TextView) menuInboxDialog.findViewById(R.id.menuSortDate);
        menuItem.setTypeface(VVM.getRobotoLightTypeface(getApplicationContext()));
        InstrumentationCallbacks.setOnClickListenerCalled(menuItem, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissMenu();
                ExternalLogger.logEvent("Sort by Date selected");
                VVMLog.d("VVM_Analytics", "BaseMainActivity.java:onOptionsItemSelected "
                        + "Sort by Date selected");
                changeSort(VVMConstants.SortType.SORT_BY_DATE_IDX.getValue());
            }
        });

        menuItem = (TextView) menuInboxDialog.findViewById(R.id.menuSortUnview);
        menuItem.setTypeface(VVM.getRobotoLightTypeface(getApplicationContext()));
        InstrumentationCallbacks.setOnClickListenerCalled(menuItem, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissMenu();
                ExternalLogger.logEvent("Sort by Unview selected");
                VVMLog.d("VVM_Analytics", "BaseMainActivity.java:onOptionsItemSelected "
                        + "Sort by Unview selected");
                changeSort(VVMConstants.SortType.SORT_BY_NEW_IDX.getValue());
            }
        });

        menuItem = (TextView) menuInboxDialog.findViewById(R.id.menuCallVVM);
        menuItem.setTypeface(VVM.getRobotoLightTypeface(getApplicationContext()));
        InstrumentationCallbacks.setOnClickListenerCalled(menuItem, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissMenu();
                VoicemailsUtility.callVM(BaseMainActivity.this);
            }
        });

        menuItem = (TextView) menuInboxDialog.findViewById(R.id.menuSettings);
        menuItem.setTypeface(VVM.getRobotoLightTypeface(getApplicationContext()));
        InstrumentationCallbacks.setOnClickListenerCalled(menuItem, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissMenu();
                Intent intent = new Intent(BaseMainActivity.this, SettingsActivity.class);
                startActivity(intent);
            }
        });

        menuItem = (TextView) menuInboxDialog.findViewById(R.id.menuImportExport);
        // Import/export is wired only in debug builds and removed from the menu otherwise.
        if (VVM.isDebugBuild()) {
            menuItem.setTypeface(VVM.getRobotoLightTypeface(getApplicationContext()));
            InstrumentationCallbacks.setOnClickListenerCalled(menuItem, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    importExportController.showDialog();
                }
            });
        } else {
            menuItem.setVisibility(View.GONE);
        }

        menuItem = (TextView) menuInboxDialog.findViewById(R.id.menuMarkAllRead);
        menuItem.setTypeface(VVM.getRobotoLightTypeface(getApplicationContext()));
        InstrumentationCallbacks.setOnClickListenerCalled(menuItem, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissMenu();
                getMarkAllAsReadDialog().show();
            }
        });

        // These helpers read menuInboxDialog, so they must run while it is non-null, before any
        // dismissMenu.
        handleMenuSendStatusSMS();
        handleMenuCallVVMServiceProfile();
        handleMenuNullifySIT();
        handleMenuEmailLogs();
    }

    /**
     * Safe to call repeatedly: after the first call the field is null and later calls do nothing.
     */
    void dismissMenu() {
        if (menuInboxDialog != null) {
            menuInboxDialog.dismiss();
            menuInboxDialog = null;
            moreOptionsView.setSelected(false);
        }
    }

    /**
     * Debug-only menu entry; in other builds the item is hidden.
     */
    private void handleMenuSendStatusSMS() {
        TextView menuItem = (TextView) menuInboxDialog.findViewById(R.id.menuStatusSms);
        if (VVM.isDebugBuild()) {
            menuItem.setTypeface(VVM.getRobotoLightTypeface(getApplicationContext()));
            InstrumentationCallbacks.setOnClickListenerCalled(menuItem, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doSendStatusSms();
                }
            });
        } else {
            menuItem.setVisibility(View.GONE);
        }
    }

    /**
     * The status SMS result arrives through the listener. Success shows a toast and closes the
     * menu; an exception only shows a toast and leaves the menu open.
     */
    private void doSendStatusSms() {
        final SmsController smsController = new SmsController();

        smsController.sendSms(SmsContract.PrefixValue.STATUS, getApplicationContext(), new ResultListener<Void>() {
            @Override
            public void onResult(Void result) {
                Toast.makeText(getApplicationContext(), "Status SMS was sent.",
                        Toast.LENGTH_LONG).show();
                dismissMenu();
            }

            @Override
            public void onException(Exception e) {
                Toast.makeText(getApplicationContext(), "An error occured during sendind Status SMS",
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Debug-only entry that triggers a service profile call and closes the menu.
     */
    private void handleMenuCallVVMServiceProfile() {
        TextView menuItem = (TextView) menuInboxDialog.findViewById(R.id.menuVVMServiceProfile);
        if (VVM.isDebugBuild()) {
            menuItem.setTypeface(VVM.getRobotoLightTypeface(getApplicationContext()));
            InstrumentationCallbacks.setOnClickListenerCalled(menuItem, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utility.callVVMServiceProfile(getApplicationContext(), true);
                    dismissMenu();
                }
            });
        } else {
            menuItem.setVisibility(View.GONE);
        }
    }

    private void handleMenuNullifySIT() {
        TextView menuItem = (TextView) menuInboxDialog.findViewById(R.id.menuNullifySIT);
        if (VVM.isDebugBuild()) {
            menuItem.setTypeface(VVM.getRobotoLightTypeface(getApplicationContext()));
            InstrumentationCallbacks.setOnClickListenerCalled(menuItem, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    nullifySIT();
                    dismissMenu();
                }
            });
        } else {
            menuItem.setVisibility(View.GONE);
        }
    }

    /**
     * clearPreferences runs on a new thread that calls Looper.prepare before creating
     * SITController. The toast is shown right after the thread starts, without waiting for the
     * clearing to finish.
     */
    private void nullifySIT() {
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                final BrandInfo brandInfo = new BrandInfo("gardeza", BrandFeatures.getInstance().isGIDCheckEnabled());
                final SITController sitController = new SITController(getApplicationContext(), brandInfo);
                sitController.clearPreferences();
                Looper.loop();
            }
        });

        thread.start();
        Toast.makeText(getApplicationContext(), "SIT Token was nullified.", Toast.LENGTH_LONG).show();
    }

    /**
     * Wiring and visibility are delegated to EmailLogsMenuHandler, which gets the menu item and a
     * runnable that closes the menu.
     */
    private void handleMenuEmailLogs() {
        final TextView menuItem = (TextView) menuInboxDialog.findViewById(R.id.menuEmailLogs);
        final Runnable dismissMenuRunnable = new Runnable() {
            @Override
            public void run() {
                dismissMenu();
            }
        };

        final EmailLogsMenuHandler emailLogsMenuHandler = new EmailLogsMenuHandler(this);
        emailLogsMenuHandler.handleMenuEmailLogs(menuItem, dismissMenuRunnable);
    }

    /**
     * Performs actions for setting up Delete Multiple Action bar.
     */
    private void setUpDeleteMultipleActionbar() {
        VVMLog.d(TAG, "setUpDeleteMultipleActionbar");

        final ActionBarHelper actionBarHelper = getActionBarHelper();
        // Only the select-all checkbox is wired; it toggles the selection in the delete fragment.
        actionBarHelper.setUpInboxDeleteActionbar();

        View actionbarView = actionBarHelper.getActionBar();
        if (actionbarView == null) {
            return;
        }

        final CheckBox selectAllCheckBox = (CheckBox) actionbarView.findViewById(R.id.selectAllButton);

        InstrumentationCallbacks.setOnClickListenerCalled(selectAllCheckBox, (view) -> {
            mDeleteFragment.selectAllToggle();
        });
    }

    /**
     * Performs actions for setting up Play All Action bar.
     */
    private void setUpPlayAllActionBar() {
        VVMLog.d(TAG, "setUpPlayAllActionBar");

        final ActionBarHelper actionBarHelper = getActionBarHelper();
        // Icons reflect the player and speaker state at the time of the call. Later changes are
        // redrawn when updateActionBar runs again, for example from the speaker listener.
        actionBarHelper.setUpInboxPlayAllActionbar();

        final View actionbarView = actionBarHelper.getActionBar();
        if (actionbarView == null) {
            return;
        }

        final View stopButton = actionbarView.findViewById(R.id.stopButton);
        stopButton.setContentDescription(getString(R.string.stop));

        InstrumentationCallbacks.setOnClickListenerCalled(stopButton, (view) -> {
            VVMLog.d(TAG, "Menu stop");
            mPlayerFragment.stopPlayer();
        });

        final AppCompatImageButton playButton = (AppCompatImageButton) actionbarView.findViewById(R.id.playButton);
        playButton.setImageResource(mPlayerFragment.isPlaying() ? R.drawable.actionbar_pause_icon
                : R.drawable.actionbar_play_all_icon);
        playButton.setContentDescription(getString(mPlayerFragment.isPlaying() ? R.string.pause : R.string.play));

        InstrumentationCallbacks.setOnClickListenerCalled(playButton, (view) -> {
            mPlayerFragment.togglePlayerState();
        });

        final AppCompatImageButton speakerButton = (AppCompatImageButton) actionbarView.findViewById(R.id.speakerButton);

        speakerButton.setImageResource(AudioController.getInstance(getApplicationContext()).isSpeakerphoneOn() ? R.drawable
                .actionbar_speaker_on_icon : R.drawable.actionbar_speaker_off_icon);
        speakerButton.setContentDescription(getString(R.string.player_speaker));

        InstrumentationCallbacks.setOnClickListenerCalled(speakerButton, (view) -> {
            VVMLog.d(TAG, "Menu speaker");
            mPlayerFragment.toggleSpeakerPhone();
            final HashMap<String, String> params = new HashMap<>();
            params.put("where", "play all");
            ExternalLogger.logEvent("Toggle speaker", params);
            VVMLog.d("VVM_Analytics", "ListPlayerFragment.java: "
                    + "reportEvent " + "Toggle speaker" + " " + params);
            // After toggling, the speaker icon is read back from AudioController rather than
            // inverted, so it matches the actual state.
            speakerButton.setImageResource(AudioController.getInstance(this).isSpeakerphoneOn() ? R.drawable
                    .actionbar_speaker_on_icon : R.drawable.actionbar_speaker_off_icon);
            AudioController.getInstance(this).refreshBluetoothState();
        });
    }

    /**
     * Stores the sort order and mode in the private preferences file named by SORT_ORDER_KEY.
     * commit writes synchronously, before onPause continues.
     */
    private void savePrefs() {
        final SharedPreferences.Editor editor = getSharedPreferences(SORT_ORDER_KEY, MODE_PRIVATE).edit();
        editor.putInt(SORT_ORDER_KEY, mSortOrder);
        editor.putInt(MODE_KEY, mMode);
        editor.commit();
    }

    /**
     * A pending undo delete is committed at once, the preferences are saved, and audio and the
     * three resume-time receivers are released; mSyncReceiver stays registered until onDestroy.
     */
    @Override
    protected void onPause() {
        super.onPause();
        VVMLog.d(TAG, "On pause");

        VVM.baseMainActivityPaused();

        // Finish any pending delete action immediately
        UndoDialogFragment undoDialog = (UndoDialogFragment) getSupportFragmentManager().findFragmentByTag(UNDO_TAG);
        if (undoDialog != null) {
            undoDialog.deleteAndGoAway();
        }

        savePrefs();
        AudioController.getInstance(this).unregisterActivity(this);

        unregisterReceivers();
    }

    private void unregisterReceivers() {
        unregisterReceiver(updateReceiver);
        unregisterReceiver(gcmRegistrationReceiver);
        unregisterReceiver(vvmServiceProfileFailureReceiver);
    }

    /**
     * Swallows and logs exceptions, such as the IllegalArgumentException thrown for a receiver
     * that is not registered. The onPause and onDestroy calls go through this override.
     */
    @Override
    public void unregisterReceiver(BroadcastReceiver receiver) {

        try {
            super.unregisterReceiver(receiver);

        } catch (Exception ex) {
            VVMLog.e("VVM", ex.toString(), ex);
        }
    }

    /**
     * The drop-down position becomes the mode directly, so position 1 selects GROUPED_MODE.
     */
    @Override
    public boolean onNavigationItemSelected(int itemPosition, int itemId) {
        VVMLog.d(TAG, "enter onNaviItemSelect, mode = " + itemPosition);
        mMode = itemPosition;
        applyInboxMode();
        VVMLog.d(TAG, "exit onNaviItemSelect");
        return true;
    }

    /**
     * Sets the current inbox mode to be group by sender or all messages as individuals depending on {@link #mMode}
     * and displays Main status bar.
     */
    private void applyInboxMode() {
        VVMLog.d(TAG,
                "Enter applyInboxMode, mode = " + mMode + "," + ((mMode == GROUPED_MODE) ? "grouped" : "inbox"));

        // For example, mMode 1 shows the group-by-sender fragment and hides the list, the player
        // and the delete fragment, and sets player mode 2; mMode 0 shows the list and sets player
        // mode 0.
        ListFragment toShow = (mMode == GROUPED_MODE) ? mGroupSenderFragment : mListFragment;
        ListFragment toHide = (mMode == GROUPED_MODE) ? mListFragment : mGroupSenderFragment;

        VVMLog.d(TAG, "To hide " + toHide + " to show " + toShow);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.hide(toHide);
        ft.hide(mPlayerFragment);
        ft.hide(mDeleteFragment);
        ft.show(toShow);
        // commitAllowingStateLoss avoids the IllegalStateException that commit throws once
        // instance state has been saved, since this also runs from onResume and navigation
        // callbacks.
        ft.commitAllowingStateLoss();

        // Player mode: 2 for grouped, 0 for inbox
        mPlayerFragment.setMode((mMode == GROUPED_MODE) ? 2 : 0);

        if (mStatusBar != null) {
            mStatusBar.setVisibility(View.VISIBLE);
        }

        VVMLog.d(TAG, "exit applyInboxMode");
    }

    /**
     * Starts the delete/export mode, showing the selection fragment and its action bar.
     */
    private void activateDeleteOrExportMode() {
        // Back press ends the delete/export mode without deleting. The selection is reset only
        // when the mode actually starts.
        final ActionModeSupport actionModeSupport = new ActionModeSupport() {

            @Override
            public void onStopActionMode() {
                endActionMode();
            }
        };

        actionModeSupport.viewFragment = mDeleteFragment;
        actionModeSupport.titleId = R.string.delete_or_export_label;
        actionModeSupport.subtitleId = R.string.select_messages_to_delete;

        if (startActionMode(actionModeSupport)) {
            mDeleteFragment.reset();
        }
    }

    private boolean startActionMode(ActionModeSupport newMode) {
        // At most one action mode at a time; a second request returns false, and its setup step in
        // the caller is skipped.
        if (mCurrentMode != null) {
            VVMLog.d(TAG, "Cannot start action mode when one is already active");
            return false;
        }

        mCurrentMode = newMode;

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // Only the current list fragment needs hiding; applyInboxMode already keeps the player and
        // delete fragments hidden.
        ft.hide(mMode == INBOX_MODE ? mListFragment : mGroupSenderFragment);
        ft.show(newMode.viewFragment);
        ft.commit();
        setTitle(newMode.titleId);
        setSubtitle(newMode.subtitleId);
        if (mStatusBar != null) {
            mStatusBar.setVisibility(View.GONE);
        }

        updateActionBar();

        return true;
    }

    public void endActionMode() {
        // Called from several places, such as the player-stopped listener and prepareDelete; with
        // no active mode it only logs.
        if (mCurrentMode == null) {
            VVMLog.d(TAG, "Cannot end action mode, none active");
            return;
        }

        // Fragment visibility is restored before mCurrentMode is cleared. updateActionBar then
        // sees null and builds the inbox bar.
        applyInboxMode();

        mCurrentMode = null;

        setTitle(R.string.app_name);
        setSubtitle(null);
        VVMLog.d(TAG, "endActionMode()");

        updateActionBar();
    }

    private void activatePlayMode() {
        VVMLog.d(TAG, "activatePlayMode");
        // The play-all bar is set up before the mode starts; startActionMode calls updateActionBar
        // again once mCurrentMode is set.
        ActionBarHelper actionBarHelper = getActionBarHelper();
        if (actionBarHelper != null) {
            actionBarHelper.setUpInboxPlayAllActionbar();
        }

        // Back press stops the player, and the player listener from onCreate then calls
        // endActionMode.
        final ActionModeSupport actionModeSupport = new ActionModeSupport() {

            @Override
            public void onStopActionMode() {
                ((ListPlayerFragment) viewFragment).stopPlayer();
            }
        };

        actionModeSupport.viewFragment = mPlayerFragment;
        actionModeSupport.titleId = R.string.app_name;
        actionModeSupport.subtitleId = R.string.playing_all;

        if (startActionMode(actionModeSupport)) {
            mPlayerFragment.play();
        }
    }

    private void registerSpeakerStateListener() {
        // Registered once in onStart; a speakerphone change redraws the current action bar.
        if (mSpeakerStateListener == null) {
            mSpeakerStateListener = new AudioController.SpeakerphoneStateChangeListener() {

                @Override
                public void onSpeakerphoneStateChanged(boolean speakerphoneOn) {
                    updateActionBar();
                }

            };

            AudioController.getInstance(this).addSpeakerphoneStateChangeListener(mSpeakerStateListener);
        }
    }

    /**
     * Paired with registerSpeakerStateListener, and called from onStop.
     */
    private void unregisterSpeakerStateListener() {
        if (mSpeakerStateListener != null) {
            AudioController.getInstance(this).removeSpeakerphoneStateChangeListener(mSpeakerStateListener);
            mSpeakerStateListener = null;
        }
    }

    @Override
    public void onBackPressed() {
        // While a mode is active, back ends that mode instead of leaving the screen.
        if (mCurrentMode != null) {
            mCurrentMode.onStopActionMode();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Changes the sort order and saves to the local preferences.
     *
     * @param order New sort order.
     */
    private void changeSort(int order) {

        // The new order goes to all three fragments before it is stored and persisted.
        mListFragment.setSortOrder(order);
        mGroupSenderFragment.setSortOrder(order);
        mPlayerFragment.setSortOrder(order);
        mSortOrder = order;

        savePrefs();
    }

    /**
     * Implementation of {@link VoicemailsDeleteFragment.ActionFinishedListener}. Called when the delete process is terminated
     * with marked items.
     */
    @Override
    public void onActionFinishedDelete() {
        // Hands the delete fragment's selected ids to the pending-delete flow.
        VVMLog.d(TAG, "Finish delete action");
        prepareDelete(mDeleteFragment.getSelectedMessageIds());
    }

    /**
     * Implementation of {@link VoicemailsDeleteFragment.ActionFinishedListener}. Called when the export process is terminated
     * with marked items.
     */
    @Override
    public void onActionFinishedExport() {
        VVMLog.d(TAG, "Finish export action");
        // Export needs no database change here; the mode just ends.
        endActionMode();
    }

    private void prepareDelete(List<String> msgIds) {
        // Builds one placeholder per id, so three ids produce "MSG_ID in (?,?,?)" with the ids
        // bound as arguments instead of concatenated into the SQL.
        StringBuilder selectionBuilder = new StringBuilder();
        selectionBuilder.append("MSG_ID in (");
        for (int index = 0; index < msgIds.size(); index++) {
            selectionBuilder.append("?");
            if (index < msgIds.size() - 1) {
                selectionBuilder.append(",");
            }
        }
        selectionBuilder.append(")");
        VVMLog.d(TAG, "Deletion: " + selectionBuilder.toString());

        String[] deleteArray = msgIds.toArray(new String[msgIds.size()]);
        VVMLog.d(TAG, "Delete Array: " + deleteArray.length);

        // Mark all pending deletions as such
        ContentValues values = new ContentValues();
        // Rows are only flagged DELETE_PENDING 1 here. reallyDelete removes them when the undo
        // dialog commits, and undoDelete sets the flag back to 0.
        values.put("DELETE_PENDING", 1);
        getContentResolver().update(MESSAGE_URI, values, selectionBuilder.toString(), deleteArray);

        // Start the deletion that can be undone by the undo toast
        showUndoToast(deleteArray);

        // Ends the delete mode after the undo dialog is shown, so the list returns with the
        // flagged rows.
        endActionMode();
    }

    /**
     * Implementation of {@link VoicemailsDeleteFragment.ActionFinishedListener}. Called when the delete is cancelled.
     */
    @Override
    public void onActionCanceled() {
        VVMLog.d(TAG, "Cancel delete action");
        endActionMode();
        VVMLog.d(TAG, "Exit cancel delete action");
    }

    /**
     * Displays the undo toast with handle to undo the {@code msgIds}.
     *
     * @param msgIds Array of messages Ids to undo toast is going to receive action.
     */
    private void showUndoToast(String[] msgIds) {

        // The undo dialog owns the ids: undo restores them, and commit permanently deletes them.
        UndoDialogFragment undoDialog = UndoDialogFragment.newInstance(msgIds, new UndoDialogFragment.UndoHandler() {
            @Override
            public void undoDelete(String[] messageIds) {
                BaseMainActivity.this.undoDelete(messageIds);
            }

            @Override
            public void doDelete(String[] messageIds) {
                reallyDelete(messageIds);
            }
        });

        undoDialog.show(getSupportFragmentManager(), UNDO_TAG);
    }

    /**
     * Clears the pending-delete mark on the given messages.
     *
     * @param messageIds Ids of the messages to restore
     */
    public void undoDelete(String[] messageIds) {
        VVMLog.d(TAG, "Undo deletion of " + messageIds);

        // Uses the same placeholder clause as prepareDelete, but sets DELETE_PENDING to 0.
        ContentValues values = new ContentValues();
        values.put("DELETE_PENDING", 0);
        StringBuilder selectionBuilder;
        selectionBuilder = new StringBuilder();
        selectionBuilder.append("MSG_ID in (");
        for (int index = 0; index < messageIds.length; index++) {
            selectionBuilder.append("?");
            if (index < messageIds.length - 1) {
                selectionBuilder.append(",");
            }
        }
        selectionBuilder.append(")");
        VVMLog.d(TAG, "Undo delete: " + selectionBuilder.toString());
        getContentResolver().update(MESSAGE_URI, values, selectionBuilder.toString(), messageIds);

        // Refresh list fragments so the restored messages show again
        mListFragment.refreshData();
        mGroupSenderFragment.refreshData();
    }

    /**
     * Performs the deletion of messages. THIS ACTION IS PERMANENT.
     *
     * @param messageIds list of Msg Ids to get deleted.
     */
    public void reallyDelete(final String[] messageIds) {
        // Same placeholder clause. The matching rows are deleted from the provider, and then the
        // delete fragment's selection is reset.
        StringBuilder selectionBuilder = new StringBuilder();
        selectionBuilder.append("MSG_ID in (");
        for (int index = 0; index < messageIds.length; index++) {
            selectionBuilder.append("?");
            if (index < messageIds.length - 1) {
                selectionBuilder.append(",");
            }
        }
        selectionBuilder.append(")");
        VVMLog.d(TAG, "Really delete: " + selectionBuilder.toString());
        getContentResolver().delete(MESSAGE_URI, selectionBuilder.toString(), messageIds);

        mDeleteFragment.reset();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // An exception from the superclass is logged and swallowed, so the sort order and mode are
        // still written to the bundle.
        try {
            super.onSaveInstanceState(outState);
        } catch (Exception e) {
            // Ignore and proceed to saving the instance state
            VVMLog.d(TAG, "onSaveInstanceState failed!", e);
        }

        outState.putInt(SORT_ORDER_KEY, mSortOrder);
        outState.putInt(MODE_KEY, mMode);
    }

    /**
     * Delete all non-locked messages from a sender
     *
     * @param sender The sender ID of the messages to delete
     */
    public void doPositiveClick(String sender) {
        // Only unlocked messages of the sender are collected; their ids go through prepareDelete,
        // so this bulk delete can also be undone. prepareDelete's endActionMode just logs when no
        // mode is active.
        Cursor cur = getContentResolver().query(MESSAGE_URI, null, "SENDER = ? AND LOCKED != ?", new String[]{sender, "1"}, null);
        if (cur != null && !cur.isClosed()) {
            ArrayList<String> items = new ArrayList<String>();

            int messageIdColumn = cur.getColumnIndex("MSG_ID");
            while (cur.moveToNext()) {
                items.add(cur.getString(messageIdColumn));
            }

            prepareDelete(items);
        }
        if (cur != null) {
            cur.close();
        }
    }

    @Override
    protected void onDestroy() {
        // Removes the sync receiver registered in onCreate. The dialogs are dismissed so none is
        // left attached to the destroyed window.
        unregisterReceiver(mSyncReceiver);
        PushNotificationController.stopHandlingRegistrationToken(pushNotificationController);
        if (offlineDialog != null) {
            offlineDialog.dismiss();
            offlineDialog = null;
        }

        if (disabledDialog != null) {
            disabledDialog.dismiss();
            disabledDialog = null;
        }

        if (whatsNewDialog != null) {
            whatsNewDialog.dismiss();
            whatsNewDialog = null;
        }

        super.onDestroy();
    }

    /**
     * On starting, a sync runs when the inbox has never synced and the intent does not suppress
     * it, or when a foreground sync is flagged, and only with write settings on. The flag is
     * cleared before syncing.
     */
    @Override
    protected void onStart() {
        VVMLog.d(TAG, TAG + ".onStart");

        super.onStart();

        VVM.baseMainActivityStarted();

        boolean suppressSyncOnStart = getIntent().getBooleanExtra(SUPPRESS_SYNC_ON_START, false);
        VVMLog.d(TAG, "onStart: suppress sync: " + suppressSyncOnStart);

        final boolean isForegroundSynchronizationNeeded = Preferences.getPreferences(this).isForegroundSynchronizationNeeded();
        VVMLog.d(TAG, "onStart: synchronization needed: " + isForegroundSynchronizationNeeded);

        // start a sync when the user enters the application
        if (((!suppressSyncOnStart && mLastSynced == 0) || isForegroundSynchronizationNeeded) && mPermissionHandler.isWriteSettingsOn()) {
            Preferences.getPreferences(this).setIsForegroundSynchronizationNeeded(false);
            startSync();
        }

        // Log app on start session
        VVMLog.d("VVM_Analytics", "BaseMainActivity.java:onStart " +
                "start session");
        // Starts the analytics session that onStop ends.
        ExternalLogger.onStartSession(this, VVMConstants.FLURRY_KEY);

        updateTrialStatus();

        IntentFilter userFilter = new IntentFilter();
        userFilter.addAction("com.valsaro.vvm.intent.action.TRIAL_DAYS_LEFT_CHANGED");
        userFilter.addAction("com.valsaro.vvm.intent.action.NEW_TRIAL_STARTED");
        userFilter.addAction("com.valsaro.vvm.intent.action.USER_STATUS_CHANGED");

        // Listens only for trial and user status changes while visible; onStop unregisters it.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mUserStatusReceiver, userFilter);

        registerSpeakerStateListener();
        VVM.initializeContactsContentObserver(getApplication());

        handleDataSaver();
    }

    /**
     * Shown once, because showDataSaverInfoDialog clears the should-show flag.
     */
    private void handleDataSaver() {
        if (Preferences.getPreferences(this).shouldShowDataSaverDialog()
                && NetworkUtils.isNetworkBackgroundRestricted(getApplicationContext())) {
            showDataSaverInfoDialog(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Clearing the flag on stop means the new-trial indicator appears during at most one
        // visible session, or until its 30 second runnable fires.
        Preferences.getPreferences(this).setShowNewTrialIndicator(false);

        // Log app on end session
        VVMLog.d("VVM_Analytics", "BaseMainActivity.java:onStop end " +
                "session");
        ExternalLogger.onEndSession(this);

        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mUserStatusReceiver);
        unregisterSpeakerStateListener();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key code is forwarded to the player before the menu check; the event still goes to
        // the superclass afterwards.
        mPlayerFragment.onKeyEvent(keyCode);

        if (keyCode == KeyEvent.KEYCODE_MENU) {
            VVMLog.d(TAG, "Device menu button pressed. Open custom options menu");

            // Menu button has been triggered, simulate the user clicking on our custom options button
            View refreshButton = null;
            // The menu key is turned into a click on the custom action bar's menu button, which
            // opens the custom options menu.
            ViewGroup actionbarView = (ViewGroup) getActionBar().getCustomView();
            if (actionbarView != null) {
                refreshButton = actionbarView.findViewById(R.id.menuButton);
            }

            if (refreshButton != null) {
                refreshButton.performClick();
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    private void updateTrialStatus() {
        // The trial strip is shown only for an activated account in trial. Days left of 0 shows
        // the expired text and dialog, more than 0 shows either the new-trial indicator or a
        // plural count, and a negative value shows the unknown text.
        Preferences preferences = Preferences.getPreferences(this);
        boolean activationExists = Account.isAccountExistsAndActivated(this);
        //Compute Trial Status Strings
        int trialDaysLeft = preferences.getTrialDaysLeft();

        VVMLog.d(TAG, "updateTrialStatus: " + preferences.isUserPaidTypeFree() + " " + preferences.isPVMSubscribed() + " "
                + trialDaysLeft);

        if (activationExists && preferences.isUserInTrial()) {
            mNewTrialContainer.setVisibility(View.VISIBLE);

            if (trialDaysLeft == 0) {
                mNewTrialIndicator.setVisibility(View.GONE);
                mTrialDaysLeftStatus.setVisibility(View.VISIBLE);

                mTrialDaysLeftStatus.setText(getResources().getString(R.string.status_trial_expired));
                showTrialExpiredDialog();
            } else if (trialDaysLeft > 0) {
                if (preferences.shouldShowNewTrialIndicator()) {
                    mNewTrialIndicator.setVisibility(View.VISIBLE);
                    mTrialDaysLeftStatus.setVisibility(View.GONE);

                    // Schedule a task to hide the indicator
                    mNewTrialIndicator.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Preferences.getPreferences(BaseMainActivity.this).setShowNewTrialIndicator(false);
                            updateTrialStatus();
                        }
                    }, HIDE_NEW_TRIAL_INDICATOR_DELAY);

                    VVMLog.d("VVM_Analytics", "BaseMainActivity.java: reportEvent Trial " +
                            "Successfully Started");
                    ExternalLogger.logEvent("Trial Successfully Started");
                } else {
                    if (mNewTrialIndicator.getVisibility() == View.VISIBLE) {
                        mNewTrialIndicator.setVisibility(View.GONE);
                    }
                    if (mTrialDaysLeftStatus.getVisibility() != View.VISIBLE) {
                        mTrialDaysLeftStatus.setVisibility(View.VISIBLE);
                    }
                    // For example, trialDaysLeft 3 picks the plural form for 3 and formats 3 into
                    // it.
                    String trialDaysLeftString = getResources().getQuantityString(R.plurals.status_free_trial_days_left,
                            trialDaysLeft, trialDaysLeft);
                    mTrialDaysLeftStatus.setText(trialDaysLeftString);
                }
            } else if (trialDaysLeft < 0) {
                if (mNewTrialIndicator.getVisibility() == View.VISIBLE) {
                    mNewTrialIndicator.setVisibility(View.GONE);
                }
                if (mTrialDaysLeftStatus.getVisibility() != View.VISIBLE) {
                    mTrialDaysLeftStatus.setVisibility(View.VISIBLE);
                }

                mTrialDaysLeftStatus.setText(getResources().getString(R.string.status_trial_unknown));
            }
        } else {
            if (mNewTrialIndicator.getVisibility() == View.VISIBLE
                || mTrialDaysLeftStatus.getVisibility() == View.VISIBLE) {
                mNewTrialIndicator.setVisibility(View.GONE);
                mTrialDaysLeftStatus.setVisibility(View.GONE);
            }
            mNewTrialContainer.setVisibility(View.GONE);
        }
    }

    private void clearFragments() {
        // Pops back stack entries while the fragment manager reports any.
        while (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        }
    }

    public void showDataSaverInfoDialog(final Context context) {
        // Skipped in the background and in airplane mode. A dialog is built only when none exists
        // or the previous one is no longer showing.
        if(!VVM.isAppInForeground() || NetworkUtils.isAirplaneMode(this)) {
            return;
        }

        if (dataSaverInfoDialog == null || !dataSaverInfoDialog.isShowing()) {
            final Handler handler = new Handler(context.getMainLooper());

            // Creation and show are posted to the context's main looper.
            handler.post(() -> {
                dataSaverInfoDialog = new ConfirmationDialogBuilder(this)
                        .setTitle(getText(R.string.notification_data_saver_title))
                        .setMessage(getText(R.string.notification_data_saver_message))
                        .setPrimaryButton(getText(R.string.settings_title), () -> {
                            // The primary button opens the system background-data restriction
                            // settings for this package.
                            context.startActivity(new Intent("android.settings.IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS",
                                    Uri.parse("package:" + context.getPackageName())));
                        })
                        .create();
                dataSaverInfoDialog.show();
            });

            // The should-show flag is cleared as soon as the dialog is posted, before it is
            // actually shown.
            Preferences.getPreferences(context).setShouldShowDataSaverDialog(false);
        }
    }

    @Override
    public void onPullDownRefreshStart() {
        // Reset so a failure of this pull-down refresh may toast again.
        syncFailedToastWasShown = false;

        if (Preferences.getPreferences(this).isVVMEnabled()) {
            startSync();
        } else {
            VVMLog.d(TAG, "Stop Pull Down refresh - VVM is disabled");
            // When VVM is disabled, syncCompleted(true) still ends the pull-down refresh state in
            // the list fragment before the disabled dialog is shown.
            syncCompleted(true);
            Utility.showDisabledDialog(this, "BaseMainActivity onPullDownRefreshStart()");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch(requestCode) {
            case 99:
                // Code 99 places the voicemail call only when CALL_PHONE is the first permission
                // and its result is 0, which is PERMISSION_GRANTED.
                if (permissions.length > 0 && grantResults.length > 0
                        && ("android.permission.CALL_PHONE".equals(permissions[0]))
                        && (grantResults[0] == 0)) {
                    VoicemailsUtility.callVM(this);
                }
                break;
            case 123:
                // After the call log answer, the flow continues to the overlay step only if call
                // log access is now granted.
                if (mPermissionHandler.isPermissionGranted("android.permission.READ_CALL_LOG")) {
                    handleOverlayPermission();
                }
                break;
            case 124:
                // With storage granted, an inbox sync runs; otherwise both import flags are
                // cleared. Contacts permission is asked in either case.
                if (mPermissionHandler.isPermissionGranted("android.permission.WRITE_EXTERNAL_STORAGE")) {
                    VVMLog.d("VVM_IMPORT", "WRITE_EXTERNAL_STORAGE permission granted");
                    MailService.actionSyncInbox(this.getApplicationContext(), null);
                } else {
                    VVMLog.d("VVM_IMPORT", "WRITE_EXTERNAL_STORAGE permission NOT granted");
                    Preferences.getPreferences(this).setShouldImport(false);
                    Preferences.getPreferences(this).setShouldImportAfterUpdate(false);
                }
                askForReadContactsPermissions();
                break;
        }

        // Every result is offered to the import/export controller, which consumes it when it
        // returns true; otherwise the superclass handles it.
        if (importExportController.onRequestPermissionsResult(requestCode)) {
            return;
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean isTaskRoot() {
        // Always report this activity as the task root
        return true;
    }

    @Override
    public void onInboxMode(InboxMode inboxMode) {
        // Cached from the list fragment's callback; getCurrentInboxMode returns null until the
        // first callback arrives.
        VVMLog.d(TAG, "onInboxMode(" + inboxMode + ")");
        this.inboxMode = inboxMode;
    }

    public InboxMode getCurrentInboxMode() {
        VVMLog.v(TAG, "getCurrentInboxMode(): " + inboxMode);
        return inboxMode;
    }

    private AlertDialog getMarkAllAsReadDialog() {
        // A new dialog is built on each call. OK starts marking all messages read asynchronously
        // and dismisses at once; the toast appears only on success, and a failure is logged.
        final View dialogLayout = LayoutInflater.from(this).inflate(R.layout.dialog_view, null);

        final AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setView(dialogLayout)
                .create();

        ((TextView) dialogLayout.findViewById(R.id.title)).setText(R.string.mark_all_read);
        ((TextView) dialogLayout.findViewById(R.id.message)).setText(R.string.mark_all_read_confirmation_body);

        final BaseMainActivity mainActivity = this;
        InstrumentationCallbacks.setOnClickListenerCalled(dialogLayout.findViewById(R.id.ok_button), (view) -> {
            VVMLog.d(TAG, "mark all VMs as read");
            VoicemailsUtility.markAllVMsAsRead(mainActivity.getApplicationContext(), wasSuccessful -> {
                if (wasSuccessful) {
                    Toast.makeText(mainActivity, R.string.mark_all_read_success, Toast.LENGTH_SHORT).show();
                } else {
                    VVMLog.e(TAG, "Error marking all messages as read");
                }
            });
            alertDialog.dismiss();
        });

        InstrumentationCallbacks.setOnClickListenerCalled(dialogLayout.findViewById(R.id.cancel_button), (view) -> {
            alertDialog.dismiss();
        });

        alertDialog.setCancelable(true);

        return alertDialog;
    }
}
