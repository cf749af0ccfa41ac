/*
 * Handles incoming data SMS broadcasts. Each PDU in the extras is parsed into an SmsMessage, and
 * its body goes to SmsService.actionProcessSms. The first semicolon-separated field is then logged
 * as an analytics event together with the last recorded SMS source.
 */
package com.valsaro.vvm.application.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import com.valsaro.vvm.application.ExternalLogger;
import com.valsaro.vvm.application.Preferences;
import com.valsaro.vvm.application.VVMLog;

import java.util.HashMap;
import java.util.Map;

/**
 * SMS receiver for mVvm SMS messages.
 */
public class SmsReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = SmsReceiver.class.getSimpleName();

    /**
     * The data-SMS action, not the plain-text SMS one.
     */
    public static final String SMS_RECEIVED_ACTION = "android.intent.action.DATA_SMS_RECEIVED";

    @Override
    public void onReceive(Context context, Intent intent) {

        VVMLog.d(LOG_TAG, "dataSMS: SmsReceiver, received binary SMS");

        // The debug line above logs every broadcast, but only this action is processed.
        if (!SMS_RECEIVED_ACTION.equals(intent.getAction())) {
            return;
        }

        /**
         * Get the SMS message and body
         */
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            // Each PDU is parsed and processed on its own; bodies are never joined, so every part
            // of a message reaches SmsService separately.
            Object[] pdus = (Object[]) bundle.get("pdus");
            SmsMessage[] messages = new SmsMessage[pdus.length];

            for (int i = 0; i < messages.length; i++) {
                messages[i] = createFromPdu(bundle, (byte[]) pdus[i]);
                // PDUs that fail to parse, or that have no body, are skipped.
                if (messages[i] != null) {
                    if (messages[i].getMessageBody() != null) {
                        VVMLog.d("VVM_VMAS", messages[i].getMessageBody());
                        SmsService.actionProcessSms(context, messages[i].getMessageBody());
                        String[] data = TextUtils.split(messages[i].getMessageBody(), ";");
                        // For example, a body "A;B;C" logs "A". An empty body gives an empty
                        // array, so the logged message falls back to an empty string.
                        String smsMessage = data.length > 0 ? data[0] : "";
                        // This is the label recorded when an SMS flow last began, such as the one
                        // BootReceiver sets for a new user.
                        String source = Preferences.getPreferences(context).getSmsSource();
                        Map<String, String> eventMap = new HashMap<>();
                        eventMap.put("message", smsMessage);
                        eventMap.put("previous sent source", source);
                        ExternalLogger.logEvent("Received server SMS", eventMap);
                        VVMLog.d("VVM_Analytics", "ExternalLogger: SMS received, message " + smsMessage + ", previous sent source: " + source);
                    }
                }
            }
        }
    }

    // Uses the format-aware PDU parsing on SDK 23 and later
    private SmsMessage createFromPdu(Bundle extras, byte[] pdu) {
        SmsMessage smsMessage;
        // From M onward, the format extra tells the parser which PDU encoding the broadcast used.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            smsMessage = SmsMessage.createFromPdu(pdu, extras.getString("format"));
        } else {
            smsMessage = SmsMessage.createFromPdu(pdu);
        }
        return smsMessage;
    }
}
