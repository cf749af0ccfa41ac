/*
 * Parses VVM server SMS text into SmsProperties and sends the STATUS, activation and deactivation
 * requests as binary data SMS. processSms routes each parsed message. Invalid or unsupported
 * messages only record an activation error name in Preferences. SYNC events start inbox or
 * greeting syncs through MailService. Successful STATUS replies update the first stored Account
 * with IMAP credentials, password limits and provisioning state, then report the outcome to
 * MailService. Preferences is the shared state throughout, notably the MSISDN-check flag: it stops
 * SYNC handling and most error recording, and makes STATUS replies verify the server-reported
 * number instead of changing provisioning status.
 */
package com.gardeza.service.vvm;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.text.TextUtils;

import com.flurry.android.FlurryAgent;
import com.gardeza.service.vvm.mail.Store;
import com.gardeza.service.vvm.service.MailService;
import com.gardeza.service.vvm.sms.SendSmsException;
import com.gardeza.service.vvm.sms.SmsContract;
import com.gardeza.service.vvm.sms.SmsProperties;
import com.valsaro.apache.james.mime4j.util.CharsetUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class SmsController {

    /**
     * parseFields() Convert a fully formatted SMS into its SmsProperties
     * equivalent
     *
     * @param message a String containing the SMS value
     * @return a SmsProperties object with the initialized values
     */
    public static SmsProperties parseFields(String message) {
        SmsProperties smsProps;
        // Empty input, a missing leading "//", or no '=' or ':' anywhere all return the properties
        // object built from a null prefix, never null itself.
        if (TextUtils.isEmpty(message)) {
        	smsProps = SmsProperties.getPropertiesObject(null);
        } else if (!message.startsWith("//")) {
        	smsProps = SmsProperties.getPropertiesObject(null);
        } else if (!message.contains("=")) {
        	smsProps = SmsProperties.getPropertiesObject(null);
        } else if (!message.contains(":")) {
        	smsProps = SmsProperties.getPropertiesObject(null);
        } else {
            // This message is in the format expected for a VVM SMS.
            // Extract the first colon after the first equals sign (first field).
            // The text before represents the prefix. The text after is the value for that prefix
            int firstEqualSignIdx = message.indexOf("=");
            // Walks every colon before the first '=' and keeps the last one, so the prefix ends
            // right before the first field; for "//VVM:STATUS:st=N;rc=0" the colons at 5 and 12
            // precede the '=' at 15, leaving 12.
            int prevColonIdx = -1;
            int idx = message.indexOf(":");
            while ((idx >= 0) && (idx < firstEqualSignIdx)) {
            	prevColonIdx = idx;
            	idx = message.indexOf(":", idx + 1);
            }
            idx = prevColonIdx; // index of colon will be saved in idx for use outside loop
            if (idx < 0) {
            	// no colon before the first field, so there is no prefix
            	return SmsProperties.getPropertiesObject(null);
            }
            // Colon index has been set. Use this to parse and store prefix
            String prefix = message.substring(0, idx);
            // Keeps only the text after the previous colon, so "//VVM:STATUS" becomes "STATUS";
            // with no earlier colon, as in "//STATUS:st=N", the prefix keeps the leading "//".
            if (prefix.lastIndexOf(":") >= 0) {
            	prefix = prefix.substring(prefix.lastIndexOf(":") + 1);
            }
            // Colon index has been set. Use this to populate SmsProperties object
            smsProps = SmsProperties.getPropertiesObject(Utility.getEnumValue(
            		SmsContract.PrefixValue.class, prefix));
            try {
				// "beginning" always stores the first two characters, which the startsWith check
				// above guarantees are "//".
				smsProps.setSmsProperty("beginning", message.substring(0, "//".length()));
				smsProps.setSmsProperty("prefix", prefix);
				// Fields after the prefix colon are split on ';'. A field without '=' is skipped,
				// and a value keeps everything after the field's first '=', so "a=b=c" stores
				// "b=c" under "a".
				StringTokenizer st = new StringTokenizer(message.substring(idx + 1), ";");
				while (st.hasMoreTokens()) {
				    String field = st.nextToken();
				    idx = field.indexOf("=");
				    if (idx >= 0) {
				    	smsProps.setSmsProperty(field.substring(0, idx), field.substring(idx + 1));
				    }
				}
			} catch (IllegalArgumentException e) {
				// If any setSmsProperty call throws IllegalArgumentException, the remaining fields
				// stay unset but the partly filled object is still returned.
				Log.d("VVM", "parseFields failed during field population - skipping parsing");
			}
        }
        return smsProps;
    }

    /**
     * Send SMS message to server based on the message type.
     *
     * @param smsPrefix a PrefixValue enum indicating the message type to send
     *            (valid values: ACTIVATE, DEACTIVATE, STATUS)
     * @throws SendSmsException if the sim is not valid
     */
    public void sendSms(SmsContract.PrefixValue smsPrefix, Context context0) throws SendSmsException {

    	// The application context is used so the receivers registered below are tied to the
    	// application rather than to the caller, whose context may end before the send result
    	// arrives.
    	final Context context = context0.getApplicationContext();

    	// When the SIM check fails, nothing is sent and no receiver is registered.
    	if (!Utility.isSimValid(context)) {
    		throw new SendSmsException(SendSmsException.ExceptionCode.SIM_NOT_VALID);
    	}

        String text = null;
        // Only STATUS, ACTIVATE and DEACTIVATE produce text; any other prefix leaves text null, so
        // the method returns without sending or registering anything.
        switch (smsPrefix) {
			case STATUS:
				text = "STATUS";
				break;

            case ACTIVATE:
                // The dt value comes from getDeviceType and so depends on the transcription-as-SMS
                // preference; DEACTIVATE always sends a fixed dt.
                text = "Activate:dt=" + getDeviceType(context);
                break;

            case DEACTIVATE:
                text = "Deactivate:dt=6";
                break;

            default:
                break;
        }

        if (text != null) {
            SmsManager sm = SmsManager.getDefault();

            // use intentfilter and broadcast receiver to capture
            // whether the message has been sent successfully or not, and in
            // case of failure why
            final String INTENT_SMS_SENT = "SMS_SENT";
            final String INTENT_SMS_DELIVERED = "SMS_DELIVERED";
            final String INTENT_EXTRA_MESSAGE = "SMS_SENT_MESSAGE";
            final String INTENT_EXTRA_SOURCE = "SMS_SENT_SOURCE";

            // The sent intent carries the message and its source so the receiver can attach them
            // to the analytics event when the radio reports success.
            Intent sentIntent = new Intent(INTENT_SMS_SENT);
            sentIntent.putExtra(INTENT_EXTRA_MESSAGE, text);
            sentIntent.putExtra(INTENT_EXTRA_SOURCE, Preferences.getPreferences(context).getSmsSource());
            // Request code 0 with FLAG_UPDATE_CURRENT replaces the extras of an existing SMS_SENT
            // PendingIntent, so the broadcast carries the text and source of the most recent send.
            PendingIntent sentPI = PendingIntent.getBroadcast(context, 0,
                    sentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            PendingIntent deliveredPI = PendingIntent.getBroadcast(context, 0,
                    new Intent(INTENT_SMS_DELIVERED), 0);

            // Receivers are registered before sendDataMessage so the sent-status broadcast is not
            // missed; each receiver unregisters itself after its first broadcast.
            context.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context receiverContext, Intent intent) {
                    String res;
                    // Success logs an analytics event. Each listed radio error reports code 9 to
                    // MailService and stores a matching activation error name. Any other result
                    // code is ignored.
                    switch (getResultCode()) {
                        case Activity.RESULT_OK:
                            res = "SMS sent";
                            String

                            sentMessage = intent.getStringExtra(INTENT_EXTRA_MESSAGE);
                            String sentSource = intent.getStringExtra(INTENT_EXTRA_SOURCE);
                            Map<String, String> parameters = new HashMap<String, String>();
                            parameters.put("message", sentMessage);
                            parameters.put("source", sentSource);
                            FlurryAgent.logEvent("Send server SMS", parameters);
                            Log.d("VVM_Analytics", "Flurry: SMS sent, message: " + sentMessage + ", source: " + sentSource);

                            break;
                        case SmsManager.RESULT_ERROR_GENERIC_FAILURE:

                            MailService.actionOnSmsStatusReceived(context, 9);

                            res = "SMS Generic Failure";
                            Preferences.getPreferences(context).setLatestActivationErrorName(VVM.ErrorMessages.SMS_GENERIC_FAILURE);
                            break;
                        case SmsManager.RESULT_ERROR_RADIO_OFF:

                            MailService.actionOnSmsStatusReceived(context, 9);

                            res = "SMS Radio Off failure";
                            Preferences.getPreferences(context).setLatestActivationErrorName(VVM.ErrorMessages.SMS_RADIO_OFF);
                            break;
                        case SmsManager.RESULT_ERROR_NULL_PDU:

                            MailService.actionOnSmsStatusReceived(context, 9);

                            res = "SMS NULL PDU failure";
                            Preferences.getPreferences(context).setLatestActivationErrorName(VVM.ErrorMessages.SMS_NULL_PDU);
                            break;
                        case SmsManager.RESULT_ERROR_NO_SERVICE:

                            MailService.actionOnSmsStatusReceived(context, 9);

                            res = "SMS No service failure";
                            Preferences.getPreferences(context).setLatestActivationErrorName(VVM.ErrorMessages.SMS_NO_SERVICE);
                            break;
                        default:
                            res = null;
                            break;
                    }
                    if (res != null) {
                        Log.d("VVM", res);
                    }
                    // An exception from unregistering is only printed and does not propagate out
                    // of onReceive.
                    try {
                        context.unregisterReceiver(this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, new IntentFilter(INTENT_SMS_SENT));

            // The delivery receiver exists only in debug builds and only logs. deliveredPI is
            // still passed to sendDataMessage in every build.
            if (VVM.DEBUG) {
                context.registerReceiver(new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context receiverContext, Intent intent) {
                        String res;
                        switch (getResultCode()) {
                            case Activity.RESULT_OK:
                                res = "SMS Delivered";
                                break;
                            case Activity.RESULT_CANCELED:
                                res = "SMS Delivery Canceled";
                                break;
                            default:
                                res = null;
                                break;
                        }
                        if (res != null) {
                            Log.d("VVM", res);
                        }
                        context.unregisterReceiver(this);
                    }
                }, new IntentFilter(INTENT_SMS_DELIVERED));
            }

            // send as a data message to port 1808
            sm.sendDataMessage("122", null, (short) 1808,
                    text.getBytes(CharsetUtil.US_ASCII), sentPI, deliveredPI);

            // The text went out as US-ASCII bytes, so this log line shows exactly the characters
            // the server receives.
            Log.d("VVM", "sendDataMessage (US ASCII byte array): " + text);
        }

    }

    /**
     * Returns 6 when the VVM_TRANSCRIPTION_AS_SMS preference is true and 15 otherwise, including
     * when the preference was never set; ACTIVATE sends this value as dt.
     */
    private static int getDeviceType(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).
        		getBoolean("VVM_TRANSCRIPTION_AS_SMS", false) ?
                        6 : 15;
    }

    /**
     * Dispatches a parsed SMS for the first stored account, or for a newly constructed Account
     * when Preferences holds none.
     */
    public static void processSms(Context context, SmsProperties props) {
        Account
        account = null;
        Account[] accounts = Preferences.getPreferences(context).getAccounts();
        if (accounts.length > 0) {
            account = accounts[0];
        }
        else {
            account = new Account(context);
        }

        boolean inMsisdnCheck = Preferences.getPreferences(context).isMsisdnCheckNeeded();

        String prefix = props.getSmsProperty("prefix");
        // props.isValid() is checked first. An invalid object and an unsupported prefix both go to
        // processInvalidSms, which only records why the message was rejected.
        if (!props.isValid()) {
            // error
            Log.w("VVM", "Attempt to process invalid SmsProperties!");
            processInvalidSms(context, props);
        } else if (!prefix.equalsIgnoreCase(SmsContract.PrefixValue.SYNC.name()) &&
                !prefix.equalsIgnoreCase(SmsContract.PrefixValue.STATUS.name())) {
            // error - unsupported prefix field
            Log.w("VVM", "Attempt to process SmsProperties with unsupported prefix!");
            processInvalidSms(context, props);
        } else if (!prefix.equalsIgnoreCase(SmsContract.PrefixValue.SYNC.name()) || inMsisdnCheck){
        	if (prefix.equalsIgnoreCase(SmsContract.PrefixValue.STATUS.name())) {
        		processStatusSMS(context, props, account);
        	}
        } else {
        	processSyncSMS(context, props, account);
        }
    }

    /**
     * Records the first reason an SMS was rejected, checking in order: prefix, missing st, missing
     * server credentials, then whether the credentials form a URI. Account state is never changed
     * here, and during an MSISDN check prefix and status problems are only logged.
     */
    private static void processInvalidSms(Context context, SmsProperties props) {
    	boolean inMsisdnCheck = Preferences.getPreferences(context).isMsisdnCheckNeeded();
        String prefix = props.getSmsProperty("prefix");
        String ipt = props.getSmsProperty(SmsContract.StatusSmsKey.ipt);
        String u = props.getSmsProperty(SmsContract.StatusSmsKey.u);
        String pw = props.getSmsProperty(SmsContract.StatusSmsKey.pw);
        String srv = props.getSmsProperty(SmsContract.StatusSmsKey.srv);
        if (TextUtils.isEmpty(prefix) || (!prefix.equalsIgnoreCase(SmsContract.PrefixValue.SYNC.name())
        	&& !prefix.equalsIgnoreCase(SmsContract.PrefixValue.STATUS.name()))) {
    		if (inMsisdnCheck) {
    			if (VVM.DEBUG) {
    				Log.d("VVM", "SMS error: unexpected prefix while checking MSISDN - " + prefix);
    			}
    		} else {
        		if (VVM.DEBUG) {
        			Log.d("VVM", "SMS error: prefix not supported - " + prefix);
        		}
        		Preferences.getPreferences(context).setLatestActivationErrorName(VVM.ErrorMessages.PROCESS_SMS_PREFIX_UNSUPPORTED);
    		}
        } else if (TextUtils.isEmpty(props.getSmsProperty(SmsContract.StatusSmsKey.st))) {
            if (VVM.DEBUG) {
                Log.d("VVM", "SMS error: missing status");
            }
            if (!inMsisdnCheck) {
            	Preferences.getPreferences(context).setLatestActivationErrorName(VVM.ErrorMessages.PROCESS_SMS_MISSING_STATUS);
            }
        } else if (TextUtils.isEmpty(srv) || TextUtils.isEmpty(ipt) || TextUtils.isEmpty(u) ||
                TextUtils.isEmpty(pw)) {
            // Any missing credential field is reported with the same error name as a malformed
            // URI.
            Preferences.getPreferences(context).setLatestActivationErrorName(VVM.ErrorMessages.INCOMING_URI_SYNTAX_EXCEPTION);
        } else {
            try {    // make sure data is valid
                // The URI is built only to test srv, u, pw and the ipt port together and is then
                // discarded; a URISyntaxException records INCOMING_URI_SYNTAX_EXCEPTION.
                new URI("imap+ssl+", u + ":" + pw, srv, Integer.parseInt(ipt), null, null, null);
            } catch (URISyntaxException e) {
                e.printStackTrace();
                Preferences.getPreferences(context).setLatestActivationErrorName(VVM.ErrorMessages.INCOMING_URI_SYNTAX_EXCEPTION);
            }
        }
    }

    /**
     * Acts on the ev field. NM starts an inbox sync. GU starts a greeting sync and, while the
     * account's provision status is N, also calls actionCloseNut. Any other value is only logged.
     */
    private static void processSyncSMS(Context context, SmsProperties props, Account account){
        String evValue = props.getSmsProperty(SmsContract.SyncSmsKey.ev);
        if (evValue.equalsIgnoreCase(SmsContract.EvValue.NM.name())) { // new message present
            if (VVM.DEBUG) {
                Log.d("VVM", "Received SYNC:NM sms");
            }
            MailService.actionSyncInbox(context);
        } else if (evValue.equalsIgnoreCase(SmsContract.EvValue.GU.name())) { // new greeting present
            if (VVM.DEBUG) {
                Log.d("VVM", "Received SYNC:GU sms");
            }

            MailService.actionSyncGreetings(context);
            if (account.mProvStatus == Account.ProvisionStatus.N) {
                MailService.actionCloseNut(context);
            }
        } else {
            if (VVM.DEBUG) {
                Log.d("VVM", "SMS ignored: " + evValue);
            }
        }
    }

    /**
     * Handles STATUS replies in three stages: the rc result, then the provisioning status st, then
     * the server credentials, which are written to the account and Preferences.
     */
    private static void processStatusSMS(Context context, SmsProperties props, Account account) {
        boolean inMsisdnCheck = Preferences.getPreferences(context).isMsisdnCheckNeeded();
        String rc = props.getSmsProperty(SmsContract.StatusSmsKey.rc);
        String st = props.getSmsProperty(SmsContract.StatusSmsKey.st);

        // log status and rc
        Map<String, String> parameters = new HashMap<String, String>();
        // Status and rc are sent as a single analytics parameter, for example "st=N;rc=0".
        String statusAndRc = String.format("st=%s;rc=%s", st, rc);
        parameters.put("status and rc", statusAndRc);
        FlurryAgent.logEvent("Received status SMS", parameters);
        Log.d("VVM_Analytics", "Flurry: Status SMS received, status and rc: " + statusAndRc);

        int rcInt = Integer.parseInt(rc);
        if (VVM.DEBUG) {
            Log.d("VVM", "Received STATUS sms: rc =" + rc);
        }
        // During an MSISDN check, a non-success rc is only logged. Otherwise, SystemError reports
        // 9 and stores an error name, SubscriberError deactivates and saves the account and
        // reports 3, and any other rc value changes nothing.
        if (rcInt != SmsContract.RcValue.Success.getValue()) {
            if (inMsisdnCheck) {
                Log.e("VVM", "error received while checking MSISDN");
            } else if (rcInt == SmsContract.RcValue.SystemError.getValue()) {
                if (VVM.DEBUG) {
                    Log.d("VVM", "SMS error: rc = " + rc);
                }

                MailService.actionOnSmsStatusReceived(context, 9);

                Preferences.getPreferences(context).setLatestActivationErrorName(VVM.ErrorMessages.PROCESS_SMS_SYSTEM_ERROR);
            } else if (rcInt == SmsContract.RcValue.SubscriberError.getValue()) {
                account.setActivated(false);
                account.save(Preferences.getPreferences(context));

                MailService.actionOnSmsStatusReceived(context, 3);

                Preferences.getPreferences(context).setLatestActivationErrorName(VVM.ErrorMessages.PROCESS_SMS_NOT_PROVISIONED);
            }
        } else {
            if (VVM.DEBUG) {
                Log.d("VVM", "SMS STATUS or ACTIVATE response status:" + st);
            }
            // Provisioning status is updated only outside an MSISDN check. valueOf needs st to
            // match a ProvisionStatus constant name exactly, unlike the case-insensitive
            // comparisons that follow.
            if (!inMsisdnCheck) {
                account.setProvisionStatus(Account.ProvisionStatus.valueOf(st));

                // P, U and B each deactivate and save the account, report their own code and
                // return before any credentials are stored.
                if (st.equalsIgnoreCase(Account.ProvisionStatus.P.name())) {

                    account.setActivated(false);
                    account.save(Preferences.getPreferences(context));

                    MailService.actionOnSmsStatusReceived(context, 4);

                    return;
                } else if (st.equalsIgnoreCase(Account.ProvisionStatus.U.name())) {

                    account.setActivated(false);
                    account.save(Preferences.getPreferences(context));

                    MailService.actionOnSmsStatusReceived(context, 3);

                    return;
                } else if (st.equalsIgnoreCase(Account.ProvisionStatus.B.name())) {

                    account.setActivated(false);
                    account.save(Preferences.getPreferences(context));

                    MailService.actionOnSmsStatusReceived(context, 5);

                    Preferences.getPreferences(context).setLatestActivationErrorName(VVM.ErrorMessages.PROCESS_SMS_BLOCKED);

                    return;
                }
            }
            String srv = props.getSmsProperty(SmsContract.StatusSmsKey.srv);
            String ipt = props.getSmsProperty(SmsContract.StatusSmsKey.ipt);
            String u = props.getSmsProperty(SmsContract.StatusSmsKey.u);
            String pw = props.getSmsProperty(SmsContract.StatusSmsKey.pw);
            // All four credentials are required, and u must contain '@' because the MSISDN is read
            // from the text before it; otherwise the reply is dropped without recording an error.
            if (TextUtils.isEmpty(srv) || TextUtils.isEmpty(ipt) || TextUtils.isEmpty(u) ||
                    !u.contains("@") || TextUtils.isEmpty(pw)) {
                return;
            }
            URI incomingUri;
            try { // make sure data is valid
                // Combines the scheme, "u:pw" as user info, srv as host and ipt as port into the
                // URI that is stored as the account's store URI below.
                incomingUri = new URI("imap+ssl+", u + ":"
                        + pw, srv, Integer.parseInt(ipt), null, null, null);
            } catch (URISyntaxException e) {
                e.printStackTrace();

                Preferences.getPreferences(context).setLatestActivationErrorName(VVM.ErrorMessages.INCOMING_URI_SYNTAX_EXCEPTION);

                return;
            }
            if (inMsisdnCheck) { // check MSISDN
                // During an MSISDN check, the normalized number before '@' in u is compared with
                // the stored MSISDN. When the stored value is the invalid-MSISDN marker string,
                // the last server-reported number is used instead.
                String serverMSISDN = Utility.normalizeMsisdn(u.substring(0, u.indexOf("@")));
                String msisdn = Preferences.getPreferences(context).getMsisdn();

                if ("ZZZZ_TMO_INVALID_MSISDN_AAAA".equals(msisdn)) {
                    msisdn = Utility.normalizeMsisdn(Preferences.getPreferences(context).getSavedMsisdnFromServer());
                    Log.d("VVM", "MSISDN check, old msisdn (from server): " + msisdn);
                } else {
                    Log.d("VVM", "MSISDN check, old msisdn: " + msisdn);
                }

                // A mismatch reports 10 and returns with the check flags still set, so no account
                // data is overwritten and the next STATUS reply is checked again.
                if (!msisdn.equals(serverMSISDN)) { // sim swap
                    Log.d("VVM", "SIM swap detected based on server reported MSISDN, old msisdn: " +
                            msisdn + ", server msisdn: " + serverMSISDN);

                    MailService.actionOnSmsStatusReceived(context, 10);

                    return;
                }

                // Only a matching number clears the MSISDN-check and SIM-switch flags and lets the
                // credentials below be saved.
                Preferences.getPreferences(context).setMsisdnCheckNeeded(false);
                Preferences.getPreferences(context).setSimSwitch(false);
            }
            // The uuid is taken from u only when none is set yet, and it names the local database
            // file, so a later change of u keeps the existing uuid and database path.
            if (account.getUuid() == null) {
                account.setUuid(u);
            }
            if (account.getLocalStoreUri() == null) {
                account.setLocalStoreUri("local://localhost"
                                + context.getDatabasePath(account.getUuid() + ".db"));
            }
            String curStoreUri = account.getStoreUri();
            // When the server URI has changed, the Store instance kept for the old URI is removed
            // before the new URI replaces it.
            if ((curStoreUri != null)
                    && (!curStoreUri.equals(incomingUri.toString()))) {
                Store.removeInstance(curStoreUri);
            }
            account.setStoreUri(incomingUri.toString());
            account.setDeletePolicy(2);
            account.setGreetingLen(Integer.parseInt(props.getSmsProperty(SmsContract.StatusSmsKey.g_len)));
            String passLen = (props.getSmsProperty(SmsContract.StatusSmsKey.pw_len));
            int passMinLen = 0;
            int passMaxLen = 0;
            // pw_len is read as "min-max": "4-8" gives min 4 and max 8. A value without '-', or
            // one starting with '-', leaves both limits at 0.
            int sepIdx = passLen.indexOf('-');
            if (sepIdx > 0) {
                passMinLen = Integer.parseInt(passLen.substring(0, sepIdx));
                passMaxLen = Integer.parseInt(passLen.substring(sepIdx + 1, passLen.length()));
            }
            account.setTUIPassMaxLen(passMaxLen);
            account.setTUIPassMinLen(passMinLen);
            // Only R and N mark the account activated. During an MSISDN check the status tested
            // here is the one already stored, because it was not updated above.
            if (account.mProvStatus == Account.ProvisionStatus.R
                    || account.mProvStatus == Account.ProvisionStatus.N) {
                account.setActivated(true);
            }
            account.save(Preferences.getPreferences(context));
            // populate msisdn from sim
            String simSerialNumber = Utility.getSimSerialNumber(context);
            Preferences.getPreferences(context).setSimSerialNumber(simSerialNumber);
            Preferences.getPreferences(context).setPrevMsisdnCheckSimSerialNumber("ZZZZ_TMO_INVALID_SIM_SERIAL_NUMBER_AAAA");
            String msisdn = Utility.getMsisdn(context);
            Preferences.getPreferences(context).setMsisdn(msisdn);
            String serverMSISDN = Utility.normalizeMsisdn(u.substring(0, u.indexOf("@")));
            Log.d("VVM", "parsed MSISDN: " + serverMSISDN);
            Preferences.getPreferences(context).setMsisdnFromServer(serverMSISDN);

            // When the device cannot supply its MSISDN and returns the invalid-MSISDN marker, the
            // server's number replaces it; the server number is always saved separately as well.
            if ("ZZZZ_TMO_INVALID_MSISDN_AAAA".equals(msisdn)) {
                Preferences.getPreferences(context).setMsisdn(serverMSISDN);
            }
            // R reports 2 and N reports 1 to MailService; any other status that reaches this point
            // sends no notification.
            if (account.mProvStatus == Account.ProvisionStatus.R) {

                MailService.actionOnSmsStatusReceived(context, 2);

            } else if (account.mProvStatus == Account.ProvisionStatus.N) {

                MailService.actionOnSmsStatusReceived(context, 1);

            }
        }
    }
}
