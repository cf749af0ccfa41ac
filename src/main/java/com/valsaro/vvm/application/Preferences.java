/*
 * Wraps one private SharedPreferences file in typed getters and setters, so callers never handle
 * key strings or defaults themselves. Every accessor goes through the small get/put helpers: each
 * put opens its own editor and applies it, while values that must change together share one
 * editor. A getter returns its default until its key is written, and again after putString(null),
 * a clear method or restore() removes it. Activation state is asked of Account each time, and
 * subscription state is rebuilt from the stored user info reply, with the trial day count aged by
 * the time since that reply arrived.
 */
package com.valsaro.vvm.application;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.TextUtils;

import com.valsaro.vvm.application.myaccount.UserInfo;
import com.valsaro.vvm.application.preferences.HexErrorCodeGenerator;

import org.json.JSONArray;
import org.json.JSONException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * The app's settings, kept in one SharedPreferences file. Accounts store themselves in the same
 * file (see Account: the "accountUuids" comma list plus "&lt;uuid&gt;.&lt;field&gt;" keys); the
 * default account's uuid is kept under "defaultAccountUuid". Every other value is read back under
 * the key it is written with. The subscription state (PVM, trial, multiline ...) is not stored
 * twice: it is read from the last successful user info reply that MyAccountService stores here.
 */
public class Preferences {
    /**
     * Log tag passed to VVMLog by restore(), the activation error writer and the pending address
     * reader.
     */
    private static final String TAG = "VVM_Preferences";
    /**
     * Name of the file every key below lives in, opened in private mode; a different name would
     * start from an empty file and every getter would return its default.
     */
    private static final String PREFERENCES_FILE = "vvm_preferences";

    /**
     * The process-wide instance, created on the first getPreferences call and never replaced or
     * cleared afterwards.
     */
    private static Preferences sPreferences;

    // accounts (names shared with Account)
    private static final String KEY_ACCOUNT_UUIDS = "accountUuids";
    /**
     * Part of LINE_KEYS, so restore() forgets which account is the default, while the uuid list
     * under KEY_ACCOUNT_UUIDS is not touched here.
     */
    private static final String KEY_DEFAULT_ACCOUNT_UUID = "defaultAccountUuid";

    // account requests and activation
    private static final String KEY_ACCOUNT_REQUEST_TYPE = "accountRequestType";
    /**
     * The key strings are the names on disk: renaming one leaves the old value unread, and its
     * getter falls back to the default as if nothing had been stored.
     */
    private static final String KEY_ACCOUNT_REQUEST_IN_PROGRESS = "accountRequestInProgress";
    private static final String KEY_ACCOUNT_ACTIVATION_PENDING = "accountActivationPending";
    private static final String KEY_ADD_VVM_SOC_PENDING = "addVVMSocPending";
    private static final String KEY_PENDING_PVM_REQUEST = "pendingPVMRequest";
    private static final String KEY_ACTIVATION_FAILED_TIME = "activationFailedTime";
    private static final String KEY_LAST_USER_STATUS_CHECK_TIME = "lastUserStatusCheckTime";
    private static final String KEY_VVM_DISABLED_BY_USER = "vvmDisabledByUser";
    private static final String KEY_SHOULD_VISUAL_VOICEMAIL_ENABLED = "shouldVisualVoicemailEnabled";
    /**
     * Status and return code are stored as the text received; a null for either removes its key
     * through putString.
     */
    private static final String KEY_LATEST_ACTIVATION_STATUS = "latestActivationStatus";
    private static final String KEY_LATEST_ACTIVATION_RETURN_CODE = "latestActivationReturnCode";
    private static final String KEY_INVALID_STATUS_SMS = "invalidStatusSms";
    private static final String KEY_SMS_SOURCE = "smsSource";
    private static final String KEY_DEVICE_TYPE = "deviceType";
    private static final String KEY_COS_VALUE = "cosValue";
    private static final String KEY_NUT_COMPLETE = "nutComplete";

    // latest activation error
    private static final String KEY_LATEST_ERROR_NAME = "latestActivationErrorName";
    /**
     * The three error keys are only written and removed together in this class, so name, time and
     * code describe the same error.
     */
    private static final String KEY_LATEST_ERROR_TIME = "latestActivationErrorTime";
    private static final String KEY_LATEST_ERROR_CODE = "latestActivationErrorCode";
    private static final String KEY_LAST_SIT_TOKEN_ERROR = "lastSitTokenError";

    // MVVM / migration
    private static final String KEY_MVVM_READY = "isMVVMReady";
    /**
     * None of the MVVM and migration flags is in LINE_KEYS, so they outlive restore().
     */
    private static final String KEY_MVVM_MIGRATED = "isMVVMMigrated";
    private static final String KEY_MVVM_MIGRATED_BY_SMS = "isMVVMMigratedBySMS";
    private static final String KEY_MIGRATION_STATE_CHANGED = "isMigrationStateChanged";
    private static final String KEY_VMAS_FALLBACK_FLOW_ENABLED = "isVMASFallbackFlowEnabled";

    // SIM and MSISDN
    private static final String KEY_SIM_SERIAL_NUMBER = "simSerialNumber";
    /**
     * None of the SIM and MSISDN keys is in LINE_KEYS, so after restore() a new line still sees
     * the serial numbers and numbers stored before.
     */
    private static final String KEY_PREV_MSISDN_CHECK_SIM_SERIAL_NUMBER = "prevMsisdnCheckSimSerialNumber";
    private static final String KEY_MSISDN = "msisdn";
    private static final String KEY_MSISDN_FROM_SERVER = "msisdnFromServer";
    private static final String KEY_MSISDN_CHECK_NEEDED = "msisdnCheckNeeded";
    private static final String KEY_SIM_SWITCH = "simSwitch";
    private static final String KEY_SIM_STATE_READY = "simStateReady";
    private static final String KEY_SIM_CHECK_COUNTER = "simCheckCounter";

    // user info and subscriptions
    private static final String KEY_LAST_USER_INFO = "lastUserInfo";
    /**
     * Written in the same edit as the reply itself; only restore() removes it, together with the
     * reply.
     */
    private static final String KEY_LAST_USER_INFO_UPDATE_TIME = "lastUserInfoUpdateTime";
    private static final String KEY_PVM_UPSELL_HEADER_DISMISSED = "pvmUpsellHeaderDismissed";
    private static final String KEY_SHOW_NEW_TRIAL_INDICATOR = "showNewTrialIndicator";
    private static final String KEY_FIRST_TRANSCRIPT_RECEIVED = "firstTranscriptReceived";
    private static final String KEY_TRANSCRIPT_AS_SMS = "transcriptAsSms";
    private static final String KEY_VM2E_ENABLED = "vm2eEnabled";
    private static final String KEY_VM2E_ADDRESS_1 = "vm2eAddress1";
    private static final String KEY_VM2E_ADDRESS_2 = "vm2eAddress2";
    /**
     * Holds the text of a JSON array of addresses, not a plain string.
     */
    private static final String KEY_PENDING_VM2E_ADDRESSES = "pendingVm2eAddresses";
    private static final String KEY_VM2E_WEB_ID = "vm2eWebId";

    // trial
    private static final String KEY_ADD_TRIAL_CONGRATS_VOICEMAIL = "shouldAddTrialCongratsVoicemail";
    private static final String KEY_ADD_TRIAL_ENDING_VOICEMAIL = "shouldAddTrialEndingVoicemail";
    private static final String KEY_ADD_TRIAL_ENDED_VOICEMAIL = "shouldAddTrialEndedVoicemail";
    /**
     * Voicemail ids are stored as longs, with -1 meaning none was stored.
     */
    private static final String KEY_LAST_TRIAL_ENDING_VOICEMAIL_ID = "lastTrialEndingVoicemailId";
    private static final String KEY_LAST_TRIAL_ENDED_VOICEMAIL_ID = "lastTrialEndedVoicemailId";
    private static final String KEY_TRIAL_ENDING_NOTIFICATION_SHOWN = "trialEndingNotificationShown";
    private static final String KEY_TRIAL_ENDED_NOTIFICATION_SHOWN = "trialEndedNotificationShown";
    private static final String KEY_SHOW_TRIAL_ENDING_NOTIFICATION = "shouldShowTrialEndingNotification";
    private static final String KEY_SHOW_TRIAL_ENDED_NOTIFICATION = "shouldShowTrialEndedNotification";

    // notifications and dialogs
    private static final String KEY_SHOW_MESSAGE_NOTIFICATION = "shouldShowMessageNotification";
    private static final String KEY_SHOW_SYNC_FAILED_NOTIFICATION = "shouldShowSyncFailedNotification";
    private static final String KEY_SHOW_DATA_SAVER_DIALOG = "shouldShowDataSaverDialog";
    private static final String KEY_SHOW_ACTIVATION_NOTIFICATION_SUCCESS = "shouldShowActivationNotificationSuccess";
    private static final String KEY_SHOW_ACTIVATION_NOTIFICATION_FAILURE = "shouldShowActivationNotificationFailure";
    private static final String KEY_SEND_FLURRY_ACTIVATION_EVENT_SUCCESS = "shouldSendFlurryActivationEventSuccess";
    private static final String KEY_SEND_FLURRY_ACTIVATION_EVENT_FAILURE = "shouldSendFlurryActivationEventFailure";
    private static final String KEY_SHOW_SETTINGS_TIP = "shouldShowSettingsTip";
    private static final String KEY_SHOW_WHATS_NEW = "shouldShowWhatsNew";
    private static final String KEY_SHOW_SUZY_SHEEP_START_TRIAL_DIALOG = "shouldShowSuzySheepStartTrialDialog";
    private static final String KEY_SHOW_SUZY_SHEEP_ACCOUNT_PROVIDES_ACCESS_DIALOG = "shouldShowSuzySheepYourAccountProvidesAccessDialog";
    private static final String KEY_SHOW_CALL_LOG_PERMISSION_REQUEST = "showCallLogPermissionRequest";
    private static final String KEY_CALL_LOG_NOTIFICATION_SHOWN = "callLogNotificationShown";
    /**
     * Each alert is kept as a showing flag together with its title and text.
     */
    private static final String KEY_ALERT_SHOWING_PVM_UPGRADE = "isAlertShowingInPVMUpgradeActivity";
    private static final String KEY_ALERT_TITLE_PVM_UPGRADE = "alertTitleInPVMUpgradeActivity";
    private static final String KEY_ALERT_TEXT_PVM_UPGRADE = "alertTextInPVMUpgradeActivity";
    private static final String KEY_ALERT_SHOWING_EMAIL_SETUP = "isAlertShowingInEmailSetupActivity";
    private static final String KEY_ALERT_TITLE_EMAIL_SETUP = "alertTitleInEmailSetupActivity";
    private static final String KEY_ALERT_TEXT_EMAIL_SETUP = "alertTextInEmailSetupActivity";
    private static final String KEY_ERROR_MESSAGE_FOR_ACCOUNT_SETUP = "errorMessageForAccountSetup";

    // welcome and info voicemails, setup
    private static final String KEY_WELCOME_MESSAGE_SHOWN = "welcomeMessageShown";
    private static final String KEY_WELCOME_LISTENED = "welcomeListened";
    private static final String KEY_WELCOME_VOICEMAIL_ADDED = "welcomeVoicemailAdded";
    private static final String KEY_MULTILINE_UPSELL_VOICEMAIL_ADDED = "multilineUpsellVoicemailAdded";
    private static final String KEY_KITKAT_VOICEMAIL_ADDED = "kitKatVoicemailAdded";
    private static final String KEY_KITKAT_CONTACT_INFO_ADDED = "kitKatContactInfoAdded";
    private static final String KEY_FORCE_INBOX_MODE = "forceInboxMode";

    // synchronization, storage and network
    private static final String KEY_INBOX_SUCCESSFUL_SYNC_TIME = "inboxSuccessfulSyncTime";
    private static final String KEY_FOREGROUND_SYNC_NEEDED = "isForegroundSynchronizationNeeded";
    private static final String KEY_SYNCHRONIZATION_RETRY = "isSynchronizationRetry";
    private static final String KEY_MISSED_CALL_SCHEDULED_SYNC_TIME = "missedCallScheduledSyncTime";
    /**
     * Storage, network and roaming are device-wide and kept through restore(), while
     * KEY_MAILBOX_OK belongs to the line and is cleared.
     */
    private static final String KEY_STORAGE_OK = "storageOk";
    private static final String KEY_MAILBOX_OK = "mailboxOk";
    private static final String KEY_NETWORK_AVAILABLE = "networkAvailable";
    private static final String KEY_ROAMING = "roaming";
    private static final String KEY_SENDERS_LAST_UPDATE = "sendersLastUpdate";
    private static final String KEY_REFRESH_SENDERS_DATABASE = "refreshSendersDatabase";

    // greetings
    private static final String KEY_GREETINGS_COUNT = "greetingsCount";
    /**
     * Both greeting keys are line settings and are cleared by restore().
     */
    private static final String KEY_GREETING_LABEL_COUNTER = "greetingLabelCounter";

    // upgrade and import
    private static final String KEY_LAST_EXECUTED_VERSION = "lastExecutedVersion";
    /**
     * Upgrade and import keys are not in LINE_KEYS, so a reset of the line never makes the upgrade
     * steps run again.
     */
    private static final String KEY_AFTER_UPDATE_EXECUTION = "afterUpdateExecution";
    private static final String KEY_SHOULD_IMPORT = "shouldImport";
    private static final String KEY_SHOULD_IMPORT_AFTER_UPDATE = "shouldImportAfterUpdate";
    private static final String KEY_CORRUPTED_MESSAGE_RESOLVED = "corruptedMessageResolved";
    private static final String KEY_DUPLICATE_SENDERS_RESOLVED = "duplicateSendersResolved";
    private static final String KEY_TRANSCRIPTIONS_IN_DATABASE = "transcriptionsInDatabase";

    // language
    private static final String KEY_CURRENT_VVM_LANGUAGE = "currentVVMLanguage";
    private static final String KEY_SAVED_SYSTEM_LANGUAGE = "savedSystemLanguage";
    private static final String KEY_DEFAULT_LANGUAGE = "isDefaultLanguage";

    // push messages
    private static final String KEY_LAST_PUSH_DATE = "lastPushDate";
    private static final String KEY_GCM_REFRESH_LAST_UPDATE_DATE = "gcmRefreshLastUpdateDate";
    private static final String KEY_GCM_MANUAL_UNREGISTER = "gcmManualUnregister";
    private static final String KEY_SHOULD_REFRESH_GCM_TOKEN = "shouldRefreshGcmToken";

    // CallerYD and misc
    private static final String KEY_CYD_CHALLENGE_NEEDED = "cydChallengeNeeded";
    private static final String KEY_CHALLENGE_SENT_FLAG = "challengeSentFlag";
    private static final String KEY_CHALLENGE_SENT_TIME = "challengeSentTime";
    private static final String KEY_OVERLAY_PERMISSION_ENABLED = "overlayPermissionEnabled";
    private static final String KEY_BT_HEADSET_CONNECTED = "btHeadsetConnected";
    /**
     * Kept through restore(); holds Base64 text, not the decoded config.
     */
    private static final String KEY_DEVICE_CONFIG_CACHE = "deviceConfigCache";

    /**
     * The settings of one line: restore() removes them when the account is removed (new SIM, reset
     * of the activation), so the next account starts from the defaults. Device-wide values
     * (language, SIM serial, MSISDN, MVVM state, push and upgrade state) are kept.
     */
    private static final String[] LINE_KEYS = {
            KEY_DEFAULT_ACCOUNT_UUID, KEY_ACCOUNT_REQUEST_TYPE, KEY_ACCOUNT_REQUEST_IN_PROGRESS,
            KEY_ACCOUNT_ACTIVATION_PENDING, KEY_ADD_VVM_SOC_PENDING, KEY_PENDING_PVM_REQUEST,
            KEY_LAST_USER_STATUS_CHECK_TIME, KEY_VVM_DISABLED_BY_USER, KEY_SHOULD_VISUAL_VOICEMAIL_ENABLED,
            KEY_LATEST_ACTIVATION_STATUS, KEY_LATEST_ACTIVATION_RETURN_CODE, KEY_INVALID_STATUS_SMS,
            KEY_COS_VALUE, KEY_NUT_COMPLETE, KEY_LATEST_ERROR_NAME, KEY_LATEST_ERROR_TIME,
            KEY_LATEST_ERROR_CODE, KEY_LAST_USER_INFO, KEY_LAST_USER_INFO_UPDATE_TIME,
            KEY_PVM_UPSELL_HEADER_DISMISSED, KEY_SHOW_NEW_TRIAL_INDICATOR, KEY_FIRST_TRANSCRIPT_RECEIVED,
            KEY_TRANSCRIPT_AS_SMS, KEY_VM2E_ENABLED, KEY_VM2E_ADDRESS_1, KEY_VM2E_ADDRESS_2,
            KEY_PENDING_VM2E_ADDRESSES, KEY_VM2E_WEB_ID, KEY_ADD_TRIAL_CONGRATS_VOICEMAIL,
            KEY_ADD_TRIAL_ENDING_VOICEMAIL, KEY_ADD_TRIAL_ENDED_VOICEMAIL, KEY_LAST_TRIAL_ENDING_VOICEMAIL_ID,
            KEY_LAST_TRIAL_ENDED_VOICEMAIL_ID, KEY_TRIAL_ENDING_NOTIFICATION_SHOWN,
            KEY_TRIAL_ENDED_NOTIFICATION_SHOWN, KEY_SHOW_TRIAL_ENDING_NOTIFICATION,
            KEY_SHOW_TRIAL_ENDED_NOTIFICATION, KEY_SHOW_MESSAGE_NOTIFICATION,
            KEY_SHOW_ACTIVATION_NOTIFICATION_SUCCESS, KEY_SHOW_ACTIVATION_NOTIFICATION_FAILURE,
            KEY_SEND_FLURRY_ACTIVATION_EVENT_SUCCESS, KEY_SEND_FLURRY_ACTIVATION_EVENT_FAILURE,
            KEY_SHOW_SUZY_SHEEP_START_TRIAL_DIALOG, KEY_SHOW_SUZY_SHEEP_ACCOUNT_PROVIDES_ACCESS_DIALOG,
            KEY_ERROR_MESSAGE_FOR_ACCOUNT_SETUP, KEY_WELCOME_MESSAGE_SHOWN, KEY_WELCOME_LISTENED,
            KEY_WELCOME_VOICEMAIL_ADDED, KEY_MULTILINE_UPSELL_VOICEMAIL_ADDED, KEY_KITKAT_VOICEMAIL_ADDED,
            KEY_INBOX_SUCCESSFUL_SYNC_TIME, KEY_FOREGROUND_SYNC_NEEDED, KEY_SYNCHRONIZATION_RETRY,
            KEY_MISSED_CALL_SCHEDULED_SYNC_TIME, KEY_MAILBOX_OK, KEY_SENDERS_LAST_UPDATE,
            KEY_GREETINGS_COUNT, KEY_GREETING_LABEL_COUNTER, KEY_LAST_SIT_TOKEN_ERROR
    };

    /**
     * Application context held for the life of the process; used to look up the default account,
     * build UserInfo and load error texts.
     */
    private final Context mContext;
    /**
     * Left package-visible and non-final, so other code in this package can reach the same file
     * directly.
     */
    SharedPreferences mSharedPreferences;

    /**
     * Private: the only instance comes from getPreferences.
     */
    private Preferences(Context context) {
        mContext = context;
        // Android returns the same SharedPreferences object for the same name within a process, so
        // every accessor here reads the writes of every other one.
        mSharedPreferences = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
    }

    /**
     * One instance per process, kept with the application context.
     */
    public static synchronized Preferences getPreferences(Context context) {
        // Falls back to the given context when it has no application context; once the instance
        // exists, the context of any later call is ignored.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // The class lock of this synchronized method lets two threads calling at once still create
        // only one instance.
        if (sPreferences == null) {
            sPreferences = new Preferences(appContext);
        }
        return sPreferences;
    }

    // helpers

    private boolean getBoolean(String key, boolean defaultValue) {
        // Reads the in-memory copy of the file; a key stored with another type makes
        // SharedPreferences throw ClassCastException, so each key must keep one type.
        return mSharedPreferences.getBoolean(key, defaultValue);
    }

    private void putBoolean(String key, boolean value) {
        // apply() updates the in-memory copy at once and writes to disk in the background, so the
        // next get sees the value even before it is saved.
        mSharedPreferences.edit().putBoolean(key, value).apply();
    }

    private int getInt(String key, int defaultValue) {
        return mSharedPreferences.getInt(key, defaultValue);
    }

    private void putInt(String key, int value) {
        // Every put opens its own editor, so two puts in a row are two separate changes; values
        // that must change together use a single editor elsewhere in this class.
        mSharedPreferences.edit().putInt(key, value).apply();
    }

    private long getLong(String key, long defaultValue) {
        // Long keys must be read as long: getLong on a value written with putInt throws
        // ClassCastException.
        return mSharedPreferences.getLong(key, defaultValue);
    }

    private void putLong(String key, long value) {
        mSharedPreferences.edit().putLong(key, value).apply();
    }

    private String getString(String key, String defaultValue) {
        // Since putString removes the key instead of storing null, defaultValue comes back exactly
        // when the key is absent.
        return mSharedPreferences.getString(key, defaultValue);
    }

    /**
     * A null value removes the key, so the getter returns its default again.
     */
    private void putString(String key, String value) {
        // Example: setSimSerialNumber(null) removes the key, and getSimSerialNumber() then returns
        // Utility.NULL_SIM_SERIAL_NUMBER again.
        if (value == null) {
            mSharedPreferences.edit().remove(key).apply();
        } else {
            mSharedPreferences.edit().putString(key, value).apply();
        }
    }

    // accounts

    /**
     * Loads every account listed in "accountUuids", in list order.
     */
    public Account[] getAccounts() {
        String accountUuids = mSharedPreferences.getString(KEY_ACCOUNT_UUIDS, null);
        // A missing or empty list gives an empty array, never null, so callers can loop over the
        // result without a check.
        if (TextUtils.isEmpty(accountUuids)) {
            return new Account[0];
        }
        // split keeps inner empty strings: "a,,b" gives "a", "", "b", and the check below skips
        // the empty one, so two accounts are built.
        String[] uuids = accountUuids.split(",");
        ArrayList<Account> accounts = new ArrayList<Account>(uuids.length);
        for (String uuid : uuids) {
            if (!TextUtils.isEmpty(uuid)) {
                // One Account per uuid, built over this instance, in the order of the stored list.
                accounts.add(new Account(this, uuid));
            }
        }
        return accounts.toArray(new Account[accounts.size()]);
    }

    public void setDefaultAccount(Account account) {
        // account must not be null, or getUuid() throws; a null uuid removes the key through
        // putString.
        putString(KEY_DEFAULT_ACCOUNT_UUID, account.getUuid());
    }

    /**
     * Removes the settings of the removed line (see LINE_KEYS); the accounts themselves are deleted
     * by Account.delete.
     */
    public void restore() {
        VVMLog.d(TAG, "restore: resetting the line settings");
        // All LINE_KEYS removals go into one editor, so they are applied as one change; keys
        // outside the list keep their values.
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        for (String key : LINE_KEYS) {
            editor.remove(key);
        }
        // commit() writes synchronously before returning, unlike the apply() of the helpers, so
        // the removals are on disk when restore() returns.
        editor.commit();
    }

    // account requests and activation

    public AccountManager.AccountRequestType getAccountRequestType() {
        // Stored as the enum constant's name; a missing key reads as None.
        String name = getString(KEY_ACCOUNT_REQUEST_TYPE, AccountManager.AccountRequestType.None.name());
        try {
            return AccountManager.AccountRequestType.valueOf(name);
        } catch (IllegalArgumentException e) {
            return AccountManager.AccountRequestType.None;
        }
    }

    public void setAccountRequestType(AccountManager.AccountRequestType requestType) {
        // A null type is stored as None, so this setter never removes the key.
        putString(KEY_ACCOUNT_REQUEST_TYPE,
                (requestType != null ? requestType : AccountManager.AccountRequestType.None).name());
    }

    public boolean isAccountRequestInProgress() {
        // The in-progress and pending flags default to false and are in LINE_KEYS, so restore()
        // clears them for the next line.
        return getBoolean(KEY_ACCOUNT_REQUEST_IN_PROGRESS, false);
    }

    public void setAccountRequestInProgress(boolean inProgress) {
        putBoolean(KEY_ACCOUNT_REQUEST_IN_PROGRESS, inProgress);
    }

    public boolean isAccountActivationPending() {
        return getBoolean(KEY_ACCOUNT_ACTIVATION_PENDING, false);
    }

    public void setAccountActivationPending(boolean pending) {
        putBoolean(KEY_ACCOUNT_ACTIVATION_PENDING, pending);
    }

    public boolean isAddVVMSocPending() {
        return getBoolean(KEY_ADD_VVM_SOC_PENDING, false);
    }

    public void setAddVVMSocPending(boolean pending) {
        putBoolean(KEY_ADD_VVM_SOC_PENDING, pending);
    }

    /**
     * @return -1 when no request is pending, 2 for a pending user status check
     */
    public int getPendingPVMRequest() {
        return getInt(KEY_PENDING_PVM_REQUEST, -1);
    }

    public void setPendingPVMRequest(int request) {
        putInt(KEY_PENDING_PVM_REQUEST, request);
    }

    /**
     * @return the time of the last failed activation, -1 when none failed since boot or setup
     */
    public long getActivationFailedTime() {
        // Not in LINE_KEYS: restore() keeps the time of the last failed activation.
        return getLong(KEY_ACTIVATION_FAILED_TIME, -1L);
    }

    public void setActivationFailedTime(long time) {
        putLong(KEY_ACTIVATION_FAILED_TIME, time);
    }

    /**
     * @return the time of the last user status check, 0 when the next check must not wait
     */
    public long getLastUserStatusCheckTime() {
        return getLong(KEY_LAST_USER_STATUS_CHECK_TIME, 0L);
    }

    public void setLastUserStatusCheckTime(long time) {
        // restore() removes this time, so the first check of a new line reads 0.
        putLong(KEY_LAST_USER_STATUS_CHECK_TIME, time);
    }

    public boolean isVVMDisabledByUser() {
        // Line setting defaulting to false; restore() clears it.
        return getBoolean(KEY_VVM_DISABLED_BY_USER, false);
    }

    public void setVVMDisabledByUser(boolean disabled) {
        putBoolean(KEY_VVM_DISABLED_BY_USER, disabled);
    }

    /**
     * @return true when the default account exists and is activated
     */
    public boolean isVVMEnabled() {
        // Asks Account on every call; nothing is cached here.
        return Account.isAccountExistsAndActivated(mContext);
    }

    /**
     * @return true when the default account is activated with a ready or new-user status
     */
    public boolean isVVMActive() {
        // A missing default account gives null, and with it false.
        Account account = Account.getDefaultAccount(mContext);
        return account != null && account.isActivated()
                && (account.isReadyUser() || account.isNewUser());
    }

    /**
     * @return true while the account is activated, i.e. the last activation completed and was not
     * undone by a deactivation
     */
    public boolean isActivationCompleted() {
        // Answers with the same Account check as isVVMEnabled.
        return Account.isAccountExistsAndActivated(mContext);
    }

    /**
     * The state the settings switch shows ("should be enabled"); it may differ from isVVMEnabled
     * while a change is running.
     */
    public boolean isVisualVoicemailEnabled() {
        // The default argument is evaluated on every call, so the account is looked up even when
        // the key exists; until the key is written, and again after restore() removes it, the
        // switch follows isVVMEnabled.
        return getBoolean(KEY_SHOULD_VISUAL_VOICEMAIL_ENABLED, isVVMEnabled());
    }

    public void setShouldVisualVoicemailEnabled(boolean enabled) {
        putBoolean(KEY_SHOULD_VISUAL_VOICEMAIL_ENABLED, enabled);
    }

    public String getLatestActivationStatus() {
        // null when nothing is stored; setting null removes the key.
        return getString(KEY_LATEST_ACTIVATION_STATUS, null);
    }

    public void setLatestActivationStatus(String status) {
        putString(KEY_LATEST_ACTIVATION_STATUS, status);
    }

    public String getLatestActivationReturnCode() {
        return getString(KEY_LATEST_ACTIVATION_RETURN_CODE, null);
    }

    public void setLatestActivationReturnCode(String returnCode) {
        putString(KEY_LATEST_ACTIVATION_RETURN_CODE, returnCode);
    }

    public boolean hasInvalidStatusSms() {
        return getBoolean(KEY_INVALID_STATUS_SMS, false);
    }

    public void markInvalidStatusSms() {
        putBoolean(KEY_INVALID_STATUS_SMS, true);
    }

    /**
     * Writes false rather than removing the key; restore() is what removes it.
     */
    public void unmarkInvalidStatusSms() {
        putBoolean(KEY_INVALID_STATUS_SMS, false);
    }

    public String getSmsSource() {
        // The SMS source and the device type are not in LINE_KEYS, so both survive restore().
        return getString(KEY_SMS_SOURCE, null);
    }

    public void setSmsSource(String source) {
        putString(KEY_SMS_SOURCE, source);
    }

    /**
     * @return the device type of the last activation SMS, -1 when unknown
     */
    public int getDeviceType() {
        return getInt(KEY_DEVICE_TYPE, -1);
    }

    public void setDeviceType(int deviceType) {
        putInt(KEY_DEVICE_TYPE, deviceType);
    }

    /**
     * @return the class of service from the VVM service profile, -1 when none was received
     */
    public int getCOSValue() {
        // A line setting: after restore() it reads -1 until set again.
        return getInt(KEY_COS_VALUE, -1);
    }

    public void setCOSValue(int cosValue) {
        putInt(KEY_COS_VALUE, cosValue);
    }

    public boolean isNutComplete() {
        // Defaults to false and is reset by restore().
        return getBoolean(KEY_NUT_COMPLETE, false);
    }

    public void setIsNutComplete(boolean complete) {
        putBoolean(KEY_NUT_COMPLETE, complete);
    }

    // latest activation error

    public void setLatestActivationErrorName(VVM.ErrorMessages error, String serverType) {
        // Same as the three-argument form with no details, so the stored code has no extra part.
        setLatestActivationErrorName(error, serverType, null);
    }

    /**
     * Records the error with its time and its hex code (group of the server type, type and number
     * of the error, then the details when given, e.g. "0x01-08-31-401").
     */
    public void setLatestActivationErrorName(VVM.ErrorMessages error, String serverType, String details) {
        // A null error is ignored, and the error recorded before stays in place.
        if (error == null) {
            return;
        }
        // A new generator per call builds the hex code from the error and the server type.
        String code = new HexErrorCodeGenerator().createErrorCode(error, serverType);
        // TextUtils.isEmpty treats null and "" alike, so neither adds a dash.
        if (!TextUtils.isEmpty(details)) {
            code = code + "-" + details;
        }
        VVMLog.d(TAG, "latest activation error: " + error.name() + " " + code);
        // Name, time and code go into one editor and one apply, so they land as one change and
        // readers see them updated together.
        mSharedPreferences.edit()
                .putString(KEY_LATEST_ERROR_NAME, error.name())
                .putLong(KEY_LATEST_ERROR_TIME, System.currentTimeMillis())
                .putString(KEY_LATEST_ERROR_CODE, code)
                .apply();
    }

    public void clearLatestActivationError() {
        // After this the getters return their defaults: the NO_ERROR name, an empty time and an
        // empty code.
        mSharedPreferences.edit()
                .remove(KEY_LATEST_ERROR_NAME)
                .remove(KEY_LATEST_ERROR_TIME)
                .remove(KEY_LATEST_ERROR_CODE)
                .apply();
    }

    /**
     * @return the name of the latest VVM.ErrorMessages, "NO_ERROR" when none is recorded
     */
    public String getLatestActivationErrorName() {
        // Defaults to the NO_ERROR name, so callers can compare names without a null check.
        return getString(KEY_LATEST_ERROR_NAME, VVM.ErrorMessages.NO_ERROR.name());
    }

    /**
     * @return the text of the latest error as shown in dialogs (the no-error text when none)
     */
    public String getLatestActivationDialogErrorMessage() {
        // The stored name is looked up among the constants; when that yields null, the NO_ERROR
        // text is used.
        VVM.ErrorMessages error = VVM.ErrorMessages.findByName(getLatestActivationErrorName());
        if (error == null) {
            error = VVM.ErrorMessages.NO_ERROR;
        }
        return error.getString(mContext);
    }

    /**
     * @return the time of the latest error, e.g. "03/05/21 14:02", or "" when none is recorded
     */
    public String getLatestActivationErrorTimeFormatted() {
        long time = getLong(KEY_LATEST_ERROR_TIME, 0L);
        // 0 comes back both when no error was recorded and after clearLatestActivationError, and
        // both give "".
        if (time <= 0) {
            return "";
        }
        // A new formatter per call, with the device's default time zone and US locale digits;
        // SimpleDateFormat is not thread-safe, so no instance is shared between calls.
        return new SimpleDateFormat("MM/dd/yy HH:mm", Locale.US).format(new Date(time));
    }

    /**
     * @return the hex code of the latest error, "" when none is recorded
     */
    public String getLatestActivationParsedErrorCode() {
        // Empty rather than null when nothing is recorded, so the value can be shown as is.
        return getString(KEY_LATEST_ERROR_CODE, "");
    }

    public String getLastSitTokenError() {
        // Line setting cleared by restore(); a null error removes the key.
        return getString(KEY_LAST_SIT_TOKEN_ERROR, null);
    }

    public void setLastSitTokenError(String error) {
        putString(KEY_LAST_SIT_TOKEN_ERROR, error);
    }

    // MVVM / migration

    public boolean isMVVMReady() {
        // A missing flag and a stored false both read as false; isMVVMReadyFlagExists tells them
        // apart.
        return getBoolean(KEY_MVVM_READY, false);
    }

    public void setIsMVVMReady(boolean ready) {
        putBoolean(KEY_MVVM_READY, ready);
    }

    /**
     * @return true once the MVVM-ready flag has been written (whatever its value)
     */
    public boolean isMVVMReadyFlagExists() {
        // contains() reports any stored value, false included, so this is true after
        // setIsMVVMReady(false).
        return mSharedPreferences.contains(KEY_MVVM_READY);
    }

    public void clearMVVMReadyFlag() {
        // Returns the flag to its unwritten state, so isMVVMReadyFlagExists() gives false again.
        mSharedPreferences.edit().remove(KEY_MVVM_READY).apply();
    }

    public boolean isMVVMMigrated() {
        return getBoolean(KEY_MVVM_MIGRATED, false);
    }

    public void setMVVMIsMigrated(boolean migrated) {
        putBoolean(KEY_MVVM_MIGRATED, migrated);
    }

    public boolean isMVVMMigratedBySMS() {
        return getBoolean(KEY_MVVM_MIGRATED_BY_SMS, false);
    }

    public void setIsMVVMMigratedBySMS(boolean migrated) {
        putBoolean(KEY_MVVM_MIGRATED_BY_SMS, migrated);
    }

    public boolean isMigrationStateChanged() {
        return getBoolean(KEY_MIGRATION_STATE_CHANGED, false);
    }

    public void setIsMigrationStateChanged(boolean changed) {
        putBoolean(KEY_MIGRATION_STATE_CHANGED, changed);
    }

    public boolean isVMASFallbackFlowEnabled() {
        // Defaults to false and is kept through restore().
        return getBoolean(KEY_VMAS_FALLBACK_FLOW_ENABLED, false);
    }

    public void setIsVMASFallbackFlowEnabled(boolean enabled) {
        putBoolean(KEY_VMAS_FALLBACK_FLOW_ENABLED, enabled);
    }

    // SIM and MSISDN

    /**
     * @return the serial number of the SIM the account was set up with, Utility.NULL_SIM_SERIAL_NUMBER
     * when none is known
     */
    public String getSimSerialNumber() {
        return getString(KEY_SIM_SERIAL_NUMBER, Utility.NULL_SIM_SERIAL_NUMBER);
    }

    public void setSimSerialNumber(String serialNumber) {
        putString(KEY_SIM_SERIAL_NUMBER, serialNumber);
    }

    public String getPrevMsisdnCheckSimSerialNumber() {
        // Defaults to the same null-serial marker as getSimSerialNumber, so two unset serial
        // numbers compare equal.
        return getString(KEY_PREV_MSISDN_CHECK_SIM_SERIAL_NUMBER, Utility.NULL_SIM_SERIAL_NUMBER);
    }

    public void setPrevMsisdnCheckSimSerialNumber(String serialNumber) {
        putString(KEY_PREV_MSISDN_CHECK_SIM_SERIAL_NUMBER, serialNumber);
    }

    /**
     * @return the MSISDN read from the device, Utility.NULL_MSISDN when unknown
     */
    public String getMsisdn() {
        return getString(KEY_MSISDN, Utility.NULL_MSISDN);
    }

    public void setMsisdn(String msisdn) {
        putString(KEY_MSISDN, msisdn);
    }

    /**
     * @return the MSISDN the server reported last, Utility.NULL_MSISDN when none
     */
    public String getSavedMsisdnFromServer() {
        // Uses the same marker as getMsisdn, so with neither number stored the two values are
        // equal.
        return getString(KEY_MSISDN_FROM_SERVER, Utility.NULL_MSISDN);
    }

    public void setMsisdnFromServer(String msisdn) {
        putString(KEY_MSISDN_FROM_SERVER, msisdn);
    }

    public boolean isMsisdnCheckNeeded() {
        return getBoolean(KEY_MSISDN_CHECK_NEEDED, false);
    }

    public void setMsisdnCheckNeeded(boolean needed) {
        putBoolean(KEY_MSISDN_CHECK_NEEDED, needed);
    }

    public boolean isSimSwitch() {
        return getBoolean(KEY_SIM_SWITCH, false);
    }

    public void setSimSwitch(boolean switched) {
        putBoolean(KEY_SIM_SWITCH, switched);
    }

    /**
     * @return false only after a SIM check found no readable SIM
     */
    public boolean isSimStateReady() {
        // Defaults to true, so a device on which no SIM check has stored a result counts as ready.
        return getBoolean(KEY_SIM_STATE_READY, true);
    }

    public void setSimStateReady(boolean ready) {
        putBoolean(KEY_SIM_STATE_READY, ready);
    }

    public int getSimCheckCounter() {
        return getInt(KEY_SIM_CHECK_COUNTER, 0);
    }

    public void setSimCheckCounter(int counter) {
        // Stored as given; no range is checked here.
        putInt(KEY_SIM_CHECK_COUNTER, counter);
    }

    // user info and subscriptions

    /**
     * @return the XML of the last successful user status reply, null when none was received
     */
    public String getLastUserInfo() {
        return getString(KEY_LAST_USER_INFO, null);
    }

    /**
     * Stores the reply together with the time it was received.
     */
    public void setLastUserInfo(String userInfoXml) {
        // Reply and reception time share one edit, so the stored time always belongs to the stored
        // reply, and getTrialDaysLeft counts days from it.
        mSharedPreferences.edit()
                .putString(KEY_LAST_USER_INFO, userInfoXml)
                .putLong(KEY_LAST_USER_INFO_UPDATE_TIME, System.currentTimeMillis())
                .apply();
    }

    /**
     * @return the time the last user info was stored, 0 when none
     */
    public long getLastUserInfoUpdateTime() {
        return getLong(KEY_LAST_USER_INFO_UPDATE_TIME, 0L);
    }

    private UserInfo getUserInfo() {
        // Without a stored reply no UserInfo is built and every query below takes its no-reply
        // answer; otherwise createUserInfoFromPreferences is called anew on each query.
        return getLastUserInfo() != null ? UserInfo.createUserInfoFromPreferences(mContext) : null;
    }

    /**
     * @return true once a user status reply has been stored
     */
    public boolean isPVMStatusQueried() {
        return getLastUserInfo() != null;
    }

    /**
     * @return true when the user has an active VM2T subscription: paid, or a free trial with days left
     */
    public boolean isPVMSubscribed() {
        UserInfo userInfo = getUserInfo();
        // Example: a paid subscriber is not a free trial user and gives true. A trial user whose
        // reply said 3 days, received 4 days ago, gets max(0, 3 - 4) = 0 days and gives false. A
        // reply without a trial count gives -1, which is not 0, so the subscription flag alone
        // decides.
        return userInfo != null && userInfo.isPVMSubscribed() && !(userInfo.isFreeTrialUser() && getTrialDaysLeft(userInfo) == 0);
    }

    /**
     * @return true for a free trial user, also once the trial has expired
     */
    public boolean isUserInTrial() {
        UserInfo userInfo = getUserInfo();
        // Trial users count while subscribed or once their status is FREE_TRIAL_EXPIRED; a trial
        // user in any other unsubscribed state gives false.
        return userInfo != null && userInfo.isFreeTrialUser()
                && (userInfo.isPVMSubscribed() || userInfo.getStatus() == UserInfo.STATUS.FREE_TRIAL_EXPIRED);
    }

    public boolean isPremiumPaidUser() {
        UserInfo userInfo = getUserInfo();
        // Constant-first equals, so a null subscription type gives false instead of throwing.
        return userInfo != null && userInfo.isPVMSubscribed()
                && UserInfo.VM_SUBSCRIPTION_TYPE_PREMIUM.equals(userInfo.getSubscriptionType());
    }

    /**
     * @return true when the subscription type of the user is the free one
     */
    public boolean isUserPaidTypeFree() {
        UserInfo userInfo = getUserInfo();
        // Answers with isFreeTrialUser alone, without the subscription or status checks of
        // isUserInTrial.
        return userInfo != null && userInfo.isFreeTrialUser();
    }

    /**
     * @return the user's upgrade eligibility; without a reply the user counts as eligible, as a
     * reply without the field does
     */
    public boolean isUserUpgradeEligible() {
        UserInfo userInfo = getUserInfo();
        // Only a stored reply can make this false.
        return userInfo == null || userInfo.isUpgradeEligible();
    }

    public boolean isMultiline() {
        UserInfo userInfo = getUserInfo();
        // No stored reply counts as not multiline.
        return userInfo != null && userInfo.isMultiline();
    }

    public boolean isNonPah() {
        UserInfo userInfo = getUserInfo();
        // Like isMultiline, no stored reply gives false.
        return userInfo != null && userInfo.isNonPah();
    }

    public UserInfo.PnbVmttEnum getUserPnbValue() {
        UserInfo userInfo = getUserInfo();
        // null when no reply is stored.
        return userInfo != null ? userInfo.getPnb() : null;
    }

    public UserInfo.CustomerTypeEnum getUserInfoCustomerTypeValue() {
        UserInfo userInfo = getUserInfo();
        // null when no reply is stored, as for the PNB value.
        return userInfo != null ? userInfo.getCustomerType() : null;
    }

    /**
     * The trial days of the last reply, counted down by the whole days passed since it was
     * received, and never below 0.
     *
     * @return the days left of the trial, -1 when no reply carried a trial day count
     */
    public int getTrialDaysLeft() {
        // Builds the UserInfo once and hands it to the private overload, which isPVMSubscribed
        // also calls with its own UserInfo.
        return getTrialDaysLeft(getUserInfo());
    }

    private int getTrialDaysLeft(UserInfo userInfo) {
        // A missing reply and any negative count from the reply both give -1, which is returned
        // without aging.
        if (userInfo == null || userInfo.getTrialDaysLeft() < 0) {
            return -1;
        }
        long updateTime = getLastUserInfoUpdateTime();
        // Whole days since the reply, truncated: 2.5 days counts as 2. A clock set back before the
        // update time counts as 0, and a missing time (0) ages nothing.
        long elapsedDays = updateTime > 0
                ? TimeUnit.MILLISECONDS.toDays(Math.max(0L, System.currentTimeMillis() - updateTime)) : 0;
        // Example: 10 days in a reply received 2.5 days ago gives 10 - 2 = 8; 3 days received 4
        // days ago gives max(0, -1) = 0, never a negative count.
        return (int) Math.max(0L, userInfo.getTrialDaysLeft() - elapsedDays);
    }

    /**
     * @return true while the upsell header of the transcription area has not been dismissed
     */
    public boolean showUpsellMessage() {
        // Inverts the dismissed flag; restore() removes it, so a new line shows the header again.
        return !getBoolean(KEY_PVM_UPSELL_HEADER_DISMISSED, false);
    }

    public void dismissPVMUpsellHeader() {
        putBoolean(KEY_PVM_UPSELL_HEADER_DISMISSED, true);
    }

    public boolean shouldShowNewTrialIndicator() {
        return getBoolean(KEY_SHOW_NEW_TRIAL_INDICATOR, false);
    }

    public void setShowNewTrialIndicator(boolean show) {
        putBoolean(KEY_SHOW_NEW_TRIAL_INDICATOR, show);
    }

    public void setIsFirstTranscriptReceived(boolean received) {
        putBoolean(KEY_FIRST_TRANSCRIPT_RECEIVED, received);
    }

    /**
     * @return true when transcripts are also sent as SMS (the SMSDirectLink of the profile)
     */
    public boolean getTranscriptAsSms() {
        // Line setting: restore() clears it, so it reads false until set again.
        return getBoolean(KEY_TRANSCRIPT_AS_SMS, false);
    }

    public void setTranscriptAsSms(boolean transcriptAsSms) {
        putBoolean(KEY_TRANSCRIPT_AS_SMS, transcriptAsSms);
    }

    public boolean isVm2eEnabled() {
        return getBoolean(KEY_VM2E_ENABLED, false);
    }

    public void setIsVm2eEnabled(boolean enabled) {
        putBoolean(KEY_VM2E_ENABLED, enabled);
    }

    /**
     * @return the first voicemail-to-email address, null when none
     */
    public String getVm2eAddress1() {
        // Never an empty string when set through this class: the setters turn empty addresses into
        // null, which removes the key.
        return getString(KEY_VM2E_ADDRESS_1, null);
    }

    /**
     * @return the second voicemail-to-email address, null when none
     */
    public String getVm2eAddress2() {
        return getString(KEY_VM2E_ADDRESS_2, null);
    }

    /**
     * Empty addresses are stored as none.
     */
    public void setVm2eAddresses(String address1, String address2) {
        // Each address is written in its own apply; an empty one removes its key, so its getter
        // returns null.
        putString(KEY_VM2E_ADDRESS_1, TextUtils.isEmpty(address1) ? null : address1);
        putString(KEY_VM2E_ADDRESS_2, TextUtils.isEmpty(address2) ? null : address2);
    }

    /**
     * The first two addresses of the list become address 1 and 2; a null list clears both.
     */
    public void setVm2eAddresses(ArrayList<String> addresses) {
        // Items past the second are ignored, and a one-item list clears address 2; e.g. [a, b, c]
        // stores a and b.
        String address1 = addresses != null && addresses.size() > 0 ? addresses.get(0) : null;
        String address2 = addresses != null && addresses.size() > 1 ? addresses.get(1) : null;
        setVm2eAddresses(address1, address2);
    }

    /**
     * @return the addresses waiting to be sent to the server, never null
     */
    public ArrayList<String> getPendingVm2eAddresses() {
        // A new list on every call; changing it stores nothing until setPendingVm2eAddresses is
        // called with it.
        ArrayList<String> addresses = new ArrayList<String>();
        String json = getString(KEY_PENDING_VM2E_ADDRESSES, null);
        if (json != null) {
            try {
                // The stored text is the JSON array written by setPendingVm2eAddresses.
                JSONArray array = new JSONArray(json);
                for (int i = 0; i < array.length(); i++) {
                    addresses.add(array.getString(i));
                }
            } catch (JSONException e) {
                // Unreadable text is logged, not thrown; the caller gets whatever was added before
                // the failure, which is none when the text is not an array at all.
                VVMLog.e(TAG, "Unreadable pending VM2E addresses", e);
            }
        }
        return addresses;
    }

    /**
     * A null list clears the pending addresses.
     */
    public void setPendingVm2eAddresses(ArrayList<String> addresses) {
        // An empty list is stored as "[]" and reads back as an empty list; only null removes the
        // key.
        putString(KEY_PENDING_VM2E_ADDRESSES, addresses != null ? new JSONArray(addresses).toString() : null);
    }

    public String getVm2eWebId() {
        return getString(KEY_VM2E_WEB_ID, null);
    }

    // trial

    public boolean shouldAddTrialCongratsVoicemail() {
        // Defaults to true until set false; restore() removes it, so a new line starts at true
        // again, as do the ending and ended flags below.
        return getBoolean(KEY_ADD_TRIAL_CONGRATS_VOICEMAIL, true);
    }

    public void setShouldAddTrialCongratsVoicemail(boolean add) {
        putBoolean(KEY_ADD_TRIAL_CONGRATS_VOICEMAIL, add);
    }

    public boolean shouldAddTrialEndingVoicemail() {
        return getBoolean(KEY_ADD_TRIAL_ENDING_VOICEMAIL, true);
    }

    public void setShouldAddTrialEndingVoicemail(boolean add) {
        putBoolean(KEY_ADD_TRIAL_ENDING_VOICEMAIL, add);
    }

    public boolean shouldAddTrialEndedVoicemail() {
        return getBoolean(KEY_ADD_TRIAL_ENDED_VOICEMAIL, true);
    }

    public void setShouldAddTrialEndedVoicemail(boolean add) {
        putBoolean(KEY_ADD_TRIAL_ENDED_VOICEMAIL, add);
    }

    public long getLastTrialEndingVoicemailId() {
        // -1 means no voicemail id is stored; restore() brings that back for a new line.
        return getLong(KEY_LAST_TRIAL_ENDING_VOICEMAIL_ID, -1L);
    }

    public void setLastTrialEndingVoicemailId(long id) {
        putLong(KEY_LAST_TRIAL_ENDING_VOICEMAIL_ID, id);
    }

    public long getLastTrialEndedVoicemailId() {
        return getLong(KEY_LAST_TRIAL_ENDED_VOICEMAIL_ID, -1L);
    }

    public void setLastTrialEndedVoicemailId(long id) {
        putLong(KEY_LAST_TRIAL_ENDED_VOICEMAIL_ID, id);
    }

    public boolean isTrialEndingNotificationShown() {
        // The shown flags default to false, and restore() clears them with the other trial keys.
        return getBoolean(KEY_TRIAL_ENDING_NOTIFICATION_SHOWN, false);
    }

    public void setIsTrialEndingNotificationShown(boolean shown) {
        putBoolean(KEY_TRIAL_ENDING_NOTIFICATION_SHOWN, shown);
    }

    public boolean isTrialEndedNotificationShown() {
        return getBoolean(KEY_TRIAL_ENDED_NOTIFICATION_SHOWN, false);
    }

    public void setIsTrialEndedNotificationShown(boolean shown) {
        putBoolean(KEY_TRIAL_ENDED_NOTIFICATION_SHOWN, shown);
    }

    public void setShouldShowTrialEndingNotification(boolean show) {
        putBoolean(KEY_SHOW_TRIAL_ENDING_NOTIFICATION, show);
    }

    public void setShouldShowTrialEndedNotification(boolean show) {
        putBoolean(KEY_SHOW_TRIAL_ENDED_NOTIFICATION, show);
    }

    // notifications and dialogs

    public boolean shouldShowMessageNotification() {
        // Defaults to false, unlike the sync-failed flag below, which defaults to true.
        return getBoolean(KEY_SHOW_MESSAGE_NOTIFICATION, false);
    }

    public void setShouldShowMessageNotification(boolean show) {
        putBoolean(KEY_SHOW_MESSAGE_NOTIFICATION, show);
    }

    /**
     * @return true until a sync failure notification was shown; a successful sync sets it again
     */
    public boolean shouldShowSyncFailedNotification() {
        return getBoolean(KEY_SHOW_SYNC_FAILED_NOTIFICATION, true);
    }

    public void setShouldShowSyncFailedNotification(boolean show) {
        putBoolean(KEY_SHOW_SYNC_FAILED_NOTIFICATION, show);
    }

    public boolean shouldShowDataSaverDialog() {
        // The data saver, settings tip, what's-new and call log flags are not in LINE_KEYS, so
        // they outlive restore().
        return getBoolean(KEY_SHOW_DATA_SAVER_DIALOG, false);
    }

    public void setShouldShowDataSaverDialog(boolean show) {
        putBoolean(KEY_SHOW_DATA_SAVER_DIALOG, show);
    }

    public boolean shouldShowActivationNotificationSuccess() {
        // Both activation notification flags and both activation event flags are line settings;
        // restore() resets them to false.
        return getBoolean(KEY_SHOW_ACTIVATION_NOTIFICATION_SUCCESS, false);
    }

    public void setShouldShowActivationNotificationSuccess(boolean show) {
        putBoolean(KEY_SHOW_ACTIVATION_NOTIFICATION_SUCCESS, show);
    }

    public boolean shouldShowActivationNotificationFailure() {
        return getBoolean(KEY_SHOW_ACTIVATION_NOTIFICATION_FAILURE, false);
    }

    public void setShouldShowActivationNotificationFailure(boolean show) {
        putBoolean(KEY_SHOW_ACTIVATION_NOTIFICATION_FAILURE, show);
    }

    public boolean shouldSendFlurryActivationEventSuccess() {
        return getBoolean(KEY_SEND_FLURRY_ACTIVATION_EVENT_SUCCESS, false);
    }

    public void setShouldSendFlurryActivationEventSuccess(boolean send) {
        putBoolean(KEY_SEND_FLURRY_ACTIVATION_EVENT_SUCCESS, send);
    }

    public boolean shouldSendFlurryActivationEventFailure() {
        return getBoolean(KEY_SEND_FLURRY_ACTIVATION_EVENT_FAILURE, false);
    }

    public void setShouldSendFlurryActivationEventFailure(boolean send) {
        putBoolean(KEY_SEND_FLURRY_ACTIVATION_EVENT_FAILURE, send);
    }

    public boolean shouldShowSettingsTip() {
        return getBoolean(KEY_SHOW_SETTINGS_TIP, false);
    }

    public void setShouldShowSettingsTip(boolean show) {
        putBoolean(KEY_SHOW_SETTINGS_TIP, show);
    }

    public void setShouldShowWhatsNew(boolean show) {
        putBoolean(KEY_SHOW_WHATS_NEW, show);
    }

    /**
     * @return true until the start-trial dialog was shown once
     */
    public boolean shouldShowSuzySheepStartTrialDialog() {
        return getBoolean(KEY_SHOW_SUZY_SHEEP_START_TRIAL_DIALOG, true);
    }

    public void setShouldShowSuzySheepStartTrialDialog(boolean show) {
        putBoolean(KEY_SHOW_SUZY_SHEEP_START_TRIAL_DIALOG, show);
    }

    /**
     * @return true until the your-account-provides-access dialog was shown once
     */
    public boolean shouldShowSuzySheepYourAccountProvidesAccessDialog() {
        return getBoolean(KEY_SHOW_SUZY_SHEEP_ACCOUNT_PROVIDES_ACCESS_DIALOG, true);
    }

    public void setShouldShowSuzySheepYourAccountProvidesAccessDialog(boolean show) {
        putBoolean(KEY_SHOW_SUZY_SHEEP_ACCOUNT_PROVIDES_ACCESS_DIALOG, show);
    }

    public boolean showCallLogPermissionRequest() {
        return getBoolean(KEY_SHOW_CALL_LOG_PERMISSION_REQUEST, false);
    }

    public void setShowCallLogPermissionRequest(boolean show) {
        putBoolean(KEY_SHOW_CALL_LOG_PERMISSION_REQUEST, show);
    }

    public boolean getCallLogNotificationShown() {
        return getBoolean(KEY_CALL_LOG_NOTIFICATION_SHOWN, false);
    }

    public void setCallLogNotificationShown(boolean shown) {
        putBoolean(KEY_CALL_LOG_NOTIFICATION_SHOWN, shown);
    }

    public boolean isAlertShowingInPVMUpgradeActivity() {
        // The alert keys are device-wide and not cleared by restore(); a null title or text
        // removes its key.
        return getBoolean(KEY_ALERT_SHOWING_PVM_UPGRADE, false);
    }

    public void setIsAlertShowingInPVMUpgradeActivity(boolean showing) {
        putBoolean(KEY_ALERT_SHOWING_PVM_UPGRADE, showing);
    }

    public String getAlertTitleInPVMUpgradeActivity() {
        return getString(KEY_ALERT_TITLE_PVM_UPGRADE, null);
    }

    public void setAlertTitleInPVMUpgradeActivity(String title) {
        putString(KEY_ALERT_TITLE_PVM_UPGRADE, title);
    }

    public String getAlertTextInPVMUpgradeActivity() {
        return getString(KEY_ALERT_TEXT_PVM_UPGRADE, null);
    }

    public void setAlertTextInPVMUpgradeActivity(String text) {
        putString(KEY_ALERT_TEXT_PVM_UPGRADE, text);
    }

    public boolean isAlertShowingInEmailSetupActivity() {
        return getBoolean(KEY_ALERT_SHOWING_EMAIL_SETUP, false);
    }

    public void setIsAlertShowingInEmailSetupActivity(boolean showing) {
        putBoolean(KEY_ALERT_SHOWING_EMAIL_SETUP, showing);
    }

    public String getAlertTitleInEmailSetupActivity() {
        return getString(KEY_ALERT_TITLE_EMAIL_SETUP, null);
    }

    public void setAlertTitleInEmailSetupActivity(String title) {
        putString(KEY_ALERT_TITLE_EMAIL_SETUP, title);
    }

    public String getAlertTextInEmailSetupActivity() {
        return getString(KEY_ALERT_TEXT_EMAIL_SETUP, null);
    }

    public void setAlertTextInEmailSetupActivity(String text) {
        putString(KEY_ALERT_TEXT_EMAIL_SETUP, text);
    }

    public String getErrorMessageForAccountSetup() {
        // Line setting: restore() removes the stored message, and null removes it as well.
        return getString(KEY_ERROR_MESSAGE_FOR_ACCOUNT_SETUP, null);
    }

    public void setErrorMessageForAccountSetup(String message) {
        putString(KEY_ERROR_MESSAGE_FOR_ACCOUNT_SETUP, message);
    }

    // welcome and info voicemails, setup

    /**
     * @return false until the welcome screen of the setup was shown, so the first run shows it
     */
    public boolean isWelcomeMessageShown() {
        return getBoolean(KEY_WELCOME_MESSAGE_SHOWN, false);
    }

    public void setWelcomeMessageShown(boolean shown) {
        putBoolean(KEY_WELCOME_MESSAGE_SHOWN, shown);
    }

    public boolean isWelcomeListened() {
        return getBoolean(KEY_WELCOME_LISTENED, false);
    }

    public void setWelcomeListened(boolean listened) {
        putBoolean(KEY_WELCOME_LISTENED, listened);
    }

    public boolean isWelcomeVoicemailAdded() {
        return getBoolean(KEY_WELCOME_VOICEMAIL_ADDED, false);
    }

    public void setWelcomeVoicemailAdded() {
        // The setter only writes true; in this class just restore() removes the welcome, multiline
        // and KitKat voicemail markers.
        putBoolean(KEY_WELCOME_VOICEMAIL_ADDED, true);
    }

    public boolean isMultilineUpsellVoicemailAdded() {
        return getBoolean(KEY_MULTILINE_UPSELL_VOICEMAIL_ADDED, false);
    }

    public void setMultilineUpsellVoicemailAdded() {
        putBoolean(KEY_MULTILINE_UPSELL_VOICEMAIL_ADDED, true);
    }

    public boolean isKitKatVoicemailAdded() {
        return getBoolean(KEY_KITKAT_VOICEMAIL_ADDED, false);
    }

    public void setKitKatVoicemailAdded() {
        putBoolean(KEY_KITKAT_VOICEMAIL_ADDED, true);
    }

    public boolean isKitKatContactInfoAdded() {
        return getBoolean(KEY_KITKAT_CONTACT_INFO_ADDED, false);
    }

    public void setKitKatContactInfoAdded() {
        // Not in LINE_KEYS: restore() keeps this marker, unlike the KitKat voicemail one.
        putBoolean(KEY_KITKAT_CONTACT_INFO_ADDED, true);
    }

    public boolean shouldForceInboxMode() {
        return getBoolean(KEY_FORCE_INBOX_MODE, false);
    }

    public void setForceInboxMode(boolean force) {
        putBoolean(KEY_FORCE_INBOX_MODE, force);
    }

    // synchronization, storage and network

    /**
     * @return the time of the last successful INBOX sync, 0 when none
     */
    public long getInboxSuccessfulSyncTime() {
        return getLong(KEY_INBOX_SUCCESSFUL_SYNC_TIME, 0L);
    }

    public void setInboxSuccessfulSyncTime(long time) {
        putLong(KEY_INBOX_SUCCESSFUL_SYNC_TIME, time);
    }

    public boolean isForegroundSynchronizationNeeded() {
        // The foreground and retry sync flags default to false and are line settings cleared by
        // restore().
        return getBoolean(KEY_FOREGROUND_SYNC_NEEDED, false);
    }

    public void setIsForegroundSynchronizationNeeded(boolean needed) {
        putBoolean(KEY_FOREGROUND_SYNC_NEEDED, needed);
    }

    public boolean isSynchronizationRetry() {
        return getBoolean(KEY_SYNCHRONIZATION_RETRY, false);
    }

    public void setIsSynchronizationRetry(boolean retry) {
        putBoolean(KEY_SYNCHRONIZATION_RETRY, retry);
    }

    /**
     * @return the time a sync was scheduled after a missed call, 0 when none
     */
    public long getMissedCallScheduledSyncTime() {
        return getLong(KEY_MISSED_CALL_SCHEDULED_SYNC_TIME, 0L);
    }

    public void setMissedCallScheduledSyncTime(long time) {
        putLong(KEY_MISSED_CALL_SCHEDULED_SYNC_TIME, time);
    }

    /**
     * @return false while the device storage is low
     */
    public boolean isStorageOk() {
        return getBoolean(KEY_STORAGE_OK, true);
    }

    public void setStorageOk(boolean ok) {
        putBoolean(KEY_STORAGE_OK, ok);
    }

    public void setMailboxOk(boolean ok) {
        putBoolean(KEY_MAILBOX_OK, ok);
    }

    public void setNetworkAvailable(boolean available) {
        putBoolean(KEY_NETWORK_AVAILABLE, available);
    }

    /**
     * @return whether voicemails are synchronized while roaming
     */
    public boolean getRoaming() {
        // Defaults to true, so roaming sync stays on until the key holds false.
        return getBoolean(KEY_ROAMING, true);
    }

    public void setSendersLastUpdate(long time) {
        // Line setting: restore() removes the last update time.
        putLong(KEY_SENDERS_LAST_UPDATE, time);
    }

    public boolean getRefreshSendersDatabase() {
        // Not in LINE_KEYS, so a pending refresh request survives restore().
        return getBoolean(KEY_REFRESH_SENDERS_DATABASE, false);
    }

    public void setRefreshSendersDatabase(boolean refresh) {
        putBoolean(KEY_REFRESH_SENDERS_DATABASE, refresh);
    }

    // greetings

    public void setGreetingsCount(int count) {
        // Overwrites the count as given; the increase and decrease methods read and rewrite the
        // same key.
        putInt(KEY_GREETINGS_COUNT, count);
    }

    public void increaseGreetingsCount() {
        // Reads the count, 0 when unset, and writes it back plus one: an unset count becomes 1.
        putInt(KEY_GREETINGS_COUNT, getInt(KEY_GREETINGS_COUNT, 0) + 1);
    }

    /**
     * Never goes below 0.
     */
    public void decreaseGreetingsCount() {
        // Clamped at 0: a count of 0 stays 0 instead of becoming -1.
        putInt(KEY_GREETINGS_COUNT, Math.max(0, getInt(KEY_GREETINGS_COUNT, 0) - 1));
    }

    /**
     * @return the number of the last automatic greeting label, 0 when none was given
     */
    public int getGreetingLabelCounter() {
        return getInt(KEY_GREETING_LABEL_COUNTER, 0);
    }

    public void setGreetingLabelCounter(int counter) {
        putInt(KEY_GREETING_LABEL_COUNTER, counter);
    }

    // upgrade and import

    /**
     * @return the version that ran last, "0" before the first run
     */
    public String getLastExecutedVersion() {
        return getString(KEY_LAST_EXECUTED_VERSION, "0");
    }

    public void setLastExecutedVersion(String version) {
        putString(KEY_LAST_EXECUTED_VERSION, version);
    }

    public boolean isAfterUpdateExecution() {
        return getBoolean(KEY_AFTER_UPDATE_EXECUTION, false);
    }

    public void setAfterUpdateExecution(boolean afterUpdate) {
        putBoolean(KEY_AFTER_UPDATE_EXECUTION, afterUpdate);
    }

    public boolean shouldImport() {
        // The import flags default to false and survive restore().
        return getBoolean(KEY_SHOULD_IMPORT, false);
    }

    public void setShouldImport(boolean shouldImport) {
        putBoolean(KEY_SHOULD_IMPORT, shouldImport);
    }

    public boolean shouldImportAfterUpdate() {
        return getBoolean(KEY_SHOULD_IMPORT_AFTER_UPDATE, false);
    }

    public void setShouldImportAfterUpdate(boolean shouldImport) {
        putBoolean(KEY_SHOULD_IMPORT_AFTER_UPDATE, shouldImport);
    }

    public boolean isCorruptedMessageResolved() {
        return getBoolean(KEY_CORRUPTED_MESSAGE_RESOLVED, false);
    }

    public void setCorruptedMessageResolved(boolean resolved) {
        putBoolean(KEY_CORRUPTED_MESSAGE_RESOLVED, resolved);
    }

    public boolean isDuplicateSendersResolved() {
        return getBoolean(KEY_DUPLICATE_SENDERS_RESOLVED, false);
    }

    public void setDuplicateSendersResolved(boolean resolved) {
        putBoolean(KEY_DUPLICATE_SENDERS_RESOLVED, resolved);
    }

    public boolean isTranscriptionsInDatabase() {
        return getBoolean(KEY_TRANSCRIPTIONS_IN_DATABASE, false);
    }

    public void setTranscriptionsInDatabase(boolean inDatabase) {
        putBoolean(KEY_TRANSCRIPTIONS_IN_DATABASE, inDatabase);
    }

    // language

    /**
     * @return the language the app shows, English until the system language is taken over
     */
    public String getCurrentVVMLanguage() {
        // Lowercased with Locale.US, so the default does not change with the device's locale.
        return getString(KEY_CURRENT_VVM_LANGUAGE, VVMConstants.VVMLanguages.EN.toString().toLowerCase(Locale.US));
    }

    public void setCurrentVVMLanguage(String language) {
        putString(KEY_CURRENT_VVM_LANGUAGE, language);
    }

    /**
     * @return the system language saved last, the current system language when none was saved
     */
    public String getSavedSystemLanguage() {
        // The default is read from the system resources on every call, so it follows the device
        // language, not the app's own locale, until a value is saved.
        return getString(KEY_SAVED_SYSTEM_LANGUAGE, Resources.getSystem().getConfiguration().locale.getLanguage());
    }

    public void saveSystemLanguage(String language) {
        putString(KEY_SAVED_SYSTEM_LANGUAGE, language);
    }

    /**
     * @return true while the app language follows the system language (not chosen by the user)
     */
    public boolean isDefaultLanguage() {
        return getBoolean(KEY_DEFAULT_LANGUAGE, true);
    }

    public void setIsDefaultLanguage(boolean isDefault) {
        putBoolean(KEY_DEFAULT_LANGUAGE, isDefault);
    }

    // push messages

    /**
     * @return the time of the last push message, -1 when none was received
     */
    public long getLastPushDate() {
        return getLong(KEY_LAST_PUSH_DATE, -1L);
    }

    public void setLastPushDate(long time) {
        putLong(KEY_LAST_PUSH_DATE, time);
    }

    /**
     * @return the time of the scheduled push token refresh, -1 when none is scheduled
     */
    public long getGcmRefreshLastUpdateDate() {
        return getLong(KEY_GCM_REFRESH_LAST_UPDATE_DATE, -1L);
    }

    public void setGcmRefreshLastUpdateDate(long time) {
        putLong(KEY_GCM_REFRESH_LAST_UPDATE_DATE, time);
    }

    public boolean getGcmManulaUnregister() {
        return getBoolean(KEY_GCM_MANUAL_UNREGISTER, false);
    }

    public void setGcmManualUnregister(boolean manualUnregister) {
        putBoolean(KEY_GCM_MANUAL_UNREGISTER, manualUnregister);
    }

    public boolean shouldRefreshGcmToken() {
        // Push keys are device-wide and not cleared by restore().
        return getBoolean(KEY_SHOULD_REFRESH_GCM_TOKEN, false);
    }

    public void setShouldRefreshGcmToken(boolean refresh) {
        putBoolean(KEY_SHOULD_REFRESH_GCM_TOKEN, refresh);
    }

    // CallerYD and misc

    public boolean isCydChallengeNeeded() {
        // The CallerYD keys are not in LINE_KEYS and survive restore().
        return getBoolean(KEY_CYD_CHALLENGE_NEEDED, false);
    }

    public void setCydCallengeNeeded(boolean needed) {
        putBoolean(KEY_CYD_CHALLENGE_NEEDED, needed);
    }

    public boolean getChallengeSentFlag() {
        return getBoolean(KEY_CHALLENGE_SENT_FLAG, false);
    }

    public void setChallengeSentFlag(boolean sent) {
        putBoolean(KEY_CHALLENGE_SENT_FLAG, sent);
    }

    /**
     * @return the time the last CallerYD challenge was sent, 0 when none
     */
    public long getChallengeSentTime() {
        return getLong(KEY_CHALLENGE_SENT_TIME, 0L);
    }

    public void setChallengeSentTime(long time) {
        putLong(KEY_CHALLENGE_SENT_TIME, time);
    }

    public boolean isOverlayPermissionEnabled() {
        return getBoolean(KEY_OVERLAY_PERMISSION_ENABLED, false);
    }

    public void setIsOverlayPermissionEnabled(boolean enabled) {
        putBoolean(KEY_OVERLAY_PERMISSION_ENABLED, enabled);
    }

    public boolean getBTHeadsetConnected() {
        return getBoolean(KEY_BT_HEADSET_CONNECTED, false);
    }

    public void setBTHeadsetConnected(boolean connected) {
        putBoolean(KEY_BT_HEADSET_CONNECTED, connected);
    }

    /**
     * @return the Base64 text of the device config received last, null when none
     */
    public String getDeviceConfigCache() {
        return getString(KEY_DEVICE_CONFIG_CACHE, null);
    }

    public void setDeviceConfigCache(String base64Config) {
        // A null config removes the cache, and the getter returns null again.
        putString(KEY_DEVICE_CONFIG_CACHE, base64Config);
    }
}
