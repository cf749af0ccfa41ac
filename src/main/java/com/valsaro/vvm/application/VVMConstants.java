/*
 * Holds shared constants for the voicemail client: integer identifiers, intent action and extra
 * names, content provider authorities and Uris, greeting limits and result codes, a sort-order
 * enum and a list of home network codes. Every field is static, and most are compile-time
 * constants. FLURRY_KEY and the Uri fields are computed when the class is first initialized, so
 * loading it calls into BrandFeatures and VoiceMailContentProvider. The class holds no instance
 * state and only groups these values.
 */
package com.valsaro.vvm.application;

import android.net.Uri;

import com.valsaro.vvm.application.brands.BrandFeatures;
import com.valsaro.vvm.application.provider.VoiceMailContentProvider;

import java.util.Arrays;
import java.util.List;

public abstract class VVMConstants {


    /**
     * Notification identifiers, each a distinct int, so code keyed on them can tell one kind of
     * notification from another.
     */
    public static final int            NEW_VOICEMAIL_NOTIF          = 1;
    public static final int            STORAGE_FULL_NOTIF           = 2;
    public static final int            TRIAL_NOTIF                  = 4;
    public static final int            ACTIVATION_NOTIF             = 5;
    public static final int            CALL_LOG_PERMISSION_NOTIF    = 6;
    public static final int  SYNC_FAILED_NOTIF            = 7;
    public static final int  DATA_SAVER_NOTIF             = 8;

    /**
     * Action strings are matched exactly by intent filters and receivers, so a changed value must
     * also be changed wherever it is registered or compared.
     */
    public static final String ACTION_SHOW_DATA_SAVER_DIALOG = "com.valsaro.vvm.intent.action.SHOW_DATA_SAVER_DIALOG";
    public static final String ACTION_DISABLE_DATA_SAVER = "com.valsaro.vvm.intent.action.DISABLE_DATA_SAVER";

    /**
     * Request codes with different values, so a result callback can tell which request it is
     * answering.
     */
    public static final int CALL_LOG_PERMISSION_CODE = 123;
    public static final int WRITE_EXTERNAL_STORAGE = 124;

    public static final String ACTION_CRITICAL_PERMISSION_MISSING = "com.valsaro.vvm.intent.action.ACTION_CRITICAL_PERMISSION_MISSING";
    public static final String ACTION_SYSTEM_PERMISSION_MISSING = "com.valsaro.vvm.intent.action.ACTION_SYSTEM_PERMISSION_MISSING";
    public static final String ACTION_NON_CRITICAL_PERMISSION_MISSING = "com.valsaro.vvm.intent.action.ACTION_NON_CRITICAL_PERMISSION_MISSING";

    /**
     * This Uri is taken from the provider class itself, so it follows whatever that class defines;
     * the authority string below is a separate literal and is not derived from it.
     */
    public static final Uri VVM_CONTENT_PROVIDER_CONTENT_URI =
            VoiceMailContentProvider.CONTENT_URI;
    public static final String VVM_CONTENT_PROVIDER_AUTHORITY = "com.gardeza.service.vvm.voicemailprovider";
    public static final Uri LEGACY_ATTACHMENT_PROVIDER_CONTENT_URI =
            Uri.parse("content://com.oz.mobile.android.voicemail.attachmentprovider");
    public static final Uri ATTACHMENT_PROVIDER_CONTENT_URI =
            Uri.parse("content://com.gardeza.service.vvm.attachmentprovider");

    public static final String SYNC_STATUS_PROVIDER_AUTHORITY = "com.gardeza.service.vvm.syncstatusprovider";
    /**
     * Built by prefixing the authority above with the content scheme, so the Uri and the authority
     * stay consistent if the authority changes.
     */
    public static final Uri SYNC_STATUS_PROVIDER_URI =
            Uri.parse("content://" + SYNC_STATUS_PROVIDER_AUTHORITY);

    public static final String ACTION_ENABLE_VVM =
            "com.valsaro.vvm.intent.action.ENABLE_VVM";
    public static final String ACTION_SYNC_INBOX =
            "com.valsaro.vvm.intent.action.SYNC_INBOX";
    // Greetings
    public static final String ACTION_SYNC_GREETINGS =
            "com.valsaro.vvm.intent.action.SYNC_GREETINGS";
    public static final String ACTION_SYNC_GREETING_STATUS =
            "com.valsaro.vvm.intent.action.SYNC_GREETING_STATUS";
    public static final String ACTION_SET_ACTIVE_GREETING_STATUS =
            "com.valsaro.vvm.intent.action.SET_ACTIVE_GREETING_STATUS";
    public static final String ACTION_TOGGLE_ACTIVE_GREETING =
            "com.valsaro.vvm.intent.action.TOGGLE_ACTIVE_GREETING";
    public static final String ACTION_TOGGLE_ACTIVE_GREETING_STATUS =
            "com.valsaro.vvm.intent.action.TOGGLE_ACTIVE_GREETING_STATUS";
    public static final String ACTION_RENAME_GREETING =
            "com.valsaro.vvm.intent.action.RENAME_GREETING";
    public static final String ACTION_UPLOAD_GREETING =
            "com.valsaro.vvm.intent.action.UPLOAD_GREETING";

    public static final String ACTION_SYNC_INBOX_STATUS =
            "com.valsaro.vvm.intent.action.SYNC_INBOX_STATUS";
    public static final String ACTION_PROVISIONING_STATUS =
            "com.valsaro.vvm.intent.action.PROVISIONING_STATUS";
    public static final String ACTION_SIM_SWAP =
            "com.valsaro.vvm.intent.action.SIM_SWAP";

    // Account Activation
    public static final String ACTION_ACCOUNT_STATUS =
            "com.valsaro.vvm.intent.action.ACCOUNT_STATUS";
    public static final String ACTION_NUT_STATUS =
            "com.valsaro.vvm.intent.action.NUT_STATUS";
    /**
     * Notifies that account activation is completed.
     */
    public static final String ACTION_ACTIVATION_STATUS =
            "com.valsaro.vvm.intent.action.ACTIVATION_STATUS";
    /**
     * Notifies that account deactivation is completed.
     */
    public static final String ACTION_DEACTIVATION_STATUS =
            "com.valsaro.vvm.intent.action.DEACTIVATION_STATUS";
    /**
     * Notifies that account PIN - set, change or reset to default - is completed.
     */
    public static final String ACTION_SET_PIN_STATUS =
            "com.valsaro.vvm.intent.action.SET_PIN_STATUS";

    public static final String ACTION_REQUEST_CALL_LOG_PERMISSION = "com.valsaro.vvm.intent.action.REQUEST_CALL_LOG_PERMISSION";
    public static final String ACTION_START_APPLICATION_FROM_NOTIFICATION = "com.valsaro.vvm.intent.action.START_START_APPLICATION_FROM_NOTIFICATION";
    public static final String ACTION_SET_PIN = "com.valsaro.vvm.intent.action.SET_PIN";

    // Extras
    public static final String EXTRA_INTENT_MEMORY_FULL = "com.valsaro.vvm.intent.extra.MEMORY_FULL";

    public static final String EXTRA_REQUEST_CONFIGURATION_MESSAGE = "com.valsaro.vvm.intent.extra.REQUEST_CONFIGURATION_MESSAGE";

    /**
     * Extra keys that carry the TUI_PASS minimum and maximum lengths and the greeting length
     * inside an intent.
     */
    public static final String EXTRA_INTENT_TUI_PASS_MIN_LENGTH = "com.valsaro.vvm.intent.extra.TUI_PASS_MIN_LENGTH";
    public static final String EXTRA_INTENT_TUI_PASS_MAX_LENGTH = "com.valsaro.vvm.intent.extra.TUI_PASS_MAX_LENGTH";
    public static final String EXTRA_INTENT_GREETING_LENGTH = "com.valsaro.vvm.intent.extra.GREETING_LENGTH";
    public static final int DEFAULT_MAX_GREETING_LENGTH = 8;
    public static final int MAX_CHARS_IN_GREETING_NAME = 24;
    public static final String EXTRA_INTENT_SUCCESSFUL = "com.valsaro.vvm.intent.extra.SUCCESSFUL";
    /**
     * Outcome codes for a rename, each combining a step (upload or delete) with its result; the
     * values 0 to 3 are distinct, so one int reports both which step ran and whether it succeeded.
     */
    public static final int RENAME_GREETING_UPLOAD_FAIL = 0;
    public static final int RENAME_GREETING_UPLOAD_SUCCESSFUL = 1;
    public static final int RENAME_GREETING_DELETE_FAIL = 2;
    public static final int RENAME_GREETING_DELETE_SUCCESSFUL = 3;
    public static final String EXTRA_INTENT_GREETING_URI = "com.valsaro.vvm.intent.extra.GREETING_URI";
    public static final String EXTRA_INTENT_NUT_COMPLETED = "com.valsaro.vvm.intent.extra.NUT_COMPLETED";
    public static final String EXTRA_INTENT_ENABLED = "com.valsaro.vvm.intent.extra.ENABLED";

    public static final String EXTRA_INTENT_OLD_PIN = "com.valsaro.vvm.intent.extra.OLD_PIN";
    public static final String EXTRA_INTENT_NEW_PIN = "com.valsaro.vvm.intent.extra.NEW_PIN";
    public static final String EXTRA_INTENT_LABEL = "com.valsaro.vvm.intent.extra.LABEL";
    public static final String EXTRA_INTENT_SET_ACTIVE = "com.valsaro.vvm.intent.extra.SET_ACTIVE";

    public static final String EXTRA_INTENT_ERROR_MESSAGE = "com.valsaro.vvm.intent.extra.ERROR_MESSAGE";
    /**
     * Date pattern in java.text syntax with a 24-hour clock and zero-padded fields. The format
     * below joins two strings, so "E12" and "Timeout" give "E12 - Timeout".
     */
    public static final String ACTIVATION_ERROR_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    public static final String ACTIVATION_ERROR_CODE_MESSAGE_FORMAT = "%s - %s";

    public static final String EXTRA_INTENT_MULTIPLE_MESSAGE_ID  = "com.valsaro.vvm.intent.extra.MULTIPLE_MESSAGE_ID";
    /**
     * Content provider selection whose ? is filled from the selectionArgs array, so a message id
     * is bound as an argument rather than spliced into the query text.
     */
    public static final String MSG_ID_SELECTION = "MSG_ID = ?";
    public static final String USER_GROUP_PATH = "Usermessages";


    // Group Messaging
    public static final Uri USER_GROUP_URI =
            Uri.withAppendedPath(VVM_CONTENT_PROVIDER_CONTENT_URI, USER_GROUP_PATH);

    // Voice mail content provider message
    public static final Uri MESSAGE_URI =
            Uri.withAppendedPath(VVM_CONTENT_PROVIDER_CONTENT_URI, VVMConstants.INBOX_PATH);

    public static final String INBOX_PATH = "Inbox";
    public static final String EXTRA_INTENT_MESSAGE_UID = "com.valsaro.vvm.intent.extra.MESSAGE_UID";
    public static final String EXTRA_INTENT_MESSAGE_ID = "com.valsaro.vvm.intent.extra.MESSAGE_ID";
    public static final String GREETINGS_PATH = "Greetings";
    /**
     * Taken from the generated resource class, so the value is whatever id the build assigns to
     * isPlayed.
     */
    public static final int IS_PLAYED = R.id.isPlayed;
    public static final int MINOR_BEHIND_TO_UPDATE = 2;




    /**
     * Evaluated during class initialization, so the first access to any non-constant member calls
     * BrandFeatures.getInstance(). An exception there surfaces as ExceptionInInitializerError.
     */
    public static final String FLURRY_KEY =
            BrandFeatures.getInstance().getFlurryKey();
    //App Dynamics
    public static final String APPDYNAMICS_KEY =
            "YOUR_APPDYNAMICS_KEY";
    public static final String APPDYNAMICS_URL =
            "http://mobile.eum-appdynamics.com/";
    public static final String APPDYNAMICS_SCREENSHOT_URL =
            "https://image.eum-appdynamics.com";
    public static final int UI_RESPONSE_TIMEOUT =
            90000;

    public enum VVMLanguages{
        EN,
        ES
    }
    /**
     * Sort orders are keyed by an int index so they can be stored as a number and mapped back with
     * fromValue; UNKNOWN uses -1, outside the 0 to 3 range of the real orders.
     */
    public static enum SortType{

        UNKNOWN(-1),
        SORT_BY_DATE_IDX(0),
        SORT_BY_SENDER_IDX(1),
        SORT_BY_SIZE_IDX(2),
        SORT_BY_NEW_IDX(3);

        SortType(int value){
            this.value = value;
        }

        private final int value;

        public int getValue() {
            return value;
        }

        /**
         * Scans the constants in order. For example, 2 returns SORT_BY_SIZE_IDX, while 7 matches
         * nothing and falls through to UNKNOWN; -1 also returns UNKNOWN because it matches UNKNOWN
         * itself.
         */
        public static SortType fromValue(int value) {
            for (SortType someSortType : SortType.values()) {
                if (someSortType.getValue() == value) {
                    return someSortType;
                }
            }
            return UNKNOWN;
        }
    }

    // Network Home carrier details
    private static final List<String> HOME_NETWORK_PLMN_NUMBERS = Arrays.asList(
            "310160",
            "310200",
            "310210",
            "310220",
            "310230",
            "310240",
            "310250",
            "310260",
            "310270",
            "310310",
            "310490",
            "310660",
            "310800",
            "311660");

    /**
     * Returns the shared list itself, not a copy. Arrays.asList makes it fixed-size, so add or
     * remove throws UnsupportedOperationException, while set would change it for every caller.
     */
    public static List<String> getHomeNetworkPlmnNumbers(){
        return HOME_NETWORK_PLMN_NUMBERS;
    }
}
