/*
 * Runs the voicemail settings screen. It loads the preference layout, wires each checkbox and
 * entry to an action, and starts enable, disable and send-as-SMS requests through MailService.
 * Results come back as local broadcasts. AccountStatusBroadcastReceiver routes them to the
 * completion methods of NetworkOperationUIHandler, which tracks the single running operation,
 * shows a spinner and turns the outcome into a result dialog. refreshPreferences rebuilds the
 * checkbox states and the trial or subscription layout from Preferences; it runs on resume, on
 * broadcasts and after a result dialog is closed. A result that arrives while the activity is
 * paused is parked in resultDialogMessage and shown in onResume.
 */
package com.gardeza.service.vvm.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.gardeza.service.vvm.Account;
import com.gardeza.service.vvm.Log;
import com.gardeza.service.vvm.Preferences;
import com.gardeza.service.vvm.R;
import com.gardeza.service.vvm.Utility;
import com.gardeza.service.vvm.VVM;
import com.gardeza.service.vvm.VVMConstants;
import com.gardeza.service.vvm.VVMNotification;
import com.gardeza.service.vvm.VVMSession;
import com.gardeza.service.vvm.activity.setup.CreatePinActivity;
import com.gardeza.service.vvm.activity.setup.PVMUpgradeActivity;
import com.gardeza.service.vvm.service.MailService;

import java.util.HashMap;
import java.util.Map;

/**
 * Settings activity whose fields hold the preference objects looked up once in onCreate. The trial
 * entries are removed from and re-added to the screen by refreshPreferences, so they are kept here
 * as fields, because findPreference on the screen cannot find an entry that has been removed.
 */
public class SettingsActivity extends ActionBarPreferenceActivity {
    private static final String TAG = SettingsActivity.class.getSimpleName();
    private CheckBoxPreference mEnableVVMPref, mTranscriptAsEmailPref, mTranscriptAsSMSPref;
    /**
     * Checked state of the send-as-SMS box before the current operation. Each failed completion in
     * the handler puts the box back to this value.
     */
    private boolean mSendTranscriptAsSMSOldValue;
    private PreferenceScreen mChangePinScreen, mChangeLanguageScreen, mAboutScreen;
    /**
     * Trial-related entries that refreshPreferences swaps in and out of the screen.
     * setUseFreeTrialBackground and clearFreeTrialPreferenceReference touch them only when all
     * three are non-null.
     */
    private FreeTrialPreference mFreeTrialStatusScreen, mSubscribeWhileInTrialScreen,
            mUnsubscribeWhileInTrialScreen;
    private CheckBoxPreference mSubscribe;
    private BroadcastReceiver mUserStatusReceiver, mSyncReceiver;
    private NetworkOperationUIHandler mHandler;
    /**
     * Latest dialog built by showResult. onPause reads its message text and dismisses it, so the
     * same text can be shown again when the activity resumes.
     */
    private AlertDialog mEnableVVMAlertDialog;
    /**
     * True between onResume and onPause. Completion handlers use it to choose between showing a
     * result dialog now and storing it in resultDialogMessage, and unregisterAccountStatusReceiver
     * will not unregister while it is true.
     */
    protected boolean mIsActivityRunning;
    /**
     * Result message waiting to be shown. It is set when an operation finishes while the activity
     * is paused, or when onPause dismisses a shown dialog. showResult clears it, and so does
     * refreshPreferences for error text that no longer applies.
     */
    private String resultDialogMessage = null;
    /**
     * Created lazily in registerReceivers and set back to null when unregistered, so null means
     * not registered and the receiver is never registered twice.
     */
    private AccountStatusBroadcastReceiver mAccountStatusReceiver = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        // Every findPreference call below depends on keys defined in this resource, and each cast
        // assumes the declared preference type. A missing key returns null, and the next call on
        // that object fails with a NullPointerException.
        addPreferencesFromResource(R.xml.settings_preference);

        // Created here on the main thread, so the delayed timeout message is delivered on the UI
        // looper and may change the progress dialog directly.
        mHandler = new NetworkOperationUIHandler();

        mEnableVVMPref = (CheckBoxPreference) findPreference("VVM_ENABLED");
        mEnableVVMPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean result = false;

                // Ignore the change if the stored state already matches the requested one.
                if (Preferences.getPreferences(SettingsActivity.this).isVVMEnabled() == ((Boolean) newValue)
                        .booleanValue()) {
                    Log.d(TAG,
                            "Preference change ignored! There is might be another operation in progress.");
                    return false;
                }

                // Without a ready SIM the request is refused: the error is shown and recorded as
                // the latest activation error, and returning false keeps the checkbox unchanged.
                if (!Preferences.getPreferences(SettingsActivity.this)
                        .isSimStateReady()) {
                    showResult(getString(R.string.activation_message_sms_no_service));
                    Preferences
                            .getPreferences(SettingsActivity.this)
                            .setLatestActivationErrorName(
                                    VVM.ErrorMessages.SMS_NO_SERVICE);
                    refreshPreferences();
                    return false;
                }

                // save send as sms old value
                mSendTranscriptAsSMSOldValue = mTranscriptAsSMSPref
                        .isChecked();

                boolean enableVVM = ((Boolean) newValue).booleanValue();
                if (enableVVM) {
                    // Disable sendTranscriptAsSms.
                    if (Preferences.getPreferences(SettingsActivity.this)
                            .isPVMSubscribed()) {
                        // For PVM subscribers the SMS box is unchecked up front. If enabling
                        // fails, onEnableVVMCompleted restores the value saved just above.
                        mTranscriptAsSMSPref.setChecked(false);
                    }

                    // Shows the spinner and marks OP_ENABLE_VVM before the request goes out, so
                    // the completion can match it. If another operation is already running, this
                    // call changes nothing.
                    mHandler.enableVVMStarted();
                    // Arms the notification and analytics flags for both a success and a failure
                    // outcome, and tags the request source, all before the service call is made.
                    Preferences.getPreferences(SettingsActivity.this)
                            .setShouldShowActivationNotificationSuccess(true);
                    Preferences.getPreferences(SettingsActivity.this)
                            .setShouldShowActivationNotificationFailure(true);
                    Preferences.getPreferences(SettingsActivity.this)
                            .setShouldSendFlurryActivationEventSuccess(true);
                    Preferences.getPreferences(SettingsActivity.this)
                            .setShouldSendFlurryActivationEventFailure(true);
                    Preferences.getPreferences(SettingsActivity.this)
                            .setSmsSource("user enabled VVM from settings");
                    // Starts the enable request. This screen learns the outcome only through the
                    // ACTIVATION_STATUS_UPDATED broadcast that AccountStatusBroadcastReceiver
                    // listens for.
                    MailService.actionEnableVVM(SettingsActivity.this, true);
                    Log.d("VVM_Analytics",
                            "MailService.java: reportEvent Enable VVM");
                    FlurryAgent.logEvent("Enable VVM");
                } else {
                    // Show disable vvm confirmation dialog
                    LayoutInflater li = LayoutInflater.from(SettingsActivity.this);
                    // Disabling needs confirmation. The listener still returns true below, so the
                    // box is already unchecked while this dialog is up, and Cancel has to check it
                    // again.
                    View dialogView = li.inflate(R.layout.dialog_view, null);
                    final AlertDialog dialog = new AlertDialog.Builder(SettingsActivity.this).setView(dialogView)
                            .create();

                    ((TextView) dialogView.findViewById(R.id.title)).setText(R.string.disable_vvm_title);
                    ((TextView) dialogView.findViewById(R.id.message)).setText(R.string.disable_vvm_dialog_text);

                    // Cancel must be "keep on".
                    dialogView.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            dialog.dismiss();
                            // Restores the checkbox, because returning true from the change
                            // listener already unchecked it; no request is sent on this path.
                            mEnableVVMPref.setChecked(true);
                        }
                    });

                    // Ok must be "disable vvm".
                    dialogView.findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            dialog.dismiss();

                            // Enable sendTranscriptAsSms.
                            if (Preferences.getPreferences(SettingsActivity.this).isPVMSubscribed()) {
                                // Mirror of the enable path: for PVM subscribers the SMS box is
                                // checked again when VVM is turned off.
                                mTranscriptAsSMSPref.setChecked(true);
                            }

                            // Marks OP_DISABLE_VVM before the request, so onDisableVVMCompleted
                            // accepts the DEACTIVATION_STATUS_UPDATED result. Only the
                            // notification flags are armed here, not the analytics flags used on
                            // the enable path.
                            mHandler.disableVVMStarted();
                            Preferences.getPreferences(SettingsActivity.this)
                                    .setShouldShowActivationNotificationSuccess(true);
                            Preferences.getPreferences(SettingsActivity.this)
                                    .setShouldShowActivationNotificationFailure(true);
                            Preferences.getPreferences(SettingsActivity.this)
                                    .setSmsSource(
                                            "user disabled VVM from settings");
                            MailService.actionEnableVVM(SettingsActivity.this, false);
                            Log.d("VVM_Analytics",
                                    "MailService.java: reportEvent Disable VVM");
                            FlurryAgent.logEvent("Disable VVM");
                        }
                    });

                    // Back presses and outside touches are blocked, so the user must pick one of
                    // the two buttons; this keeps the checkbox and the request in step.
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                }

                // Returning true lets the checkbox take the new value at once. refreshPreferences
                // later resets it from the account's real activation state.
                result = true;

                return result;
            }
        });

        mTranscriptAsEmailPref = (CheckBoxPreference) findPreference("VVM_TRANSCRIPTION_AS_EMAIL");
        // Tapping this box never changes it, because false is returned. The email setup screen
        // opens instead, and refreshPreferences sets the box from the stored PVM and VM2E flags.
        mTranscriptAsEmailPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(
                    Preference preference,
                    Object newValue) {
                Intent intent = new Intent(
                        SettingsActivity.this, EmailSetupActivity.class);
                startActivity(intent);
                return false;
            }
        });

        mTranscriptAsSMSPref = (CheckBoxPreference) findPreference("VVM_TRANSCRIPTION_AS_SMS");
        mTranscriptAsSMSPref
                .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    public boolean onPreferenceChange(Preference preference,
                                                      Object newValue) {
                        boolean result = false;

                        // Same SIM check as the enable box. On failure the result stays false, so
                        // the box keeps its old value.
                        if (!Preferences
                                .getPreferences(SettingsActivity.this)
                                .isSimStateReady()) {
                            showResult(getString(R.string.activation_message_sms_no_service));
                            Preferences
                                    .getPreferences(
                                            SettingsActivity.this)
                                    .setLatestActivationErrorName(
                                            VVM.ErrorMessages.SMS_NO_SERVICE);
                            refreshPreferences();
                        } else {
                            if (VVM.DEBUG) {
                                Log.d("VVM",
                                        "mTranscriptAsSMSPref.onPreferenceChange("
                                                + newValue + ")");
                            }

                            // The old value is the inverse of the requested one.
                            mSendTranscriptAsSMSOldValue = !(Boolean) newValue;
                            // Marks OP_SEND_TRANSCRIPTS_AS_SMS. The outcome arrives with the
                            // activation-status broadcast, whose handler passes it on to
                            // onSendTranscriptAsSmsCompleted.
                            mHandler.sendTranscriptAsSmsStarted();

                            Preferences.getPreferences(
                                    SettingsActivity.this)
                                    .setSmsSource(
                                            "user toggled send as SMS");
                            MailService
                                    .actionRequestToSendTranscriptAsSMS(SettingsActivity.this);

                            // The analytics parameter records the state before the toggle. For
                            // example, a request to turn SMS on is logged with Original SMS Status
                            // OFF.
                            Map<String, String> loggedParams = new HashMap<String, String>();
                            loggedParams
                                    .put("Original SMS Status",
                                            mSendTranscriptAsSMSOldValue ? "ON"
                                                    : "OFF");
                            Log.d("VVM_Analytics",
                                    "SettingsActivity.java:onCreate Click on SMS setting "
                                            + loggedParams);
                            FlurryAgent.logEvent("Click on SMS setting",
                                    loggedParams);
                            // True keeps the toggled state while the request runs; a failed result
                            // puts the saved old value back.
                            result = true;
                        }

                        return result;
                    }
                });

        // The one-time tip is placed from a layout listener, because list rows exist only after
        // layout. The listener runs on every layout pass until displaySettingsTip removes it.
        if (Preferences.getPreferences(this).shouldShowSettingsTip()) {
            final ListView listView = getListView();
            listView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        public void onGlobalLayout() {
                            findSettingsTipTarget(listView,
                                    7,
                                    this);
                        }
                    });
        }

        // The change-PIN entry launches CreatePinActivity in change mode. Setting the intent on
        // the preference lets the framework start it on tap without a click listener.
        mChangePinScreen = (PreferenceScreen) findPreference("VVM_CHANGE_PIN");
        Intent intent = new Intent(this, CreatePinActivity.class);
        intent.putExtra("com.valsaro.vvm.intent.extra.CHANGE_PIN", true);
        mChangePinScreen.setIntent(intent);

        // Opens the upgrade screen. While the user is in a trial, refreshPreferences adds
        // UPGRADE=false to this same intent object.
        mUnsubscribeWhileInTrialScreen = (FreeTrialPreference) findPreference("PVM_UNSUBSCRIBE_FROM_TRIAL");
        intent = new Intent(this, PVMUpgradeActivity.class);
        intent.putExtra("logFromSettingsEvent", true);
        mUnsubscribeWhileInTrialScreen.setIntent(intent);

        mFreeTrialStatusScreen = (FreeTrialPreference) findPreference("VM2T_FREE_TRIAL_STATUS");

        // The subscribe-from-trial intent carries UPGRADE=true. putExtra returns the intent
        // itself, so the chain sets both extras on one object.
        mSubscribeWhileInTrialScreen = (FreeTrialPreference) findPreference("PVM_SUBSCRIBE_FROM_TRIAL");
        intent = new Intent(this, PVMUpgradeActivity.class);
        mSubscribeWhileInTrialScreen.setIntent(intent.putExtra(
                "com.valsaro.vvm.intent.extra.UPGRADE", true).putExtra(
                "logFromSettingsEvent", true));

        // Any user-status, trial or VM2E broadcast simply triggers a full refresh.
        // registerReceivers registers it on every start, and onStop removes it.
        mUserStatusReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context,
                                  Intent intent) {
                refreshPreferences();
            }
        };

        mChangeLanguageScreen = (PreferenceScreen) findPreference("VVM_LANGUAGE");
        Intent changeLanguageIntent = new Intent(
                this, ChangeLanguageActivity.class);
        mChangeLanguageScreen.setIntent(changeLanguageIntent);

        // About Screen details
        mAboutScreen = (PreferenceScreen) findPreference("VVM_ABOUT");
        // The title gets the app version appended. The summary shows the time of the last
        // activation error only when the stored error name differs from NO_ERROR, and is cleared
        // otherwise.
        mAboutScreen.setTitle(getResources().getString(R.string.about_vvm_label) + " " + Utility.getVersionNumber(getApplicationContext()));
        String activationError = Preferences.getPreferences(this)
                .getLatestActivationErrorName();
        if (!activationError
                .equals(VVM.ErrorMessages.NO_ERROR.name())) {
            mAboutScreen
                    .setSummary(Preferences.getPreferences(this)
                            .getLatestActivationErrorTimeFormatted());
        } else {
            mAboutScreen.setSummary(null);
        }

        mAboutScreen
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    // Builds the About dialog again on every tap. LinkMovementMethod makes the
                    // links in the HTML text tappable, and the set link color is applied to them.
                    public boolean onPreferenceClick(Preference preference) {
                        LayoutInflater li = LayoutInflater.from(SettingsActivity.this);
                        View dialogView = li.inflate(R.layout.dialog_view_about, null);
                        final AlertDialog dialog = new AlertDialog.Builder(SettingsActivity.this).setView(dialogView)
                                .create();

                        ((TextView) dialogView.findViewById(R.id.title)).setText(R.string.about_vvm_title);
                        TextView messageView = ((TextView) dialogView.findViewById(R.id.message));
                        messageView.setText(Html.fromHtml(getResources().getString(R.string.about_text) + " " + Utility.getVersionNumber(getApplicationContext())));
                        messageView.setLinkTextColor(getResources().getColor(R.color.gardeza_color));
                        messageView.setMovementMethod(LinkMovementMethod.getInstance());

                        // Spoken description for accessibility. The dots in the version are
                        // replaced with the word point and joined without a space, so version 1.2
                        // becomes the about text followed by 1point2.
                        String aboutDescription = getResources().getString(R.string.about_text)
                                + Utility.getVersionNumber(getApplicationContext()).replace(".", "point");

                        messageView.setContentDescription(aboutDescription);

                        dialogView.findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                        dialog.getWindow().getDecorView().setContentDescription(aboutDescription);

                        // Returning false leaves the click unconsumed, so the framework's default
                        // handling still follows after the dialog is shown.
                        return false;
                    }
                });

        mSubscribe = (CheckBoxPreference) findPreference("PVM_SUBSCRIBE");
        // The subscribe listener is attached only if PVM was subscribed when the screen was
        // created. It never toggles the box itself; it opens the upgrade screen with UPGRADE set
        // to the requested state.
        if (Preferences.getPreferences(this)
                .isPVMSubscribed()) {
            mSubscribe.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference,
                                                  Object newValue) {
                    Intent intent = new Intent(
                            SettingsActivity.this, PVMUpgradeActivity.class);
                    intent.putExtra(
                            "com.valsaro.vvm.intent.extra.UPGRADE",
                            (Boolean) newValue);
                    intent.putExtra(
                            "logFromSettingsEvent", true);
                    startActivity(intent);
                    return false;
                }
            });
        }

        // Sets the greeting entry's title from the active greeting before the first refresh runs.
        updateGreetingLabel();

        // The sync receiver is registered on the whole context, unlike the local ones in
        // registerReceivers. It stays registered across stop and start until a successful sync or
        // onDestroy removes it.
        IntentFilter f = new IntentFilter();
        f.addAction("com.valsaro.vvm.intent.action.SYNC_INBOX_STATUS");
        mSyncReceiver = new BroadcastReceiver() {
            public void onReceive(Context context,
                                  Intent intent) {
                boolean syncSuccess = intent.getBooleanExtra(
                        "com.valsaro.vvm.intent.extra.SUCCESSFUL", false);
                // Only a successful sync refreshes the screen and removes the receiver; a failed
                // sync leaves it waiting for the next status broadcast.
                if (syncSuccess) {
                    refreshPreferences();
                    unregisterSyncReceiver();
                }
            }
        };
        registerReceiver(mSyncReceiver, f);
    }

    /**
     * Looks for the tipped row once it is on screen. If positions tippedSettingIndex and
     * tippedSettingIndex + 1 are both visible, it scans the child views for a matching title.
     * Otherwise it scrolls to tippedSettingIndex + 1 and relies on a later layout pass to call it
     * again. For example, with rows 0 to 5 visible and index 7, setSelection(8) is called and the
     * scan waits.
     */
    private void findSettingsTipTarget(ListView listView, int tippedSettingIndex,
                                       ViewTreeObserver.OnGlobalLayoutListener listener) {
        int first = listView.getFirstVisiblePosition();
        int last = listView.getLastVisiblePosition();
        Log.d(TAG, "List index: first visible " + first + "; last visible: " + last);

        if ((first <= tippedSettingIndex) && (last >= tippedSettingIndex + 1)) {
            // the tipped element is visible, so look for it among the children.
            Log.d(TAG, "List index: first visible " + first + "; last visible: " + last);

            // getChildAt returns null for an index beyond the current children, and the null check
            // skips those indexes.
            for (int i = 0; i < last; i++) {
                View item = listView.getChildAt(i);
                if (item != null) {
                    TextView title = (TextView) item.findViewById(android.R.id.title);
                    if (title != null) {
                        if (displaySettingsTip(title, listView, listener, i)) {
                            break;
                        }
                    }
                }
            }
        } else {
            // need to scroll to so we can pick up the tipped view
            listView.setSelection(tippedSettingIndex + 1);
            Log.d(TAG, "settings list selection to " + (tippedSettingIndex + 1));
        }
    }

    /**
     * Matches the row by its visible title against the transcription-as-email label. On a match it
     * clears the stored tip flag and removes the layout listener before showing the tip, so later
     * layout passes do not show it again. The return value tells the caller to stop scanning.
     */
    private boolean displaySettingsTip(TextView title, ListView listView,
                                       ViewTreeObserver.OnGlobalLayoutListener listener, int index) {
        boolean tipDisplayed = false;
        String value = title.getText().toString();
        if (value.equals(getApplicationContext().getString(R.string.transcription_as_email))) {
            // Screen coordinates of the title, x then y, are handed to the tip activity to
            // position it.
            int[] locus = new int[2];
            title.getLocationOnScreen(locus);
            Log.d(TAG, "Displaying tooltip for item: " + index);
            // Reset this flag before displaying the tutorial tip
            Preferences.getPreferences(SettingsActivity.this)
                    .setShouldShowSettingsTip(false);
            // remove the listener
            listView.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
            TutorialActivity.displayLocatedTip(SettingsActivity.this,
                    3, locus);
            tipDisplayed = true;
        }
        return tipDisplayed;
    }

    /**
     * Titles the greeting entry from the LABEL of the first row with ACTIVE = 1 in the provider's
     * Greetings table. With a null cursor or no rows, the default label is used; a null LABEL
     * leaves the current title unchanged. The cursor is closed on both paths.
     */
    private void updateGreetingLabel() {
        Preference greetingsPref = findPreference("VVM_GREETINGS");
        if (greetingsPref != null) {
            String tableName = "Greetings";
            Uri uri = Uri.withAppendedPath(
                    VVMConstants.VVM_CONTENT_PROVIDER_CONTENT_URI, tableName);
            String selectionClause = "ACTIVE = ?";
            String[] selectionArgs = new String[1];
            selectionArgs[0] = "1";
            Cursor p = getContentResolver().query(uri, null, selectionClause,
                    selectionArgs,
                    null);

            if (p != null && p.getCount() > 0) {
                p.moveToFirst();
                int labelColumn = p.getColumnIndex("LABEL");
                String labelText = p.getString(labelColumn);
                if (labelText != null) {
                    greetingsPref.setTitle(labelText);
                }
            } else {
                greetingsPref.setTitle(R.string.greetings_label);
            }
            if (p != null) {
                p.close();
            }
        }
    }

    /**
     * Called from onStart. The account-status receiver is created only when none is registered,
     * because unregisterAccountStatusReceiver can keep it alive through onStop. The user-status
     * receiver is registered each time and is always removed in onStop.
     */
    public void registerReceivers() {
        if (mAccountStatusReceiver == null) {
            mAccountStatusReceiver = new AccountStatusBroadcastReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.valsaro.vvm.intent.action.ACTIVATION_STATUS_UPDATED");
            intentFilter.addAction("com.valsaro.vvm.intent.action.DEACTIVATION_STATUS_UPDATED");
            intentFilter.addAction("com.valsaro.vvm.intent.action.ADD_VVM_SOC_COMPLETED");
            intentFilter.addAction("com.valsaro.vvm.intent.action.SUBSCRIBE_USER_COMPLETED");
            intentFilter.addAction("com.valsaro.vvm.intent.action.UNSUBSCRIBE_USER_COMPLETED");
            LocalBroadcastManager.getInstance(getApplicationContext())
                    .registerReceiver(mAccountStatusReceiver, intentFilter);
            Log.d(TAG, "Account Status Receiver registered.");
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.valsaro.vvm.intent.action.USER_STATUS_CHANGED");
        intentFilter.addAction("com.valsaro.vvm.intent.action.TRIAL_DAYS_LEFT_CHANGED");
        intentFilter.addAction("com.valsaro.vvm.intent.action.NEW_TRIAL_STARTED");
        intentFilter.addAction("com.valsaro.vvm.intent.action.VM2E_STATUS_UPDATED");
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(
                mUserStatusReceiver, intentFilter);
    }

    /**
     * Called from onStop. The account-status receiver goes only if its conditions hold, while the
     * user-status receiver is always removed.
     */
    public void unregisterReceivers() {
        unregisterAccountStatusReceiver();
        LocalBroadcastManager
                .getInstance(getApplicationContext())
                .unregisterReceiver(mUserStatusReceiver);
    }

    /**
     * The null check and the reset to null let both the sync-success path and onDestroy call this
     * without unregistering twice.
     */
    public void unregisterSyncReceiver() {
        if (mSyncReceiver != null) {
            unregisterReceiver(mSyncReceiver);
            mSyncReceiver = null;
            Log.d(TAG, "Sync Receiver unregistered");
        }
    }

    /**
     * Keeps the receiver while an operation is running or the activity is resumed, so a result
     * broadcast is still delivered. Each completion handler calls this again after clearing its
     * operation, and onStop and onDestroy call it too.
     */
    public void unregisterAccountStatusReceiver() {
        if ((mAccountStatusReceiver != null) && !mHandler.isANetworkOperationRunning()
                && !mIsActivityRunning) {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(
                    mAccountStatusReceiver);
            mAccountStatusReceiver = null;
            Log.d(TAG, "Account Status Receiver unregistered.");
        }
    }

    /**
     * Each time the screen becomes visible, this starts the analytics session and the local
     * receivers; onStop ends both.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Log.d("VVM_Analytics", "SettingsActivity.java:onStart start session");
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
        registerReceivers();
        Log.d(TAG, "onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d("VVM_Analytics", "SettingsActivity.java:onStop end session");
        FlurryAgent.onEndSession(this);
        unregisterReceivers();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Set before refreshPreferences and the message check, so completions from here on show
        // their dialog directly.
        mIsActivityRunning = true;

        // The refresh runs before the stored message is checked, so refreshPreferences can first
        // drop a stale error; a stored success message survives and is shown.
        refreshPreferences();
        setupActionBar();

        Log.d(TAG, "onResume");
        if (!TextUtils.isEmpty(resultDialogMessage)) {
            Log.d(TAG, "onResume: resultDialogMessage is not empty, calling showResult()");
            showResult(resultDialogMessage);
        } else {
            Log.d(TAG, "onResume: resultDialogMessage is empty");
        }
    }

    @Override
    protected void onPause() {

        // If a dialog is being displayed at the moment, it should be dismissed,
        // the message needs to be saved in resultDialogMessage
        if (mEnableVVMAlertDialog != null && mEnableVVMAlertDialog.isShowing()) {
            // The message is read from the dialog's own view, so the same text can be rebuilt in
            // onResume after the dialog is dismissed.
            resultDialogMessage = ((TextView) mEnableVVMAlertDialog.findViewById(R.id.message)).getText().toString();
            mEnableVVMAlertDialog.dismiss();
            mEnableVVMAlertDialog = null;
        }

        // Cleared only after the dialog text is saved. From now on, completions store their
        // message instead of showing a dialog.
        mIsActivityRunning = false;
        super.onPause();
    }

    /**
     * Rebuilds the screen from stored state. Activation of the default account drives the VVM box
     * and which entries are enabled, the PVM and VM2E flags drive the transcript boxes, and trial
     * and premium status decide which subscription entries are on the screen. It is called
     * repeatedly and reuses the same preference objects each time.
     */
    private void refreshPreferences() {
        if (VVM.DEBUG) {
            Log.d("VVM", "SettingsActivity.refreshPreferences()");
        }

        // VVM preference
        Account account = Preferences.getPreferences(this)
                .getDefaultAccount();
        // A missing default account counts as not activated, so every dependent entry is disabled.
        boolean isVvmEnabled = account != null && account.isActivated();
        mEnableVVMPref.setChecked(isVvmEnabled);

        mUnsubscribeWhileInTrialScreen.setEnabled(isVvmEnabled);
        mChangePinScreen.setEnabled(isVvmEnabled);
        mSubscribe.setEnabled(isVvmEnabled);
        mTranscriptAsSMSPref.setEnabled(isVvmEnabled);
        mTranscriptAsEmailPref.setEnabled(isVvmEnabled);

        // Send transcript as SMS preference
        if (!Preferences.getPreferences(
                this).isPVMSubscribed()) {
            // Non-PVM users never see SMS transcription checked; for PVM users the box keeps
            // whatever the listeners last set.
            mTranscriptAsSMSPref.setChecked(false);
        }

        // Send transcript as email is checked only for PVM subscribers with VM2E enabled
        mTranscriptAsEmailPref.setChecked(Preferences
                .getPreferences(this)
                .isPVMSubscribed()
                && Preferences.getPreferences(this).isVm2eEnabled());

        // Update VVM greetings preference
        updateGreetingLabel();

        // Update VM2T state
        int daysLeft = Preferences.getPreferences(this)
                .getTrialDaysLeft();
        // Trial layout, used only when activated and in a trial: the subscribe entries are swapped
        // for the trial status and unsubscribe entries, and the voicemail category is retitled.
        if (isVvmEnabled
                && Preferences.getPreferences(this).isUserInTrial()) {
            PreferenceScreen preferenceScreen = getPreferenceScreen();
            preferenceScreen.removePreference(mSubscribe);
            preferenceScreen.removePreference(mSubscribeWhileInTrialScreen);

            preferenceScreen.addPreference(mFreeTrialStatusScreen);
            preferenceScreen.addPreference(mUnsubscribeWhileInTrialScreen);

            findPreference("CATEGORY_VOICEMAIL").setTitle(getString(R.string.label_vm2t_free_trial));

            // A positive count shows the plural days-left text, and a negative count shows the
            // unknown-status text. Zero leaves the previous summary untouched.
            if (daysLeft > 0) {
                mFreeTrialStatusScreen
                        .setSummary(getHtmlColorFormatTrialDaysLeftString(
                                daysLeft,
                                -65536));
            } else if (daysLeft < 0) {
                mFreeTrialStatusScreen
                        .setSummary(getHtmlColorFormatTrialStatusUnknown(-65536));
            }
        } else {
            // Outside the trial layout, the trial entries are hidden and their trial background is
            // turned off; the subscribe and SMS entries appear only for premium paid users.
            setUseFreeTrialBackground(false);

            PreferenceScreen preferenceScreen = getPreferenceScreen();
            preferenceScreen.removePreference(mSubscribeWhileInTrialScreen);
            preferenceScreen.removePreference(mFreeTrialStatusScreen);
            preferenceScreen.removePreference(mUnsubscribeWhileInTrialScreen);
            findPreference("CATEGORY_VOICEMAIL").setTitle(getString(R.string.category_voicemail));

            if (Preferences.getPreferences(this)
                    .isPremiumPaidUser()) {
                preferenceScreen.addPreference(mSubscribe);
                preferenceScreen.addPreference(mTranscriptAsSMSPref);

                // Checked from the same premium flag that chose this branch.
                mSubscribe.setChecked(Preferences.getPreferences(
                        this).isPremiumPaidUser());
            } else {
                preferenceScreen.removePreference(mSubscribe);
                preferenceScreen.removePreference(mTranscriptAsSMSPref);
            }
        }

        // For any trial user, whether activated or not, the unsubscribe entry is retitled and its
        // intent gets UPGRADE=false.
        if (Preferences.getPreferences(this)
                .isUserInTrial()) {
            mUnsubscribeWhileInTrialScreen
                    .setTitle(R.string.unsubscribe_vm2t_trial_label);
            mUnsubscribeWhileInTrialScreen
                    .setSummary(R.string.unsubscribe_vm2t_trial_summary);
            mUnsubscribeWhileInTrialScreen.getIntent().putExtra(
                    "com.valsaro.vvm.intent.extra.UPGRADE", false);
        }

        // Change language preference
        if (Preferences.getPreferences(this)
                .isDefaultLanguage()) {
            // The language title follows the stored language. A value that is neither the default,
            // EN nor ES leaves the title unchanged.
            mChangeLanguageScreen.setTitle(R.string.default_language_title);
        } else if (Preferences.getPreferences(this)
                .getCurrentVVMLanguage()
                .equalsIgnoreCase(VVMConstants.VVMLanguages.EN.toString())) {
            mChangeLanguageScreen
                    .setTitle(R.string.english_language_title);
        } else if (Preferences.getPreferences(this)
                .getCurrentVVMLanguage()
                .equalsIgnoreCase(VVMConstants.VVMLanguages.ES.toString())) {
            mChangeLanguageScreen
                    .setTitle(R.string.spanish_language_title);
        }

        mAboutScreen.setTitle(getResources().getString(R.string.about_vvm_label) + " " + Utility.getVersionNumber(getApplicationContext()));
        String latestErrorName = Preferences.getPreferences(this)
                .getLatestActivationErrorName();
        if (!latestErrorName.equals(VVM.ErrorMessages.NO_ERROR.name())) {
            mAboutScreen.setSummary(Preferences.getPreferences(this).getLatestActivationErrorTimeFormatted());
        } else {
            mAboutScreen.setSummary(null);
        }


        // The transcription as email preference is not shown on this screen
        getPreferenceScreen().removePreference(mTranscriptAsEmailPref);
        // Text of the NO_ERROR resource, compared below with the stored dialog error message to
        // detect that no activation error is pending.
        String noErrorMessage = getString(VVM.ErrorMessages.NO_ERROR.getResourceId());

        // A waiting error message is dropped once Preferences reports no activation error, so an
        // outdated failure is not shown again on resume. The enable and disable success messages
        // are kept because they are not errors.
        if (resultDialogMessage != null &&
                noErrorMessage.equals(Preferences.getPreferences(this).getLatestActivationDialogErrorMessage())) {

            if (getString(R.string.enable_vvm_successful).equals(resultDialogMessage) ||
                    getString(R.string.disable_vvm_successful).equals(resultDialogMessage)) {
                // keep the success message
            } else {
                Log.d(TAG, "refreshPreferences: resultDialogMessage is storing an error message " +
                        "but there is no latestActivationDialogErrorMessage in Preferences, so setting resultDialogMessage to null");
                resultDialogMessage = null;
            }

        }
    }

    /**
     * Resets the action bar to its default setup on each resume, clearing any action buttons left
     * from before.
     */
    private void setupActionBar() {
        ActionBarHelper actionBar = getActionBarHelper();
        actionBar.clearActionButtons();
        actionBar.setupDefaultActionBar();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the pending timeout and the spinner so neither outlives the activity. The account
        // receiver is removed only if no operation is running, because mIsActivityRunning is
        // already false here.
        mHandler.clean();
        unregisterAccountStatusReceiver();
        unregisterSyncReceiver();
        clearFreeTrialPreferenceReference();
    }

    /**
     * Builds dialog id 1: an OK-only roaming-charges notice using the shared dialog layout, with
     * the title, cancel button and dividers hidden. Any other id returns null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog dialog = null;
        if (id == 1) {
            LayoutInflater li = LayoutInflater.from(SettingsActivity.this);
            View dialogView = li.inflate(R.layout.dialog_view, null);
            dialog = new AlertDialog.Builder(this).setView(dialogView).create();

            dialogView.findViewById(R.id.title).setVisibility(View.GONE);
            dialogView.findViewById(R.id.title_divider).setVisibility(View.GONE);

            ((TextView) dialogView.findViewById(R.id.message))
                    .setText(R.string.roaming_charges_message);

            dialogView.findViewById(R.id.cancel_button).setVisibility(View.GONE);
            dialogView.findViewById(R.id.button_divider).setVisibility(View.GONE);

            final AlertDialog dialog1 = dialog;
            dialogView.findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog1.dismiss();
                }
            });
        }

        return dialog;
    }

    /**
     * Shows a message in an OK-only modal dialog and keeps it in mEnableVVMAlertDialog so onPause
     * can save it. A null or empty message shows nothing. Pressing OK dismisses the dialog and
     * refreshes the screen.
     */
    private void showResult(String message) {
        if (!TextUtils.isEmpty(message)) {
            Log.d(TAG, "showResult: showing dialog with message '" + message + "'");
            LayoutInflater li = LayoutInflater.from(SettingsActivity.this);
            View dialogView = li.inflate(R.layout.dialog_view, null);
            final AlertDialog newdialog = new AlertDialog.Builder(SettingsActivity.this).setView(dialogView).create();
            mEnableVVMAlertDialog = newdialog;

            dialogView.findViewById(R.id.title).setVisibility(View.GONE);
            dialogView.findViewById(R.id.title_divider).setVisibility(View.GONE);

            ((TextView) dialogView.findViewById(R.id.message)).setText(message);

            dialogView.findViewById(R.id.cancel_button).setVisibility(View.GONE);
            dialogView.findViewById(R.id.button_divider).setVisibility(View.GONE);

            dialogView.findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    newdialog.dismiss();
                    refreshPreferences();
                }
            });
            mEnableVVMAlertDialog.setCancelable(false);
            mEnableVVMAlertDialog.setCanceledOnTouchOutside(false);
            mEnableVVMAlertDialog.show();
            // Cleared so onResume does not show the same message a second time.
            resultDialogMessage = null;
            Log.d(TAG, "showResult: resultDialogMessage set to null");
        }
    }

    private void showResult(int messageId) {
        String message = getString(messageId);
        showResult(message);
    }

    /**
     * Builds the colored days-left summary. For color -65536, Integer.toHexString gives ffff0000
     * and substring(2) drops the first two hex digits, giving the tag <font color="#ff0000">. The
     * plural string chosen by daysLeft is filled with the open tag, the count and the closing tag,
     * in that order, then parsed as HTML.
     */
    private CharSequence getHtmlColorFormatTrialDaysLeftString(int daysLeft, int color) {
        String font_color_begin_tag = String.format("<font color=\"#%s\">",
                Integer.toHexString(color).substring(2));
        return Html.fromHtml(String
                .format(getResources().getQuantityString(
                        R.plurals.label_vm2t_free_trial_days_left, daysLeft),
                        font_color_begin_tag, daysLeft, "</font>"));
    }

    /**
     * Same tag building as the days-left text, with the -65536 literal. The unknown-status string
     * is filled only with the open and close tags.
     */
    private CharSequence getHtmlColorFormatTrialStatusUnknown(int color) {
        String font_color_begin_tag = String.format("<font color=\"#%s\">",
                Integer.toHexString(-65536).substring(2));
        return Html.fromHtml(String.format(
                getString(R.string.label_vm2t_free_trial_unknown),
                font_color_begin_tag, "</font>"));
    }

    /**
     * Applies the trial background flag to all three trial entries together, and only when all
     * three were found.
     */
    private void setUseFreeTrialBackground(boolean status) {
        if (mFreeTrialStatusScreen != null && mSubscribeWhileInTrialScreen != null &&
                mUnsubscribeWhileInTrialScreen != null) {
            mFreeTrialStatusScreen.setUseFreeTrialBackground(status);
            mSubscribeWhileInTrialScreen.setUseFreeTrialBackground(status);
            mUnsubscribeWhileInTrialScreen.setUseFreeTrialBackground(status);
        }
    }

    /**
     * Asks each trial entry to clear its held reference when the activity is destroyed; skipped
     * unless all three exist.
     */
    private void clearFreeTrialPreferenceReference() {
        if (mFreeTrialStatusScreen != null && mSubscribeWhileInTrialScreen != null &&
                mUnsubscribeWhileInTrialScreen != null) {
            mFreeTrialStatusScreen.clearReference();
            mSubscribeWhileInTrialScreen.clearReference();
            mUnsubscribeWhileInTrialScreen.clearReference();
        }
    }

    /**
     * One activation broadcast serves two operations. Only the completion method whose operation
     * is current acts, and the other call does nothing. The refresh comes first, so any result
     * dialog opens over updated preferences.
     */
    private void onAccountActivationStatusUpdated(boolean isActivated) {
        Log.d(TAG, "onAccountActivationStatusUpdated: activated = " + isActivated);
        refreshPreferences();
        mHandler.onEnableVVMCompleted(isActivated);
        mHandler.onSendTranscriptAsSmsCompleted(isActivated);
    }

    /**
     * Refreshes the screen, then passes the status and the optional message from the broadcast to
     * the handler. A null message makes the handler fall back to the generic disable-failed text.
     */
    private void onAccountDeactivationStatusUpdated(boolean isDeactivated,
                                                    String message) {
        refreshPreferences();
        mHandler.onDisableVVMCompleted(isDeactivated, message);
    }

    /**
     * Only failures are reported to analytics; no dialog or refresh follows on either outcome.
     */
    private void onAddVvmSocCompleted(boolean isCompleted, String message) {
        if (!isCompleted) {
            Log.d("VVM_Analytics",
                    "MailService.java: reportEvent Add VVM SOC failed");
            FlurryAgent.logEvent("Add VVM SOC failed");
        }
    }

    /**
     * Routes the local account broadcasts by action. A null intent or action is ignored, and a
     * missing boolean extra defaults to false, which the handlers treat as failure.
     */
    private class AccountStatusBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context,
                              Intent intent) {
            if ((intent != null) && (intent.getAction() != null)) {
                String action = intent.getAction();

                Log.d(TAG, "AccountStatusBroadcastReceiver: " + action);

                if ("com.valsaro.vvm.intent.action.ACTIVATION_STATUS_UPDATED".equals(action)) {
                    boolean isActivated = intent.getBooleanExtra(
                            "com.valsaro.vvm.intent.extra.ACTIVATION_STATUS", false);
                    onAccountActivationStatusUpdated(isActivated);
                } else if ("com.valsaro.vvm.intent.action.DEACTIVATION_STATUS_UPDATED"
                        .equals(action)) {
                    boolean isDeactivated = intent.getBooleanExtra(
                            "com.valsaro.vvm.intent.extra.DEACTIVATION_STATUS", false);
                    String message = intent.getStringExtra("com.valsaro.vvm.intent.extra.DEACTIVATION_STATUS_MSG");
                    onAccountDeactivationStatusUpdated(isDeactivated, message);
                } else if ("com.valsaro.vvm.intent.action.ADD_VVM_SOC_COMPLETED"
                        .equals(action)) {
                    boolean isCompleted = intent.getBooleanExtra(
                            "com.valsaro.vvm.intent.extra.ADD_VVM_SOC_STATUS", false);
                    String message = intent.getStringExtra("com.valsaro.vvm.intent.extra.ADD_VVM_SOC_STATUS_MSG");
                    onAddVvmSocCompleted(isCompleted, message);
                } else if ("com.valsaro.vvm.intent.action.SUBSCRIBE_USER_COMPLETED"
                        .equals(action)
                        || "com.valsaro.vvm.intent.action.UNSUBSCRIBE_USER_COMPLETED"
                        .equals(action)) {
                    refreshPreferences();
                }
            }
        }
    }

    /**
     * Tracks at most one network operation and its spinner. A start call while another operation
     * runs is ignored. Each completion method acts only when its own type is current, then resets
     * to OP_NONE, cancels the timeout and dismisses the spinner.
     */
    private final class NetworkOperationUIHandler extends Handler {

        private static final int MSG_TIMEOUT = 1;

        private static final int OP_NONE = 0;
        private static final int OP_ENABLE_VVM = 1;
        private static final int OP_DISABLE_VVM = 2;
        private static final int OP_SEND_TRANSCRIPTS_AS_SMS = 3;

        private int mCurrentNetworkOpType = OP_NONE;

        private ProgressDialog mProgressDialog;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // The timeout only changes the spinner text. The operation stays running until its
                // result broadcast arrives or clean() is called.
                case MSG_TIMEOUT:
                    Log.d(TAG, "handleMessage: MSG_TIMEOUT received, setting mProgressDialog message to '" + getString(R.string.ui_timeout_progress_message) + "'");
                    mProgressDialog
                            .setMessage(getString(R.string.ui_timeout_progress_message));
                    break;
            }
        }

        /**
         * Used by unregisterAccountStatusReceiver to keep the result receiver registered while a
         * request is outstanding.
         */
        public boolean isANetworkOperationRunning() {
            return mCurrentNetworkOpType != OP_NONE;
        }

        /**
         * Shows the dialog and sets the type before queueing the timeout. If an operation is
         * already running, nothing changes, including the spinner text.
         */
        public void enableVVMStarted() {
            Log.d(TAG, "enableVVMStarted");

            if (mCurrentNetworkOpType == OP_NONE) {
                showProgressDialog(getText(R.string.enable_vvm_progress_message));
                mCurrentNetworkOpType = OP_ENABLE_VVM;
                sendTimeoutMessage();
            }
        }

        public void disableVVMStarted() {
            Log.d(TAG, "disableVVMStarted");

            if (mCurrentNetworkOpType == OP_NONE) {
                showProgressDialog(getText(R.string.disable_vvm_progress_message));
                mCurrentNetworkOpType = OP_DISABLE_VVM;
                sendTimeoutMessage();
            }
        }

        public void sendTranscriptAsSmsStarted() {
            Log.d(TAG, "sendTranscriptAsSmsStarted");

            if (mCurrentNetworkOpType == OP_NONE) {
                showProgressDialog(getText(R.string.sending_request));
                mCurrentNetworkOpType = OP_SEND_TRANSCRIPTS_AS_SMS;
                sendTimeoutMessage();
            }
        }

        /**
         * On success, shows the enable message (or stores it if paused) and starts an inbox sync,
         * whose status broadcast mSyncReceiver handles. On failure, shows the latest activation
         * error from Preferences and restores the SMS box.
         */
        private void onEnableVVMCompleted(boolean result) {
            Log.d(TAG, "onEnableVVMCompleted: " + result + " current operation: " + mCurrentNetworkOpType);

            if (mCurrentNetworkOpType == OP_ENABLE_VVM) {
                mCurrentNetworkOpType = OP_NONE;
                cancelTimeoutMessages();
                dismissProgressDialog();
                // Called after the type is reset to OP_NONE, so the receiver can actually be
                // dropped if the activity is also paused.
                unregisterAccountStatusReceiver();

                if (result) {
                    if (!mIsActivityRunning) {
                        Log.d(TAG, "onEnableVVMCompleted: session ended, storing message in resultDialogMessage");
                        resultDialogMessage = getString(R.string.enable_vvm_successful);
                    } else {
                        showResult(R.string.enable_vvm_successful);
                    }
                    MailService.actionSyncInbox(SettingsActivity.this);
                } else {
                    String message = Preferences
                            .getPreferences(SettingsActivity.this)
                            .getLatestActivationDialogErrorMessage();
                    if (!mIsActivityRunning) {
                        Log.d(TAG, "onEnableVVMCompleted: session ended, storing message in resultDialogMessage");
                        resultDialogMessage = message;
                    } else {
                        showResult(message);
                    }
                    // reset sendAsSMS preference
                    mTranscriptAsSMSPref.setChecked(mSendTranscriptAsSMSOldValue);
                    Log.d("VVM_Analytics",
                            "MailService.java: reportEvent Enable VVM failed");
                    FlurryAgent.logEvent("Enable VVM failed");
                }
            }
        }

        /**
         * On failure, the message from the broadcast is preferred, with the generic disable-failed
         * text when it is null; the SMS box is restored either way.
         */
        private void onDisableVVMCompleted(boolean result, String message) {
            Log.d(TAG, "onDisableVVMCompleted: " + result + " current operation: " + mCurrentNetworkOpType);

            if (mCurrentNetworkOpType == OP_DISABLE_VVM) {
                mCurrentNetworkOpType = OP_NONE;
                cancelTimeoutMessages();
                dismissProgressDialog();
                unregisterAccountStatusReceiver();

                if (result) {
                    if (!mIsActivityRunning) {
                        Log.d(TAG, "onDisableVVMCompleted: session ended, storing message in resultDialogMessage");
                        resultDialogMessage = getString(R.string.disable_vvm_successful);
                    } else {
                        showResult(R.string.disable_vvm_successful);
                    }

                } else {
                    if (message != null) {
                        if (!mIsActivityRunning) {
                            Log.d(TAG, "onDisableVVMCompleted: session ended, storing message in resultDialogMessage");
                            resultDialogMessage = message;
                        } else {
                            showResult(message);
                        }
                    } else {
                        if (!mIsActivityRunning) {
                            resultDialogMessage = getString(R.string.disable_vvm_failed);
                        } else {
                            showResult(R.string.disable_vvm_failed);
                        }
                    }
                    // reset sendAsSMS preference
                    mTranscriptAsSMSPref.setChecked(mSendTranscriptAsSMSOldValue);

                    Log.d("VVM_Analytics",
                            "MailService.java: reportEvent Disable VVM failed");
                    FlurryAgent.logEvent("Disable VVM failed");
                }
            }
        }

        /**
         * Shows a dialog only on failure. When VVMSession reports the session ended, an activation
         * notification is posted for either outcome, with false for failure and true for success.
         */
        private void onSendTranscriptAsSmsCompleted(boolean result) {
            Log.d(TAG, "onSendTranscriptAsSmsCompleted: " + result + " current operation: " + mCurrentNetworkOpType);

            if (mCurrentNetworkOpType == OP_SEND_TRANSCRIPTS_AS_SMS) {
                mCurrentNetworkOpType = OP_NONE;
                cancelTimeoutMessages();
                dismissProgressDialog();
                unregisterAccountStatusReceiver();

                if (!result) {// Data update failed, reset user interface.
                    if (VVMSession.isSessionEnded()) {
                        VVMNotification.displayActivationNotification(
                                getApplicationContext(), false, true);
                    }
                    if (!mIsActivityRunning) {
                        resultDialogMessage = getString(R.string.request_failed);
                    } else {
                        showResult(R.string.request_failed);
                    }
                    // reset sendAsSMS preference
                    mTranscriptAsSMSPref.setChecked(mSendTranscriptAsSMSOldValue);
                    Log.d("VVM_Analytics",
                            "MailService.java: reportEvent Request SMS transcripts failed");
                    FlurryAgent.logEvent("Request SMS transcripts failed");
                } else if (VVMSession.isSessionEnded()) {
                    VVMNotification.displayActivationNotification(
                            getApplicationContext(), true, true);
                }
            }
        }

        /**
         * Removes any earlier timeout first so only one is pending. The delay of 90000 ms means
         * the spinner text changes after 90 seconds.
         */
        private void sendTimeoutMessage() {
            cancelTimeoutMessages();

            Message msg = Message.obtain();
            msg.what = MSG_TIMEOUT;
            sendMessageDelayed(msg, 90000);
        }

        public void cancelTimeoutMessages() {
            removeMessages(MSG_TIMEOUT);
        }

        /**
         * Replaces any existing spinner instead of stacking a second one. The user cannot cancel
         * it, so only a completion or clean() dismisses it.
         */
        private void showProgressDialog(CharSequence message) {
            if (mProgressDialog != null) {
                // dismiss any previous progress dialog
                mProgressDialog.dismiss();
            }
            mProgressDialog = new ProgressDialog(SettingsActivity.this);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setMessage(message);
            mProgressDialog.show();
        }

        public void dismissProgressDialog() {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
        }

        /**
         * Called from onDestroy. Drops the pending timeout and the spinner and resets the running
         * operation to OP_NONE, so no later completion matches.
         */
        public void clean() {
            cancelTimeoutMessages();
            dismissProgressDialog();
            mCurrentNetworkOpType = OP_NONE;
        }
    }
}
