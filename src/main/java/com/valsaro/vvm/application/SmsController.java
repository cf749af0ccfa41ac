/*
 * Parses incoming server SMS text into SmsProperties, sends outgoing STATUS, Activate and
 * Deactivate data SMS, and applies received SYNC and STATUS messages to the stored account and
 * preferences. An outgoing message first passes an asynchronous SIM check, then a SEND_SMS
 * permission check, and then goes out as US-ASCII bytes to a configured address and port, with
 * one-shot broadcast receivers reporting the send and delivery results. Incoming messages enter
 * through processSms, which sends SYNC to inbox or greeting syncs and STATUS to processStatusSMS,
 * where the return code and provision status update the account, its store URI and the MSISDN
 * bookkeeping before MailService hears the new status. Shared state lives in Preferences: the last
 * device type, the latest activation status, return code and error name, the MSISDN check flags
 * and the invalid-status-SMS marker all persist between calls. In debug builds, mocked
 * configuration can replace the device types and the st, rc and srv fields.
 */
package com.valsaro.vvm.application;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.VisibleForTesting;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.util.Log;

import com.valsaro.vvm.application.config.ConfigProviderManager;
import com.valsaro.vvm.application.config.MockData;
import com.valsaro.vvm.application.config.SmsConfig;
import com.valsaro.vvm.application.mail.Store;
import com.valsaro.vvm.application.nms.FlowController;
import com.valsaro.vvm.application.nmsFallback.VMASFallbackFlowController;
import com.valsaro.vvm.application.permissions.PermissionHandler;
import com.valsaro.vvm.application.permissions.ResultListener;
import com.valsaro.vvm.application.preferences.DisabledHexCodeHandler;
import com.valsaro.vvm.application.preferences.HexErrorCodeGenerator;
import com.valsaro.vvm.application.service.MailService;
import com.valsaro.vvm.application.sms.SendSmsException;
import com.valsaro.vvm.application.sms.SmsContract;
import com.valsaro.vvm.application.sms.SmsProperties;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.james.mime4j.util.CharsetUtil;

public class SmsController {

    private static final String TAG = "SmsController";
    /**
     * Fallback handed to ConfigProviderManager.getSmsDestAddress when the destination of every
     * outgoing SMS is resolved in doSendSms.
     */
    private static final String DEST_ADDR = "122";

    public static final String EXTRA_STATUS = "com.valsaro.vvm.intent.extra.STATUS";

    /**
     * Status codes passed to MailService.actionOnSmsStatusReceived: READY and NEW follow provision
     * statuses R and N, PROVISIONED follows P, UNKNOWN follows U or a subscriber error, BLOCKED
     * follows B, ERROR follows send failures and system errors, and SIM_SWAP follows an MSISDN
     * mismatch.
     */
    public static final int STATUS_NEW = 1;
    public static final int STATUS_READY = 2;
    public static final int STATUS_UNKNOWN = 3;
    public static final int STATUS_PROVISIONED = 4;
    public static final int STATUS_BLOCKED = 5;
    public static final int STATUS_ERROR = 9;
    public static final int STATUS_SIM_SWAP = 10;

    /**
     * Port given to sendDataMessage; the field is a short, so any value set here must stay within
     * the short range.
     */
    private static final short DEST_PORT = 1808;

    /**
     * Every early exit returns an object built with a null prefix, so callers always get a
     * non-null SmsProperties and find out about bad input through isValid. Example:
     * "//X:STATUS:st=R;rc=0" has its first '=' at index 13; the loop stops at the ':' at index 10,
     * the text before it is "//X:STATUS", and the part after its last ':' gives the prefix
     * "STATUS"; then "st=R;rc=0" yields st=R and rc=0.
     */
    public static SmsProperties parseFields(final String message) {
        VVMLog.d("VVM", "parseFields SMS=" + maskPassword(message));

        // 1)	Initialization
        if (TextUtils.isEmpty(message)) {
            return SmsProperties.getPropertiesObject(null, message);
        }
        // All whitespace is stripped, including spaces inside values, and every index used below
        // refers to this copy, not to the original message.
        String messageCopy = message.replaceAll("\\s+","");

        //	2)	Message Start Validation
        if (!messageCopy.startsWith("//")) {
            return SmsProperties.getPropertiesObject(null, messageCopy);
        }

        //	3)	Message Contain Delimiters Validation :
        if (!messageCopy.contains("=")) {
            return SmsProperties.getPropertiesObject(null, messageCopy);
        }
        if (!messageCopy.contains(":")) {
            return SmsProperties.getPropertiesObject(null, messageCopy);
        }

        // Only the first '=' matters here: it marks the first key, and the prefix must end at a
        // ':' placed before it.
        int keyValueDelIndex = messageCopy.indexOf("=");
        int prefixDelIndex = messageCopy.indexOf(":");
        int prevPrefixDelIndex = -1;

        //	4)	find prefix delimiter closest to first key in key:value
        while (prefixDelIndex >= 0 && prefixDelIndex < keyValueDelIndex) {
            prevPrefixDelIndex = prefixDelIndex;
            prefixDelIndex = messageCopy.indexOf(":", prefixDelIndex + 1);
        }
        // No ':' before the first '=' means there is no prefix section, as in "//st=R;x:y", so the
        // message is treated as unparsable.
        if (prevPrefixDelIndex < 0) {
            return SmsProperties.getPropertiesObject(null, messageCopy);
        }
        // The prefix is the segment between the second-to-last and the last ':' before the first
        // key, so any leading sections such as "//X:" are dropped.
        String value = messageCopy.substring(0, prevPrefixDelIndex);
        if (value.lastIndexOf(":") >= 0) {
            value = value.substring(value.lastIndexOf(":") + 1);
        }

        // 5)	create a SmsProperties object according to prefix
        SmsContract.PrefixValue prefix = (SmsContract.PrefixValue) Utility.getEnumValue(SmsContract.PrefixValue.class, value);

        SmsProperties retSms = SmsProperties
                .getPropertiesObject(prefix, messageCopy);

        //	6)	Fill  SmsProperties object with received information
        try {
            // Always "//", because messages that do not start that way returned earlier.
            retSms.setSmsProperty("beginning", messageCopy.substring(0, 2));
            retSms.setSmsProperty("prefix", value);
            // Tokens are split on ';' and then on their first '=' only, so a value may itself
            // contain '='. Tokens without any '=' are skipped without error.
            StringTokenizer st = new StringTokenizer(messageCopy.substring(prevPrefixDelIndex + 1), ";");
            while (st.hasMoreTokens()) {
                String tok = st.nextToken();
                int del = tok.indexOf("=");
                if (del >= 0) {
                    retSms.setSmsProperty(tok.substring(0, del),
                            tok.substring(del + 1));
                }
            }
        } catch (IllegalArgumentException iae) {
            VVMLog.d("VVM", "parseFields failed during field population - skipping parsing", iae);
        }
        return retSms;
    }

    // hides the password field of an SMS before it is logged
    private static String maskPassword(String message) {
        // The word boundary keeps keys such as "xpw=" untouched, and the mask runs up to the next
        // ';'. Example: "u=a;pw=secret;srv=h" becomes "u=a;pw=***;srv=h".
        return message == null ? null : message.replaceAll("\\bpw=[^;]*", "pw=***");
    }

    /**
     * The SIM check answers asynchronously; only a true result goes on to the permission check and
     * the send, and false reports SIM_NOT_VALID to resultListener.
     */
    public void sendSms(final SmsContract.PrefixValue value, final Context context,
                        final ResultListener<Void> resultListener) {
        Utility.isSimValid(context.getApplicationContext(), new ResultListener<Boolean>() {
            @Override
            public void onResult(Boolean result) {
                if (result) {
                    doSendSms(value, context, resultListener);
                } else {
                    resultListener.onException(
                            new SendSmsException(SendSmsException.ExceptionCode.SIM_NOT_VALID));
                }
            }

            @Override
            public void onException(Exception e) {
            }
        });
    }

    /**
     * Uses the application context throughout, because the receivers registered below outlive the
     * call and must not hold on to a shorter-lived context.
     */
    private void doSendSms(final SmsContract.PrefixValue value, final Context context,
                           final ResultListener<Void> resultListener) {
        final Context appContext = context.getApplicationContext();

        // Without SEND_SMS no message is built and nothing is registered or sent.
        if (!PermissionHandler.getInstance().isPermissionGranted(Manifest.permission.SEND_SMS)) {
            VVMLog.e(TAG, "SEND_SMS permission not granted. SMS will not be send");
            return;
        }

        // Only STATUS, ACTIVATE, DEACTIVATE and DISABLE_KEY_VVM produce text; any other prefix
        // leaves message null, and the whole send block is skipped.
        String message = buildSMSMessageBeginning(value, appContext);
        if (message != null) {
            SmsManager smgr = SmsManager.getDefault();
            String action = "SMS_SENT";
            // The extras let the SMS_SENT receiver log exactly what was sent and from which
            // source. FLAG_UPDATE_CURRENT with request code 0 replaces the extras of an existing
            // matching PendingIntent, so the newest message wins.
            Intent sentIntent = new Intent(action);
            sentIntent.putExtra("SMS_SENT_MESSAGE", message);
            sentIntent.putExtra("SMS_SENT_SOURCE", Preferences.getPreferences(appContext).getSmsSource());
            PendingIntent sentPI = PendingIntent.getBroadcast(appContext,
                    0, sentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // The delivery report is requested on every send, but a receiver for it is registered
            // only in debug builds.
            PendingIntent deliveredPI = PendingIntent.getBroadcast(appContext,
                    0, new Intent("SMS_DELIVERED"), 0);
            String smsDestAddr = ConfigProviderManager.getInstance().getSmsDestAddress(DEST_ADDR);

            // A new receiver is registered for each send and unregisters itself after its first
            // SMS_SENT broadcast. RESULT_OK logs analytics only; the four listed failures each
            // notify MailService with STATUS_ERROR and record a matching activation error name;
            // any other result code only unregisters.
            appContext.registerReceiver(new BroadcastReceiver() {

                @Override
                public void onReceive(Context c, Intent in) {
                    int result = getResultCode();
                    switch (result) {
                        case Activity.RESULT_OK:
                            String message = in.getStringExtra("SMS_SENT_MESSAGE");
                            String sentSource = in.getStringExtra("SMS_SENT_SOURCE");
                            Map<String, String> logParams=new HashMap<String, String>();
                            logParams.put("message",message);
                            logParams.put("source",sentSource);
                            ExternalLogger.logEvent("Send server SMS", logParams);
                            VVMLog.d("VVM_Analytics", "ExternalLogger: SMS sent, message: " + message + ", source: " + sentSource);
                            VVMLog.d("VVM_VMAS", "SMS sent");
                            break;
                        case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                            MailService.actionOnSmsStatusReceived(appContext, STATUS_ERROR);
                            VVMLog.d("VVM_VMAS", "SMS Generic Failure");
                            Preferences.getPreferences(appContext).setLatestActivationErrorName(
                                    VVM.ErrorMessages.SMS_GENERIC_FAILURE, "Generic");
                            break;
                        case SmsManager.RESULT_ERROR_NO_SERVICE:
                            MailService.actionOnSmsStatusReceived(appContext, STATUS_ERROR);
                            VVMLog.d("VVM_VMAS", "SMS No service failure");
                            Preferences.getPreferences(appContext).setLatestActivationErrorName(
                                    VVM.ErrorMessages.SMS_NO_SERVICE, "Generic");
                            break;
                        case SmsManager.RESULT_ERROR_NULL_PDU:
                            MailService.actionOnSmsStatusReceived(appContext, STATUS_ERROR);
                            VVMLog.d("VVM_VMAS", "SMS NULL PDU failure");
                            Preferences.getPreferences(appContext).setLatestActivationErrorName(
                                    VVM.ErrorMessages.SMS_NULL_PDU, "Generic");
                            break;
                        case SmsManager.RESULT_ERROR_RADIO_OFF:
                            MailService.actionOnSmsStatusReceived(appContext, STATUS_ERROR);
                            VVMLog.d("VVM_VMAS", "SMS Radio Off failure");
                            Preferences.getPreferences(appContext).setLatestActivationErrorName(
                                    VVM.ErrorMessages.SMS_RADIO_OFF, "Generic");
                            break;
                    }
                    // unregisterReceiver throws when the receiver is no longer registered; the
                    // failure is logged so that it never escapes onReceive.
                    try {
                        appContext.unregisterReceiver(this);
                    } catch (Exception e) {
                        VVMLog.e("VVM", e.toString(), e);
                    }
                }
            }, new IntentFilter("SMS_SENT"));

            // Debug-only receiver that logs delivery success or cancellation and then removes
            // itself.
            if (VVM.isDebugBuild()) {
                appContext.registerReceiver(new BroadcastReceiver()
                {
                    @Override
                    public void onReceive(Context c, Intent in)
                    {
                        int result = getResultCode();
                        switch (result)
                        {
                            case Activity.RESULT_OK:
                                VVMLog.d("VVM", "SMS Delivered");
                                break;
                            case Activity.RESULT_CANCELED:
                                VVMLog.d("VVM", "SMS Delivery Canceled");
                                break;
                        }
                        appContext.unregisterReceiver(this);
                    }
                }, new IntentFilter("SMS_DELIVERED"));
            }

            // A null service centre address makes SmsManager use the default one. The text is
            // encoded as US-ASCII through the mime4j charset lookup, so non-ASCII characters
            // cannot be carried.
            try {
                smgr.sendDataMessage(smsDestAddr, null, DEST_PORT, message.getBytes(CharsetUtil.lookup("US-ASCII")),
                        sentPI, deliveredPI);
            } catch (Exception e) {
                VVMLog.e("VVM", "sendDataMessage (US ASCII byte array): " + message + "exception: " + e.toString());
            }
            // The listener learns only that the message was handed to SmsManager; the radio
            // outcome arrives later through the SMS_SENT receiver.
            resultListener.onResult(null);
            VVMLog.d("VVM", "sendDataMessage (US ASCII byte array): " + message);
        }
    }

    /**
     * Returns the whole text of the SMS. Example: ACTIVATE with a stored device type of 25 and no
     * transcript toggle gives "Activate:dt=25". DISABLE_KEY_VVM builds the same text as
     * DEACTIVATE.
     */
    private String buildSMSMessageBeginning(SmsContract.PrefixValue value, Context context) {
        String message = null;
        switch (value) {
            case STATUS:
                message = "STATUS";
                break;
            case ACTIVATE:
                message = "Activate:dt=" + getDeviceTypeForActivation(context);
                break;
            case DEACTIVATE:
                message = "Deactivate:dt=" + getDeviceTypeForDeactivationVvm(context);
                break;
            case DISABLE_KEY_VVM:
                message = "Deactivate:dt=" + getDeviceTypeForDeactivationVvm(context);
                break;
        }
        return message;
    }

    /**
     * Sends the reason reported by getInvalidReason as the single analytics parameter.
     */
    private static void logFlurryEventOnInvalidSms(SmsProperties smsProperties) {
        Map<String, String> logParams = new HashMap<>();
        logParams.put("Reason", smsProperties.getInvalidReason().toString());
        VVMLog.d("VVM_Analytics", "ExternalLogger: Invalid SMS Input: " + logParams);
        ExternalLogger.logEvent("Invalid SMS Input", logParams);
    }

    /**
     * Each constant pairs the numeric dt value sent in Activate and Deactivate SMS with a flag
     * that chooses which mocked device type, VVM or PVM, may override it.
     */
    public enum DeviceType {
        VVM_AMR_FALLBACK(16, "VVM Fallback", true),
        PVM_AMR_FALLBACK(25, "PVM Fallback", false);

        final int value;
        final String name;
        final boolean isVvm;

        DeviceType(int value, String name, boolean isVvm) {
            this.value = value;
            this.name = name;
            this.isVvm = isVvm;
        }

        /**
         * A mocked value from MockData takes precedence over the constant's own value. Both
         * branches store the result through setLastDeviceType, so every call overwrites the
         * persisted last device type.
         */
        public int getDeviceType(Context context) {
            Integer x = getMockedValue();
            int resultValue;

            if (x != null) {
                resultValue = x;
                setLastDeviceType(resultValue, context);
                VVMLog.d("VVM_MOCK", "Device type " + name + " mocked, used value: " + resultValue);
            } else {
                resultValue = getDeviceTypeNotMocked();
                setLastDeviceType(resultValue, context);
                VVMLog.d("VVM_MOCK", "Device type " + name + " not mocked, used value: " + resultValue);
            }

            return resultValue;
        }

        public int getDeviceTypeNotMocked() {
            VVMLog.d("VVM_MOCK", "getDeviceTypeNotMocked(), Device type " + name + ", used value: " + value);
            return value;
        }

        /**
         * A null result means no mock is set, which getDeviceType treats as the signal to use the
         * built-in value.
         */
        private Integer getMockedValue() {
            return isVvm
                    ? MockData.getInstance().getEnvironmentConfig().getDeviceTypeVvm()
                    : MockData.getInstance().getEnvironmentConfig().getDeviceTypePvm();
        }

        /**
         * Exchanges 16 and 25 and returns any other value unchanged, so -1 (unknown) stays -1.
         */
        public static int swapDeviceType(int lastDeviceType) {
            int swappedDeviceType;

            if (lastDeviceType == VVM_AMR_FALLBACK.value) {
                swappedDeviceType = PVM_AMR_FALLBACK.value;
            } else if (lastDeviceType == PVM_AMR_FALLBACK.value) {
                swappedDeviceType = VVM_AMR_FALLBACK.value;
            } else {
                swappedDeviceType = lastDeviceType;
            }

            return swappedDeviceType;
        }
    }

    /**
     * Takes the stored device type, or, when none is stored (-1), the PVM fallback, which
     * getDeviceType also persists. The swap applies only to the returned value. Example: stored 16
     * with request type TurnOnOffTranscript sends 25 while preferences keep 16; stored -1 stores
     * and swaps 25, so it sends 16.
     */
    private static int getDeviceTypeForActivation(Context context) {
        Preferences preferences = Preferences.getPreferences(context);
        int deviceType = preferences.getDeviceType();
        boolean isSwapDeviceType = preferences.getAccountRequestType() == AccountManager.AccountRequestType.TurnOnOffTranscript;
        if (deviceType == -1) {
            deviceType = DeviceType.PVM_AMR_FALLBACK.getDeviceType(context);
        }
        return isSwapDeviceType ? DeviceType.swapDeviceType(deviceType) : deviceType;
    }

    /**
     * Transcript-as-SMS selects the VVM type (16 unless mocked), otherwise the PVM type (25 unless
     * mocked); either way the choice is also stored as the last device type.
     */
    private static int getDeviceTypeForDeactivationVvm(Context context) {
        boolean isTranscriptSmsEnable = Preferences.getPreferences(context).getTranscriptAsSms();
        return isTranscriptSmsEnable
                ? DeviceType.VVM_AMR_FALLBACK.getDeviceType(context)
                : DeviceType.PVM_AMR_FALLBACK.getDeviceType(context);

    }

    /**
     * Uses the first stored account, or a new unsaved Account when none exists. The prefix
     * comparisons ignore case.
     */
    public static void processSms(Context context, SmsProperties property) {
        Account accounts[] = Preferences.getPreferences(context).getAccounts();
        Account accoutToMatch;
        if (accounts.length > 0) {
            accoutToMatch = accounts[0];
        } else {
            accoutToMatch = new Account();
        }
        boolean checkSimCard = Preferences.getPreferences(context).isMsisdnCheckNeeded();
        String prefix = property.getSmsPropertyValue("prefix");
        // Light validation is enough for routing here; processStatusSMS turns full validation back
        // on later.
        property.skipFullValidation(true);
        if (!property.isValid()) {
            VVMLog.w("VVM_VMAS", "Attempt to process invalid SmsProperties!");
            processInvalidSms(context, property);
            return;
        }
        // Only SYNC and STATUS are handled; any other valid prefix is reported as an invalid SMS.
        if (!prefix.equalsIgnoreCase(SmsContract.PrefixValue.SYNC.name())
                && !prefix.equalsIgnoreCase(SmsContract.PrefixValue.STATUS.name())) {
            VVMLog.w("VVM_VMAS", "Attempt to process SmsProperties with unsupported prefix!");
            processInvalidSms(context, property);
            return;
        }

        // SYNC is dropped silently while an MSISDN check is pending, but STATUS is always handled
        // because it carries the data that check needs.
        if (prefix.equalsIgnoreCase(SmsContract.PrefixValue.SYNC.name()) && !checkSimCard) {
            processSyncSMS(context, property, accoutToMatch);
        } else if (prefix.equalsIgnoreCase(SmsContract.PrefixValue.STATUS.name())) {
            processStatusSMS(context, property, accoutToMatch);
        }
    }

    /**
     * Logs the invalid SMS event and sets the matching activation error name.
     */
    private static void processInvalidSms(Context context, SmsProperties property) {
        VVMLog.d(TAG, "processInvalidSms =" + maskPassword(property.getOriginMessage()));

        // While an MSISDN check is pending, a missing status is only logged and no error name is
        // recorded.
        boolean checkSimCard = Preferences.getPreferences(context).isMsisdnCheckNeeded();
        String prefix = property.getSmsPropertyValue("prefix");

        String ipt = property.getSmsPropertyValue(SmsContract.StatusSmsKey.ipt);
        String u = property.getSmsPropertyValue(SmsContract.StatusSmsKey.u);
        String pw = property.getSmsPropertyValue(SmsContract.StatusSmsKey.pw);
        // srv goes through extractValueOfSmsProp so that a mocked srv counts here in the same way
        // as in processStatusSMS.
        String srv = extractValueOfSmsProp(property, SmsContract.StatusSmsKey.srv);

        logFlurryEventOnInvalidSms(property);

        // For SYNC and STATUS the first failing check sets the error name: a missing st gives
        // PROCESS_SMS_MISSING_STATUS, and a missing srv, ipt, u or pw gives
        // INCOMING_URI_SYNTAX_EXCEPTION.
        if (!TextUtils.isEmpty(prefix) && (prefix.equalsIgnoreCase(SmsContract.PrefixValue.SYNC.name()) || prefix
                .equalsIgnoreCase(SmsContract.PrefixValue.STATUS.name()))) {

            String st = property.getSmsPropertyValue(SmsContract.StatusSmsKey.st);
            if (TextUtils.isEmpty(st)) {
                VVMLog.d("VVM", "SMS error: missing status");
                if (!checkSimCard) {
                    Preferences.getPreferences(context).setLatestActivationErrorName(
                            VVM.ErrorMessages.PROCESS_SMS_MISSING_STATUS, "Generic");
                }
                return;
            }

            if (TextUtils.isEmpty(srv) || TextUtils.isEmpty(ipt) || TextUtils.isEmpty(u) || TextUtils.isEmpty(pw)) {
                Preferences.getPreferences(context).setLatestActivationErrorName(
                        VVM.ErrorMessages.INCOMING_URI_SYNTAX_EXCEPTION, "Generic");
                return;
            }

            // Building the URI checks that the fields combine into a valid IMAP address; a
            // malformed host, or a non-numeric ipt such as "99x", records
            // INCOMING_URI_SYNTAX_EXCEPTION.
            try {
                URI uri = new URI("imap+ssl+", u + ":" + pw, srv, Integer.parseInt(ipt), null, null, null);
            } catch (URISyntaxException | NumberFormatException use) {
                VVMLog.e("VVM", use.toString(), use);
                Preferences.getPreferences(context).setLatestActivationErrorName(
                        VVM.ErrorMessages.INCOMING_URI_SYNTAX_EXCEPTION, "Generic");
                return;
            }
        } else {
            // For any other prefix the error name is recorded only when no MSISDN check is
            // pending.
            if (checkSimCard) {
                VVMLog.d("VVM_VMAS", "SMS error: unexpected prefix while checking MSISDN - " + prefix);
            } else {
                VVMLog.d("VVM_VMAS", "SMS error: prefix not supported - " + prefix);
                Preferences.getPreferences(context).setLatestActivationErrorName(
                        VVM.ErrorMessages.PROCESS_SMS_PREFIX_UNSUPPORTED, "Generic");
            }
            return;
        }
    }

    /**
     * After an update, the device type is restored first. If it is still unknown, a STATUS SMS is
     * sent in place of any sync, whatever the ev value.
     */
    private static void processSyncSMS(Context context, SmsProperties property, Account account) {
        String ev = property.getSmsPropertyValue(SmsContract.SyncSmsKey.ev);
        restoreLastDeviceType(context);
        if (!isLastDeviceTypeKnown(context)) {
            VVMLog.d("VVM", "processSyncSMS: send STATUS SMS");
            new SmsController().sendSms(SmsContract.PrefixValue.STATUS, context, new ResultListener<Void>() {
                @Override
                public void onResult(Void result) {
                    VVMLog.d("VVM", "STATUS SMS sent.");
                }

                @Override
                public void onException(Exception exception) {
                    VVMLog.d("VVM", "Exception during sending STATUS SMS!", exception);
                }
            });
        } else if (ev.equalsIgnoreCase(SmsContract.EvValue.NM.name())) {
            VVMLog.d("VVM", "Received SYNC:NM sms");
            MailService.actionSyncInbox(context, null);
        } else if (ev.equalsIgnoreCase(SmsContract.EvValue.GU.name())) {
            VVMLog.d("VVM", "Received SYNC:GU sms");
            MailService.actionSyncGreetings(context);
            if (account.mProvStatus == Account.ProvisionStatus.N) {
                MailService.actionCloseNut(context);
            }
        } else {
            VVMLog.d("VVM", "SMS ignored: " + ev);
        }
    }

    /**
     * Calls getDeviceTypeForActivation only for its side effect: when the stored type is -1, the
     * PVM fallback is fetched and persisted. The returned value is discarded.
     */
    private static void restoreLastDeviceType(Context context) {
        Preferences preferences = Preferences.getPreferences(context);
        if (preferences.isAfterUpdateExecution()) {
            getDeviceTypeForActivation(context);
        }
    }

    /**
     * The checks run in a fixed order: rc parse, MSISDN save, migration, request type None,
     * initial status check, full validation, then the rc and st handling and finally the account
     * setup.
     */
    private static void processStatusSMS(Context context, SmsProperties property, Account account) {
        boolean checkSimCard = Preferences.getPreferences(context).isMsisdnCheckNeeded();

        // rc, st and srv may come from debug mocks; u, ipt and pw are always read from the SMS
        // itself.
        String rc = extractValueOfSmsProp(property, SmsContract.StatusSmsKey.rc);
        String st = extractValueOfSmsProp(property, SmsContract.StatusSmsKey.st);
        String msisdn = property.getSmsPropertyValue(SmsContract.StatusSmsKey.u);

        // The previous values are captured so they can be put back if the message is blocked
        // because the request type is None.
        String prevActivationStatus = Preferences.getPreferences(context).getLatestActivationStatus();
        String prevActivationRc = Preferences.getPreferences(context).getLatestActivationReturnCode();

        // Status and return code are stored before any validation, so even a message rejected
        // later leaves them updated, except on the None path.
        Preferences.getPreferences(context).setLatestActivationStatus(st);
        Preferences.getPreferences(context).setLatestActivationReturnCode(rc);

        Map<String, String> logParams = new HashMap<String, String>();
        String statusAndRc = String.format("st=%s;rc=%s", st, rc);
        logParams.put("status and rc", statusAndRc);
        ExternalLogger.logEvent("Received status SMS", logParams);

        VVMLog.d("VVM_Analytics", "ExternalLogger: Status SMS received, status and rc: " + statusAndRc);

        String srv = extractValueOfSmsProp(property, SmsContract.StatusSmsKey.srv);

        int rcInt;
        // A non-numeric rc ends processing through the invalid-SMS path.
        try {
            rcInt = Integer.parseInt(rc);
        } catch (NumberFormatException nfe) {
            VVMLog.w("VVM_VMAS", "Attempt to process SmsProperties with invalid rc!");
            processInvalidSms(context, property);
            return;
        }

        VVMLog.d("VVM_VMAS", "Received STATUS sms: rc =" + rc);
        // Runs before the migration and blocking checks, so a server-reported MSISDN is saved even
        // when the rest of the message is ignored.
        handleMSISDN(msisdn, context);

        // Check if user was migrated to MVVM by SMS.
        if (handleMigrationComplete(context, new MigrationData(srv, rcInt, st,
                Preferences.getPreferences(context).getDeviceType()))) {
            return;
        }

        // With no pending account request the message is discarded, and the stored status and
        // return code are rolled back to their earlier values.
        if (Preferences.getPreferences(context).getAccountRequestType() == AccountManager.AccountRequestType.None) {
            VVMLog.d("VVM_VMAS", "AccountRequestType is none, STATUS SMS is blocked");
            Preferences.getPreferences(context).setLatestActivationStatus(prevActivationStatus);
            Preferences.getPreferences(context).setLatestActivationReturnCode(prevActivationRc);
            return;
        }

        // Check if an initial status check is in progress and activation was requested.
        if (handleInitialStatusCheck(context)) {
            return;
        }

        // Full validation is deferred until now, so migration and initial-status handling work
        // even on messages that would fail it.
        property.skipFullValidation(false);
        if (!property.isValid()) {
            VVMLog.w("VVM", "Attempt to process invalid SmsProperties!");
            processInvalidSms(context, property);
            return;
        }
        // For non-success codes: with an MSISDN check pending, the error is only logged;
        // SystemError reports STATUS_ERROR; SubscriberError deactivates the account and reports
        // STATUS_UNKNOWN. Any other rc value returns with no further action.
        if (rcInt != SmsContract.RcValue.Success.getValue()) {
            // check error code
            if (checkSimCard) {
                VVMLog.e("VVM", "error received while checking MSISDN");
            } else if (rcInt == SmsContract.RcValue.SystemError.getValue()) {
                VVMLog.d("VVM", "SMS error: rc = " + rc);
                MailService.actionOnSmsStatusReceived(context, STATUS_ERROR);
                Preferences.getPreferences(context).setLatestActivationErrorName(
                        VVM.ErrorMessages.PROCESS_SMS_SYSTEM_ERROR, "Generic");
            } else if (rcInt == SmsContract.RcValue.SubscriberError.getValue()) {
                // There are two types of Subscriber Error:
                // Not Provisioned (st=U;rc=2)
                // Unspecified Subscriber error (st=other_than_U;rc=2).

                if (((Account.isDefaultAccountCreated(context)) && (st != null)
                        && (st.equalsIgnoreCase(Account.ProvisionStatus.U.name())))
                        && (blockOnStURc2(context))) {
                    // The block needs a created default account, st equal to U ignoring case, and
                    // blockOnStURc2 returning true; the next st=U;rc=2 in a row then passes and
                    // deactivates the account.
                    VVMLog.d("VVM", "Blocked first SMS with st=U;rc=2");
                    return;
                }
                account.setActivated(false);
                account.save(Preferences.getPreferences(context));
                Preferences.getPreferences(context).setLatestActivationErrorName(
                        VVM.ErrorMessages.PROCESS_SMS_NOT_PROVISIONED, "Generic");
                MailService.actionOnSmsStatusReceived(context, STATUS_UNKNOWN);
            }
            return;
        } else {

            // reset invalid status sms flag after valid status sms is received
            Preferences.getPreferences(context).unmarkInvalidStatusSms();

            // Any success clears the invalid-status marker above, so the next st=U;rc=2 is blocked
            // once again.
            VVMLog.d("VVM", "SMS STATUS or ACTIVATE response status:" + st);

            // valueOf is case-sensitive, so st=r is rejected as unknown even though the branches
            // below compare ignoring case.
            if (!checkSimCard && st != null) {
                Account.ProvisionStatus provisionStatus;
                try {
                    provisionStatus = Account.ProvisionStatus.valueOf(st);
                } catch (IllegalArgumentException iae) {
                    VVMLog.w("VVM", "Attempt to process SmsProperties with unknown status!");
                    processInvalidSms(context, property);
                    return;
                }
                account.setProvisionStatus(provisionStatus);
                // P deactivates the account, reports PROVISIONED and stores the disabled code;
                // after an update, activation is also started. Processing stops before any store
                // setup.
                if (st.equalsIgnoreCase(Account.ProvisionStatus.P.name())) {
                    account.setActivated(false);
                    account.save(Preferences.getPreferences(context));
                    MailService.actionOnSmsStatusReceived(context, STATUS_PROVISIONED);
                    DisabledHexCodeHandler.setDisabledCode(context, VVM.ErrorMessages.DISABLED_ST_P);
                    if (Preferences.getPreferences(context).isAfterUpdateExecution()) {
                        MailService.actionActivateVVM(context);
                    }
                    return;
                } else if (st.equalsIgnoreCase(Account.ProvisionStatus.U.name())) {
                    account.setActivated(false);
                    account.save(Preferences.getPreferences(context));
                    MailService.actionOnSmsStatusReceived(context, STATUS_UNKNOWN);
                    DisabledHexCodeHandler.setDisabledCode(context, VVM.ErrorMessages.DISABLED_ST_U);
                    return;
                } else if (st.equalsIgnoreCase(Account.ProvisionStatus.B.name())) {
                    account.setActivated(false);
                    account.save(Preferences.getPreferences(context));
                    MailService.actionOnSmsStatusReceived(context, STATUS_BLOCKED);
                    Preferences.getPreferences(context).setLatestActivationErrorName(
                            VVM.ErrorMessages.PROCESS_SMS_BLOCKED,
                            HexErrorCodeGenerator.getServerTypeForErrorGroup(context));
                    return;
                } else if (st.equalsIgnoreCase(Account.ProvisionStatus.R.name())) {
                    AccountManager.AccountRequestType requestType =
                            Preferences.getPreferences(context).getAccountRequestType();

                    if (requestType == AccountManager.AccountRequestType.TurnOnOffTranscript) {
                        int lastDeviceType = Preferences.getPreferences(context).getDeviceType();
                        int swappedDeviceType = DeviceType.swapDeviceType(lastDeviceType);
                        VVMLog.d("VVM", "Swap Device type: " + lastDeviceType + " -> " + swappedDeviceType);
                        Preferences.getPreferences(context).setDeviceType(swappedDeviceType);
                    }
                }
            }

            String ipt = property.getSmsPropertyValue(SmsContract.StatusSmsKey.ipt);
            String u = property.getSmsPropertyValue(SmsContract.StatusSmsKey.u);
            String pw = property.getSmsPropertyValue(SmsContract.StatusSmsKey.pw);
            // Without all four connection fields the account is left as it is and nothing is
            // reported.
            if (TextUtils.isEmpty(srv) || TextUtils.isEmpty(ipt) || TextUtils.isEmpty(u) || TextUtils.isEmpty(pw)) {
                return;
            }

            URI uri;
            try {
                // Example: u=5551234, pw=x, srv=h and ipt=993 give "imap+ssl+://5551234:x@h:993".
                uri = new URI("imap+ssl+", u + ":" + pw, srv, Integer.parseInt(ipt), null, null, null);

            } catch (URISyntaxException use) {
                VVMLog.e("VVM", use.toString(), use);
                Preferences.getPreferences(context).setLatestActivationErrorName(
                        VVM.ErrorMessages.INCOMING_URI_SYNTAX_EXCEPTION,
                        HexErrorCodeGenerator.getServerTypeForErrorGroup(context));
                return;
            }
            // The check compares the normalized username part with the stored MSISDN. When the
            // stored one holds the invalid sentinel, the MSISDN saved from the server is used. A
            // mismatch reports SIM_SWAP and stops; a match clears both the check and SIM-switch
            // flags.
            if (checkSimCard) {
                String msisdnFromUsername = extractMSISDN(u);
                String oldMsisdn = Preferences.getPreferences(context).getMsisdn();

                if ("ZZZZ_TMO_INVALID_MSISDN_AAAA".equals(oldMsisdn)) {
                    oldMsisdn = Utility.normalizeMsisdn(Preferences.getPreferences(context).getSavedMsisdnFromServer());
                    VVMLog.d("VVM", "MSISDN check, old msisdn (from server): " + oldMsisdn);
                } else {
                    VVMLog.d("VVM", "MSISDN check, old msisdn: " + oldMsisdn);
                }

                if (!oldMsisdn.equals(msisdnFromUsername)) {
                    VVMLog.d("VVM", "SIM swap detected based on server reported MSISDN, old msisdn: "
                            + oldMsisdn + ", server msisdn: " + msisdnFromUsername);
                    MailService.actionOnSmsStatusReceived(context, STATUS_SIM_SWAP);
                    return;
                } else { // MSISDN did not change, MSISDN check is done
                    Preferences.getPreferences(context).setMsisdnCheckNeeded(false);
                    Preferences.getPreferences(context).setSimSwitch(false);
                }
            }

            // The UUID is taken from the username only the first time, so later username changes
            // keep the original UUID and its local database name.
            if (account.getUuid() == null) {
                account.setUuid(u);
            }

            // The local store URI is derived from the UUID's database path and, like the UUID, is
            // set only once.
            if (account.getLocalStoreUri() == null) {
                String localUri = "local://localhost" + context.getDatabasePath(
                        account.getUuid() + ".db");
                account.setLocalStoreUri(localUri);
            }

            String oldStoreUri = account.getStoreUri();
            // When the server address changes, the Store registered under the old URI is removed
            // before the new URI is saved.
            if (oldStoreUri != null && !oldStoreUri.equals(uri.toString())) {
                Store.removeInstance(oldStoreUri);
            }
            account.setStoreUri(uri.toString());

            account.setDeletePolicy(2);
            int greetingLen;
            int tuiPassMaxLen = 0;
            int tuiPassMinLen = 0;
            // pw_len has the form "min-max": "4-7" gives min 4 and max 7, while a value with no
            // dash or a leading dash leaves both at 0. A bad number in either field, or in g_len,
            // exits through the invalid-SMS path before the account is saved.
            try {
                greetingLen = Integer.parseInt(property
                        .getSmsPropertyValue(SmsContract.StatusSmsKey.g_len));
                String tuipassLenStr = property.getSmsPropertyValue(SmsContract.StatusSmsKey.pw_len);
                int i = tuipassLenStr.indexOf('-');

                if ( i > 0 ) {
                    tuiPassMinLen = Integer.parseInt(tuipassLenStr.substring(0, i));
                    tuiPassMaxLen = Integer.parseInt(tuipassLenStr.substring(i + 1, tuipassLenStr.length()));
                }
            } catch (NumberFormatException nfe) {
                VVMLog.w("VVM", "Attempt to process SmsProperties with invalid length fields!");
                processInvalidSms(context, property);
                return;
            }
            account.setGreetingLen(greetingLen);

            account.setTUIPassMaxLen(tuiPassMaxLen);
            account.setTUIPassMinLen(tuiPassMinLen);
            // Only R and N activate the account; other statuses that reach here keep the previous
            // activated flag.
            if (account.mProvStatus == Account.ProvisionStatus.R
                    || account.mProvStatus == Account.ProvisionStatus.N) {
                account.setActivated(true);
            }
            account.save(Preferences.getPreferences(context));
            // The SIM serial and the device MSISDN are fetched one after the other. MailService
            // hears READY or NEW only after both lookups succeed, because the exception callbacks
            // do nothing.
            Utility.getSimSerialNumber(context, new ResultListener<String>() {
                @Override
                public void onResult(String simSerialNumber) {
                    Preferences.getPreferences(context).setSimSerialNumber(simSerialNumber);
                    // Resets the serial used by the previous MSISDN check to the invalid sentinel
                    // after a successful setup.
                    Preferences.getPreferences(context).setPrevMsisdnCheckSimSerialNumber("ZZZZ_TMO_INVALID_SIM_SERIAL_NUMBER_AAAA");

                    Utility.getMsisdn(context, new ResultListener<String>() {
                        @Override
                        public void onResult(String msisdnResult) {
                            Preferences.getPreferences(context).setMsisdn(msisdnResult);
                            // Save MSISDN from server
                            String msisdn = extractMSISDN(u);
                            VVMLog.d("VVM", "parsed MSISDN: " + msisdn);
                            Preferences.getPreferences(context).setMsisdnFromServer(msisdn);
                            // When the device cannot report its own MSISDN, the one parsed from
                            // the server username is stored as the MSISDN.
                            if ("ZZZZ_TMO_INVALID_MSISDN_AAAA".equals(msisdnResult)) {
                                Preferences.getPreferences(context).setMsisdn(msisdn);
                            }
                            if (account.mProvStatus == Account.ProvisionStatus.R) {
                                MailService.actionOnSmsStatusReceived(context, STATUS_READY);
                            } else if (account.mProvStatus == Account.ProvisionStatus.N) {
                                MailService.actionOnSmsStatusReceived(context, STATUS_NEW);
                            }
                        }

                        @Override
                        public void onException(Exception e) {
                            /* do nothing */
                        }
                    });
                }

                @Override
                public void onException(Exception e) {
                    /* do nothing */
                }
            });
        }
    }

    /**
     * An empty or null username is skipped. Otherwise the normalized server value replaces the
     * stored MSISDN only when they differ.
     */
    private static void handleMSISDN(String msisdn, Context context) {
        Preferences preferences = Preferences.getPreferences(context);

        if (msisdn != null && !msisdn.isEmpty()) {
            // Save MSISDN from server
            String msisdnFromServer = extractMSISDN(msisdn);
            String currentMsisdn = preferences.getMsisdn();

            if (currentMsisdn.equals(msisdnFromServer)) {
                Log.d(TAG, "MSISDN did not change");
            } else {
                VVMLog.d("VVM", "MSISDN changed, old preferencesMSISDN: " + currentMsisdn
                        + ", new serverMSISDN: " + msisdnFromServer);
                Utility.saveMsisdn(context, msisdnFromServer);
            }
        }
    }

    // extract MSISDN from username field in STATUS SMS (the part before "@"), normalized
    static String extractMSISDN(String username) {
        String msisdn = username;
        if (msisdn.contains("@")) {
            // Cuts at the first '@', so "5551234@h" normalizes "5551234"; a username without '@'
            // is normalized whole.
            return Utility.normalizeMsisdn(msisdn.substring(0, msisdn.indexOf("@")));
        } else {
            return Utility.normalizeMsisdn(msisdn);
        }
    }

    // return true if an initial status check was in progress and activation was requested
    private static boolean handleInitialStatusCheck(Context context) {
        // The flag is cleared before activate is called, so a later STATUS SMS goes through normal
        // processing and does not start another activation.
        VVMLog.d(TAG, "handleInitialStatusCheck:");
        AccountManager accountManager = AccountManager.getInstance(context);
        if (accountManager.isInitialStatusCheckInProgress()) {
            // Reset status check flag.
            accountManager.resetInitialStatusCheckFlag();
            accountManager.activate();
            VVMLog.d(TAG, "handleInitialStatusCheck: returning true, activation requested");
            return true;
        } else {
            // proceed with status processing
            return false;
        }
    }

    // return true if User was migrated to MVVM by SMS
    private static boolean handleMigrationComplete(Context context, MigrationData data) {
        // The flag is stored on every STATUS SMS, including false, so it always reflects the
        // latest message. Returns true, ending processing, only when migrated and the fallback
        // flow is not active.
        boolean isMigratedBySms = data.isMigrated();
        Preferences.getPreferences(context).setIsMVVMMigratedBySMS(isMigratedBySms);
        if (isMigratedBySms) {
            migrateUser(context, data);
            // Stop processing status SMS if FallBackFlow is not active.
            if (!VMASFallbackFlowController.getInstance(context).isFallbackFlowType()) {
                return true;
            }
        }
        return false;
    }

    private static void migrateUser(Context context, MigrationData migrationData) {
        // Logs which of srv or rc signalled the migration, then checks the migration status when
        // exactly one account exists, or otherwise broadcasts a request to start activation.
        VVMLog.v("VVM_VMAS", "User is migrated to MVVM by SMS "
                + "(srv: " + migrationData.srv + ", rc: " + migrationData.rc + ")");
        HashMap<String, String> logParams = new HashMap<>();
        logParams.put("isMigratedBySrv", String.valueOf(migrationData.isMigratedBySrv()));
        logParams.put("isMigratedByRc", String.valueOf(migrationData.isMigratedByRc()));
        logParams.put("srv", migrationData.srv);
        logParams.put("rc", String.valueOf(migrationData.rc));
        ExternalLogger.logEvent("User is migrated to MVVM by SMS", logParams);

        if (hasAccount(context)) {
            // if User has account, MVVM sends check migration status
            VVMLog.v("VVM_SmsController", "Check existing user status using FlowController.");
            MailService.actionCheckMigrationStatus(context);
        } else {
            // if User does not have account, MVVM starts activation
            VVMLog.v("VVM_SmsController", "Sending PERFORM_ACTIVATION_ACTION"
                    + " broadcast to start MVVM activation.");
            FlowController.sendPerformActivationBroadcast(context);
        }
    }

    private static boolean hasAccount(Context context) {
        // True only for exactly one stored account; zero or several accounts count as none.
        return Preferences.getPreferences(context).getAccounts().length == 1;
    }

    // returns true if message with st=U&rc=2 shall be blocked
    // returns false if message with st=U&rc=2 shall be processed
    private static boolean blockOnStURc2(Context context) {
        // Alternates between calls: the first st=U;rc=2 sets the marker and is blocked, the second
        // clears it and is processed. A successful STATUS SMS also clears the marker.
        if (Preferences.getPreferences(context).hasInvalidStatusSms()) {
            // Ignore but reset flag, so valid provisioning U should be processed again
            Preferences.getPreferences(context).unmarkInvalidStatusSms();
            return false;
        } else {
            // First st=U&rc=2 should be blocked
            Preferences.getPreferences(context).markInvalidStatusSms();
            return true;
        }
    }

    /**
     * Reads a property value; in debug builds a mocked SMS config value takes precedence.
     */
    protected static String extractValueOfSmsProp(SmsProperties property, SmsContract.StatusSmsKey smsKey) {
        // Only debug builds consult the mock, and only st, rc and srv can be mocked; any other key
        // always comes from the SMS.
        if (VVM.isDebugBuild()) {
            if (whenSmsConfigHasValue(smsKey)) {
                return whenSmsConfigGet(smsKey);
            }
        }
        return property.getSmsPropertyValue(smsKey);
    }

    protected static boolean whenSmsConfigHasValue(SmsContract.StatusSmsKey smsKey) {
        // Reports whether a mock exists for st, rc or srv; every other key gives false.
        SmsConfig smsConfig = MockData.getInstance().getSmsConfig();
        switch (smsKey) {
            case st:
                return smsConfig.hasSt();
            case rc:
                return smsConfig.hasRc();
            case srv:
                return smsConfig.hasSrv();
            default:
                return false;
        }
    }

    protected static String whenSmsConfigGet(SmsContract.StatusSmsKey smsKey) {
        // Paired with whenSmsConfigHasValue; the null default is never reached through
        // extractValueOfSmsProp, because that method asks here only after a true check.
        SmsConfig smsConfig = MockData.getInstance().getSmsConfig();
        switch (smsKey) {
            case st:
                return smsConfig.getSt();
            case rc:
                return smsConfig.getRc();
            case srv:
                return smsConfig.getSrv();
            default:
                return null;
        }
    }

    @VisibleForTesting
    public static void setLastDeviceType(int deviceType, Context context) {
        Preferences.getPreferences(context).setDeviceType(deviceType);
    }

    public static boolean isLastDeviceTypeKnown(Context context) {
        // -1 marks an unknown device type, which makes a SYNC SMS trigger a STATUS SMS.
        return Preferences.getPreferences(context).getDeviceType() != -1;
    }
}
