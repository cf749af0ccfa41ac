/*
 * Handles a PIN-change push by taking the new PIN from the first NMS event and asking MailService
 * to apply it to the first configured account. A push whose first event has no notify object or no
 * message is ignored.
 */
package com.valsaro.vvm.application.gcm;

import android.content.Context;

import com.valsaro.vvm.application.Account;
import com.valsaro.vvm.application.Preferences;
import com.valsaro.vvm.application.VVMLog;
import com.valsaro.vvm.application.gcm.json.NmsEvent;
import com.valsaro.vvm.application.gcm.json.PushMessage;
import com.valsaro.vvm.application.service.MailService;

public class PinChangePushMessageHandler extends PushMessageHandler {

    public PinChangePushMessageHandler(Context context) {
        super(context);
    }

    @Override
    public void handle(PushMessage pushMessage) {
        // Null when no account is configured; it is passed on unchanged.
        Account account = getAccount();
        String newPin = getNewPin(pushMessage);
        if (newPin == null) return;
        MailService.actionSetPinSync(context, account, newPin);
        VVMLog.d("VVM", "Push: Changed pin");
    }

    private Account getAccount() {
        Preferences preferences = Preferences.getPreferences(context);
        Account[] accounts = preferences.getAccounts();
        return (accounts.length > 0) ? accounts[0] : null;
    }

    private String getNewPin(PushMessage pushMessage) {
        // Only the first event is read, so the event array must hold at least one entry.
        NmsEvent nmsEventItem = pushMessage.nmsEventList.nmsEvent[0];
        return hasMessage(nmsEventItem) ? nmsEventItem.notifyObject.message.pin : null;
    }

    private boolean hasMessage(NmsEvent theFirstNmsEvent) {
        return theFirstNmsEvent.notifyObject != null &&
                theFirstNmsEvent.notifyObject.message != null;
    }

}
