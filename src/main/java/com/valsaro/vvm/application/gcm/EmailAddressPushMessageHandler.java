/*
 * Applies a push message about changed voicemail-to-email addresses. It rejects the whole message
 * if any event lacks an address. Otherwise it stores the first two events' addresses as the two
 * Vm2E addresses and turns Vm2E off when neither holds text. Events past the second only produce a
 * warning.
 */
package com.valsaro.vvm.application.gcm;

import android.content.Context;
import android.text.TextUtils;

import com.valsaro.vvm.application.Preferences;
import com.valsaro.vvm.application.VVMLog;
import com.valsaro.vvm.application.gcm.json.NmsEvent;
import com.valsaro.vvm.application.gcm.json.PushMessage;

public class EmailAddressPushMessageHandler extends PushMessageHandler {

    /**
     * Indexes into the event array: FIRST reads event 0 and SECOND reads event 1.
     */
    public static final int FIRST = 0;
    public static final int SECOND = 1;

    private static final String TAG = "EmailAddressPushMessageHandler";

    public EmailAddressPushMessageHandler(Context context) {
        super(context);
    }

    @Override
    public void handle(PushMessage message) {
        VVMLog.d(TAG, "Push notification: email address has changed.");
        NmsEvent[] nmsEvent = message.nmsEventList.nmsEvent;

        if (!isValidEmailAddressPushNotification(nmsEvent)) {
            return;
        }

        String changedFirstEmail = getChangedEmail(nmsEvent, FIRST);
        String changedSecondEmail = getChangedEmail(nmsEvent, SECOND);

        Preferences preferences = Preferences.getPreferences(context);
        preferences.setVm2eAddresses(changedFirstEmail, changedSecondEmail);

        // TextUtils.isEmpty treats null as empty, so a message with no events stores null for both
        // addresses and disables Vm2E. A single event with text sets only the first address and
        // leaves Vm2E on.
        if (TextUtils.isEmpty(changedFirstEmail) && TextUtils.isEmpty(changedSecondEmail)) {
            VVMLog.d(TAG, "PushNotification: both emails set to empty string or don't exist: disabling Vm2E service in VVM app");
            preferences.setIsVm2eEnabled(false);
        }
    }

    private String getChangedEmail(NmsEvent[] nmsEvent, int index) {
        // This bounds check matters with one event: for index SECOND, 1 >= 2 is false, so null is
        // returned instead of reading past the array.
        if (nmsEvent.length >= index + 1) {
            return nmsEvent[index].notifyObject.message.emailAddress;
        }
        return null;
    }

    private boolean isValidEmailAddressPushNotification(NmsEvent[] nmsEvent) {
        for (int i = 0; i < nmsEvent.length; i++) {
            if (nmsEvent[i].notifyObject == null || nmsEvent[i].notifyObject.message == null || nmsEvent[i].notifyObject.message.emailAddress == null) {
                VVMLog.d("VVM", "Push notification: invalid email address PN");
                return false;
            }
        }

        if (nmsEvent.length > 2) {
            VVMLog.w(TAG, "Warning, more than two emails changed in push notification: " +
                    "currently operation on just two emails supported!");
        }
        return true;
    }
}
